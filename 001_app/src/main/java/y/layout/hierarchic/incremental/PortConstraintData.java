package y.layout.hierarchic.incremental;

/**
 * The layout settings of an edge, see {@link EdgeInfo#getPortConstraint}: whether it is routed
 * orthogonally, the least lengths of its first and last segments, the distances it keeps to other
 * edges and, for a same layer edge, the room it takes beside its ports. The defaults are the values
 * the stages use for an edge without settings.
 */
public class PortConstraintData {

    private boolean orthogonal = false;
    private double sourceLength = 15.0;
    private double targetLength = 15.0;

    /**
     * Returns whether the segments between two layers run vertically with one horizontal jog.
     */
    public boolean isOrthogonal() {
        return orthogonal;
    }

    public void setOrthogonal(boolean orthogonal) {
        this.orthogonal = orthogonal;
    }

    /**
     * Returns the least length of the first segment, below the source.
     */
    public double getSourceLength() {
        return sourceLength;
    }

    public void setSourceLength(double length) {
        this.sourceLength = length;
    }

    /**
     * Returns the least length of the last segment, above the target.
     */
    public double getTargetLength() {
        return targetLength;
    }

    public void setTargetLength(double length) {
        this.targetLength = length;
    }

    /**
     * Returns the distance between the segments of two self loops.
     */
    public double getSideLength() {
        return 10.0;
    }

    /**
     * Returns the least distance to neighbouring edges beyond the stages' own.
     */
    public double getSpacing() {
        return 0.0;
    }

    /**
     * Returns the distance to a neighbour in the edge's direction.
     */
    public double getForwardDistance() {
        return 0.0;
    }

    /**
     * Returns the distance to a neighbour against the edge's direction.
     */
    public double getBackwardDistance() {
        return 0.0;
    }

    public double getLeftExtent() {
        return 15.0;
    }

    public double getRightExtent() {
        return 10.0;
    }

    /**
     * Returns the least distance of a same layer edge from its layer.
     */
    public double getOffset() {
        return 10.0;
    }

    public double getPreferredDistance() {
        return 0.0;
    }
}
