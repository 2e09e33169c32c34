package graph.layout.augment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;

public class CircularLayouterTest {

    @Test
    public void theNodesOfACycleLieInItsOrderOnOneCircle() {
        DirectedGraph g = new DirectedGraph();
        Node[] v = new Node[6];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 20);
        }
        for (int i = 0; i < v.length; i++) {
            g.createEdge(v[i], v[(i + 1) % v.length]);
        }
        new CircularLayouter().doLayout(g);
        double r = Math.hypot(g.getCenterX(v[0]), g.getCenterY(v[0]));
        assertTrue(r > 36);
        for (int i = 0; i < v.length; i++) {
            Node a = v[i], b = v[(i + 1) % v.length];
            assertEquals(r, Math.hypot(g.getCenterX(a), g.getCenterY(a)), 1e-6);
            // neighbors in the cycle are neighbors on the circle: 60 degrees apart
            double turn = Math.atan2(g.getCenterY(b), g.getCenterX(b)) - Math.atan2(g.getCenterY(a), g.getCenterX(a));
            assertEquals(1, Math.cos(turn) * 2, 1e-6);
        }
    }

    @Test
    public void theNodeOrderHoldsEveryNodeOnceWhenChordsRaiseDegrees() {
        DirectedGraph g = new DirectedGraph();
        Node[] v = new Node[20];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < v.length; i++) {
            g.createEdge(v[i], v[(i + 1) % v.length]);
            if (i % 3 == 0) {
                g.createEdge(v[i], v[(i + 7) % v.length]);
            }
        }
        java.util.Set seen = new java.util.HashSet();
        for (NodeCursor nc = new GraphRouter().nodeEdges(g); nc.ok(); nc.next()) {
            assertTrue(seen.add(nc.node()));
        }
        assertEquals(20, seen.size());
        assertEquals(27, g.edgeCount());
    }
}
