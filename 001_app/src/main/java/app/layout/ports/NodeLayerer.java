package app.layout.ports;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.ae;
import app.util.w;
import app.layout.bf;
import app.layout.ports.q;
import y.layout.hierarchic.incremental.aj;
import y.layout.hierarchic.incremental.av;
import y.layout.hierarchic.incremental.bl;
import app.layout.k_2;
import app.graph.a;
import app.graph.d;
import app.graph.e;
import app.graph.h;
import app.graph.i;
import app.graph.j;
import app.graph.k;
import app.graph.l;
import app.graph.x;
import app.graph.y_2;
import app.graph.z;
import app.tree.am;

/**
 * Layerer that computes an initial layering and then moves nodes towards their predecessors or successors as long
 * as the layers they move into allow it.
 */
public class NodeLayerer implements y.c.g.f, bl {

	/**
	 * Indicates whether the fast or the balanced layering is used.
	 */
	private boolean fastMode = true;

	/**
	 * Number of nodes and passing edges in a layer from which on the layer counts as crowded when nodes are moved.
	 */
	int minSeparation = 5;

	/**
	 * If set, the fast layering takes its initial layering from {@link q} instead of computing it itself.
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
	 * @param referenceMap The edge list handed on to the layering.
	 * @return The number of layers that this algorithm came up with.
	 */
	public int a(bf graph, i layerMap, a referenceMap) {
		if (this.fastMode) {
			return this.layerFast(graph, layerMap, referenceMap);
		}
		else {
			return this.layerBalanced(graph, layerMap, referenceMap);
		}
	}

	/**
	 * Fast layer assignment method.
	 * @param graph The graph that will be arranged.
	 * @param layerMap The <code>NodeMap</code> that will contain the computed layer assignment.
	 * @param referenceMap The edge list handed on to {@link q} if {@link #aborted} is set.
	 * @return The number of layers.
	 */
	private int layerFast(bf graph, i layerMap, a referenceMap) {
		int layerCount = 0;
		final y.a.x gs = new y.a.x(graph);
		final y.c.g.a.a groups = (y.c.g.a.a) graph.if__2("groupingSupport").for_(graph);

		for (e nodes = graph.b(); nodes.do_(); nodes.if_()) {
			y_2 node = nodes.b();

			if (groups.else__3(node)) {
				gs.if__2(node);
			}
		}

		// Connect all nodes without incoming edges to a dummy root.
		Object first = null;
		y_2 sourceRoot = graph.try__2();
		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 node = nc.b();

			if (node.b() == 0) {
				if (node != sourceRoot) {
					graph.a(sourceRoot, node);
				}
			}
		}

		if (!this.aborted) {
			this.assignNodeLayers(graph, layerMap, sourceRoot);

			for (e nc = graph.b(); nc.do_(); nc.if_()) {
				y_2 node = nc.b();
			}

			// assignNodeLayers hands out consecutive indices 0, 1, 2, ... one per numbered node.
			// This count sizes the occupation arrays below, and every layer index must stay under
			// it.
			layerCount = graph.o() + 1;
		} else {
			q la = new q();
			graph.if__10(sourceRoot, 0.0, -Double.MAX_VALUE);
			layerCount = la.a(graph, layerMap, referenceMap);
		}

		// Calculate the maximum layer of each node and its successors
		i maxLayerMap = ae.a(new int[graph.o()]);

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			this.propagateMaxLayer(maxLayerMap, nc.b(), layerMap);
		}

		// Cache the count of successors
		final i successSizeMap = ae.a(new int[graph.o()]);

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			final y_2 node = nc.b();
			successSizeMap.a(node, y.e.b.a(graph, new x(node), Integer.MAX_VALUE).size());
		}

		// Move nodes up, in order of their layer and their number of successors.
		Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				// Ascending by layer, with ties broken by the cached successSizeMap value, so
				// nodes with smaller values come first. layerMap is read at comparison time.
				int dif = layerMap.a(a) - layerMap.a(b);

				if (dif == 0) {
					dif = successSizeMap.a(a) - successSizeMap.a(b);
				}

				return dif;
			}
		};
		x sortedLayer = new x(graph.r());
		sortedLayer.a(comparator);
		k source = graph.if__2(k_2.kw);
		k target = graph.if__2(k_2.kx);

		// Occupation is rebuilt from scratch for every node, because the previous node's move
		// changed it. This costs one pass over all nodes and edges per node.
		while (!sortedLayer.isEmpty()) {
			y_2 moved = sortedLayer.g();
			int ml = layerMap.a(moved);

			// Occupation of each layer.
			int[] layerCount2 = new int[layerCount];

			// Count the current number of nodes in each layer.
			for (e nc = graph.b(); nc.do_(); nc.if_()) {
				// layerCount2 has layerCount slots, so every layer index in layerMap must stay
				// below layerCount here. Moves in this loop only lower indices, so this holds as
				// long as the initial layering kept it.
				++layerCount2[layerMap.a(nc.b())];
			}

			// Count how many layers are occupied by edge paths.
			for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
				h edge = ec.d();
				y_2 start = edge.j();

				if (start != sourceRoot) {
					// Because && binds tighter than ||, the spanned layers are counted when either
					// group map is missing, or when the edge's two group values differ both by
					// reference and by equals(). Edges with matching values are skipped here and
					// counted per group through collectLayerRanges, so a shared span counts once
					// rather than once per edge. If both values are null the edge is skipped here
					// and also in collectLayerRanges, so its span is not counted at all.
					if ((source == null) || (target == null)
							|| (source.for_(edge) != target.for_(edge))
							&& ((source.for_(edge) == null) || !source.for_(edge).equals(target.for_(edge)))) {
						// The +1 and -1 keep only the layers strictly between edge.j() and
						// edge.h(), in either direction. For layers 5 and 2 this gives 3..4; for
						// adjacent layers minLayer exceeds maxLayer and nothing is counted.
						int minLayer = Math.min(layerMap.a(edge.j()), layerMap.a(edge.h())) + 1;
						int maxLayer = Math.max(layerMap.a(edge.j()), layerMap.a(edge.h())) - 1;

						for (int l = minLayer; l <= maxLayer; l++) {
							layerCount2[l]++;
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
					layerCount2[l]++;
				}
			}

			// Get the minimum separation we want to maintain.
			int separation = this.getMinSeparation();

			// Find the highest layer of the predecessors.
			int highestLayer = -1;

			for (h edge = moved.d(); edge != null; edge = edge.f()) {
				y_2 src = edge.j();
				// highestLayer stays -1 when moved.d() yields nothing, so the loop below may reach
				// layer 0. The node never ends on an index at or below highestLayer.
				highestLayer = Math.max(layerMap.a(src), highestLayer);
			}

			// Move the node up as long as the layers allow it
			for (int l = ml - 1; l > highestLayer; l--) {
				// With the default separation of 5, a layer holding 3 nodes and 1 passing edge has
				// 4 entries and accepts the node. The loop stops at the first refused layer, and
				// the node keeps the last layer it was given.
				if ((layerCount2[l] < separation) || !this.canMoveUp(moved, layerMap, sourceRoot)) {
					layerMap.a(moved, l);
				} else {
					break;
				}
			}
		}

		this.assignLayerRange(graph, layerMap, layerCount, sourceRoot);
		layerCount = 0;

		// Delete the dummy root.
		if (sourceRoot != null) {
			graph.if__3(sourceRoot);

			for (e nc2 = graph.b(); nc2.do_(); nc2.if_()) {
				y_2 node = nc2.b();
				// Removing the root shifts every remaining index down by one; compactLayers below
				// closes any gaps that remain.
				layerMap.a(node, layerMap.a(node) - 1);
			}
		}

		for (e nc2 = graph.b(); nc2.do_(); nc2.if_()) {
			layerCount = Math.max(layerCount, layerMap.a(nc2.b()));
		}

		// Passing layerMap as both input and output works because the sort runs first and each
		// node's value is read before it is overwritten.
		layerCount = this.compactLayers(graph, layerMap, layerMap);
		gs.char_();
		return layerCount + 1;
	}

	/**
	 * Stores for <code>currentNode</code> the maximum layer of itself and its direct successors.
	 * @param maxLayerMap The collection used to store the maximal layers.
	 * @param currentNode The node to calculate the maximal layer for.
	 * @param layerProvider The current layer of each node.
	 */
	private void propagateMaxLayer(i maxLayerMap, y_2 currentNode, k layerProvider) {
		int layerNumber = layerProvider.a(currentNode);

		h oed = currentNode.goto_();

		while (oed != null) {
			layerNumber = Math.max(layerNumber, layerProvider.a(oed.h()));
			oed = oed.i();
		}

		// Example: own layer 2 and goto_() targets at 3 and 5 store 5.
		maxLayerMap.a(currentNode, layerNumber);
	}

	/**
	 * Determines whether the node has exactly one predecessor that is the root or that has more than one successor at
	 * the node's layer or below.
	 * @param node The node to check.
	 * @param layerMap The current layering.
	 * @param root The dummy root.
	 * @return <code>true</code> if so, <code>false</code> otherwise.
	 */
	private boolean canMoveUp(y_2 node, i layerMap, y_2 root) {
		if (node.b() != 1) {
			return false;
		}

		y_2 source = node.d().j();

		if (source == root) {
			return true;
		}

		int layer = layerMap.a(node);
		int accumulator = 0;

		// Count the successors of the source on the same layer or a lower one
		for (h oed = source.goto_(); oed != null; oed = oed.i()) {
			if (layerMap.a(oed.h()) >= layer) {
				accumulator++;
			}
		}

		return accumulator > 1;
	}

	/**
	 * Sets whether the fast layering takes its initial layering from {@link q}.
	 * @param aborted <code>true</code> to use {@link q}, <code>false</code> otherwise.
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
	private void collectGroupNodes(bf graph, y.a.x gs) {
		k source = graph.if__2(k_2.kw);
		a previousEdges = y.e.b.new_(graph);
		// First, establish group weights
		Map groupWeights = new HashMap();

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 node = nc.b();

			if (source != null) {
				Object group = source.for_(node);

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

		final j edgeLength = ae.if__6();

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 node = nc.b();

			// Weigh all edges at a grouped node by the inverse size of its group
			if (source != null) {
				Object group = source.for_(node);

				while (group != null) {
					Integer weight = (Integer) groupWeights.get(group);

					for (z ec = node.byte_(); ec.do_(); ec.if_()) {
						h edge = ec.d();

						if (weight != null) {
							// Example: a group with 4 nodes gives 0.25 to each edge from
							// node.byte_(). An edge at two grouped nodes keeps the value from
							// whichever node is visited last.
							edgeLength.a(edge, 1 / weight.doubleValue());
						} else {
							edgeLength.a(edge, 1d);
						}
					}

					group = null;
				}
			}
		}

		a shortestPaths = y.e.d.a(graph, edgeLength);

		// Remove the previously added edges
		while (!previousEdges.isEmpty()) {
			// Drains previousEdges completely before the tree is filtered.
			graph.byte__3(previousEdges.long_());
		}

		// Drop edges that are no longer in the graph, then hide all edges outside the tree.
		for (z ec = shortestPaths.c(); ec.do_(); ec.if_()) {
			h current = ec.d();

			if (current.n() == null) {
				shortestPaths.if__7(ec);
			}
		}

		// All edges minus the kept ones; only these are handed to gs.a.
		a remaining = new a(graph.int__3());
		remaining.removeAll(shortestPaths);
		gs.a(remaining);
	}

	/**
	 * For each group value that an edge's target and source maps share, widens an inclusive range
	 * [min, max] to cover the layers strictly between edge.j() and edge.h(). There is one entry
	 * per group, so a group's layers are counted once no matter how many of its edges pass them.
	 */
	private void collectLayerRanges(d graph, k layerProvider, Map edgeRangeMap) {
		k source = graph.if__2(k_2.kw);
		k target = graph.if__2(k_2.kx);
		for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
			h edge = ec.d();

			// Edges whose source and target group are the same
			if ((source != null) && (target != null) && (target.for_(edge) != null)
					&& target.for_(edge).equals(source.for_(edge))) {
				int[] range = (int[]) edgeRangeMap.get(target.for_(edge));

				if (range == null) {
					// MAX_VALUE and MIN_VALUE as start values let the first edge set both bounds.
					range = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
					edgeRangeMap.put(target.for_(edge), range);
				}

				// Example: a group's edges at layers 1–3 and 4–6 give [2,2] and [5,5], merged to
				// [2,5], so layers 3 and 4 count as well. A group with only adjacent-layer edges
				// ends with min > max, and its counting loop does nothing.
				range[0] = Math.min(range[0], layerProvider.a(edge.j()) + 1);
				range[0] = Math.min(range[0], layerProvider.a(edge.h()) + 1);
				range[1] = Math.max(range[1], layerProvider.a(edge.j()) - 1);
				range[1] = Math.max(range[1], layerProvider.a(edge.h()) - 1);
			}
		}
	}

	/**
	 * Computes the number of descendants for each node. The result is stored in the supplied node map, where the integer
	 * value of each node represents the size of its sub tree including itself.
	 * @param graph The graph to analyze.
	 * @param sizes The node map to write to.
	 */
	private static void computeSubtreeSizes(d graph, i sizes) {
		computeSubtreeSize(am.if_(graph), sizes);
	}

	/**
	 * Recursively computes the number of descendants for <code>node</code> and all of its children.
	 * @param node The node to start the recursive call from. The method recursively analyzes all descendants of node.
	 * @param sizes The node map to store the sizes into.
	 * @return The size of the subtree of <code>node</code> (i.e. including itself).
	 */
	private static int computeSubtreeSize(y_2 node, i sizes) {
		// Starts at 1 for the node itself. A node with two leaf children gets 3. A node reachable
		// along several paths is counted once per path.
		int count = 1;

		for (h edge = node.goto_(); edge != null; edge = edge.i()) {
			count += computeSubtreeSize(edge.h(), sizes);
		}

		sizes.a(node, count);
		return count;
	}

	/**
	 * For each node of a working copy of <code>graph</code>, stores its out-degree plus the number of predecessors that
	 * get relabelled with its index.
	 * @param graph The graph to analyze.
	 * @param layers A node map into which the result is written.
	 */
	private static void computeDfsOrder(d graph, i layers) {
		// Working copy of the graph
		final d tg = new d();
		final i graphNodeMap = graph.f();
		final i workingNodeMap = tg.f();

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			final y_2 node = nc.b();
			final y_2 mirror = tg.try__2();
			graphNodeMap.a(node, mirror);
			workingNodeMap.a(node, mirror);
		}

		// Copy all edges
		for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
			h edge = ec.d();
			tg.a((y_2) graphNodeMap.for_(edge.j()), (y_2) graphNodeMap.for_(edge.h()));
		}

		y.e.k.for_(tg);

		int currentLayer = 0;
		final i layerProvider = tg.f();

		for (e nc = tg.b(); nc.do_(); nc.if_()) {
			layerProvider.a(nc.b(), -1);
		}

		for (e nc = tg.b(); nc.do_(); nc.if_()) {
			final y_2 node = nc.b();
			final int id = node.e();
			int count = node.do_();

			// Relabels all successors.
			for (h outgoingEdge = node.goto_(); outgoingEdge != null; outgoingEdge = outgoingEdge.i()) {
				layerProvider.a(outgoingEdge.h(), node.e());
			}

			for (h outgoingEdge = node.goto_(); outgoingEdge != null; outgoingEdge = outgoingEdge.i()) {
				final y_2 neighborNode = outgoingEdge.h();
				h currentEdge2 = node.d();

				while (currentEdge2 != null) {
					final y_2 neighborNode2 = currentEdge2.j();

					// The id of this predecessor is not our own
					if (layerProvider.a(neighborNode2) != id) {
						// Relabel
						layerProvider.a(neighborNode2, id);

						// Increase the neighbor count
						count++;
					}

					currentEdge2 = outgoingEdge.f();
				}
			}

			layers.a(workingNodeMap.for_(node), count);
		}
	}

	/**
	 * Determines the number of nodes reachable from <code>node</code> and its group siblings, plus the number of nodes
	 * from which those can be reached, excluding nodes that are already visited.
	 * @param graph The graph to analyze.
	 * @param node The node to start from.
	 * @param visited A boolean flag array of size n, where <br/><code>n == graph.o()</code>. Nodes whose array
	 *            value is true are ignored for the purpose of the traversal.
	 * @return The number of nodes counted.
	 */
	int countReachable(d graph, y_2 node, boolean[] visited) {
		int result = 0;
		// This array starts clear, so the downward count ignores visited. visited only filters
		// siblings in collectReachable and blocks the upward pass, and is never written here.
		boolean[] workingVisited = new boolean[graph.o()];

		// Count the nodes reachable from the node and its group siblings
		final x reachable = collectReachable(graph, node, visited);

		for (e nc = reachable.f(); nc.do_(); nc.if_()) {
			result += countReachableFrom(nc.b(), workingVisited);
		}

		// Merge the visited nodes
		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 current = nc.b();

			if (visited[current.e()]) {
				workingVisited[current.e()] = true;
			}
		}

		// Create a virtual visited node set
		boolean[] localVisited = new boolean[graph.o()];

		for (int i = 0; i < workingVisited.length; i++) {
			localVisited[i] = visited[i] || workingVisited[i];
		}

		// Count the nodes from which the marked nodes can be reached.
		boolean[] upVisited = new boolean[graph.o()];

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 neighbor = nc.b();

			if (workingVisited[neighbor.e()]) {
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
	private x collectReachable(d graph, y_2 node, boolean[] visited) {
		x result = new x(node);

		// Extract layout groups
		k source = graph.if__2(k_2.kw);

		// Unless node.b() is 1, the result holds only node.
		if ((source != null) && (node.b() == 1)) {
			h edge = node.d();
			Object group = source.for_(edge);

			for (h oedge = edge.j().goto_(); oedge != null; oedge = oedge.i()) {
				// Group values are compared with ==, so equal but distinct objects do not match,
				// while two null values do.
				if ((oedge != edge) && (source.for_(oedge) == group) && !visited[oedge.h().e()]) {
					result.add(oedge.h());
				}
			}
		}

		return result;
	}

	/**
	 * Counts the number of nodes reachable from <code>node</code>, excluding nodes that are already visited.
	 * @param node The starting node.
	 * @param visited A boolean flag array of size n, where <br/><code>n == graph.o()</code>. Nodes whose array
	 *            value is true are ignored for the purpose of the traversal.
	 * @return The number of nodes reachable from <code>node</code> by directed edges.
	 */
	private int countReachableFrom(y_2 node, boolean[] visited) {
		int result = 0;

		// Count the node only if it's not marked yet
		if (!visited[node.e()]) {
			// The node is marked before recursing, so cycles end and each node counts at most once
			// per array.
			result++;
			visited[node.e()] = true;
		}

		for (h currentEdge = node.goto_(); currentEdge != null; currentEdge = currentEdge.i()) {
			y_2 target = currentEdge.h();

			if ((visited[target.e()] == true)) {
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
	 * @param visited A boolean flag array of size n, where <br/><code>n == graph.o()</code>. Nodes whose array
	 *            value is true are ignored for the purpose of the traversal.
	 * @param visitedUp A second array, marking nodes already visited by this traversal. Both this array and
	 *            <code>visited</code> identify nodes that will <em>not</em> be counted.
	 * @return The number of nodes from which <code>node</code> can be reached by directed edges.
	 */
	private int countReachableUpFrom(y_2 node, boolean[] visited, boolean[] visitedUp) {
		int result = 0;

		if (!visitedUp[node.e()]) {
			result = 1;
			visitedUp[node.e()] = true;
		}

		for (h currentEdge = node.d(); currentEdge != null; currentEdge = currentEdge.f()) {
			y_2 target = currentEdge.j();

			// Stops at nodes marked in either array; visited is only read.
			if ((visited[target.e()] == true) || visitedUp[target.e()]) {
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
	private void assignNodeLayers(d graph, i layerProvider, y_2 root) {
		int[] totalDegree = new int[graph.new__3()];
		x currentLayer = new x();
		int layerCount = 0;
		boolean[] nodesPositioned = new boolean[graph.o()];

		// Remember the number of unnumbered predecessors of each node
		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 node = nc.b();
			totalDegree[node.e()] = node.b();

			// totalDegree is sized by graph.new__3() and nodesPositioned by graph.o(); node.e()
			// must be below both.
			if (totalDegree[node.e()] == 0) {
				currentLayer.add(node);
			}
		}

		while (!currentLayer.isEmpty()) {
			// Select the candidate with the lowest count
			l leading = null;
			int nodesReachable = Integer.MAX_VALUE;

			for (l layerCell = currentLayer.else_(); layerCell != null; layerCell = layerCell.do_()) {
				y_2 current = (y_2) layerCell.a();
				int currentNodesReachable = this.countReachable(graph, current, nodesPositioned);
				boolean cycleTrailing = this.hasCycleThrough(graph, current, nodesPositioned, root);

				if (cycleTrailing) {
					// A candidate flagged by hasCycleThrough has its score lowered by graph.o(),
					// which biases the selection below towards it over unflagged candidates.
					currentNodesReachable -= graph.o();
				}

				// Strict < keeps the first candidate on ties.
				if (currentNodesReachable < nodesReachable) {
					leading = layerCell;
					nodesReachable = currentNodesReachable;
				}
			}

			y_2 leadingNode = (y_2) leading.a();
			currentLayer.a(leading);
			int id = leadingNode.e();

			// Decrement all successor counters, populating the current layer for the next pass.
			for (h currentEdge = leadingNode.goto_(); currentEdge != null; currentEdge = currentEdge.i()) {
				int targetId = currentEdge.h().e();
				totalDegree[targetId] = totalDegree[targetId] - 1;

				// If all predecessors of this node are numbered, then it can also be added
				if (totalDegree[targetId] == 0) {
					// Only nodes whose counter reaches zero are numbered, and the outer loop ends
					// when none is left.
					currentLayer.add(currentEdge.h());
				}
			}

			nodesPositioned[leadingNode.e()] = true;

			// Indices are consecutive from 0 in selection order, one per numbered node.
			layerProvider.a(leadingNode, layerCount++);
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
	private boolean hasCycleThrough(d graph, y_2 node, boolean[] nodesPositioned, y_2 root) {
		for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
			h edge = ec.d();

			// Must not be the initial node
			if ((edge.j() != root)
					&& nodesPositioned[edge.j().e()]
					&& !nodesPositioned[edge.h().e()]) {

				y_2 next = edge.h();
				// A fresh array per edge keeps one edge's traversal from blocking another's. The
				// cost is one upward traversal per qualifying edge.
				boolean[] local = new boolean[graph.o()];
				countReachableUpFrom(next, nodesPositioned, local);

				if (local[node.e()]) {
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
	private void assignLayerRange(d graph, i layerProvider, int totalLayerCount, y_2 root) {
		// Descending by layer, so nodes with the highest indices are moved first.
		Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				return layerProvider.a(b) - layerProvider.a(a);
			}
		};
		x sortedLayer = new x(graph.r());
		sortedLayer.a(comparator);
		k source = graph.if__2(k_2.kw);
		k target = graph.if__2(k_2.kx);

		place: while (!sortedLayer.isEmpty()) {
			y_2 moved = sortedLayer.g();
			int ml = layerProvider.a(moved);

			// Occupation of each layer.
			int[] layerCount2 = new int[totalLayerCount];

			// Count the current number of nodes in each layer.
			for (e nc = graph.b(); nc.do_(); nc.if_()) {
				++layerCount2[layerProvider.a(nc.b())];
			}

			// Count how many layers are occupied by edge paths.
			for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
				h edge = ec.d();
				y_2 edgeSource = edge.j();

				if (edgeSource != root) {
					// Do not count the layers as occupied if these ports are
					// part of the same group
					if ((source == null) || (target == null)
							|| (source.for_(edge) != target.for_(edge))
							&& ((source.for_(edge) == null) || !source.for_(edge).equals(target.for_(edge)))) {
						int minLayer = Math.min(layerProvider.a(edge.j()), layerProvider.a(edge.h())) + 1;
						int maxLayer = Math.max(layerProvider.a(edge.j()), layerProvider.a(edge.h())) - 1;

						for (int l = minLayer; l <= maxLayer; l++) {
							layerCount2[l]++;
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
					layerCount2[l]++;
				}
			}

			// Get the minimum separation we want to maintain.
			int separation = this.getMinSeparation();

			// Find the lowest layer of the successors.
			int lowestLayer = Integer.MAX_VALUE;

			for (h edge = moved.goto_(); edge != null; edge = edge.i()) {
				y_2 src = edge.h();
				lowestLayer = Math.min(layerProvider.a(src), lowestLayer);
			}

			// lowestLayer stays MAX_VALUE when moved.goto_() yields nothing, and such nodes never
			// move.
			if (lowestLayer < Integer.MAX_VALUE) {
				// Move the node down as long as the layers allow it
				for (int l = ml + 1; (l < lowestLayer); l++) {
					// The node stays strictly above the lowest layer reached through goto_(), so
					// indices remain within totalLayerCount.
					if ((layerCount2[l] < separation) || !this.canMoveDown(moved, layerProvider, root)) {

						layerProvider.a(moved, l);
					} else {
						// Stops moving this node only; the outer loop goes on with the next one.
						continue place;
					}
				}
			}

		}
	}

	/**
	 * Mirror of canMoveUp. Returns true if node.do_() is 1 and the node reached through goto_() is
	 * the root, or if that node has more than one entry via d() at this node's layer or a lower
	 * index.
	 */
	private boolean canMoveDown(y_2 node, i layerProvider, y_2 root) {
		// Exactly one outgoing edge
		if (node.do_() != 1) {
			return false;
		}

		y_2 target = node.goto_().h();

		if (target == root) {
			return true;
		}

		int layer = layerProvider.a(node);
		int accumulator = 0;

		// Count the predecessors of the target on the same layer or a higher one
		for (h oed = target.d(); oed != null; oed = oed.f()) {
			if (layerProvider.a(oed.j()) <= layer) {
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
	private int compactLayers(d graph, k map, y.d.f result) {
		// An empty graph returns 0 before arr[0] could be read.
		if (graph.k()) {
			return 0;
		} else {
			y_2[] arr = graph.r();
			Arrays.sort(arr, w.a(map));
			// The offset logic needs arr in ascending order of layer, with arr[0] holding the
			// lowest one.
			int lastReal = map.a(arr[0]);
			int lastPos = lastReal;
			// offset starts at the lowest layer, so the output begins at 0. Example: layers {2, 3,
			// 6} map 2 to 0 and 3 to 1. At 6 the gap of 3 adds 2 to offset (now 4), so 6 maps to 2
			// and 3 is returned.
			int offset = lastReal;

			for (int i = 0; i < arr.length; i++) {
				int layer = map.a(arr[i]);

				if ((layer - lastReal) > 1) {
					// Skip the empty layers in between.
					offset = offset + ((layer - lastReal) - 1);
				}

				lastReal = layer;
				result.a(arr[i], layer - offset);
			}

			return (lastReal - offset) + 1;
		}
	}

	/**
	 * Repeats the layering without the DFS ordering step as long as the number of layers decreases.
	 * @param graph The graph that will be arranged.
	 * @param layerMap The <code>NodeMap</code> that will contain the computed layer assignment.
	 * @param referenceMap The edge list handed on to the layering.
	 * @return The number of layers.
	 */
	private int layerBalanced(bf graph, i layerMap, a referenceMap) {
		// The first call starts from the DFS order. Every later call refines the layers left in
		// layerMap.
		int lowerBound = this.layerWithOptions(graph, layerMap, referenceMap, false);
		int upperBound = this.layerWithOptions(graph, layerMap, referenceMap, true);

		// Repeats while the count strictly falls. Counts are at least 1, so the loop ends.
		// layerMap holds the last run's result, and that run's count is returned.
		while (lowerBound > upperBound) {
			lowerBound = upperBound;
			upperBound = this.layerWithOptions(graph, layerMap, referenceMap, true);
		}

		return upperBound;
	}

	/**
	 * Layer assignment method used by the balanced layering.
	 * @param graph The graph that will be arranged.
	 * @param layerMap The <code>NodeMap</code> that will contain the computed layer assignment.
	 * @param referenceMap The edge list handed on to the layering.
	 * @param bypassDepth <code>false</code> to start from a DFS ordering, <code>true</code> to start from the layers
	 *            already in <code>layerMap</code>.
	 * @return The number of layers.
	 */
	public int layerWithOptions(bf graph, i layerMap,
	        a referenceMap, boolean bypassDepth) {
		int layerCount = 0;
		final y.a.x gs = new y.a.x(graph);
		final y.c.g.a.a groups = (y.c.g.a.a) graph.if__2("groupingSupport").for_(graph);

		for (e nodes = graph.b(); nodes.do_(); nodes.if_()) {
			y_2 node = nodes.b();

			if (groups.else__3(node)) {
				gs.if__2(node);
			}
		}

		final j edgeLength = ae.if__6();
		// Setup the glue node
		y_2 sourceRoot = graph.try__2();

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			y_2 node = nc.b();

			if ((node != sourceRoot) && (node.b() == 0)) {
				h edge = graph.a(sourceRoot, node);
				edgeLength.a(edge, true);
			}
		}

		this.collectGroupNodes(graph, gs);

		// Compute the number of nodes in the subtree for each node.
		final i subTreeSizeMap = ae.a(new int[graph.o()]);

		computeSubtreeSizes(graph, subTreeSizeMap);
		graph.a(null, w.do_(subTreeSizeMap));

		gs.int_();

		// One node per layer in list order, so layerCount ends as the list length.
		if (!bypassDepth) {
			x nl = y.e.a.if_(graph);
			nl.for__3();

			for (e nc = nl.f(); nc.do_(); nc.if_()) {
				y_2 node = nc.b();

				layerMap.a(node, layerCount++);
			}
		} else {
			// The root gets -1 so that the shift below puts it on layer 0 and moves every other
			// node one index down.
			layerMap.a(sourceRoot, -1);
			layerCount = 0;

			for (e nc = graph.b(); nc.do_(); nc.if_()) {
				layerMap.a(nc.b(), layerMap.a(nc.b()) + 1);
				layerCount = Math.max(layerCount, layerMap.a(nc.b()));
			}

			// Turns the highest index into a count: a maximum of 4 gives 5 layers.
			layerCount++;
		}

		final i maxLayerMap = ae.a(new int[graph.o()]);

		// Calculate the maximum layer of each node and its successors
		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			this.propagateMaxLayer(maxLayerMap, nc.b(), layerMap);
		}

		// Move nodes up, in order of their layer and their subtree size.
		Comparator comparator = new Comparator() {
			public int compare(Object a, Object b) {
				int dif = layerMap.a(a) - layerMap.a(b);

				if (dif == 0) {
					dif = subTreeSizeMap.a(a) - subTreeSizeMap.a(b);
				}

				return dif;
			}
		};
		x sortedLayer = new x(graph.r());
		sortedLayer.a(comparator);
		k source = graph.if__2(k_2.kw);
		k target = graph.if__2(k_2.kx);

		while (!sortedLayer.isEmpty()) {
			y_2 moved = sortedLayer.g();
			int ml = layerMap.a(moved);

			// Occupation of each layer.
			int[] layerCount2 = new int[layerCount];

			// Count the current number of nodes in each layer.
			for (e nc = graph.b(); nc.do_(); nc.if_()) {
				++layerCount2[layerMap.a(nc.b())];
			}

			// Count how many layers are occupied by edge paths.
			for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
				h edge = ec.d();
				y_2 start = edge.j();

				if (start != sourceRoot) {
					// Do not count the layers as occupied if these ports are
					// part of the same group
					if ((source == null) || (target == null)
							|| (source.for_(edge) != target.for_(edge))
							&& ((source.for_(edge) == null) || !source.for_(edge).equals(target.for_(edge)))) {
						int minLayer = Math.min(layerMap.a(edge.j()), layerMap.a(edge.h())) + 1;
						int maxLayer = Math.max(layerMap.a(edge.j()), layerMap.a(edge.h())) - 1;

						for (int l = minLayer; l <= maxLayer; l++) {
							layerCount2[l]++;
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
					layerCount2[l]++;
				}
			}

			// Get the minimum separation we want to maintain.
			int separation = this.getMinSeparation();

			// Find the highest layer of the predecessors.
			int highestLayer = -1;

			for (h edge = moved.d(); edge != null; edge = edge.f()) {
				y_2 src = edge.j();
				highestLayer = Math.max(layerMap.a(src), highestLayer);
			}

			// Move the node up as long as the layers allow it
			for (int l = ml - 1; l > highestLayer; l--) {
				if ((layerCount2[l] < separation) || !this.canMoveUp(moved, layerMap, sourceRoot)) {
					layerMap.a(moved, l);
				} else {
					break;
				}
			}
		}

		layerCount = 0;

		// Delete the dummy root.
		if (sourceRoot != null) {
			graph.if__3(sourceRoot);

			for (e nc2 = graph.b(); nc2.do_(); nc2.if_()) {
				y_2 node = nc2.b();
				layerMap.a(node, layerMap.a(node) - 1);
			}
		}

		gs.char_();

		// Obtain the layer count
		for (e nc2 = graph.b(); nc2.do_(); nc2.if_()) {
			layerCount = Math.max(layerCount, layerMap.a(nc2.b()));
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
	private boolean hasAtLeastAt(d graph, k layerProvider, int value, int minCount) {
		int accum = 0;

		for (e nc = graph.b(); nc.do_(); nc.if_()) {
			int nodeLayer = layerProvider.a(nc.b());

			if (nodeLayer == value) {
				++accum;
			}
		}

		return accum >= minCount;
	}

	public void a(bf layoutGraph, aj layerList, y.c.g.a.u layoutContext) {
		new av(this).a(layoutGraph, layerList, layoutContext);
	}
}
