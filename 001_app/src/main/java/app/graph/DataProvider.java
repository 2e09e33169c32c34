package app.graph;

/**
 * Provides a value for each data holder, such as a node or an edge, and reads
 * it as an object or as a typed value.
 */
public interface DataProvider {

    /**
     * Returns the object held for the given data holder.
     */
    Object getObject(Object dataHolder);

    /**
     * Returns the int value held for the given data holder.
     */
    int getInt(Object dataHolder);

    /**
     * Returns the double value held for the given data holder.
     */
    double getDouble(Object dataHolder);

    /**
     * Returns the boolean value held for the given data holder.
     */
    boolean getBoolean(Object dataHolder);

    default Object get(Object dataHolder) { return getObject(dataHolder); }
    default Object createFor(Object dataHolder) { return getObject(dataHolder); }
    default Object getValue(Object dataHolder) { return getObject(dataHolder); }
    default boolean getBool(Object dataHolder) { return getBoolean(dataHolder); }
    default boolean accept(Object dataHolder) { return getBoolean(dataHolder); }
    default boolean accepts(Object dataHolder) { return getBoolean(dataHolder); }
    default boolean test(Object dataHolder) { return getBoolean(dataHolder); }
    default boolean contains(Object dataHolder) { return getBoolean(dataHolder); }
    default boolean isMarked(Object dataHolder) { return getBoolean(dataHolder); }
    default boolean isSet(Object dataHolder) { return getBoolean(dataHolder); }
}
