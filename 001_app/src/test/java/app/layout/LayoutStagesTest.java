package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

public class LayoutStagesTest {

    /** A core layouter that remembers the graphs it saw and moves every node and bend by dx. */
    static class Recorder implements LayouterKeys {
        double dx;
        int runs;
        int nodesSeen;
        List sizes = new ArrayList();

        Recorder(double dx) {
            this.dx = dx;
        }

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            runs++;
            nodesSeen = graph.nodeCount();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                sizes.add(graph.getSize(nc.node()));
                graph.translateNode(nc.node(), dx, 0);
            }
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                LayoutUtils.shiftBends(graph, ec.edge(), dx, 0);
            }
        }
    }

    static Node node(DirectedGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSizeXY(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    public void collinearBendsAreRemovedButCornersStay() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 10, 10);
        Node b = node(g, 100, 100, 10, 10);
        Edge e = g.createEdge(a, b);
        EdgePath p = g.getEdgePath(e);
        p.addPoint(40, 5);
        p.addPoint(105, 5);
        p.addPoint(105, 60);
        new CollinearBendRemover().doLayout(g);
        assertEquals(1, p.size());
        assertEquals(new Point(105, 5), p.getPoint(0));
    }

    @Test
    public void bendsBecomeNodesForTheCoreAndComeBackMoved() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 10, 10);
        Node b = node(g, 100, 0, 10, 10);
        Edge e = g.createEdge(a, b);
        g.getEdgePath(e).addPoint(50, 40);
        final PortConstraint west = new PortConstraint(PortConstraint.WEST, true);
        EdgeMap constraints = g.createEdgeMap();
        constraints.set(e, west);
        g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, constraints);
        final List ends = new ArrayList();
        Recorder core = new Recorder(10) {
            public void doLayout(LayoutGraph graph) {
                // only the chain edge that ends at b keeps the target constraint
                DataProvider dp = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
                    if (dp.get(ec.edge()) != null)
                        ends.add(ec.edge().target());
                super.doLayout(graph);
            }
        };
        BendConverter converter = new BendConverter();
        converter.setCoreLayouter(core);
        converter.doLayout(g);
        assertEquals(2, ends.size());
        assertSame(b, ends.get(0));
        assertSame(b, ends.get(1));
        assertEquals(3, core.nodesSeen);
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.getEdgePath(e).size());
        assertEquals(new Point(60, 40), g.getEdgePath(e).getPoint(0));
    }

    @Test
    public void smallNodesAreEnlargedForTheCoreAndGetTheirSizeBackAroundTheNewCenter() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 0.5, 3);
        Recorder core = new Recorder(10);
        new MinimumEdgeLengthEnforcer(core, 1, 1).doLayout(g);
        assertEquals(1, ((app.geometry.Rect) core.sizes.get(0)).getWidth(), 0);
        assertEquals(0.5, g.getWidth(a), 0);
        assertEquals(10.5, g.getCenterX(a), 1e-9);
    }

    @Test
    public void elementsAreReorderedByTheirComparableValues() {
        DirectedGraph g = new DirectedGraph();
        final Node a = node(g, 0, 0, 1, 1);
        final Node b = node(g, 0, 0, 1, 1);
        final Edge ab = g.createEdge(a, b);
        final Edge ba = g.createEdge(b, a);
        ElementOrderStage stage = new ElementOrderStage(new Recorder(0));
        try {
            stage.doLayout(g);
            fail();
        } catch (IllegalStateException expected) {
        }
        NodeMap nodeKeys = g.createNodeMap();
        nodeKeys.set(a, new Integer(2));
        nodeKeys.set(b, new Integer(1));
        EdgeMap edgeKeys = g.createEdgeMap();
        edgeKeys.set(ab, new Integer(2));
        edgeKeys.set(ba, new Integer(1));
        g.addDataProvider(ElementOrderStage.COMPARABLE_NODE_KEY, nodeKeys);
        g.addDataProvider(ElementOrderStage.COMPARABLE_EDGE_KEY, edgeKeys);
        stage.doLayout(g);
        assertSame(b, g.firstNode());
        assertSame(ba, g.firstEdge());
    }

    @Test
    public void onlyTheSelectedSubgraphIsLaidOut() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 1, 1);
        Node b = node(g, 0, 0, 1, 1);
        Node c = node(g, 0, 0, 1, 1);
        g.createEdge(a, b);
        g.createEdge(b, c);
        NodeMap selected = g.createNodeMap();
        selected.setBool(a, true);
        selected.setBool(b, true);
        g.addDataProvider(LayouterKeys.SELECTED_NODES_KEY, selected);
        Recorder core = new Recorder(10);
        new LayoutConfigurator(core).doLayout(g);
        assertEquals(2, core.nodesSeen);
        assertEquals(3, g.nodeCount());
        assertEquals(2, g.edgeCount());
        assertEquals(10, g.getX(a), 0);
        assertEquals(0, g.getX(c), 0);
    }

    @Test
    public void portsWithStrongConstraintsKeepTheirPlace() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 10, 10);
        Node b = node(g, 100, 0, 10, 10);
        Edge strong = g.createEdge(a, b);
        Edge weak = g.createEdge(b, a);
        g.setSourcePort(strong, new Point(5, 0));
        g.setSourcePort(weak, new Point(5, 0));
        EdgeMap constraints = g.createEdgeMap();
        constraints.set(strong, new PortConstraint(PortConstraint.EAST, true));
        constraints.set(weak, new PortConstraint(PortConstraint.EAST, false));
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);
        LayoutDataTransfer stage = new LayoutDataTransfer();
        stage.setCoreLayouter(new Recorder(0) {
            public void doLayout(LayoutGraph graph) {
                for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                    graph.setSourcePort(ec.edge(), Point.ORIGIN);
                }
            }
        });
        stage.doLayout(g);
        assertEquals(new Point(5, 0), g.getSourcePort(strong));
        assertEquals(Point.ORIGIN, g.getSourcePort(weak));
    }

    @Test
    public void theLayouterOfTheFirstMarkedNodeRunsInsteadOfTheCore() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 1, 1);
        Recorder core = new Recorder(0);
        Recorder special = new Recorder(0);
        LayouterMultiplexer mux = new LayouterMultiplexer();
        mux.setCoreLayouter(core);
        mux.doLayout(g);
        NodeMap layouters = g.createNodeMap();
        layouters.set(a, special);
        g.addDataProvider(LayouterMultiplexer.LAYOUTER_DPKEY, layouters);
        mux.doLayout(g);
        assertEquals(1, core.runs);
        assertEquals(1, special.runs);
    }

    @Test
    public void aDelegatingStageLaysOutACopyAndCommitsOnlyWhenApplying() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 10, 10);
        Edge e = g.createEdge(a, node(g, 50, 0, 10, 10));
        BendPoint label = new BendPoint();
        label.setPlacement(new OrientationAndLabelsTest.OffsetModel());
        label.setModelParameter(Point.ORIGIN);
        label.setBox(new app.geometry.BoundsBox(new Point(5, 9), new app.geometry.Rect(8, 4)));
        g.setPathPoints(e, new PortPlacement[] {label});
        DelegatingStage stage = new DelegatingStage(new Recorder(10) {
            public void doLayout(LayoutGraph graph) {
                super.doLayout(graph);
                PortPlacement copy = graph.getPorts(graph.firstEdge())[0];
                copy.setModelParameter(new Point(0, 20));
                copy.setBox(copy.getPlacement().placeLabel(new app.geometry.Rect(8, 4), null,
                        graph.getNodeLayout(graph.firstNode()), null, copy.getModelParameter()));
            }
        });
        NodeDataProvider result = stage.layoutGraph(g);
        assertEquals(0, g.getX(a), 0);
        assertEquals(10, result.getNodeLayout(a).getX(), 0);
        stage.doLayout(g);
        assertEquals(10, g.getX(a), 0);
        assertEquals(15, label.getBox().getMinX(), 1e-9);
        assertEquals(new Point(0, 20), label.getModelParameter());
    }

    @Test
    public void reversedEdgesReachTheCoreTurnedWithTheirPortConstraintsAndComeBack() {
        DirectedGraph g = new DirectedGraph();
        final Node a = node(g, 0, 0, 10, 10);
        Node b = node(g, 100, 0, 10, 10);
        final Edge e = g.createEdge(a, b);
        g.getEdgePath(e).addPoint(50, 50);
        g.getEdgePath(e).addPoint(60, 50);
        final PortConstraint east = new PortConstraint(PortConstraint.EAST, true);
        EdgeMap constraints = g.createEdgeMap();
        constraints.set(e, east);
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, constraints);
        EdgeMap reversed = g.createEdgeMap();
        reversed.setBool(e, true);
        g.addDataProvider(EdgeReverser.REVERSE_EDGES_DPKEY, reversed);
        final Object[] seen = new Object[4];
        new EdgeReverser(new Recorder(0) {
            public void doLayout(LayoutGraph graph) {
                seen[0] = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY).get(e);
                seen[1] = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
                seen[2] = e.target();
                seen[3] = graph.getEdgePath(e).getPoint(0);
            }
        }).doLayout(g);
        assertSame(east, seen[0]);
        assertEquals(null, seen[1]);
        assertSame(a, seen[2]);
        assertEquals(new Point(60, 50), seen[3]);
        assertSame(constraints, g.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY));
        assertSame(a, e.source());
        assertEquals(new Point(50, 50), g.getEdgePath(e).getPoint(0));
        assertEquals(new Point(60, 50), g.getEdgePath(e).getPoint(1));
    }

    @Test
    public void selfLoopsAreRoutedAroundTheirNodeAfterTheCore() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 100, 0, 30, 30);
        g.createEdge(a, b);
        Edge loop = g.createEdge(a, a);
        Recorder core = new Recorder(10);
        new SelfLoopLayouter(core).doLayout(g);
        assertEquals(1, core.runs);
        assertTrue(g.getEdgePath(loop).size() > 0);
        Rectangle box = g.getBoundingBox();
        for (int i = 0; i < g.getEdgePath(loop).size(); i++) {
            Point p = g.getEdgePath(loop).getPoint(i);
            assertFalse(p.x > 10 && p.x < 40 && p.y > 0 && p.y < 30);
        }
        assertTrue(box.width > 0);

        // a kept loop follows its node once
        DirectedGraph h = new DirectedGraph();
        Node c = node(h, 0, 0, 30, 30);
        Edge kept = h.createEdge(c, c);
        h.getEdgePath(kept).addPoint(-5, 5);
        SelfLoopLayouter keeping = new SelfLoopLayouter(new Recorder(10));
        keeping.setUnrestricted(true);
        keeping.doLayout(h);
        assertEquals(new Point(5, 5), h.getEdgePath(kept).getPoint(0));
    }

    @Test
    public void aBaseLayouterTurnsItsCoreLayoutAndRoutesSelfLoops() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 0, 0, 30, 30);
        g.createEdge(a, b);
        Edge loop = g.createEdge(a, a);
        BaseLayouter layouter = new BaseLayouter() {
            protected boolean canLayoutCore(LayoutGraph graph) {
                return true;
            }

            protected void doLayoutCore(LayoutGraph graph) {
                int i = 0;
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    assertEquals(1, nc.node().degree());
                    graph.setLocation(nc.node(), 0, 100 * i++);
                }
            }
        };
        layouter.setLayoutOrientation((byte) 1);
        layouter.doLayout(g);
        assertEquals(g.getCenterY(a), g.getCenterY(b), 1e-9);
        assertTrue(g.getCenterX(a) + 30 < g.getCenterX(b));
        assertTrue(g.getEdgePath(loop).size() > 0);
    }

    @Test
    public void aTreeLayouterLaysOutEachComponentApart() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[4];
        for (int i = 0; i < 4; i++) {
            n[i] = node(g, 0, 0, 20, 20);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[2], n[3]);
        layout.labeling.TreeReductionStage stage = new layout.labeling.TreeReductionStage();
        stage.setCoreLayouter(new layout.labeling.TreeLayouter3());
        stage.doLayout(g);
        assertTrue(g.getY(n[1]) >= g.getY(n[0]) + 20 && g.getY(n[3]) >= g.getY(n[2]) + 20);
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                assertTrue(Math.abs(g.getX(n[i]) - g.getX(n[j])) >= 20 || Math.abs(g.getY(n[i]) - g.getY(n[j])) >= 20);
            }
        }
    }

    @Test
    public void layersAreReorderedByTheirEdgesUnlessFixed() {
        DirectedGraph g = new DirectedGraph();
        NodeOrdering.NodeOrderInfo[] layers = new NodeOrdering.NodeOrderInfo[3];
        NodeMap layerOf = g.createNodeMap();
        Node[] n = new Node[3];
        for (int i = 0; i < 3; i++) {
            layers[i] = new NodeOrdering.NodeOrderInfo(i, false);
            n[i] = g.createNode();
            layerOf.set(n[i], layers[i]);
        }
        for (int i = 0; i < 3; i++) {
            g.createEdge(n[0], n[2]);
            g.createEdge(n[2], n[1]);
        }
        NodeOrdering.orderNodes(g, layerOf);
        assertEquals(1, layers[2].getPosition());
        for (int i = 0; i < 3; i++) {
            layers[i].setPosition(i);
            layers[i].setFixed(true);
        }
        NodeOrdering.orderNodes(g, layerOf);
        assertEquals(2, layers[2].getPosition());
    }
}
