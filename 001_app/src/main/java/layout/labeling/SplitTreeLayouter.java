/*
 * Lays out a node's children as two halves of its out-edge list. computeLabelPlacement returns a
 * leaf's primary result unchanged. For any other node it builds the start node's cell, aligns each
 * first-half child's edge cell against one set of that cell's anchors and each second-half child
 * against another, merges them and returns the transformed shape. SplitPlacement makes the
 * matching graph change: it copies the node twice, moves the first half of its out-edges to the
 * left copy and the rest to the right copy, each copy paired with its arranger, and finish moves
 * the edges back and deletes the copies.
 */
package layout.labeling;

import java.util.ArrayList;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import layout.labeling.LabelModel.LabelModelParams;

public class SplitTreeLayouter extends AbstractLabelPlacer {
  private final LabelLayouter leftArranger;
  private final LabelLayouter rightArranger;

  public static final byte ALIGN_LEFT = 0x00;
  public static final byte ALIGN_RIGHT = 0x01;

  /**
   * Any value other than ALIGN_LEFT takes the right-aligned branches; when never set, the byte is
   * 0, which is ALIGN_LEFT.
   */
  private byte alignment;

  public SplitTreeLayouter(Matrix2D m, LabelLayouter leftArranger, LabelLayouter rightArranger) {
    super(m);
    this.leftArranger = leftArranger;
    this.rightArranger = rightArranger;
  }

  public Placement createPlacement(LabelModel transform, LayoutGraph g, Node startup) {
    return new SplitPlacement(g, startup);
  }

  public void layoutNodes(Node startup, ValueStore levels) {
  }

  public LabelModelParams computeLabelPlacement
          (DataProvider primaryResults, DataProvider secondaryResults, LayoutGraph g, Node startup, byte direction) {
    if (startup.outDegree() == 0) {
      return (LabelModelParams) primaryResults.get(startup);
    }
    // The inherited fields are set on each call, and cells starts as a fresh list, so nothing from
    // an earlier node carries over.
    nodeProvider = primaryResults;
    edgeProvider = secondaryResults;
    graph = g;
    cells = new ArrayList<LabelCell>();
    LabelCell cell = createNodeCell(startup);
    // These six anchors are read once, before any child is appended, so every child aligns against
    // the same start-cell values.
    double topL = cell.getMinY();
    double topR = cell.getMaxX();
    double bottomL = cell.getMinX();
    double bottomR = cell.getY();
    double centerX = cell.getAverageX();
    double centerY = cell.getAverageY();
    NodeList firstHalf = getFirstHalf(startup);
    NodeList secondHalf = getSecondHalf(startup);

    for (int i = 0; i < firstHalf.size(); i++) {
      Node n = (Node) firstHalf.get(i);
      LabelCell childCell = createEdgeCell(n);
      // tmp is a separate node cell used only to measure the child; each move puts tmp's measure
      // on the anchor, e.g. topL 10 and tmp.getMinY() 4 shift childCell by 6.
      LabelCell tmp = createNodeCell(n);

      if (alignment == ALIGN_LEFT) {
        childCell.moveHorizontal(-tmp.getMinY() + topL);
        childCell.moveDown(-tmp.getAverageY() + centerY);
      } else {
        childCell.moveHorizontal(-tmp.getAverageX() + centerX);
        childCell.moveDown(-tmp.getMaxX() + topR);
      }

      cell.appendShape(childCell);
    }

    // Second-half children follow the same scheme, with bottomL and bottomR in place of topL and
    // topR.
    for (int i = 0; i < secondHalf.size(); i++) {
      Node n = (Node) secondHalf.get(i);
      LabelCell childCell = createEdgeCell(n);
      LabelCell tmp = createNodeCell(n);
      if (alignment == ALIGN_LEFT) {
        childCell.moveHorizontal(-tmp.getMinX() + bottomL);
        childCell.moveDown(-tmp.getAverageY() + centerY);
      } else {
        childCell.moveHorizontal(-tmp.getAverageX() + centerX);
        childCell.moveDown(-tmp.getY() + bottomR);
      }

      cell.appendShape(childCell);
    }
    cell.applyTransform();
    return cell.getOriginalShape();
  }

  protected NodeList getSecondHalf(Node startup) {
    NodeList ret = new NodeList();
    // Both halves split at outDegree / 2, so an odd count puts the extra child here: with 5
    // out-edges the first half gets targets 0 and 1 and this list gets 2, 3 and 4; with 0
    // out-edges both lists are empty.
    int splitIndex = startup.outDegree() / 2;
    int last = startup.outDegree() - splitIndex;

    int pos = 0;
    Edge e = startup.firstOutEdge();
    for (int i = 0; i < splitIndex; i++) {
      e = e.getNextOut();
    }
    for (; e != null && pos < last; e = e.getNextOut()) {
      Node n = e.getTarget();
      ret.add(n);
      pos++;
    }
    return ret;
  }

  protected NodeList getFirstHalf(Node startup) {
    NodeList ret = new NodeList();
    int splitIndex = startup.outDegree() / 2;

    int pos = 0;
    for (Edge e = startup.firstOutEdge(); e != null && pos < splitIndex; e = e.getNextOut()) {
      Node n = e.getTarget();
      ret.add(n);
      pos++;
    }
    return ret;
  }

  /**
   * computeLabelPlacement is overridden here without calling this method or createCell.
   */
  protected byte computeDirection(Node n) {
    throw new IllegalArgumentException("Should not reach");
  }

  protected LabelCell createCell(Node n, byte dir) {
    throw new IllegalArgumentException("Should not reach");
  }

  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  public byte getAlignment() {
    return alignment;
  }

  public LabelLayouter getRightArranger() {
    return rightArranger;
  }

  public LabelLayouter getLeftArranger() {
    return leftArranger;
  }

  /**
   * Holds the two helper nodes between placeNodes and finish, so finish must come after
   * placeNodes; before that, leftNode is null and finish throws a NullPointerException.
   */
  private class SplitPlacement implements Placement {
    private LayoutGraph graph;
    private Node node;
    private Node leftNode;
    private Node rightNode;

    SplitPlacement(LayoutGraph graph, Node node) {
      this.graph = graph;
      this.node = node;
    }

    public void placeNodes(ValueStore arrangers, ValueStore levels, ValueStore cells) {

      NodeLayout base = graph.getNodeLayout(node);

      // Each copy takes the original node's size and location and is bound to its own arranger in
      // arrangers.
      leftNode = graph.createNode();
      NodeLayout leftLay = graph.getNodeRealizer(leftNode);
      leftLay.setSize(base.getWidth(), base.getHeight());
      leftLay.setLocation(base.getX(), base.getY());
      arrangers.set(leftNode, leftArranger);

      rightNode = graph.createNode();
      NodeLayout rigLay = graph.getNodeRealizer(rightNode);
      rigLay.setSize(base.getWidth(), base.getHeight());
      rigLay.setLocation(base.getX(), base.getY());
      arrangers.set(rightNode, rightArranger);

      // Uses the same split as getFirstHalf, so the left copy gets exactly the first-half children
      // and the right copy gets the rest.
      int splitIndex = node.outDegree() / 2;

      int pos = 0;
      // the successor is taken before the edge is moved to another source
      Edge next;
      for (Edge e = node.firstOutEdge(); e != null; e = next) {
        next = e.getNextOut();
        if (pos < splitIndex) {
          graph.reconnect(e, leftNode, e.getTarget());
        } else {
          graph.reconnect(e, rightNode, e.getTarget());
        }
        pos++;
      }

      graph.transferEdges(node, leftNode);
      graph.transferEdges(node, rightNode);
    }

    public void finish() {
      Edge next;
      // Left edges are moved back before right ones, and each copy is removed once its out-edges
      // have been moved back.
      for (Edge e = leftNode.firstOutEdge(); e != null; e = next) {
        next = e.getNextOut();
        graph.reconnect(e, node, e.getTarget());
      }
      graph.removeNode(leftNode);

      for (Edge e = rightNode.firstOutEdge(); e != null; e = next) {
        next = e.getNextOut();
        graph.reconnect(e, node, e.getTarget());
      }
      graph.removeNode(rightNode);

    }
  }
}
