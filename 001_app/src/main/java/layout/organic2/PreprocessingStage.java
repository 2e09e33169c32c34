package layout.organic2;

import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.Graph;
import app.layout.grouping.LayoutContext;

/**
 * Adds additional configuration and preparation steps to the layouter.
 */
class PreprocessingStage extends ComponentLayoutBase {
    /**
     * Turns incremental mode off again after the constructor enabled it, and appends the adjuster
     * after any earlier initializers.
     */
    public void addComponents(OrganicLayouter2 layouter) {
        super.addComponents(layouter);
        layouter.setIncremental(false);
        layouter.addInitializer(new ConnectivityAdjuster());
    }

    /**
     * Fixes the root nodes that have children and assigns the nodes
     * outside the root component to the group of their component.
     */
    static class ConnectivityAdjuster implements Initializer {
        public void initialize(LayoutState state, LayoutGraph graph) {
            Graph g = graph.getGraph();
            // Does nothing for graphs that LayoutContext reports as trivial.
            if (LayoutContext.isTrivial(g)) {
                return;
            }
            LayoutContext finder = new LayoutContext(g);
            try {
                for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
                    Node n = nc.node();
                    LayoutGraph.MutableNode node = graph.getMutableNode(n);
                    // Only roots with at least one child are fixed.
                    if (finder.isRoot(n) && finder.childrenOf(n).size() > 0) {
                        node.setFixed(true);
                    }
                    if (finder.componentOf(n) != finder.rootComponent()) {
                        node.setGroup(graph.getComponentAt(finder.componentOf(n)));
                    }
                }
            } finally {
                // The finder is released even if the loop throws.
                finder.release();
            }
        }
    }
}
