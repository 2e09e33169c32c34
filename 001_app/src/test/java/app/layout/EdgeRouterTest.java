package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeMap;

public class EdgeRouterTest {

    static Node node(DirectedGraph g, double x, double y) {
        Node n = g.createNode();
        g.setSizeXY(n, 30, 30);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    public void routesTheEdgesBetweenPartitionsWithTheirOwnStep() {
        DirectedGraph g = new DirectedGraph();
        final Node a = node(g, 0, 0);
        final Node b = node(g, 0, 100);
        final Node c = node(g, 100, 200);
        Edge inner = g.createEdge(a, b);
        Edge between = g.createEdge(b, c);
        Edge loop = g.createEdge(c, c);
        EdgeRouter router = new EdgeRouter();
        try {
            router.doLayout(g);
            fail();
        } catch (IllegalStateException expected) {
        }
        // a and b form partition 0, c partition 1
        router.setPlacement(new EdgeRouter.PlacementStep() {
            public void place(LayoutGraph graph, NodeMap partitions) {
                partitions.setInt(a, 0);
                partitions.setInt(b, 0);
                partitions.setInt(c, 1);
            }
        });
        final int[] seen = new int[2];
        router.setCoreLayouter(new LayouterKeys() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }
            public void doLayout(LayoutGraph graph) {
                seen[0] = graph.edgeCount();
            }
        });
        router.setNodeRouting(new EdgeRouter.NodeRoutingStep() {
            public void route(LayoutGraph graph, DataProvider nodeIds, DataProvider edgeIds) {
                seen[1] = (edgeIds.getBool(between) ? 1 : 0) + (edgeIds.getBool(inner) ? 2 : 0);
            }
        });
        router.setEdgeRouting(new EdgeRouter.EdgeBendRouter());
        router.doLayout(g);
        // the core layouter ran without the edge between the partitions, which alone is marked
        assertEquals(2, seen[0]);
        assertEquals(1, seen[1]);
        assertEquals(3, g.edgeCount());
        // only the marked edge was routed: it bends once, the others keep their straight paths
        assertEquals(3, g.getPathPoints(between).size());
        assertEquals(2, g.getPathPoints(loop).size());
        assertEquals(2, g.getPathPoints(inner).size());
        // the node routing step routes the edges inside partitions
        router.setNodeRouting(new EdgeRouter.NodeRouter());
        router.setEdgeRouting(null);
        router.doLayout(g);
        assertEquals(5, g.getPathPoints(loop).size());
    }

    @Test
    public void portLabelRouterRoutesTheMarkedEdgesInsideAFrame() {
        DirectedGraph g = new DirectedGraph();
        final Node a = node(g, 0, 0);
        final Node b = node(g, 100, 100);
        Edge between = g.createEdge(a, b);
        EdgeRouter router = new EdgeRouter();
        router.setPlacement(new EdgeRouter.PlacementStep() {
            public void place(LayoutGraph graph, NodeMap partitions) {
                partitions.setInt(b, 1);
            }
        });
        EdgeRouter.PortLabelRouter step = new EdgeRouter.PortLabelRouter();
        step.setUseKey(true);
        step.setSideRatio(0.5);
        router.setEdgeRouting(step);
        router.doLayout(g);
        assertEquals(2, g.nodeCount());
        assertEquals(3, g.getPathPoints(between).size());
        assertEquals(null, g.getDataProvider(step.getKey()));
    }
}
