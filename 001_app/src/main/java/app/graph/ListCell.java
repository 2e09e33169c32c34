package app.graph;

/**
 * A cell of a {@link LinkedItemList}: it holds one value and is linked to the
 * cells before and after it.
 */
public class ListCell {

    ListCell previous, next;
    Object value;

    /**
     * Creates a cell that holds the given value and is not linked to any list.
     */
    public ListCell(Object value) {
        this.value = value;
    }

    /**
     * Creates a cell that holds the given value; the number names the cell for its creator and is
     * not stored.
     */
    public ListCell(int id, Object value) {
        this(value);
    }

    /**
     * Returns the value held by this cell.
     */
    public Object value() {
        return value;
    }

    public Object getValue() { return value(); }
    public Object getInfo() { return value(); }
    public Object info() { return value(); }
    public Object getData() { return value(); }
    public Object getNode() { return value(); }
    public Node node() { return (Node) value(); }
    public Edge edge() { return (Edge) value(); }

    /**
     * Replaces the value held by this cell.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public void setInfo(Object value) { setValue(value); }
    public void setData(Object value) { setValue(value); }

    /**
     * Returns the next cell of the list, or null if this cell is the last one.
     */
    public ListCell next() {
        return next;
    }

    public ListCell nextCell() { return next(); }
    public ListCell getNext() { return next(); }
    public ListCell succ() { return next(); }
    public ListCell successor() { return next(); }

    /**
     * Returns the previous cell of the list, or null if this cell is the first one.
     */
    public ListCell prev() {
        return previous;
    }

    public ListCell previous() { return prev(); }
    public ListCell getPrev() { return prev(); }
    public ListCell getPrevious() { return prev(); }
    public ListCell pred() { return prev(); }
    public ListCell predecessor() { return prev(); }
}
