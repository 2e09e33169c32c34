package app.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a value for any key, such as a node or an edge. A key without a value
 * reads as null, 0 or false.
 */
public class ObjectMap implements NodeMap, EdgeMap, DebugInfo, LabelMap {

    private final Map values = new HashMap();

    public Object getObject(Object key) {
        return values.get(key);
    }

    public int getInt(Object key) {
        Object value = values.get(key);
        return (value == null) ? 0 : ((Number) value).intValue();
    }

    public double getDouble(Object key) {
        Object value = values.get(key);
        return (value == null) ? 0.0 : ((Number) value).doubleValue();
    }

    public boolean getBoolean(Object key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    public void put(Object key, Object value) {
        values.put(key, value);
    }

    public void putInt(Object key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public void putDouble(Object key, double value) {
        values.put(key, Double.valueOf(value));
    }

    public void putBoolean(Object key, boolean value) {
        values.put(key, Boolean.valueOf(value));
    }
}
