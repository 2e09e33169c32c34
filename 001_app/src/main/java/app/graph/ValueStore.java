package app.graph;

/**
 * A data provider whose values can also be written.
 */
public interface ValueStore extends DataProvider, MutableObjectMap {

    default void set(Object dataHolder, Object value) { put(dataHolder, value); }
    default void set(Object dataHolder, int value) { putInt(dataHolder, value); }
    default void set(Object dataHolder, double value) { putDouble(dataHolder, value); }
    default void set(Object dataHolder, boolean value) { putBoolean(dataHolder, value); }
    default void setInt(Object dataHolder, int value) { putInt(dataHolder, value); }
    default void setDouble(Object dataHolder, double value) { putDouble(dataHolder, value); }
    default void setBool(Object dataHolder, boolean value) { putBoolean(dataHolder, value); }
    default void putBool(Object dataHolder, boolean value) { putBoolean(dataHolder, value); }
    default void setBoolean(Object dataHolder, boolean value) { putBoolean(dataHolder, value); }
    default void putFlag(Object dataHolder, boolean value) { putBoolean(dataHolder, value); }
    default void setValue(Object dataHolder, int value) { putInt(dataHolder, value); }
    default void setByte(Object dataHolder, byte value) { putInt(dataHolder, value); }
    default void setValue(Object dataHolder, boolean value) { putBoolean(dataHolder, value); }
}
