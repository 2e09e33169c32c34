package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.layout.PartitionLayouter;
import java.util.Collection;

/**
 * A grid of rows and columns that partitions the drawing area. The graph holds it under
 * {@link #PARTITION_GRID_DPKEY}; each node may be assigned a cell under
 * {@link #PARTITION_CELL_DPKEY}.
 */
public class PartitionGrid {

    /**
     * Data provider key for the grid of a graph; the provider is asked with the graph itself.
     */
    public static final Object PARTITION_GRID_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_GRID_DPKEY";

    /**
     * Data provider key for the {@link EndpointPairs cell} of each node.
     */
    public static final Object PARTITION_CELL_DPKEY = "y.layout.hierarchic.incremental.PartitionGrid.PARTITION_CELL_DPKEY";

    public static final Object DP_KEY = PARTITION_CELL_DPKEY;

    private final LinkedItemList rows = new LinkedItemList();
    private final LinkedItemList columns = new LinkedItemList();

    /**
     * Creates a grid with the given numbers of rows and columns.
     */
    public PartitionGrid(int rowCount, int columnCount) {
        for (int i = 0; i < rowCount; i++) {
            rows.add(new PartitionRow(i));
        }
        for (int i = 0; i < columnCount; i++) {
            columns.add(new PortInfo(i, this));
        }
    }

    /**
     * Returns the grid of the given graph, or <code>null</code> if it has none.
     */
    public static PartitionGrid getPartitionGrid(Graph graph) {
        DataProvider dp = graph.getDataProvider(PARTITION_GRID_DPKEY);
        return dp != null ? (PartitionGrid) dp.get(graph) : null;
    }

    public static PartitionGrid get(Graph graph) { return getPartitionGrid(graph); }

    /**
     * Returns the rows, {@link PartitionRow} objects ordered by index.
     */
    public LinkedItemList getRows() {
        return rows;
    }

    public LinkedItemList rows() { return getRows(); }

    /**
     * Returns the columns, {@link PortInfo} objects ordered by index.
     */
    public LinkedItemList getColumns() {
        return columns;
    }

    public LinkedItemList columns() { return getColumns(); }

    public PartitionRow getRow(int index) {
        return (PartitionRow) rows.get(index);
    }

    public PortInfo getColumn(int index) {
        return (PortInfo) columns.get(index);
    }

    /**
     * Returns the cell of the given row and column.
     */
    public EndpointPairs createCellId(PartitionRow row, PortInfo column) {
        return new EndpointPairs(row, column);
    }

    public EndpointPairs createCellId(int rowIndex, int columnIndex) {
        return createCellId(getRow(rowIndex), getColumn(columnIndex));
    }

    /**
     * Returns the cell that spans the given rows and columns.
     */
    public EndpointPairs createCellSpanId(Collection rows, Collection columns) {
        return new EndpointPairs(rows, columns);
    }

    /**
     * Returns the orientation in which the graph is laid out: 0 top to bottom, 1 left to right,
     * 2 bottom to top, 3 right to left, as the orientation stage running around the layout tells.
     */
    public byte getLayoutMode(Graph graph) {
        DataProvider dp = graph.getDataProvider(PartitionLayouter.ORIENTATION_DPKEY);
        return dp != null ? ((PartitionLayouter) dp.get(graph)).getOrientation() : 0;
    }

    /**
     * Returns whether the orientation stage mirrors the layout.
     */
    public boolean isReversed(Graph graph) {
        DataProvider dp = graph.getDataProvider(PartitionLayouter.ORIENTATION_DPKEY);
        if (dp == null) {
            return false;
        }
        PartitionLayouter stage = (PartitionLayouter) dp.get(graph);
        return stage.hasFlag(stage.getOrientation());
    }

    /**
     * The rows and columns of a grid keep the order of their indices, so nothing is to be placed
     * before a layout.
     */
    public boolean needsPlacement() {
        return false;
    }

    public boolean needsRepositioning() {
        return false;
    }

    public void placeEdges(Graph graph) {
        throw new UnsupportedOperationException();
    }

    public void repositionPorts(Graph graph) {
        throw new UnsupportedOperationException();
    }
}
