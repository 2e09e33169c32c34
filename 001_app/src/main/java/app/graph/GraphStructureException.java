package app.graph;

/**
 * Thrown when a graph does not have the structure an operation needs.
 */
public class GraphStructureException extends GraphException {

    public GraphStructureException(String message) {
        super(message);
    }
}
