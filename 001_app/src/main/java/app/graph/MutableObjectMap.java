package app.graph;

/*
 * interface that declares methods that are used to store multiple objects
 * identified by key.
 */
public interface MutableObjectMap {


    /**
     * Stores an object under the given key.
     */
    void put(Object key, Object value);

    /**
     * The typed variants store primitive values under a key.
     */
    void putInt(Object key, int value);

    void putDouble(Object key, double value);

    void putBoolean(Object key, boolean value);

}
