/*
 * Exposes one EdgeLayoutModel under four accessor names that all resolve to getLayoutGraph(), and
 * takes the label box, width and height from the inherited getSize().
 */
package app.layout;

import app.geometry.Rect;

public interface LayoutGraphProvider extends NodeLayoutInfo {
    EdgeLayoutModel getLayoutGraph();

    default EdgeLayoutModel getModel() { return getLayoutGraph(); }

    default EdgeLayoutModel getPlacer() { return getLayoutGraph(); }

    default EdgeLayoutModel getLabelModel() { return getLayoutGraph(); }

    /** Returns the size of the label's box.*/
    default Rect labelSize() { return getSize(); }

    default double getWidth() { return labelSize().getWidth(); }

    default double getHeight() { return labelSize().getHeight(); }
}
