package app.layout.orthogonal;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.ListCell;

/**
 * An extended segment used with orthogonal edge routing.
 * In addition to basic information inherited from the
 * <a href="Segment.html"><tt>Segment</tt></a> class,
 * each <tt>BoxNode</tt> object maintains other information:
 * <ul>
 * <li> A selection flag.
 * <li> A sorted list of edge ends connecting to this segment.
 * <li> Lists of left and right edge ends.
 * <li> Lists of forward and backward neighbors.
 * <li> A lower and an upper limit.
 * <li> An order value.
 * <li> A minimum and a maximum coordinate.
 * </ul>
 */

class BoxNode extends Segment {

  protected boolean selected;
  protected double minCoord2;
  protected double maxCoord2;
  protected double lowerLimit;
  protected double upperLimit;
  protected LinkedItemList endList;
  public LinkedItemList leftEnds;
  public LinkedItemList rightEnds;
  /**
   * Despite the name, addNeighbor stores BoxNode objects here, and unlinkNeighbor casts each entry
   * to BoxNode.
   */
  public LinkedItemList forwardEdges = new
    LinkedItemList();
  public LinkedItemList backwardEdges = new
    LinkedItemList();
  private int order;


  /**
   * Constructor.
   * @param startCoord start coordinate of a segment
   * @param endCoord end coordinate of a segment
   * @param coord coordinate of a segment
   * @param thickness thickness of a segment
   * @param vertical orientation flag of a segment
   */

  public BoxNode(double startCoord, double endCoord, double coord,
                 double thickness, boolean vertical) {

    super(startCoord, endCoord, coord, thickness, vertical);

  }


  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * The value is stored in minCoord2; the inherited Segment coordinates are not changed.
   */
  public void setMinCoord(double minCoord) {
    this.minCoord2 = minCoord;
  }

  public void setMaxCoord(double maxCoord) {
    this.maxCoord2 = maxCoord;
  }

  public void setLeftEnds(LinkedItemList ends) {
    this.leftEnds = ends;
  }

  public void setRightEnds(LinkedItemList ends) {
    this.rightEnds = ends;
  }

  public void setLowerLimit(double limit) {
    this.lowerLimit = limit;
  }

  public void setUpperLimit(double limit) {
    this.upperLimit = limit;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public boolean getSelected() {
    return selected;
  }

  public double getMinCoord() {
    return minCoord2;
  }

  public double getMaxCoord() {
    return maxCoord2;
  }

  public double getLowerLimit() {
    return lowerLimit;
  }

  public double getUpperLimit() {
    return upperLimit;
  }

  public int getOrder() {
    return order;
  }


  public LinkedItemList getEndList() {
    return endList;
  }

  public boolean hasEnds() {
    return endList != null;
  }

  public void addEdges (boolean forward, LinkedItemList edges) {
    if (forward) {
      forwardEdges.transferFrom(edges);
    }
    else {
      backwardEdges.transferFrom(edges);
    }
  }

  /**
   * This adds only a one-way link. The caller must add this node to the box's opposite list for
   * the link to be mutual.
   */
  public void addNeighbor (boolean forward, BoxNode box) {
    if (forward) {
      forwardEdges.add(box);
    }
    else {
      backwardEdges.add(box);
    }
  }

  // removes the first occurrence of box from the neighbor list
  public void removeNeighbor (boolean forward, BoxNode box) {
    // Matching is by identity. If the node was added more than once, the other occurrences remain.
    LinkedItemList list = forward? forwardEdges : backwardEdges;
    Cursor c = list.cursor();
    while (c.ok()) {
     if (box == c.current()) {
       list.removeAtCursor(c);
       return;
     }
     c.next();
    }
  }

  public void clearNeighbors (boolean forward) {
    LinkedItemList list = forward? forwardEdges : backwardEdges;
    list.clear();
  }

  // for each neighbor in the given direction, removes this node from the
  // neighbor's opposite neighbor list, or replaces it there with newNode
  // if newNode is not null
  public void unlinkNeighbor (boolean forward, BoxNode newNode) {
    // Only the neighbors' opposite lists are edited. This node's own list in the given direction
    // is left as it is, and clearNeighbors can empty it.
    LinkedItemList list = forward? forwardEdges : backwardEdges;

    // Every occurrence of this node in a neighbor's opposite list is targeted, not only the first.
    if (newNode == null) { // remove this node from the opposite
      // neighbor list of each neighbor
      Cursor c1, c2;
      c1 = list.cursor();
      while (c1.ok()) {
        BoxNode b = (BoxNode)(c1.current());
        LinkedItemList list2 = forward? b.backwardEdges :
                               b.forwardEdges;

        c2 = list2.cursor();
        while (c2.ok()) {
          BoxNode b2 = (BoxNode)(c2.current());
          if (this == b2) {
            list2.removeAtCursor(c2);
          }
          c2.next();
        }
        c1.next();
      }
    }
    else {  // replace this node with newNode in the opposite
      // neighbor list of each neighbor
      Cursor c1;
      ListCell cell;
      c1 = list.cursor();
      while (c1.ok()) {
        BoxNode b = (BoxNode)(c1.current());
        LinkedItemList list2 = forward? b.backwardEdges :
                               b.forwardEdges;

        // Cells are walked directly so that values can be replaced in place. This keeps the
        // neighbor's list order, putting newNode where this node stood.
        cell = list2.firstNode();
        while (cell != null) {
          BoxNode b2 = (BoxNode)(cell.getValue());
          if (this == b2) {
            list2.setNodeValue(cell, newNode);
          }
          cell = list2.nextNode(cell);
        }
        c1.next();
      }
    }
  }


  /**
   * Inserts a new end of an edge into the list of edge ends, which is kept
   * sorted by coordinate. Ends outside the segment are ignored.
   * @param node edge
   * @param coord coordinate of the end of an edge
   * @param side side of the edge end
   * @param sourceEnd <tt> true</tt> for the source end of the edge,
   *                  <tt> false</tt> for the target end
   */
  public void addEnd (Edge node, double coord, byte side, boolean sourceEnd) {

    // The side value is stored but plays no part in ordering.
    EdgeEnd end;
    ListCell cell;
    // Ends outside the segment are dropped without notice; both endpoints count as inside.
    if (coord < getStartCoord()  || coord > getEndCoord()) return;

    // The end list is created lazily, so hasEnds() becomes true only after the first in-range end
    // arrives. It stays true after later removals empty the list, because the list is never set
    // back to null.
    if (endList == null) {
      endList = new LinkedItemList();
      end = new EdgeEnd(node,coord, side, sourceEnd);
      endList.add(end);
      return;
    }
    boolean done = false;
    cell = endList.firstNode ();
    while (cell != null && !done) {
      end = (EdgeEnd) cell.getValue ();
      // The strict comparison places a new end after all existing ends with the same coordinate,
      // so ties keep insertion order. For example, inserting 5 into 2, 5, 7 gives 2, 5, 5(new), 7.
      if (end.coord > coord) {
        // insert new edge end before this one
        end = new EdgeEnd(node,coord, side, sourceEnd);
        cell = endList.insertBefore (end, cell);
        done = true;
      } else {
        cell = endList.nextNode(cell);
      }
    }
    //append new edge end at end of this list
    if (!done) {
      end = new EdgeEnd(node,coord, side, sourceEnd);
      endList.add(end);
    }
  }

  /**
   * Inserts a new end of an edge into the list of edge ends of a
   * segment, unless an end with the same coordinate, edge and
   * source flag is already present.
   * @param end an end of an edge specified as <tt> EdgeEnd</tt> object
   */

  public void insertEnd (EdgeEnd end) {
    ListCell cell;
    // The same inclusive range check as addEnd applies here, so out-of-range ends are not stored.
    if (end.coord < getStartCoord() || end.coord > getEndCoord())
      return;
    if (endList == null) {
      endList = new LinkedItemList();
      // The given EdgeEnd object itself is stored, not a new one, so later changes to its fields
      // affect the list.
      endList.add(end);
      return;
    }
    boolean done = false;
    cell = endList.firstNode();
    while (cell != null && !done) {
      EdgeEnd ed = (EdgeEnd)cell.getValue();
      // Duplicates are detected only among ends with an equal coordinate. The same edge end at a
      // different coordinate is still inserted.
      if (ed.coord< end.coord)  {
          cell = endList.nextNode(cell);
      }
      else if (ed.coord > end.coord) {
          cell = endList.insertBefore(end,cell);
          done = true;
      }
      else if (ed.node == end.node && ed.sourceEnd == end.sourceEnd) {
          done = true;
      }
      else cell = endList.nextNode(cell);
    }
    if (!done) {
      endList.add(end);
    }
  }

  /**
   * Removes an end of an edge from the list of edge ends of a
   * segment.
   * @param end edge
   * @param coord coordinate of the end of an edge
   * @param sourceEnd <tt>true</tt> for the source end of the edge,
   *                  <tt>false</tt> for the target end
   */
  public void removeEnd (Edge end, double coord, boolean sourceEnd) {

    EdgeEnd ed;
    if (endList == null)
      return;
    boolean done = false;
    Cursor c = endList.cursor();
    while (c.ok() && !done) {
      ed = (EdgeEnd)c.current();
      // Coordinates are matched with exact double equality, so the coordinate passed in must equal
      // the stored value exactly. Only the first match is removed.
      if (end == ed.node && coord == ed.coord &&
          sourceEnd == ed.sourceEnd) {
        endList.removeAtCursor(c);
        done = true;
      }
      c.next();
    }
  }


  /**
   * Removes an end of an edge from the list of edge ends of a
   * segment.
   * @param end edge end to remove
   */
  public void removeEnd (EdgeEnd end) {

    if (endList == null)
      return;
    boolean done = false;
    Cursor c = endList.cursor();
    while (c.ok() && !done) {
      EdgeEnd ed = (EdgeEnd)c.current();
      // Matching is by object identity, not by field values. An equal but distinct EdgeEnd is not
      // removed.
      if (end == ed) {
        endList.removeAtCursor(c);
        done = true;
      }
      c.next();
    }
  }

  /**
   * Sets a <tt>minCoord2</tt>-value equal to the start coordinate
   * of the segment if the argument is <tt>true</tt>;
   * sets a <tt>maxCoord2</tt>-value equal to the end coordinate
   * of the segment otherwise.
   * @param minEdge <tt>true</tt> to reset the minimum coordinate,
   *                <tt>false</tt> to reset the maximum coordinate
   */

  public void resetBounds (boolean minEdge) {
    // This restores the bound to the segment's own extent, only on the side selected by minEdge.
    if (minEdge) minCoord2 = getStartCoord();
    else maxCoord2 = getEndCoord();
  }


  /**
   * Each EdgeEnd records one end of an edge lying on a box: the edge, its position along the
   * segment, its side and whether it is the source end.
   */
  static class EdgeEnd {

    public Edge node;
    public double coord;
    public byte  side;
    public boolean sourceEnd;

    EdgeEnd(Edge node, double coord, byte side, boolean sourceEnd) {
      this.node = node;
      this.coord = coord;
      this.side = side;
      this.sourceEnd = sourceEnd;
    }

    public String toString() {
      return "[e="+node + "; coord="+coord+"; side="+side+
             "; sourceEnd="+sourceEnd+"]";
    }

  }
}
