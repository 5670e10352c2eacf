/*
 * Holds one game object's box, status flags and counters; positions are set from a center point,
 * and overlaps compares two boxes.
 */
package personal.game;

public final class Sprite
{
	public boolean active;
	public boolean dead;
	public boolean visible;
	
	public int score;
	public int frames;
	public int height;
	public int width;
	public int age;
	public int kind;
	public int left;
	public int top;
	public int layer;
	public int phase;
	public int index;
	public int count;
	
	public Sprite()
	{
		height = 0;
		left = 0;
		top = 0;
		width = 0;
		reset();
	}
	
	public Sprite(int width, int height)
	{
		// Size starts at zero so that setSize, through reset, is the only place the box size is
		// applied.
		this.height = 0;
		left = 0;
		top = 0;
		this.width = 0;
		setSize(width, height);
	}
	
	public final int getCenterX() { return left + width / 2; }
	public final int getCenterY() { return top + height / 2; }
	public final void kill()
	{
		active = false;
		dead = true;
		frames = 0;
	}
	public final void placeCentered(int x, int y)
	{
		active = true;
		left = x - width / 2;
		top = y - height / 2;
		age = 0;
	}
	public final void setSize(int width, int height)
	{
		// Resizing also clears active, dead and frames.
		reset();
		this.width = width;
		this.height = height;
	}
	public final void spawn(int x, int y, int kind, int phase)
	{
		active = true;
		this.kind = kind;
		left = x - width / 2;
		top = y - height / 2;
		this.phase = phase;
		age = 0;
	}
	public final void reset()
	{
		active = false;
		dead = false;
		frames = 0;
	}
	
	public static final boolean overlaps(Sprite a, Sprite b)
	{
		// The comparisons are inclusive, so boxes that only touch count as overlapping: a at left
		// 0, width 10 and b at left 10 meet at 10 <= 0 + 10.
		if (b.left + b.width >= a.left && b.top + b.height >= a.top && b.left <= a.left + a.width && b.top <= a.top + a.height)
		{
			return true;
		}
		return false;
	}
}
