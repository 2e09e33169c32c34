package app.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import org.junit.Test;

public class ShortestPathsTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    private static double weight(EdgeList path, EdgeMap costs) {
        double sum = 0;
        for (Cursor c = path.cursor(); c.ok(); c.next()) {
            sum += costs.getDouble(c.current());
        }
        return sum;
    }

    @Test
    public void singleSourceAllPairsAndKShortestPaths() {
        Graph g = new Graph();
        Node[] n = nodes(g, 4);
        // a->b 4, a->c 2, c->b -3, b->d 1
        g.createEdge(n[0], n[1]);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[2], n[1]);
        g.createEdge(n[1], n[3]);
        double[] costs = {4, 2, -3, 1};
        double[] dist = new double[4];
        assertTrue(ShortestPathAlgorithms.computeDistancesBellmanFord(g, n[0], true, costs, dist));
        assertArrayEquals(new double[] {0, -1, 2, 0}, dist, 0.0);
        // with the negative cost raised to 1 Dijkstra applies
        costs[2] = 1;
        ShortestPathAlgorithms.computeDistancesDijkstra(g, n[0], true, costs, dist);
        assertArrayEquals(new double[] {0, 3, 2, 4}, dist, 0.0);
        // the path runs from the first node to the second
        EdgeList route = ShortestPathAlgorithms.shortestPath(g, n[0], n[3], true, costs);
        assertEquals(3, route.size());
        assertSame(n[0], route.first().source());
        assertSame(n[3], route.last().target());
        ShortestPathAlgorithms.computeDistances(g, n[0], true, dist);
        assertArrayEquals(new double[] {0, 1, 1, 2}, dist, 0.0);

        costs[2] = -3;
        double[][] all = new double[4][4];
        assertTrue(ShortestPathAlgorithms.computeAllPairsDistances(g, true, costs, all));
        assertArrayEquals(new double[] {0, -1, 2, 0}, all[0], 0.0);
        assertArrayEquals(new double[] {Double.POSITIVE_INFINITY, -3, 0, -2}, all[2], 0.0);
        // the extra source node of the reweighting is gone again
        assertEquals(4, g.nodeCount());
        assertEquals(4, g.edgeCount());

        // s=0, t=3: paths s a t = 2, s a b t = 3.5, s b t = 4, s t = 5
        Graph h = new Graph();
        Node[] m = nodes(h, 4);
        EdgeMap w = h.createEdgeMap();
        w.setDouble(h.createEdge(m[0], m[1]), 1);
        w.setDouble(h.createEdge(m[1], m[3]), 1);
        w.setDouble(h.createEdge(m[0], m[2]), 2);
        w.setDouble(h.createEdge(m[2], m[3]), 2);
        w.setDouble(h.createEdge(m[0], m[3]), 5);
        w.setDouble(h.createEdge(m[1], m[2]), 0.5);
        LinkedItemList paths = ShortestPathAlgorithms.computePaths(h, w, m[0], m[3], 10);
        assertEquals(4, paths.size());
        double[] lengths = new double[4];
        for (int i = 0; i < 4; i++) {
            EdgeList path = (EdgeList) paths.get(i);
            lengths[i] = weight(path, w);
            assertSame(m[0], path.first().source());
            assertSame(m[3], path.last().target());
        }
        assertArrayEquals(new double[] {2, 3.5, 4, 5}, lengths, 0.0);
        assertEquals(2, ShortestPathAlgorithms.computePaths(h, w, m[0], m[3], 2).size());
    }

    @Test
    public void negativeCycleIsReportedAndUnreachableNodesStayInfinite() {
        Graph g = new Graph();
        Node[] n = nodes(g, 4);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[1]);
        double[] costs = {1, -2, 1};
        double[] dist = new double[4];
        assertFalse(ShortestPathAlgorithms.computeDistancesBellmanFord(g, n[0], true, costs, dist));
        assertFalse(ShortestPathAlgorithms.computeAllPairsDistances(g, true, costs, new double[4][4]));
        assertEquals(4, g.nodeCount());

        costs[1] = 2;
        assertTrue(ShortestPathAlgorithms.computeDistancesBellmanFord(g, n[0], true, costs, dist));
        assertEquals(Double.POSITIVE_INFINITY, dist[3], 0.0);
        assertTrue(ShortestPathAlgorithms.shortestPath(g, n[0], n[3], true, costs).isEmpty());
        // undirected, the edge 1-2 can be used against its direction
        ShortestPathAlgorithms.computeDistances(g, n[2], false, dist);
        assertEquals(2, dist[0], 0.0);
        ShortestPathAlgorithms.computeDistances(g, n[2], true, dist);
        assertEquals(Double.POSITIVE_INFINITY, dist[0], 0.0);
    }

    @Test
    public void kShortestPathsComeInWeightOrder() {
        // five parallel edges; then 0->1 weighs 4 or 5, 1->2 weighs 2, 8 or 5, 2->3 weighs 1 or 8
        int[][][] edges = {{{0, 3, 5}, {0, 3, 4}, {0, 3, 3}, {0, 3, 2}, {0, 3, 1}},
            {{1, 2, 2}, {0, 1, 4}, {1, 2, 8}, {2, 3, 1}, {0, 1, 5}, {1, 2, 5}, {2, 3, 8}}};
        double[][] expected = {{1, 2, 3, 4, 5}, {7, 8, 10, 11, 13, 14, 14, 15, 17, 18, 20, 21}};
        for (int k = 0; k < edges.length; k++) {
            Graph g = new Graph();
            Node[] n = nodes(g, 4);
            EdgeMap w = g.createEdgeMap();
            for (int i = 0; i < edges[k].length; i++) {
                w.setDouble(g.createEdge(n[edges[k][i][0]], n[edges[k][i][1]]), edges[k][i][2]);
            }
            LinkedItemList paths = ShortestPathAlgorithms.computePaths(g, w, n[0], n[3], 20);
            double[] lengths = new double[paths.size()];
            for (int i = 0; i < lengths.length; i++) {
                lengths[i] = weight((EdgeList) paths.get(i), w);
            }
            assertArrayEquals(expected[k], lengths, 0.0);
        }
    }
}
