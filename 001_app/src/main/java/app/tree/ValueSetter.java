package app.tree;

import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Stores for every node the reciprocal of its eccentricity, the largest shortest-path distance
 * from the node to any node of the graph. A node that does not reach all nodes gets 0.
 */
class ValueSetter
{
  /// Distances count edges.
  static void fillWithDefault(Graph graph, NodeMap target, boolean directed)
  {
    fillWithFunction(graph, target, null, directed);
  }

  /// Distances sum the `weights` of the edges, unless `weights` is null.
  static void fillWithFunction(Graph graph, NodeMap target, DataProvider weights, boolean directed)
  {
    double[] costs = null;
    if (weights != null)
    {
      costs = new double[graph.edgeCount()];
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        costs[ec.edge().index()] = weights.getDouble(ec.edge());
      }
    }
    double[] dist = new double[graph.nodeCount()];
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node source = nc.node();
      if (costs == null)
      {
        ShortestPathAlgorithms.computeDistances(graph, source, directed, dist);
      }
      else
      {
        ShortestPathAlgorithms.computeDistancesDijkstra(graph, source, directed, costs, dist);
      }
      double eccentricity = 0.0;
      for (int i = 0; i < dist.length; i++)
      {
        eccentricity = Math.max(eccentricity, dist[i]);
      }
      // An unreached node makes the eccentricity infinite and the value 0; a lone node gets
      // infinity, as in ReciprocalWeights.
      target.setDouble(source, 1.0 / eccentricity);
    }
  }
}
