package layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.layout.DirectedGraph;

public class EngineLayouterTest {

    /** Two 4-cycles joined by one edge, all nodes stacked at the origin. */
    private static DirectedGraph graph(Node[] v) {
        DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 30);
        }
        for (int i = 0; i < 4; i++) {
            g.createEdge(v[i], v[(i + 1) % 4]);
            g.createEdge(v[4 + i], v[4 + (i + 1) % 4]);
        }
        g.createEdge(v[0], v[4]);
        return g;
    }

    private static double dist(DirectedGraph g, Node a, Node b) {
        return Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
    }

    @Test
    public void stackedNodesAreSpreadWithNeighboursCloserThanOthers() {
        Node[] v = new Node[8];
        DirectedGraph g = graph(v);
        new EngineLayouter().doLayout(g);
        double edges = 0, others = 0;
        int m = 0, k = 0;
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                assertTrue(dist(g, v[i], v[j]) > 1);
                if (v[i].getEdgeTo(v[j]) != null || v[j].getEdgeTo(v[i]) != null) {
                    edges += dist(g, v[i], v[j]);
                    m++;
                } else {
                    others += dist(g, v[i], v[j]);
                    k++;
                }
            }
        }
        assertTrue(edges / m < others / k);
    }

    @Test(timeout = 20000)
    public void aPausedBackgroundLayoutTakesEditsAndStops() throws InterruptedException {
        Node[] v = new Node[8];
        DirectedGraph g = graph(v);
        EngineLayouter engine = new EngineLayouter();
        engine.pauseEngine();
        Thread thread = engine.layoutInBackground(g);
        while (!engine.hasEngineGraph()) {
            Thread.sleep(1);
        }
        assertNotNull(engine.getNodeLocation(v[1]));
        engine.setNodeLocation(v[0], 500, 300);
        engine.stopEngine();
        thread.join();
        assertFalse(engine.isRunning());
        assertEquals(500, g.getCenterX(v[0]), 0);
        assertEquals(300, g.getCenterY(v[0]), 0);
    }
}
