package app.util;

import app.graph.DataProvider;
import app.graph.Edge;
import java.util.Comparator;

/**
 * Comparators over the values of data providers.
 */
public class DataComparators {

    public static Comparator comparatorFor(DataProvider keys) { return Ordering.byKey(keys); }

    /**
     * Orders edges by the int values of their source nodes.
     */
    public static Comparator sourceComparatorFor(final DataProvider keys) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                int ka = keys.getInt(((Edge) a).getSource());
                int kb = keys.getInt(((Edge) b).getSource());
                return ka < kb ? -1 : (ka > kb ? 1 : 0);
            }
        };
    }
}
