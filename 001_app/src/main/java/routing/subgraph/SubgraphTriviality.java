package routing.subgraph;

import app.graph.Graph;
import routing.subgraph.tree.NodeTree;

/**
 * Tells whether nothing is left for the routing after the planar pass: no edge is left in the
 * graph, so no edge needs a reverse or a route along the clusters, and the depth-first pass would
 * give back no more than the self-loops that the planar pass took out.
 */
class SubgraphTriviality {

  static boolean isTrivial(Graph graph, NodeTree partition) {
    return graph.edgeCount() == 0;
  }
}
