package layout.organic2;

/**
 * The NodeUpdater class will translate Position structures into
 * changes, updates or perturbations to the MutableNodes in this layout.
 */
interface NodeUpdater {

    /**
     * Turns a computed position into a change on the node. How the change is applied is up to the
     * implementation.
     */
    void apply(LayoutGraph.MutableNode node, LayoutState info, MutablePoint3D position);

    default void applyDisplacement(LayoutGraph.MutableNode node, LayoutState info, MutablePoint3D position) { apply(node, info, position); }

}
