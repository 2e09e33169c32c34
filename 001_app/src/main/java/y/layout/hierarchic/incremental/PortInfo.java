/*
 * Holds margins, a size, a position, a visibility flag and an index for one entry, and orders
 * entries by ascending index. A second set of accessors exposes the same fields under column
 * names. Each column value is therefore read and written through the matching margin, size or
 * position field, with that field's checks.
 */
package y.layout.hierarchic.incremental;

/**
 * Margins and position data stored for an index; instances are ordered by
 * their index.
 */
public class PortInfo implements Comparable {

    private PartitionGrid context;
    private double left, right, top, bottom;
    private double width, height;
    private double x, y;
    private int index;
    private boolean visible;
    
    PortInfo(int index, PartitionGrid context) {
        this.index = index;
        this.context = context;
        // Visible starts true, so isIndexFixed is true until cleared.
        this.visible = true;
    }
    /**
     * Returns the index.
     */
    public int getIndex() { return index; }
    
    /**
     * Package-private, so only this package can renumber an entry, which changes its sort order.
     */
    void setIndex(int index) { this.index = index; }

    /**
     * Ascending by index; equal indexes compare as 0, and an argument that is not a PortInfo fails
     * the cast with ClassCastException.
     */
    public int compareTo(Object o) {
        int index2 = ((PortInfo)o).index;
        if(index < index2) return -1;
        if(index == index2) return 0;
        return 1;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        if(left < 0) throw new IllegalArgumentException();
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        if(right < 0) throw new IllegalArgumentException();
        this.right = right;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        if(top < 0) throw new IllegalArgumentException();
        this.top = top;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        // Unlike the other margins, bottom accepts negative values.
        this.bottom = bottom;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        // Height must lie in [0, 1], which is also the range tightness inherits.
        if(height < 0 || height > 1)
        	throw new IllegalArgumentException();
        this.height = height;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // As a column of a partition grid: the insets, the minimum width, the tightness and whether
    // its index is fixed, and the position and width that the layout computed.

    public double getComputedPosition() { return getX(); }

    public void setComputedPosition(double position) { setX(position); }

    public double getComputedWidth() { return getWidth(); }

    public void setComputedWidth(double width) { setWidth(width); }

    public double getLeftInset() { return getLeft(); }

    public void setLeftInset(double inset) { setLeft(inset); }

    public double getRightInset() { return getRight(); }

    public void setRightInset(double inset) { setRight(inset); }

    /**
     * Minimum width shares the top field, so a negative value is rejected and changing one changes
     * the other.
     */
    public double getMinimumWidth() { return getTop(); }

    public void setMinimumWidth(double width) { setTop(width); }

    public double getTightness() { return getHeight(); }

    public void setTightness(double tightness) { setHeight(tightness); }

    public boolean isIndexFixed() { return isVisible(); }

    public void setIndexFixed(boolean fixed) { setVisible(fixed); }
}
