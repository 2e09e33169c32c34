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

}
