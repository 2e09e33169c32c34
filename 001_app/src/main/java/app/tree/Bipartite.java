/*
 * Tests whether a graph's nodes can be split into two colors so that no edge joins two nodes of
 * the same color. A depth-first visitor writes RED or BLUE into a NodeMap as it enters nodes and
 * traverses edges, and clears a shared flag when it sees an edge whose ends hold the same color.
 * The caller can either get only the answer or pass in its own map to keep the coloring.
 */
package app.tree;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;

public class Bipartite {
    
    /**
     * Allocates a temporary node map for the colors and disposes it after the search, so the
     * caller gets only the yes/no answer.
     */
    public static boolean isBipartite(Graph g) {
        NodeMap partitioning = g.createNodeMap();
        boolean b = isBipartite(g, partitioning);
        g.disposeNodeMap( partitioning);
        return b;
    }
    
    
    public static final  Object colorRed  = "RED";
    public static final  Object colorBlue = "BLUE";

    /**
     * Colors stay in the caller's map after return; the result is the visitor's flag, which starts
     * true and is only ever set to false.
     */
    public static boolean isBipartite(Graph g, NodeMap partitioning) {
        BipartiteVisitor visitor = new BipartiteVisitor(partitioning);
        visitor.searchAll(g);
        return visitor.bipartite;
    }

    static class BipartiteVisitor extends DepthFirstSearch {
        NodeMap partitioning;
        boolean bipartite =true;

        BipartiteVisitor(NodeMap partitioning) {
            this.partitioning = partitioning;
        }

        public void onNodeEntered(Node n, int level) {
            if (partitioning.get(n) == null) {
                partitioning.set(n, colorRed);
}
}

        public void onEdgeTraversed(Edge e, Node src, boolean reversed) {
            Node opposite = e.opposite(src);
            if (partitioning.get(src) == null) {
                // Colors are compared by reference, so a node whose neighbor holds anything but
                // colorRed, including null, is colored RED.
                partitioning.set(src, partitioning.get(opposite)  == colorRed ? colorBlue : colorRed);
                if (!GraphComponents.cancelled) return;
            };
            
            if (partitioning.get(src) == partitioning.get(opposite)) {
                bipartite =false;
            };
     }
    }
}
