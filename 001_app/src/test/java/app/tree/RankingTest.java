package app.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import org.junit.Test;

public class RankingTest {

    @Test
    public void networkSimplexRanksWithMinimumLengths() {
        Graph g = new Graph();
        Node[] n = new Node[6];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        EdgeMap length = g.createEdgeMap();
        EdgeMap cost = g.createEdgeMap();
        // chain 0-1-2-3-4, a long edge 0 -> 4 of length 6 and 5 -> 4
        for (int i = 0; i < 4; i++) {
            length.setInt(g.createEdge(n[i], n[i + 1]), 1);
        }
        Edge longEdge = g.createEdge(n[0], n[4]);
        length.setInt(longEdge, 6);
        Edge side = g.createEdge(n[5], n[4]);
        length.setInt(side, 1);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            cost.setInt(ec.edge(), 1);
        }
        cost.setInt(side, 3);

        NodeMap rank = g.createNodeMap();
        assertEquals(7, LayerPropagator.findPathsWithCost(g, rank, cost, length, null, null, false));
        assertEquals(0, rank.getInt(n[0]));
        assertEquals(6, rank.getInt(n[4]));
        // the source 5 is pulled next to its target
        assertEquals(5, rank.getInt(n[5]));
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(rank.getInt(e.target()) - rank.getInt(e.source()) >= length.getInt(e));
        }

        // a feasible ranking made tight: 0-1 is tight, 1-2 has slack 3 and 3 hangs below 0
        Graph h = new Graph();
        Node a = h.createNode();
        Node b = h.createNode();
        Node c = h.createNode();
        Node d = h.createNode();
        h.createEdge(a, b);
        h.createEdge(b, c);
        h.createEdge(d, a);
        int[] ranks = {4, 5, 9, 0};
        assertEquals(5, LayerPropagator.findPathsByArrays(h, ranks, new int[] {1, 1, 2}));
        assertArrayEquals(new int[] {2, 3, 4, 0}, ranks);
    }
}
