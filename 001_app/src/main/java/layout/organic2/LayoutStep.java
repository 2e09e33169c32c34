package layout.organic2;

/**
 * This interface is made so that in complicated interactions of
 * operations a system can define the calculators as basic building
 * blocks
 *
 */
public interface LayoutStep {

    /**
     * Shared tolerance for implementations of this interface.
     */
    static final double EPSILON = 0.001;

    public Position evaluate(NodeInfo info, LayoutState state, MutablePoint3D pt);

    default Position apply(NodeInfo info, LayoutState state, MutablePoint3D pt) { return evaluate(info, state, pt); }

    default Position computeStep(NodeInfo info, LayoutState state, MutablePoint3D pt) { return evaluate(info, state, pt); }

}
