package y.layout.hierarchic.incremental;

/**
 * A row of a {@link PartitionGrid}: its index and the position and height that the last layout
 * gave it.
 */
public class PartitionRow {

    private final int index;
    private double computedPosition;
    private double computedHeight;
    private double minimumHeight;
    private double topInset;
    private double bottomInset;
    private double tightness;
    private boolean indexFixed;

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

    public double getMinimumHeight() {
        return minimumHeight;
    }

    public void setMinimumHeight(double height) {
        this.minimumHeight = height;
    }

    public double getTopInset() {
        return topInset;
    }

    public void setTopInset(double inset) {
        this.topInset = inset;
    }

    public double getBottomInset() {
        return bottomInset;
    }

    public void setBottomInset(double inset) {
        this.bottomInset = inset;
    }

    /**
     * Returns how strongly the layout pulls the row together, from 0 to 1.
     */
    public double getTightness() {
        return tightness;
    }

    public void setTightness(double tightness) {
        this.tightness = tightness;
    }

    /**
     * Returns whether the row keeps its index when the rows are ordered.
     */
    public boolean isIndexFixed() {
        return indexFixed;
    }

    public void setIndexFixed(boolean fixed) {
        this.indexFixed = fixed;
    }

    public double getY() { return getComputedPosition(); }

    public double getHeight() { return getComputedHeight(); }

    public void setComputedY(double y) { setComputedPosition(y); }
}
