/*
 * MIDlet entry point that keeps itself in a static field and, on its first start, creates the
 * canvas, shows it and loads the map.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Copter extends MIDlet
{
	static Copter instance;
	private CopterCanvas canvas;
	
	protected final void destroyApp(boolean unconditional) { instance = null; }
	protected final void pauseApp() {}
	public Copter() { instance = this; }
	
	protected final void startApp()
	{
		// Later resumes skip this block, so the same canvas is kept.
		if (canvas == null)
		{
			canvas = new CopterCanvas(128, 128, 80);
			Display.getDisplay(this).setCurrent(canvas);
			try
			{
				canvas.loadMap();
			} catch (IOException e) {}
		}
	}
}
