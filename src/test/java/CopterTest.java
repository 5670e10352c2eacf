/*
 * Drives the whole MIDlet through Game as a player would: each test starts a fresh emulator,
 * reaches its screen with key presses and painted frames, and checks the state, the drawn strings
 * and canvas fields. As the tests use them, states are 0 intro, 1 main menu, 2 help, 3 high
 * scores, 4 options, 6 play, 7 result and 9 pause. Menu items run 0 to 4: start, help, high
 * scores, options and exit.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.ui.DeviceControl;

import personal.game.Sprite;
import personal.game.nokia.GameLoopCanvas;

/**
 * One test for each job of the game, started as the phone starts the MIDlet and played with its keys.
 */
class CopterTest
{
	/**
	 * Five on the difficulty row steps NORMAL, HARD, EASY, and EASY is read back as difficulty 0.
	 */
	private static final String EASY = "\u7b80\u5355";
	private static final String NORMAL = "\u666e\u901a";
	private static final String HARD = "\u56f0\u96be";
	
	private Game game;
	
	@AfterEach
	void stopLoop()
	{
		if (game != null)
		{
			game.canvas.hideNotify();
		}
	}
	
	@Test
	void startLoadsThenRunsTheIntroIntoTheMenu() throws Exception
	{
		game = Game.start();
		CopterCanvas canvas = game.canvas;
		assertEquals(CopterCanvas.getLevel(canvas).length, CopterCanvas.getLoadedCount(canvas));
		for (int image : CopterCanvas.getLevel(canvas))
		{
			assertNotNull(CopterCanvas.getImages(canvas)[image]);
		}
		assertEquals(100, DeviceControl.lights);
		// Hidden and shown again within one frame pause, only the new loop thread goes on.
		Thread loop = (Thread) Game.get(canvas, GameLoopCanvas.class, "thread");
		// loop was read before this hide and show, so it is the old thread that must end.
		canvas.hideNotify();
		canvas.showNotify();
		loop.join(5 * canvas.frameMillis);
		assertFalse(loop.isAlive());
		// A held key runs the intro four times as fast.
		canvas.keyPressed(Game.FIVE);
		// The new loop thread is running, so waitFor only sleeps while that loop reaches the menu.
		game.waitFor(1);
	}
	
	@Test
	void mainMenuWrapsAndGoesBackToTheIntroAfterFifteenIdleSeconds() throws Exception
	{
		// Four downs from item 0 reach item 4; down again wraps to 0, and up wraps back to 4.
		game = Game.start().menu().press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
		assertEquals(4, game.get("menuIndex"));
		assertEquals(0, game.press(Game.DOWN).get("menuIndex"));
		assertEquals(4, game.press(Game.UP).get("menuIndex"));
		// 15001 ms is just past fifteen idle seconds; a key press after it keeps the menu, and
		// only an update with no key returns to the intro.
		idle(15001);
		game.press(Game.DOWN).canvas.update();
		assertEquals(1, game.state());
		idle(15001);
		game.canvas.update();
		assertEquals(0, game.state());
	}
	
	private void idle(long millis)
	{
		Game.set(game.canvas, GameLoopCanvas.class, "startTime", System.currentTimeMillis() - millis);
	}
	
	@Test
	void helpOpensFromTheSecondItemAndBackReturnsOnRelease() throws Exception
	{
		game = Game.start().menu().press(Game.DOWN, Game.FIVE);
		assertEquals(2, game.state());
		assertTrue(game.frames(11).contains("\u6e38\u620f\u8bf4\u660e"));
		// Pressing the right soft key does not leave help; releasing it does.
		game.canvas.keyPressed(Game.SOFT_RIGHT);
		assertEquals(2, game.state());
		game.canvas.keyReleased(Game.SOFT_RIGHT);
		assertEquals(1, game.state());
	}
	
	@Test
	void highScoresShowTheFiveNames() throws Exception
	{
		game = Game.start().menu().press(Game.DOWN, Game.DOWN, Game.FIVE);
		assertEquals(3, game.state());
		game.frames(10);
		// One frame draws only the title, the back label and the five names through drawString.
		assertEquals(Arrays.asList("\u79ef \u5206 \u699c", "\u8fd4\u56de", "NO.1", "NO.2", "NO.3", "NO.4", "NO.5"), game.frame());
		assertEquals(1, game.press(Game.SOFT_RIGHT).state());
	}
	
	@Test
	void optionsCycleAndToggleAndANewStartReadsThemBack() throws Exception
	{
		// Up twice from item 0 wraps to 4 and then 3, the options.
		game = Game.start().menu().press(Game.UP, Game.UP, Game.FIVE);
		assertEquals(4, game.state());
		game.frames(11);
		// The last four strings a frame draws are the values of the four settings rows, difficulty
		// first.
		assertEquals(Arrays.asList(NORMAL, "ON", "ON", "OFF"), settingsShown());
		game.press(Game.FIVE);
		assertEquals(HARD, settingsShown().get(0));
		// Five on difficulty steps HARD to EASY; each down then five turns the next row from ON to
		// OFF.
		game.press(Game.FIVE, Game.DOWN, Game.FIVE, Game.DOWN, Game.FIVE);
		assertEquals(Arrays.asList(EASY, "OFF", "OFF", "OFF"), settingsShown());
		assertEquals(1, game.press(Game.SOFT_RIGHT).state());
		
		// The restarted MIDlet reads the record store, so these values show that the options were
		// saved there.
		game = game.restart();
		assertEquals(0, game.get("difficulty"));
		assertEquals(false, game.get("autoFire"));
		assertEquals(false, game.get("soundEnabled"));
	}
	
	private List<String> settingsShown()
	{
		List<String> texts = game.frame();
		return texts.subList(texts.size() - 4, texts.size());
	}
	
	@Test
	void playMovesFiresKillsAndBombs() throws Exception
	{
		game = Game.start().play();
		CopterCanvas canvas = game.canvas;
		Sprite player = canvas.player;
		assertTrue(game.frames(10).contains("Stage 1"));
		
		// With auto fire off no shot appears until five is pressed; with it on, one shot is out
		// within three frames.
		game.set("autoFire", false);
		game.frames(10);
		assertEquals(0, activeBullets());
		game.press(Game.FIVE);
		assertEquals(1, activeBullets());
		game.frames(10);
		game.set("autoFire", true);
		game.frames(3);
		assertEquals(1, activeBullets());
		
		game.set("autoFire", false);
		Sprite enemy = canvas.enemies[0];
		// Placed 50 pixels straight above the player, the enemy is hit by the next shot, and its
		// index 4 comes back as the kind of the pickup it drops.
		enemy.spawn(player.getCenterX(), player.getCenterY() - 50, canvas.enemySpeed, canvas.bulletSpeed);
		enemy.layer = 4;
		enemy.count = canvas.bulletReward;
		enemy.index = 4;
		game.press(Game.FIVE).frames(5);
		assertTrue(enemy.dead);
		// The score rises by the enemy's reward plus 10.
		assertEquals(10 + canvas.bulletReward, player.count);
		assertTrue(canvas.pickup.active);
		assertEquals(4, canvas.pickup.score);
		
		enemy.spawn(30, 30, canvas.enemySpeed, canvas.bulletSpeed);
		canvas.enemyBullets[0].placeCentered(40, 40);
		// The right soft key drops a bomb, which clears both the enemy and the enemy bullet.
		game.press(Game.SOFT_RIGHT).frame();
		assertEquals(2, canvas.bombs);
		assertFalse(enemy.active);
		assertFalse(canvas.enemyBullets[0].active);
		
		// Held long enough, each direction stops the player's centre at 4 or 124 on the 128-pixel
		// screen.
		hold(Game.LEFT, 30);
		assertEquals(4, player.getCenterX(), 1);
		hold(Game.UP, 40);
		assertEquals(4, player.getCenterY(), 1);
		hold(Game.RIGHT, 50);
		assertEquals(124, player.getCenterX(), 1);
		hold(Game.DOWN, 50);
		assertEquals(124, player.getCenterY(), 1);
	}
	
	private int activeBullets()
	{
		int active = 0;
		for (Sprite bullet : game.canvas.playerBullets)
		{
			active += bullet.active ? 1 : 0;
		}
		return active;
	}
	
	private void hold(int keyCode, int frames)
	{
		game.canvas.keyPressed(keyCode);
		game.frames(frames);
		game.canvas.keyReleased(keyCode);
	}
	
	@Test
	void theBossComesAfterTheStageAndItsDeathLoadsTheNextUntilTheResult() throws Exception
	{
		game = Game.start().play();
		CopterCanvas canvas = game.canvas;
		for (int stage = 1; stage <= 4; stage++)
		{
			assertEquals(stage, canvas.stage);
			assertTrue(game.frames(10).contains("Stage " + stage));
			for (int i = 0; i < 700 && !canvas.bossFight; i++)
			{
				game.frame();
			}
			assertTrue(canvas.bossFight);
			assertTrue(game.frame().contains("Warning!"));
			// One bullet is enough to finish it.
			canvas.boss.kind = 1;
			for (int i = 0; i < 1000 && game.state() == 6; i++)
			{
				game.frame();
			}
			// After bosses 1 to 3 the next stage loads into play; after the fourth comes the
			// result screen.
			game.waitFor(stage < 4 ? 6 : 7);
		}
	}
	
	@Test
	void pauseResumesTogglesAndGoesToTheMenuWithTheScore() throws Exception
	{
		game = Game.start().play();
		// The left soft key pauses, and five on the first item resumes.
		assertEquals(9, game.press(Game.SOFT_LEFT).state());
		assertEquals(6, game.press(Game.FIVE).state());
		// In pause, down and five toggle auto fire and then sound; a third down and five leaves
		// for the menu and enters 1234 in the table.
		game.press(Game.SOFT_LEFT, Game.DOWN, Game.FIVE, Game.DOWN, Game.FIVE);
		assertEquals(9, game.state());
		assertEquals(false, game.get("autoFire"));
		assertEquals(false, game.get("soundEnabled"));
		game.canvas.player.count = 1234;
		game.press(Game.DOWN, Game.FIVE).waitFor(1);
		assertEquals(1234, ((int[]) game.get("scores"))[0]);
	}
	
	@Test
	void losingTheLastLifeShowsGameOverThenTheResultAndTheScoreTable() throws Exception
	{
		game = Game.start().play();
		CopterCanvas canvas = game.canvas;
		game.set("scores", new int[] {500, 300, 100, 0, 0});
		// With two lives, the first hit takes one and the player stays active; the second ends the
		// game.
		canvas.player.kind = 2;
		canvas.player.count = 350;
		shootDown();
		assertEquals(1, canvas.player.kind);
		assertTrue(canvas.player.active);
		shootDown();
		assertTrue(game.frames(10).contains("Game Over"));
		assertEquals(7, game.state());
		game.press(Game.FIVE).waitFor(1);
		// 350 goes in between 500 and 300, and the last 0 drops out.
		assertArrayEquals(new int[] {500, 350, 300, 100, 0}, (int[]) game.get("scores"));
	}
	
	/** Waits out the grace period, then puts an enemy bullet on the player and plays its death. */
	private void shootDown()
	{
		Sprite player = game.canvas.player;
		game.frames(21);
		game.canvas.enemyBullets[0].placeCentered(player.getCenterX(), player.getCenterY());
		game.frames(6);
	}
	
	@Test
	void exitTurnsTheBacklightOffAndDestroysTheMidlet() throws Exception
	{
		// Up once from item 0 wraps to 4, exit.
		game = Game.start().menu().press(Game.UP, Game.FIVE);
		assertEquals(0, DeviceControl.lights);
		assertNull(MIDletBridge.getMIDletContext(game.midlet));
	}
}
