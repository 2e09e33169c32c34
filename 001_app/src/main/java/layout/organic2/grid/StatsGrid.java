/*
 * Grid of StatsCells in which each node is filed by the centre of its layout box.
 */
package layout.organic2.grid;

import app.graph.Node;
import app.layout.NodeLayout;

public class StatsGrid extends GridBase {
  public StatsGrid(double cellWidth, double cellHeight) {
    super(cellWidth, cellHeight);
  }

  public void addNode(Node n, NodeLayout l) {
    // The centre is x plus half the width, so a box at x 0 with width 20 is filed at 10.
    addAt(n, l.getX() + l.getWidth() / 2.0D, l.getY() + l.getHeight() / 2.0D);
  }

  public void removeNode(Node n, NodeLayout l) {
    removeAt(n, l.getX() + l.getWidth() / 2.0D, l.getY() + l.getHeight() / 2.0D);
  }

  /**
   * The cell is looked up again from the coordinates, so a removal needs the same centre as the
   * add.
   */
  public void removeAt(Node n, double x, double y) {
    statsCellAt(x, y).removeWithStats(n, x, y);
  }

  public void addAt(Node n, double x, double y) {
    statsCellAt(x, y).addWithStats(n, x, y);
  }

  public StatsCell statsCellAt(double x, double y) {
    return (StatsCell)this.getOrCreateCell(x, y);
  }

  protected Cell newCell(double x, double y) {
    return new StatsCell(x, y, cellWidth, cellHeight);
  }
}
