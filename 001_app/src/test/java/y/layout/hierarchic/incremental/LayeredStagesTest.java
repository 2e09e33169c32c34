package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.ports.BaseLayerer;

/**
 * The stages of the layered layout on the layers and layout data that the dummy node factory
 * keeps: long edges, crossing minimisation, spacing, ports and self loops.
 */
public class LayeredStagesTest {

    static Node[] nodes(DirectedGraph g, int count) {
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 40, 30);
        }
        return n;
    }

    /** Layers the graph and puts a bend node of each long edge into every layer it passes. */
    static LayerList layers(LayoutGraph g, DefaultDummyNodeFactory factory) {
        LayerList layers = factory.createLayers();
        new IncrementalLayouterStage(new BaseLayerer()).applyWithRouting(g, layers, factory.getContext());
        new LaneEdgeRouter().insertDummyNodes(g, layers, factory.getContext(), factory);
        return layers;
    }

    /** Places the nodes of each layer side by side, 100 below the previous layer. */
    static void place(LayoutGraph g, LayerList layers) {
        for (int i = 0; i < layers.size(); i++) {
            double x = 0;
            for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
                g.setLocation(nc.node(), x, 100 * i);
                x += g.getWidth(nc.node()) + 30;
            }
        }
    }

    static int crossings(LayoutGraph g, LayoutContext context) {
        int count = 0;
        for (EdgeCursor a = g.edges(); a.ok(); a.next()) {
            for (EdgeCursor b = g.edges(); b.ok(); b.next()) {
                Edge e = a.edge(), f = b.edge();
                if (e.index() < f.index() && context.getNodeData(e.source()).getLayerIndex()
                        == context.getNodeData(f.source()).getLayerIndex()) {
                    int s = context.getNodeData(e.source()).getListIndex() - context.getNodeData(f.source()).getListIndex();
                    int t = context.getNodeData(e.target()).getListIndex() - context.getNodeData(f.target()).getListIndex();
                    if (s * t < 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @Test
    public void longEdgesRunThroughBendNodesAndFoldBack() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 4);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[3]);
        Edge longEdge = g.createEdge(n[0], n[3]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = layers(g, factory);

        assertEquals(4, layers.size());
        assertFalse(g.contains(longEdge));
        Node bend = n[0].lastOutEdge().target();
        for (int i = 1; i < 3; i++) {
            assertEquals(ConstraintInfo.TYPE_BEND, context.getNodeData(bend).getType());
            assertEquals(i, context.getNodeData(bend).getLayerIndex());
            assertEquals(longEdge, context.getNodeData(bend).getEdge());
            bend = bend.firstOutEdge().target();
        }
        assertEquals(n[3], bend);

        place(g, layers);
        new LaneEdgeRouter().simplifyEdgePaths(g, context);
        assertEquals(4, g.nodeCount());
        assertTrue(g.contains(longEdge));
        // the bends of the chain stay on the edge, at the places of its bend nodes
        assertEquals(4, g.getEdgePathPointList(longEdge).size());
    }

    @Test
    public void crossingMinimizerRemovesAvoidableCrossings() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 6);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[0], n[4]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[5]);
        g.createEdge(n[0], n[5]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = layers(g, factory);
        assertEquals(2, crossings(g, context));

        new CrossingMinimizer().layout(g, layers, context, factory);
        assertEquals(0, crossings(g, context));
        assertEquals(7, g.nodeCount());
        assertEquals(4, layers.getLayer(1).getNodes().size());
    }

    @Test
    public void neighboursKeepTheirSpacing() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 4);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[0], n[3]);
        g.createEdge(n[0], n[3]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = layers(g, factory);
        LayoutGraphContext middle = layers.getLayer(1);
        ListCell cell = middle.getNodes().firstCell().next();
        Node bend1 = (Node) cell.getValue(), bend2 = (Node) cell.next().getValue();
        g.setSourcePort(bend1.firstInEdge(), new Point(-5, 15));
        g.setSourcePort(bend2.firstInEdge(), new Point(7, 15));

        CostCalculator spacing = new CostCalculator();
        spacing.init(g, layers, context);
        // two nodes of the graph keep the base spacing
        assertEquals(30, spacing.getDistance(g, layers.getLayer(0), context, n[0], n[2]), 1e-9);
        // bend nodes of edges that leave one node keep the distance of their ports
        assertEquals(12, spacing.getDistance(g, middle, context, bend1, bend2), 1e-9);
        // a graph node beside a bend node keeps the label spacing
        assertEquals(15, spacing.getDistance(g, middle, context, n[1], bend1), 1e-9);
        // where the ports at the shared end lie farther apart, that distance holds
        g.setTargetPort(bend1.firstOutEdge(), new Point(-10, -15));
        g.setTargetPort(bend2.firstOutEdge(), new Point(10, -15));
        spacing.init(g, layers, context);
        assertEquals(20, spacing.getDistance(g, middle, context, bend1, bend2), 1e-9);
        spacing.dispose(g, layers, context);
    }

    static void assertOrthogonalAround(LayoutGraph g, Edge loop) {
        Node v = loop.source();
        Point last = g.getSourcePoint(loop);
        for (ListCell c = g.getEdgePathPointList(loop).firstCell(); c != null; c = c.next()) {
            Point p = (Point) c.getValue();
            assertTrue(p.x == last.x || p.y == last.y);
            assertTrue(p.x < g.getX(v) || p.x > g.getX(v) + g.getWidth(v)
                    || p.y < g.getY(v) || p.y > g.getY(v) + g.getHeight(v));
            last = p;
        }
        Point end = g.getTargetPoint(loop);
        assertTrue(end.x == last.x || end.y == last.y);
    }

    @Test
    public void portsAreSpreadAndSelfLoopsRunAroundTheNode() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 3);
        Edge toLeft = g.createEdge(n[0], n[1]);
        Edge toRight = g.createEdge(n[0], n[2]);
        Edge inner = g.createEdge(n[0], n[0]);
        Edge outer = g.createEdge(n[0], n[0]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        EdgeRouter selfLoops = new EdgeRouter();
        selfLoops.addNodes(g);
        LayerList layers = layers(g, factory);
        place(g, layers);

        selfLoops.assignPorts(g, context);
        OrthogonalEdgeRouter ports = new OrthogonalEdgeRouter();
        ports.setPreprocessor(new SameLayerEdgeSupport(context, factory));
        ports.setEdgeRouter(selfLoops);
        ports.routeEdges(g, layers, context, factory);
        selfLoops.routeEdges(g, layers, context);
        selfLoops.hideNodes(g);
        selfLoops.translateBendPoints(g, layers, context);

        // edges leave at the bottom, in the order of their targets, and enter at the top
        double bottom = g.getY(n[0]) + g.getHeight(n[0]);
        assertEquals(bottom, g.getSourcePoint(toLeft).y, 1e-9);
        assertEquals(bottom, g.getSourcePoint(toRight).y, 1e-9);
        assertTrue(g.getSourcePoint(toLeft).x < g.getSourcePoint(toRight).x);
        assertEquals(g.getY(n[1]), g.getTargetPoint(toLeft).y, 1e-9);

        assertOrthogonalAround(g, inner);
        assertOrthogonalAround(g, outer);
        Point innerCorner = (Point) g.getEdgePathPointList(inner).firstValue();
        Point outerCorner = (Point) g.getEdgePathPointList(outer).firstValue();
        assertNotEquals(innerCorner.y, outerCorner.y, 1e-9);
    }

    /** Layers four two-node components for the given target ratio. */
    static int layersForRatio(double ratio) {
        DirectedGraph g = new DirectedGraph();
        for (int c = 0; c < 4; c++) {
            Node[] n = nodes(g, 2);
            g.createEdge(n[0], n[1]);
        }
        AspectRatioLayerer layerer = new AspectRatioLayerer(new IncrementalLayouterStage(new BaseLayerer()));
        layerer.setAspectRatio(ratio);
        app.graph.NodeMap layer = g.createNodeMap();
        app.graph.EdgeList reversed = new app.graph.EdgeList();
        int count = new LayeringStep(layerer).measure(g, layer, reversed);
        assertEquals(0, reversed.size());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertEquals(layer.getInt(ec.edge().source()) + 1, layer.getInt(ec.edge().target()));
        }
        return count;
    }

    @Test
    public void componentsAreArrangedForTheAspectRatio() {
        // wide: the components stand side by side; tall: they are stacked
        assertEquals(2, layersForRatio(10));
        assertEquals(8, layersForRatio(0.1));
    }

    @Test
    public void sameLayerEdgesGetFacingSidePorts() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 4);
        g.createEdge(n[0], n[1]);
        Edge same = g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[0], n[3]);
        app.graph.NodeMap ids = g.createNodeMap();
        int[] given = {0, 1, 1, 2};
        for (int i = 0; i < n.length; i++) {
            ids.putInt(n[i], given[i]);
        }
        g.addDataProvider(app.layout.ports.CompactionStage.LAYER_ID_KEY, ids);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = factory.createLayers();
        new app.layout.ports.CompactionStage().applyWithRouting(g, layers, context);

        SameLayerEdgeSupport sameLayer = new SameLayerEdgeSupport(context, factory);
        sameLayer.collectSameLayerEdges(g);
        assertFalse(g.contains(same));
        assertEquals(1, context.getNodeData(n[1]).getEdgeCount());
        new LaneEdgeRouter().insertDummyNodes(g, layers, context, factory);
        new CrossingMinimizer().layout(g, layers, context, factory);
        sameLayer.assignPortSides(g, layers, context, factory);
        place(g, layers);
        OrthogonalEdgeRouter ports = new OrthogonalEdgeRouter();
        ports.setPreprocessor(sameLayer);
        ports.setEdgeRouter(new EdgeRouter());
        ports.routeEdges(g, layers, context, factory);

        // the edge is back and runs straight between the facing sides of its ends
        assertTrue(g.contains(same));
        Node left = g.getX(n[1]) < g.getX(n[2]) ? n[1] : n[2];
        Node right = left == n[1] ? n[2] : n[1];
        Point atLeft = left == n[1] ? g.getSourcePoint(same) : g.getTargetPoint(same);
        Point atRight = left == n[1] ? g.getTargetPoint(same) : g.getSourcePoint(same);
        assertEquals(g.getX(left) + g.getWidth(left), atLeft.x, 1e-9);
        assertEquals(g.getX(right), atRight.x, 1e-9);
        assertEquals(atLeft.y, atRight.y, 1e-9);
    }

    @Test
    public void edgesOfASourceGroupShareTheirFirstSegment() {
        DirectedGraph g = new DirectedGraph();
        Node s = nodes(g, 1)[0];
        Node[] t = nodes(g, 3);
        app.graph.EdgeMap groups = g.createEdgeMap();
        Edge[] e = new Edge[3];
        for (int i = 0; i < 3; i++) {
            e[i] = g.createEdge(s, t[i]);
            groups.put(e[i], "group");
        }
        g.addDataProvider(app.layout.PortConstraintKeys.SOURCE_GROUP_KEY, groups);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = layers(g, factory);
        EdgeBundler bundler = new EdgeBundler();
        g.addDataProvider(LayoutFlags.CONFIG_KEY, app.util.DataFactory.constant(new BundleSettings()));
        bundler.bundleEdges(g, layers, context, factory);

        // a layer of type 2 holds the joint where the edges leave the source together
        assertEquals(3, layers.size());
        assertEquals(2, layers.getLayer(1).getType());
        Node joint = layers.getLayer(1).getNodes().first();
        assertEquals(ConstraintInfo.TYPE_SOURCE_GROUP, context.getNodeData(joint).getType());
        assertEquals(1, s.outDegree());
        assertEquals(joint, s.firstOutEdge().target());
        assertEquals(3, joint.outDegree());

        place(g, layers);
        Point at = g.getCenter(joint);
        bundler.drawBundles(g, layers, context);
        bundler.clearState(g);
        assertEquals(4, g.nodeCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(g.contains(e[i]));
            assertEquals(at.x, ((Point) g.getEdgePathPointList(e[i]).firstValue()).x, 1e-9);
            assertEquals(at.y, ((Point) g.getEdgePathPointList(e[i]).firstValue()).y, 1e-9);
        }
    }

    @Test
    public void layersFollowTheOrderOfTheLanes() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 3);
        app.graph.NodeMap lanes = g.createNodeMap();
        lanes.put(n[0], new SortKey(Integer.valueOf(2)));
        lanes.put(n[1], new SortKey(Integer.valueOf(0)));
        lanes.put(n[2], new SortKey(Integer.valueOf(1)));
        g.addDataProvider(app.layout.ports.HierarchicKeys.SEQUENCE_KEY, lanes);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = layers(g, factory);
        PortOrderAssigner order = new PortOrderAssigner();
        order.buildPortIndex(g, layers, context);
        order.assignPortOrder(g, layers, context);

        assertEquals(n[1], layers.getLayer(0).getNodes().first());
        assertEquals(n[0], layers.getLayer(0).getNodes().last());
        assertEquals(2, context.getNodeData(n[0]).getListIndex());
    }

    @Test
    public void anEdgeIsInsertedWhereItCrossesNothing() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 6);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[4]);
        g.createEdge(n[3], n[5]);
        Edge added = g.createEdge(n[0], n[5]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        g.hide(added);
        LayerList layers = layers(g, factory);
        g.unhide(added);

        new OrthogonalRouter().route(g, layers, context, factory,
            java.util.Collections.singletonList(added), app.util.DataFactory.constant(null));
        // the bend node of the new edge sits between the two nodes of the middle layer
        assertFalse(g.contains(added));
        assertEquals(3, layers.getLayer(1).getNodes().size());
        Node bend = n[0].lastOutEdge().target();
        assertEquals(ConstraintInfo.TYPE_BEND, context.getNodeData(bend).getType());
        assertEquals(1, context.getNodeData(bend).getListIndex());
        assertEquals(0, crossings(g, context));
    }
}
