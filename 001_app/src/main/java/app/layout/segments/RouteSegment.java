package app.layout.segments;

import app.graph.LinkedItemList;
import app.graph.Node;

/**
 * A segment of the constraint graph: a chain of nodes of the original graph
 * joined by edges of one kind, represented by one node of the work graph.
 */
public class RouteSegment {
  /**
   * Switches of the library's shared branches; they stay 0, so the branches
   * that test them for another value are never taken.
   */
  public static int FLAG;
  public static int debugFlag;

  private final Node node;
  private final int index;
  private final short type;
  private final LinkedItemList nodes = new LinkedItemList();
  private int forwardLength;
  private int backwardLength;
  private int position;

  /**
   * Creates the segment of the given kind that the given work graph node
   * represents; segments are numbered from 0 in creation order.
   */
  public RouteSegment(Node node, int index, short type) {
    this.node = node;
    this.index = index;
    this.type = type;
  }

  /** Returns the work graph node of this segment. */
  public Node getNode() {
    return node;
  }

  public int getIndex() {
    return index;
  }

  public short getType() {
    return type;
  }

  /** Adds a node of the original graph to the chain. */
  public void addNode(Node original) {
    nodes.add(original);
  }

  public int getForwardLength() {
    return forwardLength;
  }

  public void setForwardLength(int length) {
    this.forwardLength = length;
  }

  public int getBackwardLength() {
    return backwardLength;
  }

  public void setBackwardLength(int length) {
    this.backwardLength = length;
  }

  /** Returns the coordinate of the segment across its kind, in grid units. */
  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public String toString() {
    return "Segment " + index + " (kind " + type + ", " + nodes.size() + " nodes)";
  }
}
