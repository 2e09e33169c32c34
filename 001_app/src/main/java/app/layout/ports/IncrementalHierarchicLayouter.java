package app.layout.ports;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.layout.hierarchic.incremental.IncrementalHelper;
import app.util.DataFactory;
import y.layout.hierarchic.incremental.ConstraintIncrementalLayerer;
import y.layout.hierarchic.incremental.SimplexNodePlacer;
import y.layout.hierarchic.incremental.BundleSettings;
import y.layout.hierarchic.incremental.CostCalculator;
import y.layout.hierarchic.incremental.CrossingMinimizer;
import y.layout.hierarchic.incremental.DefaultDummyNodeFactory;
import y.layout.hierarchic.incremental.EdgeBundler;
import y.layout.hierarchic.incremental.EdgeChainRegistry;
import y.layout.hierarchic.incremental.EdgeRouter;
import y.layout.hierarchic.incremental.EndpointPairs;
import y.layout.hierarchic.incremental.IncrementalLayouterStage;
import y.layout.hierarchic.incremental.LaneEdgeRouter;
import y.layout.hierarchic.incremental.LayerConstraintFactory;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.LayoutContext;
import y.layout.hierarchic.incremental.LayoutFlags;
import y.layout.hierarchic.incremental.OrderingConstraints;
import y.layout.hierarchic.incremental.OrthogonalEdgeRouter;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.PartitionRow;
import y.layout.hierarchic.incremental.PenaltyWeights;
import y.layout.hierarchic.incremental.PortConstraintData;
import y.layout.hierarchic.incremental.PortOrderAssigner;
import y.layout.hierarchic.incremental.SameLayerEdgeSupport;
import y.layout.hierarchic.incremental.SequenceConstraintSupport;
import y.layout.hierarchic.incremental.SequenceLayers;

/**
 * A layered layouter that joins the stages of the incremental layered layout. The nodes are put
 * into layers so that the edges point down; an edge against the layering is turned for the layout
 * and turned back afterwards. A long edge runs through a bend node in every layer it crosses, the
 * nodes of each layer are ordered against crossings, the node placer gives every node its
 * coordinates, and the edges are routed from port to port, orthogonally when the edge settings
 * say so. Self loops run around their node, edges of one source or target group share their end
 * segments, and nodes in swimlanes (see {@link #SWIMLANE_DESCRIPTOR_DPKEY}) keep the order of
 * their lanes.
 */
public class IncrementalHierarchicLayouter implements LayouterKeys
{
  /**
   * Data provider key for the swimlane of each node, a
   * {@link y.layout.hierarchic.incremental.SortKey}; the layouter writes each lane's position and
   * width back into its key.
   */
  public static final Object SWIMLANE_DESCRIPTOR_DPKEY = HierarchicKeys.SEQUENCE_KEY;

  /**
   * Least free space between two layers.
   */
  private static final double LAYER_DISTANCE = 20.0;

  private final PenaltyWeights nodeSettings = new PenaltyWeights();
  private final PortConstraintData edgeSettings = new PortConstraintData();
  private final BundleSettings bundleSettings = new BundleSettings();

  /**
   * Returns the layout settings of the nodes; {@link PenaltyWeights#setFirst(double)} aligns the
   * nodes within their layer, 0 at the top, 1 at the bottom.
   */
  public PenaltyWeights getNodeSettings()
  {
    return nodeSettings;
  }

  /**
   * Returns the layout settings of the edges.
   */
  public PortConstraintData getEdgeSettings()
  {
    return edgeSettings;
  }

  /**
   * Creates the sequence constraints of the graph: an object placed before another one stands to
   * its left in their layer. Dispose them once the layout is done.
   */
  public OrderingConstraints createSequenceConstraints(LayoutGraph graph)
  {
    return new OrderingConstraints(graph);
  }

  /**
   * Creates the layer constraints of the graph, see {@link LayerConstraintFactory}. Reset them once
   * the layout is done.
   */
  public LayerConstraintFactory createLayerConstraintFactory(LayoutGraph graph)
  {
    return new EdgeChainRegistry(graph);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    if (graph.isEmpty()) {
      return;
    }
    DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(graph, nodeSettings, edgeSettings);
    LayoutContext context = factory.getContext();
    EdgeRouter selfLoops = new EdgeRouter();
    selfLoops.addNodes(graph);

    // each edge keeps its source in mind and loses the bends of an earlier layout
    Edge[] edges = graph.getEdgeArray();
    Node[] sources = new Node[edges.length];
    for (int i = 0; i < edges.length; i++) {
      sources[i] = edges[i].source();
      graph.clearBends(edges[i]);
    }
    LayerList layers = factory.createLayers();
    new ConstraintIncrementalLayerer(new IncrementalLayouterStage(new BaseLayerer())).applyWithRouting(graph, layers, context);
    EdgeList reversed = new EdgeList();
    for (int i = 0; i < edges.length; i++) {
      Edge e = edges[i];
      if (layer(context, e.source()) > layer(context, e.target())) {
        graph.reverseEdge(e);
      }
      if (e.source() != sources[i]) {
        reversed.add(e);
      }
    }

    SameLayerEdgeSupport sameLayer = new SameLayerEdgeSupport(context, factory);
    sameLayer.collectSameLayerEdges(graph);
    PortOrderAssigner lanes = new PortOrderAssigner();
    lanes.buildPortIndex(graph, layers, context);
    EdgeBundler bundler = new EdgeBundler();
    bundler.setRouter(lanes);
    graph.addDataProvider(LayoutFlags.CONFIG_KEY, DataFactory.constant(bundleSettings));
    bundler.bundleEdges(graph, layers, context, factory);
    graph.removeDataProvider(LayoutFlags.CONFIG_KEY);
    // the joint layers are in; every edge that still crosses a layer gets a bend node there
    Edge[] segments = graph.getEdgeArray();
    LaneEdgeRouter chains = new LaneEdgeRouter();
    chains.insertDummyNodes(graph, layers, context, factory);
    // the constraints that createSequenceConstraints handed out order the nodes of each layer
    boolean sequenced = graph.getDataProvider(OrderingConstraints.PARENT_KEY) != null;
    if (sequenced) {
      graph.addDataProvider(IncrementalHelper.SEQUENCE_CONSTRAINT_KEY, DataFactory.constant(new SequenceConstraintSupport(false)));
      graph.addDataProvider(SequenceLayers.SEQUENCE_KEY, DataFactory.constant(new SequenceLayers()));
    }
    new CrossingMinimizer().layout(graph, layers, context, factory);
    if (sequenced) {
      graph.removeDataProvider(IncrementalHelper.SEQUENCE_CONSTRAINT_KEY);
      graph.removeDataProvider(SequenceLayers.SEQUENCE_KEY);
    }
    lanes.assignPortOrder(graph, layers, context);
    sameLayer.assignPortSides(graph, layers, context, factory);

    SimplexNodePlacer placer = new SimplexNodePlacer();
    CostCalculator distances = new CostCalculator();
    distances.init(graph, layers, context);
    placer.assignSequenceCoordinates(graph, context, layers, distances);
    distances.dispose(graph, layers, context);
    placer.assignLayerCoordinates(graph, context, layers);
    double[][] bounds = spreadLayers(graph, layers);
    placeRows(graph, layers, bounds);

    selfLoops.assignPorts(graph, context);
    OrthogonalEdgeRouter ports = new OrthogonalEdgeRouter();
    ports.setPreprocessor(sameLayer);
    ports.setEdgeRouter(selfLoops);
    ports.routeEdges(graph, layers, context, factory);
    if (edgeSettings.isOrthogonal()) {
      addJogs(graph, context, bounds);
    }
    selfLoops.routeEdges(graph, layers, context);
    selfLoops.hideNodes(graph);
    selfLoops.translateBendPoints(graph, layers, context);
    EdgeList split = new EdgeList();
    for (int i = 0; i < segments.length; i++) {
      if (!graph.contains(segments[i])) {
        split.add(segments[i]);
      }
    }
    chains.simplifyEdgePaths(graph, context);
    // the first and the last point of a joined chain are the ends of its edge
    for (EdgeCursor ec = split.edges(); ec.ok(); ec.next()) {
      graph.setEdgePathPointList(ec.edge(), graph.getEdgePathPointList(ec.edge()));
    }
    bundler.drawBundles(graph, layers, context);
    bundler.clearState(graph);

    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      LayoutUtils.reversePath(graph.getEdgePath(ec.edge()));
    }
  }

  private static int layer(LayoutContext context, Node node)
  {
    return context.getNodeData(node).getLayerIndex();
  }

  /**
   * Moves the layers, which the node placer stacks without gaps, apart so that the edges between
   * them get the least lengths of their first and last segments. Returns the top and the bottom of
   * each layer.
   */
  private double[][] spreadLayers(LayoutGraph graph, LayerList layers)
  {
    double gap = Math.max(LAYER_DISTANCE, edgeSettings.getSourceLength() + edgeSettings.getTargetLength());
    double[][] bounds = new double[layers.size()][2];
    for (int i = 0; i < layers.size(); i++) {
      bounds[i][0] = Double.MAX_VALUE;
      bounds[i][1] = -Double.MAX_VALUE;
      for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
        Node v = nc.node();
        graph.setLocation(v, graph.getX(v), graph.getY(v) + i * gap);
        bounds[i][0] = Math.min(bounds[i][0], graph.getY(v));
        bounds[i][1] = Math.max(bounds[i][1], graph.getY(v) + graph.getHeight(v));
      }
    }
    return bounds;
  }

  /**
   * Gives the rows of the partition grid, where the graph has one, their position and height. A
   * row holds the layers of its nodes: it starts where the row above ends, its first layer lies at
   * least its top inset below its start, and it ends its bottom inset below its last layer, or
   * lower for its minimum height. The layers move down where a row needs the room.
   */
  private void placeRows(LayoutGraph graph, LayerList layers, double[][] bounds)
  {
    PartitionGrid grid = PartitionGrid.getPartitionGrid(graph);
    DataProvider cells = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
    if (grid == null || cells == null || layers.size() == 0) {
      return;
    }
    // the row of a layer is the last row of its nodes; a layer of bend nodes stays in the row above
    int[] rows = new int[layers.size()];
    for (int i = 0; i < layers.size(); i++) {
      rows[i] = i > 0 ? rows[i - 1] : 0;
      for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
        EndpointPairs cell = (EndpointPairs) cells.get(nc.node());
        if (cell != null) {
          rows[i] = Math.max(rows[i], cell.getRow().getIndex());
        }
      }
    }
    double start = bounds[0][0] - grid.getRow(0).getTopInset();
    double shift = 0.0;
    for (int r = 0, i = 0; r < grid.getRows().size(); r++) {
      PartitionRow row = grid.getRow(r);
      double end = start;
      if (i < rows.length && rows[i] == r) {
        shift = Math.max(shift, start + row.getTopInset() - bounds[i][0]);
      }
      for (; i < rows.length && rows[i] == r; i++) {
        for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
          graph.setLocation(nc.node(), graph.getX(nc.node()), graph.getY(nc.node()) + shift);
        }
        bounds[i][0] += shift;
        bounds[i][1] += shift;
        end = bounds[i][1] + row.getBottomInset();
      }
      row.setComputedPosition(start);
      row.setComputedHeight(Math.max(end - start, row.getMinimumHeight()));
      start += row.getComputedHeight();
    }
  }

  /**
   * Gives every segment between two neighbouring layers whose ends are not above each other two
   * bends, so that it runs down, across and down again. The horizontal part keeps the least first
   * segment length below the upper layer and shares the rest of the gap.
   */
  private void addJogs(LayoutGraph graph, LayoutContext context, double[][] bounds)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int upper = Math.min(layer(context, e.source()), layer(context, e.target()));
      EdgePath path = graph.getEdgePath(e);
      if (Math.abs(layer(context, e.source()) - layer(context, e.target())) != 1 || path.size() > 0) {
        continue;
      }
      Point s = graph.getSourcePoint(e);
      Point t = graph.getTargetPoint(e);
      if (Math.abs(s.x - t.x) < 1e-6) {
        continue;
      }
      double first = edgeSettings.getSourceLength();
      double free = bounds[upper + 1][0] - bounds[upper][1] - first - edgeSettings.getTargetLength();
      double y = bounds[upper][1] + first + Math.max(0.0, free) / 2.0;
      path.addPoint(s.x, y);
      path.addPoint(t.x, y);
    }
  }
}
