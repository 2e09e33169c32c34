/*
 * Keeps a list of rectangular routing bounds and moves one shared LabelCell against them. Bounds
 * are accepted only once they hold a point, and each is read by index, optionally widened by a
 * fixed margin before use. Each alignment passes the cell's translate one value from a bound side
 * and one from the cell's current centre x or x. The many short methods further down forward to
 * these four alignments, to the two route builders or to addBound. NodeInfo seeds its first bound
 * from an edge's source point and later appends that edge's path to the cell's shape, while
 * EdgeInfo seeds two bounds from a cell and a root cell.
 */
package layout.labeling;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Point;
import app.geometry.PiecewiseLinear;
import app.graph.Edge;
import app.layout.EdgePath;
import app.layout.LayoutGraph;

abstract class PlacementInfos {
  /**
   * Margin used by boundAt when an expanded bound is asked for; expand sets the margin rather than
   * adding to it, so each side moves out by exactly this amount whatever margin the stored bound
   * had.
   */
  static final double DEFAULT_MARGIN = 20;

  /**
   * Side codes numbered clockwise starting at north.
   */
  static final int SIDE_NORTH = 0;
  static final int SIDE_EAST = 1;
  static final int SIDE_SOUTH = 2;
  static final int SIDE_WEST = 3;

  /**
   * RoutingBound entries in insertion order; the index arguments below are positions in this list,
   * and an index out of range makes List.get throw IndexOutOfBoundsException.
   */
  protected List bounds = new ArrayList();

  /**
   * Cell moved by every alignment and read for the start and end coordinates; the no-argument
   * EdgeInfo constructor leaves it null.
   */
  protected LabelCell layoutContext;

  protected PlacementInfos(LabelCell layoutContext) {
    this.layoutContext = layoutContext;
  }

  void addBound(RoutingBound bound) {
    // Only bounds that already have their first point are stored, so the min and max getters of a
    // stored bound always find point0 set.
    if (!bound.isComplete()) throw new IllegalArgumentException("RoutingBound is not complete "+bound);
    bounds.add(bound);
  }
  RoutingBound getBound(int index) {
    return (RoutingBound) bounds.get(index);
  }
  /**
   * Convenience method for getting bound with or without margins.
   * @param index bound index
   * @param margin <code>true</code> if the <code>RoutingBound.expand</code> shall be applied
   * @return the bound with or without its margin applied.
   */
  private RoutingBound boundAt(int index, boolean margin) {
    RoutingBound bound = getBound(index);
    // expand returns a new bound sharing the same points and leaves the stored one unchanged; a
    // single point (5, 5) becomes the range -15 to 25 on both axes.
    if(margin) bound = bound.expand(DEFAULT_MARGIN);
    return bound;
  }

  int getBoundCount()  {
    return bounds.size();
  }

  public PiecewiseLinear createFirstRoute(int index) {
    return buildRoute(getBound(index));
  }
  /**
   * The first two arguments are the bound's lower y and the cell's x, ordered smaller first, and
   * the third is the cell's centre x; lower y 10 and x 40 give (10, 40, centre x).
   */
  private PiecewiseLinear buildRoute(RoutingBound bound)    {
    return new PiecewiseLinear(Math.min(bound.getMinY(), getEndCoordinate()),
        Math.max(bound.getMinY(), getEndCoordinate()), getStartCoordinate());
  }

  public PiecewiseLinear createSecondRoute(int index) {
    final RoutingBound bound = getBound(index);
    return buildSecondRoute(bound);
  }

  /**
   * Like buildRoute but uses the bound's upper y, so upper y 60 and x 40 give (40, 60, centre x).
   */
  private PiecewiseLinear buildSecondRoute(RoutingBound bound)  {
    return new PiecewiseLinear(
        Math.min(getEndCoordinate(), bound.getMaxY()), Math.max(getEndCoordinate(), bound.getMaxY()),
        getStartCoordinate());
  }

  /**
   * Translates the layout context to the maximum x of the bound at the given index.
   * @param index the bound index
   */
  void alignBoundHorizontal(int index) {
    alignHorizontal(boundAt(index, false));
  }

  /**
   * Translates the layout context to the maximum x of the bound at the given index.
   * @param index the bound index
   * @param margin if true, this bounds aspects will be increased by margin.
   */
  void alignBoundHorizontalMargin(int index, boolean margin) {
    alignHorizontal(boundAt(index, margin));
  }

  /**
   * Translates the layout context to the maximum x of the given bound,
   * keeping the current end coordinate.
   */
  void alignHorizontal(RoutingBound bound) {
    applyAtEnd(bound.getMaxX());
  }

  /**
   * Translates the layout context to the minimum x of the bound at the given index.
   * @param index the bound index.
   */
  void alignBoundVertical(int index) {
    alignVertical(boundAt(index, false));
  }
  /**
   * Translates the layout context to the minimum x of the bound at the given index.
   * @param index the bound index
   * @param margin if <code>true</code>, this bound will expand DEFAULT_MARGIN
   */
  void alignBoundVerticalMargin(int index, boolean margin) {
    alignVertical(boundAt(index, margin));
  }

  /**
   * Translates the layout context to the minimum x of the given bound,
   * keeping the current end coordinate.
   */
  void alignVertical(RoutingBound bound) {
    applyAtEnd(bound.getMinX());
  }


  void alignBoundCorner(int index) {
    alignCorner(boundAt(index, false));
  }

  void alignBoundCornerMargin(int index, boolean margin) {
    alignCorner(boundAt(index, margin));
  }

  /**
   * Passes the cell's centre x as the first translate argument and the bound's lower y as the
   * second.
   */
  void alignCorner(RoutingBound bound) {
    applyAtStart(bound.getMinY());
  }

  void alignBoundEdge(int index) {
    alignEdge(boundAt(index, false));
  }

  void alignBoundEdgeMargin(int index, boolean margin) {
    alignEdge(boundAt(index, margin));
  }

  /**
   * Same as alignCorner but with the bound's upper y, so with margin the value lies margin further
   * out.
   */
  void alignEdge(RoutingBound bound) {
    applyAtStart(bound.getMaxY());
  }

  /**
   * From here to getOppositeRoute each method only forwards, so differently named calls can do the
   * same thing: alignHorizontal(int), placeNorth, setLevel and setTargetBound all align on the
   * lower y without margin, not through alignHorizontal(RoutingBound).
   */
  void alignHorizontal(int index) { alignBoundCorner(index); }

  void alignVertical(int index) { alignBoundVertical(index); }

  void alignBoundSideMargin(int index, boolean margin) { alignBoundVerticalMargin(index, margin); }

  /**
   * The avoid group passes the margin flag on: north and south use the lower and upper y, east and
   * west the maximum and minimum x.
   */
  void avoidNorth(int index, boolean margin) { alignBoundCornerMargin(index, margin); }

  void avoidEast(int index, boolean margin) { alignBoundHorizontalMargin(index, margin); }

  void avoidSouth(int index, boolean margin) { alignBoundEdgeMargin(index, margin); }

  void avoidWest(int index, boolean margin) { alignBoundVerticalMargin(index, margin); }

  /**
   * The set*Bound group maps to the same four alignments as the avoid group, in the same north,
   * east, south, west order.
   */
  void setEdgeBound(int index, boolean margin) { alignBoundCornerMargin(index, margin); }

  void setHorizontalBound(int index, boolean margin) { alignBoundHorizontalMargin(index, margin); }

  void setVerticalBound(int index, boolean margin) { alignBoundEdgeMargin(index, margin); }

  void setCornerBound(int index, boolean margin) { alignBoundVerticalMargin(index, margin); }

  void placeNorth(int index) { alignBoundCorner(index); }

  void placeEast(int index) { alignBoundHorizontal(index); }

  void placeSouth(int index) { alignBoundEdge(index); }

  void placeWest(int index) { alignBoundVertical(index); }

  void setSourceSide(int index) { alignBoundCorner(index); }

  void setTargetBound(int index) { alignBoundCorner(index); }

  void setTargetSide(int index) { alignBoundHorizontal(index); }

  void setRouteIndex(int index) { alignBoundHorizontal(index); }

  void setLevel(int index) { alignBoundCorner(index); }

  void setPosition(int index) { alignBoundHorizontal(index); }

  void setMiddleSide(int index) { alignBoundEdge(index); }

  void finish(int index) { alignBoundVertical(index); }

  /**
   * Adds rather than replaces, so the source bound goes to the next free index and the
   * completeness check of addBound applies.
   */
  void setSourceBound(RoutingBound bound) { addBound(bound); }

  PiecewiseLinear getRoute(int index) { return createFirstRoute(index); }

  PiecewiseLinear getOppositeRoute(int index) { return createSecondRoute(index); }

  /**
   * Only the second translate argument comes from the bound; the first is read from the cell at
   * the time of the call.
   */
  private void applyAtStart(double x) {
    layoutContext.translate(getStartCoordinate(), x);
  }
  /**
   * Only the first translate argument comes from the bound; the second is the cell's current x.
   */
  private void applyAtEnd(double x) {
    layoutContext.translate(x, getEndCoordinate());
  }
  protected double getStartCoordinate() {
    return layoutContext.getCenterX();
  }

  protected double getEndCoordinate() {
    return layoutContext.getX();
  }

  /**
   * Placement data for one edge: the edge's path object is cleared and held, and its source point,
   * mapped through fromGlobal, becomes the single point of bound 0.
   */
  static class NodeInfo extends PlacementInfos {
    private Point targetPoints;
    private EdgePath sourcePort;
    private boolean appended;
    NodeInfo(AbstractLabelPlacer.Matrix2D fromGlobal,
             LayoutGraph mainGraph,
             Edge edge,
             LabelCell layoutContext) {
      super(layoutContext);
      sourcePort = mainGraph.getEdgePathBridge(edge);
      sourcePort.clear(); //cleared here, appended to the cell's shape later
      // The mapped source point is kept for applyTargetPoints and also seeds bound 0 as a
      // zero-size bound, which only gains extent through expand's margin.
      targetPoints = AbstractLabelPlacer.transformRectangle(fromGlobal, mainGraph.getSourcePoint(edge));
      RoutingBound bound = new RoutingBound();
      bound.addPoint(new Point(targetPoints.getX(), targetPoints.getY()));
      addBound(bound);
    }

    Point getTargetPoints() {
      return targetPoints;
    }

    /**
     * Guarded so the held path is added to the cell's original shape at most once; the transform
     * is applied before the add, and a second call throws IllegalStateException.
     */
    void appendTargetPoints() {
      if(appended) {
        throw new IllegalStateException("TargetPoints already have beend appended");
      } else {
        this.layoutContext.applyTransform();
        this.layoutContext.getOriginalShape().add(sourcePort);
        appended = true;
      }
    }
    public void applyTargetPoints() {
      layoutContext.translate(targetPoints.getX(), targetPoints.getY());
    }
    /**
     * Order matters: the cell is moved to the target point, the path is appended, then the cell is
     * reset and the transform applied again; a second call throws on the append.
     */
    public void commitRouting() {
      applyTargetPoints();
      appendTargetPoints();
      layoutContext.reset();
      layoutContext.applyTransform();
    }
  }
  /**
   * Bounds 0 and 1 come from the given cell and from root, and root, not the given cell, becomes
   * the cell that alignments move.
   */
  static class EdgeInfo extends PlacementInfos {
    EdgeInfo() {
      super(null);
    }

    EdgeInfo(LabelCell layoutContext, LabelCell root) {
      super(root);
      RoutingBound cellBound = new RoutingBound();
      // Each bound gets the points (min y, max x) and (min x, y) of its cell; if these are equal,
      // addPoint keeps only the first and the bound stays a single point.
      cellBound.addPoint(new Point(layoutContext.getMinY(), layoutContext.getMaxX()));
      cellBound.addPoint(new Point(layoutContext.getMinX(), layoutContext.getY()));
      addBound(cellBound);

      RoutingBound rootBound = new RoutingBound();
      rootBound.addPoint(new Point(root.getMinY(), root.getMaxX()));
      rootBound.addPoint(new Point(root.getMinX(), root.getY()));
      addBound(rootBound);

    }
  }
  /**
   * Axis-aligned box spanned by one or two points, with the margin added on every side; with one
   * point it is a square of side twice the margin around that point.
   */
  static class RoutingBound {
    private Point point0;
    private Point point1;
    private double margin;

    RoutingBound() {}
    /**
     * Copy used by expand: it shares the parent's Point objects and sets the margin instead of
     * adding to the parent's.
     */
    RoutingBound(RoutingBound parent, double margin) {
      this.margin = margin;
      point0 = parent.point0;
      point1 = parent.point1;
    }
    RoutingBound(Point swPoint, Point nePoint) {
      this.point0 = swPoint;
      this.point1 = nePoint;
    }

    RoutingBound(Point swPoint) {
      this.point0 = swPoint;
    }
    /**
     * Fills point0 and then point1; a point equal to point0 is ignored, so a duplicate never takes
     * point1, while any other point after both are set, including one equal to point1, throws
     * IllegalStateException.
     */
    void addPoint(Point point) {
      if(this.point0 == null) {
        this.point0 = point;
      } else if(point0.equals(point)) {
        return;
      } else if(point1 == null) {
        this.point1 = point;
      } else {
        throw new IllegalStateException("RoutingBound still has two points assigned");
      }
    }

    RoutingBound expand(double margin) {
      return new RoutingBound(this, margin);
    }

    /**
     * One point is enough for a bound to count as complete.
     */
    boolean isComplete() {
      return point0 != null;
    }

    double getMargin() {
      return margin;
    }

    double getWidth() {
      return getMaxX() - getMinX();
    }

    double getHeight() {
      return getMaxY() - getMinY();
    }

    /**
     * Points (0, 0) and (10, 5) with margin 20 give x from -20 to 30 and y from -20 to 25, so
     * width 50 and height 45.
     */
    double getMaxX() {
      if(point1 == null) return point0.getX() + margin;
      return Math.max(point0.getX()+margin, point1.getX() + margin);

    }
    double getMinX()           {
      if(point1 == null) return point0.getX() - margin;
      return Math.min(point0.getX()-margin, point1.getX() - margin);
    }
    double getMaxY()           {
      if(point1 == null) return point0.getY() + margin;
      return Math.max(point0.getY()+margin, point1.getY() + margin);
    }
    double getMinY() {
      if(point1 == null) return point0.getY() - margin;
      return Math.min(point0.getY()-margin, point1.getY() - margin);
    }

    Point getPoint1() {
      return point1;
    }

    Point getPoint0() {
      return point0;
    }

    /**
     * Equality and hashCode look only at the two points, so an expanded bound equals the bound it
     * was made from although their extents differ.
     */
    public boolean equals(Object o) {
      if(this == o) return true;
      if(o == null || getClass() != o.getClass()) return false;
      RoutingBound bound = (RoutingBound) o;
      if(point0 != null ? !point0.equals(bound.point0) : bound.point0 != null) return false;
      if(point1 != null ? !point1.equals(bound.point1) : bound.point1 != null) return false;
      return true;
    }

    public int hashCode() {
      int result = (point0 != null ? point0.hashCode() : 0);
      result = 29 * result + (point1 != null ? point1.hashCode() : 0);
      return result;
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer("RoutingBound{");
      buffer.append("point0=").append(point0);
      buffer.append(", point1=").append(point1);
      buffer.append(" | width=").append(getWidth());
      buffer.append(", height=").append(getHeight());
      buffer.append("}");
      return buffer.toString();
    }
  }
}
