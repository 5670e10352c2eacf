/*
 * Only setARGBColor and fillPolygon are here, in a class, while Nokia's DirectGraphics is an
 * interface with many more calls, such as drawPixels and the triangle calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia phone's built-in DirectGraphics: the colour and translucent polygon calls
 * over a MIDP Graphics.
 */
public class DirectGraphics
{
	private final Graphics graphics;
	
	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}
	
	/**
	 * MIDP Graphics has no alpha, so only the RGB part is set.
	 */
	public void setARGBColor(int argbColor)
	{
		graphics.setColor(argbColor & 0xFFFFFF);
	}
	
	/**
	 * Fills the polygon of nPoints points, read from xPoints at xOffset and yPoints at yOffset,
	 * blending argbColor by its alpha over what is drawn: 0 leaves it, 255 covers it. A pixel is
	 * filled when its centre lies inside by the even-odd rule. The fill is drawn as an image with
	 * alpha, which MIDP blends.
	 */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++)
		{
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		if ((argbColor >>> 24) == 0 || right <= left || bottom <= top)
		{
			return;
		}
		int width = right - left;
		int height = bottom - top;
		int rgb[] = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			double centreY = top + y + 0.5;
			for (int x = 0; x < width; x++)
			{
				double centreX = left + x + 0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
				{
					int xi = xPoints[xOffset + i];
					int yi = yPoints[yOffset + i];
					int xj = xPoints[xOffset + j];
					int yj = yPoints[yOffset + j];
					if ((yi > centreY) != (yj > centreY) && centreX < xi + (double)(xj - xi) * (centreY - yi) / (yj - yi))
					{
						inside = !inside;
					}
				}
				if (inside)
				{
					rgb[y * width + x] = argbColor;
				}
			}
		}
		graphics.drawImage(Image.createRGBImage(rgb, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
