package layout.organic2;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;

/**
 * Sets the length of every edge whose length is still 0 or 50, taken from the
 * edge's data provider value if positive, else from the layouter's node
 * distance.
 */
class NodeSizeInitializer implements Initializer {

    private OrganicLayouter2 layouter;

    NodeSizeInitializer(OrganicLayouter2 layouter) {
        this.layouter = layouter;
    }

    public void initialize(LayoutState state, LayoutGraph layoutGraph) {
        DataProvider dpek = layoutGraph.getGraph().getDataProvider(OrganicLayouter2.DEFAULT_STYLE);
        for (EdgeCursor ec = layoutGraph.getGraph().edges(); ec.ok(); ec.next()) {
            Edge edge = ec.current();
            LayoutGraph.LayoutUpdate data = (LayoutGraph.LayoutUpdate) layoutGraph.getEdgeInfo(edge);
            // Only lengths still at 0 or 50 are replaced. Any other value is kept as already set.
            if (data.getMinLength() == 0 || data.getMinLength() == 50) {
                double length = layouter.getNodeDistance();     // distance between nodes
                if (dpek != null) {
                    int wl = dpek.getInt(edge);
                    // A missing provider, or a value that is not positive, falls back to the node
                    // distance.
                    if (wl > 0) {
                        length = wl;
                    }
                }
                data.setIdealLength(length);
            }
        }
    }
}
