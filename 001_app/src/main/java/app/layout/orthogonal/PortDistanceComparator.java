package app.layout.orthogonal;

import java.util.Comparator;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;

/**
 * This comparator orders edges by the distance between a given {@link Point}
 * and the center of the {@link Segment} that the given
 * {@link app.graph.DataProvider} stores for the edge's end opposite to the
 * current node. An edge without such a segment is ordered first.
 */
class PortDistanceComparator implements Comparator {

  public PortDistanceComparator(Point point, DataProvider edgeSet) {
    this.point = point;
    this.edgeSet = edgeSet;
  }

  public void setPoint(Point point) {
    this.point = point;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  public void setEdgeSet(DataProvider edgeSet) {
    this.edgeSet = edgeSet;
  }

  public int compare(Object obj0, Object obj1) {
    final Edge e0 = (Edge) obj0;
    final Edge e1 = (Edge) obj1;

    // The segment is looked up under the edge's end opposite to the current node, so setNode must
    // be called before sorting.
    Segment source0 = (Segment) edgeSet.get(e0.opposite(node));
    // A missing segment puts this edge first unless the other edge also lacks one, in which case
    // the two edges compare as equal.
    if (source0 == null) {
      return edgeSet.get(e1.opposite(node)) == null ? 0 : -1;
    }
    Segment source1 = (Segment) edgeSet.get(e1.opposite(node));
    if (source1 == null) {
      return 1;
    }
    // vertical segments are measured along the x-axis, horizontal ones along the y-axis
    double d0 = source0.isVertical() ? Math.abs(source0.getCenterX() - point.x)
            : Math.abs(source0.getCenterY() - point.y);
    // A point at (10,30) and a vertical segment centered at x 4 give 6; a horizontal one centered
    // at y 25 gives 5.
    double d1 = source1.isVertical() ? Math.abs(source1.getCenterX() - point.x)
            : Math.abs(source1.getCenterY() - point.y);

    if (d0 < d1) {
      return -1;
    }
    if (d0 > d1) {
      return 1;
    }
    return 0;
  }

  private Point point;
  private Node node;
  private DataProvider edgeSet;
}
