package app.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.util.GraphCopier;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class GraphTest {

    private static List names(NodeCursor c) {
        List result = new ArrayList();
        for (; c.ok(); c.next()) {
            result.add(c.node().toString());
        }
        return result;
    }

    @Test
    public void buildEditHideAndCopyAGraph() {
        Graph g = new Graph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        Edge ab = g.createEdge(a, b);
        Edge ac = g.createEdge(a, c);
        Edge cb = g.createEdge(c, b);
        g.createEdge(c, c);

        assertEquals(3, g.nodeCount());
        assertEquals(4, g.edgeCount());
        assertEquals(2, a.outDegree());
        assertEquals(4, c.degree());
        assertEquals("[#1, #2]", names(a.successors()).toString());
        assertEquals("[#0, #2]", names(b.predecessors()).toString());
        assertEquals("[#1, #2, #0, #2]", names(c.neighbors()).toString());
        assertSame(cb, c.getEdgeTo(b));
        assertSame(ab, a.firstEdge());
        assertSame(cb, b.lastEdge());
        assertNull(b.getEdgeTo(c));

        g.reverseEdge(ab);
        assertSame(b, ab.source());
        assertSame(ab, b.getEdgeTo(a));
        g.changeEdge(ab, c, a);
        assertEquals(0, b.outDegree());
        assertSame(ab, c.getEdgeTo(a));

        g.hideNode(c);
        assertFalse(g.containsNode(c));
        assertFalse(g.containsEdge(ac));
        assertEquals(2, g.nodeCount());
        assertEquals(0, g.edgeCount());
        assertEquals(1, b.index());
        g.unhideNode(c);
        g.unhideEdge(ac);
        assertEquals(2, c.index());
        assertSame(ac, a.firstOutEdge());

        Graph copy = new GraphCopier(new DefaultCopier()).copy(g);
        assertEquals(3, copy.nodeCount());
        assertEquals(1, copy.edgeCount());
        Edge e = copy.firstEdge();
        assertEquals("#0 -> #2", e.toString());
        assertSame(copy, e.getGraph());
    }

    @Test
    public void aCursorMovesOnFromAnEdgeThatIsHiddenUnderIt() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        g.createEdge(v, w);
        g.createEdge(v, w);
        g.createEdge(w, v);
        int seen = 0;
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            g.hideEdge(ec.edge());
            seen++;
        }
        assertEquals(3, seen);
        assertEquals(0, v.degree());
        assertEquals(0, g.edgeCount());
    }

    @Test
    public void edgesGoBeforeOrAfterTheirReferenceEdge() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Edge e1 = g.createEdge(v, w);
        Edge e2 = g.createEdge(v, w);
        Edge before = g.createEdge(v, e2, w, null, 1, 0);
        Edge after = g.createEdge(v, e1, w, e1, 0, 1);
        assertArrayEquals(new Edge[] {e1, after, before, e2}, new EdgeList(v.outEdges()).toEdgeArray());
        assertArrayEquals(new Edge[] {after, e1, e2, before}, new EdgeList(w.inEdges()).toEdgeArray());

        g.replaceEdge(e2, e1, after, 1, 0);
        assertArrayEquals(new Edge[] {e2, e1, after, before}, new EdgeList(v.outEdges()).toEdgeArray());
        assertArrayEquals(new Edge[] {after, e2, e1, before}, new EdgeList(w.inEdges()).toEdgeArray());
    }

    @Test
    public void listenersHearRemovalAndReinsertionButNotHiding() {
        Graph g = new Graph();
        final List types = new ArrayList();
        g.addItemListener(new ItemListener() {
            public void itemChanged(ChangeEvent ce) {
                types.add(Integer.valueOf(ce.getType()));
            }
        });
        Node v = g.createNode();
        Node w = g.createNode();
        Edge e = g.createEdge(v, w);
        g.removeNode(v);
        assertNull(e.getGraph());
        g.reinsertNode(v);
        g.reinsertEdge(e);
        g.hideEdge(e);
        g.unhideEdge(e);
        assertEquals("[0, 0, 1, 2, 4, 5, 3, 6, 7]", types.toString());
    }

    @Test
    public void aHiddenEdgeGetsNewEndsAndJoinsThemWhenUnhidden() {
        Graph g = new Graph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        Edge ab = g.createEdge(a, b);
        Edge bc = g.createEdge(b, c);
        g.hideEdge(ab);
        g.changeEdge(ab, a, c);
        g.hideEdge(ab);
        assertEquals(0, a.outDegree());
        assertSame(bc, b.firstOutEdge());
        assertNull(b.firstInEdge());
        g.unhideEdge(ab);
        assertSame(ab, a.getEdgeTo(c));
        assertEquals(2, c.inDegree());
        assertEquals(0, b.inDegree());
    }

    @Test
    public void indicesFollowRemovalAndMoves() {
        Graph g = new Graph();
        Node[] n = new Node[4];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        Edge e = g.createEdge(n[3], n[0]);
        g.createEdge(n[1], n[2]);
        g.removeNode(n[1]);
        assertEquals(2, n[3].index());
        assertEquals(0, e.index());
        g.moveBefore(n[3], n[0]);
        assertArrayEquals(new Node[] {n[3], n[0], n[2]}, g.getNodeArray());
        assertEquals(1, n[0].index());
    }
}
