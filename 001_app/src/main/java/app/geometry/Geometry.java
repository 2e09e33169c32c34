package app.geometry;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Comparator;

import app.graph.LinkedItemList;

/**
 * Contains geometric utility methods. Orientations are those of a coordinate system whose y axis
 * points up: a counterclockwise turn has a positive orientation.
 */
public class Geometry
{
	/**
	 * Returns the sign of the orientation of the three points: 1 if r lies to the left of the
	 * line from p to q (a counterclockwise turn), -1 if it lies to the right and 0 if the three
	 * points are collinear.
	 */
	public static int orientation(Point p, Point q, Point r)
	{
		final double det = (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x);
		return det > 0 ? 1 : (det < 0 ? -1 : 0);
	}

	/**
	 * Whether p, q, r make a counterclockwise turn.
	 */
	public static boolean isCcwTurn(Point p, Point q, Point r)
	{
		return orientation(p, q, r) > 0;
	}

	/**
	 * Whether the three points lie on one line.
	 */
	public static boolean isCollinear(Point p, Point q, Point r)
	{
		return orientation(p, q, r) == 0;
	}

	/**
	 * Whether q is a convex combination of p and r, that is, it lies on the segment from p to r,
	 * so that the path p, q, r doesn't turn at q.
	 */
	public static boolean isConvexTurn(Point p, Point q, Point r)
	{
		return new Segment(p, r).containsPoint(q);
	}

	/**
	 * Tests d against the circumcircle of a, b and c: the result is positive if d lies inside
	 * the circle, negative if it lies outside and 0 if it lies on the circle or a, b and c are
	 * collinear. The order of a, b and c doesn't matter.
	 */
	public static double inCircleTest(Point a, Point b, Point c, Point d)
	{
		final double adx = a.x - d.x, ady = a.y - d.y;
		final double bdx = b.x - d.x, bdy = b.y - d.y;
		final double cdx = c.x - d.x, cdy = c.y - d.y;
		final double det = (adx * adx + ady * ady) * (bdx * cdy - cdx * bdy)
			- (bdx * bdx + bdy * bdy) * (adx * cdy - cdx * ady)
			+ (cdx * cdx + cdy * cdy) * (adx * bdy - bdx * ady);
		return det * orientation(a, b, c);
	}

	/**
	 * Returns the convex hull of the given points, counterclockwise, starting with the point
	 * of smallest x (and smallest y among those). Points on the sides of the hull are left out.
	 * @param points a list of points; it is not changed
	 * @return a new list with the corners of the hull
	 */
	public static LinkedItemList convexHull(LinkedItemList points)
	{
		final Point[] p = (Point[]) points.toArray(new Point[points.size()]);
		Arrays.sort(p, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Point) o1).compareTo(o2);
			}
		});
		// monotone chain: lower hull from left to right, then upper hull from right to left
		final Point[] hull = new Point[2 * p.length];
		int k = 0;
		for (int i = 0; i < p.length; i++) {
			while (k >= 2 && orientation(hull[k - 2], hull[k - 1], p[i]) <= 0)
				k--;
			hull[k++] = p[i];
		}
		for (int i = p.length - 2, lower = k + 1; i >= 0; i--) {
			while (k >= lower && orientation(hull[k - 2], hull[k - 1], p[i]) <= 0)
				k--;
			hull[k++] = p[i];
		}
		final LinkedItemList result = new LinkedItemList();
		// the last point repeats the first one
		for (int i = 0; i < Math.max(k - 1, Math.min(k, 1)); i++)
			result.add(hull[i]);
		return result;
	}

	/**
	 * Whether the segment from (x1, y1) to (x2, y2) and the segment from (x3, y3) to (x4, y4)
	 * have a point in common.
	 */
	public static boolean linesIntersect(double x1, double y1, double x2, double y2,
			double x3, double y3, double x4, double y4)
	{
		return Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4);
	}

	/**
	 * Stores the union of the first two rectangles in the third one.
	 */
	public static void union(Rectangle2D r1, Rectangle2D r2, Rectangle2D dest)
	{
		Rectangle2D.union(r1, r2, dest);
	}

	/**
	 * Converts an angle from radians to degrees.
	 */
	public static double toDegrees(double radians)
	{
		return Math.toDegrees(radians);
	}

	/**
	 * Converts an angle from degrees to radians.
	 */
	public static double toRadians(double degrees)
	{
		return Math.toRadians(degrees);
	}
}
