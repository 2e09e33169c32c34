/*
 * Presents a value stored in a DataMap as a GraphNode. It delegates to its TreeNode and turns the
 * tree nodes it reaches back into their map values. Both treeNode and map must be set before any
 * GraphNode method is called; DataMap's fill sets them for WrapperNode values.
 */
package routing.subgraph.tree;

import app.graph.Cursor;

public abstract class WrapperNode implements GraphNode {

	protected TreeNode treeNode;
	protected DataMap map;

	public TreeNode getTreeNode() {
		return treeNode;
	}

	public void setTreeNode(TreeNode treeNode) {
		this.treeNode = treeNode;
	}

	public DataMap getMap() {
		return map;
	}

	public void setMap(DataMap map) {
		this.map = map;
	}

	public WrapperNode() {
		super();
	}

	public Cursor getChildren() {
		Cursor iter = treeNode.getChildren();
		return new WrapperIterator(iter);
	}

	class WrapperIterator implements Cursor {

		Cursor iter;

		public WrapperIterator(Cursor iter) {
			this.iter = iter;
		}

		public void next() {
			iter.next();
		}

		public boolean valid() {
			return iter.valid();
		}

		public void prev() {
			iter.prev();
		}

		public int position() {
			return iter.position();
		}

		public void toFirst() {
			iter.toFirst();
		}

		public void toLast() {
			iter.toLast();
		}

		/**
		 * Each child TreeNode is looked up in the map, so a child with no stored value yields
		 * null.
		 */
		public Object current() {
			TreeNode node = (TreeNode)iter.current();
			return map.getValue(node);
		}

		public boolean hasNext() { return valid(); }
		public void remove() { next(); }
		public void moveFirst() { prev(); }
		public void clear() { toFirst(); }
		public void rewind() { toLast(); }
		public Object element() { return current(); }
		public int size() { return iter.size(); }

	}

	public int getDepth(){
		return treeNode.getDepth();
	}

	/**
	 * For a root, the lookup uses a null key, which yields null unless the map holds a value for
	 * null.
	 */
	public GraphNode getParent(){
		TreeNode parent = (TreeNode)treeNode.getParent();
		return (GraphNode)map.getValue(parent);
	}

	public boolean isLeaf() {
		return treeNode.isLeaf();
	}

	public boolean isRoot() {
		return treeNode.isRoot();
	}

}
