/*
 * Lays out a graph with nested groups from the inside out, then positions the top level with the
 * core layouter. Group nodes are visited by walking the root's descendant list backwards. For a
 * group, placePorts redirects edges that cross its border onto the group node and gives them port
 * candidates, assignGroupKeys installs temporary grouping data, and the group's layouter runs. A
 * Policy then sizes the group, and applyEdgeRoutes reconnects the edges and records where their
 * routes leave their nodes, which shapes the candidates for enclosing groups. After the top-level
 * layout, translateSubtree carries group contents along with their moved groups. Fields hold
 * per-run maps and saved providers that doLayout restores and disposes at the end.
 */
package grouping;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.geometry.Bounds;
import app.geometry.PathCursor;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.AbstractPredicate;
import app.util.GraphFactory;
import app.util.GraphSearch;
import app.layout.AbstractLayouter;
import app.layout.LayoutUtils;
import app.layout.PortConstraint;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.layout.PortConstraintSet;
import app.layout.PortConstraintKeys;
import app.layout.PortConstraints;
import app.layout.LayoutGraph;
import app.layout.EdgePath;
import app.layout.grouping.LayoutContext;

/**
 * A Layouter with support for group nodes.
 * The contents of each group node are laid out first; afterwards the group is
 * handled as a single node by the layout of its parent.
 *
 * Edges entering or leaving a group get port candidates on the border of the group,
 * which are derived from the routes computed inside the group.
 */
public class PolicyState extends AbstractLayouter
{

	/**
	 * Data provider key for the layout algorithm that is used for the interior of a group node.
	 * If no provider is registered, the core layouter is applied for each group.
	 */
	public static final Object groupNodeLayouterKey = "y.layout.grouping.RecursiveGroupLayouter.GROUP_NODE_LAYOUTER_DPKEY";

	//layouter that does nothing
	public static final LayouterKeys noOpLayouter = new NoOpLayouter();

	/**
	 * Added to the weight of a border candidate that is not the middle stub of its side, so the
	 * centred stub is cheapest; also the base weight passed to createAllPorts.
	 */
	private static final double unitCost = 1;
	/**
	 * Added to a candidate's weight when its stub lies within proximityRadius of a recorded route
	 * crossing on that side.
	 */
	private static final double bendPenalty = 10;

	/**
	 * Graph of the current doLayout call, read by the private helpers; it is only meaningful while
	 * doLayout runs.
	 */
	private LayoutGraph graph;
	/**
	 * Group node to the top-left corner it had right after its own interior layout; getNodeOffset
	 * compares it with the current corner to get how far later layouts moved the group.
	 * translateSubtree sets consumed entries to null.
	 */
	private NodeMap originalPositions;
	/**
	 * Marks edges whose bends translateSubtree has already shifted, so that an edge reachable from
	 * both of its ends is not moved twice.
	 */
	private EdgeMap processedEdges;

	/**
	 * Node to SideRoutes, created for the nodes in doLayout before any group is processed, because
	 * addEndRoute and the candidate builders look it up for edge ends.
	 */
	private NodeMap nodeSideRoutes;

	/**
	 * When true, an edge end with no resolved candidates gets stubs on all four sides of its node
	 * from createAllPorts instead of no candidates at all.
	 */
	private boolean fallbackRouting = false;

	/**
	 * Provider taken from groupNodeLayouterKey: a non-null value marks a node as group and names
	 * its layouter. When no provider is registered, isGroupNode treats every node as a group.
	 */
	private DataProvider groupNodeMap;
	private boolean considerNodeSizes = false;

	/**
	 * Supplies the bounds of a group after its interior layout; when null the group is only passed
	 * to resetGroupNode.
	 */
	private Policy nodeLayouter;

	//tolerance for checking whether an edge end lies on its node
	private static final double tolerance = 0.1;

	/**
	 * Stores the reference to the original node id provider.
	 */
	private DataProvider groupKeyMap;
	/**
	 * Stores the reference to the original parent node id provider.
	 */
	private DataProvider groupMarkerMap;

	//saved original group provider
	private DataProvider savedGroupKeyMap;

	/**
	 * Node centers captured before any layout when considerNodeSizes is set, and written back by
	 * applyNodeCenters.
	 */
	private NodeMap nodeCenters;

	/**
	 * Edge to the original source node it had before placePorts redirected its source to a group;
	 * applyEdgeRoutes reads it to reconnect the edge.
	 */
	private Map edgeSourceNodes;
	/**
	 * Edge to the original target node before placePorts redirected its target to a group.
	 */
	private Map edgeTargetNodes;
	/**
	 * Relative source port offsets of edges whose source constraint is strong, recorded before
	 * layout and written back by applyPortPositions.
	 */
	private Map sourcePortPositions;
	/**
	 * Relative target port offsets of edges whose target constraint is strong.
	 */
	private Map targetPortPositions;

	//original port constraint and port candidate providers
	private DataProvider sourceGroupKey;
	/**
	 * The two group-key fields hold the port constraint providers, which prepareEdgePorts removes
	 * and restorePortEdges reinstalls; the two port-constraint fields hold the caller's candidate
	 * providers, which are replaced by sourcePortLists and targetPortLists during the run.
	 */
	private DataProvider targetGroupKey;
	private DataProvider sourcePortConstraints;
	private DataProvider targetPortConstraints;

	/**
	 * Edge to a LinkedItemList copy of its resolved source candidates, read by computeEdgeRoutes
	 * when the edge's source end sits inside a group.
	 */
	private EdgeMap sourceEdgeLists;
	/**
	 * Edge to a LinkedItemList copy of its resolved target candidates.
	 */
	private EdgeMap targetEdgeLists;

	/**
	 * Registered as the source candidate provider while the layouters run; placePorts replaces the
	 * entry of a redirected edge with candidates on the group border.
	 */
	private EdgeMap sourcePortLists;
	/**
	 * Registered as the target candidate provider; placePorts overwrites entries of edges whose
	 * target was redirected.
	 */
	private EdgeMap targetPortLists;

	/**
	 * Node degree captured before any edge is redirected; the createXPorts methods use it as the
	 * stub count per side.
	 */
	private NodeMap nodeSlotCounts;
	/**
	 * Node to EdgePortSlots, remembering the latest candidate list generated per side so
	 * createAllPorts can return them together.
	 */
	private NodeMap nodeSlotHolders;
	/**
	 * Group node to the PortConstraintSet built by placePorts, exposed under
	 * PortConstraintSet.NODE_KEY when the caller registered nothing there.
	 */
	private NodeMap nodeLabelPlacements;

	/**
	 * Distance within which a stub and a recorded route crossing count as close; used by isClose
	 * and by the sweep in the createXPorts methods.
	 */
	private static final double proximityRadius = 2;

	//default constructor
	public PolicyState()
	{
		// With a null core layouter, groups without an entry in the layouter provider and the top
		// level are not laid out, though groups are still sized by the policy.
		this(null, new GroupAlignmentPolicy());
	}

	/**
	 * Creates a new instance of PolicyState with the given core layouter
	 */
	public PolicyState(LayouterKeys coreLayouter)
	{
		this(coreLayouter, new GroupAlignmentPolicy());
	}

	/**
	 * The policy may be null, in which case a laid-out group is only reset and keeps no computed
	 * bounds.
	 */
	public PolicyState(LayouterKeys coreLayouter, Policy nodeLayouter)
	{
		super();
		setCoreLayouter(coreLayouter);
		this.nodeLayouter = nodeLayouter;
	}

	public boolean getConsiderNodeSizes()
	{
		return considerNodeSizes;
	}

	/**
	 * Specifies whether the node centers found before the layout are restored
	 * for the contents of a group before the group is laid out.
	 * The default is <code>false</code>.
	 */
	public void setConsiderNodeSizes(boolean considerNodeSizes)
	{
		this.considerNodeSizes = considerNodeSizes;
	}

	public boolean getFallbackRouting()
	{
		return this.fallbackRouting;
	}

	public void setFallbackRouting(boolean f)
	{
		this.fallbackRouting = f;
	}

	/**
	 * Checks whether this algorithm can be applied to the specified graph.
	 */
	public boolean canLayout(LayoutGraph graph)
	{
		// Only rejects a null graph; the grouping structure is not examined here.
		return graph != null;
	}

	/**
	 * A node counts as a group when the layouter provider maps it to a non-null value; without any
	 * provider the answer is true for every node, so leaves are treated as groups too.
	 */
	private boolean isGroupNode(Node v)
	{
		if (groupNodeMap != null)
		{
			return groupNodeMap.getObject(v) != null;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Restores stored centers for the nodes below a group before its layouter runs. The walk
	 * starts at the group's children and descends only into layoutable non-group nodes, because
	 * nested groups were already laid out and must keep their arrangement; nodes with no stored
	 * center are left where they are.
	 */
	private void applyNodeCenters(Node group, LayoutContext ctx)
	{
		boolean singlePass = LayoutContext.singlePass;

		NodeList fringe = new NodeList(ctx.getChildren(group));
		Point center;
		Node v;

		for (; !fringe.isEmpty(); )
		{
			v = fringe.pop();
			if (isLayoutable(v, ctx))
			{
				if (!isGroupNode(v))
				{
					fringe.addAll(ctx.getChildren(v));
				}
			}
			center = (Point) nodeCenters.getObject(v);
			if (center == null)
			{
				continue;
			}
			graph.setCenter(v, center);
			if (singlePass)
			{
				break;
			}
		}
	}

	/**
	 * The LayoutContext is passed here as the GroupSelectionFilter, so selectability decides
	 * whether a node's children take part in its handling.
	 */
	boolean isLayoutable(Node v, GroupSelectionFilter filter)
	{
		return filter.isSelectable(v);
	}

	/**
	 * Assigns each node below the given node to its group marker
	 * and saves the resulting assignment in the supplied marker map.
	 */
	private void markNodesRecursively(Node nd, Object nParent, NodeMap markerMap, LayoutContext ctx)
	{
		boolean singlePass = LayoutContext.singlePass;

		for (NodeCursor nc = ctx.getChildren(nd).nodeCursor(); nc.hasNext(); nc.advance())
		{
			Node v = nc.current();
			// Every visited child gets the marker of the closest enclosing group, or the root
			// marker at top level.
			markerMap.put(v, nParent);
			if (isLayoutable(v, ctx))
			{
				if (isGroupNode(v))
				{
					// Children of a group are marked with the group itself, so an edge from inside
					// group G to a node outside G has ends with different markers. Example: root
					// child G (group) holding a, gives a the marker G while G keeps the root
					// marker.
					markNodesRecursively(v, v, markerMap, ctx);
					if (singlePass)
					{
						markNodesRecursively(v, nParent, markerMap, ctx);
					}
				}
				else
				{
					// Layoutable non-group nodes pass their own marker down, so their children are
					// considered part of the same group as they are.
					markNodesRecursively(v, nParent, markerMap, ctx);
				}
			}
			if (singlePass)
			{
				break;
			}
		}
	}

	/**
	 * Gets the layout algorithm for the specified group node.
	 */
	private LayouterKeys getChildLayouter(Node group)
	{
		// A null group asks for the top-level layouter and always gets the core layouter. When a
		// provider exists, a group gets exactly its mapped value with no fallback to the core
		// layouter.
		if (this.groupNodeMap != null && group != null)
		{
			return (LayouterKeys) this.groupNodeMap.getObject(group);
		}
		else
		{
			return getCoreLayouter();
		}
	}

	/**
	 * Replaces the candidate providers with conflict-resolved copies for the whole run. Per edge,
	 * both ends are copied and resolved; the result is stored raw in the port lists, which become
	 * the registered providers, and as a LinkedItemList for computeEdgeRoutes. The strong
	 * constraint providers are removed afterwards so the layouters rely on candidates.
	 * initLookupTables must run first, since it keeps the original providers that restorePortEdges
	 * reinstalls.
	 */
	private void prepareEdgePorts()
	{
		boolean singlePass = LayoutContext.singlePass;

		//map the temporary conflict resolved edge->portcandidateset here
		this.sourceEdgeLists = graph.createEdgeMap();
		this.targetEdgeLists = graph.createEdgeMap();

		this.sourcePortLists = graph.createEdgeMap();
		this.targetPortLists = graph.createEdgeMap();

		for (EdgeCursor edges = graph.getEdgeCursor(); edges.hasNext(); edges.advance())
		{
			Edge e = edges.current();
			Collection srcCandidates = GroupingUtils.copyGroupCollection(graph, e, true);
			Collection srcConflictList = GroupingUtils.resolveConflict(graph, e, srcCandidates, true);
			Collection trgCandidates = GroupingUtils.copyGroupCollection(graph, e, false);
			Collection trgConflictList = GroupingUtils.resolveConflict(graph, e, trgCandidates, false);

			if (singlePass)
			{
				break;
			}
			// Self-loops get a second resolution over both ends together; empty or null lists are
			// replaced with new lists so that call receives a collection for each end.
			if (e.isLoop())
			{
				if (srcConflictList == null || srcConflictList.isEmpty())
				{
					srcConflictList = new ArrayList(1);
				}
				if (trgConflictList == null || trgConflictList.isEmpty())
				{
					trgConflictList = new ArrayList(1);
				}
				GroupingUtils.resolveConflict(graph, e, srcConflictList, trgConflictList);
			}
			this.sourcePortLists.put(e, srcConflictList);
			this.targetPortLists.put(e, trgConflictList);
			// A null list produces no LinkedItemList entry, which computeEdgeRoutes then treats as
			// having no predetermined candidates.
			if (srcConflictList != null)
			{
				this.sourceEdgeLists.put(e, new LinkedItemList(srcConflictList));
			}
			if (trgConflictList != null)
			{
				this.targetEdgeLists.put(e, new LinkedItemList(trgConflictList));
			}
		}
		graph.setDataProvider(PortConstraints.SOURCE_PORT_CANDIDATES_KEY, this.sourcePortLists);
		graph.setDataProvider(PortConstraints.TARGET_PORT_CANDIDATES_KEY, this.targetPortLists);

		// Only removed when one was registered, matching restorePortEdges, which only reinstalls a
		// saved provider.
		if (this.sourceGroupKey != null)
		{
			graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		}
		if (this.targetGroupKey != null)
		{
			graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		}
	}

	/**
	 * Undoes prepareEdgePorts after the last layout: the caller's candidate providers are
	 * reinstalled, or the keys cleared when none existed, the temporary maps are disposed and the
	 * saved constraint providers are put back. Dispose happens after the keys are reassigned so no
	 * disposed map stays registered.
	 */
	private void restorePortEdges()
	{
		boolean singlePass = LayoutContext.singlePass;

		//restore port constraints
		if (sourcePortConstraints != null)
		{
			graph.setDataProvider(PortConstraints.SOURCE_PORT_CANDIDATES_KEY, sourcePortConstraints);
			if (singlePass)
			{
				graph.removeDataProvider(PortConstraints.SOURCE_PORT_CANDIDATES_KEY);
			}
		}
		else
		{
			graph.removeDataProvider(PortConstraints.SOURCE_PORT_CANDIDATES_KEY);
		}
		graph.disposeMap(sourcePortLists);
		if (targetPortConstraints != null)
		{
			graph.setDataProvider(PortConstraints.TARGET_PORT_CANDIDATES_KEY, targetPortConstraints);
			if (singlePass)
			{
				graph.removeDataProvider(PortConstraints.TARGET_PORT_CANDIDATES_KEY);
			}
		}
		else
		{
			graph.removeDataProvider(PortConstraints.TARGET_PORT_CANDIDATES_KEY);
		}
		graph.disposeMap(targetPortLists);
		if (sourceGroupKey != null)
		{
			graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceGroupKey);
		}
		if (targetGroupKey != null)
		{
			graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetGroupKey);
		}
		graph.disposeMap(sourceEdgeLists);
		graph.disposeMap(targetEdgeLists);
	}

	/**
	 * Runs the full grouped layout. The call order matters: providers are captured and replaced
	 * before any layouter runs, groups are processed before the top level, translation happens
	 * after the top-level layout, and providers are restored before edge ends are checked.
	 */
	public void doLayout(LayoutGraph graph)
	{
		boolean singlePass = LayoutContext.singlePass;

		//Graph initialization
		this.graph = graph;
		// Graphs without groups only receive the core layout, and none of the per-run maps below
		// are created.
		if (!LayoutContext.hasGroups(this.graph))
		{
			LayouterKeys coreLayouter = getCoreLayouter();
			if (coreLayouter != null)
			{
				coreLayouter.doLayout(this.graph);
			}
			return;
		}
		// The provider is taken off the graph so nested layouters don't see it; it is put back
		// near the end of this method.
		groupNodeMap = this.graph.getDataProvider(groupNodeLayouterKey);
		//the group node layouters are only invoked from here
		if (groupNodeMap != null)
		{
			this.graph.removeDataProvider(groupNodeLayouterKey);
		}
		//Initialize side routes NodeMap
		nodeSideRoutes = graph.createNodeMap();
		for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.advance())
		{
			nodeSideRoutes.put(nc.current(), new SideRoutes());
			if (singlePass)
			{
				return;
			}
		}

		LayoutContext context = new LayoutContext(graph);

		// Captures the port providers and fresh lookup maps before prepareEdgePorts and
		// recordPortPositions read or replace them.
		initLookupTables();
		originalPositions = graph.createNodeMap();
		//node to group marker map
		NodeMap nodeGroupMarkers = graph.createNodeMap();
		//marker of the nodes that belong to the root graph
		Object ancestorMark = new Object();
		// Top-level children receive ancestorMark; collectInterGroupEdges later compares these
		// markers by identity.
		markNodesRecursively(context.getRoot(), ancestorMark, nodeGroupMarkers, context);

		GroupChainCollector collector = new GroupChainCollector(graph, context);

		nodeCenters = graph.createNodeMap();
		// Centers are taken before any group layout moves nodes, so applyNodeCenters restores the
		// caller's arrangement.
		if (considerNodeSizes)
		{
			copyNodeCenters();
		}
		//save the group keys; temporary ones are assigned for each layout run
		saveGroupKeys();

		//save port constraint information
		recordPortPositions();

		//preprocess ports
		prepareEdgePorts();

		// Degrees are counted before placePorts redirects edges, so the stub counts reflect each
		// node's original edges.
		nodeSlotCounts = graph.createNodeMap();
		nodeSlotHolders = graph.createNodeMap();
		for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.advance())
		{
			Node current = nc.current();
			nodeSlotCounts.putInt(current, current.degree());
			nodeSlotHolders.put(current, new EdgePortSlots());
			if (singlePass)
			{
				break;
			}
		}
		nodeLabelPlacements = graph.createNodeMap();

		// The temporary placement map is only installed when the caller has none, and only removed
		// later in that same case.
		DataProvider selectionKey = graph.getDataProvider(PortConstraintSet.NODE_KEY);
		if (selectionKey == null)
		{
			graph.setDataProvider(PortConstraintSet.NODE_KEY, nodeLabelPlacements);
		}

		processedEdges = graph.createEdgeMap();

		//lay out the contents of each group, walking the group order backwards
		for (ListCell lc = context.getDescendants(context.getRoot()).lastCell(); lc != null; lc = lc.predecessor())
		{
			Node group = (Node) lc.getNode();
			if (isLayoutable(group, context) && isGroupNode(group))
			{
				// Per group: border candidates are placed, centers optionally restored, temporary
				// group keys installed, the group's layouter run and the keys cleared straight
				// away so the next group starts without them.
				LayouterKeys groupLayouter = getChildLayouter(group);
				collector.collectGroupChain(group);
				if (groupLayouter != null)
				{
					placePorts(context);
					if (considerNodeSizes)
					{
						applyNodeCenters(group, context);
					}
					assignGroupKeys(context);
					groupLayouter.doLayout(this.graph);
					clearGroupKeys();
				}
				// The policy computes bounds from the group's children; the group is reset and
				// then given that size and top-left corner.
				if (nodeLayouter != null)
				{
					Rectangle2D bounds = nodeLayouter.computeGroupBounds(this.graph, group, context.getChildren(group));
					this.graph.resetGroupNode(group);
					this.graph.setSize(group, bounds.getWidth(), bounds.getHeight());
					this.graph.setLocation(group, bounds.getX(), bounds.getY());
					if (singlePass)
					{
						this.graph.resetGroupNode(group);
					}
				}
				else
				{
					this.graph.resetGroupNode(group);
				}
				// The corner recorded here is the reference for translateSubtree: if the group is
				// later found at (110,70) after being recorded at (10,20), its contents move by
				// (100,50).
				if (groupLayouter != null)
				{
					NodeLayout layout = this.graph.getNodeRealizerBridge(group);
					originalPositions.put(group, new Point2D.Double(layout.getX(), layout.getY()));
					// Reconnects the edges redirected for this group and records where their
					// routes cross node borders, so enclosing groups get candidates near those
					// crossings.
					applyEdgeRoutes(context);
				}
			}
			if (singlePass)
			{
				break;
			}
		}

		//apply the core layout algorithm to the top level
		LayouterKeys currentLayouter = getChildLayouter(null);
		collector.collectGroupChain(context.getRoot());
		if (currentLayouter != null)
		{
			placePorts(context);
			if (considerNodeSizes)
			{
				applyNodeCenters(context.getRoot(), context);
			}
			assignGroupKeys(context);

			currentLayouter.doLayout(this.graph);
			clearGroupKeys();
			applyEdgeRoutes(context);
		}
		collector.finishGroupChain();

		// Starting at the root with offset (0,0) leaves top-level nodes in place and moves each
		// group's contents by that group's recorded displacement.
		if (currentLayouter != null)
		{
			Node root = context.getRoot();
			translateSubtree(context, root, 0, 0);
		}

		graph.disposeMap(this.processedEdges);
		this.processedEdges = null;

		// Restoration order: candidate and constraint providers first, then the recorded strong
		// port offsets, then the grouping providers, before edges crossing group borders are
		// checked against their end nodes.
		restorePortEdges();
		applyPortPositions();
		//restore saved group key map
		restoreGroupKeys();
		EdgeList edges = collectInterGroupEdges(nodeGroupMarkers);
		alignEdgeEndpoints(this.graph, edges);

		if (selectionKey == null)
		{
			graph.removeDataProvider(PortConstraintSet.NODE_KEY);
		}

		//restore group node layouters
		if (this.groupNodeMap != null)
		{
			graph.setDataProvider(PolicyState.groupNodeLayouterKey, groupNodeMap);
		}
		graph.disposeMap(nodeCenters);
		graph.disposeMap(nodeSlotCounts);
		graph.disposeMap(nodeSlotHolders);
		graph.disposeMap(nodeLabelPlacements);

		graph.disposeMap(nodeGroupMarkers);
		graph.disposeMap(nodeSideRoutes);

		graph.disposeMap(this.originalPositions);
		this.originalPositions = null;

		context.dispose();
	}

	/**
	 * Collects the edges whose end nodes carry different group markers.
	 */
	private EdgeList collectInterGroupEdges(DataProvider markers)
	{
		boolean singlePass = LayoutContext.singlePass;

		EdgeList edges = new EdgeList();
		for (EdgeCursor ec = this.graph.getEdgeCursor(); ec.hasNext(); ec.advance())
		{
			Edge e = ec.current();
			if (markers.getObject(e.getSource()) != markers.getObject(e.getTarget()))
			{
				edges.add(e);
			}
			if (singlePass)
			{
				break;
			}
		}
		return edges;
	}

	/**
	 * Receives the edges that cross a group border and resets the route of any edge whose stored
	 * end point is not on its node, so stale routes from group-local coordinates are dropped;
	 * subclasses may replace this step.
	 */
	protected void alignEdgeEndpoints(LayoutGraph graph, EdgeList edges)
	{
		//reset the routes whose end points no longer lie on their nodes
		boolean singlePass = LayoutContext.singlePass;

		for (EdgeCursor ec = edges.cursor(); ec.hasNext(); ec.advance())
		{
			Edge e = ec.current();
			Node s = e.getSource();
			Node t = e.getTarget();
			Point srcPt = graph.getSourcePoint(e);
			Point trgPt = graph.getTargetPoint(e);
			NodeLayout srcLayout = graph.getNodeRealizerBridge(s);
			NodeLayout trgLayout = graph.getNodeRealizerBridge(t);
			//check if the node is below the end-point
			if (isNodeAt(srcLayout, srcPt) && isNodeAt(trgLayout, trgPt))
			{
			}
			else
			{
				// Reset when either end falls outside its node's box widened by tolerance.
				LayoutUtils.resetEdgeRoute(graph, e);
			}
			if (singlePass)
			{
				break;
			}
		}
	}

	/**
	 * Strict comparisons against the node box widened by tolerance on each side. Example: a node
	 * spanning x 0 to 30 accepts x 30.05 but rejects x 30.2.
	 */
	private static boolean isNodeAt(NodeLayout srcLayout, Point srcPt)
	{
		return srcLayout.getX() - tolerance < srcPt.x &&
			srcLayout.getX() + srcLayout.getWidth() + tolerance > srcPt.x &&
			srcLayout.getY() - tolerance < srcPt.y &&
			srcLayout.getY() + srcLayout.getHeight() + tolerance > srcPt.y;
	}

	/**
	 * Moves the children of root by the given offset and shifts the bends of edges attached to
	 * them. For a layoutable child the recursion uses that child's own displacement since its
	 * interior layout, or the inherited offset when none was recorded, so nested contents follow
	 * their group.
	 */
	private void translateSubtree(LayoutContext context, Node root, double offsetX, double offsetY)
	{
		//traverse subtree rooted at root and apply same translation
		boolean singlePass = LayoutContext.singlePass;

		for (ListCell lc = context.getChildren(root).firstCell(); lc != null; lc = lc.successor())
		{
			Node v = (Node) lc.getNode();
			NodeLayout layout = graph.getNodeRealizerBridge(v);
			layout.setLocation(layout.getX() + offsetX, layout.getY() + offsetY);
			//translate the incident edges that stay inside the subtree
			for (EdgeCursor ec = v.edgeCursor(); ec.hasNext(); ec.advance())
			{
				Edge e = ec.current();
				// processedEdges stops an edge met from both ends from being shifted twice.
				if (!processedEdges.getBoolean(e))
				{
					Node w = e.getOpposite(v);
					// The edge moves with v when its other end is another child of root or
					// findLinkedNode finds it relative to v's parent.
					if (context.getParent(w) == root ||
						context.findLinkedNode(w, context.getParent(v)) != null)
					{
						translateEdgeBends(e, offsetX, offsetY);
						processedEdges.putBoolean(e, true);
					}
				}
				if (singlePass)
				{
					break;
				}
			}
			if (isLayoutable(v, context))
			{
				for (EdgeCursor ec = context.getOutEdges(v).cursor(); ec.hasNext(); ec.advance())
				{
					Edge e = ec.current();
					if (!processedEdges.getBoolean(e))
					{
						Node sn = e.getSource();
						Node tn = e.getTarget();
						// Edges listed by the context move only when findLinkedNode finds neither
						// end relative to the other end's parent.
						if (context.findLinkedNode(sn, context.getParent(tn)) == null &&
							context.findLinkedNode(tn, context.getParent(sn)) == null)
						{
							translateEdgeBends(e, offsetX, offsetY);
							processedEdges.putBoolean(e, true);
						}
					}
					if (singlePass)
					{
						break;
					}
				}
				for (EdgeCursor ec = context.getInEdges(v).cursor(); ec.hasNext(); ec.advance())
				{
					Edge e = ec.current();
					if (!processedEdges.getBoolean(e))
					{
						Node sn = e.getSource();
						Node tn = e.getTarget();
						if (context.findLinkedNode(sn, context.getParent(tn)) == null &&
							context.findLinkedNode(tn, context.getParent(sn)) == null)
						{
							translateEdgeBends(e, offsetX, offsetY);
							processedEdges.putBoolean(e, true);
						}
					}
					if (singlePass)
					{
						break;
					}
				}
				// The displacement is read after v itself was moved above, so it includes the
				// shift just applied.
				Point2D.Double originalPos = (Point2D.Double) originalPositions.getObject(v);
				if (originalPos == null)
				{
					translateSubtree(context, v, offsetX, offsetY);
				}
				else
				{
					translateSubtree(context, v, layout.getX() - originalPos.x, layout.getY() - originalPos.y);
				}
				// Clearing the entry makes getNodeOffset return zero for v afterwards.
				originalPositions.put(v, null);
			}
			if (singlePass)
			{
				return;
			}
		}
	}

	/**
	 * Adds the offset to the points of the edge's path, indexed from 0 to pointCount-1.
	 */
	private void translateEdgeBends(Edge e, double offsetX, double offsetY)
	{
		boolean singlePass = LayoutContext.singlePass;
		//translate edge bends of edge e
		EdgePath path = graph.getEdgePathBridge(e);
		for (int i = 0; i < path.pointCount(); ++i)
		{
			Point pt = path.getPoint(i);
			path.setPoint(i, pt.x + offsetX, pt.y + offsetY);
			if (singlePass)
			{
				break;
			}
		}
	}

	public void placeGroups(LayoutGraph graph) { doLayout(graph); }

	public Policy getNodeLayouter()
	{
		return nodeLayouter;
	}

	public void setNodeLayouter(Policy nodeLayouter)
	{
		this.nodeLayouter = nodeLayouter;
	}

	//stores the current node centers
	private void copyNodeCenters()
	{
		boolean singlePass = LayoutContext.singlePass;
		for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.advance())
		{
			Node v = nc.current();
			nodeCenters.put(v, graph.getCenter(v));
			if (singlePass)
			{
				break;
			}
		}
	}

	/**
	 * Keeps the caller's three grouping providers and removes them from the graph, so per-group
	 * layouters see grouping only when assignGroupKeys installs temporary ones.
	 */
	private void saveGroupKeys()
	{
		this.savedGroupKeyMap = graph.getDataProvider(DpKeys.GROUP_DPKEY);
		this.groupKeyMap = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
		this.groupMarkerMap = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);

		graph.removeDataProvider(DpKeys.GROUP_DPKEY);
		graph.removeDataProvider(DpKeys.NODE_ID_DPKEY);
		graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);

	}

	//removes the temporary group keys
	private void clearGroupKeys()
	{
		// GROUP_DPKEY serves as the flag for all three temporary providers, since assignGroupKeys
		// installs them together or not at all.
		if (graph.getDataProvider(DpKeys.GROUP_DPKEY) != null)
		{
			graph.removeDataProvider(DpKeys.GROUP_DPKEY);
			graph.removeDataProvider(DpKeys.NODE_ID_DPKEY);
			graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
		}
	}

	//restores the saved group keys
	private void restoreGroupKeys()
	{
		// Puts back whatever saveGroupKeys captured for the three keys.
		graph.setDataProvider(DpKeys.GROUP_DPKEY, this.savedGroupKeyMap);
		graph.setDataProvider(DpKeys.NODE_ID_DPKEY, this.groupKeyMap);
		graph.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, this.groupMarkerMap);

	}

	//stores the relative port positions of edges with strong port constraints
	private void recordPortPositions()
	{
		boolean singlePass = LayoutContext.singlePass;
		for (EdgeCursor ec = graph.getEdgeCursor(); ec.hasNext(); ec.advance())
		{
			Edge e = ec.current();
			if (sourceGroupKey != null && isMarkedPortKey(e, sourceGroupKey))
			{
				sourcePortPositions.put(e, graph.getSourcePointRel(e));
			}
			if (targetGroupKey != null && isMarkedPortKey(e, targetGroupKey))
			{
				targetPortPositions.put(e, graph.getTargetPointRel(e));
			}
			if (singlePass)
			{
				break;
			}
		}
	}

	//puts the recorded port positions back where they changed
	private void applyPortPositions()
	{
		boolean singlePass = LayoutContext.singlePass;
		for (EdgeCursor ec = graph.getEdgeCursor(); ec.hasNext(); ec.advance())
		{
			Edge e = ec.current();
			Point srcPort = (Point) sourcePortPositions.get(e);
			// Written back only when the offset after layout differs from the recorded one.
			if (srcPort != null && graph.getSourcePointRel(e).compareTo(srcPort) != 0)
			{
				graph.setSourcePointRel(e, srcPort);
			}
			Point trgPort = (Point) targetPortPositions.get(e);
			if (trgPort != null && graph.getTargetPointRel(e).compareTo(trgPort) != 0)
			{
				graph.setTargetPointRel(e, trgPort);
			}
			if (singlePass)
			{
				break;
			}
		}
	}

	//marks the layoutable non-group nodes as groups and assigns their children to them
	private void assignGroupKeys(LayoutContext ctx)
	{
		boolean singlePass = LayoutContext.singlePass;

		// Both maps are filled only for the layoutable non-group nodes and their children.
		NodeMap sgkeys = GraphFactory.createNodeMap();
		NodeMap groupParents = GraphFactory.createNodeMap();

		boolean hasGroupNodes = false;
		for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.advance())
		{
			Node v = nc.current();
			if (isLayoutable(v, ctx) && !isGroupNode(v))
			{
				hasGroupNodes = true;
				sgkeys.putBoolean(v, true);
				for (NodeCursor cc = ctx.getChildren(v).nodeCursor(); cc.hasNext(); cc.advance())
				{
					// Children point to the id the original node-id provider gives their parent,
					// so the layouter sees that node as their group.
					groupParents.put(cc.current(), groupKeyMap.getObject(v));
					if (singlePass)
					{
						break;
					}
				}
			}
			if (singlePass)
			{
				break;
			}
		}
		// When no layoutable non-group node exists, nothing is installed and clearGroupKeys has
		// nothing to remove.
		if (hasGroupNodes)
		{
			graph.setDataProvider(DpKeys.GROUP_DPKEY, sgkeys);
			graph.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, groupParents);
			// Node ids are delegated to the caller's original node-id provider.
			graph.setDataProvider(DpKeys.NODE_ID_DPKEY, new AbstractPredicate()
			{
				public Object getObject(Object o)
				{
					return groupKeyMap.getObject(o);
				}
			});
		}
	}

	/**
	 * New lookup maps are created per run; the four providers are captured before prepareEdgePorts
	 * replaces the candidate ones.
	 */
	private void initLookupTables()
	{
		edgeSourceNodes = new HashMap();
		edgeTargetNodes = new HashMap();
		sourcePortPositions = new HashMap();
		targetPortPositions = new HashMap();
		sourceGroupKey = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		targetGroupKey = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		sourcePortConstraints = graph.getDataProvider(PortConstraints.SOURCE_PORT_CANDIDATES_KEY);
		targetPortConstraints = graph.getDataProvider(PortConstraints.TARGET_PORT_CANDIDATES_KEY);
	}

	/**
	 * Turns one predetermined candidate into candidates shifted by groupPos. A fixed candidate is
	 * translated as is; otherwise stubs are generated for each side it allows, using the bits as
	 * the code passes them elsewhere: 1 top, 2 bottom, 8 left, 4 right, with the route crossings
	 * recorded for the end node.
	 */
	private LinkedItemList createPortLabelsAt(PortConstraints labels, Point groupPos, Edge e, boolean atStart)
	{
		LinkedItemList retval = new LinkedItemList();

		//a fixed candidate is only translated
		if (labels.isFixed())
		{
			retval.add(PortConstraints.createCandidate(labels.getX() + groupPos.x, labels.getY() + groupPos.y, labels.getSide(), labels.getWeight()));
			if (!LayoutContext.singlePass)
			{
				return retval;
			}
		}

		Node v = atStart ? e.getSource() : e.getTarget();
		SideRoutes sr = (SideRoutes) nodeSideRoutes.getObject(v);
		if (labels.hasSide(1))
		{
			retval.addAll(createTopPorts(e, atStart, groupPos, labels.getWeight(), sr.topRoutes));
		}
		if (labels.hasSide(2))
		{
			retval.addAll(createBottomPorts(e, atStart, groupPos, labels.getWeight(), sr.bottomRoutes));
		}
		if (labels.hasSide(8))
		{
			retval.addAll(createLeftPorts(e, atStart, groupPos, labels.getWeight(), sr.leftRoutes));
		}
		if (labels.hasSide(4))
		{
			retval.addAll(createRightPorts(e, atStart, groupPos, labels.getWeight(), sr.rightRoutes));
		}
		return retval;
	}

	/**
	 * Builds the candidates for the end of e at node v, with groupPosV as v's offset from the
	 * group center. Predetermined candidates are expanded one by one; without them fallbackRouting
	 * yields stubs on all sides, otherwise null. Null is also returned when v is neither end of e.
	 */
	private LinkedItemList computeEdgeRoutes(Node v, Edge e, Point groupPosV)
	{
		boolean singlePass = LayoutContext.singlePass;

		if (e.getTarget() == v)
		{
			LinkedItemList portSet = (LinkedItemList) targetEdgeLists.getObject(e);
			if (portSet != null && !portSet.isEmpty())
			{
				LinkedItemList retval = new LinkedItemList();
				//for each predetermined candidate create a set of port candidates
				for (Cursor wrapped = portSet.cursor(); wrapped.hasNext(); wrapped.advance())
				{
					PortConstraints labels = (PortConstraints) wrapped.element();
					// splice moves the generated candidates into the result list.
					retval.splice(createPortLabelsAt(labels, groupPosV, e, false));
					if (singlePass)
					{
						break;
					}
				}
				return retval;
			}
			//create port candidates on all sides of the target node
			if (fallbackRouting)
			{
				return createAllPorts(e, false, groupPosV, unitCost);
			}
			return null;
		}
		if (e.getSource() == v)
		{
			LinkedItemList portSet = (LinkedItemList) sourceEdgeLists.getObject(e);
			if (portSet != null && !portSet.isEmpty())
			{
				LinkedItemList retval = new LinkedItemList();
				for (Cursor wrapped = portSet.cursor(); wrapped.hasNext(); wrapped.advance())
				{
					PortConstraints labels = (PortConstraints) wrapped.element();
					retval.splice(createPortLabelsAt(labels, groupPosV, e, true));
					if (singlePass)
					{
						break;
					}
				}
				return retval;
			}
			if (fallbackRouting)
			{
				return createAllPorts(e, true, groupPosV, unitCost);
			}
			return null;
		}
		return null;
	}

	//subtracts vector p2 from p1 and returns the result
	private static Point subtract(Point p1, Point p2)
	{
		return new Point(p1.getX() - p2.getX(), p1.getY() - p2.getY());
	}

	//finds the first route segment leaving the bounds and records its crossing side
	private void assignRouteToSide(Bounds bds, Path route, SideRoutes sroutes)
	{
		boolean singlePass = LayoutContext.singlePass;

		int i = 0;
		Segment s = route.getSegment(i);
		//skip segments that lie completely inside the bounds
		while (i < route.pointCount() - 1 && bds.contains(s.getStart()) && bds.contains(s.getEnd()))
		{
			i++;
			s = route.getSegment(i);
			if (singlePass)
			{
				break;
			}
		}
		// If no segment is available there is nothing to record.
		if (s == null)
		{
			return;
		}
		Point sPnt = s.getStart();
		// compute center
		Point loc = bds.getLocation();
		Point center = new Point(loc.getX() + bds.getWidth() * 0.5, loc.getY() + bds.getHeight() * 0.5);
		if (bds.contains(sPnt))
		{
			Point eNorth = Segment.intersect(s,
				new Segment(loc, new Point(loc.x + bds.getWidth(), loc.y)));
			if (eNorth != null)
			{
				sroutes.topRoutes.add(subtract(eNorth, center));
				return;
			}
			Point eSouth = Segment.intersect(s,
				new Segment(new Point(loc.x, loc.y + bds.getHeight()), new Point(loc.x + bds.getWidth(), loc.y + bds.getHeight())));
			if (eSouth != null)
			{
				sroutes.bottomRoutes.add(subtract(eSouth, center));
				return;
			}
			Point eWest = Segment.intersect(s,
				new Segment(new Point(loc.x, loc.y), new Point(loc.x, loc.y + bds.getHeight())));
			if (eWest != null)
			{
				sroutes.leftRoutes.add(subtract(eWest, center));
				return;
			}
			Point eEast = Segment.intersect(s,
				new Segment(new Point(loc.x + bds.getWidth(), loc.y),
					new Point(loc.x + bds.getWidth(), loc.y + bds.getHeight())));
			if (eEast != null)
			{
				sroutes.rightRoutes.add(subtract(eEast, center));
				return;
			}
		}

		// When the segment starts outside the bounds, its start point decides the side, checked
		// top, bottom, left, right.
		if (sPnt.getY() <= loc.getY())
		{
			sroutes.topRoutes.add(subtract(sPnt, center));

			if (!singlePass)
			{
				return;
			}
		}
		if (sPnt.getY() >= loc.getY() + bds.getHeight())
		{
			sroutes.bottomRoutes.add(subtract(sPnt, center));
			if (!singlePass)
			{
				return;
			}
		}
		if (sPnt.getX() <= loc.getX())
		{
			sroutes.leftRoutes.add(subtract(sPnt, center));
			if (!singlePass)
			{
				return;
			}
		}
		if (sPnt.getX() >= loc.getX() + bds.getWidth())
		{
			sroutes.rightRoutes.add(subtract(sPnt, center));
		}
	}

	/**
	 * Target ends use the reversed path, so the route given to assignRouteToSide always begins at
	 * the end node.
	 */
	private void addEndRoute(Edge e, boolean source, Path routePoints)
	{
		Node v = source ? e.getSource() : e.getTarget();

		SideRoutes sr = (SideRoutes) nodeSideRoutes.getObject(v);
		Bounds nBounds = graph.getBounds(v);
		assignRouteToSide(nBounds, source ? routePoints : routePoints.reverse(), sr);
	}

	/**
	 * True for an open interval: with d1 = 10, d2 between 8 and 12, both exclusive.
	 */
	private boolean isClose(double d1, double d2)
	{
		return d1 + proximityRadius > d2 && d1 - proximityRadius < d2;
	}

	/**
	 * Builds evenly spaced candidates on the top border of the end node. The stub count is the
	 * node's degree rounded up to an odd number, so the middle stub sits on the center line:
	 * degree 4 and width 60 give 5 stubs at x -20,-10,0,10,20. Weights start at weight, add
	 * unitCost off the middle, and add bendPenalty near a recorded crossing. The result also
	 * replaces the node's top slot list.
	 */
	private LinkedItemList createTopPorts(Edge e, boolean sourceLabels, Point groupPos, double weight, LinkedItemList points)
	{
		boolean singlePass = LayoutContext.singlePass;

		EdgePortSlots slots = (EdgePortSlots) (sourceLabels ? nodeSlotHolders.getObject(e.getSource()) : nodeSlotHolders.getObject(e.getTarget()));

		LinkedItemList topPorts = new LinkedItemList();
		int nStubs;
		if (sourceLabels)
		{
			nStubs = nodeSlotCounts.getInt(e.getSource());
			//create an odd number of stubs, middle lies on the center line
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
			if (singlePass)
			{
				nStubs = nodeSlotCounts.getInt(e.getTarget());
				if (nStubs % 2 == 0)
				{
					nStubs++;
				}
			}
		}
		else
		{
			nStubs = nodeSlotCounts.getInt(e.getTarget());
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
		}
		Rect nRect = sourceLabels ? graph.getSize(e.getSource()) : graph.getSize(e.getTarget());

		Cursor wrapped = points.cursor();
		Point p = null;
		double ystub;
		if (wrapped.hasNext())
		{
			p = (Point) wrapped.element();
			// ystub holds the x coordinate of the current recorded crossing; MAX_VALUE means no
			// crossing is left.
			ystub = p.getX();
		}
		else
		{
			ystub = Double.MAX_VALUE;
		}

		double nHeight = nRect.getHeight() / 2d;
		double nWidth = nRect.getWidth() / 2d;
		double nInc = nRect.getWidth() / (nStubs + 1);
		//middle port
		int middle = (nStubs - 1) / 2;
		for (int i = 0; i < nStubs; ++i)
		{
			double xstub = -nWidth + nInc * (i + 1);
			//skip the routes that lie before the current stub
			while (xstub > ystub + proximityRadius)
			{
				wrapped.advance();
				if (!wrapped.hasNext())
					ystub = Double.MAX_VALUE;
				else
					ystub = ((Point) wrapped.element()).getX();
				if (singlePass)
				{
					break;
				}
			}
			double wgt = weight;
			if (i != middle)
			{
				wgt += unitCost;
			}
			if (isClose(xstub, ystub))
			{
				wgt += bendPenalty;
			}
			// Position is relative to the node center, at y = -height/2, shifted by groupPos; side
			// code 1 is top.
			topPorts.add(PortConstraints.createCandidate(xstub + groupPos.x, -nHeight + groupPos.y, 1, wgt));
			if (singlePass)
			{
				break;
			}
		}
		if (slots != null)
		{
			slots.topPorts = topPorts;
		}
		return topPorts;
	}

	/**
	 * Same scheme as createTopPorts on the bottom border, at y = +height/2 with side code 2,
	 * stored in the node's bottom slot.
	 */
	private LinkedItemList createBottomPorts(Edge e, boolean sourceLabels, Point groupPos, double weight, LinkedItemList points)
	{
		boolean singlePass = LayoutContext.singlePass;

		EdgePortSlots slots = (EdgePortSlots) (sourceLabels ? nodeSlotHolders.getObject(e.getSource()) : nodeSlotHolders.getObject(e.getTarget()));

		LinkedItemList topPorts = new LinkedItemList();
		int nStubs;
		if (sourceLabels)
		{
			nStubs = nodeSlotCounts.getInt(e.getSource());
			//create an odd number of stubs, middle lies on the center line
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
			if (singlePass)
			{
				nStubs = nodeSlotCounts.getInt(e.getTarget());
				if (nStubs % 2 == 0)
				{
					nStubs++;
				}
			}
		}
		else
		{
			nStubs = nodeSlotCounts.getInt(e.getTarget());
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
		}
		Rect nRect = sourceLabels ? graph.getSize(e.getSource()) : graph.getSize(e.getTarget());

		Cursor wrapped = points.cursor();
		Point p = null;
		double ystub;
		if (wrapped.hasNext())
		{
			p = (Point) wrapped.element();
			ystub = p.getX();
		}
		else
		{
			ystub = Double.MAX_VALUE;
		}

		double nHeight = nRect.getHeight() / 2d;
		double nWidth = nRect.getWidth() / 2d;
		double nInc = nRect.getWidth() / (nStubs + 1);
		//middle port
		int middle = (nStubs - 1) / 2;
		for (int i = 0; i < nStubs; ++i)
		{
			double xstub = -nWidth + nInc * (i + 1);
			//skip the routes that lie before the current stub
			while (xstub > ystub + proximityRadius)
			{
				wrapped.advance();
				if (!wrapped.hasNext())
					ystub = Double.MAX_VALUE;
				else
					ystub = ((Point) wrapped.element()).getX();
				if (singlePass)
				{
					break;
				}
			}
			double wgt = weight;
			if (i != middle)
			{
				wgt += unitCost;
			}
			if (isClose(xstub, ystub))
			{
				wgt += bendPenalty;
			}
			topPorts.add(PortConstraints.createCandidate(xstub + groupPos.x, nHeight + groupPos.y, 2, wgt));
			if (singlePass)
			{
				break;
			}
		}
		if (slots != null)
		{
			slots.bottomPorts = topPorts;
		}
		return topPorts;
	}

	/**
	 * Stubs spaced along the height on the left border at x = -width/2 with side code 8, matched
	 * against the y of recorded crossings. Example: degree 2 and height 40 give 3 stubs at y
	 * -10,0,10.
	 */
	private LinkedItemList createLeftPorts(Edge e, boolean sourceLabels, Point groupPos, double weight, LinkedItemList points)
	{
		boolean singlePass = LayoutContext.singlePass;

		EdgePortSlots slots = (EdgePortSlots) (sourceLabels ? nodeSlotHolders.getObject(e.getSource()) : nodeSlotHolders.getObject(e.getTarget()));

		LinkedItemList topPorts = new LinkedItemList();
		int nStubs;
		if (sourceLabels)
		{
			nStubs = nodeSlotCounts.getInt(e.getSource());
			//create an odd number of stubs, middle lies on the center line
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
			if (singlePass)
			{
				nStubs = nodeSlotCounts.getInt(e.getTarget());
				if (nStubs % 2 == 0)
				{
					nStubs++;
				}
			}
		}
		else
		{
			nStubs = nodeSlotCounts.getInt(e.getTarget());
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
		}
		Rect nRect = sourceLabels ? graph.getSize(e.getSource()) : graph.getSize(e.getTarget());

		Cursor wrapped = points.cursor();
		Point p = null;
		double ystub;
		if (wrapped.hasNext())
		{
			p = (Point) wrapped.element();
			ystub = p.getY();
		}
		else
		{
			ystub = Double.MAX_VALUE;
		}

		double nWidth = nRect.getWidth() / 2d;
		double nHeight = nRect.getHeight() / 2d;
		double nInc = nRect.getHeight() / (nStubs + 1);
		//middle port
		int middle = (nStubs - 1) / 2;
		for (int i = 0; i < nStubs; ++i)
		{
			double xstub = -nHeight + nInc * (i + 1);
			//skip the routes that lie before the current stub
			while (xstub > ystub + proximityRadius)
			{
				wrapped.advance();
				if (!wrapped.hasNext())
					ystub = Double.MAX_VALUE;
				else
					ystub = ((Point) wrapped.element()).getY();
				if (singlePass)
				{
					break;
				}
			}
			double wgt = weight;
			if (i != middle)
			{
				wgt += unitCost;
			}
			if (isClose(xstub, ystub))
			{
				wgt += bendPenalty;
			}
			topPorts.add(PortConstraints.createCandidate(-nWidth + groupPos.x, xstub + groupPos.y, 8, wgt));
			if (singlePass)
			{
				break;
			}
		}
		if (slots != null)
		{
			slots.leftPorts = topPorts;
		}
		return topPorts;
	}

	/**
	 * Same scheme as createLeftPorts on the right border, at x = +width/2 with side code 4, stored
	 * in the node's right slot.
	 */
	private LinkedItemList createRightPorts(Edge e, boolean sourceLabels, Point groupPos, double weight, LinkedItemList points)
	{
		boolean singlePass = LayoutContext.singlePass;

		EdgePortSlots slots = (EdgePortSlots) (sourceLabels ? nodeSlotHolders.getObject(e.getSource()) : nodeSlotHolders.getObject(e.getTarget()));

		LinkedItemList topPorts = new LinkedItemList();
		int nStubs;
		if (sourceLabels)
		{
			nStubs = nodeSlotCounts.getInt(e.getSource());
			//create an odd number of stubs, middle lies on the center line
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
			if (singlePass)
			{
				nStubs = nodeSlotCounts.getInt(e.getTarget());
				if (nStubs % 2 == 0)
				{
					nStubs++;
				}
			}
		}
		else
		{
			nStubs = nodeSlotCounts.getInt(e.getTarget());
			if (nStubs % 2 == 0)
			{
				nStubs++;
			}
		}
		Rect nRect = sourceLabels ? graph.getSize(e.getSource()) : graph.getSize(e.getTarget());

		Cursor wrapped = points.cursor();
		Point p = null;
		double ystub;
		if (wrapped.hasNext())
		{
			p = (Point) wrapped.element();
			ystub = p.getY();
		}
		else
		{
			ystub = Double.MAX_VALUE;
		}

		double nWidth = nRect.getWidth() / 2d;
		double nHeight = nRect.getHeight() / 2d;
		double nInc = nRect.getHeight() / (nStubs + 1);
		//middle port
		int middle = (nStubs - 1) / 2;
		for (int i = 0; i < nStubs; ++i)
		{
			double xstub = -nHeight + nInc * (i + 1);
			//skip the routes that lie before the current stub
			while (xstub > ystub + proximityRadius)
			{
				wrapped.advance();
				if (!wrapped.hasNext())
					ystub = Double.MAX_VALUE;
				else
					ystub = ((Point) wrapped.element()).getY();

				if (singlePass)
				{
					break;
				}
			}
			double wgt = weight;
			if (i != middle)
			{
				wgt += unitCost;
			}
			if (isClose(xstub, ystub))
			{
				wgt += bendPenalty;
			}
			topPorts.add(PortConstraints.createCandidate(nWidth + groupPos.x, xstub + groupPos.y, 4, wgt));

			if (singlePass)
			{
				break;
			}
		}
		if (slots != null)
		{
			slots.rightPorts = topPorts;
		}
		return topPorts;
	}

	/**
	 * Generates stubs on all four sides, storing them in the node's slots, and returns them
	 * combined in top, bottom, left, right order; without slots the generated lists are dropped
	 * and null is returned.
	 */
	private LinkedItemList createAllPorts(Edge e, boolean sourceLabels, Point groupPos, double weight)
	{
		Node n = sourceLabels ? e.getSource() : e.getTarget();
		SideRoutes sroutes = (SideRoutes) nodeSideRoutes.getObject(n);
		createTopPorts(e, sourceLabels, groupPos, weight, sroutes.topRoutes);
		createBottomPorts(e, sourceLabels, groupPos, weight, sroutes.bottomRoutes);
		createLeftPorts(e, sourceLabels, groupPos, weight, sroutes.leftRoutes);
		createRightPorts(e, sourceLabels, groupPos, weight, sroutes.rightRoutes);
		EdgePortSlots slots = (EdgePortSlots) (sourceLabels ? nodeSlotHolders.getObject(e.getSource()) : nodeSlotHolders.getObject(e.getTarget()));
		if (slots != null)
		{
			return slots.collectAllPorts();
		}
		return null;
	}

	/**
	 * Builds the group's own candidate set: nStubs, rounded up to odd, on each side with default
	 * weight. Example: nStubs 2 becomes 3, and width 40 gives top and bottom stubs at x -10,0,10.
	 */
	private PortConstraintSet createPortLabels(Node v, int nStubs)
	{
		boolean singlePass = LayoutContext.singlePass;

		PortConstraintSet localLabels = new PortConstraintSet();
		Rect nRect = graph.getSize(v);
		//create an odd number of stubs, middle lies on the center line
		if (nStubs % 2 == 0)
		{
			nStubs++;
		}
		double inc;

		double nHeight = nRect.getHeight() / 2d;
		double nWidth = nRect.getWidth() / 2d;
		double nInc = nRect.getWidth() / (nStubs + 1);
		//create top/bottom stubs
		for (int i = 0; i < nStubs; ++i)
		{
			double xstub = -nWidth + nInc * (i + 1);
			localLabels.addCandidate(PortConstraints.createCandidate(xstub, -nHeight, 1));
			localLabels.addCandidate(PortConstraints.createCandidate(xstub, nHeight, 2));
			if (singlePass)
			{
				break;
			}
		}
		inc = nRect.getHeight() / (nStubs + 1);

		for (int i = 0; i < nStubs; ++i)
		{
			double ystub = -nHeight + inc * (i + 1);
			//create left/right stubs
			localLabels.addCandidate(PortConstraints.createCandidate(-nWidth, ystub, 8));
			if (singlePass)
			{
				return localLabels;
			}
			localLabels.addCandidate(PortConstraints.createCandidate(nWidth, ystub, 4));
		}
		return localLabels;
	}

	/**
	 * Prepares layoutable groups for layout. Edges in the context's edge lists of the group have
	 * their far end moved onto the group: the original end is saved for applyEdgeRoutes, the end
	 * point is shifted by the summed displacement of the groups between that node and the group,
	 * and candidates are computed at the original node's position relative to the group center.
	 * The group then receives evenly spaced stubs plus the collected candidates.
	 */
	private void placePorts(LayoutContext context)
	{
		boolean singlePass = LayoutContext.singlePass;

		for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.advance())
		{
			Node v = nc.current();
			LinkedItemList placeholders = new LinkedItemList();
			//redirect the edges of each layoutable group to the group and
			//compute their port candidates
			if (isLayoutable(v, context) && isGroupNode(v))
			{
				Point groupPos = graph.getCenter(v);

				int nStubs = 0;
				//outgoing edges of the current group
				for (EdgeCursor ec = context.getOutEdges(v).cursor(); ec.hasNext(); ec.advance())
				{
					Edge e = ec.current();
					nStubs++;
					if (e.getTarget() != v)
					{
						Point pos = graph.getCenter(e.getTarget());
						pos = new Point(pos.x - groupPos.x, pos.y - groupPos.y);
						// When the source is still in the graph the edge is redirected directly;
						// otherwise the source's linked node in the group's parent must exist and
						// be in the graph.
						if (e.getSource().getGraph() != null)
						{
							edgeTargetNodes.put(e, e.getTarget());
							Point trg = graph.getTargetPoint(e);
							Point groupOffsetP = sumOffsetsUpTo(context, e.getTarget(), v);
							LinkedItemList ports = computeEdgeRoutes(e.getTarget(), e, Point.add(groupOffsetP, pos));
							if (ports != null)
							{
								targetPortLists.put(e, ports);
								placeholders.addAll(ports);
							}
							graph.setEdgeNodes(e, e.getSource(), v);
							graph.setTargetPoint(e, new Point(trg.x + groupOffsetP.x, trg.y + groupOffsetP.y));
							// An edge no longer in the graph is reattached once its ends are set.
							if (e.getGraph() == null)
							{
								graph.reattachEdge(e);
							}
						}
						else
						{
							Node sgp = context.findLinkedNode(e.getSource(), context.getParent(v));
							if (sgp != null && sgp.getGraph() != null)
							{
								edgeTargetNodes.put(e, e.getTarget());
								Point trg = graph.getTargetPoint(e);
								Point groupOffsetP = sumOffsetsUpTo(context, e.getTarget(), v);
								LinkedItemList ports = computeEdgeRoutes(e.getTarget(), e, Point.add(groupOffsetP, pos));
								if (ports != null)
								{
									targetPortLists.put(e, ports);
									placeholders.addAll(ports);
								}
								graph.setEdgeNodes(e, e.getSource(), v);
								graph.setTargetPoint(e, new Point(trg.x + groupOffsetP.x, trg.y + groupOffsetP.y));
							}
						}
					}
					if (singlePass)
					{
						break;
					}
				}
				//incoming edges of the current group
				for (EdgeCursor ec = context.getInEdges(v).cursor(); ec.hasNext(); ec.advance())
				{
					Edge e = ec.current();
					nStubs++;
					if (e.getSource() != v)
					{
						Point pos = graph.getCenter(e.getSource());
						pos = new Point(pos.x - groupPos.x, pos.y - groupPos.y);
						if (e.getTarget().getGraph() != null)
						{
							edgeSourceNodes.put(e, e.getSource());
							Point src = graph.getSourcePoint(e);
							Point groupOffsetP = sumOffsetsUpTo(context, e.getSource(), v);
							LinkedItemList ports = computeEdgeRoutes(e.getSource(), e, Point.add(groupOffsetP, pos));
							if (ports != null)
							{
								sourcePortLists.put(e, ports);
								placeholders.addAll(ports);
							}
							graph.setEdgeNodes(e, v, e.getTarget());
							graph.setSourcePoint(e, new Point(src.x + groupOffsetP.x, src.y + groupOffsetP.y));
							if (e.getGraph() == null)
							{
								graph.reattachEdge(e);
							}
						}
						else
						{
							Node tgp = context.findLinkedNode(e.getTarget(), context.getParent(v));
							if (tgp != null && tgp.getGraph() != null)
							{
								edgeSourceNodes.put(e, e.getSource());
								Point src = graph.getSourcePoint(e);
								Point groupOffsetP = sumOffsetsUpTo(context, e.getSource(), v);
								LinkedItemList ports = computeEdgeRoutes(e.getSource(), e, Point.add(groupOffsetP, pos));
								if (ports != null)
								{
									sourcePortLists.put(e, ports);
									placeholders.addAll(ports);
								}
								graph.setEdgeNodes(e, v, e.getTarget());
								graph.setSourcePoint(e, new Point(src.x + groupOffsetP.x, src.y + groupOffsetP.y));
							}
						}
					}
					if (singlePass)
					{
						break;
					}
				}

				// nStubs counts the listed edges of the group, so the group gets one evenly spaced
				// stub per edge on each side, rounded up to odd.
				if (!placeholders.isEmpty())
				{
					//create port labels for the group node
					PortConstraintSet constraints = createPortLabels(v, nStubs);
					for (Cursor wrapped = placeholders.cursor(); wrapped.hasNext(); wrapped.advance())
					{
						PortConstraints labels = (PortConstraints) wrapped.element();
						constraints.addCandidate(labels);
						if (singlePass)
						{
							break;
						}
					}
					nodeLabelPlacements.put(v, constraints);
				}
			}
			if (singlePass)
			{
				break;
			}
		}
	}

	/**
	 * Returns a new path with pt subtracted from every point; a null pt gives an unshifted copy.
	 */
	private static Path translatePolyline(Path p, Point pt)
	{
		boolean singlePass = LayoutContext.singlePass;

		Point ref = pt == null ? new Point(0, 0) : pt;
		Point[] translatedPoints = new Point[p.pointCount()];
		int outIndex = 0;
		for (PathCursor pc = p.pointCursor(); pc.hasNext(); pc.advance())
		{
			Point realPos = pc.current();
			translatedPoints[outIndex++] = new Point(realPos.x - ref.x, realPos.y - ref.y);
			if (singlePass)
			{
				break;
			}
		}
		return new Path(translatedPoints);
	}

	/**
	 * Reconnects edges that placePorts redirected to a group: the route is shifted into the
	 * original end node's frame, the end is moved back to that node and its end point shifted by
	 * the same amount, and the route's exit side is recorded. Edges that were not redirected only
	 * have their exit side recorded.
	 */
	private void applyEdgeRoutes(LayoutContext context)
	{
		boolean singlePass = LayoutContext.singlePass;

		//reconnect the redirected edges to their original end nodes
		EdgeList wrappedList = new EdgeList(graph.getEdgeCursor());

		//source ends
		for (EdgeCursor wrapped = wrappedList.cursor(); wrapped.hasNext(); wrapped.advance())
		{
			Edge e = wrapped.current();
			Node srcNode = (Node) edgeSourceNodes.get(e);
			if (srcNode != null)
			{
				Point oldPoint = graph.getSourcePoint(e);
				// The displacement is summed from the original end up to, but excluding, the
				// parent of the group end it is leaving.
				Point groupOffsetP = sumOffsetsUpTo(context, srcNode, context.getParent(e.getSource()));
				Path groupOffRoute = translatePolyline(graph.getPath(e), groupOffsetP);
				graph.setEdgeNodes(e, srcNode, e.getTarget());
				graph.setSourcePoint(e, new Point(oldPoint.x - groupOffsetP.x, oldPoint.y - groupOffsetP.y));
				addEndRoute(e, true, groupOffRoute);
				// Bends are cleared only for edges still in the graph, after the route has been
				// recorded.
				if (e.getGraph() != null)
				{
					graph.clearEdgeBends(e);
				}
			}
			else
			{
				addEndRoute(e, true, translatePolyline(graph.getPath(e), null));
			}
			if (singlePass)
			{
				break;
			}
		}
		//target ends
		for (EdgeCursor wrapped = wrappedList.cursor(); wrapped.hasNext(); wrapped.advance())
		{
			Edge e = wrapped.current();
			Node trgNode = (Node) edgeTargetNodes.get(e);
			if (trgNode != null)
			{
				Point oldPoint = graph.getTargetPoint(e);
				Point groupOffsetP = sumOffsetsUpTo(context, trgNode, context.getParent(e.getTarget()));
				Path groupOffRoute = translatePolyline(graph.getPath(e), groupOffsetP);
				graph.setEdgeNodes(e, e.getSource(), trgNode);
				graph.setTargetPoint(e, new Point(oldPoint.x - groupOffsetP.x, oldPoint.y - groupOffsetP.y));
				addEndRoute(e, false, groupOffRoute);
				if (e.getGraph() != null)
				{
					graph.clearEdgeBends(e);
				}
			}
			else
			{
				addEndRoute(e, false, translatePolyline(graph.getPath(e), null));
			}
			if (singlePass)
			{
				break;
			}
		}
	}

	/**
	 * True only when the provider gives a non-null strong PortConstraint for the edge.
	 */
	private boolean isMarkedPortKey(Edge v, DataProvider dp)
	{
		PortConstraint sgk = (PortConstraint) dp.getObject(v);
		return sgk != null ? sgk.isStrong() : false;
	}

	/**
	 * Displacement of v since its recorded corner; zero when nothing is recorded or the entry was
	 * cleared.
	 */
	private Point getNodeOffset(Node v)
	{
		Point2D.Double originalPos;
		Point offset = null;
		NodeLayout vLayout = graph.getNodeRealizerBridge(v);
		if (originalPositions != null)
		{
			originalPos = (Point2D.Double) originalPositions.getObject(v);

			if (originalPos != null)
			{
				offset = new Point(vLayout.getX() - originalPos.x, vLayout.getY() - originalPos.y);
			}
		}
		return offset != null ? offset : new Point();
	}

	/**
	 * Adds the displacements of v's ancestors, starting at its parent and stopping before w or at
	 * the top. Example: v in group A inside group B with w = B gives A's displacement alone.
	 * Without originalPositions the result is (0,0).
	 */
	private Point sumOffsetsUpTo(LayoutContext context, Node v, Node w)
	{
		boolean singlePass = LayoutContext.singlePass;

		//sum of the offsets of the ancestors of v below w
		Point offset = new Point();
		if (originalPositions != null)
		{
			for (Node p = context.getParent(v); ; p = context.getParent(p))
			{
				if (p == null || p == w)
				{
					break;
				}
				offset = Point.add(offset, getNodeOffset(p));
				if (singlePass)
				{
					break;
				}
			}

		}
		return offset;
	}

	// nested classes

	static class EdgePortSlots
	{
		LinkedItemList topPorts = null;
		LinkedItemList bottomPorts = null;
		LinkedItemList leftPorts = null;
		LinkedItemList rightPorts = null;

		/**
		 * Combines the sides in top, bottom, left, right order and skips sides never generated.
		 */
		public LinkedItemList collectAllPorts()
		{
			LinkedItemList collection = new LinkedItemList();
			if (topPorts != null)
			{
				collection.addAll(topPorts);
			}
			if (bottomPorts != null)
			{
				collection.addAll(bottomPorts);
			}
			if (leftPorts != null)
			{
				collection.addAll(leftPorts);
			}
			if (rightPorts != null)
			{
				collection.addAll(rightPorts);
			}
			return collection;
		}
	}

	/**
	 * Route crossings per node side, relative to the node center, appended in the order
	 * applyEdgeRoutes records them.
	 */
	static class SideRoutes
	{
		LinkedItemList topRoutes;
		LinkedItemList bottomRoutes;
		LinkedItemList leftRoutes;
		LinkedItemList rightRoutes;

		{
			topRoutes = new LinkedItemList();
			bottomRoutes = new LinkedItemList();
			leftRoutes = new LinkedItemList();
			rightRoutes = new LinkedItemList();
		}
	}

	/**
	 * Orders points by ascending y; equal values give 0.
	 */
	static class YCoordComparator implements Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			Point p1 = (Point) obj1;
			Point p2 = (Point) obj2;
			double diff = p1.getY() - p2.getY();

			if (diff < 0.0d)
				return -1;
			else if (diff > 0.0d)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Orders points by ascending x; equal values give 0.
	 */
	static class XCoordComparator implements Comparator
	{
		public int compare(Object obj1, Object obj2)
		{
			Point p1 = (Point) obj1;
			Point p2 = (Point) obj2;
			double diff = p1.getX() - p2.getX();

			if (diff < 0.0d)
				return -1;
			else if (diff > 0.0d)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Wraps a GraphSearch over the graph and is fed the node whose contents are about to be laid
	 * out, before each layout.
	 */
	class GroupChainCollector
	{
		private LayoutContext context;
		private GraphSearch groupChain;

		GroupChainCollector(Graph g, LayoutContext ctx)
		{
			context = ctx;
			groupChain = new GraphSearch(g);
		}

		/**
		 * Collects the children of root, descending into layoutable non-group nodes, the same walk
		 * applyNodeCenters uses.
		 */
		public void collectGroupChain(Node root)
		{
			boolean singlePass = LayoutContext.singlePass;

			groupChain.removeEdgesOfNodes();
			if (root == null || isGroupNode(root))
			{
				NodeList subTree = new NodeList();
				//collect the nodes below root, descending into non-group nodes
				for (NodeList fringe = new NodeList(context.getChildren(root)); !fringe.isEmpty(); )
				{
					Node w = fringe.pop();
					subTree.add(w);
					if (isLayoutable(w, context) && !isGroupNode(w))
					{
						fringe.addAll(context.getChildren(w));
					}

					groupChain.removeNodeList(subTree, true);
					if (singlePass)
					{
						break;
					}
				}
				if (!singlePass)
				{
					return;
				}
			}
			groupChain.removeNode(root, false);
		}

		/**
		 * Called once, after the top-level layout.
		 */
		public void finishGroupChain()
		{
			groupChain.removePending();
		}
	}

	/**
	 * Accepts any graph and leaves it untouched; mapping a group to it in the layouter provider
	 * keeps the group's contents where they are while the group is still sized by the policy.
	 */
	private static class NoOpLayouter implements LayouterKeys
	{
		public boolean canLayout(LayoutGraph graph)
		{
			return true;
		}

		public void doLayout(LayoutGraph graph)
		{
		}
	}

}
