/*
 * Tests GameLoopCanvas and Sprite on their own: an anonymous canvas logs each key callback into
 * calls, and pairs of sprites are moved into and out of contact.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import personal.game.Sprite;
import personal.game.nokia.GameLoopCanvas;

/**
 * The engine under the game: key bits dispatched by GameLoopCanvas and sprite collisions.
 */
class EngineTest
{
	@BeforeAll
	static void emulator() throws Exception
	{
		// A Canvas needs the emulator's device.
		Game.start().canvas.hideNotify();
	}
	
	@Test
	void keysAreDispatchedAsPressedHeldAndReleasedBitsAndBindKeyTakesOneBitOnly()
	{
		final StringBuilder calls = new StringBuilder();
		GameLoopCanvas canvas = new GameLoopCanvas(128, 128, 80)
		{
			public void update() {}
			
			protected void paint(Graphics graphics) {}
			
			public void onKeysPressed(int keyBits)
			{
				calls.append(" pressed ").append(keyBits);
			}
			
			public void onKeysHeld(int keyBits)
			{
				calls.append(" held ").append(keyBits);
			}
			
			public void onKeysReleased(int keyBits)
			{
				calls.append(" released ").append(keyBits);
			}
		};
		// -1 and -2 map to bits 1 and 2; a press reports its bit as pressed and held, and a
		// release reports only the released bit.
		canvas.keyPressed(-1);
		canvas.keyPressed(-2);
		canvas.keyReleased(-1);
		assertEquals(" pressed 1 held 1 pressed 2 held 2 released 1", calls.toString());
		
		// bindKey rejects 3, a value with two bits, and returns false; once 53 is bound to the
		// single bit 256, its press is reported as pressed 256.
		assertFalse(canvas.bindKey(53, 3));
		calls.setLength(0);
		canvas.keyPressed(53);
		assertEquals(" held 2", calls.toString());
		assertTrue(canvas.bindKey(53, 256));
		canvas.keyPressed(53);
		assertEquals(" held 2 held 2 pressed 256", calls.toString());
	}
	
	@Test
	void spritesThatOnlyTouchOverlap()
	{
		Sprite a = new Sprite(10, 10);
		Sprite b = new Sprite(10, 10);
		// Edges count: at left 10 the boxes share column 10 and overlap, at 11 they do not, and
		// the top side behaves the same.
		b.left = 10;
		assertTrue(Sprite.overlaps(a, b));
		b.left = 11;
		assertFalse(Sprite.overlaps(a, b));
		b.left = 0;
		b.top = -10;
		assertTrue(Sprite.overlaps(a, b));
		b.top = -11;
		assertFalse(Sprite.overlaps(a, b));
	}
}
