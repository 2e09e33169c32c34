package app.layout.orthogonal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.geometry.Point;
import app.geometry.Segment;
import app.graph.Edge;
import app.layout.LayoutGraph;

/**
 * The segments of an edge path seen from one of its ends.
 */
class EndSegments
{
  /**
   * Returns the segments of the path of the edge in order from the given end.
   */
  static Collection collect(LayoutGraph graph, Edge e, boolean source)
  {
    Point[] points = graph.getPath(e).points();
    if (!source) {
      points = BusRoutingSupport.reversePoints(points);
    }
    List result = new ArrayList(points.length);
    for (int i = 1; i < points.length; i++) {
      result.add(new Segment(points[i - 1], points[i]));
    }
    return result;
  }

  /**
   * Returns the leading run of axis-parallel segments, the part of the path that a bus can take
   * over from the end.
   */
  static Collection select(LayoutGraph graph, Edge e, Collection segments, boolean source)
  {
    List result = new ArrayList();
    for (Iterator it = segments.iterator(); it.hasNext();) {
      Segment s = (Segment) it.next();
      if (!BusRoutingSupport.nearlyEqual(s.getStart().x, s.getEnd().x)
          && !BusRoutingSupport.nearlyEqual(s.getStart().y, s.getEnd().y)) {
        break;
      }
      result.add(s);
    }
    return result;
  }
}
