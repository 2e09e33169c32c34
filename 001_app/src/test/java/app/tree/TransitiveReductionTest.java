package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.graph.CyclicGraphException;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class TransitiveReductionTest {

    @Test
    public void closureAndReductionOfADag() {
        Graph g = new Graph();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        // chain 0 -> 1 -> 2 -> 3 with the shortcuts 0 -> 2 and 1 -> 3, and 4 -> 2
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[3]);
        Edge e02 = g.createEdge(n[0], n[2]);
        Edge e13 = g.createEdge(n[1], n[3]);
        g.createEdge(n[4], n[2]);

        EdgeList transitive = new EdgeList();
        TransitiveReduction.transitiveReduction(g, transitive);
        assertEquals(2, transitive.size());
        assertTrue(transitive.contains(e02) && transitive.contains(e13));
        assertEquals(6, g.edgeCount());

        TransitiveReduction.removeTransitiveEdges(g);
        assertEquals(4, g.edgeCount());
        assertNull(n[0].getEdgeTo(n[2]));

        EdgeList added = new EdgeList();
        TransitiveReduction.addTransitiveEdges(g, added);
        // closure: 0 reaches 1,2,3; 1 reaches 2,3; 2 reaches 3; 4 reaches 2,3
        assertEquals(8, g.edgeCount());
        assertEquals(4, added.size());
        assertNotNull(n[0].getEdgeTo(n[3]));
        assertNotNull(n[4].getEdgeTo(n[3]));

        g.createEdge(n[3], n[0]);
        try {
            TransitiveReduction.transitiveReduction(g, null);
            fail();
        } catch (CyclicGraphException expected) {
            assertEquals(9, g.edgeCount());
        }
    }

    @Test
    public void shortcutCreatedBeforeItsPath() {
        Graph g = new Graph();
        Node[] n = {g.createNode(), g.createNode(), g.createNode()};
        Edge e02 = g.createEdge(n[0], n[2]);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        EdgeList transitive = new EdgeList();
        TransitiveReduction.transitiveReduction(g, transitive);
        assertEquals(1, transitive.size());
        assertSame(e02, transitive.first());
    }
}
