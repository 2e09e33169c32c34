package layout.organic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.util.DataFactory;

public class EdgeBendSpacerTest {

    @Test
    public void aLongEdgeIsSplitForTheLayouterAndComesBackWithTheMovedPointsAsBends() {
        DirectedGraph g = new DirectedGraph();
        Node s = g.createNode();
        Node t = g.createNode();
        g.setSizeXY(s, 20, 20);
        g.setSizeXY(t, 20, 20);
        g.setCenter(s, 0, 0);
        g.setCenter(t, 400, 0);
        Edge e = g.createEdge(s, t);
        g.addDataProvider(LayouterKeys.SELECTED_NODES_KEY, DataFactory.constant(Boolean.FALSE));
        g.addDataProvider(LayouterKeys.SELECTED_EDGES_KEY, DataFactory.constant(Boolean.TRUE));
        final int[] seen = new int[2];
        EdgeBendSpacer spacer = new EdgeBendSpacer();
        spacer.setCoreLayouter(new LayouterKeys() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                DataProvider movable = graph.getDataProvider(LayouterKeys.SELECTED_NODES_KEY);
                seen[0] = graph.nodeCount();
                seen[1] = graph.edgeCount();
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    if (movable.getBoolean(nc.node())) {
                        graph.setCenter(nc.node(), graph.getCenterX(nc.node()), 50);
                    }
                }
            }
        });
        spacer.doLayout(g);
        assertEquals(5, seen[0]);
        assertEquals(4, seen[1]);
        assertEquals(2, g.nodeCount());
        assertTrue(g.contains(e) && e.source() == s && e.target() == t);
        LinkedItemList bends = g.getEdgePathPointList(e);
        assertEquals(3, bends.size());
        for (int i = 0; i < 3; i++) {
            Point p = (Point) bends.pollFirst();
            assertEquals(100 * (i + 1), p.getX(), 1e-9);
            assertEquals(50, p.getY(), 1e-9);
        }
        assertEquals(0, g.getSourcePoint(e).getX(), 1e-9);
        assertEquals(400, g.getTargetPoint(e).getX(), 1e-9);
    }
}
