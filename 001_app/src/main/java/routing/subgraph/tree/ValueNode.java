package routing.subgraph.tree;

import app.graph.LinkedItemList;
import app.graph.Node;

/**
 * literally takes a Node object from the internal graph representation
 *
 */
public class ValueNode extends TreeNode {

	protected Node key;
	
	public ValueNode() {
		this(null, null, null);
	}

	/**
	 * The depth comes from the parent as in TreeNode, so the key has no effect on the structure.
	 */
	public ValueNode(ValueNode parent, LinkedItemList children, Node key) {
		super(parent, children);
		this.key = key;
	}

	public Node getKey() {
		return key;
	}

	public void setKey(Node key) {
		this.key = key;
	}

	/**
	 * Returns the <tt>key</tt> and the depth of the ValueNode object as text
	 */
	public String toString(){
		// Starts with two line breaks, which are the only separation between nodes in
		// NodeUtils.describe.
		return "\n\nNode: " + key + "\nDepth: " + this.depth;
	}
}
