package app.layout.orthogonal;

import java.util.Comparator;

import app.geometry.Point;
import app.graph.LinkedItemList;
import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * Orders edges at one node by their path geometry near that node.
 */
class EdgeOrderComparator implements Comparator {

  // ========================== CONSTRUCTORS ================================ //

  public EdgeOrderComparator(LayoutGraph graph, Node node)
  {
    this.graph = graph;
    this.node  = node;
  }


  // ============================ CONSTANTS ================================= //

  private static final double TOLERANCE = 0.0000001;


  // ============================= MEMBERS ================================== //

  LayoutGraph graph;
  Node        node;


  // =============================== METHODS ================================ //

  public int compare(Object edge1, Object edge2) {
    boolean isHorizontal1; // is currently examined edge horizontal at node?
    boolean isSourceNode1; // handling source-ordering or target-ordering?
    boolean onlySegm1;     // must pay attention to only-one-segment edges.
    boolean isInnerBend1;  // is currently examined edge bending at node?
    Point   nodePoint1;    // point of edge1 at the node
    Point   segmentPoint1; // first point ouside of node area,
                           // used if isInnerBend marks to remember the order
    boolean isHorizontal2;
    boolean isSourceNode2;
    boolean onlySegm2;
    boolean isInnerBend2;
    Point   segmentPoint2;

    Edge e1 = (Edge)edge1;
    Edge e2 = (Edge)edge2;
    // Decides which path end touches the node; for a self-loop the source end is taken.
    isSourceNode1 = (node == e1.source());
    isSourceNode2 = (node == e2.source());

    LinkedItemList path1 = graph.getPathList(e1);
    int pathSize = path1.size();

    // A two-point path is a single straight segment, with no third point to show a bend.
    onlySegm1 = pathSize == 2;
    // For example, a four-point path read at its target starts at index 3 and steps to 2 and then
    // 1.
    int iPoint = isSourceNode1 ? 0 : pathSize - 1;
    Point lastPoint = (Point)path1.elementAt(iPoint);
    int iPoint2 = iPoint + (isSourceNode1 ? 1 : -1);
    Point nextPoint = (Point)path1.elementAt(iPoint2);
    isHorizontal1 = isHorizontal(lastPoint, nextPoint);
    nodePoint1 = lastPoint;
    segmentPoint1 = nextPoint;

    isInnerBend1 = false;
    if (!onlySegm1) {
      int iPoint3 = iPoint2 + (isSourceNode1 ? 1 : -1);
      Point thirdPoint = (Point)path1.elementAt(iPoint3);
      isInnerBend1 = isInnerBend(lastPoint, nextPoint, thirdPoint);
    }


    LinkedItemList path2 = graph.getPathList(e2);
    pathSize = path2.size();

    onlySegm2 = pathSize == 2;
    iPoint = isSourceNode2 ? 0 : pathSize - 1;
    lastPoint = (Point)path2.elementAt(iPoint);
    iPoint2 = iPoint + (isSourceNode2 ? 1 : -1);
    nextPoint = (Point)path2.elementAt(iPoint2);
    isHorizontal2 = isHorizontal(lastPoint, nextPoint);
    // Unlike edge 1, no separate node point is kept; lastPoint still holds edge 2's node point for
    // the single-segment case below.
    segmentPoint2 = nextPoint;

    isInnerBend2 = false;
    if (!onlySegm2) {
      int iPoint3 = iPoint2 + (isSourceNode2 ? 1 : -1);
      Point thirdPoint = (Point)path2.elementAt(iPoint3);
      isInnerBend2 = isInnerBend(lastPoint, nextPoint, thirdPoint);
    }



    // ordering of edges (both or one may be adjacent to node but not be the same)

    // both edges consist of a single segment
    if (onlySegm1 && onlySegm2) {
      // Segments in different directions are treated as equal, not ordered.
      if(isHorizontal1 != isHorizontal2) return 0;

      // both are of the same direction, so compare according to their position.
      double coordinate1 = (isHorizontal1) ? nodePoint1.x : nodePoint1.y;
      double coordinate2 = (isHorizontal2) ? lastPoint.x : lastPoint.y;

      if (coordinate1 < coordinate2) return -1;
      if (coordinate1 > coordinate2) return 1;
      return 0;
    }

    // only one edge in adjacent orientation
    if (onlySegm1) return (isInnerBend2) ? 1 : -1;
    if (onlySegm2) return (isInnerBend1) ? -1 : 1;

    // only one of both edges bends inward
    if (isInnerBend1 && !isInnerBend2) return -1; // return 1 for reverse order
    if (!isInnerBend1 && isInnerBend2) return 1; // return -1 for reverse order

    // edges either turn into the node or turn away from it.
    // compare the distance of segmentPoint to the node,
    // order comparison according to these distances
    double pointDistance1 = sideDistance(segmentPoint1, isHorizontal1);
    double pointDistance2 = sideDistance(segmentPoint2, isHorizontal2);

    // edge1 turns into node, smaller distance comes first.
    if (isInnerBend1) {
      if (pointDistance1 < pointDistance2) return -1; // 1 before 2
      if (pointDistance1 > pointDistance2) return 1; // return -1 to reverse
      return 0;
    }
    else { // edge turns away from node, 2 before 1
      if (pointDistance2 < pointDistance1) return -1; // return 1 to reverse
      if (pointDistance2 > pointDistance1) return 1;
      // otherwise both points are equal and caused by incomplete edges.
      if (LinkedItemList.debugMode) { OrthogonalEdgeRouter.counter++; }
      return 0;
    }
  }

  //auxillary
  private final double sideDistance(Point p, boolean isHorizontal) {
    // The distance is measured across the segment: for a horizontal first segment the y
    // difference, otherwise the x difference.
    return (isHorizontal) ?
      Math.abs(p.y - graph.getY(node)) :
      Math.abs(p.x - graph.getX(node));
  }

  private final boolean isInnerBend(Point start, Point mid, Point end) {
    // Uses the first segment's larger axis to decide which coordinate of the third point shows the
    // turn; at equal deltas the y branch is used.
    if (Math.abs(start.x - mid.x) < Math.abs(start.y - mid.y))
      return end.x <= mid.x; // edge turns left
    else
      return end.y <= mid.y; // edge turns up
  }

  private final boolean isHorizontal(Point p1, Point p2) {
    // This is true when the y difference exceeds the x difference, for example from (0,0) to
    // (1,5).
    return Math.abs(p1.x - p2.x) < Math.abs(p1.y - p2.y);
  }

}
