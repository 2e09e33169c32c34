package app.util;

import app.graph.EdgeMap;

/**
 * An edge map whose values a subclass computes; it stores none, so its writers throw
 * UnsupportedOperationException.
 */
public abstract class EdgeLayer extends AbstractPredicate implements EdgeMap {

    public void put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    public void putInt(Object key, int value) {
        throw new UnsupportedOperationException();
    }

    public void putDouble(Object key, double value) {
        throw new UnsupportedOperationException();
    }

    public void putBoolean(Object key, boolean value) {
        throw new UnsupportedOperationException();
    }
}
