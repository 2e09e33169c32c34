package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;

/**
 * Holds a bounds box and its bounds, keeping both in sync, together with arbitrary user data.
 */
public class GraphContext implements NodeLayoutInfo {

	private BoundsBox graph;
	private Bounds nodeMap;
	private Object userData;

	public BoundsBox getList() {
		return graph;
	}

	/**
	 * Keeps nodeMap in step with graph, and setNodeMap does the reverse. A null graph throws
	 * NullPointerException here.
	 */
	public void setList(BoundsBox graph) {
		this.graph = graph;
		this.nodeMap = graph.getBounds();
	}

	public Bounds getKey() {
		return nodeMap;
	}

	public void setNodeMap(Bounds nodeMap) {
		this.nodeMap = nodeMap;
		this.graph = new BoundsBox(nodeMap);
	}

	public Object getValue() {
		return userData;
	}

	public void setValue(Object userData) {
		this.userData = userData;
	}
}
