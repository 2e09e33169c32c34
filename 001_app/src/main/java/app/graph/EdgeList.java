package app.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link LinkedItemList} of {@link Edge Edges}.
 */
public class EdgeList extends LinkedItemList {

    public EdgeList() {
    }

    public EdgeList(Cursor c) {
        super(c);
    }

    public EdgeList(Cursor c, DataProvider filter) {
        super(c, filter);
    }

    public EdgeList(Collection c) {
        super(c);
    }

    public EdgeList(Iterator i) {
        super(i);
    }

    public EdgeList(Edge[] edges) {
        super(edges);
    }

    /**
     * Creates a list that holds the given edge.
     */
    public EdgeList(Edge e) {
        appendNode(e);
    }


    /**
     * Returns a cursor over the edges of this list.
     */
    public EdgeCursor edges() {
        return new Edges();
    }

    public EdgeCursor edgeCursor() { return edges(); }
    public EdgeCursor cursor() { return edges(); }

    public Edge first() { return (Edge) firstValue(); }
    public Edge firstEdge() { return first(); }
    public Edge last() { return (Edge) lastValue(); }
    public Edge lastEdge() { return last(); }
    public boolean removeEdge(Edge e) { return remove(e); }
    public Edge pop() { return (Edge) pollFirst(); }
    public Edge popEdge() { return pop(); }
    public Edge poll() { return pop(); }
    public Edge removeFirst() { return pop(); }
    public Edge takeFirst() { return pop(); }
    public Edge popLast() { return (Edge) pollLast(); }
    public Edge removeLast() { return popLast(); }
    public ListCell addEdge(Edge e) { return appendNode(e); }
    public ListCell appendEdge(Edge e) { return appendNode(e); }
    public void addEdges(Cursor c) { addAllFrom(c); }
    public void addAll(Cursor c) { addAllFrom(c); }


    /**
     * Returns the edges of this list in an array.
     */
    public Edge[] toEdgeArray() {
        return (Edge[]) toArray(new Edge[size()]);
    }


    final class Edges extends ListCursor implements EdgeCursor {
        public Edge current() {
            return (Edge) super.current();
        }

        public Edge edge() { return current(); }

        public void removeCurrent() {
            removeAtCursor(this);
            advance();
        }
    }
}
