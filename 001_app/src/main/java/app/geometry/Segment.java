package app.geometry;

/**
 * This class represents a straight line segment between a start and an end point.
 */
public class Segment implements BoundsProvider
{
    /**
     * Tolerance for points that lie on a segment.
     */
    private static final double EPSILON = 1.0E-6;

    /**
     * start point of the segment
     */
    private final Point start;

    /**
     * end point of the segment
     */
    private final Point end;

    /**
     * Creates the segment from <code>start</code> to <code>end</code>.
     */
    public Segment(Point start, Point end)
    {
        this.start = start;
        this.end = end;
    }

    public Point getStart()
    {
        return start;
    }

    public Point getEnd()
    {
        return end;
    }

    /**
     * Returns the vector from the start to the end.
     */
    public Vector2D getDirection()
    {
        return new Vector2D(end, start);
    }

    /**
     * Returns the line this segment lies on.
     */
    public Line getLine()
    {
        return new Line(start, getDirection());
    }

    /**
     * Returns the length of the segment.
     */
    public double length()
    {
        return Point.distance(start, end);
    }

    public double getValue() { return length(); }

    public double getLength()
    {
        return length();
    }

    /**
     * Returns the smallest rectangle that holds the segment.
     */
    public Bounds getBounds()
    {
        final double minX = Math.min(start.x, end.x);
        final double minY = Math.min(start.y, end.y);
        return new Bounds(minX, minY, Math.max(start.x, end.x) - minX, Math.max(start.y, end.y) - minY);
    }

    /**
     * Whether the given point lies on the segment, end points included, up to a small
     * tolerance.
     */
    public boolean containsPoint(Point p)
    {
        final Vector2D d = getDirection();
        final double len = d.length();
        if (len == 0)
            return Point.distance(start, p) <= EPSILON;
        final Vector2D v = new Vector2D(p, start);
        // distance of p to the line, and the position of its projection along the segment
        final double off = (d.getX() * v.getY() - d.getY() * v.getX()) / len;
        final double along = Vector2D.dot(d, v) / len;
        return Math.abs(off) <= EPSILON && along >= -EPSILON && along <= len + EPSILON;
    }

    /**
     * Whether the segment has a point in common with the given rectangle (border included).
     */
    public boolean intersects(Bounds b)
    {
        // clip the parameter range [0, 1] of the segment against the four sides
        double t0 = 0, t1 = 1;
        final double dx = end.x - start.x, dy = end.y - start.y;
        final double[] p = {-dx, dx, -dy, dy};
        final double[] q = {start.x - b.x, b.x + b.width - start.x, start.y - b.y, b.y + b.height - start.y};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0)
                    return false;
            } else {
                final double t = q[i] / p[i];
                if (p[i] < 0)
                    t0 = Math.max(t0, t);
                else
                    t1 = Math.min(t1, t);
            }
        }
        return t0 <= t1;
    }

    public boolean intersectsBounds(Bounds b)
    {
        return intersects(b);
    }

    /**
     * Returns the point where the two segments cross, end points included, or
     * <code>null</code> if they don't meet or are parallel.
     */
    public static Point intersection(Segment s1, Segment s2)
    {
        final Point p = Line.intersect(s1.getLine(), s2.getLine());
        if (p == null || !s1.containsPoint(p) || !s2.containsPoint(p))
            return null;
        return p;
    }

    public static Point intersectPoint(Segment s1, Segment s2)
    {
        return intersection(s1, s2);
    }

    public static Point intersect(Segment s1, Segment s2)
    {
        return intersection(s1, s2);
    }
}
