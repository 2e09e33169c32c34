package layout.orthogonal.mixed;

/**
 * Layout Options for Orthogonal Layouters.
 */
public interface LayoutConstants {

    /** auxiliary constants for layout style property * */

    public static final short ROUTE_ORTHOGONAL = 0;

    public static final short ROUTE_DIRECT = 1;

    public static final short ROUTE_SPLINE = 2;

    public static final short ROUTE_MIXED = 3;

    /**
     * Listed with the routing constants but numbered after them.
     */
    public static final short PORT_CENTER = 4;

    // Alignment style for edges
    public static final short ALIGN_START = 0;

    public static final short ALIGN_CENTER = 1;

    // Label placement mode
    public static final short LABEL_LEFT = 0;

    public static final short LABEL_CENTER = 1;

    public static final short LABEL_RIGHT = 2;

    // Style of bends on edge corners
    public static final short BEND_NONE = 0;

    public static final short BEND_SINGLE = 1;

    // Grid modes
    public static final short GRID_OFF = 0;

    public static final short GRID_ON = 1;

    public static final short GRID_SNAP = 2;

    public static final short GRID_FORCED = 3;
}
