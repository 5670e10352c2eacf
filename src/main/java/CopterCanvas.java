/*
 * Runs a vertical-scrolling helicopter shooter on a MIDP canvas as a state machine held in state:
 * -1 before setup, 0 intro, 1 main menu, 2 a text screen, 3 high scores, 4 options, 6 play, 7
 * result, 8 loading and 9 pause. loadMap does the one-time setup and enters state 8, whose worker
 * thread frees the entries of previousLevel, loads those of level and then calls
 * setState(nextState); startStage and the menu exits reuse that path through setLevel, nextState
 * and setState(8). paint both draws and advances the game, so all movement, spawning, collision
 * and stage progress live in its state 6 branch, while update only enforces the menu idle timeout
 * and requests a repaint. Key handlers test a bit mask (0x1 up, 0x2 down, 0x4 left, 0x8 right,
 * 0x10 and 0x100 select, 0x20 back or bomb) and switch screens through setState, which also zeroes
 * tick. Settings and a five-entry score table persist in the record store named Copter.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import personal.game.Sprite;
import personal.game.nokia.GameLoopCanvas;

/**
 * Takes width, height, getKeyState, drawAnchored, fillScreen, setArgbColor, the xBounds and
 * yBounds polygon and the loop thread controls from GameLoopCanvas; every screen below is drawn
 * through these.
 */
public final class CopterCanvas extends GameLoopCanvas {
  /**
   * Five RGB colours stepped through by tick % 5 for the score names, option values and loading
   * bar; every index is reduced mod 5, so the array must keep exactly five entries.
   */
  private static final int[] PALETTE;
  /**
   * Sizes the images array, which is indexed by the IMG_ constants assigned in the static block.
   */
  private static final int IMAGE_COUNT;
  private static final int IMG_HIT_EFFECT;
  private static final int IMG_PLAYER_HIT;
  /**
   * The four constants IMG_SHIP_TRAIL through IMG_BOSS_LAST (17 to 20) must stay consecutive and
   * in stage order, because the boss picture is read as IMG_SHIP_TRAIL + stage - 1 and each
   * stage's load list brings in exactly its own one of them.
   */
  private static final int IMG_SHIP_TRAIL;
  private static final int IMG_BOSS_SHOT;
  private static final int IMG_BOSS_LEFT;
  private static final int IMG_BOSS_LAST;
  /**
   * Likewise IMG_TARGET through IMG_TARGET_ALT2 (12 to 15) are read as IMG_TARGET + stage - 1 for
   * the ordinary enemy sheet, so stage 3 draws IMG_TARGET_BIG, the entry its own load list
   * includes.
   */
  private static final int IMG_TARGET;
  private static final int IMG_TARGET_ALT;
  private static final int IMG_TARGET_BIG;
  private static final int IMG_TARGET_ALT2;
  private static final int IMG_HUD_PANEL;
  private static final int IMG_PLANE;
  private static final int IMG_ROTOR;
  private static final int IMG_POWERUP;
  private static final int IMG_BULLET;
  private static final int IMG_ENEMY_BULLET;
  private static final int IMG_LOGO_MID;
  private static final int IMG_LOGO_TOP;
  private static final int IMG_LOGO_BIG;
  private static final int IMG_LOGO_BOTTOM;
  private static final int IMG_DIGITS;
  private static final int IMG_SPLASH;
  private static final int IMG_MENU_BAR;
  private static final int IMG_MENU_ITEM;
  private static final int IMG_ARROW;
  /**
   * Load-list entries for the scroll background: the high byte 0x01 sends the loader thread to its
   * background branch, and the low 16 bits (0 to 3) pick the block of map columns to draw, so
   * KIND_SCREEN, 0x01000002, builds block 2 for stage 3.
   */
  private static final int KIND_IMAGE;
  private static final int KIND_BACKGROUND;
  private static final int KIND_SCREEN;
  private static final int KIND_OVERLAY;
  /**
   * Set when the last life is lost; while stageTimer is at most 10 it selects the black fade and
   * the Game Over text, and at stageTimer 10 paint moves to state 7.
   */
  boolean gameOver;
  /**
   * Vertical offsets of the five main-menu rows, used both as the screen offset below y 58 and as
   * the source row in the highlighted-item sheet; menuIndex 0 to 4 indexes it directly.
   */
  private static final int[] ROW_OFFSETS = new int[]{0, 11, 22, 32, 43};
  
  /**
   * When true, play calls fireBullets on every third tick; stored as bit 0x4 of the settings byte.
   */
  private boolean autoFire;

  /**
   * True while a bomb is going off; set by the 0x20 key in play and cleared once fireTimer passes
   * 10, so one bomb lasts 11 frames.
   */
  boolean firing;
  /**
   * Selects the boss branch of play; set by startBossFight and cleared by startStage.
   */
  boolean bossFight;

  /**
   * Stored as bit 0x8 of the settings byte; playSound does nothing while it is false.
   */
  private boolean soundEnabled;
  /**
   * Stored as bit 0x10 of the settings byte and toggled from the options screen.
   */
  private boolean vibrateEnabled;
  /**
   * Load list for the loader thread: plain image indexes (high byte 0) or KIND_ background
   * entries. setLevel moves the old list into previousLevel so the thread can free it first.
   */
  private int[] level;
  private int[] previousLevel;
  /**
   * State the loader thread enters once every entry of level is loaded.
   */
  private int nextState;
  private int state;
  /**
   * Number of level entries loaded so far; the loader thread advances it while paint divides it by
   * level.length for the progress bar.
   */
  private int loadedCount;
  /**
   * Per-frame counter that setState sets back to 0, so each screen's intro animation counts from
   * its own start; it wraps from 20000 to 0 at the end of paint.
   */
  private int tick;
  /**
   * Index of the last sound started, so stopSound can stop it before the next one plays.
   */
  int soundIndex;
  /**
   * 0, 1 or 2; startStage adds twice this value to both enemyCount and enemyBulletCount. Stored in
   * the low two bits of the settings byte.
   */
  private int difficulty;
  private Font font;
  /**
   * Shared by the main menu (rows 0 to 4) and the pause menu (rows 0 to 3); setState zeroes it on
   * entering either.
   */
  private int menuIndex;
  private int optionIndex;
  /**
   * Scroll position running from 312 down to 1; drawScrollBackground lowers it each frame and
   * wraps it back to 312, the height of the scroll image.
   */
  private int scrollY;
  private Image scrollImage;
  /**
   * Frames elapsed in the current bomb; also shifts the bomb ring diameters by fireTimer % 4.
   */
  int fireTimer;
  /**
   * Number of enemy slots processed: from 2 up to 9 in normal play, and 1 during a boss fight,
   * where slot 0 is the boss.
   */
  int enemyCount;
  /**
   * Number of enemy bullet slots processed: 3 to 13 in normal play and 12 to 20 against a boss,
   * never more than the 20 slots allocated.
   */
  int enemyBulletCount;
  /**
   * Number of player bullet slots processed; startNewGame sets it to 18, the whole pool.
   */
  int bulletCount;
  /**
   * Weapon level 1 to 3, which is also how many bullets fireBullets places per shot.
   */
  int weaponLevel;
  /**
   * Bombs held, capped at 9 because the HUD shows a single digit.
   */
  int bombs;
  /**
   * Written into each enemy's kind, the value player bullets subtract their phase from, and passed
   * as the third spawn argument: 10 in stages 1 and 2, 20 in stages 3 and 4.
   */
  int enemySpeed;
  /**
   * Current stage 1 to 4; also the pattern count for boss shots and the offset into the enemy and
   * boss picture constants.
   */
  int stage;
  /**
   * Frames since the stage, boss fight or game over began; incremented once per play frame and
   * compared with 10 for the banners and with stageLimit for spawning.
   */
  int stageTimer;
  int kills;
  /**
   * Written into the phase of enemies and enemy bullets and passed as the fourth spawn argument:
   * 10 in stages 1 and 2, 15 in stages 3 and 4.
   */
  int bulletSpeed;
  /**
   * Points addScore adds when an enemy dies, copied into each enemy's count at spawn; in a boss
   * fight it is the boss reward.
   */
  int bulletReward;
  /**
   * Map size read by loadMap; the background builder draws mapCols / 4 columns of each block and
   * every row.
   */
  public int mapCols;
  public int mapRows;
  /**
   * Indexed [column][row]; each byte is a 1-based cell coordinate into groundImage, the tile byte
   * for the cell column and the flag byte for the cell row.
   */
  public byte[][] mapTiles;
  public byte[][] mapFlags;
  /**
   * Frame count after which no new enemies spawn; once stageTimer passes it and every enemy slot
   * is inactive, the boss fight begins. startBossFight sets it to 1.
   */
  int stageLimit;
  /**
   * The player's Sprite fields carry game data: kind is the life count (capped at 9 by addScore),
   * count the score, score the weapon colour 0 to 2 that picks the bullet picture, and visible
   * marks the blinking spawn phase during which nothing can hit it.
   */
  Sprite player;
  /**
   * Fixed pools of 18 player bullets, 13 enemies and 20 enemy bullets, created once by
   * createSprites and reused; only the first bulletCount, enemyCount and enemyBulletCount slots
   * are processed each frame.
   */
  Sprite[] playerBullets;
  Sprite[] enemies;
  Sprite[] enemyBullets;
  /**
   * During a boss fight this is the same object as enemies[0].
   */
  Sprite boss;
  /**
   * Single pickup; a killed enemy drops one only while this one is inactive.
   */
  Sprite pickup;
  /**
   * Scratch references reused by fireBullets and by the loops of paint; their values carry no
   * meaning from one loop to the next.
   */
  Sprite temp;
  Sprite current;
  Random random;
  /**
   * Tile sheet from /res/ground.png that the loader copies 13-pixel cells from when it builds the
   * scroll image.
   */
  private Image groundImage;
  /**
   * Label drawn above the loading bar; the loader thread sets it for each entry.
   */
  private String loadingText;
  private Image[] images;
  /**
   * Parallel arrays of five entries stored in records 2 to 6 and 7 to 11; insertScore shifts only
   * scores, so the names stay in place.
   */
  private String[] names;
  private int[] scores;
  /**
   * Six sounds from /res/0.btt to /res/5.btt, indexed by playSound callers: 0 menu move, 1 select,
   * 2 pickup, 3 bomb, 4 player hit, 5 bullet hit.
   */
  Sound[] sounds;

  static {
    PALETTE = new int[]{8234969, 8623050, 8880573, 10585790, 12422335};
    IMAGE_COUNT =30;
    IMG_LOGO_BIG =0;
    IMG_LOGO_TOP =1;
    IMG_LOGO_MID =2;
    IMG_LOGO_BOTTOM =3;
    IMG_ROTOR =4;
    IMG_SPLASH =5;
    IMG_MENU_BAR =6;
    IMG_MENU_ITEM =7;
    IMG_ARROW =8;
    IMG_PLANE =9;
    IMG_HIT_EFFECT =10;
    IMG_DIGITS =11;
    IMG_TARGET =12;
    IMG_TARGET_ALT =13;
    IMG_TARGET_BIG =14;
    IMG_TARGET_ALT2 =15;
    IMG_PLAYER_HIT =16;
    IMG_SHIP_TRAIL =17;
    IMG_BOSS_SHOT =18;
    IMG_BOSS_LEFT =19;
    IMG_BOSS_LAST =20;
    IMG_BULLET =21;
    IMG_ENEMY_BULLET =22;
    IMG_POWERUP =23;
    IMG_HUD_PANEL =24;
    // Each KIND_ value is 0x01000000 plus a block number 0 to 3.
    KIND_IMAGE =16777216;
    KIND_BACKGROUND =16777217;
    KIND_SCREEN =16777218;
    KIND_OVERLAY =16777219;
  }

  /**
   * Leaves state at -1, for which paint draws nothing, until loadMap enters the loading state. The
   * defaults set here (difficulty 1, auto fire and sound on, vibration off, five zero scores)
   * become the contents of a new record store when loadRecords finds none.
   */
  public CopterCanvas(final int width, final int height, final int frameMillis) {
    super(width, height, frameMillis);
    this.state = - 1;
    this.nextState = 0;
    this.loadedCount = 0;
    this.tick = 0;
    this.menuIndex = 0;
    this.difficulty = 1;
    this.autoFire = true;
    this.soundEnabled = true;
    this.vibrateEnabled = false;
    this.names = new String[]{"NO.1", "NO.2", "NO.3", "NO.4", "NO.5"};
    this.scores = new int[5];
    this.optionIndex = 0;
    this.loadingText ="";
    this.scrollImage = null;
    this.mapTiles = null;
    this.mapFlags = null;
    this.soundIndex = 0;
    // Key code 53 is the numeric 5 key in MIDP; it is bound to bit 0x100, which the handlers treat
    // as fire in play and as select in the menus.
    this.bindKey(53, 256);
    this.images = new Image[CopterCanvas.IMAGE_COUNT];
    this.random = new Random();
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.scrollY = 312;
  }
  
  /**
   * Static accessors that let the anonymous loader thread in setState read and write this canvas's
   * private fields.
   */
  static final int[] getPreviousLevel(final CopterCanvas copterCanvas) {
    return copterCanvas.previousLevel;
  }
  
  static final Image[] getImages(final CopterCanvas copterCanvas) {
    return copterCanvas.images;
  }
  
  static final Image getScrollImage(final CopterCanvas copterCanvas) {
    return copterCanvas.scrollImage;
  }
  
  static final Image setScrollImage(final CopterCanvas copterCanvas, final Image scrollImage) {
    return copterCanvas.scrollImage = scrollImage;
  }
  
  static final int[] getLevel(final CopterCanvas copterCanvas) {
    return copterCanvas.level;
  }
  
  static final int getLoadedCount(final CopterCanvas copterCanvas) {
    return copterCanvas.loadedCount;
  }
  
  /**
   * Returns the count before the increment; the loader thread ignores the result.
   */
  static final int incrementLoadedCount(final CopterCanvas copterCanvas) {
    return copterCanvas.loadedCount++;
  }
  
  static final String setLoadingText(final CopterCanvas copterCanvas, final String loadingText) {
    return copterCanvas.loadingText = loadingText;
  }
  
  static final Image getGroundImage(final CopterCanvas copterCanvas) {
    return copterCanvas.groundImage;
  }
  
  static final int getNextState(final CopterCanvas copterCanvas) {
    return copterCanvas.nextState;
  }
  
  /**
   * Adds points to the score in player.count and grants a life when the total crosses a multiple
   * of 2000, up to 9 lives. For example 1950 plus 100 gives 2050 / 2000 - 1950 / 2000 = 1, so kind
   * rises by one; a single jump across two multiples still grants only one life.
   */
  public final void addScore(final int points) {
    final int count = this.player.count;
    this.player.count += points;
    if (this.player.count / 2000 - count / 2000 > 0 && this.player.kind < 9) {
      ++this.player.kind;
    }
  }
  
  /**
   * Turns the backlight off and stops the game loop thread before asking the Copter application to
   * end.
   */
  public final void exitGame() {
    GameLoopCanvas.setBacklight(false);
    super.stopThread();
    Copter.instance.notifyDestroyed();
  }
  
  /**
   * Gives text a one-pixel outline by drawing it in outlineColor at the eight neighbouring offsets
   * and then in textColor at the centre, so the centre copy has to come last.
   */
  public final void drawOutlinedText(final String text, final int x, final int y, final int textColor, final int outlineColor, final int anchor, final Graphics graphics) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }
  
  /**
   * Draws the scroll image twice, the second copy directly above the first, and moves both down
   * one pixel per call. With scrollY 312 the lower copy ends exactly at the bottom edge; as
   * scrollY falls toward 1 it slides down and the upper copy fills the gap, until the wrap to 312
   * restarts the cycle. Without a scroll image only scrollY advances.
   */
  public final void drawScrollBackground(final Graphics graphics) {
    if (this.scrollImage != null) {
      graphics.drawImage(this.scrollImage, (this.width - this.scrollImage.getWidth()) / 2, this.height - this.scrollY, 20);
      graphics.drawImage(this.scrollImage, (this.width - this.scrollImage.getWidth()) / 2, this.height - this.scrollY - this.scrollImage.getHeight(), 20);
    }
    --this.scrollY;
    if (this.scrollY <= 0) {
      this.scrollY = 312;
    }
  }
  
  /**
   * Draws the lowest `digits` decimal digits of value, zero-padded, most significant first, 8
   * pixels apart. Each digit is a 7x7 cell from the digit strip at x = digit * 7. For example,
   * value = 305 with digits = 5 shows 00305, and 123456 with digits = 5 shows 23456. A negative
   * value gives negative source offsets.
   */
  public final void drawNumber(final int value, final int x, final int y, final int digits, final Graphics graphics) {
    for (int i = digits - 1; i >= 0; --i) {
      // Computes power = 10^i by repeated multiplication.
      int power = 1;
      for (int j = 0; j < i; ++j) {
        power *= 10;
      }
      // Each digit is value % (power * 10) / power. Tracing 305 with digits 5: i = 2 gives power
      // 100 and 305 % 1000 / 100 = 3, drawn at x + 32 - 16 = x + 16, the third cell from the left.
      this.drawAnchored(this.images[CopterCanvas.IMG_DIGITS], x + (digits - 1) * 8 - 8 * i, y, value % (power * 10) / power * 7, 0, 7, 7, 20, graphics);
    }
  }
  
  /**
   * Places weaponLevel bullets in free slots of playerBullets at the player's centre, tagging each
   * with layer 0 for centre, 1 for left and 2 for right; paint moves them later and uses layer to
   * fan level 3 shots. When the pool has no free slot, the shot or the rest of it is dropped.
   */
  public final void fireBullets() {
    if (this.weaponLevel == 1) {
      for (int i = 0; i < 18; ++i) {
        this.current = this.playerBullets[i];
        if (!this.current.active) {
          this.current.placeCentered(this.player.getCenterX(), this.player.getCenterY());
          this.current.layer = 0;
          break;
        }
      }
    }
    else if (this.weaponLevel == 2) {
      // The second search resumes at the slot the first one stopped at rather than at 0; if the
      // first found nothing, j is already 18 and the second bullet is skipped too.
      int j;
      for (j = 0; j < 18; ++j) {
        this.current = this.playerBullets[j];
        if (!this.current.active) {
          this.current.placeCentered(this.player.getCenterX() - 3, this.player.getCenterY());
          this.current.layer = 1;
          break;
        }
      }
      while (j < 18) {
        this.current = this.playerBullets[j];
        if (!this.current.active) {
          this.current.placeCentered(this.player.getCenterX() + 3, this.player.getCenterY());
          this.current.layer = 2;
          break;
        }
        ++j;
      }
    }
    else if (this.weaponLevel == 3) {
      // Level 3 places centre, left and right in that order, each search continuing where the
      // previous one stopped. Side bullets start 5 pixels from centre; with weapon colour 0 they
      // start 8 pixels out, and with colour 2 paint spreads them 2 pixels per frame.
      int k;
      for (k = 0; k < 18; ++k) {
        this.current = this.playerBullets[k];
        if (!this.current.active) {
          this.current.placeCentered(this.player.getCenterX(), this.player.getCenterY());
          this.current.layer = 0;
          break;
        }
      }
      while (k < 18) {
        this.current = this.playerBullets[k];
        if (!this.current.active) {
          this.current.placeCentered(this.player.getCenterX() - 5, this.player.getCenterY());
          if (this.player.score == 0) {
            final Sprite current = this.current;
            current.left -= 3;
          }
          this.current.layer = 1;
          break;
        }
        ++k;
      }
      while (k < 18) {
        this.current = this.playerBullets[k];
        if (!this.current.active) {
          this.current.placeCentered(this.player.getCenterX() + 5, this.player.getCenterY());
          if (this.player.score == 0) {
            final Sprite j = this.current;
            j.left += 3;
          }
          this.current.layer = 2;
          break;
        }
        ++k;
      }
    }
  }
  
  /**
   * Switches play to the boss: every enemy slot and live enemy bullet is cleared, slot 0 becomes
   * the boss, enemyCount drops to 1 so the enemy loops touch only it, and stageLimit 1 stops
   * ordinary spawning. boss.score picks the movement script (stage - 1) and boss.count holds the
   * kill reward.
   */
  private final void startBossFight() {
    this.bossFight = true;
    for (int i = 0; i < 13; ++i) {
      this.enemies[i].reset();
    }
    for (int j = 0; j < 20; ++j) {
      if (this.enemyBullets[j].active) {
        this.enemyBullets[j].kill();
      }
    }
    this.boss = this.enemies[0];
    this.boss.reset();
    int x;
    int y;
    int hitPoints;
    int damage;
    // Per-stage boss values: hitPoints 500, 600, 800 and 1000, damage 10 to 25, bullet slots 12,
    // 16, 16 and 20, reward 100 to 400. Any stage above 3 takes the last branch.
    if (this.stage == 1) {
      x = this.width / 2;
      y = 0;
      hitPoints = 500;
      damage = 10;
      this.stageLimit = 1;
      this.enemyBulletCount = 12;
      this.enemyCount = 1;
      this.bulletReward = 100;
      this.boss.score = 0;
    }
    else if (this.stage == 2) {
      x = this.width / 2;
      y = 0;
      hitPoints = 600;
      damage = 15;
      this.stageLimit = 1;
      this.enemyBulletCount = 16;
      this.enemyCount = 1;
      this.bulletReward = 200;
      this.boss.score = 1;
    }
    else if (this.stage == 3) {
      x = this.width / 2;
      y = 0;
      hitPoints = 800;
      damage = 20;
      this.stageLimit = 1;
      this.enemyBulletCount = 16;
      this.enemyCount = 1;
      this.bulletReward = 300;
      this.boss.score = 2;
    }
    else {
      x = this.width / 2;
      y = 0;
      hitPoints = 1000;
      damage = 25;
      this.stageLimit = 1;
      this.enemyBulletCount = 20;
      this.enemyCount = 1;
      this.bulletReward = 400;
      this.boss.score = 3;
    }
    this.boss.spawn(x, y, hitPoints, damage);
    this.boss.count = this.bulletReward;
    // kills and stageTimer restart, so the Warning banner shows while stageTimer runs from 1 to
    // 10.
    this.kills = 0;
    this.stageTimer = 0;
  }
  
  /**
   * Configures stage 1 to 4 (spawn counts, enemy strength, reward and the asset list to load),
   * clears all pools, places the player and goes through the loading screen (state 8) into play
   * (state 6). A stage number above 4, reached after the fourth boss, goes straight to the result
   * screen instead.
   */
  private final void startStage(final int stage) {
    this.stage = stage;
    int[] level = null;
    if (this.stage == 1) {
      this.enemyBulletCount = 3;
      this.enemyCount = 2;
      this.enemySpeed = 10;
      this.bulletSpeed = 10;
      this.stageLimit = 600;
      this.bulletReward = 10;
      // Twelve images plus one background entry; at the next setLevel this list becomes
      // previousLevel, so everything it names is freed before the following load.
      level = new int[]{CopterCanvas.IMG_DIGITS, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_TARGET, CopterCanvas.IMG_HIT_EFFECT, CopterCanvas.IMG_PLAYER_HIT, CopterCanvas.IMG_SHIP_TRAIL, CopterCanvas.IMG_BULLET, CopterCanvas.IMG_ENEMY_BULLET, CopterCanvas.IMG_POWERUP, CopterCanvas.IMG_HUD_PANEL, CopterCanvas.IMG_ARROW,
                CopterCanvas.KIND_IMAGE};
    }
    else if (this.stage == 2) {
      this.enemyBulletCount = 5;
      this.enemyCount = 3;
      this.enemySpeed = 10;
      this.bulletSpeed = 10;
      this.stageLimit = 600;
      this.bulletReward = 20;
      level = new int[]{CopterCanvas.IMG_DIGITS, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_TARGET_ALT, CopterCanvas.IMG_HIT_EFFECT, CopterCanvas.IMG_PLAYER_HIT, CopterCanvas.IMG_BOSS_SHOT, CopterCanvas.IMG_BULLET, CopterCanvas.IMG_ENEMY_BULLET, CopterCanvas.IMG_POWERUP, CopterCanvas.IMG_HUD_PANEL, CopterCanvas.IMG_ARROW,
                CopterCanvas.KIND_BACKGROUND};
    }
    else if (this.stage == 3) {
      this.enemyBulletCount = 7;
      this.enemyCount = 4;
      this.enemySpeed = 20;
      this.bulletSpeed = 15;
      this.stageLimit = 600;
      this.bulletReward = 30;
      level = new int[]{CopterCanvas.IMG_DIGITS, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_TARGET_BIG, CopterCanvas.IMG_HIT_EFFECT, CopterCanvas.IMG_PLAYER_HIT, CopterCanvas.IMG_BOSS_LEFT, CopterCanvas.IMG_BULLET, CopterCanvas.IMG_ENEMY_BULLET, CopterCanvas.IMG_POWERUP, CopterCanvas.IMG_HUD_PANEL, CopterCanvas.IMG_ARROW,
                CopterCanvas.KIND_SCREEN};
    }
    else if (this.stage == 4) {
      this.enemyBulletCount = 9;
      this.enemyCount = 5;
      this.enemySpeed = 20;
      this.bulletSpeed = 15;
      this.stageLimit = 600;
      this.bulletReward = 40;
      level = new int[]{CopterCanvas.IMG_DIGITS, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_TARGET_ALT2, CopterCanvas.IMG_HIT_EFFECT, CopterCanvas.IMG_PLAYER_HIT, CopterCanvas.IMG_BOSS_LAST, CopterCanvas.IMG_BULLET, CopterCanvas.IMG_ENEMY_BULLET, CopterCanvas.IMG_POWERUP, CopterCanvas.IMG_HUD_PANEL, CopterCanvas.IMG_ARROW,
                CopterCanvas.KIND_OVERLAY};
    }
    else {
      // After the fourth boss dies, startStage(5) ends here without touching the pools or the
      // player.
      this.setState(7);
      return;
    }
    // At difficulty 2, stage 1 gets 3 + 4 = 7 bullet slots and 2 + 4 = 6 enemy slots; the largest
    // case, stage 4 at difficulty 2, gives 13 and 9, inside the 20 and 13 slots allocated.
    this.enemyBulletCount += this.difficulty * 2;
    this.enemyCount += this.difficulty * 2;
    this.kills = 0;
    // All 18, 13 and 20 slots are reset, not only those in use, so nothing left from a boss fight
    // that used up to 20 bullet slots survives into a stage that processes fewer. Player bullets
    // get phase 10, the amount a hit subtracts from an enemy's kind.
    for (int i = 0; i < 18; ++i) {
      this.playerBullets[i].reset();
      this.playerBullets[i].phase = 10;
    }
    for (int j = 0; j < 13; ++j) {
      this.enemies[j].reset();
      this.enemies[j].kind = this.enemySpeed;
      this.enemies[j].phase = this.bulletSpeed;
    }
    for (int k = 0; k < 20; ++k) {
      this.enemyBullets[k].reset();
      this.enemyBullets[k].phase = this.bulletSpeed;
    }
    // visible with frames 0 starts the blinking spawn phase; paint keeps the player immune until
    // frames passes 20.
    this.player.visible = true;
    this.player.frames = 0;
    this.player.left = this.width / 2 - this.player.width / 2;
    this.player.top = this.height - 20 - this.player.height / 2;
    this.scrollY = 312;
    this.firing = false;
    this.bossFight = false;
    this.pickup.reset();
    this.gameOver = false;
    this.stageTimer = 0;
    // setLevel keeps the current list as previousLevel, so the loader frees the old stage's images
    // and background before loading these; nextState 6 enters play when it finishes.
    this.setLevel(level);
    this.nextState = 6;
    this.setState(8);
  }
  
  /**
   * Starts a run at stage 1 with weapon level 1 in colour 2, all 18 bullet slots, score 0 and 3
   * bombs, the player 20 pixels above the bottom centre.
   */
  private final void startNewGame() {
    this.player.reset();
    this.player.spawn(this.width / 2, this.height - 20, 5, 10);
    this.weaponLevel = 1;
    this.player.score = 2;
    this.bulletCount = 18;
    this.player.count = 0;
    this.bombs = 3;
    this.startStage(1);
  }
  
  /**
   * Allocates the sprite pools once; startStage and startBossFight only reset these objects and
   * never replace them, so references such as boss stay valid across stages.
   */
  private final void createSprites() {
    this.player = new Sprite(12, 14);
    this.player.layer = 0;
    this.playerBullets = new Sprite[18];
    for (int i = 0; i < 18; ++i) {
      this.playerBullets[i] = new Sprite(2, 2);
    }
    this.enemies = new Sprite[13];
    for (int j = 0; j < 13; ++j) {
      this.enemies[j] = new Sprite(25, 14);
    }
    this.enemyBullets = new Sprite[20];
    for (int k = 0; k < 20; ++k) {
      this.enemyBullets[k] = new Sprite(2, 2);
    }
    this.boss = null;
    this.pickup = new Sprite(10, 10);
  }
  
  /**
   * Handles key presses per state. Menus wrap their cursor at both ends and act on the row for
   * select (0x10 or 0x100). In play 0x10 pauses, 0x100 fires and 0x20 drops a bomb, tested in that
   * order so one event triggers only one of them.
   */
  public final void onKeysPressed(final int keyBits) {
    switch (this.state) {
      case 1: {
        // Any key in the main menu restarts the idle timer that update checks, so the intro
        // replays only after 15 seconds without input.
        this.resetTimer();
        if ((keyBits & 0x1) != 0x0) {
          this.playSound(0, 1);
          if (this.menuIndex > 0) {
            --this.menuIndex;
          }
          else {
            this.menuIndex = 4;
          }
          break;
        }
        if ((keyBits & 0x2) != 0x0) {
          this.playSound(0, 1);
          if (this.menuIndex < 4) {
            ++this.menuIndex;
          }
          else {
            this.menuIndex = 0;
          }
          break;
        }
        if ((keyBits & 0x110) != 0x0) {
          this.playSound(1, 1);
          // Row 0 starts a game, 1 opens the text screen, 2 the score table, 3 the options and 4
          // quits.
          switch (this.menuIndex) {
            case 1: {
              this.setState(2);
              break;
            }
            case 2: {
              this.setState(3);
              break;
            }
            case 3: {
              this.setState(4);
              break;
            }
            case 4: {
              this.exitGame();
              break;
            }
            default: {
              this.startNewGame();
              break;
            }
          }
        }
        break;
      }
      case 4: {
        // Keys are ignored for the first 10 ticks after entering options, while the screen slides
        // in.
        if (this.tick > 10) {
          if ((keyBits & 0x1) != 0x0) {
            this.playSound(0, 1);
            if (this.optionIndex > 0) {
              --this.optionIndex;
            }
            else {
              this.optionIndex = 3;
            }
            break;
          }
          if ((keyBits & 0x2) != 0x0) {
            this.playSound(0, 1);
            if (this.optionIndex < 3) {
              ++this.optionIndex;
            }
            else {
              this.optionIndex = 0;
            }
            break;
          }
          if ((keyBits & 0x110) != 0x0) {
            this.playSound(1, 1);
            switch (this.optionIndex) {
              case 0: {
                // Difficulty cycles 0, 1, 2, 0.
                if (this.difficulty < 2) {
                  ++this.difficulty;
                }
                else {
                  this.difficulty = 0;
                }
                break;
              }
              case 1: {
                this.autoFire = !this.autoFire;
                break;
              }
              case 2: {
                this.soundEnabled = !this.soundEnabled;
                break;
              }
              case 3: {
                this.vibrateEnabled = !this.vibrateEnabled;
                break;
              }
            }
          }
          break;
        }
        break;
      }
      case 6: {
        if ((keyBits & 0x10) != 0x0) {
          this.playSound(1, 1);
          this.setState(9);
          break;
        }
        if ((keyBits & 0x100) != 0x0) {
          this.fireBullets();
          break;
        }
        // A bomb needs stock and no bomb already running; fireTimer restarts at 0 so the effect in
        // paint lasts 11 frames.
        if ((keyBits & 0x20) != 0x0 && this.bombs > 0 && !this.firing) {
          this.playSound(3, 1);
          this.firing = true;
          --this.bombs;
          this.fireTimer = 0;
          break;
        }
        break;
      }
      // Any key on the result screen records the score, queues the menu assets and loads back to
      // the main menu.
      case 7: {
        this.playSound(1, 1);
        this.setLevel(new int[]{CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_LOGO_MID, CopterCanvas.IMG_LOGO_TOP, CopterCanvas.IMG_LOGO_BIG, CopterCanvas.IMG_LOGO_BOTTOM, CopterCanvas.IMG_SPLASH, CopterCanvas.IMG_MENU_BAR, CopterCanvas.IMG_MENU_ITEM, CopterCanvas.IMG_ARROW, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_DIGITS});
        this.nextState = 1;
        // insertScore saves the records only when the score enters the table.
        this.insertScore(this.player.count);
        this.setState(8);
        break;
      }
      case 9: {
        // Unlike the main menu, up and down here do not end the handler, so one event can move the
        // cursor and also act on the new row.
        if ((keyBits & 0x1) != 0x0) {
          this.playSound(0, 1);
          if (this.menuIndex > 0) {
            --this.menuIndex;
          }
          else {
            this.menuIndex = 3;
          }
        }
        if ((keyBits & 0x2) != 0x0) {
          this.playSound(0, 1);
          if (this.menuIndex < 3) {
            ++this.menuIndex;
          }
          else {
            this.menuIndex = 0;
          }
        }
        if ((keyBits & 0x10) != 0x0 || (keyBits & 0x100) != 0x0) {
          this.playSound(1, 1);
          switch (this.menuIndex) {
            case 0: {
              // Resuming writes the settings, including any auto fire or sound toggle made here,
              // to the record store.
              this.saveRecords();
              this.setState(6);
              break;
            }
            case 2: {
              this.soundEnabled = !this.soundEnabled;
              break;
            }
            // Row 3 leaves the run the same way as the result screen: it queues the menu assets,
            // records the score and loads back to the main menu.
            case 3: {
              this.saveRecords();
              this.setLevel(new int[]{CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_LOGO_MID, CopterCanvas.IMG_LOGO_TOP, CopterCanvas.IMG_LOGO_BIG, CopterCanvas.IMG_LOGO_BOTTOM, CopterCanvas.IMG_SPLASH, CopterCanvas.IMG_MENU_BAR, CopterCanvas.IMG_MENU_ITEM, CopterCanvas.IMG_ARROW, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_DIGITS});
              this.nextState = 1;
              this.insertScore(this.player.count);
              this.setState(8);
              break;
            }
            case 1: {
              this.autoFire = !this.autoFire;
              break;
            }
          }
        }
        // 0x20 also resumes play, wherever the cursor is.
        if ((keyBits & 0x20) != 0x0) {
          this.saveRecords();
          this.setState(6);
          break;
        }
        break;
      }
    }
  }
  
  /**
   * Held keys repeat the press handling only in the three menu states, so cursor movement
   * auto-repeats there.
   */
  public final void onKeysHeld(final int keyBits) {
    switch (this.state) {
      case 1: {
        this.onKeysPressed(keyBits);
        break;
      }
      case 9: {
        this.onKeysPressed(keyBits);
        break;
      }
      case 4: {
        this.onKeysPressed(keyBits);
        break;
      }
    }
  }
  
  /**
   * Back (0x20) is acted on at release: the text and score screens return to the main menu, and
   * the options screen first saves the settings, once its 10-tick slide-in is over.
   */
  public final void onKeysReleased(final int keyBits) {
    switch (this.state) {
      case 0: {}
      case 1: {}
      case 5: {}
      case 6: {}
      case 7: {}
      case 8: {
        break;
      }
      case 2: {}
      case 3: {
        if ((keyBits & 0x20) != 0x0) {
          this.playSound(1, 1);
          this.setState(1);
          break;
        }
        break;
      }
      case 4: {
        if (this.tick > 10 && (keyBits & 0x20) != 0x0) {
          this.playSound(1, 1);
          this.saveRecords();
          this.setState(1);
          break;
        }
        break;
      }
    }
  }
  
  /**
   * Reads settings and scores from the record store Copter. When the store is missing it creates
   * one from the current defaults: record 1 the settings byte, records 2 to 6 the names and 7 to
   * 11 four-byte zero scores; these IDs rely on MIDP giving the first record ID 1. Returns false
   * on any store error.
   */
  public final boolean loadRecords() {
    RecordStore open;
    try {
      open = RecordStore.openRecordStore("Copter", false);
    }
    catch (RecordStoreNotFoundException ex) {
      try {
        open = RecordStore.openRecordStore("Copter", true);
        // Settings byte layout: bits 0 and 1 difficulty, 0x4 auto fire, 0x8 sound, 0x10 vibration.
        // The constructor defaults give 1 | 0x4 | 0x8 = 13.
        int settings = this.difficulty;
        if (this.autoFire) {
          settings |= 0x4;
        }
        if (this.soundEnabled) {
          settings |= 0x8;
        }
        if (this.vibrateEnabled) {
          settings |= 0x10;
        }
        final byte[] settingsRecord = new byte[1];
        settingsRecord[0] = (byte)settings;
        open.addRecord(settingsRecord, 0, 1);
        for (int i = 0; i < this.names.length; ++i) {
          final byte[] bytes = this.names[i].getBytes();
          open.addRecord(bytes, 0, bytes.length);
        }
        final byte[] scoreRecord = new byte[4];
        for (int j = 0; j < this.scores.length; ++j) {
          open.addRecord(scoreRecord, 0, scoreRecord.length);
        }
        GameLoopCanvas.closeStore(open);
        return true;
      }
      catch (RecordStoreException ex2) {
        return false;
      }
    }
    catch (RecordStoreException ex3) {
      return false;
    }
    try {
      final byte[] record = open.getRecord(1);
      // Masking with 0x3 keeps difficulty within 0 to 3; the options screen only ever sets 0 to 2.
      this.difficulty = ((record[0] & 0x3));
      this.autoFire = ((record[0] & 0x4) != 0x0);
      this.soundEnabled = ((record[0] & 0x8) != 0x0);
      this.vibrateEnabled = ((record[0] & 0x10) != 0x0);
      for (int k = 0; k < this.names.length; ++k) {
        this.names[k] = new String(open.getRecord(k + 2));
        final byte[] record2 = open.getRecord(k + 2 + this.names.length);
        // Scores are four bytes, most significant first, the order saveRecords writes; each byte
        // is masked with 0xFF so values above 127 are not sign-extended. For example bytes 0, 0,
        // 1, 44 give 256 + 44 = 300.
        this.scores[k] = ((record2[0] & 0xFF) << 24 | (record2[1] & 0xFF) << 16 | (record2[2] & 0xFF) << 8 | (record2[3] & 0xFF));
      }
    }
    catch (Exception ex4) {
      return false;
    }
    GameLoopCanvas.closeStore(open);
    return true;
  }
  
  /**
   * Builds the six sounds from /res/0.btt to /res/5.btt, each read whole by readResource; callers
   * of playSound rely on this index order.
   */
  public final void loadSounds() {
    this.sounds = new Sound[6];
    for (int i = 0; i < 6; ++i) {
      this.sounds[i] = new Sound(this.readResource("/res/" + i + ".btt"), 1);
    }
  }
  
  /**
   * Only the main menu has timed behaviour here: after 15 seconds without resetTimer it returns to
   * the intro. Every other state advances inside paint, which the repaint request triggers.
   */
  public final void update() {
    switch (this.state) {
      case 1: {
        if (this.getElapsedTime() > 15000L) {
          this.setState(0);
          break;
        }
        break;
      }
    }
    this.repaint();
  }
  
  /**
   * Draws the current state and, in play, also advances it, so the game runs at the paint rate.
   * Each branch animates from tick, which setState zeroes; tick rises by one at the end unless a
   * branch returns early.
   */
  public final void paint(final Graphics graphics) {
    final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    graphics.setFont(this.font);
    switch (this.state) {
      case 0: {
        // Holding any key adds 3 more per frame, so the 120-tick intro runs in 30 frames.
        if (super.getKeyState() != 0) {
          this.tick += 3;
        }
        // Intro phases by tick: under 30 the first logo pair, under 60 the second logo, under 100
        // the third logo with a spinning rotor, under 120 the splash picture, then the main menu.
        if (this.tick < 30) {
          this.fillScreen(16777215, graphics);
          graphics.drawImage(this.images[CopterCanvas.IMG_LOGO_BIG], this.width / 2, this.height / 2 - 10, 3);
          graphics.drawImage(this.images[CopterCanvas.IMG_LOGO_TOP], this.width / 2, this.height / 2 + 36, 3);
          graphics.setColor(16777215);
          if (this.tick < 15) {
            // Two white bars uncover the logos: the upper shrinks toward the left while the lower
            // starts further right each tick. At tick 5 on a 128-pixel screen each is 128 - 42 =
            // 86 pixels wide and the lower begins at x 42.
            graphics.fillRect(0, this.height / 2 - 46, this.width - this.tick * this.width / 15, 72);
            graphics.fillRect(this.tick * this.width / 15, this.height / 2 + 26, this.width - this.tick * this.width / 15, 20);
            // The alpha byte falls from 255 at tick 0 to 0 at tick 14, fading the white veil out;
            // at tick 7 it is 255 - 127 = 128, half transparent.
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)(255L - this.tick * 255L / 14L << 24 | 0xFFFFFFL));
            break;
          }
          if (this.tick > 20) {
            // From tick 21 to 29 a white veil fades back in, alpha (tick - 20) * 255 / 10, from 25
            // up to 229.
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)((this.tick - 20) * 255L / 10L << 24 | 0xFFFFFFL));
            break;
          }
          break;
        }
        else if (this.tick < 60) {
          this.fillScreen(16777215, graphics);
          graphics.drawImage(this.images[CopterCanvas.IMG_LOGO_MID], this.width / 2, this.height / 2, 3);
          if (this.tick < 45) {
            // Fades the second logo in from white over ticks 30 to 44; from tick 51 it fades to
            // black, ready for the dark third phase.
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)(255L - (this.tick - 30) * 255L / 14L << 24 | 0xFFFFFFL));
            break;
          }
          if (this.tick > 50) {
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)((this.tick - 50) * 255L / 10L << 24 | 0x0L));
            break;
          }
          break;
        }
        else if (this.tick < 100) {
          this.fillScreen(0, graphics);
          graphics.drawImage(this.images[CopterCanvas.IMG_LOGO_BOTTOM], this.width / 2, this.height / 2, 3);
          // Alternating the two 22-pixel rotor cells on even and odd ticks spins the blades; the
          // same two cells are used wherever the rotor is drawn.
          if (this.tick % 2 == 0) {
            this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 - 46, this.height / 2 - 2, 0, 0, 22, 22, 3, graphics);
          }
          else {
            this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 - 46, this.height / 2 - 2, 22, 0, 22, 22, 3, graphics);
          }
          if (this.tick < 75) {
            // The third logo fades in from black over ticks 60 to 74.
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)(255L - (this.tick - 60) * 255L / 15L << 24 | 0x0L));
            break;
          }
          // From tick 75 a black disc grows from the centre while its alpha rises; at tick 99 its
          // radius is 24 * width / 48, half the screen width, and its alpha 255.
          GameLoopCanvas.setArgbColor((int)((this.tick - 75) * 255L / 24L << 24 | 0x0L), graphics);
          final int radius = (this.tick - 75) * this.width / 48;
          graphics.fillArc(this.width / 2 - radius, this.height / 2 - radius, 2 * radius, 2 * radius, 0, 360);
          break;
        }
        else if (this.tick < 120) {
          graphics.drawImage(this.images[CopterCanvas.IMG_SPLASH], this.width / 2, this.height / 2, 3);
          this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 + 53, this.height / 2 - 43, 22, 0, 22, 22, 3, graphics);
          GameLoopCanvas.setArgbColor((int)(255L - (this.tick - 100) * 255L / 19L << 24 | 0x0L), graphics);
          // On the splash picture the disc shrinks from radius 123 at tick 100 to 0 at tick 119
          // while fading out, uncovering the picture around the fixed point (88, 86).
          final int radius = 123 - (this.tick - 100) * 123 / 19;
          graphics.fillArc(88 - radius, 86 - radius, 2 * radius, 2 * radius, 0, 360);
          break;
        }
        else {
          // Entering state 1 here also zeroes tick and the menu cursor and restarts the idle
          // timer.
          this.setState(1);
          break;
        }
      }
      case 1: {
        // Main menu: splash picture, spinning rotor, the menu bar, and the selected row redrawn
        // from the highlight sheet with a pointing arrow.
        graphics.drawImage(this.images[CopterCanvas.IMG_SPLASH], this.width / 2, this.height / 2, 3);
        if (this.tick % 2 == 0) {
          this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 + 53, this.height / 2 - 43, 0, 0, 22, 22, 3, graphics);
        }
        else {
          this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 + 53, this.height / 2 - 43, 22, 0, 22, 22, 3, graphics);
        }
        graphics.drawImage(this.images[CopterCanvas.IMG_MENU_BAR], 73, 58, 20);
        // tick % 6 / 2 steps 0, 0, 1, 1, 2, 2: the arrow moves from x 62 to 61 to 60, and the
        // highlighted row is drawn only in the first two steps, so it blinks while the arrow bobs.
        if (this.tick % 6 / 2 == 0) {
          this.drawAnchored(this.images[CopterCanvas.IMG_MENU_ITEM], 73, 58 + CopterCanvas.ROW_OFFSETS[this.menuIndex], 0, CopterCanvas.ROW_OFFSETS[this.menuIndex], 45, 11, 20, graphics);
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], 62, 58 + CopterCanvas.ROW_OFFSETS[this.menuIndex], 20);
          break;
        }
        if (this.tick % 6 / 2 == 1) {
          this.drawAnchored(this.images[CopterCanvas.IMG_MENU_ITEM], 73, 59 + CopterCanvas.ROW_OFFSETS[this.menuIndex], 0, CopterCanvas.ROW_OFFSETS[this.menuIndex], 45, 11, 20, graphics);
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], 61, 58 + CopterCanvas.ROW_OFFSETS[this.menuIndex], 20);
          break;
        }
        graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], 60, 58 + CopterCanvas.ROW_OFFSETS[this.menuIndex], 20);
        break;
      }
      // Text screen: for the first 10 ticks a title band fades in, a 24-pixel cell of the splash
      // picture slides from x 128 to 0 and a bottom band fades in; after that everything is drawn
      // in place with the title, a back label and the logo with a spinning rotor.
      case 2: {
        this.fillScreen(0, graphics);
        final int[] titleX = {24, 115, 125, 34};
        final int[] titleY = {8, 8, 23, 23};
        if (this.tick < 10) {
          directGraphics.fillPolygon(titleX, 0, titleY, 0, 4, (int)(this.tick * 255L / 10L << 24 | 0x2F4000L));
          this.drawAnchored(this.images[CopterCanvas.IMG_SPLASH], 128 - this.tick * 128 / 10, 5, 18, 50, 24, 24, 20, graphics);
          GameLoopCanvas.setArgbColor((int)(this.tick * 255L / 10L << 24 | 0x2F4000L), graphics);
          directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, new int[]{110, 110, 124, 124}, 0, 4, (int)(this.tick * 255L / 10L << 24 | 0x2F4000L));
          break;
        }
        this.drawAnchored(this.images[CopterCanvas.IMG_SPLASH], 0, 5, 18, 50, 24, 24, 20, graphics);
        directGraphics.fillPolygon(titleX, 0, titleY, 0, 4, -13680640);
        graphics.setColor(3096576);
        graphics.fillRect(0, 110, 128, 14);
        graphics.setColor(0);
        graphics.drawString("\u6e38\u620f\u8bf4\u660e", 40, 20, 68);
        // The back label turns white while 0x20 is held, the key that leaves this screen on
        // release.
        if ((super.getKeyState() & 0x20) != 0x0) {
          graphics.setColor(16777215);
        }
        else {
          graphics.setColor(0);
        }
        graphics.drawString("\u8fd4\u56de", 125, 111, 24);
        graphics.drawImage(this.images[CopterCanvas.IMG_LOGO_BOTTOM], this.width / 2, this.height / 2 - 10, 3);
        if (this.tick % 2 == 0) {
          this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 - 46, this.height / 2 - 12, 0, 0, 22, 22, 3, graphics);
        }
        else {
          this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.width / 2 - 46, this.height / 2 - 12, 22, 0, 22, 22, 3, graphics);
        }
        this.drawOutlinedText("contact@mail.example", this.width / 2, this.height / 2 + 20, 12632256, 8421504, 65, graphics);
        break;
      }
      // Score table: the same slide-in as the text screen, then the five names and six-digit
      // scores, each row's colour offset by its index so the palette ripples down the list.
      case 3: {
        this.fillScreen(0, graphics);
        final int[] titleX = {24, 115, 125, 34};
        final int[] titleY = {8, 8, 23, 23};
        if (this.tick < 10) {
          directGraphics.fillPolygon(titleX, 0, titleY, 0, 4, (int)(this.tick * 255L / 10L << 24 | 0x2F4000L));
          this.drawAnchored(this.images[CopterCanvas.IMG_SPLASH], 128 - this.tick * 128 / 10, 5, 18, 50, 24, 24, 20, graphics);
          GameLoopCanvas.setArgbColor((int)(this.tick * 255L / 10L << 24 | 0x2F4000L), graphics);
          directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, new int[]{110, 110, 124, 124}, 0, 4, (int)(this.tick * 255L / 10L << 24 | 0x2F4000L));
          break;
        }
        this.drawAnchored(this.images[CopterCanvas.IMG_SPLASH], 0, 5, 18, 50, 24, 24, 20, graphics);
        directGraphics.fillPolygon(titleX, 0, titleY, 0, 4, -13680640);
        graphics.setColor(3096576);
        graphics.fillRect(0, 110, 128, 14);
        graphics.setColor(0);
        graphics.drawString("\u79ef \u5206 \u699c", 40, 20, 68);
        if ((super.getKeyState() & 0x20) != 0x0) {
          graphics.setColor(16777215);
        }
        else {
          graphics.setColor(0);
        }
        graphics.drawString("\u8fd4\u56de", 125, 111, 24);
        graphics.setColor(16753152);
        for (int i = 0; i < this.scores.length; ++i) {
          graphics.setColor(CopterCanvas.PALETTE[(this.tick % 5 + i) % 5]);
          graphics.drawString(this.names[i], 25, 35 + i * 12, 20);
          this.drawNumber(this.scores[i], 60, 35 + i * 12 + 2, 6, graphics);
        }
        break;
      }
      // Options screen: the same slide-in, then four labelled rows at y 40, 55, 70 and 85 with the
      // arrow at 40 + 15 * optionIndex. The select label lights while 0x10 or 0x100 is held.
      case 4: {
        this.fillScreen(0, graphics);
        final int[] titleX = {24, 115, 125, 34};
        final int[] titleY = {8, 8, 23, 23};
        if (this.tick < 10) {
          directGraphics.fillPolygon(titleX, 0, titleY, 0, 4, (int)(this.tick * 255L / 10L << 24 | 0x2F4000L));
          this.drawAnchored(this.images[CopterCanvas.IMG_SPLASH], 128 - this.tick * 128 / 10, 5, 18, 50, 24, 24, 20, graphics);
          GameLoopCanvas.setArgbColor((int)(this.tick * 255L / 10L << 24 | 0x2F4000L), graphics);
          directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, new int[]{110, 110, 124, 124}, 0, 4, (int)(this.tick * 255L / 10L << 24 | 0x2F4000L));
          break;
        }
        this.drawAnchored(this.images[CopterCanvas.IMG_SPLASH], 0, 5, 18, 50, 24, 24, 20, graphics);
        directGraphics.fillPolygon(titleX, 0, titleY, 0, 4, -13680640);
        graphics.setColor(3096576);
        graphics.fillRect(0, 110, 128, 14);
        graphics.setColor(0);
        graphics.drawString("\u8bbe \u7f6e", 40, 20, 68);
        if ((super.getKeyState() & 0x20) != 0x0) {
          graphics.setColor(16777215);
        }
        else {
          graphics.setColor(0);
        }
        graphics.drawString("\u8fd4\u56de", 125, 111, 24);
        if ((super.getKeyState() & 0x110) != 0x0) {
          graphics.setColor(16777215);
        }
        else {
          graphics.setColor(0);
        }
        graphics.drawString("\u9009\u62e9", 3, 111, 20);
        graphics.setColor(16753152);
        graphics.drawString("\u96be\u5ea6\uff1a", 40, 40, 20);
        graphics.drawString("\u81ea\u52a8\uff1a", 40, 55, 20);
        graphics.drawString("\u97f3\u6548\uff1a", 40, 70, 20);
        graphics.drawString("\u632f\u52a8\uff1a", 40, 85, 20);
        if (this.tick % 6 / 2 == 0) {
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], 30, 40 + 15 * this.optionIndex + 2, 17);
        }
        else if (this.tick % 6 / 2 == 1) {
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], 29, 40 + 15 * this.optionIndex + 2, 17);
        }
        else {
          // In the third step of the six-tick cycle the selected label is redrawn in the dark band
          // colour, so it blinks.
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], 28, 40 + 15 * this.optionIndex + 2, 17);
          graphics.setColor(3096576);
          switch (this.optionIndex) {
            case 0: {
              graphics.drawString("\u96be\u5ea6\uff1a", 40, 40, 20);
              break;
            }
            case 1: {
              graphics.drawString("\u81ea\u52a8\uff1a", 40, 55, 20);
              break;
            }
            case 2: {
              graphics.drawString("\u97f3\u6548\uff1a", 40, 70, 20);
              break;
            }
            case 3: {
              graphics.drawString("\u632f\u52a8\uff1a", 40, 85, 20);
              break;
            }
          }
        }
        // Each value uses a palette slot offset by its row, so the four values cycle colours out
        // of step.
        graphics.setColor(CopterCanvas.PALETTE[(this.tick % 5 + 0) % 5]);
        if (this.difficulty == 0) {
          graphics.drawString("\u7b80\u5355", 80, 40, 20);
        }
        else if (this.difficulty == 1) {
          graphics.drawString("\u666e\u901a", 80, 40, 20);
        }
        else {
          graphics.drawString("\u56f0\u96be", 80, 40, 20);
        }
        graphics.setColor(CopterCanvas.PALETTE[(this.tick % 5 + 1) % 5]);
        if (this.autoFire) {
          graphics.drawString("ON", 80, 55, 20);
        }
        else {
          graphics.drawString("OFF", 80, 55, 20);
        }
        graphics.setColor(CopterCanvas.PALETTE[(this.tick % 5 + 2) % 5]);
        if (this.soundEnabled) {
          graphics.drawString("ON", 80, 70, 20);
        }
        else {
          graphics.drawString("OFF", 80, 70, 20);
        }
        graphics.setColor(CopterCanvas.PALETTE[(this.tick % 5 + 3) % 5]);
        if (this.vibrateEnabled) {
          graphics.drawString("ON", 80, 85, 20);
          break;
        }
        graphics.drawString("OFF", 80, 85, 20);
        break;
      }
      // Loading screen, drawn while the thread started by setState fills images; it draws no
      // images itself, so it stays valid while the thread nulls the old ones.
      case 8: {
        if (this.level.length != 0) {
          this.fillScreen(0, graphics);
          final int trackWidth = this.width - 26;
          int fillWidth;
          // The fill is clamped to the track. With width 128 the track is 102 pixels wide starting
          // at x 13; 5 of 13 entries loaded gives 5 * 102 / 13 = 39 pixels.
          if ((fillWidth = this.loadedCount * trackWidth / this.level.length) > trackWidth) {
            fillWidth = trackWidth;
          }
          final int trackX = (this.width - trackWidth) / 2;
          final int trackY = this.height / 2;
          // A divider every trackWidth / 15 pixels: 6 on a 102-pixel track.
          final int dividerSpacing = trackWidth / 15;
          graphics.setColor(4210752);
          graphics.fillRect(trackX, trackY, trackWidth, 5);
          graphics.setColor(CopterCanvas.PALETTE[this.tick % 5]);
          graphics.fillRect(trackX, trackY, fillWidth, 5);
          graphics.setColor(4210752);
          for (int k = 1; k * dividerSpacing < trackWidth; ++k) {
            graphics.drawLine(trackX + dividerSpacing * k - 1, trackY, trackX + dividerSpacing * k - 1, trackY + 5);
          }
          graphics.setColor(12632256);
          // A frame lying 2 pixels outside the track on every side.
          graphics.drawRect(trackX - 2, trackY - 2, trackWidth + 3, 8);
          graphics.setColor(12632256);
          graphics.drawString(this.loadingText, trackX, trackY - 6, 68);
          break;
        }
        break;
      }
      // Play frame, in this order: scroll and HUD, automatic fire, the bomb, player bullet
      // movement, the boss or the ordinary enemies with their bullets, the pickup, bullet hits,
      // contact with the player, then drawing, death handling and the banners. Each loop reads the
      // positions the earlier ones left, so reordering changes what a frame shows.
      case 6: {
        this.drawScrollBackground(graphics);
        // The HUD sheet holds three equal cells: cell 0 under the score at the top centre, cell 1
        // with the life digit at the left, cell 2 with the bomb digit at the right. The one-digit
        // fields are why lives and bombs stop at 9.
        final Image hud = this.images[CopterCanvas.IMG_HUD_PANEL];
        final int cellWidth = hud.getWidth() / 3;
        final int cellHeight = hud.getHeight();
        this.drawAnchored(hud, this.width / 2 - 28, 0, 0, 0, cellWidth, cellHeight, 20, graphics);
        this.drawNumber(this.player.count, this.width / 2 - 12, 3, 5, graphics);
        this.drawAnchored(hud, 0, 0, cellWidth, 0, cellWidth, cellHeight, 20, graphics);
        this.drawAnchored(hud, this.width - 25, 0, 2 * cellWidth, 0, cellWidth, cellHeight, 20, graphics);
        this.drawNumber(this.player.kind, 15, 3, 1, graphics);
        this.drawNumber(this.bombs, this.width - 10, 3, 1, graphics);
        // With auto fire on, a shot goes out every third tick; manual shots come from the 0x100
        // key.
        if (this.autoFire && this.tick % 3 == 0) {
          this.fireBullets();
        }
        // While a bomb runs, every frame clears all 20 enemy bullet slots and, outside a boss
        // fight, kills each live enemy and adds its reward, without the 10 points a bullet hit
        // adds.
        if (this.firing) {
          for (int l = 0; l < 20; ++l) {
            if (this.enemyBullets[l].active) {
              this.enemyBullets[l].kill();
            }
          }
          if (!this.bossFight) {
            for (int n17 = 0; n17 < this.enemyCount; ++n17) {
              this.current = this.enemies[n17];
              if (this.current.active) {
                this.current.kill();
                this.addScore(this.current.count);
              }
            }
          }
          else if (this.boss.active) {
            final Sprite boss = this.boss;
            // The boss instead loses 20 from kind each bomb frame, 220 over the 11 frames.
            boss.kind -= 20;
          }
          ++this.fireTimer;
          if (this.fireTimer > 10) {
            this.firing = false;
          }
        }
        // Player bullets rise 15 pixels a frame and are reset once their centre leaves the top or
        // a side.
        for (int n18 = 0; n18 < this.bulletCount; ++n18) {
          if ((this.current = this.playerBullets[n18]).active) {
            // With weapon colour 2 at level 3 the side bullets also drift 2 pixels a frame
            // outward, fanning the shot.
            if (this.player.score == 2 && this.weaponLevel == 3) {
              if (this.current.layer == 1) {
                final Sprite current = this.current;
                current.left -= 2;
              }
              else if (this.current.layer == 2) {
                final Sprite current2 = this.current;
                current2.left += 2;
              }
            }
            final Sprite current3 = this.current;
            current3.top -= 15;
            if (this.current.getCenterY() < 0 || this.current.getCenterX() < 0 || this.current.getCenterX() > this.width) {
              this.current.reset();
            }
          }
        }
        // The boss moves by a script chosen by boss.score and timed by boss.age. Each script first
        // descends 2 pixels a frame for ages 0 to 9 (20 pixels), then repeats a loop in which gaps
        // between age ranges are pauses; when the loop ends, age is set to 9 and the increment
        // below makes it 10.
        if (this.bossFight) {
          if (this.boss.active) {
            // Script 0 traced: left 60, right 30, down 20, right 60, up 20, right 30, left 60,
            // which returns to where the loop started, so it never drifts. Ages 10 to 12 are a
            // pause.
            if (this.boss.score == 0) {
              if (this.boss.age < 10) {
                final Sprite boss2 = this.boss;
                boss2.top += 2;
              }
              else if (this.boss.age >= 13) {
                if (this.boss.age < 43) {
                  final Sprite boss3 = this.boss;
                  boss3.left -= 2;
                }
                else if (this.boss.age < 53) {
                  final Sprite boss4 = this.boss;
                  boss4.left += 3;
                }
                else if (this.boss.age < 63) {
                  final Sprite boss5 = this.boss;
                  boss5.top += 2;
                }
                else if (this.boss.age < 78) {
                  final Sprite boss6 = this.boss;
                  boss6.left += 4;
                }
                else if (this.boss.age < 88) {
                  final Sprite boss7 = this.boss;
                  boss7.top -= 2;
                }
                else if (this.boss.age < 103) {
                  final Sprite boss8 = this.boss;
                  boss8.left += 2;
                }
                else if (this.boss.age < 133) {
                  final Sprite boss9 = this.boss;
                  boss9.left -= 2;
                }
                else {
                  this.boss.age = 9;
                }
              }
            }
            else if (this.boss.score == 1) {
              if (this.boss.age < 10) {
                final Sprite boss10 = this.boss;
                boss10.top += 2;
              }
              else if (this.boss.age >= 13) {
                if (this.boss.age < 23) {
                  final Sprite boss11 = this.boss;
                  boss11.top += 2;
                }
                else if (this.boss.age < 43) {
                  final Sprite boss12 = this.boss;
                  boss12.left -= 2;
                  final Sprite boss13 = this.boss;
                  --boss13.top;
                }
                else if (this.boss.age < 53) {
                  final Sprite boss14 = this.boss;
                  boss14.left -= 2;
                }
                else if (this.boss.age >= 56) {
                  if (this.boss.age < 76) {
                    final Sprite boss15 = this.boss;
                    boss15.top += 3;
                  }
                  else if (this.boss.age >= 79) {
                    if (this.boss.age < 109) {
                      final Sprite boss16 = this.boss;
                      boss16.left += 4;
                      final Sprite boss17 = this.boss;
                      boss17.top -= 2;
                    }
                    else if (this.boss.age >= 112) {
                      if (this.boss.age < 127) {
                        final Sprite boss18 = this.boss;
                        boss18.top += 2;
                      }
                      else if (this.boss.age < 142) {
                        final Sprite boss19 = this.boss;
                        boss19.left -= 4;
                        final Sprite boss20 = this.boss;
                        boss20.top -= 2;
                      }
                      else if (this.boss.age >= 145) {
                        if (this.boss.age < 175) {
                          final Sprite boss21 = this.boss;
                          boss21.top += 2;
                        }
                        else if (this.boss.age < 190) {
                          final Sprite boss22 = this.boss;
                          boss22.top -= 4;
                        }
                        else {
                          this.boss.age = 9;
                        }
                      }
                    }
                  }
                }
              }
            }
            else if (this.boss.score == 2) {
              if (this.boss.age < 10) {
                final Sprite boss23 = this.boss;
                boss23.top += 2;
              }
              else if (this.boss.age >= 13) {
                if (this.boss.age < 28) {
                  final Sprite boss24 = this.boss;
                  boss24.left -= 2;
                }
                else if (this.boss.age >= 31) {
                  if (this.boss.age < 46) {
                    final Sprite boss25 = this.boss;
                    boss25.left += 2;
                  }
                  else if (this.boss.age < 76) {
                    final Sprite boss26 = this.boss;
                    boss26.left -= 2;
                  }
                  else if (this.boss.age >= 79) {
                    if (this.boss.age < 109) {
                      final Sprite boss27 = this.boss;
                      boss27.left += 2;
                    }
                    else if (this.boss.age >= 112) {
                      if (this.boss.age < 122) {
                        final Sprite boss28 = this.boss;
                        boss28.top += 2;
                      }
                      else if (this.boss.age < 127) {
                        final Sprite boss29 = this.boss;
                        boss29.top -= 4;
                      }
                      else if (this.boss.age >= 130) {
                        if (this.boss.age < 145) {
                          final Sprite boss30 = this.boss;
                          boss30.left += 2;
                        }
                        else if (this.boss.age >= 148) {
                          if (this.boss.age < 163) {
                            final Sprite boss31 = this.boss;
                            boss31.left += 2;
                          }
                          else if (this.boss.age >= 166) {
                            if (this.boss.age < 186) {
                              final Sprite boss32 = this.boss;
                              boss32.left -= 3;
                            }
                            else {
                              this.boss.age = 9;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            else if (this.boss.score == 3) {
              if (this.boss.age < 10) {
                final Sprite boss33 = this.boss;
                boss33.top += 2;
              }
              else if (this.boss.age < 25) {
                final Sprite boss34 = this.boss;
                boss34.top += 4;
              }
              else if (this.boss.age < 40) {
                final Sprite boss35 = this.boss;
                boss35.left -= 2;
                final Sprite boss36 = this.boss;
                boss36.top -= 2;
              }
              else if (this.boss.age < 55) {
                final Sprite boss37 = this.boss;
                boss37.left += 2;
                final Sprite boss38 = this.boss;
                boss38.top -= 2;
              }
              else if (this.boss.age < 75) {
                final Sprite boss39 = this.boss;
                boss39.left -= 3;
              }
              else if (this.boss.age < 90) {
                final Sprite boss40 = this.boss;
                boss40.left += 4;
                final Sprite boss41 = this.boss;
                boss41.top += 2;
              }
              else if (this.boss.age < 105) {
                final Sprite boss42 = this.boss;
                boss42.top += 2;
              }
              else if (this.boss.age < 120) {
                final Sprite boss43 = this.boss;
                boss43.left += 2;
                final Sprite boss44 = this.boss;
                boss44.top -= 4;
              }
              else if (this.boss.age < 135) {
                final Sprite boss45 = this.boss;
                boss45.left += 2;
              }
              else if (this.boss.age < 150) {
                final Sprite boss46 = this.boss;
                boss46.left -= 4;
                final Sprite boss47 = this.boss;
                boss47.top += 2;
              }
              else if (this.boss.age < 165) {
                final Sprite boss48 = this.boss;
                boss48.top -= 2;
              }
              else {
                this.boss.age = 9;
              }
            }
            // Movement above reads age before this increment, so the loop restart at 9 resumes the
            // script at age 10.
            final Sprite boss49 = this.boss;
            ++boss49.age;
            int roll;
            // Each frame the boss fires with a 1-in-10 chance. Up to 8 free bullets get lanes 0 to
            // 7 and one shared pattern, roll / 10 % stage. So stage 1 only ever uses pattern 0, and
            // stage 4 uses all four.
            if ((roll = Math.abs(this.random.nextInt())) % 10 == 0) {
              int lane = 0;
              for (int n20 = 0; n20 < this.enemyBulletCount; ++n20) {
                this.current = this.enemyBullets[n20];
                if (!this.current.active) {
                  this.current.layer = lane;
                  this.current.index = roll / 10 % this.stage;
                  this.current.placeCentered(this.boss.getCenterX(), this.boss.getCenterY());
                  if (++lane >= 8) {
                    break;
                  }
                }
              }
            }
          }
          // Boss bullets move by pattern (index) and lane (layer), both set when the boss fired
          // them, while age counts their frames; any bullet whose centre leaves the screen is
          // reset.
          for (int n21 = 0; n21 < this.enemyBulletCount; ++n21) {
            this.current = this.enemyBullets[n21];
            if (this.current.active) {
              switch (this.current.index) {
                // Pattern 0: lanes 0 to 3 fly diagonally for 20 frames and then turn (0 and 1 swap
                // sides, 2 and 3 fall straight), lanes 4 and 5 fall diagonally, and 6 and 7 fall
                // straight at 2 and 4 pixels a frame.
                case 0: {
                  switch (this.current.layer) {
                    case 0: {
                      if (this.current.age < 20) {
                        final Sprite current4 = this.current;
                        current4.left -= 3;
                        final Sprite current5 = this.current;
                        current5.top += 3;
                        break;
                      }
                      final Sprite current6 = this.current;
                      current6.left += 3;
                      final Sprite current7 = this.current;
                      current7.top += 3;
                      break;
                    }
                    case 1: {
                      if (this.current.age < 20) {
                        final Sprite current8 = this.current;
                        current8.left += 3;
                        final Sprite current9 = this.current;
                        current9.top += 3;
                        break;
                      }
                      final Sprite current10 = this.current;
                      current10.left -= 3;
                      final Sprite current11 = this.current;
                      current11.top += 3;
                      break;
                    }
                    case 2: {
                      if (this.current.age < 20) {
                        final Sprite current12 = this.current;
                        current12.left -= 3;
                        final Sprite current13 = this.current;
                        current13.top += 3;
                        break;
                      }
                      final Sprite current14 = this.current;
                      current14.top += 3;
                      break;
                    }
                    case 3: {
                      if (this.current.age < 20) {
                        final Sprite current15 = this.current;
                        current15.left += 3;
                        final Sprite current16 = this.current;
                        current16.top += 3;
                        break;
                      }
                      final Sprite current17 = this.current;
                      current17.top += 3;
                      break;
                    }
                    case 4: {
                      final Sprite current18 = this.current;
                      current18.left -= 2;
                      final Sprite current19 = this.current;
                      current19.top += 4;
                      break;
                    }
                    case 5: {
                      final Sprite current20 = this.current;
                      current20.left += 2;
                      final Sprite current21 = this.current;
                      current21.top += 4;
                      break;
                    }
                    case 6: {
                      final Sprite current22 = this.current;
                      current22.top += 2;
                      break;
                    }
                    case 7: {
                      final Sprite current23 = this.current;
                      current23.top += 4;
                      break;
                    }
                  }
                  break;
                }
                // Pattern 1: every bullet falls 5 pixels a frame for 15 frames (75 pixels), then
                // the eight lanes burst outward one per direction, clockwise from up-left for lane
                // 0 to left for lane 7.
                case 1: {
                  if (this.current.age < 15) {
                    final Sprite current24 = this.current;
                    current24.top += 5;
                    break;
                  }
                  switch (this.current.layer) {
                    case 0: {
                      final Sprite current25 = this.current;
                      current25.left -= 2;
                      final Sprite current26 = this.current;
                      current26.top -= 2;
                      break;
                    }
                    case 1: {
                      final Sprite current27 = this.current;
                      current27.top -= 3;
                      break;
                    }
                    case 2: {
                      final Sprite current28 = this.current;
                      current28.left += 2;
                      final Sprite current29 = this.current;
                      current29.top -= 2;
                      break;
                    }
                    case 3: {
                      final Sprite current30 = this.current;
                      current30.left += 3;
                      break;
                    }
                    case 4: {
                      final Sprite current31 = this.current;
                      current31.left += 2;
                      final Sprite current32 = this.current;
                      current32.top += 2;
                      break;
                    }
                    case 5: {
                      final Sprite current33 = this.current;
                      current33.top += 3;
                      break;
                    }
                    case 6: {
                      final Sprite current34 = this.current;
                      current34.left -= 2;
                      final Sprite current35 = this.current;
                      current35.top += 2;
                      break;
                    }
                    case 7: {
                      final Sprite current36 = this.current;
                      current36.left -= 3;
                      break;
                    }
                  }
                  break;
                }
                // Pattern 2 first falls at 2 + layer / 2 * 2 pixels a frame: lanes 0 and 1 at 2, 2
                // and 3 at 4, 4 and 5 at 6, 6 and 7 at 8, so after 15 frames the pairs sit 30
                // pixels apart; then even lanes slant left and odd lanes right.
                case 2: {
                  if (this.current.age < 15) {
                    final Sprite current37 = this.current;
                    current37.top += 2 + this.current.layer / 2 * 2;
                    break;
                  }
                  if (this.current.layer % 2 == 0) {
                    final Sprite current38 = this.current;
                    current38.left -= 3;
                  }
                  else {
                    final Sprite current39 = this.current;
                    current39.left += 3;
                  }
                  final Sprite current40 = this.current;
                  current40.top += 3;
                  break;
                }
                // Pattern 3 first spreads sideways for 6 frames, lane pairs moving 2, 6, 10 and 14
                // pixels a frame, so lane 7 ends 84 pixels right of the boss; then the line falls
                // at 7, then 4, then 2 pixels a frame.
                case 3: {
                  if (this.current.age < 6) {
                    switch (this.current.layer) {
                      case 0: {
                        final Sprite current41 = this.current;
                        current41.left -= 2;
                        break;
                      }
                      case 1: {
                        final Sprite current42 = this.current;
                        current42.left += 2;
                        break;
                      }
                      case 2: {
                        final Sprite current43 = this.current;
                        current43.left -= 6;
                        break;
                      }
                      case 3: {
                        final Sprite current44 = this.current;
                        current44.left += 6;
                        break;
                      }
                      case 4: {
                        final Sprite current45 = this.current;
                        current45.left -= 10;
                        break;
                      }
                      case 5: {
                        final Sprite current46 = this.current;
                        current46.left += 10;
                        break;
                      }
                      case 6: {
                        final Sprite current47 = this.current;
                        current47.left -= 14;
                        break;
                      }
                      case 7: {
                        final Sprite current48 = this.current;
                        current48.left += 14;
                        break;
                      }
                    }
                  }
                  else if (this.current.age < 30) {
                    final Sprite current49 = this.current;
                    current49.top += 7;
                  }
                  else if (this.current.age < 40) {
                    final Sprite current50 = this.current;
                    current50.top += 4;
                  }
                  else {
                    final Sprite current51 = this.current;
                    current51.top += 2;
                  }
                  break;
                }
              }
              final Sprite current52 = this.current;
              ++current52.age;
              if (this.current.getCenterY() < 0 || this.current.getCenterY() > this.height || this.current.getCenterX() < 0 || this.current.getCenterX() > this.width) {
                this.current.reset();
              }
            }
          }
        }
        else {
          // Ordinary enemies: each active slot either fires or moves by its script, and each empty
          // slot may spawn a new enemy.
          for (int n22 = 0; n22 < this.enemyCount; ++n22) {
            this.current = this.enemies[n22];
            if (this.current.active) {
              int roll;
              // An enemy that fires this frame (1 chance in 20) does not move, age or get the
              // off-screen check. roll / 20 % 5 sets the shot's sideways drift. roll / 20 % 2 adds
              // 0 or 1 pixel to its 3-pixel fall.
              if ((roll = Math.abs(this.random.nextInt())) % 20 == 0) {
                for (int n23 = 0; n23 < this.enemyBulletCount; ++n23) {
                  if (!(this.temp = this.enemyBullets[n23]).active) {
                    this.temp.placeCentered(this.current.getCenterX(), this.current.getCenterY());
                    this.temp.layer = roll / 20 % 5;
                    this.temp.index = roll / 20 % 2;
                    break;
                  }
                }
              }
              else {
                // Movement scripts pair with the spawn points below: 0 enters at the left edge and
                // runs down-right for 55 frames before falling, 1 at the right edge runs
                // down-left, 2 and 3 at the outer eighths fall 90 pixels then slant inward, 4 to 6
                // fall straight at 2, 4 and 3 pixels, and 7 and 8 descend 60 pixels then climb off
                // the top at 5 pixels a frame.
                if (this.current.layer == 0) {
                  if (this.current.age < 55) {
                    final Sprite current53 = this.current;
                    current53.top += 3;
                    final Sprite current54 = this.current;
                    current54.left += 3;
                  }
                  else {
                    final Sprite current55 = this.current;
                    current55.top += 3;
                  }
                }
                else if (this.current.layer == 1) {
                  if (this.current.age < 55) {
                    final Sprite current56 = this.current;
                    current56.top += 2;
                    final Sprite current57 = this.current;
                    current57.left -= 2;
                  }
                  else {
                    final Sprite current58 = this.current;
                    current58.top += 2;
                  }
                }
                else if (this.current.layer == 2) {
                  if (this.current.age < 30) {
                    final Sprite current59 = this.current;
                    current59.top += 3;
                  }
                  else {
                    final Sprite current60 = this.current;
                    current60.left += 2;
                    final Sprite current61 = this.current;
                    current61.top += 2;
                  }
                }
                else if (this.current.layer == 3) {
                  if (this.current.age < 30) {
                    final Sprite current62 = this.current;
                    current62.top += 3;
                  }
                  else {
                    final Sprite current63 = this.current;
                    current63.left -= 2;
                    final Sprite current64 = this.current;
                    current64.top += 2;
                  }
                }
                else if (this.current.layer == 4) {
                  final Sprite current65 = this.current;
                  current65.top += 2;
                }
                else if (this.current.layer == 5) {
                  final Sprite current66 = this.current;
                  current66.top += 4;
                }
                else if (this.current.layer == 6) {
                  final Sprite current67 = this.current;
                  current67.top += 3;
                }
                else if (this.current.layer == 7) {
                  if (this.current.age < 30) {
                    final Sprite current68 = this.current;
                    current68.top += 2;
                  }
                  else {
                    final Sprite current69 = this.current;
                    current69.top -= 5;
                  }
                }
                else if (this.current.layer == 8) {
                  if (this.current.age < 30) {
                    final Sprite current70 = this.current;
                    current70.top += 2;
                  }
                  else {
                    final Sprite current71 = this.current;
                    current71.top -= 5;
                  }
                }
                final Sprite current72 = this.current;
                ++current72.age;
                // The top-edge test is what removes scripts 7 and 8 once they climb away.
                if (this.current.getCenterY() < 0 || this.current.getCenterY() > this.height || this.current.getCenterX() < 0 || this.current.getCenterX() > this.width) {
                  this.current.reset();
                }
              }
            }
            else {
              int roll;
              // Empty slots respawn with a 1-in-10 chance per frame only until stageTimer passes
              // stageLimit (600 frames). After that the stage waits for the screen to clear. script
              // picks both the entry x and the movement script in layer.
              if (this.stageTimer <= this.stageLimit && (roll = Math.abs(this.random.nextInt())) % 10 == 0) {
                int script;
                // Entry x by script on a 128-pixel screen: 0, 128, 16, 112, 32, 64, 96, 48, 80;
                // every enemy enters at y 0.
                if ((script = Math.abs(this.random.nextInt()) % 9) == 0) {
                  this.current.spawn(0, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 1) {
                  this.current.spawn(this.width, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 2) {
                  this.current.spawn(this.width / 8, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 3) {
                  this.current.spawn(this.width * 7 / 8, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 4) {
                  this.current.spawn(this.width / 4, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 5) {
                  this.current.spawn(this.width / 2, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 6) {
                  this.current.spawn(this.width * 3 / 4, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 7) {
                  this.current.spawn(this.width * 3 / 8, 0, this.enemySpeed, this.bulletSpeed);
                }
                else if (script == 8) {
                  this.current.spawn(this.width * 5 / 8, 0, this.enemySpeed, this.bulletSpeed);
                }
                this.current.layer = script;
                final int traitRoll = Math.abs(this.random.nextInt());
                // score 0 to 5 picks the enemy's picture cell. index carries the drop: traitRoll % 20
                // values 15 to 19 give pickups 1 to 5, so one enemy in four carries one.
                this.current.score = traitRoll % 6;
                // The kill reward is the stage's bulletReward, 10 in stage 1 up to 40 in stage 4.
                this.current.count = this.bulletReward;
                int index;
                if ((index = traitRoll % 20) == 15) {
                  this.current.index = 1;
                }
                else if (index == 16) {
                  this.current.index = 2;
                }
                else if (index == 17) {
                  this.current.index = 3;
                }
                else if (index == 18) {
                  this.current.index = 4;
                }
                else if (index == 19) {
                  this.current.index = 5;
                }
                else {
                  this.current.index = 0;
                }
              }
            }
          }
          for (int n25 = 0; n25 < this.enemyBulletCount; ++n25) {
            this.current = this.enemyBullets[n25];
            if (this.current.active) {
              switch (this.current.layer) {
                case 1: {
                  final Sprite current73 = this.current;
                  --current73.left;
                  break;
                }
                case 2: {
                  final Sprite current74 = this.current;
                  current74.left -= 2;
                  break;
                }
                case 3: {
                  final Sprite current75 = this.current;
                  ++current75.left;
                  break;
                }
                case 4: {
                  final Sprite current76 = this.current;
                  current76.left += 2;
                  break;
                }
              }
              final Sprite current77 = this.current;
              current77.top += 3;
              final Sprite current78 = this.current;
              current78.top += this.current.index;
              // These bullets fall at 3 or 4 pixels a frame and never rise, so the top edge is not
              // tested.
              if (this.current.getCenterY() > this.height || this.current.getCenterX() > this.width || this.current.getCenterX() < 0) {
                this.current.reset();
              }
            }
          }
        }
        // The pickup moves one pixel diagonally per frame, its direction held in layer: 0
        // down-right, 1 up-right, 2 up-left, 3 down-left. A fresh drop starts up-left.
        if (this.pickup.active) {
          if (this.pickup.layer == 0) {
            final Sprite pickup = this.pickup;
            ++pickup.left;
            final Sprite pickup2 = this.pickup;
            ++pickup2.top;
          }
          else if (this.pickup.layer == 1) {
            final Sprite pickup3 = this.pickup;
            ++pickup3.left;
            final Sprite pickup4 = this.pickup;
            --pickup4.top;
          }
          else if (this.pickup.layer == 2) {
            final Sprite pickup5 = this.pickup;
            --pickup5.left;
            final Sprite pickup6 = this.pickup;
            --pickup6.top;
          }
          else if (this.pickup.layer == 3) {
            final Sprite pickup7 = this.pickup;
            --pickup7.left;
            final Sprite pickup8 = this.pickup;
            ++pickup8.top;
          }
          // For its first 100 frames the pickup bounces: passing the left edge turns it
          // down-right, the top down-left, the right up-left and the bottom up-right. After that
          // it is reset once it leaves the screen.
          if (this.pickup.age < 100) {
            if (this.pickup.getCenterX() < 0) {
              this.pickup.layer = 0;
            }
            else if (this.pickup.getCenterY() < 0) {
              this.pickup.layer = 3;
            }
            else if (this.pickup.getCenterX() > this.width) {
              this.pickup.layer = 2;
            }
            else if (this.pickup.getCenterY() > this.height) {
              this.pickup.layer = 1;
            }
          }
          else if (this.pickup.getCenterX() < 0 || this.pickup.getCenterX() > this.width || this.pickup.getCenterY() < 0 || this.pickup.getCenterY() > this.height) {
            this.pickup.reset();
          }
          final Sprite pickup9 = this.pickup;
          ++pickup9.age;
        }
        // Each live player bullet is tested against each live enemy; a hit takes the bullet's
        // phase (10) from the enemy's kind, kills the bullet and scores 10, and a kill adds the
        // enemy's reward and may release its pickup. In a boss fight enemyCount is 1, so only the
        // boss is tested.
        for (int n26 = 0; n26 < this.bulletCount; ++n26) {
          if ((this.current = this.playerBullets[n26]).active) {
            for (int n27 = 0; n27 < this.enemyCount; ++n27) {
              if ((this.temp = this.enemies[n27]).active && Sprite.overlaps(this.current, this.temp)) {
                final Sprite temp = this.temp;
                temp.kind -= this.current.phase;
                this.current.kill();
                this.playSound(5, 1);
                this.addScore(10);
                if (this.temp.kind <= 0) {
                  this.temp.kill();
                  this.addScore(this.temp.count);
                  // Only one pickup exists at a time; a drop is lost while the previous one is
                  // still active. pickup.score takes the enemy's index, 1 to 5.
                  if (this.temp.index != 0 && !this.pickup.active) {
                    this.pickup.placeCentered(this.temp.getCenterX(), this.temp.getCenterY());
                    this.pickup.score = this.temp.index;
                    this.pickup.layer = 2;
                  }
                  ++this.kills;
                }
              }
            }
          }
        }
        if (this.player.active) {
          for (int n28 = 0; n28 < this.enemyBulletCount; ++n28) {
            // Hits count only after the spawn blink, while visible is false.
            if ((this.current = this.enemyBullets[n28]).active && Sprite.overlaps(this.current, this.player) && !this.player.visible) {
              this.player.kill();
              this.playSound(4, 1);
              this.current.kill();
            }
          }
          for (int n29 = 0; n29 < this.enemyCount; ++n29) {
            if ((this.current = this.enemies[n29]).active && Sprite.overlaps(this.current, this.player) && !this.player.visible) {
              this.player.kill();
              this.playSound(4, 1);
              final Sprite current79 = this.current;
              // Ramming also takes the player's phase from the enemy's kind and kills the enemy at
              // 0 or below.
              current79.kind -= this.player.phase;
              if (this.current.kind <= 0) {
                this.current.kill();
              }
            }
          }
          // Pickup 4 raises weaponLevel, or scores 200 at level 3; pickup 5 adds a bomb, or 200 at
          // 9 bombs. Pickups 1 to 3 set the weapon colour to score - 1, and taking the colour
          // already held also raises the level: with colour 2, pickup 3 gives 2 == 3 - 1 and the
          // level goes up.
          if (this.pickup.active && Sprite.overlaps(this.player, this.pickup)) {
            this.playSound(2, 1);
            if (this.pickup.score == 4) {
              if (this.weaponLevel < 3) {
                ++this.weaponLevel;
              }
              else {
                this.addScore(200);
              }
            }
            else if (this.pickup.score == 5) {
              if (this.bombs < 9) {
                ++this.bombs;
              }
              else {
                this.addScore(200);
              }
            }
            else if (this.pickup.score != 0) {
              if (this.player.score == this.pickup.score - 1 && this.weaponLevel < 3) {
                ++this.weaponLevel;
              }
              this.player.score = this.pickup.score - 1;
            }
            this.pickup.reset();
          }
        }
        // Counted once per frame in every play branch, so the banners below see 1 to 10 on the
        // first frames after any reset.
        ++this.stageTimer;
        if (!this.bossFight) {
          for (int n30 = 0; n30 < this.enemyCount; ++n30) {
            this.current = this.enemies[n30];
            if (this.current.active) {
              // Enemy sheets have six cells and each enemy's score (0 to 5) picks its cell; dead
              // enemies instead play the five explosion cells, one per frame, and are reset after
              // the fifth.
              final Image sheet = this.images[CopterCanvas.IMG_TARGET + this.stage - 1];
              final int frameWidth = sheet.getWidth() / 6;
              this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), this.current.score * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            }
            else if (this.current.dead) {
              final Image sheet = this.images[CopterCanvas.IMG_PLAYER_HIT];
              final int frameWidth = sheet.getWidth() / 5;
              this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), this.current.frames * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
              final Sprite current80 = this.current;
              ++current80.frames;
              if (this.current.frames >= 5) {
                this.current.reset();
              }
            }
          }
        }
        else if (this.boss.active) {
          // A living boss is drawn as one picture, offset by stage like the enemy sheets.
          graphics.drawImage(this.images[CopterCanvas.IMG_SHIP_TRAIL + this.stage - 1], this.boss.getCenterX(), this.boss.getCenterY(), 3);
        }
        else if (this.boss.dead) {
          // On the first death frame all boss bullets are cleared; then four explosion copies,
          // each one cell ahead of the last, cycle for 30 frames under a white veil whose alpha
          // rises from 0 to 29 * 255 / 30 = 246.
          if (this.boss.frames == 0) {
            for (int n33 = 0; n33 < 20; ++n33) {
              if (this.enemyBullets[n33].active) {
                this.enemyBullets[n33].kill();
              }
            }
          }
          if (this.boss.frames < 30) {
            final Image sheet = this.images[CopterCanvas.IMG_PLAYER_HIT];
            final int frameWidth = sheet.getWidth() / 5;
            this.drawAnchored(sheet, this.boss.getCenterX() - 5, this.boss.getCenterY() + 3, (this.boss.frames + 1) % 5 * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            this.drawAnchored(sheet, this.boss.getCenterX(), this.boss.getCenterY(), (this.boss.frames + 2) % 5 * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            this.drawAnchored(sheet, this.boss.getCenterX() + 6, this.boss.getCenterY(), (this.boss.frames + 3) % 5 * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            this.drawAnchored(sheet, this.boss.getCenterX() + 3, this.boss.getCenterY() - 5, (this.boss.frames + 4) % 5 * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)(this.boss.frames * 255L / 30L << 24 | 0xFFFFFFL));
          }
          // At frame 29 the next stage begins; returning skips the rest of this frame, which still
          // belongs to the old stage.
          if (this.boss.frames == 29) {
            this.startStage(this.stage + 1);
            return;
          }
          final Sprite boss50 = this.boss;
          ++boss50.frames;
        }
        // Bullets use the cell of the current weapon colour in a three-cell sheet; hit bullets
        // play three impact cells and are then reset.
        for (int n35 = 0; n35 < this.bulletCount; ++n35) {
          if ((this.current = this.playerBullets[n35]).active) {
            final Image sheet = this.images[CopterCanvas.IMG_BULLET];
            final int frameWidth = sheet.getWidth() / 3;
            this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), this.player.score * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
          }
          else if (this.current.dead) {
            final Image sheet = this.images[CopterCanvas.IMG_HIT_EFFECT];
            final int frameWidth = sheet.getWidth() / 3;
            this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), this.current.frames * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            final Sprite current81 = this.current;
            ++current81.frames;
            if (this.current.frames >= 3) {
              this.current.reset();
            }
          }
        }
        if (this.player.active) {
          int keyState;
          // One direction per frame, tested in the order up, down, left, right, so diagonal moves
          // cannot happen; each move is 3 pixels and stops once the centre is 5 pixels or less
          // from that edge.
          if (((keyState = super.getKeyState()) & 0x1) != 0x0) {
            if (this.player.getCenterY() > 5) {
              final Sprite player = this.player;
              player.top -= 3;
            }
          }
          else if ((keyState & 0x2) != 0x0) {
            if (this.player.getCenterY() < this.height - 5) {
              final Sprite player2 = this.player;
              player2.top += 3;
            }
          }
          else if ((keyState & 0x4) != 0x0) {
            if (this.player.getCenterX() > 5) {
              final Sprite player3 = this.player;
              player3.left -= 3;
            }
          }
          else if ((keyState & 0x8) != 0x0 && this.player.getCenterX() < this.width - 5) {
            final Sprite player4 = this.player;
            player4.left += 3;
          }
          // The plane sheet holds five cells, copied as 15 by 32 at multiples of frameWidth: 0
          // while moving left, 1 right, 2 down, 3 up, 4 with no direction key.
          final Image sheet = this.images[CopterCanvas.IMG_PLANE];
          final int frameWidth = sheet.getWidth() / 5;
          if (this.player.visible) {
            // During the spawn blink the plane is skipped on every third frame (frames 0, 3, 6 and
            // so on); after 21 frames the blink ends and the plane can be hit.
            if (this.player.frames % 3 != 0) {
              if ((keyState & 0x2) != 0x0) {
                this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth * 2, 0, 15, 32, 3, graphics);
              }
              else if ((keyState & 0x1) != 0x0) {
                this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth * 3, 0, 15, 32, 3, graphics);
              }
              else if ((keyState & 0x8) != 0x0) {
                this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth, 0, 15, 32, 3, graphics);
              }
              else if ((keyState & 0x4) != 0x0) {
                this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, 0, 0, 15, 32, 3, graphics);
              }
              else {
                this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth * 4, 0, 15, 32, 3, graphics);
              }
              this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.player.getCenterX(), this.player.getCenterY(), 0 + this.tick % 2 * 22, 0, 22, 22, 3, graphics);
            }
            final Sprite player5 = this.player;
            ++player5.frames;
            if (this.player.frames > 20) {
              this.player.frames = 0;
              this.player.visible = false;
            }
          }
          else {
            if ((keyState & 0x2) != 0x0) {
              this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth * 2, 0, 15, 32, 3, graphics);
            }
            else if ((keyState & 0x1) != 0x0) {
              this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth * 3, 0, 15, 32, 3, graphics);
            }
            else if ((keyState & 0x8) != 0x0) {
              this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth, 0, 15, 32, 3, graphics);
            }
            else if ((keyState & 0x4) != 0x0) {
              this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, 0, 0, 15, 32, 3, graphics);
            }
            else {
              this.drawAnchored(this.images[CopterCanvas.IMG_PLANE], this.player.getCenterX(), this.player.getCenterY() + 3, frameWidth * 4, 0, 15, 32, 3, graphics);
            }
            this.drawAnchored(this.images[CopterCanvas.IMG_ROTOR], this.player.getCenterX(), this.player.getCenterY(), 0 + this.tick % 2 * 22, 0, 22, 22, 3, graphics);
          }
        }
        else if (this.player.dead) {
          // The five-cell explosion plays first. With lives left the player then respawns at the
          // bottom centre with a new blink, weapon level 1 in colour 2 and 3 bombs; at 0 lives
          // gameOver is set and stageTimer restarts for the Game Over fade.
          final Image sheet = this.images[CopterCanvas.IMG_PLAYER_HIT];
          final int frameWidth = sheet.getWidth() / 5;
          this.drawAnchored(sheet, this.player.getCenterX(), this.player.getCenterY(), this.player.frames * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
          final Sprite player6 = this.player;
          ++player6.frames;
          if (this.player.frames >= 5) {
            // Each death takes one life.
            --this.player.kind;
            if (this.player.kind <= 0) {
              this.player.reset();
              this.gameOver = true;
              this.stageTimer = 0;
              // Returning skips the rest of this frame, including the tick increment.
              return;
            }
            this.player.placeCentered(this.width / 2, this.height - 20);
            this.player.visible = true;
            this.player.frames = 0;
            this.weaponLevel = 1;
            this.player.score = 2;
            this.bombs = 3;
          }
        }
        for (int n40 = 0; n40 < this.enemyBulletCount; ++n40) {
          if ((this.current = this.enemyBullets[n40]).active) {
            final Image sheet = this.images[CopterCanvas.IMG_ENEMY_BULLET];
            final int frameWidth = sheet.getWidth() / 4;
            // In a boss fight the bullet picture follows its pattern number, one of four cells;
            // ordinary enemy bullets always use cell 0.
            if (this.bossFight) {
              this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), this.current.index * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            }
            else {
              this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), 0, 0, frameWidth, sheet.getHeight(), 3, graphics);
            }
          }
          else if (this.current.dead) {
            final Image sheet = this.images[CopterCanvas.IMG_HIT_EFFECT];
            final int frameWidth = sheet.getWidth() / 3;
            this.drawAnchored(sheet, this.current.getCenterX(), this.current.getCenterY(), this.current.frames * frameWidth, 0, frameWidth, sheet.getHeight(), 3, graphics);
            final Sprite current82 = this.current;
            ++current82.frames;
            if (this.current.frames >= 3) {
              this.current.reset();
            }
          }
        }
        // The bomb draws concentric rings from just over the screen width down in 4-pixel steps,
        // each one step darker in one colour channel, the channel set by weapon colour. With width
        // 128 and fireTimer 1 there are 33 rings, diameters 129 down to 1; the fireTimer % 4
        // offset makes them pulse.
        if (this.firing) {
          int green;
          int red;
          int blue;
          if (this.player.score == 0) {
            red = 0;
            green = 166;
            blue = 81;
          }
          else if (this.player.score == 1) {
            red = 0;
            green = 255;
            blue = 255;
          }
          else {
            red = 242;
            green = 101;
            blue = 34;
          }
          for (int diameter = this.width + this.fireTimer % 4; diameter > 0; diameter -= 4) {
            graphics.setColor(red, green, blue);
            graphics.drawArc(this.width / 2 - diameter / 2, this.height / 2 - diameter / 2, diameter, diameter, 0, 360);
            switch (this.player.score) {
              case 0: {
                --green;
                break;
              }
              case 1: {
                --blue;
                break;
              }
              case 2: {
                --red;
                break;
              }
            }
          }
        }
        // The powerup sheet stacks five rows, one per pickup kind; row score - 1 is drawn.
        if (this.pickup.active && this.pickup.score != 0) {
          final Image sheet = this.images[CopterCanvas.IMG_POWERUP];
          final int frameHeight = sheet.getHeight() / 5;
          this.drawAnchored(sheet, this.pickup.getCenterX(), this.pickup.getCenterY(), 0, (this.pickup.score - 1) * frameHeight, sheet.getWidth(), frameHeight, 3, graphics);
        }
        // Banners over the first 10 frames after a reset: the Game Over fade, the flashing boss
        // warning, or the stage title under a white veil that fades out.
        if (this.stageTimer <= 10) {
          if (this.gameOver) {
            // The black veil's alpha rises by about 25 a frame and reaches 255 at stageTimer 10,
            // when the result screen takes over.
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)(this.stageTimer * 255L / 10L << 24 | 0x0L));
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            graphics.setColor(16711680);
            graphics.drawString("Game Over", this.width / 2, this.height / 2, 65);
            if (this.stageTimer == 10) {
              this.setState(7);
              return;
            }
            break;
          }
          else if (this.bossFight) {
            // The warning veil flashes only on stageTimer 4 and 8.
            if (this.stageTimer % 4 == 0) {
              directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, -1996554240);
            }
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            graphics.setColor(16753152);
            graphics.drawString("Warning!", this.width / 2, this.height / 2, 65);
            break;
          }
          else {
            directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, (int)(255L - this.stageTimer * 255L / 10L << 24 | 0xFFFFFFL));
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            graphics.setColor(16753152);
            graphics.drawString("Stage " + this.stage, this.width / 2, this.height / 2, 65);
            break;
          }
        }
        else {
          // The boss fight begins once spawning has stopped and the scan finds no active slot
          // among the first enemyCount; slot reaching enemyCount means none was active.
          if (this.stageTimer > this.stageLimit && !this.bossFight) {
            int slot = 0;
            while (slot < this.enemyCount && !this.enemies[slot].active) {
              ++slot;
            }
            if (slot == this.enemyCount) {
              this.startBossFight();
              break;
            }
          }
          break;
        }
      }
      // Result screen: the scrolling backdrop under a dark veil, with score, lives and bombs
      // stacked in the centre using the HUD cells. Play never falls into this branch, since every
      // path of its last test breaks or returns.
      case 7: {
        this.drawScrollBackground(graphics);
        directGraphics.fillPolygon(GameLoopCanvas.xBounds, 0, GameLoopCanvas.yBounds, 0, 4, -2004365574);
        final Image hud = this.images[CopterCanvas.IMG_HUD_PANEL];
        final int cellWidth = hud.getWidth() / 3;
        final int cellHeight = hud.getHeight();
        this.drawAnchored(hud, this.width / 2 - 28, this.height / 2 - 30, 0, 0, cellWidth, cellHeight, 20, graphics);
        this.drawNumber(this.player.count, this.width / 2 - 12, this.height / 2 - 27, 5, graphics);
        this.drawAnchored(hud, this.width / 2 - 28, this.height / 2 - 10, cellWidth, 0, cellWidth, cellHeight, 20, graphics);
        this.drawAnchored(hud, this.width / 2 - 28, this.height / 2 + 10, 2 * cellWidth, 0, cellWidth, cellHeight, 20, graphics);
        this.drawNumber(this.player.kind, this.width / 2 + 4, this.height / 2 - 7, 1, graphics);
        this.drawNumber(this.bombs, this.width / 2 + 4, this.height / 2 + 13, 1, graphics);
        break;
      }
      case 9: {
        this.drawScrollBackground(graphics);
        final int[] panelX = {(this.width - 100) / 2, (this.width - 100) / 2 + 100, (this.width - 100) / 2 + 100, (this.width - 100) / 2};
        final int[] panelY = {(this.height - 100) / 2, (this.height - 100) / 2, (this.height - 100) / 2 + 100, (this.height - 100) / 2 + 100};
        if (this.tick < 10) {
          // The pause panel, 100 by 100 and centred, fades in over ticks 0 to 9 with alpha 102 *
          // tick / 9, reaching 102 at tick 9; the fixed ARGB value used afterwards is that same
          // final colour.
          directGraphics.fillPolygon(panelX, 0, panelY, 0, 4, (int)(102L * this.tick / 9L << 24) | 0xFF);
          break;
        }
        directGraphics.fillPolygon(panelX, 0, panelY, 0, 4, 1711276287);
        graphics.setColor(16753152);
        final int textX = (this.width - 100) / 2 + 20;
        final int textY = (this.height - 100) / 2 + 15;
        graphics.drawString("\u8fd4\u56de\u6e38\u620f", textX, textY, 20);
        graphics.drawString("\u81ea\u52a8\u5f00\u706b\uff1a", textX, textY + 20, 20);
        graphics.drawString("\u97f3\u6548\uff1a", textX, textY + 40, 20);
        graphics.drawString("\u4e3b\u83dc\u5355", textX, textY + 60, 20);
        // The same three-step bobbing arrow and blinking label as the options screen, with rows 20
        // pixels apart.
        if (this.tick % 6 / 2 == 0) {
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], textX - 10, textY + 20 * this.menuIndex + 2, 17);
        }
        else if (this.tick % 6 / 2 == 1) {
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], textX - 12, textY + 20 * this.menuIndex + 2, 17);
        }
        else {
          graphics.drawImage(this.images[CopterCanvas.IMG_ARROW], textX - 12, textY + 20 * this.menuIndex + 2, 17);
          graphics.setColor(3096576);
          switch (this.menuIndex) {
            case 0: {
              graphics.drawString("\u8fd4\u56de\u6e38\u620f", textX, textY, 20);
              break;
            }
            case 1: {
              graphics.drawString("\u81ea\u52a8\u5f00\u706b\uff1a", textX, textY + 20, 20);
              break;
            }
            case 2: {
              graphics.drawString("\u97f3\u6548\uff1a", textX, textY + 40, 20);
              break;
            }
            case 3: {
              graphics.drawString("\u4e3b\u83dc\u5355", textX, textY + 60, 20);
              break;
            }
          }
        }
        graphics.setColor(16777215);
        if (this.autoFire) {
          graphics.drawString("\u5f00", textX + 55, textY + 20, 20);
        }
        else {
          graphics.drawString("\u5173", textX + 55, textY + 20, 20);
        }
        if (this.soundEnabled) {
          graphics.drawString("\u5f00", textX + 55, textY + 40, 20);
          break;
        }
        graphics.drawString("\u5173", textX + 55, textY + 40, 20);
        break;
      }
    }
    // tick restarts at 0 after 20000, keeping it positive for the modulo tests.
    this.tick = ((this.tick < 20000) ? (this.tick + 1) : 0);
  }
  
  /**
   * Stops the previous sound and plays the new one, remembering its index; while sound is off
   * nothing plays and soundIndex keeps its old value.
   */
  public final void playSound(final int index, final int loop) {
    if (this.soundEnabled) {
      this.stopSound();
      this.sounds[this.soundIndex = index].play(loop);
    }
  }
  
  /**
   * Copies a resource into a byte array one byte at a time until read returns -1; returns null
   * after an IOException.
   */
  public final byte[] readResource(final String name) {
    try {
      final InputStream resourceAsStream = this.getClass().getResourceAsStream(name);
      final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      int read;
      while ((read = resourceAsStream.read()) != -1) {
        byteArrayOutputStream.write(read);
      }
      final byte[] byteArray = byteArrayOutputStream.toByteArray();
      resourceAsStream.close();
      byteArrayOutputStream.close();
      return byteArray;
    }
    catch (IOException ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
  /**
   * Overwrites records 1 to 11 of an existing store with settings, names and scores in the layout
   * loadRecords reads. A missing store returns false; exceptions while writing are caught, and the
   * store is still closed and true returned.
   */
  public final boolean saveRecords() {
    RecordStore open;
    try {
      open = RecordStore.openRecordStore("Copter", false);
    }
    catch (RecordStoreNotFoundException ex) {
      return false;
    }
    catch (RecordStoreException ex2) {
      return false;
    }
    try {
      int settings = this.difficulty;
      if (this.autoFire) {
        settings |= 0x4;
      }
      if (this.soundEnabled) {
        settings |= 0x8;
      }
      if (this.vibrateEnabled) {
        settings |= 0x10;
      }
      final byte[] settingsRecord = new byte[1];
      settingsRecord[0] = (byte)settings;
      open.setRecord(1, settingsRecord, 0, 1);
      for (int i = 0; i < this.names.length; ++i) {
        final byte[] bytes = this.names[i].getBytes();
        open.setRecord(i + 2, bytes, 0, bytes.length);
      }
      final byte[] scoreRecord = new byte[4];
      for (int j = 0; j < this.scores.length; ++j) {
        final int score = this.scores[j];
        // Scores are split most significant byte first, so 300 becomes 0, 0, 1, 44.
        scoreRecord[0] = (byte)(0xFF & score >>> 24);
        scoreRecord[1] = (byte)(0xFF & score >>> 16);
        scoreRecord[2] = (byte)(0xFF & score >>> 8);
        scoreRecord[3] = (byte)(0xFF & score);
        open.setRecord(j + 2 + this.names.length, scoreRecord, 0, scoreRecord.length);
      }
    }
    catch (RecordStoreNotOpenException ex3) {}
    catch (RecordStoreException ex4) {}
    GameLoopCanvas.closeStore(open);
    return true;
  }
  
  /**
   * Inserts a score before the first strictly lower entry, shifting the rest down and dropping the
   * last. With scores 500, 300, 300, 100, 0 a new 300 lands in slot 3 and gives 500, 300, 300,
   * 300, 100; a score that beats no entry changes nothing and skips the save.
   */
  private final void insertScore(final int score) {
    int slot;
    for (slot = 0; slot < this.scores.length; ++slot) {
      if (this.scores[slot] < score) {
        break;
      }
    }
    if (slot >= this.scores.length) {
      return;
    }
    for (int i = this.scores.length - 1; i > slot; --i) {
      this.scores[i] = this.scores[i - 1];
    }
    this.scores[slot] = score;
    this.saveRecords();
  }
  
  /**
   * Keeps the replaced list in previousLevel so the loader thread can free what it names.
   */
  public final void setLevel(final int[] level) {
    this.previousLevel = this.level;
    this.level = level;
  }
  
  /**
   * Changes screen, restarting tick for every state. State 8 also starts the loader thread, state
   * 1 resets the idle timer and cursor, and state 9 resets the cursor.
   */
  public final void setState(final int state) {
    this.tick = 0;
    switch (state) {
      case 8: {
        this.loadedCount = 0;
        this.state = 8;
        // The loader first nulls every image and the scroll image named in previousLevel and
        // requests garbage collection, then loads each entry of level in order, advancing
        // loadedCount after each, sleeps 100 ms and enters nextState. An entry in both lists is
        // freed and then loaded again.
        new Thread() {
          private final CopterCanvas game = CopterCanvas.this;
          
          public final void run() {
            try {
              // the high byte of an entry selects the resource kind: 0 = image, 1 = tiled background
              if (CopterCanvas.getPreviousLevel(this.game) != null) {
                for (int i = 0; i < CopterCanvas.getPreviousLevel(this.game).length; ++i) {
                  final int entry = CopterCanvas.getPreviousLevel(this.game)[i];
                  final int index = entry & 0xFFFF;
                  switch (entry & 0xFF000000) {
                    case 0: {
                      CopterCanvas.getImages(this.game)[index] = null;
                      break;
                    }
                    case 16777216: {
                      CopterCanvas.setScrollImage(this.game, null);
                      break;
                    }
                  }
                }
                System.gc();
              }
              if (CopterCanvas.getLevel(this.game) != null) {
                while (CopterCanvas.getLoadedCount(this.game) < CopterCanvas.getLevel(this.game).length) {
                  final int entry;
                  final int index = (entry = CopterCanvas.getLevel(this.game)[CopterCanvas.getLoadedCount(this.game)]) & 0xFFFF;
                  switch (entry & 0xFF000000) {
                    case 0: {
                      CopterCanvas.setLoadingText(this.game, "\u8bfb\u53d6\u56fe\u7247\uff1a" + index);
                      CopterCanvas.getImages(this.game)[index] = Image.createImage("/res/" + index + ".png");
                      break;
                    }
                    // Background entries carry index 0 to 3 from KIND_IMAGE to KIND_OVERLAY, so
                    // stage n builds block n - 1.
                    case 16777216: {
                      CopterCanvas.setLoadingText(this.game, "\u8bfb\u53d6\u80cc\u666f\uff1a" + index);
                      // 130 by 312 holds 10 columns and 24 rows of 13-pixel cells; 312 is also the
                      // period of scrollY in drawScrollBackground, so its two stacked copies meet
                      // edge to edge.
                      CopterCanvas.setScrollImage(this.game, Image.createImage(130, 312));
                      final Graphics graphics = CopterCanvas.getScrollImage(this.game).getGraphics();
                      for (int column = 0; column < this.game.mapCols / 4; ++column) {
                        for (int row = 0; row < this.game.mapRows; ++row) {
                          // Tile and flag bytes are 1-based. A value v selects the 13-pixel cell
                          // at (v - 1) * 13 on the ground sheet: the tile byte picks the column,
                          // the flag byte the row. For example, tile 3 and flag 2 read the cell at
                          // (26, 13). A zero byte gives a negative source offset. The index * 10
                          // block offset assumes each background block is 10 map columns wide.
                          this.game.drawAnchored(CopterCanvas.getGroundImage(this.game), column * 13, row * 13, (this.game.mapTiles[column + index * 10][row] - 1) * 13, (this.game.mapFlags[column + index * 10][row] - 1) * 13, 13, 13, 20, graphics);
                        }
                      }
                      break;
                    }
                  }
                  CopterCanvas.incrementLoadedCount(this.game);
                }
              }
            }
            catch (IOException ex) {
              ex.printStackTrace();
              this.game.exitGame();
            }
            // The 100 ms pause gives paint a chance to draw the completed bar before the state
            // changes.
            this.game.sleepFor(100);
            this.game.setState(CopterCanvas.getNextState(this.game));
          }
        }.start();
        break;
      }
      // Entering the main menu restarts the idle timer and puts the cursor on row 0.
      case 1: {
        this.resetTimer();
        this.menuIndex = 0;
        break;
      }
      case 9: {
        this.menuIndex = 0;
        break;
      }
    }
    this.state = state;
  }
  
  /**
   * One-time setup: reads /res/ground.mpd into the map arrays, loads the ground sheet and sounds,
   * starts the loop thread, creates the sprites, reads the records and loads the menu assets on
   * the way to the intro (nextState 0).
   */
  public final void loadMap() throws IOException {
    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/res/ground.mpd"));
    this.mapCols = dataInputStream.readInt();
    this.mapRows = dataInputStream.readInt();
    // Two header bytes after the two big-endian ints are read and discarded.
    dataInputStream.read();
    dataInputStream.read();
    this.mapTiles = new byte[this.mapCols][this.mapRows];
    this.mapFlags = new byte[this.mapCols][this.mapRows];
    // Pairs are stored row by row, tile byte then flag byte, into arrays indexed [column][row];
    // the pair for row r and column c is pair number r * mapCols + c.
    for (int i = 0; i < this.mapRows; ++i) {
      for (int j = 0; j < this.mapCols; ++j) {
        this.mapTiles[j][i] = dataInputStream.readByte();
        this.mapFlags[j][i] = dataInputStream.readByte();
      }
    }
    dataInputStream.close();
    this.groundImage = Image.createImage("/res/ground.png");
    this.loadSounds();
    // The loop thread starts while state is still -1, for which paint, update and the key handlers
    // have no branch, so the sprites created next are not touched before they exist.
    super.startThread();
    this.createSprites();
    // loadRecords runs before the loading screen, so stored settings apply from the intro on; with
    // no store it creates one from the defaults.
    this.loadRecords();
    this.setLevel(new int[]{CopterCanvas.IMG_ROTOR, CopterCanvas.IMG_LOGO_MID, CopterCanvas.IMG_LOGO_TOP, CopterCanvas.IMG_LOGO_BIG, CopterCanvas.IMG_LOGO_BOTTOM, CopterCanvas.IMG_SPLASH, CopterCanvas.IMG_MENU_BAR, CopterCanvas.IMG_MENU_ITEM, CopterCanvas.IMG_ARROW, CopterCanvas.IMG_PLANE, CopterCanvas.IMG_DIGITS});
    this.nextState = 0;
    this.setState(8);
    GameLoopCanvas.setBacklight(true);
  }
  
  /**
   * Stops the last started sound when its state reads 0; playSound calls this before every new
   * sound.
   */
  public final void stopSound() {
    if (this.sounds[this.soundIndex].getState() == 0) {
      this.sounds[this.soundIndex].stop();
    }
  }
}
