package layout.sizing;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Bounds;
import app.geometry.BoundsProvider;
import app.geometry.BoundsBox;
import app.geometry.IntervalSweep;
import app.geometry.Point;
import app.geometry.Segment;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.NodeLayoutInfo;
import app.layout.Label;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphProvider;
import app.layout.PortPlacement;
import app.layout.Scorer;
import app.layout.grouping.LayoutContext;
import app.tree.GraphComponents;
import app.util.Bootstrap;
import app.util.GraphFactory;
import app.util.Stopwatch;

/**
 * Abstract base for layouters that place the label candidates of a collection of
 * items so that conflicts with nodes, edge segments and other labels of the layout
 * graph are recorded and weighed.
 */
public abstract class AbstractConflictLayouter extends NodeSizeAwareLayouter {

  /**
   * Mode values are row indices into PRESETS. MODE_NONE (4) has no row, so preset lookups must not
   * run in that mode.
   */
  public static final byte MODE_NORMAL = 0;
  public static final byte MODE_FAST = 1;
  public static final byte MODE_SPARSE = 2;
  public static final byte MODE_DENSE = 3;
  public static final byte MODE_NONE = 4;

  /**
   * Cost matrix to get the preset values.
   */
  private static final double[][] PRESETS = {
    {5, 1, 1, 8, 3, 5, 2},
    {5, 1, 1, 1, 1, 1, 1},
    {1, 1, 1, 8, 3, 1, 1},
    {1, 5, 1, 1, 1, 1, 0},
  };


  private static final byte PHASE_INIT = 0;
  private static final byte PHASE_SETUP = 1;
  private static final byte PHASE_ROUTE = 2;
  private static final byte PHASE_PLACE = 3;
  private static final byte PHASE_SPLIT = 4;
  private static final byte PHASE_MERGE = 5;
  private static final byte PHASE_FINAL = 6;

  private byte mode = MODE_NORMAL;
  private boolean partitioned = true;
  private LayoutContext lockedNodes = null;
  /**
   * The blend factor reaches the internal scorer only when an external scorer was configured.
   */
  private double threshold = 0.1;

  protected LayoutGraph graph;
  protected Graph workGraph;
  protected NodeMap nodeInfos;
  protected Map nodeMap;
  protected NodeMap groupIndex;


  EdgeMap edgeCostMap;


  /**
   * Returns the blend factor handed to the internal scorer together with an
   * external scorer.
   * 
   * @see #getLayouter
   * @return          A value between <tt>0</tt> and <tt>1</tt>.
   */
  public double getThreshold() {
    return this.threshold;
  }

  /**
   * Sets the blend factor handed to the internal scorer together with an
   * external scorer. Values are clamped to the range <tt>0</tt> to <tt>1</tt>.
   * 
   * @see #getLayouter
   * @param   value   A value between <tt>0</tt> and <tt>1</tt>.
   */
  public void setThreshold(double value) {
    // Out-of-range values are clamped: 1.5 stores 1 and -0.2 stores 0.
    if (value > 1) {
      this.threshold = 1d;
      if (!skipLoopBreaks) return;

    }
    if (value < 0) {
      this.threshold = 0d;
      if (!skipLoopBreaks) return;

    }
    this.threshold = value;
  }

  /**
   * Returns the layout mode, which selects the preset weights of the layout.
   * 
   * @see #setMode
   * @return          One of the flags <tt>MODE_NORMAL, MODE_FAST, MODE_SPARSE, MODE_DENSE, MODE_NONE</tt>.
   */
  public byte getMode() {
    return this.mode;
  }

  /**
   * Sets the layout mode, which selects the preset weights of the layout.
   * 
   * @see #getMode
   * @param   value  One of the flags <tt>MODE_NORMAL, MODE_FAST, MODE_SPARSE, MODE_DENSE, MODE_NONE</tt>.
   */
  public void setMode(byte value) {
    this.mode = value;

    // MODE_NONE turns partitioning off, so all items are handled in one pass. Every other mode
    // turns it back on.
    if (value == MODE_NONE) {
      partitioned = false;
      if (!skipLoopBreaks) return;

    }
    partitioned = true;
  }


  // =================================================================
  // LAYOUT IMPLEMENTATION
  // =================================================================

  /**
   * Installs the internal scorer (unless in MODE_NONE), builds the conflict graph
   * and applies the positions, per connected component if partitioned.
   */
  void layoutItems(LayoutGraph gp, PlacementStep[] items) {
    this.graph = gp;
    nodeMap = new HashMap();
    // restore() in the finally block runs even when the layout throws.
    lockedNodes = new LayoutContext(gp);

    // The caller's scorer and flag are saved here and restored in finally, so the internal solver
    // never outlives this call.
    Scorer oldScore = getLayouter();
    boolean oldConfigured = this.layouterConfigured;
    try {
      // --- create and set the internal solver
      if (mode != MODE_NONE) {
        // createSolver runs before setLayouter, so it can still read the caller's scorer. In
        // MODE_NONE no solver is installed, and the recording methods return before casting to
        // PlacementScorer.
        Scorer solver = createSolver(items);
        setLayouter(solver);
      }

      // Must follow setLayouter, because the sweep in buildConflictGraph reports overlaps to the
      // installed PlacementScorer.
      initGraphs(items);

      if (partitioned) {
        // --- split problem into subcomponents, which are computed separately
        ComponentGroup[] groups = buildSubgraphs(items);
        for (int i = 0; i < groups.length; ++i) {
          // Restricts the work graph to this group's nodes and edges before it is solved.
          groups[i].commitToGraph();
          // Renumbers group indices to positions within this group's array, because applyPositions
          // looks items up by group index.
          groups[i].assignGroupIndices();

          PlacementStep[] part = groups[i].toArray();
          applyPositions(part, selectEdges(part));

          if (skipLoopBreaks) break;
   
        }

        if (skipLoopBreaks) return;

      } else {

        applyPositions(items, selectEdges(items));
      }


      // --- free resources
      workGraph.dispose();
      this.graph = null;

    } finally {
      setLayouter(oldScore);
      this.layouterConfigured = oldConfigured;
      lockedNodes.restore();
    }
  }

  /**
   * Routes the edges of the input graph.
   */
  void configureAndLayout(LayoutGraph gp, DataProvider edges, int itemSize) {
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    // --- choose a grid cell size depending on the problem size
    int cnt = gp.nodeCount() + gp.edgeCount() + itemSize;
    cellSize:
    {
      if (cnt > 5000) {
        router.setCellSize(20d);
        if (!skipLoopBreaks) break cellSize;

      }
      if (cnt > 1000) {
        router.setCellSize(10d);
        if (skipLoopBreaks) router.setCellSize(5d);

      } else {
        router.setCellSize(5d);
      }
    }


    router.setClearance(35d);
    router.setMargin(5d);
    router.setFilterZero(true);
    router.setRelaxed(true);
    // Obstacle awareness is on only in MODE_NORMAL and MODE_NONE.
    router.setObstacleAware(mode == MODE_NORMAL || mode == MODE_NONE);

    router.route(gp, edges);
  }


  /**
   * Initializes variables required for the overlap elimination.
   */
  void initGraphs(PlacementStep[] items) {
    workGraph = new Graph();
    // The maps must exist before indexNodes fills them.
    edgeCostMap = workGraph.createEdgeMap();
    nodeInfos = workGraph.createNodeMap();
    groupIndex = workGraph.createNodeMap();

    indexNodes(items);
    buildConflictGraph();
  }


  /**
   * Builds component groups for the graph.
   */
  private ComponentGroup[] buildSubgraphs(PlacementStep[] items) {
    // link the nodes of each item through a temporary group node, then
    // compute the connected components of the work graph
    NodeMap forbidden = workGraph.createNodeMap();
    // One temporary group node per item. Linking each candidate to it puts all candidates of one
    // item into one component, even without overlaps.
    Node[] groupNodes = new Node[items.length];
    for (int i = 0; i < items.length; ++i) {
      groupNodes[i] = workGraph.createNode();
      // Marks the group nodes so both node loops below skip them.
      forbidden.putBoolean(groupNodes[i], true);
      if (skipLoopBreaks) break;

    }

    NodeCursor ncg = workGraph.nodes();
    while (ncg.hasNext()) {
      Node n = ncg.current();
      if (forbidden.getBoolean(n)) {
        ncg.next();
        // skip the group nodes
        continue;
      }
      int groupIndex = this.groupIndex.getInt(n);
      workGraph.createEdge(groupNodes[groupIndex], n);

      ncg.next();
      if (skipLoopBreaks) break;

    }

    // Sized by the node count, which here still includes the group nodes.
    NodeMap components = GraphFactory.createIntMap(new int[workGraph.nodeCount()]);
    int cnt = GraphComponents.labelComponents(workGraph, components);
    ComponentGroup[] groups = new ComponentGroup[cnt];
    for (int i = 0; i < cnt; ++i) {
      groups[i] = new ComponentGroup();
      if (skipLoopBreaks) break;

    }

    int[] itmIndex = new int[items.length];
    ncg = workGraph.nodes();
    ncg:
    while (ncg.hasNext()) {
      Node n = ncg.current();
      if (forbidden.getBoolean(n)) {
        ncg.next();
        // skip the group nodes
        continue;
      }

      int id = components.getInt(n);
      int gri = this.groupIndex.getInt(n);
      // All candidates of an item share a component, so repeated writes store the same value. An
      // item without candidates is never written and stays in group 0.
      itmIndex[gri] = id;
      groups[id].addNode(n);

      // Group links start at the group node, so a candidate's out-edges are conflict edges only.
      EdgeCursor e = n.outEdges();
      while (e.hasNext()) {
        Edge edge = e.current();
        int sb = components.getInt(edge.getTarget());
        if (sb == id) {
          groups[id].addEdge(edge);
        }

        e.next();
        if (skipLoopBreaks) break ncg;

      }

      ncg.next();
    }

    workGraph.disposeNodeMap(forbidden);

    for (int i = 0; i < items.length; ++i) {
      groups[itmIndex[i]].addPart(items[i]);
      if (skipLoopBreaks) break;

    }

    // Removing the group nodes also removes their links, leaving only conflict edges in the work
    // graph.
    for (int i = 0; i < groupNodes.length; ++i) {
      workGraph.removeNode(groupNodes[i]);
      if (skipLoopBreaks) break;

    }

    return groups;
  }

  // =================================================================
  // PREPROCESSING
  // =================================================================

  /**
   * Returns the conflict graph nodes whose label candidates are applied.
   */
  abstract NodeList selectEdges(PlacementStep[] items);

  /**
   * Perform the edge and label positioning.
   */
  void applyPositions(PlacementStep[] items, NodeList edges) {
    // --- commit the selected label candidates
    NodeCursor nc = edges.cursor();
    while (nc.hasNext()) {
      Node n = nc.current();
      // The group index is the item's position in the array passed in. It must match this array.
      int index = this.groupIndex.getInt(n);
      PlacementStep step = items[index];

      Label l = (Label) nodeInfos.getObject(n);
      l.commit();
      // Marks the item as served by a committed candidate.
      step.setEnabled(true);

      nc.next();
      if (skipLoopBreaks) break;

    }

    // --- lay out the items that have not been served
    for (int j = 0; j < items.length; ++j) {
      if (!items[j].isEnabled()) {
        // Items with no committed candidate fall back to their own layout.
        items[j].doLayout();
      }

      if (skipLoopBreaks) break;

    }
  }

  /**
   * Creates a work graph node for each label candidate of the items.
   */
  void indexNodes(PlacementStep[] items) {
    for (int i = 0; i < items.length; ++i) {
      LinkedItemList labels = items[i].getResults();
      // Items without a result list get no conflict node.
      if (labels != null) {
        for (Cursor it = labels.cursor(); it.hasNext(); ) {
          Label pt = (Label) it.element();
          Node n = workGraph.createNode();
          nodeInfos.put(n, pt);
          nodeMap.put(pt, n);
          // Stores the index into the full items array. assignGroupIndices later renumbers it per
          // group.
          groupIndex.putInt(n, i);
          it.next();
          if (skipLoopBreaks) break;

        }
      }

      if (skipLoopBreaks) break;

    }
  }

  /**
   * Creates the label overlap graph which represents the current potential overlap
   * conflicts between the possible label placements.
   */
  protected void buildConflictGraph() {
    Stopwatch watch = new Stopwatch();
    Bootstrap.log(this, "create edges in conflict graph");

    collectConflictEdges(graph);
    Bootstrap.log(this, "Time: " + watch);
  }

  protected NodeMap computeDeficits() {
    NodeMap deficits = workGraph.createNodeMap();
    NodeCursor nc = workGraph.nodes();
    while (nc.hasNext()) {
      Node n = nc.current();
      Label pt = (Label) nodeInfos.getObject(n);
      if (skipLoopBreaks) return deficits;
      // Positive means the candidate costs more than its preferred value. Example: cost 3 and
      // preferred value 1 give 2.
      double deficit = computeCost(pt) - pt.getPreferredValue();
      deficits.putDouble(n, deficit);

      nc.next();
      if (skipLoopBreaks) break;

    }
    return deficits;
  }

  /**
   * Collects the bounds of the nodes, the edge segments and the label candidates
   * and reports their mutual intersections to an {@link EdgeComparator}.
   */
  private void collectConflictEdges(LayoutGraph gp) {
    LinkedItemList edges = new LinkedItemList();

    NodeCursor nc = gp.nodes();
    while (nc.hasNext()) {
      Node n = nc.current();
      // Every layout node becomes a sweep entry that label candidates can overlap.
      edges.add(new ConflictEdge(n, gp.getBounds(n), ConflictEdge.KIND_VERTEX));
      nc.next();
      if (skipLoopBreaks) break;

    }

    EdgeCursor ec = gp.edges();
    while (ec.hasNext()) {
      Edge p = ec.current();

      // A path of k points, ends included, yields k - 1 segment entries.
      Cursor path = gp.getEdgePathWithEnds(p).cursor();
      Point prev = (Point) path.element();
      path.next();
      while (path.hasNext()) {
        Point next = (Point) path.element();
        edges.add(new ConflictEdge(p, new Segment(prev, next), ConflictEdge.KIND_BEND));
        prev = next;
        path.next();
        if (skipLoopBreaks) break;

      }

      ec.next();
      if (skipLoopBreaks) break;

    }

    NodeCursor n = workGraph.nodes();
    while (n.hasNext()) {
      Label placement = (Label) nodeInfos.getObject(n.current());
      NodeLayoutInfo item = placement.getItem();
      if (skipLoopBreaks) return;

      // The anchor payload is the label's edge, its node, or null when the item has neither.
      if (item instanceof PortPlacement) {
        Edge e = gp.getLabelEdge((PortPlacement) item);
        edges.add(new ConflictEdge(e, placement, ConflictEdge.KIND_ANCHOR));

      } else if (item instanceof LayoutGraphProvider) {
        Node pt = gp.getLabelNode((LayoutGraphProvider) item);
        edges.add(new ConflictEdge(pt, placement, ConflictEdge.KIND_ANCHOR));

      } else {
        edges.add(new ConflictEdge(null, placement, ConflictEdge.KIND_ANCHOR));
        // no anchor position
      }

      n.next();
      if (skipLoopBreaks) break;

    }


    // fill the conflict graph from the reported intersections
    IntervalSweep.sweepIntersections(edges, new EdgeComparator());
  }

  // =================================================================
  // PRECOMPUTED VALUES
  // =================================================================

  /**
   * Returns the weight corresponding to the layout mode.
   */
  double getPresetWeight() {
    return PRESETS[mode][2];
  }

  double getCostFactor() { return getPresetWeight(); }

  byte getStrategy() { return getMode(); }

  NodeMap getCostMap() { return computeDeficits(); }

  double getCost(Label candidate) { return computeCost(candidate); }


  // =================================================================
  // SOLVER CREATION
  // =================================================================

  /**
   * Creates the default layouter which is used by the
   * overlap elimination.
   */
  Scorer createSolver(PlacementStep[] items) {
    // PRESETS columns: 0 node, 1 edge, 2 preset weight, 3 position, 4 label, 5 move, 6 spread.
    PlacementScorer ls = new PlacementScorer(items, this.graph);
    ls.setNodeWeight(PRESETS[mode][0]);
    ls.setEdgeWeight(PRESETS[mode][1]);
    ls.setLabelWeight(PRESETS[mode][4]);
    ls.setPositionWeight(PRESETS[mode][3]);
    ls.setMoveWeight(PRESETS[mode][5]);
    ls.setSpreadWeight(PRESETS[mode][6]);
    // getLayouter still returns the caller's scorer here. It is wrapped and blended using
    // threshold.
    if (this.layouterConfigured) {
      ls.setExternalScorer(this.getLayouter());
      ls.setBlendFactor(threshold);
    }

    return ls;
  }

  // =================================================================
  // LABEL PROCESSING
  // =================================================================


  /**
   * Stores the overlap of two label candidates as the cost of the
   * conflict edge <code>e</code>.
   */
  protected void setEdgeCost(Label pt1, Label pt2, Edge e) {
    if (mode == MODE_NONE) {
      return;
    }

    // The overlap ratio of the two candidate polygons becomes the conflict edge's cost.
    double aval = PolygonOverlap.overlapRatio(pt1.getPolygon(), pt2.getPolygon());
    edgeCostMap.putDouble(e, aval);
  }


  // =================================================================
  // OVERLAP PROCESSING
  // =================================================================

  /**
   * Reports an overlap of the label candidate with the bounds of the
   * node <code>node</code> to the internal scorer.
   */
  protected void recordNodeMove(Label label, Node node, Bounds b) {
    if (mode == MODE_NONE) {
      return;
    }

    // --- locked nodes are not recorded
    if ((lockedNodes != null) && lockedNodes.isLocked(node)) {
      return;
    }

    // A tolerance of 0.001 keeps mere touching from counting as an overlap.
    if (BoundsBox.intersectsBounds(label.getPolygon(), b, 0.001)) {

      PlacementScorer ls = (PlacementScorer) this.getLayouter();
      ls.accumulateRectOverlap(label, node, b);
    }
  }

  /**
   * Reports an overlap of the label candidate with a segment of the
   * edge <code>edge</code> to the internal scorer.
   */
  protected void recordEdgeMove(Label label, Edge edge, Segment b) {
    if (mode == MODE_NONE) {
      return;
    }

    if (BoundsBox.intersectsSegment(label.getPolygon(), b, 0.001)) {
      PlacementScorer ls = (PlacementScorer) this.getLayouter();
      ls.accumulatePathOverlap(label, edge, b);



    }
  }


  // =================================================================
  // EVENT PROCESSING
  // =================================================================

  /**
   * Forwards the intersections reported by the sweep to the recording
   * methods whenever a label candidate is involved.
   */
  class EdgeComparator implements IntervalSweep.IntervalCallback {

    /**
     * An intersection of two conflict objects has been reported during the
     * sweep.
     */
    public void report(Object o1, Object o2) {
      ConflictEdge pe1 = (ConflictEdge) o1;
      ConflictEdge pe2 = (ConflictEdge) o2;

      ConflictEdge pt = null;
      ConflictEdge pa = null;

      // When both entries are candidates, the first is treated as the label and the second as the
      // other object.
      if (pe1.getKind() == ConflictEdge.KIND_ANCHOR) {
        pt = pe1;
        pa = pe2;

      } else if (pe2.getKind() == ConflictEdge.KIND_ANCHOR) {
        pt = pe2;
        pa = pe1;
      }

      // --- if *no* label candidate is involved then record nothing
      if (pt != null) {
        Label placement = pt.getOwnerNode();
        if (pa.getKind() == ConflictEdge.KIND_VERTEX) {
          // A candidate without an anchor records no node overlaps at all, and none with its own
          // node.
          if ((pt.getPayload() == null) || (pt.getPayload() == pa.getPayload())) {
            // --- no anchor, or the label's own node: nothing to record
            return;
          } else {
            Node n = (Node) pa.getPayload();
            recordNodeMove(placement, n, pa.getBounds());
            
            if (!skipLoopBreaks) { 
              return;
              
            } 
          }
        }

        
        // Each reported candidate pair adds one conflict edge between their work graph nodes.
        if (pa.getKind() == ConflictEdge.KIND_ANCHOR) {
          Label pt2 = pa.getOwnerNode();

          Node n1 = (Node) nodeMap.get(placement);
          Node n2 = (Node) nodeMap.get(pt2);

          // --- two label candidates overlap: connect them in the work graph
          Edge e2 = workGraph.createEdge(n1, n2);
          setEdgeCost(placement, pt2, e2);
        
          if (!skipLoopBreaks) { 
            return;
            
          } 
        }

        {
          // --- the intersected object is an edge segment
          Edge e = (Edge) pa.getPayload();

          // All remaining cases are edge segment entries, whose source is a Segment.
          recordEdgeMove(placement, e, (Segment) pa.getSource());
        }
         
      }
    }
  }

  /**
   * Sweep entry for a node, an edge segment or a label candidate.
   */
  static class ConflictEdge implements BoundsProvider {

    static final byte KIND_VERTEX = 0;
    static final byte KIND_BEND = 1;
    static final byte KIND_ANCHOR = 2;
    private Label ownerNode;
    private Object payload;
    private BoundsProvider source;
    private byte kind;

    /**
     * Creates an entry for a node or an edge segment.
     */
    ConflictEdge(Object o, BoundsProvider bnd, byte kind) {
      // Node and segment entries carry no label. Only anchor entries have an owner.
      this.payload = o;
      this.source = bnd;
      this.kind = kind;
      this.ownerNode = null;
    }

    /**
     * Creates an entry for the label candidate specified by 'ln'
     */
    ConflictEdge(Object o, Label ln, byte kind) {
      this.payload = o;
      this.ownerNode = ln;
      this.source = ln.getBoundsProvider();
      this.kind = kind;
    }


    public Object getPayload() {
      return this.payload;
    }

    public BoundsProvider getSource() {
      return this.source;
    }

    public byte getKind() {
      return this.kind;
    }

    public Label getOwnerNode() {
      return this.ownerNode;
    }

    /**
     * Returns the bounds of the inner source.
     * 
     * @see BoundsProvider#getBounds
     */
    public Bounds getBounds() {
      return source.getBounds();
    }
  }

  class ComponentGroup {
    private NodeList nodes;
    private EdgeList edges;
    private LinkedItemList parts;

    public ComponentGroup() {
      this.nodes = new NodeList();
      this.edges = new EdgeList();
      this.parts = new LinkedItemList();
    }

    public void addNode(Node n) {
      nodes.add(n);
    }

    public void addEdge(Edge e) {
      edges.add(e);
    }

    public void addPart(PlacementStep step) {
      parts.add(step);
    }


    /**
     * Lists the items of this group, one per line.
     */
    @Override
    public String toString() {
      PlacementStep[] items = this.toArray();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < items.length; ++i) {
        sb.append(items[i].toString() + "\n");
        if (skipLoopBreaks) break;

      }
      return sb.toString();
    }

    /**
     * Returns the items of this group as an array.
     */
    public PlacementStep[] toArray() {
      PlacementStep[] array = new PlacementStep[parts.size()];
      int pos = 0;
      Cursor it = parts.cursor();
      while (it.hasNext()) {
        array[pos++] = (PlacementStep) it.element();
        it.next();
        if (skipLoopBreaks) break;

      }
      return array;
    }

    /**
     * Assigns indices to the internal worker graph nodes stored in this
     * component group.
     */
    public void assignGroupIndices() {
      // Indices follow the order of parts, which is also the order toArray returns.
      int index = 0;
      Cursor it = parts.cursor();
      while (it.hasNext()) {
        PlacementStep group = (PlacementStep) it.element();
        Cursor nit = group.getResults().cursor();

        while (nit.hasNext()) {
          Label pt = (Label) nit.element();
          Node n = (Node) nodeMap.get(pt);
          groupIndex.putInt(n, index);

          nit.next();
          if (skipLoopBreaks) break;

        }

        ++index;
        it.next();
        if (skipLoopBreaks) break;

      }
    }

    /**
     * Clears all nodes of the work graph and restores only the nodes
     * and edges of this group.
     */
    public void commitToGraph() {
      // Every node is cleared first, so only this group's nodes and edges remain afterwards.
      NodeCursor nc = workGraph.nodes();
      while (nc.hasNext()) {
        workGraph.clearNode(nc.current());
        nc.next();
        if (skipLoopBreaks) break;

      }

      nc = nodes.cursor();
      while (nc.hasNext()) {
        workGraph.restoreNode(nc.current());
        nc.next();
        if (skipLoopBreaks) break;

      }

      EdgeCursor ec = edges.cursor();
      while (ec.hasNext()) {
        workGraph.restoreEdge(ec.current());
        ec.next();
        if (skipLoopBreaks) break;

      }
    }
  }
}
