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
import app.util.DataFactory;
import y.layout.hierarchic.incremental.GroupingSupport;

/**
 * The layering of NodeLayerer in its fast and balanced modes.
 */
public class NodeLayererTest {

    /** The grouping support the caller hands in: no groups. */
    static void registerGroups(DirectedGraph g) {
        g.addDataProvider("groupingSupport", DataFactory.constant(new GroupingSupport() {
            public boolean isEnabled() { return false; }
            public boolean isGroupNode(Node node) { return false; }
            public void begin() { }
            public void end() { }
        }));
    }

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
            registerGroups(g);
            NodeMap layer = g.createNodeMap();
            assertEquals(4, layer(g, mode == 0, layer));
            assertEquals(7, g.nodeCount());
        }
    }
}
