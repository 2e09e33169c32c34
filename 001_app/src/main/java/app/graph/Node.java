package app.graph;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a {@link Graph}. It keeps its outgoing and its incoming
 * {@link Edge Edges} in two doubly linked lists.
 */
public class Node extends GraphLayoutData {

    Graph graph;
    int index;
    Edge firstOut, lastOut, firstIn, lastIn;
    int outDegree, inDegree;

    protected Node(Graph g) {
        graph = g;
    }


    /**
     * Returns the {@link Graph} that contains this Node, or null while it is
     * removed or hidden.
     */
    public Graph getGraph() {
        return graph;
    }

    public Graph getGraphInfo() { return getGraph(); }
    public Graph getMark() { return getGraph(); }


    /**
     * Returns the index of this Node within its {@link Graph}, updating the
     * graph's node indices first if they are out of date.
     */
    public int index() {
        if (graph != null && graph.nodeIndicesDirty) {
            graph.reindexNodes();
        }
        return index;
    }

    public int getIndex() { return index(); }

    int order;

    /**
     * Returns the position of this Node in the order last set by
     * {@link Graph#setNodeOrder}.
     */
    public int order() {
        return order;
    }

    public int rank() { return order(); }


    /**
     * Returns the number of edges at this Node; a loop counts twice.
     */
    public int degree() {
        return outDegree + inDegree;
    }

    public int getDegree() { return degree(); }
    public int load() { return degree(); }


    /**
     * Returns the number of outgoing edges.
     */
    public int outDegree() {
        return outDegree;
    }

    public int getOutDegree() { return outDegree(); }


    /**
     * Returns the number of incoming edges.
     */
    public int inDegree() {
        return inDegree;
    }

    public int getInDegree() { return inDegree(); }
    public int inEdgeCount() { return inDegree(); }


    /**
     * Returns the first outgoing edge, or null if there is none.
     */
    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge getFirstOutEdge() { return firstOutEdge(); }
    public Edge firstOut() { return firstOutEdge(); }
    public Edge getOutEdge() { return firstOutEdge(); }
    public Edge nextEdge() { return firstOutEdge(); }


    /**
     * Returns the last outgoing edge, or null if there is none.
     */
    public Edge lastOutEdge() {
        return lastOut;
    }
    public Edge getCenter() { return lastOutEdge(); }

    public Edge getLastOutEdge() { return lastOutEdge(); }
    public Edge getLastOut() { return lastOutEdge(); }


    /**
     * Returns the first incoming edge, or null if there is none.
     */
    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge getFirstInEdge() { return firstInEdge(); }
    public Edge getInEdge() { return firstInEdge(); }
    public Edge parentEdge() { return firstInEdge(); }
    public Edge getOwnerEdge() { return firstInEdge(); }
    public Edge data() { return firstInEdge(); }
    public Edge info() { return firstInEdge(); }
    public int labelCount() { return inDegree(); }


    /**
     * Returns the last incoming edge, or null if there is none.
     */
    public Edge lastInEdge() {
        return lastIn;
    }


    /**
     * Returns the first outgoing edge, or the first incoming one if there is no
     * outgoing edge.
     */
    public Edge firstEdge() {
        return (firstOut != null) ? firstOut : firstIn;
    }

    public Edge getFirstEdge() { return firstEdge(); }


    /**
     * Returns the last outgoing edge, or the last incoming one if there is no
     * outgoing edge.
     */
    public Edge lastEdge() {
        return (lastOut != null) ? lastOut : lastIn;
    }

    public Edge getLastEdge() { return lastEdge(); }


    /**
     * Returns a cursor over all edges at this Node: the outgoing edges first,
     * then the incoming ones. A loop is met twice.
     */
    public EdgeCursor edges() {
        return new Adjacency(this, Adjacency.ALL);
    }

    public EdgeCursor getEdges() { return edges(); }
    public EdgeCursor edgeCursor() { return edges(); }
    public EdgeCursor getEdgeCursor() { return edges(); }
    public EdgeCursor edgesCursor() { return edges(); }
    public EdgeCursor incidentEdges() { return edges(); }
    public EdgeCursor incident() { return edges(); }
    public EdgeCursor adjacentEdges() { return edges(); }
    public EdgeCursor adjacent() { return edges(); }


    /**
     * Returns a cursor over all edges at this Node, as {@link #edges()} does,
     * placed on the given edge.
     */
    public EdgeCursor edgesFrom(Edge e) {
        Adjacency c = new Adjacency(this, Adjacency.ALL);
        while (c.hasNext() && c.edge() != e) {
            c.remove();
        }
        return c;
    }

    public EdgeCursor cursorAt(Edge e) { return edgesFrom(e); }


    /**
     * Returns a cursor over the outgoing edges.
     */
    public EdgeCursor outEdges() {
        return new Adjacency(this, Adjacency.OUT);
    }

    public EdgeCursor getOutEdges() { return outEdges(); }


    /**
     * Returns a cursor over the incoming edges.
     */
    public EdgeCursor inEdges() {
        return new Adjacency(this, Adjacency.IN);
    }

    public EdgeCursor reverseEdges() { return inEdges(); }


    /**
     * Returns a cursor over the opposite ends of all edges at this Node, in the
     * order of {@link #edges()}.
     */
    public NodeCursor neighbors() {
        return new Neighbors(new Adjacency(this, Adjacency.ALL));
    }


    /**
     * Returns a cursor over the targets of the outgoing edges.
     */
    public NodeCursor successors() {
        return new Neighbors(new Adjacency(this, Adjacency.OUT));
    }

    public NodeCursor getSuccessorCursor() { return successors(); }


    /**
     * Returns a cursor over the sources of the incoming edges.
     */
    public NodeCursor predecessors() {
        return new Neighbors(new Adjacency(this, Adjacency.IN));
    }

    public NodeCursor getPredecessorCursor() { return predecessors(); }


    /**
     * Returns the first outgoing edge that leads to the given node, or null.
     */
    public Edge getEdgeTo(Node v) {
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            if (e.target == v) {
                return e;
            }
        }
        return null;
    }

    public Edge edgeTo(Node v) { return getEdgeTo(v); }
    public Edge findEdgeTo(Node v) { return getEdgeTo(v); }


    /**
     * Returns the first incoming edge that comes from the given node, or null.
     */
    public Edge getEdgeFrom(Node v) {
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            if (e.source == v) {
                return e;
            }
        }
        return null;
    }

    public Edge edgeFrom(Node v) { return getEdgeFrom(v); }


    /**
     * Returns an edge between this Node and the given one in either direction,
     * looking at the outgoing edges first, or null.
     */
    public Edge getEdge(Node v) {
        Edge e = getEdgeTo(v);
        return (e != null) ? e : getEdgeFrom(v);
    }

    public Edge edgeBetween(Node v) { return getEdge(v); }
    public Edge findEdge(Node v) { return getEdge(v); }


    /**
     * Orders the outgoing edges by the given comparator.
     */
    public void sortOutEdges(Comparator c) {
        Edge[] edges = new Edge[outDegree];
        int i = 0;
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            edges[i++] = e;
        }
        Arrays.sort(edges, c);
        firstOut = lastOut = null;
        for (i = 0; i < edges.length; i++) {
            edges[i].prevOut = lastOut;
            edges[i].nextOut = null;
            if (lastOut == null) {
                firstOut = edges[i];
            } else {
                lastOut.nextOut = edges[i];
            }
            lastOut = edges[i];
        }
    }


    /**
     * Orders the incoming edges by the given comparator.
     */
    public void sortInEdges(Comparator c) {
        Edge[] edges = new Edge[inDegree];
        int i = 0;
        for (Edge e = firstIn; e != null; e = e.nextIn) {
            edges[i++] = e;
        }
        Arrays.sort(edges, c);
        firstIn = lastIn = null;
        for (i = 0; i < edges.length; i++) {
            edges[i].prevIn = lastIn;
            edges[i].nextIn = null;
            if (lastIn == null) {
                firstIn = edges[i];
            } else {
                lastIn.nextIn = edges[i];
            }
            lastIn = edges[i];
        }
    }


    /**
     * Orders the outgoing and the incoming edges by the given comparator.
     */
    public void sortEdges(Comparator c) {
        sortOutEdges(c);
        sortInEdges(c);
    }

    public void sort(Comparator c) { sortEdges(c); }
    public void setEdgeOrder(Comparator c) { sortEdges(c); }


    /**
     * Returns a String representation of this Node: its index.
     */
    public String toString() {
        return "#" + index();
    }


    /**
     * Cursor over the outgoing, the incoming or all edges of a node.
     */
    static final class Adjacency implements EdgeCursor {
        static final int OUT = 0, IN = 1, ALL = 2;

        private final Node node;
        private final int kind;
        private Edge edge;
        // true while the cursor is in the incoming part of the edges
        private boolean in;

        Adjacency(Node node, int kind) {
            this.node = node;
            this.kind = kind;
            clear();
        }

        public boolean hasNext() {
            return edge != null;
        }

        public void remove() {
            if (in) {
                edge = edge.nextIn;
            } else {
                edge = edge.nextOut;
                if (edge == null && kind == ALL) {
                    in = true;
                    edge = node.firstIn;
                }
            }
        }

        public void moveFirst() {
            if (!in) {
                edge = edge.prevOut;
            } else {
                edge = edge.prevIn;
                if (edge == null && kind == ALL) {
                    in = false;
                    edge = node.lastOut;
                }
            }
        }

        public void clear() {
            in = (kind == IN);
            edge = in ? node.firstIn : node.firstOut;
            if (edge == null && kind == ALL) {
                in = true;
                edge = node.firstIn;
            }
        }

        public void rewind() {
            in = (kind != OUT);
            edge = in ? node.lastIn : node.lastOut;
            if (edge == null && kind == ALL) {
                in = false;
                edge = node.lastOut;
            }
        }

        public Edge edge() {
            return edge;
        }

        public Object element() {
            return edge;
        }

        public int size() {
            return (kind == OUT) ? node.outDegree : (kind == IN) ? node.inDegree : node.degree();
        }
    }


    /**
     * Cursor over the opposite ends of the edges of an adjacency cursor.
     */
    static final class Neighbors implements NodeCursor {
        private final Adjacency edges;
        private final Node node;

        Neighbors(Adjacency edges) {
            this.edges = edges;
            this.node = edges.node;
        }

        public Node current() {
            return edges.edge().getOpposite(node);
        }

        public Object element() { return current(); }

        public boolean hasNext() {
            return edges.hasNext();
        }

        public void remove() {
            edges.remove();
        }

        public void advance() { remove(); }

        public void moveFirst() {
            edges.moveFirst();
        }

        public void clear() {
            edges.clear();
        }

        public void reset() { clear(); }

        public void rewind() {
            edges.rewind();
        }

        public int size() {
            return edges.size();
        }
    }
}
