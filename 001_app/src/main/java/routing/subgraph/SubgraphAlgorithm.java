/*
 * Contract for a subgraph computation: setup runs it on a routing context, getRoutes returns its
 * edges, and both defaults forward to these.
 */
package routing.subgraph;

import app.graph.EdgeList;

public interface SubgraphAlgorithm {

  void setup(RoutingContext pRoutingContext);
  EdgeList getRoutes();

  default void computeSubgraph(RoutingContext context) { setup(context); }
  default EdgeList getResultEdges() { return getRoutes(); }
}
