package app.layout;

/**
 * A port candidate: a side of the node, or a fixed offset from the node's center on that side,
 * together with the cost of using it.
 */
public class PortConstraints
{
    /**
     * Data provider keys for the collections of candidates at the source and target ends of edges.
     */
    public static final Object SOURCE_KEY = "y.layout.PortCandidate.SOURCE_PCLIST_DPKEY";
    public static final Object TARGET_KEY = "y.layout.PortCandidate.TARGET_PCLIST_DPKEY";
    public static final Object SOURCE_PORTS_KEY = SOURCE_KEY;
    public static final Object TARGET_PORTS_KEY = TARGET_KEY;
    public static final Object SOURCE_PORT_CANDIDATES_KEY = SOURCE_KEY;
    public static final Object TARGET_PORT_CANDIDATES_KEY = TARGET_KEY;

    /**
     * Data provider key for the {@link PortConstraintSet} of each node.
     */
    public static final Object EDGE_MAP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";
    public static final Object NODE_KEY = EDGE_MAP_KEY;

    private final boolean fixed;
    private final double x;
    private final double y;
    private final int side;
    private final double weight;
    private final boolean strong;

    private PortConstraints(boolean fixed, double x, double y, int side, double weight, boolean strong)
    {
        this.fixed = fixed;
        this.x = x;
        this.y = y;
        this.side = side;
        this.weight = weight;
        this.strong = strong;
    }

    /** A candidate at the given offset on the given side.*/
    public static PortConstraints create(double x, double y, int side, double weight)
    {
        return new PortConstraints(true, x, y, side, weight, true);
    }

    /** A candidate anywhere on the given sides.*/
    public static PortConstraints create(int sides, boolean strong)
    {
        return new PortConstraints(false, 0, 0, sides, 0, strong);
    }

    public static PortConstraints createAt(double x, double y, int sides, boolean strong)
    {
        return new PortConstraints(true, x, y, sides, 0, strong);
    }

    public static PortConstraints createAt(double x, double y, int sides) { return create(x, y, sides, 0); }

    public static PortConstraints createCandidate(double x, double y, int side, double weight) { return create(x, y, side, weight); }

    public static PortConstraints createCandidate(double x, double y, int side) { return create(x, y, side, 0); }

    public static PortConstraints at(double x, double y, int side) { return create(x, y, side, 0); }

    public static PortConstraints side(int sides) { return create(sides, false); }

    public static PortConstraints ofSides(int sides) { return create(sides, false); }

    /**
     * A candidate anywhere on the side of the given constraint, as strong as it.
     */
    public static PortConstraints fromConstraint(PortConstraint pc)
    {
        return create(pc.getSide(), pc.isStrong());
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public boolean isSpecific() { return isFixed(); }

    public boolean hasLocation() { return isFixed(); }

    public boolean isActive() { return isFixed(); }

    /**
     * The offset turned like the points of a graph whose layout is turned to the given
     * orientation (0 to 3, a quarter turn each).
     */
    public double getOffsetX(byte orientation) { return orientation == 1 ? -y : orientation == 2 ? -x : orientation == 3 ? y : x; }

    public double getOffsetY(byte orientation) { return orientation == 1 ? x : orientation == 2 ? -y : orientation == 3 ? -x : y; }

    /**
     * Returns whether this candidate lies on the given side.
     */
    public boolean hasSide(int side)
    {
        return (this.side & side) != 0;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public int getSide()
    {
        return side;
    }

    public int getSides() { return getSide(); }

    public double getWeight()
    {
        return weight;
    }

    public boolean isStrong()
    {
        return strong;
    }

    /**
     * Returns whether this candidate lies on one of the given sides; a candidate for any side
     * (0) and a request for any side match everything.
     */
    public boolean matches(int sides)
    {
        return side == PortConstraint.ANY_SIDE || sides == PortConstraint.ANY_SIDE || (side & sides) != 0;
    }
}
