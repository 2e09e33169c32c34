package app.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.graph.Cursor;

/**
 * This class represents an immutable polyline, given by its points in order. Consecutive points
 * make up its segments.
 */
public class Path
{
	/**
	 * the points of the path
	 */
	private final Point[] points;

	/**
	 * Creates a path without points.
	 */
	public Path()
	{
		this(new Point[0]);
	}

	/**
	 * Creates a path of the given points; the array is copied.
	 */
	public Path(Point[] points)
	{
		this.points = points.clone();
	}

	/**
	 * Creates a path of the points in the given list; the list is copied.
	 */
	public Path(List points)
	{
		this((Point[]) points.toArray(new Point[points.size()]));
	}

	/**
	 * Returns the number of points.
	 */
	public int pointCount()
	{
		return points.length;
	}

	public int size()
	{
		return pointCount();
	}

	/**
	 * Returns the number of segments, one less than the number of points.
	 */
	public int getSegmentCount()
	{
		return Math.max(0, points.length - 1);
	}

	/**
	 * Returns the segment from point <code>i</code> to point <code>i + 1</code>, or
	 * <code>null</code> if there is no such segment.
	 */
	public Segment getSegment(int i)
	{
		if (i < 0 || i >= getSegmentCount())
			return null;
		return new Segment(points[i], points[i + 1]);
	}

	/**
	 * Returns the first point, or <code>null</code> for a path without points.
	 */
	public Point getFirstPoint()
	{
		return points.length > 0 ? points[0] : null;
	}

	/**
	 * Returns the last point, or <code>null</code> for a path without points.
	 */
	public Point getLastPoint()
	{
		return points.length > 0 ? points[points.length - 1] : null;
	}

	public Point lastPoint()
	{
		return getLastPoint();
	}

	/**
	 * Returns a copy of the points as an array.
	 */
	public Point[] points()
	{
		return points.clone();
	}

	/**
	 * Returns a copy of the points as a list.
	 */
	public List getPoints()
	{
		return new ArrayList(Arrays.asList(points));
	}

	/**
	 * Returns the path with the points in reverse order.
	 */
	public Path reverse()
	{
		final Point[] r = new Point[points.length];
		for (int i = 0; i < r.length; i++)
			r[i] = points[points.length - 1 - i];
		return new Path(r);
	}

	public Path reversed()
	{
		return reverse();
	}

	/**
	 * Returns the length of the path, the sum of the lengths of its segments.
	 */
	public double length()
	{
		double length = 0;
		for (int i = 0; i < getSegmentCount(); i++)
			length += getSegment(i).length();
		return length;
	}

	/**
	 * Returns a cursor over the points, placed on the first one.
	 */
	public PathCursor cursor()
	{
		return new PointIndexCursor();
	}

	public PathCursor pointCursor()
	{
		return cursor();
	}

	public PathCursor elementCursor()
	{
		return cursor();
	}

	/**
	 * Returns a cursor over the segments, placed on the first one.
	 */
	public TriangulatorNode segments()
	{
		return new SegmentIndexCursor();
	}

	public TriangulatorNode triangulate()
	{
		return segments();
	}

	public TriangulatorNode first()
	{
		return segments();
	}

	public TriangulatorNode getFirstNode()
	{
		return segments();
	}

	public TriangulatorNode getNodes()
	{
		return segments();
	}

	/**
	 * A cursor over positions 0 to size() - 1. Following the cursor interface, remove() moves
	 * to the next position, moveFirst() to the previous one, clear() to the first and rewind()
	 * to the last one.
	 */
	private abstract static class IndexCursor implements Cursor
	{
		private final int size;

		int index;

		IndexCursor(int size)
		{
			this.size = size;
		}

		public boolean hasNext()
		{
			return index >= 0 && index < size;
		}

		public void remove()
		{
			index++;
		}

		public void moveFirst()
		{
			index--;
		}

		public void clear()
		{
			index = 0;
		}

		public void rewind()
		{
			index = size - 1;
		}

		public int size()
		{
			return size;
		}
	}

	private class PointIndexCursor extends IndexCursor implements PathCursor
	{
		PointIndexCursor()
		{
			super(points.length);
		}

		public Object element()
		{
			return points[index];
		}
	}

	private class SegmentIndexCursor extends IndexCursor implements TriangulatorNode
	{
		SegmentIndexCursor()
		{
			super(getSegmentCount());
		}

		public Object element()
		{
			return segment();
		}

		public Segment segment()
		{
			return Path.this.getSegment(index);
		}
	}
}
