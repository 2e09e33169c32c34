package routing.subgraph.tree;

/**
 * Callback for the traversals in NodeVisitors.
 */
public interface NodeVisitor {

	/**
	 * Called for every node visited during a tree traversal.
	 * @param target the visited node
	 */
	public void visit(GraphNode target);

}
