package app.layout.orthogonal;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * A horizontal or vertical line along which the edges of a bus are gathered. Once attached to a
 * graph, the segment is represented there by a node that covers the line, so edges can be routed
 * to it.
 */
class BusSegment
{
  private final Line2D line;
  private final boolean outer;
  private final boolean fixed;
  private Node node;

  /**
   * A candidate segment found in a free channel; <code>outer</code> tells whether the channel
   * lies outside the bounds of the bus nodes.
   */
  BusSegment(Line2D line, boolean outer, Rectangle2D channel)
  {
    this.line = line;
    this.outer = outer;
    this.fixed = false;
  }

  /**
   * A segment taken from the paths of fixed edges.
   */
  BusSegment(Line2D line)
  {
    this.line = line;
    this.outer = false;
    this.fixed = true;
  }

  /**
   * Creates the node of this segment in the given graph, once.
   */
  void attach(LayoutGraph graph)
  {
    if (node != null) {
      return;
    }
    node = graph.createNode();
    Rectangle2D b = getBounds();
    graph.setNodeSize(node, b.getWidth(), b.getHeight());
    graph.setNodeLocation(node, b.getX(), b.getY());
  }

  Node getNode()
  {
    return node;
  }

  Node getId() { return getNode(); }

  Node node() { return getNode(); }

  Line2D getLine()
  {
    return line;
  }

  Line2D bounds() { return getLine(); }

  Rectangle2D getBounds()
  {
    return line.getBounds2D();
  }

  boolean isHorizontal()
  {
    return line.getY1() == line.getY2();
  }

  /**
   * The coordinate of the line across its direction: y for a horizontal segment, x for a
   * vertical one.
   */
  double getPosition()
  {
    return isHorizontal() ? line.getY1() : line.getX1();
  }

  double position() { return getPosition(); }

  double getLength()
  {
    return isHorizontal() ? Math.abs(line.getX2() - line.getX1()) : Math.abs(line.getY2() - line.getY1());
  }

  double getWidth() { return getLength(); }

  boolean isOuter()
  {
    return outer;
  }

  boolean isFixed()
  {
    return fixed;
  }
}
