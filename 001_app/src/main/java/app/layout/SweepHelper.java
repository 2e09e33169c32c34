package app.layout;

import app.geometry.BoundsBox;

/**
 * The offsets of an edge label as its copies exchange them: the X offset is the model parameter
 * and the Y offset the label's box.
 */
public interface SweepHelper extends NodeLayoutInfo {

    default Object getOffsetX() { return getValue(); }

    default void setOffsetX(Object value) { setValue(value); }

    default BoundsBox getOffsetY() { return getList(); }

    default void setOffsetY(BoundsBox box) { setList(box); }
}
