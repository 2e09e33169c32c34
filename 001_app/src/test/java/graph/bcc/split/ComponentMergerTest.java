package graph.bcc.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class ComponentMergerTest {

    @Test
    public void keepsOneOfEachBundleOfParallelEdgesPreferringMarkedOnes() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge first = g.createEdge(a, b);
        Edge marked = g.createEdge(b, a);
        Edge third = g.createEdge(a, b);
        Edge single = g.createEdge(b, c);
        EdgeMap marks = g.createEdgeMap();
        marks.setInt(marked, 1);
        EdgeMap flags = g.createEdgeMap();

        ComponentMerger merger = new ComponentMerger(g, marks, flags);
        merger.mergeParallel();
        assertEquals(2, g.edgeCount());
        assertTrue(g.contains(marked));
        assertFalse(g.contains(first));
        assertEquals(3, merger.groupSize(marked));
        assertEquals(1, merger.groupSize(single));

        EdgeList unmarked = new EdgeList();
        EdgeList markedOnes = new EdgeList();
        merger.collectEdges(null, unmarked, markedOnes);
        assertEquals(2, unmarked.size());
        assertTrue(unmarked.contains(first) && unmarked.contains(third));
        assertTrue(markedOnes.isEmpty());
        merger.commit();
    }
}
