package app.layout.segments;

/**
 * A node pair has to be separated.
 */
public class NodePair {

    /**
     * From
     */
    private RouteSegment from;

    /**
     * To
     */
    private RouteSegment to;

    /**
     * The cost graph to be updated when separating
     */
    private RouteCostModel graph;

    /**
     * Create a new node pair
     * 
     * @param from
     * @param to
     * @param graph
     */
    public NodePair(RouteSegment from, RouteSegment to, RouteCostModel graph) {
        this.from = from;
        this.to = to;

        this.graph = graph;
    }

    /**
     * Separate the pair
     */
    public void separatePair() {
        // Delegates to the cost model, which throws unless it is in matrix mode.
        graph.separate(from, to);
    }

    /**
     * See if this node pair is separated
     * 
     * @return if this pair is separated
     */
    public boolean isSeparated() {
        // Asks the cost model, which throws unless it is in matrix mode.
        return graph.areSeparated(from, to);
    }

    /**
     * Return the from segment
     * 
     * @return the from segment
     */
    public RouteSegment getFrom() {
        return from;
    }

    /**
     * Return the to segment
     * 
     * @return the to segment
     */
    public RouteSegment getTo() {
        return to;
    }

    /**
     * To String method
     * 
     * @return the string
     */
    public String toString() {
        return from + " -> " + to;
    }
}
