/*
 * Converts between a label's stored position, kept relative to its node's top-left corner together
 * with an up vector, and the oriented box the label occupies. createLabelLayout builds the box
 * from a position and findLabelPosition reverses that step, so a box passed through both yields
 * the same position. createDefaultState supplies the starting position, and createPortPath wraps a
 * box in a one-segment list.
 */
package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.LinkedItemList;

public class LabelPlacer implements EdgeLayoutModel
{

	public Object createDefaultState()
	{
		return new LabelPosition(-20, -20);
	}

	public BoundsBox createLabelLayout(Rect segment, NodeLayout ll, Object position)
	{
		LabelPosition label = (LabelPosition) position;
		final double labHeight = segment.getHeight();
		// The default position (-20,-20) with up vector (0,-1), height 10 and a node at (100,50)
		// gives the anchor (80,40), since y is -20 + 10 + 50.
		return new BoundsBox(
			label.x - labHeight * label.dx + ll.getX(),
			label.y - labHeight * label.dy + ll.getY(),
			segment.getWidth(),
			labHeight,
			label.dx,
			label.dy);
	}

	public LinkedItemList createPortPath(LayoutGraphProvider labelBox, NodeLayout contentBox)
	{
		LinkedItemList segments = new LinkedItemList();
		segments.add(
			new PathLayout(
				labelBox.getWidth(),
				labelBox.getHeight(),
				labelBox,
				false));
		return segments;
	}

	public Object findLabelPosition(BoundsBox labelPosition, NodeLayout backBox)
	{
		if (LayoutUtils.isInvalidBounds(labelPosition))
		{
			throw new IllegalArgumentException(
				"Invalid label bounds: " + labelPosition);
		}
		// The position is the anchor moved by the height along the up vector, relative to the node,
		// and it keeps the up vector as its direction, as createLabelLayout reads it.
		final double labelWidth = labelPosition.getUpX();
		final double labelHeight = labelPosition.getUpY();
		final double dx = labelPosition.getHeight();
		return new LabelPosition(
			labelPosition.getX() + dx * labelWidth - backBox.getX(),
			labelPosition.getY() + dx * labelHeight - backBox.getY(),
			labelWidth,
			labelHeight);
	}

	public static class LabelPosition
	{
		double x, y, dx, dy;

		public LabelPosition()
		{
			// The no-argument and two-argument forms set the up vector to (0,-1).
			this(0, 0, 0, -1);
		}
		
		public LabelPosition(double x, double y)
		{
			this(x, y, 0, -1);
		}
		
		LabelPosition(double x, double y, double dx, double dy)
		{
			this.x = x;
			this.y = y;
			this.dx = dx;
			this.dy = dy;
		}
		
		public Point toPoint()
		{
			return new Point(x, y);
		}

		public void setLocation(double x, double y)
		{
			this.x = x;
			this.y = y;
		}
	}
}
