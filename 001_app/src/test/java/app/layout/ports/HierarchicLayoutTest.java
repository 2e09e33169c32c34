package app.layout.ports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;

/**
 * The layered layout as its stages join: a layerer, the layer sequencer and a drawer.
 */
public class HierarchicLayoutTest {

    static DirectedGraph dag(int[][] edges, int nodes) {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[nodes];
        for (int i = 0; i < nodes; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30 + 5 * i, 20 + i);
        }
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(n[edges[i][0]], n[edges[i][1]]);
        }
        return g;
    }

    /** Runs the stages and checks that layers go down, edges point down and no layer overlaps. */
    static NodeList[] layout(DirectedGraph g, LayoutStage drawer) {
        NodeMap layer = g.createNodeMap();
        int count = new BaseLayerer().measure(g, layer, new EdgeList());
        NodeList[] layers = new PointPath().route(g, layer, count);
        drawer.setNodeMap(g.createNodeMap());
        drawer.layoutLayers(g, layers, layer);

        for (int i = 0; i < layers.length; i++) {
            double right = -Double.MAX_VALUE;
            for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                assertEquals(i, layer.getInt(v));
                assertEquals(g.getCenterY(layers[i].first()), g.getCenterY(v), 1e-9);
                assertTrue(g.getX(v) >= right);
                right = g.getX(v) + g.getWidth(v);
            }
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(g.getY(e.source()) + g.getHeight(e.source()) < g.getY(e.target()));
        }
        return layers;
    }

    static final int[][] DAG = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {2, 4}, {3, 5}, {2, 5}, {4, 6}, {5, 6}};

    @Test
    public void layeredLayoutWithAlignedBlocks() {
        DirectedGraph g = dag(DAG, 7);
        NodeList[] layers = layout(g, new NodeAligner());
        assertEquals(4, layers.length);
        assertEquals(3, layers[1].size());
        // a sink in a middle layer has no out-edge
        layers = layout(dag(new int[][] {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {1, 5}}, 6), new NodeAligner());
        assertEquals(2, layers[2].size());
    }

    @Test
    public void layeredLayoutWithCostFlowPlacement() {
        DirectedGraph g = dag(DAG, 7);
        layout(g, new CostFlowLayerer());
        // a chain of single nodes stays straight
        DirectedGraph chain = dag(new int[][] {{0, 1}, {1, 2}}, 3);
        layout(chain, new CostFlowLayerer());
        assertEquals(chain.getCenterX(chain.firstNode()), chain.getCenterX(chain.lastNode()), 1e-6);
    }

    @Test
    public void layeredLayoutWithPolylinePlacement() {
        DirectedGraph g = dag(DAG, 7);
        layout(g, new PolylineLayouter());
        // the sink is pulled between its two parents
        Node sink = g.lastNode();
        Node left = sink.firstInEdge().source(), right = sink.lastInEdge().source();
        double x = g.getCenterX(sink);
        assertTrue(Math.min(g.getCenterX(left), g.getCenterX(right)) < x);
        assertTrue(x < Math.max(g.getCenterX(left), g.getCenterX(right)));
    }

    @Test
    public void crossingMinimisationRemovesAvoidableCrossings() {
        // the depth first order of the second layer, 2 4 3, has one crossing; 4 2 3 has none
        DirectedGraph g = dag(new int[][] {{0, 2}, {1, 2}, {1, 3}, {0, 4}}, 5);
        NodeMap layer = g.createNodeMap();
        int count = new BaseLayerer().measure(g, layer, new EdgeList());
        PointPath sequencer = new PointPath();
        sequencer.setCostMode(PointPath.MEDIAN_MODE);
        NodeList[] layers = sequencer.route(g, layer, count);
        assertEquals(0, sequencer.getCrossingCount());
        int[] pos = new int[g.nodeCount()];
        for (int i = 0; i < layers.length; i++) {
            int p = 0;
            for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
                pos[nc.node().index()] = p++;
            }
        }
        for (EdgeCursor e1 = g.edges(); e1.ok(); e1.next()) {
            for (EdgeCursor e2 = g.edges(); e2.ok(); e2.next()) {
                Edge a = e1.edge(), b = e2.edge();
                if (layer.getInt(a.source()) == layer.getInt(b.source())) {
                    int s = pos[a.source().index()] - pos[b.source().index()];
                    int t = pos[a.target().index()] - pos[b.target().index()];
                    assertTrue(s * t >= 0);
                }
            }
        }
    }

    @Test
    public void sourcePortSidesOrderTheTargets() {
        DirectedGraph g = dag(new int[][] {{0, 1}, {0, 2}, {1, 3}, {2, 3}}, 4);
        Edge toFirst = g.firstNode().firstOutEdge();
        Edge toSecond = g.firstNode().lastOutEdge();
        EdgeMap sides = g.createEdgeMap();
        sides.put(toFirst, new PortConstraint(PortConstraint.EAST, false));
        sides.put(toSecond, new PortConstraint(PortConstraint.WEST, true));
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sides);
        NodeMap layer = g.createNodeMap();
        int count = new BaseLayerer().measure(g, layer, new EdgeList());
        NodeList[] layers = new PointPath().route(g, layer, count);
        assertEquals(toSecond.target(), layers[1].first());
        assertEquals(toFirst.target(), layers[1].last());
        // parallel edges with the same side and no rank
        g = dag(new int[][] {{0, 1}, {0, 1}}, 2);
        g.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, new app.util.AbstractPredicate() {
            public Object getObject(Object edge) {
                return new PortConstraint(PortConstraint.SOUTH, false);
            }
        });
        layer = g.createNodeMap();
        assertEquals(2, new PointPath().route(g, layer, new BaseLayerer().measure(g, layer, new EdgeList())).length);
    }

    @Test
    public void wrappedDrawerAlignsTheTopsAndKeepsTheLayers() {
        DirectedGraph g = dag(new int[][] {{0, 1}, {0, 2}, {1, 3}, {2, 3}}, 4);
        g.addDataProvider(AlignmentLayerer.ALIGNMENT_POINT_KEY, new AlignmentLayerer.NegativeHalfSize());
        NodeMap layer = g.createNodeMap();
        int count = new BaseLayerer().measure(g, layer, new EdgeList());
        NodeList[] layers = new PointPath().route(g, layer, count);
        LayoutStage drawer = new AlignmentLayerer(new DummyNodeInserter(new NodeAligner()));
        drawer.setNodeMap(g.createNodeMap());
        drawer.layoutLayers(g, layers, layer);

        assertEquals(4, g.nodeCount());
        assertEquals(2, layers[1].size());
        Node left = layers[1].first(), right = layers[1].last();
        assertEquals(g.getY(left), g.getY(right), 1e-9);
        assertTrue(g.getHeight(left) != g.getHeight(right));
        assertTrue(g.getX(left) + g.getWidth(left) <= g.getX(right));
        assertTrue(g.getY(left) > g.getY(g.firstNode()) + g.getHeight(g.firstNode()));
    }

    @Test
    public void backwardEdgesLeaveAtTheBottomAndEnterAtTheTop() {
        DirectedGraph g = dag(new int[][] {{0, 1}, {1, 2}}, 3);
        Edge back = g.createEdge(g.firstNode(), g.lastNode());
        g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, new app.util.AbstractPredicate() {
            public Object getObject(Object edge) {
                return new PortConstraint(PortConstraint.EAST, true);
            }
        });
        y.layout.hierarchic.incremental.DefaultDummyNodeFactory factory =
            new y.layout.hierarchic.incremental.DefaultDummyNodeFactory(g);
        y.layout.hierarchic.incremental.LayerList layers = factory.createLayers();
        new y.layout.hierarchic.incremental.IncrementalLayouterStage(new BaseLayerer())
            .applyWithRouting(g, layers, factory.getContext());
        g.reverseEdge(back);

        new BundleStage(null).applyTo(g, layers, factory.getContext(), factory);
        // the backward edge leaves its source at the bottom; its constrained end keeps its side
        assertTrue(factory.getContext().getEdgeData(back).getSourceConstraint().isSouth());
        assertTrue(factory.getContext().getEdgeData(back).getTargetConstraint().isEast());
        assertEquals(null, factory.getContext().getEdgeData(g.firstNode().firstOutEdge()).getSourceConstraint());
    }

    @Test
    public void nodeLabelsStickingOutWidenTheGap() {
        DirectedGraph g = dag(new int[][] {{0, 1}, {0, 2}}, 3);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            app.layout.LayoutDataHolder label = new app.layout.LayoutDataHolder();
            label.setBox(new app.geometry.BoundsBox(new app.geometry.Point(-60, 10), new app.geometry.Rect(60, 10)));
            g.setSequence(nc.node(), label);
        }
        NodeList[] layers = layout(g, new DelegatingLayouter(new NodeAligner()));

        Node left = layers[1].first(), right = layers[1].last();
        assertTrue(g.getX(right) - g.getX(left) - g.getWidth(left) >= 60 - 1e-9);
    }
}
