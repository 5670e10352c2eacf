/*
 * Checks the scoring, record, shooting and pickup rules of CopterCanvas by writing its fields and
 * calling its methods directly, or through one painted frame of Game. Each test starts in stage 1
 * with the loop thread stopped, so nothing moves between the test's own steps. Each test ends by
 * hiding the canvas, so that no loop outlives it. Fields that CopterCanvas keeps private are
 * reached through Game.get and Game.set.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import personal.game.Sprite;

/**
 * The rules that the jobs rest on: lives from the score, the score table, the record store, shots
 * and pickups, each in a game started and playing stage 1.
 */
class CopterRulesTest
{
	private Game game;
	private CopterCanvas canvas;
	
	@BeforeEach
	void play() throws Exception
	{
		game = Game.start().play();
		canvas = game.canvas;
	}
	
	@AfterEach
	void stopLoop()
	{
		canvas.hideNotify();
	}
	
	@Test
	void eachTwoThousandPointsCrossedGiveOneLifeUpToNine()
	{
		Sprite player = canvas.player;
		player.count = 1950;
		player.kind = 3;
		// 1950 + 100 = 2050 crosses 2000, so the lives held in kind go from 3 to 4; the next 100
		// ends at 2150 and crosses nothing.
		canvas.addScore(100);
		assertEquals(4, player.kind);
		canvas.addScore(100);
		assertEquals(4, player.kind);
		// 2150 + 4000 = 6150 passes both 4000 and 6000, yet one life is expected, so one call
		// gives at most one; at nine lives a crossing adds none.
		canvas.addScore(4000);
		assertEquals(5, player.kind);
		player.kind = 9;
		canvas.addScore(2000);
		assertEquals(9, player.kind);
	}
	
	@Test
	void aResultScoreGoesBelowEqualScoresAndOneNotAboveTheLastIsDropped() throws Exception
	{
		game.set("scores", new int[] {500, 300, 300, 0, 0});
		// 300 equals the second and third entries and goes in after them, pushing the last 0 out;
		// a later 0 is not above the last 0 and changes nothing.
		result(300);
		assertArrayEquals(new int[] {500, 300, 300, 300, 0}, (int[]) game.get("scores"));
		result(0);
		assertArrayEquals(new int[] {500, 300, 300, 300, 0}, (int[]) game.get("scores"));
	}
	
	private void result(int score) throws Exception
	{
		canvas.player.count = score;
		// State 7 is the result screen; five there enters player.count in the table, and
		// waitFor(1) waits for the menu that follows.
		canvas.setState(7);
		game.press(Game.FIVE).waitFor(1);
	}
	
	@Test
	void recordsAreCreatedOnAFirstRunAndKeepTheSettingsByteAndBigEndianScores() throws Exception
	{
		// With no store, loadRecords must create one from the current settings, as on a first run.
		RecordStore.deleteRecordStore("Copter");
		game.set("difficulty", 2);
		game.set("autoFire", true);
		game.set("soundEnabled", false);
		assertTrue(canvas.loadRecords());
		RecordStore store = RecordStore.openRecordStore("Copter", false);
		// Eleven records: the settings byte first, the names at 2 to 6 (NO.3 is the third), and
		// the five scores at 7 to 11.
		assertEquals(11, store.getNumRecords());
		// Difficulty sits in the low bits, auto fire in bit 4 and sound in bit 8, so difficulty 2
		// with auto fire on and sound off gives 6.
		assertArrayEquals(new byte[] {2 | 4}, store.getRecord(1));
		assertEquals("NO.3", new String(store.getRecord(4)));
		assertArrayEquals(new byte[4], store.getRecord(11));
		store.closeRecordStore();
		
		game.set("difficulty", 1);
		game.set("autoFire", false);
		game.set("soundEnabled", true);
		((int[]) game.get("scores"))[0] = 0x1F4F0;
		// The first score, 0x1F4F0, must come back from record 7 as four bytes with the high byte
		// first: 00 01 F4 F0.
		assertTrue(canvas.saveRecords());
		store = RecordStore.openRecordStore("Copter", false);
		assertArrayEquals(new byte[] {1 | 8}, store.getRecord(1));
		assertArrayEquals(new byte[] {0, 1, (byte) 0xF4, (byte) 0xF0}, store.getRecord(7));
		store.closeRecordStore();
		
		CopterCanvas next = new CopterCanvas(128, 128, 80);
		assertTrue(next.loadRecords());
		assertEquals(1, Game.get(next, CopterCanvas.class, "difficulty"));
		assertEquals(false, Game.get(next, CopterCanvas.class, "autoFire"));
		assertEquals(true, Game.get(next, CopterCanvas.class, "soundEnabled"));
		assertEquals(0x1F4F0, ((int[]) Game.get(next, CopterCanvas.class, "scores"))[0]);
	}
	
	@Test
	void fireBulletsPlacesOneToThreeShotsInFreeSlotsOnly()
	{
		canvas.player.left = 64 - canvas.player.width / 2;
		assertEquals(Arrays.asList("64/0"), fire(1));
		// Level 2 puts side shots 3 pixels either side of x 64, in lanes 1 and 2; level 3 adds the
		// centre shot in lane 0 and moves the sides to 5 pixels.
		assertEquals(Arrays.asList("61/1", "67/2"), fire(2));
		assertEquals(Arrays.asList("64/0", "59/1", "69/2"), fire(3));
		// Shot type 0 puts the side shots 3 pixels further out.
		canvas.player.score = 0;
		assertEquals(Arrays.asList("64/0", "56/1", "72/2"), fire(3));
		
		// Placing every bullet fills every slot, and resetting slot 5 leaves it the only free one,
		// so the level-3 volley puts its centre shot there.
		for (Sprite bullet : canvas.playerBullets)
		{
			bullet.placeCentered(0, 0);
		}
		canvas.playerBullets[5].reset();
		canvas.fireBullets();
		assertEquals("64/0", canvas.playerBullets[5].getCenterX() + "/" + canvas.playerBullets[5].layer);
	}
	
	/** The centre x and lane of each shot that one fireBullets call places at the weapon level. */
	private List<String> fire(int weaponLevel)
	{
		for (Sprite bullet : canvas.playerBullets)
		{
			bullet.reset();
		}
		canvas.weaponLevel = weaponLevel;
		canvas.fireBullets();
		List<String> shots = new ArrayList<String>();
		for (Sprite bullet : canvas.playerBullets)
		{
			if (bullet.active)
			{
				shots.add(bullet.getCenterX() + "/" + bullet.layer);
			}
		}
		return shots;
	}
	
	@Test
	void pickupsRaiseTheWeaponAddABombOrSetTheShotAndPayTwoHundredAtACap()
	{
		Sprite player = canvas.player;
		canvas.weaponLevel = 2;
		// Kind 4 raises the weapon level up to 3 and kind 5 adds a bomb up to 9; at either cap the
		// pickup pays 200 points instead.
		pickUp(4);
		assertEquals(3, canvas.weaponLevel);
		int count = player.count;
		pickUp(4);
		assertEquals(3, canvas.weaponLevel);
		assertEquals(count + 200, player.count);
		
		canvas.bombs = 8;
		pickUp(5);
		assertEquals(9, canvas.bombs);
		pickUp(5);
		assertEquals(9, canvas.bombs);
		assertEquals(count + 400, player.count);
		
		canvas.weaponLevel = 1;
		// Kind 2 sets the shot type, kept in player.score, to 1 and leaves the weapon alone; the
		// same kind again, with that type already held, raises the weapon from 1 to 2.
		pickUp(2);
		assertEquals(1, player.score);
		assertEquals(1, canvas.weaponLevel);
		pickUp(2);
		assertEquals(1, player.score);
		assertEquals(2, canvas.weaponLevel);
	}
	
	private void pickUp(int kind)
	{
		canvas.pickup.placeCentered(canvas.player.getCenterX(), canvas.player.getCenterY());
		canvas.pickup.score = kind;
		game.frame();
		assertFalse(canvas.pickup.active);
	}
}
