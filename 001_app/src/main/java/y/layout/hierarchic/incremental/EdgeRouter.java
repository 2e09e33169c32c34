/*
 * Takes selfloops out of a layout graph, gives each end a port slot on a side of its node, and
 * routes the loops node by node. addNodes or addNode hide each selfloop and keep it in the graph
 * list. assignPorts then files both ends into the source node's PortCostTable, which is created on
 * first use in nodePorts. routeEdges walks the layers, sorts each table's edges, sets port points
 * with the node moved to the origin, hands the loops to SelfloopCalculator and grows the node's
 * side shapes with the result. translateBendPoints later shifts the bends by the source node
 * position, and hideNodes puts the loops back.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.geometry.PiecewiseLinear;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.PortConstraint;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.ListCell;
import app.graph.Node;
import app.util.AbstractPredicate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects selfloops, assigns their ends to port slots of their nodes and
 * routes them.
 */
public class EdgeRouter {
	/**
	 * Selfloops collected by addNode; every later pass walks this list rather than the graph, so
	 * hidden loops are still reached.
	 */
	private EdgeList graph;
	/**
	 * Fallback port length, and fallback node distance, when no distance data exists; also passed
	 * to each SelfloopCalculator.
	 */
	private double defaultDistance = 15;
	/**
	 * Fallback for the middle (side) length of a selfloop without distance data.
	 */
	private double sideDistance = 10;

	/**
	 * Node to PortCostTable, filled lazily by getNodePorts; routeEdges skips any node without an
	 * entry.
	 */
	private Map nodePorts = new HashMap();

	/**
	 * Creates a new {@link EdgeRouter} with an empty selfloop list.
	 */
	public EdgeRouter() {
		this.graph = new EdgeList();
	}

	/**
	 * Collects all selfloops of the given graph and hides them.
	 */
	public void addNodes(LayoutGraph layoutGraph) {
		for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.isSelfLoop()) {
				addNode(layoutGraph, e);
			}
		}
	}

	/**
	 * Hides the selfloop only if the graph still holds it, so an already hidden loop is not hidden
	 * twice; the loop is appended either way, so adding it again lists it twice.
	 */
	public void addNode(LayoutGraph graph, Edge selfloop) {
		if (graph.contains(selfloop)) {
			graph.hide(selfloop);
		}
		this.graph.add(selfloop);
	}

	/**
	 * Reinserts the given selfloop into the graph if it is hidden.
	 */
	public void hideNode(LayoutGraph graph, Edge selfloop) {
		// Unhides only a loop the graph no longer contains; on a visible loop this does nothing.
		if (!graph.contains(selfloop)) {
			graph.unhide(selfloop);
		}
	}

	/**
	 * Reinserts all collected selfloops into the graph.
	 */
	public void hideNodes(LayoutGraph graph) {
		for (ListCell lc = this.graph.firstCell(); lc != null; lc = lc.next()) {
			hideNode(graph, (Edge) lc.getValue());
		}
	}

	/**
	 * Creates the table from the node's current layout on the first request and returns the same
	 * instance afterwards.
	 */
	public PortCostTable getNodePorts(LayoutGraph graph, Node n) {
		PortCostTable slots = (PortCostTable) nodePorts.get(n);
		if (slots == null) {
			slots = new PortCostTable(graph.getNodeLayout(n));
			nodePorts.put(n, slots);
		}
		return slots;
	}

	/**
	 * True only after getNodePorts has run for the node, which assignPorts does for each collected
	 * loop's source.
	 */
	public boolean hasNodePorts(Node n) {
		return nodePorts.containsKey(n);
	}

	public void assignPorts(LayoutGraph layoutGraph, LayoutContext layoutData) {
		// put the half of each edge in the slot depending on side constraints
		for (ListCell lc = graph.firstCell(); lc != null; lc = lc.next()) {
			Edge selfloop = (Edge) lc.getValue();
			// Records whether the loop was hidden, so it can be unhidden for the lookups below and
			// hidden again at the end, leaving the graph as it was.
			boolean c = layoutGraph.contains(selfloop);
			if (!c) {
				layoutGraph.unhide(selfloop);
			}

			PortCostTable slots = getNodePorts(layoutGraph,
					selfloop.source());
			// Both ends belong to the same node, so the loop is listed once, in its source node's
			// table.
			slots.add(selfloop);

			PortConstraint sourceC = getSourceSide(layoutGraph,
					layoutData, selfloop);
			PortConstraint targetC = getTargetSide(layoutGraph,
					layoutData, selfloop);
			boolean assignSource = !sourceC.isAtAnySide();
			boolean assignTarget = !targetC.isAtAnySide();
			int s = OrthogonalEdgeRouter.sideFromCode(sourceC.getSide(), 2);
			int t = OrthogonalEdgeRouter.sideFromCode(targetC.getSide(), 0);
			// sd is the turn from the source side to the target side modulo 4, since + and - bind
			// tighter than &. For example, s = 1 and t = 1 give 0 (same side); s = 2 and t = 0
			// give (4 + 0 - 2) & 3 = 2; s = 0 and t = 3 give 7 & 3 = 3.
			int sd = 4 + t - s & 3;

			// Ends constrained to any side take no slot. For sd 1 and 2 the source uses the
			// forward slot of its side and the target uses the backward slot of its side. sd 3
			// swaps the two, and sd 0 puts both ends in the same-side slot.
			if (assignSource) {
				switch (sd) {
				case 0:
					slots.getSameSideSlot(s).add(selfloop);
					break;
				case 1:
				case 2:
					slots.getForwardSlot(s).add(selfloop);
					break;
				case 3:
					slots.getBackwardSlot(s).add(selfloop);
					break;
				}
			}

			if (assignTarget) {
				switch (sd) {
				case 0:
					slots.getSameSideSlot(t).add(selfloop);
					break;
				case 1:
				case 2:
					slots.getBackwardSlot(t).add(selfloop);
					break;
				case 3:
					slots.getForwardSlot(t).add(selfloop);
					break;
				}
			}

			// Restores the hidden state recorded above.
			if (!c) {
				layoutGraph.hide(selfloop);
			}
		}
	}

	public void routeEdges(final LayoutGraph graph, LayerList layers,
			final LayoutContext layoutData) {

		// Adapters that let SelfloopCalculator read per-edge sides and lengths; the two side
		// adapters are passed directly, while the length adapters are registered as data
		// providers.
		AbstractPredicate get_source_port_side = new AbstractPredicate() {
			public Object get(Object selfloop) {
				return getSourceSide(graph, layoutData, (Edge) selfloop);
			}
		};

		AbstractPredicate get_target_port_side = new AbstractPredicate() {
			public Object get(Object selfloop) {
				return getTargetSide(graph, layoutData, (Edge) selfloop);
			}
		};

		AbstractPredicate get_source_port_length = new AbstractPredicate() {
			public double getDouble(Object selfloop) {
				PortConstraintData c = layoutData.getEdgeData((Edge) selfloop).getDistances();
				return c != null ? c.getSourceLength() : defaultDistance;
			}
		};

		AbstractPredicate get_target_port_length = new AbstractPredicate() {
			public double getDouble(Object selfloop) {
				PortConstraintData c = layoutData.getEdgeData((Edge) selfloop).getDistances();
				return c != null ? c.getTargetLength() : defaultDistance;
			}
		};

		AbstractPredicate get_source_port_length_middle = new AbstractPredicate() {
			public double getDouble(Object selfloop) {
				PortConstraintData c = layoutData.getEdgeData((Edge) selfloop).getDistances();
				return c != null ? c.getSideLength() : sideDistance;
			}
		};

		// Keyed by node, not by edge: it answers the node's penalty-weight distance, or
		// defaultDistance without weights, and is registered under NODE_DISTANCE_KEY.
		AbstractPredicate get_target_port_length_middle = new AbstractPredicate() {
			public double getDouble(Object selfloop) {
				PenaltyWeights c = layoutData.getNodeData((Node) selfloop).getPenaltyWeights();
				return c != null ? c.getDistance() : defaultDistance;
			}
		};

		// The providers stay registered only for this pass; the finally block removes them even if
		// routing throws.
		graph
				.addDataProvider(SelfloopCalculator.SIDE_LENGTH_KEY, get_source_port_length_middle);
		graph.addDataProvider(SelfloopCalculator.TARGET_LENGTH_KEY,
				get_target_port_length);
		graph
				.addDataProvider(SelfloopCalculator.NODE_DISTANCE_KEY,
						get_target_port_length_middle);
		graph.addDataProvider(SelfloopCalculator.SOURCE_LENGTH_KEY,
				get_source_port_length);
		try {
			// Reused for every node; each node overwrites all four entries before they are used.
			PiecewiseLinear[] shapes = new PiecewiseLinear[4];
			SelfloopCalculator edgeRouter = new SelfloopCalculator(
					defaultDistance, sideDistance);

			Comparator port_comp = new PortComparator(graph, layoutData);

			for (int i = 0; i < layers.size(); ++i) {
				for (ListCell lc1 = layers.getLayer(i).getNodes()
						.firstCell(); lc1 != null; lc1 = lc1.next()) {
					Node n = (Node) lc1.getValue();
					NodeLayout layout = graph.getNodeLayout(n);
					// A node whose table was never created by assignPorts has no selfloops to
					// place.
					if (!hasNodePorts(n)) {
						continue;
					}

					PortCostTable slots = getNodePorts(graph, n);

					// order ports on side
					slots.getEdges().sort(port_comp);

					if (slots.getEdges().size() < 1) {
						continue;
					}

					// move the node to the origin and fetch its side shapes
					double cx = layout.getX();
					double cy = layout.getY();
					// Port points, bends and shapes are computed with the node at the origin, so
					// they come out relative to the node. The position is restored once the node
					// is done, and translateBendPoints later adds it to the bends.
					layout.setLocation(0, 0);
					ConstraintInfo info = layoutData.getNodeData(n);
					// Only shape type 0 supplies side shapes; for other types the calculator gets
					// null for every side, and addSegmentToShapes skips null sides.
					if (info.getShapeType() == 0) {
						for (int side = 0; side < 4; ++side) {
							shapes[side] = info.getShape(side, layout);
						}
					} else {
						for (int side = 0; side < 4; ++side) {
							shapes[side] = null;
						}
					}

					// set the port positions of each selfloop from its slots
					ListCell lc2 = slots.firstCell();
					while (lc2 != null) {
						Edge selfloop = (Edge) lc2.getValue();
						boolean c = graph.contains(selfloop);
						if (!c) {
							graph.unhide(selfloop);
						}

						PortConstraint sourceC = getSourceSide(graph,
								layoutData, selfloop);
						PortConstraint targetC = getTargetSide(graph,
								layoutData, selfloop);

						int s = OrthogonalEdgeRouter.sideFromCode(sourceC.getSide(), 2);
						int t = OrthogonalEdgeRouter.sideFromCode(targetC.getSide(), 0);

						Point p;
						// Same side rule as in assignPorts, so each end takes its next position
						// from the slot it was added to there.
						int sd = 4 + t - s & 3;
						// An end at any side leaves p unset here, and that end's point is not
						// changed.
						if (!sourceC.isAtAnySide()) {
							p = null;
							switch (sd) {
							case 0: {
								Offsets off = slots.getSameSideSlot(s);
								p = off.toPoint(off.nextPosition(), 0);
								break;
							}
							case 1:
							case 2: {
								Offsets off = slots.getForwardSlot(s);
								p = off.toPoint(off.nextPosition(), 0);
								break;
							}
							case 3: {
								Offsets off = slots.getBackwardSlot(s);
								p = off.toPoint(off.nextPosition(), 0);
								break;
							}
							}

							graph.setSourcePoint(selfloop, p);
						}

						if (!targetC.isAtAnySide()) {
							p = null;
							switch (sd) {
							case 0: {
								Offsets off = slots.getSameSideSlot(t);
								p = off.toPoint(off.nextPosition(), 0);
								break;
							}
							case 1:
							case 2: {
								Offsets off = slots.getBackwardSlot(t);
								p = off.toPoint(off.nextPosition(), 0);
								break;
							}
							case 3: {
								Offsets off = slots.getForwardSlot(t);
								p = off.toPoint(off.nextPosition(), 0);
								break;
							}
							}

							graph.setTargetPoint(selfloop, p);
						}

						if (!c) {
							graph.hide(selfloop);
						}

						lc2 = lc2.next();
					}

					// Routes the node's loops from the table's list, reading sides through the two
					// adapters and lengths through the providers registered above.
					edgeRouter.collectSelfloopsFromList(graph, n,
							slots.firstCell(),
							get_source_port_side, get_target_port_side,
							shapes);

					// add each routed segment to the side shapes
					lc2 = slots.firstCell();
					while (lc2 != null) {
						Edge selfloop = (Edge) lc2.getValue();

						// Follows the source port, each bend and then the target port, adding
						// every segment to the side shapes so they grow to cover the routed loops.
						EdgePath sl = graph.getEdgeLayout(selfloop);
						Point position = graph.getSourcePosition(selfloop);
						for (int bend = 0; bend < sl.pointCount(); ++bend) {
							Point last = sl.getPoint(bend);
							addSegmentToShapes(shapes, position, last);
							position = last;
						}
						addSegmentToShapes(shapes, position, graph
								.getTargetPosition(selfloop));
						lc2 = lc2.next();
					}

					layout.setLocation(cx, cy);
				}
			}
		} finally {
			graph.removeDataProvider(SelfloopCalculator.SIDE_LENGTH_KEY);
			graph.removeDataProvider(SelfloopCalculator.TARGET_LENGTH_KEY);
			graph.removeDataProvider(SelfloopCalculator.NODE_DISTANCE_KEY);
			graph.removeDataProvider(SelfloopCalculator.SOURCE_LENGTH_KEY);
		}
	}

	/**
	 * Extends the side shapes by the segment between the two given points,
	 * depending on whether it runs mainly horizontally or vertically.
	 */
	private final static void addSegmentToShapes(PiecewiseLinear[] shapes,
			Point position, Point bend) {
		double minX = Math.min(position.x, bend.x);
		double maxX = Math.max(position.x, bend.x);
		double minY = Math.min(position.y, bend.y);
		double maxY = Math.max(position.y, bend.y);
		// A segment from (0, -10) to (30, -10) is 30 wide and 0 high, so it goes to shapes 0 and
		// 2; equal extents, such as a zero-length segment, take the vertical branch.
		if (maxX - minX > maxY - minY) {
			// The lower y bound over the x range goes to shape 0 and the upper bound to shape 2;
			// the early return below only ends this branch.
			if (shapes[0] != null) {
				shapes[0].minWith(minX, maxX, minY);
			}
			if (shapes[2] == null) {
				return;
			}
			shapes[2].maxWith(minX, maxX, maxY);
		} else {
			// For mainly vertical segments the x extent is applied over the y range: the minimum
			// to shape 3, the maximum to shape 1.
			if (shapes[3] != null) {
				shapes[3].minWith(minY, maxY, minX);
			}
			if (shapes[1] != null) {
				shapes[1].maxWith(minY, maxY, maxX);
			}
		}
	}

	public void translateBendPoints(LayoutGraph graph, LayerList layers,
			LayoutContext layoutData) {
		// Only loops present in the graph are moved. Each call adds the position again, so calling
		// this twice shifts the bends twice.
		for (ListCell lc = this.graph.firstCell(); lc != null; lc = lc.next()) {
			Edge sl = (Edge) lc.getValue();

			if (!graph.contains(sl)) {
				continue;
			}

			EdgePath edge = graph.getEdgeLayout(sl);
			NodeLayout layout = graph.getNodeLayout(sl.source());
			double x = layout.getX();
			double y = layout.getY();
			for (int i = 0; i < edge.pointCount(); ++i) {
				Point point = edge.getPoint(i);
				// A bend at (5, -20) on a node at (100, 40) becomes (105, 20); port points are not
				// touched here.
				edge.setPoint(i, point.x + x, point.y + y);
			}
		}
	}

	/**
	 * Returns the source constraint of the selfloop; if it has none, a
	 * constraint on the side of the target constraint is used.
	 */
	static final PortConstraint getSourceSide(LayoutGraph graph,
			LayoutContext layoutData, Edge selfloop) {
		PortConstraint c = layoutData.getEdgeData(selfloop).getSourcePortConstraint();

		// A null or none constraint borrows the side of the target constraint, and with neither
		// set the source defaults to north. A target constraint that names none of the four sides
		// leaves c as it was read.
		if (c == null || c.isNone()) {
			// source has no port constraint
			PortConstraint other = layoutData.getEdgeData(selfloop).getTargetPortConstraint();
			if (other == null || other.isNone()) {
				// target has no port constraint
				c = PortConstraint.forSide(PortConstraint.NORTH);
			} else if (other.isWest()) {
				c = PortConstraint.forSide(PortConstraint.WEST);
			} else if (other.isNorth()) {
				c = PortConstraint.forSide(PortConstraint.NORTH);
			} else if (other.isEast()) {
				c = PortConstraint.forSide(PortConstraint.EAST);
			} else if (other.isSouth()) {
				c = PortConstraint.forSide(PortConstraint.SOUTH);
			}
		}
		return c;
	}

	/**
	 * Returns the target constraint of the selfloop; if it has none, a
	 * constraint on the side of the source constraint is used.
	 */
	static final PortConstraint getTargetSide(LayoutGraph graph,
			LayoutContext layoutData, Edge selfloop) {
		PortConstraint c = layoutData.getEdgeData(selfloop).getTargetPortConstraint();

		// Mirrors getSourceSide, but the default with neither end set is west, so an unconstrained
		// loop runs from north to west.
		if (c == null || c.isNone()) {
			// target has no port constraint
			PortConstraint other = layoutData.getEdgeData(selfloop).getSourcePortConstraint();
			if (other == null || other.isNone()) {
				// source has no port constraint
				c = PortConstraint.forSide(PortConstraint.WEST);
			} else if (other.isWest()) {
				c = PortConstraint.forSide(PortConstraint.WEST);
			} else if (other.isNorth()) {
				c = PortConstraint.forSide(PortConstraint.NORTH);
			} else if (other.isEast()) {
				c = PortConstraint.forSide(PortConstraint.EAST);
			} else if (other.isSouth()) {
				c = PortConstraint.forSide(PortConstraint.SOUTH);
			}
		}
		return c;
	}

	/**
	 * Read by the length providers at call time and by each new SelfloopCalculator, so a change
	 * takes effect on the next routeEdges.
	 */
	public void setDefaultDistance(double defaultDistance) {
		this.defaultDistance = defaultDistance;
	}

	public double getSideDistance() {
		return sideDistance;
	}

	public void setSideDistance(double sideDistance) {
		this.sideDistance = sideDistance;
	}

	/**
	 * Orders a node's selfloops before routeEdges assigns port positions.
	 */
	static final class PortComparator implements Comparator {
		LayoutGraph graph;
		LayoutContext layoutData;

		PortComparator(LayoutGraph graph, LayoutContext layoutData) {
			this.graph = graph;
			this.layoutData = layoutData;
		}

		/**
		 * Indexed by sd: only opposite sides (sd 2) get priority 1, so those loops sort after all
		 * others.
		 */
		static final int[] sidePriority = new int[] {
				0,
				0,
				1,
				0
		};

		public int compare(Object edge1, Object edge2) {
			PortConstraint s1 = EdgeRouter.getSourceSide(graph,
					layoutData, (Edge) edge1);
			PortConstraint s2 = EdgeRouter.getSourceSide(graph,
					layoutData, (Edge) edge2);
			PortConstraint t1 = EdgeRouter.getTargetSide(graph,
					layoutData, (Edge) edge1);
			PortConstraint t2 = EdgeRouter.getTargetSide(graph,
					layoutData, (Edge) edge2);
			int sc1 = OrthogonalEdgeRouter.sideFromCode(s1.getSide(), 2);
			int sc2 = OrthogonalEdgeRouter.sideFromCode(s2.getSide(), 2);
			int tc1 = OrthogonalEdgeRouter.sideFromCode(t1.getSide(), 0);
			int tc2 = OrthogonalEdgeRouter.sideFromCode(t2.getSide(), 0);
			int sd1 = 4 + tc1 - sc1 & 3;
			int sd2 = 4 + tc2 - sc2 & 3;
			// When both loops join opposite sides, the loop whose smaller side code is larger
			// comes first. For example, min 0 against min 1 gives 1, which puts the first loop
			// after the second.
			if (sd1 == 2 && sd2 == 2) {
				return -Math.min(sc1, tc1) + Math.min(sc2, tc2);
			}
			int ssp1 = sidePriority[sd1];
			int ssp2 = sidePriority[sd2];
			// With equal priority, loops fall back to ascending source side code.
			if (ssp1 == ssp2) {
				return sc1 - sc2;
			}
			return ssp1 - ssp2;
		}
	}

}
