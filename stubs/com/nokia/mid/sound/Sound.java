/*
 * The data, type and loop count are ignored and nothing sounds; Nokia's gain, listener and init
 * calls are absent.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's built-in tone player. It plays nothing: its state follows play
 * and stop, 0 playing and 1 stopped.
 */
public class Sound
{
	private int state = 1;
	
	public Sound(byte[] data, int type) {}
	
	public void play(int loop)
	{
		state = 0;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void stop()
	{
		state = 1;
	}
}
