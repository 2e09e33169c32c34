package routing.subgraph.tree;

/**
 * Implementation of this interface are providers of the root for tree objects.
 *
 */
public interface RootProvider {
	
	/**
	 * The result may be null, for example for a Tree with no root set yet.
	 */
	public GraphNode getRoot();

}
