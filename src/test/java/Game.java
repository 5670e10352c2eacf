/*
 * Gives the tests one handle on a running Copter. start boots a windowless MicroEmulator, and the
 * constructor waits for the CopterCanvas and the intro. stopLoop hands the pace to frame(), which
 * paints into an offscreen 128 by 128 image and records each drawString text. menu() and play()
 * chain these steps to reach the main menu or stage 1, and get and set reach private fields by
 * reflection.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import personal.game.nokia.GameLoopCanvas;

/**
 * Runs the Copter MIDlet in MicroEmulator with no window, as a phone would start it, and drives its
 * canvas: keys with the codes MicroEmulator sends, and frames painted one at a time once the loop
 * thread is stopped.
 */
final class Game
{
	/**
	 * These are the key codes MicroEmulator delivers: -6 and -7 are the soft keys, and 53 is the
	 * character code of 5.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;
	static final int FIVE = 53;
	
	final Copter midlet;
	final CopterCanvas canvas;
	final Display display;
	/** The strings that the last frame drew. */
	final List<String> texts = new ArrayList<String>();
	private final Graphics screen;
	
	/** Starts a new emulator with the MIDlet, as its start command does, and waits for the intro. */
	static Game start() throws Exception
	{
		// The system class loader makes the MIDlet's classes the same ones that the test casts to
		// and reads by reflection.
		Headless.main(new String[] {"--appclassloader", "system", "Copter"});
		return new Game(Copter.instance);
	}
	
	/** Starts the MIDlet again in the same emulator, on the same record stores. */
	Game restart() throws Exception
	{
		// Hiding the old canvas first stops its loop thread before the new MIDlet starts.
		canvas.hideNotify();
		Copter midlet = new Copter();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		return new Game(midlet);
	}
	
	private Game(Copter midlet) throws Exception
	{
		this.midlet = midlet;
		J2SEMutableImage image = new J2SEMutableImage(128, 128);
		Graphics2D graphics = (Graphics2D) image.getImage().getGraphics();
		graphics.setClip(0, 0, 128, 128);
		screen = new J2SEDisplayGraphics(graphics, image)
		{
			public void drawString(String text, int x, int y, int anchor)
			{
				texts.add(text);
				super.drawString(text, x, y, anchor);
			}
		};
		display = Display.getDisplay(midlet);
		// Waits at most 500 × 10 ms for the canvas to become current.
		for (int i = 0; i < 500 && !(display.getCurrent() instanceof CopterCanvas); i++)
		{
			Thread.sleep(10);
		}
		canvas = (CopterCanvas) display.getCurrent();
		// The loop is still running here, so waitFor only sleeps until the intro, state 0.
		waitFor(0);
	}
	
	/** Stops the loop thread, so that only frame() moves the game, and takes the random part out of play. */
	Game stopLoop() throws Exception
	{
		runOnDisplay(new Runnable()
		{
			public void run()
			{
				canvas.hideNotify();
			}
		});
		// Three frame periods let a frame already in the loop finish; the empty call then waits
		// out anything queued on the display thread.
		Thread.sleep(3 * canvas.frameMillis);
		runOnDisplay(new Runnable()
		{
			public void run() {}
		});
		// Only the no-argument nextInt is fixed to 1; every other Random method stays random.
		canvas.random = new Random()
		{
			public int nextInt()
			{
				return 1;
			}
		};
		return this;
	}
	
	private void runOnDisplay(Runnable runnable) throws InterruptedException
	{
		final CountDownLatch done = new CountDownLatch(1);
		display.callSerially(new Runnable()
		{
			public void run()
			{
				runnable.run();
				done.countDown();
			}
		});
		done.await();
	}
	
	/** Paints one frame, which in play moves and collides everything too, and keeps what it wrote. */
	List<String> frame()
	{
		// The returned list is the texts field itself, cleared on the next frame, so callers that
		// keep it must copy it, as frames() does.
		texts.clear();
		canvas.paint(screen);
		return texts;
	}
	
	List<String> frames(int count)
	{
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < count; i++)
		{
			all.addAll(frame());
		}
		return all;
	}
	
	/** Paints frames until the state is reached, or waits for it where the loader thread sets it. */
	Game waitFor(int state) throws Exception
	{
		for (int i = 0; i < 2000 && state() != state; i++)
		{
			// State 8 and a running loop are moved by other threads, so it sleeps; otherwise it
			// paints the frame itself. After 2000 rounds the assertion decides.
			if (state() == 8 || (Boolean) get(canvas, GameLoopCanvas.class, "running"))
			{
				Thread.sleep(5);
			}
			else
			{
				frame();
			}
		}
		assertEquals(state, state());
		return this;
	}
	
	/** Stops the loop and paints the intro through to the main menu. */
	Game menu() throws Exception
	{
		return stopLoop().waitFor(1);
	}
	
	/** Starts stage 1 from the main menu and waits for its loading to end in play. */
	Game play() throws Exception
	{
		menu().press(FIVE);
		return waitFor(6);
	}
	
	Game press(int... keyCodes)
	{
		for (int keyCode : keyCodes)
		{
			// Each key is released at once, with no frame between, so an effect of holding a key
			// needs keyPressed followed by frames.
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
		return this;
	}
	
	int state()
	{
		return (Integer) get("state");
	}
	
	Object get(String name)
	{
		return get(canvas, CopterCanvas.class, name);
	}
	
	void set(String name, Object value)
	{
		set(canvas, CopterCanvas.class, name, value);
	}
	
	static Object get(Object object, Class<?> type, String name)
	{
		try
		{
			return field(type, name).get(object);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}
	
	static void set(Object object, Class<?> type, String name, Object value)
	{
		try
		{
			field(type, name).set(object, value);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}
	
	private static Field field(Class<?> type, String name)
	{
		try
		{
			// getDeclaredField sees only fields declared in type itself, so fields of
			// GameLoopCanvas must name that class; a missing field becomes an AssertionError.
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}
}
