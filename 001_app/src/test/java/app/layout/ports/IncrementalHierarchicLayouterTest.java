package app.layout.ports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import y.layout.hierarchic.incremental.SortKey;

/**
 * The incremental layered layout as its stages join.
 */
public class IncrementalHierarchicLayouterTest {

    static Node[] nodes(DirectedGraph g, int count) {
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30 + 5 * i, 20 + i);
        }
        return n;
    }

    static boolean onBorder(LayoutGraph g, Node v, Point p) {
        double x = g.getX(v), y = g.getY(v), w = g.getWidth(v), h = g.getHeight(v);
        boolean inside = p.x >= x - 1e-6 && p.x <= x + w + 1e-6 && p.y >= y - 1e-6 && p.y <= y + h + 1e-6;
        return inside && (Math.abs(p.x - x) < 1e-6 || Math.abs(p.x - x - w) < 1e-6
                || Math.abs(p.y - y) < 1e-6 || Math.abs(p.y - y - h) < 1e-6);
    }

    /** Checks that the path runs orthogonally from the border of its source to that of its target. */
    static void assertRouted(LayoutGraph g, Edge e) {
        LinkedItemList points = g.getPathPoints(e);
        assertTrue(onBorder(g, e.source(), (Point) points.firstValue()));
        assertTrue(onBorder(g, e.target(), (Point) points.lastValue()));
        for (ListCell c = points.firstCell(); c.next() != null; c = c.next()) {
            Point p = (Point) c.getValue(), q = (Point) c.next().getValue();
            assertTrue(Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
        }
    }

    @Test
    public void dagIsLayeredDownwardsAndRoutedOrthogonally() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 7);
        int[][] dag = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {2, 4}, {3, 5}, {2, 5}, {4, 6}, {5, 6}, {0, 6}};
        for (int i = 0; i < dag.length; i++) {
            g.createEdge(n[dag[i][0]], n[dag[i][1]]);
        }
        IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
        layouter.getEdgeSettings().setOrthogonal(true);
        layouter.doLayout(g);

        assertEquals(7, g.nodeCount());
        assertEquals(dag.length, g.edgeCount());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(g.getY(e.source()) + g.getHeight(e.source()) < g.getY(e.target()));
            assertRouted(g, e);
        }
        // the nodes of one layer share their centre line and do not overlap
        for (int i = 1; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                assertEquals(g.getCenterY(n[i]), g.getCenterY(n[j]), 1e-6);
                assertTrue(g.getX(n[i]) + g.getWidth(n[i]) <= g.getX(n[j]) || g.getX(n[j]) + g.getWidth(n[j]) <= g.getX(n[i]));
            }
        }
    }

    @Test
    public void edgesAgainstTheLayeringAndSelfLoopsKeepTheirEnds() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 3);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        Edge back = g.createEdge(n[2], n[0]);
        Edge loop = g.createEdge(n[1], n[1]);
        new IncrementalHierarchicLayouter().doLayout(g);

        assertEquals(4, g.edgeCount());
        assertEquals(n[2], back.source());
        assertEquals(n[0], back.target());
        // the turned edge runs up from the bottom layer to the top one
        assertTrue(g.getY(n[2]) > g.getY(n[0]));
        LinkedItemList path = g.getPathPoints(back);
        assertTrue(onBorder(g, n[2], (Point) path.firstValue()));
        assertTrue(onBorder(g, n[0], (Point) path.lastValue()));
        assertEquals(n[1], loop.source());
        assertTrue(g.getPathPoints(loop).size() > 2);
    }

    @Test
    public void nodesStayInTheirSwimlanes() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 6);
        int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {2, 4}, {0, 5}};
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(n[edges[i][0]], n[edges[i][1]]);
        }
        SortKey[] lanes = {new SortKey(Integer.valueOf(0)), new SortKey(Integer.valueOf(1)), new SortKey(Integer.valueOf(2))};
        int[] laneOf = {1, 2, 0, 0, 2, 1};
        NodeMap lane = g.createNodeMap();
        for (int i = 0; i < n.length; i++) {
            lane.put(n[i], lanes[laneOf[i]]);
        }
        g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, lane);
        new IncrementalHierarchicLayouter().doLayout(g);

        for (int i = 0; i < lanes.length; i++) {
            assertTrue(i == 0 || lanes[i].getComputedLanePosition() >= lanes[i - 1].getComputedLanePosition()
                    + lanes[i - 1].getComputedLaneWidth() - 1e-6);
        }
        for (int i = 0; i < n.length; i++) {
            SortKey key = lanes[laneOf[i]];
            assertTrue(g.getX(n[i]) >= key.getComputedLanePosition() - 1e-6);
            assertTrue(g.getX(n[i]) + g.getWidth(n[i]) <= key.getComputedLanePosition() + key.getComputedLaneWidth() + 1e-6);
        }
    }

    @Test
    public void secondLayoutIsRoutedOrthogonallyAgain() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 8);
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {0, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 1}, {0, 7}, {4, 4}};
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(n[edges[i][0]], n[edges[i][1]]);
        }
        IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
        layouter.getEdgeSettings().setOrthogonal(true);
        layouter.doLayout(g);
        layouter.doLayout(g);

        assertEquals(edges.length, g.edgeCount());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            if (!ec.edge().isSelfLoop()) {
                assertRouted(g, ec.edge());
            }
        }
    }

    @Test
    public void groupedEdgesShareTheirFirstSegmentBesidePlainEdges() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 6);
        app.graph.EdgeMap groups = g.createEdgeMap();
        Edge[] e = new Edge[3];
        for (int i = 0; i < 3; i++) {
            e[i] = g.createEdge(n[0], n[i == 2 ? 5 : i + 1]);
            groups.put(e[i], "group");
        }
        g.createEdge(n[0], n[3]);
        g.createEdge(n[0], n[4]);
        g.createEdge(n[4], n[5]);
        g.addDataProvider(app.layout.PortConstraintKeys.SOURCE_GROUP_KEY, groups);
        IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
        layouter.getEdgeSettings().setOrthogonal(true);
        layouter.doLayout(g);

        assertEquals(6, g.nodeCount());
        assertEquals(6, g.edgeCount());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertRouted(g, ec.edge());
        }
        Point first = (Point) g.getPathPoints(e[0]).firstValue();
        for (int i = 0; i < 3; i++) {
            assertEquals(first.x, ((Point) g.getPathPoints(e[i]).firstValue()).x, 1e-6);
        }
    }

    @Test
    public void sequenceConstraintsOrderTheLayer() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 6);
        for (int i = 1; i < 6; i++) {
            g.createEdge(n[0], n[i]);
        }
        IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
        y.layout.hierarchic.incremental.OrderingConstraints sc = layouter.createSequenceConstraints(g);
        sc.markFirst(n[5]);
        sc.placeBefore(n[2], n[4]);
        sc.placeAfter(n[2], n[3]);
        sc.markLast(n[1]);
        layouter.doLayout(g);
        sc.dispose();

        int[] order = {5, 4, 2, 3, 1};
        for (int i = 1; i < order.length; i++) {
            assertTrue(g.getX(n[order[i - 1]]) < g.getX(n[order[i]]));
        }
    }

    @Test
    public void layerConstraintsMoveNodesDown() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 4);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[2], n[3]);
        IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
        y.layout.hierarchic.incremental.LayerConstraintFactory lc = layouter.createLayerConstraintFactory(g);
        lc.create(n[1], n[2]);
        layouter.doLayout(g);
        lc.reset();

        assertTrue(g.getY(n[2]) > g.getY(n[1]) + g.getHeight(n[1]));
        assertTrue(g.getY(n[3]) > g.getY(n[2]) + g.getHeight(n[2]));
    }

    @Test
    public void jointOfATargetGroupLiesInTheLaneOfItsTarget() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 3);
        SortKey[] lanes = {new SortKey(Integer.valueOf(0)), new SortKey(Integer.valueOf(1))};
        NodeMap lane = g.createNodeMap();
        for (int i = 0; i < n.length; i++) {
            lane.put(n[i], lanes[i / 2]);
        }
        g.addDataProvider(IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, lane);
        app.graph.EdgeMap groups = g.createEdgeMap();
        groups.put(g.createEdge(n[0], n[2]), "group");
        groups.put(g.createEdge(n[1], n[2]), "group");
        g.addDataProvider(app.layout.PortConstraintKeys.TARGET_GROUP_KEY, groups);
        new IncrementalHierarchicLayouter().doLayout(g);

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            double joint = ((Point) g.getPathPoints(ec.edge()).firstCell().next().getValue()).x;
            assertTrue(joint >= lanes[1].getComputedLanePosition());
        }
    }

    @Test
    public void labelsAtThePortsKeepNeighboursApart() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 5);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[0], n[2]);
        for (int i = 1; i < 3; i++) {
            app.layout.BendPoint label = new app.layout.BendPoint();
            label.setBox(new app.geometry.BoundsBox(new Point(0, 0), new app.geometry.Rect(100, 10)));
            label.setIndex((byte) 1);
            g.setPathPoints(g.createEdge(n[i], n[i + 2]), new app.layout.PortPlacement[] {label});
        }
        new IncrementalHierarchicLayouter().doLayout(g);

        Node left = g.getX(n[1]) < g.getX(n[2]) ? n[1] : n[2], right = left == n[1] ? n[2] : n[1];
        double room = 200 - g.getWidth(left) / 2 - g.getWidth(right) / 2;
        assertTrue(g.getX(right) - g.getX(left) - g.getWidth(left) >= room - 1e-6);
    }
}
