package app.geometry;

/**
 * This class represents an immutable point in the plane. Points are ordered by x and, for equal
 * x, by y.
 */
public class Point implements Comparable
{
    /**
     * The point at (0, 0).
     */
    public static final Point ORIGIN = new Point(0, 0);

    /**
     * Debug switch read by the geometry algorithms; it is off.
     */
    public static boolean debugFlag = false;

    /**
     * x coordinate of this point
     */
    public final double x;

    /**
     * y coordinate of this point
     */
    public final double y;

    /**
     * Creates a point at the origin.
     */
    public Point()
    {
        this(0, 0);
    }

    /**
     * Creates a point with the given coordinates.
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     */
    public Point(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns the x coordinate of this point.
     */
    public double getX()
    {
        return x;
    }

    /**
     * Returns the y coordinate of this point.
     */
    public double getY()
    {
        return y;
    }

    public double x()
    {
        return getX();
    }

    public double y()
    {
        return getY();
    }

    public double width() { return getY(); }

    /**
     * Returns this point moved by the given offsets; this point is not changed.
     */
    public Point offset(double dx, double dy)
    {
        return new Point(x + dx, y + dy);
    }

    /**
     * Returns the euclidean distance between this point and the given one.
     */
    public double distance(Point p)
    {
        return distance(x, y, p.x, p.y);
    }

    public double distanceTo(Point p)
    {
        return distance(p);
    }

    /**
     * Returns the euclidean distance between (x1, y1) and (x2, y2).
     */
    public static double distance(double x1, double y1, double x2, double y2)
    {
        final double dx = x2 - x1;
        final double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the euclidean distance between the two points.
     */
    public static double distance(Point p1, Point p2)
    {
        return p1.distance(p2);
    }

    public static double distanceBetween(Point p1, Point p2)
    {
        return distance(p1, p2);
    }

    /**
     * Returns the point with x and y of the given point swapped.
     */
    public static Point transpose(Point p)
    {
        return new Point(p.y, p.x);
    }

    /**
     * Returns the sum p1 + p2.
     */
    public static Point add(Point p1, Point p2)
    {
        return new Point(p1.x + p2.x, p1.y + p2.y);
    }

    /**
     * Returns the given point translated by the given vector.
     */
    public static Point plus(Vector2D v, Point p)
    {
        return Vector2D.translate(p, v);
    }

    /**
     * Returns the point halfway between the two points.
     */
    public static Point midpoint(Point p1, Point p2)
    {
        return new Point((p1.x + p2.x) * 0.5, (p1.y + p2.y) * 0.5);
    }

    /**
     * Returns the difference first - second, like the vector from second to first.
     */
    public static Point difference(Point first, Point second)
    {
        return new Point(first.x - second.x, first.y - second.y);
    }

    /**
     * Compares by x, then by y.
     */
    public int compareTo(Object o)
    {
        final Point p = (Point) o;
        if (x != p.x)
            return x < p.x ? -1 : 1;
        if (y != p.y)
            return y < p.y ? -1 : 1;
        return 0;
    }

    /**
     * Two points are equal when their coordinates are.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Point))
            return false;
        final Point p = (Point) o;
        return x == p.x && y == p.y;
    }

    public int hashCode()
    {
        final long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
        return (int) (bits ^ (bits >>> 32));
    }
}
