/*
 * Stores and reads object, boolean, double and int values per key, combining writing and reading
 * in one interface.
 */
package app.graph;

public interface NodeMap extends DataProvider, MutableObjectMap, ValueStore {

    void put(Object key, Object value);

    Object getObject(Object key);

    void putBoolean(Object key, boolean value);

    boolean getBoolean(Object key);

    void putDouble(Object key, double value);

    double getDouble(Object key);

    void putInt(Object key, int value);

    int getInt(Object key);

    /**
     * getIndex and getLayer both return getInt, so a value stored with putInt reads back unchanged
     * under either name.
     */
    default int getIndex(Object key) { return getInt(key); }
    default int getLayer(Object key) { return getInt(key); }
}
