package layout.organic2;

import java.awt.Rectangle;

import app.layout.AbstractLayouter;
import app.layout.LayouterKeys;
import layout.orientation.OrientationStage;

/**
 * This layouter will resize a supplied graph based on the rectangular
 * bounds provided.  The optional post processor runs before the
 * graph is fitted.
 */
class BoundedLayout extends AbstractLayouter {

    private Rectangle bounds;

    public BoundedLayout(LayouterKeys keys, Rectangle bounds) {
        super(keys);
        this.bounds = bounds;
    }

    public BoundedLayout(Rectangle bounds) {
        this.bounds = bounds;
    }

    /**
     * An empty graph is refused, so doLayout is only reached for graphs with nodes.
     */
    public boolean canLayout(app.layout.LayoutGraph graph) {
        return graph.nodeCount() != 0;
    }

    public void doLayout(app.layout.LayoutGraph graph) {
        if (getPostProcessor() != null) {
            // The post-processor runs before scaling, so the scaling applies to the positions it
            // produced.
            postProcess(graph);
        }
        OrientationStage.scaleToFit(graph, bounds);
    }

}
