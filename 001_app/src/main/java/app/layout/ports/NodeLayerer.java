package app.layout.ports;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.GraphFactory;
import app.util.DataComparators;
import app.layout.LayoutGraph;
import app.layout.ports.LayerAssigner;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.IncrementalLayouterStage;
import y.layout.hierarchic.incremental.LayoutStage;
import app.layout.PortConstraintKeys;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.NodeCursor;
import app.graph.Edge;
import app.graph.NodeMap;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.ListCell;
import app.graph.NodeList;
import app.graph.Node;
import app.graph.EdgeCursor;
import app.tree.GraphUtils;
import app.graph.MutableObjectMap;
import app.tree.GraphComponents;
import app.tree.GraphSorter;
import app.tree.SpanningTrees;
import app.tree.TransitiveReduction;
import app.util.GraphHider;
import y.layout.hierarchic.incremental.LayoutContext;
import y.layout.hierarchic.incremental.GroupingSupport;

/**
 * Layerer that computes an initial layering and then moves nodes towards their predecessors or successors as long
 * as the layers they move into allow it.
 */
public class NodeLayerer implements PathMetric, LayoutStage {

	/**
	 * Indicates whether the fast or the balanced layering is used.
	 */
	private boolean fastMode = true;

	/**
	 * Number of nodes and passing edges in a layer from which on the layer counts as crowded when nodes are moved.
	 */
	int minSeparation = 5;

	/**
	 * If set, the fast layering takes its initial layering from {@link LayerAssigner} instead of computing it itself.
	 */
	boolean aborted = false;

	/**
	 * Returns the value of the fastMode.
	 * @return Returns the fastMode.
	 */
	public boolean isFastMode() {
		return fastMode;
	}

	/**
	 * Sets whether the fast or the balanced layering is used.
	 * @param fastMode The value of fastMode to set.
	 */
	public void setFastMode(boolean fastMode) {
		this.fastMode = fastMode;
	}

	/**
	 * Returns the number of nodes and passing edges in a layer from which on the layer counts as crowded.
	 * @return The minimum separation.
	 */
	public int getMinSeparation() {
		return minSeparation;
	}

	/**
	 * Sets the number of nodes and passing edges in a layer from which on the layer counts as crowded.
	 * @param minSeparation The minimum separation.
	 * @see #getMinSeparation()
	 */
	public void setMinSeparation(int minSeparation) {
		this.minSeparation = minSeparation;
	}

	/**
	 * Assigns a layer to each node of <code>graph</code>, using the fast or the balanced layering depending on
	 * {@link #isFastMode()}.
	 * @param graph The graph to layer.
	 * @param layerMap The <code>NodeMap</code> into which the output will be written.
	 * @param reversedEdges The edge list handed on to the layering.
	 * @return The number of layers that this algorithm came up with.
	 */
	public int measure(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges) {
		if (this.fastMode) {
			return this.layerFast(graph, layerMap, reversedEdges);
		}
		else {
			return this.layerBalanced(graph, layerMap, reversedEdges);
		}
	}

	/**
	 * Returns the grouping support that the graph holds under "groupingSupport", else the group
	 * hierarchy of the graph.
	 */
	private static GroupingSupport groupingSupport(LayoutGraph graph) {
		DataProvider dp = graph.getDataProvider("groupingSupport");
		return dp != null ? (GroupingSupport) dp.getObject(graph) : new app.layout.grouping.LayoutContext(graph);
	}

	/**
	 * Fast layer assignment method.
	 * @param graph The graph that will be arranged.
	 * @param layerMap The <code>NodeMap</code> that will contain the computed layer assignment.
	 * @param reversedEdges The edge list handed on to {@link LayerAssigner} if {@link #aborted} is set.
	 * @return The number of layers.
	 */
	private int layerFast(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges) {
		int layerCount = 0;
		final GraphHider gs = new GraphHider(graph);
		final GroupingSupport groups = groupingSupport(graph);

		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
			Node node = nodes.node();

			if (groups.isGroupNode(node)) {
				gs.hideNode(node);
			}
		}

		// Connect all nodes without incoming edges to a dummy root.
		Node sourceRoot = graph.createNode();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();

			if (node.inDegree() == 0) {
				if (node != sourceRoot) {
					graph.createEdge(sourceRoot, node);
				}
			}
		}

		if (!this.aborted) {
			this.assignNodeLayers(graph, layerMap, sourceRoot);

			// assignNodeLayers hands out consecutive indices 0, 1, 2, ... one per numbered node.
			// This count sizes the occupation arrays below, and every layer index must stay under
			// it.
			layerCount = graph.nodeCount() + 1;
		} else {
			LayerAssigner la = new LayerAssigner();
			graph.setCenterXY(sourceRoot, 0.0, -Double.MAX_VALUE);
			layerCount = la.measure(graph, layerMap, reversedEdges);
		}

		// Calculate the maximum layer of each node and its successors
		NodeMap maxLayerMap = GraphFactory.createNodeMap(new int[graph.nodeCount()]);

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			this.propagateMaxLayer(maxLayerMap, nc.node(), layerMap);
		}

		// Cache the count of successors
		final NodeMap successSizeMap = GraphFactory.createNodeMap(new int[graph.nodeCount()]);

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			successSizeMap.putInt(node, GraphComponents.forwardNeighborhood(graph, new NodeList(node), Integer.MAX_VALUE).size());
		}

		// Move nodes up, in order of their layer and their number of successors.
		Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				// Ascending by layer, with ties broken by the cached successSizeMap value, so
				// nodes with smaller values come first. layerMap is read at comparison time.
				int dif = layerMap.getInt(a) - layerMap.getInt(b);

				if (dif == 0) {
					dif = successSizeMap.getInt(a) - successSizeMap.getInt(b);
				}

				return dif;
			}
		};
		NodeList sortedLayer = new NodeList(graph.getNodeArray());
		sortedLayer.sort(comparator);
		DataProvider source = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		DataProvider target = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);

		// Occupation is rebuilt from scratch for every node, because the previous node's move
		// changed it. This costs one pass over all nodes and edges per node.
		while (!sortedLayer.isEmpty()) {
			Node moved = sortedLayer.pop();
			int ml = layerMap.getInt(moved);

			// Occupation of each layer.
			int[] occupation = new int[layerCount];

			// Count the current number of nodes in each layer.
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				// occupation has layerCount slots, so every layer index in layerMap must stay
				// below layerCount here. Moves in this loop only lower indices, so this holds as
				// long as the initial layering kept it.
				++occupation[layerMap.getInt(nc.node())];
			}

			// Count how many layers are occupied by edge paths.
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge edge = ec.edge();
				Node start = edge.getSource();

				if (start != sourceRoot) {
					// Because && binds tighter than ||, the spanned layers are counted when either
					// group map is missing, or when the edge's two group values differ both by
					// reference and by equals(). Edges with matching values are skipped here and
					// counted per group through collectLayerRanges, so a shared span counts once
					// rather than once per edge. If both values are null the edge is skipped here
					// and also in collectLayerRanges, so its span is not counted at all.
					if ((source == null) || (target == null)
							|| (source.getObject(edge) != target.getObject(edge))
							&& ((source.getObject(edge) == null) || !source.getObject(edge).equals(target.getObject(edge)))) {
						// The +1 and -1 keep only the layers strictly between edge.getSource() and
						// edge.getTarget(), in either direction. For layers 5 and 2 this gives 3..4; for
						// adjacent layers minLayer exceeds maxLayer and nothing is counted.
						int minLayer = Math.min(layerMap.getInt(edge.getSource()), layerMap.getInt(edge.getTarget())) + 1;
						int maxLayer = Math.max(layerMap.getInt(edge.getSource()), layerMap.getInt(edge.getTarget())) - 1;

						for (int l = minLayer; l <= maxLayer; l++) {
							occupation[l]++;
						}
					}
				}
			}

			Map edgeRangeMap = new HashMap();
			collectLayerRanges(graph, layerMap, edgeRangeMap);

			// Count the layer ranges spanned by edges of the same group
			for (Iterator it = edgeRangeMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry mentry = (Map.Entry) it.next();
				int[] range = (int[]) mentry.getValue();
				int minLayer = range[0];
				int maxLayer = range[1];

				for (int l = minLayer; l <= maxLayer; l++) {
					occupation[l]++;
				}
			}

			// Get the minimum separation we want to maintain.
			int separation = this.getMinSeparation();

			// Find the highest layer of the predecessors.
			int highestLayer = -1;

			for (Edge edge = moved.firstInEdge(); edge != null; edge = edge.getNextIn()) {
				Node src = edge.getSource();
				// highestLayer stays -1 when moved.firstInEdge() yields nothing, so the loop below may reach
				// layer 0. The node never ends on an index at or below highestLayer.
				highestLayer = Math.max(layerMap.getInt(src), highestLayer);
			}

			// Move the node up as long as the layers allow it
			for (int l = ml - 1; l > highestLayer; l--) {
				// With the default separation of 5, a layer holding 3 nodes and 1 passing edge has
				// 4 entries and accepts the node. The loop stops at the first refused layer, and
				// the node keeps the last layer it was given.
				if ((occupation[l] < separation) || !this.canMoveUp(moved, layerMap, sourceRoot)) {
					layerMap.putInt(moved, l);
				} else {
					break;
				}
			}
		}

		this.assignLayerRange(graph, layerMap, layerCount, sourceRoot);
		layerCount = 0;

		// Delete the dummy root.
		if (sourceRoot != null) {
			graph.removeNode(sourceRoot);

			for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
				Node node = nc2.node();
				// Removing the root shifts every remaining index down by one; compactLayers below
				// closes any gaps that remain.
				layerMap.putInt(node, layerMap.getInt(node) - 1);
			}
		}

		for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
			layerCount = Math.max(layerCount, layerMap.getInt(nc2.node()));
		}

		// Passing layerMap as both input and output works because the sort runs first and each
		// node's value is read before it is overwritten.
		layerCount = this.compactLayers(graph, layerMap, layerMap);
		gs.unhideAll();
		return layerCount;
	}

	/**
	 * Stores for <code>currentNode</code> the maximum layer of itself and its direct successors.
	 * @param maxLayerMap The collection used to store the maximal layers.
	 * @param currentNode The node to calculate the maximal layer for.
	 * @param layerProvider The current layer of each node.
	 */
	private void propagateMaxLayer(NodeMap maxLayerMap, Node currentNode, DataProvider layerProvider) {
		int layerNumber = layerProvider.getInt(currentNode);

		Edge oed = currentNode.firstOutEdge();

		while (oed != null) {
			layerNumber = Math.max(layerNumber, layerProvider.getInt(oed.getTarget()));
			oed = oed.getNextOut();
		}

		// Example: own layer 2 and firstOutEdge() targets at 3 and 5 store 5.
		maxLayerMap.putInt(currentNode, layerNumber);
	}

	/**
	 * Determines whether the node has exactly one predecessor that is the root or that has more than one successor at
	 * the node's layer or below.
	 * @param node The node to check.
	 * @param layerMap The current layering.
	 * @param root The dummy root.
	 * @return <code>true</code> if so, <code>false</code> otherwise.
	 */
	private boolean canMoveUp(Node node, NodeMap layerMap, Node root) {
		if (node.inDegree() != 1) {
			return false;
		}

		Node source = node.firstInEdge().getSource();

		if (source == root) {
			return true;
		}

		int layer = layerMap.getInt(node);
		int accumulator = 0;

		// Count the successors of the source on the same layer or a lower one
		for (Edge oed = source.firstOutEdge(); oed != null; oed = oed.getNextOut()) {
			if (layerMap.getInt(oed.getTarget()) >= layer) {
				accumulator++;
			}
		}

		return accumulator > 1;
	}

	/**
	 * Sets whether the fast layering takes its initial layering from {@link LayerAssigner}.
	 * @param aborted <code>true</code> to use {@link LayerAssigner}, <code>false</code> otherwise.
	 */
	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	/**
	 * Hides all edges of the graph that are not part of a tree computed with edge weights based on the source group of
	 * the nodes.
	 * @param graph The graph to analyze. This graph is temporarily modified.
	 * @param gs The hider used to hide the edges.
	 */
	private void hideNonTreeEdges(LayoutGraph graph, GraphHider gs) {
		DataProvider source = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		EdgeList previousEdges = GraphComponents.makeConnected(graph);
		// First, establish group weights
		Map groupWeights = new HashMap();

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();

			if (source != null) {
				Object group = source.getObject(node);

				if (group != null) {
					// Counts the nodes per non-null group value.
					Integer weight = (Integer) groupWeights.get(group);

					if (weight != null) {
						groupWeights.put(group, new Integer(weight.intValue() + 1));
					} else {
						groupWeights.put(group, new Integer(1));
					}
				}
			}
		}

		final EdgeMap edgeLength = GraphFactory.createEdgeMap();

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();

			// Weigh all edges at a grouped node by the inverse size of its group
			if (source != null) {
				Object group = source.getObject(node);

				while (group != null) {
					Integer weight = (Integer) groupWeights.get(group);

					for (EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
						Edge edge = ec.edge();

						if (weight != null) {
							// Example: a group with 4 nodes gives 0.25 to each edge from
							// node.outEdges(). An edge at two grouped nodes keeps the value from
							// whichever node is visited last.
							edgeLength.putDouble(edge, 1 / weight.doubleValue());
						} else {
							edgeLength.putDouble(edge, 1d);
						}
					}

					group = null;
				}
			}
		}

		EdgeList treeEdges = SpanningTrees.minimumSpanningTree(graph, edgeLength);

		// Remove the previously added edges
		while (!previousEdges.isEmpty()) {
			// Drains previousEdges completely before the tree is filtered.
			graph.removeEdge(previousEdges.pop());
		}

		// Drop edges that are no longer in the graph, then hide all edges outside the tree.
		for (EdgeCursor ec = treeEdges.edges(); ec.ok(); ec.next()) {
			Edge current = ec.edge();

			if (current.getGraph() == null) {
				treeEdges.removeAt(ec);
			}
		}

		// All edges minus the kept ones; only these are handed to gs.hideEdgeList.
		EdgeList remaining = new EdgeList(graph.edges());
		remaining.removeAll(treeEdges);
		gs.hideEdgeList(remaining);
	}

	/**
	 * For each group value that an edge's target and source maps share, widens an inclusive range
	 * [min, max] to cover the layers strictly between edge.getSource() and edge.getTarget(). There is one entry
	 * per group, so a group's layers are counted once no matter how many of its edges pass them.
	 */
	private void collectLayerRanges(Graph graph, DataProvider layerProvider, Map edgeRangeMap) {
		DataProvider source = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		DataProvider target = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();

			// Edges whose source and target group are the same
			if ((source != null) && (target != null) && (target.getObject(edge) != null)
					&& target.getObject(edge).equals(source.getObject(edge))) {
				int[] range = (int[]) edgeRangeMap.get(target.getObject(edge));

				if (range == null) {
					// MAX_VALUE and MIN_VALUE as start values let the first edge set both bounds.
					range = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
					edgeRangeMap.put(target.getObject(edge), range);
				}

				// Example: a group's edges at layers 1–3 and 4–6 give [2,2] and [5,5], merged to
				// [2,5], so layers 3 and 4 count as well. A group with only adjacent-layer edges
				// ends with min > max, and its counting loop does nothing.
				range[0] = Math.min(range[0], layerProvider.getInt(edge.getSource()) + 1);
				range[0] = Math.min(range[0], layerProvider.getInt(edge.getTarget()) + 1);
				range[1] = Math.max(range[1], layerProvider.getInt(edge.getSource()) - 1);
				range[1] = Math.max(range[1], layerProvider.getInt(edge.getTarget()) - 1);
			}
		}
	}

	/**
	 * Computes the number of descendants for each node. The result is stored in the supplied node map, where the integer
	 * value of each node represents the size of its sub tree including itself.
	 * @param graph The graph to analyze.
	 * @param sizes The node map to write to.
	 */
	private static void computeSubtreeSizes(Graph graph, NodeMap sizes) {
		computeSubtreeSize(GraphUtils.findRoot(graph), sizes);
	}

	/**
	 * Recursively computes the number of descendants for <code>node</code> and all of its children.
	 * @param node The node to start the recursive call from. The method recursively analyzes all descendants of node.
	 * @param sizes The node map to store the sizes into.
	 * @return The size of the subtree of <code>node</code> (i.e. including itself).
	 */
	private static int computeSubtreeSize(Node node, NodeMap sizes) {
		// Starts at 1 for the node itself. A node with two leaf children gets 3. A node reachable
		// along several paths is counted once per path.
		int count = 1;

		for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
			count += computeSubtreeSize(edge.getTarget(), sizes);
		}

		sizes.putInt(node, count);
		return count;
	}

	/**
	 * For each node of a working copy of <code>graph</code>, stores its out-degree plus the number of predecessors that
	 * get relabelled with its index.
	 * @param graph The graph to analyze.
	 * @param layers A node map into which the result is written.
	 */
	private static void computeDfsOrder(Graph graph, NodeMap layers) {
		// Working copy of the graph
		final Graph tg = new Graph();
		final NodeMap graphNodeMap = graph.createNodeMap();
		final NodeMap workingNodeMap = tg.createNodeMap();

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			final Node mirror = tg.createNode();
			graphNodeMap.put(node, mirror);
			workingNodeMap.put(node, mirror);
		}

		// Copy all edges
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();
			tg.createEdge((Node) graphNodeMap.getObject(edge.getSource()), (Node) graphNodeMap.getObject(edge.getTarget()));
		}

		TransitiveReduction.reduce(tg);

		int currentLayer = 0;
		final NodeMap layerProvider = tg.createNodeMap();

		for (NodeCursor nc = tg.nodes(); nc.ok(); nc.next()) {
			layerProvider.putInt(nc.node(), -1);
		}

		for (NodeCursor nc = tg.nodes(); nc.ok(); nc.next()) {
			final Node node = nc.node();
			final int id = node.index();
			int count = node.outDegree();

			// Relabels all successors.
			for (Edge outgoingEdge = node.firstOutEdge(); outgoingEdge != null; outgoingEdge = outgoingEdge.getNextOut()) {
				layerProvider.putInt(outgoingEdge.getTarget(), node.index());
			}

			for (Edge outgoingEdge = node.firstOutEdge(); outgoingEdge != null; outgoingEdge = outgoingEdge.getNextOut()) {
				final Node neighborNode = outgoingEdge.getTarget();
				Edge currentEdge2 = node.firstInEdge();

				while (currentEdge2 != null) {
					final Node neighborNode2 = currentEdge2.getSource();

					// The id of this predecessor is not our own
					if (layerProvider.getInt(neighborNode2) != id) {
						// Relabel
						layerProvider.putInt(neighborNode2, id);

						// Increase the neighbor count
						count++;
					}

					currentEdge2 = outgoingEdge.getNextIn();
				}
			}

			layers.putInt(workingNodeMap.getObject(node), count);
		}
	}

	/**
	 * Determines the number of nodes reachable from <code>node</code> and its group siblings, plus the number of nodes
	 * from which those can be reached, excluding nodes that are already visited.
	 * @param graph The graph to analyze.
	 * @param node The node to start from.
	 * @param visited A boolean flag array of size n, where <br/><code>n == graph.nodeCount()</code>. Nodes whose array
	 *            value is true are ignored for the purpose of the traversal.
	 * @return The number of nodes counted.
	 */
	int countReachable(Graph graph, Node node, boolean[] visited) {
		int result = 0;
		// This array starts clear, so the downward count ignores visited. visited only filters
		// siblings in collectReachable and blocks the upward pass, and is never written here.
		boolean[] workingVisited = new boolean[graph.nodeCount()];

		// Count the nodes reachable from the node and its group siblings
		final NodeList reachable = collectReachable(graph, node, visited);

		for (NodeCursor nc = reachable.nodes(); nc.ok(); nc.next()) {
			result += countReachableFrom(nc.node(), workingVisited);
		}

		// Merge the visited nodes
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node current = nc.node();

			if (visited[current.index()]) {
				workingVisited[current.index()] = true;
			}
		}

		// Create a virtual visited node set
		boolean[] localVisited = new boolean[graph.nodeCount()];

		for (int i = 0; i < workingVisited.length; i++) {
			localVisited[i] = visited[i] || workingVisited[i];
		}

		// Count the nodes from which the marked nodes can be reached.
		boolean[] upVisited = new boolean[graph.nodeCount()];

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node neighbor = nc.node();

			if (workingVisited[neighbor.index()]) {
				// Each marked node counts itself, since upVisited is clear for it on first reach.
				// upVisited accumulates across calls, so a node reached from several marked nodes
				// is counted once.
				result += countReachableUpFrom(neighbor, localVisited, upVisited);

				// Merging blocks nodes already counted from later upward passes.
				for (int i = 0; i < upVisited.length; i++) {
					localVisited[i] = localVisited[i] || upVisited[i];
				}
			}

		}

		return result;
	}

	/**
	 * Collects <code>node</code> and, if it has exactly one incoming edge, the unvisited targets of the other outgoing
	 * edges of that edge's source that share the edge's source group.
	 * @param graph The graph to analyze.
	 * @param node The node to analyze.
	 * @param visited An array of boolean flags, where each position that is marked as true by the array indicates that the
	 *            corresponding node should be ignored. This array is not modified in the process.
	 * @return The nodes discovered.
	 */
	private NodeList collectReachable(Graph graph, Node node, boolean[] visited) {
		NodeList result = new NodeList(node);

		// Extract layout groups
		DataProvider source = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);

		// Unless node.inDegree() is 1, the result holds only node.
		if ((source != null) && (node.inDegree() == 1)) {
			Edge edge = node.firstInEdge();
			Object group = source.getObject(edge);

			for (Edge oedge = edge.getSource().firstOutEdge(); oedge != null; oedge = oedge.getNextOut()) {
				// Group values are compared with ==, so equal but distinct objects do not match,
				// while two null values do.
				if ((oedge != edge) && (source.getObject(oedge) == group) && !visited[oedge.getTarget().index()]) {
					result.add(oedge.getTarget());
				}
			}
		}

		return result;
	}

	/**
	 * Counts the number of nodes reachable from <code>node</code>, excluding nodes that are already visited.
	 * @param node The starting node.
	 * @param visited A boolean flag array of size n, where <br/><code>n == graph.nodeCount()</code>. Nodes whose array
	 *            value is true are ignored for the purpose of the traversal.
	 * @return The number of nodes reachable from <code>node</code> by directed edges.
	 */
	private int countReachableFrom(Node node, boolean[] visited) {
		int result = 0;

		// Count the node only if it's not marked yet
		if (!visited[node.index()]) {
			// The node is marked before recursing, so cycles end and each node counts at most once
			// per array.
			result++;
			visited[node.index()] = true;
		}

		for (Edge currentEdge = node.firstOutEdge(); currentEdge != null; currentEdge = currentEdge.getNextOut()) {
			Node target = currentEdge.getTarget();

			if ((visited[target.index()] == true)) {
				// Terminate the search on all visited nodes
				continue;
			}

			result += countReachableFrom(target, visited);
		}

		return result;
	}

	/**
	 * Counts the number of nodes from which <code>node</code> can be reached by directed edges, excluding nodes that
	 * are already visited by either array.
	 * @param node The starting node.
	 * @param visited A boolean flag array of size n, where <br/><code>n == graph.nodeCount()</code>. Nodes whose array
	 *            value is true are ignored for the purpose of the traversal.
	 * @param visitedUp A second array, marking nodes already visited by this traversal. Both this array and
	 *            <code>visited</code> identify nodes that will <em>not</em> be counted.
	 * @return The number of nodes from which <code>node</code> can be reached by directed edges.
	 */
	private int countReachableUpFrom(Node node, boolean[] visited, boolean[] visitedUp) {
		int result = 0;

		if (!visitedUp[node.index()]) {
			result = 1;
			visitedUp[node.index()] = true;
		}

		for (Edge currentEdge = node.firstInEdge(); currentEdge != null; currentEdge = currentEdge.getNextIn()) {
			Node target = currentEdge.getSource();

			// Stops at nodes marked in either array; visited is only read.
			if ((visited[target.index()] == true) || visitedUp[target.index()]) {
				// Terminate the search on all visited nodes
				continue;
			}

			result += countReachableUpFrom(target, visited, visitedUp);
		}

		return result;
	}

	/**
	 * Numbers the nodes in a topological order. Among the nodes whose predecessors are all numbered, the one with the
	 * lowest reachability count is taken next.
	 * @param graph The graph whose nodes are to be layered.
	 * @param layerProvider The node map that will contain the assigned layers.
	 * @param root The dummy root.
	 */
	private void assignNodeLayers(Graph graph, NodeMap layerProvider, Node root) {
		int[] openPredecessors = new int[graph.nodeCount()];
		NodeList candidates = new NodeList();
		int layerCount = 0;
		boolean[] nodesPositioned = new boolean[graph.nodeCount()];

		// Remember the number of unnumbered predecessors of each node
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();
			openPredecessors[node.index()] = node.inDegree();

			// openPredecessors and nodesPositioned are sized by graph.nodeCount(); node.index()
			// must be below it.
			if (openPredecessors[node.index()] == 0) {
				candidates.add(node);
			}
		}

		while (!candidates.isEmpty()) {
			// Select the candidate with the lowest count
			ListCell leading = null;
			int nodesReachable = Integer.MAX_VALUE;

			for (ListCell layerCell = candidates.firstCell(); layerCell != null; layerCell = layerCell.next()) {
				Node current = (Node) layerCell.value();
				int currentNodesReachable = this.countReachable(graph, current, nodesPositioned);
				boolean cycleTrailing = this.hasCycleThrough(graph, current, nodesPositioned, root);

				if (cycleTrailing) {
					// A candidate flagged by hasCycleThrough has its score lowered by graph.nodeCount(),
					// which biases the selection below towards it over unflagged candidates.
					currentNodesReachable -= graph.nodeCount();
				}

				// Strict < keeps the first candidate on ties.
				if (currentNodesReachable < nodesReachable) {
					leading = layerCell;
					nodesReachable = currentNodesReachable;
				}
			}

			Node leadingNode = (Node) leading.value();
			candidates.removeCell(leading);
			int id = leadingNode.index();

			// Decrement all successor counters, populating the current layer for the next pass.
			for (Edge currentEdge = leadingNode.firstOutEdge(); currentEdge != null; currentEdge = currentEdge.getNextOut()) {
				int targetId = currentEdge.getTarget().index();
				openPredecessors[targetId] = openPredecessors[targetId] - 1;

				// If all predecessors of this node are numbered, then it can also be added
				if (openPredecessors[targetId] == 0) {
					// Only nodes whose counter reaches zero are numbered, and the outer loop ends
					// when none is left.
					candidates.add(currentEdge.getTarget());
				}
			}

			nodesPositioned[leadingNode.index()] = true;

			// Indices are consecutive from 0 in selection order, one per numbered node.
			layerProvider.putInt(leadingNode, layerCount++);
		}
	}

	/**
	 * Determines whether <code>node</code> can reach the target of an edge that leads from a positioned node (other
	 * than the root) to an unpositioned one, without passing positioned nodes.
	 * @param graph The graph holding all nodes and edges.
	 * @param node The node to analyze.
	 * @param nodesPositioned The nodes already positioned.
	 * @param root The root node to exclude.
	 * @return <code>true</code> if so, <code>false</code> otherwise.
	 */
	private boolean hasCycleThrough(Graph graph, Node node, boolean[] nodesPositioned, Node root) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge edge = ec.edge();

			// Must not be the initial node
			if ((edge.getSource() != root)
					&& nodesPositioned[edge.getSource().index()]
					&& !nodesPositioned[edge.getTarget().index()]) {

				Node next = edge.getTarget();
				// A fresh array per edge keeps one edge's traversal from blocking another's. The
				// cost is one upward traversal per qualifying edge.
				boolean[] local = new boolean[graph.nodeCount()];
				countReachableUpFrom(next, nodesPositioned, local);

				if (local[node.index()]) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Moves nodes down towards their successors as long as the layers allow it, starting with the nodes in the highest
	 * layers.
	 * @param graph The graph to analyze.
	 * @param layerProvider The current layering solution.
	 * @param totalLayerCount The current layer count.
	 * @param root The dummy root.
	 */
	private void assignLayerRange(Graph graph, NodeMap layerProvider, int totalLayerCount, Node root) {
		// Descending by layer, so nodes with the highest indices are moved first.
		Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				return layerProvider.getInt(b) - layerProvider.getInt(a);
			}
		};
		NodeList sortedLayer = new NodeList(graph.getNodeArray());
		sortedLayer.sort(comparator);
		DataProvider source = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		DataProvider target = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);

		place: while (!sortedLayer.isEmpty()) {
			Node moved = sortedLayer.pop();
			int ml = layerProvider.getInt(moved);

			// Occupation of each layer.
			int[] occupation = new int[totalLayerCount];

			// Count the current number of nodes in each layer.
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				++occupation[layerProvider.getInt(nc.node())];
			}

			// Count how many layers are occupied by edge paths.
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge edge = ec.edge();
				Node edgeSource = edge.getSource();

				if (edgeSource != root) {
					// Do not count the layers as occupied if these ports are
					// part of the same group
					if ((source == null) || (target == null)
							|| (source.getObject(edge) != target.getObject(edge))
							&& ((source.getObject(edge) == null) || !source.getObject(edge).equals(target.getObject(edge)))) {
						int minLayer = Math.min(layerProvider.getInt(edge.getSource()), layerProvider.getInt(edge.getTarget())) + 1;
						int maxLayer = Math.max(layerProvider.getInt(edge.getSource()), layerProvider.getInt(edge.getTarget())) - 1;

						for (int l = minLayer; l <= maxLayer; l++) {
							occupation[l]++;
						}
					}
				}
			}

			Map edgeRangeMap = new HashMap();
			collectLayerRanges(graph, layerProvider, edgeRangeMap);

			// Count the layer ranges spanned by edges of the same group
			for (Iterator it = edgeRangeMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry mentry = (Map.Entry) it.next();
				int[] range = (int[]) mentry.getValue();
				int minLayer = range[0];
				int maxLayer = range[1];

				for (int l = minLayer; l <= maxLayer; l++) {
					occupation[l]++;
				}
			}

			// Get the minimum separation we want to maintain.
			int separation = this.getMinSeparation();

			// Find the lowest layer of the successors.
			int lowestLayer = Integer.MAX_VALUE;

			for (Edge edge = moved.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
				Node src = edge.getTarget();
				lowestLayer = Math.min(layerProvider.getInt(src), lowestLayer);
			}

			// lowestLayer stays MAX_VALUE when moved.firstOutEdge() yields nothing, and such nodes never
			// move.
			if (lowestLayer < Integer.MAX_VALUE) {
				// Move the node down as long as the layers allow it
				for (int l = ml + 1; (l < lowestLayer); l++) {
					// The node stays strictly above the lowest layer reached through firstOutEdge(), so
					// indices remain within totalLayerCount.
					if ((occupation[l] < separation) || !this.canMoveDown(moved, layerProvider, root)) {

						layerProvider.putInt(moved, l);
					} else {
						// Stops moving this node only; the outer loop goes on with the next one.
						continue place;
					}
				}
			}

		}
	}

	/**
	 * Mirror of canMoveUp. Returns true if node.outDegree() is 1 and the node reached through firstOutEdge() is
	 * the root, or if that node has more than one entry via firstInEdge() at this node's layer or a lower
	 * index.
	 */
	private boolean canMoveDown(Node node, NodeMap layerProvider, Node root) {
		// Exactly one outgoing edge
		if (node.outDegree() != 1) {
			return false;
		}

		Node target = node.firstOutEdge().getTarget();

		if (target == root) {
			return true;
		}

		int layer = layerProvider.getInt(node);
		int accumulator = 0;

		// Count the predecessors of the target on the same layer or a higher one
		for (Edge oed = target.firstInEdge(); oed != null; oed = oed.getNextIn()) {
			if (layerProvider.getInt(oed.getSource()) <= layer) {
				accumulator++;
			}
		}

		return accumulator > 1;
	}

	/**
	 * Compacts layer indices such that no layer stays empty.
	 * @param graph The graph to compact.
	 * @param map The node map to translate.
	 * @param result The resulting map.
	 * @return The number of distinct layers in <code>map</code>, or <code>0</code> if <code>graph</code> is empty.
	 */
	private int compactLayers(Graph graph, DataProvider map, MutableObjectMap result) {
		// An empty graph returns 0 before arr[0] could be read.
		if (graph.isEmpty()) {
			return 0;
		} else {
			Node[] arr = graph.getNodeArray();
			Arrays.sort(arr, DataComparators.comparatorFor(map));
			// The offset logic needs arr in ascending order of layer, with arr[0] holding the
			// lowest one.
			int lastReal = map.getInt(arr[0]);
			int lastPos = lastReal;
			// offset starts at the lowest layer, so the output begins at 0. Example: layers {2, 3,
			// 6} map 2 to 0 and 3 to 1. At 6 the gap of 3 adds 2 to offset (now 4), so 6 maps to 2
			// and 3 is returned.
			int offset = lastReal;

			for (int i = 0; i < arr.length; i++) {
				int layer = map.getInt(arr[i]);

				if ((layer - lastReal) > 1) {
					// Skip the empty layers in between.
					offset = offset + ((layer - lastReal) - 1);
				}

				lastReal = layer;
				result.putInt(arr[i], layer - offset);
			}

			return (lastReal - offset) + 1;
		}
	}

	/**
	 * Repeats the layering without the DFS ordering step as long as the number of layers decreases.
	 * @param graph The graph that will be arranged.
	 * @param layerMap The <code>NodeMap</code> that will contain the computed layer assignment.
	 * @param reversedEdges The edge list handed on to the layering.
	 * @return The number of layers.
	 */
	private int layerBalanced(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges) {
		// The first call starts from the DFS order. Every later call refines the layers left in
		// layerMap.
		int lowerBound = this.layerWithOptions(graph, layerMap, reversedEdges, false);
		int upperBound = this.layerWithOptions(graph, layerMap, reversedEdges, true);

		// Repeats while the count strictly falls. Counts are at least 1, so the loop ends.
		// layerMap holds the last run's result, and that run's count is returned.
		while (lowerBound > upperBound) {
			lowerBound = upperBound;
			upperBound = this.layerWithOptions(graph, layerMap, reversedEdges, true);
		}

		return upperBound;
	}

	/**
	 * Layer assignment method used by the balanced layering.
	 * @param graph The graph that will be arranged.
	 * @param layerMap The <code>NodeMap</code> that will contain the computed layer assignment.
	 * @param reversedEdges The edge list handed on to the layering.
	 * @param bypassDepth <code>false</code> to start from a DFS ordering, <code>true</code> to start from the layers
	 *            already in <code>layerMap</code>.
	 * @return The number of layers.
	 */
	public int layerWithOptions(LayoutGraph graph, NodeMap layerMap,
	        EdgeList reversedEdges, boolean bypassDepth) {
		int layerCount = 0;
		final GraphHider gs = new GraphHider(graph);
		final GroupingSupport groups = groupingSupport(graph);

		for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
			Node node = nodes.node();

			if (groups.isGroupNode(node)) {
				gs.hideNode(node);
			}
		}

		final EdgeMap rootEdges = GraphFactory.createEdgeMap();
		// Setup the glue node
		Node sourceRoot = graph.createNode();

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node node = nc.node();

			if ((node != sourceRoot) && (node.inDegree() == 0)) {
				Edge edge = graph.createEdge(sourceRoot, node);
				rootEdges.putBoolean(edge, true);
			}
		}

		this.hideNonTreeEdges(graph, gs);

		// Compute the number of nodes in the subtree for each node.
		final NodeMap subTreeSizeMap = GraphFactory.createNodeMap(new int[graph.nodeCount()]);

		computeSubtreeSizes(graph, subTreeSizeMap);
		graph.sortEdges(null, DataComparators.sourceComparatorFor(subTreeSizeMap));

		gs.pruneEdges();

		// One node per layer in list order, so layerCount ends as the list length.
		if (!bypassDepth) {
			NodeList nl = GraphSorter.dfsOrder(graph);
			nl.reverse();

			for (NodeCursor nc = nl.nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();

				layerMap.putInt(node, layerCount++);
			}
		} else {
			// The root gets -1 so that the shift below puts it on layer 0 and moves every other
			// node one index down.
			layerMap.putInt(sourceRoot, -1);
			layerCount = 0;

			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				layerMap.putInt(nc.node(), layerMap.getInt(nc.node()) + 1);
				layerCount = Math.max(layerCount, layerMap.getInt(nc.node()));
			}

			// Turns the highest index into a count: a maximum of 4 gives 5 layers.
			layerCount++;
		}

		final NodeMap maxLayerMap = GraphFactory.createNodeMap(new int[graph.nodeCount()]);

		// Calculate the maximum layer of each node and its successors
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			this.propagateMaxLayer(maxLayerMap, nc.node(), layerMap);
		}

		// Move nodes up, in order of their layer and their subtree size.
		Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				int dif = layerMap.getInt(a) - layerMap.getInt(b);

				if (dif == 0) {
					dif = subTreeSizeMap.getInt(a) - subTreeSizeMap.getInt(b);
				}

				return dif;
			}
		};
		NodeList sortedLayer = new NodeList(graph.getNodeArray());
		sortedLayer.sort(comparator);
		DataProvider source = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		DataProvider target = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);

		while (!sortedLayer.isEmpty()) {
			Node moved = sortedLayer.pop();
			int ml = layerMap.getInt(moved);

			// Occupation of each layer.
			int[] occupation = new int[layerCount];

			// Count the current number of nodes in each layer.
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				++occupation[layerMap.getInt(nc.node())];
			}

			// Count how many layers are occupied by edge paths.
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				Edge edge = ec.edge();
				Node start = edge.getSource();

				if (start != sourceRoot) {
					// Do not count the layers as occupied if these ports are
					// part of the same group
					if ((source == null) || (target == null)
							|| (source.getObject(edge) != target.getObject(edge))
							&& ((source.getObject(edge) == null) || !source.getObject(edge).equals(target.getObject(edge)))) {
						int minLayer = Math.min(layerMap.getInt(edge.getSource()), layerMap.getInt(edge.getTarget())) + 1;
						int maxLayer = Math.max(layerMap.getInt(edge.getSource()), layerMap.getInt(edge.getTarget())) - 1;

						for (int l = minLayer; l <= maxLayer; l++) {
							occupation[l]++;
						}
					}
				}
			}

			Map edgeRangeMap = new HashMap();
			collectLayerRanges(graph, layerMap, edgeRangeMap);

			// Count the layer ranges spanned by edges of the same group
			for (Iterator it = edgeRangeMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry mentry = (Map.Entry) it.next();
				int[] range = (int[]) mentry.getValue();
				int minLayer = range[0];
				int maxLayer = range[1];

				for (int l = minLayer; l <= maxLayer; l++) {
					occupation[l]++;
				}
			}

			// Get the minimum separation we want to maintain.
			int separation = this.getMinSeparation();

			// Find the highest layer of the predecessors.
			int highestLayer = -1;

			for (Edge edge = moved.firstInEdge(); edge != null; edge = edge.getNextIn()) {
				Node src = edge.getSource();
				highestLayer = Math.max(layerMap.getInt(src), highestLayer);
			}

			// Move the node up as long as the layers allow it
			for (int l = ml - 1; l > highestLayer; l--) {
				if ((occupation[l] < separation) || !this.canMoveUp(moved, layerMap, sourceRoot)) {
					layerMap.putInt(moved, l);
				} else {
					break;
				}
			}
		}

		layerCount = 0;

		// Delete the dummy root.
		if (sourceRoot != null) {
			graph.removeNode(sourceRoot);

			for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
				Node node = nc2.node();
				layerMap.putInt(node, layerMap.getInt(node) - 1);
			}
		}

		gs.unhideAll();

		// Obtain the layer count
		for (NodeCursor nc2 = graph.nodes(); nc2.ok(); nc2.next()) {
			layerCount = Math.max(layerCount, layerMap.getInt(nc2.node()));
		}

		// The maximum index plus one. A graph with no nodes left also yields 1.
		return layerCount + 1;
	}

	/**
	 * Determines whether or not at least <code>minCount</code> nodes are in the layer <code>value</code>.
	 * @param graph The graph containing the nodes to consider.
	 * @param layerProvider The collection containing the layer assignment to consider.
	 * @param value The layer value to consider.
	 * @param minCount The minimum number of nodes required.
	 * @return <code>true</code> if at least <code>minCount</code> nodes exist for the layer <code>value</code>,
	 *         <code>false</code> otherwise.
	 */
	private boolean hasAtLeastAt(Graph graph, DataProvider layerProvider, int value, int minCount) {
		int accum = 0;

		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			int nodeLayer = layerProvider.getInt(nc.node());

			if (nodeLayer == value) {
				++accum;
			}
		}

		return accum >= minCount;
	}

	public void applyWithRouting(LayoutGraph layoutGraph, LayerList layerList, LayoutContext layoutContext) {
		new IncrementalLayouterStage(this).applyWithRouting(layoutGraph, layerList, layoutContext);
	}
}
