package routing.subgraph.tree;

/**
 * DataMap that acts as its own ValueFactory. Every tree node therefore gets a DataNode wrapper as
 * soon as the map is built.
 */
public class TreeNodeWrapperMap extends DataMap implements ValueFactory {

	/**
	 * Constructor
	 * fills the wrapper map
	 * @param tree
	 */
	public TreeNodeWrapperMap(Tree tree) {
		// The tree must already have a root, because the defaults are filled from it.
		super(tree);
		fillDefaults();
	}

	/**
	 * (re-)fills the wrapper map with default values
	 */
	protected void fillDefaults() {
		ValueFillVisitor vfVisitor = new ValueFillVisitor(this);
		NodeVisitors.visitBreadthFirst(vfVisitor, tree);
	}

	/**
	 * sets the data of every wrapper to the class with the given name
	 */
	public void setClassName(String className) {
		WrapperFillVisitor wfVisitor = new WrapperFillVisitor(className);
		NodeVisitors.visitBreadthFirst(wfVisitor, tree);
	}

	/**
	 * sets the data of every wrapper to an element created from factory
	 */
	public void setFactory(ValueFactory factory) {
		WrapperFillVisitor wfVisitor = new WrapperFillVisitor(factory);
		NodeVisitors.visitBreadthFirst(wfVisitor, tree);
	}		

	/**
	 * Replaces the data held by existing wrappers. It does not replace the wrappers themselves.
	 */
	protected class WrapperFillVisitor implements NodeVisitor{

		private ValueFactory factory;
		private String className;
		private boolean byClassName;


		/**
		 * The factory stays null in this mode.
		 */
		public WrapperFillVisitor(String className){
			this.className = className;
			byClassName = true;

		}

		public WrapperFillVisitor(ValueFactory factory){
			this.factory = factory;
			byClassName = false;

		}
		public void visit(GraphNode target) {

			// The wrappers come from fillDefaults. A node added after this map was built has no
			// wrapper.
			DataNode wn = getWrapper((TreeNode)target);

			if (byClassName) {
				try {
					wn.setData(Class.forName(className));
					return;
				}
				catch(ClassNotFoundException cnfE){
					System.err.println("Data object class in TreeNodeWrapperMap not found!");
					if (!TreeNode.flag) return;
				}
			}
			wn.setData(factory.create());
		}
	}

	public void putWrapper(TreeNode node, DataNode wrapper) {
		putValue(node, wrapper);
	}


	// returns the wrapper mapped to the given node
	public DataNode getWrapper(TreeNode node) {
		return (DataNode)getValue(node);
	}

	// returns the data of the wrapper mapped to the given node
	public Object getWrappedValue(TreeNode node) {
		return getWrapper(node).getData();
	}

	// sets the data of the wrapper mapped to the given node
	public void setWrappedValue(TreeNode node, Object data) { 
		getWrapper(node).setData(data);
	}		


	/**
	 * Creates an empty DataNode; used by the fillDefaults method
	 */
	public Object create() {
		return new DataNode();
	}

	/**
	 * Uses the textual description of the tree of wrappers
	 */
	public String toString(){
		return NodeUtils.describe(this);
	}
}
