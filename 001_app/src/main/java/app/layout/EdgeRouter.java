/*
 * Lays out a graph in phases: a PlacementStep fills a node map with an int per node, doLayout
 * marks each edge whose end nodes hold different ints, and the optional delegate lays out the
 * graph with those edges hidden. The optional node and edge routing steps then receive the node
 * map and the marks. The nested classes are ready-made steps. EdgeSpacingPlacer fills the map
 * through LayerAssigner, NodeRouter and EdgeBendRouter drive an OrthogonalEdgeRouter, and
 * PortLabelRouter drives a SpacingModel. EdgeBendRouter and PortLabelRouter swap data providers on
 * the graph for their run and put the earlier ones back.
 */
package app.layout;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.orthogonal.KeyedSpacingModel;
import app.layout.orthogonal.OrthogonalEdgeRouter;
import app.layout.orthogonal.OrthogonalSegmentDistributor;
import app.layout.orthogonal.SpacingModel;
import app.tree.GraphComponents;
import app.tree.LayerAssigner;
import app.util.GraphSearch;
import java.awt.Rectangle;

/**
 * Partitions the nodes, marks the edges that connect different partitions and
 * hands them to the configured routing steps.
 */
public class EdgeRouter extends AbstractLayouter {
	/**
	 * Node routing step that runs its OrthogonalEdgeRouter with the edges marked in edgeIds hidden
	 * through a GraphSearch, the same way doLayout treats the delegate. The router is created with
	 * mode 5 and can be replaced through setRouter; nodeIds is not read.
	 */
	public static class NodeRouter implements EdgeRouter.NodeRoutingStep {
		OrthogonalEdgeRouter router;

		public NodeRouter() {
			this.router = new OrthogonalEdgeRouter();
			router.setMode((byte) 5);
		}

		public void route(LayoutGraph layoutGraph, DataProvider nodeIds,
				DataProvider edgeIds) {
			GraphSearch filter = new GraphSearch(layoutGraph);
			filter.removeEdgeList(new EdgeList(layoutGraph.getEdgeCursor(),
					edgeIds));
			router.doLayout(layoutGraph);
			filter.removePending();
		}

		/**
		 * @return Returns the router.
		 */
		public OrthogonalEdgeRouter getRouter() {
			return router;
		}

		/**
		 * @param router The router to set.
		 */
		public void setRouter(OrthogonalEdgeRouter router) {
			this.router = router;
		}
	}

	public boolean canLayout(LayoutGraph layoutGraph) {
		return canLayoutDefault(layoutGraph);
	}

	public static class EdgeSpacingPlacer implements PlacementStep {
		int spacing;

		int maxLength = Integer.MAX_VALUE;

		public int getMaxLength() {
			return maxLength;
		}

		public void setMaxLength(int maxLength) {
			this.maxLength = maxLength;
		}

		/**
		 * @return Returns the spacing.
		 */
		public int getSpacing() {
			return spacing;
		}

		/**
		 * @param spacing The spacing to set.
		 */
		public void setSpacing(int spacing) {
			this.spacing = spacing;
		}

		public void place(LayoutGraph layoutGraph, NodeMap pptLocalPrecursors) {
			int numConnCmpnts = GraphComponents
					.connectedComponents(layoutGraph).length;

			// The limit grows by one for each connected component beyond the first: with maxLength
			// 10 and 3 components, lclMaxLen is 12. With the default Integer.MAX_VALUE the sum
			// wraps to a negative value, and the check below falls back to maxLength.
			int lclMaxLen = maxLength;

			if (numConnCmpnts > 1) {
				lclMaxLen += (numConnCmpnts - 1);

				if (lclMaxLen <= 0) {
					lclMaxLen = maxLength;
				}
			}

			// doLayout later reads this node map with getInt, so whatever assignLayers stores in
			// it decides which edges get marked. The spacing passed is the smaller of the
			// configured spacing and getMaxSpacing().
			LayerAssigner.assignLayers(layoutGraph, pptLocalPrecursors, false,
					Math.min(spacing, layoutGraph.getMaxSpacing()), lclMaxLen,
					null);
		}
	}

	/**
	 * Edge routing step that passes the marked edges to its OrthogonalEdgeRouter by registering
	 * them under the router's item key. getItem and setItem read and write that key on the router
	 * itself, so setBuffer also changes the key.
	 */
	public static class EdgeBendRouter implements EdgeRouter.EdgeRoutingStep {
		OrthogonalEdgeRouter buffer;

		public EdgeBendRouter() {
			this.buffer = new OrthogonalEdgeRouter();
			buffer.setInitialOffset(0.0D);
		}

		public Object getItem() {
			return buffer.getItem();
		}

		public void setItem(Object item) {
			buffer.setItem(item);
		}

		public void route(LayoutGraph layoutGraph, DataProvider nodeIds,
				DataProvider edgeIds) {
			// The provider already registered under the item key is saved and replaced by edgeIds
			// for the run in mode 2. Afterwards it is removed, and put back only if one existed,
			// so the graph's providers end as they were.
			Object currentItem = getItem();
			DataProvider temporary = layoutGraph.getDataProvider(currentItem);
			layoutGraph.setDataProvider(currentItem, edgeIds);

			buffer.setItem(currentItem);
			buffer.setMode((byte) 2);
			buffer.doLayout(layoutGraph);

			layoutGraph.removeDataProvider(currentItem);

			if (temporary != null) {
				layoutGraph.setDataProvider(currentItem, temporary);
			}
		}

		/**
		 * Returns the buffer.
		 * @return OrthogonalEdgeRouter
		 */
		public OrthogonalEdgeRouter getBuffer() {
			return buffer;
		}

		/**
		 * Sets the buffer.
		 * 
		 * @param routerInjected The buffer to set.
		 */
		public void setBuffer(OrthogonalEdgeRouter routerInjected) {
			this.buffer = routerInjected;
		}
	}

	/* Routes the marked edges with a spacing model, either selected by key
	 * or guided by port side constraints.
	 */
	public static class PortLabelRouter implements EdgeRouter.EdgeRoutingStep {
		// Configuration. 
		private static final boolean USE_HORIZONTAL = false;
		private static final boolean USE_VERTICAL = true;
		private static final boolean ALLOW_OVERLAP = false;
		private static final byte PRIORITY = 1;

		private SpacingModel spacingModel;
		private Object key;
		/**
		 * Selects the branch in route: true registers the marked edges under key; false, the
		 * default, passes them through port side constraints.
		 */
		private boolean useKey;
		/**
		 * Margin around the graph bounds, as a fraction of its size, used by placeLabels. Any
		 * negative value, such as the default -1, makes both margins negative, so no frame nodes
		 * are created.
		 */
		private double sideRatio;

		public PortLabelRouter() {
			SpacingModel.Options options = new SpacingModel.Options();
			options.setPortMode(PRIORITY);
			options.setSideSpacing(0.75);
			spacingModel = new SpacingModel();
			spacingModel.setOptions(options);
			key = LayouterKeys.SELECTED_EDGES_KEY;
			useKey = false;
			sideRatio = -1.0;
		}

		public boolean isUseKey() {
			return useKey;
		}

		public void setUseKey(boolean val) {
			useKey = val;
		}

		public Object getKey() {
			return key;
		}

		public void setKey(Object val) {
			key = val;
		}

		public SpacingModel getSpacingModel() {
			return spacingModel;
		}

		public void setSpacingModel(SpacingModel val) {
			spacingModel = val;
		}

		public double getSideRatio() {
			return sideRatio;
		}

		public void setSideRatio(double val) {
			sideRatio = val;
		}

		public void route(LayoutGraph layoutGraph, DataProvider nodeIds,
				DataProvider edgeIds) {
			if (useKey) {
				routeWithKey(layoutGraph, edgeIds);
				return;
			}
			routeSides(layoutGraph, edgeIds);
		}

		private void routeWithKey(LayoutGraph layoutGraph, DataProvider pptSelectedEdgeIds) {
			// The marked edges are registered under the key for the duration of placeLabels; any
			// provider registered there before is restored afterwards.
			DataProvider keyDpOld = layoutGraph.getDataProvider(key);
			layoutGraph.setDataProvider(key, pptSelectedEdgeIds);

			// Only the two delegate types tested here learn the key; any other delegate is left as
			// it is.
			LayouterKeys delegate = spacingModel.getDelegate();

			if (delegate instanceof SpacingModel.Options) {
				((SpacingModel.Options) delegate).setKey(key);
			}
			
			else if (delegate instanceof KeyedSpacingModel) {
				((KeyedSpacingModel) delegate).setKey(key);
			}

			LayouterKeys secondaryDelegate = spacingModel
					.getSecondaryDelegate();
			if (secondaryDelegate instanceof OrthogonalSegmentDistributor) {
				((OrthogonalSegmentDistributor) secondaryDelegate)
						.setAffectedEdgesKey(key);
			}

			placeLabels(layoutGraph);

			layoutGraph.removeDataProvider(key);

			if (keyDpOld != null) {
				layoutGraph.setDataProvider(key, keyDpOld);
			}
		}

		private void routeSides(LayoutGraph layoutGraph,
				DataProvider pptSelectedEdgeIds) {
			DataProvider toDpOld = layoutGraph
					.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
			DataProvider fromDpOld = layoutGraph
					.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);

			EdgeMap side4SrcEdMap = layoutGraph.createEdgeMap();
			EdgeMap side4TrgtEdMap = layoutGraph.createEdgeMap();

			PortSideCalculator calc = new PortSideCalculator();
			EdgeCursor selectedEdgeCursor = layoutGraph.getEdgeCursor();

			while (selectedEdgeCursor.valid()) {
				Edge thisEdge = selectedEdgeCursor.edge();
				// Each edge end is handled on its own. A constraint from the earlier provider is
				// copied unchanged. Otherwise an unmarked edge gets the side its current path
				// crosses, computed weak because ALLOW_OVERLAP is passed as the strength flag, and
				// a marked edge gets no entry. For example, an unmarked edge whose first segment
				// crosses its source's west side gets a weak WEST source constraint.
				boolean isEdgeSelected = pptSelectedEdgeIds.getBool(thisEdge);

				Object thisEdgesFromDp = (fromDpOld != null) ? fromDpOld
						.get(thisEdge) : null;
				if (thisEdgesFromDp != null) {
					side4SrcEdMap.set(thisEdge, thisEdgesFromDp);
				}
				
				else if (!isEdgeSelected) {
					// We compute the side for non-selected edges.
					side4SrcEdMap
							.set(thisEdge, calc.getPortSide(layoutGraph,
									thisEdge, true, ALLOW_OVERLAP));
				}

				Object thisEdgesToDp = (toDpOld != null) ? toDpOld.get(thisEdge)
						: null;

				if (thisEdgesToDp != null) {
					side4TrgtEdMap.set(thisEdge, thisEdgesToDp);
				}
				
				else if (!isEdgeSelected) {
					// We compute the side for non-selected edges.
					side4TrgtEdMap
							.set(thisEdge, calc.getPortSide(layoutGraph,
									thisEdge, false, ALLOW_OVERLAP));
				}

				selectedEdgeCursor.next();
			}

			layoutGraph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, side4SrcEdMap);
			layoutGraph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, side4TrgtEdMap);

			placeLabels(layoutGraph);

			// The temporary providers are removed and their maps disposed before the saved
			// providers, if any, are set back.
			layoutGraph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
			layoutGraph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);

			layoutGraph.disposeEdgeMap(side4TrgtEdMap);
			layoutGraph.disposeEdgeMap(side4SrcEdMap);

			if (fromDpOld != null)
				layoutGraph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, fromDpOld);

			if (toDpOld != null)
				layoutGraph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, toDpOld);
		}

		private void placeLabels(LayoutGraph layoutGraph) {
			Rectangle bounds = layoutGraph.getBoundingBox();
			double w = bounds.width;
			double h = bounds.height;
			double aspect = h == 0.0 ? 1.0D : w / h;

			double ddHrzn;
			double ddVert;

			// When h is not zero, both branches reduce to ddHrzn = w * sideRatio and ddVert = h *
			// sideRatio, which keeps the aspect ratio. Example: w 200, h 100, sideRatio 0.1 gives
			// ddVert 10 and ddHrzn ((100 + 20) * 2 - 200) / 2 = 20, an area of 240 by 120. With h
			// 0, aspect is 1 and the else branch gives ddVert = w * (1 + 2 * sideRatio) / 2.
			if (aspect > 1.0) {
				if (USE_VERTICAL) {
					ddVert = h * sideRatio;
					ddHrzn = ((h + 2 * ddVert) * aspect - w) / 2.0;
				}
				
				else {
					ddHrzn = w * sideRatio;
					ddVert = ((w + 2 * ddHrzn) / aspect - h) / 2.0;
				}
			}
			
			else {
				ddHrzn = w * sideRatio;
				ddVert = ((w + 2 * ddHrzn) / aspect - h) / 2.0;
			}

			// Temporary border nodes frame the area available for routing.
			Node horzTopNode = null;
			Node horzBotNode = null;
			Node vertLfNode = null;
			Node vertRhtNode = null;

			// Both horizontal bars are 10 thick and 20 wider than the widened area, with a
			// negative ddHrzn clamped to 0. The top bar's lower edge lies at bounds.y - ddVert,
			// and the bottom bar starts at bounds.y + h + ddVert. A negative ddVert skips both
			// bars.
			if (ddVert >= 0.0) {
				double orginalHrzn = Math.max(ddHrzn, 0.0);
				horzTopNode = layoutGraph.createNode();
				layoutGraph.setSize(horzTopNode, w + 2 * orginalHrzn + 20.0,
						10.0D);
				layoutGraph.setLocation(horzTopNode, bounds.x - orginalHrzn
						- 10.0, bounds.y - ddVert - 10.0);
				horzBotNode = layoutGraph.createNode();
				layoutGraph.setSize(horzBotNode, w + 2 * orginalHrzn + 20.0,
						10.0D);
				layoutGraph.setLocation(horzBotNode, bounds.x - orginalHrzn
						- 10.0, bounds.y + h + ddVert);
			}

			// The vertical bars are 10 wide, with inner edges at bounds.x - ddHrzn and bounds.x +
			// w + ddHrzn. Their height is h widened by ddVert, clamped at 0.
			if (ddHrzn >= 0.0) {
				double orignalVert = Math.max(ddVert, 0.0);
				vertLfNode = layoutGraph.createNode();
				layoutGraph.setSize(vertLfNode, 10.0D, (h + 2 * orignalVert));
				layoutGraph.setLocation(vertLfNode, bounds.x - ddHrzn - 10.0,
						bounds.y - orignalVert);

				vertRhtNode = layoutGraph.createNode();
				layoutGraph.setSize(vertRhtNode, 10.0D, (h + 2 * orignalVert));
				layoutGraph.setLocation(vertRhtNode, bounds.x + w + ddHrzn,
						bounds.y - orignalVert);
			}

			spacingModel.doLayout(layoutGraph);

			if (vertRhtNode != null) {
				layoutGraph.removeNode(vertRhtNode);
			}
			
			if (vertLfNode != null) {
				layoutGraph.removeNode(vertLfNode);
			}
			
			if (horzBotNode != null) {
				layoutGraph.removeNode(horzBotNode);
			}
			
			if (horzTopNode != null) {
				layoutGraph.removeNode(horzTopNode);
			}
		}
	}

	PlacementStep placement;

	NodeRoutingStep nodeRouting;

	EdgeRoutingStep edgeRouting;

	public void doLayout(LayoutGraph layoutGraph) {
		// The placement step is required because the edge marks are derived from the node map it
		// fills; the delegate and both routing steps are optional.
		if (placement == null) {
			throw new IllegalStateException(
					"PartitionFinder must not be null");
		}

		NodeMap pptLocalPrecursors = layoutGraph.createNodeMap();

		placement.place(layoutGraph, pptLocalPrecursors);

		// Marks the edges that connect different partitions.
		EdgeMap isSelected = layoutGraph.createEdgeMap();

		EdgeCursor ec = layoutGraph.getEdgeCursor();

		while (ec.valid()) {
			Edge egThs = ec.edge();
			// An edge is marked when its end nodes hold different ints, for example 0 at the
			// source and 1 at the target. Edges between nodes with equal values, including
			// self-loops, stay unmarked.
			isSelected.setBool(egThs, pptLocalPrecursors.getInt(egThs
					.source()) != pptLocalPrecursors.getInt(egThs.target()));
			ec.next();
		}

		// The delegate runs with the marked edges hidden.
		if (getDelegate() != null) {
			GraphSearch search = new GraphSearch(layoutGraph);
			search.removeEdgeList(new EdgeList(layoutGraph.getEdgeCursor(),
					isSelected));
			getDelegate().doLayout(layoutGraph);
			search.removePending();
		}

		// Node routing runs before edge routing, both after the delegate, and both get the same
		// node map and marks.
		if (nodeRouting != null) {
			nodeRouting.route(layoutGraph, pptLocalPrecursors, isSelected);
		}

		if (edgeRouting != null) {
			edgeRouting.route(layoutGraph, pptLocalPrecursors, isSelected);
		}

		// Both maps are disposed here, so no step may keep them after its call returns.
		layoutGraph.disposeEdgeMap(isSelected);
		layoutGraph.disposeNodeMap(pptLocalPrecursors);
	}

	/**
	 * Returns the placement step.
	 * @return PlacementStep
	 */
	public PlacementStep getPlacement() {
		return placement;
	}

	/**
	 * Sets the placement step.
	 */
	public void setPlacement(PlacementStep placementInjected) {
		this.placement = placementInjected;
	}

	public NodeRoutingStep getNodeRouting() {
		return nodeRouting;
	}

	public void setNodeRouting(NodeRoutingStep nodeRoutingInjected) {
		this.nodeRouting = nodeRoutingInjected;
	}

	public EdgeRoutingStep getEdgeRouting() {
		return edgeRouting;
	}

	public void setEdgeRouting(EdgeRoutingStep edgeRoutingInjected) {
		this.edgeRouting = edgeRoutingInjected;
	}

	/**
	 * Assigns each node of the graph to a partition.
	 */
	public static interface PlacementStep {
		void place(LayoutGraph layoutGraph, NodeMap pptLocalPrecursors);
	}

	public static interface NodeRoutingStep {

		void route(LayoutGraph layoutGraph, DataProvider nodeIds,
				DataProvider edgeIds);
	}

	public static interface EdgeRoutingStep {

		void route(LayoutGraph layoutGraph, DataProvider dpcNodeIds,
				DataProvider dpcEdgeInds);
	}
}
