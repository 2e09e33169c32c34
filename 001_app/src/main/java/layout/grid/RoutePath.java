/*
 * Keeps an ordered edge list, and an array copy of it that is rebuilt after every addition, along
 * with a position, a count and a flags value. Several methods are aliases: edgeCursor for
 * getNodeCursor, cost for getCount, and pathEdge for getOtherNode.
 */
package layout.grid;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;

////
//    Holds a list of edges together with a position, a count and flags.
///
public class RoutePath {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public EdgeList nodes; // edges of this path
    public Edge nodeArray[]; // array copy of the edges
    public int position;
    public int count;
    public int flags = 0;


    /**
     * This constructor leaves nodeArray null until addNode is called.
     */
    public RoutePath(int position) {
        this.nodes = new EdgeList();
        this.position = position;
    }

    public RoutePath(Edge firstEdge, int position) {
        this.nodes = new EdgeList();
        this.position = position;
        nodes.add(firstEdge);
        nodeArray = (Edge[]) nodes.toArray(new Edge[nodes.size()]);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void addNode(Edge n) {
        nodes.add(n);
        // The array is rebuilt on every add, so it always matches the list, at a cost that grows
        // with the list length.
        nodeArray = (Edge[]) nodes.toArray(new Edge[nodes.size()]);
    }

    public EdgeCursor getNodeCursor() {
        return nodes.cursor();
    }

    public EdgeCursor edgeCursor() { return getNodeCursor(); }

    public Edge[] getNodeArray() {
        return nodeArray;
    }

    public int getCount() {
        return this.count;
    }

    public int cost() { return getCount(); }

    public void setCount(int count) {
        this.count = count;
    }

    public Edge getOtherNode(Edge on) {
        // Returns the first edge unless it is the given one, in which case it returns the second.
        // For edges [a,b], passing a gives b and passing any other edge gives a. When the given
        // edge is first, at least two edges are needed.
        return (nodeArray[0] != on) ? nodeArray[0] : nodeArray[1];
    }

    public Edge pathEdge(Edge on) { return getOtherNode(on); }

}
