package layout.orthogonal.mixed;

/**
 * This class represents the properties that influence an edge routing.
 */
public class EdgeSpec {
    // to get node groups
    public static final Object SOURCE_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.SOURCE_GROUP_KEY";

    public static final Object TARGET_GROUP_KEY = "yext.layout.orthogonal.mixed.Group.TARGET_GROUP_KEY";

    static public final boolean REVERSED = true;

    static public final boolean NOT_REVERSED = false;

    /**
     * SIDE_* and DIRECTION_* constants share values. For example SIDE_TARGET and DIRECTION_DOWN
     * are both 2, so the constants are not told apart by value.
     */
    static public final short SIDE_NONE = 0;

    static public final short SIDE_SOURCE = 1;

    static public final short DIRECTION_UP = 1;

    static public final short SIDE_TARGET = 2;

    static public final short DIRECTION_DOWN = 2;

    static public final short DIRECTION_NONE = 0;

    static public final short SOURCE_DIRECTION_FORWARD = 1;

    static public final short TARGET_DIRECTION_FORWARD = 1;

    // side at which the edge source is attached
    private short sourceSide;

    // side at which the edge target is attached
    private short targetSide;

    // direction at the source port
    private short sourceDirection;

    // whether the direction of the edge is inverted
    private boolean reversed;

    // direction at the target port
    private short targetDirection;

    /**
     * Creates a new EdgeSpec
     */
    public EdgeSpec(short sourceSide, short targetSide, short sourceDirection,
            boolean reversed, short targetDirection) {
        this.sourceSide = sourceSide;
        this.targetSide = targetSide;
        this.sourceDirection = sourceDirection;
        this.reversed = reversed;
        this.targetDirection = targetDirection;
    }

    /**
     * Returns the sourceSide.
     * 
     * @return short
     */
    public short getSourceSide() {
        return sourceSide;
    }

    /**
     * Returns the targetSide.
     * 
     * @return short
     */
    public short getTargetSide() {
        return targetSide;
    }

    /**
     * Returns the sourceDirection.
     * 
     * @return short
     */
    public short getSourceDirection() {
        return sourceDirection;
    }

    /**
     * Returns the reversed.
     * 
     * @return boolean
     */
    public boolean isReversed() {
        return reversed;
    }

    /**
     * Returns the targetDirection.
     * 
     * @return short
     */
    public short getTargetDirection() {
        return targetDirection;
    }

    /**
     * Returns whether the target side is {@link #SIDE_TARGET}.
     * 
     * @return boolean
     */
    public boolean hasTargetSide() {
        return targetSide == SIDE_TARGET;
    }

    /**
     * Returns whether the source side is {@link #SIDE_SOURCE}.
     * 
     * @return boolean
     */
    public boolean isSourceSide() {
        return sourceSide == SIDE_SOURCE;
    }

    /**
     * Returns whether the source direction is {@link #DIRECTION_DOWN}.
     * 
     * @return boolean
     */
    public boolean isSourceDown() {
        return sourceDirection == DIRECTION_DOWN;
    }

}
