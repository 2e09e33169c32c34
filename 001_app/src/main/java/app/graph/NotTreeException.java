package app.graph;

/**
 * Thrown when a graph does not have the structure an operation needs.
 */
public class NotTreeException extends GraphException {

    public NotTreeException(String message) {
        super(message);
    }
}
