package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Rect;
import app.graph.LinkedItemList;

/**
 * Places the labels of an edge along its path. A model parameter describes one position; the
 * model turns it into a label box and back.
 */
public interface EdgeLabelModel {

    /** Returns the parameter of the default position.*/
    Object createParameters();

    /** Returns the box of a label of the given size at the position the parameter describes.*/
    BoundsBox placeLabel(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter);

    /** Returns the candidate positions of the given label.*/
    LinkedItemList createLabelPlacements(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target);

    /** Returns the parameter of the position nearest to the given box.*/
    Object computeLabelPlacement(BoundsBox label, EdgePath path, NodeLayout source, NodeLayout target);

    default Object defaultState() { return createParameters(); }

    default Object getDefaultParameter() { return createParameters(); }

    default Object createDefaultKey() { return createParameters(); }

    default LinkedItemList getLabelCandidates(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target) {
        return createLabelPlacements(label, path, source, target);
    }

    default BoundsBox createBounds(Bounds size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter) {
        return placeLabel(size.getSize(), path, source, target, parameter);
    }

    default BoundsBox getLabelLayout(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter) {
        return placeLabel(size, path, source, target, parameter);
    }

    default BoundsBox getLabelPlacement(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter) {
        return placeLabel(size, path, source, target, parameter);
    }

    default BoundsBox computeLabelBox(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter) {
        return placeLabel(size, path, source, target, parameter);
    }

    /**
     * Returns the box at the model position nearest to the given box.
     */
    default BoundsBox computeLabelBox(BoundsBox box, EdgePath path, NodeLayout source, NodeLayout target) {
        return placeLabel(new Rect(box.getWidth(), box.getHeight()), path, source, target,
                computeLabelPlacement(box, path, source, target));
    }

    default LinkedItemList computePath(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target) {
        return createLabelPlacements(label, path, source, target);
    }

    default Object computePosition(BoundsBox label, EdgePath path, NodeLayout source, NodeLayout target) {
        return computeLabelPlacement(label, path, source, target);
    }

    default Object createParameter(BoundsBox label, EdgePath path, NodeLayout source, NodeLayout target) {
        return computeLabelPlacement(label, path, source, target);
    }

    /**
     * Places a label of the given bounds' size at the model position nearest to those bounds.
     */
    default BoundsBox place(Bounds bounds, EdgePath path, NodeLayout source, NodeLayout target) {
        return placeLabel(bounds.getSize(), path, source, target,
                computeLabelPlacement(new BoundsBox(bounds), path, source, target));
    }

    /**
     * The models place labels upright, so a mirrored label gets the same position.
     */
    default BoundsBox place(Bounds bounds, EdgePath path, NodeLayout source, NodeLayout target, boolean mirrored) {
        return place(bounds, path, source, target);
    }
}
