package app.util;

import app.graph.DataProvider;
import app.graph.EdgeMap;
import java.util.Map;

/**
 * Creates data providers over constants, maps and arrays.
 */
public class DataFactory {

    /**
     * Returns a provider that holds the given value for every data holder: as
     * an object, and as an int, a double or a boolean where the value is a
     * Number or a Boolean.
     */
    public static DataProvider constant(final Object value) {
        return new AbstractPredicate() {
            public Object getObject(Object dataHolder) {
                return value;
            }

            public int getInt(Object dataHolder) {
                return ((Number) value).intValue();
            }

            public double getDouble(Object dataHolder) {
                return ((Number) value).doubleValue();
            }

            public boolean getBoolean(Object dataHolder) {
                return ((Boolean) value).booleanValue();
            }
        };
    }

    public static DataProvider createConstant(Object value) { return constant(value); }
    public static DataProvider createConstantProvider(Object value) { return constant(value); }
    public static DataProvider createProvider(Object value) { return constant(value); }
    public static DataProvider createDataProvider(Object value) { return constant(value); }


    /**
     * Returns the given provider, which already reads as a data provider.
     */
    public static DataProvider createProvider(DataProvider provider) {
        return provider;
    }

    /**
     * Returns a provider that accepts the edges the given map does not mark:
     * the edges left to route once the marked ones are fixed.
     */
    public static DataProvider wrapEdgeMap(final EdgeMap map) {
        return new AbstractPredicate() {
            public boolean getBoolean(Object dataHolder) {
                return !map.getBool(dataHolder);
            }
        };
    }


    /**
     * Returns a provider that reads the values of the given map.
     */
    public static DataProvider createDataProvider(final Map map) {
        return new AbstractPredicate() {
            public Object getObject(Object dataHolder) {
                return map.get(dataHolder);
            }

            public int getInt(Object dataHolder) {
                return ((Number) map.get(dataHolder)).intValue();
            }

            public double getDouble(Object dataHolder) {
                return ((Number) map.get(dataHolder)).doubleValue();
            }

            public boolean getBoolean(Object dataHolder) {
                return Boolean.TRUE.equals(map.get(dataHolder));
            }
        };
    }


    /**
     * Returns a provider that holds, for each node or edge, the entry of the
     * array at its index.
     */
    public static DataProvider fromArray(final Object[] values) {
        return new AbstractPredicate() {
            public Object getObject(Object dataHolder) {
                return values[GraphFactory.indexOf(dataHolder)];
            }
        };
    }
}
