package graph.layout.augment;

import java.util.Collections;
import java.util.Comparator;

import app.geometry.Point;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;

/**
 * Moves the outer nodes of a layout onto one ring: the fixed nodes and the
 * nodes that lie at least as far from the center as the nodes do on average.
 */
class CircularPlacer {

  private NodeMap fixedNodes;
  private boolean keepOrder;
  private boolean recenter;
  private Point center = new Point(0, 0);
  private double minRadius;
  private double maxRadius = Double.MAX_VALUE;
  private NodeList placedNodes = new NodeList();
  private double radius;

  /**
   * Sets the map that marks the nodes that always go on the ring.
   */
  void setFixedNodes(NodeMap fixedNodes) {
    this.fixedNodes = fixedNodes;
  }

  /**
   * When set, the ring nodes keep their angles around the center; otherwise
   * they are spread evenly in the order of their angles.
   */
  void setKeepOrder(boolean keepOrder) {
    this.keepOrder = keepOrder;
  }

  /**
   * When set, the ring lies around the given center; otherwise around the
   * origin.
   */
  void setRecenter(boolean recenter) {
    this.recenter = recenter;
  }

  void setCenter(Point center) {
    this.center = center;
  }

  void setMinRadius(double minRadius) {
    this.minRadius = minRadius;
  }

  void setMaxRadius(double maxRadius) {
    this.maxRadius = maxRadius;
  }

  /**
   * Returns the nodes on the ring in the order of their angles.
   */
  NodeList getPlacedNodes() {
    return placedNodes;
  }

  /**
   * Returns the radius of the ring: the mean distance of its nodes from the
   * center, held between the minimum and the maximum radius (the minimum wins
   * when they cross).
   */
  double getRadius() {
    return radius;
  }

  void place(final LayoutGraph graph) {
    final double cx = recenter ? center.getX() : 0;
    final double cy = recenter ? center.getY() : 0;
    double mean = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      mean += Math.hypot(graph.getCenterX(nc.node()) - cx, graph.getCenterY(nc.node()) - cy);
    }
    mean /= Math.max(1, graph.nodeCount());
    placedNodes = new NodeList();
    double sum = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      double d = Math.hypot(graph.getCenterX(n) - cx, graph.getCenterY(n) - cy);
      if (d >= mean || (fixedNodes != null && fixedNodes.getBoolean(n))) {
        placedNodes.add(n);
        sum += d;
      }
    }
    radius = Math.max(minRadius, Math.min(maxRadius, sum / Math.max(1, placedNodes.size())));
    Collections.sort(placedNodes, new Comparator() {
      public int compare(Object o1, Object o2) {
        return Double.compare(angle(graph, (Node) o1, cx, cy), angle(graph, (Node) o2, cx, cy));
      }
    });
    double step = 2 * Math.PI / Math.max(1, placedNodes.size());
    double first = placedNodes.isEmpty() ? 0 : angle(graph, placedNodes.first(), cx, cy);
    int i = 0;
    for (NodeCursor nc = placedNodes.nodes(); nc.ok(); nc.next(), i++) {
      double a = keepOrder ? angle(graph, nc.node(), cx, cy) : first + i * step;
      graph.setCenterXY(nc.node(), cx + radius * Math.cos(a), cy + radius * Math.sin(a));
    }
  }

  private static double angle(LayoutGraph graph, Node n, double cx, double cy) {
    return Math.atan2(graph.getCenterY(n) - cy, graph.getCenterX(n) - cx);
  }
}
