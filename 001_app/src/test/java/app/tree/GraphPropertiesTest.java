package app.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class GraphPropertiesTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    private static Graph complete(int count) {
        Graph g = new Graph();
        Node[] n = nodes(g, count);
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                g.createEdge(n[i], n[j]);
            }
        }
        return g;
    }

    private static Graph cube() {
        Graph g = new Graph();
        Node[] n = nodes(g, 8);
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) == 0) {
                    g.createEdge(n[i], n[i | bit]);
                }
            }
        }
        return g;
    }

    @Test
    public void planarityBipartitenessAndChecks() {
        PlanarityTester tester = new PlanarityTester();
        Graph k5 = complete(5);
        Graph k33 = new Graph();
        Node[] n = nodes(k33, 6);
        for (int i = 0; i < 3; i++) {
            for (int j = 3; j < 6; j++) {
                k33.createEdge(n[i], n[j]);
            }
        }
        Graph cube = cube();
        assertFalse(tester.testPlanarity(k5));
        assertFalse(tester.testPlanarity(k33));
        assertTrue(tester.testPlanarity(cube));
        assertTrue(tester.testPlanarity(complete(4)));
        assertTrue(GraphProperties.isPlanar(complete(4)));
        assertFalse(GraphProperties.isPlanar(k5));
        // the test leaves the graph as it was
        assertTrue(k33.edgeCount() == 9 && k33.nodeCount() == 6);

        assertTrue(Bipartite.isBipartite(k33));
        assertTrue(Bipartite.isBipartite(cube));
        assertFalse(Bipartite.isBipartite(k5));

        assertTrue(GraphProperties.isBiconnected(cube));
        assertTrue(GraphProperties.isConnected(cube));
        assertTrue(GraphProperties.isComplete(k5));
        assertFalse(GraphProperties.isComplete(cube));
        assertTrue(GraphProperties.isEulerian(k5));
        assertFalse(GraphProperties.isEulerian(cube));
        assertTrue(GraphProperties.isHamiltonian(cube));
        assertTrue(GraphProperties.isAcyclic(cube));
        assertTrue(GraphProperties.isLoopFree(cube));
        Node extra = cube.createNode();
        cube.createEdge(cube.firstNode(), extra);
        assertFalse(GraphProperties.isBiconnected(cube));
        assertTrue(GraphProperties.isCutNode(cube, 0));
        assertFalse(GraphProperties.isCutNode(cube, 1));
        assertFalse(GraphProperties.isHamiltonian(cube));
        cube.createEdge(extra, extra);
        assertFalse(GraphProperties.isLoopFree(cube));
    }

    @Test
    public void triconnectivity() {
        assertTrue(GraphProperties.isTriconnected(complete(5)));
        assertTrue(GraphProperties.isTriconnected(cube()));
        Graph ring = new Graph();
        Node[] n = nodes(ring, 4);
        for (int i = 0; i < 4; i++) {
            ring.createEdge(n[i], n[(i + 1) % 4]);
        }
        assertFalse(GraphProperties.isTriconnected(ring));
    }

    @Test(timeout = 2000)
    public void disconnectedGraphIsNotHamiltonian() {
        // a 7x7 grid and an isolated node
        Graph g = new Graph();
        Node[] n = nodes(g, 50);
        for (int i = 0; i < 49; i++) {
            if (i % 7 < 6) {
                g.createEdge(n[i], n[i + 1]);
            }
            if (i < 42) {
                g.createEdge(n[i], n[i + 7]);
            }
        }
        assertFalse(GraphProperties.isHamiltonian(g));
    }
}
