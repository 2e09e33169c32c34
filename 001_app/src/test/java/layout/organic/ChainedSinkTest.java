package layout.organic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class ChainedSinkTest {

    @Test
    public void theInnerLayoutRunsFirstAndTheSinkThenRemovesItsOverlaps() {
        DirectedGraph g = new DirectedGraph();
        Node[] v = new Node[5];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 20);
            g.setCenter(v[i], 100 * i, 0);
        }
        ChainedSink sink = new ChainedSink();
        sink.setCoreLayouter(new LayouterKeys() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    graph.setCenter(nc.node(), 0, 0);
                }
            }
        });
        sink.doLayout(g);
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                double dx = Math.abs(g.getCenterX(v[i]) - g.getCenterX(v[j]));
                double dy = Math.abs(g.getCenterY(v[i]) - g.getCenterY(v[j]));
                assertTrue(dx >= 30 - 1e-6 || dy >= 20 - 1e-6);
            }
        }
    }
}
