/*
 * Places a node's labels into a LabelModelParams outline. placeLabel stacks the edge labels of the
 * node's owner edge one after another along one side. It starts from the params' current left and
 * top, moves the params position past each box, and widens the four boundary segments to cover the
 * box. Each stored box is rewritten relative to the node realizer's center. placeLabelsCentered
 * turns the node's own label offsets back into absolute bounds and passes them to params.
 */
package layout.labeling;

import java.awt.geom.Point2D;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.PiecewiseLinear;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.layout.BendNode;
import app.layout.DataKeys;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.PortConstraint;

class LabelPlacer2 {
  private Node node;
  private LayoutGraph graph;

  LabelPlacer2(Node node, LayoutGraph graph) {
    this.node = node;
    this.graph = graph;
  }

  /**
   * Places the labels of the node's edge on the given side of the label model parameters.
   *
   * @param side If this parameter is negative, it is derived from the target port constraint of the edge
   */
  void placeLabel(LabelModel.LabelModelParams params, byte side, double distance) {
    // Only a node that owns an edge has edge labels to place here; for any other node the params
    // stay untouched.
    Edge edge = node.getOwnerEdge();
    if (edge == null) {
      return;
    }

    DataProvider labelLayoutDp = graph.getDataProvider(DataKeys.edgeLabelLayoutKey);
    if (labelLayoutDp == null) {
      return;
    }

    // No boxes, an empty array, or a single box with zero offset all mean there is nothing to
    // stack, so the method returns before changing anything.
    BendNode[] bn = (BendNode[]) labelLayoutDp.getObject(edge);
    if (bn == null) {
      return;
    } else if (bn.length == 0) {
      return;
    } else if (bn.length == 1 && bn[0].getOffset() == 0.0d) {
      return;
    }

    // A negative side is taken from the edge's target port constraint: side 4 maps to 1 (right), 8
    // to 3 (left), 2 to 2 (bottom), and anything else, including a missing constraint, to 0 (top).
    if (side < 0) {

      PortConstraint tc = PortConstraint.getTargetConstraint(graph, edge);

      if (tc == null) {
        tc = PortConstraint.forSide((byte) 0);
      }

      switch (tc.getSide()) {
        case 4:
          side = 1;
          break;
        case 8:
          side = 3;
          break;
        case 2:
          side = 2;
          break;
        default:
          side = 0;
      }
    }

    // These corner coordinates are read once before the loop, but getRight, getBottom, getMaxY and
    // getMinX are read again for each label after setPosition has moved the params.
    double minx = params.getLeft();
    double miny = params.getTop();

    NodeLayout nr = graph.getNodeRealizer(node);

    for (int i = 0; i < bn.length; i++) {
      BendNode ln = bn[i];
      Bounds b = ln.getBoundsBox().getBounds();

      double width = b.getWidth();
      double height = b.getHeight();

      Point2D.Double anchor = null;

      // The anchor is the label's absolute top-left corner; the direction test picks which way
      // along the side the box is offset.
      switch (side) {
        case 0: //top
          if (ln.getDirection() == 16) {
            anchor = new Point2D.Double(minx + distance, params.getBottom() - height - distance);

          } else {
            anchor = new Point2D.Double(minx - width - distance, params.getBottom() - height - distance);

          }
          // Example: bottom 100, height 20, distance 5 puts the anchor at y = 75, and the params
          // position moves to that same y.
          params.setPosition(minx, params.getBottom() - height - distance);
          break;
        case 1: //right
          if (ln.getDirection() == 16) {
            anchor = new Point2D.Double(params.getRight() + distance, miny + distance);
          } else {
            anchor = new Point2D.Double(params.getRight() + distance, miny - height - distance);

          }
          // Example: right edge 50, width 30, distance 5 moves the position to x = 85.
          params.setPosition(params.getRight() + width + distance, miny);
          break;
        case 2: //bottom
          if (ln.getDirection() == 16) {
            anchor = new Point2D.Double(minx - width - distance, params.getMaxY() + distance);
          } else {
            anchor = new Point2D.Double(minx + distance, params.getMaxY() + distance);
          }

          params.setPosition(minx, params.getMaxY() + height + distance);
          break;
        case 3: //left
          if (ln.getDirection() == 16) {
            anchor = new Point2D.Double(params.getMinX() - width - distance, miny - height - distance);
          } else {
            anchor = new Point2D.Double(params.getMinX() - width - distance, miny + distance);
          }

          params.setPosition(params.getMinX() - width - distance, miny);
          break;
        default:
          // Only reachable when a caller passes a non-negative side outside 0 to 3, since derived
          // sides are always 0 to 3.
          throw new IllegalStateException("Should not reach");
      }

      // The stored box is the offset of the label's center from the node realizer's center, while
      // anchor is in absolute coordinates.
      ln.setBoundsBox(new BoundsBox(anchor.getX() + (width - nr.getWidth()) / 2 - nr.getX(),
          anchor.getY() + (height - nr.getHeight()) / 2 - nr.getY(), width, height));

      Point2D.Double bbottomright = new Point2D.Double(anchor.getX() + width, anchor.getY() + height);

      // Each box edge becomes a one-piece function: top and bottom span the box's x range at a
      // fixed y, left and right span its y range at a fixed x.
      PiecewiseLinear newTop = new PiecewiseLinear(anchor.getX(), bbottomright.getX(), anchor.getY());
      PiecewiseLinear newRight = new PiecewiseLinear(anchor.getY(), bbottomright.getY(), bbottomright.getX());
      PiecewiseLinear newBottom = new PiecewiseLinear(anchor.getX(), bbottomright.getX(), bbottomright.getY());
      PiecewiseLinear newLeft = new PiecewiseLinear(anchor.getY(), bbottomright.getY(), anchor.getX());

      // Top (0) and left (3) use minInPlace, right (1) and bottom (2) use maxInPlace, so each side
      // keeps the coordinate lying furthest in its own direction.
      params.getSegment(0).minInPlace(newTop);
      params.getSegment(1).maxInPlace(newRight);
      params.getSegment(2).maxInPlace(newBottom);
      params.getSegment(3).minInPlace(newLeft);
    }

  }

  /**
   * Returns without effect when there is no node-label provider or no label array for the node;
   * otherwise each label is passed to params once.
   */
  void placeLabelsCentered(LabelModel.LabelModelParams params) {

    NodeLayout realizer = graph.getNodeRealizer(node);
    DataProvider labelLayoutDp = graph.getDataProvider(DataKeys.nodeLabelLayoutKey);
    if (labelLayoutDp == null) {
      return;
    }

    BendNode[] bn = (BendNode[]) labelLayoutDp.getObject(node);

    if (bn == null) {
      return;
    }

    // Label boxes hold the offsets of their centers from the node's center, so they are shifted by
    // cx and cy.
    double cx = realizer.getX() + (realizer.getWidth() / 2);
    double cy = realizer.getY() + (realizer.getHeight() / 2);

    for (int i = 0; i < bn.length; i++) {
      Bounds b = bn[i].getBoundsBox().getBounds();

      // Example: realizer x 10 and width 40 give cx = 30, so a box with offset 0 and width 20 gets
      // left x = 0 + 30 - 10 = 20.
      params.setBounds(b.x + cx - b.width / 2, b.y + cy - b.height / 2, b.width, b.height);
    }
  }
}
