package app.tree;

import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;

/// Utility finds graph properties.
public final class GraphProperties
{
  private GraphProperties()
  {

  }

  /// Returns `true` if the graph can be sorted topologically.
  public static boolean isAcyclic(Graph assigned)
  {
    // Sized by capacity rather than count, because the sorter may write at any node index.
    int[] order = new int[assigned.nodeCapacity()];
    return GraphSorter.sortTopologically(assigned, order);
  }

  /// Returns the negation of `isAcyclic`.
  public static boolean hasCycle(Graph graph)
  {
    return !isAcyclic(graph);
  }

  /// Returns the result of a `BiconnectivityTester` on `g`.
  public static boolean isBiconnected(Graph g)
  {
    BiconnectivityTester test = new BiconnectivityTester();
    return test.test(g);
  }

  public static boolean isConnected(Graph g)
  {
    return GraphComponents.isConnected(g);
  }

  public static boolean isCutNode(Graph graph, int nodes)
  {
    return GraphUtils.isCutNode(graph, nodes);
  }

  public static boolean isPlanar(Graph graph)
  {
    return new PlanarityTester().testPlanarity(graph);
  }

  public static boolean isSeriesParallel(Graph graph)
  {
    return GraphComponents.isEdgeBiconnected(graph);
  }

  /// Returns `true` if the graph has more than three nodes and stays connected
  /// when any two of its nodes are removed.
  public static boolean isTriconnected(Graph graph)
  {
    Node[] nodes = graph.getNodeArray();
    if (nodes.length < 4)
    {
      return false;
    }
    for (int i = 0; i < nodes.length; i++)
    {
      for (int j = i + 1; j < nodes.length; j++)
      {
        boolean[] reached = new boolean[nodes.length];
        reached[nodes[i].index()] = reached[nodes[j].index()] = true;
        Node start = nodes[i > 0 ? 0 : j > 1 ? 1 : 2];
        if (countReached(start, reached) != nodes.length - 2)
        {
          return false;
        }
      }
    }
    return true;
  }

  private static int countReached(Node node, boolean[] reached)
  {
    reached[node.index()] = true;
    int count = 1;
    for (NodeCursor nc = node.neighbors(); nc.ok(); nc.next())
    {
      if (!reached[nc.node().index()])
      {
        count += countReached(nc.node(), reached);
      }
    }
    return count;
  }

  public static boolean isEulerian(Graph graph)
  {
    return GraphUtils.isEulerian(graph);
  }

  public static boolean isHamiltonian(Graph graph)
  {
    return GraphUtils.isHamiltonian(graph);
  }

  public static boolean isComplete(Graph graph)
  {
    return GraphUtils.isComplete(graph);
  }

  /// Returns `true` if no edge of the graph is a self-loop.
  public static boolean isLoopFree(Graph graph)
  {
    boolean halt = GraphComponents.cancelled;
    EdgeCursor ec = graph.edges();
    // An exhausted cursor returns `true`. If a halt was set at entry, only the first edge is
    // checked.
    while (true)
    {
      if (ec.ok())
      {
        if (ec.edge().isSelfLoop())
        {
          return false;
        }
        ec.next();
        if (halt)
        {
          break;
        }
      }
      else
      {
        return true;
      }
    }
    return true;
  }

  /// Returns `true` if no node has the same successor more than once.
  public static boolean isBipartite(Graph graph)
  {
    boolean halt = GraphComponents.cancelled;

    // Mark (index + 1) of the last node that reached each node
    int[] parity = new int[graph.nodeCount()];

    NodeCursor nc = graph.nodes();
    while (nc.ok())
    {
      // Mark of the current node
      Node node = nc.node();
      int k = node.index() + 1;

      // Visit the successors
      NodeCursor at = node.successors();
      while (at.ok())
      {
        Node adjacent = at.node();
        int index = adjacent.index();
        // A match means the current node listed this successor before, i.e. a parallel edge.
        if (parity[index] == k)
        {
          // Successor reached twice from the same node
          return false;
        }
        else
        {
          parity[index] = k;
        }
        at.next();
        if (halt)
        {
          break;
        }
      }

      nc.next();
      if (halt)
      {
        break;
      }
    }

    return true;
  }

  /// Returns `true` if no node has the same predecessor more than once.
  public static boolean isDirectedBipartite(Graph graph)
  {
    boolean halt = GraphComponents.cancelled;

    // Mark (index + 1) of the last node that reached each node
    int[] parity = new int[graph.nodeCount()];

    NodeCursor nc = graph.nodes();
    while (nc.ok())
    {
      // Mark of the current node
      Node node = nc.node();
      int k = node.index() + 1;

      // Visit the predecessors
      NodeCursor pc = node.predecessors();
      while (pc.ok())
      {
        Node adjacent = pc.node();
        int index = adjacent.index();
        // A match means this predecessor is listed twice for the current node.
        if (parity[index] == k)
        {
          // Predecessor reached twice from the same node
          return false;
        }
        else
        {
          parity[index] = k;
        }
        pc.next();
        if (halt)
        {
          break;
        }
      }
      nc.next();
      if (halt)
      {
        break;
      }
    }

    return true;
  }
}
