/*
 * Measures the shortest distance from a node rectangle, or from a point, to a label box that may
 * be rotated. Boxes whose up vector points along an axis are turned into plain Bounds by
 * labelToBox and handled as rectangles. Other boxes give 0 when they overlap the target within
 * EPSILON, and otherwise the minimum segment distance over their corner-to-corner edges.
 */
package layout.sizing;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Segment;

final class DistanceCalculator {
  private static final double EPSILON = 0.001;

  private DistanceCalculator() {
  }

  /**
   * True only for the four unit up vectors (0,-1), (0,1), (-1,0) and (1,0), compared exactly.
   */
  private static boolean isOrthogonal(BoundsBox box) {
    return box.getUpX() == 0 && box.getUpY() == -1 || ((box.getUpX() == 0 &&
        box.getUpY() == 1) || (box.getUpX() == -1 && box.getUpY() == 0)) ||
        (box.getUpX() == 1 && box.getUpY() == 0);
  }

  /**
   * Builds Bounds from the anchor and up vector; the two sideways vectors swap width and height.
   * Example: up (0,-1), anchor (10,50), width 30 and height 20 give Bounds(10, 30, 30, 20). Any
   * other up vector gives null, so callers test isOrthogonal first.
   */
  private static Bounds labelToBox(BoundsBox box) {
    boolean skip = Const.skipLoopBreaks;
    double x;
    double y;
    double width = box.getWidth();
    double height = box.getHeight();

    found:
    {
      if(box.getUpX() == 0 && box.getUpY() == -1) {
        x = box.getAnchorX();
        y = box.getAnchorY() - box.getHeight();
        if(!skip) {
          break found;
        }
      }

      if(box.getUpX() == 0 && box.getUpY() == 1) {
        x = box.getAnchorX() - box.getWidth();
        y = box.getAnchorY();
        if(!skip) {
          break found;
        }
      }

      if(box.getUpX() == 1 && box.getUpY() == 0) {
        x = box.getAnchorX();
        y = box.getAnchorY();
        width = box.getHeight();
        height = box.getWidth();
        if(!skip) {
          break found;
        }
      }

      if(box.getUpX() != -1 || box.getUpY() != 0) {
        return null;
      }

      x = box.getAnchorX() - box.getHeight();
      y = box.getAnchorY() - box.getWidth();
      width = box.getHeight();
      height = box.getWidth();
      if(skip) {
        return null;
      }
    }

    return new Bounds(x, y, width, height);
  }

  static double distance(Bounds nodeBox, BoundsBox labelBox) {
    if(isOrthogonal(labelBox)) {
      return rectDistance(nodeBox, labelToBox(labelBox));
    } else if(BoundsBox.intersects(labelBox, nodeBox, EPSILON)) {
      return 0;
    } else {
      Point[] labelBorder = BoundsBox.getCorners(labelBox);
      return rectPolygonDistance(nodeBox, labelBorder);
    }
  }

  /**
   * Returns 0 for intersecting boxes, otherwise the Euclidean length of the two axis gaps; gaps of
   * 3 and 4 give 5.
   */
  static double rectDistance(Bounds box1, Bounds box2) {
    if(Bounds.intersects(box1, box2)) {
      return 0;
    } else {
      double dx = axisGap(box1, box2, false);
      double dy = axisGap(box1, box2, true);
      return Math.sqrt(dx * dx + dy * dy);
    }
  }

  private static double axisGap(Bounds box1, Bounds box2, boolean horizontal) {
    double minX = horizontal ? box1.getX() : box1.getY();
    double maxX = horizontal ? box1.getX() + box1.getWidth() : box1.getY()
        + box1.getHeight();
    double minY = horizontal ? box2.getX() : box2.getY();
    double maxY = horizontal ? box2.getX() + box2.getWidth() : box2.getY()
        + box2.getHeight();
    return intervalGap(minX, maxX, minY, maxY);
  }

  /**
   * Gives the gap between the two intervals, or 0 if they overlap. It is negative when the second
   * interval lies first: [25,40] and [10,20] give -5, and rectDistance squares it.
   */
  private static double intervalGap(double minX, double maxX
      , double minY, double maxY) {
    if(maxY < minX) {
      return maxY - minX;
    } else if(maxX < minY) {
      return minY - maxX;
    } else {
      return 0;
    }
  }

  /**
   * For two segments that do not cross, the closest pair of points includes an endpoint, so the
   * minimum of the four endpoint-to-segment distances is exact.
   */
  private static double segmentDistance(Segment seg1, Segment seg2) {
    if(Segment.intersection(seg1, seg2) != null) {
      return 0;
    } else {
      double dist1 = segmentPointDistance(seg1, seg2.getStart());
      double dist2 = segmentPointDistance(seg1, seg2.getEnd());
      double dist3 = segmentPointDistance(seg2, seg1.getStart());
      double dist4 = segmentPointDistance(seg2, seg1.getEnd());
      dist1 = Math.min(dist1, dist2);
      dist1 = Math.min(dist1, dist3);
      dist1 = Math.min(dist1, dist4);
      return dist1;
    }
  }

  /**
   * Compares each polygon edge, including the closing edge from the last corner back to the first,
   * with all four rectangle sides; an empty polygon returns Double.MAX_VALUE.
   */
  private static double rectPolygonDistance(Bounds rectangle
      , Point[] polygon) {
    boolean skip = Const.skipLoopBreaks;
    Point topLeft = rectangle.getLocation();
    Point bottomLeft = new Point(topLeft.x, topLeft.y + rectangle.
        getHeight());
    Point bottomRight = new Point(bottomLeft.x + rectangle.getWidth()
        , bottomLeft.y);
    Point topRight = new Point(bottomRight.x, topLeft.y);
    Segment[] sides = new Segment[]{new Segment(topLeft, bottomLeft), new Segment(topRight, bottomRight), new Segment(topLeft, topRight), new Segment(bottomLeft, bottomRight)};
    double min = Double.MAX_VALUE;
    int i = 0;

    while(i < polygon.length) {
      Segment edge = new Segment(polygon[i]
          , polygon[(i + 1) % polygon.length]);

      int side = 0;
      while(true) {
        if(side >= sides.length) {
          ++i;
          break;
        }

        min = Math.min(min, segmentDistance(edge
            , sides[side]));
        ++side;
        if(skip) {
          break;
        }

        if(skip) {
          break;
        }
      }

      if(skip) {
        break;
      }
    }

    return min;
  }

  /**
   * Uses the same split as distance: axis-aligned boxes go to rectPointDistance, a contained point
   * gives 0, and otherwise the nearest corner-to-corner edge wins.
   */
  static double labelPointDistance(BoundsBox labelBox
      , Point point) {
    boolean skip = Const.skipLoopBreaks;
    if(isOrthogonal(labelBox)) {
      return rectPointDistance(labelToBox(labelBox), point);
    } else if(BoundsBox.contains(labelBox, point, EPSILON)) {
      return 0;
    } else {
      Point[] corners = BoundsBox.getCorners(labelBox);
      double min = Double.MAX_VALUE;
      int i = 0;

      while(i < corners.length) {
        double next = Math.min(min, segmentPointDistance(new Segment(corners[i]
            , corners[(i + 1) % corners.length]), point));
        if(skip) {
          return next;
        }

        min = next;
        ++i;
        if(skip) {
          break;
        }
      }

      return min;
    }
  }

  /**
   * A point inside the box gives 0; otherwise the result is the minimum distance over the four
   * sides.
   */
  private static double rectPointDistance(Bounds box
      , Point point) {
    if(box.contains(point)) {
      return 0;
    } else {
      Point topLeft = box.getLocation();
      Point bottomLeft = new Point(topLeft.x, topLeft.y + box.
          getHeight());
      Point bottomRight = new Point(bottomLeft.x + box.getWidth()
          , bottomLeft.y);
      Point topRight = new Point(bottomRight.x, topLeft.y);
      double min = Math.min(Double.MAX_VALUE
          , segmentPointDistance(new Segment(topLeft, bottomLeft)
              , point));
      min = Math.min(min, segmentPointDistance(new Segment(topRight
          , bottomRight), point));
      min = Math.min(min, segmentPointDistance(new Segment(topLeft
          , topRight), point));
      min = Math.min(min, segmentPointDistance(new Segment(bottomLeft
          , bottomRight), point));
      return min;
    }
  }

  /**
   * Before the start it returns the distance to the start, past the end the distance to the end,
   * and otherwise the perpendicular distance. Example: segment (0,0)-(10,0) and point (4,3) give
   * rel = (4,3) with dot 40 > 0, so rel becomes (6,-3), dot is 60, projectedSq is 36, and 36 + 9 -
   * 36 = 9 gives 3. A zero-length segment never enters the branch, so it returns the start
   * distance without dividing by zero.
   */
  static double segmentPointDistance(Segment segment
      , Point point) {
    double x1 = segment.getStart().x;
    double x2 = segment.getEnd().x;
    double y1 = segment.getStart().y;
    double y2 = segment.getEnd().y;
    double px = point.getX();
    double py = point.getY();
    double dx = x2 - x1;
    double dy = y2 - y1;
    double relX = px - x1;
    double relY = py - y1;
    double projectedSq = 0;
    if(relX * dx + relY * dy > 0) {
      // measure from the end point when the point lies beyond the start
      relX = dx - relX;
      relY = dy - relY;
      double dot = relX * dx + relY * dy;
      if(dot <= 0) {
        projectedSq = 0;
        if(Const.skipLoopBreaks) {
          projectedSq = dot * dot / (dx * dx + dy * dy);
        }
      } else {
        projectedSq = dot * dot / (dx * dx + dy * dy);
      }
    }

    double distanceSq = relX * relX + relY * relY - projectedSq;
    // Rounding can push the difference slightly below zero for points on the line, so it is
    // clamped before the square root.
    if(distanceSq < 0) {
      return 0;
    }

    return Math.sqrt(distanceSq);
  }
}
