package y.layout.hierarchic.incremental;

import app.geometry.Rect;
import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * Tells how much room the labels at the ports of an edge take beside its end segments, and how
 * far such labels push neighbouring nodes apart. This library places no labels at ports, so the
 * ports need no room beyond the edge distances.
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
   * Writes the room needed before and after the segment at the edge's ends into
   * <code>offsets</code> and returns the size of the labels along the given axis.
   */
  Rect calculate(LayoutGraph graph, Edge edge, byte axis, double[] offsets, boolean atSource,
                 boolean forward) {
    offsets[0] = 0;
    offsets[1] = 0;
    return new Rect(0, 0);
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
   * Returns the distance that the port labels need between two neighbours in a layer.
   */
  double getDistance(LayoutGraph graph, LayoutContext context, Node left, Node right) {
    return 0;
  }
}
