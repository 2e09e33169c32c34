package app.layout.ports;

import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;

/**
 * A strategy that processes a layout graph and returns an array of node lists.
 */
public interface EdgeRouter {

	/**
	 * Processes the specified graph.
	 * @param layeredGraph the graph instance to be processed.
	 * @param layerMap a node map used during processing.
	 * @param layerCount an integer argument used during processing.
	 * @return an array of node lists.
	 */
	public NodeList[] route(LayoutGraph layeredGraph, NodeMap layerMap, int layerCount);

}
