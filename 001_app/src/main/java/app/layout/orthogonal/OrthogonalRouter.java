/*
 * Routes the orthogonal edges of a LayoutGraph so that edge ends sharing a node side spread over
 * free channels instead of overlapping. doLayout checks the DataProvider that the mode needs, runs
 * an optional delegate, gives each edge a NodeState, and splits long self-loops through dummy
 * nodes. It then builds sight lists and a segment graph, and places each edge segment on a
 * RoutePath. A NodeQueue visits node sides with the most edges first; for each side, routeNodeSide
 * builds a channelGraph of gap nodes and edge-end nodes, and resolveConflicts matches them under a
 * width capacity check and moves the matched ends. All methods share per-run maps that doLayout
 * creates and drops, so they only work inside a single doLayout call.
 */
package app.layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import app.geometry.Point;
import app.geometry.TriangulatorNode;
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
import app.layout.AbstractLayouter;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PortConstraint;
import graph.layout.queue.NodeQueue;

/**
 * Keeps its routing state in instance fields that doLayout overwrites and clears, so calls on one
 * instance must not overlap.
 */
class OrthogonalRouter extends AbstractLayouter
{
  /**
   * Values accepted by setMode; doLayout compares mode with the literals 2 and 4. Mode 2 requires
   * the edgeKey provider and runs assignSegmentChannels, mode 4 requires the portKey provider and
   * runs routeFixedSegments, and any other value runs routeGeneralSegments.
   */
  public static final byte MODE_NONE = 0;
  public static final byte MODE_NODE = 4;
  public static final byte MODE_PORT = 2;

  /**
   * Graph being routed; doLayout sets it only after the empty-graph check, so the helpers always
   * see at least one node.
   */
  private LayoutGraph graph;
  /**
   * Maps each geometry segment of a placed edge to the RoutePath holding it; moveEdgeEnd and
   * refreshSegments keep it current by nulling the old key and storing the replacement segment.
   */
  private SegmentMap2 segmentMap;
  /**
   * Node map on channelGraph that marks channel nodes whose match is settled; CapacityChecker and
   * the matching scans skip marked nodes.
   */
  private NodeMap fixedEdges;
  /**
   * Edge map on channelGraph that marks the gap-to-end links chosen in resolveConflicts and
   * mergeChains; the last stage of resolveConflicts moves edges only along these links.
   */
  private EdgeMap keptEdges;
  /**
   * Node map on channelGraph that gives each channel node its ChannelInfo, which describes either
   * a gap or an edge end.
   */
  private NodeMap infoByEdge;
  /**
   * Per-side graph whose links only join an edge-end node to a gap node; routeNodeSide fills it,
   * and each caller clears it right after the side is done.
   */
  private Graph channelGraph;
  /**
   * Marks edges that routeEdge could not place on sight paths (it is the only writer).
   * collectSelected, routeNodeSide and assignSegmentChannels skip marked edges.
   */
  private EdgeMap routedEdges;
  /**
   * Maps every edge, including the halves made by splitBendEdges, to its NodeState with end-side
   * flags and its source-to-target list of segments.
   */
  private EdgeMap nodeStates;
  /**
   * Vertical and horizontal sights from SightBuilder; createSightSegments gives each one of
   * non-zero extent a node in the segment graph.
   */
  private LinkedItemList verticalSights;
  private LinkedItemList horizontalSights;
  /**
   * From SightBuilder: for a path, a NodeSides whose four lists hold the nodes bounding it;
   * createGaps and findParallelPaths read only the first node of a list.
   */
  private DataProvider sideSetsByEdge;
  /**
   * From SightBuilder: for a node, a NodeSides whose top, bottom, left and right lists hold the
   * RoutePaths on that side of the node.
   */
  private DataProvider edgeSights;
  /**
   * From SightBuilder: for a vertical sight, the list of segments that createSightSegments tests
   * for overlap.
   */
  private DataProvider pathSights;
  /**
   * Segment-to-node index into the segment graph; edgeByNode is the reverse map, and both are
   * filled together in createSightSegments.
   */
  private SegmentEdgeMap segmentOwner;
  /**
   * Node map on the segment graph that leads back from a node to its segment; it is recreated on
   * each call to createSightSegments.
   */
  private NodeMap edgeByNode;
  /**
   * Node map on graph from each visited node to its NodeSideOrder; each queue-driven pass creates
   * it and disposes it at the end.
   */
  private NodeMap channelByEdge;
  /**
   * Capacity and demand list, sorted by width, for the side being resolved; each resolveConflicts
   * call starts a fresh one.
   */
  private LinkedItemList pendingSegments;
  private static final byte DIR_NORTH = 1;
  private static final byte MIN_SPACING = 10;
  private static final byte DIR_EAST = 2;
  private static final byte MAX_SPACING = 20;
  private static final byte DIR_SOUTH = 8;
  private static final byte LARGE_GAP = 80;
  private static final byte DIR_WEST = 4;
  private static final byte MEDIUM_GAP = 40;
  private static final double EPSILON = 0.01D;
  /**
   * Set by applyOption under key "addS". When true, createGaps adds evenly spaced gaps before,
   * after or along paths, on top of the forced gaps at entries.
   */
  boolean addSegments;
  /**
   * Set by applyOption under key "TT". When true, each queue-driven pass runs a second round after
   * resetting flip flags and side orders.
   */
  boolean treatTopAsTerminal;
  /**
   * When true, createGaps puts its extra gaps on grid positions instead of pitch steps, and
   * buildSightGraphs uses a spacing of five grid spacings.
   */
  boolean useSpacing;
  /**
   * Together with gridStep, defines the grid used by gridCoordinates; its x part is used for
   * vertical paths and its y part otherwise.
   */
  Point gridOrigin;
  /**
   * Clearance kept between an entry and the node side in createGaps when useSpacing is on; without
   * it the clearance is 2 * pitch.
   */
  int gridSpacing;
  int gridStep;
  /**
   * Half the distance between pitch-spaced gaps: createGaps places them 2 * pitch apart and keeps
   * them pitch away from path ends.
   */
  double pitch;
  byte mode;

  /**
   * Key of the node DataProvider whose true values choose the nodes handled by routeFixedSegments.
   */
  Object portKey = LayouterKeys.SELECTED_NODES_KEY;

  /**
   * Key of the edge DataProvider whose true values choose edges for assignSegmentChannels and
   * NodeSideOrder.collectSelected.
   */
  Object edgeKey = LayouterKeys.SELECTED_EDGES_KEY;

  /**
   * Dummy nodes made by splitBendEdges; mergeSplitEdges joins the two edge halves at each dummy
   * and then drops the set.
   */
  Set touchedRecords;

  /**
   * Runs the whole routing in a fixed order. NodeStates must exist before markEdgeSides and
   * splitBendEdges read them, and the segment graph must exist before routeUnroutedEdges looks up
   * neighbors. mergeSplitEdges restores the split self-loops before the method returns.
   */
  public void doLayout(LayoutGraph layoutGraph)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;

    // A missing provider throws IllegalStateException before the graph is changed; mode 2 checks
    // edgeKey and mode 4 checks portKey.
    if (this.mode == 2) {
      Object key = this.edgeKey;
      if (layoutGraph.getDataProvider(key) == null) {
        throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
      }
    }
    else if (this.mode == 4) {
      Object key = this.portKey;
      if (layoutGraph.getDataProvider(key) == null) {
        throw new IllegalStateException("No DataProvider " + key + " registered with graph!");
      }
    }

    // The delegate, if any, lays the graph out first so that routing starts from its coordinates;
    // it also runs for a graph with no nodes.
    LayouterKeys delegate = getDelegate();
    if (delegate != null) {
      delegate.doLayout(layoutGraph);
    }
    // An empty graph returns before any field is set, so nothing has to be disposed.
    if (layoutGraph.countNodes() == 0) {
      return;
    }
    this.graph = layoutGraph;
    // Every edge gets a NodeState here; later code casts nodeStates values without null checks,
    // and only routeEdge creates a missing state.
    this.nodeStates = layoutGraph.createEdgeMap();
    EdgeCursor edgeCursor = layoutGraph.edgeCursor();
    // The body runs once per edge; when the cursor is done, control falls through to the setup
    // below once and then leaves the loop.
    while (true) {
      if (edgeCursor.ok()) {
        this.nodeStates.put(edgeCursor.current(), new NodeState(edgeCursor.current()));
        edgeCursor.next();
        if (flag != 0) {
          break;
        }
        if (flag == 0) {
          continue;
        }
      }
      // Side flags come from port constraints before splitting, so the halves made in
      // splitBendEdges can copy them.
      markEdgeSides();
      // The channel graph and its three maps last for the whole run; routeNodeSide fills them for
      // one side at a time.
      this.channelGraph = new Graph();
      this.infoByEdge = this.channelGraph.createNodeMap();
      this.fixedEdges = this.channelGraph.createNodeMap();
      this.keptEdges = this.channelGraph.createEdgeMap();
      this.segmentMap = new SegmentMap2();
      this.routedEdges = layoutGraph.createEdgeMap();
      // Self-loops are split before sights are built and segments are placed, so these steps work
      // on two edges joined at a dummy node.
      splitBendEdges(layoutGraph);
      buildSightGraphs();
      createSightSegments();
      // Every edge is placed on sight paths here; edges that cannot be placed end up marked in
      // routedEdges.
      routeUnroutedEdges();
      break;
    }
    // Mode 4 runs only routeFixedSegments, mode 2 only assignSegmentChannels, and any other mode
    // only routeGeneralSegments.
    routing: {
      general: {
        switch (this.mode) {
          case 2:
            break;
          case 4:
            routeFixedSegments();
            if (flag != 0) {
              break;
            }
            break routing;
          default:
            break general;
        }
        assignSegmentChannels();
        if (flag == 0) {
          break routing;
        }
      }
      routeGeneralSegments();
    }

    // The split self-loops are joined again before the per-run maps are released.
    mergeSplitEdges();
    layoutGraph.disposeMap(this.routedEdges);
    layoutGraph.disposeMap(this.nodeStates);
    // Clears the sight and segment-graph references between runs; channelGraph and its maps stay
    // until the next run replaces them.
    this.segmentOwner = null;
    this.edgeSights = null;
    this.sideSetsByEdge = null;
    this.pathSights = null;
    this.edgeSights = null;
    this.horizontalSights = null;
    this.verticalSights = null;
    this.edgeByNode = null;
  }

  /**
   * With no delegate every graph is accepted; otherwise the delegate decides.
   */
  public boolean canLayout(LayoutGraph layoutGraph) {
    LayouterKeys delegate = getDelegate();
    return delegate == null ? true : delegate.canLayout(layoutGraph);
  }

  /**
   * Stores the value unchecked; any value other than 2 or 4 selects the general pass.
   */
  public void setMode(byte mode) {
    this.mode = mode;
  }

  /**
   * Seeds NodeState side flags from strong port constraints at each end. propagateSide is only
   * called for edges without bends that have exactly one fixed end; edges with both ends or
   * neither end fixed keep their flags.
   */
  private void markEdgeSides()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    EdgeCursor edgeCursor = this.graph.edgeCursor();
    while (edgeCursor.ok()) {
      Edge edge = edgeCursor.current();
      NodeState state = (NodeState)this.nodeStates.getObject(edge);
      PortConstraint sourceConstraint = PortConstraint.getSourceConstraint(this.graph, edge);
      PortConstraint targetConstraint = PortConstraint.getTargetConstraint(this.graph, edge);
      if ((sourceConstraint != null) && (sourceConstraint.isStrong())) {
        state.setSideFixed(true, true);
      }
      if ((targetConstraint != null) && (targetConstraint.isStrong())) {
        state.setSideFixed(false, true);
      }
      // An empty bend list means the edge is a single straight segment.
      boolean straight = this.graph.getEdgePathPointList(edge).size() == 0;
      checked: {
        if (straight && state.isSideFixed(true) && !state.isSideFixed(false)) {
          state.propagateSide(false, true);
          if (flag == 0) {
            break checked;
          }
        }
        if (straight && !state.isSideFixed(true) && state.isSideFixed(false)) {
          state.propagateSide(true, true);
        }
      }
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Maps 1 to 4, 2 to 8, 4 to 2 and 8 to 1; any other value throws IllegalArgumentException with
   * the value as its message.
   */
  byte opposite(byte direction) {
    switch (direction) {
    case 1:
      return 4;
    case 2:
      return 8;
    case 4:
      return 2;
    case 8:
      return 1;
    }
    throw new IllegalArgumentException(direction + "");
  }

  /**
   * Builds the segment graph with one node for each horizontal and vertical sight of non-zero
   * extent, indexed both ways through segmentOwner and edgeByNode. Each vertical sight is linked
   * to every listed neighbor that already has a node and whose rectangle intersects its own.
   * Horizontal sights get their nodes first, so a vertical sight finds all of them when it looks
   * up its neighbors. routeEdge, findNeighborSegment and collectCrossings walk this graph later.
   */
  private void createSightSegments()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    Graph segmentGraph = new Graph();
    if (this.edgeByNode != null) {
      segmentGraph.disposeMap(this.edgeByNode);
    }
    this.edgeByNode = segmentGraph.createNodeMap();
    this.segmentOwner = new SegmentEdgeMap();
    int horizontalCount = 0;
    Cursor horizontalCursor = this.horizontalSights.cursor();
    int comparison;
    while (true) {
      if (horizontalCursor.ok()) {
        horizontalCount++;
        Segment segment = (Segment)horizontalCursor.element();
        double startCoord = segment.getStartCoord();
        double endCoord = segment.getEndCoord();
        // Sights whose start and end coordinates are equal get no node, so segmentOwner returns
        // null for them.
        comparison = startCoord > endCoord ? 1 : startCoord == endCoord ? 0 : -1;
        if (flag != 0) {
          break;
        }
        if (comparison != 0) {
          Node node = segmentGraph.createNode();
          this.segmentOwner.put(segment, node);
          this.edgeByNode.put(node, segment);
        }
        horizontalCursor.next();
        if (flag == 0) {
          continue;
        }
      }
      comparison = 0;
      break;
    }

    int verticalCount = comparison;
    Cursor verticalCursor = this.verticalSights.cursor();
    while (true) {
      int state = verticalCursor.ok() ? 1 : 0;
      inner: while (true) {
        if (state != 0) {
          verticalCount++;
          Segment segment = (Segment)verticalCursor.element();
          if (segment.getStartCoord() != segment.getEndCoord()) {
            Node node = segmentGraph.createNode();
            this.segmentOwner.put(segment, node);
            this.edgeByNode.put(node, segment);
            // Start and end serve as opposite corners; Rectangle2D.intersects returns false
            // whenever either rectangle has a non-positive width or height.
            Rectangle2D.Double bounds = new Rectangle2D.Double(segment.start.x, segment.start.y,
                segment.end.x - segment.start.x, segment.end.y - segment.start.y);
            Cursor neighborCursor = ((LinkedItemList)this.pathSights.getObject(segment)).cursor();
            do {
              if (!neighborCursor.ok()) {
                break;
              }
              Segment neighbor = (Segment)neighborCursor.element();
              double neighborStart = neighbor.getStartCoord();
              double neighborEnd = neighbor.getEndCoord();
              state = neighborStart > neighborEnd ? 1 : neighborStart == neighborEnd ? 0 : -1;
              if (flag != 0) {
                continue inner;
              }
              if (state != 0) {
                Rectangle2D.Double neighborBounds = new Rectangle2D.Double(neighbor.start.x, neighbor.start.y,
                    neighbor.end.x - neighbor.start.x, neighbor.end.y - neighbor.start.y);
                // Neighbors without a node, whether of zero length or not yet visited, are left
                // unlinked.
                if (((Node)this.segmentOwner.get(neighbor) != null) && (bounds.intersects(neighborBounds))) {
                  segmentGraph.createEdge(node, (Node)this.segmentOwner.get(neighbor));
                }
              }
              neighborCursor.next();
            } while (flag == 0);
          }
          verticalCursor.next();
          if (flag == 0) {
            break;
          }
        }
        return;
      }
    }
  }

  /**
   * Sets up SightBuilder and copies its five results into fields. With useSpacing the spacing is 5
   * * gridSpacing (gridSpacing 4 gives 20) and the step is 0.5; otherwise the step is pitch. End
   * points are included, and side value 8 is passed as it is.
   */
  private void buildSightGraphs()
  {
    SightBuilder sightBuilder = new SightBuilder(this.graph, new EdgeList());
    if (this.useSpacing) {
      sightBuilder.setSpacing(5 * this.gridSpacing);
      sightBuilder.setStep(0.5D);
      if (OrthogonalEdgeRouter.checkFlag != 0) {
        sightBuilder.setStep(this.pitch);
      }
    }
    else {
      sightBuilder.setStep(this.pitch);
    }
    sightBuilder.setIncludeEnds(true);
    sightBuilder.setSide((byte)8);
    sightBuilder.build();
    this.verticalSights = sightBuilder.getVerticalSights();
    this.horizontalSights = sightBuilder.getHorizontalSights();
    this.sideSetsByEdge = sightBuilder.getSideSets();
    this.edgeSights = sightBuilder.getEdgeSights();
    this.pathSights = sightBuilder.getPathSights();
  }

  /**
   * Handles two keys, each needing a Boolean value: "TT" sets treatTopAsTerminal and "addS" sets
   * addSegments. Returns true only when a value was stored; "TT" with a non-Boolean value returns
   * false at once, and any other key or value type also returns false.
   */
  boolean applyOption(String key, Object value)
  {
    boolean applied = false;
    if (key.equals("TT"))
    {
      if (!(value instanceof Boolean)) {
        return applied;
      }
      this.treatTopAsTerminal = ((Boolean)value).booleanValue();
      applied = true;
      if (OrthogonalEdgeRouter.checkFlag == 0) {
        return applied;
      }
    }
    if ((key.equals("addS")) && ((value instanceof Boolean)))
    {
      this.addSegments = ((Boolean)value).booleanValue();
      applied = true;
    }
    return applied;
  }

  /**
   * Places every edge not yet marked in routedEdges; the map is new in doLayout, so on the first
   * call that is every edge.
   */
  void routeUnroutedEdges()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    EdgeCursor edgeCursor = this.graph.edgeCursor();
    while (edgeCursor.ok()) {
      Edge edge = edgeCursor.current();
      if (!this.routedEdges.getBoolean(edge)) {
        routeEdge(edge);
      }
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Walks the edge's segments from the source end and places each on a RoutePath. The first
   * segment is found through the source node's side lists (findSegment), and each later one
   * through segment-graph neighbors of the previous path (findNeighborSegment). Each placed
   * segment goes into segmentMap and is appended to the NodeState, so the state lists segments
   * from source to target. If a segment cannot be placed, the edge is marked in routedEdges and
   * the walk stops, but earlier placements stay.
   */
  private void routeEdge(Edge edge)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    Node source = edge.getSource();
    NodeState state = (NodeState)this.nodeStates.getObject(edge);
    // Creates the state on demand so that the steps below never find it null.
    if (state == null) {
      state = new NodeState(edge);
      this.nodeStates.put(edge, state);
    }
    TriangulatorNode segmentCursor = this.graph.getEdgePathWithEnds(edge).first();
    app.geometry.Segment segment = segmentCursor.segment();
    Point start = segment.getStart();
    Point end = segment.getEnd();
    // A first segment lying wholly inside the source bounds leaves through no side, so the edge is
    // marked and skipped.
    if ((this.graph.getBounds(source).contains(start)) && (this.graph.getBounds(source).contains(end)))
    {
      this.routedEdges.putBoolean(edge, true);
      return;
    }
    RoutePath path = findSegment(edge, start, end, source);
    if (path == null) {
      this.routedEdges.putBoolean(edge, true);
      return;
    }
    // A vertical path stores the segment by its x and its y span, a horizontal path by its y and
    // its x span. Example: segment (40,10)-(40,60) on a vertical path stores (edge, 40, 10, 60).
    if (path.isVertical()) {
      path.addSegment(edge, start.x, start.y, end.y);
      if (flag != 0) {
        path.addSegment(edge, start.y, start.x, end.x);
      }
    }
    else {
      path.addSegment(edge, start.y, start.x, end.x);
    }
    // The key is the geometry segment object itself, so later lookups must use the same objects
    // that state.segments() returns.
    this.segmentMap.put(segment, path);
    state.addSegment(segment);
    segmentCursor.advance();
    while (segmentCursor.hasMore()) {
      app.geometry.Segment nextSegment = segmentCursor.segment();
      Point nextStart = nextSegment.getStart();
      Point nextEnd = nextSegment.getEnd();
      // Each later segment must lie on a segment-graph neighbor of the path holding the previous
      // segment; a miss abandons the edge.
      RoutePath nextPath = findNeighborSegment(edge, nextStart, nextEnd, path);
      if (nextPath == null) {
        this.routedEdges.putBoolean(edge, true);
        return;
      }
      if (nextPath.isVertical()) {
        nextPath.addSegment(edge, nextStart.x, nextStart.y, nextEnd.y);
        if (flag != 0) {
          nextPath.addSegment(edge, nextStart.y, nextStart.x, nextEnd.x);
        }
      }
      else {
        nextPath.addSegment(edge, nextStart.y, nextStart.x, nextEnd.x);
      }
      this.segmentMap.put(nextSegment, nextPath);
      state.addSegment(nextSegment);
      path = nextPath;
      segmentCursor.advance();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Finds the sight path on the node side through which the first segment leaves. sideIndex picks
   * the side, and those values select the top, bottom, left or right list. The position along the
   * side is start.x for top or bottom and start.y for left or right. The first candidate whose
   * half-open range [start, end) holds the position wins. Returns null for a first segment that is
   * not axis-parallel, or when no candidate matches.
   */
  private RoutePath findSegment(Edge edge, Point start, Point end, Node node)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    // side index (0..3) to side direction
    byte[] sides = {1, 2, 8, 4};
    RoutePath result = null;
    NodeSides nodeSides = (NodeSides)this.edgeSights.getObject(node);
    int side = sideIndex(node, start, end);
    if (side == -9) {
      return null;
    }
    LinkedItemList candidates = null;
    double coordinate = 0.0D;
    switch (sides[side]) {
      case 1:
        candidates = nodeSides.top;
        coordinate = start.x;
        break;
      case 2:
        candidates = nodeSides.bottom;
        coordinate = start.x;
        break;
      case 4:
        candidates = nodeSides.right;
        coordinate = start.y;
        break;
      case 8:
        candidates = nodeSides.left;
        coordinate = start.y;
        break;
      default:
        break;
    }
    boolean found = false;
    Cursor cursor = candidates.cursor();
    while (cursor.ok() && !found) {
      RoutePath candidate = (RoutePath)cursor.element();
      // Example: candidates spanning [0,50) and [50,120) with position 50 pick the second one,
      // because the end of a range is excluded.
      if (coordinate >= candidate.getStartCoord() && coordinate < candidate.getEndCoord()) {
        found = true;
        result = candidate;
      }
      cursor.next();
      if (flag != 0) {
        break;
      }
    }
    return result;
  }

  /**
   * Looks among the segment-graph neighbors of the previous path for the path holding the next
   * segment. The position tested is start.y when the previous path is vertical and start.x
   * otherwise. The first neighbor, in edge order, whose half-open range [start, end) contains it
   * is returned; if none does, the result is null.
   */
  private RoutePath findNeighborSegment(Edge edge, Point start, Point end, RoutePath previous)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    RoutePath result = null;
    Node segmentNode = (Node)this.segmentOwner.get(previous);
    double coordinate = previous.isVertical() ? start.y : start.x;
    boolean found = false;
    EdgeCursor edgeCursor = segmentNode.edgesCursor();
    while (edgeCursor.ok() && !found) {
      RoutePath candidate = (RoutePath)this.edgeByNode.getObject(edgeCursor.current().opposite(segmentNode));
      if (coordinate >= candidate.getStartCoord() && coordinate < candidate.getEndCoord()) {
        found = true;
        result = candidate;
      }
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
    return result;
  }

  /**
   * Picks a side by where the segment's far end lies relative to the node center. A vertical
   * segment gives 0 when end.y <= center y and 1 otherwise; a horizontal one gives 2 when end.x <=
   * center x and 3 otherwise. A segment that is axis-parallel in neither direction within 0.01
   * gives -9. Example: a node at y 100 with height 40 has center 120, so a vertical segment ending
   * at y 90 gives 0.
   */
  private int sideIndex(Node node, Point start, Point end)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    int side;
    if (Math.abs(start.x - end.x) < 0.01D) {
      double center = this.graph.getY(node) + this.graph.getHeight(node) / 2.0D;
      side = end.y <= center ? 0 : 1;
      if (flag == 0) {
        return side;
      }
    }
    if (Math.abs(start.y - end.y) < 0.01D) {
      double center = this.graph.getX(node) + this.graph.getWidth(node) / 2.0D;
      side = end.x <= center ? 2 : 3;
      if (flag == 0) {
        return side;
      }
    }
    side = -9;
    return side;
  }

  /**
   * Visits node sides across all nodes in order of edge count. Each node gets a NodeSideOrder over
   * all its edges and enters the NodeQueue with priority -size, so peekMin returns the node whose
   * current side has the most edges. After a side is routed, the channel graph is cleared and the
   * node either moves to its next side with a new priority or leaves the queue. Side sizes never
   * grow along a NodeSideOrder sequence, so once a side is empty all later sides are empty too,
   * and the node can be dropped. With treatTopAsTerminal set, a second round re-flips all side
   * paths, resets every order and drains the queue again.
   */
  void routeGeneralSegments()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    NodeQueue queue = new NodeQueue(this.graph);
    this.channelByEdge = this.graph.createNodeMap();
    NodeCursor nodeCursor = this.graph.nodeCursor();
    while (true) {
      int drained = 0;
      int phase;
      if (nodeCursor.ok()) {
        Node node = nodeCursor.node();
        NodeSideOrder order = new NodeSideOrder(node, null);
        this.channelByEdge.put(node, order);
        int size = order.currentEdges().size();
        drained = size;
        if (flag == 0) {
          if (drained > 0) {
            // Negating the size turns the min-queue into a queue that serves the largest side
            // first; a node whose fullest side is empty is never queued.
            queue.add(node, -size);
          }
          nodeCursor.next();
          if (flag == 0) {
            continue;
          }
          phase = 0;
        }
        else {
          phase = 1;
        }
      }
      else {
        phase = 0;
      }
      while (true) {
        if (phase != 0) {
          boolean again;
          if (drained == 0) {
            Node node = queue.peekMin();
            NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
            // routeNodeSide skips sides with fewer than two edges, but the side still counts as
            // visited.
            routeNodeSide(node, order.currentEdges());
            // The channel graph holds one side only, so the next side starts from an empty graph.
            this.channelGraph.clear();
            again = order.advance();
            if (flag == 0) {
              if (again) {
                int size = order.currentEdges().size();
                if (size > 0) {
                  // The node stays queued with the size of its next side and is reordered against
                  // the other nodes.
                  queue.changePriority(node, -size);
                  if (flag == 0) {
                    phase = 0;
                    continue;
                  }
                }
                queue.removeMin();
                if (flag == 0) {
                  phase = 0;
                  continue;
                }
              }
              queue.removeMin();
              if (flag == 0) {
                phase = 0;
                continue;
              }
              again = this.treatTopAsTerminal;
            }
          }
          else {
            again = this.treatTopAsTerminal;
          }
          if (again) {
            // Second round: for every node, the side paths get fixed flip flags (top false, bottom
            // true, left false, right true), then its order is reset and the node is queued again.
            NodeCursor secondCursor = this.graph.nodeCursor();
            restart: while (true) {
              Node node = null;
              Object current = null;
              int step;
              if (secondCursor.ok()) {
                node = secondCursor.node();
                NodeSides nodeSides = (NodeSides)this.edgeSights.getObject(node);
                current = nodeSides.top.cursor();
                if (flag == 0) {
                  Cursor sideCursor = (Cursor)current;
                  while (true) {
                    if (sideCursor.ok()) {
                      ((RoutePath)sideCursor.element()).setFlipped(false);
                      sideCursor.next();
                      if (flag != 0) {
                        break;
                      }
                      if (flag == 0) {
                        continue;
                      }
                    }
                    sideCursor = nodeSides.bottom.cursor();
                    break;
                  }
                  while (true) {
                    if (sideCursor.ok()) {
                      ((RoutePath)sideCursor.element()).setFlipped(true);
                      sideCursor.next();
                      if (flag != 0) {
                        break;
                      }
                      if (flag == 0) {
                        continue;
                      }
                    }
                    sideCursor = nodeSides.left.cursor();
                    break;
                  }
                  while (true) {
                    if (sideCursor.ok()) {
                      ((RoutePath)sideCursor.element()).setFlipped(false);
                      sideCursor.next();
                      if (flag != 0) {
                        break;
                      }
                      if (flag == 0) {
                        continue;
                      }
                    }
                    sideCursor = nodeSides.right.cursor();
                    break;
                  }
                  while (sideCursor.ok()) {
                    ((RoutePath)sideCursor.element()).setFlipped(true);
                    sideCursor.next();
                    if (flag != 0) {
                      continue restart;
                    }
                    if (flag != 0) {
                      break;
                    }
                  }
                  // reset goes back to the fullest side; the side lists do not change after
                  // construction, so the node comes back with the priority it first had.
                  NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
                  order.reset();
                  int size = order.currentEdges().size();
                  if (size > 0) {
                    queue.add(node, -size);
                  }
                  secondCursor.next();
                  if (flag == 0) {
                    continue;
                  }
                  step = 0;
                }
                else {
                  step = 1;
                }
              }
              else {
                step = 0;
              }
              while (true) {
                if (step == 0) {
                  if (!queue.isEmpty()) {
                    node = queue.peekMin();
                    current = this.channelByEdge.getObject(node);
                    step = 1;
                    continue;
                  }
                  break;
                }
                NodeSideOrder order = (NodeSideOrder)current;
                routeNodeSide(node, order.currentEdges());
                this.channelGraph.clear();
                if (flag != 0) {
                  return;
                }
                if (order.advance()) {
                  int size = order.currentEdges().size();
                  if (size > 0) {
                    queue.changePriority(node, -size);
                    if (flag == 0) {
                      step = 0;
                      continue;
                    }
                  }
                  queue.removeMin();
                  if (flag == 0) {
                    step = 0;
                    continue;
                  }
                }
                queue.removeMin();
                if (flag != 0) {
                  break;
                }
                step = 0;
              }
              break;
            }
          }
          // Both rounds are over, so the side orders and the queue are released; channelByEdge
          // must not be read after this.
          this.graph.disposeMap(this.channelByEdge);
          queue.dispose();
          return;
        }
        drained = queue.isEmpty() ? 1 : 0;
        phase = 1;
      }
    }
  }

  /**
   * Splits each self-loop with five or more points into two edges that meet at a 1x1 dummy node
   * centered on the loop's third point. For points p0..p5, the new edge from source to dummy gets
   * p0, p1 and p2, and the original edge, reconnected from dummy to target, keeps p2..p5, so both
   * halves share p2. The new edge's NodeState copies both side-fixed flags of the original as they
   * are, and the dummy is recorded for mergeSplitEdges. Loops with fewer than five points are left
   * whole.
   */
  void splitBendEdges(LayoutGraph layoutGraph)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    this.touchedRecords = new HashSet<>();
    EdgeCursor edgeCursor = layoutGraph.edgeCursor();
    while (edgeCursor.ok()) {
      Edge edge = edgeCursor.current();
      if (edge.isSelfLoop()) {
        LinkedItemList points = layoutGraph.getPointPath(edge);
        // With five or more points, at least three stay on the original edge after two are moved
        // to the new edge.
        if (points.size() >= 5) {
          // the first three points go to a new edge ending in a dummy node
          LinkedItemList firstPoints = new LinkedItemList();
          firstPoints.add(points.pop());
          firstPoints.add(points.pop());
          firstPoints.add(points.first());
          Node dummy = layoutGraph.createNode();
          layoutGraph.setSize(dummy, 1.0D, 1.0D);
          layoutGraph.setCenter(dummy, (Point)points.first());
          Edge firstEdge = layoutGraph.createEdge(edge.getSource(), dummy);
          NodeState state = new NodeState(firstEdge);
          if (((NodeState)this.nodeStates.getObject(edge)).isSideFixed(true)) {
            state.setSideFixed(true, true);
          }
          if (((NodeState)this.nodeStates.getObject(edge)).isSideFixed(false)) {
            state.setSideFixed(false, true);
          }
          this.nodeStates.put(firstEdge, state);
          layoutGraph.setPoints(firstEdge, firstPoints);
          // The original Edge object becomes the second half, so it is still the surviving edge
          // after merging.
          layoutGraph.changeEdge(edge, dummy, edge.getTarget());
          layoutGraph.setPoints(edge, points);
          this.touchedRecords.add(dummy);
        }
      }
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Undoes splitBendEdges at each dummy. The incoming half's points lose their last point, which
   * equals the outgoing half's first, and the outgoing half's points are appended. The incoming
   * half is then removed, the original edge is reconnected from the incoming half's source, and
   * the dummy is deleted. Example: p0,p1,p2 and p2..p5 become p0..p5 on the original edge. Each
   * dummy is read through firstOutEdge and firstInEdge, so it must still have exactly the two
   * edges it was created with.
   */
  void mergeSplitEdges()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    for (Node dummy : (Set<Node>)this.touchedRecords) {
      Edge outEdge = dummy.firstOutEdge();
      Edge inEdge = dummy.firstInEdge();
      LinkedItemList outPoints = this.graph.getPointPath(outEdge);
      LinkedItemList inPoints = this.graph.getPointPath(inEdge);
      inPoints.popLast();
      inPoints.append(outPoints);
      this.graph.removeEdge(inEdge);
      this.graph.changeEdge(outEdge, inEdge.getSource(), outEdge.getTarget());
      this.graph.removeNode(dummy);
      this.graph.setPoints(outEdge, inPoints);
      if (flag != 0) {
        return;
      }
      if (flag != 0) {
        break;
      }
    }
    this.touchedRecords = null;
  }

  /**
   * Uses the same queue-driven side visiting as routeGeneralSegments, but only for nodes whose
   * portKey provider value is true. Other nodes get no NodeSideOrder and are not queued in either
   * round.
   */
  void routeFixedSegments()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    NodeQueue queue = new NodeQueue(this.graph);
    this.channelByEdge = this.graph.createNodeMap();
    DataProvider selectedNodes = this.graph.getDataProvider(this.portKey);
    NodeCursor nodeCursor = this.graph.nodeCursor();
    while (true) {
      boolean check = false;
      int phase;
      if (nodeCursor.ok()) {
        Node node = nodeCursor.node();
        // doLayout has already checked in mode 4 that this provider exists.
        check = selectedNodes.getBoolean(node);
        if (flag == 0) {
          if (check) {
            NodeSideOrder order = new NodeSideOrder(node, null);
            this.channelByEdge.put(node, order);
            int size = order.currentEdges().size();
            if (size > 0) {
              queue.add(node, -size);
            }
          }
          nodeCursor.next();
          if (flag == 0) {
            continue;
          }
          phase = 0;
        }
        else {
          phase = 1;
        }
      }
      else {
        phase = 0;
      }
      while (true) {
        if (phase != 0) {
          boolean again;
          if (!check) {
            Node node = queue.peekMin();
            NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
            routeNodeSide(node, order.currentEdges());
            this.channelGraph.clear();
            again = order.advance();
            if (flag == 0) {
              if (again) {
                int size = order.currentEdges().size();
                if (size > 0) {
                  queue.changePriority(node, -size);
                  if (flag == 0) {
                    phase = 0;
                    continue;
                  }
                }
                queue.removeMin();
                if (flag == 0) {
                  phase = 0;
                  continue;
                }
              }
              queue.removeMin();
              if (flag == 0) {
                phase = 0;
                continue;
              }
              again = this.treatTopAsTerminal;
            }
          }
          else {
            again = this.treatTopAsTerminal;
          }
          if (again) {
            NodeCursor secondCursor = this.graph.nodeCursor();
            while (true) {
              boolean secondCheck = false;
              int step;
              if (secondCursor.ok()) {
                Node node = secondCursor.node();
                secondCheck = selectedNodes.getBoolean(node);
                if (flag == 0) {
                  skip: {
                    if (secondCheck) {
                      // In the second round too, only selected nodes are re-flipped, reset and
                      // queued again.
                      NodeSides nodeSides = (NodeSides)this.edgeSights.getObject(node);
                      Cursor sideCursor = nodeSides.top.cursor();
                      while (true) {
                        if (sideCursor.ok()) {
                          ((RoutePath)sideCursor.element()).setFlipped(false);
                          sideCursor.next();
                          if (flag != 0) {
                            break;
                          }
                          if (flag == 0) {
                            continue;
                          }
                        }
                        sideCursor = nodeSides.bottom.cursor();
                        break;
                      }
                      while (true) {
                        if (sideCursor.ok()) {
                          ((RoutePath)sideCursor.element()).setFlipped(true);
                          sideCursor.next();
                          if (flag != 0) {
                            break;
                          }
                          if (flag == 0) {
                            continue;
                          }
                        }
                        sideCursor = nodeSides.left.cursor();
                        break;
                      }
                      while (true) {
                        if (sideCursor.ok()) {
                          ((RoutePath)sideCursor.element()).setFlipped(false);
                          sideCursor.next();
                          if (flag != 0) {
                            break;
                          }
                          if (flag == 0) {
                            continue;
                          }
                        }
                        sideCursor = nodeSides.right.cursor();
                        break;
                      }
                      while (sideCursor.ok()) {
                        ((RoutePath)sideCursor.element()).setFlipped(true);
                        sideCursor.next();
                        if (flag != 0) {
                          break skip;
                        }
                        if (flag != 0) {
                          break;
                        }
                      }
                      NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
                      order.reset();
                      int size = order.currentEdges().size();
                      if (size > 0) {
                        queue.add(node, -size);
                      }
                    }
                    secondCursor.next();
                  }
                  if (flag == 0) {
                    continue;
                  }
                  step = 0;
                }
                else {
                  step = 1;
                }
              }
              else {
                step = 0;
              }
              while (true) {
                if (step != 0) {
                  if (secondCheck) {
                    break;
                  }
                  Node node = queue.peekMin();
                  NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
                  routeNodeSide(node, order.currentEdges());
                  this.channelGraph.clear();
                  if (flag != 0) {
                    return;
                  }
                  if (order.advance()) {
                    int size = order.currentEdges().size();
                    if (size > 0) {
                      queue.changePriority(node, -size);
                      if (flag == 0) {
                        step = 0;
                        continue;
                      }
                    }
                    queue.removeMin();
                    if (flag == 0) {
                      step = 0;
                      continue;
                    }
                  }
                  queue.removeMin();
                  if (flag != 0) {
                    break;
                  }
                  step = 0;
                }
                else {
                  secondCheck = queue.isEmpty();
                  step = 1;
                }
              }
              break;
            }
          }
          this.graph.disposeMap(this.channelByEdge);
          queue.dispose();
          return;
        }
        check = queue.isEmpty();
        phase = 1;
      }
    }
  }

  /**
   * Collects, once each, the nodes that touch at least one edge that is not marked in routedEdges
   * and is selected through edgeKey. It then runs the queue-driven side visiting on those nodes
   * only. Their NodeSideOrder keeps only sides holding a selected edge, so other sides are never
   * routed. The optional second round also walks only this node list.
   */
  void assignSegmentChannels()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    NodeList selectedNodes = new NodeList();
    DataProvider selectedEdges = this.graph.getDataProvider(this.edgeKey);
    NodeMap collected = this.graph.createNodeMap();
    NodeCursor nodeCursor = this.graph.nodeCursor();
    outer: while (true) {
      boolean ok = nodeCursor.ok();
      scan: while (true) {
        if (ok) {
          Node node = nodeCursor.node();
          if (flag != 0) {
            break;
          }
          EdgeCursor edgeCursor = node.edgesCursor();
          while (edgeCursor.ok()) {
            Edge edge = edgeCursor.current();
            ok = this.routedEdges.getBoolean(edge);
            if (flag != 0) {
              continue scan;
            }
            // The collected map keeps a node from being listed twice, and the edge scan for a node
            // stops at its first qualifying edge.
            if (!ok && selectedEdges.getBoolean(edge) && !collected.getBoolean(node)) {
              selectedNodes.add(node);
              collected.putBoolean(node, true);
              if (flag == 0) {
                break;
              }
            }
            edgeCursor.next();
            if (flag != 0) {
              break;
            }
          }
          nodeCursor.next();
          if (flag == 0) {
            continue outer;
          }
        }
        // The membership map is only needed during the scan, so it is disposed before the queue
        // pass starts.
        this.graph.disposeMap(collected);
        break;
      }
      NodeQueue queue = new NodeQueue(this.graph);
      this.channelByEdge = this.graph.createNodeMap();
      NodeCursor listCursor = selectedNodes.nodes();
      while (true) {
        int drained = 0;
        int phase;
        if (listCursor.ok()) {
          Node node = listCursor.node();
          // Passing the selection makes the side order drop sides without a selected edge.
          NodeSideOrder order = new NodeSideOrder(node, selectedEdges);
          this.channelByEdge.put(node, order);
          int size = order.currentEdges().size();
          drained = size;
          if (flag == 0) {
            if (drained > 0) {
              queue.add(node, -size);
            }
            listCursor.next();
            if (flag == 0) {
              continue;
            }
            phase = 0;
          }
          else {
            phase = 1;
          }
        }
        else {
          phase = 0;
        }
        while (true) {
          if (phase != 0) {
            boolean again;
            if (drained == 0) {
              Node node = queue.peekMin();
              NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
              routeNodeSide(node, order.currentEdges());
              this.channelGraph.clear();
              again = order.advance();
              if (flag == 0) {
                if (again) {
                  int size = order.currentEdges().size();
                  if (size > 0) {
                    queue.changePriority(node, -size);
                    if (flag == 0) {
                      phase = 0;
                      continue;
                    }
                  }
                  queue.removeMin();
                  if (flag == 0) {
                    phase = 0;
                    continue;
                  }
                }
                queue.removeMin();
                if (flag == 0) {
                  phase = 0;
                  continue;
                }
                again = this.treatTopAsTerminal;
              }
            }
            else {
              again = this.treatTopAsTerminal;
            }
            if (again) {
              // The second round walks the collected list again, not every node of the graph.
              NodeCursor secondCursor = selectedNodes.nodes();
              restart: while (true) {
                Node node = null;
                Object current = null;
                int step;
                if (secondCursor.ok()) {
                  node = secondCursor.node();
                  NodeSides nodeSides = (NodeSides)this.edgeSights.getObject(node);
                  current = nodeSides.top.cursor();
                  if (flag == 0) {
                    Cursor sideCursor = (Cursor)current;
                    while (true) {
                      if (sideCursor.ok()) {
                        ((RoutePath)sideCursor.element()).setFlipped(false);
                        sideCursor.next();
                        if (flag != 0) {
                          break;
                        }
                        if (flag == 0) {
                          continue;
                        }
                      }
                      sideCursor = nodeSides.bottom.cursor();
                      break;
                    }
                    while (true) {
                      if (sideCursor.ok()) {
                        ((RoutePath)sideCursor.element()).setFlipped(true);
                        sideCursor.next();
                        if (flag != 0) {
                          break;
                        }
                        if (flag == 0) {
                          continue;
                        }
                      }
                      sideCursor = nodeSides.left.cursor();
                      break;
                    }
                    while (true) {
                      if (sideCursor.ok()) {
                        ((RoutePath)sideCursor.element()).setFlipped(false);
                        sideCursor.next();
                        if (flag != 0) {
                          break;
                        }
                        if (flag == 0) {
                          continue;
                        }
                      }
                      sideCursor = nodeSides.right.cursor();
                      break;
                    }
                    while (sideCursor.ok()) {
                      ((RoutePath)sideCursor.element()).setFlipped(true);
                      sideCursor.next();
                      if (flag != 0) {
                        continue restart;
                      }
                      if (flag != 0) {
                        break;
                      }
                    }
                    NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
                    order.reset();
                    int size = order.currentEdges().size();
                    if (size > 0) {
                      queue.add(node, -size);
                    }
                    secondCursor.next();
                    if (flag == 0) {
                      continue;
                    }
                    step = 0;
                  }
                  else {
                    step = 1;
                  }
                }
                else {
                  step = 0;
                }
                while (true) {
                  if (step == 0) {
                    if (!queue.isEmpty()) {
                      node = queue.peekMin();
                      current = this.channelByEdge.getObject(node);
                      step = 1;
                      continue;
                    }
                    break;
                  }
                  NodeSideOrder order = (NodeSideOrder)current;
                  routeNodeSide(node, order.currentEdges());
                  this.channelGraph.clear();
                  if (flag != 0) {
                    return;
                  }
                  if (order.advance()) {
                    int size = order.currentEdges().size();
                    if (size > 0) {
                      queue.changePriority(node, -size);
                      if (flag == 0) {
                        step = 0;
                        continue;
                      }
                    }
                    queue.removeMin();
                    if (flag == 0) {
                      step = 0;
                      continue;
                    }
                  }
                  queue.removeMin();
                  if (flag != 0) {
                    break;
                  }
                  step = 0;
                }
                break;
              }
            }
            this.graph.disposeMap(this.channelByEdge);
            queue.dispose();
            return;
          }
          drained = queue.isEmpty() ? 1 : 0;
          phase = 1;
        }
      }
    }
  }

  /**
   * Builds and solves the channel graph for the node's current side. First, every gap on the
   * side's paths, taken in order of distance from the node center, becomes a gap node, and the gap
   * nodes are chained by setNext in that order. Next, every free edge end on the side becomes a
   * node carrying the width it needs, and is linked to gaps it could move to on its own path and
   * on parallel or adjacent paths. resolveConflicts depends on gap nodes being created before
   * edge-end nodes.
   */
  private void routeNodeSide(Node node, EdgeList sideEdges)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    // With fewer than two edges on a side there is nothing to separate.
    if (sideEdges.size() < 2) {
      return;
    }
    sideEdges.sort(new EdgeOrderComparator(this.graph, node));
    NodeSideOrder order = (NodeSideOrder)this.channelByEdge.getObject(node);
    byte[] sides = {1, 2, 8, 4};
    NodeSides nodeSides = (NodeSides)this.edgeSights.getObject(node);
    LinkedItemList paths = null;
    boolean upper = false;
    // Top and left use the path's upper bound (upper false), while bottom and right use its lower
    // bound (upper true).
    switch (sides[order.currentSide()]) {
      case 1:
        paths = nodeSides.top;
        upper = false;
        break;
      case 2:
        paths = nodeSides.bottom;
        upper = true;
        break;
      case 4:
        paths = nodeSides.right;
        upper = true;
        break;
      case 8:
        paths = nodeSides.left;
        upper = false;
        break;
      default:
        break;
    }
    // Paths are sorted by distance from the node center before gaps are made, so the gap nodes and
    // their chain follow that order.
    paths.sort(new CenterDistanceComparator(this.graph.getCenter(node)));
    prepareGaps(paths, upper);
    SegmentEdgeMap firstNodes = new SegmentEdgeMap();
    ChannelInfo previous = null;
    Cursor pathCursor = paths.cursor();
    while (pathCursor.ok()) {
      Object current = pathCursor.element();
      retry: while (true) {
        RoutePath path = (RoutePath)current;
        LinkedItemList gaps = path.getGaps(upper);
        if (gaps == null) {
          break;
        }
        Cursor gapCursor = gaps.cursor();
        do {
          if (!gapCursor.ok()) {
            break;
          }
          RoutePath.Gap gap = (RoutePath.Gap)gapCursor.element();
          Node channelNode = this.channelGraph.createNode();
          gap.node = channelNode;
          current = previous;
          if (flag != 0) {
            continue retry;
          }
          // previous carries over from one path to the next, so the gap chain runs across path
          // boundaries and only the very first gap goes into firstNodes.
          if (current != null) {
            previous.setNext(channelNode);
          }
          // Gap content is the path together with the gap's coordinate; resolveConflicts uses that
          // coordinate as the new position when it moves an edge end into the gap.
          ChannelInfo info = new ChannelInfo();
          info.fromSegment = true;
          info.setContent(new SegmentRef(path, gap.coordinate));
          info.setWidth(gap.width);
          this.infoByEdge.put(channelNode, info);
          if (previous == null) {
            firstNodes.put(path, channelNode);
          }
          previous = info;
          gapCursor.next();
        } while (flag == 0);
        break;
      }
      pathCursor.next();
      if (flag != 0) {
        break;
      }
    }
    ChannelInfo lastEdgeInfo = null;
    EdgeCursor edgeCursor = sideEdges.edges();
    while (edgeCursor.ok()) {
      Edge edge = edgeCursor.current();
      boolean atSource = edge.getSource() == node;
      NodeState state = (NodeState)this.nodeStates.getObject(edge);
      // Only ends that may still move take part; edges marked in routedEdges were not fully placed
      // and are left out.
      if (!state.isSideFixed(atSource) && !state.isSideAssigned(atSource) && !state.isFixed()
          && !this.routedEdges.getBoolean(edge)) {
        // Edge-end nodes are chained through lastEdgeInfo in sorted sideEdges order, and
        // CapacityChecker.addPath follows that chain.
        Node channelNode = this.channelGraph.createNode();
        state.setChannelNode(channelNode);
        if (lastEdgeInfo != null) {
          lastEdgeInfo.setNext(channelNode);
        }
        ChannelInfo info = new ChannelInfo();
        lastEdgeInfo = info;
        info.fromSegment = false;
        info.setContent(edge);
        this.infoByEdge.put(channelNode, info);
        Cursor segmentCursor = state.segments();
        // The end segment at this node is the first one when the node is the source and the last
        // one otherwise, matching the source-to-target order of the state's list.
        if (atSource) {
          segmentCursor.toFirst();
          if (flag != 0) {
            segmentCursor.toLast();
          }
        }
        else {
          segmentCursor.toLast();
        }
        app.geometry.Segment segment = (app.geometry.Segment)segmentCursor.element();
        RoutePath path = (RoutePath)this.segmentMap.get(segment);
        // The needed width runs from the path bound on this side to the far end of the end
        // segment, measured along the path. Example with upper false: upper bound 100 and an end
        // segment spanning 60..95 give min 60, max replaced by 100, and width 40.
        double bound = upper ? path.getLowerBound() : path.getUpperBound();
        double min;
        double max;
        double fixedCoordinate;
        if (path.isVertical()) {
          min = Math.min(segment.getStart().y, segment.getEnd().y);
          max = Math.max(segment.getStart().y, segment.getEnd().y);
          fixedCoordinate = segment.getStart().x;
          if (flag != 0) {
            min = Math.min(segment.getStart().x, segment.getEnd().x);
            max = Math.max(segment.getStart().x, segment.getEnd().x);
            fixedCoordinate = segment.getStart().y;
          }
        }
        else {
          min = Math.min(segment.getStart().x, segment.getEnd().x);
          max = Math.max(segment.getStart().x, segment.getEnd().x);
          fixedCoordinate = segment.getStart().y;
        }
        if (upper) {
          min = bound;
          if (flag != 0) {
            max = bound;
          }
        }
        else {
          max = bound;
        }
        // An edge made of one segment needs the whole path width.
        if (segmentCursor.size() == 1) {
          info.width = path.getWidth();
          if (flag != 0) {
            info.width = max - min;
          }
        }
        else {
          info.width = max - min;
        }
        // Links this end to the gap at its current coordinate and to every other gap on its own
        // path that is wide enough.
        linkSegmentGaps(channelNode, path, info.width, upper, fixedCoordinate);
      }
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
    NodeCursor channelCursor = this.channelGraph.nodeCursor();
    boolean check;
    while (true) {
      if (channelCursor.ok()) {
        Node channelNode = channelCursor.node();
        ChannelInfo info = (ChannelInfo)this.infoByEdge.getObject(channelNode);
        check = info.fromSegment;
        if (flag != 0) {
          break;
        }
        skip: {
          if (!check) {
            Edge edge = (Edge)info.getContent();
            LinkedItemList neighbors;
            // A two-point path is a straight edge, which is offered parallel paths between the
            // same two nodes; a bent edge is offered paths next to its second segment's path.
            if (this.graph.getPointPath(edge).size() == 2) {
              neighbors = findParallelPaths(node, edge, paths);
              if (flag != 0) {
                neighbors = findAdjacentPaths(node, edge, paths);
              }
            }
            else {
              neighbors = findAdjacentPaths(node, edge, paths);
            }
            Cursor neighborCursor = neighbors.cursor();
            do {
              if (!neighborCursor.ok()) {
                break;
              }
              // Each offered path contributes the gaps that pass the width test and the
              // hasConflict test.
              linkEdgeGaps(channelNode, (RoutePath)neighborCursor.element(), info.width, upper);
              neighborCursor.next();
              if (flag != 0) {
                break skip;
              }
            } while (flag == 0);
          }
          channelCursor.next();
        }
        if (flag == 0) {
          continue;
        }
      }
      // An empty channel graph means there are no gaps and no free ends, so conflict resolution is
      // skipped.
      check = this.channelGraph.isEmpty();
      break;
    }
    if (!check) {
      resolveConflicts(node, sideEdges, upper);
    }
  }

  /**
   * Matches edge-end nodes to gap nodes for one side and then moves the matched ends. The first
   * scan walks the gaps, adds each gap's capacity after all demands were added, and settles any
   * gap that has an end with no other link. The second scan gives each unsettled end, in creation
   * order, the last feasible candidate gap found before the coordinate limit; it cuts that gap's
   * other links and passes forced matches on through mergeChains. The last scan moves every edge
   * end whose gap has a kept link onto that gap's path and coordinate.
   */
  private void resolveConflicts(Node node, EdgeList sideEdges, boolean upper)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    this.pendingSegments = new LinkedItemList();
    NodeCursor channelCursor = this.channelGraph.nodeCursor();
    ChannelInfo firstInfo = (ChannelInfo)this.infoByEdge.getObject(channelCursor.node());
    // Gap nodes are created first, so a first node that is not a gap means the side has no gaps
    // and nothing can move.
    if (!firstInfo.fromSegment) {
      return;
    }
    // The first gap's coordinate is the starting value of limit, the position the candidate scan
    // must reach before it may stop.
    double firstCoordinate = ((SegmentRef)firstInfo.getContent()).coordinate;
    // Skips the leading gap nodes to reach the edge-end nodes that follow them.
    while (channelCursor.ok() && ((ChannelInfo)this.infoByEdge.getObject(channelCursor.current())).fromSegment) {
      channelCursor.next();
    }
    while (true) {
      if (channelCursor.ok()) {
        Node channelNode = channelCursor.node();
        ChannelInfo info = (ChannelInfo)this.infoByEdge.getObject(channelNode);
        // Demand is recorded by width; example: end widths 10, 30 and 30 give entries (10, demand
        // 1) and (30, demand 2).
        addDemand(this.pendingSegments, info.getWidth());
        channelCursor.next();
        if (flag != 0) {
          break;
        }
        if (flag == 0) {
          continue;
        }
      }
      // Back to the first node, which is a gap, for the capacity and forced-match scan.
      channelCursor.toFirst();
      break;
    }
    int segmentsDone = 0;
    pass: while (true) {
      boolean ok = channelCursor.ok();
      attempt: while (true) {
        if (ok && segmentsDone == 0) {
          Node channelNode = channelCursor.node();
          ChannelInfo info = (ChannelInfo)this.infoByEdge.getObject(channelNode);
          if (info.fromSegment) {
            // This gap now counts as capacity for every demand width not larger than its own.
            addCapacity(this.pendingSegments, info.getWidth());
            int merged = 0;
            EdgeCursor edgeCursor = channelNode.edgesCursor();
            while (true) {
              int mergedState;
              if (edgeCursor.ok()) {
                mergedState = merged;
                if (flag == 0) {
                  if (mergedState == 0) {
                    Edge edge = edgeCursor.current();
                    Node other = edge.opposite(channelNode);
                    // An edge end with a single link can only use this gap, so the match is
                    // forced; merged ends the search after the first such end.
                    if (other.degree() == 1) {
                      ChannelInfo otherInfo = (ChannelInfo)this.infoByEdge.getObject(other);
                      // The match uses up this gap's capacity and one unit of demand at the end's
                      // width.
                      transferDemand(this.pendingSegments, info.getWidth(), otherInfo.getWidth());
                      this.keptEdges.putBoolean(edge, true);
                      this.fixedEdges.putBoolean(other, true);
                      merged = 1;
                    }
                    edgeCursor.next();
                    if (flag == 0) {
                      continue;
                    }
                  }
                  mergedState = merged;
                }
              }
              else {
                mergedState = merged;
              }
              // Once matched, the gap loses every link except the kept one, so no other end can
              // claim it, and the gap is marked settled.
              if (mergedState != 0) {
                EdgeCursor cleanupCursor = channelNode.edgesCursor();
                while (cleanupCursor.ok()) {
                  Edge edge = cleanupCursor.current();
                  ok = this.keptEdges.getBoolean(edge);
                  if (flag != 0) {
                    continue attempt;
                  }
                  if (!ok) {
                    this.channelGraph.removeEdge(edge);
                  }
                  cleanupCursor.next();
                  if (flag != 0) {
                    break;
                  }
                }
                this.fixedEdges.putBoolean(channelNode, true);
              }
              channelCursor.next();
              if (flag != 0) {
                break;
              }
              continue pass;
            }
          }
          // The first edge-end node ends the gap scan, and the cursor stays on it for the matching
          // scan.
          segmentsDone = 1;
          if (flag == 0) {
            break;
          }
        }
        // limit only grows: each tried candidate raises it to at least that gap's coordinate.
        double limit = firstCoordinate;
        NodeList chainNodes = new NodeList();
        Node neighbor = null;
        ChannelInfo neighborInfo = null;
        Edge chosenEdge = null;
        Node current = null;
        boolean test = false;
        Object item = null;
        int state;
        scan: while (true) {
          if (channelCursor.ok()) {
            current = channelCursor.node();
            ChannelInfo currentInfo = (ChannelInfo)this.infoByEdge.getObject(current);
            test = this.fixedEdges.getBoolean(current);
            if (flag != 0) {
              state = 1;
              break;
            }
            handled: {
              // Settled ends are not matched again; they only raise limit to the coordinate of the
              // gap at their first link.
              if (!test) {
                EdgeList candidates = new EdgeList();
                // Links are tried in the order NeighborCoordinateComparator gives, and a fresh
                // CapacityChecker is loaded with the demand of the ends chained after this one.
                NeighborCoordinateComparator comparator = new NeighborCoordinateComparator(current, this.infoByEdge);
                EdgeList sortedEdges = new EdgeList(current.edgesCursor());
                sortedEdges.sort(comparator);
                boolean feasible = false;
                boolean stop = false;
                CapacityChecker checker = new CapacityChecker();
                checker.addPath(current);
                EdgeCursor sortedCursor = sortedEdges.edges();
                while (true) {
                  boolean exhausted = false;
                  int step;
                  if (sortedCursor.ok()) {
                    exhausted = stop;
                    if (flag != 0) {
                      step = 1;
                    }
                    else {
                      if (!exhausted) {
                        Edge edge = sortedCursor.current();
                        neighbor = edge.opposite(current);
                        neighborInfo = (ChannelInfo)this.infoByEdge.getObject(neighbor);
                        double neighborCoordinate = ((SegmentRef)neighborInfo.getContent()).coordinate;
                        // A gap becomes a candidate only if canTransfer finds that the side's
                        // width demands can still be covered after this match; the shared list is
                        // not changed.
                        if (!this.fixedEdges.getBoolean(current)
                            && canTransfer(this.pendingSegments, neighborInfo.getWidth(), currentInfo.getWidth())) {
                          candidates.add(edge);
                        }
                        // Scanning stops at the first gap at or beyond limit, unless no candidate
                        // has been found yet, in which case it keeps going.
                        stop = neighborCoordinate >= limit;
                        if (stop && candidates.isEmpty()) {
                          stop = false;
                        }
                        sortedCursor.next();
                        if (flag == 0) {
                          continue;
                        }
                      }
                      chosenEdge = null;
                      step = 0;
                    }
                  }
                  else {
                    chosenEdge = null;
                    step = 0;
                  }
                  while (true) {
                    if (step != 0) {
                      boolean found;
                      if (!exhausted) {
                        found = feasible;
                        if (flag == 0) {
                          if (!found) {
                            // Candidates are tried from the last one found backwards; each try
                            // adds that gap's chain capacity to the checker, and the capacity
                            // stays for the later tries.
                            chosenEdge = (Edge)candidates.popLast();
                            neighbor = chosenEdge.opposite(current);
                            feasible = checker.isFeasibleWith(neighbor);
                            neighborInfo = (ChannelInfo)this.infoByEdge.getObject(neighbor);
                            limit = Math.max(limit, ((SegmentRef)neighborInfo.getContent()).coordinate);
                            if (flag == 0) {
                              step = 0;
                              continue;
                            }
                          }
                          // If the candidates run out with none feasible, the last one tried is
                          // still taken. Only an end with no candidates at all makes the method
                          // return, which leaves later ends unmatched and skips the moving stage.
                          found = chosenEdge != null;
                        }
                      }
                      else {
                        found = chosenEdge != null;
                      }
                      if (!found) {
                        return;
                      }
                      // The match uses up capacity up to the gap's width and one unit of demand at
                      // the end's width, and both nodes are marked settled.
                      transferDemand(this.pendingSegments, neighborInfo.getWidth(), currentInfo.getWidth());
                      this.keptEdges.putBoolean(chosenEdge, true);
                      this.fixedEdges.putBoolean(current, true);
                      this.fixedEdges.putBoolean(neighbor, true);
                      EdgeCursor neighborEdges = neighbor.edgesCursor();
                      do {
                        if (!neighborEdges.ok()) {
                          break handled;
                        }
                        Edge edge = neighborEdges.current();
                        item = edge;
                        if (flag != 0) {
                          state = 2;
                          break scan;
                        }
                        // Every other link of the chosen gap is cut; an unsettled end left with
                        // one link now has a forced match, which mergeChains applies and passes
                        // on.
                        if (item != chosenEdge) {
                          Node next = edge.opposite(neighbor);
                          this.channelGraph.removeEdge(edge);
                          if (!this.fixedEdges.getBoolean(next) && next.degree() == 1) {
                            chainNodes.add(next);
                            mergeChains(chainNodes);
                          }
                        }
                        neighborEdges.next();
                      } while (flag == 0);
                      break;
                    }
                    exhausted = candidates.isEmpty();
                    step = 1;
                  }
                  break;
                }
              }
              // For a settled end, the gap at its first remaining link is the one that raises
              // limit.
              neighbor = current.edgesCursor().current().opposite(current);
              neighborInfo = (ChannelInfo)this.infoByEdge.getObject(neighbor);
              limit = Math.max(limit, ((SegmentRef)neighborInfo.getContent()).coordinate);
            }
            channelCursor.next();
            if (flag == 0) {
              continue;
            }
          }
          // The final stage starts again at the first channel node and visits every node; only
          // gaps with a kept link lead to moves.
          channelCursor.toFirst();
          state = 0;
          break;
        }
        while (true) {
          switch (state) {
            case 0:
              test = channelCursor.ok();
              state = 1;
              continue;
            case 1:
              if (test) {
                current = channelCursor.node();
                item = this.infoByEdge.getObject(current);
                state = 2;
                continue;
              }
              break;
            default:
              {
                ChannelInfo info = (ChannelInfo)item;
                Edge keptEdge = null;
                if (info.fromSegment) {
                  RoutePath targetPath = ((SegmentRef)info.getContent()).path;
                  double targetCoordinate = ((SegmentRef)info.getContent()).coordinate;
                  int found = 0;
                  EdgeCursor edgeCursor = current.edgesCursor();
                  while (true) {
                    int foundState;
                    if (edgeCursor.ok()) {
                      foundState = found;
                      if (flag == 0) {
                        if (foundState == 0) {
                          Edge edge = edgeCursor.current();
                          if (this.keptEdges.getBoolean(edge)) {
                            keptEdge = edge;
                            found = 1;
                          }
                          edgeCursor.next();
                          if (flag == 0) {
                            continue;
                          }
                        }
                        foundState = found;
                      }
                    }
                    else {
                      foundState = found;
                    }
                    if (foundState != 0) {
                      // The edge-end node across the kept link gives the real edge to move.
                      Node edgeNode = keptEdge.opposite(current);
                      Edge routedEdge = (Edge)((ChannelInfo)this.infoByEdge.getObject(edgeNode)).getContent();
                      NodeState edgeState = (NodeState)this.nodeStates.getObject(routedEdge);
                      Cursor segmentCursor = edgeState.segments();
                      // Comparing with this side's node tells which end of the edge is being
                      // moved.
                      boolean atSource = node == routedEdge.getSource();
                      if (atSource) {
                        segmentCursor.toFirst();
                        if (flag != 0) {
                          segmentCursor.toLast();
                        }
                      }
                      else {
                        segmentCursor.toLast();
                      }
                      RoutePath path = (RoutePath)this.segmentMap.get(segmentCursor.element());
                      RoutePath.Entry entry = path.findEntry(routedEdge, upper);
                      moved: {
                        // If the gap is on another path, the entry moves there with the same span
                        // at the gap coordinate. If it is on the same path at another coordinate,
                        // only the entry's coordinate changes. In both cases moveEdgeEnd shifts
                        // the end segment and its bend to match.
                        if (targetPath != path && entry != null) {
                          path.removeEntry(entry);
                          targetPath.addSegment(routedEdge, targetCoordinate, entry.start, entry.end);
                          moveEdgeEnd(routedEdge, atSource, targetCoordinate, targetPath);
                          if (flag == 0) {
                            break moved;
                          }
                        }
                        if (entry != null && targetCoordinate != entry.coordinate) {
                          targetPath.moveEntry(entry, targetCoordinate);
                          moveEdgeEnd(routedEdge, atSource, targetCoordinate, null);
                        }
                      }
                      // A single-segment edge has no neighboring segment to update, so it is only
                      // flagged as rerouted.
                      if (segmentCursor.size() == 1) {
                        edgeState.setRerouted(true);
                        if (flag == 0) {
                          break;
                        }
                      }
                      // moveEdgeEnd replaced the end segment object, so the state's list and
                      // segmentMap are rebuilt from the current path before the neighboring
                      // segment is looked up.
                      refreshSegments(routedEdge);
                      Cursor refreshedCursor = edgeState.segments();
                      if (atSource) {
                        refreshedCursor.toFirst();
                        refreshedCursor.next();
                        if (flag != 0) {
                          refreshedCursor.toLast();
                          refreshedCursor.prev();
                        }
                      }
                      else {
                        refreshedCursor.toLast();
                        refreshedCursor.prev();
                      }
                      app.geometry.Segment segment = (app.geometry.Segment)refreshedCursor.element();
                      RoutePath nextPath = (RoutePath)this.segmentMap.get(segment);
                      // The segment next to the moved end now has a different start or end point,
                      // so its entry on its own path is updated to match.
                      nextPath.updateEntry(nextPath.getEntry(routedEdge), segment.getStart(), segment.getEnd());
                    }
                    break;
                  }
                }
                channelCursor.next();
                if (flag != 0) {
                  break;
                }
                state = 0;
                continue;
              }
          }
          return;
        }
      }
    }
  }

  /**
   * Reads the edge's current segments and re-keys segmentMap from each old segment to the new
   * segment at the same position, then stores the new list in the NodeState. Segments are paired
   * by position, so this is only right while the segment count is unchanged.
   */
  private void refreshSegments(Edge edge)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    NodeState state = (NodeState)this.nodeStates.getObject(edge);
    TriangulatorNode segmentCursor = this.graph.getEdgePathWithEnds(edge).first();
    Cursor oldSegments = state.segments();
    LinkedItemList newSegments = new LinkedItemList();
    while (oldSegments.ok()) {
      app.geometry.Segment oldSegment = (app.geometry.Segment)oldSegments.element();
      app.geometry.Segment newSegment = (app.geometry.Segment)segmentCursor.current();
      RoutePath path = (RoutePath)this.segmentMap.get(oldSegment);
      this.segmentMap.put(oldSegment, null);
      this.segmentMap.put(newSegment, path);
      newSegments.add(newSegment);
      oldSegments.next();
      segmentCursor.advance();
      if (flag != 0) {
        return;
      }
      if (flag != 0) {
        break;
      }
    }
    state.setSegments(newSegments);
  }

  /**
   * Shifts one end segment of an edge sideways to coordinate while keeping it axis-parallel. For a
   * vertical end segment, the end point and the next bend take x = coordinate; for a horizontal
   * one they take y = coordinate. When the edge has no bends, the opposite end point takes the
   * bend's place. Example: source end (50,10) with first bend (50,40) and coordinate 55 becomes
   * (55,10) and (55,40). The old segment's segmentMap entry is set to null, and the new segment
   * maps to newPath, or to the old path when newPath is null.
   */
  private void moveEdgeEnd(Edge edge, boolean atSource, double coordinate, RoutePath newPath)
  {
    NodeState state = (NodeState)this.nodeStates.getObject(edge);
    Cursor segmentCursor = state.segments();
    if (atSource) {
      segmentCursor.toFirst();
      if (OrthogonalEdgeRouter.checkFlag != 0) {
        segmentCursor.toLast();
      }
    }
    else {
      segmentCursor.toLast();
    }
    app.geometry.Segment segment = (app.geometry.Segment)segmentCursor.element();
    RoutePath path = (RoutePath)this.segmentMap.get(segment);
    EdgePath edgePath = this.graph.getEdgeLayout(edge);
    Point endPoint;
    Point bendPoint;
    if (atSource) {
      if (path.isVertical()) {
        endPoint = new Point(coordinate, this.graph.getSourcePoint(edge).y);
        this.graph.setSourcePoint(edge, endPoint);
        if (edgePath.pointCount() > 0) {
          bendPoint = new Point(coordinate, edgePath.getPoint(0).y);
          edgePath.setPoint(0, bendPoint.x, bendPoint.y);
        }
        else {
          bendPoint = new Point(coordinate, this.graph.getTargetPoint(edge).y);
          this.graph.setTargetPoint(edge, bendPoint);
        }
      }
      else {
        endPoint = new Point(this.graph.getSourcePoint(edge).x, coordinate);
        this.graph.setSourcePoint(edge, endPoint);
        if (edgePath.pointCount() > 0) {
          bendPoint = new Point(edgePath.getPoint(0).x, coordinate);
          edgePath.setPoint(0, bendPoint.x, bendPoint.y);
        }
        else {
          bendPoint = new Point(this.graph.getTargetPoint(edge).x, coordinate);
          this.graph.setTargetPoint(edge, bendPoint);
        }
      }
    }
    else if (path.isVertical()) {
      endPoint = new Point(coordinate, this.graph.getTargetPoint(edge).y);
      this.graph.setTargetPoint(edge, endPoint);
      if (edgePath.pointCount() > 0) {
        bendPoint = new Point(coordinate, edgePath.getPoint(edgePath.pointCount() - 1).y);
        edgePath.setPoint(edgePath.pointCount() - 1, bendPoint.x, bendPoint.y);
      }
      else {
        bendPoint = new Point(coordinate, this.graph.getSourcePoint(edge).y);
        this.graph.setSourcePoint(edge, bendPoint);
      }
    }
    else {
      endPoint = new Point(this.graph.getTargetPoint(edge).x, coordinate);
      this.graph.setTargetPoint(edge, endPoint);
      if (edgePath.pointCount() > 0) {
        bendPoint = new Point(edgePath.getPoint(edgePath.pointCount() - 1).x, coordinate);
        edgePath.setPoint(edgePath.pointCount() - 1, bendPoint.x, bendPoint.y);
      }
      else {
        bendPoint = new Point(this.graph.getSourcePoint(edge).x, coordinate);
        this.graph.setSourcePoint(edge, bendPoint);
      }
    }
    app.geometry.Segment newSegment = new app.geometry.Segment(endPoint, bendPoint);
    this.segmentMap.put(segment, null);
    this.segmentMap.put(newSegment, newPath != null ? newPath : path);
    state.setEndSegment(atSource, newSegment);
  }

  /**
   * Returns the other paths in paths that have exactly the same width and the same first bounding
   * nodes before and after as the edge's first path (top and bottom for vertical paths, left and
   * right otherwise). If either list of the first path is empty, the result is empty.
   * routeNodeSide uses it for straight edges.
   */
  private LinkedItemList findParallelPaths(Node node, Edge edge, LinkedItemList paths)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    LinkedItemList result = new LinkedItemList();
    Cursor segmentCursor = ((NodeState)this.nodeStates.getObject(edge)).segments();
    segmentCursor.toFirst();
    Segment segment = (Segment)this.segmentMap.get(segmentCursor.element());
    double width = segment.getWidth();
    NodeSides nodeSides = (NodeSides)this.sideSetsByEdge.getObject(segment);
    LinkedItemList before = segment.isVertical() ? nodeSides.top : nodeSides.left;
    LinkedItemList after = segment.isVertical() ? nodeSides.bottom : nodeSides.right;
    if (!before.isEmpty() && !after.isEmpty()) {
      Node firstBefore = (Node)before.first();
      Node firstAfter = (Node)after.first();
      Cursor pathCursor = paths.cursor();
      while (pathCursor.ok()) {
        Segment other = (Segment)pathCursor.element();
        if (other != segment && other.getWidth() == width) {
          NodeSides otherSides = (NodeSides)this.sideSetsByEdge.getObject(other);
          Node otherBefore;
          Node otherAfter;
          if (segment.isVertical()) {
            otherBefore = (Node)otherSides.top.first();
            otherAfter = (Node)otherSides.bottom.first();
            if (flag != 0) {
              otherBefore = (Node)otherSides.left.first();
              otherAfter = (Node)otherSides.right.first();
            }
          }
          else {
            otherBefore = (Node)otherSides.left.first();
            otherAfter = (Node)otherSides.right.first();
          }
          if (firstBefore == otherBefore && firstAfter == otherAfter) {
            result.add(other);
          }
        }
        pathCursor.next();
        if (flag != 0) {
          break;
        }
      }
      return result;
    }
    return result;
  }

  /**
   * Returns the paths in paths, other than the one holding the edge's end segment, that are
   * segment-graph neighbors of the path holding the next segment inward. The end segment is the
   * first one when node is the edge's source and the last one otherwise, and the next segment is
   * the one beside it.
   */
  private LinkedItemList findAdjacentPaths(Node node, Edge edge, LinkedItemList paths)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    LinkedItemList result = new LinkedItemList();
    Cursor segmentCursor = ((NodeState)this.nodeStates.getObject(edge)).segments();
    Segment first;
    app.geometry.Segment next;
    located: {
      if (node == edge.getSource()) {
        segmentCursor.toFirst();
        first = (Segment)this.segmentMap.get(segmentCursor.element());
        segmentCursor.next();
        next = (app.geometry.Segment)segmentCursor.element();
        if (flag == 0) {
          break located;
        }
      }
      segmentCursor.toLast();
      first = (Segment)this.segmentMap.get(segmentCursor.element());
      segmentCursor.prev();
      next = (app.geometry.Segment)segmentCursor.element();
    }
    Segment nextSegment = (Segment)this.segmentMap.get(next);
    Node nextNode = (Node)this.segmentOwner.get(nextSegment);
    Cursor pathCursor = paths.cursor();
    while (pathCursor.ok()) {
      Object current = pathCursor.element();
      retry: while (true) {
        Segment candidate = (Segment)current;
        if (candidate == first) {
          break;
        }
        NodeCursor neighborCursor = ((Node)this.segmentOwner.get(candidate)).neighbors();
        do {
          if (!neighborCursor.ok()) {
            break;
          }
          current = neighborCursor.node();
          if (flag != 0) {
            continue retry;
          }
          if (current == nextNode) {
            result.add(candidate);
          }
          neighborCursor.next();
        } while (flag == 0);
        break;
      }
      pathCursor.next();
      if (flag != 0) {
        return result;
      }
    }
    return result;
  }

  /**
   * Creates the gaps of each path on the side and then gathers its crossings; an empty list
   * returns at once.
   */
  private void prepareGaps(LinkedItemList paths, boolean upper)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    if (paths.isEmpty()) {
      return;
    }
    Cursor cursor = paths.cursor();
    while (cursor.ok()) {
      RoutePath path = (RoutePath)cursor.element();
      createGaps(path, upper);
      collectCrossings(path);
      cursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Clears the path's crossings and refills them with each entry, on any segment-graph neighbor,
   * whose span overlaps the path's range. Example: for a path range 100..200, an entry 150..250 is
   * added, but not 200..300, which starts at the end, nor 50..100, which ends at the start.
   */
  private void collectCrossings(RoutePath path)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    path.resetCrossings();
    NodeCursor neighborCursor = ((Node)this.segmentOwner.get(path)).neighbors();
    while (true) {
      int state = neighborCursor.ok() ? 1 : 0;
      retry: while (true) {
        if (state != 0) {
          RoutePath neighbor = (RoutePath)this.edgeByNode.getObject(neighborCursor.node());
          if (neighbor != null) {
            Cursor entryCursor = neighbor.entries();
            if (entryCursor != null) {
              do {
                if (!entryCursor.ok()) {
                  break;
                }
                RoutePath.Entry entry = (RoutePath.Entry)entryCursor.element();
                double end = entry.end;
                double startCoord = path.getStartCoord();
                state = end < startCoord ? -1 : end == startCoord ? 0 : 1;
                if (flag != 0) {
                  continue retry;
                }
                if (state > 0 && !(entry.start >= path.getEndCoord())) {
                  path.addCrossing(entry);
                }
                entryCursor.next();
              } while (flag == 0);
            }
          }
          neighborCursor.next();
          if (flag == 0) {
            break;
          }
        }
        return;
      }
    }
  }

  /**
   * Fills the path's gap list for the chosen end. A path with entries gets its entries sorted and
   * is marked processed; optional spaced gaps go before the first entry coordinate, a forced gap
   * goes at each coordinate whose entries all leave a free edge end at the bound, and optional
   * spaced gaps go after the last coordinate. A path without entries only gets spaced gaps along
   * its whole length, and only when addSegments is set. If no node bounds the path on the chosen
   * end, no gaps are made.
   */
  private void createGaps(RoutePath path, boolean upper)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    NodeSides nodeSides = (NodeSides)this.sideSetsByEdge.getObject(path);
    LinkedItemList endNodes;
    if (path.isVertical()) {
      endNodes = upper ? nodeSides.top : nodeSides.bottom;
      if (flag != 0) {
        endNodes = upper ? nodeSides.left : nodeSides.right;
      }
    }
    else {
      endNodes = upper ? nodeSides.left : nodeSides.right;
    }
    if (!endNodes.isEmpty()) {
      // Entries whose edge has this node as source are checked at their source end, all others at
      // their target end.
      Node endNode = (Node)endNodes.first();
      Cursor entryCursor = path.entries();
      if (entryCursor != null && entryCursor.size() > 0) {
        // Sorting by coordinate makes entries at the same coordinate form consecutive groups.
        path.sortEntries();
        path.setProcessed(true);
        double firstCoordinate = ((RoutePath.Entry)entryCursor.element()).coordinate;
        leading: {
          if (this.addSegments) {
            if (this.useSpacing) {
              LinkedItemList coordinates = gridCoordinates(path.getStartCoord(), firstCoordinate - 1.0D, path.isVertical());
              if (coordinates == null) {
                break leading;
              }
              Cursor coordinateCursor = coordinates.cursor();
              do {
                if (!coordinateCursor.ok()) {
                  break leading;
                }
                path.addGap(((Double)coordinateCursor.element()).doubleValue(), path.getWidth(), upper);
                coordinateCursor.next();
                if (flag != 0) {
                  return;
                }
              } while (flag == 0);
            }
            LinkedItemList predecessors = path.before;
            // Each predecessor with a gap overwrites nearest, so the last such path in path.before
            // decides. Because nearest = max(boundary, lastGap) never drops below boundary, only a
            // gap past boundary moves from away from startCoord + pitch.
            double boundary = path.getStartCoord() - this.pitch;
            double nearest = boundary - 1.0D;
            Cursor predecessorCursor = predecessors.cursor();
            int result;
            while (true) {
              if (predecessorCursor.ok()) {
                double lastGap = ((RoutePath)predecessorCursor.element()).getLastGapCoordinate();
                result = Double.isNaN(lastGap) ? 1 : 0;
                if (flag != 0) {
                  break;
                }
                if (result == 0) {
                  nearest = Math.max(boundary, lastGap);
                }
                predecessorCursor.next();
                if (flag == 0) {
                  continue;
                }
              }
              result = nearest > boundary ? 1 : nearest == boundary ? 0 : -1;
              break;
            }
            double from;
            if (result > 0) {
              from = nearest + 2.0D * this.pitch;
            }
            else {
              from = path.getStartCoord() + this.pitch;
            }
            // Example: start 100, pitch 5, first entry at 140 and no predecessor gap give from
            // 105, count floor(35 / 10) = 3, and gaps at 130, 120 and 110, stepping back from the
            // entry.
            int count = (int)Math.floor((firstCoordinate - from) / (2.0D * this.pitch));
            if (count > 0) {
              int index = 1;
              do {
                if (index > count) {
                  break;
                }
                path.addGap(firstCoordinate - index * 2 * this.pitch, path.getWidth(), upper);
                index++;
                if (flag != 0) {
                  return;
                }
              } while (flag == 0);
            }
          }
        }
        // previousCoordinate starts just below the first entry so the first entry always opens a
        // group; initial keeps that opening from emitting a gap for a group that has no entries.
        double previousCoordinate = firstCoordinate - 1.0D;
        double lowerLimit = 0.0D;
        double upperLimit = 0.0D;
        RoutePath.Entry entry = null;
        int resolved = 0;
        int initial = 1;
        while (true) {
          int comparison;
          if (entryCursor.ok()) {
            entry = (RoutePath.Entry)entryCursor.element();
            double coordinate = entry.coordinate;
            comparison = coordinate > previousCoordinate ? 1 : coordinate == previousCoordinate ? 0 : -1;
            if (flag == 0) {
              if (comparison > 0) {
                if (initial == 0 && resolved == 0) {
                  // An unresolved group gets a forced gap at its coordinate. Limits are only
                  // narrowed on branches that also resolve the group, so the width here is always
                  // the full bound range.
                  path.addGap(previousCoordinate, upperLimit - lowerLimit, upper).forced = true;
                }
                previousCoordinate = entry.coordinate;
                lowerLimit = path.getLowerBound();
                upperLimit = path.getUpperBound();
                resolved = 0;
                initial = 0;
              }
              checked: {
                if (resolved == 0) {
                  if (upper) {
                    // With upper true, an entry reaches the node side only if it starts at the
                    // lower bound. The group stays unresolved only while every such end is neither
                    // side-fixed nor side-assigned at endNode, and no fixed edge spans the whole
                    // range.
                    if (entry.start == path.getLowerBound()) {
                      NodeState state = (NodeState)this.nodeStates.getObject(entry.edge);
                      boolean atSource = entry.edge.getSource() == endNode;
                      resolved = (!state.isSideFixed(atSource) && !state.isSideAssigned(atSource) ? 0 : 1)
                          | (entry.end == path.getUpperBound() && state.isFixed() ? 1 : 0);
                      if (flag == 0) {
                        break checked;
                      }
                    }
                    // An entry clear of the bound narrows the range by the clearance (gridSpacing
                    // or 2 * pitch) and resolves the group.
                    upperLimit = Math.min(upperLimit, entry.start - (this.useSpacing ? this.gridSpacing : 2.0D * this.pitch));
                    resolved = 1;
                    if (flag == 0) {
                      break checked;
                    }
                  }
                  // The mirror case for upper false tests the entry's end against the upper bound
                  // and narrows lowerLimit instead.
                  if (entry.end == path.getUpperBound()) {
                    NodeState state = (NodeState)this.nodeStates.getObject(entry.edge);
                    boolean atSource = entry.edge.getSource() == endNode;
                    resolved = (!state.isSideFixed(atSource) && !state.isSideAssigned(atSource) ? 0 : 1)
                        | (entry.start == path.getLowerBound() && state.isFixed() ? 1 : 0);
                    if (flag != 0) {
                      lowerLimit = Math.max(lowerLimit, entry.end + (this.useSpacing ? this.gridSpacing : 2.0D * this.pitch));
                      resolved = 1;
                    }
                  }
                  else {
                    lowerLimit = Math.max(lowerLimit, entry.end + (this.useSpacing ? this.gridSpacing : 2.0D * this.pitch));
                    resolved = 1;
                  }
                }
              }
              entryCursor.next();
              if (flag == 0) {
                continue;
              }
              comparison = resolved;
            }
          }
          else {
            comparison = resolved;
          }
          // The last group has no later coordinate to trigger its check, so it is checked here
          // after the loop.
          if (comparison == 0) {
            path.addGap(previousCoordinate, upperLimit - lowerLimit, upper).forced = true;
          }
          if (this.addSegments) {
            if (this.useSpacing) {
              // Grid gaps after the last entry start one unit past its coordinate, so the entry's
              // own position is never reused.
              LinkedItemList coordinates = gridCoordinates(entry.coordinate + 1.0D, path.getEndCoord(), path.isVertical());
              if (coordinates == null) {
                return;
              }
              Cursor coordinateCursor = coordinates.cursor();
              do {
                if (!coordinateCursor.ok()) {
                  return;
                }
                path.addGap(((Double)coordinateCursor.element()).doubleValue(), path.getWidth(), upper);
                coordinateCursor.next();
              } while (flag == 0);
            }
            LinkedItemList successors = path.after;
            // Trailing gaps mirror the leading ones, using the first gap of the successor paths.
            // Example: end 200, pitch 5, last entry at 160 and no successor gap give to = 195,
            // count floor(35 / 10) = 3, and gaps at 170, 180 and 190.
            double boundary = path.getEndCoord() + this.pitch;
            double nearest = boundary + 1.0D;
            Cursor successorCursor = successors.cursor();
            int result;
            while (true) {
              if (successorCursor.ok()) {
                double firstGap = ((RoutePath)successorCursor.element()).getFirstGapCoordinate();
                result = Double.isNaN(firstGap) ? 1 : 0;
                if (flag != 0) {
                  break;
                }
                if (result == 0) {
                  nearest = Math.min(boundary, firstGap);
                }
                successorCursor.next();
                if (flag == 0) {
                  continue;
                }
              }
              result = nearest < boundary ? -1 : nearest == boundary ? 0 : 1;
              break;
            }
            double to;
            if (result < 0) {
              to = nearest - 2.0D * this.pitch;
            }
            else {
              to = path.getEndCoord() - this.pitch;
            }
            int count = (int)Math.floor((to - entry.coordinate) / (2.0D * this.pitch));
            if (count > 0) {
              int index = 1;
              do {
                if (index > count) {
                  return;
                }
                path.addGap(entry.coordinate + index * 2 * this.pitch, path.getWidth(), upper);
                index++;
              } while (flag == 0);
              break;
            }
            return;
          }
          return;
        }
      }
      // Without entries, spaced gaps fill the path between both limits. Example: start 100, end
      // 200, pitch 5 and no neighbor gaps give from 105, to 195, count 9, and gaps at 105, 115,
      // ... , 185.
      if (this.addSegments) {
        if (this.useSpacing) {
          LinkedItemList coordinates = gridCoordinatesOf(path);
          if (coordinates == null) {
            return;
          }
          Cursor coordinateCursor = coordinates.cursor();
          do {
            if (!coordinateCursor.ok()) {
              return;
            }
            path.addGap(((Double)coordinateCursor.element()).doubleValue(), path.getWidth(), upper);
            coordinateCursor.next();
          } while (flag == 0);
        }
        LinkedItemList predecessors = path.before;
        double lowBoundary = path.getStartCoord() - this.pitch;
        double lowNearest = lowBoundary - 1.0D;
        Cursor predecessorCursor = predecessors.cursor();
        int lowResult;
        while (true) {
          if (predecessorCursor.ok()) {
            double lastGap = ((RoutePath)predecessorCursor.element()).getLastGapCoordinate();
            lowResult = Double.isNaN(lastGap) ? 1 : 0;
            if (flag != 0) {
              break;
            }
            if (lowResult == 0) {
              lowNearest = Math.max(lowBoundary, lastGap);
            }
            predecessorCursor.next();
            if (flag == 0) {
              continue;
            }
          }
          lowResult = lowNearest > lowBoundary ? 1 : lowNearest == lowBoundary ? 0 : -1;
          break;
        }
        double from;
        if (lowResult > 0) {
          from = lowNearest + 2.0D * this.pitch;
        }
        else {
          from = path.getStartCoord() + this.pitch;
        }
        LinkedItemList successors = path.after;
        double highBoundary = path.getEndCoord() + this.pitch;
        double highNearest = highBoundary + 1.0D;
        Cursor successorCursor = successors.cursor();
        int highResult;
        while (true) {
          if (successorCursor.ok()) {
            double firstGap = ((RoutePath)successorCursor.element()).getFirstGapCoordinate();
            highResult = Double.isNaN(firstGap) ? 1 : 0;
            if (flag != 0) {
              break;
            }
            if (highResult == 0) {
              highNearest = Math.min(highBoundary, firstGap);
            }
            successorCursor.next();
            if (flag == 0) {
              continue;
            }
          }
          highResult = highNearest < highBoundary ? -1 : highNearest == highBoundary ? 0 : 1;
          break;
        }
        double to;
        if (highResult < 0) {
          to = highNearest - 2.0D * this.pitch;
        }
        else {
          to = path.getEndCoord() - this.pitch;
        }
        int count = (int)Math.floor((to - from) / (2.0D * this.pitch));
        if (count > 0) {
          int index = 0;
          do {
            if (index >= count) {
              return;
            }
            path.addGap(from + index * 2 * this.pitch, path.getWidth(), upper);
            index++;
          } while (flag == 0);
        }
        return;
      }
      return;
    }
  }

  /**
   * Lists the grid positions in the half-open range [from, to), stepping by gridStep from the
   * origin. Both ends are first rounded down onto the grid; then first moves up one step if it
   * lies below from, and last moves down one step if it reaches to. Example: origin 0, step 10,
   * from 103 and to 140 give first 110, last 130, and the list 110, 120, 130. If no grid position
   * falls in the range, the list is empty; callers treat null as nothing to add.
   */
  private LinkedItemList gridCoordinates(double from, double to, boolean vertical)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    LinkedItemList result = null;
    double origin = vertical ? this.gridOrigin.x : this.gridOrigin.y;
    double first = (int)Math.floor((from - origin) / this.gridStep) * this.gridStep + origin;
    if (first < from) {
      first += (double)this.gridStep;
    }
    double last = (int)Math.floor((to - origin) / this.gridStep) * this.gridStep + origin;
    if (last >= to) {
      last -= (double)this.gridStep;
    }
    LinkedItemList list;
    if (first >= from && last < to) {
      result = new LinkedItemList();
      double coordinate = first;
      do {
        if (!(coordinate <= last)) {
          break;
        }
        list = result;
        if (flag != 0) {
          return list;
        }
        list.add(new Double(coordinate));
        coordinate += (double)this.gridStep;
      } while (flag == 0);
    }
    list = result;
    return list;
  }

  /**
   * Grid positions over the segment's whole range.
   */
  private LinkedItemList gridCoordinatesOf(Segment segment)
  {
    return gridCoordinates(segment.getStartCoord(), segment.getEndCoord(), segment.isVertical());
  }

  /**
   * Links an edge-end node to gaps on its own path: to the gap at exactly the end's current
   * coordinate whatever its width, and to any other gap at least as wide as the end needs. A link
   * is only made while both nodes still belong to channelGraph.
   */
  private void linkSegmentGaps(Node channelNode, RoutePath path, double width, boolean upper, double coordinate)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    LinkedItemList gaps = path.getGaps(upper);
    if (gaps == null) {
      return;
    }
    Cursor gapCursor = gaps.cursor();
    while (gapCursor.ok()) {
      RoutePath.Gap gap = (RoutePath.Gap)gapCursor.element();
      linked: {
        if (gap.coordinate == coordinate && channelNode.getGraph() == this.channelGraph
            && gap.node.getGraph() == this.channelGraph) {
          this.channelGraph.createEdge(channelNode, gap.node);
          if (flag == 0) {
            break linked;
          }
        }
        if (gap.width >= width) {
          double position = upper ? path.getLowerBound() + width : path.getUpperBound() - width;
          ChannelInfo info = (ChannelInfo)this.infoByEdge.getObject(channelNode);
          if (channelNode.getGraph() == this.channelGraph && gap.node.getGraph() == this.channelGraph) {
            this.channelGraph.createEdge(channelNode, gap.node);
          }
        }
      }
      gapCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Links an edge-end node to the gaps of another path that are wide enough and for which
   * hasConflict reports no clash for this edge at the gap coordinate and position. position is
   * width in from the lower bound when upper is true and width back from the upper bound
   * otherwise; example: lower bound 0, width 30 and upper true give 30.
   */
  private void linkEdgeGaps(Node channelNode, RoutePath path, double width, boolean upper)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    LinkedItemList gaps = path.getGaps(upper);
    if (gaps == null) {
      return;
    }
    Cursor gapCursor = gaps.cursor();
    while (gapCursor.ok()) {
      RoutePath.Gap gap = (RoutePath.Gap)gapCursor.element();
      if (gap.width >= width) {
        double position = upper ? path.getLowerBound() + width : path.getUpperBound() - width;
        ChannelInfo info = (ChannelInfo)this.infoByEdge.getObject(channelNode);
        if (!path.hasConflict(gap.coordinate, position, (Edge)info.getContent())
            && channelNode.getGraph() == this.channelGraph && gap.node.getGraph() == this.channelGraph) {
          this.channelGraph.createEdge(channelNode, gap.node);
        }
      }
      gapCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Adds one unit of demand at a width in a list kept sorted by width, smallest first. An entry of
   * equal width is incremented; otherwise a new entry with capacity 0 and demand 1 goes before the
   * first wider one, or at the end. Example: with entries 10 and 30, adding 20 inserts (20, 0, 1)
   * between them, and adding 30 raises that entry's demand.
   */
  private void addDemand(LinkedItemList entries, double coordinate)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    int done = 0;
    ListCell cell = entries.firstCell();
    int state;
    while (true) {
      if (cell != null) {
        state = done;
        if (flag != 0) {
          break;
        }
        if (state == 0) {
          CapacityEntry entry = (CapacityEntry)cell.getInfo();
          double entryCoordinate = entry.coordinate;
          if (entryCoordinate < coordinate) {
            cell = entries.succ(cell);
            if (flag == 0) {
              continue;
            }
          }
          if (entryCoordinate == coordinate) {
            entry.demand++;
            done = 1;
            if (flag == 0) {
              continue;
            }
          }
          cell = entries.insertBefore(new CapacityEntry(coordinate, 0, 1), cell);
          done = 1;
          if (flag == 0) {
            continue;
          }
        }
      }
      state = done;
      break;
    }
    if (state == 0) {
      entries.add(new CapacityEntry(coordinate, 0, 1));
    }
  }

  /**
   * Counts one gap of the given width toward every entry whose width is not larger, walking from
   * the smallest and stopping at the first wider entry. Entries created later start at capacity 0
   * and never see this gap, so all demand must be added before any capacity. Example: with entries
   * 10, 20 and 30, a gap of 20 raises the capacity of 10 and 20 only.
   */
  private void addCapacity(LinkedItemList entries, double coordinate)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    int done = 0;
    ListCell cell = entries.firstCell();
    while (cell != null && done == 0) {
      CapacityEntry entry = (CapacityEntry)cell.getInfo();
      if (entry.coordinate <= coordinate) {
        entry.capacity++;
        cell = entries.succ(cell);
        if (flag == 0) {
          continue;
        }
      }
      done = 1;
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Takes back one gap and one demand at the given width: every narrower entry loses one capacity,
   * the equal entry loses one capacity and one demand, and the walk stops there or at the first
   * wider entry.
   */
  private void removeDemand(LinkedItemList entries, double coordinate)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    int done = 0;
    ListCell cell = entries.firstCell();
    while (cell != null && done == 0) {
      CapacityEntry entry = (CapacityEntry)cell.getInfo();
      double entryCoordinate = entry.coordinate;
      if (entryCoordinate < coordinate) {
        entry.capacity--;
        cell = entries.succ(cell);
        if (flag == 0) {
          continue;
        }
      }
      if (entryCoordinate == coordinate) {
        entry.capacity--;
        entry.demand--;
        done = 1;
        if (flag == 0) {
          continue;
        }
      }
      done = 1;
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Records a match of an end needing width demanded with a gap of width released. Each entry up
   * to released loses the capacity that gap gave it, the entry at demanded loses one demand, and
   * entries whose demand reaches zero are removed. The walk ends after handling the first entry
   * wider than released.
   */
  private void transferDemand(LinkedItemList entries, double released, double demanded)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    int done = 0;
    Cursor cursor = entries.cursor();
    while (cursor.ok() && done == 0) {
      CapacityEntry entry = (CapacityEntry)cursor.element();
      if (entry.coordinate <= released) {
        entry.capacity--;
      }
      if (entry.coordinate == demanded) {
        entry.demand--;
      }
      if (entry.demand == 0) {
        entries.removeAt(cursor);
      }
      done = entry.coordinate > released ? 1 : 0;
      cursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Tests a match without changing the list. Walking from the widest entry to the narrowest, it
   * applies transferDemand's changes to local copies and keeps a running total of demand. It fails
   * if an entry with demand has less capacity than that total, or any entry has less capacity than
   * its own demand. Example: with (10: capacity 2, demand 1) and (30: capacity 1, demand 1), built
   * from gaps 20 and 40, giving the 40 gap to a width-10 end leaves entry 30 with capacity 0 and
   * fails, while giving it the 20 gap passes.
   */
  private boolean canTransfer(LinkedItemList entries, double released, double demanded)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    boolean feasible = true;
    int totalDemand = 0;
    Cursor cursor = entries.cursor();
    cursor.toLast();
    boolean result;
    while (cursor.ok()) {
      result = feasible;
      if (flag != 0) {
        return result;
      }
      if (!result) {
        break;
      }
      CapacityEntry entry = (CapacityEntry)cursor.element();
      int capacity = entry.capacity;
      int demand = entry.demand;
      if (entry.coordinate <= released) {
        capacity--;
      }
      if (entry.coordinate == demanded) {
        demand--;
      }
      totalDemand += demand;
      if (demand > 0 && capacity < totalDemand) {
        feasible = false;
      }
      if (capacity < demand) {
        feasible = false;
      }
      cursor.prev();
      if (flag != 0) {
        break;
      }
    }
    result = feasible;
    return result;
  }

  /**
   * Applies forced matches one after another. Each listed edge-end node has one link left, so that
   * gap is matched to it, the link is kept and both nodes are settled. The gap's other links are
   * cut, and any unsettled end left with a single link is appended to the list and handled in
   * turn. Handled nodes are removed from the list.
   */
  private void mergeChains(NodeList chainNodes)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    NodeCursor nodeCursor = chainNodes.nodes();
    outer: while (true) {
      boolean ok = nodeCursor.ok();
      while (ok) {
        Node channelNode = nodeCursor.node();
        ChannelInfo info = (ChannelInfo)this.infoByEdge.getObject(channelNode);
        Edge edge = channelNode.edgesCursor().current();
        Node other = edge.opposite(channelNode);
        ChannelInfo otherInfo = (ChannelInfo)this.infoByEdge.getObject(other);
        transferDemand(this.pendingSegments, otherInfo.getWidth(), info.getWidth());
        this.keptEdges.putBoolean(edge, true);
        this.fixedEdges.putBoolean(channelNode, true);
        this.fixedEdges.putBoolean(other, true);
        chainNodes.removeAt(nodeCursor);
        EdgeCursor edgeCursor = other.edgesCursor();
        while (true) {
          if (edgeCursor.ok()) {
            Edge otherEdge = edgeCursor.current();
            ok = this.keptEdges.getBoolean(otherEdge);
            if (flag != 0) {
              break;
            }
            if (!ok) {
              Node next = otherEdge.opposite(other);
              this.channelGraph.removeEdge(otherEdge);
              if (!this.fixedEdges.getBoolean(next) && next.degree() == 1) {
                chainNodes.add(next);
              }
            }
            edgeCursor.next();
            if (flag == 0) {
              continue;
            }
          }
          nodeCursor.next();
          if (flag != 0) {
            return;
          }
          continue outer;
        }
      }
      return;
    }
  }

  /**
   * A null selection makes the order collect every edge end of the node.
   */
  NodeSideOrder createSideOrder(Node node, DataProvider selection)
  {
    return new NodeSideOrder(node, selection);
  }

  /**
   * The new info has fromSegment false, null content and width 0 until set.
   */
  ChannelInfo createChannelInfo()
  {
    return new ChannelInfo();
  }

  /**
   * A reference to the gap at coordinate on path.
   */
  SegmentRef createSegmentRef(RoutePath path, double coordinate)
  {
    return new SegmentRef(path, coordinate);
  }

  /**
   * A new checker starts with an empty list, so addPath must load demand before isFeasibleWith
   * adds capacity.
   */
  CapacityChecker createCapacityChecker()
  {
    return new CapacityChecker();
  }

  /**
   * Builds an entry with explicit counts; addDemand uses capacity 0 and demand 1 for a new width.
   */
  CapacityEntry createCapacityEntry(double coordinate, int capacity, int demand)
  {
    return new CapacityEntry(coordinate, capacity, demand);
  }

  /**
   * Prints every vertical and then every horizontal sight through printDebug to standard output,
   * under the headers sightV and sightH.
   */
  private void printSights()
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    System.out.println("sightV");
    Cursor verticalCursor = this.verticalSights.cursor();
    while (true) {
      if (verticalCursor.ok()) {
        ((RoutePath)verticalCursor.element()).printDebug();
        verticalCursor.next();
        if (flag != 0) {
          break;
        }
        if (flag == 0) {
          continue;
        }
      }
      System.out.println("sightH");
      break;
    }
    Cursor horizontalCursor = this.horizontalSights.cursor();
    while (horizontalCursor.ok()) {
      ((RoutePath)horizontalCursor.element()).printDebug();
      horizontalCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Prints the title, node and edge counts, and then each node and edge of the given graph to
   * standard output.
   */
  private void printGraph(Graph printedGraph, String title)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    System.out.print(title);
    System.out.println(printedGraph.nodeCount() + " nodes, " + printedGraph.edgeCount() + " edges");
    NodeCursor nodeCursor = printedGraph.nodeCursor();
    while (nodeCursor.ok()) {
      System.out.println("  node:" + nodeCursor.node());
      nodeCursor.next();
      if (flag != 0) {
        break;
      }
    }
    EdgeCursor edgeCursor = printedGraph.edgeCursor();
    while (edgeCursor.ok()) {
      System.out.println("  edge:" + edgeCursor.current());
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Same output as printGraph, plus the keptEdges flag of each edge.
   */
  private void printChannelGraph(Graph printedGraph, String title, boolean withKeep)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    System.out.print(title);
    System.out.println(printedGraph.nodeCount() + " nodes, " + printedGraph.edgeCount() + " edges");
    NodeCursor nodeCursor = printedGraph.nodeCursor();
    while (nodeCursor.ok()) {
      System.out.println("  node:" + nodeCursor.node());
      nodeCursor.next();
      if (flag != 0) {
        break;
      }
    }
    EdgeCursor edgeCursor = printedGraph.edgeCursor();
    while (edgeCursor.ok()) {
      System.out.println("  edge:" + edgeCursor.current() + " ; keep = " + this.keptEdges.getBoolean(edgeCursor.current()));
      edgeCursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * Prints one line per entry in the form width; capacity // demand.
   */
  private void printCapacityAndDemand(LinkedItemList entries)
  {
    int flag = OrthogonalEdgeRouter.checkFlag;
    System.out.println("____DEBUG_printCapacityAndDemand()");
    Cursor cursor = entries.cursor();
    while (cursor.ok()) {
      CapacityEntry entry = (CapacityEntry)cursor.element();
      System.out.println("  " + entry.coordinate + "; " + entry.capacity + " // " + entry.demand);
      cursor.next();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * One width in a capacity and demand list: demand counts edge ends needing exactly this width,
   * and capacity counts gaps at least this wide that were added while the entry existed.
   */
  static class CapacityEntry
  {
    double coordinate;
    int capacity;
    int demand;

    CapacityEntry(double coordinate, int capacity, int demand)
    {
      this.coordinate = coordinate;
      this.capacity = capacity;
      this.demand = demand;
    }
  }

  /**
   * A private capacity and demand list for trying the gaps of one edge end in resolveConflicts,
   * kept separate from pendingSegments so that the tries leave the shared list unchanged.
   */
  class CapacityChecker
  {
    private LinkedItemList entries = new LinkedItemList();

    public CapacityChecker() {}

    /**
     * Adds demand for the unsettled edge ends chained after node through setNext; node's own width
     * is not added, and a gap node adds nothing.
     */
    public void addPath(Node node)
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      ChannelInfo info = (ChannelInfo)OrthogonalRouter.this.infoByEdge.getObject(node);
      if (info.fromSegment) {
        return;
      }
      int done = 0;
      while (done == 0) {
        Node next = (Node)info.getNext();
        if (next != null) {
          info = (ChannelInfo)OrthogonalRouter.this.infoByEdge.getObject(next);
          if (OrthogonalRouter.this.fixedEdges.getBoolean(next)) {
            continue;
          }
          OrthogonalRouter.this.addDemand(this.entries, info.width);
          if (flag == 0) {
            continue;
          }
        }
        done = 1;
        if (flag != 0) {
          break;
        }
      }
    }

    /**
     * Adds capacity for every unsettled gap chained after node, not node itself, and then reports
     * feasibility; an edge-end node returns false. Capacity adds up across calls on the same
     * checker.
     */
    public boolean isFeasibleWith(Node node)
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      ChannelInfo info = (ChannelInfo)OrthogonalRouter.this.infoByEdge.getObject(node);
      if (!info.fromSegment) {
        return false;
      }
      int done = 0;
      while (done == 0) {
        Node next = (Node)info.getNext();
        if (next != null) {
          info = (ChannelInfo)OrthogonalRouter.this.infoByEdge.getObject(next);
          if (OrthogonalRouter.this.fixedEdges.getBoolean(next)) {
            continue;
          }
          OrthogonalRouter.this.addCapacity(this.entries, info.width);
          if (flag == 0) {
            continue;
          }
        }
        done = 1;
        if (flag != 0) {
          break;
        }
      }
      return isFeasible();
    }

    /**
     * The same test as canTransfer, without a trial match. From widest to narrowest, an entry with
     * demand needs capacity at least equal to the running demand total, and every entry needs
     * capacity at least equal to its own demand. Example: (10: 2, 1) and (30: 1, 1) pass with
     * totals 1 then 2, while (30: 0, 1) fails at once.
     */
    private boolean isFeasible()
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      boolean feasible = true;
      int totalDemand = 0;
      Cursor cursor = this.entries.cursor();
      cursor.toLast();
      boolean result;
      while (cursor.ok()) {
        result = feasible;
        if (flag != 0) {
          return result;
        }
        if (!result) {
          break;
        }
        CapacityEntry entry = (CapacityEntry)cursor.element();
        totalDemand += entry.demand;
        if (entry.demand > 0 && entry.capacity < totalDemand) {
          feasible = false;
        }
        if (entry.capacity < entry.demand) {
          feasible = false;
        }
        cursor.prev();
        if (flag != 0) {
          break;
        }
      }
      result = feasible;
      return result;
    }
  }

  /**
   * Immutable reference to a gap: the path it lies on and its coordinate.
   */
  static class SegmentRef
  {
    public final RoutePath path;
    public final double coordinate;

    SegmentRef(RoutePath path, double coordinate)
    {
      this.path = path;
      this.coordinate = coordinate;
    }
  }

  /**
   * Payload of a channel node. fromSegment true means content is a SegmentRef to a gap; false
   * means content is the Edge whose end the node stands for. width is the gap's width or the end's
   * needed width, and next chains nodes of the same kind in creation order.
   */
  static class ChannelInfo
  {
    public boolean fromSegment;
    private Object content;
    private int count;
    private int side;
    private Object next;
    private EdgeList edges;
    private double width;

    public void setContent(Object content) {
      this.content = content;
    }

    public Object getContent() {
      return this.content;
    }

    public void setCount(int count) {
      this.count = count;
    }

    public int getCount() {
      return this.count;
    }

    public void decrementCount() {
      this.count--;
    }

    public void setSide(int side) {
      this.side = side;
    }

    public int getSide() {
      return this.side;
    }

    public void setNext(Object next) {
      this.next = next;
    }

    public Object getNext() {
      return this.next;
    }

    /**
     * The list is created on first use, so edgeCursor returns null until an edge has been added.
     */
    public void addEdge(Edge edge) {
      if (this.edges == null) {
        this.edges = new EdgeList();
      }
      this.edges.add(edge);
    }

    public EdgeCursor edgeCursor() {
      if (this.edges != null) {
        return this.edges.edges();
      }
      return null;
    }

    public void setWidth(double width) {
      this.width = width;
    }

    public double getWidth() {
      return this.width;
    }

    /**
     * Prints each stored edge, or a single note when none was added.
     */
    public void printEdges()
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      if (this.edges == null) {
        System.out.println("  no real edges here");
        return;
      }
      EdgeCursor edgeCursor = this.edges.edges();
      while (edgeCursor.ok()) {
        System.out.println("  dec.edge() = " + edgeCursor.current());
        edgeCursor.next();
        if (flag != 0) {
          break;
        }
      }
    }
  }

  /**
   * Sorts a node's edge ends by the side they leave through (index 0..3, as in sideIndex) and
   * hands them out one side at a time, from the fullest side to the emptiest. currentIndex runs
   * from 0 to 3; advance returns false once it passes the last side, and currentEdges must not be
   * called after that until reset.
   */
  class NodeSideOrder
  {
    private EdgeList[] sideEdges;
    private int[] sequence;
    private int currentIndex;
    private Node node;
    /**
     * The node's own graph, cast to LayoutGraph, for point paths and bounds.
     */
    private LayoutGraph layoutGraph;

    /**
     * Fills the four side lists from every edge, or from selected sides only, and then fixes the
     * visiting sequence.
     */
    public NodeSideOrder(Node node, DataProvider selection)
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      this.sideEdges = new EdgeList[4];
      this.sequence = new int[4];
      this.currentIndex = 0;
      int index = 0;
      while (true) {
        if (index < 4) {
          this.sideEdges[index] = new EdgeList();
          index++;
          if (flag != 0) {
            break;
          }
          if (flag == 0) {
            continue;
          }
        }
        this.node = node;
        this.layoutGraph = (LayoutGraph)this.node.getGraph();
        break;
      }
      if (selection != null) {
        collectSelected(selection);
        if (flag != 0) {
          collectAll();
        }
      }
      else {
        collectAll();
      }
      computeSequence();
    }

    /**
     * Sorts each edge end not marked in routedEdges into its side and remembers the sides that got
     * at least one selected edge; every other side is then emptied. An unselected edge on a side
     * that has a selected edge stays in the list.
     */
    private void collectSelected(DataProvider selection)
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      boolean[] selectedSides = new boolean[4];
      EdgeCursor edgeCursor = this.node.edgesCursor();
      int routed;
      while (true) {
        if (edgeCursor.ok()) {
          Edge edge = edgeCursor.current();
          routed = OrthogonalRouter.this.routedEdges.getBoolean(edge) ? 1 : 0;
          if (flag != 0) {
            break;
          }
          if (routed == 0) {
            boolean atSource = this.node == edge.getSource();
            LinkedItemList points = this.layoutGraph.getPointPath(edge);
            int size = points.size();
            Point end;
            Point next;
            if (atSource) {
              // Index 0 and 1 are the end point and its neighbor at the source; the last two are
              // used at the target, so the point path needs at least two points.
              end = (Point)points.elementAt(0);
              next = (Point)points.elementAt(1);
              if (flag != 0) {
                end = (Point)points.elementAt(size - 1);
                next = (Point)points.elementAt(size - 2);
              }
            }
            else {
              end = (Point)points.elementAt(size - 1);
              next = (Point)points.elementAt(size - 2);
            }
            int side = sideOf(end, next);
            if (side != -9) {
              this.sideEdges[side].add(edge);
              if (selection.getBoolean(edge)) {
                selectedSides[side] = true;
              }
            }
          }
          edgeCursor.next();
          if (flag == 0) {
            continue;
          }
        }
        routed = 0;
        break;
      }
      int index = routed;
      while (index < 4) {
        if (!selectedSides[index]) {
          this.sideEdges[index].clear();
        }
        index++;
        if (flag != 0) {
          break;
        }
      }
    }

    /**
     * Same side sorting as collectSelected, but for every edge end of the node, including edges
     * marked in routedEdges.
     */
    private void collectAll()
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      EdgeCursor edgeCursor = this.node.edgesCursor();
      while (edgeCursor.ok()) {
        Edge edge = edgeCursor.current();
        boolean atSource = this.node == edge.getSource();
        LinkedItemList points = this.layoutGraph.getPointPath(edge);
        int size = points.size();
        Point end;
        Point next;
        if (atSource) {
          end = (Point)points.elementAt(0);
          next = (Point)points.elementAt(1);
          if (flag != 0) {
            end = (Point)points.elementAt(size - 1);
            next = (Point)points.elementAt(size - 2);
          }
        }
        else {
          end = (Point)points.elementAt(size - 1);
          next = (Point)points.elementAt(size - 2);
        }
        int side = sideOf(end, next);
        if (side != -9) {
          this.sideEdges[side].add(edge);
        }
        edgeCursor.next();
        if (flag != 0) {
          break;
        }
      }
    }

    /**
     * Like sideIndex, but it tests the neighbor point instead of the end point. A vertical step
     * gives 0 when next.y <= center y and 1 otherwise, a horizontal step gives 2 when next.x <=
     * center x and 3 otherwise, and any other step gives -9, so the edge is not listed.
     */
    private int sideOf(Point end, Point next)
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      int side;
      if (Math.abs(end.x - next.x) < 0.01D) {
        double center = this.layoutGraph.getY(this.node) + this.layoutGraph.getHeight(this.node) / 2.0D;
        side = next.y <= center ? 0 : 1;
        if (flag == 0) {
          return side;
        }
      }
      if (Math.abs(end.y - next.y) < 0.01D) {
        double center = this.layoutGraph.getX(this.node) + this.layoutGraph.getWidth(this.node) / 2.0D;
        side = next.x <= center ? 2 : 3;
        if (flag == 0) {
          return side;
        }
      }
      side = -9;
      return side;
    }

    // fullest side first, emptiest side last, the other two by size in between
    private void computeSequence()
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      // Example: sizes (3, 0, 5, 1) give max side 2 and min side 1, since the first maximum and
      // the last minimum win ties. The remaining sides 0 and 3 are ordered by size, so the
      // sequence is 2, 0, 3, 1; four equal sizes give 0, 1, 2, 3.
      int max = Integer.MIN_VALUE;
      int maxSide = -1;
      int min = Integer.MAX_VALUE;
      int minSide = -1;
      int index = 0;
      int size;
      while (true) {
        if (index < 4) {
          size = this.sideEdges[index].size();
          if (flag != 0) {
            break;
          }
          if (size > max) {
            maxSide = index;
            max = this.sideEdges[index].size();
          }
          if (this.sideEdges[index].size() <= min) {
            minSide = index;
            min = this.sideEdges[index].size();
          }
          index++;
          if (flag == 0) {
            continue;
          }
        }
        // The max side can equal the min side only if all sizes are equal, and then they are sides
        // 0 and 3, so exactly two sides remain for positions 1 and 2 and sizes never grow along
        // the sequence.
        this.sequence[0] = maxSide;
        this.sequence[3] = minSide;
        size = 2;
        break;
      }
      int[] others = new int[size];
      others[0] = 0;
      others[1] = 0;
      int side = 0;
      int first;
      int second;
      while (true) {
        if (side < 4) {
          first = side;
          second = minSide;
          if (flag != 0) {
            break;
          }
          if (first != second && side != maxSide) {
            others[1] = others[0];
            others[0] = side;
          }
          side++;
          if (flag == 0) {
            continue;
          }
        }
        first = this.sideEdges[others[0]].size();
        second = this.sideEdges[others[1]].size();
        break;
      }
      // On a tie, others[1], the lower index, comes first.
      if (first > second) {
        this.sequence[1] = others[0];
        this.sequence[2] = others[1];
        if (flag == 0) {
          return;
        }
      }
      this.sequence[1] = others[1];
      this.sequence[2] = others[0];
    }

    /**
     * Goes back to the fullest side; the second round of the queue-driven passes calls this.
     */
    public void reset() {
      this.currentIndex = 0;
    }

    /**
     * Returns false once all four sides have been handed out; currentIndex then stays at 4 until
     * reset.
     */
    public boolean advance() {
      this.currentIndex++;
      return this.currentIndex >= 0 && this.currentIndex < 4;
    }

    public EdgeList currentEdges() {
      return this.sideEdges[this.sequence[this.currentIndex]];
    }

    public int currentSide() {
      return this.sequence[this.currentIndex];
    }

    /**
     * Maps direction values 1, 2, 4 and 8 to side lists 0, 1, 3 and 2, the same pairing
     * routeNodeSide uses; any other value returns null.
     */
    public EdgeList edgesAt(byte direction)
    {
      EdgeList result = null;
      switch (direction) {
        case 1:
          result = this.sideEdges[0];
          break;
        case 2:
          result = this.sideEdges[1];
          break;
        case 4:
          result = this.sideEdges[3];
          break;
        case 8:
          result = this.sideEdges[2];
          break;
        default:
          break;
      }
      return result;
    }

    /**
     * Formats the order as [n: node; sequence = (a, b, c, d); currIndex = i].
     */
    public String toString()
    {
      int flag = OrthogonalEdgeRouter.checkFlag;
      StringBuffer buffer = new StringBuffer();
      buffer.append("[n: ").append(this.node);
      buffer.append("; sequence = (");
      int index = 0;
      while (true) {
        if (index < 3) {
          buffer.append(this.sequence[index]).append(", ");
          index++;
          if (flag != 0) {
            break;
          }
          if (flag == 0) {
            continue;
          }
        }
        buffer.append(this.sequence[3]).append(")");
        buffer.append("; currIndex = ").append(this.currentIndex).append("]");
        break;
      }
      return buffer.toString();
    }
  }
}
