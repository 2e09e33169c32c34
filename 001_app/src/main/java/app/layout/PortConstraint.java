/*
 * Pairs a side (ANY_SIDE, NORTH, SOUTH, EAST or WEST, valued 0, 1, 2, 4 and 8) with a strong flag,
 * both set only by constructors. It also reads an edge's source and target constraints from the
 * data providers registered under SOURCE_PORT_CONSTRAINT_KEY and TARGET_PORT_CONSTRAINT_KEY.
 * forSideAndStrength hands out one of ten shared instances, and equals and hashCode compare side
 * and strength only.
 */
package app.layout;

import app.graph.DataProvider;
import app.graph.Edge;

/**
 * The side of a node at which an edge end has to connect, optionally strong.
 * The predefined instances are shared.
 */
public class PortConstraint implements PortConstraintKeys {
    /** {@value} */
    public static final byte ANY_SIDE = 0;
    /** {@value} */
    public static final byte NORTH = 1;
    /** {@value} */
    public static final byte SOUTH = 2;
    /** {@value} */
    public static final byte EAST = 4;
    /** {@value} */
    public static final byte WEST = 8;

    private static final PortConstraint ANY_SIDE_WEAK = new PortConstraint(
            ANY_SIDE);
    private static final PortConstraint NORTH_WEAK = new PortConstraint(NORTH);
    private static final PortConstraint SOUTH_WEAK = new PortConstraint(SOUTH);
    private static final PortConstraint EAST_WEAK = new PortConstraint(EAST);
    private static final PortConstraint WEST_WEAK = new PortConstraint(WEST);
    private static final PortConstraint ANY_SIDE_STRONG = new PortConstraint(
            ANY_SIDE, true);
    private static final PortConstraint EAST_STRONG = new PortConstraint(EAST,
            true);
    private static final PortConstraint WEST_STRONG = new PortConstraint(WEST,
            true);
    private static final PortConstraint NORTH_STRONG = new PortConstraint(
            NORTH, true);
    private static final PortConstraint SOUTH_STRONG = new PortConstraint(
            SOUTH, true);

    private byte side;
    /**
     * False unless the two-argument constructor sets it, so the no-argument constructor yields a
     * weak ANY_SIDE constraint.
     */
    private boolean strong;

    public PortConstraint() {
        this(ANY_SIDE);
    }

    /**
     * Any byte is accepted here; only the factory methods answer a side other than the five
     * constants with null.
     */
    public PortConstraint(byte side) {
        this.side = side;
    }

    public PortConstraint(byte side, final boolean strong) {
        this(side);
        this.strong = strong;
    }

    public boolean isStrong() {
        return strong;
    }

    public byte getSide() {
        return side;
    }

    public boolean isNorth() {
        return side == NORTH;
    }

    public boolean isSouth() {
        return side == SOUTH;
    }

    public boolean isEast() {
        return side == EAST;
    }

    public boolean isWest() {
        return side == WEST;
    }

    /**
     * Returns whether the edge has a source or a target constraint.
     */
    public static boolean isConstrained(final LayoutGraph l, final Edge edg) {
        // True when either end passes hasSourceSide or hasTargetSide.
        return hasSourceSide(l, edg) || hasTargetSide(l, edg);
    }

    public boolean isAtAnySide() { return isAnySide(); }

    public boolean isNone() { return isAnySide(); }

    public boolean isAtNorth() { return isNorth(); }

    public boolean isAtSouth() { return isSouth(); }

    public boolean isAtEast() { return isEast(); }

    public boolean isAtWest() { return isWest(); }

    public static PortConstraint create(byte side) { return forSide(side); }

    public boolean isAnySide() {
        return side == ANY_SIDE;
    }

    /**
     * A missing provider, a null entry or a weak ANY_SIDE constraint all count as no constraint; a
     * strong ANY_SIDE counts as one.
     */
    public static boolean hasSourceSide(LayoutGraph layoutGraph, Edge edg) {
        final PortConstraint constraint = getSourceConstraint(layoutGraph, edg);

        if (constraint == null) {
            return false;
        }

        return constraint.side != ANY_SIDE || constraint.strong;
    }

    public static boolean hasTargetSide(LayoutGraph layoutGraph, Edge edg) {
        final PortConstraint constraint = getTargetConstraint(layoutGraph, edg);

        return constraint == null ? false : constraint.side != ANY_SIDE
                || constraint.strong;
    }

    /**
     * Returns null when no provider is registered. The entry is cast, so a provider holding other
     * object types throws ClassCastException.
     */
    public static PortConstraint getSourceConstraint(LayoutGraph layoutGraph, Edge edg) {
        DataProvider dpPrecursors = layoutGraph
                .getDataProvider(SOURCE_PORT_CONSTRAINT_KEY);

        return dpPrecursors == null ? null : (PortConstraint) dpPrecursors
                .get(edg);
    }

    public static PortConstraint getTargetConstraint(final LayoutGraph layoutGraph,
            final Edge edg) {
        DataProvider dpToPrecursors = layoutGraph
                .getDataProvider(TARGET_PORT_CONSTRAINT_KEY);

        return dpToPrecursors == null ? null : (PortConstraint) dpToPrecursors
                .get(edg);
    }

    public static PortConstraint forSide(final byte side) {
        return forSideAndStrength(side, false);
    }

    /**
     * Strong constraints are offset by 1024, so EAST weak hashes to 4 and EAST strong to 1028.
     * Every byte side stays below 1024, so equal constraints hash alike and weak and strong never
     * collide.
     */
    public int hashCode() {
        return strong ? 1024 + side : side;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof PortConstraint))
            return false;

        // Requires an exact class match, so a subclass instance never equals a PortConstraint with
        // the same side and strength.
        if (obj.getClass() != getClass())
            return false;

        final PortConstraint thatObject = (PortConstraint) obj;

        return (thatObject.strong == this.strong)
                && (thatObject.side == this.side);
    }

    /**
     * Returns the shared instance for the side and strength, or null for an unknown side.
     */
    public static PortConstraint forSideAndStrength(final byte side, final boolean strong) {
        // Example: (EAST, true) returns the shared EAST_STRONG, while a side such as 3 returns
        // null in either branch.
        if (strong) {
            switch (side) {
            case ANY_SIDE:
                return ANY_SIDE_STRONG;
            case SOUTH:
                return SOUTH_STRONG;
            case NORTH:
                return NORTH_STRONG;
            case EAST:
                return EAST_STRONG;
            case WEST:
                return WEST_STRONG;
            default:
                return null;
            }
        }
        else {
            switch (side) {
            case ANY_SIDE:
                return ANY_SIDE_WEAK;
            case SOUTH:
                return SOUTH_WEAK;
            case NORTH:
                return NORTH_WEAK;
            case EAST:
                return EAST_WEAK;
            case WEST:
                return WEST_WEAK;
            default:
                return null;
            }
        }
    }

    public String toString() {
        // ANY_SIDE has its own format ending in [-]; the four named sides print their name, with
        // [strong] appended when strong.
        if (side == ANY_SIDE) {
            if (strong)
                return "ANY_SIDE [strong] [-]";
            else
                return "ANY_SIDE [-]";
        }

        String definedSide = null;

        switch (side) {
        case WEST:
            definedSide = "WEST";
            break;
        case NORTH:
            definedSide = "NORTH";
            break;
        case EAST:
            definedSide = "EAST";
            break;
        case SOUTH:
            definedSide = "SOUTH";
            break;
        default:
            break;
        }

        if (strong) {
            definedSide = definedSide + " [strong] ";
        }

        return definedSide;
    }
}
