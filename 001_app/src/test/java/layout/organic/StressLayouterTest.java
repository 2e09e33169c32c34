package layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.layout.DirectedGraph;

public class StressLayouterTest {

    @Test
    public void aCycleLiesOnACircleWithTheMeanEdgeLengthAsScale() {
        DirectedGraph g = new DirectedGraph();
        Node[] v = new Node[8];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 10, 10);
        }
        for (int i = 0; i < v.length; i++) {
            g.createEdge(v[i], v[(i + 1) % v.length]);
        }
        new StressLayouter().doLayout(g);
        double cx = 0, cy = 0;
        for (int i = 0; i < v.length; i++) {
            cx += g.getCenterX(v[i]) / v.length;
            cy += g.getCenterY(v[i]) / v.length;
        }
        double r = Math.hypot(g.getCenterX(v[0]) - cx, g.getCenterY(v[0]) - cy);
        for (int i = 0; i < v.length; i++) {
            Node a = v[i], b = v[(i + 1) % v.length];
            assertEquals(r, Math.hypot(g.getCenterX(a) - cx, g.getCenterY(a) - cy), 0.01 * r);
            assertEquals(80, Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b)), 0.8);
        }
    }

    @Test
    public void oneNodeGetsAFiniteCentre() {
        DirectedGraph g = new DirectedGraph();
        Node a = g.createNode();
        new StressLayouter().doLayout(g);
        assertTrue(Double.isFinite(g.getCenterX(a) + g.getCenterY(a)));
    }
}
