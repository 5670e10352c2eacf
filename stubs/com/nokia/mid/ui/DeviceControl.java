/*
 * Only setLights is here, and it ignores the light number; Nokia's DeviceControl also has
 * flashLights and vibration calls.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia phone's built-in backlight control. There is no backlight here: it keeps
 * the level last set, 0 off to 100 full, as the lit or dark screen would show it.
 */
public final class DeviceControl
{
	public static int lights;
	
	public static void setLights(int light, int level)
	{
		lights = level;
	}
}
