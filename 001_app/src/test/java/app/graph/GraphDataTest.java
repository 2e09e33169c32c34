package app.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.Ordering;
import java.util.Arrays;
import org.junit.Test;

public class GraphDataTest {

    @Test
    public void mapsAndDataProvidersKeepValuesPerNodeAndEdge() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Edge e = g.createEdge(v, w);

        NodeMap weights = g.createNodeMap();
        EdgeMap labels = g.createEdgeMap();
        weights.setDouble(v, 2.5);
        weights.set(w, 4);
        labels.set(e, "e");
        labels.setBool(v, true);
        g.addDataProvider("weight", weights);

        DataProvider dp = g.getDataProvider("weight");
        assertEquals(2.5, dp.getDouble(v), 0.0);
        assertEquals(4, dp.getInt(w));
        assertEquals("e", labels.get(e));
        assertTrue(labels.getBool(v));
        assertArrayEquals(new Object[] {"weight"}, g.toArray());
        assertSame(weights, g.getCollection("weight"));
        assertEquals(1, g.getRegisteredNodeMaps().length);

        g.disposeNodeMap(weights);
        g.disposeEdgeMap(labels);
        g.removeDataProvider("weight");
        assertNull(g.getDataProvider("weight"));
        assertEquals(0, g.getRegisteredNodeMaps().length);
        assertEquals(0, g.getRegisteredEdgeMaps().length);
    }

    @Test
    public void aKeyWithoutAValueReadsAsNullZeroOrFalse() {
        NodeMap m = GraphFactory.createNodeMap();
        Object key = new Object();
        assertNull(m.get(key));
        assertEquals(0, m.getInt(key));
        assertEquals(0.0, m.getDouble(key), 0.0);
        assertFalse(m.getBool(key));
        m.set(key, "text");
        assertFalse(m.contains(key));
    }

    @Test
    public void arrayMapsKeepTheValueOfAnElementAtItsCurrentIndex() {
        Graph g = new Graph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        Edge e = g.createEdge(b, c);
        g.removeNode(a);

        int[] data = new int[g.nodeCount()];
        NodeMap m = GraphFactory.createNodeMap(data);
        m.setInt(c, 7);
        assertEquals(7, data[1]);
        assertEquals(7.0, m.getDouble(c), 0.0);
        assertEquals(Integer.valueOf(7), m.get(c));

        EdgeMap flags = GraphFactory.createEdgeMap(new boolean[1]);
        flags.setBool(e, true);
        assertTrue(flags.getBool(e));
        assertTrue(DataFactory.fromArray(new Edge[] {null, e}).get(c) == e);
    }

    @Test
    public void constantsAndOrderingsReadTheirValues() {
        DataProvider one = DataFactory.constant(Integer.valueOf(1));
        assertEquals(1, one.getInt("any"));
        assertEquals(1.0, one.getDouble(null), 0.0);
        assertTrue(DataFactory.constant(Boolean.TRUE).getBool("x"));

        Graph g = new Graph();
        Node[] nodes = {g.createNode(), g.createNode(), g.createNode()};
        NodeMap ids = g.createNodeMap();
        ids.set(nodes[0], "c");
        ids.set(nodes[1], "a");
        ids.set(nodes[2], "b");
        Node[] sorted = (Node[]) nodes.clone();
        Arrays.sort(sorted, Ordering.byKey(ids));
        assertArrayEquals(new Node[] {nodes[1], nodes[2], nodes[0]}, sorted);
    }
}
