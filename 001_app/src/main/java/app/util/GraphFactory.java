package app.util;

import app.graph.DataProvider;
import app.graph.DebugInfo;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeMap;
import app.graph.ObjectMap;
import app.graph.ValueStore;
import java.lang.reflect.Array;
import java.util.Map;

/**
 * Creates maps that are not registered with a graph: maps over any keys, and
 * maps that keep the value of each node or edge in an array at its index.
 */
public class GraphFactory {

    /**
     * Returns a new map over any keys.
     */
    public static ObjectMap createMap() {
        return new ObjectMap();
    }

    public static NodeMap createNodeMap() { return createMap(); }
    public static EdgeMap createEdgeMap() { return createMap(); }
    public static DebugInfo createDataMap() { return createMap(); }
    public static ValueStore createValueStore() { return createMap(); }


    /**
     * Returns a map that keeps the value of each node or edge in the given
     * array, an int[], double[], boolean[] or object array, at the element's
     * index.
     */
    static ArrayMap createArrayMap(Object array) {
        return new ArrayMap(array);
    }

    public static NodeMap createNodeMap(int[] data) { return createArrayMap(data); }
    public static NodeMap createNodeMap(double[] data) { return createArrayMap(data); }
    public static NodeMap createNodeMap(boolean[] data) { return createArrayMap(data); }
    public static NodeMap createNodeMap(Object[] data) { return createArrayMap(data); }
    public static NodeMap createIntNodeMap(int[] data) { return createArrayMap(data); }
    public static NodeMap createNodeIntMap(int[] data) { return createArrayMap(data); }
    public static NodeMap createIntMap(int[] data) { return createArrayMap(data); }
    public static NodeMap createDoubleNodeMap(double[] data) { return createArrayMap(data); }
    public static NodeMap createBooleanNodeMap(boolean[] data) { return createArrayMap(data); }
    public static NodeMap createNodeBooleanMap(boolean[] data) { return createArrayMap(data); }
    public static NodeMap createBooleanMap(boolean[] data) { return createArrayMap(data); }
    public static NodeMap createFlagNodeMap(boolean[] data) { return createArrayMap(data); }
    public static NodeMap createNodeCursorMap(Object[] data) { return createArrayMap(data); }
    public static DataProvider createDataProvider(int[] data) { return createArrayMap(data); }
    public static EdgeMap createEdgeMap(int[] data) { return createArrayMap(data); }
    public static EdgeMap createEdgeMap(double[] data) { return createArrayMap(data); }
    public static EdgeMap createEdgeMap(boolean[] data) { return createArrayMap(data); }
    public static EdgeMap createEdgeMap(Object[] data) { return createArrayMap(data); }
    public static EdgeMap createEdgeIntMap(int[] data) { return createArrayMap(data); }
    public static EdgeMap edgeMapOf(int[] data) { return createArrayMap(data); }
    public static EdgeMap createEdgeBooleanMap(boolean[] data) { return createArrayMap(data); }
    public static EdgeMap createIndexEdgeMap(boolean[] data) { return createArrayMap(data); }


    /**
     * Returns a provider that reads the values of the given map.
     */
    public static DataProvider fromMap(Map map) { return DataFactory.createDataProvider(map); }
    public static DataProvider keyOrder(Map map) { return DataFactory.createDataProvider(map); }


    static int indexOf(Object element) {
        return (element instanceof Node) ? ((Node) element).index() : ((Edge) element).index();
    }


    /**
     * A map that keeps the value of each node or edge in an array at the
     * element's index. Values are read and written in the array's type; an int
     * array also reads as doubles.
     */
    static class ArrayMap implements NodeMap, EdgeMap {
        private final Object array;

        ArrayMap(Object array) {
            this.array = array;
        }

        public Object getObject(Object key) {
            return Array.get(array, indexOf(key));
        }

        public int getInt(Object key) {
            return Array.getInt(array, indexOf(key));
        }

        public double getDouble(Object key) {
            return Array.getDouble(array, indexOf(key));
        }

        public boolean getBoolean(Object key) {
            return Array.getBoolean(array, indexOf(key));
        }

        public void put(Object key, Object value) {
            Array.set(array, indexOf(key), value);
        }

        public void putInt(Object key, int value) {
            Array.setInt(array, indexOf(key), value);
        }

        public void putDouble(Object key, double value) {
            Array.setDouble(array, indexOf(key), value);
        }

        public void putBoolean(Object key, boolean value) {
            Array.setBoolean(array, indexOf(key), value);
        }
    }
}
