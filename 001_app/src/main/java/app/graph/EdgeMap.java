package app.graph;

/**
 * Holds a value for each edge; the values can be read and written as objects
 * or as typed values.
 */
public interface EdgeMap extends ValueStore {

    default int index(Object key) { return getInt(key); }
    default void setIndex(Object key, int value) { putInt(key, value); }
}
