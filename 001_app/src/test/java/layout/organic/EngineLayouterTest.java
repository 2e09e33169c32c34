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
        g.setSizeXY(v[1], 40, 20);
        EngineLayouter engine = new EngineLayouter();
        engine.pauseEngine();
        Thread thread = engine.layoutInBackground(g);
        while (!engine.hasEngineGraph()) {
            Thread.sleep(1);
        }
        assertNotNull(engine.getNodeLocation(v[1]));
        assertEquals(40, engine.getNodeWidth(v[1]), 0);
        assertEquals(20, engine.getNodeHeight(v[1]), 0);
        engine.setNodeLocation(v[0], 500, 300);
        engine.stopEngine();
        thread.join();
        assertFalse(engine.isRunning());
        assertEquals(500, g.getCenterX(v[0]), 0);
        assertEquals(300, g.getCenterY(v[0]), 0);
    }

    @Test(timeout = 5000)
    public void aFullyDampedRunEndsOnItsOwnWithTheNodesInPlace() {
        Node[] v = new Node[8];
        DirectedGraph g = graph(v);
        for (int i = 0; i < v.length; i++) {
            g.setCenter(v[i], 40 * i, 0);
        }
        EngineLayouter engine = new EngineLayouter();
        engine.setDamping(1);
        engine.doLayout(g);
        for (int i = 0; i < v.length; i++) {
            assertEquals(40 * i, g.getCenterX(v[i]), 0);
        }
    }

    @Test
    public void aRectangularRestrictionKeepsTheNodeBoxesInside() {
        Node[] v = new Node[8];
        DirectedGraph g = graph(v);
        for (int i = 0; i < v.length; i++) {
            g.setSizeXY(v[i], 20 + 10 * (i % 3), 30 - 5 * (i % 2));
            g.setCenter(v[i], 40 * i, 17 * i);
        }
        EngineLayouter engine = new EngineLayouter();
        engine.setRestriction(OutputRestriction.rectangle(0, 0, 120, 90));
        engine.doLayout(g);
        for (int i = 0; i < v.length; i++) {
            assertTrue(g.getX(v[i]) >= -1e-9 && g.getX(v[i]) + g.getWidth(v[i]) <= 120 + 1e-9);
            assertTrue(g.getY(v[i]) >= -1e-9 && g.getY(v[i]) + g.getHeight(v[i]) <= 90 + 1e-9);
        }
    }
}
