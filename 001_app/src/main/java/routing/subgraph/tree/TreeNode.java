package routing.subgraph.tree;

import app.graph.Cursor;
import app.graph.LinkedItemList;

/**
 * Basic tree node. A parent of null means root. The child list is created lazily.
 */
public class TreeNode implements GraphNode {

	protected TreeNode parent;
	protected LinkedItemList children;
	protected int depth;

	public static boolean flag = false;

	public TreeNode() {
		this(null);
	}

	public TreeNode(TreeNode parent) {
		this(parent, null);
	}

	/**
	 * Depth is derived from the parent: a child of a node at depth 2 gets depth 3. The parent's
	 * depth must already be set.
	 */
	public TreeNode(TreeNode parent, LinkedItemList children) {
		this.parent = parent;
		this.children = children;
		if (isRoot()) {
			this.depth = 0;
			if (!flag) {
				return;
			}
		}
		this.depth = this.parent.depth + 1;
	}

	/**
	 * Takes the depth as given, without checking it against the parent.
	 */
	public TreeNode(TreeNode parent, LinkedItemList children, int depth) {
		this.parent = parent;
		this.children = children;
		this.depth = depth;
	}

	/**
	 * @return iterator for the children of this node
	 */
	public Cursor getChildren() {
		// A leaf has its child list replaced by a new empty list, even if an empty list was
		// already set.
		if (isLeaf()) {
			children = new LinkedItemList();
		} 
		return children.cursor();
	}
	
	/**
	 * Depths of the new children are not updated.
	 */
	public void setChildren(LinkedItemList children) {
		this.children = children;
	}
	
	/**
	 * @return depth in tree
	 */
	public int getDepth() {
		return depth;
	}
	
	/**
	 * @param depth - the depth of this node in the tree
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * @return the parent node of this node; <code>null</code> if
	 *          this node has no parent
	 */
	public GraphNode getParent() {
		return parent;
	}

	/**
	 * The stored depth is not recomputed.
	 */
	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/**
	 * @return true if this node is a leaf node; that is,
	 *          it has <b>NO</b> children
	 */
	public boolean isLeaf() {
		if (children == null) {
			return true;
		} else if (children.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return true if this node is a <code> root </code> node;
	 * that is the node has no parent
	 */
	public boolean isRoot() {
		if (parent == null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * adds a node to the child node list
	 */
	public void addChild(TreeNode childNode) {
		if(children == null){
			this.children = new LinkedItemList();
		}
		
		children.add(childNode);
	}
	
	/**
	 * Unlinks the node only from the parent's child list. This node keeps its parent reference and
	 * its depth.
	 */
	public void removeFromParent() {
		if(!this.isRoot()) {
			((TreeNode)this.getParent()).children.remove(this);
		}
	}	
}
