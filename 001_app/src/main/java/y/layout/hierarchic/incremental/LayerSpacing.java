/*
 * Hands out evenly spaced x and y offsets and reports the room a list of edges needs. takeNextX
 * and takeNextY step cursors from a start that updateCache derives from the offsets, and every
 * setter calls updateCache, so a setter restarts both cursors. Without a setter in between, the
 * k-th takeNextX equals getTotalWidth for k edges and the k-th takeNextY equals getTotalHeight for
 * k edges.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeList;

// Base offsets implementation that hands out evenly spaced offsets for its edges.
abstract class LayerSpacing implements Offsets {
  protected double topOffset = 0d;
  protected double spacing = 10d;
  protected double nodeWidth = 20d;
  protected double leftOffset = 0d;
  protected double gap = 10d;
  protected double rightOffset = 0d;
  /**
   * No initializer, so both stay 0 until setGap, setSpacing or their own setters assign them.
   */
  protected double bottomOffset;
  protected double bottomGap;
  private EdgeList edges;
  private double nextX;
  private double nextY;

  /**
   * Places the cursors at their start, with the defaults x 0 and y 20.
   */
  public LayerSpacing() {
    updateCache();
  }

  /**
   * Example: three edges, leftOffset 0, rightOffset 0 and gap 10 give 0 + 0 + 2 * 10 = 20; with no
   * edges only leftOffset is returned.
   */
  public double getTotalWidth() {
    int count = getEdgeCount();
    if (count < 1) {
      return leftOffset;
    }
    return leftOffset + rightOffset + ((count - 1) * gap);
  }

  public double getTotalHeight() {
    int count = getEdgeCount();
    if (count < 1) {
      return topOffset;
    }
    return topOffset + nodeWidth + ((count - 1) * spacing);
  }

  /**
   * The total width plus bottomOffset, or just leftOffset when the list is empty.
   */
  public double getLeftBound() {
    int count = getEdgeCount();
    if (count < 1) {
      return leftOffset;
    }
    return leftOffset + rightOffset + ((count - 1) * gap) + bottomOffset;
  }

  /**
   * With no edges this returns topOffset, the same as getTotalHeight, without bottomGap.
   */
  public double getRightBound() {
    int count = getEdgeCount();
    if (count < 1) {
      return topOffset;
    }
    return topOffset + nodeWidth + ((count - 1) * spacing) + bottomGap;
  }

  /**
   * Resets the cursors; any offsets already taken are not counted again.
   */
  public void updateCache() {
    this.nextX = this.leftOffset + this.rightOffset;
    this.nextY = this.topOffset + this.nodeWidth;
  }

  /**
   * Returns the next x offset and advances it by the gap.
   * @return The next x offset
   */
  public double takeNextX() {
    double next = nextX;
    nextX += gap;
    return next;
  }


  /**
   * Returns the next y offset and advances it by the spacing.
   */
  public double takeNextY() {
    double next = this.nextY;
    this.nextY += spacing;
    return next;
  }

  public void setRightOffset(double space) {
    this.rightOffset = space;
    updateCache();
  }

  public void setNodeWidth(double space) {
    this.nodeWidth = space;
    updateCache();
  }

  public void setLeftOffset(double space) {
    this.leftOffset = space;
    updateCache();
  }

  /**
   * Also overwrites bottomOffset, so a custom bottom offset must be set after the gap.
   */
  public void setGap(double gap) {
    this.gap = this.bottomOffset = gap;
    updateCache();
  }


  public void setBottomOffset(double space) {
    this.bottomOffset = space;
    updateCache();
  }

  public void setTopOffset(double space) {
    this.topOffset = space;
    updateCache();
  }

  /**
   * Also overwrites bottomGap, so setBottomGap must follow setSpacing to keep its own value.
   */
  public void setSpacing(double spacing) {
    this.spacing = this.bottomGap = spacing;
    updateCache();
  }


  public void setBottomGap(double space) {
    this.bottomGap = space;
    updateCache();
  }

  public void addEdge(Edge edge) {
    getEdges().appendNode(edge);
  }

  public int getEdgeCount() {
    return edges != null ? edges.size() : 0;
  }

  public EdgeList getEdges() {
    if (edges == null) {
      edges = new EdgeList();
    }
    return edges;
  }

  public Point getOffset(double offset, double margin) {
    return new Point(getOffsetX(offset, margin), getOffsetY(offset, margin));
  }

  public void addFirst(Edge edge) {
    getEdges().prependNode(edge);
  }

}
