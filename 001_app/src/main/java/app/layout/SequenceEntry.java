package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.graph.Node;

/**
 * An entry that holds a key, a {@link BoundsBox} for that key, a user value,
 * a model and the node for which the entry is defined.
 */
public class SequenceEntry implements LayoutGraphProvider {

    private EdgeLayoutModel model;
    private Object value;
    private Bounds key;
    private Node node;
    private BoundsBox list;

    /** Constructor.
     * @param model The model of this entry.
     * @param value The value associated with this entry.
     * @param key The object contained in this entry.
     * @param node The node for which this entry is defined.*/
    public SequenceEntry(EdgeLayoutModel model, Object value, Bounds key, Node node) {
        // This constructor wraps the single key in a new BoundsBox, so getList is never null.
        this.model = model;
        this.value = value;
        this.key = key;
        this.node = node;
        this.list = new BoundsBox(key);
    }

    /** Constructor.
     * @param model The model of this entry.
     * @param value The value associated with this entry.
     * @param list The objects contained in this entry.
     * @param node The node for which this entry is defined.*/
    public SequenceEntry(EdgeLayoutModel model, Object value, BoundsBox list, Node node) {
        this.model = model;
        this.value = value;
        // The key is taken from the box's first element, so the box must not be null.
        this.key = list.first();
        this.list = list;
        this.node = node;
    }

    /** Returns the element that is represented by this entry.*/
    public Bounds getKey() {
        return this.key;
    }

    /** Returns the box holding the elements of this entry.*/
    public BoundsBox getList() {
        return this.list;
    }

    /** Returns the model of this entry.*/
    public EdgeLayoutModel getLayoutGraph() {
        // Returns the model passed to the constructor.
        return this.model;
    }

    /** Sets the additional user data for this entry.*/
    public void setValue(Object value) {
        // Model and node stay fixed; the box changes only through setList.
        this.value = value;
    }

    /** Replaces the box of this entry; the key becomes the box's first element.*/
    public void setList(BoundsBox list) {
        this.list = list;
        this.key = list.first();
    }

    /** Returns the additional user data for this entry.*/
    public Object getValue() {
        return this.value;
    }

    /** Returns the node for which this entry is defined.*/
    public Node getNode() {
        return node;
    }
}
