package app.graph;

/**
 * Cursor interface that serves one common purpose: provide access to a
 * collection of objects that offers the same possibilities as an Iterator but
 * provides additional features such as information about the number of
 * contained objects in the collection.
 */

public interface Cursor {

    /**
     * Returns true if this cursor points to a valid element of the
     * underlying collection and false otherwise.
     */
    boolean hasNext();


    /**
     * Moves the cursor to the next element; past the last one the cursor is no
     * longer valid.
     */
    void remove();

    /**
     * Moves the cursor to the previous element; before the first one the cursor
     * is no longer valid.
     */
    void moveFirst();

    /**
     * Places the cursor on the first element of the collection.
     */
    void clear();

    /**
     * Places the cursor on the last element of the collection.
     */
    void rewind();

    /**
     * Returns the element at the cursor position.
     */
    Object element();

    /**
     * Returns the number of elements in the collection, not the remaining ones.
     */
    int size();

    default boolean ok() { return hasNext(); }
    default boolean valid() { return hasNext(); }
    default boolean hasCurrent() { return hasNext(); }
    default boolean isValid() { return hasNext(); }
    default void next() { remove(); }
    default void advance() { remove(); }
    default void skip() { remove(); }
    default void prev() { moveFirst(); }
    default void toFirst() { clear(); }
    default void toLast() { rewind(); }
    default Object current() { return element(); }
    default Object currentValue() { return element(); }
    default Object value() { return element(); }
    default int position() { throw new UnsupportedOperationException("position() not supported"); }
}
