package app.geometry;

/**
 * This class represents a circle, given by its center and radius.
 */
public class Circle
{
    /**
     * the center of the circle
     */
    private final Point center;

    /**
     * the radius of the circle
     */
    private final double radius;

    /**
     * Creates a circle.
     * @param center the center
     * @param radius the radius
     */
    public Circle(Point center, double radius)
    {
        this.center = center;
        this.radius = radius;
    }

    /**
     * Returns the points where the vertical line at <code>x</code> meets the circle: two points,
     * the upper one first, one point if the line touches the circle, or <code>null</code> if it
     * misses it.
     */
    public Point[] pointsAtX(double x)
    {
        final double[] d = offsets(x - center.x);
        if (d == null)
            return null;
        final Point[] p = new Point[d.length];
        for (int i = 0; i < d.length; i++)
            p[i] = new Point(x, center.y + d[i]);
        return p;
    }

    /**
     * Returns the points where the horizontal line at <code>y</code> meets the circle: two
     * points, the left one first, one point if the line touches the circle, or <code>null</code>
     * if it misses it.
     */
    public Point[] pointsAtY(double y)
    {
        final double[] d = offsets(y - center.y);
        if (d == null)
            return null;
        final Point[] p = new Point[d.length];
        for (int i = 0; i < d.length; i++)
            p[i] = new Point(center.x + d[i], y);
        return p;
    }

    /**
     * Returns the offsets along a line at distance <code>dist</code> from the center where the
     * line meets the circle, in increasing order.
     */
    private double[] offsets(double dist)
    {
        final double h = radius * radius - dist * dist;
        if (h < 0)
            return null;
        if (h == 0)
            return new double[] {0};
        final double s = Math.sqrt(h);
        return new double[] {-s, s};
    }
}
