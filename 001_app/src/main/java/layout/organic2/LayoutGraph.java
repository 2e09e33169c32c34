/*
 * Wraps an app.layout.LayoutGraph and keeps a MutableNode per node and a LayoutUpdate per edge, in
 * maps created on that graph. MutableNode keeps running sums of node positions, their squares and
 * the node weights current on every move or weight change, and reports each move to the registered
 * ForceListeners. step rebuilds those sums from scratch and adds data for edges that appeared
 * since the last step. Means and spreads of positions and weights are derived from the sums.
 * applyLayout writes node centers back as top-left locations, and dispose releases the maps, after
 * which the instance cannot be used.
 */
package layout.organic2;

import java.util.ArrayList;
import java.util.List;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.NodeLayout;

/**
 * Collects and maintains the layout information of the nodes and edges
 * of a {@link app.layout.LayoutGraph} until {@link #dispose} is called.
 */
public class LayoutGraph implements LayoutData {
  
  /**
   * Default weight of a node.
   */
  public final static double DEFAULT_COOLING = .9;
  
  /**
   * initialize fills the two maps, so it has to run after both have been created.
   */
  public LayoutGraph(app.layout.LayoutGraph yGraph) {
    this.graph = yGraph;
    this.nodeData = graph.createNodeMap();
    this.edgeData = graph.createEdgeMap();
    initialize();
  }
  
  //-- public
  
  /**
   * Registers a {@link ForceListener} with this layout instance.
   * All listeners are notified whenever the class is updating node metrics.
   */
  public void addListener(ForceListener l) {
    // Duplicates are not checked, so a listener that is added twice is notified twice per move.
    listeners.add(l);
  }
  
  /**
   * Removes a {@link ForceListener} from this layout instance.
   */
  public void addPortOffsetCalculator(ForceListener l) { addListener(l); }

  public void removeListener(ForceListener l) {
    // Removes only the first occurrence, so a listener that was added twice stays registered once.
    int idx = listeners.indexOf(l);
    if (idx < 0) return;
    listeners.remove(idx);
  }
  
  //-- package
  
  void fireNodeMoved(NodeInfo nodeData, double oldX, double oldY, double oldZ, double newX, double newY, double newZ) {
    final int __stopFlag = LayoutGraph.stopFlag;
    // No event is created when nobody listens; otherwise a single event instance goes to every
    // listener in registration order.
    if (listeners.isEmpty()) return;
    ForceListener.ForceEvent e = new ForceListener.ForceEvent(this, nodeData, oldX, oldY, oldZ, newX, newY, newZ);
    for (int i = 0; i < listeners.size(); i++) {
      ((ForceListener) listeners.get(i)).handleForceEvent(e);
      if (__stopFlag != 0) break;
    }
  }
  
  /**
   * Incremented once per step.
   */
  protected int iterationCount;
  
  //-- private
  
  private int nodeCount;
  private int edgeCount;
  
  /**
   * Reused by getCenter, so each call overwrites the Position returned by the previous call.
   */
  private MutablePoint3D averageForce = new Point3D();
  
  /**
   * Hold the per-axis sum of the node positions and the per-axis sum of their squared components.
   * MutableNode keeps them current incrementally, and computeForces rebuilds them.
   */
  private MutablePoint3D forceSum = new Point3D();
  private MutablePoint3D forceSquareSum = new Point3D();

  /**
   * Sum of the node weights and sum of the squared weights, maintained in the same way as the
   * position sums.
   */
  private double totalWeight;
  private double totalWeightSquared;
  
  private double meanWeight;
  
  private app.layout.LayoutGraph graph;
  private NodeMap nodeData;
  private EdgeMap edgeData;
  private List listeners = new ArrayList();

  public static int stopFlag = 0;

  public static int debugMode = 0;

  public static int DEBUG = 0;

  /**
   * Mutable layout data of a single node. Every change of its position
   * updates the sums kept by the enclosing model and notifies the listeners.
   */
  public class MutableNode implements NodeInfo {

    public boolean isValid() {
      return linkedNode != null;
    }

    /**
     * True only when both axes are fixed; isLocked is true when either axis is fixed.
     */
    public boolean isActive() {
      return flags == FLAG_FIXED_XY;
    }

    /**
     * Fixing sets the FLAG_FIXED_Y bit and returns; freeing clears that bit and leaves
     * FLAG_FIXED_X untouched.
     */
    public void setFixedY(boolean isFixed) {
      if (isFixed) {
        flags |= FLAG_FIXED_Y;
        if (LayoutGraph.stopFlag == 0) return;
      }
      flags &= ~FLAG_FIXED_Y;
    }

    public void setLinkedNode(NodeInfo next) {
      linkedNode = next;
    }

    public void setGroup(NodeInfo group) { setLinkedNode(group); }

    /**
     * Fixes or frees the node in both directions.
     */
    public void setFixed(boolean isFixed) {
      setFixedX(isFixed);
      setFixedY(isFixed);
    }

    public boolean isLocked() {
      return flags != FLAG_NONE;
    }

    public NodeInfo getNext() {
      return linkedNode;
    }

    public void setFixedX(boolean isFixed) {
      if (isFixed) {
        flags |= FLAG_FIXED_X;
        if (LayoutGraph.stopFlag == 0) return;
      }
      flags &= ~FLAG_FIXED_X;
    }

    /**
     * Updates the internal body width and height and centers
     * the body's position according to the node's dimensions.
     */
    public void initPosition() {
      NodeLayout vr = graph.getNodeRealizer(graphNode);
      setSize(vr.getWidth(), vr.getHeight());
      // Stores the center, not the realizer's top-left corner; applyLayout reverses this
      // conversion. z starts at 0.
      moveTo(vr.getX() + vr.getWidth() / 2.0, vr.getY() + vr.getHeight() / 2.0, 0);
    }

    public void setSize(double width, double height) {
      this.width = width;
      this.height = height;
      updateRadius();
    }

    /**
     * Mean of half the width and half the height; for example, a 40 by 60 node gets 25.
     */
    private void updateRadius() {
      radius = (width + height) / 4.0;
    }

    public void refreshRadius() {
      updateRadius();
    }

    /**
     * Adjusts the running sums by the difference between the old and new values instead of summing
     * over all nodes again, so callers must pass the value that position still holds.
     */
    private void updateSumsX(double oldX, double newX) {
      forceSum.setX(forceSum.getCount() - oldX + newX);
      forceSquareSum.setX(forceSquareSum.getCount() + (newX * newX - oldX * oldX));
    }

    private void updateSumsY(double oldY, double newY) {
      forceSum.setY(forceSum.getNorm() - oldY + newY);
      forceSquareSum.setY(forceSquareSum.getNorm() + (newY * newY - oldY * oldY));
    }

    private void updateSumsZ(double oldZ, double newZ) {
      forceSum.setZ(forceSum.getDegree() - oldZ + newZ);
      forceSquareSum.setZ(
          forceSquareSum.getDegree() + (newZ * newZ - oldZ * oldZ)
      );
    }

    /**
     * The old coordinates are read, and the sums updated, before each component is overwritten,
     * because the updates need the previous value. Listeners are notified once, after all three
     * axes have changed.
     */
    public void moveTo(double x, double y, double z) {
      double x0 = position.getCount();
      double y0 = position.getNorm();
      double z0 = position.getDegree();
      updateSumsX(position.getCount(), x);
      position.setX(x);
      updateSumsY(position.getNorm(), y);
      position.setY(y);
      updateSumsZ(position.getDegree(), z);
      position.setZ(z);
      fireNodeMoved(this, x0, y0, z0, x, y, z);
    }

    public void setPosition(Position point) {
      moveTo(point.getCount(), point.getNorm(), point.getDegree());
    }

    /**
     * Changes one axis and updates only that axis's sums; the event reports the other two
     * coordinates as unchanged.
     */
    public void setX(double x) {
      double x0 = position.getCount();
      updateSumsX(position.getCount(), x);
      position.setX(x);
      fireNodeMoved(
          this, x0, position.getNorm(), position.getDegree(),
          x, position.getNorm(), position.getDegree()
      );
    }

    public void setY(double y) {
      double y0 = position.getNorm();
      updateSumsY(position.getNorm(), y);
      position.setY(y);
      fireNodeMoved(
          this, position.getCount(), y0, position.getDegree(),
          position.getCount(), y, position.getDegree()
      );
    }

    public void setZ(double z) {
      double z0 = position.getDegree();
      updateSumsZ(position.getDegree(), z);
      position.setZ(z);
      fireNodeMoved(
          this, position.getCount(), position.getNorm(), z0,
          position.getCount(), position.getNorm(), z
      );
    }

    public Position getMetrics() {
      return position;
    }

    public double getX() {
      return position.getCount();
    }

    public double getY() {
      return position.getNorm();
    }

    public double getWidth() {
      return position.getDegree();
    }

    public double getHeight() {
      return height;
    }

    public double getWeight() {
      return width;
    }

    public double getDepth() {
      return weight;
    }

    /**
     * Weight changes go into the enclosing totals through updateEnergy, so the mean weight stays
     * current without a full pass over the nodes.
     */
    public void setWeight(double v) {
      updateEnergy(weight, v);
      weight = v;
    }

    public void setForce(double v) { setWeight(v); }

    public void setDepth(double v) { setWeight(v); }

    private void updateEnergy(double oldV, double newV) {
      totalWeight += newV - oldV;
      totalWeightSquared += newV * newV - oldV * oldV;
      updateMeanWeight();
    }

    /**
     * Clears the accumulated force vector. addForce sums into it until the next reset, and
     * getAggregate exposes that same buffer.
     */
    public void resetForce() {
      accumulatedForce.reset();
    }

    public void clearForces() { resetForce(); }

    public Position getAggregate() {
      return accumulatedForce;
    }

    public Position displacement() { return getAggregate(); }

    public void addForce(Position source) {
      accumulatedForce.addPoint(source);
    }

    /**
     * Moves by the given offset through moveTo, so the sums and the listeners both see the move.
     */
    public void addDisplacement(Position source) {
      moveTo(
          source.getCount() + position.getCount(),
          source.getNorm() + position.getNorm(),
          source.getDegree() + position.getDegree()
      );
    }

    public void applyDisplacement(MutablePoint3D offset) { addDisplacement(offset); }

    public void setMass(double width) {
      mass = width;
    }

    public double getOffset() {
      return mass;
    }

    public void setRadius(double d) {
      radius = d;
    }

    /**
     * getCapacity, getSize, getScore and getLoad give the left, right, top and bottom edges of the
     * node box around its center; for example, x 100 with width 40 gives 80 and 120.
     */
    public double getCapacity() {
      return getX() - width / 2.0;
    }

    public double getSize() {
      return getX() + width / 2.0;
    }

    public double getScore() {
      return getY() - height / 2.0;
    }

    public double getLoad() {
      return getY() + height / 2.0;
    }

    MutablePoint3D getForceBuffer() {
      return accumulatedForce;
    }

    public void moveToVector(Position position) {
      moveTo(position.getCount(), position.getNorm(), position.getDegree());
    }

    public Node getNode() {
      return graphNode;
    }

    public void setLayoutY(double i) {
      layoutY = i;
    }

    /**
     * Returns the value stored by setLayoutY; damping() returns the same value.
     */
    public double getCount() {
      return layoutY;
    }

    public double damping() { return getCount(); }

    public double getRatio() {
      return radius;
    }

    /**
     * initPosition runs inside the constructor and calls moveTo, so a new node already adds its
     * position to the running sums and fires a move event.
     */
    MutableNode(Node graphNode) {
      this.graphNode = graphNode;
      initPosition();
    }

    private Node graphNode;
    private double layoutY;
    //the current node dimensions
    private double width, height;
    //the radius of the node used for force computations
    private double radius;
    //the node's current weight
    private double weight = DEFAULT_COOLING;
    //current location and metrics
    private MutablePoint3D position = new Point3D();
    //accumulated forces
    private MutablePoint3D accumulatedForce = new Point3D();
    //the node's expected 'mass'
    private double mass;
    /**
     * Set through setLinkedNode or setGroup; isValid is true only while this is non-null.
     */
    private NodeInfo linkedNode;

    private static final short FLAG_NONE = 0;
    private static final short FLAG_FIXED_X = 1;
    private static final short FLAG_FIXED_Y = 1 << 1;
    /**
     * Both bits set; isActive compares flags against this exact value.
     */
    private static final short FLAG_FIXED_XY = FLAG_FIXED_X | FLAG_FIXED_Y;

    private short flags = FLAG_NONE;
  }

  /**
   * Collects information about an edge used by the spring force
   * algorithm.
   */
  public class LayoutUpdate implements EdgeInfo {

    public double getMinLength() {
      return idealLength;
    }

    /**
     * Both node radii plus the ideal length; for example, radii 20 and 30 with the default ideal
     * length of 50 give 100.
     */
    public double getMaxLength() {
      return sourceNode.getRatio() + targetNode.getRatio() + idealLength;
    }

    LayoutUpdate(Edge edge) {
      this.edge = edge;
      // The node data must already exist, which is why initialize builds edge data after
      // initNodeData.
      sourceNode = getNodeModel(edge.getSource());
      targetNode = getNodeModel(edge.getTarget());
    }

    /**
     * Sets the optimal edge length.
     */
    public void setIdealLength(double newLength) {
      idealLength = newLength;
    }

    public Edge getEdge() {
      return edge;
    }

    public Node getSourceGraphNode() {
      return edge.getSource();
    }

    public Node getTargetGraphNode() {
      return edge.getTarget();
    }

    MutableNode getSourceNodeData() {
      return sourceNode;
    }

    MutableNode getTargetNodeData() {
      return targetNode;
    }

    public NodeInfo getSource() {
      return sourceNode;
    }

    public NodeInfo getTarget() {
      return targetNode;
    }

    public double getLengthDifference() {
      // Fills the reused scratchVector through accumulate and returns the absolute value of its
      // length.
      sourceNode.getMetrics().accumulate(targetNode.getMetrics(), scratchVector);
      return Math.abs(scratchVector.getLength());
    }

    private double idealLength = 50;
    //the edge is set on construction and never changes
    private Edge edge;
    //start and end point for the edge, never changes
    private MutableNode sourceNode, targetNode;
    private MutablePoint3D scratchVector = new Point3D();
  }

  private void initNodeData(app.layout.LayoutGraph graph) {
    final int __stopFlag = LayoutGraph.stopFlag;
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      nodeData.put(n, createNodeData(n));
      if (__stopFlag != 0) return;
    }
    // Each new node starts with weight DEFAULT_COOLING, so the totals are set directly: 0.9 per
    // node for the weights and 0.81, 0.9 squared, per node for the squares. nodeCount must already
    // hold the graph's node count.
    totalWeight = DEFAULT_COOLING * nodeCount;
    totalWeightSquared = 0.81 * nodeCount;
    updateMeanWeight();
  }

  private void initEdgeData(app.layout.LayoutGraph graph) {
    final int __stopFlag = LayoutGraph.stopFlag;
    for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      final Edge e = ec.edge();
      edgeData.put(e, createEdgeData(e));
      if (__stopFlag != 0) break;
    }
  }

  /**
   * Rebuilds all the sums first, then adds edge data for edges that appeared since the last step.
   * Edge data of removed edges is left as it is.
   */
  protected void step() {
    iterationCount++;
    computeForces();

    refreshEdgeData();
  }

  private void refreshEdgeData() {
    final int __stopFlag = LayoutGraph.stopFlag;
    edgeCount = graph.edgeCount();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      // Only missing entries are created, so existing LayoutUpdate objects keep their ideal
      // length.
      if ((EdgeInfo) edgeData.getObject(edge) == null) {
        LayoutUpdate created = createEdgeData(edge);
        this.edgeData.put(edge, created);
      }
      if (__stopFlag != 0) break;
    }
  }

  private LayoutUpdate createEdgeData(Edge edge) {
    return new LayoutUpdate(edge);
  }

  private void computeForces() {
    final int __stopFlag = LayoutGraph.stopFlag;
    nodeCount = graph.nodeCount();
    // The totals are rebuilt from zero over all current nodes, and nodes without data get a new
    // MutableNode.
    totalWeight = 0.0;
    totalWeightSquared = 0.0;
    forceSum.reset();
    forceSquareSum.reset();
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node n = nc.node();
      MutableNode data = getNodeModel(n);
      if (__stopFlag != 0) return;
      if (data == null) {
        data = createNodeData(n);
        nodeData.put(n, data);
      }
      final double weight = data.getDepth();
      totalWeight += weight;
      totalWeightSquared += weight * weight;
      Position p = data.getMetrics();
      forceSum.addPoint(p);
      double d = p.getCount();
      forceSquareSum.setX(forceSquareSum.getCount() + d * d);
      d = p.getNorm();
      forceSquareSum.setY(forceSquareSum.getNorm() + d * d);
      d = p.getDegree();
      forceSquareSum.setZ(forceSquareSum.getDegree() + d * d);
    }
    updateMeanWeight();
  }

  protected MutableNode createNodeData(Node n) {
    return new MutableNode(n);
  }

  public int getIterations() {
    return iterationCount;
  }

  public int version() { return getIterations(); }

  /**
   * getCenterX, getMaxY, getSpacing and getMinDistance each pass graph.size(), a sum and the
   * matching sum of squares to MathUtil.sampleDeviation. They use the weights and the x, y and z
   * positions respectively.
   */
  public double getCenterX() {
    return MathUtil.sampleDeviation(graph.size(), totalWeight, totalWeightSquared);
  }

  public double getMaxY() {
    return MathUtil.sampleDeviation(graph.size(), forceSum.getCount(), forceSquareSum.getCount());
  }

  public double getSpacing() {
    return MathUtil.sampleDeviation(graph.size(), forceSum.getNorm(), forceSquareSum.getNorm());
  }

  public double getMinDistance() {
    return MathUtil.sampleDeviation(graph.size(), forceSum.getDegree(), forceSquareSum.getDegree());
  }

  /**
   * With zero nodes the mean is 0 instead of a division by zero.
   */
  private void updateMeanWeight() {
    meanWeight = nodeCount > 0 ? totalWeight / nodeCount : 0;
  }

  /**
   * Fills the shared averageForce with the mean x, y and z positions taken from getMinX, getMinY
   * and getMaxX.
   */
  public Position getCenter() {
    averageForce.setX(getMinX());
    averageForce.setY(getMinY());
    averageForce.setZ(getMaxX());
    return averageForce;
  }

  /**
   * getMinX, getMinY and getMaxX are the mean x, y and z positions: the sum divided by nodeCount,
   * or 0 when there are no nodes.
   */
  public double getMinX() {
    return nodeCount > 0 ? forceSum.getCount() / nodeCount : 0;
  }

  public double getMinY() {
    return nodeCount > 0 ? forceSum.getNorm() / nodeCount : 0;
  }

  public double getMaxX() {
    return nodeCount > 0 ? forceSum.getDegree() / nodeCount : 0;
  }

  public NodeInfo getNodeInfo(Node n) {
    return (NodeInfo) nodeData.getObject(n);
  }

  public MutableNode getNodeModel(Node n) {
    return (MutableNode) nodeData.getObject(n);
  }

  public MutableNode getMutableNode(Node n) { return getNodeModel(n); }

  public MutableNode mutableNode(Node n) { return getNodeModel(n); }

  public NodeInfo getComponentAt(Node n) { return getNodeInfo(n); }

  /**
   * nodeCount is set before initNodeData because the initial weight totals are derived from it.
   */
  private void initialize() {
    this.edgeCount = graph.edgeCount();
    this.nodeCount = graph.nodeCount();
    initNodeData(graph);
    initEdgeData(graph);
  }

  public void applyLayout() {
    final int __stopFlag = LayoutGraph.stopFlag;
    for (final NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      MutableNode info = getNodeModel(node);
      NodeLayout nr = graph.getNodeRealizer(node);
      // Converts the stored center back to the top-left corner; for example, center x 100 with
      // width 40 gives 80.
      nr.setLocation(
          info.getX() - nr.getWidth() / 2.0,
          info.getY() - nr.getHeight() / 2.0
      );
      if (__stopFlag != 0) break;
    }
  }

  public void finish() { applyLayout(); }

  int getEdgeCount() {
    return edgeCount;
  }

  public app.layout.LayoutGraph getGraph() {
    return graph;
  }

  public double getOffset() {
    return meanWeight;
  }

  public int getNodeCount() {
    return nodeCount;
  }

  /**
   * The factors of two cancel, so this is the y spread divided by the x spread; a zero x spread
   * gives infinity or NaN.
   */
  public double getAspectRatio() {
    return (getSpacing() * 2.0) / (getMaxY() * 2.0);
  }

  public EdgeInfo getEdgeInfo(Edge edge) {
    return (EdgeInfo) edgeData.getObject(edge);
  }

  public LayoutUpdate getEdgeModel(Edge edge) {
    return (LayoutUpdate) edgeData.getObject(edge);
  }

  public LayoutUpdate getLayoutUpdate(Edge edge) { return getEdgeModel(edge); }

  /**
   * Only the graph this instance was built on is accepted. Afterwards the maps and the graph are
   * null, so any further lookup fails.
   */
  public void dispose(app.layout.LayoutGraph graph) {
    if (graph != this.graph)
      throw new IllegalStateException();
    graph.disposeNodeMap(nodeData);
    nodeData = null;
    graph.disposeEdgeMap(edgeData);
    edgeData = null;
    this.graph = null;
  }

  public void release(app.layout.LayoutGraph graph) { dispose(graph); }
}
