package layout.grid;

import app.graph.LinkedItemList;
import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * Gives the boxes that a node and the labels around it take up.
 */
public interface LabelBoundsProvider {
    LinkedItemList getLabelBounds(LayoutGraph graph, Node node);
}
