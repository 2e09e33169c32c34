package app.geometry;

/**
 * This class represents the immutable size of a rectangle, as width and height.
 */
public class Rect implements app.util.Bounds
{
    /**
     * width of the rectangle
     */
    public final double width;

    /**
     * height of the rectangle
     */
    public final double height;

    /**
     * Creates a size with the given width and height.
     * @param width the width
     * @param height the height
     */
    public Rect(double width, double height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the width.
     */
    public double getWidth()
    {
        return width;
    }

    /**
     * Returns the height.
     */
    public double getHeight()
    {
        return height;
    }

    public double width()
    {
        return getWidth();
    }

    public double height()
    {
        return getHeight();
    }
}
