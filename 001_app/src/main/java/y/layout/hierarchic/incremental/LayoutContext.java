package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.Node;

/**
 * Looks up the layout data attached to each node and edge.
 */
public interface LayoutContext {
   ConstraintInfo getNodeData(Node node);
   EdgeInfo getEdgeData(Edge e);
}
