package y.layout.hierarchic.incremental;

/**
 * The layout settings of an edge, see {@link EdgeInfo#getPortConstraint}: the least lengths of
 * its first and last segments, the distances it keeps to other edges and, for a same layer edge,
 * the room it takes beside its ports.
 */
public interface PortConstraintData {

    double getSourceLength();

    double getTargetLength();

    /**
     * Returns the distance between the segments of two self loops.
     */
    double getSideLength();

    /**
     * Returns the least distance to neighbouring edges.
     */
    double getSpacing();

    /**
     * Returns the distance to a neighbour in the edge's direction.
     */
    double getForwardDistance();

    /**
     * Returns the distance to a neighbour against the edge's direction.
     */
    double getBackwardDistance();

    double getLeftExtent();

    double getRightExtent();

    /**
     * Returns the least distance of a same layer edge from its layer.
     */
    double getOffset();

    double getPreferredDistance();
}
