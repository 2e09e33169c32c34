package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.ports.BaseLayerer;
import app.layout.ports.HierarchicKeys;
import app.layout.random.RandomLayouter;
import grouping.DpKeys;

public class LayerStagesTest {

    static DirectedGraph twoComponents() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30, 20);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[3], n[4]);
        return g;
    }

    /**
     * Layers the graph through the given stage and checks that all edges point down and that both
     * components start in the top layer.
     */
    static int layer(DirectedGraph g, LayoutStage stage) {
        NodeMap layer = g.createNodeMap();
        int count = new LayeringStep(stage).measure(g, layer, new EdgeList());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertTrue(layer.getInt(ec.edge().source()) < layer.getInt(ec.edge().target()));
        }
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            if (nc.node().inDegree() == 0) {
                assertEquals(0, layer.getInt(nc.node()));
            }
        }
        return count;
    }

    @Test
    public void componentsAreLayeredAloneAndMergedAtTheTop() {
        assertEquals(3, layer(twoComponents(), new SortingStep(new IncrementalLayouterStage(new BaseLayerer()))));

        DirectedGraph h = twoComponents();
        NodeMap all = h.createNodeMap();
        for (NodeCursor nc = h.nodes(); nc.ok(); nc.next()) {
            all.putBoolean(nc.node(), true);
        }
        h.addDataProvider(LayoutFlags.COMPONENT_KEY, all);
        assertEquals(3, layer(h, new IncrementalLayerer()));
    }

    @Test
    public void sequenceConstraintsFollowTheTopLevelGroups() {
        DirectedGraph g = new DirectedGraph();
        Node groupA = g.createNode(), groupB = g.createNode();
        Node a1 = g.createNode(), a2 = g.createNode(), b1 = g.createNode(), free = g.createNode();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            g.setSizeXY(nc.node(), 30, 20);
        }
        g.createEdge(a1, a2);
        g.createEdge(a2, b1);
        g.createEdge(free, a1);
        NodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            ids.put(nc.node(), "n" + nc.node().index());
        }
        groups.putBoolean(groupA, true);
        groups.putBoolean(groupB, true);
        parents.put(a1, ids.get(groupA));
        parents.put(a2, ids.get(groupA));
        parents.put(b1, ids.get(groupB));
        g.addDataProvider(DpKeys.NODE_ID_DPKEY, ids);
        g.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, parents);
        g.addDataProvider(DpKeys.GROUP_DPKEY, groups);

        final DataProvider[] seen = new DataProvider[1];
        SequenceConstraintLayouter layouter = new SequenceConstraintLayouter();
        layouter.setCoreLayouter(new RandomLayouter() {
            public void doLayout(LayoutGraph graph) {
                seen[0] = graph.getDataProvider(HierarchicKeys.SEQUENCE_KEY);
                super.doLayout(graph);
            }
        });
        layouter.doLayout(g);

        assertNotNull(seen[0]);
        assertSame(seen[0].get(a1), seen[0].get(a2));
        assertNotSame(seen[0].get(a1), seen[0].get(b1));
        assertTrue(seen[0].get(free) instanceof SortKey);
        assertNotSame(seen[0].get(a1), seen[0].get(free));
        assertNull(g.getDataProvider(HierarchicKeys.SEQUENCE_KEY));
        assertSame(parents, g.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY));
        assertEquals(3, g.edgeCount());
    }

    @Test
    public void markedNodesGoBetweenTheirNeighboursInTheFixedLayers() {
        DirectedGraph g = twoComponents();
        Node[] n = g.getNodeArray();
        Node x = g.createNode();
        g.createEdge(n[1], x);
        g.createEdge(x, n[2]);
        g.createEdge(n[0], n[3]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = factory.createLayers();
        for (int i = 0; i < 3; i++) {
            layers.assignAt((byte) 0, i).addNode(n[i]);
        }
        NodeMap marked = g.createNodeMap();
        marked.putBoolean(x, true);
        marked.putBoolean(n[3], true);
        marked.putBoolean(n[4], true);
        g.addDataProvider(LayoutFlags.COMPONENT_KEY, marked);
        new IncrementalLayerer().applyWithRouting(g, layers, context);

        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertTrue(context.getNodeData(ec.edge().source()).getLayerIndex() < context.getNodeData(ec.edge().target()).getLayerIndex());
        }
    }

    @Test
    public void layeringStepReportsTheEdgeThatClosesACycle() {
        DirectedGraph g = twoComponents();
        Node[] n = g.getNodeArray();
        app.graph.Edge back = g.createEdge(n[2], n[0]);
        EdgeList reversed = new EdgeList();
        new LayeringStep(new IncrementalLayouterStage(new BaseLayerer())).measure(g, g.createNodeMap(), reversed);

        assertEquals(1, reversed.size());
        assertSame(back, reversed.first());
        assertSame(n[2], back.source());
    }
}
