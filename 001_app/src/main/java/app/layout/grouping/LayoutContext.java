package app.layout.grouping;

import java.util.HashMap;
import java.util.Map;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import grouping.DpKeys;
import grouping.GroupSelectionFilter;
import y.layout.hierarchic.incremental.GroupingSupport;

/**
 * The group hierarchy of a graph, read from the data providers registered under the node id, the
 * parent node id and the group keys of {@link DpKeys}. Nodes without a parent belong to the root,
 * which is represented by <code>null</code>.
 */
public class LayoutContext implements GroupSelectionFilter, GroupingSupport
{
  /**
   * Switches that the grouping stages read; all stay false.
   */
  public static boolean abort, flipped, singlePass;

  private final Graph graph;
  private final DataProvider groupProvider;
  private final Map parents = new HashMap();
  private final NodeList nodes;
  private final EdgeList edges;

  /**
   * Reads the hierarchy as it is now; later changes of the graph or the data providers are not
   * seen.
   */
  public LayoutContext(Graph graph)
  {
    this.graph = graph;
    this.nodes = new NodeList(graph.nodes());
    this.edges = new EdgeList(graph.edges());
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

  public static boolean hasGroups(Graph graph) { return isGrouped(graph); }

  public static boolean hasGroupingData(Graph graph) { return isGrouped(graph); }

  public static boolean hasLabels(Graph graph) { return isGrouped(graph); }

  /**
   * Returns whether no node lies inside a group, so the hierarchy is flat.
   */
  public static boolean isCompacted(Graph graph)
  {
    LayoutContext context = new LayoutContext(graph);
    return context.getChildren(context.getRoot()).size() == graph.nodeCount();
  }

  public static boolean isTrivial(Graph graph) { return !isGrouped(graph); }

  public boolean isGroupNode(Node node)
  {
    return groupProvider != null && groupProvider.getBool(node);
  }

  public boolean assign(Node node) { return isGroupNode(node); }

  public boolean isSelectable(Node node) { return isGroupNode(node); }

  public boolean isGroup(Node node) { return isGroupNode(node); }

  public boolean accepts(Node node) { return isGroupNode(node); }

  public boolean isLocked(Node node) { return isGroupNode(node); }

  public boolean contains(Node node) { return isGroupNode(node); }

  public boolean isRoot(Node node) { return node == getRoot(); }

  public boolean isIgnored(Node node) { return isGroupNode(node); }

  /**
   * Returns whether the given node contains other nodes.
   */
  public boolean isSelected(Node node)
  {
    return parents.containsValue(node);
  }

  /**
   * Ends the use of this hierarchy; it holds nothing that needs releasing.
   */
  public void finish()
  {
  }

  public void dispose() { finish(); }

  /**
   * Whether the graph carries grouping information, see {@link #isGrouped(Graph)}.
   */
  public boolean isEnabled()
  {
    return isGrouped(graph);
  }

  /**
   * Starts the use of this hierarchy; it is read when it is created.
   */
  public void begin()
  {
  }

  public void end() { finish(); }

  public void restore() { finish(); }

  public void release() { finish(); }

  /**
   * Returns the group that contains the given node, or <code>null</code> for the root.
   */
  public Node getParent(Node node)
  {
    return (Node) parents.get(node);
  }

  public Node groupOf(Node node) { return getParent(node); }

  public Node nextNode(Node node) { return getParent(node); }

  public Node componentOf(Node node) { return getParent(node); }

  /**
   * Returns the root, which is <code>null</code>.
   */
  public Node getRoot()
  {
    return null;
  }

  public Node root() { return getRoot(); }
  public Node rootGroup() { return getRoot(); }
  public Node start() { return getRoot(); }
  public Node rootComponent() { return getRoot(); }

  /**
   * Returns the nodes directly inside the given group, or the top-level nodes for the root.
   */
  public NodeList getChildren(Node group)
  {
    NodeList children = new NodeList();
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      if (getParent(nc.node()) == group) {
        children.add(nc.node());
      }
    }
    return children;
  }

  public NodeList childrenOf(Node group) { return getChildren(group); }
  public NodeList adjacentNodes(Node group) { return getChildren(group); }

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
  public NodeList membersOf(Node group) { return getDescendants(group); }
  public NodeList neighborsOf(Node group) { return getDescendants(group); }

  /**
   * Returns the node directly inside the given group that is the given node or contains it, or
   * <code>null</code> if the node does not lie inside the group. For the root it returns the
   * top-level node that holds the given node.
   */
  public Node findLinkedNode(Node node, Node group)
  {
    for (Node n = node; n != null; n = getParent(n)) {
      if (getParent(n) == group) {
        return n;
      }
    }
    return null;
  }

  private boolean isInside(Node node, Node group)
  {
    return node == group || findLinkedNode(node, group) != null;
  }

  /**
   * Returns the edges that enter the given group: their targets are the group or lie inside it,
   * their sources lie outside.
   */
  public EdgeList inEdges(Node group)
  {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (isInside(e.target(), group) && !isInside(e.source(), group)) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Returns the edges that leave the given group: their sources are the group or lie inside it,
   * their targets lie outside.
   */
  public EdgeList outEdges(Node group)
  {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (isInside(e.source(), group) && !isInside(e.target(), group)) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * The edges that reach into the group from outside, named from the outer end they start at.
   */
  public EdgeList getOutEdges(Node group) { return inEdges(group); }

  public EdgeList getInEdges(Node group) { return outEdges(group); }
}
