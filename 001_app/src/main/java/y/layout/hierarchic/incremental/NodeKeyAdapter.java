/*
 * Exposes a pair of int read and write maps as a DataProvider whose object values are accessors.
 * getObject stores the key in one shared KeyAccessor and returns it. getValue, hasValue and
 * setValue then read through valueKey or write through valueWriter for that key. Because the
 * accessor is reused, each getObject call retargets every accessor handed out earlier.
 */
package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.EdgeMap;
import app.graph.MutableObjectMap;
import app.graph.NodeMap;
import app.graph.ValueStore;

public class NodeKeyAdapter implements DataProvider {

    private DataProvider valueKey;
    private MutableObjectMap valueWriter;
    /**
     * A single instance serves every getObject call, so callers must finish with one key before
     * asking for the next.
     */
    private KeyAccessor accessor = new KeyAccessor();

    public NodeKeyAdapter(ValueStore store) {
        this(store, store);
    }

    public NodeKeyAdapter(NodeMap map) {
        this(map, map);
    }

    public NodeKeyAdapter(EdgeMap map) {
        this(map, map);
    }

    public NodeKeyAdapter(MutableObjectMap valueWriter, DataProvider valueKey) {
        this.valueKey = valueKey;
        this.valueWriter = valueWriter;
    }

    public Object getObject(Object key) {
        accessor.key = key;
        return accessor;
    }

    /**
     * Boolean, double and int lookups are not supported and return fixed defaults.
     */
    public boolean getBoolean(Object key) {
        return false;
    }

    public double getDouble(Object key) {
        return 0;
    }

    public int getInt(Object key) {
        return 0;
    }

    final class KeyAccessor implements ValueAccessor {

        Object key;

        /**
         * Throws IllegalStateException when no key is set or there is no source map, so call
         * hasValue first.
         */
        public int getValue() {
            if (key == null || valueKey == null) {
                throw new IllegalStateException();
            }
            return valueKey.getInt(key);
        }

        public boolean hasValue() {
            return key != null && valueKey != null;
        }

        public void setValue(int value) {
            if (key == null || valueWriter == null) {
                throw new IllegalStateException();
            }
            valueWriter.putInt(key, value);
        }
    }

}
