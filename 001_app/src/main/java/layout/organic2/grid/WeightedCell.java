/*
 * Adds a per-node weight to the coordinate statistics and sums the weight and its square for
 * getMean and getDeviation. The two-argument methods throw, so every change also updates the
 * weight sums. NaN inputs are rejected before anything changes.
 */
package layout.organic2.grid;

import app.graph.Node;

public class WeightedCell extends StatsCell {
  private int weightSum;
  private long weightSquareSum;

  public WeightedCell(double x, double y, double width, double height) {
    super(x, y, width, height);
  }

  public double getDeviation() {
    return Deviation.compute(nodes.size(), weightSum, weightSquareSum);
  }

  /**
   * An empty cell reports a mean weight of 0.
   */
  public double getMean() {
    if (nodes.size() == 0) {
      return 0.0D;
    }
    return (double) weightSum / nodes.size();
  }

  public void removeWeighted(Node n, double x, double y, double z) {
    if( Double.isNaN(x))
      throw new IllegalArgumentException("x is NaN");
    if( Double.isNaN(y))
      throw new IllegalArgumentException("y is NaN");
    if( Double.isNaN(z))
      throw new IllegalArgumentException("z is NaN");
    // Calls the parent's version directly, because this class's own override throws.
    super.removeWithStats(n, x, y);
    // The sum is truncated to int after each step, so fractions are lost: 3 plus 2.6 stores 5.
    weightSum = (int)(weightSum - z);
    weightSquareSum = (long)(weightSquareSum - z
      * z);
  }

  public void addWeighted(Node n, double x, double y, double z) {
    if( Double.isNaN(x))
      throw new IllegalArgumentException("x is NaN");
    if( Double.isNaN(y))
      throw new IllegalArgumentException("y is NaN");
    if( Double.isNaN(z))
      throw new IllegalArgumentException("z is NaN");
    super.addWithStats(n, x, y);
    weightSum = (int)(weightSum + z);
    weightSquareSum = (long)(weightSquareSum + z
      * z);
  }

  @Override
  public void addWithStats(Node n, double x, double y) {
    throw new IllegalStateException("Please call addNode(Node,double,double,double) instead");
  }

  @Override
  public void removeWithStats(Node n, double x, double y) {
    throw new IllegalStateException("Please call removeNode(Node,double,double,double) instead");
  }
}
