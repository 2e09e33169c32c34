package app.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;
import app.util.DataFactory;

public class OrthogonalEdgeRouterTest {

    static Node node(DirectedGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSizeXY(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }

    static boolean inside(LayoutGraph g, Node n, Point p) {
        return p.x >= g.getX(n) && p.x <= g.getX(n) + g.getWidth(n)
            && p.y >= g.getY(n) && p.y <= g.getY(n) + g.getHeight(n);
    }

    /**
     * Asserts that the path of the edge is a chain of horizontal and vertical segments from its
     * source box to its target box that keeps the given distance from every other node.
     */
    static void assertRouted(LayoutGraph g, Edge e, double distance) {
        LinkedItemList pts = g.getPathPoints(e);
        assertTrue(inside(g, e.source(), (Point) pts.firstValue()));
        assertTrue(inside(g, e.target(), (Point) pts.lastValue()));
        for (int i = 1; i < pts.size(); i++) {
            Point p = (Point) pts.valueAt(i - 1);
            Point q = (Point) pts.valueAt(i);
            assertTrue(p.x == q.x || p.y == q.y);
            for (NodeCursor nc = g.nodeCursor(); nc.ok(); nc.next()) {
                Node n = nc.node();
                if (n == e.source() || n == e.target()) {
                    continue;
                }
                double x1 = g.getX(n) - distance, x2 = g.getX(n) + g.getWidth(n) + distance;
                double y1 = g.getY(n) - distance, y2 = g.getY(n) + g.getHeight(n) + distance;
                boolean through = p.x == q.x
                    ? x1 < p.x && p.x < x2 && Math.max(p.y, q.y) > y1 && Math.min(p.y, q.y) < y2
                    : y1 < p.y && p.y < y2 && Math.max(p.x, q.x) > x1 && Math.min(p.x, q.x) < x2;
                assertFalse(through);
            }
        }
    }

    @Test
    public void routesEveryEdgeOrthogonallyAroundTheOtherNodes() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 200, 0, 30, 30);
        node(g, 90, -40, 40, 110);
        Node c = node(g, 100, 150, 30, 30);
        Edge ab = g.createEdge(a, b);
        g.createEdge(a, c);
        g.createEdge(c, b);
        Edge loop = g.createEdge(c, c);
        new OrthogonalEdgeRouter().doLayout(g);
        for (EdgeCursor ec = g.edgeCursor(); ec.ok(); ec.next()) {
            assertRouted(g, ec.edge(), 4);
        }
        // the straight line from a to b is blocked, so the path bends around the node between
        assertEquals(4, g.getPathPoints(ab).size());
        assertEquals(5, g.getPathPoints(loop).size());
    }

    @Test
    public void routesRandomGraphsWithAndWithoutCrossingCosts() {
        for (int seed = 0; seed < 4; seed++) {
            Random random = new Random(seed);
            DirectedGraph g = new DirectedGraph();
            Node[] nodes = new Node[40];
            for (int k = 0; k < nodes.length;) {
                double x = random.nextInt(800), y = random.nextInt(800);
                double w = 20 + random.nextInt(40), h = 20 + random.nextInt(40);
                boolean free = true;
                for (int i = 0; i < k; i++) {
                    Node n = nodes[i];
                    free &= x >= g.getX(n) + g.getWidth(n) + 12 || x + w + 12 <= g.getX(n)
                        || y >= g.getY(n) + g.getHeight(n) + 12 || y + h + 12 <= g.getY(n);
                }
                if (free) {
                    nodes[k++] = node(g, x, y, w, h);
                }
            }
            for (int i = 0; i < 60; i++) {
                g.createEdge(nodes[random.nextInt(40)], nodes[random.nextInt(40)]);
            }
            OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
            router.setLocalCrossingMinimization(seed % 2 == 1);
            router.setReroutingEnabled(seed % 2 == 1);
            router.doLayout(g);
            for (EdgeCursor ec = g.edgeCursor(); ec.ok(); ec.next()) {
                assertRouted(g, ec.edge(), 4);
            }
        }
    }

    @Test
    public void scopeSelectsTheEdgesAndNeedsItsProvider() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 100, 100, 30, 30);
        Edge marked = g.createEdge(a, b);
        Edge other = g.createEdge(b, a);
        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
        router.setMode((byte) 2);
        try {
            router.doLayout(g);
            fail();
        } catch (IllegalStateException expected) {
        }
        EdgeMap selection = g.createEdgeMap();
        selection.setBool(marked, true);
        g.addDataProvider(LayouterKeys.SELECTED_EDGES_KEY, selection);
        router.doLayout(g);
        assertEquals(3, g.getPathPoints(marked).size());
        assertEquals(2, g.getPathPoints(other).size());
        // the provider and the scope are as they were
        assertEquals(2, router.getMode());
        assertTrue(g.getDataProvider(LayouterKeys.SELECTED_EDGES_KEY) == selection);
        // scope 4 routes the edges at the marked nodes
        Node c = node(g, 200, 0, 30, 30);
        Edge atC = g.createEdge(c, b);
        g.addDataProvider(LayouterKeys.SELECTED_NODES_KEY, DataFactory.createProvider(Boolean.FALSE));
        router.setMode((byte) 4);
        router.doLayout(g);
        assertEquals(2, g.getPathPoints(atC).size());
        NodeMap marks = g.createNodeMap();
        marks.setBool(c, true);
        g.addDataProvider(LayouterKeys.SELECTED_NODES_KEY, marks);
        router.doLayout(g);
        assertEquals(3, g.getPathPoints(atC).size());
        assertEquals(2, g.getPathPoints(other).size());
    }

    @Test
    public void portConstraintSidesAreKept() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 100, 0, 30, 30);
        Edge e = g.createEdge(a, b);
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
            DataFactory.createProvider(PortConstraint.forSide(PortConstraint.NORTH)));
        new OrthogonalEdgeRouter().doLayout(g);
        assertRouted(g, e, 4);
        LinkedItemList pts = g.getPathPoints(e);
        Point first = (Point) pts.valueAt(0);
        Point second = (Point) pts.valueAt(1);
        assertEquals(first.x, second.x, 0);
        assertTrue(second.y < 0);
    }
}
