package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import graph.layout.queue.GraphPathQueue;

/**
 * Betweenness centrality of nodes and edges: the share of the shortest paths between all pairs of
 * nodes that pass through a node or an edge. Brandes' algorithm, with one shortest-path search per
 * source node; without weights every edge has length 1.
 */
class ValueFiller
{
  static void fillWithDefault(Graph graph, NodeMap nodes, boolean directed)
  {
    fillWithFunction(graph, nodes, null, null, directed);
  }

  static void fillWithDefault(Graph graph, EdgeMap edges, boolean directed)
  {
    fillWithFunction(graph, null, edges, null, directed);
  }

  static void fillWithDefault(Graph graph, NodeMap nodes, EdgeMap edges, boolean directed)
  {
    fillWithFunction(graph, nodes, edges, null, directed);
  }

  static void fillWithFunction(Graph graph, NodeMap nodes, DataProvider weights, boolean directed)
  {
    fillWithFunction(graph, nodes, null, weights, directed);
  }

  static void fillWithFunction(Graph graph, EdgeMap edges, DataProvider weights, boolean directed)
  {
    fillWithFunction(graph, null, edges, weights, directed);
  }

  /// Either map may be null. Undirected, each pair of nodes is counted once.
  static void fillWithFunction(Graph graph, NodeMap nodes, EdgeMap edges, DataProvider weights,
                               boolean directed)
  {
    int nodeCount = graph.nodeCount();
    double[] nodeValues = new double[nodeCount];
    double[] edgeValues = new double[graph.edgeCount()];
    // per source: distance, number of shortest paths, dependency, and the last edges of the
    // shortest paths into each node
    double[] dist = new double[nodeCount];
    double[] paths = new double[nodeCount];
    double[] dependency = new double[nodeCount];
    EdgeList[] preds = new EdgeList[nodeCount];
    // the nodes in the order their distances became final
    Node[] order = new Node[nodeCount];

    for (NodeCursor sc = graph.nodes(); sc.ok(); sc.next())
    {
      Node source = sc.node();
      for (int i = 0; i < nodeCount; i++)
      {
        dist[i] = Double.POSITIVE_INFINITY;
        paths[i] = 0.0;
        dependency[i] = 0.0;
        preds[i] = new EdgeList();
      }
      dist[source.index()] = 0.0;
      paths[source.index()] = 1.0;
      int count = 0;
      GraphPathQueue queue = new GraphPathQueue(graph);
      queue.put(source, 0.0);
      while (!queue.isEmpty())
      {
        Node v = queue.poll();
        order[count++] = v;
        for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next())
        {
          Edge e = ec.edge();
          Node w = e.opposite(v);
          double d = dist[v.index()] + (weights == null ? 1.0 : weights.getDouble(e));
          if (d < dist[w.index()])
          {
            dist[w.index()] = d;
            paths[w.index()] = 0.0;
            preds[w.index()].clear();
            queue.put(w, d);
          }
          if (d == dist[w.index()])
          {
            paths[w.index()] += paths[v.index()];
            preds[w.index()].add(e);
          }
        }
      }
      // Farthest nodes first, each passes its dependency on to its predecessors.
      for (int i = count - 1; i >= 0; i--)
      {
        Node w = order[i];
        for (EdgeCursor ec = preds[w.index()].edges(); ec.ok(); ec.next())
        {
          Edge e = ec.edge();
          Node v = e.opposite(w);
          double share = paths[v.index()] / paths[w.index()] * (1.0 + dependency[w.index()]);
          dependency[v.index()] += share;
          edgeValues[e.index()] += share;
        }
        if (w != source)
        {
          nodeValues[w.index()] += dependency[w.index()];
        }
      }
    }

    // Undirected, every pair was counted from both of its ends.
    double factor = directed ? 1.0 : 0.5;
    if (nodes != null)
    {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
      {
        nodes.setDouble(nc.node(), factor * nodeValues[nc.node().index()]);
      }
    }
    if (edges != null)
    {
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        edges.setDouble(ec.edge(), factor * edgeValues[ec.edge().index()]);
      }
    }
  }
}
