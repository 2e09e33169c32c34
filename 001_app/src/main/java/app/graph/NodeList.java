package app.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * A {@link LinkedItemList} of {@link Node Nodes}.
 */
public class NodeList extends LinkedItemList {

    public NodeList() {
    }

    public NodeList(Cursor c) {
        super(c);
    }

    public NodeList(Cursor c, DataProvider filter) {
        super(c, filter);
    }

    public NodeList(Collection c) {
        super(c);
    }

    public NodeList(Iterator i) {
        super(i);
    }

    public NodeList(Node[] nodes) {
        super(nodes);
    }

    /**
     * Creates a list that holds the given node.
     */
    public NodeList(Node v) {
        appendNode(v);
    }


    /**
     * Returns a cursor over the nodes of this list.
     */
    public NodeCursor nodes() {
        return new Nodes();
    }

    public NodeCursor nodeCursor() { return nodes(); }
    public NodeCursor getNodeCursor() { return nodes(); }
    public NodeCursor cursor() { return nodes(); }

    public Node first() { return (Node) firstValue(); }
    public Node getFirstNode() { return first(); }
    public Node getNode() { return first(); }
    public Node last() { return (Node) lastValue(); }
    public Node pollFirst() { return (Node) super.pollFirst(); }
    public Node pop() { return pollFirst(); }
    public Node popNode() { return pop(); }
    public Node poll() { return pop(); }
    public Node removeFirst() { return pop(); }
    public ListCell addNode(Node v) { return appendNode(v); }
    public ListCell pushNode(Node v) { return push(v); }


    /**
     * Returns the nodes of this list in an array.
     */
    public Node[] toNodeArray() {
        return (Node[]) toArray(new Node[size()]);
    }

    public Node[] nodeArray() { return toNodeArray(); }

    /**
     * A linked list holds no spare room, so there is nothing to trim.
     */
    public void trimToSize() {
    }


    /**
     * Returns a new list that holds the nodes of this list.
     */
    public NodeList copy() {
        return new NodeList((Collection) this);
    }


    final class Nodes extends ListCursor implements NodeCursor {
        public Node current() {
            return (Node) super.current();
        }

        public void reset() { toFirst(); }
    }
}
