package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;

/**
 * A rectangle that stands for a label while the graph is transformed, together with the flags of
 * the label's preferred placement.
 */
public class BendNode extends MutableRectangle
{
	private byte flags;

	/**
	 * Creates a rectangle of the given size at the origin.
	 */
	public BendNode(double width, double height)
	{
		this(width, height, (byte) 0);
	}

	public BendNode(double width, double height, byte flags)
	{
		super(0, 0, width, height);
		this.flags = flags;
	}

	public byte getFlags()
	{
		return flags;
	}

	public void setFlags(byte flags)
	{
		this.flags = flags;
	}

	public Bounds getBounds()
	{
		return new Bounds(x, y, width, height);
	}

	public BendNode getLayout() { return this; }

	public BendNode getBoundsBox() { return this; }

	public BendNode getBox() { return this; }

	public void setBoundsBox(BoundsBox box) { setLocation(box.getX(), box.getY()); setSize(box.getWidth(), box.getHeight()); }

	public byte getDirection() { return getFlags(); }

	public double getOffset() { return getWidth(); }
}
