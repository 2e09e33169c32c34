package app.tree;

import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/// Utility operations to derive or normalize values in `NodeMap`
/// and `EdgeMap` structures.
public class GraphValueUtils
{
  /// Fills `target` with `ValueFiller`, using `generator` when one is given.
  public static void fillEdgeValuesByFunction(Graph graph,
                                              NodeMap target,
                                              boolean reuse,
                                              DataProvider generator)
  {
    // Without a generator the default fill runs first. It returns early unless
    // `GraphComponents.cancelled` is set at that point.
    if (generator == null)
    {
      ValueFiller.fillWithDefault(graph, target, reuse);
      if (!GraphComponents.cancelled)
      {
        return;
      }
    }
    ValueFiller.fillWithFunction(graph, target, generator, reuse);
  }

  /// Fills `target` with `ValueFiller`, using `generator` when one is given.
  public static void fillNodeValuesByFunction(Graph graph,
                                              EdgeMap target,
                                              boolean reuse,
                                              DataProvider generator)
  {
    if (generator == null)
    {
      ValueFiller.fillWithDefault(graph, target, reuse);
      if (!GraphComponents.cancelled)
      {
        return;
      }
    }
    ValueFiller.fillWithFunction(graph, target, generator, reuse);
  }

  /// Fills `nodes` and `target` with `ValueFiller`, using `generator`
  /// when one is given.
  public static void fillEdgeValuesWithNodeMap(Graph graph,
                                               NodeMap nodes,
                                               EdgeMap target,
                                               boolean reuse,
                                               DataProvider generator)
  {
    if (generator == null)
    {
      ValueFiller.fillWithDefault(graph, nodes, target, reuse);
      if (!GraphComponents.cancelled)
      {
        return;
      }
    }
    ValueFiller.fillWithFunction(graph, nodes, target, generator, reuse);
  }

  /// Fills `target` with `ReciprocalWeights`, using `weights` when given.
  public static void fillEdgeValuesByWeight(Graph graph,
                                            NodeMap target,
                                            boolean reuse,
                                            DataProvider weights)
  {
    if (weights == null)
    {
      ReciprocalWeights.normalizeColumns(graph, target, reuse);
      if (!GraphComponents.cancelled)
      {
        return;
      }
    }
    ReciprocalWeights.normalizeRows(graph, target, weights, reuse);
  }

  /// Fills `target` with `ValueSetter`, using `function` when one is given.
  public static void fillEdgeValuesIfAbsent(Graph graph,
                                            NodeMap target,
                                            boolean value,
                                            DataProvider function)
  {
    if (function == null)
    {
      ValueSetter.fillWithDefault(graph, target, value);
      if (!GraphComponents.cancelled)
      {
        return;
      }
    }
    ValueSetter.fillWithFunction(graph, target, function, value);
  }

  /// Stores in `target` the out-degree and/or in-degree of each node.
  public static void sumIncidentEdgeValues(Graph graph,
                                           NodeMap target,
                                           boolean includeOutEdges,
                                           boolean includeInEdges)
  {
    // The flag is read once, so cancelling later does not stop the loop. If it is already set,
    // only the first node is written before returning.
    boolean halt = GraphComponents.cancelled;

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // Both flags false stores 0.0 for every node. Out-edges are assigned and in-edges are added,
      // so 2 out-edges and 3 in-edges give 5.0.
      int degree = 0;

      if (includeOutEdges)
      {
        degree = nc.node().outDegree();
      }
      if (includeInEdges)
      {
        degree += nc.node().inDegree();
      }

      target.set(nc.node(), (double) degree);

      if (halt)
      {
        return;
      }
    }
  }

  /// Sums the `weights` of outgoing and/or incoming edges of each node into
  /// `target`; without `weights`, the degrees are stored instead.
  public static void sumIncidentEdgeValuesWeighted(Graph graph,
                                                   NodeMap target,
                                                   boolean includeOutEdges,
                                                   boolean includeInEdges,
                                                   DataProvider weights)
  {
    // Snapshot of the flag; every loop below checks this copy, not the live field.
    boolean halt = GraphComponents.cancelled;

    // Without weights this stores plain degrees, so an edge counts as 1.0.
    if (weights == null)
    {
      sumIncidentEdgeValues(graph, target, includeOutEdges, includeInEdges);
      if (!halt)
      {
        return;
      }
    }

    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // Self-loops appear in both the out-edge and in-edge lists, so with both flags set they are
      // counted twice.
      double distance = 0;

      if (includeOutEdges)
      {
        EdgeCursor ec = nc.node().outEdges();
        while (ec.ok())
        {
          distance += weights.getDouble(ec.edge());
          ec.next();
          // A halt set at entry leaves this node's sum unwritten after its first edge.
          if (halt)
          {
            return;
          }
        }
      }
      if (includeInEdges)
      {
        EdgeCursor ec = nc.node().inEdges();
        while (ec.ok())
        {
          distance += weights.getDouble(ec.edge());
          ec.next();
          if (halt)
          {
            return;
          }
        }
      }
      target.set(nc.node(), distance);
    }
  }

  /// Divides the NodeMap values by their maximum, if that maximum is
  /// positive, so that non-negative values end up in the range [0, 1].
  public static void normalizeEdgeValues(Graph graph, NodeMap edges)
  {
    boolean halt = GraphComponents.cancelled;

    // Starting at the lowest finite double lets any finite value replace it. For an empty graph it
    // stays negative, so no scaling happens.
    double max = -Double.MAX_VALUE;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (edges.getDouble(nc.node()) > max)
      {
        max = edges.getDouble(nc.node());
      }
      if (halt)
      {
        break;
      }
    }

    // A non-positive maximum leaves the values unchanged. This also avoids dividing by zero.
    // Values 2, 4, 8 become 0.25, 0.5, 1.0; negative values stay negative.
    if (max > 0)
    {
      // Scale to retain relative differences
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        edges.set(nc.node(), edges.getDouble(nc.node()) / max);
        if (halt)
        {
          break;
        }
      }
    }
  }

  /// Divides the EdgeMap values by their maximum, if that maximum is
  /// positive, so that non-negative values end up in the range [0, 1].
  public static void normalizeNodeValues(Graph graph, EdgeMap nodes)
  {
    boolean halt = GraphComponents.cancelled;

    // Same scheme as the node variant, but it iterates edges. An edgeless graph keeps the sentinel
    // and skips scaling.
    double max = -Double.MAX_VALUE;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      if (nodes.getDouble(ec.edge()) > max)
      {
        max = nodes.getDouble(ec.edge());
      }
      if (halt)
      {
        break;
      }
    }

    // Dividing by the largest value keeps the ratios. With max 10, 5 becomes 0.5.
    if (max > 0)
    {
      // Scale to retain relative differences
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        nodes.set(ec.edge(), nodes.getDouble(ec.edge()) / max);
        if (halt)
        {
          break;
        }
      }
    }
  }
}
