package app.graph;

/**
 * Thrown when a graph does not have the structure an operation needs.
 */
public class CyclicGraphException extends GraphException {

    public CyclicGraphException(String message) {
        super(message);
    }
}
