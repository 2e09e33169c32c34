package y.layout.hierarchic.incremental;

/**
 * A layer: its nodes, its type and its rank.
 */
public interface LayoutGraphContext
{
	/**
	 * Side numbers 0 to 3, the same range PortCostTable folds sides into.
	 */
	byte SIDE_NORTH = 0;
	byte SIDE_EAST = 1;
	byte SIDE_SOUTH = 2;
	byte SIDE_WEST = 3;
	
	void addNode(app.graph.Node n);
	
	void addEdge(app.graph.Edge n);
	
	app.graph.LinkedItemList getNodeList();
	
	void removeNode(app.graph.Node n);
	
	void clear();
		
	app.graph.NodeList getPath();
	
	void setNodes(app.graph.LinkedItemList items);
	
	/**
	 * SequenceOrderer skips types 2 and 3 when setting cluster rows.
	 */
	byte getType();
	int getRank();
	
	PartitionRow getGroup();
	void setGroup(PartitionRow newGroup);

	default app.graph.NodeList getNodes() { return getPath(); }

	default void add(app.graph.Node n) { addNode(n); }
}
