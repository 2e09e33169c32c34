package routing.subgraph.tree;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the nodes of a tree to values
 */

public class DataMap implements RootProvider {

	protected Tree tree;
	/**
	 * Keyed by TreeNode. Lookups use the node's equals and hashCode.
	 */
	private Map values;

	public DataMap(Tree tree) {
		this.tree  = tree;
		values = new HashMap();
	}

	public void clearValues() {
		values.clear();
	}

	public Tree getTree() {
		return tree;
	}

	/**
	 * @see RootProvider
	 */
	public GraphNode getRoot() {
		return (GraphNode)getValue((TreeNode)tree.getRoot());
	}

	/**
	 * Stores a value created by the given factory for every node of the tree
	 */
	public void fill(ValueFactory factory) {
		NodeVisitors.visitBreadthFirst(new ValueFillVisitor(factory), tree);
	}

	/**
	 * Visitor storing a newly created value for every visited node
	 */
	protected class ValueFillVisitor implements NodeVisitor{

		private ValueFactory factory;

		public ValueFillVisitor(ValueFactory factory){
			this.factory = factory;
		}

		/**
		 * A WrapperNode value is linked back to its node and to this map, so that its parent and
		 * child navigation resolves through the map.
		 */
		public void visit(GraphNode target) {
			TreeNode n = (TreeNode)target;
			Object v = factory.create();
			putValue(n, v);
			if (v instanceof WrapperNode) {
				((WrapperNode)v).setTreeNode(n);
				((WrapperNode)v).setMap(DataMap.this);
			}
		}
	}

	public void setRootProvider(ValueFactory factory) { fill(factory); }

	public void putValue(TreeNode node, Object value) {
		values.put(node, value);
	}

	public Object getValue(TreeNode node) {
		return values.get(node);
	}



}
