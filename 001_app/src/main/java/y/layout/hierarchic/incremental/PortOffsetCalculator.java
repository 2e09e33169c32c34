package y.layout.hierarchic.incremental;

import app.geometry.Bounds;
import app.geometry.Rect;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.PortPlacement;

/**
 * Tells how much room the labels at the ports of an edge take beside its end segments, and how
 * far such labels push neighbouring nodes apart. A label of the edge sits at its source port if
 * its preferred placement ({@link PortPlacement#getIndex()}) has bit 1, at its target port if it
 * has bit 2; the labels at one port lie along the end segment, on one side of it.
 */
class PortOffsetCalculator {

  static PortOffsetCalculator create(LayoutGraph graph) {
    return new PortOffsetCalculator();
  }

  static PortOffsetCalculator of(LayoutGraph graph) {
    return create(graph);
  }

  static PortOffsetCalculator get(LayoutGraph graph) {
    return create(graph);
  }

  /**
   * Writes the room that the labels at the given end need before and after its segment along the
   * given axis (0 x, 1 y) into <code>offsets</code>: they lie before it when the edge runs forward
   * along the axis, else after it. Returns the size of the labels: the extent of the widest along
   * the axis and the length of all of them across it.
   */
  Rect calculate(LayoutGraph graph, Edge edge, byte axis, double[] offsets, boolean atSource,
                 boolean forward) {
    double extent = 0.0;
    double length = 0.0;
    PortPlacement[] labels = graph.getEdgeLabels(edge);
    for (int i = 0; i < labels.length; i++) {
      if ((labels[i].getIndex() & (atSource ? 1 : 2)) != 0) {
        Bounds b = labels[i].getBounds();
        extent = Math.max(extent, axis == 0 ? b.getWidth() : b.getHeight());
        length += axis == 0 ? b.getHeight() : b.getWidth();
      }
    }
    offsets[forward ? 0 : 1] = extent;
    offsets[forward ? 1 : 0] = 0;
    return new Rect(extent, length);
  }

  /**
   * As {@link #calculate(LayoutGraph, Edge, byte, double[], boolean, boolean)} for the labels on
   * the given side only.
   */
  Rect calculate(LayoutGraph graph, Edge edge, byte axis, double[] offsets, boolean atSource,
                 boolean forward, byte side) {
    return calculate(graph, edge, axis, offsets, atSource, forward);
  }

  /**
   * Returns the distance that the port labels need between two neighbours in a layer: the room
   * by which the widest label at a port of each sticks out beyond the half width of its node.
   */
  double getDistance(LayoutGraph graph, LayoutContext context, Node left, Node right) {
    return overhang(graph, context, left) + overhang(graph, context, right);
  }

  private double overhang(LayoutGraph graph, LayoutContext context, Node node) {
    if (node == null) {
      return 0.0;
    }
    double widest = 0.0;
    double[] offsets = new double[2];
    for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
      // a segment of a split edge carries the labels of its edge
      Edge edge = context.getEdgeData(ec.edge()).getEdge();
      edge = edge != null ? edge : ec.edge();
      widest = Math.max(widest, calculate(graph, edge, (byte) 0, offsets, edge.source() == node, true).width);
    }
    return Math.max(0.0, widest - graph.getWidth(node) / 2);
  }
}
