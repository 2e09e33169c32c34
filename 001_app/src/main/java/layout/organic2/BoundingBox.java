package layout.organic2;

import app.graph.NodeCursor;

/**
 * Restricts the nodes to a bounding box using forces. On initialization
 * the current placement is moved to the center of the box.
 */
public class BoundingBox implements LayoutStep, Initializer {
  
  /**
   * Creates a bounding box algorithm with dimensions 0,0,0,0.
   */
  public BoundingBox() {
  }
  
  /**
   * Creates a configured bounding box algorithm with dimensions
   * x,y,width,height and the given margin.
   */
  public BoundingBox(double x, double y, double width, double height, double margin) {
    setBounds(x, y, width, height);
    this.margin = margin;
  }
  
  /**
   * The center is derived from position and size. Every setter below recomputes it to keep it in
   * sync.
   */
  public void setBounds(double x, double y, double width, double height) {
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
    centerX = boxX + boxWidth / 2.0;
    centerY = boxY + boxHeight / 2.0;
  }
  
  public double getMargin() {
    return margin;
  }
  
  public void setMargin(double margin) {
    this.margin = margin;
  }
  
  public double getCornerRatio() {
    return cornerRatio;
  }
  
  public void setCornerRatio(double cornerRatio) {
    this.cornerRatio = cornerRatio;
  }
  
  public double getBoxHeight() {
    return boxHeight;
  }
  
  public void setBoxHeight(double boxHeight) {
    this.boxHeight = boxHeight;
    centerY = boxY + boxHeight / 2.0;
  }
  
  public double getBoxWidth() {
    return boxWidth;
  }
  
  public void setBoxWidth(double boxWidth) {
    this.boxWidth = boxWidth;
    centerX = boxX + boxWidth / 2.0;
  }
  
  public double getBoxX() {
    return boxX;
  }
  
  public void setBoxX(double boxX) {
    this.boxX = boxX;
    centerX = boxX + boxWidth / 2.0;
  }
  
  public double getBoxY() {
    return boxY;
  }
  
  public void setBoxY(double boxY) {
    this.boxY = boxY;
    centerY = boxY + boxHeight / 2.0;
  }
  
  /**
   * Computes a force that moves a node lying outside the inner area of the
   * box (the box shrunk by the margin) back towards it. The force grows
   * with the distance of the node to that area.
   */
  public Position evaluate(NodeInfo node, LayoutState state, MutablePoint3D target) {
    final int __stopFlag = LayoutGraph.stopFlag;
    // A zero or negative box size disables the force, and target is returned untouched.
    if (boxWidth <= 0 || boxHeight <= 0)
      return target;
    Position metrics = node.getMetrics();
    final double hBox, vBox;
    // Half the inner width: width 400 and margin 50 give 150. The margin must be nonzero, since
    // every force divides by it.
    hBox = (boxWidth - 2 * margin) / 2.0;
    vBox = (boxHeight - 2 * margin) / 2.0;
    // Positive when the node is left of the center. pathNorth is positive when the node is above
    // it.
    final double pathWest = centerX - metrics.getCount();
    final double pathNorth = centerY - metrics.getNorm();
    // Corner offsets are passed as positive distances beyond the inner corner. The sign flips
    // below mirror the force for the other three corners.
    if (-pathWest > hBox && -pathNorth > vBox) {
      // corner region
      computeCornerForce(
          metrics.getCount() - (centerX + hBox),
            metrics.getNorm() - (centerY + vBox), target
      );
      return target;
    }
    if (pathWest > hBox && -pathNorth > vBox) {
      // corner region
      computeCornerForce(
          -metrics.getCount() + (centerX - hBox),
            metrics.getNorm() - (centerY + vBox), target
      );
      target.setX(-target.getCount());
      return target;
    }
    if (pathWest > hBox && pathNorth > vBox) {
      // corner region
      computeCornerForce(
          -metrics.getCount() + (centerX - hBox),
            -metrics.getNorm() + (centerY - vBox), target
      );
      target.setX(-target.getCount());
      target.setY(-target.getNorm());
      return target;
    }
    if (-pathWest > hBox && pathNorth > vBox) {
      // corner region
      computeCornerForce(
          metrics.getCount() - (centerX + hBox),
            -metrics.getNorm() + (centerY - vBox), target
      );
      target.setY(-target.getNorm());
      return target;
    }
    // horizontal direction
    horizontal: {
      if (pathWest > 0) {
        if (pathWest > hBox) {
          // The force grows linearly with the overshoot: 60 beyond the inner edge with margin 50
          // gives 1.2 toward the center.
          target.setX((pathWest - hBox) / margin);
          return target;
        }
        target.setX(0);
        if (__stopFlag == 0) break horizontal;
      }
      if (-pathWest > hBox) {
        // This is negative when the node is right of the inner area, so the force points left.
        target.setX((pathWest + hBox) / margin);
        return target;
      }
      // inside in this direction, no force:
      target.setX(0);
    }
    // same process for vertical direction
    if (pathNorth > 0) {
      if (pathNorth > vBox) {
        target.setY((pathNorth - vBox) / margin);
        return target;
      }
      target.setY(0);
      if (__stopFlag == 0) return target;
    }
    if (-pathNorth > vBox) {
      target.setY((pathNorth + vBox) / margin);
      return target;
    }
    target.setY(0);
    return target;
  }
  
  /**
   * Computes the force for a node in a corner region, given its offsets
   * from the corner of the inner area.
   */
  private void computeCornerForce(double pathWest, double pathNorth, MutablePoint3D force) {
    final int __stopFlag = LayoutGraph.stopFlag;
    double forceX = 0, forceY = 0;
    double smallMargin = margin * cornerRatio;
    
    // directional corner force
    if (pathWest - smallMargin >= pathNorth) {
      forceX = -pathWest / margin;
      if (__stopFlag == 0) {
        force.setX(forceX);
        force.setY(forceY);
        return;
      }
    }
    if (pathNorth - smallMargin >= pathWest) {
      forceY = -pathNorth / margin;
      if (__stopFlag == 0) {
        force.setX(forceX);
        force.setY(forceY);
        return;
      }
    }
    // Within smallMargin of the corner point, the force points straight back toward the corner.
    if (pathWest < smallMargin && pathNorth < smallMargin && Math.sqrt(
      pathWest * pathWest + pathNorth * pathNorth
    ) <= smallMargin) {
      // close to the corner
      forceX = -pathWest / margin;
      forceY = -pathNorth / margin;
      if (__stopFlag == 0) {
        force.setX(forceX);
        force.setY(forceY);
        return;
      }
    }
    
    double range = (pathWest + pathNorth) / 2.0;
    // 0.7071067811865476 is 1/√2, which projects onto the diagonal between the two axis cases.
    range -= Math.sqrt(smallMargin * smallMargin - (pathWest - pathNorth) * (pathWest - pathNorth) / 2.0) * 0.7071067811865476;
    
    double len = (range + smallMargin) / (margin * smallMargin);
    forceX = (range - pathWest) * len;
    forceY = (range - pathNorth) * len;
    force.setX(forceX);
    force.setY(forceY);
  }
  
  /**
   * All nodes are shifted so their mean position lands on the box center. This relies on the
   * graph's sums being current.
   */
  public void initialize(LayoutState state, LayoutGraph graph) {
    final int __stopFlag = LayoutGraph.stopFlag;
    double deltaX = centerX - graph.getMinX();
    double deltaY = centerY - graph.getMinY();
    for (NodeCursor nc = graph.getGraph().nodes(); nc.ok(); nc.next()) {
      LayoutGraph.MutableNode data = graph.getNodeModel(nc.node());
      data.setX(data.getX() + deltaX);
      data.setY(data.getY() + deltaY);
      if (__stopFlag != 0) break;
    }
  }
  
  private double cornerRatio = .5;
  
  private double margin = 50;
  
  /**
   * The size of the box.
   */
  private double boxWidth, boxHeight;
  
  /**
   * The left top position of the box.
   */
  private double boxX, boxY;
  
  /**
   * The center position of the box.
   */
  private double centerX = boxX + boxWidth / 2.0;
  private double centerY = boxY + boxHeight / 2.0;
}
