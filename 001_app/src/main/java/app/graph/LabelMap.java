package app.graph;

/**
 * A map that holds a label text for nodes.
 */
public interface LabelMap extends ValueStore {

    default void setLabel(Object key, String label) { put(key, label); }
}
