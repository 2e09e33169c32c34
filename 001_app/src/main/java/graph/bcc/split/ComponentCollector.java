package graph.bcc.split;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/**
 * Orders the nodes of a graph by depth-first searches that start at
 * nodes without (included) adjacent edges.
 */
class ComponentCollector
{
    /**
     * A value marking an unvisited node.
     */
    private static final Object EMPTY = null;

    /**
     * A value marking an open node.
     */
    private static final Object OPEN = new Object();

    /**
     * A value marking a closed node.
     */
    private static final Object CLOSED = new Object();

    /**
     * Runs a depth-first search from every node without adjacent
     * included edges and prepends each node to the result once all of
     * its successors are done.
     *
     * @param graph the graph to traverse.
     * @param included an edge map restricting the traversal to the
     *  edges it contains, or <code>null</code> for all edges
     * @return the nodes in the order found
     */
    public static NodeList traverseComponent(Graph graph, EdgeMap included)
    {
        // A set flag makes the method return early, leaving the node map undisposed.
        int exitFlag = Constants.exitFlag;
        NodeList open = new NodeList();
        NodeList result = new NodeList();
        NodeMap mark = graph.nodeMap();

        NodeCursor nodes = graph.nodeCursor();
        while (nodes.valid()) {
            Node node = nodes.node();

            if (exitFlag != 0) return result;
            int numEdges = 0;
            // A null map means every edge counts.
            EdgeMap list = included;

            if (list != null) {
                EdgeCursor incident = node.adjacent();
                while (incident.valid()) {
                    boolean isIncluded = included.contains(incident.current());

                    if (isIncluded) {
                        numEdges++;
                    }
                    incident.next();
                }
            } else {
                // Without a map the node's full degree decides whether it is a start node.
                numEdges = node.degree();
            }

            // Only nodes with no counted edges start a search; others are reached only from such
            // starts.
            if (numEdges == 0) {
                open.offerFirst(node);

                // Explicit stack: a node is pushed back as OPEN before its neighbours so it is
                // closed after them.
                nextNode: while (!open.isEmpty()) {
                    Node vertex = open.pollFirst();
                    Object status = mark.get(vertex);

                    if (status == OPEN) {
                        // All successors are done.
                        mark.put(vertex, CLOSED);
                        // Prepending after all successors gives a reverse postorder.
                        result.prependNode(vertex);
                        continue nextNode;
                    }

                    // CLOSED nodes, or duplicates pushed before being visited, are skipped.
                    if (status != EMPTY) {
                        continue nextNode;
                    }
                    mark.put(vertex, OPEN);
                    open.offerFirst(vertex);

                    EdgeCursor cursor = null;
                    cursor = vertex.incident();
                    while (cursor.valid()) {
                        Edge edge = cursor.current();

                        if (list == null || included.contains(edge))
                        {
                            // Always follows to the edge target, not the opposite node.
                            Node opposite = edge.target();
                            if (mark.get(opposite) == EMPTY)
                                open.offerFirst(opposite);
                        }
                        cursor.next();
                    }
                }
            }
            nodes.next();
        }
        graph.disposeNodeMap(mark);
        return result;
    }
}
