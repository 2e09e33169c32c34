/*
 * Ordered list of edges forming one position between two edges at a node, with an integer index
 * and a cost that defaults to 10. The router fills these for each node. The string form lists the
 * edges followed by =index[cost].
 */
package layout.grid;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;

public class EdgeRoute {
    private EdgeList segments;

    private int index;

    private Integer cost;

    public EdgeRoute() {
        this.cost = new Integer(10);
        this.segments = new EdgeList();
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Integer getCost() {
        return this.cost;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public void addEdge(Edge e) {
        this.segments.add(e);
    }

    public EdgeCursor edgeIterator() {
        return this.segments.cursor();
    }

    public int getEdgeCount() {
        // Leaves out the first and last edge, so a route built as first edge, two in-between edges
        // and last edge gives 2.
        return this.segments.size() - 2;
    }

    public String toString() {
        String str = "";
        for (EdgeCursor ec = edgeIterator(); ec.hasNext(); ) {
            str = str + ec.current() + " ";
            ec.next();
            if (EdgeLabelModel.FLAG != 0) {
                return str;
            }
        }
        str = str + "=" + this.index + "[" + this.cost + "]";
        return str;
    }
}
