package routing.subgraph;

import app.graph.EdgeList;
import app.graph.Graph;
import app.tree.GraphComponents;
import y.c.b.a.tree.NodeTree;

/**
 * Tells whether a graph has no subgraph to route in: no connected component with more than one
 * edge, as SubgraphRouter counts them.
 */
class SubgraphTriviality {

  static boolean isTrivial(Graph graph, NodeTree partition) {
    EdgeList[] components = GraphComponents.groupEdgesByComponent(graph);
    for (int i = 0; i < components.length; i++) {
      if (components[i].size() > 1) {
        return false;
      }
    }
    return true;
  }
}
