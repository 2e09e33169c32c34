/*
 * Extends a cell with running sums of its nodes' coordinates and their squares, so the mean and
 * spread come out without visiting the nodes. The inherited addNode and removeNode throw, so every
 * change must keep the sums in step.
 */
package layout.organic2.grid;

import app.graph.LinkedItemList;
import app.graph.Node;

public class StatsCell extends Cell {
  private int sumX;
  private long sumXSquared;
  private int sumY;
  private long sumYSquared;

  public StatsCell(double x, double y, double width, double height) {
    super(x, y, width, height);
  }

  public void addNode(Node n) {
    throw new IllegalStateException("Please call addNode(Node,double,double) instead");
  }

  /**
   * Coordinates are truncated to int before summing: x 12.7 adds 12 to sumX and 144 to
   * sumXSquared. A later removal must pass the same coordinates, or the sums drift.
   */
  public void addWithStats(Node n, double x, double y) {
    nodes.add(n);
    sumX += (int) x;
    // Product is taken in long so large coordinates do not overflow.
    sumXSquared += (long) (int) x * (int) x;
    sumY += (int) y;
    sumYSquared += (long) (int) y * (int) y;
  }

  public void removeWithStats(Node n, double x, double y) {
    boolean bool = GridBase.stopRequested;
    nodes.remove(n);
    sumX -= (int) x;
    sumXSquared -= (long) (int) x * (int) x;
    sumY -= (int) y;
    sumYSquared -= (long) (int) y * (int) y;
    if( LinkedItemList.debugMode )
      GridBase.stopRequested = !bool;
  }

  public void removeNode(Node n) {
    throw new IllegalStateException("Please call removeNode(Node,double,double) instead");
  }

  /**
   * An empty cell returns x. Otherwise the mean is kept between getLeft and getCenterX, so with x
   * 10 and width 4 a mean of 15 returns 12.
   */
  public double getMeanX() {
    if (nodes.size() == 0) {
      return x;
    }
    double result = (double) sumX / nodes.size();
    if (result < getLeft()) {
      return getLeft();
    }
    if (result > getCenterX()) {
      return getCenterX();
    }
    return result;
  }

  public double getMeanY() {
    if (nodes.size() == 0) {
      return y;
    }
    double result = (double) sumY / nodes.size();
    if (result < getTop())
      return getTop();
    if (result > getCenterY())
      return getCenterY();
    return result;
  }

  /**
   * Returns the sample standard deviation from Deviation. The x values 2 and 4 give
   * sqrt((2*20-36)/2), about 1.41.
   */
  public double getVarianceX() {
    return Deviation.compute(nodes.size(), sumX, sumXSquared);
  }

  public double getVarianceY() {
    return Deviation.compute(nodes.size(), sumY, sumYSquared);
  }
}
