package app.util;

import app.graph.DataProvider;
import java.util.Comparator;

/**
 * Comparators over the values of data providers.
 */
public class DataComparators {

    public static Comparator comparatorFor(DataProvider keys) { return Ordering.byKey(keys); }
}
