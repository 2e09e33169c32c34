/*
 * Finds two chains of edges between the first and last node of a node sequence, using node
 * positions from an index array and integer edge costs from an EdgeMap. route numbers the path
 * nodes, has prepare split each node's edges into those toward higher and lower positions, then
 * runs propagate from the second-to-last position down to the first to fill per-edge segment
 * lists, and reads the result stored at the edge joining the two ends. It then detaches that first
 * chain and repeats the same pass on the reduced graph for the second. Finally every other edge is
 * detached into the visited list and both chains are reattached.
 */
package layout.planar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;

public class PathRouter {

  private ReverseNodeOrderComparator sortByDistance;
  private NodeOrderComparator edgeOrder;
  private IndexComparator indexComparator;
  
  private Graph graph;
  /**
   * Indexed by edge index: reachable holds the edge list settled for an edge, bestPaths the best
   * chain offered to it during one propagate call.
   */
  private ArrayList[] reachable, bestPaths;
  /**
   * Accumulated costs matching the lists above: distances for reachable, bestCosts for bestPaths.
   */
  private double[] distances, bestCosts;
  /**
   * Holds the path nodes at positions 1 to path size, with slot 0 unused; propagate reads it by
   * the values of the indices array, so those values are expected to be these 1-based positions.
   */
  private Node[] sortedEdges;
  /**
   * Per node index: edges to a neighbour at a higher position (incoming) and at a lower or equal
   * position (outgoing), refilled and sorted by prepare.
   */
  private ArrayList[] outgoingEdges, incomingEdges;
  private ArrayList primaryPath, secondaryPath;
  private EdgeList visited;
  private EdgeMap edgeCosts;

  /**
   * Prepares the data structures.
   */
  public PathRouter(Graph graph, EdgeMap edgeCosts)
  {
    this.graph = graph;
    this.edgeCosts = edgeCosts;
    
    int nodeCount = graph.nodeCount();
    int edgeCount = graph.edgeIndexBound() + 1;
    
    this.reachable = new ArrayList[edgeCount];
    this.distances = new double[edgeCount];
    this.bestPaths = new ArrayList[edgeCount];
    this.bestCosts = new double[edgeCount];
    for (int i = 0; i < edgeCount; i++) {
      this.reachable[i] = new ArrayList(nodeCount);
      this.bestPaths[i] = new ArrayList(nodeCount);
    }
    
    this.incomingEdges = new ArrayList[nodeCount];
    this.outgoingEdges = new ArrayList[nodeCount];
    // These arrays are indexed by node.index(), so every node index must stay below nodeCount.
    for (int i = 0; i < graph.nodeCount(); i++) {
      this.incomingEdges[i] = new ArrayList(nodeCount);
      this.outgoingEdges[i] = new ArrayList(nodeCount);
    }
    
    this.visited = new EdgeList();
    // Sized by node index bound plus one because route fills it starting at position 1.
    this.sortedEdges = new Node[graph.nodeIndexBound() + 1];
    this.sortByDistance = new ReverseNodeOrderComparator();
    this.edgeOrder = new NodeOrderComparator();
    this.indexComparator = new IndexComparator();    
  }
  
  
  /**
   * Null until route runs; holds the first chain without the side edge.
   */
  public ArrayList getPrimaryPath()
  {
    return this.primaryPath;
  }
  
  
  /**
   * Null until route runs; holds the chain found after the first chain was detached.
   */
  public ArrayList getSecondaryPath()
  {
    return this.secondaryPath;
  }
  
  
  /**
   * Edges detached at the end of route that stay detached; cleared at the start of each route.
   */
  public EdgeList getVisited()
  {
    return this.visited;
  }
  
  
  /** 
   * Computes the primary and the secondary path between the first and the
   * last node of the given path.
   */
  public void route(NodeList path, int[] indices)
  {
    int pathLength = path.size();

    //find primary, secondary path
    EdgeList deactivated = new EdgeList();
    int index = 0;
    int e = 0;
    NodeCursor cursor = path.nodeCursor();
    Node[] snode = sortedEdges;
    while (cursor.valid()) {
      // Pre-increment puts the first node at position 1.
      index++;
      snode[index] = cursor.node();
      cursor.next();
    }
    
    //remove previous
    visited.clear();
    
    Node side1 = path.first();
    Node side2 = path.last();
    boolean manual = false;
    // Looks for an existing edge between the two ends in either direction; if there is none, a
    // temporary one is created and flagged so it can be dropped again.
    Edge upperSide = side1.edgeTo(side2);
    if (upperSide == null) {
      upperSide = side2.edgeTo(side1);
    }
    if (upperSide == null) {
      manual = true;
      upperSide = graph.createEdge(side1, side2);
    }
    for (int i = 0; i < graph.edgeIndexBound(); i++) {
      this.reachable[i].clear();
      this.distances[i] = 0;
    }
  
    prepare(indices);

    // Walks from the second-to-last position down to 1; the last node is never propagated, and
    // nodes with no edge to a higher position are skipped because propagate reads their last
    // incoming edge.
    for (int i = pathLength-1; i > 0; i--) {
      Node node = snode[i];
      if (!incomingEdges[node.index()].isEmpty()) {
        propagate(node, snode, this.reachable, this.distances, indices);
      }
    }


    // The list collected at the side edge is the first chain; the side edge itself is always
    // dropped from it.
    primaryPath = new ArrayList(this.reachable[upperSide.index()]);

    e = primaryPath.indexOf(upperSide);
    if (e >= 0) primaryPath.remove(e);
    
    //deactivate primary path edges
    for (int i = 0, size = primaryPath.size(); i < size; i++) {
      Edge ee = (Edge)primaryPath.get(i);
      deactivated.add(ee);
      // Detaching lets the second pass rebuild the edge lists without these edges.
      graph.detachEdge(ee);
    }

    //compute secondary path
    for (int i = 0; i < this.graph.edgeIndexBound(); i++) {
      this.reachable[i].clear();
      this.distances[i] = 0;
    }
    
    prepare(indices);

    for (int i = pathLength-1; i > 0; i--) {
      Node n = snode[i];
      if (!incomingEdges[n.index()].isEmpty()) {
        propagate(n, snode, this.reachable, this.distances, indices);
      }
    }

    
    // Here the side edge is taken out only when route created it; an existing side edge stays in
    // the second chain.
    secondaryPath = new ArrayList(this.reachable[upperSide.index()]);

    // A temporary side edge is removed from the secondary path here and from the graph afterwards,
    // so it is no visited edge.
    if (manual) {
      e = secondaryPath.indexOf(upperSide);
      if (e >= 0) secondaryPath.remove(e);
    }
    
    //deactivate secondary path edges
    for (int i = 0, size = secondaryPath.size(); i < size; i++) {
      Edge ee = (Edge)secondaryPath.get(i);
      deactivated.add(ee);
      graph.detachEdge(ee);
    }
    if (manual) {
      graph.removeEdge(upperSide);
    }


    //deactivate visited edges
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      Edge edge = ec.edge();
      visited.add(edge);
      graph.detachEdge(edge);
    }

    // Edges of both paths are put back, so the graph keeps the planar subgraph.
    for (EdgeCursor ec = deactivated.cursor(); ec.valid(); ec.next()) {
      graph.reattachEdge(ec.edge());
    }
  }
  
  
  /**
   * Computes the path segments that lead to the given node.
   * @param node the node to propagate to.
   * @param nodeOrder the nodes in path order.
   * @param reachable buffer that is used to store the computed path segments
   * @param distances buffer that is used to store the accumulated edge costs 
   */
  private void propagate(Node node, Node[] nodeOrder, ArrayList[] reachable, double[] distances, int[] indices)
  {
    int index = node.index();
    ArrayList incoming = incomingEdges[index];
    // incoming is sorted nearest-first, so its last edge reaches the farthest higher position,
    // which closes the window; a node at 3 with higher neighbours at 5 and 7 gets the window 3 to
    // 7.
    int lastIndex = indices[((Edge)incoming.get(incoming.size() - 1)).opposite(node).index()];
    int firstIndex = indices[index];

    ArrayList best = new ArrayList();
    double bestCost = 0;
    
    NodeList prepareNodes = new NodeList();
    // Per-call scratch values are reset for every attached edge.
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      int ei = ec.edge().index();
      bestPaths[ei].clear();
      bestCosts[ei] = 0;
    }

    // Gathers each distinct neighbour of the window nodes that itself lies inside the window, then
    // sorts them so they are handled from lowest to highest position.
    for (int i = firstIndex; i <= lastIndex; i++) {
      Node next = nodeOrder[i];
      for (EdgeCursor ec = next.edges(); ec.valid(); ec.next()) {
        Edge f = ec.edge();
        Node pn = f.opposite(next);
        int pi = indices[pn.index()];
        if (pi > lastIndex || pi < firstIndex) {
          continue;
        }
        if (prepareNodes.findNode(pn) == null) {
          prepareNodes.add(pn);
        }
      }
    }
    indexComparator.setIndices(indices);
    prepareNodes.sort(indexComparator);
    for (NodeCursor prepC = prepareNodes.nodeCursor(); prepC.valid(); prepC.next()) {
      Node nodeA = prepC.node();
      ArrayList validPaths = null;
      double validCost = 0;
      ArrayList nodeAOutgoing = outgoingEdges[nodeA.index()];
      int i = 0;
      // Scans edges to lower neighbours, nearest first, stopping at the first one that ends at or
      // below firstIndex, and keeps the offered chain with the highest cost; since validCost
      // starts at 0 and the test is strict, a chain of cost 0 is never picked.
      for (int lastI = nodeAOutgoing.size(); i < lastI; i++) {
        Edge f = (Edge)nodeAOutgoing.get(i);
        int pi = indices[f.opposite(nodeA).index()];
        // edges are sorted, the remaining ones end at or before the first index
        if (pi <= firstIndex) {
          break;
        }
        int fi = f.index();
        if (validCost < bestCosts[fi]) {
          validCost = bestCosts[fi];
          validPaths = bestPaths[fi];
        }
      }
      // best and bestCost only grow as the sorted window nodes are processed.
      if (validCost > bestCost) {
        bestCost = validCost;
        best = validPaths;
      }

      // If the scan stopped early, the edge at i is the nearest one ending at or below firstIndex;
      // only when it ends exactly at this node is it appended and stored as that edge's settled
      // list, e.g. a best cost of 4 and an edge cost of 2 give distance 6.
      if (i < nodeAOutgoing.size()) {
        Edge f = (Edge)nodeAOutgoing.get(i);
        int fi = f.index();
        if (indices[f.opposite(nodeA).index()] == firstIndex) {
          best.add(f);
          
          ArrayList s = reachable[fi];
          s.clear();
          s.addAll(best);
          
          bestCost += edgeCosts.getInt(f);
          distances[fi] = bestCost;
        }
      }
      
      ArrayList nodeAIncoming = incomingEdges[nodeA.index()];
      // Edges to higher neighbours are sorted nearest first, so the loop stops at the first one
      // past the window; the lowest window node offers nothing, and every other node offers each
      // such edge its chain followed by that edge's settled list, with the costs added.
      for (int j = 0, lastJ = nodeAIncoming.size(); j < lastJ; j++) {
        Edge h = (Edge)nodeAIncoming.get(j);
        int hi = indices[h.opposite(nodeA).index()];
        if (hi > lastIndex) {
          break;
        }
        if (nodeA == prepareNodes.first()) {
          continue;
        }
        int hii = h.index();
        ArrayList data = new ArrayList(best);
        data.addAll(reachable[hii]);
        bestPaths[hii] = data;
        bestCosts[hii] = bestCost + distances[hii];
      }
    }
  }
  
  
  /**
   * Prepares the graph and underlying data structures for path computations.
   */
  private void prepare(int[] indices)
  {
    // Both comparators must see the same positions as the split below.
    sortByDistance.setIndices(indices);
    edgeOrder.setIndices(indices);
    for (NodeCursor nc = this.graph.nodes(); nc.valid(); nc.next()) {
      Node node = nc.node();
      int ni = node.index();
      ArrayList out = this.outgoingEdges[ni];
      out.clear();
      ArrayList in = this.incomingEdges[ni];
      in.clear();
      for (EdgeCursor ec = node.edges(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();
        int si = indices[node.index()];
        int ti = indices[edge.opposite(node).index()];
        // A node at position 3 with neighbours at 5, 7, 2 and 1 gets incoming 5, 7 and outgoing 2,
        // 1; a neighbour at an equal position goes to outgoing.
        if (si < ti) {
          in.add(edge);
        } else {
          out.add(edge);
        }
      }
      //sort
      sortByDistance.setNode(node);
      Collections.sort(out, sortByDistance);
      edgeOrder.setNode(node);
      Collections.sort(in, this.edgeOrder);
    }
  }
  
  
  /**
   * Sorts incoming edges according to their order at the target
   * node (i.e. the other node that is not processed at this time).
   */
  static class NodeOrderComparator implements Comparator
  {
    private Node node;
    private int[] indices;
    
    public void setNode(Node node)
    {
      this.node = node;
    }
    
    public void setIndices(int[] indices)
    {
      this.indices = indices;
    }
    
    public int compare(Object o1, Object o2)
    {
      Edge e1 = (Edge)o1;
      Edge e2 = (Edge)o2;
      // Orders by distance upward from the node, so the nearest higher neighbour comes first.
      int n = indices[this.node.index()];
      int n1 = indices[e1.opposite(this.node).index()] - n;
      int n2 = indices[e2.opposite(this.node).index()] - n;
      return n1 < n2 ? -1 : (n1 > n2 ? 1 : 0);
    }
    
  }
  
  
  /**
   * Sorts outgoing edges according to their order at the target
   * node (i.e. the other processed node).
   */
  static class ReverseNodeOrderComparator implements Comparator
  {
    private Node node;
    private int[] indices;
    
    public void setNode(Node node)
    {
      this.node = node;
    }
    
    public void setIndices(int[] indices)
    {
      this.indices = indices;
    }
    
    public int compare(Object o1, Object o2)
    {
      Edge e1 = (Edge)o1;
      Edge e2 = (Edge)o2;
      // Orders by distance downward from the node, so the nearest lower neighbour comes first.
      int n = indices[this.node.index()];
      int n1 = n - indices[e1.opposite(this.node).index()];
      int n2 = n - indices[e2.opposite(this.node).index()];
      return n1 < n2 ? -1 : (n1 > n2 ? 1 : 0);
    }
    
  }
  
  
  /**
   * Sorts nodes according to their relative indices that have been 
   * set up during routing.
   */
  static class IndexComparator implements Comparator
  {
    private int[] indices;
    
    public void setIndices(int[] indices)
    {
      this.indices = indices;
    }
    
    public int compare(Object o1, Object o2)
    {
      // Difference of positions gives ascending order by position.
      return indices[((Node)o1).index()] - indices[((Node)o2).index()];
    }
    
  }

  public void reset() {
  }

}
