package graph.bcc.split;

import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.layout.planar.LayoutContext;

/**
 * Context for the split, adding components, a cursor, constants and the edge type map.
 */
public interface BccContext extends LayoutContext
{
    EdgeList getComponents();
    EdgeCursor newCursor();

	void setContext(Constants context);

    /**
     * Supplies the map holding each edge's type.
     */
    void setMapping(EdgeMap mapping);

    Node getSource();

    Node getTarget();
}
