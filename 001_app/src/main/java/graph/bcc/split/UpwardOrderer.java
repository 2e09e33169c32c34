package graph.bcc.split;

import java.util.ArrayList;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;

/** A topological sort that orders the nodes for the upward layer
 * assignment. Forward edges accepted by the filter are not counted
 * as constraints, they mark their end nodes instead.
 */
public class UpwardOrderer extends LevelRouter {
  
  NodeList readyNodes; // nodes whose constraints are satisfied
  
  DataProvider filter;
  
  public void setFilter(DataProvider filter) { this.filter = filter; }
  
  
  /**
   * Marked nodes are the ends of filtered forward edges. They enter the ordering only through
   * readyNodes; unmarked nodes are placed from pending when no node is ready.
   */
  private NodeList topologicalSort(NodeList ordering) {
    resetDegrees();
    
    readyNodes = new NodeList();
    pending    = new ArrayList();
    
    Node node;
    
    // marked nodes without filtered forward edges start as ready nodes
    NodeList sinks = new NodeList(); NodeCursor nodes;
    
    for (nodes = graph.nodes(); nodes.valid(); nodes.next()) {
      node = nodes.current();
      
      if (markedNodes[node.index()] && sinkEdgeCounts[node.index()] == 0)
        sinks.add(node);
      
      // Marked nodes never join pending.
      if (!markedNodes[node.index()]) pending.add(node);
    }
    
    nodes = (randomized)? sortNodeCursor(sinks.nodeCursor()) : sinks.nodeCursor();
    
    for (; nodes.valid(); nodes.next())
      readyNodes.appendNode(nodes.current());
    
    
    placed  = new boolean[graph.nodeCount()];
    reached = new boolean[graph.nodeCount()];
    
    boolean seen; int i;
    
    // calculate the ordering of nodes
    while (ordering.size() < graph.nodeCount()) {
      // place the ready nodes
      while (!readyNodes.isEmpty()) {
        node = readyNodes.removeFirst();
        reached[node.index()] = true;
        
        // A ready node that still has open unfiltered forward edges is dropped for now. reached
        // stays set, so isReady can queue it again once its count reaches zero.
        if (outCounts[node.index()] == 0 && !placed[node.index()]) {
          ordering.add(node); seen = placed[node.index()];
          
          // The same node can be queued more than once; placed nodes are skipped above.
          if (seen)
            throw new RuntimeException("UpwardGT: already seen node " +
                                       node);
          placed[node.index()] = true;
          
          // append the targets of filtered forward edges
          EdgeCursor outEdges = 
            (randomized)? sortEdgeCursor(node.outEdges()) : node.outEdges();
          
          while (outEdges.valid()) {
            Edge edge = outEdges.current();
            
            if (filter.getBoolean(edge) && isForwardEdge(edge)) {
              readyNodes.appendNode(edge.getTarget());
            }
            
            outEdges.next();
          }
          
          // update the counts of the neighbors
          EdgeCursor inEdges = node.outEdges();
          while (inEdges.valid()) {
            Edge edge = inEdges.current();
            Node neighbor = edge.opposite(node); i = neighbor.index();
            
            // Only unplaced neighbours that are the target of an unfiltered forward edge lose an
            // open constraint; the in-edge count drops for every out-edge.
            if (!placed[i] && isUpwardEdge(neighbor, edge)) {
              outCounts[i]--;
              if (isReady(neighbor))
                readyNodes.appendNode(neighbor);
            }
            
            // decrement in-edge count anyway
            inCounts[i]--;
            
            inEdges.next();
          }
        }
      }
      
      // No ready node and no pending node left means the remaining nodes block each other.
      if (pending.isEmpty() && ordering.size() < graph.nodeCount())
        throw new RuntimeException("UpwardGT: Graph contains a directed circle");
      
      // Pending nodes are placed one at a time until one of them makes a marked node ready, so
      // ready nodes are served first again.
      changed = false;
      
      // place pending nodes until one of them makes a node ready
      while (!pending.isEmpty() && !changed) {
        // Neighbours of the last placed pending node are preferred; all pending nodes are tried
        // only when none of those qualifies.
        selectMinimalNodes(sources, minimalNodes);
        
        if (minimalNodes.isEmpty())
          selectMinimalNodes(pending, minimalNodes);
        
        // Reached when every remaining candidate still has open forward edges.
        if (minimalNodes.isEmpty())
          throw new RuntimeException("UpwardGT: Graph contains a directed circle");
        
        removeSource(pending, minimalNodes, sources, ordering);
      }
    }
    
    // trim the list
    ordering.trimToSize();
    
    return ordering;
  }
  
  
  /**
   * Forward edges are those of level 1, counted over the incoming edges of a node. Example: a node
   * with one filtered and two unfiltered incoming forward edges plus a level-2 edge gets
   * sinkEdgeCounts 1 and outCounts 2. It and the other end of the filtered edge are marked.
   */
  protected void resetDegrees() {
    markedNodes   = new boolean[graph.nodeCount()];
    inCounts      = new int[graph.nodeCount()];
    sinkEdgeCounts     = new int[graph.nodeCount()];
    outCounts     = new int[graph.nodeCount()];
    
    Node node; int count, countOne; Edge edge;
    
    // count filtered and unfiltered forward edges
    for (NodeCursor nodes = graph.nodes(); nodes.valid(); nodes.next()) {
      node = nodes.current();
      count    = 0;
      countOne = 0;
      
      for (EdgeCursor edges = node.inEdges(); edges.valid(); edges.next()) {
        edge = edges.current();
        
        if (isForwardEdge(edge)) {
          if (filter.getBoolean(edge)) {
            count++;
            markedNodes[edge.getSource().index()] = true;
            markedNodes[edge.getTarget().index()] = true;
          }
          else countOne++;
        }
      }
      
      inCounts[node.index()] = node.inEdgeCount();
      sinkEdgeCounts[node.index()] = count;
      outCounts[node.index()] = countOne;
    }
  }
  
  
  /**
   * Skips nodes with open forward edges and keeps every remaining node tied at the smallest
   * current in-count; in-counts 2, 0, 0 select the two zero nodes. The selection is empty when
   * every candidate is skipped.
   */
  protected void selectMinimalNodes(ArrayList candidates, ArrayList selection){
    Node node; int degree;
    
    selection.clear();
    int minimum = Integer.MAX_VALUE;
    
    for (int i = 0; i < candidates.size(); i++) {
      node = (Node)candidates.get(i);
      degree = inCounts[node.index()];
      
      if (outCounts[node.index()] > 0) continue; // skip nodes with open forward edges
      
      if (degree < minimum) { minimum = degree; selection.clear(); }
      
      // select nodes with the same minimal in-degree
      if (degree == minimum) selection.add(node);
    }
  }
  
  
  /** pick a node from minimalNodes (minimalNodes != null),
   * decrement in-degrees of adjacent nodes,
   * and select next source-set 
   */
  public void removeSource(ArrayList candidates, ArrayList minimalNodes,
                           ArrayList sources, NodeList ordering) {
    Node selection;
    
    if (randomized) selection = pickRandomNode(minimalNodes);
    else            selection = (Node)minimalNodes.get(0);
    
    // Removed from candidates only where it is found.
    int selectIndex = candidates.indexOf(selection);
    if (selectIndex >= 0) candidates.remove(selectIndex);
    
    ordering.add(selection); placed[selection.index()] = true;
    
    // sources is rebuilt from the unplaced, unmarked out-neighbours of the chosen node.
    sources.clear();
    EdgeCursor cursor = selection.outEdges();
    
    while(cursor.valid()) {
      Edge edge = cursor.current();
      Node dest = edge.opposite(selection); int destIndex = dest.index();
      
      if (!placed[destIndex]) { // skip placed nodes
        if (isUpwardEdge(dest, edge)) {
          outCounts[destIndex]--;
          
          if (isReady(dest)) {
            readyNodes.appendNode(dest);
            changed = true;
          }
        }
        
        if (!markedNodes[destIndex]) sources.add(dest);
      }
      
      inCounts[destIndex]--;
      cursor.next();
    }
  }
  
  
  /**
   * Shuffles a copy, so the list behind the given cursor keeps its order.
   */
  private EdgeCursor sortEdgeCursor(EdgeCursor unsorted) {
    Edge[] edges = new EdgeList(unsorted).toEdgeArray();
    random.shuffle(edges);
    
    return new EdgeList(edges).cursor();
  }
  
  private NodeCursor sortNodeCursor(NodeCursor unsorted) {
    Node[] nodes = new NodeList(unsorted).toNodeArray();
    random.shuffle(nodes);
    
    return new NodeList(nodes).nodeCursor();
  }
  
  
  /**
   * A node is ready once it is marked, has been taken from the queue before, and has no open
   * unfiltered forward edges.
   */
  private boolean isReady(Node node) {
    return  markedNodes[node.index()]  &&
            reached[node.index()]      &&
            outCounts[node.index()] == 0;
  }
  
  private boolean isUpwardEdge (Node upper, Edge edge)
    { return (!filter.getBoolean(edge)) && isForwardEdge(edge) &&
                                            edge.getTarget() == upper; }
  
  private boolean isForwardEdge (Edge edge) { return edgeWeight.getInt(edge)==1;}
  
  
  boolean changed;   // set when removing a source made a node ready
  ArrayList pending; // unmarked nodes that are not placed yet
  
  boolean[] placed, reached, markedNodes;
  int[] sinkEdgeCounts, outCounts, inCounts;
  
  
  /**
   * The list is cleared first, so earlier contents never reach the ordering.
   */
  public void sortTopologically(NodeList list) {
    list.clear(); topologicalSort(list);
  }
}
