/*
 * Grid of WeightedCells in which each node is filed by its layout centre, with a weight taken from
 * the WeightProvider given at construction.
 */
package layout.organic2.grid;

import app.graph.Node;
import app.layout.NodeLayout;

public class WeightedGrid extends GridBase {
  public static interface WeightProvider {
    public abstract double weightOf(Node node);
  }

  private WeightProvider weights;

  public WeightedGrid(double cellWidth, double cellHeight, WeightProvider weights) {
    super(cellWidth, cellHeight);
    this.weights = weights;
  }

  public void addNode(Node n, NodeLayout l) {
    addAt(n, l.getX() + l.getWidth() / 2.0D, l.getY() + l.getHeight() / 2.0D);
  }

  public void removeNode(Node n, NodeLayout l) {
    removeAt(n, l.getX() + l.getWidth() / 2.0D, l.getY() + l.getHeight() / 2.0D);
  }

  /**
   * The provider is asked again on removal, so it must return the weight used when the node was
   * added, or the cell's sums drift.
   */
  public void removeAt(Node n, double x, double y) {
    removeWeighted(n, x, y, weights.weightOf(n));
  }

  public void removeWeighted(Node n, double x, double y, double weight) {
    weightedCellAt(x, y).removeWeighted(n, x, y, weight);
  }

  public void addAt(Node n, double x, double y) {
    addWeighted(n, x, y, weights.weightOf(n));
  }

  /**
   * A caller that passes an explicit weight bypasses the provider, and must then use the same
   * weight on removal.
   */
  public void addWeighted(Node n, double x, double y, double weight) {
    weightedCellAt(x, y).addWeighted(n, x, y, weight);
  }

  public WeightedCell weightedCellAt(double x, double y) {
    return (WeightedCell)this.getOrCreateCell(x, y);
  }

  protected Cell newCell(double x, double y) {
    return new WeightedCell(x, y, cellWidth, cellHeight);
  }
}
