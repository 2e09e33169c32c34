package layout.organic2;

import app.graph.Edge;
import app.graph.Node;

/**
 * A LayouterConfig implementation that uses the underlying application
 * graph objects as custom data objects.
 */
public class GraphElementResolver extends LayouterConfig {

    /**
     * The data object must be a Node, or the cast throws ClassCastException.
     */
    public LayoutGraph.MutableNode mapNode(LayoutGraph graph, Object data) {
        return graph.getMutableNode((Node) data);
    }

    /**
     * The data object must be an Edge, or the cast throws ClassCastException.
     */
    public LayoutGraph.LayoutUpdate applyUpdate(LayoutGraph graph, Object data) {
        return graph.getLayoutUpdate((Edge) data);
    }
}
