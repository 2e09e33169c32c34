package layout.organic2;

import app.graph.Edge;
import app.graph.Node;
import app.layout.GraphMapper;

/**
 * Provides access to the graph that is laid out and to the layout
 * information of its nodes and edges.
 */
public class GraphDataProvider extends LayouterConfig {

    public GraphDataProvider(OrganicLayouter2 layouter) {
        this.layouter = layouter;
    }

    /**
     * Retrieves the graph currently being laid out.
     */
    public GraphMapper getGraph() {
        // Null when the layouter has no graph context.
        LayoutData context = layouter.getGraphContext();
        if (context == null) {
            return null;
        }
        return (GraphMapper) context.getGraph();
    }

    /**
     * Returns the node of the current graph that belongs to the given object.
     */
    public Node getNode(Object node) {
        // A null argument throws; a missing graph yields null instead.
        if (node == null) {
            throw new NullPointerException("Node must not be null");
        }
        GraphMapper graph = getGraph();
        if (graph == null) {
            return null;
        }
        return graph.findNode(node);
    }

    /**
     * Returns the edge of the current graph that belongs to the given object.
     */
    public Edge getEdge(Object edge) {
        if (edge == null) {
            throw new NullPointerException("Edge must not be null");
        }
        GraphMapper graph = getGraph();
        if (graph == null) {
            return null;
        }
        return graph.findEdge(edge);
    }

    /**
     * Returns the layout information associated with the specified node.
     *
     * @param node The node to obtain the information from.
     * @return The layout information associated with the specified
     * node or null if this information could not be retrieved.
     */
    public NodeInfo getNodeData(Node node) {
        node = getNode(node);
        // Null when no graph is present or the node no longer belongs to a graph.
        if (node == null || node.getGraph() == null) {
            return null;
        }
        LayoutData info = layouter.getGraphContext();
        // A NullPointerException raised during the lookup, such as from a missing context, is
        // reported as null.
        try {
            return info.getNodeInfo(node);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns the layout information associated with the specified edge.
     *
     * @param edge The edge to obtain the information from.
     * @return The layout information associated with the specified
     * edge or null if this information could not be retrieved.
     */
    public EdgeInfo getEdgeData(Edge edge) {
        edge = getEdge(edge);
        if (edge == null || edge.getGraph() == null) {
            return null;
        }
        LayoutData info = layouter.getGraphContext();
        try {
            return info.getEdgeInfo(edge);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns custom information associated with the specified edge.
     * The returned object may be used to set or retrieve information regarding
     * the specified edge.
     *
     * @param edge as edge object
     */
    public LayoutGraph.LayoutUpdate applyUpdate(LayoutGraph graph, Object edge) {
        Edge e;
        // An edge of the current graph is used directly, and anything else is mapped through the
        // graph. A null argument throws in getEdge.
        if (edge instanceof Edge && ((Edge) edge).getGraph() == getGraph()) {
            e = (Edge) edge;
        } else {
            e = getEdge(edge);
        }
        return graph.getEdgeModel(e);
    }

    /**
     * Returns custom information associated with the specified node.
     * The returned object may be used to set or retrieve information regarding
     * the specified node.
     *
     * @param node as node object
     */
    public LayoutGraph.MutableNode mapNode(LayoutGraph graph, Object node) {
        Node n;
        // A node of the current graph is used directly, and anything else is mapped. Null is
        // returned when mapping finds no node.
        if (node instanceof Node && ((Node) node).getGraph() == getGraph()) {
            n = (Node) node;
        } else {
            n = getNode(node);
        }
        if (n == null) {
            return null;
        }
        return graph.getNodeModel(n);
    }
}
