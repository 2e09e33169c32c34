package app.geometry;

/**
 * This class represents an infinite straight line, given by a point on it and its direction.
 */
public class Line
{
    /**
     * a point on the line
     */
    private final Point point;

    /**
     * the direction of the line
     */
    private final Vector2D direction;

    /**
     * Creates the line through the given point with the given direction.
     * @param point a point on the line
     * @param direction the direction of the line
     */
    public Line(Point point, Vector2D direction)
    {
        this.point = point;
        this.direction = direction;
    }

    /**
     * Creates the line through the two given points, directed from the first to the second.
     */
    public Line(Point first, Point second)
    {
        this(first, new Vector2D(second, first));
    }

    /**
     * Returns the point where the two lines cross, or <code>null</code> if they are parallel
     * (or one of them has no direction).
     */
    /**
     * The cross product of the direction and the point: lines of one direction sort by it across
     * that direction.
     */
    public double getOffset()
    {
        return direction.getX() * point.y - direction.getY() * point.x;
    }

    public static Point intersect(Line l1, Line l2)
    {
        final Vector2D d1 = l1.direction;
        final Vector2D d2 = l2.direction;
        final double det = d1.getX() * d2.getY() - d1.getY() * d2.getX();
        if (det == 0)
            return null;
        final Vector2D between = new Vector2D(l2.point, l1.point);
        final double t = (between.getX() * d2.getY() - between.getY() * d2.getX()) / det;
        return new Point(l1.point.x + t * d1.getX(), l1.point.y + t * d1.getY());
    }
}
