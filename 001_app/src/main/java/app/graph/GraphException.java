package app.graph;

/**
 * Thrown when a graph does not meet the requirements of an operation.
 */
public class GraphException extends RuntimeException {

    public GraphException(String message) {
        super(message);
    }
}
