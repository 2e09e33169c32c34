package app.tree;

import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.GraphFactory;
import app.util.GraphSearch;
import graph.layout.queue.NodeQueue;

/**
 * Splits the nodes of a graph into sets in which no two nodes are neighbors. The sets are built greedily,
 * preferring nodes of small degree.
 */
public class ComponentCollector {
	private ComponentCollector() {
	}

	/**
	 * Collects node sets with {@link #collectComponent} until the graph is empty. The nodes of each set are
	 * taken out of the graph by a {@link GraphSearch} before the next set is collected and are restored at the end.
	 * 
	 * @param g
	 *            a undirected graph.
	 * @return the collected node sets.
	 */
	public static NodeList[] partitionComponents(Graph g) {
		// Read once; a cancel set later is not noticed inside this call.
		boolean cancelled = GraphComponents.cancelled;
		LinkedItemList components = new LinkedItemList();
		NodeList component;
		GraphSearch gSearch = new GraphSearch(g);
		// Each round removes at least the polled nodes and their edges, so the loop ends once
		// every node is taken out.
		while (!g.isEmpty()) {
			component = collectComponent(g);
			components.add(component);

			// On cancel the partial set is already in the result, and pending removals are still
			// restored below.
			if (cancelled) break;

			for (NodeCursor cursor = component.cursor(); cursor.valid(); cursor.next()) {
				gSearch.removeEdgesFromCursor(cursor.node().incidentEdges());

				if (cancelled) break;
			}

			// Removing the set's nodes lets the next round pick among the remaining nodes only.
			gSearch.removeEdgesAtAll(component);
			if (cancelled) break;
		}
		// Restores what the GraphSearch took out, so the caller gets its graph back.
		gSearch.removePending();
		return (NodeList[]) components.toArray(new NodeList[components.size()]);
	}

	/**
	 * Collects a set of nodes in which no two nodes are neighbors. The node with the smallest priority is taken
	 * first; its neighbors are excluded from the set. The graph is not changed.
	 * 
	 * @param g
	 *            a undirected graph.
	 * @return the collected node set.
	 */
	public static NodeList collectComponent(Graph g) {
		boolean cancelled = GraphComponents.cancelled;
		NodeQueue pending;
		NodeList component = new NodeList();
		pending = new NodeQueue(g);
		NodeCursor nCursor = g.nodeCursor();
		//
		// the priority of each node in the pending queue
		// starts with its degree
		//
		while (nCursor.valid()) {
			Node w = nCursor.node();
			// The priority starts as the degree, so nodes with fewer neighbors are polled
			// first.
			pending.insert(w, w.degree());
			nCursor.next();

			if (cancelled) break;
		}

		// Indexed by node index, so node indices must lie in 0..nodeCount-1.
		NodeMap done = GraphFactory.createNodeMap(new boolean[g.nodeCount()]);
		while (!pending.isEmpty()) {
			// take a new node from pending_nodes
			Node v = pending.poll();
			// insert it to the current component
			component.add(v);
			done.setBool(v, true);
			// lower the priority of the unvisited nodes next to the neighbors of v
			for (NodeCursor nc = v.neighbors(); nc.valid(); nc.next()) {
				Node w = nc.node();
				if (!done.getBool(w)) {
					for (nCursor = w.neighbors(); nCursor.valid(); nCursor.next()) {
						Node z = nCursor.node();
						if (!done.getBool(z)) {
							int priority = pending.getPriority(z);
							// Nodes two steps from v lose one priority per path, favouring nodes
							// whose neighbourhood is shrinking.
							pending.decrease(z, priority - 1);
						}

						if (cancelled) break;
					}
				}

				if (cancelled) break;
			}
			// the neighbors of v can't join the component
			for (NodeCursor nc = v.neighbors(); nc.valid(); nc.next()) {
				Node w = nc.node();
				if (!done.getBool(w)) {
					// Removing the neighbours of v keeps the collected set free of adjacent pairs.
					pending.remove(w);
					done.setBool(w, true);
				}

				if (cancelled) break;
			}
		}
		return component;
	}
}
