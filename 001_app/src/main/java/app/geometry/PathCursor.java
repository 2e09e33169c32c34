package app.geometry;

import app.graph.Cursor;

/**
 * A cursor over the points of a path.
 */
public interface PathCursor extends Cursor
{
	/**
	 * Returns the point at the cursor position.
	 */
	public default Point current()
	{
		return (Point) element();
	}

	public default Point point()
	{
		return current();
	}
}
