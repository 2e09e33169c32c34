package app.layout.segments;

/**
 * A square matrix of ints indexed by segment index, as the constraint graph
 * keeps its longest path lengths and reachability in it.
 */
class LayeringFlags {
  private final int[][] values;

  LayeringFlags(int size) {
    values = new int[size][size];
  }

  int get(int row, int column) {
    return values[row][column];
  }

  void set(int row, int column, int value) {
    values[row][column] = value;
  }
}
