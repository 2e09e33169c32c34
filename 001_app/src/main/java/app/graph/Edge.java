package app.graph;

/**
 * An edge represents a relation between two {@link Node Nodes}.
 */
public class Edge extends GraphLayoutData {

    /**
     * Each edge sits in two doubly linked lists: the outgoing list of its source and the incoming
     * list of its target.
     */
    Edge prevOut, nextOut, prevIn, nextIn;
    Node source;
    Node target;
    int index;
    Graph graph;

    protected Edge(Graph g, Node src, Edge prevOut, Node trg, Edge prevIn,
            int index, int flags) {
        // Initialization is delegated to the graph, which links this edge into the adjacency lists
        // of both endpoints and sets its index.
        g.initEdge(this, src, prevOut, trg, prevIn, index, flags);
    }


    /**
     * Creates and returns a new Edge instance.
     */
    public Edge create(Graph g, Node src, Node trg) {
        // The edge is created without neighbours in the adjacency lists, with index 0 and no
        // flags.
        return new Edge(g, src, null, trg, null, 0, 0);
    }


    /**
     * Returns the {@link Graph} that contains this Edge.
     */
    public Graph getGraph() {
        return graph;
    }


    /**
     * Returns the index of this Edge within its {@link Graph}, updating the
     * graph's edge indices first if they are out of date.
     */
    public int getIndex() {
        // Indices are recomputed lazily, so a stored index can be stale until this check runs.
        if (graph.edgeIndicesDirty) {
            graph.reindexEdges();
        }

        return index;
    }


    /**
     * Returns the source endpoint of this Edge.
     */
    public Node getSource() {
        return source;
    }


    /**
     * Returns the target endpoint of this Edge.
     */
    public Node getTarget() {
        return target;
    }


    /**
     * Returns the opposite endpoint with respect to the specified Node.
     * 
     * @param v Node for which the opposite endpoint shall be returned.
     */
    public Node getOpposite(Node v) {
        // Any node other than the source, including one not on this edge, yields the source; on a
        // loop both branches return the same node.
        return (source == v) ? target : source;
    }


    /**
     * Returns true if this Edge is a loop, meaning that the source and target
     * endpoints are the same Node, and false otherwise.
     */
    public boolean isLoop() {
        return (target == source);
    }


    /**
     * Returns a String representation of this Edge.
     */
    public String toString() {
        return getSource() + " -> " + getTarget();
    }


    protected void clearLinks() {
        // Dropping all four links detaches this edge from both adjacency lists.
        prevIn = prevOut = nextIn = nextOut = null;
    }


    /**
     * Returns the previous outgoing Edge of the source Node.
     */
    public Edge getPrevOut() {
        return prevOut;
    }


    /**
     * Returns the next outgoing Edge of the source Node.
     */
    public Edge getNextOut() {
        return nextOut;
    }


    /**
     * Returns the previous incoming Edge of the target Node.
     */
    public Edge getPrevIn() {
        return prevIn;
    }


    /**
     * Returns the next incoming Edge of the target Node.
     */
    public Edge getNextIn() {
        return nextIn;
    }


    void attach(Graph g, Node src, Node trg, int index) {
        // The index is set before the graph and endpoints are assigned.
        setIndex(index);
        graph = g;
        source = src;
        target = trg;
    }


    void setGraph(Graph g) {
        graph = g;
    }


    boolean isSource(Node v) {
        return source == v;
    }


    boolean isTarget(Node v) {
        return target == v;
    }


    void setIndex(int index) {
        this.index = index;
    }

    public Node source() { return getSource(); }
    public Node from() { return getSource(); }
    public Node target() { return getTarget(); }
    public Node to() { return getTarget(); }
    public Node opposite(Node v) { return getOpposite(v); }
    public int index() { return getIndex(); }
    public int id() { return getIndex(); }
    public int getOwnerIndex() { return getIndex(); }
    public Graph graph() { return getGraph(); }
    public boolean isSelfLoop() { return isLoop(); }
    public boolean isSelfloop() { return isLoop(); }
    public boolean isMarked() { return isLoop(); }
    public boolean isSelected() { return isLoop(); }
    public Edge nextOutEdge() { return getNextOut(); }
    public Edge getNextOutEdge() { return getNextOut(); }
    public Edge nextOut() { return getNextOut(); }
    public Edge nextInEdge() { return getNextIn(); }
    public Edge getNextInEdge() { return getNextIn(); }
    public Edge nextIn() { return getNextIn(); }
    public Edge prevOutEdge() { return getPrevOut(); }
    public Edge prevInEdge() { return getPrevIn(); }
    public Edge nextEdge() { return getNextOut(); }
    public Edge previousEdge() { return getPrevOut(); }

    /**
     * Returns the edge that follows this one at its source in the order of
     * {@link Node#edges()}, or the first edge there after the last one.
     */
    public Edge neighbour() {
        Edge next = getNextOut();
        if (next == null) {
            next = source.firstInEdge();
        }
        return next != null ? next : source.firstOutEdge();
    }

    /** The first out-edge of the source, where the cyclic order of its out-edges starts again. */
    public Edge getFirstOutEdge() { return getSource().firstOutEdge(); }

    /** The first in-edge of the target, where the cyclic order of its in-edges starts again. */
    public Edge getFirstInEdge() { return getTarget().firstInEdge(); }
}
