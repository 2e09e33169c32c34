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
     * Removes the current element from the underlying collection.
     */
    void remove();

    /**
     * Places the cursor on the first element of the collection.
     */
    void moveFirst();

    void clear();

    void rewind();

    Object element();

    /**
     * Returns the number of elements in the collection, not the remaining ones.
     */
    int size();
}
