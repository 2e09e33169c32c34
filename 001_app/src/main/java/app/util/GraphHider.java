package app.util;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hides the nodes and edges of a graph, optionally by groups whose keys
 * are taken from a data provider, and keeps track of the hidden elements.
 */
public class GraphHider {
  private Graph graph;
  private List pendingEdges;
  private List pendingNodes;
  private boolean notifying = true;
  private DataProvider keyMapper;
  /**
   * Maps each group key, with NULL_KEY in place of null, to its Group. It is rebuilt by every call
   * to regroup.
   */
  private Map groups;
  
  // stands in for a null group key in the group map
  private static final Object NULL_KEY = new Object();
  
  public GraphHider(Graph graph, DataProvider keyMapper) {
    this.graph = graph;
    // The initial capacities only size the lists to the graph. They do not limit how many elements
    // can be recorded.
    pendingEdges= new ArrayList(graph.edgeCount());
    pendingNodes= new ArrayList(graph.nodeCount());
    regroup(keyMapper);
  }

  /**
   * Creates a hider whose nodes all belong to one group.
   */
  public GraphHider(Graph graph) {
    this(graph, DataFactory.constant(null));
  }
  
  /**
   * Rebuilds the groups from the keys that <code>keyMapper</code>
   * provides for the nodes of the managed graph.
   */
  public void regroup(DataProvider keyMapper) {
    NodeCursor nc;
    Node n;
    Edge e;
    Group group;
    Object nodeKey;
    Object edgeTargetKey;
    Object edgeSourceKey;
    
    groups= new HashMap();
    this.keyMapper= keyMapper;
    
    for (nc= graph.nodes(); nc.ok(); nc.next()) {
      n= nc.node();
      nodeKey= keyMapper.get(n);
      
      // A null key is stored under NULL_KEY, so all nodes without a key share one group, and
      // lookups in hideGroup, pruneGroup and deleteGroup map null the same way.
      group= (Group) groups.get(nodeKey == null ? NULL_KEY : nodeKey);
      if (group == null) {
        group= new Group();
        groups.put(nodeKey == null ? NULL_KEY : nodeKey, group);
      }
      group.nodes.add(n);
      
      // outgoing edges are only recorded when they lead into another group
      for (e= n.firstOutEdge(); e != null; e= e.nextOutEdge()) {
        edgeTargetKey= keyMapper.get(e.target());
        // The identity test covers two null keys; equals is only called on a non-null key. An edge
        // between groups lands in the others of both groups: here in the source's group, and in
        // the target's group through the in-edge loop below.
        if (edgeTargetKey != nodeKey &&
        (edgeTargetKey == null || !edgeTargetKey.equals(nodeKey))) {
          group.others.add(e);
        }
      }

      for (e= n.firstInEdge(); e != null; e= e.nextInEdge()) {
        edgeSourceKey= keyMapper.get(e.source());
        // An edge inside a group is added once, from its target's in-edges, because the out-edge
        // loop skips it. A self-loop therefore ends up only in edges.
        if (edgeSourceKey == nodeKey ||
        (edgeSourceKey != null && edgeSourceKey.equals(nodeKey))) {
          group.edges.add(e);
        } else {
          group.others.add(e);
        }
      }
    }
  }

  /**
   * Hides all nodes belonging to the given group together with their
   * adjacent edges.
   * @param groupKey The key of the group whose nodes are to be hidden.
   */
  public void hideGroup(Object groupKey) {
    Group group= (Group) groups.get(groupKey == null ? NULL_KEY : groupKey);
    if (group == null) return;
    // Nodes that are already hidden are skipped by hideNode, so hiding a group twice has no
    // further effect.
    for (int i= group.nodes.size() - 1; i >= 0; i--) {
      hideNode((Node) group.nodes.get(i));
    }
  }

  /**
   * Passes the nodes of the given group that are not in the managed graph
   * to <code>deleteNode(Node)</code>, then the edges within the group that
   * are not in the graph to <code>deleteEdge(Edge)</code>, and finally the
   * edges to other groups that are not in the graph although both of their
   * end nodes are.
   * @param nodeGroup The key of one of the groups built by
   * <code>regroup(DataProvider)</code>.
   */
  public void pruneGroup(Object nodeGroup) {
    Group group= (Group) groups.get(nodeGroup == null ? NULL_KEY : nodeGroup);
    Node node;
    Edge edge;
    boolean connected;
    
    if (group == null) return;

    for (int i= group.nodes.size() - 1; i >= 0; i--) {
      node= (Node) group.nodes.get(i);
      connected= graph.containsNode(node);
      if (!connected) {
        deleteNode(node);
      }
    }
    for (int i= group.edges.size() - 1; i >= 0; i--) {
      edge= (Edge) group.edges.get(i);
      connected= graph.containsEdge(edge);
      if (!connected) {
        deleteEdge(edge);
      }
    }
    
    for (int i= group.others.size() - 1; i >= 0; i--) {
      edge= (Edge) group.others.get(i);
      // Only edges whose two end nodes are both in the graph are restored. An edge into a hidden
      // group is left out.
      if (graph.containsNode(edge.target()) &&
      graph.containsNode(edge.source())) {
        connected= graph.containsEdge(edge);
        if (!connected) {
          deleteEdge(edge);
        }
      }
    }
  }
  
  /**
   * Hides all nodes of the managed graph that do not belong to the given
   * group, then passes the group's nodes and edges that are not in the
   * graph to <code>deleteNode(Node)</code> and <code>deleteEdge(Edge)</code>.
   * @param groupKey The key of one of the groups built by
   * <code>regroup(DataProvider)</code>.
   */
  public void deleteGroup(Object groupKey) {
    Node node;
    Edge edge;
    boolean connected;

    NodeCursor nc;
    for (nc= graph.nodes(); nc.ok(); nc.next()) {
      node= nc.node();
      Object nodeGroup= keyMapper.get(node);
      // As in regroup, the identity test matches two null keys, and equals is only called on a
      // non-null groupKey.
      if (nodeGroup != groupKey && 
      (groupKey == null || !groupKey.equals(nodeGroup)))
        hideNode(node);
    }
    
    Group group= (Group) groups.get(groupKey == null ? NULL_KEY : groupKey);
    if (group == null) return;

    for (int i= group.nodes.size() - 1; i >= 0; i--) {
      node= (Node) group.nodes.get(i);
      connected= graph.containsNode(node);
      if (!connected) {
        deleteNode(node);
      }
    }
    for (int i= group.edges.size() - 1; i >= 0; i--) {
      edge= (Edge) group.edges.get(i);
      connected= graph.containsEdge(edge);
      if (!connected) {
        deleteEdge(edge);
      }
    }
  }

  /**
   * Controls the graph change notifying behavior. When not silent, the
   * notifying operations of <code>graph</code> are used to hide and
   * restore nodes and edges, otherwise the silent ones.
   * @param silent true for no events, false when <code>graph</code> should be
   * informed of the operations.
   */
  public void setSilent(boolean silent) {
    // The flag also decides whether deleteEdge and deleteNode reinsert or unhide. Elements should
    // be restored under the same setting they were hidden with.
    notifying= !silent;
  }
  
  /**
   * @return true, if the managed graph gets no events triggered.
   */
  public boolean isSilent() {
    return !notifying;
  }

  /**
   * Hides all nodes of the managed graph.
   */
  public void hideAllNodes() {
    for (NodeCursor nc= graph.nodes(); nc.ok(); nc.next()) { 
      hideNode(nc.node());
    } 
  }

  /**
   * Hides all edges of the managed graph.
   */
  public void hideAllEdges() {
    for (EdgeCursor ec= graph.edges(); ec.ok(); ec.next()) { 
      hideEdge(ec.edge());
    } 
  }

  /**
   * Hides all marked edges of the managed graph.
   */
  public void hideMarkedEdges() {
    for (EdgeCursor ec= graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isMarked()) {    
        hideEdge(ec.edge());
      }
    } 
  }

  /**
   * Hides all marked edges, then all but one of the edges between
   * each pair of adjacent nodes.
   */
  public void hideMarked() {
    hideMarkedEdges();
    hideParallelEdges();
  }
  
  /**
   * Hides all but one of the edges connecting the same pair of nodes.
   */
  public void hideParallelEdges() {
    // maps each neighbour of the current node to the first edge seen to it
    NodeMap firstEdges= graph.createNodeMap();
    NodeCursor n1;
    EdgeCursor b1;
    Edge edge, firstEdge;
    Node source;
    Node adjacentTarget;
    
    for (n1= graph.nodes(); n1.ok(); n1.next()) {
      source= n1.node();
      
      for (b1= source.edges(); b1.ok(); b1.next()) {
        edge= b1.edge();
        adjacentTarget= edge.opposite(source);
        firstEdge= (Edge) firstEdges.get(adjacentTarget);
        // Every edge is seen again from its other end, where it may already be stored as the first
        // edge. That visit must not hide it. A self-loop met twice from the same node is likewise
        // kept.
        if (firstEdge != edge) {
          if (firstEdge == null) {
            firstEdges.set(adjacentTarget, edge);
          } else {
            hideEdge(edge);
          }
        }
      }
      // Clears the entries set for this node's neighbours, so the map is empty again for the next
      // source without being rebuilt.
      for (b1= source.edges(); b1.ok(); b1.next()) {
        edge= b1.edge();
        firstEdges.set(edge.opposite(source), null);
      }    
    }
    graph.disposeNodeMap(firstEdges);
  }

  public void showOnly(Object groupKey) { deleteGroup(groupKey); }
  public void unhideAll() { pruneAll(); }
  public void hide(NodeList nodes) { hideNodeList(nodes); }
  public java.util.Iterator hiddenNodes() { return pendingNodes.iterator(); }
  public void display(Object groupKey) { showOnly(groupKey); }
  public void display(DataProvider keyMapper) { regroup(keyMapper); }
  public void hideAll() { hideAllNodes(); }
  public void hide(Node node) { hideNode(node); }

  /**
   * Shows a hidden node again, together with those of its hidden edges whose
   * other end is in the graph.
   */
  public void unhide(Node node) {
    if (!graph.containsNode(node)) {
      deleteNode(node);
    }
    for (int i = 0; i < pendingEdges.size(); i++) {
      Edge edge = (Edge) pendingEdges.get(i);
      if (!graph.containsEdge(edge) && (edge.source() == node || edge.target() == node)
          && graph.containsNode(edge.source()) && graph.containsNode(edge.target())) {
        deleteEdge(edge);
      }
    }
  }

  /**
   * Shows the hidden edges of the given list again; edges whose end nodes are hidden stay hidden.
   */
  public void unhideEdges(EdgeList edges) {
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (!graph.containsEdge(edge) && graph.containsNode(edge.source()) && graph.containsNode(edge.target())) {
        deleteEdge(edge);
      }
    }
  }

  public void pruneAll() {
    // Nodes are restored before edges, so the end nodes of a hidden edge are back before the edge
    // itself.
    pruneNodes();
    pruneEdges();
  }

  /**
   * Passes every hidden node that is not in the managed graph to
   * <code>deleteNode(Node)</code> and forgets all hidden nodes.
   */
  public void pruneNodes() {
    Node node;
    
    // Walks backwards, so elements come back in the reverse of the order in which they were
    // hidden.
    for (int i= pendingNodes.size() - 1; i >= 0; i--) {
      node= (Node) pendingNodes.get(i);
      if (!graph.containsNode(node)) {
        deleteNode(node);
      }
    }
    // The list is cleared even for nodes that were already back in the graph, so each hidden node
    // is handled by at most one prune.
    pendingNodes.clear();
  }
  
  /**
   * Passes every hidden edge that is not in the managed graph to
   * <code>deleteEdge(Edge)</code> and forgets all hidden edges.
   */
  public void pruneEdges() {
    Edge edge;
    
    for (int i= pendingEdges.size() - 1; i >= 0; i--) {
      edge= (Edge) pendingEdges.get(i);
      if (!graph.containsEdge(edge)) {
        deleteEdge(edge);
      }
    }
    pendingEdges.clear();
  }

  /**
   * Hides a node together with all of its adjacent edges.
   * Nothing happens if the node is not in the managed graph.
   */
  public void hideNode(Node node) {
    if (!graph.containsNode(node)) return;

    Edge innerEdge;
    
    // The next edge is read before the current one is removed, because removing it unlinks it from
    // the node's edge list.
    for (innerEdge= node.firstOutEdge(); innerEdge != null;) {
      Edge tmp= innerEdge;
      innerEdge= innerEdge.nextOutEdge();
      // Every adjacent edge is recorded on its own before the node, so pruneEdges can later put
      // each one back.
      pendingEdges.add(tmp);
      if (notifying) {
        graph.removeEdge(tmp);
      } else {
        graph.hideEdge(tmp);
      }
    }
    for (innerEdge= node.firstInEdge(); innerEdge != null;) {
      Edge tmp= innerEdge;
      innerEdge= innerEdge.nextInEdge();
      pendingEdges.add(tmp);
      if (notifying) {
        graph.removeEdge(tmp);
      } else {
        graph.hideEdge(tmp);
      }
    }
    
    // The node is hidden only after all its edges are gone, so none of them is removed together
    // with it unrecorded.
    pendingNodes.add(node);
    if (notifying) {
      graph.removeNode(node);
    } else {
      graph.hideNode(node);
    }
  }

  /**
   * Hides an edge.
   * Nothing happens if the edge is not in the managed graph.
   */
  public void hideEdge(Edge edge) {
    if (!graph.containsEdge(edge)) return;
    pendingEdges.add(edge);
    if (notifying)
      graph.removeEdge(edge);
    else
      graph.hideEdge(edge);
  }

  /**
   * Hides all edges of the given list.
   */
  public void hideEdgeList(EdgeList edges) {
    ListCell cell= edges.firstCell();
    while (cell != null) {
      hideEdge((Edge) cell.value());
      cell= cell.next();
    }
  }

  /**
   * Hides all nodes of the given list together with their adjacent edges.
   */
  public void hideNodeList(NodeList nodes) {
    ListCell cell= nodes.firstCell();
    while (cell != null) {
      hideNode((Node) cell.value());
      cell= cell.next();
    }
  }

  /**
   * Hides all edges the given cursor iterates over.
   */
  public void hideEdgeCursor(EdgeCursor edges) {
    for (; edges.ok(); edges.next()) {
      hideEdge(edges.edge());
    }
  }
  
  /**
   * Hides all nodes the given cursor iterates over together with their
   * adjacent edges.
   */
  public void hideNodeCursor(NodeCursor nodes) {
    for (; nodes.ok(); nodes.next()) {
      hideNode(nodes.node());
    } 
  }

  /**
   * Hides a collection of mixed objects.
   * <code>cursor.current()</code> has to return an
   * <code>Object</code> that is either a <code>Node</code> or an
   * <code>Edge</code>.
   */
  public void hideObjects(Cursor cursor) {
    for (; cursor.ok(); cursor.next()) {
      Object obj= cursor.current();
      if (obj instanceof Node)
        hideNode((Node) obj);
      else if (obj instanceof Edge)
        hideEdge((Edge) obj);
      else throw new ClassCastException("Node or Edge expected");
    }
  }
  
  /**
   * Returns the managed graph.
   */
  public Graph getGraph() {
    return graph;
  }

  protected void deleteEdge(Edge edge) {
    // Reinserts or unhides the edge, whichever matches the current notifying setting.
    if (notifying) {
      graph.reinsertEdge(edge);
    } else {
      graph.unhideEdge(edge);
    }
  }
  
  protected void deleteNode(Node node) {
    // Reinserts or unhides the node, whichever matches the current notifying setting.
    if (notifying) {
      graph.reinsertNode(node);
    } else {
      graph.unhideNode(node);
    }
  }

  /**
   * The nodes of a group, the edges within it and the edges connecting it
   * to other groups.
   */
  static final class Group {
    /**
     * edges holds the edges with both ends in the group. others holds the edges with exactly one
     * end in it.
     */
    List edges = new ArrayList(32);
    List nodes = new ArrayList(32);
    List others = new ArrayList(16);

    public Group() {}
  }
}
