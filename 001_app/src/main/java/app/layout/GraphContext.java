package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;

/**
 * Holds a bounds box and its bounds, keeping both in sync, together with arbitrary user data.
 */
public class GraphContext implements GraphItem {

	private BoundsBox graph;
	private Bounds nodeMap;
	private Object userData;

	public BoundsBox getGraph() {
		return graph;
	}

	/**
	 * Keeps nodeMap in step with graph, and setNodeMap does the reverse. A null graph throws
	 * NullPointerException here.
	 */
	public void setGraph(BoundsBox graph) {
		this.graph = graph;
		this.nodeMap = graph.getBounds();
	}

	public Bounds getNodeMap() {
		return nodeMap;
	}

	public void setNodeMap(Bounds nodeMap) {
		this.nodeMap = nodeMap;
		this.graph = new BoundsBox(nodeMap);
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}
}
