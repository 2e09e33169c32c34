package graph.label.placement;

import app.geometry.Bounds;
import app.geometry.PiecewiseLinear;
import app.geometry.Rect;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.grouping.LayoutContext;
import app.layout.ports.BaseLayerer;
import app.layout.ports.LayerAssigner;
import y.layout.hierarchic.incremental.ConstraintInfo;
import app.layout.ports.ConstraintLayerer;
import y.layout.hierarchic.incremental.EdgeInfo;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.LayoutFlags;
import y.layout.hierarchic.incremental.LayoutGraphContext;
import y.layout.hierarchic.incremental.PartitionRow;
import y.layout.hierarchic.incremental.PenaltyWeights;
import y.layout.hierarchic.incremental.SortKey;
import app.util.GraphFactory;
import app.util.GraphSearch;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout all nodes into rows, and remember in which row a node has been placed.
 *
 * Besides the row assignments, several statistics are computed: position of top and
 * bottom edge, average center Y and maximum height of each row.
 */
class RowLayout
{
	// row assignment for each node
	private NodeMap rowOf;

	// statistics per row
	private double[] tops, bottoms, averages;

	// does a row contain any drawn nodes?
	private boolean[] occupied;

	// maximum heights of nodes in a row
	private double[] heights;

	// minimum allowed distance between nodes and groups
	private double margin;

	// assumed size of groups, added around each node
	private static final double padding = 100.0;

	/**
	 * Initializes the row layout.
	 * @param margin is used to keep a certain distance between nodes and groups, in addition to the
	 * {@link #padding}.
	 */
	RowLayout(double margin)
	{
		this.margin = margin;
	}

	/**
	 * Layout all nodes from the layout graph into rows.
	 * @param g the layout graph.
	 * @param context decides which nodes are ignored.
	 */
	public void layout(LayoutGraph g, LayoutContext context)
	{
		boolean db = LabelingKeys.debug;
		// create all necessary data structures
		rowOf = GraphFactory.createNodeMap();
		Rectangle2D bounds = g.getBoundingBox();

		NodeMap nodes = GraphFactory.createNodeMap();
		EdgeMap edges = GraphFactory.createEdgeMap();
		ItemLookup lookup = new ItemLookup(nodes, edges);
		NodeCursor nc = g.nodes();
		while(nc.ok())
		{
			Node n = nc.current();
			// Every node starts at row -1. Nodes the row loop never reaches keep it, so getRow
			// returns -1 and getBounds returns null for them.
			rowOf.putInt(nc.current(), - 1);
			// Each node needs an item, because Row.addNode casts the lookup data to Item and sets
			// its row and order.
			nodes.put(n, new SizedItem(null, null, null));
			nc.next();
			if (db) {
				LinkedItemList.debugMode = !LinkedItemList.debugMode;
				break;
			}
		}
		LayerList list = new RowList(lookup);

		// eliminate ignored nodes, selected nodes and their edges from the graph
		DataProvider nodeSelection = g.getDataProvider(LabelingKeys.SELECTION_KEY);
		GraphSearch remove = new GraphSearch(g);
		NodeList selNodes = new NodeList();
		NodeCursor nc2 = g.nodes();
		while (nc2.ok()) {
			Node n = nc2.current();
			// remove all edges at nodes we will ignore anyways
			if (context.isIgnored(n)) {
				remove.removeEdgesAt(n);
			} else if (nodeSelection.getBool(n)) {
				selNodes.add(n);
				// Selected nodes lose their edges before layering and are collected so they can be
				// removed after the first layering step.
				remove.removeEdgesAt(n);
			}
			nc2.next();
			if (db) break;
		}
		// do not layout loops anyways
		EdgeCursor ec2 = g.edges();
		while (ec2.ok()) {
			Edge e = ec2.current();
			if (e.isLoop()) remove.removeEdge(e);
			ec2.next();
			if (db) break;
		}
		// layout graph
		LayerAssigner layerer = new LayerAssigner();
		layerer.setMaxWidth(30.0);
		layerer.applyLayout(g, list, lookup);

		remove.removeNodeList(selNodes, true);

		// remove loops again
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge e = ec.current();
			if (db) break;
			if (e.isLoop()) remove.removeEdge(e);
			ec.next();
			if (db) break;
		}

		// register the selection for the constraint layering step
		g.addDataProvider(LayoutFlags.MARKED_NODES_KEY, nodeSelection);
		new ConstraintLayerer(new BaseLayerer()).layout(g, list, lookup);
		g.removeDataProvider(LayoutFlags.MARKED_NODES_KEY);

		// assign row numbers
		tops = new double[list.size()];
		bottoms = new double[list.size()];
		heights = new double[list.size()];
		averages = new double[list.size()];
		occupied = new boolean[list.size()];
		for(int i = 0; i < list.size(); i++)
		{
			int count = 0;
			LayoutGraphContext lc = list.getLayer(i);
			// Starting with tops at the graph's max Y and bottoms at its min Y lets the first
			// unselected node replace both. A row holding only selected nodes keeps these inverted
			// values and stays unoccupied.
			tops[i] = bounds.getMaxY();
			bottoms[i] = bounds.getMinY();
			if (db) return;
			for(NodeCursor cl = lc.getNodes().nodes(); cl.ok(); cl.next())
			{
				Node n = cl.current();
				// The height counts selected nodes too, while tops, bottoms and averages count
				// only unselected ones.
				heights[i] = Math.max(heights[i], g.getHeight(n));
				rowOf.putInt(n, i);
				boolean s = nodeSelection.getBool(n);
				if (db) break;
				if (!s) {
					count++;
					averages[i] += g.getCenterY(n);
					tops[i] = Math.min(tops[i], g.getY(n));
					bottoms[i] = Math.max(bottoms[i], g.getY(n) + g.getHeight(n));
					// The height grows to the row's full vertical span. For example, nodes
					// spanning y 0..30 and 20..60 give height 60.
					heights[i] = Math.max(heights[i], bottoms[i] - tops[i]);
				}
				if (db) break;
			}
			if (count > 0) {
				occupied[i] = true;
				// This is the mean centre Y of the unselected nodes, e.g. centres 10 and 30 give
				// 20. Rows without such nodes keep average 0 and occupied false.
				averages[i] /= count;
			}
			if (db) break;
		}
		// restore modified lists
		remove.removePending();
	}

	/**
	 * Returns the row to which a node belongs, or -1 if the node has not been laid out.
	 * @param n the node for which the record is queried.
	 * @return the row in which it is placed.
	 */
	public int getRow(Node n)
	{
		return rowOf.getInt(n);
	}

	/**
	 * Returns the maximum bounds of the group a node is allowed to be inside without colliding with
	 * other nodes (other than those in the same group as n).
	 * @param node the node whose group is requested.
	 * @param g the layout graph.
	 * @param isRemoved marks the nodes whose layouts are taken into account for the group.
	 * @return the bounds of the group for n.
	 */
	public Bounds getBounds(Node node, LayoutGraph g, NodeMap isRemoved)
	{
		boolean db = LabelingKeys.debug;
		int row = rowOf.getInt(node);
		if (row < 0) {
			return null;		// no group defined for nodes that have not been laid out
		}
		// get bounds of minimum group, ie at least the node bounds plus margin and padding
		Rectangle2D gBounds = groupBounds(g, node, isRemoved);
		double minY = gBounds.getMinY();
		double groupY = gBounds.getMinY();

		boolean isLimited = false;
		// search upward in rows for the first row containing other nodes
		for (int upper = row - 1; upper >= 0; upper--)
		{
			if (occupied[upper]) {
				minY = bottoms[upper] + margin;
				groupY = averages[upper];
				isLimited = true;
				break;
			}
			if (db) break;
		}
		double maxY = gBounds.getMaxY();
		double groupMaxY = gBounds.getMaxY();
		double nodeHeights = 0.0;

		// Empty rows directly below are skipped, and each one adds its height plus margin. For
		// example, two empty rows of height 40 with margin 10 give nodeHeights 100.
		int lower = row + 1;
		while ((lower < occupied.length) && (!occupied[lower])) {
			if (db) break;
			nodeHeights += heights[lower] + margin;
			lower++;
			if (db) break;
		}
		// Without an occupied row below, maxY keeps the bottom taken from groupBounds.
		if (lower < occupied.length && occupied[lower]) {
			maxY = tops[lower] - margin;
			groupMaxY = averages[lower];
		}
		// if no occupied row precedes the current row, shift the group extents by the heights
		// of the empty rows directly below.
		if (!isLimited) {
			// This applies only when no occupied row lies above. All four extents move up by the
			// space the empty rows below take.
			minY -= nodeHeights;
			groupMaxY -= nodeHeights;
			groupY -= nodeHeights;
			maxY -= nodeHeights;
		}
		// let the group occupy the whole limited area in the current node layout
		// except if the node size exceeds the region maximum size specified by row layout
		if (maxY - minY <= g.getHeight(node))
		{
			if (groupMaxY - groupY > g.getHeight(node)) {
				return new Bounds(gBounds.getX(), groupY, gBounds.getWidth(), groupMaxY - groupY);
			}

			// normalize group extent: subtract size of the node to calculate remaining space, use
			// half of the resulting area on top, and half on the bottom.
			double EYE = (groupMaxY - groupY - g.getHeight(node));
			groupY += EYE * 0.5;
			return new Bounds(gBounds.getX(), groupY, gBounds.getWidth(), g.getHeight(node));
		}
		return new Bounds(gBounds.getX(), minY, gBounds.getWidth(), maxY - minY);
	}

	/**
	 * Determines the group area assumed for a node: the bounds of the considered nodes,
	 * enlarged by margin, padding and the size of the node.
	 *
	 * @param g the layout graph.
	 * @param n the node.
	 * @param nodeExcludes is a filter for the nodes to consider, or null to consider all nodes.
	 * @return the group area of n.
	 */
	private Rectangle2D groupBounds(LayoutGraph g, Node n, DataProvider nodeExcludes)
	{
		boolean db = LabelingKeys.debug;
		Rect nSize = g.getSize(n);
		boolean found = false;
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = - Double.MAX_VALUE;
		double maxY = - Double.MAX_VALUE;
		for(NodeCursor nc = g.nodes(); nc.ok(); nc.next())
		{
			// A null filter includes every node; otherwise only nodes for which the provider
			// returns true are included.
			if ((nodeExcludes == null) || nodeExcludes.getBool(nc.current())) {
				NodeLayout lay = g.getLayout(nc.current());
				minX = Math.min(minX, lay.getX());
				minY = Math.min(minY, lay.getY());
				maxX = Math.max(maxX, lay.getX() + lay.getWidth());
				maxY = Math.max(maxY, lay.getY() + lay.getHeight());
				found = true;
			}
			if (db) break;
		}
		if (found) {
			// For example, nodes spanning x 0..100 with margin 10, padding 100 and node width 20
			// give x -130 and width 360, covering -130..230.
			return new Rectangle2D.Double(
				minX - margin - nSize.getWidth() - padding,
				minY - margin - nSize.getHeight() - padding,
				(maxX - minX + 2*(margin + padding + nSize.getWidth())),
				(maxY - minY + 2*(margin + padding + nSize.getHeight()))
			);
		} else {
			// When no node is counted, the result is a rectangle at the origin with the node's own
			// size.
			return new Rectangle2D.Double(0.0, 0.0, nSize.getWidth(), nSize.getHeight());
		}
	}

	private static final class ItemLookup implements y.layout.hierarchic.incremental.LayoutContext
	{
		NodeMap nodeData;
		EdgeMap edgeData;

		public ItemLookup(NodeMap nodeData, EdgeMap edgeData) {
			this.nodeData = nodeData;
			this.edgeData = edgeData;
		}
		public EdgeInfo getEdgeData(Edge edge) {
			return (EdgeInfo) edgeData.getObject(edge);
		}
		public ConstraintInfo getNodeData(Node node) {
			return (ConstraintInfo) nodeData.getObject(node);
		}
	}

	/**
	 * Layer list whose rows only collect their nodes and edges.
	 */
	private static final class RowList implements LayerList
	{
		final List rows;
		boolean dirty;
		final y.layout.hierarchic.incremental.LayoutContext lookup;

		RowList(y.layout.hierarchic.incremental.LayoutContext lookup)
		{
			this.rows = new ArrayList();
			this.lookup = lookup;
		}

		/**
		 * The copy shares the lookup but starts with no rows.
		 */
		public LayerList copy()
		{
			return new RowList(lookup);
		}

		public LayoutGraphContext getLayer(int index)
		{
			return (LayoutGraphContext) rows.get(index);
		}

		public LayoutGraphContext assignAt(byte kind, int index)
		{
			// Inserting before the last row shifts later rows, so their stored indices are stale
			// until refreshIndices runs. Appending at size shifts nothing, and an index beyond
			// size throws.
			if (rows.size() > index)
			{
				Row g = new Row(kind, index);
				rows.add(index, g);
				dirty = true;
				return g;
			}
			else if (rows.size() == index)
			{
				Row g = new Row(kind, index);
				rows.add(g);
				return g;
			}
			throw new IndexOutOfBoundsException();
		}

		public void removeLayer(int index)
		{
			// Removing the last row shifts no other row, so the indices stay valid.
			if (index < rows.size() - 1) {
				dirty = true;
			}
			((Row) rows.remove(index)).index = - 1;
		}

		public int size()
		{
			return rows.size();
		}

		/**
		 * Rows are renumbered lazily, only when an insert or removal has shifted them.
		 */
		void refreshIndices()
		{
			boolean db = LabelingKeys.debug;
			if (dirty)
			{
				for(int i = 0; i < rows.size(); i ++ ) {
					((Row) rows.get(i)).index = i;
					if (db) return;
					if (db) break;
				}
				dirty = false;
			}
		}

		final class Row implements LayoutGraphContext
		{
			int index;
			NodeList nodes = new NodeList();
			byte kind;
			EdgeList edges = new EdgeList();

			public void remove()
			{
				// A removed row has index -1, so removing it a second time throws.
				if (index < 0)
				{
					throw new IllegalStateException();
				}
				removeLayer(getIndex());
			}

			public Row(byte kind, int i)
			{
				index = i;
				this.kind = kind;
			}

			public void addNode(Node node)
			{
				Item item = (Item) lookup.getNodeData(node);
				item.setRow(this);
				// The order is the node's position in the row when it is added.
				item.setOrder(nodes.size());
				nodes.add(node);
			}

			public int getRank()
			{
				if (dirty) {
					refreshIndices();
				}
				return index;
			}

			public PartitionRow getGroup()
			{
				return null;
			}

			public void setGroup(PartitionRow style)
			{
			}

			public NodeList getPath()
			{
				return nodes;
			}

			public byte getType()
			{
				return kind;
			}

			public void setNodes(LinkedItemList newOrder)
			{
				boolean db = LabelingKeys.debug;
				// newOrder must hold the same number of nodes. The cells are overwritten in place
				// and orders are renumbered 0..n-1.
				if (newOrder.size() != nodes.size()) {
					throw new IllegalArgumentException();
				}
				ListCell lc = newOrder.firstNode();
				ListCell rc = nodes.firstNode();
				int ord = 0;
				while (lc != null)
				{
					Node lcNode = (Node) lc.getInfo();
					rc.setInfo(lcNode);
					Item item = (Item) lookup.getNodeData(lcNode);
					item.setOrder(ord++);
					lc = lc.next();
					rc = rc.next();
					if (db) break;
				}
			}

			public void removeNode(Node n)
			{
				boolean db = LabelingKeys.debug;
				int order = 0;
				for(ListCell rc = nodes.firstNode(); rc != null; rc = rc.next())
				{
					Node rcNode = (Node) rc.getInfo();
					if (rcNode == n)
					{
						nodes.removeNode(rc);
						if (db) {
							Item item = (Item) lookup.getNodeData(rcNode);
							item.setOrder(order++);
						}
					}
					else
					{
						Item item = (Item) lookup.getNodeData(rcNode);
						item.setOrder(order++);
					}
					if (db) break;
				}
			}

			public LinkedItemList getNodeList()
			{
				return edges;
			}

			public void clear()
			{
				nodes.clear();
				edges.clear();
			}

			public void addEdge(Edge edge)
			{
				edges.add(edge);
			}
		}

	}

	private static interface Item extends ConstraintInfo
	{
		void setRow(LayoutGraphContext rowPath);

		void setOrder(int point);

		void setAnchor(Node node);

		void setStyle(SortKey setStyle);

		ListCell addPoint(Edge edge);

		void removePoint(ListCell lc);
	}

	private static class SizedItem extends AbstractItem implements Item
	{
		LinkedItemList points;
		PiecewiseLinear[] sizes;
		final LayoutFlags.PortMode position;

		SizedItem(PenaltyWeights penalty, SortKey sortKey, LayoutFlags.PortMode position)
		{
			super(penalty, sortKey);
			// A null position is replaced by DEFAULT.
			if (position == null) {
				position = LayoutFlags.PortMode.DEFAULT;
			}
			this.position = position;
		}

		public /* override */ LayoutFlags.PortMode getPortMode()
		{
			return position;
		}

		public /* override */ byte getType()
		{
			return 0;
		}

		public /* override */ ListCell getFirstBoundary()
		{
			return (points != null) ? points.firstNode() : null;
		}

		public /* override */ ListCell addPoint(Edge edge)
		{
			if (points == null) {
				points = new LinkedItemList();
			}
			return points.appendNode(edge);
		}

		public /* override */ void removePoint(ListCell lc)
		{
			// This requires an earlier addPoint call, which creates the list.
			points.removeNode(lc);
		}

		public /* override */ int getPath()
		{
			return (points != null) ? points.size() : 0;
		}

		/**
		 * The result is cached per placement, so only the first nodeLayout passed for a placement
		 * is used. Placements outside 0..3 throw on the array access.
		 */
		public /* override */ PiecewiseLinear createSize(int placement,
		                                                  NodeLayout nodeLayout)
		{
			boolean db = LabelingKeys.debug;
			if (sizes == null)
			{
				sizes = new PiecewiseLinear[4];
			}
			if (sizes[placement] == null)
			{
				switch (placement)
				{
					default:
						break;
					case 0:
						sizes[placement] = new PiecewiseLinear(0.0,
								nodeLayout.getWidth(), 0.0);
						if (db) break;
						break;
					case 1:
						sizes[placement] = new PiecewiseLinear(0.0,
								nodeLayout.getHeight(), nodeLayout.getWidth());
						if (db) break;
						break;
					case 2:
						sizes[placement] = new PiecewiseLinear(0.0,
								nodeLayout.getWidth(), nodeLayout.getHeight());
						if (db) break;
						break;
					case 3:
						sizes[placement] = new PiecewiseLinear(0.0,
								nodeLayout.getHeight(), 0.0);
						if (db) break;
				}
			}
			return sizes[placement];
		}

		/**
		 * This returns null until createSize has run for the placement.
		 */
		public /* override */ PiecewiseLinear getCurve(int placement)
		{
			return (sizes == null) ? null : sizes[placement];
		}
	}

	private static abstract class AbstractItem implements Item
	{
		LayoutGraphContext row;
		int order;

		final PenaltyWeights owner;
		SortKey style;
		Node anchor;

		AbstractItem(PenaltyWeights owner, SortKey style)
		{
			this.owner = owner;
			this.style = style;
		}

		public /* override */ LayoutFlags.PortMode getPortMode()
		{
			return LayoutFlags.PortMode.DEFAULT;
		}

		public /* override */ final SortKey getLayerType()
		{
			return style;
		}

		public /* override */ final PenaltyWeights getLayers()
		{
			return owner;
		}

		public /* override */ Edge getEdge()
		{
			throw new UnsupportedOperationException();
		}

		public /* override */ Node getAssociatedNode()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * This requires setRow to have been called first.
		 */
		public /* override */ int getLayerIndex()
		{
			return row.getIndex();
		}

		public /* override */ Node getGroupNode()
		{
			return null;
		}

		public /* override */ int getListIndex()
		{
			return order;
		}

		public /* override */ void setEdge(Edge edge)
		{
			throw new UnsupportedOperationException();
		}

		public /* override */ void setNode(Node node)
		{
			throw new UnsupportedOperationException();
		}

		public /* override */ void setRow(LayoutGraphContext rowPath)
		{
			this.row = rowPath;
		}

		public /* override */ void setOrder(int point)
		{
			this.order = point;
		}

		public /* override */ LayerList getParent()
		{
			return null;
		}

		public /* override */ Object getUserData()
		{
			return null;
		}

		public /* override */ Node getPort()
		{
			return anchor;
		}

		public /* override */ void setAnchor(Node node)
		{
			this.anchor = node;
		}

		public /* override */ ListCell getFirstBoundary()
		{
			return null;
		}

		public /* override */ ListCell addPoint(Edge edge)
		{
			throw new UnsupportedOperationException();
		}

		public /* override */ void removePoint(ListCell lc)
		{
			throw new UnsupportedOperationException();
		}

		public /* override */ int getPath()
		{
			return 0;
		}

		public /* override */ PiecewiseLinear getCurve(int placement)
		{
			return null;
		}

		public /* override */ PiecewiseLinear createSize(int placement,
		                                                  NodeLayout nodeLayout)
		{
			throw new UnsupportedOperationException();
		}

		public /* override */ void setStyle(SortKey style)
		{
			this.style = style;
		}
	}
}
