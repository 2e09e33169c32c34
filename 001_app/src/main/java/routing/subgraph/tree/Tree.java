/*
 * Holds a tree's root TreeNode and returns it as the RootProvider root, so traversals start from
 * it. The other methods build maps bound to this tree. createFilledMap stores a factory value for
 * each node reached from the root at call time, so nodes added later get none.
 */
package routing.subgraph.tree;

public class Tree implements RootProvider {

	protected TreeNode root;

	public Tree() {
	}

	public Tree(TreeNode root) {
		this.root = root;
	}

	/**
	 * @see RootProvider
	 */
	public GraphNode getRoot() { 
		return this.root;
	}

	public void setRoot(TreeNode root) {
		this.root = root;
	}

	public void removeNode(TreeNode node) {
		node.removeFromParent();
	}

	public DataMap createMap() {
		return new DataMap(this);
	}

	public DataMap createDataMap() { return createMap(); }

	public DataMap createFilledMap(ValueFactory factory) {
		DataMap map = new DataMap(this);	
		map.fill(factory);
		return map;
	}

	public TreeNodeWrapperMap createWrapperMap() {
		return new TreeNodeWrapperMap(this);
	}

	/**
	 * The wrapper map already holds empty DataNodes from its constructor before each of them
	 * receives the class.
	 */
	public TreeNodeWrapperMap createClassWrapperMap(String className) {
		TreeNodeWrapperMap wrapperMap = new TreeNodeWrapperMap(this);
		wrapperMap.setClassName(className);
		return wrapperMap;
	}

	public TreeNodeWrapperMap createFactoryWrapperMap(ValueFactory factory) {
		TreeNodeWrapperMap wrapperMap = new TreeNodeWrapperMap(this);
		wrapperMap.setFactory(factory);
		return wrapperMap;
	}

	public void clearMap(DataMap map) {
		map.clearValues();
	}

	public void registerDataMap(DataMap map) { clearMap(map); }

}
