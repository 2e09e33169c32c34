package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;

/**
 * The layout of a label: its box, the bounds around that box, and the parameter of its label
 * model that describes the position.
 */
public interface NodeLayoutInfo {

    /** Returns the box of the label.*/
    BoundsBox getList();

    /** Moves the label to the given box.*/
    void setList(BoundsBox box);

    /** Returns the axis-parallel bounds of the label's box.*/
    Bounds getKey();

    /** Returns the model parameter of the label.*/
    Object getValue();

    /** Sets the model parameter of the label.*/
    void setValue(Object value);

    default BoundsBox getBox() { return getList(); }

    default void setBox(BoundsBox box) { setList(box); }

    default void setBounds(BoundsBox box) { setList(box); }

    default Bounds getBounds() { return getKey(); }

    default Object getModelParameter() { return getValue(); }

    default void setModelParameter(Object value) { setValue(value); }

    default Object getPosition() { return getValue(); }

    default Object getOffset() { return getValue(); }

    default void setPosition(Object value) { setValue(value); }

    default BoundsBox getLabelBox() { return getList(); }

    default void setBoundingBox(BoundsBox box) { setList(box); }

    /** Returns the size of the label's box.*/
    default Rect getSize() { return new Rect(getList().getWidth(), getList().getHeight()); }

    default Point getLocation() { return getList().getLocation(); }

    /**
     * A box whose up vector points downwards shows the label upside down.
     */
    default boolean isMirrored() { return getList().getUpY() > 0; }
}
