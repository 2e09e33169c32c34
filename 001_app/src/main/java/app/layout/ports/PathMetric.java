package app.layout.ports;

import app.graph.EdgeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;

/**
 * A strategy that computes an integer value for a layout graph.
 */
public interface PathMetric {

	/**
	 * Computes an integer value for the specified graph.
	 * @param layeredGraph the graph instance to be processed.
	 * @param layerMap a node map used during processing.
	 * @param edges an edge list used during processing.
	 * @return the computed value.
	 */
	public int measure(LayoutGraph layeredGraph, NodeMap layerMap, EdgeList edges);

	default int assignLayers(LayoutGraph layeredGraph, NodeMap layerMap, EdgeList edges) { return measure(layeredGraph, layerMap, edges); }

	default int assignPorts(LayoutGraph layeredGraph, NodeMap layerMap, EdgeList edges) { return measure(layeredGraph, layerMap, edges); }

}
