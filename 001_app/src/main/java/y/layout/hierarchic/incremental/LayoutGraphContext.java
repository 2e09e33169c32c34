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

	default app.graph.NodeList getList() { return getPath(); }

	default app.graph.NodeList getEdges() { return getPath(); }

	default app.graph.NodeList nodes() { return getPath(); }

	default void setList(app.graph.LinkedItemList items) { setNodes(items); }

	default void copy(app.graph.LinkedItemList items) { setNodes(items); }

	/**
	 * Returns a new list of the layer's nodes; changing it leaves the layer as it is.
	 */
	default app.graph.NodeList copy() { return new app.graph.NodeList(getPath().nodes()); }

	default byte getKind() { return getType(); }

	default byte getValue() { return getType(); }

	default int getIndex() { return getRank(); }
}
