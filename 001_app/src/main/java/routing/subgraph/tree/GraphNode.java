package routing.subgraph.tree;

import app.graph.Cursor;

/**
 * Read-only view of a tree node, shared by TreeNode and WrapperNode.
 */
public interface GraphNode {

	/**
	 * @return the parent node of this node; <code>null</code> if
	 *          this node has no parent
	 */
	public GraphNode getParent();								

	/**
	 * @return iterator for the children of this node
	 */
	public Cursor getChildren();

	/**
	 * @return true if this node is a <code> root </code> node;
	 * that is the node has no parent
	 */
	public boolean isRoot();
	
	/**
	 * @return true if this node is a <code> leaf </code> node;
	 * that is the node has no children
	 */
	public boolean isLeaf();
	
	/**
	 * @return depth of a node in tree
	 */
	public int getDepth();
}
