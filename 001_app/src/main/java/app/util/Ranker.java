package app.util;

import app.graph.DataProvider;
import java.util.Comparator;

/**
 * Comparators that rank objects.
 */
public class Ranker {

    /**
     * Returns the comparator of the natural order of Comparable objects.
     */
    public static Comparator defaultComparator() {
        return new Comparator() {
            public int compare(Object a, Object b) {
                return ((Comparable) a).compareTo(b);
            }
        };
    }

    /**
     * Returns the comparator that orders edges by their weights, the double
     * values of the given provider, from the lightest.
     */
    public static Comparator edgeOrder(final DataProvider weights) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(weights.getDouble(a), weights.getDouble(b));
            }
        };
    }
}
