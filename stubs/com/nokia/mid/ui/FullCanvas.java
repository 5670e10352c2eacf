/*
 * addCommand is not overridden, so commands can still be added, unlike Nokia's FullCanvas, which
 * throws IllegalStateException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia phone's built-in FullCanvas: a Canvas that takes the whole screen, so the
 * soft keys reach keyPressed as -6 and -7 instead of being taken for commands.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
