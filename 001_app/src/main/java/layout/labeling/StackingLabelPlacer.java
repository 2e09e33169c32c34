/*
 * Builds one cell for a node and stacks its children's edge cells under it. createCell places the
 * first child against the top and bottom profiles, then takes the remaining out-edges in pairs and
 * fits each pair between the profiles. For every child it records a level-0 NodeInfo and merges
 * the child's cell into the first child's cell, while tracking the smallest and largest child
 * centre X. The merged children are then aligned by edgeStyle, snapped and appended to the node
 * cell. routeEdges then picks alignments from the direction code and the node's port side.
 */
package layout.labeling;

import app.geometry.PiecewiseLinear;
import app.graph.Edge;
import app.graph.Node;
import app.layout.PortConstraint;

public class StackingLabelPlacer extends AbstractLabelPlacer {
  private Alignment edgeStyle = Alignment.CENTER;

  public StackingLabelPlacer() {
    this(Matrix2D.IDENTITY);
  }

  public StackingLabelPlacer(Matrix2D orientation) {
    super(orientation);
  }

  protected byte computeDirection(Node node) {
    return 0;
  }

  protected LabelCell createCell(Node node, byte dir) {
    final LabelCell cell = createNodeCell(node);

    // A leaf gets its edge routing and nothing else.
    if (node.outDegree() == 0) {
      routeEdges(node, dir, cell);
      return cell;
    }

    // bottomExtent is seeded with top's maximum, which is read before the node cell is placed
    // against top.
    final PiecewiseLinear top = new PiecewiseLinear(0.0);
    final PiecewiseLinear bottom = new PiecewiseLinear(0.0);
    final PiecewiseLinear bottomExtent = new PiecewiseLinear(top.getMax());

    cell.moveToPointAbove(top, spacing);
    cell.applyTransform();

    // -Double.MAX_VALUE, not Double.MIN_VALUE, is the lowest double, so the first centre always
    // replaces both sentinels.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    // w0 keeps the width of the first child's target points for the final snapRight.
    double w0 = 0;

    Edge e = node.firstOutEdge();
    final LabelCell first = createEdgeCell(e.getTarget());
    first.reset();
    first.moveToPointRight(top, spacing / 2);
    first.moveToPointLeft(bottom, spacing / 2);

    PlacementInfos.NodeInfo nodeInfo = createNodeInfo(e, first);
    nodeInfo.setLevel(0);
    nodeInfo.appendTargetPoints();
    minX = Math.min(minX, first.getCenterX());
    maxX = Math.max(maxX, first.getCenterX());
    w0 = nodeInfo.getTargetPoints().width();

    first.reset();
    first.getPointAbove(bottom);
    first.getPointBelow(bottomExtent);
    LabelCell last = first;

    // the remaining out-edges are placed two at a time
    while (e != null) {
      // e2 and e3 are the next two out-edges after e. With 4 out-edges, the first pass takes edges
      // 2 and 3, the second takes edge 4 with no third, and the loop ends when e becomes null.
      // With 3 out-edges, the second pass stops at the break.
      Edge e2 = e.getNextOut();

      if (e2 == null) {
        break;
      }
      Edge e3 = e2.getNextOut();
      LabelCell next = createEdgeCell(e2.getTarget());
      LabelCell third = null;
      if (e3 != null) {
        third = createEdgeCell(e3.getTarget());
      }

      PiecewiseLinear middle = null;
      if (third != null) {
        third.moveToPointRight(top, spacing / 2);
        // middle sits at the larger Y of the previous cell and the third cell, so next is placed
        // past both.
        middle = new PiecewiseLinear(Math.max(last.getY(), third.getY()));
      } else {
        middle = new PiecewiseLinear(last.getY());
      }

      next.moveToPointRight(middle, spacing / 2);

      // d is the smaller gap from bottom to next's point 3 or to the top-to-middle span at next's
      // centre; next then moves left by d less half the spacing, e.g. d 12 and spacing 8 move it
      // by 8.
      final double d = Math.min(bottom.minGapTo(next.getPoint(3)),
              bottom.minGapTo(new PiecewiseLinear(top.getMax(), middle.getMax(), next.getCenterX())));

      next.moveLeftBy(d - spacing / 2);
      // bottom is raised to cover next before third is placed against it, which is why third's
      // left move comes after this line.
      bottom.maxWith(top.getMax(), middle.getMax(), next.getCenterX());

      if (third != null) {
        third.moveToPointLeft(bottom, spacing / 2);
        nodeInfo = createNodeInfo(e3, third);
        nodeInfo.setLevel(0);
        nodeInfo.appendTargetPoints();
        minX = Math.min(minX, third.getCenterX());
        maxX = Math.max(maxX, third.getCenterX());

        third.reset();
        third.getPointAbove(bottom);
        third.getPointBelow(bottomExtent);
        first.appendShape(third);
      }

      nodeInfo = createNodeInfo(e2, next);
      nodeInfo.setLevel(0);
      nodeInfo.appendTargetPoints();

      minX = Math.min(minX, next.getCenterX());
      maxX = Math.max(maxX, next.getCenterX());

      next.reset();
      next.getPointBelow(bottomExtent);
      next.getPointAbove(bottom);
      first.appendShape(next);

      e = e3;
      // last becomes null when there was no third edge, but e is then null too, so the loop ends
      // before last is read.
      last = third;
    }

    edgeStyle.align(cell, cells, spacing / 2);

    minX = Math.min(minX, cell.getMinY());
    maxX = Math.max(maxX, cell.getMinX());

    cell.snapRight(new PiecewiseLinear(minX, maxX, w0));

    cell.appendShape(first);
    routeEdges(node, dir, cell);

    return cell;
  }

  /**
   * Edge info is created from the cell before any reset; for a node whose info() is null, routing
   * stops after that and the first reset.
   */
  private void routeEdges(Node node, byte dir, LabelCell cell) {
    PlacementInfos.EdgeInfo edgeInfo = createEdgeInfo(node, cell);
    cell.reset();

    if (node.info() == null) {
      return;
    }
    final PortConstraint mainPc = computeSide(node);
    // dir is the direction code 0..3, getSide() yields the port side flag
    switch (dir) {
      case 0: {
        switch (mainPc.getSide()) {
          case 2:
            edgeInfo.alignBoundSideMargin(0, true);
            edgeInfo.alignBoundEdgeMargin(0, true);
            break;
          case 4:
            edgeInfo.alignBoundEdgeMargin(0, true);
            break;
          case 8:
            edgeInfo.alignBoundHorizontalMargin(0, true);
            break;
          default:
            break;
        }
        edgeInfo.alignHorizontal(1);
        break;
      }
      case 1: {
        switch (mainPc.getSide()) {
          case 2:
            edgeInfo.alignBoundSideMargin(0, true);
            edgeInfo.alignBoundEdgeMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
          case 4:
            edgeInfo.alignBoundEdgeMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
          case 8:
            edgeInfo.alignBoundHorizontalMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
          default:
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
        }
        edgeInfo.alignVertical(1);
        break;
      }
      case 2: {
        switch (mainPc.getSide()) {
          case 2:
            edgeInfo.alignBoundSideMargin(0, true);
            edgeInfo.alignBoundEdgeMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            edgeInfo.alignBoundEdgeMargin(1, true);
            break;
          case 4:
            edgeInfo.alignBoundEdgeMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            edgeInfo.alignBoundEdgeMargin(1, true);
            break;
          case 8:
            edgeInfo.alignBoundHorizontalMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            edgeInfo.alignBoundHorizontalMargin(1, true);
            break;
          default:
            edgeInfo.alignBoundVerticalMargin(0, true);
            edgeInfo.alignBoundHorizontalMargin(1, true);
            break;
        }
        edgeInfo.alignBoundEdge(1);
        break;
      }
      case 3: {
        switch (mainPc.getSide()) {
          case 1:
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
          case 2:
            edgeInfo.alignBoundSideMargin(0, true);
            edgeInfo.alignBoundHorizontalMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
          case 4:
            edgeInfo.alignBoundEdgeMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
          default:
            edgeInfo.alignBoundHorizontalMargin(0, true);
            edgeInfo.alignBoundVerticalMargin(0, true);
            break;
        }
        edgeInfo.alignBoundVertical(1);
        break;
      }
      default:
        break;
    }
    cell.reset();
  }

  public Alignment getEdgeStyle() {
    return edgeStyle;
  }

  public void setEdgeStyle(Alignment edgeStyle) {
    this.edgeStyle = edgeStyle;
  }
}
