package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Cursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import org.junit.Test;

public class ComponentsTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    private static String sizes(NodeList[] lists) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < lists.length; i++) {
            result.append(lists[i].size());
        }
        return result.toString();
    }

    @Test
    public void connectedBiconnectedAndStrongComponents() {
        Graph g = new Graph();
        Node[] n = nodes(g, 7);
        // triangle 0 1 2 with a tail 2 -> 3 -> 4 and a separate edge 5 -> 6
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[0]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[3], n[4]);
        g.createEdge(n[5], n[6]);

        assertEquals("52", sizes(GraphComponents.connectedComponents(g)));
        assertFalse(GraphComponents.isConnected(g));

        EdgeMap blocks = g.createEdgeMap();
        NodeMap cut = g.createNodeMap();
        // blocks: the triangle, 2-3, 3-4 and 5-6
        assertEquals(4, GraphComponents.countBlocks(g, blocks, cut));
        assertTrue(cut.getBool(n[2]) && cut.getBool(n[3]));
        assertFalse(cut.getBool(n[0]) || cut.getBool(n[4]) || cut.getBool(n[5]));
        assertEquals(blocks.getInt(g.getEdgeArray()[0]), blocks.getInt(g.getEdgeArray()[2]));

        // strong components: the triangle and each other node alone
        assertEquals(5, GraphComponents.groupByStrongComponent(g).length);
        g.createEdge(n[4], n[2]);
        assertEquals(3, GraphComponents.groupByStrongComponent(g).length);
        assertFalse(GraphComponents.isStronglyConnected(g));

        assertEquals(1, GraphComponents.makeConnected(g).size());
        assertTrue(GraphComponents.isConnected(g));
    }

    @Test
    public void independentSetsPartitionTheNodes() {
        Graph g = new Graph();
        Node[] n = nodes(g, 5);
        // a path 0-1-2-3 plus 4 joined to 1 and 3
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[4], n[1]);
        g.createEdge(n[4], n[3]);

        NodeList set = ComponentCollector.collectComponent(g);
        assertIndependent(set);
        assertEquals(3, set.size());

        NodeList[] sets = ComponentCollector.partitionComponents(g);
        int total = 0;
        for (int i = 0; i < sets.length; i++) {
            assertIndependent(sets[i]);
            total += sets[i].size();
        }
        assertEquals(5, total);
        assertEquals(2, sets.length);
        // the graph is given back whole
        assertEquals(5, g.nodeCount());
        assertEquals(5, g.edgeCount());
    }

    private static void assertIndependent(NodeList set) {
        for (Cursor c = set.cursor(); c.ok(); c.next()) {
            for (Cursor d = set.cursor(); d.ok(); d.next()) {
                assertTrue(((Node) c.current()).getEdge((Node) d.current()) == null);
            }
        }
    }
}
