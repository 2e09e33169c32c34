package app.layout;

public interface LayouterKeys {
    /**
     * The keys are plain strings, so providers registered with an equal string match them.
     */
    Object NODE_ID_KEY = initNodeIdKey();
    static Object initNodeIdKey() {
    	return "y.layout.Layouter.NODE_ID_DPKEY";
    }
	
    Object EDGE_ID_KEY = initEdgeIdKey();
    static Object initEdgeIdKey() {
    	return "y.layout.Layouter.EDGE_ID_DPKEY";
    }

    Object SELECTED_NODES_KEY = initSelectedNodesKey();
    static Object initSelectedNodesKey() {
    	return "y.layout.Layouter.SELECTED_NODES";
    }

    Object SELECTED_EDGES_KEY = initSelectedEdgesKey();
    static Object initSelectedEdgesKey() {
    	return "y.layout.Layouter.SELECTED_EDGES";
    }

    /**
     * Key of the data provider that gives each node a group id; nodes with equal ids form a group.
     */
    Object GROUP_KEY = "LayouterKeys.GROUP_KEY";
    
	/**
	 * Returns whether the graph can be laid out.
	 */
    boolean canLayout(LayoutGraph layoutGraph);

    /**
	 * Lays out the graph.
	 */
    void doLayout(LayoutGraph layoutGraph);

    default boolean accepts(LayoutGraph layoutGraph) { return canLayout(layoutGraph); }

    default boolean checkAndLayout(LayoutGraph layoutGraph) { return canLayout(layoutGraph); }
}
