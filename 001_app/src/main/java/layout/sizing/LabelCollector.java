package layout.sizing;

import app.geometry.BoundsBox;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphProvider;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import app.layout.OrientedLayouter;
import app.layout.PathLayout;
import app.layout.PortPlacement;

/**
 * Makes the candidates of labels whose model lets them lie anywhere: nine around and on the node
 * of a node label, and at the middle of each segment of an edge label's path, on the segment and
 * beside it. Each candidate carries the parameter that the label's own model gives its box.
 */
class LabelCollector {

  /** Gap between a candidate and the node or segment it lies beside. */
  private static final double GAP = 2;

  /**
   * Returns the candidates of a node label: left of, over or right of the node, each above, level
   * with or below it. The one on the node's center is internal.
   */
  static LinkedItemList collect(LayoutGraphProvider label, LayoutGraph graph) {
    NodeLayout node = graph.getLayout(graph.getNode(label));
    Rect size = label.getSize();
    LinkedItemList result = new LinkedItemList();
    for (int col = -1; col <= 1; col++) {
      for (int row = -1; row <= 1; row++) {
        BoundsBox box = new BoundsBox(new Point(0, 0), size);
        box.setCenter(node.getX() + node.getWidth() / 2 + col * ((node.getWidth() + size.width) / 2 + GAP),
            node.getY() + node.getHeight() / 2 + row * ((node.getHeight() + size.height) / 2 + GAP));
        result.add(new PathLayout(box, label.getModel().findLabelPosition(box, node), label, col == 0 && row == 0));
      }
    }
    return result;
  }

  /**
   * Returns the candidates of an edge label: at the middle of each segment, on it (internal) and
   * left of it in the edge's direction; for undirected edges right of it as well.
   */
  static LinkedItemList collect(PortPlacement label, LayoutGraph graph, boolean directed) {
    Edge e = graph.getEdge(label);
    EdgePath path = graph.getEdgeLayout(e);
    NodeLayout source = graph.getLayout(e.source());
    NodeLayout target = graph.getLayout(e.target());
    Path p = LayoutUtils.createPath(path, source, target);
    Rect size = label.getSize();
    LinkedItemList result = new LinkedItemList();
    for (int i = 0; i < p.getSegmentCount(); i++) {
      Segment s = p.getSegment(i);
      double len = s.getLength();
      if (len == 0) {
        continue;
      }
      // (dy, -dx) points to the left of the segment
      double dx = (s.getEnd().x - s.getStart().x) / len;
      double dy = (s.getEnd().y - s.getStart().y) / len;
      double shift = GAP + Math.abs(dy) * size.width / 2 + Math.abs(dx) * size.height / 2;
      for (int side = directed ? 0 : -1; side <= 1; side++) {
        BoundsBox box = new BoundsBox(new Point(0, 0), size);
        box.setCenter((s.getStart().x + s.getEnd().x) / 2 + side * dy * shift,
            (s.getStart().y + s.getEnd().y) / 2 - side * dx * shift);
        Object param = label.getPlacement().computeLabelPlacement(box, path, source, target);
        result.add(new OrientedLayouter(box, param, label, side == 0));
      }
    }
    return result;
  }
}
