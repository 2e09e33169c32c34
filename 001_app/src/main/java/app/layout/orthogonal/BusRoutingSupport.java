/*
 * Routes groups of edges as buses. Edges are grouped into routing contexts by a per-edge
 * descriptor, and nodes with several backbones get spread port tracks. Bus segments and backbones
 * are then built, and the shared orthogonal layouter routes whatever those steps leave over.
 * doLayout runs doLayoutCore, checks that fixed edge paths are axis-parallel, hands all movable
 * edges to a GraphSearch and works through the contexts in sorted order. Buses made of one movable
 * edge are routed together by routeSimple at the end, and bends are cleaned up last. The Tuning
 * object is shared with the layouter; routeSimple and routeBusEdges switch it to selection mode
 * with an edge-map key and then undo the data provider.
 */
package app.layout.orthogonal;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.geometry.Vector2D;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.DebugInfo;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.ValueStore;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.CollinearBendRemover;
import app.layout.LayoutUtils;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.PortConstraintSet;
import app.layout.PortConstraints;
import app.util.GraphFactory;
import app.util.GraphSearch;

public class BusRoutingSupport
  extends AbstractLayouter
{
  final static boolean DEBUG_ENABLED = false;
  
  /**
   * Scope values read by contextsFor; any other byte makes canLayout and doLayout throw
   * IllegalStateException, because setScope does not check its argument.
   */
  public final static byte SCOPE_ALL = 0;
  
  public final static byte SCOPE_SELECTED = 1;
  
  /**
   * Values under this key are cast to EdgeGroupKey; edges with no value each get a fresh key with
   * a new owner object, so each such edge forms a bus of its own.
   */
  public final static Object EDGE_DESCRIPTOR_KEY = "y.layout.router.BusRouter.EDGE_DESCRIPTOR_DPKEY";
  
  /**
   * Default key of the data provider that picks edges when the scope is SCOPE_SELECTED;
   * setEdgeSubsetKey can replace it.
   */
  public final static Object EDGE_SUBSET_KEY = "y.layout.router.BusRouter.EDGE_SUBSET_DPKEY";
  
  /**
   * Key under which an edge map of marked edges is registered while the layouter runs with tuning
   * scope 2 and this selection key.
   */
  private final static String SIMPLE_ROUTING_EDGE_KEY = "y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY";
  
  /**
   * Paired by index with rectEdges, whose order is top, right, bottom, left, so top maps to 1,
   * right to 4, bottom to 2 and left to 8; assignTracks uses 255 as a mask that matches every
   * side.
   */
  private final static int[] SIDE_FLAGS = new int[] {
    1, 4, 2, 8
  };
  
  /**
   * getDebugLevel reads the entry "LEVEL" from the provider under this key, and the debug helpers
   * keep a "BACKBONES" list there.
   */
  final static String DEBUG_INFO_KEY = "y.layout.router.BusRouter.DEBUG_INFO_DPKEY";
  
  final static int MIN_LEVEL = 1;
  
  final static int MAX_LEVEL = 3;
  
  /**
   * 0.1 to the fourth power, that is 0.0001; nearlyEqual treats differences strictly below it as
   * equal.
   */
  final static double EPSILON = Math.pow(0.1D, 4.0D);
  
  /**
   * Builds bus segments from fixed edge runs or from node positions; its threshold is mirrored
   * into the backbone router's crossing penalty.
   */
  private final BusSegmentRouter segmentRouter;
  
  /**
   * Shared with the edge layouter inside the layouter chain, so each setter that writes into it
   * also changes how the layouter routes.
   */
  private final Tuning tuning;
  
  private final DelegatingLayouter layouter;
  
  private final BackboneRouter backboneRouter;
  
  /**
   * Package-visible so setOption can write its centring, cap and multiplicity fields.
   */
  final TrackAssigner trackAssigner;
  
  private boolean removeCollinearBends = true;
  
  private byte scope = SCOPE_ALL;
  
  private Object edgeSubsetKey = EDGE_SUBSET_KEY;
  
  private int layoutDepth = 0;
  
  /**
   * Set by the option "EFB"; when true, computeSegments widens each segment by max(trackSpacing /
   * 2, 2.5) at both ends.
   */
  private boolean useEdgeBuffer;
  
  /**
   * Set by the option "ReportAllErrors"; when true, routeBus throws after it has rerouted the
   * leftover edges of a bus.
   */
  private boolean reportAllErrors;
  
  /**
   * The tuning is created first because the layouter chain takes it, and the segment router is
   * configured before the backbone router so its threshold can be copied into the crossing
   * penalty.
   */
  public BusRoutingSupport()
  {
    this.tuning = createTuning();
    

    this.layouter = new ChainLayerer(new OrthogonalLayouter(new OrthogonalEdgeLayouter(this.tuning)));
    

    this.segmentRouter = new BusSegmentRouter(this);
    this.segmentRouter.setThreshold(100.0D);
    this.segmentRouter.setChannelCapacity(2);
    this.segmentRouter.setExpandCorners(false);
    

    this.backboneRouter = new BackboneRouter(this.layouter);
    this.backboneRouter.setBendCost(150.0D);
    this.backboneRouter.setMinBackboneSize(3);
    // setThreshold copies the threshold into the crossing penalty again in the same way, so the
    // two values stay equal.
    this.backboneRouter.setCrossingPenalty(this.segmentRouter.getThreshold());
    

    this.trackAssigner = new TrackAssigner();
    

    this.useEdgeBuffer = true;
    this.reportAllErrors = false;
  }
  
  /**
   * Called from the constructor before any other field is assigned, so an override must not rely
   * on the routers or the track assigner. "AllowRigModification" starts as false, and routeSimple
   * turns it on only for the duration of its layouter run.
   */
  protected Tuning createTuning()
  {
    Tuning tuning = new Tuning();
    tuning.setProperty("AllowRigModification", Boolean.FALSE);
    tuning.setRoutingStyle((byte) 3);
    tuning.setOptimizeCrossings(false);
    tuning.setEdgeSpacing(10);
    tuning.setTrackSpacing(5);
    tuning.setRerouting(false);
    tuning.setCompact(false);
    tuning.setLengthFactor(1.0D);
    tuning.setGridEnabled(false);
    tuning.setGridOrigin(0, 0);
    tuning.setGridStep(10);
    return tuning;
  }
  
  /**
   * Returns false as soon as one fixed edge has a slanted segment; only when all fixed paths pass
   * is the core check consulted.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    RoutingContext[] contexts = contextsFor(graph);
    if (!isAxisAligned(contexts)) {
      return false;
    }
    return canLayoutCore(graph);
  }
  
  /**
   * A segment passes when its endpoints share x or y within EPSILON. For example, (0,0) to
   * (10,0.00005) passes and (0,0) to (10,1) fails. Only fixed edges are checked; movable edges are
   * not looked at.
   */
  private boolean isAxisAligned(RoutingContext[] contexts)
  {
    for (int i = 0; i < contexts.length; i++)
    {
      RoutingContext rc = contexts[i];
      

      EdgeCursor ec = rc.getFixedEdgeCursor();
      while (ec.ok())
      {
        Point[] bends = rc.getGraph().getPath(ec.edge()).points();
        for (int j = 1; j < bends.length; j++)
        {
          Point p = bends[(j - 1)];
          Point q = bends[j];
          if ((!nearlyEqual(p.x, q.x)) && (!nearlyEqual(p.y, q.y)))
            return false;
        }
        ec.next();
      }
    }
    return true;
  }
  
  public void doLayout(LayoutGraph graph)
  {
    // doLayoutCore runs before the contexts are built, so the contexts and the axis check see the
    // graph as it is after that call.
    doLayoutCore(graph);
    RoutingContext[] contexts = contextsFor(graph);
    if (!isAxisAligned(contexts)) {
      throw new IllegalArgumentException("Method canLayout() returned false. Please check the layout requirements.");
    }
    GraphSearch search = new GraphSearch(graph);
    
    // Movable edges of every context are gathered and handed to the search before any bus is
    // routed.
    EdgeList removedEdges = new EdgeList();
    for (int i = 0; i < contexts.length; i++)
      removedEdges.addEdges(contexts[i].getMovableEdgeCursor());
    search.removeEdgeList(removedEdges);
    // The list is reused to collect the single-edge buses that routeSimple routes after the loop.
    removedEdges = new EdgeList();
    try
    {
      for (int i = 0; i < contexts.length; i++)
      {
        RoutingContext rc = contexts[i];
        

        // A context whose backbones are all pinned by fixed edges is skipped entirely.
        if (rc.movableBackboneView().size() != 0)
        {
          // a bus made of a single edge is routed like an ordinary edge
          if (rc.getAllEdgeCursor().size() == 1)
          {
            // A bus whose only edge is fixed keeps its path; only a movable single edge is queued.
            if (rc.getMovableEdgeCursor().size() == 1) {
              removedEdges.add(rc.getAllEdgeCursor().edge());
            }
          }
          else
          {
            // assignTracks stores a port constraint set for each node of the context before the
            // bus segments and backbones are built.
            this.trackAssigner.assignTracks(rc);
            routeBus(rc, search);
          }
        }
      }
      routeSimple(graph, removedEdges, search);
    }
    catch (Throwable e)
    {
      search.removePending();
      throw e;
    }
    search.removePending();
    // Collinear bends are removed only after the search's pending work has been undone.
    removeBends(graph);
    this.layoutDepth = 0;
  }
  
  /**
   * Marks the given edges in a fresh edge map and registers it under the selection key. Rerouting
   * and rig modification are switched on only for this layouter run, and the map is removed and
   * disposed afterwards.
   */
  private void routeSimple(LayoutGraph graph, EdgeList removedEdges, GraphSearch search)
  {
    search.removeFromEdgeList(removedEdges);
    EdgeMap sdMap = graph.createEdgeMap();
    markEntries(sdMap, removedEdges);
    this.tuning.setRerouting(true);
    this.tuning.setProperty("AllowRigModification", Boolean.TRUE);
    this.tuning.setScope((byte) 2);
    this.tuning.setSelectionKey("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
    graph.addDataProvider("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY", sdMap);
    this.layouter.doLayout(graph);
    graph.removeDataProvider("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
    this.tuning.setRerouting(false);
    this.tuning.setProperty("AllowRigModification", Boolean.FALSE);
    graph.disposeEdgeMap(sdMap);
  }
  
  /**
   * If the bus has fixed edges, segments come from their paths, and those paths plus the segment
   * lines become obstacles. Otherwise segments are computed from the node positions. Backbones are
   * routed next, and edges that cannot attach are collected. The helper nodes of segments and
   * backbones are then removed, and the leftover edges go to routeBusEdges.
   */
  private void routeBus(RoutingContext context, GraphSearch search)
  {
    LayoutGraph graph = context.getGraph();
    
    boolean assignedSegments = context.fixedEdges.size() > 0;
    // Stays empty when no fixed edges supply segments, so collectSegments is never called with it.
    List[] endpoints = new List[0];
    if (assignedSegments)
    {
      endpoints = computeSegments(context);
      // When neither direction yields a run, the fixed edges are released and the bus is routed as
      // if every edge were movable.
      if ((endpoints[0].isEmpty()) && (endpoints[1].isEmpty()))
      {
        context.releaseFixedEdges();
        assignedSegments = false;
        endpoints = new List[0];
      }
    }
    Collection obstacles = new LinkedItemList();
    List<BusSegment> bbs;
    if (assignedSegments)
    {
      bbs = this.segmentRouter.collectSegments(graph, endpoints);
      
      EdgeCursor ec = context.getFixedEdgeCursor();
      while (ec.ok())
      {
        // Rounding to thousandths keeps the obstacle coordinates on the same grid as the segment
        // lines added below.
        Point[] bends = roundPoints(graph.getPath(ec.edge()).points());
        for (int i = 1; i < bends.length; i++) {
          obstacles.add(new Segment(bends[(i - 1)], bends[i]));
        }
        ec.next();
      }
      Iterator iterator = bbs.iterator();
      while (iterator.hasNext())
      {
        Line2D bounds = ((BusSegment)iterator.next()).getLine();
        obstacles.add(new Segment(new Point(bounds.getX1(), bounds.getY1()), 
          new Point(bounds.getX2(), bounds.getY2())));
      }
    }
    else
    {
      bbs = this.segmentRouter.computeRoutes(graph, context.getNodeCursor());
    }
    search.removeEdgesFromCursor(context.getFixedEdgeCursor());
    

    NodeList backbones;
    if (assignedSegments)
    {
      // With segments taken from fixed edges, the minimum backbone size is 1 for this call only;
      // the configured value is restored right after.
      int bbgsize = this.backboneRouter.getMinBackboneSize();
      this.backboneRouter.setMinBackboneSize(1);
      backbones = this.backboneRouter.routeBackbones(context, bbs);
      this.backboneRouter.setMinBackboneSize(bbgsize);
    }
    else {
      backbones = this.backboneRouter.routeBackbones(context, bbs);
    }
    // Edges leaving each backbone node are collected here because collectUnroutable needs them
    // before those nodes are removed.
    EdgeList backboneEdges = new EdgeList();
    for (NodeCursor nc = backbones.nodes(); nc.ok(); nc.next())
    {
      for (Edge bbe = nc.node().firstOutEdge(); bbe != null; bbe = bbe.nextOutEdge())
        backboneEdges.add(bbe);
    }
    search.removeFromEdgeList(new EdgeList(context.getAllEdgeCursor()));
    

    EdgeList remainingEdges = BusRouting.collectUnroutable(context, backboneEdges, obstacles);
    
    // Segment and backbone nodes are removed only after collectUnroutable has used the backbone
    // edges that start at them.
    Iterator it = bbs.iterator();
    while (it.hasNext())
    {
      BusSegment bs = (BusSegment)it.next();
      graph.removeNode(bs.getNode());
    }
    NodeCursor nc = backbones.nodes();
    while (nc.ok())
    {
      graph.removeNode(nc.node());
      nc.next();
    }
    if (!remainingEdges.isEmpty())
    {
      // Leftover edges are routed first, so with reportAllErrors the graph is still laid out, and
      // the exception names only the first leftover edge.
      routeBusEdges(context, remainingEdges);
      if (this.reportAllErrors) {
        throw new IllegalStateException("Invalid port for edge " + remainingEdges.firstEdge());
      }
    }
  }
  
  /**
   * Uses its own GraphSearch, which receives all edges of the bus and then the edges to route. It
   * leaves the rerouting and rig-modification settings as they are and only sets scope and
   * selection key before running the layouter.
   */
  private void routeBusEdges(RoutingContext context, EdgeList toRoute)
  {
    LayoutGraph graph = context.getGraph();
    EdgeMap sdMap = graph.createEdgeMap();
    markEntries(sdMap, toRoute);
    GraphSearch search = new GraphSearch(graph);
    search.removeEdgesFromCursor(context.getAllEdgeCursor());
    search.removeFromEdgeList(toRoute);
    this.tuning.setScope((byte) 2);
    this.tuning.setSelectionKey("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
    graph.addDataProvider("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY", sdMap);
    this.layouter.doLayout(graph);
    graph.removeDataProvider("y.layout.router.BusRouter.SIMPLE_ROUTING_EDGE_DPKEY");
    search.removePending();
    graph.disposeEdgeMap(sdMap);
  }
  
  /**
   * Does nothing when removeCollinearBends is false; only monotone collinear bends are merged.
   */
  private void removeBends(LayoutGraph graph)
  {
    if (!this.removeCollinearBends) {
      return;
    }
    GraphSearch gs = new GraphSearch(graph);
    gs.removeSelectedEdges();
    CollinearBendRemover bendRemover = new CollinearBendRemover();
    bendRemover.setMonotoneOnly(true);
    bendRemover.doLayout(graph);
    gs.removePending();
  }
  
  Tuning getTuning()
  {
    return this.tuning;
  }

  Tuning getContext() { return getTuning(); }
  
  /**
   * SCOPE_ALL takes every edge. SCOPE_SELECTED builds an edge list from all edges and the provider
   * under the subset key. Both read edge descriptors from EDGE_DESCRIPTOR_KEY.
   */
  private RoutingContext[] contextsFor(LayoutGraph graph)
  {
    if (SCOPE_ALL == this.scope) {
      return buildContexts(graph, graph.edges(), graph.getDataProvider(EDGE_DESCRIPTOR_KEY));
    }
    if (SCOPE_SELECTED == this.scope)
    {
      EdgeCursor ec = new EdgeList(graph.edges(), graph.getDataProvider(getEdgeSubsetKey())).edges();
      return buildContexts(graph, ec, graph.getDataProvider(EDGE_DESCRIPTOR_KEY));
    }
    throw new IllegalStateException("Scope is not valid: " + this.scope);
  }
  
  /**
   * Clips each fixed path at its end nodes and feeds the rounded polylines to a route builder. For
   * each of the two direction flags, the builder's runs are turned into segments between the
   * centres of their first and last nodes, widened by the buffer. Index 0 of the result holds the
   * runs for true, index 1 those for false.
   */
  private List[] computeSegments(RoutingContext context)
  {
    BusRouting.RouteBuilder builder = new BusRouting.RouteBuilder();
    // With the default track spacing of 5, the buffer is max(2.5, 2.5) = 2.5; with spacing 10 it
    // is 5. Adding the default edge spacing of 10 gives a clip threshold of 12.5 in the first
    // case.
    double buffer = this.useEdgeBuffer ? Math.max(0.5D * getTrackSpacing(), 2.5D) : 0.0D;
    double threshold = getEdgeSpacing() + buffer;
    LayoutGraph graph = context.getGraph();
    
    EdgeCursor ec = context.getFixedEdgeCursor();
    while (ec.ok())
    {
      Edge parallel = ec.edge();
      
      Point[] bends = roundPoints(LayoutUtils.clipPath(graph.getEdgeLayout(parallel), graph
        .getNodeLayout(parallel.source()), graph
        .getNodeLayout(parallel.target()), threshold).points());
      builder.addPolyline(bends);
      ec.next();
    }
    // Must run after all polylines are added and before collectPaths reads the builder's graph.
    builder.flushEvents();
    
    boolean[] directions = { true, false };
    List[] result = new List[directions.length];
    for (int i = 0; i < directions.length; i++)
    {
      List routes = builder.collectPaths(directions[i]);
      result[i] = new ArrayList(routes.size());
      Iterator iterator = routes.iterator();
      while (iterator.hasNext())
      {
        EdgeRun route = (EdgeRun)iterator.next();
        Point p = builder.getGraph().getCenter(route.getFirst());
        Point q = builder.getGraph().getCenter(route.getLast());
        result[i].add(expandSegment(p, q, buffer));
      }
    }
    return result;
  }
  
  public void setGridStep(int gridSize)
  {
    this.tuning.setGridStep(gridSize);
  }
  
  public int getGridStep()
  {
    return this.tuning.getGridStep();
  }

  int getExtraGap() { return getGridStep(); }
  
  public void setGridEnabled(boolean enable)
  {
    this.tuning.setGridEnabled(enable);
  }
  
  public boolean isGridEnabled()
  {
    return this.tuning.isGridEnabled();
  }

  boolean isGapAllowed() { return isGridEnabled(); }
  
  public void setEdgeSpacing(int spacing)
  {
    this.tuning.setEdgeSpacing(spacing);
  }
  
  public int getEdgeSpacing()
  {
    return this.tuning.getEdgeSpacing();
  }

  int getNodeClearance() { return getEdgeSpacing(); }
  
  public void setTrackSpacing(int spacing)
  {
    this.tuning.setTrackSpacing(spacing);
  }
  
  public int getTrackSpacing()
  {
    return this.tuning.getTrackSpacing();
  }

  int getEdgeClearance() { return getTrackSpacing(); }
  
  public void setLengthFactor(double lengthFactor)
  {
    this.tuning.setLengthFactor(lengthFactor);
  }
  
  public double getLengthFactor()
  {
    return this.tuning.getLengthFactor();
  }
  
  public void setCompact(boolean compact)
  {
    this.tuning.setCompact(compact);
  }
  
  public boolean isCompact()
  {
    return this.tuning.isCompact();
  }
  
  public int getChannelCapacity()
  {
    return this.segmentRouter.getChannelCapacity();
  }
  
  public void setChannelCapacity(int chap)
  {
    this.segmentRouter.setChannelCapacity(chap);
  }
  
  public double getThreshold()
  {
    return this.segmentRouter.getThreshold();
  }
  
  public void setThreshold(double threshold)
  {
    this.segmentRouter.setThreshold(threshold);
    this.backboneRouter.setCrossingPenalty(this.segmentRouter.getThreshold());
  }
  
  public int getMinBackboneSize()
  {
    return this.backboneRouter.getMinBackboneSize();
  }
  
  public void setMinBackboneSize(int mbgs)
  {
    this.backboneRouter.setMinBackboneSize(mbgs);
  }
  
  public boolean isRemoveCollinearBends()
  {
    return this.removeCollinearBends;
  }
  
  public void setRemoveCollinearBends(boolean removeCollinearBends)
  {
    this.removeCollinearBends = removeCollinearBends;
  }
  
  public Object getEdgeSubsetKey()
  {
    return this.edgeSubsetKey;
  }
  
  /**
   * A null key is rejected, so contextsFor always has a key to look up.
   */
  public void setEdgeSubsetKey(Object key)
  {
    if (key == null) {
      throw new IllegalArgumentException("null");
    }
    this.edgeSubsetKey = key;
  }
  
  public byte getScope()
  {
    return this.scope;
  }
  
  public void setScope(byte scope)
  {
    this.scope = scope;
  }
  
  /**
   * Returns true only when the name is known and the value has the expected type; in every other
   * case it returns false and changes nothing. "CenterPC" sets centring of tracks, "EFB" the edge
   * buffer, "MinTLCount" the cap on tracks per side, "ReportAllErrors" the error mode, and
   * "TLMultiplicity" the tracks requested per backbone.
   */
  public boolean setOption(String option, Object value)
  {
    if ("CenterPC".equals(option))
    {
      if (!(value instanceof Boolean)) {
        return false;
      }
      this.trackAssigner.centered = ((Boolean)value).booleanValue();
      return true;
    }
    if ("EFB".equals(option))
    {
      if (!(value instanceof Boolean)) {
        return false;
      }
      this.useEdgeBuffer = ((Boolean)value).booleanValue();
      return true;
    }
    if ("MinTLCount".equals(option))
    {
      if (!(value instanceof Integer)) {
        return false;
      }
      this.trackAssigner.minTLCount = ((Integer)value).intValue();
      return true;
    }
    if ("ReportAllErrors".equals(option))
    {
      if (!(value instanceof Boolean)) {
        return false;
      }
      this.reportAllErrors = ((Boolean)value).booleanValue();
      return true;
    }
    if (("TLMultiplicity".equals(option)) && ((value instanceof Integer)))
    {
      this.trackAssigner.tlMultiplicity = ((Integer)value).intValue();
      return true;
    }
    return false;
  }
  
  /**
   * Groups the selected edges by the owner id of their EdgeGroupKey, with one context per owner.
   * The result is sorted by compareTo, so contexts with more nodes come first, then those with a
   * smaller coordinate weight. Ties keep the iteration order of the HashMap, which is unspecified.
   */
  static RoutingContext[] buildContexts(LayoutGraph g, EdgeCursor selection, DataProvider busId)
  {
    Map<Object, RoutingContext> contexts = new HashMap();
    for (selection.toFirst(); selection.ok(); selection.next())
    {
      Edge e = selection.edge();
      
      EdgeGroupKey key = (busId == null) || (busId.get(e) == null) ? new EdgeGroupKey(new Object()) : (EdgeGroupKey)busId.get(e);
      RoutingContext context;
      if (contexts.containsKey(key.getOwnerId()))
      {
        context = contexts.get(key.getOwnerId());
      }
      else
      {
        context = new RoutingContext(g, key.getOwnerId());
        contexts.put(key.getOwnerId(), context);
      }
      // Throws when the same edge appears twice in the selection or when the key's owner differs
      // from the context's.
      context.addEdge(e, key);
    }
    List<RoutingContext> list = new ArrayList(contexts.values());
    Collections.sort(list);
    return list.toArray(new RoutingContext[list.size()]);
  }
  
  /**
   * Returns 0 when no debug provider is registered.
   */
  static int getDebugLevel(Graph g)
  {
    DataProvider info = g.getDataProvider(DEBUG_INFO_KEY);
    return info == null ? 0 : info.getInt("LEVEL");
  }
  
  /**
   * Creates and registers a debug map if none exists. Each call replaces "BACKBONES" with a new
   * empty list, discarding earlier records.
   */
  private static DebugInfo getDebugInfo(Graph g)
  {
    DebugInfo info = (DebugInfo)g.getDataProvider(DEBUG_INFO_KEY);
    if (info == null)
    {
      info = GraphFactory.createDataMap();
      g.addDataProvider(DEBUG_INFO_KEY, info);
    }
    info.set("BACKBONES", new LinkedList());
    return info;
  }
  
  /**
   * Turns each recorded line into a node 5 units thick, centred on the line. Width below 5 is
   * treated as vertical: a line from (10,0) to (10,40) yields a 5 x 40 node at (7.5, 0). The debug
   * value stored for the line is copied to the node.
   */
  private static void drawBackboneDebug(LayoutGraph g)
  {
    DebugInfo info = (DebugInfo)g.getDataProvider(DEBUG_INFO_KEY);
    Iterator it = ((Collection)info.get("BACKBONES")).iterator();
    while (it.hasNext())
    {
      Line2D bb = (Line2D)it.next();
      
      Node n = g.createNode();
      Rectangle2D bounds = bb.getBounds2D();
      
      if (bounds.getWidth() < 5.0D)
      {
        g.setSize(n, 5.0D, bounds.getHeight());
        g.setLocation(n, bounds.getX() - 2.5D, bounds.getY());
      }
      else
      {
        g.setSize(n, bounds.getWidth(), 5.0D);
        g.setLocation(n, bounds.getX(), bounds.getY() - 2.5D);
      }
      info.set(n, info.get(bb));
    }
  }
  
  /**
   * Adds each segment line to the "BACKBONES" list and maps the line to the value stored for its
   * node, which drawBackboneDebug later moves to the drawn node.
   */
  private static void recordBackbones(Graph g, List backbones)
  {
    DebugInfo info = (DebugInfo)g.getDataProvider(DEBUG_INFO_KEY);
    Collection segments = (Collection)info.get("BACKBONES");
    Iterator it = backbones.iterator();
    while (it.hasNext())
    {
      BusSegment bs = (BusSegment)it.next();
      segments.add(bs.getLine());
      info.set(bs.getLine(), info.get(bs.getNode()));
    }
  }
  
  /**
   * A null array is ignored.
   */
  static void addAllFrom(Collection c, Collection[] cc)
  {
    if (cc == null) {
      return;
    }
    for (int i = 0; i < cc.length; i++) {
      c.addAll(cc[i]);
    }
  }
  
  /**
   * Only sets true for the listed items; entries already in the store for other items are left as
   * they were.
   */
  static void markEntries(ValueStore info, LinkedItemList items)
  {
    Cursor cur = items.cursor();
    while (cur.ok())
    {
      info.setBool(cur.current(), true);
      cur.next();
    }
  }
  
  /**
   * Returns a new array in reverse order; the input array is not changed.
   */
  static Point[] reversePoints(Point[] points)
  {
    Point[] tmp = new Point[points.length];
    for (int i = 0; i < points.length; i++) {
      tmp[(points.length - 1 - i)] = points[i];
    }
    return tmp;
  }
  
  /**
   * Same per-segment test as isAxisAligned, applied to every edge of the graph instead of only
   * fixed bus edges.
   */
  static boolean allEdgesOrthogonal(LayoutGraph graph)
  {
    EdgeCursor edges = graph.edges();
    while (edges.ok())
    {
      Point[] bends = graph.getPath(edges.edge()).points();
      for (int i = 1; i < bends.length; i++)
      {
        Point p = bends[(i - 1)];
        Point q = bends[i];
        if ((!nearlyEqual(p.x, q.x)) && (!nearlyEqual(p.y, q.y))) {
          return false;
        }
      }
      edges.next();
    }
    return true;
  }
  
  static boolean nearlyEqual(double d1, double d2)
  {
    return Math.abs(d1 - d2) < EPSILON;
  }
  
  /**
   * mode is a BigDecimal rounding mode; trackPositions passes 2 (ceiling) for a start and 3
   * (floor) for an end, so 3.04 becomes 3.1 and 7.96 becomes 7.9, keeping the range inside the
   * original.
   */
  static double roundOneDigit(double d, int mode)
  {
    return roundDecimal(d, 1, mode);
  }
  
  /**
   * Half-up to one decimal place, so 2.45 becomes 2.5.
   */
  static double roundToTenth(double d)
  {
    return roundDecimal(d, 1, BigDecimal.ROUND_HALF_UP);
  }
  
  static double roundToThousandth(double d)
  {
    return roundDecimal(d, 3, BigDecimal.ROUND_HALF_UP);
  }
  
  static Point roundPoint(Point p)
  {
    return new Point(roundToThousandth(p.x), roundToThousandth(p.y));
  }
  
  static Rect roundRect(Rect rect)
  {
    return new Rect(roundToThousandth(rect.getWidth()), roundToThousandth(rect.getHeight()));
  }
  
  /**
   * Rounds in place and returns the same array; null passes through as null.
   */
  static Point[] roundPoints(Point[] points)
  {
    if (points == null) {
      return null;
    }
    for (int i = 0; i < points.length; i++) {
      points[i] = roundPoint(points[i]);
    }
    return points;
  }
  
  /**
   * Changes the given line and returns it.
   */
  static Line2D roundLine(Line2D line)
  {
    line.setLine(roundToThousandth(line.getX1()), roundToThousandth(line.getY1()), roundToThousandth(line.getX2()), roundToThousandth(line.getY2()));
    
    return line;
  }
  
  /**
   * significantDigits is used as the BigDecimal scale, the count of digits after the decimal
   * point. Going through Double.toString rounds the decimal digits as printed rather than the
   * exact binary value.
   */
  static double roundDecimal(double d, int significantDigits, int mode)
  {
    BigDecimal bigdec = new BigDecimal(Double.toString(d));
    return bigdec.setScale(significantDigits, mode).doubleValue();
  }
  
  /**
   * With usePrefix the line runs from the first to the second point; otherwise it runs from the
   * last point to the one before it, so it always starts at the path end being looked at. A
   * diagonal pair gives null, tested by exact equality rather than EPSILON. The array needs at
   * least two points.
   */
  static Line2D toLine(Point[] segment, boolean usePrefix)
  {
    Point2D src;
    Point2D dst;
    if (usePrefix)
    {
      src = new Point2D.Double(segment[0]
        .getX(), segment[0].getY());
      dst = new Point2D.Double(segment[1]
        .getX(), segment[1].getY());
    }
    else
    {
      src = new Point2D.Double(segment[(segment.length - 1)]
        .getX(), segment[(segment.length - 1)]
        .getY());
      dst = new Point2D.Double(segment[(segment.length - 2)]
        .getX(), segment[(segment.length - 2)]
        .getY());
    }
    if ((src.getX() != dst.getX()) && (src.getY() != dst.getY())) {
      return null;
    }
    return new Line2D.Double(src, dst);
  }
  
  /**
   * Line (0,0) to (10,0) with insets 2 gives the rectangle x -2, y -2, width 14, height 4.
   */
  static Rectangle2D lineBounds(Line2D line, double insets)
  {
    return new Rectangle2D.Double(Math.min(line.getX1(), line.getX2()) - insets, 
      Math.min(line.getY1(), line.getY2()) - insets, 
      Math.abs(line.getX2() - line.getX1()) + 2.0D * insets, 
      Math.abs(line.getY2() - line.getY1()) + 2.0D * insets);
  }
  
  static Rectangle2D paddedRect(double x, double y, double w, double h, double padding)
  {
    return new Rectangle2D.Double(x - padding, y - padding, w + 2.0D * padding, h + 2.0D * padding);
  }
  
  /**
   * A buffer within EPSILON of zero returns the segment unchanged. Equal y means horizontal;
   * anything else is treated as vertical using p's x. For p (10,5), q (0,5) and buffer 2.5, the
   * result runs from (-2.5,5) to (12.5,5), with the smaller end first.
   */
  static Segment expandSegment(Point p, Point q, double buffer)
  {
    if (nearlyEqual(buffer, 0.0D)) {
      return new Segment(p, q);
    }
    if (nearlyEqual(p.getY(), q.getY()))
    {
      double ex = Math.min(p.getX(), q.getX());
      double es = Math.max(p.getX(), q.getX());
      return new Segment(new Point(ex - buffer, p.getY()), 
        new Point(es + buffer, p.getY()));
    }
    double ex = Math.min(p.getY(), q.getY());
    double es = Math.max(p.getY(), q.getY());
    return new Segment(new Point(p.getX(), ex - buffer), 
      new Point(p.getX(), es + buffer));
  }
  
  /**
   * Returns the crossing point as c's start plus s times c's direction, or null when the lines
   * miss or are parallel. For c (0,0)-(10,0) and d (4,-5)-(4,5), the denominator is -100, the
   * numerator -40, s = 0.4, and the point is (4,0). When strict is false, hits within EPSILON of
   * c's ends give null.
   */
  static Point2D intersection(Line2D c, Line2D d, boolean strict)
  {
    if (!c.intersectsLine(d)) {
      return null;
    }
    double cd0 = c.getX2() - c.getX1();
    double cd1 = c.getY2() - c.getY1();
    double dd0 = d.getX2() - d.getX1();
    double dd1 = d.getY2() - d.getY1();
    double denominator = dd0 * cd1 - dd1 * cd0;
    if (denominator == 0.0D) {
      return null;
    }
    double numerator = dd0 * (d.getY1() - c.getY1()) + dd1 * (c.getX1() - d.getX1());
    
    double s = numerator / denominator;
    if ((!strict) && (
      (nearlyEqual(s, 0.0D)) || (nearlyEqual(s, 1.0D)))) {
      return null;
    }
    return new Point2D.Double(c.getX1() + s * cd0, c
      .getY1() + s * cd1);
  }
  
  /**
   * Only axis-parallel lines perpendicular to the given one are tested, with strict set so
   * touching ends count. The returned coordinate is the one along the line: x for a horizontal
   * line, y for a vertical one. A slanted line gives an empty array.
   */
  static double[] intersectionCoords(Line2D line, Collection perpendiculars)
  {
    boolean horizontal = line.getY1() == line.getY2();
    boolean vertical = line.getX1() == line.getX2();
    if ((!horizontal) && (!vertical)) {
      return new double[0];
    }
    ArrayList coords = new ArrayList();
    Iterator iterator = perpendiculars.iterator();
    while (iterator.hasNext())
    {
      Line2D other = (Line2D)iterator.next();
      boolean otherHorizontal = other.getY1() == other.getY2();
      boolean otherVertical = other.getX1() == other.getX2();
      if (((otherHorizontal) || (otherVertical)) && ((!horizontal) || (!otherHorizontal)) && ((!vertical) || (!otherVertical)))
      {
        Point2D intersection = intersection(other, line, true);
        if (intersection != null) {
          coords.add(new Double(coordOf(intersection, horizontal)));
        }
      }
    }
    return toDoubleArray(coords);
  }
  
  /**
   * Every side runs from its smaller to its larger coordinate (the bottom from p3 to p2, the left
   * from p0 to p3), which addTrackBends relies on when it takes P1 as the minimum and P2 as the
   * maximum.
   */
  static Line2D[] rectEdges(NodeLayout layout)
  {
    Point2D.Double p0 = new Point2D.Double(layout.getX(), layout.getY());
    
    Point2D.Double p1 = new Point2D.Double(layout.getX() + layout.getWidth(), layout.getY());
    
    Point2D.Double p2 = new Point2D.Double(layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight());
    
    Point2D.Double p3 = new Point2D.Double(layout.getX(), layout.getY() + layout.getHeight());
    
    return new Line2D[] { new Line2D.Double(p0, p1), new Line2D.Double(p1, p2), new Line2D.Double(p3, p2), new Line2D.Double(p0, p3) };
  }
  
  /**
   * When distance is at least the vector length, target is returned as is. Otherwise the vector is
   * scaled by (length - distance) / length, so for length 10 and distance 4 the factor is 0.6, and
   * target is translated by the result.
   */
  static Point shortenToward(Point source, Point target, double distance)
  {
    Vector2D vector = new Vector2D(source, target);
    if (vector.length() <= distance) {
      return target;
    }
    double scalar = (vector.length() - distance) / vector.length();
    vector.scale(scalar);
    return Vector2D.translate(target, vector);
  }
  
  static double snapNearest(double v, int base, int step)
  {
    return snapCore(v, base, step, null);
  }
  
  static double snapDirectional(double v, int base, int step, boolean up)
  {
    return snapCore(v, base, step, Boolean.valueOf(up));
  }
  
  // snaps to the grid line at or below v, or to the next one when rounding up or when that is nearer
  private static double snapCore(double v, int base, int step, Boolean up)
  {
    double b = base;
    double s = step;
    // With base 0 and step 10, v = 23 gives floor(2.3) * 10 = 20, and floor(20.5) = 20. Rounding
    // up then gives 30, rounding down 20, and nearest 20 because 3 < 5. For v = 27 nearest gives
    // 30, since 7 is not below 5.
    double snapped = Math.floor(0.5D + Math.floor((v - b) / s) * s + b);
    if (nearlyEqual(v, snapped)) {
      return snapped;
    }
    if (up != null) {
      return up.booleanValue() ? snapped + s : snapped;
    }
    return Math.abs(v - snapped) < 0.5D * s ? snapped : snapped + s;
  }
  
  /**
   * Snaps to the nearest grid line, moves one step up if below floor and one step down if above
   * ceiling, and returns NaN if still below floor. With base 0, step 10, floor 12 and ceiling 18:
   * v = 14 goes to 10, up to 20, down to 10, and gives NaN because no grid line lies in the range.
   */
  static double snapWithin(double v, int base, int step, double floor, double ceiling)
  {
    v = snapNearest(v, base, step);
    if (v < floor) {
      v += step;
    }
    if (v > ceiling) {
      v -= step;
    }
    return v < floor ? Double.NaN : v;
  }
  
  /**
   * x true selects the x coordinate. addTrackBends passes the side's orientation, so for a
   * horizontal side it reads positions along the side.
   */
  static double coordOf(Point2D p, boolean x)
  {
    return x ? p.getX() : p.getY();
  }
  
  static double coordOf(Point p, boolean x)
  {
    return x ? p.getX() : p.getY();
  }

  static double coordinate(Point p, boolean x) { return coordOf(p, x); }
  
  static Point toPoint(Point p) { return roundPoint(p); }
  
  static Point[] normalizePoints(Point[] points) { return roundPoints(points); }
  
  static Rectangle2D expandLine(Line2D line, double insets) { return lineBounds(line, insets); }
  
  static Rectangle2D expandedBounds(double x, double y, double w, double h, double padding) { return paddedRect(x, y, w, h, padding); }
  
  static Line2D[] sideLines(NodeLayout layout) { return rectEdges(layout); }
  
  static boolean overlapsInterval(double d1, double d2) { return nearlyEqual(d1, d2); }
  
  static double clampToTrack(double v, int base, int step, double floor, double ceiling) { return snapWithin(v, base, step, floor, ceiling); }
  
  static double snapToTrack(double v, int base, int step, boolean up) { return snapDirectional(v, base, step, up); }
  
  static Point2D intersect(Line2D c, Line2D d, boolean strict) { return intersection(c, d, strict); }
  
  static void markEdges(ValueStore info, LinkedItemList items) { markEntries(info, items); }
  
  /**
   * Each element must be a Double, or the cast throws.
   */
  static double[] toDoubleArray(Collection c)
  {
    double[] result = new double[c.size()];
    int i = 0;
    Iterator iterator = c.iterator();
    while (iterator.hasNext()) {
      result[(i++)] = ((Double)iterator.next()).doubleValue();
    }
    return result;
  }
  
  /**
   * Spreads port tracks along the sides of nodes that have more than one backbone, keeping clear
   * of where existing edges leave or enter. centered, minTLCount and tlMultiplicity are set
   * through setOption; minTLCount caps the tracks per side.
   */
  class TrackAssigner
  {
    private boolean centered = true;
    
    private int minTLCount = 20;
    
    private int tlMultiplicity = 3;
    
    TrackAssigner() {}
    
    /**
     * For each node of the context, specific constraints are copied unchanged, and so are all
     * constraints when the node has at most one backbone. Otherwise the sides of the non-specific
     * ones form a mask. Without a provider or an entry for the node, every side is allowed. A node
     * with entries that are all specific gets a mask of 0, and no tracks are added.
     */
    void assignTracks(BusRoutingSupport.RoutingContext context)
    {
      DataProvider portConstraints = context.getGraph().getDataProvider(PortConstraintSet.DP_KEY);
      
      NodeCursor nc = context.getNodeCursor();
      while (nc.ok())
      {
        Node n = nc.node();
        int backbones = context.getBackbones(n).size();
        int sides = 0;
        PortConstraintSet original = new PortConstraintSet();
        if ((portConstraints != null) && (portConstraints.get(n) != null))
        {
          Iterator it = ((PortConstraintSet)portConstraints.get(n)).entries();
          while (it.hasNext())
          {
            PortConstraintSet.Entry e = (PortConstraintSet.Entry)it.next();
            
            PortConstraints pc = e.getConstraints();
            boolean specific = pc.isSpecific();
            if ((specific) || (backbones <= 1)) {
              original.add(pc, 1);
            } else {
              sides |= pc.getSides();
            }
          }
        }
        else
        {
          sides = 255;
        }
        if (backbones > 1) {
          // With 2 backbones and the default multiplicity of 3, up to 6 tracks are requested per
          // side, before the cap and the room on the side reduce the count.
          addTrackBends(context.getGraph(), n, backbones * this.tlMultiplicity, sides, original);
        }
        // Every node of the context gets a set here, possibly empty.
        context.setConstraints(n, original);
        nc.next();
      }
    }
    
    /**
     * First segments of outgoing edges and last segments of incoming edges, when axis-parallel,
     * become obstacles. Each side allowed by the mask is split at the obstacles, tracks are placed
     * in the free gaps, and each track becomes a port constraint offset from the node centre.
     */
    void addTrackBends(LayoutGraph graph, Node node, int maxTracks, int sides, PortConstraintSet constraints)
    {
      // the axis-parallel end segments of all edges at the node are obstacles for the tracks
      List obstacles = new ArrayList();
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge())
      {
        Line2D cur = BusRoutingSupport.toLine(graph.getPath(e).points(), true);
        if (cur != null) {
          obstacles.add(BusRoutingSupport.roundLine(cur));
        }
      }
      for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge())
      {
        Line2D cur = BusRoutingSupport.toLine(graph.getPath(e).points(), false);
        if (cur != null) {
          obstacles.add(BusRoutingSupport.roundLine(cur));
        }
      }
      NodeLayout nl = graph.getNodeLayout(node);
      Point np = graph.getCenter(node);
      Line2D[] sidelines = BusRoutingSupport.rectEdges(nl);
      for (int j = 0; j < sidelines.length; j++) {
        if ((BusRoutingSupport.SIDE_FLAGS[j] & sides) != 0)
        {
          Line2D side = BusRoutingSupport.roundLine(sidelines[j]);
          boolean hside = side.getY1() == side.getY2();
          // Offset of the side from the centre, across the side: the top side of a node at y 0
          // with height 40 has centre y 20, giving -20.
          double hhd = BusRoutingSupport.coordOf(side.getP1(), !hside) - BusRoutingSupport.coordOf(np, !hside);
          double hhmin = BusRoutingSupport.roundToThousandth(BusRoutingSupport.coordOf(side.getP1(), hside));
          double hhmax = BusRoutingSupport.roundToThousandth(BusRoutingSupport.coordOf(side.getP2(), hside));
          

          // Combined below as 0.2 + weight times the distance from the centre. For a side of
          // length 100, a track 50 from the centre costs 0.3 and a centred track costs 0.2.
          double weight = 0.2D / (hhmax - hhmin);
          

          double[] breaks = BusRoutingSupport.intersectionCoords(side, obstacles);
          Arrays.sort(breaks);
          List tracks = distributeTracks(maxTracks, breaks, hhmin, hhmax, hside);
          

          Iterator it = tracks.iterator();
          while (it.hasNext())
          {
            double hhd2 = ((Double)it.next()).doubleValue() - BusRoutingSupport.coordOf(np, hside);
            double weight2 = weight * Math.abs(hhd2) + 0.2D;
            if (hside) {
              constraints.add(PortConstraints.create(hhd2, hhd, BusRoutingSupport.SIDE_FLAGS[j], weight2), 1);
            } else {
              constraints.add(PortConstraints.create(hhd, hhd2, BusRoutingSupport.SIDE_FLAGS[j], weight2), 1);
            }
          }
        }
      }
    }
    
    /**
     * countPerGap gives the capacity of each gap, and the budget is the smallest of total
     * capacity, minTLCount and requested. Gaps before each break get a share proportional to their
     * capacity, and the last gap gets the rest. For requested 6, break 50, side 0 to 100 and
     * spacing 5 (centred, no grid), both gaps hold 9. The budget is 6, the first gap gets ceil(6 *
     * 9 / 18) = 3 tracks, and the last gap gets the other 3.
     */
    private ArrayList distributeTracks(int requested, double[] breaks, double start, double end, boolean horizontal)
    {
      int[] tracksPerGap = countPerGap(breaks, start, end, horizontal);
      int maxPerSegment = 0;
      for (int i = 0; i < tracksPerGap.length; i++) {
        maxPerSegment += tracksPerGap[i];
      }
      int maxTracks = Math.min(maxPerSegment, Math.min(this.minTLCount, requested));
      
      ArrayList result = new ArrayList(maxTracks);
      for (int i = 0; i < breaks.length; i++)
      {
        if (maxPerSegment <= 0) {
          break;
        }
        double rangeEnd = breaks[i];
        int maxPerJ = (int)Math.ceil((double)(maxTracks * tracksPerGap[i]) / maxPerSegment);
        // An even share gets one more track when centred, so the row can have a middle track with
        // equal numbers on each side.
        boolean hasTrack = (this.centered) && ((maxPerJ & 0x1) == 0);
        int trackCount = hasTrack ? maxPerJ + 1 : maxPerJ;
        Collection jresult = trackPositions(trackCount, start, rangeEnd - BusRoutingSupport.this.getTrackSpacing(), horizontal);
        result.addAll(jresult);
        

        maxTracks -= jresult.size();
        maxPerSegment -= tracksPerGap[i];
        // The next gap starts one track spacing past the break, just as the previous gap ended one
        // spacing before it.
        start = rangeEnd + BusRoutingSupport.this.getTrackSpacing();
      }
      result.addAll(trackPositions(maxTracks, start, end, horizontal));
      return result;
    }
    
    /**
     * A reversed range or a count of zero or less gives an empty list. With the grid on, positions
     * are snapped and spread over the grid lines available between the snapped floor and ceiling.
     * Without it, they are rounded to tenths. Centred mode starts at the middle and alternates
     * outward; otherwise positions run from the low end.
     */
    ArrayList trackPositions(int requested, double start, double end, boolean horizontal)
    {
      if ((end < start) || (requested <= 0)) {
        return new ArrayList(1);
      }
      ArrayList locations = new ArrayList(requested);
      if (BusRoutingSupport.this.isGridEnabled())
      {
        int base = (int)(horizontal ? BusRoutingSupport.this.tuning.getGridOrigin().getX() : BusRoutingSupport.this.tuning
          .getGridOrigin().getY());
        
        double[] shift = gridRange(start, end, horizontal);
        
        double minTrackDist = shift[0];
        double floor = shift[1];double ceiling = shift[2];
        if (ceiling < floor) {
          return locations;
        }
        int npos = countTracks(start, end, horizontal);
        if (this.centered)
        {
          double cc = 0.5D * (start + end);
          double c = BusRoutingSupport.snapWithin(cc, base, BusRoutingSupport.this.getGridStep(), floor, ceiling);
          if (Double.isNaN(c)) {
            return locations;
          }
          locations.add(new Double(c));
          
          // Spreads tracks over the grid positions: for npos 9 and requested 3, floor(4) / ceil(1)
          // = 4, so tracks lie 4 minimum distances apart.
          double dist = requested == 1 ? minTrackDist : minTrackDist * Math.max(1.0D, Math.floor(Math.floor(0.5D * (npos - 1)) / Math.ceil(0.5D * (requested - 1))));
          
          for (int i = 1; locations.size() < requested; i++)
          {
            double dn = c - dist * i;
            if (start <= dn) {
              locations.add(new Double(Math.floor(dn + 0.5D)));
            }
            double dp = c + dist * i;
            if ((dp <= end) && (locations.size() < requested)) {
              locations.add(new Double(Math.floor(dp + 0.5D)));
            }
            // Stops once both directions have left the range, even if fewer tracks than requested
            // were placed.
            if ((dn < start) && (end < dp)) {
              return locations;
            }
          }
        }
        else
        {
          double dist = requested == 1 ? minTrackDist : minTrackDist * Math.max(1.0D, Math.floor((double)(npos - 1) / (requested - 1)));
          

          for (double tt = floor; (locations.size() < requested) && (tt <= ceiling); tt += dist) {
            locations.add(new Double(Math.floor(tt + 0.5D)));
          }
        }
      }
      else
      {
        start = roundOneDigit(start, 2);
        end = roundOneDigit(end, 3);
        if (this.centered)
        {
          double cc = 0.5D * (start + end);
          locations.add(new Double(roundToTenth(cc)));
          // For range 0 to 45, 3 tracks and spacing 5: the centre is 22.5, step is max(15, 5) =
          // 15, and the positions are 22.5, 37.5 and 7.5.
          double step = Math.max(Math.floor((end - start) / requested), BusRoutingSupport.this.getTrackSpacing());
          
          for (double offset = step; (locations.size() < requested) && (offset <= 0.5D * (end - start)); offset += step)
          {
            locations.add(new Double(roundToTenth(cc + offset)));
            if (locations.size() < requested) {
              locations.add(new Double(roundToTenth(cc - offset)));
            }
          }
        }
        else
        {
          double step = requested == 1 ? BusRoutingSupport.this.getTrackSpacing() : Math.max(Math.floor((end - start) / (requested - 1)), BusRoutingSupport.this
            .getTrackSpacing());
          // Starting at half the leftover length centres the row. For 0 to 45 and 3 tracks, step
          // is max(22, 5) = 22, 45 % 22 = 1, and the positions are 0.5, 22.5 and 44.5.
          for (double t = start + 0.5D * roundToTenth((end - start) % step); (locations.size() < requested) && (t <= end); t += step) {
            locations.add(new Double(roundToTenth(t)));
          }
        }
      }
      return locations;
    }
    
    /**
     * The result has one entry per gap, that is one more than the number of breaks. Each gap ends
     * gapSize before a break, and the next begins gapSize after it; for break 50 on a side from 0
     * to 100 with spacing 5, the gaps are 0 to 45 and 55 to 100. gapSize is at least 1.
     */
    int[] countPerGap(double[] breaks, double start, double end, boolean horizontal)
    {
      double gapSize = Math.max(BusRoutingSupport.this.getTrackSpacing(), 1.0D);
      
      int[] tracksPerGap = new int[breaks.length + 1];
      for (int i = 0; i < breaks.length; i++)
      {
        double rangeEnd = breaks[i];
        tracksPerGap[i] += countTracks(start, rangeEnd - gapSize, horizontal);
        start = rangeEnd + gapSize;
      }
      tracksPerGap[(tracksPerGap.length - 1)] += countTracks(start, end, horizontal);
      
      return tracksPerGap;
    }
    
    /**
     * Without the grid, centred mode counts the middle plus pairs: 0 to 45 with spacing 5 gives 1
     * + 2 * 4 = 9, while non-centred mode gives 1 + 9 = 10. With the grid, centred mode counts how
     * many minimum distances fit on each side of the snapped centre.
     */
    int countTracks(double start, double end, boolean horizontal)
    {
      if (end < start) {
        return 0;
      }
      if (BusRoutingSupport.this.isGridEnabled())
      {
        double[] shift = gridRange(start, end, horizontal);
        
        double minTrackDist = shift[0];
        double floor = shift[1];double ceiling = shift[2];
        if (ceiling < floor) {
          return 0;
        }
        if (this.centered)
        {
          double c = 0.5D * (start + end);
          c = BusRoutingSupport.snapWithin(c, (int)(horizontal ? BusRoutingSupport.this.tuning.getGridOrigin().getX() : BusRoutingSupport.this.tuning
            .getGridOrigin().getY()), BusRoutingSupport.this
            .getGridStep(), floor, ceiling);
          if (Double.isNaN(c)) {
            return 0;
          }
          return 1 + (int)Math.floor((ceiling - c) / minTrackDist) + (int)Math.floor((c - floor) / minTrackDist);
        }
        return 1 + (int)Math.floor((ceiling - floor) / minTrackDist);
      }
      if (this.centered) {
        return 1 + 2 * (int)Math.floor(0.5D * (end - start) / BusRoutingSupport.this.getTrackSpacing());
      }
      return 1 + (int)Math.floor((end - start) / BusRoutingSupport.this.getTrackSpacing());
    }
    
    /**
     * The minimum distance is the track spacing rounded up to whole grid steps: spacing 5 with
     * step 10 gives 10, and spacing 15 gives 20. The floor is snapped up and the ceiling down, so
     * range 3 to 27 on a grid of 10 from base 0 gives floor 10 and ceiling 20; a ceiling below the
     * floor means no grid line fits.
     */
    private double[] gridRange(double floor, double ceiling, boolean horizontal)
    {
      int base = (int)(horizontal ? BusRoutingSupport.this.tuning.getGridOrigin().getX() : BusRoutingSupport.this.tuning
        .getGridOrigin().getY());
      double minTrackDist = Math.max(1.0D, Math.ceil((double)BusRoutingSupport.this.getTrackSpacing() / BusRoutingSupport.this.getGridStep()) * BusRoutingSupport.this.getGridStep());
      
      return new double[] { minTrackDist, BusRoutingSupport.snapDirectional(floor, base, BusRoutingSupport.this.getGridStep(), true), BusRoutingSupport.snapDirectional(ceiling, base, BusRoutingSupport.this.getGridStep(), false) };
    }
  }
  
  /**
   * A maximal chain of edges whose node centres lie on one line, running rightwards when
   * horizontal and downwards otherwise.
   */
  static class EdgeRun
  {
    private final Node first;
    
    private final Node last;
    
    private final double length;
    
    private final EdgeList edges;
    
    /**
     * Keeps following nextEdge until no edge continues the line. Each step moves to a strictly
     * larger coordinate, so the walk cannot cycle. A start node with no such edge gives an empty
     * run with null ends and length negative infinity.
     */
    static EdgeRun trace(LayoutGraph graph, Node start, boolean horizontal)
    {
      EdgeList edges = new EdgeList();
      Node n = start;
      for (Edge e = nextEdge(graph, n, horizontal); 
          e != null; e = nextEdge(graph, n, horizontal))
      {
        n = e.opposite(n);
        edges.add(e);
      }
      if (edges.isEmpty()) {
        return new EdgeRun();
      }
      return new EdgeRun(edges, start, n, graph.getCenter(start)
        .distanceTo(graph.getCenter(n)));
    }
    
    /**
     * Returns the first edge whose other end lies on the same line within EPSILON and strictly
     * further along; only one continuation is ever followed.
     */
    private static Edge nextEdge(LayoutGraph graph, Node n, boolean horizontal)
    {
      Point np = graph.getCenter(n);
      EdgeCursor ec = n.edges();
      while (ec.ok())
      {
        Point acp = graph.getCenter(ec.edge().opposite(n));
        if ((horizontal) && (BusRoutingSupport.nearlyEqual(np.getY(), acp.getY())) && 
          (np.getX() < acp.getX())) {
          return ec.edge();
        }
        if ((!horizontal) && (BusRoutingSupport.nearlyEqual(np.getX(), acp.getX())) && 
          (np.getY() < acp.getY())) {
          return ec.edge();
        }
        ec.next();
      }
      return null;
    }
    
    private EdgeRun()
    {
      this.edges = new EdgeList();
      this.first = null;
      this.last = null;
      this.length = Double.NEGATIVE_INFINITY;
    }
    
    private EdgeRun(EdgeList edges, Node first, Node last, double length)
    {
      this.edges = edges;
      this.first = first;
      this.last = last;
      this.length = length;
    }
    
    EdgeList getEdges()
    {
      return this.edges;
    }
    
    Node getFirst()
    {
      return this.first;
    }
    
    Node getLast()
    {
      return this.last;
    }
    
    double getLength()
    {
      return this.length;
    }
    
    double getCost() { return getLength(); }
    
    public String toString()
    {
      return "[first=" + this.first + " last=" + this.last + " length=" + this.length + "]";
    }
  }
  
  /**
   * Collects one bus: its edges, split into fixed and movable, its nodes, and for each node a map
   * from group to BackboneChain. It also records, for each edge, the chain at its source and at
   * its target. weight sums the truncated x and y of each node location and serves as the
   * tie-breaker in compareTo.
   */
  static class RoutingContext
    implements Comparable
  {
    private final LayoutGraph graph;
    
    private final Object busId;
    
    private long weight;
    
    private final EdgeList allEdges;
    
    private final EdgeList fixedEdges;
    
    private final EdgeList movableEdges;
    
    private final NodeList nodes;
    
    private final NodeMap nodeBackbones;
    
    private final NodeMap nodeConstraints;
    
    private final EdgeMap sourceBackbones;
    
    private final EdgeMap targetBackbones;
    
    private final LinkedItemList backbones;
    
    private final LinkedHashSet movableBackbones;
    
    RoutingContext(LayoutGraph graph, Object busId)
    {
      this.graph = graph;
      this.busId = busId;
      this.weight = 0L;
      
      this.allEdges = new EdgeList();
      this.fixedEdges = new EdgeList();
      this.movableEdges = new EdgeList();
      this.nodes = new NodeList();
      this.nodeBackbones = GraphFactory.createNodeMap();
      this.nodeConstraints = GraphFactory.createNodeMap();
      this.sourceBackbones = GraphFactory.createEdgeMap();
      this.targetBackbones = GraphFactory.createEdgeMap();
      this.movableBackbones = new LinkedHashSet();
      this.backbones = new LinkedItemList();
    }
    
    void addEdge(Edge e, EdgeGroupKey group)
    {
      // Owners are compared by identity, so a key with an equal but different owner object is
      // rejected.
      if ((group == null) || (group.getOwnerId() != this.busId)) {
        throw new IllegalStateException("Edge has wrong bus ID: " + e);
      }
      if (hasEdge(e)) {
        throw new IllegalArgumentException("Edge is already part of this bus: " + e);
      }
      this.allEdges.add(e);
      if (group.isFixed())
      {
        this.fixedEdges.add(e);
      }
      else
      {
        this.movableEdges.add(e);
      }
      attachEdge(e, group, true);
      attachEdge(e, group, false);
    }
    
    /**
     * Finds or creates the chain for the end node and its group; a new chain starts movable. A
     * fixed edge pins the chain to its rounded port point and makes it fixed, and a later fixed
     * edge overwrites that point. End segments replace the chain's earlier ones only when the new
     * selection is not empty.
     */
    private void attachEdge(Edge e, EdgeGroupKey group, boolean source)
    {
      Node n = source ? e.source() : e.target();
      Object g = source ? group.getSourceGroup() : group.getTargetGroup();
      
      addNode(n);
      
      BackboneChain bb = findBackbone(n, g);
      if (bb == null)
      {
        bb = new BackboneChain(n, g);
        ((Map)this.nodeBackbones.get(n)).put(g, bb);
        this.backbones.add(bb);
        this.movableBackbones.add(bb);
      }
      if (group.isFixed())
      {
        this.movableBackbones.remove(bb);
        bb.setPoint(source ? BusRoutingSupport.roundPoint(this.graph.getSourcePoint(e)) : BusRoutingSupport.roundPoint(this.graph.getTargetPoint(e)));
      }
      (source ? this.sourceBackbones : this.targetBackbones).set(e, bb);
      bb.edges.add(e);
      
      Collection totalSegments = EndSegments.collect(this.graph, e, source);
      Collection segments = EndSegments.select(this.graph, e, totalSegments, source);
      if ((segments != null) && (!segments.isEmpty())) {
        bb.segments = segments;
      }
    }
    
    /**
     * A node at (10.7, 20.2) adds 10 + 20 = 30 to the weight; a node already in the context adds
     * nothing.
     */
    private void addNode(Node n)
    {
      if (!this.graph.contains(n)) {
        throw new IllegalArgumentException("This graph does not contain the node " + n.toString());
      }
      if (!hasNode(n))
      {
        this.nodes.add(n);
        this.nodeBackbones.set(n, new HashMap());
        
        Point np = ((LayoutGraph)n.getGraph()).getLocation(n);
        
        this.weight += (long)np.getX() + (long)np.getY();
      }
    }
    
    /**
     * Moves every fixed edge to the movable list, unpins every chain and marks it movable again,
     * so routeBus can treat the whole bus as free.
     */
    private void releaseFixedEdges()
    {
      this.movableEdges.addAll(this.fixedEdges);
      this.fixedEdges.clear();
      
      Cursor c = this.backbones.cursor();
      while (c.ok())
      {
        BusRoutingSupport.BackboneChain bb = (BusRoutingSupport.BackboneChain)c.current();
        bb.setPoint(null);
        this.movableBackbones.add(bb);
        
        c.next();
      }
    }
    
    void setConstraints(Node node, PortConstraintSet constraints)
    {
      this.nodeConstraints.set(node, constraints);
    }
    
    NodeMap getConstraints()
    {
      return this.nodeConstraints;
    }
    
    NodeMap nodeMap() { return getConstraints(); }
    
    /**
     * Relies on attachEdge having set the source chain, so the check holds only after addEdge
     * completes.
     */
    boolean hasEdge(Edge e)
    {
      return this.sourceBackbones.get(e) != null;
    }
    
    boolean hasNode(Node n)
    {
      return this.nodeBackbones.get(n) != null;
    }
    
    /**
     * Callers pass nodes of this context, whose maps addNode created.
     */
    Collection getBackbones(Node node)
    {
      return ((Map)this.nodeBackbones.get(node)).values();
    }
    
    BackboneChain findBackbone(Node n, Object g)
    {
      return (BackboneChain)((Map)this.nodeBackbones.get(n)).get(g);
    }
    
    BackboneChain sourceBackbone(Edge e)
    {
      return (BackboneChain)this.sourceBackbones.get(e);
    }
    
    BackboneChain targetBackbone(Edge e)
    {
      return (BackboneChain)this.targetBackbones.get(e);
    }
    
    Object getBusId()
    {
      return this.busId;
    }
    
    LayoutGraph getGraph()
    {
      return this.graph;
    }
    
    LayoutGraph graph() { return getGraph(); }
    
    EdgeCursor getAllEdgeCursor()
    {
      return this.allEdges.edges();
    }
    
    EdgeCursor getFixedEdgeCursor()
    {
      return this.fixedEdges.edges();
    }
    
    EdgeCursor getMovableEdgeCursor()
    {
      return this.movableEdges.edges();
    }
    
    EdgeCursor orderedCursor() { return getMovableEdgeCursor(); }
    
    RoutingContext getSegment() { return this; }
    
    /**
     * Not 0: the routes of a bus take only the pieces of the routing graph that they run
     * through, so no unused piece is hung on a route as a spur that turns back.
     */
    int getDirection()
    {
      return 1;
    }
    
    NodeCursor getNodeCursor()
    {
      return this.nodes.nodes();
    }
    
    Collection backboneView()
    {
      return Collections.unmodifiableCollection(this.backbones);
    }
    
    Collection chains() { return backboneView(); }
    
    Collection movableBackboneView()
    {
      return Collections.unmodifiableCollection(this.movableBackbones);
    }
    
    /**
     * Larger contexts sort first: 5 nodes against 3 gives a negative result for the 5-node
     * context. Equal node counts fall back to the smaller weight first.
     */
    public int compareTo(Object o)
    {
      RoutingContext rc = (RoutingContext)o;
      

      int nrb = rc.nodes.size() - this.nodes.size();
      if (nrb != 0) {
        return nrb;
      }
      return this.weight == rc.weight ? 0 : this.weight < rc.weight ? -1 : 1;
    }
    
    public String toString()
    {
      return "[n=" + this.nodes.size() + " e=" + this.allEdges.size() + " movable=" + this.movableBackbones.size() + "]";
    }
  }
  

  /**
   * One end of a bus at a node: the edges of one group that end there, an optional pinned point,
   * and the end segments chosen in attachEdge. attachEdge passes the group object as busId.
   */
  static class BackboneChain
  {
    private final Node node;
    
    private final Object busId;
    
    private final EdgeList chain;
    
    private final EdgeList edges;
    
    private Collection segments;
    
    private Point point;
    
    BackboneChain(Node node, Object busId)
    {
      this.node = node;
      this.busId = busId;
      this.edges = new EdgeList();
      this.segments = null;
      this.point = null;
      this.chain = new EdgeList();
    }
    
    Object getBusId()
    {
      return this.busId;
    }
    
    Node getNode()
    {
      return this.node;
    }
    
    Node node() { return getNode(); }
    
    EdgeList getEdges()
    {
      return this.edges;
    }
    
    Collection getSegments()
    {
      return this.segments;
    }
    
    Point getPoint()
    {
      return this.point;
    }
    
    void setPoint(Point point)
    {
      this.point = point;
    }
    
    void setAnchor(Point point) { setPoint(point); }
    
    /**
     * A backbone is fixed when the fixed edges of its bus pin it to a point.
     */
    boolean isFixed()
    {
      return this.point != null;
    }
    
    /**
     * The number of bus edges that run through this backbone.
     */
    int weight()
    {
      return this.edges.size();
    }
    
    EdgeList getChain()
    {
      return this.chain;
    }
    
    EdgeList edges() { return getChain(); }
    
    Edge getFirstChainEdge()
    {
      return this.chain.firstEdge();
    }
    
    Edge edge() { return getFirstChainEdge(); }
    
    /**
     * True when every chain edge ends at the same point after rounding to thousandths; the first
     * chain edge is the reference.
     */
    boolean hasSamePoint()
    {
      LayoutGraph graph = (LayoutGraph)this.node.getGraph();
      Point first = BusRoutingSupport.roundPoint(graph.getTargetPoint(this.chain.firstEdge()));
      EdgeCursor ec = this.chain.edges();
      while (ec.ok())
      {
        if (!first.equals(BusRoutingSupport.roundPoint(graph.getTargetPoint(ec.edge())))) {
          return false;
        }
        ec.next();
      }
      return true;
    }
    
    public String toString()
    {
      return "[node=" + this.node + " id=" + this.busId + "]";
    }
  }
}
