package app.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import grouping.DpKeys;

/**
 * The group hierarchy of a graph, read from the data providers registered under the node id, the
 * parent node id and the group keys of {@link DpKeys}. Nodes without a parent belong to the root,
 * which is represented by <code>null</code>.
 */
public class LayoutContext
{
  private final Graph graph;
  private final DataProvider groupProvider;
  private final Map parents = new HashMap();

  /**
   * Reads the hierarchy as it is now; later changes of the graph or the data providers are not
   * seen.
   */
  public LayoutContext(Graph graph)
  {
    this.graph = graph;
    this.groupProvider = graph.getDataProvider(DpKeys.GROUP_DPKEY);
    DataProvider idProvider = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
    DataProvider parentIdProvider = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
    if (idProvider != null && parentIdProvider != null) {
      Map nodesById = new HashMap();
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        nodesById.put(idProvider.get(nc.node()), nc.node());
      }
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Object parentId = parentIdProvider.get(nc.node());
        // A parent id that matches no node leaves the node at the root.
        parents.put(nc.node(), parentId != null ? nodesById.get(parentId) : null);
      }
    }
  }

  /**
   * Returns whether the graph carries grouping information, that is data providers for node ids,
   * parent node ids and group flags.
   */
  public static boolean isGrouped(Graph graph)
  {
    return graph.getDataProvider(DpKeys.NODE_ID_DPKEY) != null
        && graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY) != null
        && graph.getDataProvider(DpKeys.GROUP_DPKEY) != null;
  }

  public static boolean canGroup(Graph graph) { return isGrouped(graph); }

  public static boolean isApplicable(Graph graph) { return isGrouped(graph); }

  public static boolean isActive(Graph graph) { return isGrouped(graph); }

  public boolean isGroupNode(Node node)
  {
    return groupProvider != null && groupProvider.getBool(node);
  }

  /**
   * Returns the group that contains the given node, or <code>null</code> for the root.
   */
  public Node getParent(Node node)
  {
    return (Node) parents.get(node);
  }

  public Node groupOf(Node node) { return getParent(node); }

  /**
   * Returns the root, which is <code>null</code>.
   */
  public Node getRoot()
  {
    return null;
  }

  public Node root() { return getRoot(); }

  /**
   * Returns the nodes directly inside the given group, or the top-level nodes for the root.
   */
  public NodeList getChildren(Node group)
  {
    NodeList children = new NodeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (getParent(nc.node()) == group) {
        children.add(nc.node());
      }
    }
    return children;
  }

  public NodeList childrenOf(Node group) { return getChildren(group); }

  public NodeList getGroupNode(Node group) { return getChildren(group); }

  /**
   * Returns all nodes inside the given group at any depth, parents before their children.
   */
  public NodeList getDescendants(Node group)
  {
    NodeList result = new NodeList();
    NodeList pending = getChildren(group);
    while (!pending.isEmpty()) {
      Node n = pending.pop();
      result.add(n);
      pending.addAll(getChildren(n));
    }
    return result;
  }

  public NodeList nodesUnder(Node group) { return getDescendants(group); }
}
