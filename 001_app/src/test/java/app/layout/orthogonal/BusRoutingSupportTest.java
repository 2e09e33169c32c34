package app.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;

public class BusRoutingSupportTest {

    static Node node(DirectedGraph g, double x, double y) {
        return OrthogonalEdgeRouterTest.node(g, x, y, 40, 30);
    }

    /** A node on top and three below it, with one bus edge from the top node to each. */
    static Edge[] bus(DirectedGraph g, boolean firstFixed) {
        Node a = node(g, 0, 0);
        Edge[] edges = {g.createEdge(a, node(g, -150, 200)), g.createEdge(a, node(g, 0, 200)),
            g.createEdge(a, node(g, 150, 200))};
        EdgeMap descriptors = g.createEdgeMap();
        Object bus = new Object();
        for (int i = 0; i < edges.length; i++) {
            descriptors.set(edges[i], new EdgeGroupKey(bus, firstFixed && i == 0));
        }
        g.addDataProvider(BusRoutingSupport.EDGE_DESCRIPTOR_KEY, descriptors);
        return edges;
    }

    static Point point(LayoutGraph g, Edge e, int i) {
        return (Point) g.getPathPoints(e).valueAt(i);
    }

    /** The paths all start along the same segment of positive length: the shared backbone. */
    static void assertShareTheFirstSegment(LayoutGraph g, Edge[] edges) {
        Point p = point(g, edges[0], 0), q = point(g, edges[0], 1);
        assertTrue(p.x != q.x || p.y != q.y);
        for (int i = 1; i < edges.length; i++) {
            Point r = point(g, edges[i], 1);
            assertEquals(p.x, point(g, edges[i], 0).x, 1e-9);
            assertEquals(p.y, point(g, edges[i], 0).y, 1e-9);
            // a straight edge may run on past the bend of the others: same line, same way
            assertEquals(0, (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x), 1e-9);
            assertTrue((q.x - p.x) * (r.x - p.x) + (q.y - p.y) * (r.y - p.y) > 0);
        }
    }

    /** No path runs back along the segment it came in on. */
    static void assertNoTurnBack(LayoutGraph g, Edge e) {
        LinkedItemList pts = g.getPathPoints(e);
        for (int i = 2; i < pts.size(); i++) {
            Point p = point(g, e, i - 2), q = point(g, e, i - 1), r = point(g, e, i);
            assertTrue((q.x - p.x) * (r.x - q.x) + (q.y - p.y) * (r.y - q.y) >= 0);
        }
    }

    @Test
    public void routesTheEdgesOfABusAlongOneBackbone() {
        DirectedGraph g = new DirectedGraph();
        Edge[] edges = bus(g, false);
        new BusRoutingSupport().doLayout(g);
        assertEquals(4, g.nodeCount());
        assertEquals(3, g.edgeCount());
        for (int i = 0; i < edges.length; i++) {
            OrthogonalEdgeRouterTest.assertRouted(g, edges[i], 0);
            assertNoTurnBack(g, edges[i]);
            // the backbone runs between the top node and the others, not around them
            for (int k = 0; k < g.getPathPoints(edges[i]).size(); k++) {
                assertTrue(point(g, edges[i], k).y <= 215);
            }
        }
        assertShareTheFirstSegment(g, edges);
    }

    @Test
    public void theOtherEdgesJoinTheBackboneOfAFixedEdge() {
        DirectedGraph g = new DirectedGraph();
        Edge[] edges = bus(g, true);
        LinkedItemList fixed = new LinkedItemList();
        fixed.add(new Point(20, 15));
        fixed.add(new Point(20, 100));
        fixed.add(new Point(-130, 100));
        fixed.add(new Point(-130, 215));
        g.setPath(edges[0], fixed);
        new BusRoutingSupport().doLayout(g);
        assertEquals(4, g.getPathPoints(edges[0]).size());
        assertEquals(-130, point(g, edges[0], 2).x, 0);
        for (int i = 1; i < edges.length; i++) {
            OrthogonalEdgeRouterTest.assertRouted(g, edges[i], 0);
        }
        assertShareTheFirstSegment(g, edges);
    }

    @Test
    public void edgesKeepTheEdgeSpacingFromTheNodes() {
        DirectedGraph g = new DirectedGraph();
        bus(g, false);
        g.createEdge(node(g, 300, 0), node(g, 300, 400));
        node(g, 300, 200);
        BusRoutingSupport router = new BusRoutingSupport();
        router.setEdgeSpacing(30);
        router.doLayout(g);
        for (EdgeCursor ec = g.edgeCursor(); ec.ok(); ec.next()) {
            OrthogonalEdgeRouterTest.assertRouted(g, ec.edge(), 30);
        }
    }
}
