package layout.organic2.grid;

import java.util.ArrayList;
import java.util.List;

import app.graph.Node;
import app.layout.NodeLayout;

public class GridRegion extends GridBase {
  public GridRegion(double cellWidth, double cellHeight) {
    super(cellWidth, cellHeight);
  }

  /**
   * Registers the node in every cell its bounding box touches.
   */
  public void addNode(Node n, NodeLayout l) {
    boolean bool = stopRequested;
    for(Cell cell: (List<Cell>) cellsInRect(l.getX(), l.getY(), l.getWidth(), l.getHeight())) {
      cell.addNode(n);
      if( bool)
        break;
    }
  }

  public void removeNode(Node n, NodeLayout l) {
    boolean bool = stopRequested;
    for(Cell cell: (List<Cell>) cellsInRect(l.getX(), l.getY(), l.getWidth(), l.getHeight())) {
      cell.removeNode(n);
      if( bool)
        break;
    }
  }

  /**
   * Both edges are inclusive, so a box ending exactly on a cell border also includes the next
   * cell.
   */
  public List cellsInRect(double x, double y, double w, double h) {
    boolean bool = stopRequested;
    // an empty grid has no origin yet; its first cell is centred on the box, as in the other grids
    getOrCreateCell(x + w / 2.0D, y + h / 2.0D);
    int left = toColumn(x);
    int top = toRow(y);
    int right = toColumn(x + w);
    int bottom = toRow(y + h);
    // Only a negative left or top index moves the origin; right and bottom growth happens inside
    // the loop.
    if (left <= right && top <= bottom && (left < 0 || top < 0)) {
      // growing towards negative indices moves the origin, so grow first and recompute
      getCell(left, top);
      left = toColumn(x);
      top = toRow(y);
      right = toColumn(x + w);
      bottom = toRow(y + h);
    }
    List result = new ArrayList();
    for(int rowNo = top; rowNo <= bottom; rowNo++) {
      for(int colNo = left; colNo <= right; colNo++) {
        result.add(getCell(colNo, rowNo));
        if( bool)
          break;
      }
      if( bool)
        break;
    }
    return result;
  }
}
