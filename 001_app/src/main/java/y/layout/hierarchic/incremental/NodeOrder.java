/*
 * Orders the edges of a layered graph by where their end nodes sit and by how their ports are
 * constrained. createFromGraph walks the layers once. It stores each node's layer index and
 * in-layer position, turns every edge end's port constraint into a side byte and, for strong
 * constraints, a rank by port coordinate, and then passes the filled arrays to createFromArrays.
 * createFromArrays uses sideMode and orderMode to choose how unconstrained sides and unranked ends
 * sort, and stores the resulting comparators in a NodeOrder whose create methods combine them into
 * chain comparators mixing node position with port side and rank. Each comparator keeps a
 * reference to the arrays it is given, so writes to those arrays change later comparisons.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;

/**
 * Holds one per-node index array and six comparators, all final, which the create methods hand on
 * to new chain comparators.
 */
final class NodeOrder {
   /**
    * Equal in value to the side bytes written by createFromGraph: -2 marks a missing or any-side
    * constraint, -1 west, 0 any other side and 1 east.
    */
   public static final byte SENTINEL_LOW = -2;
   public static final byte SENTINEL_HIGH = -1;
   public static final byte ZERO = 0;
   public static final byte ONE = 1;
   /**
    * When built by createFromArrays, compares two nodes by layer index, folding negative entries
    * onto non-negative ones.
    */
   private final Comparator nodeComparator;
   /**
    * When built by createFromArrays, compares two nodes by their position inside their layer; the
    * chain comparators call it on nodes, not on edges.
    */
   private final Comparator edgeComparator;
   /**
    * When built by createFromArrays, compares edges by the side byte of their source end.
    */
   private final Comparator sourceComparator;
   /**
    * When built by createFromArrays, compares edges by the side byte of their target end.
    */
   private final Comparator targetComparator;
   /**
    * When built by createFromArrays, compares edges by the rank of their source port.
    */
   private final Comparator tieComparator;
   /**
    * When built by createFromArrays, compares edges by the rank of their target port.
    */
   private final Comparator secondaryComparator;
   /**
    * Per-node values indexed by Node.getIndex(); createFromArrays passes the layer-index array,
    * and the chain comparators switch to comparing a neighbouring edge whenever an end node's
    * entry is negative.
    */
   private final int[] indexes;
   /**
    * Equal in value to the sideMode cases createFromArrays handles explicitly (0, 2 and 3); every
    * other value, 1 included, takes the default branch.
    */
   public static final byte STATE_ZERO = 0;
   public static final byte STATE_ONE = 1;
   public static final byte STATE_TWO = 2;
   public static final byte STATE_THREE = 3;
   /**
    * Equal in value to orderMode cases of createFromArrays: 1 and 3 have their own branches, while
    * 0 and any other value take the default branch.
    */
   public static final byte MODE_ZERO = 0;
   public static final byte MODE_ONE = 1;
   public static final byte MODE_THREE = 3;

   /**
    * Wraps caller-filled arrays in comparators and builds a NodeOrder from them; layerIndices and
    * positions are indexed by node index, the side and order arrays by edge index, and all are
    * held by reference.
    */
   public static NodeOrder createFromArrays(int[] layerIndices, int[] positions, byte[] sourceSides, int[] sourceOrders, byte[] targetSides, int[] targetOrders, byte sideMode, byte orderMode) {
      // The comments in these methods describe the path taken when this flag is zero; on that path
      // each labelled break leaves its block as soon as both comparators are assigned.
      int flag = LayoutFlags.flag;
      Comparator sourceSideComparator;
      Comparator targetSideComparator;
      sidesChosen:
      {
         positiveSides:
         {
            sentinelZeroSides:
            {
               // With the flag at zero, sideMode 0 gives SentinelZeroByteComparator, 2 gives
               // SentinelFirstByteComparator, 3 gives PositiveByteComparator and any other value
               // gives SentinelLastByteComparator; breaking a labelled block lands on the
               // assignments right after it.
               switch (sideMode) {
               case 0:
                  break sentinelZeroSides;
               case 2:
                  break;
               case 3:
                  break positiveSides;
               default:
                  // Default branch: ends with no constraint side (-2) sort after every constrained
                  // end.
                  sourceSideComparator = new SentinelLastByteComparator(sourceSides);
                  targetSideComparator = new SentinelLastByteComparator(targetSides);
                  if (flag != 0) {
                     break;
                  }
                  break sidesChosen;
               }
               // Reached from case 2: ends with side -2 sort before every constrained end.
               sourceSideComparator = new SentinelFirstByteComparator(sourceSides);
               targetSideComparator = new SentinelFirstByteComparator(targetSides);
               if (flag == 0) {
                  break sidesChosen;
               }
            }
            // Reached from case 0: side -2 counts as 0, so it ties with the other-side value and
            // sorts between west (-1) and east (1).
            sourceSideComparator = new SentinelZeroByteComparator(sourceSides);
            targetSideComparator = new SentinelZeroByteComparator(targetSides);
            if (flag == 0) {
               break sidesChosen;
            }
         }
         // Reached from case 3: any comparison involving a -2 end reports equality, so only two
         // constrained ends are ordered by side.
         sourceSideComparator = new PositiveByteComparator(sourceSides);
         targetSideComparator = new PositiveByteComparator(targetSides);
      }

      Comparator sourceOrderComparator;
      Comparator targetOrderComparator;
      ordersChosen:
      {
         positiveOrders:
         {
            // With the flag at zero, orderMode 1 gives NodeIndexComparator, 3 gives
            // PositiveNodeIndexComparator and every other value gives ReverseNodeIndexComparator.
            switch (orderMode) {
            case 1:
               // Ranked ends (order above 0) sort before unranked ones, and ranked ends sort by
               // rank among themselves.
               sourceOrderComparator = new NodeIndexComparator(sourceOrders);
               targetOrderComparator = new NodeIndexComparator(targetOrders);
               if (flag != 0) {
                  break;
               }
               break ordersChosen;
            case 3:
               break positiveOrders;
            default:
               break;
            }
            // Default branch: unranked ends (order 0 or less) sort before every ranked end.
            sourceOrderComparator = new ReverseNodeIndexComparator(sourceOrders);
            targetOrderComparator = new ReverseNodeIndexComparator(targetOrders);
            if (flag == 0) {
               break ordersChosen;
            }
         }
         // Case 3: an unranked end ties with everything, so only pairs of ranked ends are ordered.
         sourceOrderComparator = new PositiveNodeIndexComparator(sourceOrders);
         targetOrderComparator = new PositiveNodeIndexComparator(targetOrders);
      }

      // The constructor takes its comparators in the order node, edge, source, tie, target,
      // secondary, so the source order comparator lands in tieComparator and the target order
      // comparator lands in secondaryComparator.
      return new NodeOrder(layerIndices, new EdgeIndexComparator(layerIndices), new EdgeIndexDiffComparator(positions), sourceSideComparator, sourceOrderComparator, targetSideComparator, targetOrderComparator);
   }

   /**
    * Stores the layer and position of every node and ranks the port sides and port orders of its
    * outgoing (source) and incoming (target) edges before building the order.
    */
   public static NodeOrder createFromGraph(LayoutGraph graph, LayerList layers, LayoutContext context, int[] layerIndices, int[] positions, byte[] sourceSides, int[] sourceOrders, byte[] targetSides, int[] targetOrders, byte sideMode, byte orderMode) {
      // Fills the caller's arrays in one pass over the layers, then returns createFromArrays on
      // them; layerIndices and positions must be non-null and long enough for every node index,
      // while any null side or order array is allocated here.
      int flag = LayoutFlags.flag;
      // Scratch array for sorting one side group of one node; no node has more out-edges or
      // in-edges than the graph has edges, so each toArray call fits.
      Edge[] edgeBuffer = new Edge[graph.getEdgeCount()];
      // Per-node groups of strongly constrained ends on the east side, the west side and any other
      // side; they are cleared for each node and again between the out-edge and in-edge phases.
      ArrayList eastEdges = new ArrayList(31);
      ArrayList westEdges = new ArrayList(31);
      ArrayList otherEdges = new ArrayList(31);
      // Each DoubleKeyComparator sorts edges by descending x or y of their source or target point;
      // the rank passes walk the sorted buffer forward or backward to get the direction they need.
      DoubleKeyComparator sourceXComparator = new DoubleKeyComparator(graph, true, true);
      DoubleKeyComparator sourceYComparator = new DoubleKeyComparator(graph, true, false);
      DoubleKeyComparator targetXComparator = new DoubleKeyComparator(graph, false, true);
      DoubleKeyComparator targetYComparator = new DoubleKeyComparator(graph, false, false);
      // Side and order arrays are indexed by edge index, so they are allocated to the edge index
      // bound when the caller passes null.
      if (sourceSides == null) {
         sourceSides = new byte[graph.getEdgeIndexBound()];
      }

      // Resets every side to -2, so an edge that no node visit touches still reads as
      // unconstrained to the side comparators.
      Arrays.fill(sourceSides, (byte)-2);
      // Order arrays are not reset. Only strongly constrained ends get a rank below, so every
      // other end keeps the value already in the array, which is 0 in a newly allocated one and
      // therefore reads as unranked to the order comparators.
      if (sourceOrders == null) {
         sourceOrders = new int[graph.getEdgeIndexBound()];
      }

      if (targetSides == null) {
         targetSides = new byte[graph.getEdgeIndexBound()];
      }

      Arrays.fill(targetSides, (byte)-2);
      if (targetOrders == null) {
         targetOrders = new int[graph.getEdgeIndexBound()];
      }

      // Layers are processed from index 0 upward; cursor holds a copy of layerIndex for the bound
      // test against layers.size().
      int layerIndex = 0;
      layerLoop:
      while (true) {
         int cursor = layerIndex;
         layerCheck:
         while (cursor < layers.size()) {
            LayoutGraphContext layer = layers.getLayer(layerIndex);
            int position = 0;
            // Nodes are visited in the layer's list order, and position counts them from 0, so
            // positions ends up holding each node's place inside its layer.
            ListCell cell = layer.getNodes().getFirstCell();
            nodeLoop:
            while (true) {
               nodeBlock:
               {
                  if (cell != null) {
                     Object data = cell.getData();
                     nodeBody:
                     while (true) {
                        Node node = (Node)data;
                        int nodeIndex = node.getIndex();
                        // Both arrays are written at the node's index, which must be below their
                        // length.
                        layerIndices[nodeIndex] = layerIndex;
                        positions[nodeIndex] = position;
                        eastEdges.clear();
                        westEdges.clear();
                        otherEdges.clear();
                        // Rank increment for this node: each distinct port coordinate adds degree
                        // + 1, so a node with 3 edges ranks its ports 4, 8, 12 and so on.
                        int step = node.getDegree() + 1;
                        if (flag != 0) {
                           break nodeBlock;
                        }

                        // side values: -2 none or any side, 1 east, -1 west, 0 other
                        Edge edge = node.getFirstOutEdge();
                        // Classifies every outgoing edge by its source port constraint; only
                        // strong constraints also put the edge into a group for ranking.
                        while (edge != null) {
                           int edgeIndex = edge.getIndex();
                           // Reads the source-end constraint from the layout context; a null
                           // result is treated like a missing constraint.
                           PortConstraint constraint = context.getEdgeConstraints(edge).sourceConstraint();
                           data = constraint;
                           if (flag != 0) {
                              continue nodeBody;
                           }

                           sourceSideSet:
                           {
                              // A missing or any-side constraint gets -2 and no rank.
                              if (constraint == null || constraint.isAnySide()) {
                                 sourceSides[edgeIndex] = -2;
                                 if (flag == 0) {
                                    break sourceSideSet;
                                 }
                              }

                              if (constraint != null) {
                                 // A weak constraint only records its side (1 east, -1 west, 0
                                 // otherwise) and is never ranked, so its order entry stays as it
                                 // was.
                                 if (!constraint.isStrong()) {
                                    if (constraint.isEast()) {
                                       sourceSides[edgeIndex] = 1;
                                       if (flag == 0) {
                                          break sourceSideSet;
                                       }
                                    }

                                    if (constraint.isWest()) {
                                       sourceSides[edgeIndex] = -1;
                                       if (flag == 0) {
                                          break sourceSideSet;
                                       }
                                    }

                                    sourceSides[edgeIndex] = 0;
                                    if (flag == 0) {
                                       break sourceSideSet;
                                    }
                                 }

                                 // A strong constraint records the same side value and also joins
                                 // the east, west or other group, whose members get ranks from the
                                 // passes below.
                                 if (constraint.isEast()) {
                                    sourceSides[edgeIndex] = 1;
                                    eastEdges.add(edge);
                                    if (flag == 0) {
                                       break sourceSideSet;
                                    }
                                 }

                                 if (constraint.isWest()) {
                                    sourceSides[edgeIndex] = -1;
                                    westEdges.add(edge);
                                    if (flag != 0) {
                                       sourceSides[edgeIndex] = 0;
                                       otherEdges.add(edge);
                                    }
                                 } else {
                                    sourceSides[edgeIndex] = 0;
                                    otherEdges.add(edge);
                                 }
                              }
                           }

                           edge = edge.getNextOutEdge();
                           if (flag != 0) {
                              break;
                           }
                        }

                        int westCount;
                        sourceEastPass:
                        {
                           // Ranks strong east-side source ports. The sort puts larger y first and
                           // the loop walks forward, so the port with the largest source y gets
                           // the smallest rank.
                           if (eastEdges.size() > 0) {
                              eastEdges.toArray(edgeBuffer);
                              Arrays.sort(edgeBuffer, 0, eastEdges.size(), sourceYComparator);
                              int rank = 0;
                              double lastCoordinate = -Double.MAX_VALUE;
                              int index = 0;

                              // Starting from -Double.MAX_VALUE makes the first coordinate count
                              // as new, so the first rank is step, never 0; after that the rank
                              // grows by step each time the coordinate changes. Example with step
                              // 3 and sorted y values 9, 9, 4: ranks are 3, 3 and 6.
                              do {
                                 if (index >= eastEdges.size()) {
                                    break;
                                 }

                                 Edge sortedEdge = edgeBuffer[index];
                                 double coordinate = graph.getSourcePoint(sortedEdge).y;
                                 // Only whether the coordinate equals the previous one matters,
                                 // because the test below checks for 0 and ignores the sign.
                                 westCount = coordinate > lastCoordinate ? 1 : (coordinate == lastCoordinate ? 0 : -1);
                                 if (flag != 0) {
                                    break sourceEastPass;
                                 }

                                 // Equal coordinates keep the previous rank, so ports at the same
                                 // point tie in the order comparators.
                                 if (westCount != 0) {
                                    lastCoordinate = coordinate;
                                    rank += step;
                                 }

                                 sourceOrders[sortedEdge.getIndex()] = rank;
                                 ++index;
                              } while (flag == 0);
                           }

                           // westCount is reused here to carry the size of the west group into the
                           // next pass.
                           westCount = westEdges.size();
                        }

                        int otherCount;
                        sourceWestPass:
                        {
                           // Ranks strong west-side source ports. The buffer is sorted with larger
                           // y first but walked from the end, so the smallest source y gets the
                           // smallest rank, the reverse of the east pass.
                           if (westCount > 0) {
                              westEdges.toArray(edgeBuffer);
                              Arrays.sort(edgeBuffer, 0, westEdges.size(), sourceYComparator);
                              int rank = 0;
                              double lastCoordinate = -Double.MAX_VALUE;
                              int index = westEdges.size() - 1;

                              do {
                                 if (index < 0) {
                                    break;
                                 }

                                 Edge sortedEdge = edgeBuffer[index];
                                 double coordinate = graph.getSourcePoint(sortedEdge).y;
                                 otherCount = coordinate > lastCoordinate ? 1 : (coordinate == lastCoordinate ? 0 : -1);
                                 if (flag != 0) {
                                    break sourceWestPass;
                                 }

                                 if (otherCount != 0) {
                                    lastCoordinate = coordinate;
                                    rank += step;
                                 }

                                 sourceOrders[sortedEdge.getIndex()] = rank;
                                 --index;
                              } while (flag == 0);
                           }

                           // otherCount likewise carries the size of the other group into the next
                           // pass.
                           otherCount = otherEdges.size();
                        }

                        int targetWestCount;
                        targetPass:
                        {
                           // Ranks strong source ports on any other side by x instead of y. It
                           // walks from the end of the descending sort, so the smallest source x
                           // gets the smallest rank.
                           if (otherCount > 0) {
                              otherEdges.toArray(edgeBuffer);
                              Arrays.sort(edgeBuffer, 0, otherEdges.size(), sourceXComparator);
                              int rank = 0;
                              double lastCoordinate = -Double.MAX_VALUE;
                              int index = otherEdges.size() - 1;

                              do {
                                 if (index < 0) {
                                    break;
                                 }

                                 Edge sortedEdge = edgeBuffer[index];
                                 double coordinate = graph.getSourcePoint(sortedEdge).x;
                                 targetWestCount = coordinate > lastCoordinate ? 1 : (coordinate == lastCoordinate ? 0 : -1);
                                 if (flag != 0) {
                                    break targetPass;
                                 }

                                 if (targetWestCount != 0) {
                                    lastCoordinate = coordinate;
                                    rank += step;
                                 }

                                 sourceOrders[sortedEdge.getIndex()] = rank;
                                 --index;
                              } while (flag == 0);
                           }

                           // The groups are emptied so the same lists can collect this node's
                           // incoming edges; the ranks already stored in sourceOrders are not
                           // touched again.
                           eastEdges.clear();
                           westEdges.clear();
                           otherEdges.clear();
                           Edge inEdge = node.getFirstInEdge();

                           // Classifies incoming edges by their target port constraint with the
                           // same rules as the outgoing ones, writing into targetSides and the
                           // three groups.
                           while (inEdge != null) {
                              int edgeIndex = inEdge.getIndex();
                              // Reads the target-end constraint; a null result is treated like a
                              // missing constraint.
                              PortConstraint constraint = context.getEdgeConstraints(inEdge).targetConstraint();
                              data = constraint;
                              if (flag != 0) {
                                 continue nodeBody;
                              }

                              targetSideSet:
                              {
                                 if (constraint == null || constraint.isAnySide()) {
                                    targetSides[edgeIndex] = -2;
                                    if (flag == 0) {
                                       break targetSideSet;
                                    }
                                 }

                                 if (constraint != null) {
                                    if (!constraint.isStrong()) {
                                       if (constraint.isEast()) {
                                          targetSides[edgeIndex] = 1;
                                          if (flag == 0) {
                                             break targetSideSet;
                                          }
                                       }

                                       if (constraint.isWest()) {
                                          targetSides[edgeIndex] = -1;
                                          if (flag == 0) {
                                             break targetSideSet;
                                          }
                                       }

                                       targetSides[edgeIndex] = 0;
                                       if (flag == 0) {
                                          break targetSideSet;
                                       }
                                    }

                                    if (constraint.isEast()) {
                                       targetSides[edgeIndex] = 1;
                                       eastEdges.add(inEdge);
                                       if (flag == 0) {
                                          break targetSideSet;
                                       }
                                    }

                                    if (constraint.isWest()) {
                                       targetSides[edgeIndex] = -1;
                                       westEdges.add(inEdge);
                                       if (flag != 0) {
                                          targetSides[edgeIndex] = 0;
                                          otherEdges.add(inEdge);
                                       }
                                    } else {
                                       targetSides[edgeIndex] = 0;
                                       otherEdges.add(inEdge);
                                    }
                                 }
                              }

                              inEdge = inEdge.getNextInEdge();
                              if (flag != 0) {
                                 break;
                              }
                           }

                           targetEastPass:
                           {
                              // Ranks strong east-side target ports from the end of the descending
                              // sort, so the smallest target y gets the smallest rank, the reverse
                              // of the source east pass.
                              if (eastEdges.size() > 0) {
                                 eastEdges.toArray(edgeBuffer);
                                 Arrays.sort(edgeBuffer, 0, eastEdges.size(), targetYComparator);
                                 int rank = 0;
                                 double lastCoordinate = -Double.MAX_VALUE;
                                 int index = eastEdges.size() - 1;

                                 do {
                                    if (index < 0) {
                                       break;
                                    }

                                    Edge sortedEdge = edgeBuffer[index];
                                    double coordinate = graph.getTargetPoint(sortedEdge).y;
                                    targetWestCount = coordinate > lastCoordinate ? 1 : (coordinate == lastCoordinate ? 0 : -1);
                                    if (flag != 0) {
                                       break targetEastPass;
                                    }

                                    if (targetWestCount != 0) {
                                       lastCoordinate = coordinate;
                                       rank += step;
                                    }

                                    targetOrders[sortedEdge.getIndex()] = rank;
                                    --index;
                                 } while (flag == 0);
                              }

                              // targetWestCount carries the size of the west group out of this
                              // block.
                              targetWestCount = westEdges.size();
                           }
                        }

                        int targetOtherCount;
                        targetWestPass:
                        {
                           // Ranks strong west-side target ports walking forward, so the largest
                           // target y gets the smallest rank.
                           if (targetWestCount > 0) {
                              westEdges.toArray(edgeBuffer);
                              Arrays.sort(edgeBuffer, 0, westEdges.size(), targetYComparator);
                              int rank = 0;
                              double lastCoordinate = -Double.MAX_VALUE;
                              int index = 0;

                              do {
                                 if (index >= westEdges.size()) {
                                    break;
                                 }

                                 Edge sortedEdge = edgeBuffer[index];
                                 double coordinate = graph.getTargetPoint(sortedEdge).y;
                                 targetOtherCount = coordinate > lastCoordinate ? 1 : (coordinate == lastCoordinate ? 0 : -1);
                                 if (flag != 0) {
                                    break targetWestPass;
                                 }

                                 if (targetOtherCount != 0) {
                                    lastCoordinate = coordinate;
                                    rank += step;
                                 }

                                 targetOrders[sortedEdge.getIndex()] = rank;
                                 ++index;
                              } while (flag == 0);
                           }

                           targetOtherCount = otherEdges.size();
                        }

                        // Ranks strong target ports on other sides by ascending target x, as the
                        // source pass does for source x.
                        if (targetOtherCount > 0) {
                           otherEdges.toArray(edgeBuffer);
                           Arrays.sort(edgeBuffer, 0, otherEdges.size(), targetXComparator);
                           int rank = 0;
                           double lastCoordinate = -Double.MAX_VALUE;
                           int index = otherEdges.size() - 1;

                           do {
                              if (index < 0) {
                                 break;
                              }

                              Edge sortedEdge = edgeBuffer[index];
                              double coordinate = graph.getTargetPoint(sortedEdge).x;
                              // cursor is reused here for the comparison result. This does not end
                              // the layer loop early, because the continue on layerLoop assigns
                              // layerIndex to it again before the bound is tested.
                              cursor = coordinate > lastCoordinate ? 1 : (coordinate == lastCoordinate ? 0 : -1);
                              if (flag != 0) {
                                 continue layerCheck;
                              }

                              if (cursor != 0) {
                                 lastCoordinate = coordinate;
                                 rank += step;
                              }

                              targetOrders[sortedEdge.getIndex()] = rank;
                              --index;
                           } while (flag == 0);
                        }

                        // Moves on to the next node and its position; the continue restarts the
                        // node loop with the new cell.
                        cell = cell.getNext();
                        ++position;
                        if (flag != 0) {
                           break;
                        }

                        continue nodeLoop;
                     }
                  }

                  // Reached once the layer's last cell is done; the layer index advances before
                  // the loop test runs again.
                  ++layerIndex;
               }

               if (flag != 0) {
                  break;
               }

               // Restarts the layer loop, which copies the advanced layerIndex into cursor and
               // tests it against layers.size().
               continue layerLoop;
            }

            break;
         }

         // Every layer has been processed, so the filled arrays go to createFromArrays with the
         // caller's modes.
         return createFromArrays(layerIndices, positions, sourceSides, sourceOrders, targetSides, targetOrders, sideMode, orderMode);
      }
   }

   /**
    * Builds a NodeOrder from ready-made comparators and passes them to the constructor by name;
    * here callers give the target comparator before the tie comparator.
    */
   public static NodeOrder of(int[] indexes, Comparator nodeComparator, Comparator edgeComparator, Comparator sourceComparator, Comparator targetComparator, Comparator tieComparator, Comparator secondaryComparator) {
      return new NodeOrder(indexes, nodeComparator, edgeComparator, sourceComparator, tieComparator, targetComparator, secondaryComparator);
   }

   /**
    * Stores its arguments as given; the comparators and the index array are shared with every
    * chain comparator created later.
    */
   private NodeOrder(int[] indexes, Comparator nodeComparator, Comparator edgeComparator, Comparator sourceComparator, Comparator tieComparator, Comparator targetComparator, Comparator secondaryComparator) {
      this.nodeComparator = nodeComparator;
      this.indexes = indexes;
      this.edgeComparator = edgeComparator;
      this.sourceComparator = sourceComparator;
      this.targetComparator = targetComparator;
      this.tieComparator = tieComparator;
      this.secondaryComparator = secondaryComparator;
   }

   /**
    * reversed selects ReversedEdgeChainComparator, which uses the source side and source order
    * data; otherwise EdgeChainComparator uses the target side and target order data. Both compare
    * node positions with edgeComparator.
    */
   public Comparator createNodeComparator(boolean reversed) {
      return reversed ? new ReversedEdgeChainComparator(this.indexes, this.edgeComparator, this.sourceComparator, this.tieComparator) : new EdgeChainComparator(this.indexes, this.edgeComparator, this.targetComparator, this.secondaryComparator);
   }

   /**
    * Returns a chain comparator that checks port side and rank before positions. The reversed one
    * starts with source port data and keeps secondaryComparator as its replaceable tie breaker;
    * the plain one starts with target port data and uses tieComparator as its tie breaker.
    */
   public Comparator createEdgeComparator(boolean reversed) {
      return reversed ? new ReversedMutableNodeChainComparator(this.indexes, this.nodeComparator, this.edgeComparator, this.sourceComparator, this.tieComparator, this.targetComparator, this.secondaryComparator) : new MutableNodeChainComparator(this.indexes, this.nodeComparator, this.edgeComparator, this.targetComparator, this.secondaryComparator, this.sourceComparator, this.tieComparator);
   }

   /**
    * Returns a chain comparator that checks positions before port data. The reversed one follows
    * sources and breaks ties with target port data; the plain one follows targets and breaks ties
    * with source port data. Both end with edge index.
    */
   public Comparator createChainComparator(boolean reversed) {
      return reversed ? new ReversedNodeChainComparator(this.indexes, this.nodeComparator, this.edgeComparator, this.sourceComparator, this.tieComparator, this.targetComparator, this.secondaryComparator) : new NodeChainComparator(this.indexes, this.nodeComparator, this.edgeComparator, this.targetComparator, this.secondaryComparator, this.sourceComparator, this.tieComparator);
   }

   /**
    * Orders edges by a float that is recomputed on every comparison from the target port and the
    * layout data of the source node.
    */
   static final class PortOffsetComparator implements Comparator {
      private final LayoutContext layoutContext;
      private final LayoutGraph graph;
      private final LayerList layers;

      public PortOffsetComparator(LayoutGraph graph, LayerList layers, LayoutContext layoutContext) {
         this.graph = graph;
         this.layoutContext = layoutContext;
         this.layers = layers;
      }

      /**
       * Adds a small term from the target port point to the source node's getOffset value: x/10000
       * when the constraint is missing, any-side, or has a side other than 4 or 8; 0.3 + y/10000
       * for side 4; and -0.3 - y/10000 for side 8.
       */
      final float computeOffset(Edge edge) {
         int flag = LayoutFlags.flag;
         PortConstraint constraint = this.layoutContext.getEdgeConstraints(edge).targetConstraint();
         Point point = this.graph.getTargetPoint(edge);
         float offset;
         // Missing or any-side constraint: only the scaled x is added, so x 2500 adds 0.25.
         if (constraint == null || constraint.isAnySide()) {
            offset = (float)(point.x / 10000.0D);
            if (flag == 0) {
               return this.layoutContext.getNodeData(edge.getSource()).getOffset() + offset;
            }
         }

         switch (constraint.getSide()) {
         case 4:
            // Example: a target point with y 500 gives 0.3 + 0.05 = 0.35, which is above the
            // x-based term of any-side ports as long as their x stays below 3000.
            offset = 0.3F + (float)(point.y / 10000.0D);
            if (flag != 0) {
               break;
            }

            return this.layoutContext.getNodeData(edge.getSource()).getOffset() + offset;
         case 8:
            break;
         // Any side value other than 4 or 8 also uses the x-based term.
         default: {
            float fallback = (float)(point.x / 10000.0D);
            return this.layoutContext.getNodeData(edge.getSource()).getOffset() + fallback;
         }
         }

         // Side 8 mirrors side 4 below zero: y 500 gives -0.35.
         offset = -0.3F - (float)(point.y / 10000.0D);
         if (flag == 0) {
            return this.layoutContext.getNodeData(edge.getSource()).getOffset() + offset;
         }

         offset = (float)(point.x / 10000.0D);
         return this.layoutContext.getNodeData(edge.getSource()).getOffset() + offset;
      }

      /**
       * Compares by the sign of the difference, so two edges with equal offsets compare as 0.
       */
      public int compare(Object o1, Object o2) {
         float difference = this.computeOffset((Edge)o1) - this.computeOffset((Edge)o2);
         return difference < 0.0F ? -1 : (difference > 0.0F ? 1 : 0);
      }
   }

   /**
    * Orders edges by a float computed once per edge in the constructor from the target port and
    * the position of the edge's target node in its layer.
    */
   static final class PrecomputedOffsetComparator implements Comparator {
      private final float[] offsets;

      /**
       * Visits each layer, and each node in it with its position counted from 0, and stores an
       * offset for every incoming edge; edges not reached as an in-edge of a layer node keep 0.
       */
      public PrecomputedOffsetComparator(LayoutGraph graph, LayerList layers, LayoutContext context) {
         int flag = LayoutFlags.flag;
         this.offsets = new float[graph.getEdgeIndexBound()];
         int layerIndex = 0;

         while (layerIndex < layers.size()) {
            LayoutGraphContext layer = layers.getLayer(layerIndex);
            int position = 0;
            ListCell cell = layer.getNodes().getFirstCell();

            cellLoop:
            while (true) {
               if (cell != null) {
                  Object data = cell.getData();

                  nodeBody:
                  while (true) {
                     Node node = (Node)data;
                     if (flag != 0) {
                        break cellLoop;
                     }

                     // Only incoming edges are visited, so each stored value uses the position of
                     // the edge's target.
                     Edge edge = node.getFirstInEdge();
                     while (edge != null) {
                        PortConstraint constraint = context.getEdgeConstraints(edge).targetConstraint();
                        Point point = graph.getTargetPoint(edge);
                        data = constraint;
                        if (flag != 0) {
                           continue nodeBody;
                        }

                        float offset;
                        offsetSet:
                        {
                           // Offsets follow the rules of PortOffsetComparator.computeOffset:
                           // x/10000 for missing, any-side or other sides, 0.3 + y/10000 for side
                           // 4 and -0.3 - y/10000 for side 8.
                           if (constraint == null || constraint.isAnySide()) {
                              offset = (float)(point.x / 10000.0D);
                              if (flag == 0) {
                                 break offsetSet;
                              }
                           }

                           sideDefault:
                           {
                              switch (constraint.getSide()) {
                              case 4:
                                 offset = 0.3F + (float)(point.y / 10000.0D);
                                 if (flag != 0) {
                                    break;
                                 }

                                 break offsetSet;
                              case 8:
                                 break;
                              default:
                                 break sideDefault;
                              }

                              offset = -0.3F - (float)(point.y / 10000.0D);
                              if (flag == 0) {
                                 break offsetSet;
                              }
                           }

                           offset = (float)(point.x / 10000.0D);
                        }

                        // The node's layer position takes the place of the node data offset; an
                        // in-edge of the node at position 2 with a side-4 port at y 500 gets 2.35.
                        this.offsets[edge.getIndex()] = (float)position + offset;
                        edge = edge.getNextInEdge();
                        if (flag != 0) {
                           break;
                        }
                     }

                     cell = cell.getNext();
                     ++position;
                     if (flag != 0) {
                        break;
                     }

                     continue cellLoop;
                  }
               }

               // After the last cell the layer index advances and the break returns to the outer
               // loop test.
               ++layerIndex;
               break;
            }

            if (flag != 0) {
               return;
            }
         }
      }

      /**
       * Looks up both stored offsets by edge index, so edge indices must be below the bound used
       * at construction.
       */
      public int compare(Object o1, Object o2) {
         float difference = this.offsets[((Edge)o1).getIndex()] - this.offsets[((Edge)o2).getIndex()];
         return difference < 0.0F ? -1 : (difference > 0.0F ? 1 : 0);
      }
   }

   /**
    * Mirror of PortOffsetComparator for the source end: reads the source constraint and source
    * point, and adds the target node's getOffset value.
    */
   static final class ReversePortOffsetComparator implements Comparator {
      private final LayoutContext layoutContext;
      private final LayoutGraph graph;
      private final LayerList layers;

      public ReversePortOffsetComparator(LayoutGraph graph, LayerList layers, LayoutContext layoutContext) {
         this.graph = graph;
         this.layoutContext = layoutContext;
         this.layers = layers;
      }

      /**
       * Uses x/10000 for a missing, any-side or other-side constraint. Side 4 gives 0.3 - y/10000
       * and side 8 gives -0.3 + y/10000, so y moves the value the opposite way from the target-end
       * version.
       */
      final float computeReverseOffset(Edge edge) {
         int flag = LayoutFlags.flag;
         PortConstraint constraint = this.layoutContext.getEdgeConstraints(edge).sourceConstraint();
         Point point = this.graph.getSourcePoint(edge);
         float offset;
         if (constraint == null || constraint.isAnySide()) {
            offset = (float)(point.x / 10000.0D);
            if (flag == 0) {
               return this.layoutContext.getNodeData(edge.getTarget()).getOffset() + offset;
            }
         }

         switch (constraint.getSide()) {
         case 4:
            // Example: y 500 on side 4 gives 0.3 - 0.05 = 0.25.
            offset = 0.3F - (float)(point.y / 10000.0D);
            if (flag != 0) {
               break;
            }

            return this.layoutContext.getNodeData(edge.getTarget()).getOffset() + offset;
         case 8:
            break;
         default: {
            float fallback = (float)(point.x / 10000.0D);
            return this.layoutContext.getNodeData(edge.getTarget()).getOffset() + fallback;
         }
         }

         // Side 8 with y 500 gives -0.3 + 0.05 = -0.25.
         offset = -0.3F + (float)(point.y / 10000.0D);
         if (flag == 0) {
            return this.layoutContext.getNodeData(edge.getTarget()).getOffset() + offset;
         }

         offset = (float)(point.x / 10000.0D);
         return this.layoutContext.getNodeData(edge.getTarget()).getOffset() + offset;
      }

      /**
       * Sign-only comparison of the two computed offsets.
       */
      public int compare(Object o1, Object o2) {
         float difference = this.computeReverseOffset((Edge)o1) - this.computeReverseOffset((Edge)o2);
         return difference < 0.0F ? -1 : (difference > 0.0F ? 1 : 0);
      }
   }

   /**
    * Mirror of PrecomputedOffsetComparator that stores, for each outgoing edge, its source node's
    * position plus the source-port term of ReversePortOffsetComparator.
    */
   static final class PrecomputedReverseOffsetComparator implements Comparator {
      private final float[] offsets;

      /**
       * The offsets are indexed by edge index up to the graph's edge index bound; edges never
       * reached as out-edges of a layer node keep 0.
       */
      public PrecomputedReverseOffsetComparator(LayoutGraph graph, LayerList layers, LayoutContext context) {
         int flag = LayoutFlags.flag;
         this.offsets = new float[graph.getEdgeIndexBound()];
         int layerIndex = 0;

         while (layerIndex < layers.size()) {
            LayoutGraphContext layer = layers.getLayer(layerIndex);
            int position = 0;
            ListCell cell = layer.getNodes().getFirstCell();

            cellLoop:
            while (true) {
               if (cell != null) {
                  Object data = cell.getData();

                  nodeBody:
                  while (true) {
                     Node node = (Node)data;
                     if (flag != 0) {
                        break cellLoop;
                     }

                     // Walks outgoing edges instead of incoming ones, reading source constraints
                     // and source points.
                     Edge edge = node.getFirstOutEdge();
                     while (edge != null) {
                        PortConstraint constraint = context.getEdgeConstraints(edge).sourceConstraint();
                        Point point = graph.getSourcePoint(edge);
                        data = constraint;
                        if (flag != 0) {
                           continue nodeBody;
                        }

                        float offset;
                        offsetSet:
                        {
                           if (constraint == null || constraint.isAnySide()) {
                              offset = (float)(point.x / 10000.0D);
                              if (flag == 0) {
                                 break offsetSet;
                              }
                           }

                           sideDefault:
                           {
                              switch (constraint.getSide()) {
                              case 4:
                                 offset = 0.3F - (float)(point.y / 10000.0D);
                                 if (flag != 0) {
                                    break;
                                 }

                                 break offsetSet;
                              case 8:
                                 break;
                              default:
                                 break sideDefault;
                              }

                              offset = -0.3F + (float)(point.y / 10000.0D);
                              if (flag == 0) {
                                 break offsetSet;
                              }
                           }

                           offset = (float)(point.x / 10000.0D);
                        }

                        // Example: an out-edge of the node at position 1 with a side-8 port at y
                        // 500 gets 1 - 0.25 = 0.75.
                        this.offsets[edge.getIndex()] = (float)position + offset;
                        edge = edge.getNextOutEdge();
                        if (flag != 0) {
                           break;
                        }
                     }

                     cell = cell.getNext();
                     ++position;
                     if (flag != 0) {
                        break;
                     }

                     continue cellLoop;
                  }
               }

               ++layerIndex;
               break;
            }

            if (flag != 0) {
               return;
            }
         }
      }

      /**
       * Looks up the stored offsets by edge index and compares them by sign.
       */
      public int compare(Object o1, Object o2) {
         float difference = this.offsets[((Edge)o1).getIndex()] - this.offsets[((Edge)o2).getIndex()];
         return difference < 0.0F ? -1 : (difference > 0.0F ? 1 : 0);
      }
   }

   /**
    * Compares edges by one coordinate of one port point: sourceSide picks the source or target
    * point, and xFirst picks x, otherwise y.
    */
   static final class DoubleKeyComparator implements Comparator {
      boolean sourceSide;
      boolean xFirst;
      LayoutGraph graph;

      DoubleKeyComparator(LayoutGraph graph, boolean sourceSide, boolean xFirst) {
         this.sourceSide = sourceSide;
         this.graph = graph;
         this.xFirst = xFirst;
      }

      /**
       * Subtracts the first edge's coordinate from the second's, so larger coordinates sort first;
       * y 5 against y 1 returns -1 and puts the y-5 edge ahead.
       */
      public int compare(Object o1, Object o2) {
         int flag = LayoutFlags.flag;
         Edge second = (Edge)o2;
         Edge first = (Edge)o1;
         double difference;
         if (this.sourceSide) {
            if (this.xFirst) {
               difference = this.graph.getSourcePoint(second).x - this.graph.getSourcePoint(first).x;
               if (flag == 0) {
                  return difference > 0.0D ? 1 : (difference < 0.0D ? -1 : 0);
               }
            }

            difference = this.graph.getSourcePoint(second).y - this.graph.getSourcePoint(first).y;
            if (flag == 0) {
               return difference > 0.0D ? 1 : (difference < 0.0D ? -1 : 0);
            }
         }

         if (this.xFirst) {
            difference = this.graph.getTargetPoint(second).x - this.graph.getTargetPoint(first).x;
            if (flag != 0) {
               difference = this.graph.getTargetPoint(second).y - this.graph.getTargetPoint(first).y;
            }
         } else {
            difference = this.graph.getTargetPoint(second).y - this.graph.getTargetPoint(first).y;
         }

         return difference > 0.0D ? 1 : (difference < 0.0D ? -1 : 0);
      }
   }

   /**
    * Compares nodes by their entries in indexes; createFromArrays passes layer indices.
    */
   static final class EdgeIndexComparator implements Comparator {
      final int[] indexes;

      EdgeIndexComparator(int[] indexes) {
         this.indexes = indexes;
      }

      public int compare(Object o1, Object o2) {
         int first = this.indexes[((Node)o1).getIndex()];
         int second = this.indexes[((Node)o2).getIndex()];
         // A negative entry v is read as -(v + 1), so -1 compares like 0 and -3 compares like 2.
         if (first < 0) {
            first = -(first + 1);
         }

         if (second < 0) {
            second = -(second + 1);
         }

         // Returns the plain difference of the two adjusted values.
         return first - second;
      }
   }

   /**
    * Compares edges by their rank in an edge-indexed order array, treating 0 or below as unranked.
    */
   static final class NodeIndexComparator implements Comparator {
      final int[] indexes;

      NodeIndexComparator(int[] indexes) {
         this.indexes = indexes;
      }

      public int compare(Object o1, Object o2) {
         int first = this.indexes[((Edge)o1).getIndex()];
         int second = this.indexes[((Edge)o2).getIndex()];
         // Unranked ends compare equal to each other and after every ranked end; ranked ends
         // compare by rank difference, so 4 sorts before 8.
         if (first <= 0) {
            return second <= 0 ? 0 : 1;
         } else if (second <= 0) {
            return -1;
         } else {
            return first - second;
         }
      }
   }

   /**
    * Same rank order as NodeIndexComparator, but unranked ends (0 or below) come before every
    * ranked end.
    */
   static final class ReverseNodeIndexComparator implements Comparator {
      final int[] indexes;

      ReverseNodeIndexComparator(int[] indexes) {
         this.indexes = indexes;
      }

      public int compare(Object o1, Object o2) {
         int first = this.indexes[((Edge)o1).getIndex()];
         int second = this.indexes[((Edge)o2).getIndex()];
         if (first <= 0) {
            return second <= 0 ? 0 : -1;
         } else if (second <= 0) {
            return 1;
         } else {
            return first - second;
         }
      }
   }

   /**
    * Orders two ranked ends by rank and reports equality whenever either end is unranked.
    */
   static final class PositiveNodeIndexComparator implements Comparator {
      final int[] indexes;

      PositiveNodeIndexComparator(int[] indexes) {
         this.indexes = indexes;
      }

      public int compare(Object o1, Object o2) {
         int first = this.indexes[((Edge)o1).getIndex()];
         int second = this.indexes[((Edge)o2).getIndex()];
         return first > 0 && second > 0 ? first - second : 0;
      }
   }

   /**
    * Compares edges by side byte, reading the -2 marker as 0.
    */
   static final class SentinelZeroByteComparator implements Comparator {
      final byte[] sides;

      SentinelZeroByteComparator(byte[] sides) {
         this.sides = sides;
      }

      public int compare(Object o1, Object o2) {
         byte first = this.sides[((Edge)o1).getIndex()];
         byte second = this.sides[((Edge)o2).getIndex()];
         // Example: -2 against 1 returns 0 - 1 = -1, the same result as 0 against 1.
         if (first == -2) {
            return second == -2 ? 0 : 0 - second;
         } else if (second == -2) {
            return first - 0;
         } else {
            return first - second;
         }
      }
   }

   /**
    * Compares edges by side byte with -2 ends before all others; other sides compare by value, so
    * -1 comes before 0 and 0 before 1.
    */
   static final class SentinelFirstByteComparator implements Comparator {
      final byte[] sides;

      SentinelFirstByteComparator(byte[] sides) {
         this.sides = sides;
      }

      public int compare(Object o1, Object o2) {
         byte first = this.sides[((Edge)o1).getIndex()];
         byte second = this.sides[((Edge)o2).getIndex()];
         if (first == -2) {
            return second == -2 ? 0 : -1;
         } else if (second == -2) {
            return 1;
         } else {
            return first - second;
         }
      }
   }

   /**
    * Compares side bytes like SentinelFirstByteComparator, but -2 ends come after all others.
    */
   static final class SentinelLastByteComparator implements Comparator {
      final byte[] sides;

      SentinelLastByteComparator(byte[] sides) {
         this.sides = sides;
      }

      public int compare(Object o1, Object o2) {
         byte first = this.sides[((Edge)o1).getIndex()];
         byte second = this.sides[((Edge)o2).getIndex()];
         if (first == -2) {
            return second == -2 ? 0 : 1;
         } else if (second == -2) {
            return -1;
         } else {
            return first - second;
         }
      }
   }

   /**
    * Compares side bytes only when neither is -2; any pair involving -2 compares as 0.
    */
   static final class PositiveByteComparator implements Comparator {
      final byte[] sides;

      PositiveByteComparator(byte[] sides) {
         this.sides = sides;
      }

      public int compare(Object o1, Object o2) {
         byte first = this.sides[((Edge)o1).getIndex()];
         byte second = this.sides[((Edge)o2).getIndex()];
         return first != -2 && second != -2 ? first - second : 0;
      }
   }

   /**
    * Compares nodes by the plain difference of their entries in indexes; createFromArrays passes
    * the positions array.
    */
   static final class EdgeIndexDiffComparator implements Comparator {
      final int[] indexes;

      EdgeIndexDiffComparator(int[] indexes) {
         this.indexes = indexes;
      }

      public int compare(Object o1, Object o2) {
         return this.indexes[((Node)o1).getIndex()] - this.indexes[((Node)o2).getIndex()];
      }
   }

   /**
    * Orders edges by where their targets sit, with extra steps when an edge's target has a
    * negative entry in indexes.
    */
   static final class NodeChainComparator implements Comparator {
      private final Comparator nodeComparator;
      private final Comparator edgeComparator;
      private final Comparator targetComparator;
      private final Comparator secondaryComparator;
      private final Comparator sourceComparator;
      private final Comparator tieComparator;
      private final int[] indexes;

      NodeChainComparator(int[] indexes, Comparator nodeComparator, Comparator edgeComparator, Comparator targetComparator, Comparator secondaryComparator, Comparator sourceComparator, Comparator tieComparator) {
         this.indexes = indexes;
         this.nodeComparator = nodeComparator;
         this.edgeComparator = edgeComparator;
         this.targetComparator = targetComparator;
         this.secondaryComparator = secondaryComparator;
         this.tieComparator = tieComparator;
         this.sourceComparator = sourceComparator;
      }

      /**
       * Uses edgeComparator on nodes throughout; in a NodeOrder from createFromArrays, that
       * compares in-layer positions.
       */
      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         Node firstSource = first.getSource();
         Node secondSource = second.getSource();
         Node firstTarget = first.getTarget();
         Node secondTarget = second.getTarget();
         // A negative target entry means the target is not compared directly; the source of the
         // edge taken as firstNext is used instead.
         if (this.indexes[firstTarget.getIndex()] < 0) {
            // firstNext is the edge from getNextOutEdge, or from getFirstOutEdge when
            // getNextOutEdge returns null.
            Edge firstNext = first.getNextOutEdge() == null ? first.getFirstOutEdge() : first.getNextOutEdge();
            Node firstNextSource = firstNext.getSource();
            if (this.indexes[secondTarget.getIndex()] < 0) {
               Edge secondNext = second.getNextOutEdge() == null ? second.getFirstOutEdge() : second.getNextOutEdge();
               Node secondNextSource = secondNext.getSource();
               // firstOrder and secondOrder compare each edge's source with the source of its next
               // edge, giving the direction each one runs.
               int firstOrder = this.edgeComparator.compare(firstSource, firstNextSource);
               int secondOrder = this.edgeComparator.compare(secondSource, secondNextSource);
               // Edges that run in different directions are split first: a negative firstOrder
               // against a positive secondOrder returns 1, and a non-negative firstOrder against a
               // negative secondOrder returns -1.
               if (firstOrder < 0) {
                  if (secondOrder > 0) {
                     return 1;
                  }
               } else if (secondOrder < 0) {
                  return -1;
               }

               // Otherwise the sources of the next edges are compared with the arguments swapped,
               // then targetComparator and secondaryComparator are applied to the next edges, also
               // swapped.
               int nextOrder = this.edgeComparator.compare(secondNextSource, firstNextSource);
               if (nextOrder == 0) {
                  int nextSide = this.targetComparator.compare(secondNext, firstNext);
                  if (nextSide == 0) {
                     int nextSecondary = this.secondaryComparator.compare(secondNext, firstNext);
                     if (nextSecondary == 0) {
                        // Final tie: the target index difference scaled by firstOrder, so its sign
                        // flips when firstOrder is negative; indices 4 and 9 with firstOrder -3
                        // give 15.
                        return (firstTarget.getIndex() - secondTarget.getIndex()) * firstOrder;
                     }

                     return nextSecondary;
                  }

                  return nextSide;
               }

               return nextOrder;
            }

            // Only the first target is negative: the result is the direction from the source of
            // firstNext back to the first edge's source.
            return this.edgeComparator.compare(firstNextSource, firstSource);
         }

         // Only the second target is negative: the result is the direction from the second edge's
         // source to the source of its next edge.
         if (this.indexes[secondTarget.getIndex()] < 0) {
            Node secondNextSource = second.getNextOutEdge() == null ? second.getFirstOutEdge().getSource() : second.getNextOutEdge().getSource();
            return this.edgeComparator.compare(secondSource, secondNextSource);
         }

         // Neither target is negative: targets compare by position, then sourceComparator, then
         // tieComparator, and finally edge index.
         int order = this.edgeComparator.compare(firstTarget, secondTarget);
         if (order == 0) {
            int sourceResult = this.sourceComparator.compare(first, second);
            if (sourceResult == 0) {
               int tieResult = this.tieComparator.compare(first, second);
               if (tieResult == 0) {
                  return first.getIndex() - second.getIndex();
               }

               return tieResult;
            }

            return sourceResult;
         }

         return order;
      }
   }

   /**
    * Same chain as NodeChainComparator, but targetComparator and secondaryComparator are tested
    * first, and the last comparator before edge index can be replaced after construction.
    */
   static final class MutableNodeChainComparator implements Comparator {
      private final Comparator nodeComparator;
      private final Comparator edgeComparator;
      private final Comparator targetComparator;
      private final Comparator secondaryComparator;
      private final Comparator sourceComparator;
      /**
       * Runs only after positions and sourceComparator tie; createEdgeComparator passes the source
       * order comparator here.
       */
      private Comparator tieBreaker;
      private final int[] indexes;

      MutableNodeChainComparator(int[] indexes, Comparator nodeComparator, Comparator edgeComparator, Comparator targetComparator, Comparator secondaryComparator, Comparator sourceComparator, Comparator tieBreaker) {
         this.indexes = indexes;
         this.nodeComparator = nodeComparator;
         this.edgeComparator = edgeComparator;
         this.targetComparator = targetComparator;
         this.secondaryComparator = secondaryComparator;
         this.tieBreaker = tieBreaker;
         this.sourceComparator = sourceComparator;
      }

      public Comparator getTieBreaker() {
         return this.tieBreaker;
      }

      /**
       * Replacing the tie breaker changes every later comparison made by this instance.
       */
      public void setTieBreaker(Comparator tieBreaker) {
         this.tieBreaker = tieBreaker;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         Node firstSource = first.getSource();
         Node secondSource = second.getSource();
         // Port data of the target end decides first; the position chain below runs only when both
         // targetComparator and secondaryComparator tie.
         int sideResult = this.targetComparator.compare(first, second);
         if (sideResult == 0) {
            int secondaryResult = this.secondaryComparator.compare(first, second);
            if (secondaryResult == 0) {
               Node firstTarget = first.getTarget();
               Node secondTarget = second.getTarget();
               // From here the steps match NodeChainComparator, with tieBreaker standing in for
               // tieComparator.
               if (this.indexes[firstTarget.getIndex()] < 0) {
                  Edge firstNext = first.getNextOutEdge() == null ? first.getFirstOutEdge() : first.getNextOutEdge();
                  Node firstNextSource = firstNext.getSource();
                  if (this.indexes[secondTarget.getIndex()] < 0) {
                     Edge secondNext = second.getNextOutEdge() == null ? second.getFirstOutEdge() : second.getNextOutEdge();
                     Node secondNextSource = secondNext.getSource();
                     int firstOrder = this.edgeComparator.compare(firstSource, firstNextSource);
                     int secondOrder = this.edgeComparator.compare(secondSource, secondNextSource);
                     if (firstOrder < 0) {
                        if (secondOrder > 0) {
                           return 1;
                        }
                     } else if (secondOrder < 0) {
                        return -1;
                     }

                     int nextOrder = this.edgeComparator.compare(secondNextSource, firstNextSource);
                     if (nextOrder == 0) {
                        int nextSide = this.targetComparator.compare(secondNext, firstNext);
                        if (nextSide == 0) {
                           int nextSecondary = this.secondaryComparator.compare(secondNext, firstNext);
                           if (nextSecondary == 0) {
                              return (firstTarget.getIndex() - secondTarget.getIndex()) * firstOrder;
                           }

                           return nextSecondary;
                        }

                        return nextSide;
                     }

                     return nextOrder;
                  }

                  return this.edgeComparator.compare(firstNextSource, firstSource);
               }

               if (this.indexes[secondTarget.getIndex()] < 0) {
                  Node secondNextSource = second.getNextOutEdge() == null ? second.getFirstOutEdge().getSource() : second.getNextOutEdge().getSource();
                  return this.edgeComparator.compare(secondSource, secondNextSource);
               }

               int order = this.edgeComparator.compare(firstTarget, secondTarget);
               if (order == 0) {
                  int sourceResult = this.sourceComparator.compare(first, second);
                  if (sourceResult == 0) {
                     // The replaceable tie breaker runs after sourceComparator; edge index decides
                     // if it also ties.
                     int tieResult = this.tieBreaker.compare(first, second);
                     if (tieResult == 0) {
                        return first.getIndex() - second.getIndex();
                     }

                     return tieResult;
                  }

                  return sourceResult;
               }

               return order;
            }

            return secondaryResult;
         }

         return sideResult;
      }
   }

   /**
    * Orders edges by their source nodes and compares target port data when two edges share a
    * source.
    */
   static final class EdgeChainComparator implements Comparator {
      final Comparator edgeComparator;
      final Comparator targetComparator;
      final Comparator secondaryComparator;
      final int[] indexes;

      EdgeChainComparator(int[] indexes, Comparator edgeComparator, Comparator targetComparator, Comparator secondaryComparator) {
         this.indexes = indexes;
         this.edgeComparator = edgeComparator;
         this.targetComparator = targetComparator;
         this.secondaryComparator = secondaryComparator;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         Node firstSource = first.getSource();
         Node secondSource = second.getSource();
         // Edges from the same source compare by targetComparator, then secondaryComparator; they
         // can tie with 0, because no index tie break follows.
         if (firstSource == secondSource) {
            int sideResult = this.targetComparator.compare(first, second);
            if (sideResult == 0) {
               return this.secondaryComparator.compare(first, second);
            }

            return sideResult;
         }

         // A negative entry for the source makes the chain use the target of firstNext, taken from
         // getNextInEdge or, when that returns null, from getFirstInEdge.
         if (this.indexes[firstSource.getIndex()] < 0) {
            Edge firstNext = first.getNextInEdge() == null ? first.getFirstInEdge() : first.getNextInEdge();
            Node firstNextTarget = firstNext.getTarget();
            if (this.indexes[secondSource.getIndex()] < 0) {
               Edge secondNext = second.getNextInEdge() == null ? second.getFirstInEdge() : second.getNextInEdge();
               Node secondNextTarget = secondNext.getTarget();
               // Each edge's direction is the position order of its target against its next edge's
               // target; opposite directions decide the result at once, as in NodeChainComparator.
               int firstOrder = this.edgeComparator.compare(first.getTarget(), firstNextTarget);
               int secondOrder = this.edgeComparator.compare(second.getTarget(), secondNextTarget);
               if (firstOrder < 0) {
                  if (secondOrder > 0) {
                     return 1;
                  }
               } else if (secondOrder < 0) {
                  return -1;
               }

               int nextOrder = this.edgeComparator.compare(secondNextTarget, firstNextTarget);
               if (nextOrder == 0) {
                  int nextSide = this.targetComparator.compare(secondNext, firstNext);
                  if (nextSide == 0) {
                     int nextSecondary = this.secondaryComparator.compare(secondNext, firstNext);
                     if (nextSecondary == 0) {
                        return (firstSource.getIndex() - secondSource.getIndex()) * firstOrder;
                     }

                     return nextSecondary;
                  }

                  return nextSide;
               }

               return nextOrder;
            }

            return this.edgeComparator.compare(firstNextTarget, first.getTarget());
         }

         if (this.indexes[secondSource.getIndex()] < 0) {
            Node secondNextTarget = second.getNextInEdge() == null ? second.getFirstInEdge().getTarget() : second.getNextInEdge().getTarget();
            return this.edgeComparator.compare(second.getTarget(), secondNextTarget);
         }

         // Edges from different sources with non-negative entries compare by source position only.
         return this.edgeComparator.compare(firstSource, secondSource);
      }
   }

   /**
    * Mirror of EdgeChainComparator on the target end: edges that share a target compare by source
    * port data, and the chain follows out-edges through negative target entries.
    */
   static final class ReversedEdgeChainComparator implements Comparator {
      final int[] indexes;
      final Comparator edgeComparator;
      final Comparator sourceComparator;
      final Comparator tieComparator;

      ReversedEdgeChainComparator(int[] indexes, Comparator edgeComparator, Comparator sourceComparator, Comparator tieComparator) {
         this.indexes = indexes;
         this.edgeComparator = edgeComparator;
         this.sourceComparator = sourceComparator;
         this.tieComparator = tieComparator;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         Node firstTarget = first.getTarget();
         Node secondTarget = second.getTarget();
         // Same target: sourceComparator, then tieComparator, with 0 when both tie.
         if (firstTarget == secondTarget) {
            int sideResult = this.sourceComparator.compare(first, second);
            if (sideResult == 0) {
               return this.tieComparator.compare(first, second);
            }

            return sideResult;
         }

         // A negative target entry makes the chain compare the sources of the next out-edges, in
         // the same steps as NodeChainComparator.
         if (this.indexes[firstTarget.getIndex()] < 0) {
            Edge firstNext = first.getNextOutEdge() == null ? first.getFirstOutEdge() : first.getNextOutEdge();
            Node firstNextSource = firstNext.getSource();
            if (this.indexes[secondTarget.getIndex()] < 0) {
               Edge secondNext = second.getNextOutEdge() == null ? second.getFirstOutEdge() : second.getNextOutEdge();
               Node secondNextSource = secondNext.getSource();
               int firstOrder = this.edgeComparator.compare(first.getSource(), firstNextSource);
               int secondOrder = this.edgeComparator.compare(second.getSource(), secondNextSource);
               if (firstOrder < 0) {
                  if (secondOrder > 0) {
                     return 1;
                  }
               } else if (secondOrder < 0) {
                  return -1;
               }

               int nextOrder = this.edgeComparator.compare(secondNextSource, firstNextSource);
               if (nextOrder == 0) {
                  int nextSide = this.sourceComparator.compare(secondNext, firstNext);
                  if (nextSide == 0) {
                     int nextTie = this.tieComparator.compare(secondNext, firstNext);
                     if (nextTie == 0) {
                        return (firstTarget.getIndex() - secondTarget.getIndex()) * firstOrder;
                     }

                     return nextTie;
                  }

                  return nextSide;
               }

               return nextOrder;
            }

            return this.edgeComparator.compare(firstNextSource, first.getSource());
         }

         if (this.indexes[secondTarget.getIndex()] < 0) {
            Node secondNextSource = second.getNextOutEdge() == null ? second.getFirstOutEdge().getSource() : second.getNextOutEdge().getSource();
            return this.edgeComparator.compare(second.getSource(), secondNextSource);
         }

         // Different targets with non-negative entries compare by target position only.
         return this.edgeComparator.compare(firstTarget, secondTarget);
      }
   }

   /**
    * Mirror of NodeChainComparator on the source end. Sources with negative entries follow
    * in-edges, and edges with ordinary sources compare by source position, then targetComparator,
    * secondaryComparator and edge index.
    */
   static final class ReversedNodeChainComparator implements Comparator {
      private final Comparator nodeComparator;
      private final Comparator edgeComparator;
      private final Comparator sourceComparator;
      private final Comparator tieComparator;
      private final Comparator targetComparator;
      private final Comparator secondaryComparator;
      private final int[] indexes;

      ReversedNodeChainComparator(int[] indexes, Comparator nodeComparator, Comparator edgeComparator, Comparator sourceComparator, Comparator tieComparator, Comparator targetComparator, Comparator secondaryComparator) {
         this.indexes = indexes;
         this.nodeComparator = nodeComparator;
         this.edgeComparator = edgeComparator;
         this.sourceComparator = sourceComparator;
         this.tieComparator = tieComparator;
         this.secondaryComparator = secondaryComparator;
         this.targetComparator = targetComparator;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         Node firstTarget = first.getTarget();
         Node secondTarget = second.getTarget();
         Node firstSource = first.getSource();
         Node secondSource = second.getSource();
         // Chain branch: firstNext comes from getNextInEdge, or from getFirstInEdge when that
         // returns null, and its target stands in for the source.
         if (this.indexes[firstSource.getIndex()] < 0) {
            Edge firstNext = first.getNextInEdge() == null ? first.getFirstInEdge() : first.getNextInEdge();
            Node firstNextTarget = firstNext.getTarget();
            if (this.indexes[secondSource.getIndex()] < 0) {
               Edge secondNext = second.getNextInEdge() == null ? second.getFirstInEdge() : second.getNextInEdge();
               Node secondNextTarget = secondNext.getTarget();
               // Each edge's direction is its target position against its next edge's target; the
               // tie chain then applies sourceComparator and tieComparator to the next edges, with
               // arguments swapped.
               int firstOrder = this.edgeComparator.compare(firstTarget, firstNextTarget);
               int secondOrder = this.edgeComparator.compare(secondTarget, secondNextTarget);
               if (firstOrder < 0) {
                  if (secondOrder > 0) {
                     return 1;
                  }
               } else if (secondOrder < 0) {
                  return -1;
               }

               int nextOrder = this.edgeComparator.compare(secondNextTarget, firstNextTarget);
               if (nextOrder == 0) {
                  int nextSide = this.sourceComparator.compare(secondNext, firstNext);
                  if (nextSide == 0) {
                     int nextTie = this.tieComparator.compare(secondNext, firstNext);
                     if (nextTie == 0) {
                        // Example of the last tie: source indices 2 and 7 with firstOrder 4 give
                        // -20, so the first edge sorts ahead.
                        return (firstSource.getIndex() - secondSource.getIndex()) * firstOrder;
                     }

                     return nextTie;
                  }

                  return nextSide;
               }

               return nextOrder;
            }

            return this.edgeComparator.compare(firstNextTarget, firstTarget);
         }

         if (this.indexes[secondSource.getIndex()] < 0) {
            Node secondNextTarget = second.getNextInEdge() == null ? second.getFirstInEdge().getTarget() : second.getNextInEdge().getTarget();
            return this.edgeComparator.compare(secondTarget, secondNextTarget);
         }

         // Ordinary sources: source position decides, then targetComparator, secondaryComparator
         // and edge index.
         int order = this.edgeComparator.compare(firstSource, secondSource);
         if (order == 0) {
            int targetResult = this.targetComparator.compare(first, second);
            if (targetResult == 0) {
               int secondaryResult = this.secondaryComparator.compare(first, second);
               if (secondaryResult == 0) {
                  return first.getIndex() - second.getIndex();
               }

               return secondaryResult;
            }

            return targetResult;
         }

         return order;
      }
   }

   /**
    * Mirror of MutableNodeChainComparator on the source end: sourceComparator and tieComparator
    * are tested first, then the chain of ReversedNodeChainComparator runs with a replaceable tie
    * breaker near the end.
    */
   static final class ReversedMutableNodeChainComparator implements Comparator {
      private final Comparator nodeComparator;
      private final Comparator edgeComparator;
      private final Comparator sourceComparator;
      private final Comparator tieComparator;
      private final Comparator targetComparator;
      /**
       * createEdgeComparator(true) passes the target order comparator here; it runs after source
       * position and targetComparator tie.
       */
      private Comparator tieBreaker;
      private final int[] indexes;

      ReversedMutableNodeChainComparator(int[] indexes, Comparator nodeComparator, Comparator edgeComparator, Comparator sourceComparator, Comparator tieComparator, Comparator targetComparator, Comparator tieBreaker) {
         this.indexes = indexes;
         this.nodeComparator = nodeComparator;
         this.edgeComparator = edgeComparator;
         this.sourceComparator = sourceComparator;
         this.tieComparator = tieComparator;
         this.tieBreaker = tieBreaker;
         this.targetComparator = targetComparator;
      }

      public Comparator getTieBreaker() {
         return this.tieBreaker;
      }

      /**
       * Replacing the tie breaker affects every later comparison made by this instance.
       */
      public void setTieBreaker(Comparator tieBreaker) {
         this.tieBreaker = tieBreaker;
      }

      public int compare(Object o1, Object o2) {
         Edge first = (Edge)o1;
         Edge second = (Edge)o2;
         Node firstTarget = first.getTarget();
         Node secondTarget = second.getTarget();
         // sourceComparator, then tieComparator, decide before any node position is looked at.
         int sideResult = this.sourceComparator.compare(first, second);
         if (sideResult == 0) {
            int secondaryResult = this.tieComparator.compare(first, second);
            if (secondaryResult == 0) {
               Node firstSource = first.getSource();
               Node secondSource = second.getSource();
               // Past the port checks, the steps match ReversedNodeChainComparator, with
               // tieBreaker in place of secondaryComparator.
               if (this.indexes[firstSource.getIndex()] < 0) {
                  Edge firstNext = first.getNextInEdge() == null ? first.getFirstInEdge() : first.getNextInEdge();
                  Node firstNextTarget = firstNext.getTarget();
                  if (this.indexes[secondSource.getIndex()] < 0) {
                     Edge secondNext = second.getNextInEdge() == null ? second.getFirstInEdge() : second.getNextInEdge();
                     Node secondNextTarget = secondNext.getTarget();
                     int firstOrder = this.edgeComparator.compare(firstTarget, firstNextTarget);
                     int secondOrder = this.edgeComparator.compare(secondTarget, secondNextTarget);
                     if (firstOrder < 0) {
                        if (secondOrder > 0) {
                           return 1;
                        }
                     } else if (secondOrder < 0) {
                        return -1;
                     }

                     int nextOrder = this.edgeComparator.compare(secondNextTarget, firstNextTarget);
                     if (nextOrder == 0) {
                        int nextSide = this.sourceComparator.compare(secondNext, firstNext);
                        if (nextSide == 0) {
                           int nextTie = this.tieComparator.compare(secondNext, firstNext);
                           if (nextTie == 0) {
                              return (firstSource.getIndex() - secondSource.getIndex()) * firstOrder;
                           }

                           return nextTie;
                        }

                        return nextSide;
                     }

                     return nextOrder;
                  }

                  return this.edgeComparator.compare(firstNextTarget, firstTarget);
               }

               if (this.indexes[secondSource.getIndex()] < 0) {
                  Node secondNextTarget = second.getNextInEdge() == null ? second.getFirstInEdge().getTarget() : second.getNextInEdge().getTarget();
                  return this.edgeComparator.compare(secondTarget, secondNextTarget);
               }

               int order = this.edgeComparator.compare(firstSource, secondSource);
               if (order == 0) {
                  int targetResult = this.targetComparator.compare(first, second);
                  if (targetResult == 0) {
                     // The replaceable tie breaker decides after targetComparator; edge index
                     // settles whatever still ties.
                     int tieResult = this.tieBreaker.compare(first, second);
                     if (tieResult == 0) {
                        return first.getIndex() - second.getIndex();
                     }

                     return tieResult;
                  }

                  return targetResult;
               }

               return order;
            }

            return secondaryResult;
         }

         return sideResult;
      }
   }
}
