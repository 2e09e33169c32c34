package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;

public class OrientationAndLabelsTest {

    /** Stacks the nodes top to bottom, 40 apart, in node order, and routes each edge by a bend on the right. */
    static final LayouterKeys TOP_TO_BOTTOM = new LayouterKeys() {
        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            int i = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                graph.setCenterXY(nc.node(), 0, 40 * i++);
            }
            for (app.graph.EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                graph.setSourcePort(e, new Point(0, 5));
                graph.setTargetPort(e, new Point(0, -5));
                graph.getEdgePath(e).clear();
                graph.getEdgePath(e).addPoint(30, graph.getCenterY(e.source()) + 20);
            }
        }
    };

    /** Asserts that each edge of the graph ends on the boxes of its own nodes. */
    public static void assertEndsOnNodes(LayoutGraph g) {
        for (app.graph.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(on(g, e.source(), g.getSourcePoint(e)) && on(g, e.target(), g.getTargetPoint(e)));
        }
    }

    private static boolean on(LayoutGraph g, Node n, Point p) {
        return Math.abs(p.x - g.getCenterX(n)) <= g.getWidth(n) / 2 + 1e-6
                && Math.abs(p.y - g.getCenterY(n)) <= g.getHeight(n) / 2 + 1e-6;
    }

    private static Node[] chain(DirectedGraph g, int count, double size) {
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], size, size);
            if (i > 0) {
                g.createEdge(n[i - 1], n[i]);
            }
        }
        return n;
    }

    private static DirectedGraph partitioned(byte orientation, Node[][] out) {
        DirectedGraph g = new DirectedGraph();
        out[0] = chain(g, 3, 10);
        new PartitionLayouter(TOP_TO_BOTTOM) {
            {
                setOrientation(orientation);
            }
        }.doLayout(g);
        return g;
    }

    @Test
    public void partitionLayouterTurnsTheCoreLayoutIntoItsOrientation() {
        Node[][] n = new Node[1][];
        DirectedGraph g = partitioned((byte) 1, n);
        assertEquals(g.getCenterY(n[0][0]), g.getCenterY(n[0][2]), 1e-9);
        assertTrue(g.getCenterX(n[0][0]) < g.getCenterX(n[0][1]) && g.getCenterX(n[0][1]) < g.getCenterX(n[0][2]));
        g = partitioned((byte) 2, n);
        assertEquals(g.getCenterX(n[0][0]), g.getCenterX(n[0][2]), 1e-9);
        assertTrue(g.getCenterY(n[0][0]) > g.getCenterY(n[0][1]) && g.getCenterY(n[0][1]) > g.getCenterY(n[0][2]));
        g = partitioned((byte) 3, n);
        assertTrue(g.getCenterX(n[0][0]) > g.getCenterX(n[0][1]) && g.getCenterX(n[0][1]) > g.getCenterX(n[0][2]));
        for (byte o = 0; o < 4; o++) {
            assertEndsOnNodes(partitioned(o, n));
        }
    }

    @Test
    public void aTooWideLayoutIsCutIntoStackedStrips() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = chain(g, 8, 20);
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.setCoreLayouter(new LayouterKeys() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                int i = 0;
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    graph.setCenterXY(nc.node(), 50 * i++, 0);
                }
            }
        });
        layouter.doLayout(g);
        java.awt.Rectangle box = g.getBoundingBox();
        assertTrue(box.width < 370);
        assertTrue(box.height > 20);
        // an edge cut between two strips goes round the strip end by two bends, without doubling back
        for (app.graph.EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Point[] p = g.getPath(ec.edge()).points();
            assertTrue(p.length <= 4);
            for (int i = 1; i < p.length; i++) {
                assertTrue(p[i].x == p[i - 1].x || p[i].y == p[i - 1].y);
            }
        }
    }

    /** Places an edge label with its top-left corner at an offset from the source node center. */
    static class OffsetModel implements EdgeLabelModel {
        public Object createParameters() {
            return Point.ORIGIN;
        }

        public BoundsBox placeLabel(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter) {
            Point p = (Point) parameter;
            double x = source.getX() + source.getWidth() / 2 + p.x;
            double y = source.getY() + source.getHeight() / 2 + p.y;
            return new BoundsBox(new Point(x, y + size.getHeight()), size);
        }

        public LinkedItemList createLabelPlacements(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target) {
            return new LinkedItemList();
        }

        public Object computeLabelPlacement(BoundsBox label, EdgePath path, NodeLayout source, NodeLayout target) {
            return new Point(label.getMinX() - source.getX() - source.getWidth() / 2,
                             label.getMinY() - source.getY() - source.getHeight() / 2);
        }
    }

    @Test
    public void edgeLabelsKeepTheirOffsetWhileTheCoreMovesTheNodes() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = chain(g, 2, 10);
        Edge e = g.firstEdge();
        BendPoint label = new BendPoint();
        label.setPlacement(new OffsetModel());
        label.setList(new BoundsBox(new Point(20, 24), new Rect(8, 4)));
        g.setPathPoints(e, new PortPlacement[] {label});
        EdgeLabelLayouter stage = new EdgeLabelLayouter();
        stage.setCoreLayouter(new LayoutStagesTest.Recorder(100));
        stage.doLayout(g);
        assertEquals(120, label.getBox().getMinX(), 1e-9);
        assertEquals(20, label.getBox().getMinY(), 1e-9);
        assertEquals(105, g.getCenterX(n[0]), 1e-9);
    }

    private static void assertCandidatesAlongEdge(EdgeLabelModel model) {
        DirectedGraph g = new DirectedGraph();
        Node[] n = chain(g, 2, 10);
        g.setLocation(n[1], 100, 0);
        Edge e = g.firstEdge();
        BendPoint label = new BendPoint();
        label.setPlacement(model);
        label.setList(new BoundsBox(new Point(0, 4), new Rect(8, 4)));
        LinkedItemList candidates = model.createLabelPlacements(label, g.getEdgePath(e),
                g.getNodeRealizer(n[0]), g.getNodeRealizer(n[1]));
        assertFalse(candidates.isEmpty());
        for (Cursor c = candidates.cursor(); c.ok(); c.next()) {
            Label candidate = (Label) c.current();
            Point center = candidate.getBox().getCenter();
            assertTrue(center.x > 0 && center.x < 110);
            assertTrue(Math.abs(center.y - 5) < 20);
            assertTrue(candidate.getOwner() == label);
            BoundsBox placed = model.placeLabel(new Rect(8, 4), g.getEdgePath(e),
                    g.getNodeRealizer(n[0]), g.getNodeRealizer(n[1]), candidate.getModelParameter());
            assertEquals(center.x, placed.getCenter().x, 1e-6);
            assertEquals(center.y, placed.getCenter().y, 1e-6);
        }
    }

    @Test
    public void edgeLabelModelsOfferCandidatesAlongThePath() {
        assertCandidatesAlongEdge(new EdgeLabelPlacer(EdgeLabelPlacer.SIDE_LEFT));
        assertCandidatesAlongEdge(new SplineEdgeRouter(SplineEdgeRouter.MODE_PAIRED));

        // a segment of length zero between two equal bends places a label where its candidate is
        DirectedGraph g = new DirectedGraph();
        Node[] n = chain(g, 2, 10);
        g.setLocation(n[1], 100, 0);
        EdgePath path = g.getEdgePath(g.firstEdge());
        path.addPoint(50, 5);
        path.addPoint(50, 5);
        EdgeLabelPlacer model = new EdgeLabelPlacer(EdgeLabelPlacer.SIDE_LEFT);
        BendPoint label = new BendPoint();
        label.setPlacement(model);
        label.setList(new BoundsBox(new Point(0, 4), new Rect(8, 4)));
        LinkedItemList candidates = model.createLabelPlacements(label, path,
                g.getNodeRealizer(n[0]), g.getNodeRealizer(n[1]));
        for (Cursor c = candidates.cursor(); c.ok(); c.next()) {
            Label candidate = (Label) c.current();
            BoundsBox placed = model.placeLabel(new Rect(8, 4), path,
                    g.getNodeRealizer(n[0]), g.getNodeRealizer(n[1]), candidate.getModelParameter());
            assertEquals(candidate.getBox().getCenter().y, placed.getCenter().y, 1e-6);
        }
    }

    @Test
    public void aNodeLabelIsPlacedAwayFromTheNeighbours() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = chain(g, 2, 20);
        g.setLocation(n[0], 100, 0);
        NodeLabelPlacer placer = new NodeLabelPlacer(g, n[0]);
        BoundsBox box = placer.createLabelLayout(new Rect(10, 10), g.getNodeRealizer(n[0]), null);
        assertTrue(box.getCenter().x > g.getX(n[0]) + 20);
    }
}
