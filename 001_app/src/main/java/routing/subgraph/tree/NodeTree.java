package routing.subgraph.tree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;

/**
 * Tree whose nodes are ValueNodes carrying a Node of a backing graph.
 * This class keeps a mapping from the graph Nodes to their ValueNodes.
 * The Tree structure itself is realised in TreeNode.
 */
public class NodeTree extends Tree{

	/**
	 * Backing graph; it is only stored here and never read by this class.
	 */
	protected Graph graph;
	/**
	 * Keyed by graph Node. Holds only ValueNodes created through createChild with a non-null key,
	 * or entries added by mapNode.
	 */
	protected Map nodesByKey = new HashMap();


	public NodeTree() {
	}

	/**
	 * Creates a Tree backing against the given graph.
	 * @param graph the backing graph.
	 */
	public NodeTree(Graph graph){
		this();
		setGraph(graph);
	}

	/**
	 * Hook method; does nothing by default.
	 */
	public void onCreate() {
	}

	/**
	 * Creates a ValueNode with the given parent, no children and the given Node as value
	 */
	public ValueNode createChild(ValueNode parent, Node key){
		return createChild(parent, null, key);
	}

	/**
	 * Creates a ValueNode with parent, the given children LinkedItemList, and the given Node as value.
	 * A non-null Node is mapped to the new ValueNode.
	 */
	public ValueNode createChild(ValueNode parent, LinkedItemList children, Node key){
		ValueNode n = new ValueNode(parent, children, key);
		if (key != null) mapNode(key, n);
		return n;
	}

	/**
	 * Removes the root.
	 */
	public void clearRoot() {
		this.root = null;
	}

	/**
	 * Hook method; does nothing by default.
	 */
	public void onAttach() {
	}

	public void setGraph(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Sets the root; a null root is replaced by a new empty ValueNode.
	 */
	public void setRoot(ValueNode root) {
		if (root == null) {
			this.root = createChild(null, null,null);
			if (!TreeNode.flag) {
				return;
			}
		}

		this.root = root;
	}

	/**
	 * maps the given Node to the given ValueNode
	 */
	public void mapNode(Node key, ValueNode node) {
		nodesByKey.put(key, node);
	}

	// returns the ValueNode mapped to the given Node
	public ValueNode getNode(Node key) {
		return (ValueNode)nodesByKey.get(key);	
	}
	
	
	// returns the graph Node carried by the given ValueNode
	public Node getKey(ValueNode node) {
		return node.getKey();
	}

	/**
	 * Uses the textual description of the tree built by NodeUtils
	 */
    public String toString(){
		return NodeUtils.describe(this);
    }

	// removes the mappings of all Nodes that no longer belong to a graph
	public void pruneUnmapped() {
		Iterator i = nodesByKey.keySet().iterator();

		while (i.hasNext()) {
			Node n = (Node)i.next();
			if (n.getGraph() == null) {
				i.remove();
				if (TreeNode.flag) return;
			}
		}
	}
}
