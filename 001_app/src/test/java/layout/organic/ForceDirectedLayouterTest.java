package layout.organic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.layout.DirectedGraph;

public class ForceDirectedLayouterTest {

    @Test
    public void overlappingNodesEndAtLeastTheMinimumDistanceApart() {
        DirectedGraph g = new DirectedGraph();
        Node[] v = new Node[12];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 20);
            g.setCenterXY(v[i], (i * 7) % 20, (i * 11) % 15);
            if (i > 0) {
                g.createEdge(v[i - 1], v[i]);
            }
        }
        new ForceDirectedLayouter(10).doLayout(g);
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                double gapX = Math.abs(g.getCenterX(v[i]) - g.getCenterX(v[j])) - 30;
                double gapY = Math.abs(g.getCenterY(v[i]) - g.getCenterY(v[j])) - 20;
                assertTrue(Math.max(gapX, gapY) >= 10 - 1e-6);
            }
        }
    }
}
