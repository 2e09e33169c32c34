package app.geometry;

/**
 * This class represents a rectangle that may be rotated, as a label box. It is given by its
 * anchor, the lower left corner, its width and height, and its up vector, the unit vector that
 * points from the lower side to the upper side. The width runs along the up vector turned by a
 * right angle, (-upY, upX). The default up vector is (0, -1), an upright box whose anchor is the
 * lower left corner of the screen rectangle.
 */
public class BoundsBox
{
    /**
     * the anchor (lower left corner)
     */
    private double anchorX, anchorY;

    /**
     * the size of the box
     */
    private final double width, height;

    /**
     * the up vector
     */
    private double upX, upY;

    /**
     * Creates an upright box.
     * @param anchorX x coordinate of the lower left corner
     * @param anchorY y coordinate of the lower left corner
     * @param width the width
     * @param height the height
     */
    public BoundsBox(double anchorX, double anchorY, double width, double height)
    {
        this(anchorX, anchorY, width, height, 0, -1);
    }

    /**
     * Creates a box with the given up vector, which is normalized.
     */
    public BoundsBox(double anchorX, double anchorY, double width, double height, double upX, double upY)
    {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.width = width;
        this.height = height;
        setUpVector(upX, upY);
    }

    /**
     * Creates an upright box with the given anchor and size.
     */
    public BoundsBox(Point anchor, Rect size)
    {
        this(anchor.x, anchor.y, size.width, size.height);
    }

    /**
     * Creates a box with the given anchor, size and up vector.
     */
    public BoundsBox(Point anchor, Rect size, Vector2D up)
    {
        this(anchor.x, anchor.y, size.width, size.height, up.getX(), up.getY());
    }

    /**
     * Creates a copy of the given box.
     */
    public BoundsBox(BoundsBox box)
    {
        this(box.anchorX, box.anchorY, box.width, box.height, box.upX, box.upY);
    }

    /**
     * Creates the upright box that covers the given rectangle.
     */
    public BoundsBox(Bounds rect)
    {
        this(rect.x, rect.y + rect.height, rect.width, rect.height);
    }

    private void setUpVector(double x, double y)
    {
        final double l = Math.sqrt(x * x + y * y);
        upX = x / l;
        upY = y / l;
    }

    /**
     * Returns the anchor, the lower left corner of the box.
     */
    public Point getAnchor()
    {
        return new Point(anchorX, anchorY);
    }

    public Point getCorner()
    {
        return getAnchor();
    }

    /**
     * Moves the box so that its anchor lies at the given point.
     */
    public void setAnchor(Point p)
    {
        anchorX = p.x;
        anchorY = p.y;
    }

    public double getAnchorX()
    {
        return anchorX;
    }

    public double getAnchorY()
    {
        return anchorY;
    }

    public double getX()
    {
        return getAnchorX();
    }

    public double getY()
    {
        return getAnchorY();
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
     * Returns the x component of the up vector.
     */
    public double getUpX()
    {
        return upX;
    }

    public double getFactor() { return getUpX(); }

    /**
     * Returns the y component of the up vector.
     */
    public double getUpY()
    {
        return upY;
    }

    public double getDirectionX()
    {
        return getUpX();
    }

    public double getDirectionY()
    {
        return getUpY();
    }

    public double getOrientationX()
    {
        return getUpX();
    }

    public double getOrientationY()
    {
        return getUpY();
    }

    public double getAxisX()
    {
        return getUpX();
    }

    public double getAxisY()
    {
        return getUpY();
    }

    /**
     * Turns the box around its anchor. Angle 0 is the upright box, whose width runs along
     * (1, 0); the angle counts like {@link Vector2D#angleBetween(Vector2D, Vector2D)} from the
     * direction of the width to (1, 0), so for angle PI/2 the width runs along (0, -1).
     * @param angle the angle in radians
     */
    public void setAngle(double angle)
    {
        setUpVector(-Math.sin(angle), -Math.cos(angle));
    }

    /**
     * Returns the center of the box.
     */
    public Point getCenter()
    {
        return new Point(anchorX + (-upY * width + upX * height) * 0.5,
                         anchorY + (upX * width + upY * height) * 0.5);
    }

    public Point getLocation()
    {
        return getCenter();
    }

    /**
     * Moves the box so that its center lies at (x, y).
     */
    public void setCenter(double x, double y)
    {
        final Point c = getCenter();
        shift(x - c.x, y - c.y);
    }

    public void setLocation(double x, double y)
    {
        setCenter(x, y);
    }

    /**
     * Moves the box by the given offsets.
     */
    public void shift(double dx, double dy)
    {
        anchorX += dx;
        anchorY += dy;
    }

    /**
     * Returns the smallest axis-parallel rectangle that holds the box.
     */
    public Bounds getBounds()
    {
        return new Bounds(getMinX(), getMinY(), getMaxX() - getMinX(), getMaxY() - getMinY());
    }

    public Bounds first() { return getBounds(); }

    public Bounds getBox()
    {
        return getBounds();
    }

    public double getMinX()
    {
        return anchorX + Math.min(0, -upY * width) + Math.min(0, upX * height);
    }

    public double getMaxX()
    {
        return anchorX + Math.max(0, -upY * width) + Math.max(0, upX * height);
    }

    public double getMinY()
    {
        return anchorY + Math.min(0, upX * width) + Math.min(0, upY * height);
    }

    public double getMaxY()
    {
        return anchorY + Math.max(0, upX * width) + Math.max(0, upY * height);
    }

    /**
     * Returns the four corners of the box: the anchor, the lower right, the upper right and the
     * upper left corner.
     */
    public static Point[] getCorners(BoundsBox box)
    {
        final double wx = -box.upY * box.width, wy = box.upX * box.width;
        final double hx = box.upX * box.height, hy = box.upY * box.height;
        return new Point[] {
            new Point(box.anchorX, box.anchorY),
            new Point(box.anchorX + wx, box.anchorY + wy),
            new Point(box.anchorX + wx + hx, box.anchorY + wy + hy),
            new Point(box.anchorX + hx, box.anchorY + hy)
        };
    }

    public static Point[] getPoints(BoundsBox box)
    {
        return getCorners(box);
    }

    public static Point[] corners(BoundsBox box)
    {
        return getCorners(box);
    }

    /**
     * Whether the point lies in the box grown by <code>eps</code> on every side.
     */
    public static boolean contains(BoundsBox box, Point p, double eps)
    {
        final double vx = p.x - box.anchorX, vy = p.y - box.anchorY;
        final double s = -box.upY * vx + box.upX * vy;
        final double t = box.upX * vx + box.upY * vy;
        return s >= -eps && s <= box.width + eps && t >= -eps && t <= box.height + eps;
    }

    public static boolean containsPoint(BoundsBox box, Point p, double eps)
    {
        return contains(box, p, eps);
    }

    public static boolean containsNear(BoundsBox box, Point p, double eps)
    {
        return contains(box, p, eps);
    }

    /**
     * Whether the second box lies in the first one grown by <code>eps</code> on every side.
     */
    public static boolean containsBox(BoundsBox box, BoundsBox inner, double eps)
    {
        final Point[] c = getCorners(inner);
        for (int i = 0; i < c.length; i++) {
            if (!contains(box, c[i], eps))
                return false;
        }
        return true;
    }

    /**
     * Whether the box, grown by <code>eps</code> on every side, meets the rectangle.
     */
    public static boolean intersects(BoundsBox box, Bounds rect, double eps)
    {
        return overlap(getCorners(box), getCorners(new BoundsBox(rect)), eps);
    }

    public static boolean intersectsBounds(BoundsBox box, Bounds rect, double eps)
    {
        return intersects(box, rect, eps);
    }

    public static boolean intersectsNear(BoundsBox box, Bounds rect, double eps)
    {
        return intersects(box, rect, eps);
    }

    /**
     * Whether the box, grown by <code>eps</code> on every side, meets the segment.
     */
    public static boolean intersectsSegment(BoundsBox box, Segment seg, double eps)
    {
        return overlap(getCorners(box), new Point[] {seg.getStart(), seg.getEnd()}, eps);
    }

    public static boolean intersects(BoundsBox box, Segment seg, double eps) { return intersectsSegment(box, seg, eps); }

    /**
     * Whether the two boxes agree in anchor, size and up vector up to <code>eps</code>.
     */
    public static boolean sameBounds(BoundsBox a, BoundsBox b, double eps)
    {
        return Math.abs(a.anchorX - b.anchorX) <= eps && Math.abs(a.anchorY - b.anchorY) <= eps
            && Math.abs(a.width - b.width) <= eps && Math.abs(a.height - b.height) <= eps
            && Math.abs(a.upX - b.upX) <= eps && Math.abs(a.upY - b.upY) <= eps;
    }

    /**
     * Separating axis test of two convex polygons, given by their corners in order: they meet
     * unless the projections onto the normal of some side are more than <code>eps</code> apart.
     */
    private static boolean overlap(Point[] a, Point[] b, double eps)
    {
        return !separated(a, a, b, eps) && !separated(b, a, b, eps);
    }

    private static boolean separated(Point[] sides, Point[] a, Point[] b, double eps)
    {
        for (int i = 0; i < sides.length; i++) {
            final Point p = sides[i], q = sides[(i + 1) % sides.length];
            final double l = Point.distance(p, q);
            if (l == 0)
                continue;
            final double nx = (p.y - q.y) / l, ny = (q.x - p.x) / l;
            double aMin = Double.MAX_VALUE, aMax = -Double.MAX_VALUE;
            double bMin = Double.MAX_VALUE, bMax = -Double.MAX_VALUE;
            for (int j = 0; j < a.length; j++) {
                final double d = a[j].x * nx + a[j].y * ny;
                aMin = Math.min(aMin, d);
                aMax = Math.max(aMax, d);
            }
            for (int j = 0; j < b.length; j++) {
                final double d = b[j].x * nx + b[j].y * ny;
                bMin = Math.min(bMin, d);
                bMax = Math.max(bMax, d);
            }
            if (aMax + eps < bMin || bMax + eps < aMin)
                return true;
        }
        return false;
    }

    /**
     * Two boxes are equal when their anchors, sizes and up vectors are.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof BoundsBox))
            return false;
        return sameBounds(this, (BoundsBox) o, 0);
    }

    public int hashCode()
    {
        return getAnchor().hashCode() * 31 + new Point(width, height).hashCode();
    }
}
