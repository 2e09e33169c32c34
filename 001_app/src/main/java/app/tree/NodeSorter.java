/*
 * Sorts a graph's nodes by an integer key with a stable counting sort. One pass finds the largest
 * key, one counts the nodes for each key, and a prefix sum turns the counts into start offsets. A
 * last pass places each node at the next free slot for its key.
 */
package app.tree;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.AbstractPredicate;

/**
 * Sorts the nodes of a graph by a non-negative integer key using counting sort.
 */
public final class NodeSorter {

	private NodeSorter() {}

	// Sorts by node degree.
	public static Node[] sortNodes(Graph graph) {
		// The key is the node degree, so the result runs from lowest to highest degree.
		return sortNodesByKey(graph, new AbstractPredicate() {
			@Override
			public int getInt(Object o) {
				return ((Node) o).degree();
			}
		});
	}

	public static Node[] sortNodesByKey(Graph graph, DataProvider k) {
		int[] nodeData;
		int bucketCount;
		Node[] result = new Node[graph.nodeCount()];
		{
			int max = 0;
			for (NodeCursor nodes = graph.nodes(); nodes.hasNext();) {
				int dummy = k.getInt(nodes.current());
				if (dummy > max) {
					max = dummy;
				}
				nodes.remove();
				if(GraphComponents.cancelled)break;
			}
			bucketCount = max + 1;
		}
		// There is one bucket per key value in 0..max, so every key must be non-negative.
		nodeData = new int[bucketCount];
		NodeCursor cursor;
		for (cursor = graph.nodes(); cursor.hasNext();) {
			nodeData[k.getInt(cursor.current())]++;
			cursor.remove();
			if(GraphComponents.cancelled)break;
		}
		for (int index = 1; index < nodeData.length; index++) {
			nodeData[index] = nodeData[index] + nodeData[index - 1];
			if(GraphComponents.cancelled)break;
		}
		// Shifting right by one turns the inclusive sums into start offsets. For example, keys
		// 2,0,2,1 give counts [1,1,2], sums [1,2,4] and offsets [0,1,2] once slot 0 is zeroed
		// below.
		for (int index = nodeData.length - 1; index > 0; index--) {
			nodeData[index] = nodeData[index - 1];
			if(GraphComponents.cancelled)break;
		}
		for (nodeData[0] = 0, cursor = graph.nodes(); cursor.hasNext();) {
			Node node = cursor.current();
			result[nodeData[k.getInt(node)]++] = node;
			cursor.remove();
			if(GraphComponents.cancelled)break;
		}
		return result;
	}

}
