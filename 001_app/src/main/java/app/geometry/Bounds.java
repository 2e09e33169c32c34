package app.geometry;

/**
 * This class represents an immutable axis-parallel rectangle, given by its upper left corner
 * (x, y), its width and its height.
 */
public class Bounds implements BoundsProvider
{
    /**
     * x coordinate of the upper left corner
     */
    public final double x;

    /**
     * y coordinate of the upper left corner
     */
    public final double y;

    /**
     * width of the rectangle
     */
    public final double width;

    /**
     * height of the rectangle
     */
    public final double height;

    /**
     * The smallest and the largest x and y of the rectangle, that is x, y, x + width and
     * y + height.
     */
    public final double minX, minY, maxX, maxY;

    /**
     * Creates a rectangle.
     * @param x x coordinate of the upper left corner
     * @param y y coordinate of the upper left corner
     * @param width the width
     * @param height the height
     */
    public Bounds(double x, double y, double width, double height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        minX = x;
        minY = y;
        maxX = x + width;
        maxY = y + height;
    }

    /**
     * Creates a rectangle from its upper left corner and its size.
     */
    public Bounds(Point location, Rect size)
    {
        this(location.x, location.y, size.width, size.height);
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getWidth()
    {
        return width;
    }

    public double getHeight()
    {
        return height;
    }

    /**
     * Returns the upper left corner.
     */
    public Point getLocation()
    {
        return new Point(x, y);
    }

    public Point getOrigin()
    {
        return getLocation();
    }

    public Bounds getBounds() { return this; }

    public Point getCenter()
    {
        return new Point(x + width / 2, y + height / 2);
    }

    /**
     * Returns the size.
     */
    public Rect getSize()
    {
        return new Rect(width, height);
    }

    /**
     * Whether the point (px, py) lies in this rectangle or on its border.
     */
    public boolean contains(double px, double py)
    {
        return px >= x && px <= maxX && py >= y && py <= maxY;
    }

    public boolean contains(Point p)
    {
        return contains(p.x, p.y);
    }

    public boolean containsPoint(Point p)
    {
        return contains(p);
    }

    /**
     * Whether the given rectangle lies in this one; shared borders are allowed.
     */
    public boolean contains(Bounds b)
    {
        return contains(b.x, b.y) && contains(b.maxX, b.maxY);
    }

    /**
     * Whether the two rectangles have a point in common; rectangles that only touch do.
     */
    public static boolean intersects(Bounds a, Bounds b)
    {
        return a.x <= b.maxX && b.x <= a.maxX && a.y <= b.maxY && b.y <= a.maxY;
    }

    public boolean intersects(Bounds b)
    {
        return intersects(this, b);
    }

    public boolean overlaps(Bounds b)
    {
        return intersects(this, b);
    }

    /**
     * Two rectangles are equal when their corners and sizes are.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Bounds))
            return false;
        final Bounds b = (Bounds) o;
        return x == b.x && y == b.y && width == b.width && height == b.height;
    }

    public int hashCode()
    {
        return getLocation().hashCode() * 31 + new Point(width, height).hashCode();
    }
}
