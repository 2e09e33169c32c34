/*
 * Moves vertical segments of orthogonal edge paths sideways so that segments that lie less than 5
 * apart in x, counted from the first segment of their group, and overlap in y end up the segment
 * distance apart, with node sides acting as obstacles. doLayout first sweeps all vertical segments
 * and node sides sorted by x. For each pair of nearby overlapping segments from different edges it
 * records a vote in a triangular byte matrix over two order nodes per edge, one per direction of
 * travel. computeOrder turns these votes into the leftPositions and rightPositions ranks that
 * edgeOrder uses to break ties. A second sweep groups the segments again, builds a left obstacle
 * profile and a right limit profile for each cluster, and lets the nested PositionSolver choose
 * new x values, lowering the spacing or refining the grid when they do not fit. computeOrder must
 * run before the placement sweeps because edgeOrder reads the arrays it fills, and the graph field
 * set by doLayout is shared by all steps.
 */
package app.layout.orthogonal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.geometry.Segment;
import app.geometry.TriangulatorNode;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.layout.PartitionLayouter;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;
import app.layout.PortConstraints;
import app.tree.GraphSorter;
import app.util.AbstractPredicate;
import graph.layout.queue.NodeQueue;
import graph.layout.queue.Queue;

/**
 * Spreads vertical edge segments that run close to each other so that they
 * keep a distance.
 */
public class OrthogonalSegmentDistributor extends AbstractLayouter {
	private static final double MIN_EPSILON = 0.001;
	private static final double SEGMENT_THRESHOLD = 5.0d;
	private static final double PAIR_MARGIN = 2.0d;
	/**
	 * Graph of the running doLayout call; computeOrder sizes its order graph from its edge count,
	 * and placeSegments writes moved paths back into it.
	 */
	private LayoutGraph graph;
	/**
	 * When set, collectSegments locks the first and last segment of every affected edge, so their
	 * x never changes.
	 */
	private boolean keepEnds;
	/**
	 * Ranks filled by computeOrder and indexed by edge owner index: leftPositions serves segments
	 * running upward or level (start y at least end y) and rightPositions serves downward ones.
	 * The two arrays are the first and second halves of the negated order-node ranks.
	 */
	private int[] rightPositions;
	private int[] leftPositions;
	/**
	 * Tie-breaker for spans with identical y ranges: it picks leftPositions or rightPositions for
	 * each segment by its direction and returns the rank difference, so it only works after
	 * computeOrder has filled both arrays.
	 */
	private Comparator edgeOrder = new Comparator() {

		public int compare(Object obj, Object obj1) {
			EdgeSegment d = (EdgeSegment) obj;
			Segment g = d.getSegment();
			boolean flag = g.getStart().getY() >= g.getEnd().getY();
			EdgeSegment d1 = (EdgeSegment) obj1;
			Segment g1 = d1.getSegment();
			boolean flag1 = g1.getStart().getY() >= g1.getEnd().getY();
			return (flag ? leftPositions[d.edge.getOwnerIndex()]
					: rightPositions[d.edge.getOwnerIndex()])
					- (flag1 ? leftPositions[d1.edge.getOwnerIndex()]
							: rightPositions[d1.edge.getOwnerIndex()]);
		}

	};
	/**
	 * Spacing wanted between neighbouring segments; placeSegments starts each attempt from it and
	 * may lower it, and buildCandidateRange uses it to size the search window to the right.
	 */
	private double segmentDistance;
	/**
	 * Default key under which doLayout looks up the predicate that marks the edges to be moved.
	 */
	public static final Object AFFECTED_EDGES_KEY = "y.layout.router.OrthogonalSegmentDistributionStage.AFFECTED_EDGES";
	private Object affectedEdgesKey;
	/**
	 * When set, placeSegments snaps positions to a grid whose step starts at maxShift, with
	 * lowerBound as offset in the first placement sweep and upperBound in the second, and may
	 * retry with a halved step.
	 */
	private boolean boundedLayout;
	private double maxShift;
	private double lowerBound;
	private double upperBound;
	/**
	 * True only during the first placement sweep in doLayout; it chooses which bound placeSegments
	 * uses as the grid offset.
	 */
	private boolean horizontalPass;

	private boolean restartAllowed;

	private boolean adaptiveStep;

	/**
	 * Side index handed to the port candidate offsets in isConstrained: 0 for the passes over the
	 * whole graph, 3 inside the partition callbacks.
	 */
	private byte currentSide;

	/**
	 * Defaults: distance 10, grid step 10, restarts and adaptive spacing on, and the shared key
	 * for affected edges.
	 */
	public OrthogonalSegmentDistributor() {
		segmentDistance = 10D;
		affectedEdgesKey = AFFECTED_EDGES_KEY;
		maxShift = 10D;
		restartAllowed = true;
		adaptiveStep = true;
	}

	/**
	 * Accepts any graph when no delegate is set; otherwise it returns the delegate's answer.
	 */
	public boolean canLayout(LayoutGraph layoutgraph) {
		LayouterKeys layouterkeys = getDelegate();
		return layouterkeys == null || layouterkeys.canLayout(layoutgraph);
	}

	/**
	 * Runs the whole distribution: it votes on pairwise order, turns the votes into ranks, and
	 * then places the segments in two sweeps.
	 */
	public void doLayout(LayoutGraph layoutgraph) {
		graph = layoutgraph;
		prepare(layoutgraph);
		// With no partitions the method returns before any segment is moved.
		if (layoutgraph.getPartitionCount() == 0) {
			return;
		}
		// every edge has one order node per direction of travel
		int count = layoutgraph.edgeCount() * 2;
		// Lower triangular matrix without a diagonal over 2E order nodes: cell (i, j) with i > j
		// sits at i*(i-1)/2 + j. For E = 3 there are 6 nodes and 15 cells, and pair (5, 0) uses
		// cell 10.
		final byte adjacencyMatrix[] = new byte[(count * (count - 1)) / 2];
		currentSide = 0;
		// The first vote pass uses side 0 for port candidate offsets.
		buildAdjacency(layoutgraph, adjacencyMatrix);
		// When the partition layouter invokes this callback, it runs a second vote pass with side
		// 3 into the same matrix, so its votes add to those of the first pass before computeOrder
		// reads them.
		PartitionLayouter partitionlayouter = new PartitionLayouter((byte) 3);
		partitionlayouter.setKeys(new LayouterKeys() {

			public boolean canLayout(LayoutGraph layoutgraph) {
				return true;
			}

			public void doLayout(LayoutGraph layoutgraph) {
				currentSide = 3;
				buildAdjacency(layoutgraph, adjacencyMatrix);

			}

		});
		partitionlayouter.doLayout(layoutgraph);
		// The ranks must exist before assignSegments runs, because edgeOrder reads leftPositions
		// and rightPositions.
		computeOrder(adjacencyMatrix);
		// The first placement sweep covers the whole graph and uses lowerBound as the grid offset.
		horizontalPass = true;
		currentSide = 0;
		assignSegments(layoutgraph);
		partitionlayouter = new PartitionLayouter((byte) 3);
		// horizontalPass is cleared before the second partition run, so its callback places
		// segments with upperBound as the grid offset.
		horizontalPass = false;
		partitionlayouter.setKeys(new LayouterKeys() {

			public boolean canLayout(LayoutGraph layoutgraph) {
				return true;
			}

			public void doLayout(LayoutGraph layoutgraph) {
				currentSide = 3;
				assignSegments(layoutgraph);

			}

		});
		partitionlayouter.doLayout(layoutgraph);
	}

	/**
	 * Vote pass: gathers vertical segments and node sides, sorts them by x (on equal x: east
	 * sides, then segments, then west sides) and records the pairwise order of nearby overlapping
	 * segments.
	 */
	private void buildAdjacency(LayoutGraph layoutgraph, byte abyte0[]) {
		List list = collectSegments(layoutgraph);
		list.addAll(createEndpoints(layoutgraph));
		Collections.sort(list);
		groupConflicting(list, abyte0);
	}

	/**
	 * Placement pass over the same kind of sorted event list; unlike buildAdjacency it moves path
	 * points.
	 */
	private void assignSegments(LayoutGraph layoutgraph) {
		List list = collectSegments(layoutgraph);
		list.addAll(createEndpoints(layoutgraph));
		Collections.sort(list);
		sweepIntervals(list);
	}

	/**
	 * Walks the events left to right. It keeps a group of segments whose x lies less than 5 from
	 * the x of the group's first member, and a profile of the largest x already occupied for each
	 * y range. A group is flushed before a node side or a far segment is added, so the profile
	 * only holds things at or left of the group being placed.
	 */
	private void sweepIntervals(List list) {
		List list1 = new ArrayList();
		// x of the current group's first segment; it changes only when a segment starts a new
		// group, not at node sides.
		double d = -Double.MAX_VALUE;
		// Left obstacle profile: it starts at -Double.MAX_VALUE everywhere, meaning no obstacle,
		// and rises as node sides and placed segments are inserted.
		PiecewiseLinear piecewiselinear = new PiecewiseLinear(
				-Double.MAX_VALUE);
		for (int i = 0; i < list.size(); i++) {
			Event event1 = (Event) list.get(i);
			byte byte0 = event1.getType();
			if (byte0 == 0) {
				// Example: with anchor 100, segments at 100, 103 and 104.9 join the group, while
				// one at 105 flushes it and starts a new one.
				if (Math.abs(event1.getPosition() - d) < 5D) {
					list1.add(event1);
					continue;
				}
				if (list1.size() > 0) {
					flushGroup(list1, piecewiselinear, i, list);
				}
				list1.add(event1);
				d = event1.getPosition();
			} else if (byte0 == 2) {
				if (list1.size() > 0) {
					flushGroup(list1, piecewiselinear, i, list);
				}
				// West side (left border, type 2): the node's y extent, widened by 2 at each end,
				// becomes an obstacle at the node's left x.
				NodeEndpoint nodeendpoint = (NodeEndpoint) event1;
				piecewiselinear.insertSegment(
						nodeendpoint.getBounds().getStart().getY() - 2.0D,
						nodeendpoint.getBounds().getEnd().getY() + 2.0D,
						event1.getPosition());
			} else if (byte0 == 1) {
				if (list1.size() > 0) {
					flushGroup(list1, piecewiselinear, i, list);
				}
				// East side (right border, type 1): the node's exact y extent becomes an obstacle
				// at its right x, so segments further right stay clear of it.
				NodeEndpoint nodeendpoint1 = (NodeEndpoint) event1;
				piecewiselinear.insertSegment(nodeendpoint1.getBounds()
						.getStart().getY(), nodeendpoint1.getBounds().getEnd()
						.getY(), event1.getPosition());
			}
		}
		// The last group has no following event, so it is flushed with index list.size(), and
		// buildCandidateRange then scans no events.
		flushGroup(list1, piecewiselinear, list.size(), list);
	}

	/**
	 * Same grouping as sweepIntervals, but only groups of at least two segments are examined, and
	 * node sides just end the current group instead of entering a profile.
	 */
	private void groupConflicting(List list, byte abyte0[]) {
		List list1 = new ArrayList();
		double d = -Double.MAX_VALUE;
		for (int i = 0; i < list.size(); i++) {
			Event event = (Event) list.get(i);
			byte byte0 = event.getType();
			if (byte0 == 0) {
				if (Math.abs(event.getPosition() - d) < 5D) {
					list1.add(event);
					continue;
				}
				if (list1.size() > 1) {
					collectConflicts(list1, abyte0);
				}
				list1.clear();
				list1.add(event);
				d = event.getPosition();
			} else if (byte0 == 2) {
				if (list1.size() > 1) {
					collectConflicts(list1, abyte0);
				}
				list1.clear();
			} else if (byte0 == 1) {
				if (list1.size() > 1) {
					collectConflicts(list1, abyte0);
				}
				list1.clear();
			}
		}
		if (list1.size() > 1) {
			collectConflicts(list1, abyte0);
		}
		list1.clear();
	}

	/**
	 * Turns the vote matrix into ranks. Each nonzero cell becomes a directed edge between order
	 * nodes, cycles are cut, and a queue-driven topological pass numbers the nodes while tying
	 * each node's key to the key of its mirror.
	 */
	private void computeOrder(byte abyte0[]) {
		Graph graph1 = new Graph();
		// Order node n stands for edge n travelled upward or level when n < E, and for edge n - E
		// travelled downward otherwise, matching the offset added in markPairOrder.
		Node anode[] = new Node[graph.edgeCount() * 2];
		for (int n = 0; n < graph.edgeCount() * 2; n++) {
			anode[n] = graph1.createNode();
		}

		for (int i = 1; i < graph.edgeCount() * 2; i++) {
			for (int j = 0; j < i; j++) {
				byte k = abyte0[(i * (i - 1)) / 2 + j];
				// A positive cell (i, j) gives edge i -> j, a negative one gives j -> i, and 0
				// gives no edge.
				if (k > 0) {
					graph1.createEdge(anode[i], anode[j]);
				} else if (k < 0) {
					graph1.createEdge(anode[j], anode[i]);
				}
			}
		}
		// Filled by GraphSorter.sort, then reused for provisional queue keys and for final ranks.
		int ai[] = new int[graph1.nodeCount()];
		int half = graph1.nodeCount() / 2;
		// break cycles together with the edge of the opposite direction
		boolean changed = true;
		// Each round removes the first edge whose source is numbered lower in ai than its target,
		// together with its mirrored counterpart, and then sorts again. Every round removes at
		// least one edge, so the loop ends.
		while (changed) {
			changed = false;
			GraphSorter.sort(graph1, ai);
			for (EdgeCursor edgecursor = graph1.edges(); edgecursor.valid(); edgecursor
					.next()) {
				Edge edge = edgecursor.current();
				int l = edge.source().index();
				int i1 = edge.target().index();
				if (ai[l] < ai[i1]) {
					// Mirror index: n + half below half, n - half otherwise; with 6 nodes, node 1
					// mirrors node 4.
					int j1 = l >= half ? l - half : l + half;
					int k1 = i1 >= half ? i1 - half : i1 + half;
					graph1.removeEdge(edge);
					// This assumes the mirrored edge exists. markPairOrder always writes both
					// directions with opposite signs, so the mirrored edge runs the other way.
					graph1.removeEdge(anode[k1].getEdgeTo(anode[j1]));
					changed = true;
					break;
				}
			}
		}
		// Nodes wait here until all their predecessors are ranked; the insert keys decide which
		// ready node is polled next.
		Queue priorityqueue = new NodeQueue(graph1);
		// Next fresh key. A node whose mirror already has a key gets the negated mirror key
		// instead, which ties the two directions of one edge together.
		int l1 = 1;
		int ai2[] = new int[graph1.nodeCount()];
		// ai is cleared so that 0 means no key yet.
		for (int i2 = 0; i2 < ai.length; i2++) {
			ai[i2] = 0;
		}

		for (int j2 = 0; j2 < anode.length; j2++) {
			Node node = anode[j2];
			if (node.inDegree() == 0) {
				int l2 = j2 < half ? j2 + half : j2 - half;
				if (ai[l2] != 0) {
					ai[j2] = -ai[l2];
					priorityqueue.insert(node, ai[j2]);
				} else {
					ai[j2] = l1;
					priorityqueue.insert(node, l1++);
				}
			} else {
				// Remaining in-degree, counted down as predecessors are polled.
				ai2[j2] = node.inDegree();
			}
		}

		int k2 = 1;
		while (!priorityqueue.isEmpty()) {
			Node node1 = priorityqueue.poll();
			// Final rank in poll order; it overwrites the provisional key.
			ai[node1.index()] = k2++;
			for (Edge edge1 = node1.firstOutEdge(); edge1 != null; edge1 = edge1
					.nextOutEdge()) {
				Node node2 = edge1.target();
				// Post-decrement: i3 is the count before this predecessor, so i3 == 1 means the
				// target has just become ready.
				int i3 = ai2[node2.index()]--;
				if (i3 == 1) {
					Node node3 = node2.index() < half ? anode[node2.index()
							+ half] : anode[node2.index() - half];
					if (ai[node3.index()] != 0) {
						priorityqueue.insert(node2, -ai[node3.index()]);
					} else {
						ai[node2.index()] = l1;
						priorityqueue.insert(node2, l1++);
					}
				}
			}
		}

		// Negated so that the first node polled gets the largest value, -1, and later nodes get
		// smaller ones.
		for (int j3 = 0; j3 < ai.length; j3++) {
			ai[j3] = -ai[j3];
		}

		leftPositions = new int[graph.edgeCount()];
		rightPositions = new int[graph.edgeCount()];
		// The first half of ai (upward or level order nodes) becomes leftPositions, and the second
		// half becomes rightPositions.
		System.arraycopy(ai, 0, leftPositions, 0, leftPositions.length);
		System.arraycopy(ai, leftPositions.length, rightPositions, 0,
				rightPositions.length);
	}

	/**
	 * Returns the provider stored under affectedEdgesKey; callers only use its test method, so a
	 * stored provider must answer it.
	 */
	private DataProvider getEdgeFilter(LayoutGraph layoutgraph) {
		DataProvider dataprovider = layoutgraph
				.getDataProvider(affectedEdgesKey);
		if (dataprovider == null) {
			// without a registered provider every edge is affected
			dataprovider = new AbstractPredicate() {

				public boolean test(Object obj) {
					if (obj instanceof Edge) {
						return true;
					}
					return false;
				}

			};
		}
		return dataprovider;
	}

	/**
	 * Places one x-group: i is the index, in the sorted event list list1, of the event that ended
	 * the group. Lone and locked segments keep their x and go into the obstacle profile. Unlocked
	 * ones are split into clusters that overlap in y, and each cluster of two or more is placed
	 * against the left profile and a right limit built from the events after index i. The group
	 * list is cleared on every return.
	 */
	private void flushGroup(List list, PiecewiseLinear piecewiselinear, int i,
			List list1) {
		if (list.size() < 2) {
			if (list.size() > 0) {
				// A lone segment has no neighbour in its group, so it only becomes an obstacle for
				// later groups.
				addInterval(piecewiselinear, (EdgeSegment) list.get(0));
			}
			list.clear();
			return;
		}
		List list2 = new ArrayList(list.size() * 2);
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			EdgeSegment d2 = (EdgeSegment) iterator.next();
			// Locked segments keep their x but still block later groups.
			if (d2.isLocked()) {
				addInterval(piecewiselinear, d2);
				continue;
			}
			double d3 = d2.getSegment().getStart().getY();
			double d4 = d2.getSegment().getEnd().getY();
			// Start events always carry the lower y and end events the higher y, whatever the
			// segment's direction.
			if (d3 <= d4) {
				list2.add(new SegmentEvent((byte) 3, d3, d2));
				list2.add(new SegmentEvent((byte) 4, d4, d2));
			} else {
				list2.add(new SegmentEvent((byte) 3, d4, d2));
				list2.add(new SegmentEvent((byte) 4, d3, d2));
			}
		}
		// At equal y, end events sort before start events, so segments that only touch end to end
		// fall into different clusters.
		Collections.sort(list2);
		int j = 0;
		// d is the largest end y seen so far and d1 the smallest start y of the open cluster;
		// together they set the y window of the right limit, widened by 10 on each side.
		double d = 0.0D;
		double d1 = 0.0D;
		List list3 = new ArrayList();
		Iterator iterator1 = list2.iterator();
		// overlapping segments form one group that is placed together
		while (iterator1.hasNext()) {
			SegmentEvent segmentevent = (SegmentEvent) iterator1.next();
			if (segmentevent.getType() == 3) {
				if (j == 0) {
					d1 = segmentevent.getPosition();
				} else {
					d1 = Math.min(segmentevent.getPosition(), d1);
				}
				list3.add(segmentevent.getSegment());
				j++;
				continue;
			}
			j--;
			d = Math.max(segmentevent.getPosition(), d);
			// A cluster is complete once as many ends as starts have been seen.
			if (j != 0) {
				continue;
			}
			if (list3.size() > 1) {
				placeSegments(list3, piecewiselinear, buildCandidateRange(
						i, list1, list3, d1 - 10D, d + 10D));
			}
			list3.clear();
		}
		list.clear();
	}

	/**
	 * Inserts the segment's y extent at its x into the obstacle profile; min and max make the
	 * segment's direction irrelevant.
	 */
	private void addInterval(PiecewiseLinear piecewiselinear, EdgeSegment d) {
		double d1 = d.getSegment().getStart().getY();
		double d2 = d.getSegment().getEnd().getY();
		piecewiselinear.insertSegment(Math.min(d1, d2), Math.max(d1, d2), d
				.getSegment().getStart().getX());

	}

	/**
	 * Splits a group of nearby segments into clusters of y-overlapping unlocked segments, the same
	 * way flushGroup does, and passes every cluster of two or more to applyPairwise for voting.
	 * Locked segments neither vote nor join clusters.
	 */
	private void collectConflicts(List list, byte abyte0[]) {
		List list1 = new ArrayList(list.size() * 2);
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			EdgeSegment d2 = (EdgeSegment) iterator.next();
			if (d2.isLocked()) {
				continue;
			}
			double d3 = d2.getSegment().getStart().getY();
			double d4 = d2.getSegment().getEnd().getY();
			if (d3 <= d4) {
				list1.add(new SegmentEvent((byte) 3, d3, d2));
				list1.add(new SegmentEvent((byte) 4, d4, d2));
			} else {
				list1.add(new SegmentEvent((byte) 3, d4, d2));
				list1.add(new SegmentEvent((byte) 4, d3, d2));
			}
		}
		Collections.sort(list1);
		int i = 0;
		double d = 0.0D;
		double d1 = 0.0D;
		List list2 = new ArrayList();
		Iterator iterator1 = list1.iterator();
		while (iterator1.hasNext()) {
			SegmentEvent segmentevent = (SegmentEvent) iterator1.next();
			if (segmentevent.getType() == 3) {
				if (i == 0) {
					d1 = segmentevent.getPosition();
				} else {
					d1 = Math.min(segmentevent.getPosition(), d1);
				}
				list2.add(segmentevent.getSegment());
				i++;
				continue;
			}
			i--;
			d = Math.max(segmentevent.getPosition(), d);
			if (i != 0) {
				continue;
			}
			if (list2.size() > 1) {
				applyPairwise(list2, abyte0);
			}
			list2.clear();
		}
	}

	/**
	 * Builds the right limit for a cluster. The limit starts at Double.MAX_VALUE and is lowered to
	 * the x of each node side whose y extent meets the window d to d1. The scan starts at event i
	 * and stops past a horizon, and the window widened by 20 is finally capped at the x of the
	 * last event looked at.
	 */
	private PiecewiseLinear buildCandidateRange(int i, List list, List list1,
			double d, double d1) {
		int j = list1.size();
		// Horizon from node borders: for each first segment, the source node's right border plus
		// 1; for each last segment, the target node's right border plus 1. It stays
		// -Double.MAX_VALUE if the cluster has neither.
		double d2 = -Double.MAX_VALUE;
		for (Iterator iterator = list1.iterator(); iterator.hasNext();) {
			EdgeSegment d3 = (EdgeSegment) iterator.next();
			Edge edge = d3.getEdge();
			if (d3.isFirst()) {
				NodeLayout nodelayout = ((LayoutGraph) edge.getGraph())
						.getNodeLayout(edge.source());
				d2 = Math.max(d2, (nodelayout.getX() + nodelayout.getWidth())
						+ 1.0D);
			}
			if (!d3.isLast()) {
				continue;
			}
			NodeLayout nodelayout1 = ((LayoutGraph) edge.getGraph())
					.getNodeLayout(edge.target());
			d2 = Math.max(d2, (nodelayout1.getX() + nodelayout1.getWidth())
					+ 1.0D);
		}

		PiecewiseLinear piecewiselinear = new PiecewiseLinear(
				Double.MAX_VALUE);
		// Fallback horizon: the x of the last event before index i, which is the group's rightmost
		// member, plus one segment distance per segment plus one more. Example: x 100, three
		// segments and distance 10 give 140.
		double d3 = ((Event) list.get(i - 1)).getPosition()
				+ getSegmentDistance() * (j + 1);
		double d4 = d3;
		for (int k = i; k < list.size(); k++) {
			Event event = (Event) list.get(k);
			d4 = event.getPosition();
			// The node border horizon, when present, replaces the fallback one.
			if (d2 > -Double.MAX_VALUE ? d4 > d2 : d4 > d3) {
				break;
			}
			byte byte0 = event.getType();
			// West sides (left borders) limit the cluster over their exact y extent, clipped to
			// the window.
			if (byte0 == 2) {
				NodeEndpoint nodeendpoint = (NodeEndpoint) event;
				double d5 = nodeendpoint.getBounds().getStart().getY();
				double d6 = nodeendpoint.getBounds().getEnd().getY();
				if (d6 > d && d5 < d1) {
					piecewiselinear.minWith(Math.max(d, d5), Math
							.min(d6, d1), event.getPosition());
				}
			} else if (byte0 == 1) {
				// East sides limit it over their y extent widened by 2 at each end.
				NodeEndpoint nodeendpoint1 = (NodeEndpoint) event;
				double d7 = nodeendpoint1.getBounds().getStart().getY() - 2D;
				double d8 = nodeendpoint1.getBounds().getEnd().getY() + 2D;
				if (d8 > d && d7 < d1) {
					piecewiselinear.minWith(Math.max(d7, d), Math.min(d8,
							d1), event.getPosition());
				}
			}
		}
		// d4 is the x of the last event looked at, or the fallback horizon when no event was
		// scanned, so nothing in the widened window may be placed beyond it.
		piecewiselinear.minWith(d - 20D, d1 + 20D, d4);
		return piecewiselinear;
	}

	/**
	 * Solves new x values for one cluster against the left profile piecewiselinear and the right
	 * limit piecewiselinear1. On failure it first lowers the spacing and then, in bounded mode,
	 * restarts on a finer grid. If the overrun still exceeds 0.001, it returns without changing
	 * any path.
	 */
	private void placeSegments(List list, PiecewiseLinear piecewiselinear,
			PiecewiseLinear piecewiselinear1) {
		PositionSolver positionsolver = new PositionSolver();
		// A NaN base makes getPositionOf report NaN for spans the solver skipped, and those are
		// left alone below.
		positionsolver.setBaseCoordinate(Double.NaN);
		positionsolver.setComparator(edgeOrder);
		if (boundedLayout) {
			positionsolver.setScale(maxShift);
			positionsolver.setOffset(horizontalPass ? lowerBound : upperBound);
		}
		// Grid step for the next restart, halved after each failed round: with maxShift 10, the
		// grids tried are 10, 5, 2.5 and 1.25, because 0.625 is below 1.
		double d = maxShift;
		// Attempts counted across restarts, never reset; adaptive retries stop once 21 attempts
		// have run.
		int i = 0;
		int restartCount = 0;
		restart: while (true) {
			// Each restart begins again from the full segment distance.
			double d1 = getSegmentDistance();
			while (true) {
				positionsolver.clear();
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					EdgeSegment d2 = (EdgeSegment) iterator.next();
					Segment g = d2.getSegment();
					// Width 0 with the current spacing; the span is locked when needsSeparation
					// holds, which makes compactPair place it between a left pass and a right
					// pass.
					positionsolver.addSegment(d2, 0.0D, d1, g.getStart().getY(),
							d2.prefersPrevious(), g.getEnd().getY(),
							d2.prefersNext(), d2.needsSeparation());
				}
				positionsolver.setLowerProfile(piecewiselinear1);
				positionsolver.setUpperProfile(piecewiselinear);
				// Afterwards, getMaxShiftValue tells how far the placed spans, including their
				// spacing, reach past the opposite profile; 0 means they fit.
				positionsolver.compactPair();
				// The spacing shrinks by the overrun shared over n + 1 gaps: an overrun of 12 with
				// 3 segments lowers 10 to 7.
				d1 -= positionsolver.getMaxShiftValue() / (list.size() + 1);
				i++;
				// shrink the distance while the segments still do not fit
				if (adaptiveStep && positionsolver.getMaxShiftValue() > 0.001D
						&& d1 > 0.1D && i <= 20) {
					continue;
				}
				// The halved step only matters if the restart below re-runs the solver.
				d /= 2D;
				positionsolver.setScale(d);
				if (boundedLayout && restartAllowed
						&& positionsolver.getMaxShiftValue() > 0.0D && d >= 1.0D
						&& restartCount <= 20) {
					continue restart;
				}
				// Still no fit: the paths keep their old points.
				if (positionsolver.getMaxShiftValue() > 0.001D) {
					return;
				}
				for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
					EdgeSegment d3 = (EdgeSegment) iterator1.next();
					double d4 = positionsolver.getPositionOf(d3);
					Edge edge = d3.getEdge();
					if (d3.isLocked() || Double.isNaN(d4)) {
						continue;
					}
					LinkedItemList linkeditemlist = ((LayoutGraph) edge.getGraph())
							.getPathPoints(edge);
					ListCell listcell = linkeditemlist.nodeAt(d3.getSegmentIndex());
					Point point = (Point) listcell.value();
					ListCell listcell1 = linkeditemlist.nodeAt(d3
							.getSegmentIndex() + 1);
					Point point1 = (Point) listcell1.value();
					// Only x changes; the neighbouring segments share these two path points, so
					// they stretch or shrink with the move.
					Point point2 = new Point(d4, point.y);
					Point point3 = new Point(d4, point1.y);
					double d5 = Math.min(point2.y, point3.y);
					double d6 = Math.max(point2.y, point3.y);
					// Segments longer than 4 are recorded 1 shorter at each end, so the profile
					// holds a slightly smaller extent than the segment covers.
					if (d5 + 2D < d6 - 2D) {
						d5 += 1.0D;
						d6 -= 1.0D;
					}
					// The placed segment now counts as an obstacle for the groups to the right.
					piecewiselinear.maxWith(d5, d6, d4);
					listcell.setValue(point2);
					listcell1.setValue(point3);
					graph.setPath(edge, linkeditemlist);
				}

				positionsolver.clear();
				return;
			}
		}
	}

	/**
	 * Votes on the left-to-right order of each pair of segments in a cluster that belong to
	 * different edges. Each segment becomes a span with spacing 10, whose type comes from its
	 * prefersPrevious and prefersNext flags, and a SegmentComparator without a delegate decides
	 * each pair's order.
	 */
	private void applyPairwise(List list, byte abyte0[]) {
		PositionSolver positionsolver = new PositionSolver();
		PositionSolver.Span aspan[] = new PositionSolver.Span[list.size()];
		int i = 0;
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			EdgeSegment d = (EdgeSegment) iterator.next();
			Segment g = d.getSegment();
			aspan[i] = positionsolver.addSegment(d, 0.0D, 10D, g.getStart()
					.getY(), d.prefersPrevious(), g.getEnd().getY(), d
					.prefersNext());
			i++;
		}
		Comparator comparator = new PositionSolver.SegmentComparator(null);
		// Offset that moves an edge's owner index to its downward order node.
		int j = graph.edgeCount();
		// record the order of each pair for both directions of travel
		for (int k = 0; k < aspan.length; k++) {
			PositionSolver.Span span = aspan[k];
			for (int l = k + 1; l < aspan.length; l++) {
				PositionSolver.Span span1 = aspan[l];
				int i1 = ((EdgeSegment) span.getKey()).edge.getOwnerIndex();
				int j1 = ((EdgeSegment) span1.getKey()).edge.getOwnerIndex();
				if (i1 != j1) {
					int k1 = comparator.compare(span, span1);
					Segment g1 = ((EdgeSegment) span.getKey()).getSegment();
					// True for upward or level segments, which use the order node without the
					// offset.
					boolean flag1 = g1.getStart().getY() >= g1.getEnd().getY();
					Segment g2 = ((EdgeSegment) span1.getKey())
							.getSegment();
					boolean flag2 = g2.getStart().getY() >= g2.getEnd().getY();
					// Between two FIXED spans, the comparator's order is reversed before voting.
					if (span.type == PositionSolver.Span.TYPE_FIXED
							&& span1.type == PositionSolver.Span.TYPE_FIXED) {
						k1 = -k1;
					}
					markPairOrder(i1, j1, flag1, flag2, j, k1, abyte0);
					markPairOrder(i1, j1, !flag1, !flag2, j, -k1, abyte0);
				}
			}
		}
	}

	/**
	 * Adds one vote for the pair (i, j): l > 0 raises the cell, l < 0 lowers it, and 0 leaves it.
	 * Indexes are first moved to the downward order nodes where the flag is false, then swapped so
	 * that i > j, with l negated so the sign keeps its meaning for the cell. Example with k = 3: i
	 * = 0 upward and j = 2 downward give (0, 5), swapped to (5, 0), which is cell 10.
	 */
	private void markPairOrder(int i, int j, boolean flag, boolean flag1,
			int k, int l, byte abyte0[]) {
		if (!flag) {
			i += k;
		}
		if (!flag1) {
			j += k;
		}
		if (i < j) {
			int i1 = j;
			j = i;
			i = i1;
			l = -l;
		}
		if (l != 0) {
			int j1 = (i * (i - 1)) / 2 + j;
			byte byte0 = abyte0[j1];
			if (l > 0) {
				// The count saturates at 127 and -128 instead of wrapping around.
				if (byte0 >= 127) {
					return;
				}
				abyte0[j1] = (byte) (byte0 + 1);
				return;
			}
			if (byte0 > -128) {
				abyte0[j1] = (byte) (byte0 - 1);
			}
		}
	}

	/**
	 * Two events per node: its right border (east, type 1) and its left border (west, type 2),
	 * each spanning the node's full height.
	 */
	private List createEndpoints(LayoutGraph layoutgraph) {
		List list = new ArrayList(layoutgraph.nodeCount() * 2);
		NodeCursor nodecursor = layoutgraph.nodeCursor();
		while (nodecursor.valid()) {
			Node node = nodecursor.current();
			list.add(new NodeEndpoint(node, NodeEndpoint.SIDE_EAST));
			list.add(new NodeEndpoint(node, NodeEndpoint.SIDE_WEST));
			nodecursor.next();
		}
		return list;
	}

	/**
	 * Collects every vertical segment (x change below 0.001) of every edge once, by walking each
	 * node's out edges. Segment indexes count all segments of the path, so they stay valid as
	 * positions in the path point list. A segment is locked when its edge is not affected, when
	 * keepEnds holds and it is an end segment, or when it is an end segment whose port is strongly
	 * constrained or sits exactly on an active port candidate.
	 */
	private List collectSegments(LayoutGraph layoutgraph) {
		DataProvider dataprovider = getEdgeFilter(layoutgraph);
		List list = new ArrayList();
		DataProvider dataprovider1 = layoutgraph
				.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		DataProvider dataprovider2 = layoutgraph
				.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		DataProvider dataprovider3 = layoutgraph
				.getDataProvider(PortConstraints.SOURCE_PORTS_KEY);
		DataProvider dataprovider4 = layoutgraph
				.getDataProvider(PortConstraints.TARGET_PORTS_KEY);
		NodeCursor nodecursor = layoutgraph.nodeCursor();
		while (nodecursor.valid()) {
			EdgeCursor edgecursor = nodecursor.current().outEdges();
			while (edgecursor.valid()) {
				Edge edge = edgecursor.current();
				int i = 0;
				// Index of the last segment: a path with n points has n - 1 segments.
				int j = layoutgraph.getPath(edge).pointCount() - 2;
				TriangulatorNode segmentcursor = layoutgraph.getPath(edge)
						.segments();
				while (segmentcursor.valid()) {
					Segment g = segmentcursor.current();
					boolean flag1 = false;
					if (!dataprovider.test(edge)) {
						flag1 = true;
					} else if (keepEnds
							&& (i == 0 || i + 1 == segmentcursor.size())) {
						flag1 = true;
					} else if (i == 0) {
						flag1 = isMarked(edge, dataprovider1)
								|| isConstrained(layoutgraph, edge,
										dataprovider3, true);
						// A one-segment edge is both first and last, so its target port is checked
						// as well.
						if (!flag1 && i == j) {
							flag1 = isMarked(edge, dataprovider2)
									|| isConstrained(layoutgraph, edge,
											dataprovider4, false);
						}
					} else if (i == j) {
						flag1 = isMarked(edge, dataprovider2)
								|| isConstrained(layoutgraph, edge,
										dataprovider4, false);
					}
					if (Math.abs(g.getEnd().getX() - g.getStart().getX()) < 0.001D) {
						list.add(new EdgeSegment((byte) 0, g, edge, flag1, i,
								i == 0, i == j));
					}
					segmentcursor.next();
					i++;
				}
				edgecursor.next();
			}
			nodecursor.next();
		}
		return list;
	}

	/**
	 * Tells whether an active port candidate lies exactly at the source or
	 * target point of the edge.
	 */
	private boolean isConstrained(LayoutGraph layoutgraph, Edge edge,
			DataProvider dataprovider, boolean flag) {
		// Without a provider, or with no candidates for the edge, the answer is false.
		if (dataprovider != null) {
			Collection collection = (Collection) dataprovider.get(edge);
			if (collection == null) {
				return false;
			}
			for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
				PortConstraints d = (PortConstraints) iterator.next();
				if (d.isActive()) {
					NodeLayout nodelayout;
					Point point;
					if (flag) {
						nodelayout = layoutgraph.getNodeLayout(edge.source());
						point = layoutgraph.getPath(edge).getFirstPoint();
					} else {
						nodelayout = layoutgraph.getNodeLayout(edge.target());
						point = layoutgraph.getPath(edge).getLastPoint();
					}
					// Candidate point: the node centre plus the candidate's offset for
					// currentSide; it must match the path end within 0.001 on both axes.
					double d1 = (nodelayout.getX() + 0.5D
							* nodelayout.getWidth())
							+ d.getOffsetX(currentSide);
					double d2 = (nodelayout.getY() + 0.5D
							* nodelayout.getHeight())
							+ d.getOffsetY(currentSide);
					double d3 = point.getX();
					double d4 = point.getY();
					if (Math.abs(d1 - d3) < 0.001D
							&& Math.abs(d2 - d4) < 0.001D) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only for a non-null constraint that is strong.
	 */
	private boolean isMarked(Edge edge, DataProvider dataprovider) {
		if (dataprovider != null) {
			PortConstraint portconstraint = (PortConstraint) dataprovider
					.get(edge);
			if (portconstraint != null && portconstraint.isStrong()) {
				return true;
			}
		}
		return false;
	}

	public void setAffectedEdgesKey(Object obj) {
		affectedEdgesKey = obj;
	}

	public Object getAffectedEdgesKey() {
		return affectedEdgesKey;
	}

	public boolean isAdaptiveStep() {
		return adaptiveStep;
	}

	public void setAdaptiveStep(boolean flag) {
		adaptiveStep = flag;
	}

	public boolean isRestartAllowed() {
		return restartAllowed;
	}

	public void setRestartAllowed(boolean flag) {
		restartAllowed = flag;
	}

	public boolean isBoundedLayout() {
		return boundedLayout;
	}

	public void setBoundedLayout(boolean flag) {
		boundedLayout = flag;
	}

	public double getMaxShift() {
		return maxShift;
	}

	/**
	 * Also the first grid step and the starting value for the halving restarts in placeSegments.
	 */
	public void setMaxShift(double d) {
		maxShift = d;
	}

	/**
	 * Grid offsets used in bounded mode: d in the first placement sweep, d1 in the second.
	 */
	public void setBounds(double d, double d1) {
		lowerBound = d;
		upperBound = d1;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}

	public boolean isKeepEnds() {
		return keepEnds;
	}

	public void setKeepEnds(boolean flag) {
		keepEnds = flag;
	}

	public double getSegmentDistance() {
		return segmentDistance;
	}

	public void setSegmentDistance(double d) {
		segmentDistance = d;
	}

	/**
	 * Sweep item with a type and a position. The position is an x for segments and node sides and
	 * a y for SegmentEvent. On equal positions, east sides come first, then segments, then west
	 * sides.
	 */
	private static abstract class Event implements Comparable {

		private byte type;
		private double position;
		/**
		 * Types 0 to 2 order the x sweep; 3 and 4 mark the ends of y extents in SegmentEvent.
		 */
		static final byte TYPE_SEGMENT = 0;
		static final byte TYPE_EAST_SIDE = 1;
		static final byte TYPE_WEST_SIDE = 2;
		static final byte TYPE_START = 3;
		static final byte TYPE_END = 4;

		protected Event(byte byte0, double d) {
			type = byte0;
			position = d;
		}

		public void setPosition(double d) {
			position = d;
		}

		public void setType(byte byte0) {
			type = byte0;
		}

		/**
		 * Type pairs not listed compare as equal; SegmentEvent overrides this method for types 3
		 * and 4.
		 */
		public int compareTo(Object obj) {
			Event event = (Event) obj;
			double d = position - event.getPosition();
			if (d > 0.0D) {
				return 1;
			}
			if (d < 0.0D) {
				return -1;
			}
			switch (getType()) {
			case 0:
				switch (event.getType()) {
				case 0:
					return 0;

				case 1:
					return 1;

				case 2:
					return -1;
				}
				break;

			case 1:
				switch (event.getType()) {
				case 0:
					return -1;

				case 1:
					return 0;

				case 2:
					return -1;
				}
				break;

			case 2:
				switch (event.getType()) {
				case 0:
					return 1;

				case 1:
					return 1;

				case 2:
					return 0;
				}
				break;
			}
			return 0;
		}

		public double getPosition() {
			return position;
		}

		public byte getType() {
			return type;
		}
	}

	/**
	 * Start (type 3) or end (type 4) of an edge segment's y extent, used to find clusters of
	 * segments that overlap in y.
	 */
	private static class SegmentEvent extends Event {

		private final EdgeSegment segment;

		SegmentEvent(byte byte0, double d, EdgeSegment d1) {
			super(byte0, d);
			segment = d1;
		}

		EdgeSegment getSegment() {
			return segment;
		}

		/**
		 * At equal y an end comes before a start, so extents that only touch do not overlap.
		 */
		public int compareTo(Object obj) {
			Event event = (Event) obj;
			double d = getPosition() - event.getPosition();
			if (d > 0.0D) {
				return 1;
			}
			if (d < 0.0D) {
				return -1;
			}
			switch (getType()) {
			case 3:
				switch (event.getType()) {
				case 3:
					return 0;

				case 4:
					return 1;
				}
				break;

			case 4:
				switch (event.getType()) {
				case 3:
					return -1;

				case 4:
					return 0;
				}
				break;
			}
			return 0;
		}

		public String toString() {
			return (new StringBuffer()).append("x = ").append(getPosition())
					.append(", type = ").append(
							getType() != 3 ? "End" : "Start")
					.toString();
		}
	}

	/**
	 * Vertical piece of an edge path, positioned at its x, with the index of the path point where
	 * it starts and flags for being the edge's first or last segment.
	 */
	private static class EdgeSegment extends Event {

		private Segment segment;
		private Edge edge;
		private boolean locked;
		private int segmentIndex;
		private final boolean first;
		private final boolean last;

		public EdgeSegment(byte byte0, Segment segment1, Edge edge1,
				boolean flag,
				int i, boolean flag1, boolean flag2) {
			// The segment is vertical, so its start x is its x.
			super(byte0, segment1.getStart().getX());
			segment = segment1;
			edge = edge1;
			locked = flag;
			segmentIndex = i;
			first = flag1;
			last = flag2;
		}

		public Segment getSegment() {
			return segment;
		}

		private boolean hasPrevious() {
			return getSegmentIndex() > 0;
		}

		/**
		 * True when the point before the segment lies at or left of its start; without a previous
		 * point it copies prefersNext, or is true for a one-segment path. Each of the two methods
		 * calls the other only when it has no neighbour of its own, and that call then takes its
		 * neighbour branch, so the recursion stops.
		 */
		public boolean prefersPrevious() {
			LinkedItemList linkeditemlist = ((LayoutGraph) getEdge().getGraph()).getPathPoints(edge);
			if (hasPrevious()) {
				Point point = (Point) linkeditemlist.nodeAt(
						getSegmentIndex() - 1).value();
				Point point1 = (Point) linkeditemlist.nodeAt(
						getSegmentIndex()).value();
				return point.getX() <= point1.getX() ? true : false;
			} else {
				return !hasNext() ? true : prefersNext();
			}
		}

		private boolean hasNext() {
			LinkedItemList linkeditemlist = ((LayoutGraph) getEdge()
					.getGraph()).getPathPoints(edge);
			// A point follows the segment's end when the index is below size - 2, where size
			// counts path points.
			return getSegmentIndex() < linkeditemlist.size() - 2;
		}

		/**
		 * True when the point after the segment's end lies strictly left of that end.
		 */
		public boolean prefersNext() {
			LinkedItemList linkeditemlist = ((LayoutGraph) getEdge()
					.getGraph()).getPathPoints(edge);
			if (hasNext()) {
				Point point = (Point) linkeditemlist.nodeAt(
						getSegmentIndex() + 1).value();
				Point point1 = (Point) linkeditemlist.nodeAt(
						getSegmentIndex() + 2).value();
				return point.getX() <= point1.getX() ? false : true;
			} else {
				return !hasPrevious() ? true : prefersPrevious();
			}
		}

		/**
		 * Inner segments need separation only when their two neighbours lie on different sides,
		 * one flag true and one false; end segments always do. placeSegments passes the result as
		 * the span's locked flag.
		 */
		public boolean needsSeparation() {
			if (hasPrevious() && hasNext()) {
				if (hasPrevious() && hasNext()
						&& prefersPrevious() != prefersNext()) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}

		public Edge getEdge() {
			return edge;
		}

		public boolean isLocked() {
			return locked;
		}

		public int getSegmentIndex() {
			return segmentIndex;
		}

		public String toString() {
			return (new StringBuffer())
					.append("Edge: ")
					.append(edge.source())
					.append(" -> ")
					.append(edge.target())
					.append(", ")
					.append(isLocked() ? "locked" : "unlocked")
					.append(" segment ")
					.append(getSegmentIndex())
					.append(", ")
					.append(segment.toString())
					.toString();
		}

		public boolean isFirst() {
			return first;
		}

		public boolean isLast() {
			return last;
		}
	}

	/**
	 * One vertical border of a node as a sweep event: east is the right border at x + width with
	 * type 1, west is the left border at x with type 2, and bounds runs from the node's top to its
	 * bottom.
	 */
	private static class NodeEndpoint extends Event {

		static final byte SIDE_EAST = 0;
		static final byte SIDE_WEST = 1;
		private Node node;
		private Segment bounds;

		NodeEndpoint(Node node1, byte byte0) {
			// Type and position are set below once the side is known; any other side value leaves
			// bounds null and the position at 0.
			super((byte) 1, 0.0D);
			node = node1;
			NodeLayout nodelayout = ((LayoutGraph) node1.getGraph())
					.getNodeLayout(node1);
			Point point = new Point(nodelayout.getX(), nodelayout.getY());
			Point point1 = new Point(nodelayout.getX() + nodelayout.getWidth(),
					nodelayout.getY());
			Point point2 = new Point(nodelayout.getX(), nodelayout.getY()
					+ nodelayout.getHeight());
			Point point3 = new Point(nodelayout.getX() + nodelayout.getWidth(),
					nodelayout.getY() + nodelayout.getHeight());
			if (byte0 == SIDE_EAST) {
				setType((byte) 1);
				bounds = new Segment(point1, point3);
				setPosition(bounds.getStart().getX());
				return;
			}
			if (byte0 == SIDE_WEST) {
				setType((byte) 2);
				bounds = new Segment(point, point2);
				setPosition(bounds.getStart().getX());
			}
		}

		public Node getNode() {
			return node;
		}

		public Segment getBounds() {
			return bounds;
		}

		public String toString() {
			return (new StringBuffer()).append("Node: ").append(getNode()
					.index()).append(", Side: ").append(
					getType() != 1 ? "WEST" : "EAST").toString();
		}
	}

	/**
	 * Assigns a level, here an x, to spans given by a y range, against two step profiles. The end
	 * profile holds levels rising from the left obstacles; the start profile holds negated right
	 * limits, so FIXED spans can be placed mirrored by the same routine. accumulated tracks how
	 * far placed spans overrun the opposite profile and is read through getMaxShiftValue. Callers
	 * add spans and then call compactPair or compactLayout, which run prepareSegments first; clear
	 * empties the span registries for the next run.
	 */
	static class PositionSolver {


		/**
		 * One span: a fixed y range with start <= end, its chosen level (NaN until placed), a
		 * lower bound shift and an allowed upper bound maxShift, half its width, the spacing it
		 * wants from neighbours, and a type derived from the flags of its two ends.
		 */
		static class Span {

			private final Object key;
			private final double start;
			private final double end;
			private double position;

			static Span create(Object obj, double d, double d1,
					double d2, boolean flag,
					double d3, boolean flag1, double d4,
					double d5) {
				// Reversed ranges are swapped, and each flag follows its endpoint. Type: both end
				// flags set gives FREE, only the start flag LEFT_FIXED, only the end flag
				// RIGHT_FIXED, neither FIXED.
				if (d2 > d3) {
					return new Span(obj, d, d1, d3, d2,
							flag1 ? (flag ? Span.TYPE_FREE
									: Span.TYPE_LEFT_FIXED) : (flag ? Span.TYPE_RIGHT_FIXED
									: Span.TYPE_FIXED),
							d4, d5);
				}
				return new Span(obj, d, d1, d2, d3, flag ? (flag1 ? Span.TYPE_FREE
						: Span.TYPE_LEFT_FIXED) : (flag1 ? Span.TYPE_RIGHT_FIXED
						: Span.TYPE_FIXED), d4,
						d5);
			}

			static Span create(Object obj, double d, double d1,
					double d2, boolean flag,
					double d3, boolean flag1) {
				// No bounds: shift is -Double.MAX_VALUE and maxShift is Double.MAX_VALUE.
				return create(obj, d, d1, d2, flag, d3, flag1, -Double.MAX_VALUE, Double.MAX_VALUE);
			}

			public void setLocked(boolean flag) {
				setLockedFlag(flag);
			}

			public boolean isLocked() {
				return locked;
			}

			public Object getKey() {
				return key;
			}

			public double getPosition() {
				return position;
			}

			public void setPosition(double d) {
				position = d;
			}

			public double getShift() {
				return shift;
			}

			public void setShift(double d) {
				shift = d;
			}

			public double getMaxShift() {
				return maxShift;
			}

			public void setMaxShift(double d) {
				maxShift = d;
			}

			public byte getType() {
				return type;
			}

			private Span(Object obj, double d, double d1, double d2,
					double d3, byte byte0,
					double d4, double d5) {
				setShift(d4);
				setMaxShift(d5);
				halfWidth = d * 0.5D;
				spacing = d1;
				key = obj;
				setPosition(Double.NaN);
				type = byte0;
				start = d2;
				end = d3;
				// FREE and FIXED spans start unlocked and the one-sided types start locked; the
				// eight-argument addSegment overrides this.
				switch (byte0) {
				case 0:
				case 3:
					setLockedFlag(false);
					break;

				case 1:
				case 2:
					setLockedFlag(true);
					break;
				default:
					setLockedFlag(true);
					break;
				}
			}

			public void setLockedFlag(boolean flag) {
				locked = flag;
			}

			static final byte TYPE_FREE = 0;
			static final byte TYPE_RIGHT_FIXED = 1;
			static final byte TYPE_LEFT_FIXED = 2;
			static final byte TYPE_FIXED = 3;
			final double halfWidth;
			private final double spacing;
			private double shift;
			private double maxShift;
			private final byte type;
			private boolean locked;
		}

		/**
		 * Orders spans for placement, first by type (FREE, then RIGHT_FIXED, then LEFT_FIXED, then
		 * FIXED), then by a rule per type. Identical y ranges go to the delegate and compare as
		 * equal when there is none.
		 */
		static class SegmentComparator implements Comparator {


			private Comparator delegate;

			public int compare(Object obj, Object obj1) {
				Span segment = (Span) obj;
				Span segment1 = (Span) obj1;
				byte byte0 = segment.getType();
				byte byte1 = segment1.getType();
				if (byte0 != byte1) {
					return byte0 - byte1;
				}
				switch (byte0) {
				// FREE: a range inside the other comes first; otherwise the smaller start comes
				// first.
				case 0:
					if (segment.start == segment1.start
							&& segment.end == segment1.end) {
						if (delegate != null) {
							return delegate.compare(segment.getKey(),
									segment1.getKey());
						} else {
							return 0;
						}
					}
					if (segment.start >= segment1.start
							&& segment.end <= segment1.end) {
						return -1;
					}
					if (segment1.start >= segment.start
							&& segment1.end <= segment.end) {
						return 1;
					}
					if (segment.start < segment1.start) {
						return -1;
					}
					if (segment1.start < segment.start) {
						return 1;
					} else {
						return 0;
					}
				// RIGHT_FIXED: a strictly inner range comes after the outer one; with a shared
				// start the shorter one comes first, with a shared end the smaller start comes
				// first, and otherwise the smaller start comes first.
				case 1:
					if (segment.start == segment1.start
							&& segment.end == segment1.end) {
						if (delegate != null) {
							return delegate.compare(segment.getKey(),
									segment1.getKey());
						} else {
							return 0;
						}
					}
					if (segment.start > segment1.start
							&& segment.end < segment1.end) {
						return 1;
					}
					if (segment1.start > segment.start
							&& segment1.end < segment.end) {
						return -1;
					}
					if (segment1.start == segment.start) {
						return segment.end < segment1.end ? -1 : 1;
					}
					if (segment1.end == segment.end) {
						return segment.start < segment1.start ? -1 : 1;
					}
					if (segment.start < segment1.start) {
						return -1;
					}
					if (segment1.start < segment.start) {
						return 1;
					}
					return 0;
				// LEFT_FIXED mirrors this: an inner range comes first, with a shared start the
				// longer one comes first, with a shared end the larger start comes first, and
				// otherwise the larger start comes first.
				case 2:
					if (segment.start == segment1.start
							&& segment.end == segment1.end) {
						if (delegate != null) {
							return delegate.compare(segment.getKey(),
									segment1.getKey());
						}
						return 0;
					}
					if (segment.start > segment1.start
							&& segment.end < segment1.end) {
						return -1;
					}
					if (segment1.start > segment.start
							&& segment1.end < segment.end) {
						return 1;
					}
					if (segment1.start == segment.start) {
						return segment.end < segment1.end ? 1 : -1;
					}
					if (segment1.end == segment.end) {
						return segment.start < segment1.start ? 1 : -1;
					}
					if (segment.start < segment1.start) {
						return 1;
					}
					if (segment1.start < segment.start) {
						return -1;
					}
					return 0;
				// FIXED: like FREE, but the delegate is asked with its arguments swapped.
				case 3:
					if (segment.start == segment1.start
							&& segment.end == segment1.end) {
						if (delegate != null) {
							return delegate.compare(segment1.getKey(), segment
									.getKey());
						} else {
							return 0;
						}
					}
					if (segment.start >= segment1.start
							&& segment.end <= segment1.end) {
						return -1;
					}
					if (segment1.start >= segment.start
							&& segment1.end <= segment.end) {
						return 1;
					}
					if (segment.start < segment1.start) {
						return -1;
					}
					if (segment1.start < segment.start) {
						return 1;
					} else {
						return 0;
					}
				}
				return 0;
			}

			public SegmentComparator(Comparator comparator) {
				delegate = comparator;
			}
		}

		private static final boolean ENABLE_CHECKS = false;
		private Comparator sortComparator;
		/**
		 * FIXED spans, sorted; they are placed mirrored in the start profile.
		 */
		private Span sortedStarts[];
		/**
		 * All other spans, sorted; they are placed in the end profile.
		 */
		private Span sortedEnds[];
		/**
		 * Step profile of Interval entries holding negated right limits, built from lowerProfile.
		 */
		private LinkedItemList startProfile;
		/**
		 * Step profile of levels from the left obstacles, built from upperProfile.
		 */
		private LinkedItemList endProfile;




		/**
		 * Span per key, including merged path spans keyed by their path list.
		 */
		private Map segmentsByKey;
		private List startSegments;
		private List endSegments;
		/**
		 * Highest level placed since clear, -1 right after clear; read by hasPositiveEnd.
		 */
		private double maxEnd;
		/**
		 * Level used for end profile entries where upperProfile has no obstacle.
		 */
		private double minLimit;
		private double minEnd;
		private double baseCoordinate;
		private double sweepSpacing;
		private boolean skipClose;
		private double tolerance;
		private double minSeparation;
		/**
		 * Largest overrun seen so far; 0 after clear.
		 */
		private double accumulated;
		private double currentMax;
		private double minPosition;
		private double maxPosition;
		private Comparator comparator;
		/**
		 * Grid step; 0 or less turns snapping off.
		 */
		private double scale;
		private double offset;
		private double defaultSpacing;
		/**
		 * For each path object, the list of its spans, which buildPaths merges into one span.
		 */
		private Map pathByNode;
		private List paths;
		/**
		 * For each span key, the path list it belongs to, so that getSpan can find the merged
		 * span.
		 */
		private Map pathOfKey;
		private Set keys;
		private PiecewiseLinear lowerProfile;
		private PiecewiseLinear upperProfile;

		public double getScale() {
			return scale;
		}

		public void setScale(double d) {
			scale = d;
		}

		public double getOffset() {
			return offset;
		}

		public void setOffset(double d) {
			offset = d;
		}

		/**
		 * Defaults: no lower limit, spacing 10, skipClose on with a minimum span length of 0.5,
		 * and a tolerance of 1 for the closed-flag checks in placeSegment.
		 */
		public PositionSolver() {
			minLimit = -Double.MAX_VALUE;
			minEnd = Double.MAX_VALUE;
			defaultSpacing = 10D;
			pathByNode = new HashMap();
			paths = new ArrayList();
			pathOfKey = new HashMap();
			keys = new HashSet();
			sweepSpacing = 10D;
			skipClose = true;
			tolerance = 1.0D;
			minSeparation = 0.5D;
			segmentsByKey = new HashMap(11);
			startSegments = new ArrayList(62);
			endSegments = new ArrayList(62);
		}

		public Comparator getComparator() {
			return comparator;
		}

		public void setComparator(Comparator comparator1) {
			comparator = comparator1;
		}

		void setMinLimit(double d) {
			minLimit = d;
		}

		/**
		 * Empties all spans and paths and resets accumulated, currentMax and maxEnd; the limit
		 * profiles and settings stay.
		 */
		public void clear() {
			accumulated = 0.0D;
			keys.clear();
			pathOfKey.clear();
			paths.clear();
			pathByNode.clear();
			segmentsByKey.clear();
			startSegments.clear();
			endSegments.clear();
			currentMax = 0.0D;
			maxEnd = -1D;
		}

		public void setBaseCoordinate(double d) {
			baseCoordinate = d;
		}

		public double getBaseCoordinate() {
			return baseCoordinate;
		}

		public void setCurrentMax(double d) {
			currentMax = d;
		}

		public double getCurrentMax() {
			return currentMax;
		}

		public void setLowerProfile(PiecewiseLinear piecewiselinear) {
			lowerProfile = piecewiselinear;
		}

		public void setUpperProfile(PiecewiseLinear piecewiselinear) {
			upperProfile = piecewiselinear;
		}

		public PiecewiseLinear getLowerProfile() {
			return lowerProfile;
		}

		public PiecewiseLinear getUpperProfile() {
			return upperProfile;
		}

		/**
		 * Shorthand with width 0 and the default spacing of 10; the span is not returned.
		 */
		public void addSegment(Object obj, double d, boolean flag, double d1,
				boolean flag1) {
			addSegment(obj, 0.0D, defaultSpacing, d, flag, d1, flag1);
		}

		/**
		 * Like the seven-argument form, but then overrides the locked flag.
		 */
		public Span addSegment(Object key, double width, double spacing,
				double start, boolean left, double end, boolean right,
				boolean fixed) {
			Span segment = addSegment(key, width, spacing, start, left,
					end, right);
			segment.setLocked(fixed);
			return segment;
		}

		/**
		 * Start and end are swapped together with their flags when given in reverse. FIXED spans
		 * go to the start list and all others to the end list.
		 */
		public Span addSegment(Object key, double width, double spacing,
				double start, boolean left, double end, boolean right) {
			Span segment;
			if (start > end) {
				segment = Span.create(key, width, spacing, end, right,
						start, left);
			} else {
				segment = Span.create(key, width, spacing, start, left,
						end, right);
			}
			segmentsByKey.put(key, segment);
			if (segment.type == Span.TYPE_FIXED) {
				startSegments.add(segment);
			} else {
				endSegments.add(segment);
			}
			keys.add(key);
			return segment;
		}

		public Span addPathSegment(Object key, Object path, double d,
				boolean left, double end, boolean right) {
			return addPathSegment(key, path, 0.0D, defaultSpacing, d, left, end,
					right);
		}

		/**
		 * Path spans are kept per path and are only turned into one merged span by buildPaths
		 * during prepareSegments.
		 */
		public Span addPathSegment(Object key, Object path,
				double width, double spacing, double start, boolean left,
				double end, boolean right) {
			LinkedItemList linkeditemlist = (LinkedItemList) pathByNode
					.get(path);
			if (linkeditemlist == null) {
				linkeditemlist = new LinkedItemList();
				pathByNode.put(path, linkeditemlist);
				paths.add(linkeditemlist);
			}
			Span segment = Span.create(key, width, spacing, start,
					left, end, right);
			linkeditemlist.add(segment);
			pathOfKey.put(key, linkeditemlist);
			return segment;
		}

		public Iterator keyIterator() {
			return keys.iterator();
		}

		public boolean hasKey(Object obj) {
			return keys.contains(obj);
		}

		/**
		 * Checks whether the list stored for the path is itself registered as a span key, which
		 * buildPaths does.
		 */
		public boolean hasSegmentForPath(Object obj) {
			Object obj1 = pathByNode.get(obj);
			return obj1 != null && segmentsByKey.containsKey(obj1);
		}

		/**
		 * Must run after all spans are added: it merges paths, records the overall y range
		 * minPosition to maxPosition, sorts both lists and builds the profiles from that range.
		 */
		public void prepareSegments() {
			if (pathByNode.size() > 0) {
				buildPaths();
			}
			sortedStarts = new Span[startSegments.size()];
			sortedEnds = new Span[endSegments.size()];
			minPosition = Double.MAX_VALUE;
			maxPosition = -Double.MAX_VALUE;
			for (int i = startSegments.size() - 1; i >= 0; i--) {
				Span segment = (Span) startSegments.get(i);
				maxPosition = Math.max(maxPosition, segment.end);
				minPosition = Math.min(minPosition, segment.start);
				sortedStarts[i] = segment;
			}

			for (int i = endSegments.size() - 1; i >= 0; i--) {
				Span segment1 = (Span) endSegments.get(i);
				maxPosition = Math.max(maxPosition, segment1.end);
				minPosition = Math.min(minPosition, segment1.start);
				sortedEnds[i] = segment1;
			}

			sortComparator = new SegmentComparator(comparator);
			Arrays.sort(sortedStarts, sortComparator);
			Arrays.sort(sortedEnds, sortComparator);
			buildProfiles();
		}

		/**
		 * Verifies that the array is sorted under the comparator by comparing every element with
		 * each later one.
		 */
		private void checkOrder(Object aobj[], Comparator comparator1) {
			for (int i = 0; i < aobj.length; i++) {
				Object obj = aobj[i];
				for (int j = i; j < aobj.length; j++) {
					int k = comparator1.compare(obj, aobj[j]);
					if (k > 0) {
						throw new InternalError("WooHaa!");
					}
				}
			}

		}

		/**
		 * Converts the two PiecewiseLinear limits into Interval lists with one entry per
		 * breakpoint. Start profile levels are the negated lowerProfile values, with
		 * Double.MAX_VALUE replaced by -minEnd; end profile levels are the upperProfile values,
		 * with -Double.MAX_VALUE replaced by minLimit. Entries at minPosition and maxPosition make
		 * both lists reach over every span, which placeSegment relies on as it walks forward.
		 */
		private void buildProfiles() {
			startProfile = new LinkedItemList();
			if (lowerProfile != null) {
				PiecewiseLinear.Segment piece = lowerProfile.first();
				if (lowerProfile.getSegmentX(piece) > minPosition) {
					startProfile.prependNode(new Interval(minPosition, -minEnd,
							0.0D, currentMax, false));
				}
				for (PiecewiseLinear.Segment piece1 = lowerProfile.first(); piece1 != null; piece1 = lowerProfile
						.nextSegment(piece1)) {
					double d = lowerProfile.getSegmentY(piece1);
					double d2 = lowerProfile.getSegmentX(piece1);
					startProfile.appendNode(new Interval(d2, d == Double.MAX_VALUE ? -minEnd
							: -d, 0.0D, currentMax,
							false));
				}
				double d1 = lowerProfile.getSegmentX(lowerProfile.last());
				if (d1 < maxPosition) {
					startProfile.appendNode(new Interval(maxPosition, -minEnd, 0.0D,
							currentMax, false));
				}
			} else {
				startProfile.prependNode(new Interval(minPosition, -minEnd,
						0.0D, currentMax, false));
				startProfile.appendNode(new Interval(maxPosition, -minEnd,
						0.0D, currentMax, false));
			}
			endProfile = new LinkedItemList();
			if (upperProfile != null) {
				PiecewiseLinear.Segment piece2 = upperProfile.first();
				if (upperProfile.getSegmentX(piece2) > minPosition) {
					endProfile.prependNode(new Interval(minPosition, minLimit,
							0.0D, currentMax, false));
				}
				for (PiecewiseLinear.Segment piece3 = upperProfile.first(); piece3 != null; piece3 = upperProfile
						.nextSegment(piece3)) {
					double d3 = upperProfile.getSegmentY(piece3);
					double d5 = upperProfile.getSegmentX(piece3);
					endProfile.appendNode(new Interval(d5, d3 == -Double.MAX_VALUE ? minLimit
							: d3, 0.0D, currentMax,
							false));
				}
				double d4 = upperProfile.getSegmentX(upperProfile.last());
				if (d4 < maxPosition) {
					endProfile.appendNode(new Interval(maxPosition, minLimit, 0.0D,
							currentMax, true));
				}
				return;
			}
			endProfile.prependNode(new Interval(minPosition, minLimit, 0.0D,
					currentMax, true));
			endProfile.appendNode(new Interval(maxPosition, minLimit, 0.0D,
					currentMax, true));
		}

		/**
		 * Merges two step profiles by their breakpoints and, for each pair of overlapping entries,
		 * takes both levels with their padding plus the larger penalty; it returns the largest
		 * such sum, negated. With an end level of 30 and penalty 10 against a start level of -25,
		 * the sum is 10 + 30 - 25 = 15 and the result is -15; against -45 the result is 5.
		 */
		private double computeGap(LinkedItemList linkeditemlist,
				LinkedItemList linkeditemlist1) {
			ListCell listcell = linkeditemlist.firstNode();
			ListCell listcell1 = linkeditemlist1.firstNode();
			double d = 0.0D;
			double d1 = -Double.MAX_VALUE;
			while (listcell != null && listcell1 != null) {
				Interval d4 = (Interval) listcell.value();
				Interval d5 = (Interval) listcell1.value();
				double d6 = -(d5.end + d5.padding)
						- (d4.end + d4.padding);
				d1 = Math.max(d1, Math.max(d4.penalty, d5.penalty)
						- d6);
				// Advances whichever list has the nearer next breakpoint; once one list is at its
				// end, the other keeps advancing alone.
				if (listcell.next() != null && listcell1.next() != null) {
					double d2 = ((Interval) listcell.next().value()).start;
					double d3 = ((Interval) listcell1.next().value()).start;
					if (d2 < d3) {
						listcell = listcell.next();
						continue;
					}
					listcell1 = listcell1.next();
					continue;
				}
				if (listcell1.next() != null) {
					listcell1 = listcell1.next();
					continue;
				}
				if (listcell.next() == null) {
					break;
				}
				listcell = listcell.next();
			}
			return -d1;
		}

		/**
		 * Overrun between the profiles, never below accumulated; the -Double.MAX_VALUE case maps
		 * to 0.
		 */
		public double maxSeparation(LinkedItemList linkeditemlist,
				LinkedItemList linkeditemlist1) {
			double d = Math.max(accumulated, -computeGap(linkeditemlist,
					linkeditemlist1));
			if (d == -Double.MAX_VALUE) {
				d = 0.0D;
			}
			return d;
		}

		/**
		 * With both flags false, places every start span mirrored in the start profile; otherwise
		 * places only the end spans whose type matches the flags, using the same mapping as
		 * Span.create.
		 */
		public void flipSegments(boolean flag, boolean flag1) {
			double d = 0.0D;
			if (!flag && !flag1) {
				for (int i = 0; i < sortedStarts.length; i++) {
					Span segment1 = sortedStarts[i];
					double d2 = segment1.getShift();
					double d4 = segment1.getMaxShift();
					segment1.setMaxShift(-d2);
					segment1.setShift(-d4);
					placeSegment(startProfile, segment1, d, false);
					segment1.setPosition(-segment1.position);
					segment1.setShift(d2);
					segment1.setMaxShift(d4);
				}
				return;
			}
			byte byte0;
			if (flag) {
				if (flag1) {
					byte0 = Span.TYPE_FREE;
				} else {
					byte0 = Span.TYPE_LEFT_FIXED;
				}
			} else if (flag1) {
				byte0 = Span.TYPE_RIGHT_FIXED;
			} else {
				byte0 = Span.TYPE_FIXED;
			}
			for (int j = 0; j < sortedEnds.length; j++) {
				if (sortedEnds[j].type == byte0) {
					placeSegment(endProfile, sortedEnds[j], d, false);
				}
			}
		}

		/**
		 * Places all start spans mirrored and all end spans directly, without special handling for
		 * locked spans, and then records the overrun between the two profiles.
		 */
		public void compactLayout() {
			prepareSegments();
			for (int i = 0; i < sortedStarts.length; i++) {
				Span segment = sortedStarts[i];
				double d = segment.getShift();
				double d2 = segment.getMaxShift();
				segment.setMaxShift(-d);
				segment.setShift(-d2);
				placeSegment(startProfile, segment, 0.0D, false);
				segment.setPosition(-segment.position);
				segment.setShift(d);
				segment.setMaxShift(d2);
			}
			for (int j = 0; j < sortedEnds.length; j++) {
				Span segment1 = sortedEnds[j];
				placeSegment(endProfile, segment1, 0.0D, false);
			}

			accumulated = Math.max(accumulated, maxSeparation(endProfile,
					startProfile));
		}

		/**
		 * Places unlocked spans first: FIXED ones mirrored against the right limits and FREE ones
		 * against the left profile. Locked spans are then placed twice. The left pass uses a copy
		 * of the end profile (end spans ascending, then start spans descending). The mirrored
		 * right pass uses a copy of the start profile in the opposite orders. Each locked span
		 * ends at the midpoint of its two levels, and the overruns of both passes feed
		 * accumulated.
		 */
		public void compactPair() {
			prepareSegments();
			// start segments are placed mirrored against the start profile
			for (int i = 0; i < sortedStarts.length; i++) {
				Span segment = sortedStarts[i];
				if (!segment.isLocked()) {
					double d = segment.getShift();
					double d2 = segment.getMaxShift();
					// Mirroring: the bounds swap and change sign so that placing upward in the
					// negated profile respects them; both are restored afterwards.
					segment.setMaxShift(-d);
					segment.setShift(-d2);
					placeSegment(startProfile, segment, 0.0D, false);
					segment.setPosition(-segment.getPosition());
					segment.setShift(d);
					segment.setMaxShift(d2);
				}
			}

			for (int j = 0; j < sortedEnds.length; j++) {
				Span segment1 = sortedEnds[j];
				if (segment1.getType() == Span.TYPE_FREE
						&& !segment1.isLocked()) {
					placeSegment(endProfile, segment1, 0.0D, false);
				}
			}

			// The copies keep the unlocked placements as the base for the two locked passes, so
			// startProfile and endProfile themselves never receive locked spans.
			LinkedItemList linkeditemlist = copyProfile(startProfile);
			LinkedItemList linkeditemlist1 = copyProfile(endProfile);
			for (int k = 0; k < sortedEnds.length; k++) {
				Span segment2 = sortedEnds[k];
				if (segment2.isLocked()) {
					placeSegment(linkeditemlist1, segment2, 0.0D,
							false);
				}
			}

			for (int l = sortedStarts.length - 1; l >= 0; l--) {
				Span segment3 = sortedStarts[l];
				if (segment3.isLocked()) {
					placeSegment(linkeditemlist1, segment3, 0.0D,
							false);
				}
			}

			// Overrun of the left pass for locked spans against the right limits.
			accumulated = Math.max(accumulated, maxSeparation(linkeditemlist1,
					startProfile));
			for (int i1 = 0; i1 < sortedStarts.length; i1++) {
				Span segment4 = sortedStarts[i1];
				if (segment4.isLocked()) {
					double d1 = segment4.getShift();
					double d3 = segment4.getMaxShift();
					segment4.setMaxShift(-d1);
					segment4.setShift(-d3);
					double d4 = segment4.getPosition();
					placeSegment(linkeditemlist, segment4, d4, true);
					segment4.setPosition(-segment4.getPosition());
					// Midpoint of the right-pass position and the left-pass position d4: 40 and 60
					// give 50.
					segment4.setPosition((segment4.position + d4) * 0.5D);
					segment4.setShift(d1);
					segment4.setMaxShift(d3);
				}
			}

			for (int j1 = sortedEnds.length - 1; j1 >= 0; j1--) {
				Span segment5 = sortedEnds[j1];
				if (segment5.isLocked()) {
					double d5 = segment5.getShift();
					double d6 = segment5.getMaxShift();
					segment5.setMaxShift(-d5);
					segment5.setShift(-d6);
					double d7 = segment5.getPosition();
					placeSegment(linkeditemlist, segment5, d7, true);
					segment5.setPosition(-segment5.getPosition());
					segment5.setPosition((segment5.getPosition() + d7) * 0.5D);
					segment5.setShift(d5);
					segment5.setMaxShift(d6);
				}
			}

			// Overrun of the right pass against the left profile.
			accumulated = Math.max(accumulated, maxSeparation(endProfile,
					linkeditemlist));
		}

		/**
		 * Replaces each value in the new list with a clone of its Interval, so changing an
		 * Interval's end in one list does not show in the other.
		 */
		private LinkedItemList copyProfile(LinkedItemList linkeditemlist) {
			LinkedItemList linkeditemlist1 = new LinkedItemList(linkeditemlist);
			for (ListCell listcell = linkeditemlist1.firstNode(); listcell != null; listcell = listcell
					.next()) {
				listcell.setValue(((Interval) listcell.value()).clone());
			}

			return linkeditemlist1;
		}

		public double getStart(double d) {
			return getStartWithGap(d, 0.0D);
		}

		public double getEnd(double d) {
			return getEndWithGap(d, 0.0D);
		}

		/**
		 * Level of the end profile at y d, plus the larger of that entry's penalty and the gap d1;
		 * findProfileNode returns null when no entry covers d.
		 */
		public double getEndWithGap(double d, double d1) {
			Interval d2 = findProfileNode(endProfile, d);
			return d2.end + Math.max(d2.penalty, d1);
		}

		/**
		 * Mirrored form for the start profile: the negated level gives a right limit.
		 */
		public double getStartWithGap(double d, double d1) {
			Interval d2 = findProfileNode(startProfile, d);
			return -(d2.end + Math.max(d2.penalty, d1));
		}

		public double getEndAt(double d, double d1, double d2) {
			return findPosition(endProfile, d, d1, d2);
		}

		public double getStartAt(double d, double d1, double d2) {
			return -findPosition(startProfile, d, d1, d2);
		}

		/**
		 * Finds the entry in force at d, then takes the highest level plus max(penalty, d2) over
		 * the entries up to d1; returns NaN when no breakpoint lies beyond d.
		 */
		private double findPosition(LinkedItemList linkeditemlist, double d,
				double d1, double d2) {
			Interval d3 = (Interval) linkeditemlist.firstValue();
			ListCell listcell = linkeditemlist.firstNode().next();
			while (listcell != null) {
				Interval d4 = (Interval) listcell.value();
				if (d4.start > d) {
					double d5 = d3.end
							+ Math.max(d3.penalty, d2);
					while (listcell != null) {
						Interval d6 = (Interval) listcell.value();
						if (d6.start >= d1) {
							return d5;
						}
						d5 = Math.max(d5, d6.end
								+ Math.max(d4.penalty, d2));
						listcell = listcell.next();
					}
					return d5;
				}
				d3 = d4;
				listcell = listcell.next();
			}
			return Double.NaN;
		}

		/**
		 * Returns the entry whose range, from its start to the next entry's start, contains d with
		 * both ends included; returns null when no such pair exists.
		 */
		private Interval findProfileNode(LinkedItemList linkeditemlist, double d) {
			Interval d1 = (Interval) linkeditemlist.firstValue();
			ListCell listcell = linkeditemlist.firstNode().next();
			while (listcell != null) {
				Interval d2 = (Interval) listcell.value();
				if (d1.start <= d && d2.start >= d) {
					return d1;
				}
				d1 = d2;
				listcell = listcell.next();
			}
			return null;
		}



		/**
		 * Moves the right side by d: it shifts lowerProfile, every placed start span, and the
		 * start profile, whose negated levels therefore decrease by d; a d of 0 does nothing.
		 */
		public void shiftAll(double d) {
			if (d == 0.0D) {
				return;
			}
			if (lowerProfile != null) {
				lowerProfile.shiftSegments(d);
			}
			for (int i = startSegments.size() - 1; i >= 0; i--) {
				Span segment = (Span) startSegments.get(i);
				if (!Double.isNaN(segment.getPosition())) {
					segment.setPosition(segment.getPosition() + d);
				}
			}

			for (ListCell listcell = startProfile.firstNode(); listcell != null; listcell = listcell
					.next()) {
				((Interval) listcell.value()).end -= d;
			}

		}

		public double getMaxShiftValue() {
			return accumulated;
		}

		/**
		 * Replaces every registered path by one span that covers all of its
		 * segments.
		 */
		private void buildPaths() {
			for (int i = paths.size() - 1; i >= 0; i--) {
				double d1 = Double.MAX_VALUE;
				double d = -Double.MAX_VALUE;
				double d2 = -Double.MAX_VALUE;
				double d3 = Double.MAX_VALUE;
				// Flags of the span currently holding the lowest start and the highest end; on a
				// tie the earlier span keeps them.
				boolean flag1 = true;
				boolean flag2 = true;
				LinkedItemList linkeditemlist = (LinkedItemList) paths.get(i);
				double d4 = 0.0D;
				double d5 = 0.0D;
				for (ListCell listcell = linkeditemlist.firstNode(); listcell != null; listcell = listcell
						.next()) {
					Span segment = (Span) listcell.value();
					d2 = Math.max(d2, segment.getShift());
					d3 = Math.min(d3, segment.getMaxShift());
					d5 = Math.max(d5, segment.halfWidth);
					d4 = Math.max(d4, segment.spacing);
					if (segment.start < d1) {
						d1 = segment.start;
						byte byte0 = segment.getType();
						flag1 = byte0 == Span.TYPE_LEFT_FIXED
								|| byte0 == Span.TYPE_FREE;
					}
					if (segment.end > d) {
						d = segment.end;
						byte byte1 = segment.getType();
						flag2 = byte1 == Span.TYPE_RIGHT_FIXED
								|| byte1 == Span.TYPE_FREE;
					}
					// Keys of member spans become known keys, so hasKey reports them.
					keys.add(segment.getKey());
				}
				// The merged span takes the lowest start, the highest end, the largest shift, the
				// smallest maxShift, twice the largest half width as its width, and the largest
				// spacing.
				Span segment1 = Span.create(linkeditemlist, d5 * 2D,
						d4, d1, flag1, d, flag2);
				segment1.setShift(d2);
				segment1.setMaxShift(d3);
				segmentsByKey.put(linkeditemlist, segment1);
				if (segment1.type == Span.TYPE_FIXED) {
					startSegments.add(segment1);
				} else {
					endSegments.add(segment1);
				}
			}

		}

		public boolean hasPositiveEnd() {
			return maxEnd > 0.0D;
		}

		public boolean isSkipClose() {
			return skipClose;
		}

		public void setSkipClose(boolean flag) {
			skipClose = flag;
		}

		public double getMinSeparation() {
			return minSeparation;
		}

		public void setMinSeparation(double d) {
			minSeparation = d;
		}

		/**
		 * Falls back to baseCoordinate for spans that were never placed or were skipped;
		 * placeSegments sets it to NaN.
		 */
		public double getPositionOf(Object obj) {
			double d = getSpan(obj).getPosition();
			if (Double.isNaN(d)) {
				return baseCoordinate;
			}
			return d;
		}

		public double getStartOf(Object obj) {
			return getSpan(obj).start;
		}

		public double getEndOf(Object obj) {
			return getSpan(obj).end;
		}

		/**
		 * Position of a path's merged span, looked up through the list stored for the path.
		 */
		public double getPositionOfPath(Object obj) {
			return getPositionOf(pathByNode.get(obj));
		}

		/**
		 * Puts the span at the lowest free level of the profile and records
		 * it in the profile.
		 */
		private void placeSegment(LinkedItemList linkeditemlist,
				Span segment, double d, boolean flag) {
			// Spans shorter than minSeparation are skipped and keep a NaN position, so they never
			// enter the profile.
			if (skipClose
					&& Math.abs(segment.end - segment.start) < minSeparation) {
				segment.setPosition(Double.NaN);
				return;
			}
			byte byte0 = segment.getType();
			// Boundary entries for the span's two ends: the start is closed for FREE and
			// LEFT_FIXED, the end for FREE and RIGHT_FIXED. Only these flags are used, in the
			// tolerance checks below.
			Interval d4 = new Interval(segment.start, 0.0D,
					segment.halfWidth,
					segment.spacing, byte0 == Span.TYPE_FREE
							|| byte0 == Span.TYPE_LEFT_FIXED);
			Interval d5 = new Interval(segment.end, 0.0D,
					segment.halfWidth,
					segment.spacing, byte0 == Span.TYPE_RIGHT_FIXED
							|| byte0 == Span.TYPE_FREE);
			ListCell listcell = linkeditemlist.firstNode();
			Interval obj = (Interval) listcell.value();
			// Candidate level: an entry's level plus its padding plus the larger of its penalty
			// and the span's spacing.
			double d6 = obj.end + obj.padding
					+ Math.max(obj.penalty, segment.spacing);
			Interval d7 = obj;
			// Entries wholly before the span's widened start count only through the last of them,
			// which is still in force where the span begins.
			while (segment.start - segment.halfWidth > obj.start + obj.padding) {
				d6 = obj.end + obj.padding
						+ Math.max(obj.penalty, segment.spacing);
				d7 = obj;
				listcell = listcell.next();
				obj = (Interval) listcell.value();
			}
			// The span's lower bound, shift, can raise the level.
			d6 = Math.max(d6, segment.getShift());
			// Entries starting between the widened start and the start also raise it.
			while (listcell != null && segment.start > obj.start) {
				d6 = Math.max(d6, obj.end + obj.padding
						+ Math.max(obj.penalty, segment.spacing));
				d7 = obj;
				listcell = listcell.next();
				obj = (Interval) listcell.value();
			}
			// The start boundary goes in before the first entry at or after the span's start; it
			// is later replaced by the span's own entry.
			ListCell listcell4 = linkeditemlist.insertBefore(d4, listcell);
			// entries covered by the span are taken out of the profile
			while (segment.end >= obj.start) {
				d7 = obj;
				d6 = Math.max(obj.end + obj.padding
						+ Math.max(obj.penalty, segment.spacing), d6);
				linkeditemlist.removeNode(listcell);
				listcell = listcell.next();
				if (listcell == null) {
					break;
				}
				obj = (Interval) listcell.value();
			}
			// Entries just past the end, within half the width, still raise the level but stay in
			// the profile.
			if (listcell != null) {
				while (segment.end + segment.halfWidth > obj.start - obj.padding) {
					d6 = Math.max(obj.end + obj.padding
							+ Math.max(obj.penalty, segment.spacing), d6);
					listcell = listcell.next();
					if (listcell == null) {
						break;
					}
					obj = (Interval) listcell.value();
				}
			}
			// If the entry before the span starts within tolerance of the span's start and has the
			// other closed flag, the entry before that one counts too.
			if (listcell4.previous() != null) {
				Interval d10 = (Interval) listcell4.previous()
						.value();
				if (d10.start + tolerance > segment.start
						&& d10.closed != d4.closed
						&& listcell4.previous().previous() != null) {
					Interval d11 = (Interval) listcell4.previous()
							.previous().value();
					d6 = Math.max(d6, d11.end + d11.padding
							+ Math.max(d11.penalty, segment.spacing));
				}

			}
			// Likewise, an entry that starts within tolerance after the end and has the other
			// closed flag counts.
			if (listcell4.next() != null) {
				Interval d10 = (Interval) listcell4.next().value();
				if (d10.start - tolerance < segment.end
						&& d10.closed != d5.closed) {
					d6 = Math.max(d6, d10.end + d10.padding
							+ Math.max(d10.penalty, segment.spacing));
				}
			}
			// snap to the grid given by scale and offset
			if (scale > 0.0D) {
				// Rounds up onto offset + k * scale: scale 5, offset 2 and level 13 give ceil(11 /
				// 5) = 3, so 17.
				d6 = Math.ceil((d6 - offset) / scale) * scale + offset;
				// In the mirrored locked pass, d is the level from the other pass; if the midpoint
				// of the two is off the grid, the level moves up one step.
				if (flag && Math.abs(((d6 + d) * 0.5D - offset) % scale) > 0.0D) {
					d6 += scale;
				}
			}
			// The span's centre lies half its width above the free level.
			double d14 = d6 + segment.halfWidth;
			// The span's entry covers its y range from its start, with its level, its full width
			// as padding and its spacing as penalty.
			listcell4.setValue(new Interval(segment.start, d14,
					segment.halfWidth * 2D, segment.spacing,
					segment.type == Span.TYPE_LEFT_FIXED
							|| segment.type == Span.TYPE_FREE));
			// After the span's end, the profile resumes the level of the last entry the span
			// covered or passed.
			linkeditemlist.insertAfter(new Interval(segment.end,
					d7.end, d7.padding * 2D,
					d7.penalty,
					segment.type == Span.TYPE_FREE
							|| segment.type == Span.TYPE_RIGHT_FIXED),
					listcell4);
			segment.setPosition(d14);
			// Overrun beyond the span's allowed maxShift raises accumulated; with the default
			// Double.MAX_VALUE it never does for finite levels.
			if (d14 - segment.getMaxShift() > accumulated) {
				accumulated = Math.max(accumulated, d14 - segment.getMaxShift());
			}
			maxEnd = Math.max(maxEnd, d14);
		}

		/**
		 * Looks the key up directly, then through the path it was added under; unknown keys throw
		 * IllegalArgumentException.
		 */
		private Span getSpan(Object obj) {
			Span segment = (Span) segmentsByKey.get(obj);
			if (segment == null) {
				Object obj1 = pathOfKey.get(obj);
				if (obj1 != null) {
					return (Span) segmentsByKey.get(obj1);
				}
				throw new IllegalArgumentException(
						"No such key registered!");
			}
			return segment;
		}

		/**
		 * Profile entry: from start up to the next entry's start, the level is end, widened by
		 * padding, and penalty is the least spacing a neighbour must keep; closed is compared in
		 * placeSegment's tolerance checks.
		 */
		private static class Interval implements Cloneable {

			final boolean closed;
			final double start;
			double end;
			final double padding;
			final double penalty;

			Interval(double d, double d1) {
				this(d, d1, 0.0D, 0.0D, true);
			}

			Interval(double d, double d1, double d2, double d3) {
				this(d, d1, d2, d3, true);
			}

			Interval(double d, double d1, boolean flag) {
				this(d, d1, 0.0D, 0.0D, flag);
			}

			Interval(double d, double d1, double d2, double d3,
					boolean flag) {
				penalty = d3;
				start = d;
				padding = d2;
				end = d1;
				closed = flag;
			}

			/**
			 * Shallow copy; all fields are primitives, so a copy shares nothing with its source.
			 */
			public Object clone() {
				try {
					return super.clone();
				} catch (CloneNotSupportedException clonenotsupportedexception) {
					throw new InternalError();
				}
			}
		}
	}

}
