package graph.layout.queue;

/**
 * Requests that a running computation stops.
 */
public interface Canceler {
}
