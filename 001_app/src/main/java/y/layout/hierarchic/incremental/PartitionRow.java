package y.layout.hierarchic.incremental;

/**
 * A row of a {@link PartitionGrid}: its index and the position and height that the last layout
 * gave it.
 */
public class PartitionRow {

    private final int index;
    private double computedPosition;
    private double computedHeight;

    PartitionRow(int index) {
        this.index = index;
    }

    /**
     * Returns the index of the row in its grid, counted from the top.
     */
    public int getIndex() {
        return index;
    }

    public double getComputedPosition() {
        return computedPosition;
    }

    public void setComputedPosition(double position) {
        this.computedPosition = position;
    }

    public double getComputedHeight() {
        return computedHeight;
    }

    public void setComputedHeight(double height) {
        this.computedHeight = height;
    }

    public double getY() { return getComputedPosition(); }

    public double getHeight() { return getComputedHeight(); }

    public void setComputedY(double y) { setComputedPosition(y); }
}
