package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import app.tree.AlgorithmInterruptedException;
import app.tree.DepthFirstSearch;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.hierarchic.incremental.IncrementalHelper;
import app.util.Random2;

/**
 * This stage computes a relative ordering for the nodes of each layer of a layered graph
 * such that the number of edge crossings is small. This is done using barycenter or median
 * layer sweeps from random start layers, optionally followed by sifting.
 */
public class CrossingMinimizer implements OrderingStage {

  /**
   * Maximum number of randomized optimization rounds. Default is 50.
   *
   * @see #setMaxIterations(int)
   * @see #getMaxIterations()
   */
  private int maxIterations = 50;

  /**
   * Whether or not adjacent nodes are swapped (sifted) after the layer sweeps. Defaults to
   * <code>true</code>.
   *
   * @see #setPerformSifting(boolean)
   * @see #getPerformSifting()
   */
  private boolean performSifting = true;

  /**
   * Whether sifting is also performed during the layer sweeps while the side helper is active.
   */
  private boolean sequentialOnly = false;

  /**
   * Comparator for nodes by their sort keys.
   */
  private Comparator floatComparator;

  /**
   * Maximum number of milliseconds spent in the randomized optimization rounds.
   * The default is 10000 milliseconds.
   *
   * @see #setTimeLimit(long)
   * @see #getTimeLimit()
   */
  private long timeLimit = 10000;

  /**
   * The mode of this instance. See constants for possible values.
   *
   * @see #getMode()
   * @see #setMode(byte)
   */
  private byte mode = MODE_AVERAGE;

  /** Indexed by node index. */
  private float[] sortKeys;


  /** Temporary store for computing medians. */
  private float[] scratch;

  /** Temporary store for sorting, indexed by position. */
  private Node[] sortBuffer;

  /** Constraint support. */
  private int[] scales;

  /** Constraint support. */
  private int[] offsets;

  /** List cells per edge index, used when counting crossings. */
  private ListCell[] nodeCells;

  /** Buffers for crossing counting. */
  private LinkedItemList leftBuffer, rightBuffer;

  /** Buffers for crossing counting. */
  private LinkedItemList leftSwap, rightSwap;

  /** An assignment of edge indices to arbitrary group values. -2 is "no group" */
  private byte[] topGroup, bottomGroup;

  /** An assignment of edge indices to group indices where an index > 0 implies an order. */
  private int[] topGroupIndex, bottomGroupIndex;

  static final byte SIDE_TOP = -1, SIDE_MIDDLE = 0,
      SIDE_BOTTOM = 1, SIDE_UNDEFINED = -2;

  /** Edge comparators. */
  private Comparator forwardComparator, backwardComparator,
      downwardComparator, upwardComparator;

  /** Edge comparators, for initialization and final sorting. */
  private Comparator initialComparator, initialBackComparator;

  /** The currently processed graph. */
  private LayoutGraph graph;

  /** Array of levels, top to bottom order. */
  private LinkedItemList[] layers;

  /** For each node, the index of the layer to which it belongs; negative for inserted dummies. */
  private int[] layerIndex;

  /** For each node, the position in its layer. */
  private int[] order;

  /** Port constraint support. */
  int[] portGroups, groupSpan;

  /** Port comparator for stabilization. */
  Comparator groupComparator;

  /** Constraint support. */
  private SequenceConstraints constraintProvider;

  /** Constraint support: restricts local sorting further. */
  private Comparator constraintComparator;

  /** Placement for nodes assigned to the undefined sides. */
  private SideHelper sideHelper;

  /** Node information arrays, per node index. */
  private ConstraintInfo[] nodeInfos;

  /**
   * Specifies that the bary center heuristic should use the average position of the src/tgt nodes
   * of all edges a node is incident to.
   *
   * @see #setMode(byte)
   * @see #getMode()
   */
  public static final byte MODE_AVERAGE = 0;

  /**
   * Specifies that the bary center heuristic should use the median value of the positions of the
   * src/tgt nodes of all edges a node is incident to.
   *
   * @see #setMode(byte)
   * @see #getMode()
   */
  public static final byte MODE_MEDIAN = 1;

  private static final int FLAG_NONE = 0;

  private static final int FLAG_FORWARD = 1;

  private static final int FLAG_BACKWARD = 2;

  /** Counts of already registered edges per side group, indexed by group + 2. */
  final int[] sideCounts = new int[4];

  private static final byte PORT_ANY = 0x3;

  private static final byte PORT_ONE = 0x1;

  private static final byte PORT_TWO = 0x2;

  private static final byte PORT_THREE = 0x4;

  /**
   * Sets whether adjacent nodes are swapped (sifted) after the layer sweeps. Defaults to
   * <code>true</code>.
   *
   * @see #getPerformSifting()
   */
  public void setPerformSifting(final boolean value) {
    this.performSifting = value;
  }

  /**
   * Returns whether adjacent nodes are swapped (sifted) after the layer sweeps.
   *
   * @see #setPerformSifting(boolean)
   */
  public boolean getPerformSifting() {
    return this.performSifting;
  }

  /**
   * Sets whether sifting is also performed during the layer sweeps while the side helper is active.
   */
  public void setSequentialOnly(final boolean value) {
    sequentialOnly = value;
  }

  /**
   * Returns whether sifting is also performed during the layer sweeps while the side helper is active.
   * @see #setSequentialOnly(boolean)
   */
  public boolean getSequentialOnly() {
    return sequentialOnly;
  }

  /**
   * Sets the heuristic used to compute node positions from their neighbours.
   * @throws IllegalArgumentException when the given mode is neither {@link #MODE_AVERAGE} nor
   * {@link #MODE_MEDIAN}.
   */
  public void setMode(final byte mode) {
    if (mode == MODE_AVERAGE || mode == MODE_MEDIAN) {
      this.mode = mode;
    }
    else {
      throw new IllegalArgumentException();
    }
  }

  /** Returns the heuristic used to compute node positions from their neighbours. */
  public byte getMode() {
    return mode;
  }

  /**
  * Returns the time limit in milliseconds for the randomized optimization rounds.
  * @see #setTimeLimit(long)
  */
  public long getTimeLimit() {
    return timeLimit;
  }

  /** The maximum number of randomized optimization rounds. */
  public int getMaxIterations() {
    return maxIterations;
  }

  /** The maximum number of randomized optimization rounds. */
  public void setMaxIterations(int maxIterations) {
    this.maxIterations = maxIterations;
  }

  /**
   * Sets the time limit in milliseconds for the randomized optimization rounds, counted from
   * the start of the initial ordering. The rounds are skipped once the limit is reached.
   *
   * @param timeLimit the timeLimit in milliseconds.
   * @see #getTimeLimit()
   */
  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  private NodeOrder createAssigner(LayoutGraph graph, LayerList layers, LayoutContext context, final int[] order, final int[] layerIndex) {

    topGroup = new byte[graph.edgeIndexBound()];
    Arrays.fill(topGroup, SIDE_UNDEFINED);
    topGroupIndex = new int[graph.edgeIndexBound()];

    bottomGroup = new byte[graph.edgeIndexBound()];
    Arrays.fill(bottomGroup, SIDE_UNDEFINED);
    bottomGroupIndex = new int[graph.edgeIndexBound()];

    return NodeOrder.createFromGraph(graph, layers, context, layerIndex, order,
                               topGroup, topGroupIndex, bottomGroup, bottomGroupIndex, (byte) 1, (byte) 0);
  }

  private void randomizeValues(Graph graph, Random2 random) {
    // first, randomize the node keys
    for (NodeCursor cursor = graph.nodeCursor(); cursor.valid(); cursor.next()) {
      sortKeys[cursor.current().index()] = random.nextInt();
    }
    // sort the edges by the random keys of their end nodes
    graph.sortEdges(new Comparator() {
      public int compare(Object o, Object o1) {
        int ka = (int) sortKeys[((Edge) o).source().index()];
        int kb = (int) sortKeys[((Edge) o1).source().index()];
        return ka < kb ? -1 : (ka > kb ? 1 : 0);
      }
    }, new Comparator() {
      public int compare(Object o, Object o1) {
        int ka = (int) sortKeys[((Edge) o).target().index()];
        int kb = (int) sortKeys[((Edge) o1).target().index()];
        return ka < kb ? -1 : (ka > kb ? 1 : 0);
      }
    });
  }

  private int countCrossings() {
    // set initial edge order to follow node positions
    setGraphComparators(graph, initialComparator, initialBackComparator);
    int result = 0;
    // count layerwise
    for (int i = layers.length - 1; i > 0; i--) {
      result += countCrossingsBetween(layers[i - 1], layers[i]);
    }
    return result;
  }

  /**
   * Counts the crossings of the edges between two adjacent layers.
   *
   * @param upper the upper layer, whose out-edges are counted.
   * @param lower the lower layer, whose in-edges are counted.
   */
  private int countCrossingsBetween(LinkedItemList upper, LinkedItemList lower) {
    ListCell lower0 = lower.firstNode();
    ListCell upper0 = upper.firstNode();

    leftBuffer.clear();
    rightBuffer.clear();
    leftSwap.clear();
    rightSwap.clear();
    int result = 0;

    // traverse all nodes in both layers
    while (upper0 != null && lower0 != null) {
      result += countEdgeCrossingsOut((Node) upper0.info(), leftBuffer, leftSwap, rightBuffer);
      result += countEdgeCrossingsIn((Node) lower0.info(), rightBuffer, rightSwap, leftBuffer);
      upper0 = upper0.next();
      lower0 = lower0.next();
    }
    while (upper0 != null) {
      result += countEdgeCrossingsOut((Node) upper0.info(), leftBuffer, leftSwap, rightBuffer);
      upper0 = upper0.next();
    }
    while (lower0 != null) {
      result += countEdgeCrossingsIn((Node) lower0.info(), rightBuffer, rightSwap, leftBuffer);
      lower0 = lower0.next();
    }
    return result;
  }

  /**
   * Registers or removes the out-edges of the given node in the buffer lists and counts
   * the crossings found on the way.
   *
   * @param node the node whose edges need to be sorted into the lists
   * @return the number of crossings found
   */
  private int countEdgeCrossingsOut(Node node,
                                    final LinkedItemList leftList, final LinkedItemList rightList,
                                    final LinkedItemList otherList) {
    final int nodeIndex = order[node.index()];
    int result = 0;
    // The per-group counts apply to one node only and must be cleared before its edges are
    // visited.
    sideCounts[3] = 0;
    sideCounts[2] = 0;
    sideCounts[1] = 0;
    sideCounts[0] = 0;

    for (Edge inEdge = node.firstOutEdge(); inEdge != null; inEdge = inEdge.nextOutEdge()) {
      final int idx = inEdge.index();
      final ListCell lc = nodeCells[idx];
      if (lc.info() == null) {
        // edge not encountered yet
        if (layerIndex[inEdge.target().index()] < 0) {
          // edge to an inserted dummy: register the partner edge
          final Edge e = inEdge.nextInEdge() == null ? inEdge.prevInEdge() : inEdge.nextInEdge();
          final ListCell o = nodeCells[e.index()];
          rightList.linkLast(o);
          o.setInfo(e);
        } else {
          // count any pre-existing (unordered) crossings
          result += rightList.size();
          otherList.linkLast(lc);
          lc.setInfo(inEdge);
        }
        // Groups range from -2 to 1, so the +2 offset maps them onto indices 0 to 3 of sideCounts.
        sideCounts[topGroup[idx] + 2]++;
      }
      else if (layerIndex[inEdge.target().index()] < 0) {
        rightList.removeNode(lc);
        lc.setInfo(null);
        // Each cell behind a closing dummy edge was opened later and is still open, so each one
        // crosses it.
        for (ListCell t = lc.next(); t != null; t = t.next()) {
          result++;
        }
      } else {
        leftList.removeNode(lc);
        lc.setInfo(null);
        // A positive group index fixes the edge's position; every open edge before it is counted
        // as a crossing, with no position test.
        if (topGroupIndex[idx] > 0) {
          for (ListCell lc2 = lc.previous(); lc2 != null; lc2 = lc2.previous()) {
            result++;
          }
          result += otherList.size() + rightList.size();
        } else {
          // determine if the insertion position is off-order
          final byte group = topGroup[idx];
          for (ListCell lc2 = lc.previous(); lc2 != null; lc2 = lc2.previous()) {
            Edge cur = (Edge) lc2.info();
            final int crsPos = order[cur.source().index()];
            // An earlier edge crosses when its end lies further right, or when both have a side
            // group and the earlier one belongs to a later group.
            if (crsPos > nodeIndex || (group != SIDE_UNDEFINED && topGroup[cur.index()] > group)) {
              result++;
            }
          }
          result += otherList.size() + rightList.size();
          // correct for the edges of the same side group
          switch (group) {
            case SIDE_TOP:
              result -= sideCounts[1];
              break;
            case SIDE_MIDDLE:
              result -= sideCounts[2];
              break;
            case SIDE_BOTTOM:
              result -= sideCounts[3];
              break;
            default:
              break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Registers or removes the in-edges of the given node in the buffer lists and counts
   * the crossings found on the way.
   *
   * @param node the node whose edges need to be sorted into the lists
   * @return the number of crossings found
   */
  private int countEdgeCrossingsIn(Node node,
                                   final LinkedItemList leftList, final LinkedItemList rightList,
                                   final LinkedItemList otherList) {
    final int nodeIndex = order[node.index()];
    int result = 0;
    sideCounts[3] = 0;
    sideCounts[2] = 0;
    sideCounts[1] = 0;
    sideCounts[0] = 0;

    for (Edge outEdge = node.firstInEdge(); outEdge != null; outEdge = outEdge.nextInEdge()) {
      final int idx = outEdge.index();
      final ListCell lc = nodeCells[idx];
      if (lc.info() == null) {
        // edge not encountered yet
        if (layerIndex[outEdge.source().index()] < 0) {
          // edge from an inserted dummy: register the partner edge
          final Edge e = outEdge.nextOutEdge() == null ? outEdge.prevOutEdge() : outEdge.nextOutEdge();
          final ListCell o = nodeCells[e.index()];
          rightList.linkLast(o);
          o.setInfo(e);
        } else {
          // count any pre-existing (unordered) crossings
          result += rightList.size();
          otherList.linkLast(lc);
          lc.setInfo(outEdge);
        }
        sideCounts[bottomGroup[idx] + 2]++;
      }
      else if (layerIndex[outEdge.source().index()] < 0) {
        rightList.removeNode(lc);
        lc.setInfo(null);
        for (ListCell t = lc.next(); t != null; t = t.next()) {
          result++;
        }
      } else {
        leftList.removeNode(lc);
        lc.setInfo(null);
        if (bottomGroupIndex[idx] > 0) {
          for (ListCell lc2 = lc.previous(); lc2 != null; lc2 = lc2.previous()) {
            result++;
          }
          result += otherList.size() + rightList.size();
        } else {
          // determine if the insertion position is off-order
          final byte group = bottomGroup[idx];
          for (ListCell lc2 = lc.previous(); lc2 != null; lc2 = lc2.previous()) {
            Edge cur = (Edge) lc2.info();
            final int crsPos = order[cur.target().index()];
            if (crsPos > nodeIndex || (group != SIDE_UNDEFINED && bottomGroup[cur.index()] > group)) {
              result++;
            }
          }
          result += otherList.size() + rightList.size();
          // correct for the edges of the same side group
          switch (group) {
            case SIDE_TOP:
              result -= sideCounts[1];
              break;
            case SIDE_MIDDLE:
              result -= sideCounts[2];
              break;
            case SIDE_BOTTOM:
              result -= sideCounts[3];
              break;
            default:
              break;
          }
        }
      }
    }
    return result;
  }

  private byte siftAllLayers(int[] ordering) {
    return siftLayers(0, layers.length-1, ordering);
  }

  /**
   * Sifts the nodes in the given range of layers, at most 19 passes.
   */
  private byte siftLayers(int start, int gridx, int[] param) {
    byte lastResult = 0;
    boolean changed = true;
    int exc = 20;
    if (start <= gridx) {
      // The pre-decrement allows at most 19 passes even if swaps keep happening.
      while (changed && --exc > 0) {
        changed = false;
        for (int i = start; i <= gridx; ++i) {
          final LinkedItemList list = layers[i];
          setNodeComparators(list, upwardComparator, downwardComparator);
          final byte result = reorderLayer(list, true, true, param);
          // Only the last layer's swap bit survives each pass, so the loop stops once a pass ends
          // with a layer that did not swap.
          changed = (result & 0x4) != 0;
          lastResult |= result;
        }
      }
    }
    else {
      while (changed && --exc > 0) {
        changed = false;
        for (int i = start; i >= gridx; --i) {
          final LinkedItemList list = layers[i];
          setNodeComparators(list, upwardComparator, downwardComparator);
          final byte result = reorderLayer(list, true, true, param);
          changed = (result & 0x4) != 0;
          lastResult |= result;
        }
      }
    }
    return lastResult;
  }

  /**
   * Swaps adjacent nodes to decrease crossings with their adjacent edges
   */
  private byte reorderLayer(LinkedItemList list, boolean sortIn, boolean sortOut, int[] ordering) {
    // Both directions always run; the bitwise or keeps the bit flags of either pass.
    return (byte) (reorderLayerForward(list, sortIn, sortOut, ordering) | reorderLayerBackward(list, sortIn, sortOut, ordering));
  }

  /**
   * Swaps adjacent nodes to decrease crossings with their adjacent edges
   */
  private byte reorderLayerForward(LinkedItemList list, boolean sortIn, boolean sortOut, int[] ordering) {
    byte bResult = 0;
    boolean swapped = false, swappedEdges = false, swappedNodes = false;
    ListCell current = list.firstNode();
    int i = 0;
    // swap adjacent nodes
    while (i < list.size() - 1) {
      ListCell next = current;
      current = current.next();
      Node n0 = (Node) next.info();
      Node n1 = (Node) current.info();
      // if both nodes belong to different port groups: do not reorder them
      if (constraintProvider != null) {
        if (constraintProvider.separates(graph, n0, n1)) {
          ++i;
          continue;
        }
      }
      else if (portGroups != null) {
        int portGroup0 = portGroups[n0.index()];
        int portGroup1 = portGroups[n1.index()];
        // A negative port group means unconstrained, so only two nodes with different non-negative
        // groups block a swap.
        if (portGroup0 >= 0 && portGroup1 >= 0 && portGroup0 != portGroup1) {
          ++i;
          continue;
        }
      }
      // repeat for side groups, if active
      if (sideHelper.isActive()) {
        // With the side helper active only nodes of the same group are swapped; a missing info
        // also blocks the swap.
        if (nodeInfos[n1.index()] == null || nodeInfos[n0.index()] == null ||
            (nodeInfos[n0.index()].groupId() != nodeInfos[n1.index()].groupId())) {
          ++i;
          continue;
        }
        // nodes of type 12 or 13 are never swapped
        byte type0 = nodeInfos[n0.index()].type();
        byte type1 = nodeInfos[n1.index()].type();
        if (type0 == 12 || type0 == 13 ||
            type1 == 12 || type1 == 13) {
          ++i;
          continue;
        }
      }
      // determine crossings of not swapping vs swapping
      int crossingChange0 = 0;
      int crossingChange1 = 0;
      if (sortIn) {
        crossingChange0 += evaluateInEdgeSwap(n0, n1, ordering);
        // The swapped count is only computed when it can matter, that is when both edge sides
        // count or the current order already has crossings.
        if (sortOut || 0 < crossingChange0) {
          crossingChange1 += evaluateInEdgeSwap(n1, n0, ordering);
        }
      }
      if (sortOut) {
        crossingChange0 += evaluateOutEdgeSwap(n0, n1, ordering);
        if (sortIn || 0 < crossingChange0) {
          crossingChange1 += evaluateOutEdgeSwap(n1, n0, ordering);
        }
      }
      // crossingChange0 counts crossings in the current order and crossingChange1 after a swap;
      // fewer now means the order is kept.
      if (crossingChange0 < crossingChange1) {
        ++i;
        continue;
      }
      else if (crossingChange0 > crossingChange1) {
        swapped = true;
      }
      else {
        // tie: decide by the inversions towards dummy nodes
        int sth0 = crossingScore(n0, n1, true, true, ordering);
        int sth1 = crossingScore(n1, n0, true, true, ordering);
        // On a tie, swap only when the swapped order has fewer inversions towards dummies, or is
        // equal while both edge sides are sorted.
        if (!(sth1 < sth0 || sth1 == sth0 && sortIn && sortOut)) {
          ++i;
          continue;
        }
      }

      // swap positions
      int tmp = ordering[n0.index()];
      ordering[n0.index()] = ordering[n1.index()];
      ordering[n1.index()] = tmp;
      // swap in outer list
      current.setInfo(n0);
      next.setInfo(n1);
      // remember any non trivial swaps, i.e. where the nodes have edges
      swappedNodes |= n0.outDegree() > 0 || n1.outDegree() > 0;
      swappedEdges |= n0.inDegree() > 0 || n1.inDegree() > 0;

      // The neighbour edges changed their relative order, so the edge lists at both nodes are
      // restored with the comparators in use.
      sortEdgesAtNode(n0, sortIn ? upwardComparator : null, sortOut ? downwardComparator : null, true);
      sortEdgesAtNode(n1, sortIn ? upwardComparator : null, sortOut ? downwardComparator : null, false);
      ++i;
    }
    if (swappedEdges) {
      bResult |= 0x2;
    }
    if (swappedNodes) {
      bResult |= 0x1;
    }
    if (swapped) {
      bResult |= 0x4;
    }
    return bResult;
  }

  /**
   * Swaps adjacent nodes to decrease crossings with their adjacent edges
   */
  private byte reorderLayerBackward(LinkedItemList list, boolean sortIn, boolean sortOut, int[] ordering) {
    byte bResult = 0;
    boolean swapped = false, swappedEdges = false, swappedNodes = false;

    ListCell current = list.lastNode();
    // The backward pass starts at the second to last node and pairs each cell with the one after
    // it.
    int i = list.size() - 2;
    // swap adjacent nodes
    while (i >= 0) {
      ListCell next = current;
      current = current.previous();
      Node n0 = (Node) current.info();
      Node n1 = (Node) next.info();
      // if both nodes belong to different port groups: do not reorder them
      if (constraintProvider != null) {
        if (constraintProvider.separates(graph, n0, n1)) {
          --i;
          continue;
        }
      }
      else if (portGroups != null) {
        int portGroup0 = portGroups[n0.index()];
        int portGroup1 = portGroups[n1.index()];
        if (portGroup0 >= 0 && portGroup1 >= 0 && portGroup0 != portGroup1) {
          --i;
          continue;
        }
      }
      // repeat for side groups, if active
      if (sideHelper.isActive()) {
        if (nodeInfos[n1.index()] == null || nodeInfos[n0.index()] == null ||
            (nodeInfos[n1.index()].groupId() != nodeInfos[n0.index()].groupId())) {
          --i;
          continue;
        }
        // nodes of type 12 or 13 are never swapped
        byte type0 = nodeInfos[n0.index()].type();
        byte type1 = nodeInfos[n1.index()].type();
        if (type0 == 12 || type0 == 13 ||
            type1 == 12 || type1 == 13) {
          --i;
          continue;
        }
      }
      // determine crossings of not swapping vs swapping
      int crossingChange0 = 0;
      int crossingChange1 = 0;
      if (sortIn) {
        crossingChange0 += evaluateInEdgeSwap(n0, n1, ordering);
        if (sortOut || 0 < crossingChange0) {
          crossingChange1 += evaluateInEdgeSwap(n1, n0, ordering);
        }
      }
      if (sortOut) {
        crossingChange0 += evaluateOutEdgeSwap(n0, n1, ordering);
        if (sortIn || 0 < crossingChange0) {
          crossingChange1 += evaluateOutEdgeSwap(n1, n0, ordering);
        }
      }
      if (crossingChange0 < crossingChange1) {
        --i;
        continue;
      }
      else if (crossingChange0 > crossingChange1) {
        swapped = true;
      }
      else {
        // tie: decide by the inversions towards dummy nodes
        int sth0 = crossingScore(n0, n1, true, true, ordering);
        int sth1 = crossingScore(n1, n0, true, true, ordering);
        if (!(sth1 < sth0 || sth1 == sth0 && sortIn && sortOut)) {
          --i;
          continue;
        }
      }

      // swap positions
      int tmp = ordering[n0.index()];
      ordering[n0.index()] = ordering[n1.index()];
      ordering[n1.index()] = tmp;
      // swap in outer list
      next.setInfo(n0);
      current.setInfo(n1);
      // remember any non trivial swaps, i.e. where the nodes have edges
      swappedNodes |= n0.outDegree() > 0 || n1.outDegree() > 0;
      swappedEdges |= n0.inDegree() > 0 || n1.inDegree() > 0;

      sortEdgesAtNode(n0, sortIn ? upwardComparator : null, sortOut ? downwardComparator : null, true);
      sortEdgesAtNode(n1, sortIn ? upwardComparator : null, sortOut ? downwardComparator : null, false);
      --i;
    }
    if (swappedEdges) {
      bResult |= 0x2;
    }
    if (swappedNodes) {
      bResult |= 0x1;
    }
    if (swapped) {
      bResult |= 0x4;
    }
    return bResult;
  }

  /**
   * Restores the edge order at a node after it has been swapped with a neighbour.
   *
   * @param n0         the node
   * @param sortIn     the in comparator to be used
   * @param sortOut    the out comparator to be used
   * @param forward    whether the node moved one position towards the end of its layer
   */
  private void sortEdgesAtNode(Node n0, Comparator sortIn, Comparator sortOut,
                               boolean forward) {

    if (forward) {

      if (sortIn != null) {
        if (n0.inDegree() > 1) {
          Edge st = n0.firstInEdge();
          // Moving the last edge to the front repeats until the first edge no longer compares
          // greater than the last.
          for (Edge n = n0.lastInEdge(); sortIn.compare(st, n) > 0; n = n0.lastInEdge()) {
            Edge s = n.nextOutEdge();
            if (s != null) {
              graph.moveEdge(n, n.nextOutEdge(), st, 1, 1);
            } else {
              graph.moveEdge(n, n.prevInEdge(), st, 0, 1);
            }
          }
        }
      }
      if (sortOut != null) {
        if (n0.outDegree() > 1) {
          Edge st = n0.firstOutEdge();
          for (Edge n = n0.lastOutEdge(); sortOut.compare(st, n) > 0; n = n0.lastOutEdge()) {
            Edge s = n.nextInEdge();
            if (s != null) {
              graph.moveEdge(n, st, n.nextInEdge(), 1, 1);
            } else {
              graph.moveEdge(n, st, n.prevOutEdge(), 1, 0);
            }
          }
        }

      }
    }
    else {
      if (sortIn != null) {
        if (n0.inDegree() > 1) {
          Edge st = n0.lastInEdge();
          for (Edge n = n0.firstInEdge(); sortIn.compare(n, st) > 0; n = n0.firstInEdge()) {
            Edge s = n.nextOutEdge();
            if (s != null) {
              graph.moveEdge(n, n.nextOutEdge(), st, 1, 0);
            } else {
              graph.moveEdge(n, n.prevInEdge(), st, 0, 0);
            }
          }
        }
      }
      if (sortOut != null) {
        if (n0.outDegree() > 1) {
          Edge st = n0.lastOutEdge();
          for (Edge n = n0.firstOutEdge(); sortOut.compare(n, st) > 0; n = n0.firstOutEdge()) {
            Edge s = n.nextInEdge();
            if (s != null) {
              graph.moveEdge(n, st, n.nextInEdge(), 0, 1);
            } else {
              graph.moveEdge(n, st, n.prevOutEdge(), 0, 0);
            }
          }
        }

      }
    }
  }

  /**
   * Sums the inversions of a node's edges to inserted dummy nodes.
   * @param nodeSrc the node
   * @param nodeDst the node it may be swapped with
   * @param sortIn whether in-edges are considered
   * @param sortOut whether out-edges are considered
   * @param positions the order of the nodes in their levels
   * @return the summed inversion score
   */
  private int crossingScore(Node nodeSrc, Node nodeDst, boolean sortIn, boolean sortOut,
                            int[] positions) {
    int crossingChange0 = 0;
    if (sortIn) {
      crossingChange0 = countInversionsIn(nodeSrc, nodeDst, positions);
    }
    if (sortOut) {
      crossingChange0 += countInversionsOut(nodeSrc, nodeDst, positions);
    }
    return crossingChange0;
  }

  /**
   * Counts the inversions of a node's in-edges that come from inserted dummy nodes.
   *
   * @param nodeSrc the node
   * @param nodeOtherSrc the node it may be swapped with; its edges are ignored
   * @param positions the order of the nodes in their levels
   * @return the sum of the signs of the position differences
   */
  private int countInversionsIn(Node nodeSrc, Node nodeOtherSrc, int[] positions) {
    int includeCrossings = 0;
    int posSrc = positions[nodeSrc.index()];
    for (Edge in = nodeSrc.firstInEdge(); in != null; in = in.nextInEdge()) {
      int src = layerIndex[in.source().index()];
      // Only edges from dummies count; the node at the far side of the dummy gives the position
      // that is compared.
      if (src < 0) {
        Node n = in.nextOutEdge() == null ?
            in.prevOutEdge().target() : in.nextOutEdge().target();
        if (n != nodeOtherSrc) {
          int diff = (positions[n.index()] - posSrc);
          // Each dummy neighbour adds +1 to the right, -1 to the left and 0 at the same position.
          includeCrossings += diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
      }
    }
    return includeCrossings;
  }

  /**
   * Counts the inversions of a node's out-edges that go to inserted dummy nodes.
   * @param nodeSrc the node
   * @param nodeOtherSrc the node it may be swapped with; its edges are ignored
   * @param positions the order of the nodes in their levels
   * @return the sum of the signs of the position differences
   */
  private int countInversionsOut(Node nodeSrc, Node nodeOtherSrc, int[] positions) {
    int includeCrossings = 0;
    int posSrc = positions[nodeSrc.index()];
    for (Edge out = nodeSrc.firstOutEdge(); out != null; out = out.nextOutEdge()) {
      int tgt = layerIndex[out.target().index()];
      if (tgt < 0) {
        Node n = out.nextInEdge() == null ?
            out.prevInEdge().source() : out.nextInEdge().source();
        if (n != nodeOtherSrc) {
          int diff = (positions[n.index()] - posSrc);
          includeCrossings += diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
      }
    }
    return includeCrossings;
  }

  /**
   * Counts the crossings between the out-edges of two nodes if the first node is placed
   * before the second one.
   *
   * @param origin   the first node
   * @param lastNode the second node
   * @param layer    the positions of the nodes in their layers
   * @return the number of crossings
   */
  private int evaluateOutEdgeSwap(Node origin, Node lastNode, int[] layer) {
    Edge inNode = origin.firstOutEdge();
    Edge inLast = lastNode.firstOutEdge();

    // number of edges of lastNode already passed
    int passed = 0;
    int potentialCrossings = 0;

    // A merge of the two edge lists; each edge of origin taken later than some edges of lastNode
    // crosses all of them.
    while (inNode != null && inLast != null) {
      // whether the edge of origin comes first
      boolean before = true;
      if (layerIndex[inNode.target().index()] < 0) {
        // edge to an inserted dummy: use the node at the other end of the partner edge
        Edge e = inNode.nextInEdge() == null ? inNode.prevInEdge() : inNode.nextInEdge();
        Node src = e.source();
        // A dummy edge that leads back to lastNode has no partner to cross and is skipped.
        if (src == lastNode) {
          inNode = inNode.nextOutEdge();
          continue;
        }
        boolean leftOrg = layer[src.index()] < layer[origin.index()];

        if (layerIndex[inLast.target().index()] < 0) {
          Edge e2 = inLast.nextInEdge() == null ? inLast.prevInEdge() : inLast.nextInEdge();
          Node src2 = e2.source();
          if (src2 == origin) {
            inLast = inLast.nextOutEdge();
            continue;
          }
          // Both dummy ends on the same side of their node are ordered by the far node's position,
          // ties by side group and group index.
          if ((layer[src2.index()] < layer[lastNode.index()]) == leftOrg) {
            int diff = layer[src.index()] - layer[src2.index()];
            if (diff == 0) {
              byte group0 = topGroup[e.index()];
              byte group1 = topGroup[e2.index()];
              if (group0 != SIDE_UNDEFINED && group1 != SIDE_UNDEFINED) {
                if (group0 < group1) {
                  before = false;
                }
                else if (group0 == group1) {
                  int index0 = topGroupIndex[e.index()];
                  int index1 = topGroupIndex[e2.index()];
                  // A group index of zero means unordered, so only two nonzero indices decide the
                  // order.
                  if (index0 != 0 && index1 != 0 && index0 < index1) {
                    before = false;
                  }
                }
              }
            }
            else {
              before = diff > 0;
            }
          }
          else {
            before = leftOrg;
          }
        }
        else {
          before = leftOrg;
        }
      }
      else if (layerIndex[inLast.target().index()] < 0) {
        Node src = inLast.nextInEdge() == null ? inLast.prevInEdge().source() : inLast.nextInEdge().source();
        if (src == origin) {
          inLast = inLast.nextOutEdge();
          continue;
        }
        // A regular edge comes first when the far node of the other's dummy lies at or right of
        // origin.
        before = layer[src.index()] >= layer[origin.index()];
      }
      else {
        int srcIdx = layer[inNode.target().index()];
        int dstIdx = layer[inLast.target().index()];
        if (srcIdx == dstIdx) {
          byte group0 = bottomGroup[inNode.index()];
          byte group1 = bottomGroup[inLast.index()];
          if (group0 != SIDE_UNDEFINED && group1 != SIDE_UNDEFINED) {
            if (group0 > group1) {
              before = false;
            }
            else if (group0 == group1) {
              int index0 = bottomGroupIndex[inNode.index()];
              int index1 = bottomGroupIndex[inLast.index()];
              if (index0 != 0 && index1 != 0 && index0 > index1) {
                before = false;
              }
            }
          }
        }
        else {
          // Two regular edges are ordered by the positions of their targets.
          before = srcIdx < dstIdx;
        }
      }
      if (before) {
        potentialCrossings += passed;
        inNode = inNode.nextOutEdge();
      }
      else {
        passed++;
        inLast = inLast.nextOutEdge();
      }
    }

    // Edges of origin left over after lastNode's list ends cross all passed edges, except dummy
    // edges that lead back to lastNode.
    while (passed > 0 && inNode != null) {
      if (layerIndex[inNode.target().index()] < 0) {
        Node other = inNode.nextInEdge() == null ? inNode.prevInEdge().source() : inNode.nextInEdge().source();
        if (other != lastNode) {
          potentialCrossings += passed;
        }
      }
      else {
        potentialCrossings += passed;
      }
      inNode = inNode.nextOutEdge();
    }
    return potentialCrossings;
  }

  /**
   * Counts the crossings between the in-edges of two nodes if the first node is placed
   * before the second one.
   *
   * @param origin   the first node
   * @param lastNode the second node
   * @param layer    the positions of the nodes in their layers
   * @return the number of crossings
   */
  private int evaluateInEdgeSwap(Node origin, Node lastNode, int[] layer) {
    Edge inNode = origin.firstInEdge();
    Edge inLast = lastNode.firstInEdge();

    // number of edges of lastNode already passed
    int passed = 0;
    int potentialCrossings = 0;

    while (inNode != null && inLast != null) {
      // whether the edge of origin comes first
      boolean before = true;
      if (layerIndex[inNode.source().index()] < 0) {
        // edge from an inserted dummy: use the node at the other end of the partner edge
        Edge e = inNode.nextOutEdge() == null ? inNode.prevOutEdge() : inNode.nextOutEdge();
        Node src = e.target();
        if (src == lastNode) {
          inNode = inNode.nextInEdge();
          continue;
        }
        boolean leftOrg = layer[src.index()] < layer[origin.index()];

        if (layerIndex[inLast.source().index()] < 0) {
          Edge e2 = inLast.nextOutEdge() == null ? inLast.prevOutEdge() : inLast.nextOutEdge();
          Node src2 = e2.target();
          if (src2 == origin) {
            inLast = inLast.nextInEdge();
            continue;
          }
          if ((layer[src2.index()] < layer[lastNode.index()]) == leftOrg) {
            int diff = layer[src.index()] - layer[src2.index()];
            if (diff == 0) {
              byte group0 = bottomGroup[e.index()];
              byte group1 = bottomGroup[e2.index()];
              if (group0 != SIDE_UNDEFINED && group1 != SIDE_UNDEFINED) {
                if (group0 < group1) {
                  before = false;
                }
                else if (group0 == group1) {
                  int index0 = bottomGroupIndex[e.index()];
                  int index1 = bottomGroupIndex[e2.index()];
                  if (index0 != 0 && index1 != 0 && index0 < index1) {
                    before = false;
                  }
                }
              }
            }
            else {
              before = diff > 0;
            }
          }
          else {
            before = leftOrg;
          }
        }
        else {
          before = leftOrg;
        }
      }
      else if (layerIndex[inLast.source().index()] < 0) {
        Node src = inLast.nextOutEdge() == null ? inLast.prevOutEdge().target() : inLast.nextOutEdge().target();
        if (src == origin) {
          inLast = inLast.nextInEdge();
          continue;
        }
        before = layer[src.index()] >= layer[origin.index()];
      }
      else {
        int srcIdx = layer[inNode.source().index()];
        int dstIdx = layer[inLast.source().index()];
        if (srcIdx == dstIdx) {
          byte group0 = topGroup[inNode.index()];
          byte group1 = topGroup[inLast.index()];
          if (group0 != SIDE_UNDEFINED && group1 != SIDE_UNDEFINED) {
            if (group0 > group1) {
              before = false;
            }
            else if (group0 == group1) {
              int index0 = topGroupIndex[inNode.index()];
              int index1 = topGroupIndex[inLast.index()];
              if (index0 != 0 && index1 != 0 && index0 > index1) {
                before = false;
              }
            }
          }
        }
        else {
          before = srcIdx < dstIdx;
        }
      }
      if (before) {
        potentialCrossings += passed;
        inNode = inNode.nextInEdge();
      }
      else {
        passed++;
        inLast = inLast.nextInEdge();
      }
    }

    while (passed > 0 && inNode != null) {
      if (layerIndex[inNode.source().index()] < 0) {
        Node other = inNode.nextOutEdge() == null ? inNode.prevOutEdge().target() : inNode.nextOutEdge().target();
        if (other != lastNode) {
          potentialCrossings += passed;
        }
      }
      else {
        potentialCrossings += passed;
      }
      inNode = inNode.nextInEdge();
    }
    return potentialCrossings;
  }

  /**
   * Main layout procedure: computes the node order within all layers.
   */
  public void layout(LayoutGraph graph, LayerList layers, LayoutContext context, DummyNodeFactory dummyNodeFactory) {
    // A graph without a grouping support provider has no groups to keep together.
    DataProvider sides = graph.getDataProvider(IncrementalHelper.DIR_ORDERING_KEY);
    sideHelper = sides != null ? (SideHelper) sides.createFor(graph) : SideHelper.NONE;

    // determine constraint support
    DataProvider constraints = graph.getDataProvider(IncrementalHelper.SEQUENCE_CONSTRAINT_KEY);
    constraintProvider = constraints != null ? (SequenceConstraints) constraints.createFor(graph) : null;

    // backup layering
    this.layers = new LinkedItemList[layers.size()];
    int pathLimit = 0;
    List dummyNodes = new ArrayList();
    int extraPoints = 0;

    for (NodeCursor cursor = graph.nodeCursor(); cursor.valid(); cursor.next()) {
      ConstraintInfo layoutInfo = context.nodeInfo(cursor.current());
      extraPoints += layoutInfo.portCount();
    }
    // Dummy nodes created below get indices past nodeCount, so the arrays reserve one slot per two
    // listed port edges; each listed edge is seen at both of its end nodes but only the source
    // side creates a dummy.
    layerIndex = new int[graph.nodeCount() + extraPoints / 2];
    order = new int[graph.nodeCount() + extraPoints / 2];
    if (sideHelper.isActive()) {
      nodeInfos = new ConstraintInfo[graph.nodeCount() + extraPoints / 2];
      for (NodeCursor cursor = graph.nodeCursor(); cursor.valid(); cursor.next()) {
        ConstraintInfo info = context.nodeInfo(cursor.current());
        nodeInfos[cursor.current().index()] = info;
      }
    }

    for (int i = 0; i < layers.size(); ++i) {
      this.layers[i] = new LinkedItemList();
      int index = 0;
      // Each layer is copied so the given layering stays untouched until the final result is
      // written back.
      for (ListCell cell = layers.getLayer(i).copy().firstNode(); cell != null; cell = cell.next()) {
        Node origin = (Node) cell.info();
        // insert a dummy node for each listed edge that starts at this node
        ConstraintInfo info = context.nodeInfo(origin);
        if (0 < info.portCount()) {
          for (ListCell pin = info.edges(); pin != null; pin = pin.next()) {
            Edge conEdge = (Edge) pin.info();
            EdgeInfo dummyInfo = context.edgeInfo(conEdge);
            if (conEdge.source() == origin) {
              Node dummy = graph.createNode();
              dummyNodes.add(dummy);
              if (dummyInfo.hasPorts()) {
                dummyNodeFactory.linkReverse(dummy, origin, conEdge, false, true);
                dummyNodeFactory.link(dummy, conEdge.target(), conEdge, false, true);
                // The median scratch array must hold one value per incident edge, so the degree of
                // every node touched by a dummy is tracked.
                pathLimit = Math.max(pathLimit, conEdge.target().inDegree());
              } else {
                dummyNodeFactory.link(origin, dummy, conEdge, true, false);
                dummyNodeFactory.linkReverse(conEdge.target(), dummy, conEdge, true, false);
                pathLimit = Math.max(pathLimit, conEdge.target().outDegree());
              }
              pathLimit = Math.max(pathLimit, 2);
              // Dummies are not in any layer; a negative layer index -(i + 1) marks them and still
              // records the layer of their origin, so layer 0 maps to -1 rather than 0.
              order[dummy.index()] = -1;
              layerIndex[dummy.index()] = -(i + 1);
            }
          }
        }
        pathLimit = Math.max(pathLimit, Math.max(origin.inDegree(), origin.outDegree()));
        this.layers[i].appendNode(origin);
        order[origin.index()] = index;
        layerIndex[origin.index()] = i;
        index++;
      }
    }
    leftBuffer = new LinkedItemList();
    rightBuffer = new LinkedItemList();
    leftSwap = new LinkedItemList();
    rightSwap = new LinkedItemList();

    sortBuffer = new Node[graph.nodeIndexBound()];

    sortKeys = new float[graph.nodeIndexBound()];

    // One reusable list cell per edge; a cell whose info is null means the edge is not currently
    // registered in any crossing buffer.
    nodeCells = new ListCell[graph.edgeCount()];
    LinkedItemList edgePlaceHolder = new LinkedItemList();
    for (int i = graph.edgeCount() - 1; i >= 0; i--) {
      nodeCells[i] = edgePlaceHolder.prependNode(null);
      // The cell is detached right after creation so it can later be linked into any of the four
      // crossing buffers.
      edgePlaceHolder.pollFirst();
    }

    // Two extra slots keep the median buffer large enough even for nodes whose degree grew after
    // the bound was taken.
    scratch = new float[pathLimit + 2];
    floatComparator = new FloatKeyComparator(sortKeys);

    if (constraintProvider != null) {
      scales = new int[graph.nodeIndexBound()];
      offsets = new int[graph.nodeIndexBound()];
      // make pre-sort keep constraints
      constraintProvider.prepare(graph, context, false);
      constraintProvider.computeBounds(graph, offsets, scales);
      constraintComparator = constraintProvider.createComparator(graph, this.layers, order);
      for (int i = 0; i < this.layers.length; ++i) {
        sortLayer(this.layers[i], order, constraintComparator);
      }
    }
    else if (initPortGroups(graph, this.layers, context)) {
      groupComparator = new NodeOrder.EdgeIndexDiffComparator(portGroups);
      for (int i = 0; i < this.layers.length; ++i) {
        sortLayer(this.layers[i], order, groupComparator);
      }
    }
    this.graph = graph;
    try {
      NodeOrder nodeOrder = createAssigner(graph, layers, context, order, layerIndex);
      forwardComparator = nodeOrder.createEdgeComparator(false);
      backwardComparator = nodeOrder.createEdgeComparator(true);
      downwardComparator = nodeOrder.createChainComparator(true);
      upwardComparator = nodeOrder.createChainComparator(false);

      initialComparator = forwardComparator;
      initialBackComparator = backwardComparator;

      long lCheckTime = System.currentTimeMillis();

      // A fixed seed keeps repeated runs on the same graph reproducible.
      Random2 base = new Random2(666);

      assignLayerPositions(graph, this.layers, order, null);
      sideHelper.refresh(this.layers, order, true);

      int bcResult, bcLast;

      int[] best = new int[order.length];
      //init with startlayering
      bcResult = optimizeLayering(base);
      copyOrder(order, best);
      // iteratively minimize crossings
      if ((System.currentTimeMillis() - lCheckTime) < timeLimit && bcResult > 0) {
        for (int i = 0; i < maxIterations; ++i) {
          if (bcResult <= 0 || (System.currentTimeMillis() - lCheckTime) >= timeLimit) {
            break;
          }
          // Of each four rounds, two restart from a random depth-first order and two from random
          // keys.
          if (((i & 3) < 2)) {
            // small, fast steps
            assignLayerPositions(graph, this.layers, order, base);
          }
          else {
            // randomize order
            if (portGroups == null && constraintProvider == null) {
              for (int j = 0; j < sortKeys.length; ++j) {
                sortKeys[j] = base.nextFloat();
              }
            }
            else if (portGroups != null) {
              for (int j = 0; j < this.layers.length; ++j) {
                LinkedItemList layer = this.layers[j];
                for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next()) {
                  int current = ((Node) cell.info()).index();
                  int group = portGroups[current];
                  if (group < 0) {
                    // Ungrouped nodes get keys in [0, 2 * (span + 1)); grouped nodes get keys in
                    // [2 * (group + 1), 2 * (group + 1) + 1), keeping groups apart. For span 2 and
                    // group 1 that is [0, 6) against [4, 5).
                    sortKeys[current] = base.nextFloat() * (groupSpan[j] + 1) * 2.0f;
                  }
                  else {
                    sortKeys[current] = base.nextFloat() + (group + 1) * 2;
                  }
                }
              }
            }
            else {
              for (int j = 0; j < sortKeys.length; ++j) {
                // Random keys are scaled and shifted into the per-node constraint bounds.
                sortKeys[j] = scales[j] * base.nextFloat() + offsets[j];
              }
            }
            for (int j = 0; j < this.layers.length; ++j) {
              sortLayer(this.layers[j], order, floatComparator);
            }
          }
          sideHelper.refresh(this.layers, order, true);
          // estimate the amount of crossings
          bcLast = optimizeLayering(base);
          if (bcLast < bcResult) {
            copyOrder(order, best);
            bcResult = bcLast;
          }
        }
        // restore last best
        restoreOrder(best);
      }

      if (performSifting) {
        siftAllLayers(order);
      }
    }
    finally {
      // restore any now invalidated order
      if (constraintProvider != null) {
        constraintComparator = constraintProvider.createComparator(graph, this.layers, order);
        for (int i = 0; i < this.layers.length; ++i) {
          sortLayer(this.layers[i], order, constraintComparator);
        }
        constraintProvider.release(graph, context, false);
      }
      else if (groupComparator != null) {
        for (int i = 0; i < this.layers.length; ++i) {
          sortLayer(this.layers[i], order, groupComparator);
        }
      }
      // Dummy nodes are removed last, after all order uses, so the graph is left without them.
      for (int i = 0; i < dummyNodes.size(); i++) {
        graph.removeNode((Node) dummyNodes.get(i));
      }
      this.graph = null;
      order = null;
      layerIndex = null;
      leftSwap = null;
      rightSwap = null;
      leftBuffer = null;
      rightBuffer = null;
      sortKeys = null;
      nodeCells = null;
      scratch = null;
      sortBuffer = null;

      topGroup = null;
      bottomGroup = null;
      floatComparator = null;
      topGroupIndex = null;
      bottomGroupIndex = null;
      forwardComparator = null;
      backwardComparator = null;
      downwardComparator = null;
      upwardComparator = null;
      initialComparator = null;
      initialBackComparator = null;
      groupComparator = null;
      portGroups = null;

    }
    // The result is only written back when the layers were created; this runs after the finally
    // block so a thrown exception skips it.
    if (this.layers != null) {
      for (int i = 0; i < layers.size(); ++i) {
        layers.getLayer(i).copy(this.layers[i]);
      }
      // restore group layers
      sideHelper.restore(layers);
    }
    this.layers = null;
    sideHelper = null;
  }

  /**
   * Collects the sort key ranks of the nodes as port groups.
   *
   * @return whether any node has a rank and the largest rank is positive
   */
  boolean initPortGroups(Graph graph, LinkedItemList[] layers, LayoutContext context) {
    int[] portGroups = new int[graph.nodeCount()];
    for (int i = 0; i < portGroups.length; ++i) {
      portGroups[i] = -1;
    }
    int set = 0;
    int maxGroup = -1;
    for (int i = 0; i < layers.length; ++i) {
      LinkedItemList layer = layers[i];
      for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next()) {
        Node node = (Node) cell.info();
        SortKey oo = context.nodeInfo(node).sortKey();
        if (oo != null) {
          ++set;
          int rank = oo.getRank();
          portGroups[node.index()] = rank;
          maxGroup = Math.max(maxGroup, rank);
        }
      }
    }
    // Port groups are used only if at least one node has a rank and the largest rank is positive.
    if (set > 0 && maxGroup > 0) {
      this.portGroups = portGroups;
      groupSpan = new int[layers.length];
      for (int i = 0; i < groupSpan.length; ++i) {
        groupSpan[i] = maxGroup;
      }
      if (sideHelper != null && sideHelper.isActive()) {
        sideHelper.configure(layers, portGroups, groupSpan);
      }
      return true;
    }
    this.portGroups = null;
    groupSpan = null;
    return false;
  }

  /**
   * Initializes the node order by a depth first search, optionally from a random start node.
   */
  void assignLayerPositions(Graph graph, LinkedItemList[] layers, int[] position, Random2 rand) {
    // bijection from nodes to list cells holding info and from nodes to layers
    Node smallest = null;
    // Layer indices here are shifted by one, so zero marks a node, such as a dummy, that is in no
    // layer and is not moved.
    ListCell[] nodeCells = new ListCell[graph.nodeCount()];
    int[] layerIndex = new int[graph.nodeCount()];

    for (int i = 0; i < layers.length; ++i) {
      LinkedItemList layer = layers[i];
      if (smallest == null) {
        smallest = (Node) layer.firstValue();
      }
      for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next()) {
        Node node = (Node) cell.info();
        nodeCells[node.index()] = cell;
        layerIndex[node.index()] = i + 1;
      }
    }

    if (rand != null) {
      // pick a random start node
      int nth = rand.nextInt(graph.nodeCount());
      for (NodeCursor cursor = graph.nodeCursor(); cursor.valid(); cursor.next()) {
        if (nth==0){
          smallest = cursor.current();
          break;
        }
        --nth;
      }
      randomizeValues(graph, rand);
      // Positions are cleared because the layer is rebuilt by the depth-first search below.
      Arrays.fill(position, 0);
    }

    // sort in/out edges by their side groups
    graph.sortEdges(new NodeOrder.SentinelZeroByteComparator(bottomGroup),
        new NodeOrder.SentinelZeroByteComparator(topGroup));

    // append the nodes to their layers in the order of the search
    DepthFirstSearch dfs = new DepthFirstSearch() {
      public void onNodeEntered(Node node, int depth) {
        ListCell cell = nodeCells[node.index()];
        int currentIndex = layerIndex[node.index()] - 1;
        if (currentIndex >= 0) {
          LinkedItemList currentLayer = layers[currentIndex];
          currentLayer.removeNode(cell);
          // Moving each entered node to the end of its layer leaves the layers in depth-first
          // visiting order.
          currentLayer.linkLast(cell);
        }
      }
    };
    dfs.setMarksPreset(false);
    dfs.setVisitAll(true);
    dfs.searchFrom(graph, smallest);

    // keep constraints order
    if (constraintProvider != null) {
      constraintComparator = constraintProvider.createComparator(graph, layers, position);
      for (int i = 0; i < layers.length; ++i) {
        sortLayer(layers[i], position, constraintComparator);
      }
      // When constraints or groups apply, sorting already stores positions, so the plain numbering
      // is skipped.
      return;
    }
    if (groupComparator != null) {
      for (int i = 0; i < layers.length; ++i) {
        sortLayer(layers[i], position, groupComparator);
      }
      return;
    }

    // set the node order indices accordingly
    for (int i = 0; i < layers.length; ++i) {
      assignOrderIndices(layers[i], position);
    }
  }

  /**
   * Sweeps the layers from random start layers in alternating directions until no further
   * improvement is found.
   *
   * @return the number of crossings in the best layering found
   */
  private int optimizeLayering(Random2 ran) {
    AlgorithmInterruptedException.checkInterrupted();
    boolean switchDirection = false;
    int equals = 0, total = 0, bestvalue = Integer.MAX_VALUE, last = Integer.MAX_VALUE;
    int[] bestLayout = new int[order.length];
    int dir = ran.nextInt(2);
    // The loop ends after two worse sweeps, six equal ones or a layering without crossings.
    while (equals < 2 && total < 6 && bestvalue > 0) {
      last = siftFromRandomLayer(dir, ran);
      if (last < bestvalue) {
        bestvalue = last;
        switchDirection = true;
        copyOrder(order, bestLayout);
      } else if (last > bestvalue) {
        ++equals;
      } else {
        ++total;
      }
      dir = (dir + 1) % 2;
    }
    // use best found layering
    if (switchDirection) {
      // The best order is restored only if the final sweep left a worse order behind.
      if (last > bestvalue) {
        restoreOrder(bestLayout);
      }
    }
    return bestvalue;
  }

  /**
   * Sorts the in- and out-edges of all nodes of a given layer.
   */
  private void setNodeComparators(LinkedItemList layer, Comparator primary, Comparator secondary) {
    if (primary != null || secondary != null) {
      ListCell current = layer.firstNode();
      while (current != null) {
        Node node = (Node) current.info();
        if (primary != null) {
          node.sortInEdges(primary);
        }
        if (secondary != null) {
          node.sortOutEdges(secondary);
        }
        current = current.next();
      }
    }
  }

  private void setGraphComparators(Graph graph, Comparator primary, Comparator secondary) {
    if (primary != null || secondary != null) {
      graph.sortEdges(primary, secondary);
    }
  }

  /**
   * Sweeps upwards and downwards from a randomly chosen layer.
   *
   * @return the resulting number of crossings
   */
  private int siftFromRandomLayer(int mode, Random ran) {
    int center = 0;
    if (mode == 0) {
      // Mode 0 starts in the upper half, mode 1 in the lower half; mode 2 is never passed by the
      // shown callers.
      center = ran.nextInt(layers.length) / 2;
    }
    if (mode == 1) {
      center = (layers.length + ran.nextInt(layers.length)) / 2;
    }
    if (mode == 2) {
      center = ran.nextInt(layers.length);
    }
    sideHelper.reset(center);
    // Layers above the start are ordered bottom up from their lower neighbour, those below top
    // down from their upper one.
    for (int start = center - 1; start >= 0; --start) {
      computeSortKeysFromBelow(layers, start, order);
    }
    for (int start = center + 1; start < layers.length; ++start) {
      computeSortKeysFromAbove(layers, start, order);
    }
    // sift crossings on final position
    if (performSifting && (!sideHelper.isActive() || sequentialOnly)) {
      siftAllLayers(order);
    }
    return countCrossings();
  }

  /**
   * Orders the nodes in the given layer by the positions of their neighbours in the layer above.
   */
  void computeSortKeysFromAbove(LinkedItemList[] layers, int layer, int[] param) {
    LinkedItemList list = layers[layer - 1];
    LinkedItemList nlist = layers[layer];
    int s0 = list.size();
    int s1 = nlist.size();

    // bary center value
    float largest = 1f;
    for (ListCell cell = nlist.firstNode(); cell != null; cell = cell.next()) {
      Node node = (Node) cell.info();
      int nodeIndex = node.index();
      switch (mode) {
        case MODE_MEDIAN:
          sortKeys[nodeIndex] = medianPosition(node, s1, false, s0, param);
          break;
        case MODE_AVERAGE:
          sortKeys[nodeIndex] = averagePosition(node, s1, false, s0, param);
          break;
      }
      // use initial order to break ties
      sortKeys[nodeIndex] += (float) param[nodeIndex] / (s0 * 200);

      if (portGroups != null) {
        int group = portGroups[nodeIndex];
        if (group < 0) {
          // Ungrouped keys are stretched across all group ranges, while grouped keys are shifted
          // past the layer width per group, keeping groups in rank order.
          sortKeys[nodeIndex] = 2 * (sortKeys[nodeIndex] * (groupSpan[layer] + 1));
        }
        else {
          sortKeys[nodeIndex] = sortKeys[nodeIndex] + (group + 1) * (s0 + 1) * 2;
        }
      }
      if (largest < sortKeys[nodeIndex]) {
        largest = sortKeys[nodeIndex];
      }
    }
    // scale values into the constraint bounds
    if (constraintProvider != null) {
      for (ListCell cell = nlist.firstNode(); cell != null; cell = cell.next()) {
        Node node = (Node) cell.info();
        int nodeIndex = node.index();
        // Keys are normalised by the largest key and mapped into each node's bound; largest starts
        // at 1 so small keys are not stretched.
        sortKeys[nodeIndex] = sortKeys[nodeIndex] / largest * scales[nodeIndex] + offsets[nodeIndex];
      }
    }
    if (sideHelper.isActive()) {
      sideHelper.applyKeys(nlist, layer, sortKeys, param);
    }
    else {
      sortLayer(nlist, param, floatComparator);
    }
    if (performSifting && (!sideHelper.isActive() || sequentialOnly)) {
      // sift crossings on final position
      setNodeComparators(nlist, upwardComparator, null);
      // Only in-edges are sifted here since the layer above is already fixed.
      reorderLayer(nlist, true, false, param);
      // restore comparators
      setNodeComparators(list, null, backwardComparator);
    }
  }

  /**
   * Orders the nodes in the given layer by the positions of their neighbours in the layer below.
   */
  void computeSortKeysFromBelow(LinkedItemList[] layers, int layer, int[] param) {
    LinkedItemList nlist = layers[layer + 1];
    LinkedItemList list = layers[layer];
    int s0 = nlist.size();
    int s1 = list.size();
    // bary center value
    float largest = 1f;
    for (ListCell cell = list.firstNode(); cell != null; cell = cell.next()) {
      Node node = (Node) cell.info();
      int nodeIndex = node.index();
      switch (mode) {
        case MODE_MEDIAN:
          sortKeys[nodeIndex] = medianPosition(node, s1, true, s0, param);
          break;
        case MODE_AVERAGE:
          sortKeys[nodeIndex] = averagePosition(node, s1, true, s0, param);
          break;
      }
      // use initial order to break ties
      sortKeys[nodeIndex] += (float) param[nodeIndex] / (s0 * 200);

      if (portGroups != null) {
        int group = portGroups[nodeIndex];
        if (group < 0) {
          sortKeys[nodeIndex] = 2 * (sortKeys[nodeIndex] * (groupSpan[layer] + 1));
        }
        else {
          sortKeys[nodeIndex] = sortKeys[nodeIndex] + (group + 1) * (s0 + 1) * 2;
        }
      }
      if (largest < sortKeys[nodeIndex]) {
        largest = sortKeys[nodeIndex];
      }
    }
    // scale values into the constraint bounds
    if (constraintProvider != null) {
      for (ListCell cell = list.firstNode(); cell != null; cell = cell.next()) {
        Node node = (Node) cell.info();
        int nodeIndex = node.index();
        sortKeys[nodeIndex] = sortKeys[nodeIndex] / largest * scales[nodeIndex] + offsets[nodeIndex];
      }
    }
    if (sideHelper.isActive()) {
      sideHelper.applyKeys(list, layer, sortKeys, param);
    }
    else {
      sortLayer(list, param, floatComparator);
    }
    if (performSifting && (!sideHelper.isActive() || sequentialOnly)) {
      setNodeComparators(list, null, downwardComparator);
      // sift crossings on final position
      reorderLayer(list, false, true, param);
      // restore comparators
      setNodeComparators(nlist, forwardComparator, null);
    }
  }

  /**
   * Computes the median position.
   *
   * @param origin    the originating node
   * @param os        the number of nodes in the current layer
   * @param incoming  whether the out-edges (true) or the in-edges (false) are considered
   * @param ssize     the number of nodes in the opposite layer
   * @param positions the positions of the nodes
   *
   * @return the desired value
   */
  private float medianPosition(Node origin, int os, boolean incoming, int ssize, int[] positions) {
    final float groupScaling = 0.3f;
    int i;
    if (incoming) {
      i = 0;
      for (Edge inEdge = origin.firstOutEdge(); inEdge != null; inEdge = inEdge.nextOutEdge(), i++) {
        Node tgt = inEdge.target();
        if (layerIndex[tgt.index()] < 0) {
          tgt = inEdge.nextInEdge() == null ? inEdge.prevInEdge().source() : inEdge.nextInEdge().source();
        }
        float f = (float) positions[tgt.index()];
        if (bottomGroup != null) {
          switch (bottomGroup[inEdge.index()]) {
            case SIDE_TOP:
              // Side groups pull a neighbour position by 0.3, and group indices by 0.01 each,
              // keeping group ordering inside the gap between positions.
              f -= groupScaling;
              break;
            case SIDE_BOTTOM:
              f += groupScaling;
              break;
          }
          f += bottomGroupIndex[inEdge.index()] * 0.01f;
        }
        scratch[i] = f;
      }
    }
    else {
      i = 0;
      for (Edge edge = origin.firstInEdge(); edge != null; edge = edge.nextInEdge(), i++) {
        Node src = edge.source();
        int lv = layerIndex[src.index()];
        if (lv < 0) {
          Node n = edge.nextOutEdge() == null ? edge.prevOutEdge().target() : edge.nextOutEdge().target();
          float f = (float) positions[n.index()];
          if (topGroup != null) {
            switch (topGroup[edge.index()]) {
              case SIDE_TOP:
                f -= groupScaling;
                break;
              case SIDE_BOTTOM:
                f += groupScaling;
                break;
            }
            f += topGroupIndex[edge.index()] * 0.01f;
          }
          scratch[i] = f;
        }
        else {
          float f = (float) positions[src.index()];
          if (topGroup != null) {
            switch (topGroup[edge.index()]) {
              case SIDE_TOP:
                f -= groupScaling;
                break;
              case SIDE_BOTTOM:
                f += groupScaling;
                break;
            }
            f += topGroupIndex[edge.index()] * 0.01f;
          }
          scratch[i] = f;
        }
      }
    }
    // calculate the median value
    if (i == 0) {
      // Without neighbours the node keeps its relative position, rescaled to the other layer's
      // width; a layer of one node divides by zero.
      return (ssize - 1) * positions[origin.index()] / (float) (os - 1);
    }
    else {
      Arrays.sort(scratch, 0, i);
      int value = i >> 1;
      if (i % 2 == 1) {
        return scratch[value];
      }
      else {
        if (i == 2) {
          // With two values the plain mean is used since the weighting would divide by zero.
          return scratch[0] * 0.5f + scratch[1] * 0.5f;
        }
        float median0 = (scratch[value - 1] - scratch[0]);
        float median1 = (scratch[i - 1] - scratch[value]);
        if (median0 == 0 && median1 == 0) {
          return scratch[value - 1] * 0.5f + scratch[value] * 0.5f;
        }
        // weighted median of the two central values
        return (scratch[value - 1] * median1 + scratch[value] * median0) / (median0 + median1);
      }
    }
  }

  /**
   * Computes the average position.
   *
   * @param origin    the originating node
   * @param os        the number of nodes in the current layer
   * @param incoming  whether the out-edges (true) or the in-edges (false) are considered
   * @param ssize     the number of nodes in the opposite layer
   * @param positions the positions of the nodes
   *
   * @return the desired value
   */
  private float averagePosition(Node origin, int os, boolean incoming, int ssize, int[] positions) {
    final float groupScaling = 0.3f;
    float f = 0f;
    int i = incoming ? origin.outDegree() : origin.inDegree();
    if (i == 0) {
      return (ssize - 1) * positions[origin.index()] / (float) (os - 1);
    }
    else if (incoming) {
      for (Edge inEdge = origin.firstOutEdge(); inEdge != null; inEdge = inEdge.nextOutEdge()) {
        Node tgt = inEdge.target();
        int tl = layerIndex[tgt.index()];
        if (tl < 0) {
          Edge n = inEdge.nextInEdge() == null ? inEdge.prevInEdge() : inEdge.nextInEdge();
          // A neighbour reached through a dummy lies in this node's own layer; its position is
          // scaled to the other layer's width, and its side offsets are mirrored.
          f += (ssize - 1) * positions[n.source().index()] / (float) (os - 1);
          if (topGroup != null) {
            switch (topGroup[n.index()]) {
              case SIDE_TOP:
                f += groupScaling;
                break;
              case SIDE_BOTTOM:
                f -= groupScaling;
                break;
            }
            f += -topGroupIndex[n.index()] * 0.01f;
          }
        }
        else {
          f += positions[tgt.index()];
          if (bottomGroup != null) {
            switch (bottomGroup[inEdge.index()]) {
              case SIDE_TOP:
                f -= groupScaling;
                break;
              case SIDE_BOTTOM:
                f += groupScaling;
                break;
            }
            f += bottomGroupIndex[inEdge.index()] * 0.01f;
          }
        }
      }
    }
    else {
      for (Edge inEdge = origin.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
        Node src = inEdge.source();
        int ll = layerIndex[src.index()];
        if (ll < 0) {
          Edge n = inEdge.nextOutEdge() == null ? inEdge.prevOutEdge() : inEdge.nextOutEdge();
          f += (ssize - 1) * positions[n.target().index()] / (float) (os - 1);
          if (bottomGroup != null) {
            switch (bottomGroup[n.index()]) {
              case SIDE_TOP:
                f += groupScaling;
                break;
              case SIDE_BOTTOM:
                f -= groupScaling;
                break;
            }
            f += -bottomGroupIndex[n.index()] * 0.01f;
          }
        }
        else {
          f += positions[src.index()];
          if (topGroup != null) {
            switch (topGroup[inEdge.index()]) {
              case SIDE_TOP:
                f -= groupScaling;
                break;
              case SIDE_BOTTOM:
                f += groupScaling;
                break;
            }
            f += topGroupIndex[inEdge.index()] * 0.01f;
          }
        }
      }
    }
    // The sum is divided by the degree, which counts dummy edges like the others.
    return f / (float) i;
  }

  /**
   * Stores the position of each node of the given layer in the given array.
   *
   * @param layer the nodes of the layer in order.
   * @param order the array receiving the positions.
   */
  private final void assignOrderIndices(LinkedItemList layer, int[] order) {
    int index = 0;
    for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next(), index++) {
      Node node = (Node) cell.info();
      order[node.index()] = index;
    }
  }

  /**
   * Copies an order assignment.
   */
  private final void copyOrder(int[] source, int[] target) {
    System.arraycopy(source, 0, target, 0, source.length);
  }

  /**
   * Restores the given order assignment and rearranges all layers accordingly.
   */
  private final void restoreOrder(int[] best) {
    copyOrder(best, order);
    for (int i = 0; i < layers.length; i++) {
      applyOrderToLayer(layers[i], order);
    }
  }

  /** Rearranges the nodes of a layer based on the given index assignments. */
  private final void applyOrderToLayer(LinkedItemList layer, int[] order) {
    for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next()) {
      Node node = (Node) cell.info();
      // Positions must form a permutation of 0 to size - 1 within the layer, or entries are
      // overwritten.
      sortBuffer[order[node.index()]] = node;
    }
    int index = 0;
    for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next(), index++) {
      cell.setInfo(sortBuffer[index]);
    }
  }

  /** Sorts the nodes of a layer and stores their new positions. */
  private final void sortLayer(LinkedItemList layer, int[] order, Comparator comp) {
    int i = 0;
    for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next(), i++) {
      sortBuffer[i] = (Node) cell.info();
    }
    // Arrays.sort is stable for objects, so equal keys keep their current order.
    Arrays.sort(sortBuffer, 0, layer.size(), comp);
    i = 0;
    for (ListCell cell = layer.firstNode(); cell != null; cell = cell.next(), i++) {
      Node node = sortBuffer[i];
      cell.setInfo(node);
      order[node.index()] = i;
    }
  }

  /**
   * Edge comparator by side groups, group indices and source node positions.
   */
  static class SideOrderComparator implements Comparator {

    final byte[] primaryRank, tertiaryRank;
    final int[] fallbackIndex, groupIndex, nodeIndex;

    SideOrderComparator(int[] nodeIndex, byte[] topRanks, int[] topRanksIndices, byte[] sideRanks, int[] orderings) {
      this.nodeIndex = nodeIndex;
      primaryRank = topRanks;
      tertiaryRank = sideRanks;
      fallbackIndex = topRanksIndices;
      groupIndex = orderings;
    }

    public int compare(Object o0, Object o1) {
      final Edge e0 = (Edge) o0;
      final Edge e1 = (Edge) o1;

      final int idx0 = e0.index();
      final int idx1 = e1.index();
      // Side groups decide first, then set group indices, then source positions, then the other
      // side group and its index.
      int a = tertiaryRank[idx0] - tertiaryRank[idx1];
      if (a != 0) {
        return a;
      }

      // edges with a group index come first, ordered by it
      final int v0 = groupIndex[idx0];
      final int v1 = groupIndex[idx1];
      if (v0 > 0) {
        if (v1 > 0) {
          return v0 - v1;
        }
        else {
          return -1;
        }
      }
      if (v1 > 0) {
        return 1;
      }
      a = nodeIndex[e0.source().index()] - nodeIndex[e1.source().index()];
      if (a != 0) {
        return a;
      }

      a = primaryRank[idx0] - primaryRank[idx1];
      if (a != 0) {
        return a;
      }
      final int v2 = fallbackIndex[idx0];
      final int v3 = fallbackIndex[idx1];
      if (v2 > 0) {
        if (v3 > 0) {
          return v2 - v3;
        }
        else {
          return -1;
        }
      }
      if (v3 > 0) {
        return 1;
      }
      // initial order is kept
      return 0;
    }
  }

  /**
   * Edge comparator by side groups, group indices and target node positions.
   */
  static final class MirroredSideOrderComparator implements Comparator {

    final byte[] primaryRank, tertiaryRank;
    final int[] secondaryRank, fallbackRank, nodeIndex;

    /**
     * Creates an instance.
     */
    MirroredSideOrderComparator(int[] nodeIndex, byte[] edgeSorting, int[] edgeOrder,
                                byte[] portSorting, int[] portOrder) {
      primaryRank = edgeSorting;
      secondaryRank = edgeOrder;

      tertiaryRank = portSorting;
      fallbackRank = portOrder;

      this.nodeIndex = nodeIndex;
    }

    public int compare(Object o0, Object o1) {
      final Edge e0 = (Edge) o0;
      final Edge e1 = (Edge) o1;

      final int idx0 = e0.index();
      final int idx1 = e1.index();
      int c = primaryRank[idx0] - primaryRank[idx1];
      if (c != 0) {
        return c;
      }

      // edges with a group index come first, ordered by it
      final int v0 = secondaryRank[idx0];
      final int v1 = secondaryRank[idx1];
      if (v0 > 0) {
        if (v1 > 0) {
          return v0 - v1;
        }
        else {
          return -1;
        }
      }
      if (v1 > 0) {
        return 1;
      }
      c = nodeIndex[e0.target().index()] - nodeIndex[e1.target().index()];
      if (c != 0) {
        return c;
      }
      c = tertiaryRank[idx0] - tertiaryRank[idx1];
      if (c != 0) {
        return c;
      }

      final int v2 = fallbackRank[idx0];
      final int v3 = fallbackRank[idx1];
      if (v2 > 0) {
        if (v3 > 0) {
          return v2 - v3;
        }
        else {
          return -1;
        }
      }
      if (v3 > 0) {
        return 1;
      }
      // initial order is kept
      return 0;
    }
  }

  /**
   * Compares nodes by the float keys stored at their indices.
   */
  static final class FloatKeyComparator implements Comparator {
    final float[] keys;

    FloatKeyComparator(float[] keys) {
      this.keys = keys;
    }

    public int compare(Object o0, Object o1) {
      // The difference is mapped to its sign so large key differences cannot overflow an int
      // result.
      float b = keys[((Node) o0).index()] - keys[((Node) o1).index()];
      return b > 0 ? 1 : b < 0 ? -1 : 0;
    }
  }

}
