package app.layout.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;

public class RandomLayouterTest {

    private static DirectedGraph graph() {
        DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < 20; i++) {
            Node n = g.createNode();
            g.setSizeXY(n, 10 + i, 20);
            if (i > 0) {
                g.createEdge(g.firstNode(), n);
            }
        }
        return g;
    }

    @Test
    public void centersLieInsideTheBoundsAndTheSameSeedGivesTheSameLayout() {
        DirectedGraph g1 = graph();
        DirectedGraph g2 = graph();
        RandomLayouter layouter = new RandomLayouter();
        layouter.setBounds(new java.awt.Rectangle(100, 50, 200, 100));
        layouter.setSeed(42);
        layouter.doLayout(g1);
        layouter.doLayout(g2);
        NodeCursor c2 = g2.nodes();
        for (NodeCursor c1 = g1.nodes(); c1.ok(); c1.next(), c2.next()) {
            double x = g1.getCenterX(c1.node());
            double y = g1.getCenterY(c1.node());
            assertTrue(x >= 100 && x <= 300 && y >= 50 && y <= 150);
            assertEquals(x, g2.getCenterX(c2.node()), 0);
            assertEquals(y, g2.getCenterY(c2.node()), 0);
        }
    }
}
