package app.graph;

/**
 * Cursor interface that provides direct access to the current Node
 * instance.
 */
public interface NodeCursor extends Cursor {

    /**
     * Returns the node at the cursor position.
     */
    Node current();

    /**
     * Moves the cursor to the next node.
     */
    void advance();

    void reset();

    default Node node() { return current(); }
    default void moveNext() { advance(); }
    default void step() { advance(); }
    default void advanceNode() { advance(); }
}
