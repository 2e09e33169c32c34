/*
 * Keeps a rectangular array of cells around the nodes and grows it on demand in any direction. A
 * point maps to a column and row by subtracting the origin and dividing by the cell size. Indices
 * outside the array make getCell add rows or columns, and growth toward negative indices moves the
 * origin, so existing cells get new indices. Subclasses decide how addNode and removeNode file
 * nodes and which cell type newCell builds. Several loops read the static stopRequested flag once
 * at entry and cut their work short when it is set.
 */
package layout.organic2.grid;

import java.util.ArrayList;
import java.util.List;

import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;

public abstract class GridBase {
  protected double originX;
  protected double originY;
  /**
   * Indexed [row][column]. Row 0 has the smallest y and column 0 the smallest x, and every row has
   * the same length, so cells[0].length is the column count.
   */
  protected Cell[][] cells;
  /**
   * Counts cells (rows times columns), not graph nodes; updateOrigin treats zero as an empty
   * array.
   */
  private int nodeCount;
  protected double cellWidth;
  protected double cellHeight;
  public static boolean stopRequested;

  protected GridBase(double cellWidth, double cellHeight) {
    cells = new Cell[0][0];
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
  }

  public void clear() {
    originX = 0;
    originY = 0;
    cells = new Cell[0][0];
    nodeCount=0;
  }

  /**
   * The first call makes a 1x1 array whose cell is centred on the point, then takes the origin
   * from that cell. updateNodeCount must run first, or updateOrigin would see zero and skip. With
   * cell width 10 and a first x of 25, originX becomes 20, so a later x of 37 maps to column 1.
   */
  public Cell getOrCreateCell(double x, double y) {
    if (cells.length == 0) {
      cells = new Cell[1][1];
      cells[0][0] = newCell(x, y);
      updateNodeCount();
      updateOrigin();
      return cells[0][0];
    }
    return getCell(toColumn(x), toRow(y));
  }

  // Appends rows until the given row index exists.
  private void growTop(int row) {
    boolean stopLocal = stopRequested;
    int width = cells[0].length;
    Cell[][] newCells = new Cell[row + 1][width];
    System.arraycopy(cells, 0, newCells, 0, cells.length);
    int numRows = newCells.length;
    for(int y = cells.length; y < numRows; y++) {
      double cellsY = y * cellHeight + originY + cellHeight / 2.0;
      Cell[] newCellsY = newCells[y];
      if( stopLocal)
        return;
      for(int x = 0; x < width; x++) {
        newCellsY[x]  = newCell(cells[0][x].getX(), cellsY);
        if( stopLocal)
          break;
      }
      if( stopLocal)
        break;
    }
    cells = newCells;
    updateNodeCount();
  }

  // Prepends rows down to the given negative row index and moves the origin.
  private void growBottom(int row) {
    boolean stopLocal = stopRequested;
    int oldHeight = cells.length;
    // row is negative, so the missing rows are added to the old height. Three rows and row -2 give
    // five: the old rows are copied to indices 2 to 4, and rows -1 and -2 are built at indices 1
    // and 0.
    int delta = oldHeight - row;
    int width = cells[0].length;
    Cell[][] newCells = new Cell[delta][width];
    System.arraycopy(cells, 0, newCells, newCells.length - oldHeight, cells.length);
    int y = -1;
    while(y >= row) {
      Cell[] newCellsY = newCells[y - row];
      double cellY = y * cellHeight + originY + cellHeight / 2.0;
      if( stopLocal)
        return;
      for(int x = 0; x < width; x++) {
        newCellsY[x]  = newCell(cells[0][x].getX(), cellY);
        if( stopLocal)
          break;
      }
      y--;
      if( stopLocal)
        break;
    }
    cells = newCells;
    // Runs after cells is replaced, so the origin is taken from the new first row. From then on
    // every old row index is larger by -row.
    updateOrigin();
    updateNodeCount();
  }

  // Appends columns until the given column index exists.
  private void growRight(int x) {
    boolean stopLocal = stopRequested;
    int height = cells.length;
    Cell[][] newCells = new Cell[height][x + 1];
    for(int y = 0; y < height; y++) {
      Cell[] oldCellsY = cells[y];
      Cell[] newCellsY = newCells[y];
      System.arraycopy(oldCellsY, 0, newCellsY, 0, oldCellsY.length);
      double cellY = oldCellsY[0].getY();
      if( stopLocal)
        return;
      for(int col = oldCellsY.length; col < newCellsY.length; col++) {
        newCellsY[col]  = newCell(col * cellWidth + originX + cellWidth / 2.0, cellY);
        if( stopLocal)
          break;
      }
      if( stopLocal)
        break;
    }
    cells = newCells;
    updateNodeCount();
  }

  // Prepends columns down to the given negative column index and moves the origin.
  private void growLeft(int x) {
    boolean stopLocal = stopRequested;
    int oldWidth = cells[0].length;
    int height = cells.length;
    int delta = oldWidth - x;
    Cell[][] newCells = new Cell[height][delta];
    for(int y = 0; y < height; y++) {
      Cell[] oldCellsY = cells[y];
      Cell[] newCellsY = newCells[y];
      System.arraycopy(oldCellsY, 0, newCellsY, newCellsY.length - oldWidth, oldCellsY.length);
      double cellY = oldCellsY[0].getY();
      if( stopLocal)
        return;
      for(int col = -1; col >= x; col--) {
        newCellsY[col - x] = newCell(col * cellWidth + originX + cellWidth / 2.0, cellY);
        if( stopLocal)
          break;
      }
      if( stopLocal)
        break;
    }
    cells = newCells;
    updateOrigin();
    updateNodeCount();
  }

  private void updateNodeCount() {
    if (cells.length == 0) {
      nodeCount = 0;
      return;
    }
    nodeCount = cells.length * cells[0].length;
  }

  // Index of the cell containing c; negative values are rounded down.
  int toIndex(double c, double cellWidth) {
    double cellsX = c / cellWidth;
    int result;
    // A cast truncates toward zero, so -0.5 would land in column 0 with the cells right of the
    // origin; floor gives -1.
    if (cellsX < 0) {
      result = (int) Math.floor(cellsX);
      if( !stopRequested)
        return result;
    }
    result = (int) cellsX;
    return result;
  }

  private void updateOrigin() {
    if (nodeCount == 0)
      return;
    originX = cells[0][0].getLeft();
    originY = cells[0][0].getTop();
  }

  /**
   * Every grow path builds its cells here, so a subclass that overrides this gets only cells of
   * its own type, which its casts of getOrCreateCell results rely on.
   */
  protected Cell newCell(double x, double y) {
    return new Cell(x, y, cellWidth, cellHeight);
  }

  public int getNodeCount() {
    return nodeCount;
  }

  public Cell[][] getCells() {
    return cells;
  }

  public void addAllNodes(LayoutGraph gw) {
    boolean stopLocal = stopRequested;
    for(NodeCursor nc = gw.nodes(); nc.ok(); nc.next()) {
      Node sn = nc.node();
      addNode(sn, gw.getNodeLayout(sn));
      if( stopLocal)
        break;
    }
  }

  public abstract void addNode(Node node, NodeLayout layout);

  public abstract void removeNode(Node node, NodeLayout layout);

  /**
   * Negative indices are handled first. After growLeft or growBottom the origin has moved, so the
   * requested cell sits at index 0; column -2, for example, adds two columns and then column 0 is
   * the one wanted. The right and top checks then compare against the grown array.
   */
  protected Cell getCell(int x, int y) {
    if (x < 0) {
      growLeft(x);
      x = 0;
    }
    if (y < 0) {
      growBottom(y);
      y = 0;
    }
    if (x >= cells[0].length)
      growRight(x);
    if (y >= cells.length)
      growTop(y);
    return cells[y][x];
  }

  protected int toColumn(double x) {
    return toIndex(x - originX, cellWidth);
  }

  protected int toRow(double y) {
    return toIndex(y - originY, cellHeight);
  }

  /**
   * Collects each cell that holds nodes, other than s, whose stored position lies more than one
   * cell width away in x or one cell height away in y. This leaves out s and the cells touching
   * it, and it scans the whole array.
   */
  public List findNearby(Cell s) {
    boolean bool = stopRequested;
    List result = new ArrayList(Math.max(1, this.nodeCount - 4));
    for(int y = 0; y < cells.length; y++) {
      Cell[] cell = cells[y];
      for(int x = 0; x < cell.length; x++) {
        Cell t = cell[x];
        int n = t.getNodeCount();
        if( bool)
          break;
        if (n != 0 && t != s && ((Math.abs(t.getX() - s.getX()) > cellWidth) || (Math.abs(t.getY() - s.getY()) > cellHeight)))
          result.add(t);
        if( bool)
          break;
      }
      if( bool)
        break;
    }
    return result;
  }

  /**
   * Maps the cell's stored position back to a column and row, and returns the up to eight
   * surrounding cells that lie inside the array. Unlike getCell, it never grows the grid.
   */
  public List getNeighbors(Cell n) {
    boolean bool = stopRequested;
    int x = toColumn(n.getX());
    int y = toRow(n.getY());
    List result = new ArrayList(8);

    addIfInBounds(result, x - 1, y - 1);
    addIfInBounds(result, x, y - 1);
    addIfInBounds(result, x + 1, y - 1);

    addIfInBounds(result, x - 1, y);
    addIfInBounds(result, x + 1, y);

    addIfInBounds(result, x - 1, y + 1);
    addIfInBounds(result, x, y + 1);
    addIfInBounds(result, x + 1, y + 1);
    if( bool)
      LinkedItemList.debugMode = !LinkedItemList.debugMode;
    return result;
  }

  private void addIfInBounds(List n, int x, int y) {
    if (x < 0)
      return;
    if (x >= this.cells[0].length)
      return;
    if (y < 0)
      return;
    if (y >= this.cells.length)
      return;
    n.add(this.cells[y][x]);
  }

}
