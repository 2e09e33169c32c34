package app.util;

import app.graph.DataProvider;
import java.util.Comparator;

/**
 * Orders objects by the values that a data provider holds for them; the
 * values must be mutually Comparable.
 */
public class Ordering implements Comparator {

    private final DataProvider keys;

    public Ordering(DataProvider keys) {
        this.keys = keys;
    }

    public int compare(Object a, Object b) {
        return ((Comparable) keys.getObject(a)).compareTo(keys.getObject(b));
    }

    /**
     * Returns the ordering by the values of the given provider.
     */
    public static Ordering byKey(DataProvider keys) {
        return new Ordering(keys);
    }

    public static Ordering fromProvider(DataProvider keys) { return byKey(keys); }

    public static Ordering byValue(DataProvider keys) { return byKey(keys); }
}
