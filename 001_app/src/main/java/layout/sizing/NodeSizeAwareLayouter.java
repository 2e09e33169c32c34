/*
 * Places the labels of nodes and the port placements of edges on a LayoutGraph. A run checks node
 * sizes, then builds one PlacementStep per node label and per port placement and fills each step
 * with candidate positions. Two sweep-line passes then mark candidates: those that overlap nodes
 * get a cost, and those that cross edge segments get a weight. Optional pruning follows, then the
 * subclass's layoutItems picks the final placements. A conflict index lives only for one
 * layoutInternal call, the candidates can be kept in pathElements afterwards, and
 * createLayoutItems depends on countItems counting exactly the items it iterates.
 */
package layout.sizing;

import java.util.HashMap;
import java.util.Iterator;

import app.geometry.BoundsBox;
import app.geometry.IntervalSweep;
import app.geometry.Path;
import app.geometry.Segment;
import app.geometry.TriangulatorNode;
import app.geometry.Bounds;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeIndex;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.AbstractPredicate;
import app.util.DataFactory;
import app.layout.AbstractLayouter;
import app.layout.LayoutUtils;
import app.layout.LayoutGraphProvider;
import app.layout.NodeLayout;
import app.layout.OrientedLayouter;
import app.layout.Label;
import app.layout.PathLayout;
import app.layout.LabelPlacer;
import app.layout.PortPlacement;
import app.layout.PortConstraintKeys;
import app.layout.EdgePath;
import app.layout.NodeDataProvider;
import app.layout.LayoutGraph;
import grouping.DpKeys;
import app.layout.grouping.LayoutContext;
import app.layout.EdgeLayoutModel;
import app.layout.EdgeLabelModel;
import app.layout.PortLayoutAlgorithm;
import app.layout.Scorer;
import app.layout.OrientationScorer;
import app.layout.SplineEdgeRouter;

/**
 * Base class for algorithms that place the labels of nodes and edges.
 * It checks the node sizes, creates the candidates of each label, weights
 * candidates that overlap nodes or edge segments and leaves the final
 * selection to {@link #layoutItems(LayoutGraph, PlacementStep[])}.
 */
abstract public class NodeSizeAwareLayouter extends AbstractLayouter
{
  /**
   * Key the graph can carry to mark node sizes as already checked; when any provider is registered
   * under it, canLayout and layoutInternal skip the size check.
   */
  private static final String NODE_SIZE_CHECKED_KEY =
          "y.layout.labeling.ABSTRACT_LABELING_ALGORITHM_NODE_SIZE_CHECKED_DPKEY";

  /**
   * Scorer that computeCost consults; the constructor installs an OrientationScorer, and
   * setLayouter can replace it or set it to null, which switches computeCost to its arc-ratio
   * fallback.
   */
  private Scorer layouter = null;
  private boolean placeAfterSizing = false;
  private boolean minimizeBends = false;
  private boolean preserveOrientation = false;
  private boolean applyGroupMargins = false;
  private boolean ignoreNodeEdges = false;
  private boolean considerNodes = true;
  private boolean considerEdges = true;
  private boolean useDirectedEdges = false;

  /**
   * Key that layoutWithLabelKey, and therefore doLayout, passes to graph.getDataProvider to choose
   * which labels are placed.
   */
  private Object labelKey = null;

  /**
   * Set by setLayouter to whether the scorer it received is non-null; the default scorer from the
   * constructor leaves this false.
   */
  protected boolean layouterConfigured = false;

  /**
   * Built from the graph only when a DpKeys.FIXED_KEY provider exists, and only for one
   * layoutInternal call; PathOverlapCallback walks node chains through it, and the finally block
   * disposes it and resets it to null.
   */
  LayoutContext conflictIndex;

  /**
   * Candidates of the last run, filled by collectPathNodes only while collectPathElements is set;
   * later runs clear and reuse the same list.
   */
  LinkedItemList pathElements;

  boolean collectPathElements = false;

  protected NodeSizeAwareLayouter() {
    layouter = new OrientationScorer();
  }


  public Scorer getLayouter() {
    return layouter;
  }

  /**
   * When true, node labels whose box matches the bounds of their node are not
   * enabled automatically.
   */
  public boolean getIgnoreNodeEdges() {
    return ignoreNodeEdges;
  }

  public void setIgnoreNodeEdges(boolean b) {
    this.ignoreNodeEdges = b;
  }

  public boolean getApplyGroupMargins() {
    return applyGroupMargins;
  }

  /**
   * When true, a spacing step is run on the graph after the labels have been placed.
   */
  public void setApplyGroupMargins(boolean applyGroupMargins) {
    this.applyGroupMargins = applyGroupMargins;
  }

  public boolean getUseDirectedEdges() {
    return useDirectedEdges;
  }

  public void setUseDirectedEdges(boolean b) {
    this.useDirectedEdges = b;
  }

  /**
   * When true, candidates that got a positive cost from overlapping nodes are discarded.
   */
  public void setMinimizeBends(boolean minimizeBends) {
    this.minimizeBends = minimizeBends;
  }

  /**
   * When true, candidates that got a positive weight from overlapping edge segments are discarded.
   */
  public void setPlaceAfterSizing(boolean placeAfterSizing) {
    this.placeAfterSizing = placeAfterSizing;
  }

  public boolean getMinimizeBends() {
    return minimizeBends;
  }

  public boolean getPlaceAfterSizing() {
    return placeAfterSizing;
  }

  public void setConsiderNodes(boolean considerNodes) {
    this.considerNodes = considerNodes;
  }

  public void setConsiderEdges(boolean considerEdges) {
    this.considerEdges = considerEdges;
  }

  public boolean getConsiderNodes() {
    return considerNodes;
  }

  public boolean getConsiderEdges() {
    return considerEdges;
  }

  /**
   * Specifies the key of the data provider that selects the labels to place.
   * Labels for which that data provider returns <code>false</code> keep their position.
   * @param labelKey the key of the data provider
   */
  public void setLabelKey(Object labelKey) {
    this.labelKey = labelKey;
  }

  /**
   * The key specified in the last call of {@link #setLabelKey(Object)}.
   */
  public Object getLabelKey() {
    return labelKey;
  }

  public boolean canLayout(LayoutGraph graph) {
    // A failed size check makes the graph unacceptable; otherwise the core layouter's
    // checkAndLayout decides, and without a core layouter any graph is accepted.
    if (graph.getDataProvider(NODE_SIZE_CHECKED_KEY) == null)
      try {
        ensureSizeChecked(graph);
      } catch(IllegalArgumentException iae) {
        return false;
      }
    if(getCoreLayouter() != null)
      return getCoreLayouter().checkAndLayout(graph);

    return true;
  }

  public void doLayout(LayoutGraph graph) {
    // The core layout runs first, so candidates are built and tested against the node and edge
    // geometry it produced.
    if(getCoreLayouter() != null)
      getCoreLayouter().doLayout(graph);
    layoutWithLabelKey(graph);
  }

  /**
   * The graph serves both as the node source and as the layout provider; nothing here registers
   * NODE_SIZE_CHECKED_KEY, so the check repeats on every call unless the caller registers a
   * provider under that key.
   */
  private void ensureSizeChecked(LayoutGraph graph) {
    checkNodeSizes(graph, graph);
  }

  /**
   * Checks all nodes in the graph for positive widths/heights and throws an
   * IllegalArgumentException if this check fails.
   */
  private void checkNodeSizes(EdgeIndex g, NodeDataProvider nodeData) {
    boolean skipLoopBreaks = loopBreakFlag;
    // Without a FIXED_KEY provider every node counts as not fixed.
    DataProvider fixedNodes = g.getDataProvider(DpKeys.FIXED_KEY);
    if(fixedNodes == null)
      fixedNodes = DataFactory.createConstant(Boolean.FALSE);
    for(Iterator nodes = g.incomingIterator(); nodes.hasNext();) {
      final Object node = nodes.next();
      // Nodes that are not fixed go through checkNodeSize and, while the flag is cleared, skip to
      // the next node; fixed nodes go through checkGroupNodeSize instead. The first exception ends
      // the loop and propagates to the caller.
      if(!fixedNodes.getBool(node)) {
        checkNodeSize(nodeData, node);
        if (!skipLoopBreaks)
          continue;
      }
      checkGroupNodeSize(nodeData, node);
      if (skipLoopBreaks)
        break;
    }

  }

  /**
   * Template method that checks one node.
   *
   * @throws IllegalArgumentException if the check fails
   */
  protected void checkNodeSize(NodeDataProvider nodeData, Object node) throws IllegalArgumentException {
    NodeLayout layout = nodeData.getNodeLayout(node);
    // Only an exact zero fails, so a 30 by 0 node throws while a 30 by 1 node passes.
    if (layout.getWidth() == 0 || layout.getHeight() == 0) {
      throw new IllegalArgumentException("Graph contains nodes "
              + "with zero width/height. Please enlarge those nodes manually "
              + "or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }

  /**
   * Template method that checks one group node.
   *
   * @throws IllegalArgumentException if the check fails
   */
  protected void checkGroupNodeSize(NodeDataProvider nodeData, Object node) throws IllegalArgumentException {
    NodeLayout layout = nodeData.getNodeLayout(node);
    if (layout.getWidth() == 0 || layout.getHeight() == 0) {
      throw new IllegalArgumentException("Graph contains group nodes "
              + "with zero width/height. Please enlarge those nodes manually "
              + "or by using LayoutStage y.layout.MinNodeSizeStage.");
    }
  }


  /**
   * Places the labels selected by the data provider registered under the label key.
   * @param graph the graph to layout
   */
  public void layoutWithLabelKey(LayoutGraph graph) {
    layoutWithDataKey(graph, labelKey);
  }

  /**
   * Places the labels selected by the data provider registered under the given key.
   * @param graph the graph to layout
   * @param labelKey the key of the data provider that selects the labels to place
   */
  public void layoutWithDataKey(LayoutGraph graph, Object labelKey) {
    // When nothing is registered under the key and getDataProvider returns null, createLayoutItems
    // enables steps only through considerNodes, considerEdges and the bounds-match test.
    DataProvider edgeLabels = graph.getDataProvider(labelKey);
    layoutInternal(graph, edgeLabels);
  }

  private void layoutInternal(LayoutGraph graph, DataProvider edgeLabels) {
    // The size check runs outside the try block, so a failing check propagates before any index is
    // built and there is nothing to dispose.
    if (graph.getDataProvider(NODE_SIZE_CHECKED_KEY) == null) {
      ensureSizeChecked(graph);
    }
    try {
      // With no FIXED_KEY provider the index stays null, and PathOverlapCallback then costs every
      // non-fixed node-label candidate that overlaps a node.
      if(graph.getDataProvider(DpKeys.FIXED_KEY) != null) {
        conflictIndex = new LayoutContext(graph);
      }

      PlacementStep[] layoutItems = createLayoutItems(graph, edgeLabels);

      layoutItems(graph, layoutItems);

      // This runs after layoutItems, so the stored candidates are the lists as the selection step
      // left them.
      collectPathNodes(layoutItems);

      if(applyGroupMargins) {
        // The step count is passed along so the size threshold in configureAndLayout also counts
        // labels and ports.
        configureAndLayout(graph, edgeLabels, layoutItems.length);
      }


    } finally {
      // Disposal sits in finally so the index is released and cleared even when candidate creation
      // or layoutItems throws.
      if(conflictIndex != null) {
        conflictIndex.dispose();
        conflictIndex = null;
      }


    }
  }

  /**
   * Places only the given labels.
   * @param graph the graph to layout
   * @param producers the node labels to place
   * @param targets the edge labels to place
   */
  public void layoutWithNodeSets(LayoutGraph graph, LinkedItemList producers, LinkedItemList targets) {
    final boolean skipLoopBreaks = loopBreakFlag;
    // The map serves as a set: every listed node label and port placement maps to one shared
    // marker object. The casts throw ClassCastException if producers holds anything other than
    // LayoutGraphProvider objects or targets anything other than PortPlacement objects.
    final HashMap producersMap = new HashMap();
    final Object habits = new Object();
    for(Cursor pit = producers.cursor(); pit.valid(); pit.advance()) {
      producersMap.put((LayoutGraphProvider) pit.current(), habits);
      if (skipLoopBreaks)
        break;
    }
    for(Cursor pit = targets.cursor(); pit.valid(); pit.advance()) {
      producersMap.put((PortPlacement) pit.current(), habits);
      if (skipLoopBreaks)
        break;
    }

    // The predicate answers true exactly for the listed items, so every other label takes the
    // branch in createLayoutItems meant for items whose provider returns false.
    layoutInternal(graph, new AbstractPredicate() {
      @Override
      public boolean getBool(Object item) {
        return producersMap.get(item) != null;
      }});
  }

  /**
   * Same behavior as layoutWithNodeSets under a shorter name.
   */
  public void place(LayoutGraph graph, LinkedItemList producers, LinkedItemList targets) { layoutWithNodeSets(graph, producers, targets); }

  void configureAndLayout(LayoutGraph graph, DataProvider edgeLabels, int labelPlacerCount) {
    boolean skipLoopBreaks = loopBreakFlag;
    OrthogonalEdgeRouter subLayouter = new OrthogonalEdgeRouter();

    // Spacing grows with graph size: with the flag cleared, a total above 5000 gives 20, from 1001
    // to 5000 gives 10, and up to 1000 gives 5. For example, 800 nodes, 900 edges and 400 steps
    // make 2100, which gives 10.
    int elements = graph.getNodeCount() + graph.getEdgeCount() + labelPlacerCount;

    if (elements > 5000)
      subLayouter.setSpacing(20);
    // With the flag cleared this block runs only for totals up to 5000, so it never overwrites the
    // 20 set above.
    if (elements <= 5000 || skipLoopBreaks) {
      if (elements > 1000) {
        subLayouter.setSpacing(10);
        if (skipLoopBreaks)
          subLayouter.setSpacing(5);
      } else
        subLayouter.setSpacing(5);
    }

    subLayouter.setMinDistance(35);
    subLayouter.setGridSize(5);

    subLayouter.setCompact(true);
    subLayouter.setStraighten(true);
    subLayouter.setFlip(false);
    subLayouter.layout(graph, edgeLabels);
  }

  /**
   * Checks whether the box of the label matches the given node bounds and
   * the label is not a {@link LabelPlacer}.
   */
  private boolean isOnLine(Bounds nb, LayoutGraphProvider label) {
    // Compares the label box with the node bounds within EPSILON; the instanceof test is on the
    // label object itself, whereas createLayoutItems tests the label's model.
    return BoundsBox.sameBounds(new BoundsBox(nb), label.getBox(), EPSILON) && !(label instanceof LabelPlacer);
  }


  private PlacementStep[] createLayoutItems(LayoutGraph graph, DataProvider edgeLabels) {
    boolean skipLoopBreaks = loopBreakFlag;

    // countItems sums the node labels and port placements, so with the flag cleared counter ends
    // at result.length. Node-label steps take the low indices, port steps follow, and each step's
    // id equals its array index.
    PlacementStep[] result = new PlacementStep[countItems(graph)];
    int counter = 0;

    Node[] nodes = graph.getNodes();
    for (int i = 0; i < nodes.length; i++) {
      Bounds b = graph.getBounds(nodes[i]);
      LayoutGraphProvider[] labels = graph.getLabels(nodes[i]);
      for (int j = 0; j < labels.length; j++) {
        result[counter] = new ModelPlacementStep(counter, labels[j]);

        // A node label is enabled when considerNodes is false, when its box matches its node's
        // bounds and ignoreNodeEdges is off, or when a provider exists and returns false for it.
        // With a null provider only the first two conditions apply.
        boolean unconditionallyEnabled = !considerNodes;

        if (!unconditionallyEnabled) {
          //labels matching their node's bounds are enabled unless ignoreNodeEdges is set
          unconditionallyEnabled = !ignoreNodeEdges && isOnLine(b, labels[j]);
        }
        if (unconditionallyEnabled) {
          result[counter].setEnabled(true);
        } else {
          if (edgeLabels != null && !edgeLabels.getBool(labels[j])) {
            result[counter].setEnabled(true);
          }
        }

        // For a LabelPlacer model, an enabled step gets exactly one candidate at the label's
        // current bounds, while any other step gets the candidates LabelCollector produces. Labels
        // with other models get no candidate list here and are applied at once.
        if (labels[j].getModel() instanceof LabelPlacer) {
          LinkedItemList modelItems;
          if (result[counter].isEnabled()) {
            EdgeLayoutModel model = labels[j].getModel();
            // Without a stored model parameter the model's default key is used, and the candidate
            // box is built from that key.
            Object key =
                    labels[j].getModelParameter() == null
                            ? model.createDefaultKey()
                            : labels[j].getModelParameter();
            BoundsBox bounds =
                    model.createBounds(
                            labels[j].getBounds(),
                            graph.getLayout(nodes[i]),
                            key);
            PathLayout item =
                    new PathLayout(bounds, key, labels[j], false);
            modelItems = new LinkedItemList();
            modelItems.add(item);
            if (skipLoopBreaks) {
              modelItems = LabelCollector.collect(labels[j], graph);
            }
          } else {
            modelItems = LabelCollector.collect(labels[j], graph);
          }

          result[counter].setResults(modelItems);
          if(skipLoopBreaks)

            result[counter].apply(graph);

        } else {
          result[counter].apply(graph);
        }

        counter++;
        if (skipLoopBreaks)
          break;
      }
      if (skipLoopBreaks)
        break;
    }



    for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.advance()) {
      Edge e = ec.current();
      // The path and both end layouts are fetched once per edge and shared by the bound
      // computations of all its port placements.
      EdgePath path = graph.getEdgePath(e);
      NodeLayout src = graph.getNodeLayout(e.getSource());
      NodeLayout tgt = graph.getNodeLayout(e.getTarget());

      PortPlacement[] ports = graph.getPortPlacements(e);
      if (skipLoopBreaks)
        return result;

      for (int j = 0; j < ports.length; j++) {
        result[counter] = new PortPlacementStep(counter, ports[j]);


        // Port placements have no bounds-match shortcut: only considerEdges being false or the
        // provider returning false enables them.
        boolean unconditionallyEnabled = !considerEdges;

        if (unconditionallyEnabled) {
          result[counter].setEnabled(true);
        } else {
          if (edgeLabels != null && !edgeLabels.getBool(ports[j])) {
            result[counter].setEnabled(true);
          }
        }

        // Mirrors the node-label branch, but builds the candidate box from the edge path and both
        // end node layouts, and passes useDirectedEdges to LabelCollector.
        if (ports[j].getPlacement() instanceof PortLayoutAlgorithm) {
          LinkedItemList modelItems;
          if (result[counter].isEnabled()) {
            EdgeLabelModel model = ports[j].getPlacement();
            Object key =
                    ports[j].getModelParameter() == null
                            ? model.createDefaultKey()
                            : ports[j].getModelParameter();
            BoundsBox bounds =
                    model.createBounds(
                            ports[j].getBounds(),
                            path,
                            src, tgt, key);
            OrientedLayouter item =
                    new OrientedLayouter(bounds, key, ports[j], false);
            modelItems = new LinkedItemList();
            modelItems.add(item);
            if (skipLoopBreaks) {
              modelItems =
                      LabelCollector.collect(ports[j], graph, useDirectedEdges);
            }
          } else {
            modelItems = LabelCollector.collect(ports[j], graph, useDirectedEdges);
          }

          result[counter].setResults(modelItems);
          if(skipLoopBreaks)

            result[counter].apply(graph);

        } else {
          result[counter].apply(graph);
        }

        counter++;
        if (skipLoopBreaks)
          break;
      }
      if (skipLoopBreaks)
        break;
    }

    // Node costs are applied before edge weights, so candidates pruned by minimizeBends never
    // reach the segment sweep.
    connectItems(graph, result);

    applyOverlapCosts(graph, result);

    return result;
  }

  /**
   * Penalizes candidates that overlap nodes.
   */
  void connectItems(LayoutGraph graph, PlacementStep[] result) {
    boolean skipLoopBreaks = loopBreakFlag;
    LinkedItemList modelItems = new LinkedItemList();

    for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.advance()) {
      modelItems.add(new ItemBounds(graph.getBounds(nc.current()), nc.current()));
      if (skipLoopBreaks)
        break;
    }

    for(int j = 0; j < result.length; j++) {
      LinkedItemList placementItems = result[j].getResults();
      for(Cursor ic = placementItems.cursor(); ic.valid(); ic.advance()) {
        modelItems.add(ic.current());
        if (skipLoopBreaks)
          break;
      }

    }

    // conflictIndex may be null here, and the callback then treats every overlapped node as not
    // indexed.
    IntervalSweep.sweepIntersections(modelItems, new PathOverlapCallback(graph, conflictIndex));

    if(minimizeBends) {
      for(int i = 0; i < result.length; i++) {
        LinkedItemList placementItems = result[i].getResults();
        for(ListCell item = placementItems.firstNode(); item != null; item = item.next()) {
          double cost = ((Label)item.getInfo()).getCost();
          // The callback only ever sets cost to 1, so any positive cost marks a candidate that
          // overlapped a node.
          if (cost > 0)
            placementItems.removeNode(item);

          if (skipLoopBreaks)
            break;
        }

        if (skipLoopBreaks)
          break;
      }
    }
  }

  /**
   * Weights candidates that overlap edge segments.
   */
  void applyOverlapCosts(LayoutGraph graph, PlacementStep[] result) {
    // Collects the candidates that survived connectItems plus one EdgeAnchor for each path segment
    // of each edge, so ConflictCallback can tell which edge owns a crossed segment.
    boolean skipLoopBreaks = loopBreakFlag;
    LinkedItemList modelItems = new LinkedItemList();
    for (int j = 0; j < result.length; j++) {
      LinkedItemList placementItems = result[j].getResults();
      for (Cursor ic = placementItems.cursor(); ic.valid(); ic.advance()) {
        modelItems.add(ic.current());
        if (skipLoopBreaks)
          break;
      }
    }

    for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.advance()) {
      Path path = LayoutUtils.getPath(graph, ec.current());
      for (TriangulatorNode c = path.getNodes(); c.valid(); c.advance()) {
        Segment current = c.current();
        modelItems.add(new EdgeAnchor(current, ec.current()));
        if (skipLoopBreaks)
          break;
      }
    }

    // preserveOrientation is passed as preferTargets and enables the port-group exemption in the
    // callback.
    IntervalSweep.sweepIntersections(modelItems, new ConflictCallback(graph, preserveOrientation));

    if (placeAfterSizing) {
      for (int i = 0; i < result.length; i++) {
        LinkedItemList placementItems = result[i].getResults();
        for (ListCell item = placementItems.firstNode();
             item != null; item = item.next()) {
          // A positive weight means the candidate crossed at least one edge segment, because the
          // callback only ever sets the weight to 1.
          if ((((Label) item.getInfo()).getWeight() > 0)) {
            placementItems.removeNode(item);
          }
          if (skipLoopBreaks)
            break;
        }
        if (skipLoopBreaks)
          return;
      }
    }
  }

  /**
   * Must count the same items createLayoutItems iterates. For example, three nodes with 2, 0 and 1
   * labels and two edges with one port placement each give an array of 5 steps.
   */
  private static int countItems(LayoutGraph graph) {
    boolean skipLoopBreaks = loopBreakFlag;
    int result = 0;
    for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.advance()) {
      result += graph.getLabels(nc.current()).length;
      if (skipLoopBreaks)
        break;
    }

    for(EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.advance()) {
      result += graph.getPortPlacements(ec.current()).length;
      if (skipLoopBreaks)
        break;
    }

    return result;
  }

  /**
   * Sets the layouter that computes the cost of a candidate.
   */
  public void setLayouter(Scorer layouter) {
    // Null is accepted; computeCost then falls back to the arc-ratio rule and layouterConfigured
    // becomes false.
    this.layouter = layouter;
    layouterConfigured = (layouter != null);
  }

  /**
   * Computes the cost of a candidate.
   */
  public double computeCost(Label item) {
    // Without a scorer, a SplineSample with arc ratio r scores 1 - |(0.5 - r) * 2|: r = 0.5 gives
    // 1, r = 0.25 gives 0.5, and r = 0 or 1 gives 0. Every other source scores 1.
    if(layouter != null)

      return layouter.computeCost(item);
    else {
      Object src = item.getSource();
      if(src instanceof SplineEdgeRouter.SplineSample)

        return 1 - Math.abs((0.5 - ((SplineEdgeRouter.SplineSample) src).getArcRatio()) * 2);
    }

    return 1;
  }

  /**
   * Receives all steps with their candidates already costed, weighted and pruned according to
   * minimizeBends and placeAfterSizing, and must choose the final placements.
   */
  abstract
  void layoutItems(LayoutGraph graph, PlacementStep[] labelPlacers);

  /**
   * Tolerance shared by the bounds-equality test in isOnLine and by both overlap tests in the
   * callbacks.
   */
  protected static final double EPSILON = 0.001;

  /**
   * Static and therefore shared by all instances; each method copies it into a local on entry, so
   * a change during a run affects only methods entered after the change.
   */
  public static boolean loopBreakFlag;

  public static boolean skipLoopBreaks;

  /**
   * Gets the candidates collected during the last run.
   */
  public LinkedItemList getPathElements() {
    return pathElements;
  }

  /**
   * Sets whether the candidates of all labels should be collected.
   */
  public void setCollectPathElements(boolean collect) {
    collectPathElements = collect;
  }

  /**
   * Gets whether the candidates of all labels should be collected.
   */
  public boolean getCollectPathElements() {
    return collectPathElements;
  }

  /**
   * Copy of a node's bounds tagged with that node; PathOverlapCallback reads the node back through
   * the field to recognize node entries in the mixed sweep list.
   */
  static final class ItemBounds extends Bounds {
    Node edge;
    public ItemBounds(Bounds b, Node edge) {
      // Node overlap tests use this box, while the cost test in PathOverlapCallback compares
      // against graph.getBounds.
      super(b.x, b.y, b.width, b.height);
      this.edge = edge;
    }
  }

  private void collectPathNodes(PlacementStep[] layoutItems) {
    boolean skipLoopBreaks = loopBreakFlag;
    // Does nothing unless collection is on; the list is created on the first collecting run and
    // cleared on later ones, so getPathElements returns null until then and afterwards only the
    // latest run's candidates.
    if (!collectPathElements)
      return;

    if (pathElements == null) {
      pathElements = new LinkedItemList();
      if (skipLoopBreaks)
        pathElements.clear();
    } else {
      pathElements.clear();
    }

    for (int i = 0; i < layoutItems.length; i++) {
      LinkedItemList placementItems = layoutItems[i].getResults();
      for (Cursor ic = placementItems.cursor(); ic.valid(); ic.advance()) {
        pathElements.add(ic.current());
        if (skipLoopBreaks)
          break;
      }
      if (skipLoopBreaks)
        break;
    }
  }

  public boolean getPreserveOrientation() {
    return preserveOrientation;
  }

  /**
   * When <code>true</code>, overlaps between an edge label candidate and a segment of
   * an edge are ignored if both edges share a {@link PortConstraintKeys#SOURCE_GROUP_KEY}
   * or {@link PortConstraintKeys#TARGET_GROUP_KEY} group.
   */
  public void setPreserveOrientation(boolean b) {
    preserveOrientation = b;
  }

  /**
   * Segment copy tagged with the edge it came from, so ConflictCallback can compare the crossed
   * edge with the edge a port candidate belongs to.
   */
  static class EdgeAnchor extends Segment {
    Edge edge;
    EdgeAnchor(Segment segment, Edge edge) {
      super(segment.getStart(), segment.getEnd());
      this.edge = edge;
    }
    Edge getTarget() {
      return edge;
    }
  }

  static class ConflictCallback implements IntervalSweep.IntervalCallback {
    LayoutGraph graph;
    boolean preferTargets;
    ConflictCallback(LayoutGraph graph, boolean preferTargets) {
      this.preferTargets = preferTargets;
      this.graph = graph;
    }
    /**
     * Accepts the two objects in either order. Pairs of two Labels or two segments leave one
     * variable null and are ignored, so only candidate-segment pairs can set a weight.
     */
    public void report(Object o1, Object o2) {

      Label item = null;
      EdgeAnchor segment = null;
      if (o1 instanceof Label)
        item = (Label) o1;
      else if (o1 instanceof EdgeAnchor)
        segment = (EdgeAnchor) o1;

      if (o2 instanceof Label)
        item = (Label) o2;
      else if (o2 instanceof EdgeAnchor)
        segment = (EdgeAnchor) o2;

      if (item != null && segment != null) {
        // Group checks read the PortConstraintKeys.SOURCE_GROUP_KEY and TARGET_GROUP_KEY providers
        // when preserveOrientation is on; a missing provider means no group is shared.
        if (preferTargets && segment.getTarget() instanceof Edge && item.getTarget() instanceof PortPlacement) {
          // Groups are compared with equals: two edges whose source-group values are equal skip
          // the overlap, and a null group on the segment's edge never matches.
          Edge target = segment.getTarget();
          DataProvider sgroups =
                  graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
          Object e1sgroup = sgroups == null ? null : sgroups.get(target);
          if (e1sgroup != null && e1sgroup.equals(sgroups.get(graph.getEdgeForPort((PortPlacement)item.getTarget())))) {
            return;
          }
          DataProvider tgroups =
                  graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
          Object e1tgroup = tgroups == null ? null : tgroups.get(target);
          if (e1tgroup != null && e1tgroup.equals(tgroups.get(graph.getEdgeForPort((PortPlacement)item.getTarget())))) {
            return;
          }
        }
        // A fixed candidate of a port that belongs to the same edge as the crossed segment gets no
        // weight from that segment.
        if (item.isFixed() && item.getTarget() instanceof PortPlacement
            && graph.getEdgeForPort((PortPlacement)item.getTarget()) == segment.getTarget()) {
          return;
        }
        if (BoundsBox.intersects(item.getBox(), segment, EPSILON)) {
          // The weight works as a flag: crossing one segment or many gives the same value of 1.
          item.setWeight(1);
        }
      }
    }
  }

  static class PathOverlapCallback implements IntervalSweep.IntervalCallback {
    LayoutContext placement;
    LayoutGraph graph;
    public PathOverlapCallback(LayoutGraph graph, LayoutContext placement) {
      this.placement = placement;
      this.graph = graph;
    }
    /**
     * For a Label paired with a node whose current bounds intersect the candidate box, decides
     * whether the overlap costs anything; overlaps with nodes not tracked by the index always cost
     * 1.
     */
    public void report(Object o1, Object o2) {
      final boolean skipLoopBreaks = loopBreakFlag;
      Label item = null;
      Node node = null;
      if (o1 instanceof Label)
        item = (Label) o1;
      else if (o1 instanceof ItemBounds)
        node = ((ItemBounds) o1).edge;

      if (o2 instanceof Label)
        item = (Label) o2;
      else if (o2 instanceof ItemBounds)
        node =((ItemBounds) o2).edge;

      if (item != null && node != null
          && BoundsBox.intersects(item.getBox(), graph.getBounds(node), EPSILON)) {

        if (item instanceof PathLayout) {
          PathLayout labelCandidate = (PathLayout) item;
          if (labelCandidate.isFixed()) {
            return;
          }
          // Without an index, or for a node outside it, a non-fixed node-label candidate gets cost
          // 1 at once.
          if (placement == null || !placement.contains(node)) {
            item.setCost(1);
            return;
          }
          NodeLayout nl = graph.getNodeLayout(node);
          Bounds pl = labelCandidate.getBounds();

          // The walk starts at the label's own node and follows placement.nextNode. If it reaches
          // the overlapped node and that node's layout fully contains the candidate (inclusive
          // edges, so a 100 by 50 node at 0,0 contains a 30 by 20 candidate at 10,10), there is no
          // cost. If the chain ends first, the cost is 1.
          for(Node leaf = graph.getNodeForPort((LayoutGraphProvider) labelCandidate.getTarget());; leaf = placement.nextNode(leaf)) {
            if (leaf == null) {
              item.setCost(1);
              return;
            }
            if (leaf == node) {
              if (nl.getX() <= pl.getX() && nl.getY() <= pl.getY()
                  && nl.getX() + nl.getWidth() >= pl.getX() + pl.getWidth()
                  && nl.getY() + nl.getHeight() >= pl.getY() + pl.getHeight()) {
                return;
              }
            }
            if (skipLoopBreaks)
              break;
          }
        }
        // Port candidates check the chain after the edge's source, then the chain after its
        // target, starting one step past each end node. Full containment in a node reached on
        // either chain avoids the cost, and any other case ends at the cost below.
        if (item instanceof OrientedLayouter && placement != null) {

          boolean found = false;

          if (placement.contains(node)) {
            OrientedLayouter ol = (OrientedLayouter) item;
            Edge edge = graph.getEdgeForPort((PortPlacement) ol.getTarget());
            NodeLayout nl = graph.getNodeLayout(node);
            Bounds pl = ol.getBounds();
            for (Node leaf = placement.nextNode(edge.getSource()); leaf != null; leaf = placement.nextNode(leaf)) {
              if (leaf == node) {
                if(nl.getX() <= pl.getX() && nl.getY() <= pl.getY() &&
                    nl.getX() + nl.getWidth() >= pl.getX() + pl.getWidth() &&
                    nl.getY() + nl.getHeight() >= pl.getY() + pl.getHeight())
                {
                  found = true;
                  break;
                }
              }
              if (skipLoopBreaks)
                break;
            }
            if (!found) {
              for (Node leaf = placement.nextNode(edge.getTarget()); leaf != null; leaf = placement.nextNode(leaf)) {
                if (leaf == node) {
                  if(nl.getX() <= pl.getX() && nl.getY() <= pl.getY() &&
                    nl.getX() + nl.getWidth() >= pl.getX() + pl.getWidth() &&
                    nl.getY() + nl.getHeight() >= pl.getY() + pl.getHeight())
                  {
                    return;
                  }
                }
                if (skipLoopBreaks)
                  break;
              }
            } else
              return;
          }
        }

        // Reached by every other overlapping candidate, including port candidates when no index
        // exists; the cost is 1 no matter how many nodes are overlapped.
        item.setCost(1);
      }
    }
  }


}
