package app.layout.ports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DirectedGraph;

/**
 * The layering of NodeLayerer in its fast and balanced modes.
 */
public class NodeLayererTest {

    /** Layers every edge downwards, uses layers 0..count-1 without gaps and returns the count. */
    static int layer(DirectedGraph g, boolean fast, NodeMap layer) {
        NodeLayerer layerer = new NodeLayerer();
        layerer.setFastMode(fast);
        int count = layerer.measure(g, layer, new EdgeList());
        boolean[] used = new boolean[count];
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            used[layer.getInt(nc.node())] = true;
        }
        for (int i = 0; i < count; i++) {
            assertTrue("layer " + i + " is empty", used[i]);
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(layer.getInt(e.source()) < layer.getInt(e.target()));
        }
        return count;
    }

    @Test
    public void fastAndBalancedLayeringPointEdgesDown() {
        for (int mode = 0; mode < 2; mode++) {
            DirectedGraph g = HierarchicLayoutTest.dag(HierarchicLayoutTest.DAG, 7);
            NodeMap layer = g.createNodeMap();
            assertEquals(4, layer(g, mode == 0, layer));
            assertEquals(7, g.nodeCount());
        }
    }

    @Test
    public void plainCallLeavesTheGroupNodesOfTheGraphOut() {
        for (int mode = 0; mode < 2; mode++) {
            DirectedGraph g = HierarchicLayoutTest.dag(HierarchicLayoutTest.DAG, 7);
            Node[] n = g.getNodeArray();
            Node group = g.createNode();
            g.createEdge(n[6], group);
            g.createEdge(group, n[0]);
            NodeMap groups = g.createNodeMap();
            groups.putBoolean(group, true);
            g.addDataProvider(grouping.DpKeys.GROUP_DPKEY, groups);
            NodeLayerer layerer = new NodeLayerer();
            layerer.setFastMode(mode == 0);
            assertEquals(4, layerer.measure(g, g.createNodeMap(), new EdgeList()));
            assertEquals(8, g.nodeCount());
        }
    }
}
