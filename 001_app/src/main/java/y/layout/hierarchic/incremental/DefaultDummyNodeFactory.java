package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;
import app.layout.ports.HierarchicKeys;
import app.util.GraphFactory;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Keeps the layout data of the nodes and edges of a layered graph and creates its dummy nodes and
 * edges. On construction every node gets the data of a node of type 0 with the lane that the
 * graph gives it under {@link HierarchicKeys#SEQUENCE_KEY}, and every edge gets the port
 * constraints and group ids of the graph's {@link PortConstraintKeys} providers.
 */
public class DefaultDummyNodeFactory implements DummyNodeFactory {

  private final LayoutGraph graph;
  private final NodeMap nodeData;
  private final EdgeMap edgeData;
  private final LayoutContext context;
  private LayerList layers;
  private final PortConstraintData edgeSettings;

  public DefaultDummyNodeFactory(LayoutGraph graph) {
    this(graph, null, null);
  }

  /**
   * Creates the data with the given layout settings for every node and every edge of the graph;
   * the stages use their defaults where a setting is <code>null</code>.
   */
  public DefaultDummyNodeFactory(LayoutGraph graph, PenaltyWeights nodeSettings, PortConstraintData edgeSettings) {
    this.graph = graph;
    this.edgeSettings = edgeSettings;
    nodeData = GraphFactory.createNodeMap();
    edgeData = GraphFactory.createEdgeMap();
    context = new LayeringStep.ElementMapping(nodeData, edgeData);
    DataProvider lanes = graph.getDataProvider(HierarchicKeys.SEQUENCE_KEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      SortKey lane = lanes != null ? (SortKey) lanes.get(nc.node()) : null;
      nodeData.set(nc.node(), new LayeringStep.NodeCache(nodeSettings, lane, null));
    }
    DataProvider spc = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    DataProvider tpc = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    DataProvider sg = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
    DataProvider tg = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeData data = new EdgeData(EdgeInfo.KIND_NONE, null);
      data.sourceConstraint = spc != null ? (PortConstraint) spc.get(e) : null;
      data.targetConstraint = tpc != null ? (PortConstraint) tpc.get(e) : null;
      data.sourceGroup = sg != null ? sg.get(e) : null;
      data.targetGroup = tg != null ? tg.get(e) : null;
      edgeData.set(e, data);
    }
  }

  /**
   * Returns the layout data of the nodes and edges, the dummies included.
   */
  public LayoutContext getContext() {
    return context;
  }

  /**
   * Returns a new, empty list of layers whose nodes keep their layer and position in the data of
   * this factory.
   */
  public LayerList createLayers() {
    layers = new LayeringStep.Layers(context);
    return layers;
  }

  private EdgeData data(Edge edge) {
    return (EdgeData) edgeData.get(edge);
  }

  /**
   * Creates a bend node of the given edge in the layer. The edge leaves the graph; its segments
   * are created with {@link #connectNodes(Node, Node, Edge, boolean, boolean)}.
   */
  public Node create(LayoutGraphContext layer, Edge edge) {
    return create(layer, edge, null);
  }

  /**
   * Creates a bend node of the given edge in the layer and the given lane.
   */
  public Node create(LayoutGraphContext layer, Edge edge, SortKey lane) {
    Node dummy = graph.createNode();
    graph.setSize(dummy, 1, 1);
    nodeData.set(dummy, new DummyData(ConstraintInfo.TYPE_BEND, edge, null, lane));
    layer.addNode(dummy);
    if (graph.contains(edge)) {
      graph.hide(edge);
    }
    return dummy;
  }

  /**
   * Creates a segment of the given edge from source to target. An end that is an end of the
   * edge keeps the edge's port constraint and group there.
   */
  public Edge connectNodes(Node source, Node target, Edge edge, boolean sourceEnd, boolean targetEnd) {
    EdgeData orig = data(edge);
    Edge segment = graph.createEdge(source, target);
    EdgeData data = new EdgeData(orig.kind, edge);
    if (sourceEnd) {
      data.sourceConstraint = orig.sourceConstraint;
      data.sourceGroup = orig.sourceGroup;
    }
    if (targetEnd) {
      data.targetConstraint = orig.targetConstraint;
      data.targetGroup = orig.targetGroup;
    }
    data.upper = orig.upper;
    edgeData.set(segment, data);
    return segment;
  }

  /**
   * Creates a segment of the given edge from source to target that runs against the edge: the
   * source is at the edge's target end and the target at its source end.
   */
  public Edge connectNodesAlt(Node source, Node target, Edge edge, boolean sourceEnd, boolean targetEnd) {
    EdgeData orig = data(edge);
    Edge segment = graph.createEdge(source, target);
    EdgeData data = new EdgeData(orig.kind, edge);
    if (sourceEnd) {
      data.sourceConstraint = orig.targetConstraint;
      data.sourceGroup = orig.targetGroup;
    }
    if (targetEnd) {
      data.targetConstraint = orig.sourceConstraint;
      data.targetGroup = orig.sourceGroup;
    }
    data.upper = orig.upper;
    edgeData.set(segment, data);
    return segment;
  }

  /**
   * Creates the node in the layer where the edges of the group with the given key join: in a
   * layer of type 2 the edges leave their sources together, in a layer of type 3 they reach their
   * targets together.
   */
  public Node createSequence(LayoutGraphContext layer, Object key) {
    Node joint = graph.createNode();
    graph.setSize(joint, 1, 1);
    DummyData data = new DummyData(layer.getType() == 2 ? ConstraintInfo.TYPE_SOURCE_GROUP
        : ConstraintInfo.TYPE_TARGET_GROUP, null, null, null);
    data.group = key;
    nodeData.set(joint, data);
    layer.addNode(joint);
    return joint;
  }

  /**
   * Creates the segment of the given edge between two joints of its group.
   */
  public Edge connectWithKey(Node source, Node target, Edge edge) {
    return connectNodes(source, target, edge, false, false);
  }

  /**
   * Sets the port constraint of the edge at its source or target end.
   */
  public EdgeInfo setPortConstraint(Edge edge, boolean source, PortConstraint constraint) {
    EdgeData data = data(edge);
    if (source) {
      data.sourceConstraint = constraint;
    } else {
      data.targetConstraint = constraint;
    }
    return data;
  }

  /**
   * Drops the port constraints at both ends of the edge.
   */
  public void clearPorts(Edge edge) {
    EdgeData data = data(edge);
    data.sourceConstraint = null;
    data.targetConstraint = null;
  }

  /**
   * Puts an edge between two nodes of the layers of {@link #createLayers()} into them: an edge
   * within one layer becomes a same layer edge, an edge across more than one layer is replaced by
   * a chain of bend nodes. An edge that points upwards runs from its target down to its source.
   * Returns the segments from the upper end to the lower end, or <code>null</code> when the edge
   * needs none.
   */
  public EdgeList insertEdge(Edge edge) {
    int sourceLayer = context.getNodeData(edge.source()).getLayerIndex();
    int targetLayer = context.getNodeData(edge.target()).getLayerIndex();
    if (sourceLayer == targetLayer) {
      assignDummies(edge);
      return null;
    }
    if (Math.abs(targetLayer - sourceLayer) == 1) {
      return null;
    }
    boolean down = sourceLayer < targetLayer;
    Node upper = down ? edge.source() : edge.target();
    Node lower = down ? edge.target() : edge.source();
    EdgeList segments = new EdgeList();
    Node previous = upper;
    for (int i = Math.min(sourceLayer, targetLayer) + 1; i < Math.max(sourceLayer, targetLayer); i++) {
      Node bend = create(layers.getLayer(i), edge);
      segments.add(down ? connectNodes(previous, bend, edge, previous == upper, false)
          : connectNodesAlt(previous, bend, edge, previous == upper, false));
      previous = bend;
    }
    segments.add(down ? connectNodes(previous, lower, edge, false, true)
        : connectNodesAlt(previous, lower, edge, false, true));
    return segments;
  }

  /**
   * Turns an edge between two nodes of one layer into a same layer edge: it leaves the graph and
   * joins the same layer edges of both its ends.
   */
  public void assignDummies(Edge edge) {
    ((LayeringStep.MutableNodeData) context.getNodeData(edge.source())).addEdge(edge);
    ((LayeringStep.MutableNodeData) context.getNodeData(edge.target())).addEdge(edge);
    if (graph.contains(edge)) {
      graph.hide(edge);
    }
  }

  // The stages of this library do not use the following operations.

  public LayoutGraphContext createGroup(boolean leaf, int layerIndex) {
    throw new UnsupportedOperationException();
  }

  public LayoutGraphContext createLeaf(boolean leaf, int layerIndex) {
    throw new UnsupportedOperationException();
  }

  public void setEnabled(LayoutGraphContext layer, boolean enable) {
    throw new UnsupportedOperationException();
  }

  public void addNodeFirst(Node node) {
    throw new UnsupportedOperationException();
  }

  public void removeEdge(Node node) {
    throw new UnsupportedOperationException();
  }

  public Node createEdgeTo(Edge edge, boolean root) {
    throw new UnsupportedOperationException();
  }

  public Edge getPredecessor(Node node) {
    throw new UnsupportedOperationException();
  }

  public Node createRelatedNode(LayoutGraphContext layer, Node source, Edge edge) {
    throw new UnsupportedOperationException();
  }

  public void markVisited(Node node) {
    throw new UnsupportedOperationException();
  }


  public Node assignBounds(LayoutGraphContext layer, Rectangle2D.Double bounds, Edge[] edges) {
    throw new UnsupportedOperationException();
  }

  public void expandNode(Node node) {
    throw new UnsupportedOperationException();
  }


  public Edge resolveCandidate(LayoutGraphContext layer, Edge edge, Node node) {
    throw new UnsupportedOperationException();
  }

  public Edge ensureEdge(Edge edge) {
    throw new UnsupportedOperationException();
  }

  public Node findNodeForKey(LayoutGraphContext layer, Edge edge) {
    throw new UnsupportedOperationException();
  }

  public Edge getEdgeOfNode(Node node) {
    throw new UnsupportedOperationException();
  }

  public ConstraintInfo createSequence(Node node) {
    throw new UnsupportedOperationException();
  }

  public ConstraintInfo createSequenceLink(Node source, Node target, Edge edge) {
    throw new UnsupportedOperationException();
  }

  public ConstraintInfo createSequenceFrom(Node node, Edge edge) {
    throw new UnsupportedOperationException();
  }

  public ConstraintInfo createSequenceWith(Node node, Edge edge, SortKey lane) {
    throw new UnsupportedOperationException();
  }

  public ConstraintInfo createSequenceKeyed(Node node, Object key, boolean leaf) {
    throw new UnsupportedOperationException();
  }

  public Node getSlot(Node node, LayoutGraphContext layer, byte type) {
    throw new UnsupportedOperationException();
  }

  public Node getRoot() {
    throw new UnsupportedOperationException();
  }

  public EdgeInfo getStart(Edge edge) {
    throw new UnsupportedOperationException();
  }

  public EdgeInfo getEnd(Edge edge) {
    throw new UnsupportedOperationException();
  }

  public EdgeInfo getNodeInfo(Edge edge) {
    throw new UnsupportedOperationException();
  }

  public EdgeInfo mapInfo(Edge edge, Object sourceGroup, Object targetGroup) {
    throw new UnsupportedOperationException();
  }

  public Edge connectNodes(Node source, Node target) {
    throw new UnsupportedOperationException();
  }

  public Node createGroupNode(Node node, Object cluster, LayoutGraphContext layer, Edge edge) {
    throw new UnsupportedOperationException();
  }

  /**
   * The data of a dummy node: its type, the edge it stands for, the node it belongs to, its lane
   * and, for a joint of grouped edges, the group id.
   */
  static class DummyData extends LayeringStep.NodeCache {
    private final byte type;
    private Edge edge;
    private Node associated;
    Object group;

    DummyData(byte type, Edge edge, Node associated, SortKey lane) {
      super(null, lane, null);
      this.type = type;
      this.edge = edge;
      this.associated = associated;
    }

    public byte getType() {
      return type;
    }

    public Edge getEdge() {
      return edge;
    }

    public void setEdge(Edge edge) {
      this.edge = edge;
    }

    public Node getAssociatedNode() {
      return associated;
    }

    public void setAssociatedNode(Node node) {
      associated = node;
    }

    /**
     * Returns the group key of a joint of grouped edges.
     */
    public Object getUserData() {
      return group;
    }
  }

  /**
   * The data of an edge: its kind, the edge it is a segment of, its port constraints and groups
   * at both ends, and whether it is a same layer edge routed above its layer.
   */
  class EdgeData implements EdgeInfo {
    final byte kind;
    final Edge edge;
    PortConstraint sourceConstraint;
    PortConstraint targetConstraint;
    Object sourceGroup;
    Object targetGroup;
    boolean upper;

    EdgeData(byte kind, Edge edge) {
      this.kind = kind;
      this.edge = edge;
    }

    public byte getKind() {
      return kind;
    }

    public Edge getEdge() {
      return edge;
    }

    public PortConstraint getSourceConstraint() {
      return sourceConstraint;
    }

    public PortConstraint getTargetConstraint() {
      return targetConstraint;
    }

    public Object getPayload() {
      return sourceGroup;
    }

    public Object getLabel() {
      return targetGroup;
    }

    public boolean isChain() {
      return upper;
    }

    public void setChain(boolean upper) {
      this.upper = upper;
    }

    /**
     * Returns the layout settings that the factory holds for every edge.
     */
    public PortConstraintData getPortConstraint() {
      return edgeSettings;
    }

    /**
     * Whether a same layer edge runs against the order of its layer; no stage of this library
     * turns an edge that way.
     */
    public boolean isFlipped() {
      return false;
    }

    // Not used by the stages of this library.

    public Node getNode() {
      throw new UnsupportedOperationException();
    }

    public Collection getIncomingEdges() {
      throw new UnsupportedOperationException();
    }

    public Collection getOutgoingEdges() {
      throw new UnsupportedOperationException();
    }

    public Object getTag() {
      throw new UnsupportedOperationException();
    }


    public boolean isFixed() {
      throw new UnsupportedOperationException();
    }
  }
}
