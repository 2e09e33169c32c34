package app.layout.orthogonal;

/**
 * A vertical or horizontal segment given by a start and an end point,
 * together with up to two ports.
 */
class Segment {
  /**
   * Creates a new instance of Segment with the given start and end coordinates.
   */
  public Segment(double x0, double y0, double x1, double y1, boolean vertical) {
    start = new app.geometry.Point(x0,y0);
    end = new app.geometry.Point(x1,y1);
    // Both port slots start as null until setPorts is called.
    ports = new Port[2];
    this.vertical = vertical;
  }

  public void setPorts(Port p0, Port p1) {
    ports[0] = p0;
    ports[1] = p1;
  }

  public void mark() {
    marked = true;
  }

  public Port getFirstPort() {
    return ports[0];
  }

  public Port getSecondPort() {
    return ports[1];
  }

  /**
   * Returns the length of the segment.
   * For vertical segments this value corresponds to the difference between
   * the segment's end coordinate and its start coordinate on the x-axis,
   * while for horizontal segments it corresponds to the difference between
   * the segment's end coordinate and its start coordinate on the y-axis.
   *
   * @return the length of the segment.
   */
  public double getLength() {
    // Measured across the segment: a vertical segment from (2,0) to (5,9) has length 3, not 9.
    return vertical ? end.x-start.x : end.y-start.y;
  }

  /**
   * Returns the extent of the segment.
   * For vertical segments this value corresponds to the difference between
   * the segment's end coordinate and its start coordinate on the y-axis,
   * while for horizontal segments it corresponds to the difference between
   * the segment's end coordinate and its start coordinate on the x-axis.
   *
   * @return the extent of the segment.
   */
  public double getExtent() {
    // Measured along the segment: the vertical segment from (2,0) to (5,9) has extent 9.
    return vertical ? end.y-start.y : end.x-start.x;
  }

  /*
   * Returns the x-coordinate of the center of this segment.
   *
   * @return the x-coordinate of the center of this segment.
   */
  public double getCenterX() {
    // Uses both end points on every axis, so the result does not depend on orientation.
    return (start.x + end.x)/2;
  }

  /*
   * Returns the y-coordinate of the center of this segment.
   *
   * @return the y-coordinate of the center of this segment.
   */
  public double getCenterY() {
    return (start.y + end.y)/2;
  }

  /**
   * Start and end coordinates are taken across the segment, the same axis as getLength.
   */
  public double getStartCoord() {
    return vertical ? start.x : start.y;
  }

  public double getEndCoord() {
    return vertical ? end.x : end.y;
  }

  /**
   * Offsets are taken along the segment, the same axis as getExtent.
   */
  public double getStartOffset() {
    return vertical ? start.y : start.x;
  }

  public double getEndOffset() {
    return vertical ? end.y : end.x;
  }

  /**
   * Returns whether or not the segment is vertical.
   */
  public boolean isVertical() {
    return vertical;
  }

  public boolean isMarked() {
    return marked;
  }

  public String toString() {
    return "["+(vertical?"vertical":"horizontal")+";("+start+")("+end+")]";
  }

  /** The start point of this segment. */
  public app.geometry.Point start;

  /** The end point of this segment. */
  public app.geometry.Point end;

  /**
   * Kept by this package and not set anywhere in this class.
   */
  boolean reversed;

  /**
   * The minimum coordinate recorded for this segment; starts at
   * <code>Float.MAX_VALUE</code>.
   */
  float minCoord = Float.MAX_VALUE;

  /**
   * The maximum coordinate recorded for this segment; starts at
   * <code>-Float.MAX_VALUE</code>.
   */
  float maxCoord = -Float.MAX_VALUE;

  private Port[] ports;

  /**
   * Indicates that this segment is vertical.
   */
  protected boolean vertical;

  /**
   * Once set by mark there is no way to clear it.
   */
  private boolean marked;

}
