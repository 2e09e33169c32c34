package app.geometry;

import app.graph.Cursor;

/**
 * A cursor whose elements are associated with a segment.
 */
public interface TriangulatorNode extends Cursor
{
	/**
	 * Returns the segment associated with this cursor.
	 * 
	 * @return the segment associated with this cursor.
	 */
	public Segment segment();

	public default Segment getSegment()
	{
		return segment();
	}

	public default Segment current()
	{
		return segment();
	}

	public default boolean hasMore()
	{
		return hasNext();
	}

}
