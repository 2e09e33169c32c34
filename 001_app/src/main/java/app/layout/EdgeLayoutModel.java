package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Rect;
import app.graph.LinkedItemList;

/**
 * Label model contract: default state, bounds from a state, candidate generation, and reverse
 * lookup.
 */
public interface EdgeLayoutModel {
    Object createDefaultState();

    BoundsBox createLabelLayout(Rect newDimension, NodeLayout edgeProxy, Object modelParameter);

    LinkedItemList createPortPath(LayoutGraphProvider lgWrapper, NodeLayout edgeProxy);

    Object findLabelPosition(BoundsBox labelBounds, NodeLayout edgeProxy);
}
