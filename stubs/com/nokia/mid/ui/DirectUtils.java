/*
 * Only getDirectGraphics is here; Nokia's DirectUtils also creates images.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia phone's built-in DirectUtils: hands out the DirectGraphics of a Graphics.
 */
public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new DirectGraphics(graphics);
	}
}
