package app.graph;

import java.util.Iterator;

/**
 * Looks up edges by key and iterates them by direction; the key's meaning is set by the
 * implementation.
 */
public interface EdgeIndex {
	public Iterator incomingIterator();
	public Iterator outgoingIterator();
	public Object lookup(Object key);
	public Object removeKey(Object key);
	public DataProvider getCollection(Object key);
	default DataProvider getDataProvider(Object key) { return getCollection(key); }
	public Object[] toArray();
}
