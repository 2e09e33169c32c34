package app.tree;

import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.CyclicGraphException;
import app.util.GraphFactory;
import app.util.Ordering;

/**
 * Provides static methods to compute the transitive closure or the transitive reduction of a directed acyclic
 * graph. A {@link CyclicGraphException} is thrown if the graph contains a cycle.
 */
public class TransitiveReduction {

	// collects the edges that a directed depth first search finds as back edges and reverses them
	private static void collectBackEdges(Graph g, EdgeList backEdges) {
		boolean cancelled = GraphComponents.cancelled;
		// With a null list the edges are still reversed but the list is dropped.
		EdgeList result = backEdges != null ? backEdges : new EdgeList();
		final int[] dfsNumbers = new int[g.nodeCount()];
		final int[] compNumbers = new int[g.nodeCount()];
		DepthFirstSearch dfs = new DepthFirstSearch() {
			@Override
			protected void onNodeNumbered(Node v, int order, int finishNumber) {
				dfsNumbers[v.index()] = order;
				compNumbers[v.index()] = finishNumber;
			}
		};
		// With preset marks the search follows only out-edges, so numbers reflect directed
		// reachability.
		dfs.setMarksPreset(true);
		dfs.searchAll(g);
		for (EdgeCursor ec = g.edgeCursor(); ec.valid(); ec.next()) {
			Edge edge = ec.edge();
			int source = edge.source().index();
			int target = edge.target().index();
			// A later-discovered source that finishes earlier than its target marks a back edge;
			// reversing it removes that cycle.
			if (dfsNumbers[source] > dfsNumbers[target] && compNumbers[source] < compNumbers[target]) {
				result.add(edge);
				g.reverseEdge(edge);
			}
			if (cancelled) break;
		}
	}

	// splits the sorted nodes into chains in which each node has an edge to the next one
	private static void collectComponents(NodeList nodeCycles, LinkedItemList components) {
		boolean cancelled = GraphComponents.cancelled;
		// Each pass removes at least the first node, so the loop ends.
		while (!nodeCycles.isEmpty()) {
			NodeList nl = new NodeList();
			Node u = nodeCycles.first();
			for (;;) {
				nodeCycles.remove(u);
				nl.add(u);
				for (NodeCursor nc = nodeCycles.cursor();;) {
					if (!nc.valid()) break;
					Node v = nc.node();
					if (cancelled) break;
					// The chain grows only when the current tail has an edge to a later node in
					// sorted order.
					if (u.edgeTo(v) != null) {
						nodeCycles.remove(v);
						nl.add(v);
						u = v;
					}
					nc.next();
					if (cancelled) break;
				}
				// The outer for runs once; the chain ends after one scan of the remaining nodes.
				break;
			}
			components.add(nl);
		}
	}

	// replaces all edges of the graph by edges that link the nodes of each chain one after another
	private static boolean reverseBackEdges(Graph graph) {
		boolean cancelled = GraphComponents.cancelled;
		int[] order = topologicalNumbering(graph);

		// An empty graph gives an empty order and the graph is left unchanged.
		if (order.length == 0)
			return false;

		NodeList sortedNodes = GraphSorter.sortNodes(graph, order);

		LinkedItemList components = new LinkedItemList();
		collectComponents(sortedNodes, components);

		NodeList[] componentArray = new NodeList[components.size()];
		components.toArray(componentArray);

		for (EdgeCursor ec = graph.edgeCursor();;) {
			if (!ec.valid()) break;

			// The cursor is advanced after the removal; this relies on the cursor staying usable
			// over a removed edge.
			graph.removeEdge(ec.edge());
			ec.next();

			if (cancelled) break;
		}

		for (int i = 0; i < componentArray.length; i++) {
			NodeCursor nc = componentArray[i].cursor();
			Node source = nc.node();
			for (;;) {
				nc.next();
				if (!nc.valid()) break;
				// The assignment inside the call moves source to the next chain node, linking
				// consecutive pairs.
				graph.createEdge(source, source = nc.node());
				if (cancelled) break;
			}
			if (cancelled) break;
		}

		return true;
	}

	/**
	 * Adds all transitive edges to the graph.
	 *
	 * @param graph the input graph to be modified.
	 */
	public static void reduce(Graph graph) {
		addTransitiveEdges(graph,null);
	}

	/**
	 * Adds the edges of the transitive closure to the graph.
	 *
	 * @param g the input graph to be modified.
	 * @param addedEdges if not <tt>null</tt>, all added edges will be stored here.
	 */

	public static void addTransitiveEdges(Graph g, EdgeList addedEdges) {
		boolean cancelled = GraphComponents.cancelled;
		// Throws CyclicGraphException on a cycle before the graph is touched.
		int[] order = topologicalNumbering(g);
		NodeList sortedNodes = GraphSorter.sortNodes(g, order);

		LinkedItemList components = new LinkedItemList();
		collectComponents(sortedNodes, components);

		NodeList[] componentArray = new NodeList[components.size()];
		components.toArray(componentArray);

		// Entry [c][u] is the smallest topological number in chain c reachable from u, or
		// Integer.MAX_VALUE if none.
		int[][] minimalIndices = computeMinIndices(componentArray, GraphSorter.sortNodes(g, order), order);

		for (NodeCursor outer = g.nodeCursor();;) {
			if (!outer.valid()) break;
			
			Node outerNode = outer.node();

			int outerIndex = order[outerNode.index()];
			for (int i = 0; i < componentArray.length; i++) {
			
				for (NodeCursor inner = componentArray[i].cursor();;) {
					if (!inner.valid()) break;

					Node innerNode = inner.node();
					// Adds outer->inner when a node of inner's chain at or before inner is
					// reachable from outer, skipping self-loops and existing edges.
					boolean nodes = ((minimalIndices[i][outerIndex] <= order[innerNode.index()]) && (outerNode
						!= innerNode) && !g.hasEdgeBetween(outerNode, innerNode));
					if (nodes)
					{
						Edge edge = g.createEdge(outerNode, innerNode);
						if ( addedEdges!=null ) addedEdges.add(edge);
					}
					inner.next();

					if (cancelled) break;
				}
				if (cancelled) break;
			}
			
			outer.next();

			if (cancelled) break;
		}
	}

	/**
	 * Removes all transitive edges from the graph.
	 *
	 * @param g the input graph to be modified.
	 */
	public static void removeTransitiveEdges(Graph g) {
		transitiveReduction(g, null);
	}

	/**
	 * Finds all transitive edges of the given graph. A transitive edge is an edge whose target can also be
	 * reached from its source over other nodes. If <code>removedEdges</code> is <tt>null</tt>, the transitive
	 * edges are removed from the graph; otherwise they are only stored in <code>removedEdges</code> and the
	 * graph is left unchanged.
	 *
	 * @param g a graph to be transitively reduced.
	 * @param removedEdges if not <tt>null</tt> all transitive edges will be stored here.
	 */
	public static void transitiveReduction(Graph g, EdgeList removedEdges) {
		boolean cancelled = GraphComponents.cancelled;

		int[] order = topologicalNumbering(g);

		NodeList sortedNodes = GraphSorter.sortNodes(g, order);
		Node[] topologicalOrder = sortedNodes.nodeArray();
		int nodeCount = order.length;

		// Needs nodeCount squared booleans, e.g. 10000 nodes take about 100 million entries.
		boolean[][] OnPath = new boolean[nodeCount][nodeCount]; // OnPath[i][j]: node j is reachable from node i
		boolean[] pathEnd = new boolean[nodeCount]; // nodes already known to be reachable from the current node
		// Tracks per edge index whether it was already recorded, so no edge is added twice.
		boolean[] projectedOnPath = (removedEdges == null || cancelled) ? null : new boolean[g.edgeCount()];

		// Reverse topological order makes every successor's row final before the current node's
		// row is built.
		for (int i = nodeCount - 1; i > -1; i--) {

			Node curNode = topologicalOrder[i];

			for (int j = 0; j < nodeCount; j++) {
				OnPath[i][j] = false;

				if (cancelled) break;
			}
			OnPath[i][i] = true; //v is onPath (and also end of path) of node v
			pathEnd[i] = true;
			for ( Edge e = curNode.firstOutEdge(); e != null && !cancelled;e = e.nextOutEdge()) {
				Node e_w = e.target();
				int i_w = order[e_w.index()];
				// A target already marked was covered through an earlier out-edge, so its row need
				// not be merged again.
				if (!pathEnd[i_w]) // add the nodes reachable from the target
				{
					// Starting at i_w is enough because only nodes later in topological order are
					// reachable.
					for (int j = i_w; j < nodeCount && !cancelled;j++) {					
						if (OnPath[i_w][j] && !pathEnd[j]) {
                            pathEnd[j] = true;
							OnPath[i][j] = true;
						}
					}
				}

				// Only nodes strictly between the source and the target in order can be
				// intermediate nodes.
				for (int k = i + 1; k < i_w && !cancelled;k++) {

					if (OnPath[i][k] && OnPath[k][i_w]) { // the target is also reached over node k, so e is transitive

						Node n, w;
						n = null;
						w = null;
						if (removedEdges != null) {

							if (e_w.order() < curNode.rank()) {
								for (Edge in_e = e_w.firstInEdge(); in_e != null;in_e = in_e.nextInEdge()) {
									n = in_e.source();
									w = curNode;
									if (n == w && !projectedOnPath[in_e.index()]) {
										projectedOnPath[in_e.index()] = true;
										removedEdges.add(in_e);
									}
									if (cancelled) break;
								}
							}
							else {
								for (Edge out_e = curNode.firstOutEdge(); out_e != null;out_e = out_e.nextOutEdge()) {
									n = out_e.target();
									w = e_w;
									if (n == w && !projectedOnPath[out_e.index()]) {
										projectedOnPath[out_e.index()] = true;
										removedEdges.add(out_e);
									}
									if (cancelled) break;
								}
							}

						}
						// removing...
						else if (e_w.order() < curNode.rank()) {
							for (Edge in_e = e_w.firstInEdge(); in_e != null;in_e = in_e.nextInEdge()) {
								n = in_e.source();
								w = curNode;
								// Removes all parallel edges from curNode to e_w, not just e.
								if (n == w) g.removeEdge(in_e);
								if (cancelled) break;
							}
						}
						else {
							for (Edge out_e = curNode.firstOutEdge(); out_e != null;out_e = out_e.nextOutEdge()) {
								n = out_e.target();
								w = e_w;
								if (n == w) g.removeEdge(out_e);
								if (cancelled) break;
							}
						}
					}
					if (cancelled) break;

				}
				if (cancelled) break;

			}

			// reset the reachability marks for the next node
			for (int j = i; j < nodeCount && !cancelled;j++) {
				// Clears only marks set for this node, so pathEnd is all false again for the next
				// one.
				if (OnPath[i][j]) pathEnd[j] = false;
				if (cancelled) break;
			}

			if (cancelled) break;

		}

	}

	private static int[] topologicalNumbering(Graph g) {
		int order[] = new int[g.nodeCount()];
		//numbering of nodes in acyclic graph g
		if (!GraphSorter.topologicalSort(g, order)) {
			// The order array is only valid for acyclic graphs, so every caller fails here on a
			// cycle.
			throw new CyclicGraphException("Graph must be acyclic for this operation");
		}
		Ordering nOrder = Ordering.fromProvider(GraphFactory.createDataProvider(order));
		// Stores the numbering as the graph's node order, which later order() calls read.
		g.setNodeOrder(null, nOrder);
		return order;
	}

	// computes for each component c and node u the smallest topological number of a node of c reachable from u
	private static int[][] computeMinIndices(NodeList[] comps, NodeList sortedNodes, int[] topologicalNo) {
		boolean cancelled = GraphComponents.cancelled;
		int belongsTo[] = new int[topologicalNo.length];
		for (int i = 0; i < comps.length; i++) {

			for (NodeCursor ncSort = comps[i].cursor();;) {
				if (!ncSort.valid()) break;
				// Each node maps to the chain holding it, keyed by topological number.
				belongsTo[topologicalNo[ncSort.node().index()]] = i;
				ncSort.next();
				if (cancelled) break;
			}
			if (cancelled) break;
		}

		int valueMin[][] = new int[comps.length][belongsTo.length];
		for (int i = 0; i < comps.length; i++)
			for (int j = 0; j < belongsTo.length; j++) {
				valueMin[i][j] = Integer.MAX_VALUE;
				if (cancelled) break;
			}

		for (NodeCursor nc = sortedNodes.cursor();;) {
			// reverse topological order, so every successor's entries are final before they are merged
			for (nc.toLast();;) {
				if (!nc.valid()) break;
				int u = topologicalNo[nc.node().index()];
				for (EdgeCursor ec = nc.node().outEdges();;) {
					if (!ec.valid()) break;
					int v = topologicalNo[ec.edge().target().index()];
					int cmp = v;
					// Successors are merged only when the target's own entry is not below its
					// number.
					if (cmp <= valueMin[belongsTo[v]][v]) for (int i = 0; i < comps.length; i++) {
						valueMin[i][u] = Math.min(valueMin[i][u], valueMin[i][v]);
						if (cancelled) break;
					}
					ec.next();
					if (cancelled) break;
				}
				// A node reaches itself, so its own chain's entry is its own number.
				valueMin[belongsTo[u]][u] = u;
				nc.prev();
				if (cancelled) break;
			}
			break;
		}

		return valueMin;
	}
}
