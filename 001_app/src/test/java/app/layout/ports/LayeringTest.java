package app.layout.ports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;

public class LayeringTest {

    static Node[] nodes(DirectedGraph g, int count) {
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30, 20);
        }
        return n;
    }

    static void assertDownward(DirectedGraph g, NodeMap layer) {
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(e.isSelfLoop() || layer.getInt(e.source()) < layer.getInt(e.target()));
        }
    }

    @Test
    public void baseLayererTurnsCycleEdgesAndLayersByLongestPath() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 5);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        Edge back = g.createEdge(n[2], n[0]);
        g.createEdge(n[0], n[3]);
        g.createEdge(n[3], n[2]);
        g.createEdge(n[4], n[4]);
        NodeMap layer = g.createNodeMap();
        EdgeList reversed = new EdgeList();

        assertEquals(3, new BaseLayerer().measure(g, layer, reversed));
        assertEquals(1, reversed.size());
        assertTrue(reversed.contains(back));
        assertEquals(n[0], back.source());
        assertDownward(g, layer);
        assertEquals(0, layer.getInt(n[0]));
        assertEquals(2, layer.getInt(n[2]));
        assertEquals(0, layer.getInt(n[4]));
    }

    @Test
    public void tightModeShortensTheEdges() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 4);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[3], n[2]);
        BaseLayerer layerer = new BaseLayerer();
        NodeMap layer = g.createNodeMap();
        layerer.measure(g, layer, new EdgeList());
        assertEquals(0, layer.getInt(n[3]));

        layerer.setMode(BaseLayerer.MODE_TIGHT);
        assertEquals(3, layerer.measure(g, layer, new EdgeList()));
        assertEquals(1, layer.getInt(n[3]));
        assertDownward(g, layer);
    }

    @Test
    public void givenLayersAreCompactedAndUpwardEdgesTurned() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 4);
        Edge up = g.createEdge(n[1], n[0]);
        g.createEdge(n[0], n[2]);
        NodeMap ids = g.createNodeMap();
        int[] given = {3, 9, 9, 20};
        for (int i = 0; i < n.length; i++) {
            ids.putInt(n[i], given[i]);
        }
        g.addDataProvider(CompactionStage.LAYER_ID_KEY, ids);
        NodeMap layer = g.createNodeMap();
        EdgeList reversed = new EdgeList();

        assertEquals(3, new CompactionStage().measure(g, layer, reversed));
        assertEquals(0, layer.getInt(n[0]));
        assertEquals(1, layer.getInt(n[1]));
        assertEquals(1, layer.getInt(n[2]));
        assertEquals(2, layer.getInt(n[3]));
        assertEquals(1, reversed.size());
        assertEquals(n[0], up.source());
    }

    @Test(expected = IllegalArgumentException.class)
    public void givenLayersNeedTheirProvider() {
        DirectedGraph g = new DirectedGraph();
        nodes(g, 1);
        new CompactionStage().measure(g, g.createNodeMap(), new EdgeList());
    }

    @Test
    public void layersFollowTheVerticalExtents() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 3);
        g.setLocation(n[0], 0, 0);
        g.setLocation(n[1], 50, 10);
        g.setLocation(n[2], 0, 100);
        Edge up = g.createEdge(n[2], n[1]);
        NodeMap layer = g.createNodeMap();
        EdgeList reversed = new EdgeList();

        assertEquals(2, new LayerAssigner().measure(g, layer, reversed));
        assertEquals(layer.getInt(n[0]), layer.getInt(n[1]));
        assertEquals(1, layer.getInt(n[2]));
        assertEquals(1, reversed.size());
        assertEquals(n[1], up.source());
    }

    @Test
    public void layerConstraintsAreKept() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 5);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[3], n[4]);
        ConstraintLayerer.ConstraintFactory constraints = ConstraintLayerer.createConstraintFactory(g);
        constraints.addMinDistanceLength(n[0], n[3], 2);
        constraints.addSameLayer(n[2], n[4]);
        NodeMap layer = g.createNodeMap();

        new ConstraintLayerer().measure(g, layer, new EdgeList());
        assertDownward(g, layer);
        assertTrue(layer.getInt(n[3]) >= layer.getInt(n[0]) + 2);
        assertEquals(layer.getInt(n[2]), layer.getInt(n[4]));

        // a constraint at a node that is merged into its same-layer partner stays
        constraints.clearNodeConstraints(n[3]);
        constraints.addMinDistanceLength(n[2], n[3], 1);
        new ConstraintLayerer().measure(g, layer, new EdgeList());
        assertEquals(layer.getInt(n[2]), layer.getInt(n[4]));
        assertTrue(layer.getInt(n[3]) > layer.getInt(n[2]));

        constraints.clearNodeConstraints(n[3]);
        constraints.clearNodeConstraints(n[4]);
        constraints.addLayerFixed(n[4]);
        constraints.addUnlayered(n[1]);
        new ConstraintLayerer().measure(g, layer, new EdgeList());
        assertEquals(0, layer.getInt(n[4]));
        for (int i = 0; i < n.length; i++) {
            assertTrue(layer.getInt(n[1]) >= layer.getInt(n[i]));
        }
        constraints.dispose();
    }

    @Test(expected = IllegalArgumentException.class)
    public void circularConstraintsAreRejected() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = nodes(g, 2);
        ConstraintLayerer.ConstraintFactory constraints = ConstraintLayerer.createConstraintFactory(g);
        constraints.addMinDistance(n[0], n[1]);
        constraints.addMinDistance(n[1], n[0]);
        new ConstraintLayerer().measure(g, g.createNodeMap(), new EdgeList());
    }
}
