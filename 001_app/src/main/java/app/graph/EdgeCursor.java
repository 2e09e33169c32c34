package app.graph;

/**
 * Cursor interface that provides direct access to the current Edge
 * instance.
 */
public interface EdgeCursor extends Cursor {

    /**
     * Returns the edge at the cursor position.
     */
    Edge edge();

    default Edge current() { return edge(); }

    /**
     * Moves the cursor to the next edge, and from the last edge to the first one.
     */
    default void cyclicNext() {
        next();
        if (!ok()) {
            toFirst();
        }
    }

    default void previous() { prev(); }

    /**
     * Removes the current edge from the underlying list and moves on to the next one.
     */
    default void removeCurrent() { throw new UnsupportedOperationException("removeCurrent() not supported"); }
}
