package app.tree;

import app.graph.Graph;
import app.graph.NodeCursor;

/**
 * Interface that provides a cursor over nodes of a graph.
 */
public interface EdgeProvider {
    /**
     * Returns a cursor over nodes of the given graph.
     *
     * @param graph the graph.
     * @return a cursor on suitable nodes.
     */
    NodeCursor nodeEdges(Graph graph);
}
