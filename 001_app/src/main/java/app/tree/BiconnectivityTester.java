package app.tree;

import app.graph.Graph;

/**
 * Tests whether a graph is biconnected: it is connected and all its edges lie in one block, so
 * no single node separates it.
 */
class BiconnectivityTester
{
  boolean test(Graph graph)
  {
    return GraphComponents.isConnected(graph) && GraphComponents.isEdgeBiconnected(graph);
  }
}
