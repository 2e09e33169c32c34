package app.util;

import app.graph.DataProvider;

/**
 * A data provider whose readers throw UnsupportedOperationException until a
 * subclass overrides them; a subclass overrides the readers it serves.
 */
public abstract class AbstractPredicate implements DataProvider {

    /**
     * Set to a value other than 0 to ask running searches to stop.
     */
    public static int stopRequested;

    public Object getObject(Object dataHolder) {
        throw new UnsupportedOperationException();
    }

    public int getInt(Object dataHolder) {
        throw new UnsupportedOperationException();
    }

    public double getDouble(Object dataHolder) {
        throw new UnsupportedOperationException();
    }

    public boolean getBoolean(Object dataHolder) {
        throw new UnsupportedOperationException();
    }
}
