package graph.layout.augment;

import app.geometry.Point;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.tree.EdgeProvider;

/**
 * Places the nodes of a graph on one circle around the origin, in the order
 * that its node sequencer gives.
 */
class BaseCircularLayouter implements LayouterKeys {

  /**
   * Switches that the circular classes read; all stay false.
   */
  static boolean haltFlag, halt, interrupted;

  /** The graph of the current run. */
  LayoutGraph graph;

  /** The smallest gap between two nodes on the circle. */
  double minNodeDistance = 30;

  /** The largest width or height of a node of the current graph. */
  double maxNodeSize;

  /** The radius of a circle that holds every node of the current graph. */
  double baseRadius;

  /** The smallest perimeter of the circle. */
  double circumference;

  boolean compactMode;

  boolean useExistingLayout;

  private double startAngle;

  private EdgeProvider nodeSequencer = new GraphRouter();

  /**
   * Gives access to the center that a node sequencer orders the nodes around.
   */
  interface CenterProvider {
    Point getCenter();

    void setCenter(Point center);
  }

  /**
   * Sets the angle, in radians, at which the first node is placed.
   */
  void setStartAngle(double angle) {
    this.startAngle = angle;
  }

  /**
   * Returns the provider of the order of the nodes on the circle.
   */
  EdgeProvider getNodeSequencer() {
    return nodeSequencer;
  }

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  public void doLayout(LayoutGraph graph) {
    this.graph = graph;
    maxNodeSize = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      maxNodeSize = Math.max(maxNodeSize, Math.max(graph.getWidth(n), graph.getHeight(n)));
    }
    baseRadius = graph.nodeCount() * (maxNodeSize + minNodeDistance) / (2 * Math.PI);
    try {
      doLayout(getNodeSequencer().nodeEdges(graph), 0);
    } finally {
      this.graph = null;
    }
  }

  /**
   * Places the given nodes evenly on a circle around the origin, the first at
   * the start angle, and returns its radius: the smallest one at which the
   * nodes keep the minimum distance, but not below minRadius.
   */
  double doLayout(NodeCursor nodes, double minRadius) {
    NodeList list = new NodeList(nodes);
    double radius = Math.max(minRadius, neededRadius(list));
    place(list, radius);
    return radius;
  }

  /**
   * Places the given nodes evenly on a circle around the origin, the first at
   * the start angle. The circle is no smaller than minRadius, than the radius
   * at which the nodes keep the minimum distance, and than the distance of the
   * farthest of these nodes from the origin.
   */
  void layoutNodes(NodeCursor nodes, double minRadius) {
    NodeList list = new NodeList(nodes);
    double radius = Math.max(minRadius, neededRadius(list));
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
      radius = Math.max(radius, Math.hypot(graph.getCenterX(nc.node()), graph.getCenterY(nc.node())));
    }
    place(list, radius);
  }

  /**
   * The radius at which neighbors on the circle, whose centers lie a chord
   * apart, are at least the largest node diagonal plus the minimum distance
   * apart.
   */
  private double neededRadius(NodeList nodes) {
    if (nodes.size() < 2) {
      return 0;
    }
    double size = 0;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      size = Math.max(size, Math.hypot(graph.getWidth(nc.node()), graph.getHeight(nc.node())));
    }
    return (size + minNodeDistance) / (2 * Math.sin(Math.PI / nodes.size()));
  }

  private void place(NodeList nodes, double radius) {
    double step = 2 * Math.PI / Math.max(1, nodes.size());
    int i = 0;
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next(), i++) {
      double angle = startAngle + i * step;
      graph.setCenterXY(nc.node(), radius * Math.cos(angle), radius * Math.sin(angle));
    }
  }
}
