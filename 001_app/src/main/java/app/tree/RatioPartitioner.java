/*
 * Splits a graph into clusters by repeatedly cutting the edge at the head of a priority heap of
 * edge centralities. After each cut, a flood from both ends of the edge checks whether its
 * component came apart, and every resulting partition is scored with the selector. Edges are
 * inserted with negated centrality, so higher centrality gives a lower priority value. One of
 * three partitioner variants keeps the heap, the node-to-component map and the component lists
 * current. Depending on the variant, it recomputes centrality through the shared generator for
 * whole components, for a neighborhood around each cut, or in batches. The best scored snapshot is
 * copied into the caller's map.
 */
package app.tree;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.MutableObjectMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.graph.ValueStore;
import app.util.GraphFactory;
import app.util.GraphSearch;
import graph.layout.queue.PriorityHeap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Divisive partitioner that repeatedly removes the most central edge
 * and keeps the best scoring partition.
 */
class RatioPartitioner {
	static final int DEFAULT_MODE = 0;
	static final int PIVOT_MODE = 1;
	static final int LOCAL_MODE = 2;
	static final int RANDOM_MODE = 3;

	/**
	 * Components with no more than this many nodes get no centrality and their edges leave the
	 * heap, so they are never cut further.
	 */
	private int split;
	/**
	 * A partition with exactly this many components replaces the best one whatever its score.
	 */
	private int minLimit;
	/**
	 * Cutting stops once the component count reaches this value.
	 */
	private int maxLimit;
	/**
	 * When set, edges at a node of degree below 2 are given MAX_COST instead of their centrality.
	 */
	private boolean allowMerge;
	/**
	 * Multiplies the edge count inside the square root that sets BatchPartitioner's flush
	 * threshold.
	 */
	private double scale;
	/**
	 * Selects BatchPartitioner in partition unless the mode is LOCAL_MODE.
	 */
	private boolean jitter;

	private double ratio;
	private ClusterMeasure selector;
	private int mode;
	/**
	 * Shared by every partitioner, so the mode, maximum path length and undirected flag set here
	 * govern all centrality recomputation.
	 */
	private final BetweennessCentrality generator;

	RatioPartitioner() {
		setMinLimit(2);
		setMaxLimit(Integer.MAX_VALUE);
		setSplit(1);
		generator = new BetweennessCentrality();
		selector = ClusterMeasure.defaultMeasure();
		mode = DEFAULT_MODE;
		allowMerge = true;
		jitter = false;
		scale = 1;
	}

	double getRatio() {
		return ratio;
	}

	/**
	 * Resets every setting to a preset, then picks the mode from the ratio: above 0.84 default,
	 * above 0.69 pivot, above 0.29 pivot with scale 4, otherwise local. For example, 0.5 gives
	 * pivot mode with scale 4 and split 4.
	 */
	void setRatio(double r) {
		if (r < 0 || r > 1) {
			throw new IllegalArgumentException("Ratio must be within [0,1]");
		}
		ratio = r;
		setAllowMerge(true);
		setMinLimit(2);
		setMaxLimit(Integer.MAX_VALUE);
		setSplit(4);
		setMode(DEFAULT_MODE);
		setJitter(false);
		setScale(1);
		setSeed(2);
		if (ratio > 0.84) {
			setMode(DEFAULT_MODE);
			return;
		}
		if (ratio > 0.69) {
			setMode(PIVOT_MODE);
			return;
		}
		if (ratio > 0.29) {
			setMode(PIVOT_MODE);
			setScale(4);
			return;
		}
		setMode(LOCAL_MODE);
		setSeed(2);
	}

	ClusterMeasure getSelector() {
		return selector;
	}

	void setSelector(ClusterMeasure m) {
		if (m == null) {
			throw new IllegalArgumentException();
		}
		selector = m;
	}

	int getSplit() {
		return split;
	}

	/**
	 * Values of 1 or less become 2.
	 */
	void setSplit(int s) {
		if (s <= 1) {
			s = 2;
		}
		split = s;
	}

	void setRandomOrder(boolean b) {
		generator.setUndirected(b);
	}

	int getMaxLimit() {
		return maxLimit;
	}

	/**
	 * Values of 1 or less mean no limit.
	 */
	void setMaxLimit(int limit) {
		if (limit <= 1) {
			limit = Integer.MAX_VALUE;
		}
		maxLimit = limit;
	}

	int getMinLimit() {
		return minLimit;
	}

	void setMinLimit(int limit) {
		if (limit <= 0) {
			limit = 1;
		}
		minLimit = limit;
	}

	int getMode() {
		return mode;
	}

	void setMode(int m) {
		mode = m;
		generator.setMode(m);
	}

	double getScale() {
		return scale;
	}

	void setScale(double s) {
		scale = s;
	}

	boolean isJitter() {
		return jitter;
	}

	void setJitter(boolean jt) {
		jitter = jt;
	}

	/**
	 * Forwards to the generator's maximum path length, which is also the neighborhood depth
	 * PivotPartitioner collects around each cut.
	 */
	void setSeed(int seed) {
		generator.setMaxPathLength(seed);
	}

	void setAllowMerge(boolean b) {
		allowMerge = b;
	}

	BetweennessCentrality getGenerator() {
		return generator;
	}

	/**
	 * With the settings from setRatio(0.9) this gives "default min:2 max:2147483647 split:4".
	 * Local mode appends the generator's maximum path length, as in "local_2".
	 */
	String describe() {
		StringBuffer buffer = new StringBuffer();
		switch (mode) {
			case RANDOM_MODE:
				buffer.append("random");
				break;
			case PIVOT_MODE:
				buffer.append("pivot");
				if (jitter) {
					buffer.append('_').append(scale);
				}
				break;
			case LOCAL_MODE:
				buffer.append("local");
				buffer.append('_').append(generator.getMaxPathLength());
				break;
			case DEFAULT_MODE:
				buffer.append("default");
				if (jitter) {
					buffer.append('_').append(scale);
				}
				break;
			default:
				buffer.append("no mode");
		}
		buffer.append(" min:").append(minLimit);
		buffer.append(" max:").append(maxLimit);
		buffer.append(" split:").append(split);
		return buffer.toString();
	}

	/**
	 * Lowers each element's value in weights1 by its value in weights2, in one pass; addWeights
	 * below does the same with addition.
	 */
	static void subtractWeights(Cursor edges, ValueStore weights1, DataProvider weights2) {
		for (edges.clear(); edges.hasNext();) {
			weights1.setDouble(edges.element(),
					weights1.getDouble(edges.element()) - weights2.getDouble(edges.element()));
			edges.remove();
			if(GraphComponents.cancelled)break;
		}
	}

	static void addWeights(Cursor edges, ValueStore weights1, DataProvider weights2) {
		for (edges.clear(); edges.hasNext();) {
			weights1.setDouble(edges.element(),
					weights1.getDouble(edges.element()) + weights2.getDouble(edges.element()));
			edges.remove();
			if(GraphComponents.cancelled)break;
		}
	}

	/**
	 * Copies int values element by element; partition and Evaluation use it with node cursors to
	 * copy component maps.
	 */
	static void copyWeights(Cursor edges, DataProvider weights1, MutableObjectMap weights2) {
		for (edges.clear(); edges.hasNext();) {
			weights2.putInt(edges.element(), weights1.getInt(edges.element()));
			edges.remove();
			if(GraphComponents.cancelled)break;
		}
	}

	/**
	 * Floods from both ends of a removed edge with opposite labels.
	 * Returns 1 if the two floods meet, 2 if the component fell apart.
	 */
	static int classifyEdge(Edge edge, NodeMap components, int count) {
		NodeList queue = new NodeList();
		queue.add(edge.getSource());
		// The two ends get labels count and -count. Because count grows with each call, labels
		// left over from earlier floods never match the new pair.
		components.putInt(edge.getSource(), count);
		queue.add(edge.getTarget());
		components.putInt(edge.getTarget(), -count);

		for (int component; !queue.isEmpty(); ) {
			Node node = queue.pop();
			component = components.getInt(node);
			for (EdgeCursor iterator =
				node.edges(); iterator.hasNext();) {
				Edge neighborEdge = iterator.edge();
				Node neighbor = neighborEdge.getOpposite(node);
				int neighborComponent = components.getInt(neighbor);
				// A neighbor with this side's label is skipped, and one with the opposite label
				// means the sides still touch. Any other value, including 0 or an old label, is
				// claimed and queued. The cut edge must no longer be listed among the nodes'
				// edges, or the floods would meet at once.
				if (neighborComponent != component) {
					if (neighborComponent == -component) {
						return 1;
					} else {
						components.putInt(neighbor, component);
						queue.add(neighbor);
					}
				}
				iterator.remove();
				if(GraphComponents.cancelled)return 2;
			}
		}
		// Both floods ran dry without meeting, so the halves carry positive and negative labels
		// respectively.
		return 2;
	}

	/**
	 * Collects the nodes within the given number of levels around an edge,
	 * their distances, and the edges reaching them.
	 */
	static void collectNeighborhood(Edge edge, int levels, NodeList nodes, EdgeList edges, NodeMap distances) {
		if (edge == null) {
			return;
		}
		EdgeMap visited = GraphFactory.createEdgeMap();
		NodeList queue = new NodeList();
		queue.add(edge.getSource());
		// Distances of 0 or less mean not yet reached, so the map must start zeroed.
		distances.putInt(edge.getSource(), 1);
		queue.add(edge.getTarget());
		distances.putInt(edge.getTarget(), 1);

		for (int component; !queue.isEmpty();) {
			Node node = queue.pop();
			component = distances.getInt(node);
			nodes.add(node);
			for (EdgeCursor iterator =
				node.edges(); iterator.hasNext();) {
				Edge neighborEdge = iterator.edge();
				Node neighbor = neighborEdge.getOpposite(node);
				// Neighbors are labelled only while the next distance stays within levels. With
				// levels 2, for example, the endpoints' neighbors get 2 and their own neighbors
				// stay out.
				if (component + 1 <= levels) {
					if (distances.getInt(neighbor) <= 0) {
						distances.putInt(neighbor, component + 1);
						queue.add(neighbor);
					}
				}
				// Every edge to a labelled node is collected once, including edges between nodes
				// on the outer level; edges leaving the neighborhood are not collected.
				if (distances.getInt(neighbor) > 0) {
					if (!visited.getBool(neighborEdge)) {
						edges.add(neighborEdge);
						visited.setBool(neighborEdge, true);
					}
				}
				iterator.remove();
				if(GraphComponents.cancelled)return;
			}
		}
	}

	int partition(Graph graph, NodeMap componentMap) {
		Evaluation best;
		Edge edge;
		BasePartitioner partition;
		NodeList component;
		GraphSearch gsearch = new GraphSearch(graph);
		int countTrial;
		Edge[] allEdges = graph.getEdgeArray();

		if (mode == LOCAL_MODE) {
			partition = new PivotPartitioner(graph);
		} else if (jitter) {
			partition = new BatchPartitioner(graph);
		} else {
			partition = new BasePartitioner(graph);
		}
		// Each connected component starts as its own cluster, and this starting partition is
		// scored as the first best.
		NodeList[] components = GraphComponents.connectedComponents(graph);
		for (int i = 0; i < components.length; i++) {
			partition.registerPartition(components[i]);
			if(GraphComponents.cancelled)break;
		}
		best = Evaluation.create(graph, partition.getComponentMap(), partition.getComponentCount(),
				selector.score(allEdges, partition.getComponentMap(), partition.getComponentCount()));

		// All sides start at 0 and classifyEdge's labels begin at 2, so every cut uses a fresh
		// pair of labels.
		NodeMap sides = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
		int count = 1;
		while (partition.getComponentCount() < maxLimit) {
			// The else binds to the inner if. When the heap head can no longer be cut, a cancelled
			// run releases everything and returns 0; otherwise the loop ends.
			if (!partition.canExpand())if(GraphComponents.cancelled){partition.release();gsearch.removePendingEdges();return 0;}
			else break;

			edge = partition.pollEdge();
			gsearch.removeEdge(edge);
			// Looked up before the split, while the source still maps to the old index.
			component = partition.getComponent(edge.getSource());
			countTrial = classifyEdge(edge, sides, ++count);
			// The component is still connected, so only its costs and heap entries are refreshed.
			if (countTrial == 1) {
				partition.recordComponent(component);
				if(!GraphComponents.cancelled)continue;
			}
			if (countTrial == 2) {
				partition.splitComponent(component, sides);
				Evaluation trial = Evaluation.create(graph, partition.getComponentMap(), partition.getComponentCount(),
						selector.score(allEdges, partition.getComponentMap(), partition.getComponentCount()));
				// A partition with exactly minLimit components is always taken; any other must
				// score strictly higher than the best so far.
				if (trial.getComponentCount() != minLimit) {
					if (!(trial.getScore() > best.getScore())) {
						continue;
					}
				}
				best = trial;
				if(!GraphComponents.cancelled)continue;
			}
			throw new IllegalStateException("There shouldn't be more than 2 components after an edge removal.");
		}

		// Copies the best snapshot, not the live map, which holds the last split tried.
		copyWeights(graph.nodes(), best.getComponentMap(), componentMap);
		partition.release();
		gsearch.removePendingEdges();
		return best.getComponentCount();
	}


	/**
	 * A snapshot of one partition; create copies the live component map because later splits keep
	 * changing it.
	 */
	static class Evaluation {
		private final Graph graph;
		private final NodeMap componentMap;
		private final int componentCount;
		private final double score;

		static Evaluation create(Graph graph, NodeMap componentMap, int componentCount, double score) {
			NodeMap m = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
			copyWeights(graph.nodes(), componentMap, m);
			return new Evaluation(graph, m, componentCount, score);
		}

		private Evaluation(Graph graph, NodeMap componentMap, int componentCount, double score) {
			this.graph = graph;
			this.componentMap = componentMap;
			this.componentCount = componentCount;
			this.score = score;
		}

		NodeMap getComponentMap() {
			return componentMap;
		}

		int getComponentCount() {
			return componentCount;
		}

		double getScore() {
			return score;
		}

		Graph getGraph() {
			return graph;
		}
	}

	/**
	 * componentOf maps each node to a component index, and components holds each component's node
	 * list at that index. edgeCosts holds centrality, and flow orders the edges still open to
	 * cutting.
	 */
	class BasePartitioner {
		private static final double MAX_COST = Double.MAX_VALUE;
		Graph graph;
		EdgeMap edgeCosts;
		NodeMap componentOf;
		int componentCount;
		ArrayList components;

		private final EdgeMap reverseCosts;
		private final PriorityHeap flow;

		BasePartitioner(Graph graph) {
			this.graph = graph;
			edgeCosts = graph.createEdgeMap();
			reverseCosts = graph.createEdgeMap();
			flow = new PriorityHeap(graph.edgeCount(), reverseCosts, reverseCosts);
			componentOf = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
			componentCount = 0;
			components = new ArrayList();
		}

		void release() {
			flow.dispose();
			graph.disposeEdgeMap(edgeCosts);
			graph.disposeEdgeMap(reverseCosts);
			graph = null;
		}

		void registerPartition(NodeList nodes) {
			NodeCursor iterator;
			Edge edge;

			for (iterator = nodes.nodes(); iterator.hasNext();) {
				componentOf.putInt(iterator.current(), componentCount);
				iterator.remove();
				if(GraphComponents.cancelled)break;
			}
			components.add(nodes);

			// Small components never enter the heap. Walking each node's out-edges reaches every
			// edge of the component once, from its source.
			if (nodes.size() > Math.max(split, 1)) {
				generator.computeCentralityFor(graph, nodes, edgeCosts);
				for (iterator = nodes.nodes(); iterator.hasNext();) {
					for (edge = iterator.current().getLastOut(); edge != null;) {
						flow.insert(edge, -edgeCosts.getDouble(edge));
						edge = edge.getPrevOut();
						if(GraphComponents.cancelled)break;
					}
					iterator.remove();
					if(GraphComponents.cancelled)break;
				}
			}
			componentCount++;
		}

		NodeList[] splitComponent(NodeList component, NodeMap componentTwo) {
			NodeCursor iterator;
			Node origin;
			NodeList[] splits;
			int split0, split1;

			splits = new NodeList[2];
			for (int i = 0; i < 2; i++) {
				splits[i] = new NodeList();
				if(GraphComponents.cancelled)break;
			}
			// The half not labelled positive keeps the original index, read from the first node;
			// the positive half takes the next new index.
			origin = component.first();
			split0 = componentOf.getInt(origin);
			split1 = componentCount;

			for (iterator = component.nodes(); iterator.hasNext();) {
				int value = componentTwo.getInt(iterator.current());
				if (value > 0) {
					splits[1].append(iterator.current());
					componentOf.putInt(iterator.current(), split1);
				} else {
					splits[0].append(iterator.current());
					componentOf.putInt(iterator.current(), split0);
				}
				iterator.remove();
				if(GraphComponents.cancelled)break;
			}
			// A placeholder is appended and the count raised first, because recordComponent stores
			// each half with components.set at its index, which must already exist.
			components.add(new NodeList());
			componentCount++;
			for (int i = 0; i < splits.length; i++) {
				recordComponent(splits[i]);
				if(GraphComponents.cancelled)break;
			}
			return splits;
		}

		void recordComponent(NodeList component) {
			components.set(componentOf.getInt(component.first()), component);
			// Large halves get fresh centrality and heap priorities; small ones have their edges
			// taken out of the heap and stay as they are.
			if (component.size() > Math.max(split, 1)) {
				updateEdges(component);
				if(!GraphComponents.cancelled)return;
			}
			markComponentEdges(component);
		}

		void updateEdges(NodeList component) {
			generator.computeCentralityFor(graph, component, edgeCosts);
			NodeCursor iterator;
			Edge edge;
			for (iterator = component.nodes(); iterator.hasNext();) {
				for (edge = iterator.current().getLastOut(); edge != null;) {
					updateEdge(edge);
					edge = edge.getPrevOut();
					if(GraphComponents.cancelled)break;
				}
				iterator.remove();
				if(GraphComponents.cancelled)return;
			}
		}

		void updateEdge(Edge edge) {
			if (allowMerge) {
				if (isBoundary(edge)) {
					// Parks the edge at MAX_COST; see canExpand.
					flow.update(edge, MAX_COST);
					if(!GraphComponents.cancelled)return;
				}
			}
			flow.update(edge, -edgeCosts.getDouble(edge));
		}

		void markComponentEdges(NodeList component) {
			NodeCursor iterator;
			Edge edge;
			for (iterator =
				component.nodes(); iterator.hasNext();) {
				for (edge = iterator.current().getLastOut(); edge != null;) {
					flow.remove(edge);
					edge = edge.getPrevOut();
					if(GraphComponents.cancelled)break;
				}
				iterator.remove();
				if(GraphComponents.cancelled)return;
			}
		}

		void markNeighbors(Edge edge) {
			if (!allowMerge) {
				return;
			}

			// The other edges are raised to MAX_COST only when the cut edge's source has degree 2,
			// and the target is checked only in that case.
			if(edge.getSource().degree() == 2)
			{
				EdgeCursor iterator;
				for (iterator =
					edge.getSource().edges(); iterator.hasNext();) {
					if (!iterator.edge().equals(edge)) {
						flow.update(iterator.edge(), MAX_COST);
					}
					iterator.remove();
					if(GraphComponents.cancelled)break;
				}
				if (edge.getTarget().degree() != 2) {
					return;
				}
				for (iterator =
					edge.getTarget().edges(); iterator.hasNext();) {
					if (!iterator.edge().equals(edge)) {
						flow.update(iterator.edge(), MAX_COST);
					}
					iterator.remove();
				if(GraphComponents.cancelled)break;
				}
			}
		}

		Edge pollEdge() {
			Edge edge;
			edge = (Edge) flow.poll();
			// While the heap can still expand, a drawn boundary edge is reinserted at MAX_COST and
			// the next edge is drawn. The edge finally returned is either a non-boundary edge or
			// one drawn once the head priority is no longer below 1.
			while (allowMerge) {
				if (isBoundary(edge) && canExpand()) {
					flow.insert(edge, MAX_COST);
					edge = (Edge) flow.poll();
					if(!GraphComponents.cancelled)continue;
				}
				break;
			}
			markNeighbors(edge);
			return edge;
		}

		boolean canExpand() {
			if (flow.isEmpty()) {
				return false;
			}
			// MAX_COST is not below 1, so once such an entry heads the heap, cutting stops.
			if (!(flow.peekPriority() < 1)) {
				return false;
			}
			return true;
		}

		boolean isBoundary(Edge edge) {
			return ((edge.getSource().degree() < 2) || (edge.getTarget().degree() < 2));
		}

		NodeList getComponent(Node node) {
			return (NodeList) components.get(componentOf.getInt(node));
		}

		int getComponentCount() {
			return componentCount;
		}

		NodeMap getComponentMap() {
			return componentOf;
		}

		PriorityHeap getFlow() {
			return flow;
		}
	}

	/**
	 * Used in LOCAL_MODE. The pendingEdges and newComponents filled on each poll are consumed by
	 * the next splitComponent or recordComponent.
	 */
	class PivotPartitioner extends BasePartitioner {
		final NodeList pendingNodes;
		final EdgeList pendingEdges;
		NodeMap newComponents;
		final EdgeMap savedCosts;

		PivotPartitioner(Graph graph) {
			super(graph);

			savedCosts = graph.createEdgeMap();
			pendingNodes = new NodeList();
			pendingEdges = new EdgeList();
		}

		void release() {
			graph.disposeEdgeMap(savedCosts);
			pendingNodes.clear();
			pendingEdges.clear();
			newComponents = null;
			super.release();
		}

		NodeList[] splitComponent(NodeList component, NodeMap split) {
			NodeList[] result;

			// Recomputes over the split component, passing the poll's distance map as the filter.
			// It then updates heap entries only for the neighborhood edges before the base split
			// runs.
			generator.computeCentralityFiltered(graph, component, newComponents, savedCosts);
			addWeights(pendingEdges.edges(), edgeCosts, savedCosts);

			EdgeCursor iterator;
			for (iterator = pendingEdges.edges(); iterator.hasNext();) {
				super.updateEdge(iterator.edge());
				iterator.remove();
				if(GraphComponents.cancelled)break;
			}

			pendingEdges.clear();
			result = super.splitComponent(component, split);
			return result;
		}

		void recordComponent(NodeList component) {
			// An empty list means the call comes from splitComponent, which has already restored
			// the costs.
			if (!pendingEdges.isEmpty()) {
				generator.computeCentralityFiltered(graph, component, newComponents, savedCosts);
				addWeights(pendingEdges.edges(), edgeCosts, savedCosts);
				for (EdgeCursor iterator = pendingEdges.edges(); iterator.hasNext();) {
					super.updateEdge(iterator.edge());
					iterator.remove();
					if(GraphComponents.cancelled)break;
				}
				pendingEdges.clear();
			}
			super.recordComponent(component);
		}

		/**
		 * Left empty so the base class never recomputes a whole component; heap updates come only
		 * from the pending edges.
		 */
		void updateEdges(NodeList component) {
		}

		// Takes the local centrality around the polled edge out of the edge costs;
		// splitComponent adds the recomputed values back.
		Edge pollEdge() {
			Edge edge;
			edge = super.pollEdge();
			pendingNodes.clear();
			pendingEdges.clear();
			// A fresh zeroed map for each poll, since collectNeighborhood treats values of 0 or
			// less as unreached.
			newComponents = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
			collectNeighborhood(edge, generator.getMaxPathLength(), pendingNodes, pendingEdges, newComponents);
			generator.computeCentralityFiltered(graph, pendingNodes, newComponents, savedCosts);
			subtractWeights(pendingEdges.edges(), edgeCosts, savedCosts);
			// The cut edge leaves the pending list, so its cost is not restored and its heap entry
			// is not updated.
			pendingEdges.remove(edge);
			return edge;
		}
	}

	class BatchPartitioner extends BasePartitioner {
		int pollCount = 0;
		final Set pending;
		int flushThreshold;

		BatchPartitioner(Graph graph) {
			super(graph);

			// With 100 edges and scale 1, round(sqrt 100) = 10, and 100/10 is below 15, so the
			// threshold becomes round(100/15) = 7. With 10000 edges it stays 100.
			flushThreshold = (int) Math.round(Math.sqrt(graph.edgeCount() * scale));
			if ((double) graph.edgeCount() / flushThreshold < 15) {
				flushThreshold = Math.round(graph.edgeCount() / 15f);
			}
			pending = new HashSet(flushThreshold);
		}

		void release() {
			pending.clear();
			super.release();
		}

		Edge pollEdge() {
			pollCount++;
			return super.pollEdge();
		}

		NodeList[] splitComponent(NodeList component, NodeMap split) {
			// The split component is replaced by its halves, so it leaves the pending set.
			pending.remove(component);
			return super.splitComponent(component, split);
		}

		// Large components are collected and their edge costs recomputed
		// together once enough edges have been polled.
		void recordComponent(NodeList component) {
			components.set(componentOf.getInt(component.first()), component);
			if (component.size() > Math.max(split, 1)) {
				pending.add(component);
				// Until enough edges have been polled since the last flush, large components only
				// wait in the set. A flush recomputes all of them and resets the poll count.
				if (pollCount < flushThreshold) {
					return;
				}
				Iterator iterator;
				for (iterator = pending.iterator(); iterator.hasNext();) {
					updateEdges((NodeList) iterator.next());
					if(GraphComponents.cancelled)return;
				}
				pollCount = 0;
				pending.clear();
				return;
			}
			// A small component leaves the set and its edges leave the heap.
			pending.remove(component);
			markComponentEdges(component);
		}
	}

}
