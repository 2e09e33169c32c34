package layout.labeling;

import java.util.Comparator;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;

/**
 * Places the children of a node below it, in a row or in columns beside a vertical bus.
 * <p>
 * The sort mode chooses the arrangement: 0 a row, 1 a column right of the bus, 2 a column left of
 * it, 3 both columns in turn. A sort key with the flag 1 sorts the children first by the centers of
 * their nodes: along x, or along y with the flag 2, in reverse with the flag 4. The placement mode
 * centers the parent over its children with the flag 1 and routes the edges orthogonally with the
 * flag 2.
 * </p>
 */
public class Sorting extends AbstractLabelPlacer {
  private byte sortMode;
  private byte sortKey;
  private byte placementMode;
  private double siblingSpacing;
  private double levelSpacing;
  /**
   * Distance of the columns from the bus and between the children of a column; unset, they follow
   * the level and the sibling spacing.
   */
  protected double horizontalGap = Double.NaN;
  protected double verticalGap = Double.NaN;
  /** Position of the bus across the parent and of the edges' shared segment between the levels. */
  protected double busRatio = 0.5;
  protected double edgeRatio = 0.5;

  public Sorting() {
    this((byte) 0, (byte) 0, (byte) 3, 20, 40);
  }

  public Sorting(byte sortMode, byte sortKey, byte placementMode, double siblingSpacing, double levelSpacing) {
    this(Matrix2D.IDENTITY);
    setSortMode(sortMode);
    setSortKey(sortKey);
    setPlacementMode(placementMode);
    setSiblingSpacing(siblingSpacing);
    setLevelSpacing(levelSpacing);
  }

  protected Sorting(Matrix2D orientation) {
    super(orientation);
  }

  public void setSortMode(byte sortMode) {
    this.sortMode = sortMode;
  }

  public void setSortKey(byte sortKey) {
    this.sortKey = sortKey;
  }

  public void setPlacementMode(byte placementMode) {
    this.placementMode = placementMode;
  }

  /**
   * Sets the distance between neighbouring children.
   */
  public void setSiblingSpacing(double siblingSpacing) {
    this.siblingSpacing = siblingSpacing;
  }

  /**
   * Sets the distance between the parent and its children.
   */
  public void setLevelSpacing(double levelSpacing) {
    this.levelSpacing = levelSpacing;
  }

  public void placeLabels(Node node, ValueStore map) {
    if ((sortKey & 1) != 0) {
      SortKey key = new SortKey((sortKey & 2) != 0);
      if ((sortKey & 4) != 0) {
        key.setFactor(-1);
      }
      node.sortOutEdges(key);
    }
    super.placeLabels(node, map);
  }

  /**
   * The children in a row see their parent north, those right of the bus west, those left of it
   * east.
   */
  protected byte computeDirection(Node n) {
    return sortMode == 0 ? (byte) 0 : isRight(n) ? (byte) 3 : (byte) 1;
  }

  private boolean isRight(Node child) {
    if (sortMode != 3) {
      return sortMode == 1;
    }
    int index = 0;
    for (Edge e = child.firstInEdge().getSource().firstOutEdge(); e.getTarget() != child; e = e.nextOutEdge()) {
      index++;
    }
    return index % 2 == 0;
  }

  protected LabelCell createCell(Node node, byte direction) {
    LabelCell cell = createNodeCell(node);
    if (node.outDegree() > 0) {
      // the parent's bottom goes to y = 0, the children below it
      cell.moveDown(-cell.getY());
      if (sortMode == 0) {
        placeRow(node, cell);
      } else {
        placeColumns(node, cell);
      }
      cell.applyTransform();
      routeChildren(node, cell);
    }
    if (node.inDegree() > 0 && direction >= 0) {
      PlacementInfos.EdgeInfo info = createEdgeInfo(node, cell);
      switch (direction) {
        case 0: info.placeNorth(1); break;
        case 1: info.placeEast(1); break;
        case 2: info.placeSouth(1); break;
        default: info.placeWest(1); break;
      }
    }
    cell.reset();
    return cell;
  }

  private void placeRow(Node node, LabelCell cell) {
    PiecewiseLinear above = new PiecewiseLinear(0.0);
    PiecewiseLinear left = new PiecewiseLinear(0.0);
    boolean first = true;
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      LabelCell child = createEdgeCell(e.getTarget());
      child.moveToPointRight(above, levelSpacing);
      child.moveToPointLeft(left, first ? 0 : siblingSpacing);
      child.getPointAbove(left);
      child.applyTransform();
      first = false;
    }
    if ((placementMode & 1) != 0) {
      Alignment.CENTER.align(cell, cells, siblingSpacing);
    } else {
      Alignment.LEFT.align(cell, cells, siblingSpacing);
    }
  }

  private double bus(LabelCell cell) {
    return cell.getMinY() + busRatio * (cell.getMinX() - cell.getMinY());
  }

  private void placeColumns(Node node, LabelCell cell) {
    double bus = bus(cell);
    double horizontalGap = Double.isNaN(this.horizontalGap) ? levelSpacing / 2 : this.horizontalGap;
    double verticalGap = Double.isNaN(this.verticalGap) ? siblingSpacing : this.verticalGap;
    double rightBottom = levelSpacing - verticalGap;
    double leftBottom = rightBottom;
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      LabelCell child = createEdgeCell(e.getTarget());
      if (isRight(e.getTarget())) {
        child.moveToPointRight(new PiecewiseLinear(rightBottom), verticalGap);
        child.moveToPointLeft(new PiecewiseLinear(bus), horizontalGap);
        rightBottom = child.getY();
      } else {
        child.moveToPointRight(new PiecewiseLinear(leftBottom), verticalGap);
        child.moveToPointBelow(new PiecewiseLinear(bus), horizontalGap);
        leftBottom = child.getY();
      }
      child.applyTransform();
    }
  }

  /**
   * Leads each child's connector to the parent's port: in a row through a segment between the
   * levels, from a column along the bus.
   */
  private void routeChildren(Node node, LabelCell cell) {
    boolean orthogonal = (placementMode & 2) != 0;
    double bus = bus(cell);
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      LabelCell child = createEdgeCell(e.getTarget());
      PlacementInfos.NodeInfo info = createNodeInfo(e, child);
      if (orthogonal && sortMode == 0) {
        info.setSourceBound(new PlacementInfos.RoutingBound(new Point(0.0, edgeRatio * levelSpacing)));
        info.setTargetBound(1);
        info.setRouteIndex(0);
      } else if (orthogonal) {
        // along the child's side to the bus, up the bus to the parent's bottom
        info.setSourceBound(new PlacementInfos.RoutingBound(new Point(bus, 0.0)));
        info.setRouteIndex(1);
        info.setTargetBound(1);
      }
      info.commitRouting();
      cell.appendShape(child);
    }
  }

  /**
   * Orders edges by the centers of their targets, along x or along y.
   */
  static class SortKey implements Comparator {
    private final boolean vertical;
    private int factor = 1;

    SortKey(boolean vertical) {
      this.vertical = vertical;
    }

    void setFactor(int factor) {
      this.factor = factor;
    }

    public int compare(Object o1, Object o2) {
      Node n1 = ((Edge) o1).getTarget();
      Node n2 = ((Edge) o2).getTarget();
      LayoutGraph g = (LayoutGraph) n1.getGraph();
      double d = vertical ? g.getCenterY(n1) - g.getCenterY(n2) : g.getCenterX(n1) - g.getCenterX(n2);
      return factor * (d < 0 ? -1 : d > 0 ? 1 : 0);
    }
  }
}
