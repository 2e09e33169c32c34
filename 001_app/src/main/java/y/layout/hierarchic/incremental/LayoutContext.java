/*
 * Looks up the constraint data of a node and the EdgeInfo of an edge. The seven default methods
 * are aliases that delegate to these two lookups.
 */
package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.Node;

public interface LayoutContext {
   ConstraintInfo getNodeData(Node node);
   EdgeInfo getEdgeData(Edge e);

   default ConstraintInfo getNodeInfo(Node node) { return getNodeData(node); }

   default ConstraintInfo getInfo(Node node) { return getNodeData(node); }

   default ConstraintInfo nodeInfo(Node node) { return getNodeData(node); }

   default EdgeInfo getEdgeInfo(Edge e) { return getEdgeData(e); }

   default EdgeInfo getInfo(Edge e) { return getEdgeData(e); }

   default EdgeInfo edgeInfo(Edge e) { return getEdgeData(e); }

   default EdgeInfo getEdgeConstraints(Edge e) { return getEdgeData(e); }
}
