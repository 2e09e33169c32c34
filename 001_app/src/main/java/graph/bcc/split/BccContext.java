/*
 * Extends Layerer with access to an edge list of components, a fresh edge cursor, source and
 * target nodes, and setters for router and edge map.
 */
package graph.bcc.split;

import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import layout.planar.Layerer;

public interface BccContext extends Layerer
{
    EdgeList getComponents();
    EdgeCursor newCursor();

	void setContext(EdgeRouter context);

    void setMapping(EdgeMap mapping);

    Node getSource();

    Node getTarget();
}
