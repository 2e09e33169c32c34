package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class SpanningTreesTest {

    @Test
    public void minimumSpanningTreeAndItsCost() {
        Graph g = new Graph();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        EdgeMap w = g.createEdgeMap();
        int[][] edges = {{0, 1, 4}, {1, 2, 1}, {0, 2, 3}, {2, 3, 5}, {3, 1, 2}, {3, 4, 7}, {4, 0, 6}, {2, 2, 0}};
        Edge[] e = new Edge[edges.length];
        for (int i = 0; i < edges.length; i++) {
            e[i] = g.createEdge(n[edges[i][0]], n[edges[i][1]]);
            w.setDouble(e[i], edges[i][2]);
        }
        EdgeList tree = SpanningTrees.minimumSpanningTree(g, w);
        assertEquals(4, tree.size());
        // 1 + 2 + 3 + 6: the self-loop and the edges closing cycles stay out
        assertEquals(12.0, SpanningTrees.sumEdgeWeights(tree, w), 0.0);
        assertTrue(tree.contains(e[6]));
        assertFalse(tree.contains(e[7]));
        // growing one tree node by node gives the same cost
        EdgeList grown = SpanningTrees.dijkstraShortestPathTree(g, w);
        assertEquals(4, grown.size());
        assertEquals(12.0, SpanningTrees.sumEdgeWeights(grown, w), 0.0);

        // two components: a forest of n - 2 edges
        Node lone = g.createNode();
        Node other = g.createNode();
        g.createEdge(lone, other);
        g.createEdge(other, lone);
        assertEquals(5, SpanningTrees.spanningForestEdges(g).size());
        assertEquals(5, SpanningTrees.dijkstraShortestPathTree(g, w).size());
    }
}
