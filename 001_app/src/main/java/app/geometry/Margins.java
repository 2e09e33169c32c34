package app.geometry;

/**
 * This class represents the immutable widths of the four borders around a rectangle, as
 * insets or margins.
 */
public class Margins
{
    /**
     * the widths of the borders
     */
    public final double top, left, bottom, right;

    /**
     * Creates margins; the arguments come in the order of java.awt.Insets.
     * @param top the top border
     * @param left the left border
     * @param bottom the bottom border
     * @param right the right border
     */
    public Margins(double top, double left, double bottom, double right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * Creates margins with the widths of the given insets.
     */
    public Margins(java.awt.Insets insets)
    {
        this(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Returns the given value as margins: margins are returned as they are, java.awt.Insets are
     * converted, and anything else, null included, gives <code>null</code>.
     */
    public static Margins of(Object value)
    {
        if (value instanceof Margins)
            return (Margins) value;
        if (value instanceof java.awt.Insets)
            return new Margins((java.awt.Insets) value);
        return null;
    }

    public static Margins valueOf(Object value)
    {
        return of(value);
    }

    public static Margins fromValue(Object value)
    {
        return of(value);
    }

    public static Margins from(Object value)
    {
        return of(value);
    }
}
