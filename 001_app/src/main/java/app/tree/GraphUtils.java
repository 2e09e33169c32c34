package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/// Tests and helpers on the structure of a graph: components, trees and
/// the properties that `GraphProperties` reports. Edges count in both
/// directions unless a method says otherwise.
public final class GraphUtils
{
  private GraphUtils()
  {
  }

  /// Returns the nodes of each connected component.
  public static NodeList[] getComponents(Graph graph)
  {
    return GraphComponents.connectedComponents(graph);
  }

  public static NodeList[] nodeComponents(Graph graph) { return getComponents(graph); }
  public static NodeList[] getNodeGroups(Graph graph) { return getComponents(graph); }

  /// Returns for each node group the edges whose source lies in it, in the
  /// order of the groups.
  public static EdgeList[] getGroups(Graph graph, NodeList[] groups)
  {
    NodeMap groupOf = graph.createNodeMap();
    EdgeList[] result = new EdgeList[groups.length];
    for (int i = 0; i < groups.length; i++)
    {
      result[i] = new EdgeList();
      for (NodeCursor nc = groups[i].nodes(); nc.ok(); nc.next())
      {
        groupOf.setInt(nc.node(), i + 1);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      // 0 marks a source outside every group
      int group = groupOf.getInt(ec.edge().source());
      if (group > 0)
      {
        result[group - 1].add(ec.edge());
      }
    }
    graph.disposeNodeMap(groupOf);
    return result;
  }

  public static EdgeList[] getEdgeGroups(Graph graph, NodeList[] groups) { return getGroups(graph, groups); }

  /// Returns `true` if the graph is connected and has one edge less than
  /// nodes; the empty graph counts as a tree.
  public static boolean isTree(Graph graph)
  {
    return graph.isEmpty()
        || (graph.edgeCount() == graph.nodeCount() - 1 && GraphComponents.isConnected(graph));
  }

  /// Returns `true` if the graph is a tree whose edges all point away from
  /// one root.
  public static boolean isRootedTree(Graph graph)
  {
    if (graph.isEmpty() || !isTree(graph))
    {
      return graph.isEmpty();
    }
    int roots = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (nc.node().inDegree() == 0)
      {
        roots++;
      }
      else if (nc.node().inDegree() > 1)
      {
        return false;
      }
    }
    return roots == 1;
  }

  /// Returns the edges that a spanning forest leaves out, self-loops included.
  public static EdgeList nonTreeEdges(Graph graph)
  {
    EdgeMap inTree = graph.createEdgeMap();
    for (EdgeCursor ec = SpanningTrees.spanningForestEdges(graph).edges(); ec.ok(); ec.next())
    {
      inTree.setBool(ec.edge(), true);
    }
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      if (!inTree.getBool(ec.edge()))
      {
        result.add(ec.edge());
      }
    }
    graph.disposeEdgeMap(inTree);
    return result;
  }

  public static EdgeList getEdgeList(Graph graph) { return nonTreeEdges(graph); }
  public static EdgeList collectEdges(Graph graph) { return nonTreeEdges(graph); }

  /// Reverses the edges that point towards `root` on the paths of a
  /// breadth-first search from it, so that these edges lead away from the
  /// root, and returns the reversed edges.
  public static EdgeList directTree(Graph graph, Node root)
  {
    EdgeList reversed = new EdgeList();
    NodeMap reached = graph.createNodeMap();
    NodeList queue = new NodeList(root);
    reached.setBool(root, true);
    while (!queue.isEmpty())
    {
      Node v = queue.pop();
      for (EdgeCursor ec = v.edges(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        Node w = e.opposite(v);
        if (!reached.getBool(w))
        {
          reached.setBool(w, true);
          queue.add(w);
          if (e.target() == v)
          {
            reversed.add(e);
          }
        }
      }
    }
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next())
    {
      graph.reverseEdge(ec.edge());
    }
    graph.disposeNodeMap(reached);
    return reversed;
  }

  public static void setRoot(Graph graph, Node root)
  {
    directTree(graph, root);
  }

  /// Returns the first node without incoming edges, or the first node if
  /// every node has one; `null` for an empty graph.
  public static Node findRoot(Graph graph)
  {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (nc.node().inDegree() == 0)
      {
        return nc.node();
      }
    }
    return graph.firstNode();
  }

  /// Returns the first node of degree 1, or `findRoot` if there is none.
  public static Node findLeafRoot(Graph graph)
  {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (nc.node().degree() == 1)
      {
        return nc.node();
      }
    }
    return findRoot(graph);
  }

  /// Returns a center of a tree: the node left over when leaves are cut
  /// off layer by layer.
  public static Node findCenterRoot(Graph graph)
  {
    int[] degree = new int[graph.nodeCount()];
    NodeList leaves = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      degree[nc.node().index()] = nc.node().degree();
      if (nc.node().degree() <= 1)
      {
        leaves.add(nc.node());
      }
    }
    Node center = graph.firstNode();
    while (!leaves.isEmpty())
    {
      center = leaves.pop();
      for (NodeCursor nc = center.neighbors(); nc.ok(); nc.next())
      {
        if (--degree[nc.node().index()] == 1)
        {
          leaves.add(nc.node());
        }
      }
    }
    return center;
  }

  /// Returns `true` if removing the node of the given index disconnects
  /// the rest of its component.
  public static boolean isCutNode(Graph graph, int index)
  {
    EdgeMap blocks = graph.createEdgeMap();
    NodeMap cutNodes = graph.createNodeMap();
    GraphComponents.countBlocks(graph, blocks, cutNodes);
    boolean result = cutNodes.getBool(graph.getNodeArray()[index]);
    graph.disposeEdgeMap(blocks);
    graph.disposeNodeMap(cutNodes);
    return result;
  }

  /// Returns `true` if a closed walk passes every edge once: every degree is
  /// even and the edges lie in one component.
  public static boolean isEulerian(Graph graph)
  {
    Node start = null;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (nc.node().degree() % 2 != 0)
      {
        return false;
      }
      if (start == null && nc.node().degree() > 0)
      {
        start = nc.node();
      }
    }
    if (start == null)
    {
      return true;
    }
    NodeMap components = graph.createNodeMap();
    GraphComponents.labelComponents(graph, components);
    boolean result = true;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      if (nc.node().degree() > 0 && components.getInt(nc.node()) != components.getInt(start))
      {
        result = false;
      }
    }
    graph.disposeNodeMap(components);
    return result;
  }

  /// Returns `true` if every two distinct nodes are joined by an edge.
  public static boolean isComplete(Graph graph)
  {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      for (NodeCursor other = graph.nodes(); other.ok(); other.next())
      {
        if (nc.node() != other.node() && nc.node().getEdge(other.node()) == null)
        {
          return false;
        }
      }
    }
    return true;
  }

  /// Returns `true` if a cycle passes every node once; searched by
  /// backtracking, so the time can grow exponentially.
  public static boolean isHamiltonian(Graph graph)
  {
    if (graph.isEmpty() || !GraphComponents.isConnected(graph))
    {
      return false;
    }
    Node start = graph.firstNode();
    boolean[] onPath = new boolean[graph.nodeCount()];
    onPath[start.index()] = true;
    return extendCycle(graph, start, start, null, 1, onPath);
  }

  private static boolean extendCycle(Graph graph, Node start, Node v, Edge last, int length,
                                     boolean[] onPath)
  {
    for (EdgeCursor ec = v.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      Node w = e.opposite(v);
      if (length == graph.nodeCount())
      {
        // closing edge back to the start; it may not be the edge just used
        if (w == start && e != last)
        {
          return true;
        }
      }
      else if (!onPath[w.index()])
      {
        onPath[w.index()] = true;
        if (extendCycle(graph, start, w, e, length + 1, onPath))
        {
          return true;
        }
        onPath[w.index()] = false;
      }
    }
    return false;
  }
}
