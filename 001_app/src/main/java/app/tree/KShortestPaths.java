/*
 * Ranks paths from a source node to a target node by total weight. Initialization runs Dijkstra
 * toward the target to get each node's distance and next tree edge, then gives every other usable
 * edge an extra cost: how much longer a path gets by taking it. buildSidetracks, called in
 * breadth-first order outward from the target along tree edges, gives each node a persistent tree
 * heap of the sidetracks on its way to the target, which mergeHeap builds by path copying.
 * computeNextPath then pops candidate sidetrack sequences from a BinaryHeap by extra cost and
 * turns each into an edge list. The heap arrays and cost maps are outer-instance fields, so
 * initialize must fill them before computeNextPath or buildSidetracks read them, and another
 * enumerator from the same instance overwrites them.
 */
package app.tree;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.util.Bootstrap;
import app.util.GraphFactory;
import app.util.NodeQueue;

import java.util.Comparator;

/**
 * Enumerates the paths between two given nodes ordered by their total weight,
 * using a lazy, heap based k shortest paths algorithm.
 */
class KShortestPaths
{
	/**
	 * Root of each node's tree heap, by node index. It is null when no node on the tree path to
	 * the target has a sidetrack, and a node without sidetracks of its own shares its successor's
	 * root.
	 */
	private HeapNode[] heapNodes;
	/**
	 * Nodes from graph.nodeArray(); buildSidetracks reads them by Node.index(), so array position
	 * must match that index.
	 */
	private Node[] nodeEdges;
	/**
	 * Extra cost of taking each sidetrack instead of the tree edge; every heap ordering here
	 * compares these values.
	 */
	private EdgeMap edgeCosts;
	/**
	 * Marks exactly the edges that were given a value in edgeCosts.
	 */
	private EdgeMap sidetrackTest;
	private static boolean debug = false;

	/**
	 * maxPaths both sizes the candidate heap and caps how many paths the enumerator yields, the
	 * shortest one included.
	 */
	public LinkedItemList findPaths(Graph graph, DataProvider weights, Node source, Node target, int maxPaths)
	{
		LinkedItemList list = new LinkedItemList();
		list.addAllFrom(new PathEnumerator(graph, weights, source, target, maxPaths, maxPaths));
		return list;
	}

	/**
	 * Returns a lazy cursor whose first path is already current. The caller's maxPaths caps the
	 * paths, while the fixed 31 only sizes the initial arrays and, being over 1, makes the
	 * sidetrack heaps get built.
	 */
	public Cursor newEnumerator(Graph graph, DataProvider weights, Node source, Node target, int maxPaths)
	{
		return new PathEnumerator(graph, weights, source, target, 31, maxPaths);
	}

	/**
	 * One candidate in the path heap. heapPos -1 selects node.arc and 0 or more selects that slot
	 * of node.arcHeap; weight is the extra cost over the shortest path; parent is the popped
	 * candidate it was derived from.
	 */
	static class PathNode implements Cloneable
	{
		HeapNode node;
		int heapPos;
		PathNode parent;
		double weight;

		public Object clone()
		{
			try
			{
				// Shallow copy: node and parent references are shared, so one mutable template can
				// produce many independent heap entries.
				return super.clone();
			}
			catch (CloneNotSupportedException ex)
			{
				throw new InternalError("Bogus");
			}
		}
	}

	/**
	 * Node of a persistent heap of sidetracks, ordered by the edgeCosts of arc. arc is the
	 * cheapest sidetrack leaving the node at sourceIndex, arcHeap holds that node's arcHeapSize
	 * other sidetracks as an array heap, and descentCount counts the nodes below.
	 */
	static class HeapNode implements Cloneable
	{
		HeapNode left;
		HeapNode right;
		int descentCount;
		Edge arc;
		BinaryHeap arcHeap;
		int arcHeapSize;
		int sourceIndex;

		public Object clone()
		{
			try
			{
				return super.clone();
			}
			catch (CloneNotSupportedException ex)
			{
				throw new InternalError("Bogus");
			}
		}
	}

	/**
	 * current() is the path found by the latest step, and hasNext() stays true until a step finds
	 * none; only forward movement is supported.
	 */
	class PathEnumerator implements Cursor
	{
		Graph graph;
		DataProvider weights;
		Node source;
		Node target;
		int maxPaths;
		int maxIterations;
		/**
		 * initialize counts the shortest path; computeNextPath stops once the count would pass
		 * maxIterations.
		 */
		int iterations = 0;
		PathNode pathNode;
		/**
		 * Per node, the tree edge it takes toward the target; collectPath follows these by their
		 * targets.
		 */
		NodeMap sidetrackArcs;
		NodeMap distances;
		/**
		 * Candidates keyed by PathNode.weight; it stays null when no second path can exist.
		 */
		BinaryHeap heap;
		/**
		 * Keeps every popped candidate; the parent chains of later candidates point into these.
		 */
		PathNode[] poppedNodes;
		int poppedCount;
		EdgeList path;

		PathEnumerator(Graph graph, DataProvider weights, Node source, Node target, int maxPaths, int maxIterations)
		{
			this.graph = graph;
			this.weights = weights;
			this.source = source;
			this.target = target;
			this.maxPaths = maxPaths;
			this.maxIterations = maxIterations;
			this.initialize();
		}

		public boolean hasNext()
		{
			return this.path != null;
		}

		public void next()
		{
			this.computeNextPath();
		}

		public Object current()
		{
			return this.path;
		}

		public void prev()
		{
			throw new UnsupportedOperationException("prev() not supported");
		}

		public void toFirst()
		{
			throw new UnsupportedOperationException("toFirst() not supported");
		}

		public void toLast()
		{
			throw new UnsupportedOperationException("toLast() not supported");
		}

		public int size()
		{
			throw new UnsupportedOperationException("size() not supported");
		}

		/**
		 * remove() advances and element() reads the current path, while the other three throw
		 * through the unsupported moves they call.
		 */
		public void remove() { next(); }
		public void moveFirst() { prev(); }
		public void clear() { toFirst(); }
		public void rewind() { toLast(); }
		public Object element() { return current(); }

		void initialize()
		{
			// The cancellation flag is read once, so a change made while this method runs is not
			// seen; each loop stops early if it was set on entry.
			boolean cancelled = GraphComponents.cancelled;
			EdgeCursor edgeIter;
			this.path = null;
			this.sidetrackArcs = GraphFactory.createNodeMap(new Edge [graph.nodeCount()]);
			this.distances = GraphFactory.createNodeMap(new double [graph.nodeCount()]);
			// Every edge is toggled before the distance computation from the target and toggled back afterwards
			for (edgeIter = graph.edgeCursor(); edgeIter.ok(); edgeIter.next())
			{
				graph.toggleEdge(edgeIter.current());

				if (cancelled)
					break;
			}
			// Fills distances with each node's distance to the target and sidetrackArcs with its
			// next edge toward it.
			ShortestPathAlgorithms.computeDistancesDijkstraToMaps(graph, target, true, weights, distances, sidetrackArcs);
			for (edgeIter = graph.edgeCursor(); edgeIter.ok(); edgeIter.next())
			{
				graph.toggleEdge(edgeIter.current());

				if (cancelled)
					break;
			}
			new LinkedItemList();
			EdgeList pathEdges = new EdgeList();
			// A path exists only if the source has a tree edge or is the target itself; otherwise
			// path stays null and hasNext() is false from the start.
			if (sidetrackArcs.get(source) != null || source == target)
			{
				KShortestPaths.this.collectPath(source, target, this.sidetrackArcs, pathEdges); // Build shortest path
				this.path = pathEdges;
				// With maxPaths of 1, heap stays null and computeNextPath returns at once.
				if (maxPaths > 1)
				{
					nodeEdges = graph.nodeArray();
					heapNodes = new HeapNode [graph.nodeCount()];
					edgeCosts = GraphFactory.createEdgeMap(new double [graph.edgeCount()]);
					sidetrackTest = GraphFactory.createEdgeMap(new boolean [graph.edgeCount()]);
					for (NodeCursor nodeIter = graph.nodeCursor();; nodeIter.next())
					{
						if (!nodeIter.ok())
							break;
						Node node = nodeIter.node();
						Edge treeEdge = (Edge) sidetrackArcs.get(node);
						for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
						{
							Edge candidate = edge;
							// The tree edge adds no extra cost, and an edge into a node that
							// cannot reach the target leads nowhere, so neither becomes a
							// sidetrack.
							if (candidate == treeEdge
									|| !(distances.getDouble(edge.target()) < Double.MAX_VALUE))
							{
								if (debug)
									Bootstrap.log("shortpath: " + describeArc(edge, weights));
								continue;
							}
							// Extra length of taking this edge and then the tree: weight plus head
							// distance minus own distance. E.g. weight 4, own distance 7, head
							// distance 5 gives 2; a tree edge would give 0.
							double c = weights.getDouble(edge)
									- (distances.getDouble(node) - distances.getDouble(edge.target()));
							edgeCosts.set(edge, c);
							sidetrackTest.set(edge, true);
							if (debug)
								Bootstrap.log("sidetrack: " + describeArc(edge, edgeCosts));
							if (cancelled)
								break;
						}
						if (cancelled)
							break;
					}
					// An in-edge is followed only when it is its source's tree edge, so each node
					// is built after its successor, whose heap buildSidetracks merges into.
					NodeQueue queue = new NodeQueue(graph.nodeCount());
					queue.add(target);
					while (!queue.isEmpty())
					{
						Node node = (Node) queue.poll();
						Edge edge = (Edge) sidetrackArcs.get(node);
						// p is the successor's index, or -1 for the target and for any node
						// without a tree edge.
						int p = edge == null ? -1 : edge.target().index();
						buildSidetracks(node.index(), p);
						for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge())
						{
							Node from = e.source();
							if (sidetrackArcs.get(from) == e)
								queue.add(from);
							if (cancelled)
								break;
						}
						if (cancelled)
							break;
					}
					// With no sidetrack anywhere on the source's tree path, the shortest path is
					// the only one and heap stays null.
					if (KShortestPaths.this.heapNodes[source.index()] != null)
					{
						if (debug)
						{
							for (int i = 0; i < KShortestPaths.this.heapNodes.length; i++)
							{
								Bootstrap.log("tree for  node " + i);
								printTree(KShortestPaths.this.heapNodes[i],
										0);
								if (cancelled)
									break;
							}
						}
						Comparator cmp = new Comparator()
						{
							public int compare(Object first, Object second)
							{
								double diff = ((PathNode) first).weight
										- ((PathNode) second).weight;
								return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
							}
						};
						poppedNodes = new PathNode [maxPaths + 1];
						poppedCount = 0;
						pathNode = new PathNode();
						// The first candidate is the root of the source's tree heap, the cheapest
						// sidetrack reachable from it, so its weight is that sidetrack's extra
						// cost.
						pathNode.weight = edgeCosts
								.getDouble(KShortestPaths.this.heapNodes[source.index()].arc);
						pathNode.heapPos = -1;
						pathNode.node = KShortestPaths.this.heapNodes[source.index()];
						pathNode.parent = null;
						// Each pop inserts at most four entries; insert grows the array past this
						// estimate when needed.
						heap = new BinaryHeap(4 * (maxPaths + 1), cmp);
						// pathNode is a reusable template; the heap stores a clone, so later edits
						// to pathNode don't change stored entries.
						heap.insert(pathNode.clone());
						if (debug)
							Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc(pathNode.node.arc, edgeCosts) + " count="
									+ heap.size());
					}
				}
				// Counts the shortest path as the first one produced.
				iterations++;
			}
		}

		void computeNextPath()
		{
			boolean cancelled = GraphComponents.cancelled;
			// Cleared first, so any early return ends the enumeration.
			this.path = null;
			// With findPaths, maxIterations equals maxPaths; the second path makes the count 2, so
			// at most maxPaths paths come out.
			if (heap == null || heap.isEmpty() || ++iterations > maxIterations)
				return;
			// The minimum is only read here; removeMin below takes it out after its path is built.
			PathNode top = (PathNode) heap.get(0);
			EdgeList cutArcs = new EdgeList();
			if (debug)
				Bootstrap.log("---------------------------------");
			if (debug)
				Bootstrap.print("top->weight=" + (int) top.weight);
			Edge cutArc;
			// The last sidetrack of the candidate's sequence: the tree-heap node's own arc, or the
			// selected arc-heap slot.
			if (top.heapPos == -1)
			{
				cutArc = top.node.arc;
				if (cancelled)
					return;
			}
			else
			{
				cutArc = (Edge) top.node.arcHeap.get(top.heapPos);
			}
			cutArcs.offerFirst(cutArc);
			if (debug)
				Bootstrap.print("  cutArc=" + KShortestPaths.this.describeArc(cutArc, edgeCosts));
			PathNode parent;
			// Walks back through parent candidates to recover earlier sidetracks; offerFirst
			// prepends, so cutArcs ends in order from the source side.
			while ((parent = top.parent) != null)
			{
				int heapPos = parent.heapPos;
				if (cancelled)
					break;
				// Steps to a left or right tree child, into the arc heap, or down inside it
				// replaced one sidetrack with another and are filtered out. A step that entered
				// another node's tree heap (heapPos -1, not a child) added a sidetrack, so the
				// parent's arc belongs to the path.
				if ((heapPos != -1 || (top.heapPos != 0 && top.node != parent.node.left && top.node != parent.node.right))
						&& (parent.heapPos < 0 || top.heapPos == -1))
				{
					Edge parentArc;
					if (parent.heapPos == -1)
					{
						parentArc = parent.node.arc;
						if (cancelled)
							parentArc = (Edge) parent.node.arcHeap
									.get(parent.heapPos);
					}
					else
					{
						parentArc = (Edge) parent.node.arcHeap
								.get(parent.heapPos);
					}
					cutArcs.offerFirst(parentArc);
					if (debug && debug)
						Bootstrap.log("  cutArc=" + KShortestPaths.this.describeArc(parentArc, weights));
				}
				top = parent;
			}
			if (debug)
				Bootstrap.log("");
			EdgeList rest = new EdgeList();
			// Tree edges lead from the current node to each sidetrack's source, then the sidetrack
			// itself; the last leg runs along the tree to the target.
			Node cur = source;
			EdgeCursor edges = cutArcs.edgeCursor();
			while (edges.ok())
			{
				Edge edge = edges.current();
				KShortestPaths.this.collectPath(cur, edge.source(), sidetrackArcs, rest);
				cur = edge.target();
				rest.add(edge);
				edges.next();
				if (cancelled)
					break;
			}
			KShortestPaths.this.collectPath(cur, this.target, this.sidetrackArcs, rest);
			path = rest;
			// Grows poppedNodes by its own length, by at most 1024 slots a step.
			if (poppedNodes.length <= poppedCount)
			{
				PathNode[] tmp = new PathNode [poppedNodes.length
						+ Math.min(poppedNodes.length, 1024)];
				System.arraycopy(poppedNodes, 0, tmp, 0, poppedNodes.length);
				poppedNodes = tmp;
			}
			// The popped entry is top; it becomes the parent of every candidate derived below.
			poppedNodes[poppedCount++] = pathNode.parent = (PathNode) this.heap
					.removeMin();
			if (debug)
				Bootstrap.log("HEAPPOP   count=" + heap.size());
			int lastHeapPos = pathNode.parent.heapPos;

			HeapNode from = pathNode.parent.node;
			double lastWeight = pathNode.parent.weight;
			if (debug)
				Bootstrap.log("lastWeight = " + (int) lastWeight
						+ " lastHeapPos=" + lastHeapPos);
			Edge spawnVertex;
			// Popped at a tree-heap node's own arc: its children are the left and right tree
			// children and the root of its arc heap, each replacing that arc.
			if (lastHeapPos == -1)
			{
				spawnVertex = from.arc;
				if (debug)
					Bootstrap.log("spawnVertex="
							+ KShortestPaths.this.describeArc(spawnVertex, edgeCosts));
				pathNode.heapPos = -1;
				if (from.left != null)
				{
					if (debug)
						Bootstrap.log("from->left->arc="
								+ KShortestPaths.this.describeArc(from.left.arc, edgeCosts));
					pathNode.node = from.left;
					// Replacing a sidetrack swaps its cost for the new one: lastWeight 3, spawn
					// cost 3 and child cost 5 give 5.
					pathNode.weight = lastWeight + edgeCosts.getDouble(pathNode.node.arc) - edgeCosts.getDouble(spawnVertex);
					if (debug)
						Bootstrap.log("newPath.weight=" + (int) pathNode.weight);
					this.heap.insert(pathNode.clone());
					if (debug)
						Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc(pathNode.node.arc, edgeCosts)
								+ " count=" + heap.size());
				}
				if (from.right != null)
				{
					if (debug)
						Bootstrap.log("from->right->arc="
								+ KShortestPaths.this.describeArc(from.right.arc, edgeCosts));
					pathNode.node = from.right;
					pathNode.weight = lastWeight + edgeCosts.getDouble(pathNode.node.arc) - edgeCosts.getDouble(spawnVertex);
					if (debug)
						Bootstrap.log("newPath.weight=" + (int) pathNode.weight);
					this.heap.insert(pathNode.clone());
					if (debug)
						Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc(pathNode.node.arc, edgeCosts)
								+ " count=" + heap.size());
				}
				// The arc heap holds the node's other sidetracks; its root is the cheapest of
				// them.
				if (from.arcHeapSize > 0)
				{
					if (debug)
						Bootstrap.log("from->arcHeapSize=" + from.arcHeapSize);
					pathNode.heapPos = 0;
					pathNode.node = from;
					pathNode.weight = lastWeight + edgeCosts.getDouble(pathNode.node.arcHeap.get(0)) - edgeCosts.getDouble(spawnVertex);
					this.heap.insert(pathNode.clone());
					if (debug)
						Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc((Edge) pathNode.node.arcHeap
								.get(0), edgeCosts) + " count=" + heap.size());
				}
			}
			else
			{
				// Popped at an arc-heap slot p: its children are slots 2p+1 and 2p+2 of the same
				// array heap, if present; p=1 gives slots 3 and 4, added only while arcHeapSize
				// exceeds them.
				spawnVertex = (Edge) from.arcHeap.get(lastHeapPos);
				if (debug)
					Bootstrap.log("spawnVertex="
							+ KShortestPaths.this.describeArc(spawnVertex, edgeCosts));
				pathNode.node = from;
				int iChild = 2 * lastHeapPos + 1;
				if (from.arcHeapSize > iChild)
				{
					pathNode.heapPos = iChild;
					pathNode.weight = lastWeight + edgeCosts.getDouble(pathNode.node.arcHeap.get(iChild)) - edgeCosts.getDouble(spawnVertex);
					if (debug)
						Bootstrap.log("newPath.heapPos=" + pathNode.heapPos + "  from->arcHeap[iChild]="
										+ KShortestPaths.this.describeArc((Edge) from.arcHeap.get(iChild), edgeCosts));
					this.heap.insert(pathNode.clone());
					if (debug)
						Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc((Edge) pathNode.node.arcHeap
									.get(iChild), edgeCosts) + " count=" + heap.size());
					iChild++;
					if (from.arcHeapSize > iChild)
					{
						pathNode.heapPos = iChild;
						pathNode.weight = lastWeight
								+ edgeCosts.getDouble(pathNode.node.arcHeap.get(iChild)) 
								- edgeCosts.getDouble(spawnVertex);
						if (debug)
							Bootstrap.log("newPath.heapPos=" + pathNode.heapPos
									+ "  from->arcHeap[iChild]="
									+ KShortestPaths.this.describeArc((Edge) from.arcHeap.get(iChild), edgeCosts));
						this.heap.insert(pathNode.clone());
						if (debug)
							Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc((Edge) pathNode.node.arcHeap
										.get(iChild), edgeCosts) + " count=" + heap.size());
					}
				}
			}
			// A path can also keep its last sidetrack and add the cheapest one from the tree heap
			// of that sidetrack's head; that cost is simply added, e.g. 3+2=5.
			if (KShortestPaths.this.heapNodes[spawnVertex.target().index()] != null)
			{
				pathNode.heapPos = -1;
				pathNode.node = KShortestPaths.this.heapNodes[spawnVertex.target().index()];
				pathNode.weight = lastWeight
						+ edgeCosts.getDouble(pathNode.node.arc);
				if (debug)
					Bootstrap.log("pathGraph[spawnVertex->dest]->arc"
							+ KShortestPaths.this.describeArc(pathNode.node.arc, edgeCosts)
							+ " newPath.weight="
							+ (int) pathNode.weight);
				this.heap.insert(pathNode.clone());
				if (debug)
					Bootstrap.log("HEAPADD " + KShortestPaths.this.describeArc(pathNode.node.arc, edgeCosts) + " count="
							+ heap.size());
			}
		}
	}

	/**
	 * Gives node i its tree heap: its own sidetracks merged into the tree heap of successor j. The
	 * caller must build j first; j of -1 means nothing to merge into.
	 */
	void buildSidetracks(int i, int j)
	{
		HeapNode heap = null;
		boolean cancelled = GraphComponents.cancelled;

		if(debug)
		{
			Bootstrap.log("buildSidetracksHeap(" + i + ',' + j + ")");
		}
		if (j != -1)
			heap = heapNodes[j];
		double weight = 0;
		int heapSize = 0;
		Edge minEdge = null;
		boolean isSidetrack;
		for (Edge edge = this.nodeEdges[i].firstOutEdge(); edge != null; edge = edge
				.nextOutEdge())
		{
			isSidetrack = this.sidetrackTest.getBoolean(edge);
			weight = edgeCosts.getDouble(edge);
			if (debug)
				Bootstrap.log("edge=" + edge + " isSideTrack=" + isSidetrack + "  delta=" + weight);
			if (isSidetrack)
			{
				// heapSize counts the sidetracks besides the first one found
				if (minEdge == null)
					minEdge = edge;
				else
				{
					// On equal cost the earlier edge stays the minimum.
					if (weight < edgeCosts.getDouble(minEdge))
						minEdge = edge;
					++heapSize;
				}
			}
			if (cancelled)
				break;
		}
		if (minEdge != null)
		{
			if (debug)
				Bootstrap.log("heapSize=" + heapSize + "  min=" + describeArc(minEdge, edgeCosts));
			heapNodes[i] = new HeapNode();
			heapNodes[i].arc = minEdge;
			heapNodes[i].arcHeapSize = heapSize;
			heapNodes[i].sourceIndex = i;
			if (heapSize > 0)
			{
				// The remaining sidetracks fill an array exactly heapSize long; the identity test
				// leaves out only minEdge.
				Edge[] heapEdges = new Edge [heapSize];
				int k = 0;
				for (Edge e = nodeEdges[i].firstOutEdge(); e != null; e = e
						.nextOutEdge())
				{
					isSidetrack = sidetrackTest.getBoolean(e);
					if (cancelled)
						break;
					if (isSidetrack)
						if (e != minEdge)
							heapEdges[k++] = e;
					if (cancelled)
						break;
				}
				final Comparator cmp = new Comparator()
				{
					public int compare(Object first, Object second)
					{
						double diff = edgeCosts.getDouble(first) - edgeCosts.getDouble(second);
						return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
					}
				};
				// Heapifies the array in place by edgeCosts, so arcHeap.get(0) is the cheapest of
				// them.
				heapNodes[i].arcHeap = new BinaryHeap(heapEdges, cmp);
			}
			else
			{
				heapNodes[i].arcHeap = null;
			}
			if (debug)
				Bootstrap.log("preTreeHeapAdd");
			// printTree walks the tree on every call but prints only when debug is on.
			printTree(heapNodes[i], 0);
			// The merge copies the successor's insertion path instead of changing it, so heaps of
			// other nodes sharing that successor keep their contents.
			heapNodes[i] = mergeHeap(heap, heapNodes[i]);
			if (debug)
				Bootstrap.log("postTreeHeapAdd");
			printTree(heapNodes[i], 0);
		}
		else
		{
			// A node with no sidetracks shares its successor's heap object, or null.
			heapNodes[i] = heap;
			if (debug)
				Bootstrap.log("no sidetracks. propagating prev");
		}
	}

	/**
	 * Appends tree edges from src until dest, stepping to each edge's target. dest must lie on
	 * src's tree path; src equal to dest adds nothing.
	 */
	void collectPath(Node src, Node dest, DataProvider prev, EdgeList e)
	{
		boolean cancelled = GraphComponents.cancelled;
		Node n;
		for (n = src; n != dest;)
		{
			Edge pe = (Edge) prev.get(n);
			e.add(pe);
			n = pe.target();
			if (cancelled)
				break;
		}
	}

	/**
	 * Dumps a tree heap indented by depth i: each node's arc, descendant count and arc-heap
	 * entries, with - for an empty child slot.
	 */
	void printTree(HeapNode node, int i)
	{
		boolean cancelled = GraphComponents.cancelled;
		for (int e = 0; e < i; ++e)
		{
			if (debug)
				Bootstrap.print(" ");
			if (cancelled)
				break;
		}
		if (node == null)
		{
			if (debug)
				Bootstrap.log("-");
			return;
		}
		if (debug)
			Bootstrap.print(describeArc(node.arc, edgeCosts) + " nDescent=" + node.descentCount);
		if (debug)
			Bootstrap.print(" [");
		if (node.arcHeap != null)
			for (int j = 0; j < node.arcHeapSize; ++j)
			{
				if (debug)
					Bootstrap.print(describeArc((Edge) node.arcHeap.get(j),  edgeCosts));
				if (cancelled)
					break;
			}
		if (debug)
			Bootstrap.log("]");
		if (node.left != null || node.right != null)
		{
			printTree(node.left, i + 1);
			printTree(node.right, i + 1);
		}
	}

	/**
	 * Array min-heap under the given comparator with children of slot p at 2p+1 and 2p+2; get
	 * exposes raw slots so callers can walk that layout.
	 */
	static class BinaryHeap
	{
		Object[] items;
		Comparator comparator;
		int count;
		int capacity;

		BinaryHeap(int initialCapacity, Comparator comparator)
		{
			this.count = 0;
			this.items = new Object [initialCapacity];
			this.comparator = comparator;
			this.capacity = initialCapacity;
		}

		/**
		 * Heapifies entries in place, sifting down from the last parent, entries.length/2-1, to 0;
		 * 5 entries start at slot 1.
		 */
		BinaryHeap(Object[] entries, Comparator comparator)
		{
			boolean cancelled = GraphComponents.cancelled;
			this.count = 0;
			this.items = entries;
			this.comparator = comparator;
			this.count = entries.length;
			int i = entries.length / 2 - 1;
			while (true)
			{
				if (i < 0)
					break;
				siftDown(i);
				--i;
				if (cancelled)
					break;
			}
		}

		/**
		 * Shifts the smaller child up into the hole until neither child is smaller. The loop
		 * handles two children; a lone last child at count-1 is compared once after it, e.g. with
		 * count 2 the root is checked only there.
		 */
		void siftDown(int i)
		{
			boolean cancelled = GraphComponents.cancelled;
			Object p = this.items[i];
			int j;
			for (j = 2 * i + 1;; j = 2 * j + 1)
			{
				if (j < this.count - 1)
				{
					int k = comparator.compare(this.items[j],
							this.items[j + 1]);
					if (cancelled)
						break;
					if (k > 0)
						++j;
				}
				else
				{
					break;
				}
				if (!(comparator.compare(p, this.items[j]) > 0))
				{
					break;
				}
				this.items[i] = this.items[j];
				i = j;
				if (cancelled)
					break;
			}
			if (j == this.count - 1)
			{
				int k = comparator.compare(p, this.items[j]);
				if (k > 0)
				{
					this.items[i] = this.items[j];
					i = j;
				}
			}
			this.items[i] = p;
		}

		/**
		 * Grows capacity by up to twice itself, at most 1024 at a time, then moves larger parents
		 * down into the hole; the loop stops after handling slot 0.
		 */
		void insert(Object entry)
		{
			boolean cancelled = GraphComponents.cancelled;
			if (this.count == this.capacity)
			{
				this.capacity = this.capacity
						+ Math.min(2 * this.capacity, 1024);
				Object[] tmp = new Object [this.capacity];
				System.arraycopy(this.items, 0, tmp, 0, this.items.length);
				this.items = tmp;
			}
			int hole = this.count;
			if (hole > 0)
			{
				int i;
				for (i = (hole - 1) / 2; comparator.compare(this.items[i], entry) > 0; i = (i - 1) / 2)
				{
					this.items[hole] = this.items[i];
					hole = i;
					if (cancelled)
						return;
					if (i <= 0)
						break;
				}
			}
			this.items[hole] = entry;
			++this.count;
		}

		/**
		 * Moves the last item to the root and sifts it down; the caller must check isEmpty first.
		 */
		Object removeMin()
		{
			Object min = this.items[0];
			this.items[0] = this.items[--this.count];
			siftDown(0);
			return min;
		}

		boolean isEmpty()
		{
			return this.count == 0;
		}

		int size()
		{
			return this.count;
		}

		Object get(int index)
		{
			return this.items[index];
		}
	}

	// Merges second into a copy of the tree heap first
	HeapNode mergeHeap(HeapNode first, HeapNode second)
	{
		HeapNode root, node;
		// An empty heap makes second a leaf, dropping its old links.
		if (first == null)
		{
			second.right = null;
			second.left = null;
			second.descentCount = 0;
			return second;
		}
		if (debug)
			Bootstrap.log("newTreeHeapAdd(" + first.sourceIndex + "," + second.sourceIndex + ")");
		boolean ins = false; // true=left, right otherwise
		// Only nodes on the insertion path are cloned; untouched subtrees stay shared with the
		// input heap.
		root = (HeapNode) first.clone(); // Replicate
		root.descentCount += 1;
		// descentCount counts nodes below. The insert goes left when left is empty or right holds
		// more, else right; left 1 and right 0 send it right.
		ins = root.left == null
				|| (root.right != null && root.right.descentCount > root.left.descentCount);
		// A cheaper second takes the root's place, inheriting children and count, and pushes the
		// cloned old root down the chosen side; otherwise second goes down.
		if (edgeCosts.getDouble(root.arc) > edgeCosts.getDouble(second.arc))
		{
			node = second;
			node.left = root.left;
			node.right = root.right;
			node.descentCount = root.descentCount;
			if (ins)
				node.left = mergeHeap(node.left, root);
			else
				node.right = mergeHeap(node.right, root);
			return node;
		}
		node = root;
		if (ins)
		{
			node.left = mergeHeap(node.left, second);
		}
		else
		{
			node.right = mergeHeap(node.right, second);
		}
		return node;
	}

	/**
	 * Formats an edge as source index, target index and weight truncated to int, for the log.
	 */
	String describeArc(Edge arc, DataProvider weights)
	{
		return "(" + arc.source().index() + ' ' + arc.target().index() + ' '
				+ (int ) weights.getDouble(arc) + ")";

	}
}
