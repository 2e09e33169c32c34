package app.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Comparator;
import org.junit.Test;

public class LinkedItemListTest {

    private static String forwards(Cursor c) {
        StringBuffer b = new StringBuffer();
        for (c.toFirst(); c.ok(); c.next()) {
            b.append(c.current());
        }
        return b.toString();
    }

    private static String backwards(Cursor c) {
        StringBuffer b = new StringBuffer();
        for (c.toLast(); c.ok(); c.prev()) {
            b.append(c.current());
        }
        return b.toString();
    }

    @Test
    public void listsAddRemoveSortSpliceAndWalk() {
        LinkedItemList list = new LinkedItemList(new Object[] {"b", "d"});
        list.addFirst("a");
        ListCell d = list.lastCell();
        list.insertBefore("c", d);
        list.add("x");
        assertTrue(list.remove("x"));
        assertEquals("[a,b,c,d]", list.toString());

        list.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((String) o2).compareTo((String) o1);
            }
        });
        assertEquals("dcba", forwards(list.cursor()));
        assertEquals("abcd", backwards(list.cursor()));

        LinkedItemList tail = new LinkedItemList(new Object[] {"y", "z"});
        list.transferFrom(tail);
        assertEquals(0, tail.size());
        assertEquals("dcbayz", forwards(list.cursor()));
        assertEquals("z", list.popLast());
        assertEquals("d", list.pop());
        assertSame(list.firstCell(), list.cyclicSucc(list.lastCell()));

        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        NodeList nodes = new NodeList(g.nodes());
        nodes.reverse();
        assertSame(w, nodes.first());
        assertEquals("#1#0", forwards(nodes.nodes()));
        EdgeList edges = new EdgeList(g.createEdge(v, w));
        edges.addEdge(g.createEdge(w, v));
        assertEquals("#1 -> #0", edges.popLast().toString());
        assertEquals(1, edges.edges().size());
    }

    @Test
    public void theCursorNamesOfCursorMoveTheCursor() {
        LinkedItemList list = new LinkedItemList(new Object[] {"a", "b", "c"});
        Cursor c = list.cursor();
        c.rewind();
        assertEquals("c", c.element());
        c.moveFirst();
        assertEquals("b", c.element());
        c.clear();
        assertEquals("a", c.element());
        c.remove();
        assertEquals("b", c.element());
        assertEquals(3, list.size());
        assertEquals(3, c.size());
        c.remove();
        c.remove();
        assertFalse(c.hasNext());
    }

    @Test
    public void aListCellCanBeRemovedUnderACursor() {
        LinkedItemList list = new LinkedItemList(new Object[] {"a", "b", "c"});
        StringBuffer seen = new StringBuffer();
        for (Cursor c = list.cursor(); c.ok(); c.next()) {
            seen.append(c.current());
            list.removeAt(c);
        }
        assertEquals("abc", seen.toString());
        assertTrue(list.isEmpty());
    }

    @Test
    public void edgeCursorsOfANodeWalkBothWaysAndWrap() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Edge out1 = g.createEdge(v, w);
        Edge out2 = g.createEdge(v, w);
        Edge in = g.createEdge(w, v);

        EdgeCursor ec = v.edges();
        ec.toLast();
        assertSame(in, ec.edge());
        ec.prev();
        assertSame(out2, ec.edge());
        ec.cyclicNext();
        ec.cyclicNext();
        assertSame(out1, ec.edge());
        assertSame(out2, v.edgesFrom(out2).edge());

        NodeCursor preds = w.predecessors();
        assertEquals(2, preds.size());
        preds.toLast();
        assertSame(v, preds.node());
    }
}
