package layout.organic2;

import java.util.ArrayList;
import app.layout.LayoutGraph;
import y.c.grouping.DpKeys;
import y.c.grouping.GroupTree;
import app.geometry.Margins;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.util.DataFactory;

/**
 * Sets preferred edge lengths and does the correct placement for nodes that are
 * inside of fixed groups.
 */
class FixedGroupInitializer implements Initializer {
	/**
	 * Simple rectangle with round corners to represent logical rectangular
	 * areas.
	 */
	static class RoundedBounds implements LayoutStep {
		private double radius = 50;
		private double width;
		private double height;
		private double x;
		private double y;
		/**
		 * Initialized while x, y, width and height are all still 0, so these start at 0; every
		 * setter recomputes them.
		 */
		private double centerX = x + width / 2.0;
		private double centerY = y + height / 2.0;

		public void setBounds(double px, double py, double pwidth, double pheight) {
			this.x = px;
			this.y = py;
			this.width = pwidth;
			this.height = pheight;
			centerX = this.x + this.width / 2.0;
			centerY = this.y + this.height / 2.0;
		}

		public double getRadius() {
			return radius;
		}

		public void setRadius(double radius) {
			this.radius = radius;
		}

		public double getHeight() {
			return height;
		}

		/**
		 * Keeps the center in step with the changed height; setWidth, setX and setY do the same
		 * for their fields.
		 */
		public void setHeight(double height) {
			this.height = height;
			this.centerY = this.y + height / 2.0;
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double width) {
			this.width = width;
			this.centerX = this.x + width / 2.0;
		}

		public double getX() {
			return x;
		}

		public void setX(double x) {
			this.x = x;
			this.centerX = this.x + this.width / 2.0;

		}

		public double getY() {
			return y;
		}

		public void setY(double y) {
			this.y = y;
			this.centerY = this.y + this.height / 2.0;
		}

		public RoundedBounds() {

		}

		public RoundedBounds(double px, double py, double pwidth, double pheight, double radius) {
			setBounds(px, py, pwidth, pheight);
			this.radius = radius;
		}

		/**
		 * Computes the displacement to avoid drifting away from
		 * the bounding rectangle.
		 */
		public Position computeDisplacement(NodeInfo node, LayoutState state, MutablePoint3D result) {
			Position pos = node.getPosition();
			if (width <= 0 || height <= 0) {
				return result;
			}

			// width and height of 'straight' side
			double straightWidth = width - 2 * radius;
			double straightHeight = height - 2 * radius;

			// offsets
			double xOffset = pos.getX() - centerX - node.getOffset();
			double yOffset = pos.getY() - centerY - node.getOffset();
			if (Math.abs(xOffset) > width / 2.0 || Math.abs(yOffset) > height / 2.0) {
				// node is completely outside of our area
				result.reset();
				return result;
			}

			double vX = 0;
			double vY = 0;

			if (Math.abs(xOffset) <= straightWidth / 2.0 && Math.abs(yOffset) <= straightHeight / 2.0) {
				// inside the inner 'straight' rectangular area
				result.setCoordinates(xOffset, yOffset, 0);
				result.normalize();
				return result;
			}

			// we are inside the 'round' part
			if (xOffset > straightWidth / 2.0) {
				// Distance from the node to the right edge, positive while the node is inside.
				vX = width / 2.0 - xOffset;
				if (Math.abs(yOffset) <= straightHeight / 2.0) {
					// we are inside the straight vertical area
					result.setCoordinates(vX / radius, 0, 0);
					return result;
				}

			} else if (xOffset < -straightWidth / 2.0) {
				vX = -width / 2.0 - xOffset;
				if (Math.abs(yOffset) <= straightHeight / 2.0) {
					// we are inside the straight vertical area
					result.setCoordinates(vX / radius, 0, 0);
					return result;
				}
			}

			if (yOffset > straightHeight / 2.0) {
				vY = height / 2.0 - yOffset;
				if (Math.abs(xOffset) <= straightWidth / 2.0) {
					// we are inside the straight horizontal area
					result.setCoordinates(0, vY / radius, 0);
					return result;
				}
			} else if (yOffset < -straightHeight / 2.0) {
				vY = -height / 2.0 - yOffset;

				if (Math.abs(xOffset) <= straightWidth / 2.0) {
					// we are inside the straight horizontal area
					result.setCoordinates(0, vY / radius, 0);
					return result;

				}
			}

			// we are inside one of the corners
			double dx = radius - Math.abs(vX);
			double dy = radius - Math.abs(vY);

			// dy^2+dx^2 = length^2
			double length2 = dx * dx + dy * dy;
			double length = Math.sqrt(length2);
			if (length > radius) {
				// outside of rounded rectangle
				result.reset();
				return result;
			}

			// Goes from 1 at the corner circle's center to 0 on the arc.
			double scale = 1 - length / radius;

			result.setCoordinates(vX, vY, 0);
			result.normalize();
			result.setScale(scale);
			return result;
		}
	}

	private NodeMap edgeRoutes;
	private GroupProviderList routeProvider;
	private final OrganicLayouter2 context;

	/**
	 * Group member provider that always uses the data provider given on
	 * creation, whose values are lists.
	 */
	static class GroupProviderList extends GroupMemberProvider {
		private DataProvider provider;

		GroupProviderList(DataProvider list) {
			this.provider = list;
		}

		protected DataProvider getDataProvider(LayoutGraph graph) {
			return provider;
		}
	}

	FixedGroupInitializer(OrganicLayouter2 context) {
		this.context = context;
	}

	/**
	 * Without a marker provider every group counts as fixed.
	 */
	private DataProvider getSelector(LayoutGraph graph) {
		DataProvider dp1 = graph.getDataProvider(FixedGroupingFeature.FIXED_GROUP_DP_KEY);
		if (dp1 == null) {
			dp1 = DataFactory.constant(Boolean.TRUE);
		}
		return dp1;
	}

	/**
	 * Sets preferred edge lengths and does the correct placement for nodes that
	 * are inside of fixed groups.
	 */
	public void initialize(LayoutState state, SweepHelper sweep) {
		int mode = SweepHelper.mode;
		
		LayoutGraph graph = sweep.getGraph();
		if (!GroupTree.isGroupGraph(graph))
			return;

		DataProvider dpGroup = graph.getDataProvider(DpKeys.GROUP_DP_KEY);

		edgeRoutes = graph.createNodeMap();

		GroupTree groupTree = new GroupTree(graph);

		// The following maps are used to store intermediate results.
		NodeMap innerValues = graph.createNodeMap();
		NodeMap restrictions = graph.createNodeMap();
		ArrayList outerValues = new ArrayList();

		// Default insets of group nodes.
		Margins defaultInsets = new Margins(5, 5, 5, 5);

		// Decides whether a group node is a fixed group.
		DataProvider dpFixed = getSelector(graph);

		int handledCount = 0;

		// First create the restrictions of each fixed group.
		int count;
		{NodeCursor nc = graph.nodeCursor();
		while (true) {
			if (nc.ok()) {
				Node v = nc.node();
				count = groupTree.contains(v) ? 1 : 0;
				if (mode != 0)
					break;
				if (count != 0 && dpFixed.getBoolean(v)) {
					handledCount++;

					Margins insets = defaultInsets;
					if (dpGroup != null) {
						Margins dpInsets = Margins.valueOf(dpGroup.get(v));
						if (dpInsets != null)
							insets = dpInsets;
					}

					double x = graph.getX(v) + insets.left;
					double y = graph.getY(v) + insets.top;
					double w = graph.getWidth(v) - insets.left - insets.right;
					double h = graph.getHeight(v) - insets.top - insets.bottom;

					// A tenth of the smaller inner side; a 200x100 inner area gives 10, used as
					// the corner radius and as the outer margin.
					double diameter = Math.min(w, h) / 10.0;

					// Bounds for the nodes inside the group.
					Annealer restriction = new Annealer(new BoundingBox(x, y, w, h, diameter), Annealer.INSIDE,
							0.0, 1.0);
					restriction.setWeight(10.0);
					ArrayList restrictions2 = new ArrayList(1);
					restrictions2.add(restriction);
					innerValues.set(v, restrictions2);

					// Keeps other nodes out of a rounded area that extends one diameter beyond the
					// group on every side.
					Annealer outerRestrict = new Annealer(new RoundedBounds(
							graph.getX(v) - diameter, graph.getY(v) - diameter,
							graph.getWidth(v) + 2 * diameter, graph.getHeight(v) + 2 * diameter, diameter),
							Annealer.OUTSIDE, 0.0, 1.0);
					outerRestrict.setMode(Annealer.EXCLUSIVE);
					outerRestrict.setWeight(10.0);

					// Only top-level fixed groups go into the shared outer list; nested ones are
					// added to their ancestor's inner list below.
					if (groupTree.parent(v) == groupTree.root()) {
						outerValues.add(outerRestrict);
					}
					restrictions.set(v, outerRestrict);

					// Fixed group nodes themselves do not move during the layout.
					sweep.getMutableNode(v).setMass(1.0);
					sweep.getMutableNode(v).setFixed(true);
				}

				nc.next();
				if (mode == 0)
					continue;
			}
			count = handledCount;
			break;
		}
		}

		// Add the outer restriction of each fixed group to the inner values of
		// its nearest fixed ancestor group.
		int count2;
		collect: {
			if (count > 0) {
				NodeCursor nc2 = graph.nodeCursor();
				boolean ok = nc2.ok();
				nodes: while (ok) {
					Node v = nc2.node();
					count2 = groupTree.contains(v) ? 1 : 0;
					if (mode != 0)
						break collect;
					if (count2 != 0 && dpFixed.getBoolean(v)) {
						Node n = groupTree.parent(v);
						while (n != groupTree.root()) {
							ok = dpFixed.getBoolean(n);
							if (mode != 0)
								continue nodes;
							if (ok)
								break;

							n = groupTree.parent(n);
							if (mode != 0)
								break;
						}
						// If no fixed ancestor exists, the outer restriction stays only in
						// outerValues, and only for top-level groups.
						if (n != groupTree.root()) {
							((ArrayList) innerValues.get(n)).add(restrictions.get(v));
						}
					}

					nc2.next();
					if (mode != 0)
						break;
					ok = nc2.ok();
				}
			}
			count2 = handledCount;
		}

		if (count2 > 0) {
			// Assign the restrictions of the nearest fixed ancestor group to each node.
			{NodeCursor nc = graph.nodeCursor();
			boolean ok = nc.ok();
			nodes: while (ok) {
				Node v = nc.node();
				SweepHelper.MutableNode mv = sweep.getMutableNode(v);
				if (mode != 0)
					return;
				// Unmarked nodes are handled even when they are fixed groups themselves; nodes
				// outside any fixed group get the top-level exclusion areas.
				if (!mv.isMarked() || !dpFixed.getBoolean(v)) {
					Node n = groupTree.parent(v);
					while (n != groupTree.root()) {
						ok = dpFixed.getBoolean(n);
						if (mode != 0)
							continue nodes;
						if (ok)
							break;
						n = groupTree.parent(n);
						if (mode != 0)
							break;
					}
					if (n != groupTree.root()) {
						edgeRoutes.set(v, innerValues.get(n));
						if (mode != 0)
							edgeRoutes.set(v, outerValues);
					} else {
						edgeRoutes.set(v, outerValues);
					}
				}
				nc.next();
				if (mode != 0)
					break;
				ok = nc.ok();
			}
			}

			// Set preferred lengths of edges that connect to nodes in fixed groups.
			{EdgeCursor ec = graph.edgeCursor();
			while (ec.ok()) {
				Edge e = ec.edge();
				if (mode != 0) {
					groupTree.dispose();
					return;
				}
				lengths: {
					if (!groupTree.isSkipped(e)) {
						Node source = e.source();
						Node target = e.target();

						Node sourceParent = groupTree.parent(source);
						Node targetParent = groupTree.parent(target);

						boolean sourceFixed = sourceParent != groupTree.root()
								&& dpFixed.getBoolean(sourceParent);
						boolean targetFixed = targetParent != groupTree.root()
								&& dpFixed.getBoolean(targetParent);

						// Edges between different fixed groups get the distance between the group
						// centers as length, since the groups do not move.
						if (sourceFixed && targetFixed && targetParent != sourceParent) {
							double x1 = graph.getCenterX(sourceParent);
							double y1 = graph.getCenterY(sourceParent);

							double x2 = graph.getCenterX(targetParent);
							double y2 = graph.getCenterY(targetParent);

							double width = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
							sweep.getEdgeInfo(e).setLength(width);
							if (mode == 0)
								break lengths;
						}
						// An edge from the top level into a fixed group gets 0.3 of the group's
						// half diagonal; e.g. 60x80 gives 0.3*50 = 15.
						if (targetFixed && sourceParent == groupTree.root()) {
							double w = graph.getWidth(targetParent) / 2.0;
							double h = graph.getHeight(targetParent) / 2.0;
							double r = Math.sqrt(w * w + h * h);
							sweep.getEdgeInfo(e).setLength(r * 0.3);
							if (mode == 0)
								break lengths;
						}
						if (targetParent == groupTree.root() && sourceFixed) {
							double w = graph.getWidth(sourceParent) / 2.0;
							double h = graph.getHeight(sourceParent) / 2.0;
							double r = Math.sqrt(w * w + h * h);
							sweep.getEdgeInfo(e).setLength(r * 0.3);
						}
					}
				}
				ec.next();
				if (mode != 0)
					break;
			}
			}
			// Register the restrictions of each node as placement strategy.
			routeProvider = new GroupProviderList(edgeRoutes);
			context.setPlacementStrategy(routeProvider);
		}

		graph.disposeNodeMap(innerValues);
		graph.disposeNodeMap(restrictions);
		groupTree.dispose();
	}

	/**
	 * Safe to call repeatedly; each part is released only once and then set to null.
	 */
	void reset(SweepHelper sweep) {
		if (edgeRoutes != null) {
			sweep.getGraph().disposeNodeMap(edgeRoutes);
			edgeRoutes = null;
		}
		if (routeProvider != null) {
			context.removePlacementStrategy(routeProvider);
			routeProvider = null;
		}
	}
}
