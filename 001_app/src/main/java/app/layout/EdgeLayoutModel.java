/*
 * Defines a label model through four abstract methods: createDefaultState, createLabelLayout,
 * createPortPath and findLabelPosition. Every default method forwards to one of these, so an
 * implementation supplies only those four. The size-taking variants pass size and parameter
 * straight to createLabelLayout. computeLabelBox(BoundsBox, ...) and place first ask
 * findLabelPosition for the parameter nearest to the given box, then lay the label out with that
 * parameter.
 */
package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Rect;
import app.graph.LinkedItemList;

public interface EdgeLayoutModel {
    Object createDefaultState();

    BoundsBox createLabelLayout(Rect newDimension, NodeLayout edgeProxy, Object modelParameter);

    LinkedItemList createPortPath(LayoutGraphProvider lgWrapper, NodeLayout edgeProxy);

    Object findLabelPosition(BoundsBox labelBounds, NodeLayout edgeProxy);

    /**
     * getState, getDefaultParameter and createDefaultKey each call createDefaultState anew, so
     * whether they share one object depends entirely on the implementation.
     */
    default Object getState() { return createDefaultState(); }

    default Object getDefaultParameter() { return createDefaultState(); }

    default Object createDefaultKey() { return createDefaultState(); }

    default LinkedItemList getLabelCandidates(LayoutGraphProvider label, NodeLayout owner) { return createPortPath(label, owner); }

    default BoundsBox placeLabel(Rect size, NodeLayout owner, Object param) { return createLabelLayout(size, owner, param); }

    default BoundsBox getLabelLayout(Rect size, NodeLayout owner, Object param) { return createLabelLayout(size, owner, param); }

    default BoundsBox getLabelPlacement(Rect size, NodeLayout owner, Object param) { return createLabelLayout(size, owner, param); }

    default BoundsBox computeLabelBox(Rect size, NodeLayout owner, Object param) { return createLabelLayout(size, owner, param); }

    /**
     * Only the size of the Bounds is used; its position is dropped.
     */
    default BoundsBox createBounds(Bounds size, NodeLayout owner, Object param) { return createLabelLayout(size.getSize(), owner, param); }

    /**
     * Returns the box at the model position nearest to the given box.
     */
    default BoundsBox computeLabelBox(BoundsBox box, NodeLayout owner) {
        // The box keeps its width and height, but its position is replaced by wherever the chosen
        // parameter puts it.
        return createLabelLayout(new Rect(box.getWidth(), box.getHeight()), owner, findLabelPosition(box, owner));
    }

    /**
     * Places a label of the given bounds' size at the model position nearest to those bounds.
     */
    default BoundsBox place(Bounds bounds, NodeLayout owner) {
        return createLabelLayout(bounds.getSize(), owner, findLabelPosition(new BoundsBox(bounds), owner));
    }

    /**
     * The models place labels upright, so a mirrored label gets the same position.
     */
    default BoundsBox place(Bounds bounds, NodeLayout owner, boolean mirrored) {
        return place(bounds, owner);
    }
}
