/*
 * Assigns integer ranks to graph nodes by growing a tree of tight edges, where an edge from u to v
 * is tight when rank[v] - rank[u] equals its offset. layout starts at the first node and
 * alternates growTight, which pulls in neighbors over zero-slack edges, with extendTree, which
 * shifts all tree ranks by the smallest positive slack so that one more edge becomes tight. Nodes
 * whose neighbors have all joined are retired from the tree into order. layout then replays the
 * recorded shifts on them and normalizes the ranks to start at zero.
 */
package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeList;
import app.util.NodeQueue;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-run state lives in fields that layout sets at its start, so calls on one instance must not
 * overlap.
 */
class TightTree {
   private NodeList tree;

   // for each node in the graph, its cell in the tree list is saved here (null if not in the tree).
   private ListCell[] parentEdges;

   private List order; // finalized nodes and rank deltas, in the order they were produced
   /**
    * Number of nodes retired from the tree into order; tree.size() plus this value is the number
    * of nodes that have joined.
    */
   private int pendingCount;
   /**
    * The caller's layerAssignment array itself, updated in place, so results reach the caller
    * through it.
    */
   private int[] ranks;
   /**
    * Per edge index, the rank difference the edge needs to be tight; slack is target rank minus
    * source rank minus this value.
    */
   private int[] edgeOffsets;
   /**
    * Per node index, the stampCounter value at which the node was last collected as a
    * minimum-slack candidate in extendTree.
    */
   private int[] stamps;
   private int     stampCounter; // used to avoid clearing stamp array with each delta search
   private NodeQueue nodeQueue;
   private static final boolean debug = false;

   public TightTree() {
   }

   /**
    * Returns the number of layers, max - min + 1, after normalizing; once maxTime milliseconds
    * have elapsed, growing stops and the ranks reached so far are kept.
    */
   public int layout(Graph g, int[] layerAssignment, int[] edgeOffset, long maxTime) {
       boolean cancelled = GraphComponents.cancelled;
      long startTime = System.currentTimeMillis();
      parentEdges = new ListCell[g.nodeCount()];
      tree = new NodeList();
      ranks = layerAssignment;
      edgeOffsets = edgeOffset;
      stamps = new int[g.nodeCount()];
      stampCounter = 0;
      nodeQueue = new NodeQueue(parentEdges.length);
      order = new ArrayList(g.nodeCount() * 2);
      pendingCount = 0;

      Node startNode = g.firstNode();
      int startIndex= startNode.index();
      nodeQueue.push(startNode);
      // A non-null parentEdges entry marks a node as joined; retired nodes keep their stale cell,
      // so neighbor checks still count them as joined.
      parentEdges[startIndex] =tree.addLast(startNode) ;
      while (!nodeQueue.isEmpty() ) {
          if (System.currentTimeMillis() - startTime >= maxTime) {
              break;
          }
         growTight();
         // Once every node has joined, extendTree is skipped and the queue emptied by growTight
         // ends the loop.
         if (tree.size() + pendingCount >= g.nodeCount()) {
            continue;
         }
         extendTree();
          if (cancelled) break;
      }
      if (debug) { 
         checkTightTree(g); // for debugging, validate prerequisites
      } 
      // now apply the recorded deltas in reverse order
      int i;
      int delta = 0;
      int min;
      int max;
      // Walking backwards, delta accumulates every shift recorded after an entry, so each retired
      // node receives exactly the shifts the tree underwent after it left; for example, order [A,
      // -2, B, +3] gives B +3 and A +1.
      for (i = order.size() - 1;!cancelled &&  i >= 0; i--) {
         Object obj = order.get(i);
         if (obj instanceof Integer) {
            delta += (Integer)obj;
             if (cancelled) {
                 ranks[((Node)obj).index()] += delta;
             }
         } else {
            // a finalized node still needs all shifts applied after it left the tree
            ranks[((Node)obj).index()] += delta;
         }
      }
// adjust layer assignment so that the smallest rank is zero
      min = Integer.MAX_VALUE;
      // Example: ranks {2, 3, 5} give min 2 and max 5, become {0, 1, 3}, and layout returns 4.
      max = 0;
      for (i = ranks.length - 1;!cancelled && i >= 0; i--) {
         min = Math.min(min, ranks[i]);
         max = Math.max(max, ranks[i]);
      }
      for (i = ranks.length - 1;!cancelled && i >= 0; i--) {
         ranks[i] -= min;
      }
      // Clearing ranks too means the instance keeps no handle on the caller's array.
      parentEdges = null;
      tree = null;
      order = null;
      edgeOffsets = null;
      nodeQueue = null;
      ranks = null;
      return max - min + 1;
   }
   
   public int layout(Graph g, int[] layerAssignment, int[] edgeOffset) {
      return layout(g, layerAssignment, edgeOffset, Long.MAX_VALUE);
   }

   /**
    * Scans each edge between a tree node and a node that has not joined, finds the smallest
    * positive slack, shifts all tree ranks by it, records the shift in order, then adds the nodes
    * at that slack to the tree, leaving them queued for growTight. Edges with zero or negative
    * slack are ignored.
    */
   private void extendTree() {
       boolean cancelled = GraphComponents.cancelled;
      // true while the current minimum slack was found on an incoming edge
      boolean entersTree = true;
      stampCounter++;
      int minDelta = Integer.MAX_VALUE;
       //first traverse frontier from tree to find minimum delta
       ListCell treeCell = tree.firstCell();
       out:
                 while (treeCell != null) {
                     Node treeNode = (Node) treeCell.getInfo();
                     int treeRank = ranks[treeNode.index()];
                     boolean isTight = true;
          if (cancelled) {
              break out;
          }
          int delta = 0;
          Edge e = treeNode.firstInEdge();
          while (e != null) {
             Node n = e.source();
             ListCell cell = parentEdges[n.index()];
              if (cancelled) {
                  break;
              }
              if (cell == null) {
                 isTight = false;
                 // For an incoming edge the tree must move down; for example, tree rank 5, source
                 // rank 1 and offset 1 give slack 3, and a shift of -3 makes 2 - 1 - 1 = 0.
                 delta = treeRank - ranks[n.index()] -edgeOffsets[e.index()];
                 if (delta > 0) {
                    if ( delta < minDelta ) {
                       minDelta = delta;
                       nodeQueue.clear();
                       stampCounter++; // only nodes at minimum delta will be collected
                       nodeQueue.append(n);
                       stamps[n.index()] = stampCounter;
                       entersTree = true;
                    } 
                    // A node reached by several edges at the same slack is queued once, because
                    // its stamp already equals stampCounter; candidates from the other edge
                    // direction are not collected, since one shift sign cannot tighten both kinds.
                    if (entersTree && delta == minDelta && stamps[n.index()] <stampCounter) {
                       nodeQueue.append(n);
                       stamps[n.index()] = stampCounter;
                   } 
                 }
              }
              e = e.nextInEdge();
          }
                     Edge in = treeNode.firstOutEdge();
                     while (in != null) {
                         Node n = in.target();
                         ListCell cell = parentEdges[n.index()];
                         if (cancelled) {
                             break;
                         }
                         if (cell == null) {
                             isTight = false;
                             delta = ranks[n.index()] - treeRank - edgeOffsets[in.index()];
                             if (delta > 0) {
                                 if (delta < minDelta) {
                                     minDelta = delta;
                                     nodeQueue.clear();
                                     stampCounter++; // only nodes at minimum delta will be collected
                                     nodeQueue.append(n);
                                     stamps[n.index()] = stampCounter;
                                     entersTree = false;
                                 }
                                 if (!entersTree && delta == minDelta && stamps[n.index()] < stampCounter) {
                                     nodeQueue.append(n);
                                     stamps[n.index()] = stampCounter;
                                 }
                             }
                         }
                         in = in.nextOutEdge();
                     }
                     // A tree node with no neighbor outside the joined set is retired, as in
                     // growTight.
                     if (isTight) 
                         {
                             order.add(treeNode);
                             pendingCount++;
                         tree.removeCell(parentEdges[treeNode.index()]);
                         }
                     treeCell = treeCell.next();
      }
      // shift the ranks of all nodes still in the tree
      if (entersTree) {
         // An outgoing minimum raises the tree; an incoming minimum lowers it.
         minDelta = -minDelta;
      }
      // This entry is what the reverse pass in layout replays onto nodes retired before it.
      order.add( new Integer(minDelta));
      
      ListCell cell = tree.firstCell();
      while (!cancelled && cell != null) {
          ranks[((Node) cell.getInfo()).index()] += minDelta;
          cell = cell.next();
      }

// Each candidate is popped, added to the tree and appended back, so after nextSize rounds the
// queue holds the same nodes for the next growTight.
int nextSize = nodeQueue.size();
      while (nextSize > 0 ) {
         // add nodes next to treenodes 
         Node n = (Node) nodeQueue.pop();
         parentEdges[n.index()] = tree.addLast(n);
         nodeQueue.append(n);
         nextSize--;
          if (cancelled) {
              break;
          }
      }
   }
    /**
     * Works through the queue breadth-first: each popped node pulls every unjoined neighbor across
     * a zero-slack edge into the tree and the queue. It is retired once all its neighbors have
     * joined.
     */
    private void growTight() {
        boolean cancelled = GraphComponents.cancelled;
        Edge e;
        while( !nodeQueue.isEmpty() ) {
             boolean isTight = true;
         Node tempNode = (Node) nodeQueue.pop();
         int tempIndex = tempNode.index();
         e = tempNode.firstOutEdge(); // scan outgoing edges first
         while (e != null) {
            Node n = e.target();
             ListCell cell = parentEdges[n.index()];
            if (cancelled) {
                break;
            }
             if (cell == null) {
               int slack = ranks[n.index()] - ranks[tempIndex] - edgeOffsets[e.index()];
               // Zero slack means the edge is already tight, so the neighbor joins at its current
               // rank; any other slack leaves this node with an outside neighbor, so it stays in
               // the tree.
               if (slack == 0 ) {
                  nodeQueue.append( n);
                  parentEdges[n.index()] = tree.addLast(n);
                  if (cancelled) {
                      isTight = false;
                  }
               }  else {
                  isTight = false;
               }
            } 
            e = e.nextOutEdge();
         }
         e = tempNode.firstInEdge(); // scan incoming edges
         while (e != null) {
            Node n = e.source();
             ListCell cell = parentEdges[n.index()];
            if (cancelled) {
                break;
            }
            if (cell == null) {
               int slack =  ranks[tempIndex] -  ranks[n.index()] - edgeOffsets[e.index()];
               if (slack == 0 ) {
                  nodeQueue.append( n);
                  parentEdges[n.index()] = tree.addLast(n);
                  if (cancelled) {
                      isTight = false;
                  }
               }  else {
                  isTight = false;
               }
            } 
            e = e.nextInEdge();
         }
         if (isTight ) { 
            // Removing the retired node from the tree list keeps later shifts off it; its place in
            // order fixes which shifts layout adds back.
            order.add(tempNode);
            pendingCount++;
            tree.removeCell(parentEdges[tempIndex]);
             if (cancelled) {
                 break;
             }
         }
      }
   }

   /** 
    * A debug method to check that:
    * 1. the tree contains every node of the graph
    * 2. all elements of the tree are tight
    */
   private void checkTightTree(Graph g) {
       // Clears parentEdges so that addSubtree can rebuild the joined set from scratch, then
       // compares the count reached over tight edges from the first node with the node count.
       boolean cancelled = GraphComponents.cancelled;
      for (int i = parentEdges.length - 1; i >= 0; i--) {
         parentEdges[i] = null;
         if (cancelled) {
             return;
         }
      }
      int n = addSubtree(g.firstNode());
      if (g.nodeCount() - n != 0) {
         System.err.println("TightTree Check failed! ");
      }
   }

   /** 
    *  used for debugging: update parent edges when constructing a graph tree;
    *  return the number of nodes added to the tree
    *  and recursively find all tightly connected neighbors of this node
    */

   private int addSubtree(Node node) {
       boolean cancelled = GraphComponents.cancelled;
      parentEdges[node.index()] = tree.addLast( node);
      int treeNodes = 1;

      // Recursion adds one stack frame per node joined along a chain of tight edges.
      EdgeCursor ec = node.outEdges();
         Node neighbor  = null;
         ListCell cell = null;
         while (ec.ok()) {
             neighbor = ec.edge().opposite(node);
             cell = parentEdges[neighbor.index()];
            if (cancelled) {
                break;
            }
             if (cell == null) {
                 // An outgoing edge is tight when neighbor rank minus this rank equals its offset;
                 // the incoming loop below uses the mirrored difference.
                 if (ranks[neighbor.index()] - ranks[node.index()] - edgeOffsets[ec.edge().index()] == 0)
                    treeNodes += addSubtree( neighbor);
            } 
            ec.next();
         }
         ec = node.inEdges();
         while (ec.ok()) {
             neighbor = ec.edge().opposite(node);
             cell = parentEdges[neighbor.index()];
             if (cell == null) {
            if (ranks[node.index()] - ranks[neighbor.index()] - edgeOffsets[ec.edge().index()] == 0)
               treeNodes += addSubtree( neighbor);
         } 
         ec.next();
             if (cancelled) {
                 break;
             }
      }
      return treeNodes;
   }
}
