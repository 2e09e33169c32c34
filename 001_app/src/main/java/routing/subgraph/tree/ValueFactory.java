package routing.subgraph.tree;

/**
 * Implemetations of this interface are used to fill the value
 * objects of different nodes.
 */
public interface ValueFactory {

	/**
	 * @return The new value.
	 */
	public Object create();

}
