package routing.subgraph.tree;

/**
 * Analogous to TreeNode just taking a descrete object as payload instead of a node
 *
 */
public class DataNode extends WrapperNode {

	/**
	 * Neither field is read by this class.
	 */
	protected TreeNode getNode;
	protected TreeNodeWrapperMap wrapper;
	private Object value;

	
	public DataNode(){
	}


	public Object getData() {
		return value;
	}


	public void setData(Object value) {
		this.value = value;
	}
	
	
	/**
	 * A value of null causes a NullPointerException here.
	 */
	public String toString(){
		return value.toString();
	}
}
