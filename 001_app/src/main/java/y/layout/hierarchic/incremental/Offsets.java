package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeList;

/**
 * The ports of a list of edges along one side of a node: the edges in port order, the offset of
 * the first port and the gap between neighbouring ports.
 */
interface Offsets {

  void addEdge(Edge edge);

  /**
   * Puts the edge in front of the others.
   */
  void addFirst(Edge edge);

  EdgeList getEdges();

  int getEdgeCount();

  /**
   * Sets the gap between neighbouring ports.
   */
  void setGap(double gap);

  /**
   * Sets the offset of the first port.
   */
  void setLeftOffset(double offset);

  /**
   * Returns the offset that follows the last port, where the ports of a next list may start.
   */
  double getLeftBound();

  /**
   * Returns the offset of the next port and moves on by the gap.
   */
  double takeNextX();

  /**
   * Returns the space the ports take along the side.
   */
  double getTotalWidth();

  /**
   * Returns the port at the given offset along the side and distance from the side, relative to
   * the node centre.
   */
  Point getOffset(double offset, double margin);

  double getOffsetX(double offset, double margin);

  double getOffsetY(double offset, double margin);

  /**
   * Returns the port at the given offset along the side and distance from the side as an
   * absolute point.
   */
  Point getPoint(double offset, double margin);

  default void addLast(Edge edge) { addEdge(edge); }

  default void add(Edge edge) { addEdge(edge); }

  default EdgeList getEdgeList() { return getEdges(); }

  default int size() { return getEdgeCount(); }

  default int getCount() { return getEdgeCount(); }

  default void setTotal(double gap) { setGap(gap); }

  default void setOffset(double offset) { setLeftOffset(offset); }

  default double getOffset() { return getLeftBound(); }

  default double getTotal() { return takeNextX(); }

  default double nextPosition() { return takeNextX(); }

  default double getWidth() { return getTotalWidth(); }

  default Point computeShare(double offset, double margin) { return getOffset(offset, margin); }

  default Point toPoint(double offset, double margin) { return getPoint(offset, margin); }
}
