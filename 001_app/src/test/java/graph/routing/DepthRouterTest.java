package graph.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Graph;
import app.graph.Node;
import layout.planar.KeyedCursor;
import org.junit.Test;

public class DepthRouterTest {

    private static Graph complete(int count) {
        Graph g = new Graph();
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = g.createNode();
            for (int j = 0; j < i; j++) {
                g.createEdge(n[j], n[i]);
            }
        }
        return g;
    }

    private static Graph k33() {
        Graph g = new Graph();
        Node[] n = new Node[6];
        for (int i = 0; i < 6; i++) {
            n[i] = g.createNode();
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 3; j < 6; j++) {
                g.createEdge(n[i], n[j]);
            }
        }
        return g;
    }

    /** A grid of 3 x 4 nodes with one edge doubled. */
    private static Graph grid() {
        Graph g = new Graph();
        Node[][] n = new Node[3][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                n[i][j] = g.createNode();
                if (i > 0) {
                    g.createEdge(n[i - 1][j], n[i][j]);
                }
                if (j > 0) {
                    g.createEdge(n[i][j], n[i][j - 1]);
                }
            }
        }
        g.createEdge(n[1][2], n[1][1]);
        return g;
    }

    /** A maximal planar graph on 8 nodes, plus a copy of its first edge. */
    private static Graph triangulation() {
        int[] ends = {5, 7, 7, 1, 7, 0, 2, 6, 1, 6, 6, 3, 4, 2, 0, 2, 3, 0, 4, 5, 3, 2, 4, 1, 6, 0,
            5, 1, 2, 1, 4, 0, 5, 0, 1, 0, 5, 7};
        Graph g = new Graph();
        Node[] n = new Node[8];
        for (int i = 0; i < 8; i++) {
            n[i] = g.createNode();
        }
        for (int i = 0; i < ends.length; i += 2) {
            g.createEdge(n[ends[i]], n[ends[i + 1]]);
        }
        return g;
    }

    /** Returns the number of faces that the planar graph reports less the number of its edges. */
    private static int facesLessEdges(Graph g, layout.planar.Graph planar) {
        planar.updateFaces();
        int faces = 0;
        for (KeyedCursor c = planar.faces(); c.ok(); c.next()) {
            faces++;
        }
        return faces - g.edgeCount() / 2;
    }

    @Test
    public void acceptTestsPlanarityAndEmbedsPlanarGraphs() {
        assertFalse(new DepthRouter().accept(new layout.planar.Graph(complete(5))));
        assertFalse(new DepthRouter().accept(new layout.planar.Graph(k33())));

        // every edge gets a mirror, and the faces fulfil Euler's formula f - m = 2 - n
        Graph g = triangulation();
        layout.planar.Graph planar = new layout.planar.Graph(g);
        assertTrue(new DepthRouter().accept(planar));
        assertEquals(2 * 19, g.edgeCount());
        assertEquals(2 - 8, facesLessEdges(g, planar));
        planar.unlinkAll();
        assertEquals(19, g.edgeCount());

        g = grid();
        planar = new layout.planar.Graph(g);
        assertTrue(new DepthRouter().accept(planar));
        assertEquals(2 - 12, facesLessEdges(g, planar));
    }

    @Test
    public void processHidesEdgesUntilTheGraphIsPlanar() {
        Graph k5 = complete(5);
        new DepthRouter().process(k5);
        assertEquals(9, k5.edgeCount());
        assertTrue(new DepthRouter().accept(k5));

        Graph k6 = complete(6);
        new DepthRouter().process(k6);
        assertEquals(3 * 6 - 6, k6.edgeCount());

        Graph g = grid();
        new DepthRouter().process(g);
        assertEquals(18, g.edgeCount());
    }
}
