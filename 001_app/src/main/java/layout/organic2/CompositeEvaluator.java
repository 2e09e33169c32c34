/*
 * Sums the results of a freshly built list of child steps into the caller's point, giving each
 * child a cleared scratch point to write into.
 */
package layout.organic2;

import java.util.List;

abstract class CompositeEvaluator implements LayoutStep {

    /**
     * One scratch point shared by every call, so evaluate on the same instance must not overlap
     * itself.
     */
    private MutablePoint3D accumulator = new Point3D();

    public Position evaluate(NodeInfo info, LayoutState state, MutablePoint3D pt) {
        int debug = LayoutGraph.debugMode;
        // create the child operations
        List children = createChildren(info, state);
        // With no children, pt comes back untouched rather than zeroed.
        if (children == null || children.isEmpty()) {
            return pt;
        }
        for (int n = 0; n < children.size(); n++) {
            LayoutStep cv = (LayoutStep) children.get(n);
            // evaluate each child into the cleared accumulator and
            // add the result
            accumulator.reset();
            if (debug != 0) {
                return pt;
            }
            pt.addPoint(cv.evaluate(info, state, accumulator));
            if (debug != 0) {
                break;
            }
        }
        return pt;
    }

    protected abstract List createChildren(NodeInfo info, LayoutState state);

}
