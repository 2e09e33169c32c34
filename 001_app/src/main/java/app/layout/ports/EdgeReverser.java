/*
 * Makes edges point from lower to higher layer numbers by reversing those that run the other way,
 * and lets a caller flip the same edges back from the list it returns.
 */
package app.layout.ports;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.NodeMap;

public class EdgeReverser {
    /**
     * Both aliases reverse edges too, not only collect them.
     */
    public static EdgeList collectEdges(Graph graph, NodeMap layerMap) { return reverseUpwardEdges(graph, layerMap); }

    public static EdgeList collect(Graph graph, NodeMap layerMap) { return reverseUpwardEdges(graph, layerMap); }

    public static EdgeList reverseUpwardEdges(Graph graph, NodeMap layerMap) {
        boolean stopRequested = Config.stopRequested;
        EdgeList reversed = new EdgeList();
        EdgeCursor ec = graph.getEdgeCursor();
        while (ec.hasCurrent()) {
            Edge e = ec.current();
            // Only a strictly higher source layer counts, so edges within one layer keep their
            // direction.
            if (layerMap.getInt(e.getSource()) > layerMap.getInt(e.getTarget())) {
                graph.reverseEdge(e);
                reversed.addEdge(e);
            }
            ec.advance();
            if (stopRequested) {
                break;
            }
        }
        return reversed;
    }

    /**
     * Reverses each listed edge once more, restoring directions only for a list returned by
     * reverseUpwardEdges on the same graph.
     */
    public void restoreReversedEdges(Graph graph, EdgeList reversed) {
        boolean stopRequested = Config.stopRequested;
        EdgeCursor ec = reversed.cursor();
        while (ec.hasCurrent()) {
            Edge e = ec.current();
            graph.reverseEdge(e);
            ec.advance();
            if (stopRequested) {
                break;
            }
        }
    }
}
