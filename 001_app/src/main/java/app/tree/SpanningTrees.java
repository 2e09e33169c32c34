package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.Ranker;
import graph.layout.queue.DoubleValueMap;
import graph.layout.queue.GraphPathQueue;
import java.util.Arrays;

/// Spanning tree extraction utilities.
public class SpanningTrees
{
  /// Returns the tree edges computed by `dijkstraShortestPathTree`.
  public static EdgeList shortestPathTree(Graph graph,
                                                 DataProvider weights)
  {
    return dijkstraShortestPathTree(graph, weights);
  }

  /// Returns spanning edges picked in the order given by `weights`,
  /// skipping edges whose end nodes are already joined.
  public static EdgeList minimumSpanningTree(Graph graph,
                                                    DataProvider weights)
  {
    EdgeList result = new EdgeList();
    // Tracks which end nodes are already joined, so an edge that would close a cycle is skipped.
    NodeGroups index = new NodeGroups(graph);

    graph.nodeCount();
    // Compacting before copying the edges makes the candidate list reflect the compacted graph.
    graph.compact();

    EdgeList candidates = new EdgeList(graph.edges());

    collectSpanningEdges(candidates, weights, index, result);

    return result;
  }

  private static void collectSpanningEdges(EdgeList edges,
                                           DataProvider weights,
                                           NodeGroups seen,
                                           EdgeList output)
  {
    boolean halt = GraphComponents.cancelled;

    // The sort fixes the preference order. An earlier edge wins over any later edge joining the
    // same nodes, so ties follow the `Ranker` order.
    edges.sort(Ranker.edgeOrder(weights));

    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();

      Node s = edge.source();
      Node t = edge.target();

      // Edge direction is not used here; only whether `s` and `t` are already joined.
      if (!seen.contains(s, t))
      {
        output.add(edge);
        seen.add(s, t);
      }
      if (halt)
      {
        break;
      }
    }
  }

  /// Returns a spanning forest, taking the edges in graph order and
  /// skipping edges whose end nodes are already joined.
  public static EdgeList spanningForestEdges(Graph graph)
  {
    boolean halt = GraphComponents.cancelled;

    EdgeList selection = new EdgeList();
    NodeGroups visited = new NodeGroups(graph);

    // Same selection as `collectSpanningEdges`, but with graph order instead of sorting.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge edge = ec.edge();

      Node s = edge.source();
      Node t = edge.target();

      if (!visited.contains(s, t))
      {
        selection.add(edge);
        visited.add(s, t);
      }
      if (halt)
      {
        break;
      }
    }

    return selection;
  }

  /// Returns the total weight of the provided edges.
  public static double sumEdgeWeights(EdgeList edges, DataProvider weights)
  {
    boolean halt = GraphComponents.cancelled;

    // An empty list sums to 0.0.
    double result = 0.0;
    for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next())
    {
      result += weights.getDouble(ec.edge());
      if (halt)
      {
        break;
      }
    }
    return result;
  }

  /// Grows a tree node by node, each time attaching the node whose
  /// cheapest edge to an already taken node weighs least.
  public static EdgeList dijkstraShortestPathTree(Graph graph,
                                                         DataProvider weights)
  {
    boolean halt = GraphComponents.cancelled;

    EdgeList result = new EdgeList();
    DoubleValueMap queue = new GraphPathQueue(graph);

    // Indexed by `Node.index()`, so indices must be below `nodeCount()`. The array holds the
    // cheapest single edge weight into the taken set, not a path length. This makes the result
    // grow like Prim's tree.
    double[] distance = new double[graph.nodeCount()];
    Arrays.fill(distance, Double.POSITIVE_INFINITY);
    // Remembers the edge that produced the current `distance` entry for each node.
    Edge[] device = new Edge[graph.nodeCount()];

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      queue.put(nc.node(), Double.POSITIVE_INFINITY);
      if (halt)
      {
        return result;
      }
    }

    // Process vertices one at a time
    while (!queue.isEmpty())
    {
      Node source = queue.poll();
      int i = source.index();

      // An infinite entry means no taken node reaches this one. It starts a new tree of the
      // forest, and no edge is added for it.
      if (distance[i] != Double.POSITIVE_INFINITY)
      {
        result.add(device[i]);
      }

      // Mark the node as taken
      distance[i] = Double.NEGATIVE_INFINITY;
      Edge edge = source.firstOutEdge();

      done_forward:
      {
        // traverse forward through adjacent edges
        while (edge != null)
        {
          Node successor = edge.target();
          int j = successor.index();

          double d = weights.getDouble(edge);

          if (d < distance[j])
          {
            queue.update(successor, d);
            distance[j] = d;
            device[j] = edge;
          }

          edge = edge.nextOut();
          if (halt)
          {
            break done_forward;
          }
        }

        // Edges are followed in both directions, so the tree treats the graph as undirected.
        done_backward:
        {
          // traverse backward through adjacent edges
          edge = source.firstInEdge();
          while (edge != null)
          {
            Node predecessor = edge.source();

            int j = predecessor.index();

            double d = weights.getDouble(edge);

            if (d < distance[j])
            {
              queue.update(predecessor, d);
              distance[j] = d;
              device[j] = edge;
            }

            edge = edge.nextIn();

            if (halt)
            {
              break done_backward;
            }
          }
        }

      }

      if (halt)
      {
        break;
      }
    }
    return result;
  }
}
