/*
 * Adds no fields or methods of its own: each of the four constructors hands its arguments
 * unchanged to the matching Label constructor, so all state and behavior of an instance come from
 * Label.
 */
package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;

/**
 * A {@link Label} with the same constructors.
 */
public class PathLayout extends Label {

    public PathLayout(Point offset, Rect bounds, Object labelText, LayoutGraphProvider model) {
        super(offset, bounds, labelText, model);
    }

    public PathLayout(BoundsBox box, Object labelText, LayoutGraphProvider model, boolean offset) {
        super(box, labelText, model, offset);
    }

    /**
     * Same arguments as the first constructor plus the trailing flipped flag, which is passed on
     * to Label as is.
     */
    public PathLayout(Point offset, Rect bounds, Object labelText, LayoutGraphProvider model, boolean flipped) {
        super(offset, bounds, labelText, model, flipped);
    }

    public PathLayout(double width, double height, LayoutGraphProvider model, boolean internal) {
        super(width, height, model, internal);
    }
}
