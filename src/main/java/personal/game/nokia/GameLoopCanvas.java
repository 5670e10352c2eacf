/*
 * Runs a fixed-delay game loop on its own thread for a full-screen canvas, calling the subclass's
 * update once per frame. showNotify starts that thread, and hideNotify stops it and clears the key
 * bits, so the loop follows the canvas's visibility. Key events are mapped through gameKeys to one
 * bit each in keyState, and dispatchKeys compares those bits with the previous ones to call the
 * held, pressed and released hooks that subclasses override.
 */
package personal.game.nokia;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class GameLoopCanvas extends FullCanvas implements Runnable
{
	/**
	 * run checks this reference, so nulling it or replacing it ends the old loop.
	 */
	private volatile Thread thread;
	private long startTime;
	private volatile int keyState = 0;
	
	private volatile int lastKeyState = 0;
	
	/**
	 * Key code for each bit: index i is matched to bit 1 << i.
	 */
	private int gameKeys[];
	
	public final int frameMillis;
	protected final int height;
	protected final int width;
	
	static
	{
		// quarter-wave sine table (0..90 degrees, scaled by 256); built but not referenced
		short sineTable[] = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255, 256};
	}

    /**
     * Static, so every instance shares them and the last one constructed sets them.
     */
    public static final int[] xBounds = new int[]{0, 0, 0, 0};
    public static final int[] yBounds = new int[]{0, 0, 0, 0};
    
    private volatile boolean running = false;
	
	public GameLoopCanvas(int width, int height, int frameMillis)
	{
		// Until resetTimer is called, getElapsedTime returns the full current clock time.
		startTime = 0L;
		this.width = width;
		this.height = height;
		this.frameMillis = frameMillis;
		gameKeys = new int[9];
		initKeys();
		// The corners in order: top-left, top-right, bottom-right, bottom-left.
		xBounds[1] = width;
		xBounds[2] = width;
		yBounds[2] = height;
		yBounds[3] = height;
	}
	
	public final void fillScreen(int color, Graphics graphics)
	{
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
	}
	
	public static final boolean closeStore(RecordStore recordstore)
	{
		try
		{
			recordstore.closeRecordStore();
		}
		catch(RecordStoreNotOpenException recordstorenotopenexception)
		{
			recordstorenotopenexception.printStackTrace();
			return false;
		}
		catch(RecordStoreException recordstoreexception)
		{
			recordstoreexception.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Shows a width-by-height window of the image: the clip is set to the box, and the image is
	 * shifted by anchorX and anchorY so that image point lands at the box's corner. Transform 3
	 * centers the box on xPos, yPos, and 17 centers it horizontally with its top at yPos. For
	 * example, xPos 64, width 16, anchorX 32 clips from 56 and draws at 24.
	 */
	public final void drawAnchored(Image image, int xPos, int yPos, int anchorX, int anchorY, int width, int height, int transform, Graphics graphics)
	{
		int prevClipX = graphics.getClipX();
		int prevClipY = graphics.getClipY();
		int prevClipWidth = graphics.getClipWidth();
		int prevClipHeight = graphics.getClipHeight();	
		int x;
		int y;
		switch (transform)
		{ 
			case 3:
				x = xPos - anchorX - (width / 2);
				y = yPos - anchorY - (height / 2);
				graphics.clipRect(xPos - (width / 2), yPos - (height / 2), width, height);
				break; 
			case 17:
				x = xPos - anchorX - (width / 2);
				y = yPos - anchorY;
				graphics.clipRect(xPos - (width / 2), yPos, width, height);
				break;
			default: 
				x = xPos - anchorX;
				y = yPos - anchorY;
				graphics.clipRect(xPos, yPos, width, height);
				break;
		}
		graphics.drawImage(image, x, y, 20);
		// Restores the caller's clip so that later drawing is not confined to the box.
		graphics.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
	}
	
	public final int getKeyState()
	{
		return keyState;
	}
	
	public final long getElapsedTime()
	{
		return System.currentTimeMillis() - startTime;
	}
	
	public final void hideNotify()
	{
		// Clearing both stops stale bits from firing held or released events after the canvas is
		// shown again.
		lastKeyState = keyState = 0;
		if (running)
		{
			stopThread();
		}
	}
	
	public void onKeysPressed(int keyBits) {}

	
	// compares current and previous key bits and reports held, newly pressed and released keys
	private final void dispatchKeys()
	{
		int heldKeys;
		if ((heldKeys = (keyState & lastKeyState)) != 0)
		{
			onKeysHeld(heldKeys);
		}
		// Example: last 0101 and now 0110 give held 0100, changed 0011, pressed 0010 and released
		// 0001.
		int keysChanged = keyState ^ lastKeyState;
		int pressedKeys;
		if ((pressedKeys = (keysChanged & keyState)) != 0)
		{
			onKeysPressed(pressedKeys);
		}
		int releasedKeys;
		if ((releasedKeys = (keysChanged ^ pressedKeys)) != 0)
		{
			onKeysReleased(releasedKeys);
		}
		// This must come last so that the next call compares against this state.
		lastKeyState = keyState;
	}
	
	public final void keyPressed(int keyCode)
	{
		// A code with no match changes no bit, yet the dispatch still runs.
		if (keyCode == gameKeys[0])
			keyState |= 1;
		else if (keyCode == gameKeys[1])
			keyState |= 2;
		else if (keyCode == gameKeys[2])
			keyState |= 4;
		else if (keyCode == gameKeys[3])
			keyState |= 8;
		else if (keyCode == gameKeys[4])
			keyState |= 16;
		else if (keyCode == gameKeys[5])
			keyState |= 32;
		else if (keyCode == gameKeys[6])
			keyState |= 64;
		else if (keyCode == gameKeys[7])
			keyState |= 128;
		else if (keyCode == gameKeys[8])
			keyState |= 256;
		dispatchKeys();
	}
	
	public final void keyReleased(int keyCode)
	{
        if (keyCode == gameKeys[0])
            keyState &= ~1;
        else if (keyCode == gameKeys[1])
            keyState &= ~2;
        else if (keyCode == gameKeys[2])
            keyState &= ~4;
        else if (keyCode == gameKeys[3])
            keyState &= ~8;
        else if (keyCode == gameKeys[4])
            keyState &= ~16;
        else if (keyCode == gameKeys[5])
            keyState &= ~32;
        else if (keyCode == gameKeys[6])
            keyState &= ~64;
        else if (keyCode == gameKeys[7])
            keyState &= ~128;
        else if (keyCode == gameKeys[8])
            keyState &= ~256;
        dispatchKeys();
    }
	
	public void onKeysHeld(int keyBits) {}
	
	public final void keyRepeated(int keyCode)
	{
		// The bits are unchanged here, so only onKeysHeld can fire.
		dispatchKeys();
	}
	
	public void onKeysReleased(int keyBits) {}
	
	public abstract void update();
	
	public final void initKeys()
	{
		gameKeys[0] = -1;
		gameKeys[1] = -2;
		gameKeys[2] = -3;
		gameKeys[3] = -4;
		gameKeys[4] = -6;
		gameKeys[5] = -7;
		// 42 and 35 are the character codes of '*' and '#'.
		gameKeys[6] = 42;
		gameKeys[7] = 35;
		gameKeys[8] = -5;
	}
	
	public final void resetTimer()
	{
		startTime = System.currentTimeMillis();
	}
	
	public final void run()
	{
		// Each frame takes the time of update plus frameMillis.
		while (running && thread == Thread.currentThread())
		{
			update();
			sleepFor(frameMillis);
		}
	}
	
	public static final void setArgbColor(int color, Graphics graphics)
	{
		DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
		directgraphics.setARGBColor(color);
	}
	
	public final boolean bindKey(int keyCode, int keyName)
	{
		boolean bound = true;
		// keyName must be a single bit from 1 to 256. Any other value returns false and leaves the
		// mapping as it was.
		switch (keyName)
		{
			case 1 :
				gameKeys[0] = keyCode;
				break;
				
			case 2 :
				gameKeys[1] = keyCode;
				break;

			case 4 :
				gameKeys[2] = keyCode;
				break;
				
			case 8 :
				gameKeys[3] = keyCode;
				break;
				
			case 16 :
				gameKeys[4] = keyCode;
				break;
				
			case 32 :
				gameKeys[5] = keyCode;
				break;
			
			case 64 :
				gameKeys[6] = keyCode;
				break;
				
			case 128 :
				gameKeys[7] = keyCode;
				break;
				
			case 256 :
				gameKeys[8] = keyCode;
				break;
				
			default :
				bound = false;
		}
		return bound;
	}
	
	public static final void setBacklight(boolean backlight)
	{
		if (backlight)
		{
			DeviceControl.setLights(0, 100);
		}
		else
		{
			DeviceControl.setLights(0, 0);
		}
	}
	
	public final void showNotify()
	{
		// The guard keeps repeated show events from starting a second loop.
		if (!running)
		{
			startThread();
		}
	}
	
	public final void sleepFor(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(Exception exception)
		{
			// An interrupted sleep returns early, so that frame is shorter.
			exception.printStackTrace();
		}
	}
	
	public final void startThread()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			// This is set before start so that the loop condition already holds when run begins.
			running = true;
			thread.start();
		}
	}
	
	public final void stopThread()
	{
		if (thread != null)
		{
			// The loop is not waited for: it ends after its current update and sleep, also when a new
			// thread has started by then.
			running = false;
			thread = null;
		}
	}
}
