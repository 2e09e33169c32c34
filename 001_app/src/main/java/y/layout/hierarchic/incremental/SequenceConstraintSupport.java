/*
 * Keeps a separate constraint graph and answers ordering questions about the nodes of each layer
 * from it. The graph's nodes are copies of constrained layout nodes plus dummy, sentinel and row
 * nodes. beginLayout parks the current SequenceState and builds a new one from the source graph's
 * data providers. finishLayout merges the new state into the parked one and drops its reachability
 * matrix, and dispose refuses to run while a parked state is pending. Between those calls,
 * isConflicting reads the reachability matrix, computeSlots derives a slot and width per node from
 * longest-path levels, and sortSequences and createComparator briefly add within-layer order
 * edges, compute levels and sort by them.
 */
package y.layout.hierarchic.incremental;

import app.tree.FlowAlgorithms;
import app.tree.GraphComponents;
import app.tree.GraphSorter;
import app.tree.ShortestPathAlgorithms;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayouterKeys;
import app.util.AbstractPredicate;
import app.util.GraphHider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Handles the sequence constraints between the nodes of the layers.
 */
public class SequenceConstraintSupport extends AbstractGraphBase implements SequenceConstraints {
  /**
   * Passed to every SequenceState; when false, build reroutes constraint edges along the sequence
   * chains, and when true it leaves them as they are.
   */
  private final boolean strict;

  /**
   * State of the current run, created by beginLayout and null before the first run and after
   * dispose; with null, isConflicting answers false, getConstraintPairs is empty and sortSequences
   * does nothing, while computeSlots and createComparator throw.
   */
  private SequenceState m_state;
  /**
   * State that was current when beginLayout ran; finishLayout merges the new state into it and
   * clears this field, and dispose throws while it is still set.
   */
  private SequenceState m_savedState;

  public SequenceConstraintSupport(final boolean strict) {
    this.strict = strict;
  }

  /**
   * These six short methods only forward to the implementations below.
   */
  public boolean separates(Graph graph, Node x, Node y) { return isConflicting(graph, x, y); }

  public void computeBounds(Graph graph, int[] slots, int[] widths) { computeSlots(graph, slots, widths); }

  public void prepare(Graph graph, LayoutContext context, boolean incremental) { beginLayout(graph, context, incremental); }

  public void release(Graph graph, LayoutContext context, boolean incremental) { finishLayout(graph, context, incremental); }

  public void applyRouting(Graph graph, LayerList layers, LayoutContext context) { sortSequences(graph, layers, context); }

  public void reset() { dispose(); }

  /**
   * A saved state still set, i.e. beginLayout without a matching finishLayout, makes this throw
   * instead of dropping the current state.
   */
  public void dispose() {
    if (m_savedState != null) {
      throw new IllegalStateException("Internal sequence constraints not disposed.");
    }
    m_state = null;
  }

  /**
   * Tells whether a and b are ordered against each other by the constraint graph. A pair that
   * includes a node of leading type (ConstraintInfo type 1) answers false. When both have copies
   * with matrix indices, the answer is whether a directed path leads from a's copy to b's copy;
   * otherwise it falls back to the leading or trailing kind of whichever side has info.
   */
  public boolean isConflicting(final Graph graph, final Node a, final Node b) {
    if (m_state == null) {
      return false;
    }
    final SequenceState state = m_state;
    if (state.isLeadingNode(a) || state.isLeadingNode(b)) {
      return false;
    }
    final Node a2 = state.getCopy(a);
    final Node b2 = state.getCopy(b);
    // Only b has a copy: the pair conflicts exactly when b's copy is of trailing kind.
    if (a2 == null) {
      return b2 != null && state.getInfo(b2).isTrailing();
    } else if (b2 == null) {
      // Only a has a copy: the pair conflicts exactly when a's copy is of leading kind.
      return state.getInfo(a2).isLeading();
    } else {
      final NodeInfo info_a = state.getInfo(a2);
      final NodeInfo info_b = state.getInfo(b2);

      // An index stays -1 until build assigns it from the node index; the matrix is consulted only
      // when both sides have one.
      if (info_a.index > -1) {
        if (info_b.index > -1) {
          return state.reachability[info_a.index][info_b.index];
        } else {
          return info_a.isLeading();
        }
      } else {
        if (info_b.index > -1) {
          return info_b.isTrailing();
        } else {
          // Neither side has an index: they conflict when their kinds differ, e.g. leading (1)
          // against none (0).
          return info_a.kind != info_b.kind;
        }
      }
    }
  }

  /**
   * Fills slots and widths, indexed by the node index of graph, with the node's level in the
   * constraint graph and the number of levels free before its nearest successor. Levels are
   * longest-path levels assigned per connected component. Nodes without a copy, and nodes of
   * leading type, get a default slot just after the deepest leading node and a width reaching up
   * to the shallowest trailing node.
   */
  public void computeSlots(final Graph graph,
                           final int[] slots,
                           final int[] widths) {
    if (m_state == null) {
      throw new IllegalStateException("SequenceConstraintSupport has not been initialized.");
    }

    final Graph gg = m_state.graph;
    final Node sentinel = m_state.sentinel;
    final int[] positions = new int[gg.nodeCount()];
    final int[] widths2 = new int[gg.nodeCount()];
    // Start values for the max and min searches; the sentinel checks below override them when it
    // has no out- or in-edges.
    int maxLeading = Integer.MIN_VALUE;
    int minTrailing = Integer.MAX_VALUE;
    int maxData = Integer.MIN_VALUE;

    // levels first receives the component label of each node and drives the GraphHider grouping;
    // the actual levels go to levels2.
    final NodeMap levels = gg.createNodeMap();
    final int numberOfGroups = GraphComponents.labelComponents(gg, levels);

    final GraphHider hider = new GraphHider(gg, levels);
    final NodeMap levels2 = gg.createNodeMap();

    // assign levels to each component separately
    hider.hideAllEdges();
    // Each pass brackets assignLevels with pruneGroup and hideGroup on one component label, so
    // levels are computed component by component.
    for (int i = 0; i < numberOfGroups; ++i) {
      final Integer i0 = new Integer(i);
      hider.pruneGroup(i0);

      assignLevels(gg, levels2);

      hider.hideGroup(i0);
    }
    hider.pruneAll();

    // maxData ends as the deepest level; for an empty constraint graph it stays Integer.MIN_VALUE.
    for (final NodeCursor nc = gg.nodes(); nc.valid(); nc.next()) {
      final int y = levels2.getInt(nc.node());
      positions[nc.node().index()] = y;
      if (maxData < y)
        maxData = y;
    }

    gg.disposeNodeMap(levels2);

    for (final NodeCursor nc = gg.nodes(); nc.valid(); nc.next()) {
      final Node re = nc.node();
      // Width is the gap to the nearest successor level, or to one past the deepest level when
      // there are no out-edges. Example: at level 1 with successors at levels 3 and 4, width is 3
      // - 1 = 2; at level 5 with maxData 6 and no successors, width is 7 - 5 = 2.
      int ww = maxData + 1;
      for (final EdgeCursor ec = re.outEdges(); ec.valid(); ec.next()) {
        if (ww > positions[ec.edge().target().index()])
          ww = positions[ec.edge().target().index()];
      }
      widths2[re.index()] = ww - positions[re.index()];
      final NodeInfo ni = m_state.getInfo(re);
      // Only leading and trailing nodes narrow the default range: the deepest leading level and
      // the shallowest trailing level.
      if (ni.isLeading() && maxLeading < positions[re.index()]) {
        maxLeading = positions[re.index()];
      } else if (ni.isTrailing() && minTrailing > positions[re.index()]) {
        minTrailing = positions[re.index()];
      }
    }

    // No edge leaves the sentinel: the default slot becomes 0.
    if (sentinel.outDegree() == 0) {
      maxLeading = -1;
    }

    // No edge enters the sentinel: the default range extends one past the deepest level.
    if (sentinel.inDegree() == 0) {
      minTrailing = maxData + 1;
    }

    // Example: deepest leading node at level 2 and shallowest trailing at 6 give default slot 3
    // and width 3; with both overrides and maxData 4, slot 0 and width 5.
    final int defaultSlot = maxLeading + 1;
    final int defaultWidth = minTrailing - defaultSlot;

    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      final Node cn = m_state.getCopy(nc.node());
      final int index;
      // Nodes of leading type go to the default range even when they have a copy, in line with
      // isConflicting exempting them.
      if (cn != null && ! m_state.isLeadingNode(nc.node()))
        index = cn.index();
      else
        index = -1;
      if (index > -1) {
        slots[nc.node().index()] = positions[index];
        widths[nc.node().index()] = widths2[index];
      } else {
        slots[nc.node().index()] = defaultSlot;
        widths[nc.node().index()] = defaultWidth;
      }
    }
  }

  /**
   * Longest-path levels. Nodes are visited in the order GraphSorter.sortNodes returns, and each
   * gets one more than the highest level among its in-edge sources, so a node without in-edges
   * gets 0. Example: with a->c and b->c, a at 0 and b at 2, c gets 3. This relies on each source
   * being visited before its targets.
   */
  private static void assignLevels(final Graph gg, final NodeMap levels) {
    final NodeList nl = GraphSorter.sortNodes(gg);
    NodeCursor nc = nl.cursor();
    while (nc.valid()) {
      final Node no = nc.node();
      int m = -1;
      for (EdgeCursor ec = no.inEdges(); ec.valid(); ec.next()) {
        final int ak = levels.getInt(ec.edge().source());
        if (m < ak) {
          m = ak;
        }
      }
      levels.setInt(no, ++m);
      nc.next();
    }
  }

  /**
   * Lists each edge marked in constrainedEdges as a pair {source original, target original}; pairs
   * whose ends have no original, or an original that is no longer in a graph, are left out.
   */
  public Collection getConstraintPairs(final Graph graph) {
    if (m_state == null)
      return Collections.EMPTY_LIST;

    SequenceState state = m_state;
    final Graph gg = state.graph;
    final List result = new ArrayList(gg.edgeCount());
    for (EdgeCursor ec = gg.edges(); ec.valid(); ec.next()) {
      if (state.isConstrainedEdge(ec.edge())) {
        final Node a = state.getInfo(ec.edge().source()).node;
        final Node b = state.getInfo(ec.edge().target()).node;
        if (a != null && a.getGraph() != null && b != null && b.getGraph() != null)
          result.add(new Node[]{a, b});
      }
    }
    return result;
  }

  /**
   * Reorders each layer by the constraint positions, but only when addConstraints had to cut order
   * edges to break a cycle; when the current list order caused no cycle, the layers are left
   * unchanged.
   */
  public void sortSequences(final Graph graph, final LayerList layers, final LayoutContext context) {
    if (m_state == null) {
      return;
    }
    if (!addConstraints(new NodeListIterator(layers), null)) {
      return;
    }
    Comparator comparator = new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return m_state.getPosition((Node) o1) - m_state.getPosition((Node) o2);
      }
    };
    // Scratch array reused across layers and grown only when a layer is longer than any seen so
    // far.
    Node[] a = new Node[0];
    for (int i = 0, layersSize = layers.size(); i < layersSize; i++) {
      final LinkedItemList ll = layers.getLayer(i).getList();
      if (a.length < ll.size())
        a = new Node[ll.size()];

      int k = 0;
      for (ListCell lc = ll.firstNode(); lc != null; lc = lc.next()) {
        a[k++] = (Node) lc.getValue();
      }
      // Object sorting in Arrays.sort is stable, so nodes on the same level keep their current
      // relative order.
      Arrays.sort(a, 0, k, comparator);
      k = 0;
      // Writes the sorted nodes back into the existing cells, so the list keeps its cells and
      // length.
      for (ListCell lc = ll.firstNode(); lc != null; lc = lc.next()) {
        lc.setValue(a[k++]);
      }

      layers.getLayer(i).setList(ll);
    }
  }

  /**
   * Adds the order given by positions (indexed by node index) to the constraint graph, resolves
   * any cycle and returns a comparator on the resulting levels. getPosition reads the copy's
   * index, so each compared node needs a copy; addConstraints creates one for every node of a
   * layer with at least two nodes.
   */
  public Comparator createComparator(final Graph graph,
                                     final LinkedItemList[] layers,
                                     final int[] positions) {
    if (m_state == null) {
      throw new IllegalStateException("SequenceConstraintSupport has not been initialized.");
    }

    addConstraints(new ArrayIterator(layers), positions);
    return new Comparator() {
      public int compare(final Object o1, final Object o2) {
        return m_state.getPosition((Node) o1) - m_state.getPosition((Node) o2);
      }
    };
  }

  /**
   * Briefly adds an edge from every earlier node of each layer to every later one, computes levels
   * of the enlarged constraint graph into m_state.positions, then removes the added edges again. A
   * layer of k nodes adds k(k-1)/2 edges, e.g. 3 for k = 3. The order within a layer comes from
   * the positions array when given, else from the list itself. Returns true only when the added
   * edges caused a cycle that had to be cut.
   */
  private boolean addConstraints(final Iterator layers, final int[] positions) {
    Comparator compare;
    final Graph graph = m_state.graph;
    boolean result = false;
    final Set newEdges = new HashSet();
    final List toBeRemoved = new LinkedList();
    while (layers.hasNext()) {
      final LinkedItemList ll = (LinkedItemList) layers.next();
      // Single-node and empty layers impose no order and are skipped, which also keeps the first
      // iterator.next() below from running on an empty layer.
      if (ll.size() < 2) {
        continue;
      }
      Iterator iterator;
      if (positions != null) {
        final Node[] nodeArray = new Node[ll.size()];
        ll.toArray(nodeArray);
        compare = new Comparator() {
          public int compare(final Object o1, final Object o2) {
            return positions[((Node) o1).index()] - positions[((Node) o2).index()];
          }
        };
        Arrays.sort(nodeArray, compare);
        iterator = new ArrayIterator(nodeArray);
      } else {
        iterator = ll.iterator();
      }
      // every earlier node of the layer has to precede the current one
      final NodeList constraints = new NodeList();
      constraints.add(iterator.next());
      while (iterator.hasNext()) {
        final Node current = (Node) iterator.next();
        for (final NodeCursor nc = constraints.cursor(); nc.valid(); nc.next()) {
          final Node previous = nc.node();
          // Copies are created on demand, so each node of each processed layer ends up
          // represented; these copies stay after the added edges are removed.
          Node a = m_state.getCopy(previous);
          if (a == null) {
            a = m_state.createCopy(previous);
          }
          Node b = m_state.getCopy(current);
          if (b == null) {
            b = m_state.createCopy(current);
          }
          Edge e = graph.createEdge(a, b);
          newEdges.add(e);
          toBeRemoved.add(e);
        }
        constraints.add(current);
      }
    }

    // Reuses the state's position array when it is large enough; nodes created above may have
    // outgrown it.
    int[] positions2 = m_state.positions;
    if (positions2.length < graph.nodeCount())
      positions2 = new int[graph.nodeCount()];

    if (!GraphSorter.computeLevels(graph, positions2)) {
      // remove a minimum set of the new edges to break the cycles
      result = true;
      final EdgeMap localGM = graph.createEdgeMap();
      final EdgeMap capacities = graph.createEdgeMap();
      // An original edge gets twice the number of added edges as capacity, so cutting all added
      // edges (capacity 1 each) costs less than cutting a single original edge. Example: 4 added
      // edges cost 4 in total, one original edge 8.
      final double infiniteCapacity = 2 * newEdges.size();
      for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
        if (newEdges.contains(ec.edge())) {
          capacities.setDouble(ec.edge(), 1.0);
        } else {
          capacities.setDouble(ec.edge(), infiniteCapacity);
        }
      }
      FlowAlgorithms.computeMinCut(graph, localGM, capacities);
      // Cut edges are removed now and dropped from toBeRemoved, so the cleanup loop below does not
      // remove them a second time.
      for (Iterator iterator1 = toBeRemoved.iterator(); iterator1.hasNext();) {
        final Edge ee = (Edge) iterator1.next();
        if (localGM.getBool(ee)) {
          graph.removeEdge(ee);
          iterator1.remove();
        }
      }

      // Still cyclic after the cut: this is reported as contradictory constraints by exception.
      if (!GraphSorter.computeLevels(graph, positions2)) {
        throw new IllegalArgumentException("Cyclic sequence constraints!");
      }
    }
    m_state.positions = positions2;
    // Removes the remaining added edges, leaving the constraint graph with its earlier edges plus
    // the new copy nodes.
    for (Iterator iterator = toBeRemoved.iterator(); iterator.hasNext();) {
      final Edge edge = (Edge) iterator.next();

      graph.removeEdge(edge);
    }
    return result;
  }

  /**
   * Ends a run: if beginLayout saved a state, the current state's nodes and edges are merged into
   * it and it becomes current again; then the reachability matrix is dropped.
   */
  public void finishLayout(final Graph graph, final LayoutContext context, final boolean incremental) {
    if (m_savedState != null) {
      m_state = m_savedState.merge(m_state);
      m_savedState = null;
    }
    m_state.reset();
  }

  /**
   * Starts a run: the current state, possibly null, is parked in m_savedState and a new one is
   * built from graph; incremental becomes mergeDummies, which lets build strip constraints of
   * unpinned nodes.
   */
  public void beginLayout(final Graph graph, final LayoutContext context, final boolean incremental) {
    m_savedState = m_state;
    m_state = new SequenceState(graph, context, incremental, strict);
    m_state.build();
  }

  /**
   * Holds the per node info of the constraint graph: the original node,
   * the kind of sequence constraint and the index of the node.
   */
  private static final class NodeInfo {
    //the original node
    Node node;
    // the type of sequence
    byte kind;
    //the index into the adjacency matrix used for querying
    int index;

    /**
     * A fresh entry names no original, has kind 0 (neither leading nor trailing) and index -1,
     * which isConflicting reads as having no matrix row.
     */
    NodeInfo() {
      node = null;
      kind = 0;
      index = -1;
    }

    /**
     * The values 1 and 2 match SequenceState.LEADING and TRAILING.
     */
    boolean isLeading() {
      return 1 == this.kind;
    }

    boolean isTrailing() {
      return 2 == this.kind;
    }
  }

  /**
   * Constraint graph together with the {@link NodeInfo} instances of its nodes
   * and the mapping of the original nodes to their copies.
   */
  private static final class SequenceState {

    /**
     * Kind codes stored in NodeInfo.kind; computeMask ORs them into a bit mask, so they must stay
     * distinct bits.
     */
    private final static byte LEADING = 1;
    private final static byte TRAILING = 2;

    /**
     * reachability[i][j] is true when a directed path leads from the node with index i to the node
     * with index j; built at the end of build and cleared by reset.
     */
    private boolean[][] reachability;

    /**
     * The constraint graph, owned by this state; its node indices address positions and
     * reachability.
     */
    private final Graph graph;

    private final NodeMap nodeInfos;

    /**
     * Marks edges that carry a constraint, as opposed to unmarked edges such as the pre -> suc
     * links, row dummy chain and type 12/13 sequence links; layering weighs marked edges 1.
     */
    private final EdgeMap constrainedEdges;

    /**
     * Maps an original node to its copy in graph; several originals can map to one dummy, and
     * createCopy(null) stores a null key for row dummies.
     */
    private final Map nodeCopies;

    private final Graph sourceGraph;

    /**
     * Source of the ConstraintInfo for each node; type 1 counts as leading, and types 12 and 13
     * point to another node via getNode.
     */
    private final LayoutContext labels;

    /**
     * Node without an original; merge attaches edges to it that can't be taken over directly, and
     * computeSlots reads its degrees.
     */
    private Node sentinel;

    /**
     * Set from the incremental flag; when true and a PINNED_KEY provider exists, build keeps only
     * constraints that touch pinned nodes.
     */
    private final boolean mergeDummies;

    private final boolean strict;

    /**
     * Level of each constraint node by node index, as computed by GraphSorter.computeLevels; read
     * by getPosition.
     */
    private int[] positions;

    SequenceState(final Graph sourceGraph, final LayoutContext labels, final boolean mergeDummies, final boolean strict) {
      this.sourceGraph = sourceGraph;
      this.labels = labels;
      this.mergeDummies = mergeDummies;
      this.strict = strict;
      graph = new Graph();
      nodeInfos = graph.createNodeMap();
      constrainedEdges = graph.createEdgeMap();
      nodeCopies = new HashMap();
      this.sentinel = null;
    }

    /**
     * Leading type is read from the original's ConstraintInfo, not from NodeInfo.kind.
     */
    boolean isLeadingNode(final Node n) {
      ConstraintInfo ci = labels.getInfo(n);
      return (ci != null && 1 == ci.getType());
    }

    private boolean isLeadingEntry(final NodeInfo sc) {
      if (sc.node != null) {
        ConstraintInfo ci = labels.getInfo(sc.node);
        return (ci != null && 1 == ci.getType());
      }
      return false;
    }

    boolean isConstrainedEdge(final Edge e) {
      return constrainedEdges.getBool(e);
    }

    /**
     * n must have a copy; without one getCopy yields null and the index call throws.
     */
    int getPosition(final Node n) {
      return positions[getCopy(n).index()];
    }

    /**
     * Takes over each original of other that has no copy here, then orders each newly added
     * leading node before, and each trailing node after, every node of a different kind. Other's
     * edges between two originals are copied with their constrained flag; when that pair is
     * already connected, the edge goes from the source to the sentinel instead. Edges starting at
     * a node without an original are attached from the sentinel, and edges ending at one are
     * dropped. Positions are recomputed and a cycle throws. Returns this state.
     */
    SequenceState merge(SequenceState other) {
      final List leading = new ArrayList();
      final List trailing = new ArrayList();
      Node nx, ny;
      NodeInfo ox;
      for (final NodeCursor nc = other.graph.nodes(); nc.valid(); nc.next()) {
        ox = other.getInfo(nc.node());
        if ((ox.node != null) && (getCopy(ox.node) == null)) {
          //the original node is not yet part of this state
          nx = graph.createNode();
          nodeCopies.put(ox.node, nx);
          // The NodeInfo object is shared with other, not copied, so its kind and index come
          // along.
          nodeInfos.set(nx, ox);
          //keep track of all leading and trailing nodes
          if (ox.kind == LEADING) leading.add(nx);
          if (ox.kind == TRAILING) trailing.add(nx);
        }
      }

      int i, n;
      for (i = 0, n = leading.size(); i < n; i++) {
        nx = (Node) leading.get(i);
        for (final NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
          ny = nc.node();
          if (getInfo(ny).kind == LEADING) continue;
          if ((nx != ny) && (nx.getEdge(ny) == null))
            constrainedEdges.setBool(graph.createEdge(nx, ny), true);
        }
      }

      for (i = 0, n = trailing.size(); i < n; i++) {
        nx = (Node) trailing.get(i);
        for (final NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
          ny = nc.node();
          if (getInfo(ny).kind == TRAILING) continue;
          if ((ny != nx) && (ny.getEdge(nx) == null))
            constrainedEdges.setBool(graph.createEdge(ny, nx), true);
        }
      }

      //take over the edges of the other constraint graph
      for (final EdgeCursor ec = other.graph.edges(); ec.valid(); ec.next()) {
        final Edge edge = ec.edge();
        final NodeInfo sourceInfo = other.getInfo(edge.source());
        final NodeInfo targetInfo = other.getInfo(edge.target());
        if (sourceInfo.node != null) {
          final Node source = getCopy(sourceInfo.node);
          if (targetInfo.node != null) {
            final Node target = getCopy(targetInfo.node);
            if (source.getEdge(target) == null) {
              constrainedEdges.setBool(graph.createEdge(source, target), other.isConstrainedEdge(edge));
            } else if (source.getEdge(sentinel) == null) {
              constrainedEdges.setBool(graph.createEdge(source, sentinel), other.isConstrainedEdge(edge));
            }
          }
        } else if (targetInfo.node != null) {
          final Node target = getCopy(targetInfo.node);
          if (sentinel.getEdge(target) == null) {
            constrainedEdges.setBool(graph.createEdge(sentinel, target), other.isConstrainedEdge(edge));
          }
        }
      }

      // Grows positions to cover the nodes added above.
      if (positions.length < graph.nodeCount()) {
        positions = new int[graph.nodeCount()];
      }
      if (!GraphSorter.computeLevels(graph, positions)) {
        throw new IllegalArgumentException("Cyclic sequence constraints!");
      }
      return this;
    }

    /**
     * Builds the constraint graph in stages: copies of nodes listed in the SUBGRAPH_KEY graph or
     * carrying a rank, with that graph's edges; rerouting of edges along sequence chains unless
     * strict; pruning to pinned nodes when merging; splitting each node that type 12/13 nodes
     * refer to into an outgoing and an incoming dummy; edges for leading, trailing and type 12/13
     * constraints; a row dummy chain for ranks; then layers, levels and the reachability matrix. A
     * cyclic result throws IllegalArgumentException.
     */
    void build() {
      final Graph gg = (Graph) sourceGraph.getDataProvider(Keys.SUBGRAPH_KEY).get(sourceGraph);
      // id->object mapping
      final Map tempMap = (Map) gg.getDataProvider(MAP_KEY).get(null);
      // id->isLeadingNode flag mapping
      final DataProvider dpLeading = gg.getDataProvider(BOOLEAN_KEY);
      // id->copy mapping
      final NodeMap nm = gg.createNodeMap();
      // Guards against making two copies when several source nodes share one representative.
      final Set processed = new HashSet();
      final DataProvider ids = sourceGraph.getDataProvider(LayouterKeys.NODE_ID_KEY);
      //rank of each node of the source graph, -1 if it has none
      final int[] ranks = new int[sourceGraph.getNodeCount()];
      int maxRank = -1;
      for (NodeCursor nc = sourceGraph.nodes(); nc.valid(); nc.next()) {
        ConstraintInfo info = labels.getInfo(nc.node());
        Node no = null;
        // Type 12 and 13 nodes are represented by the node they refer to, and their own rank stays
        // -1 because info is cleared.
        if (info != null && (12 == info.getType()
                             || 13 == info.getType())){
          no = info.getNode(); info = null;
        } else {
          no = nc.node();
        }
        int rank = -1;
        if (info != null) {
          final SortKey sk = info.getSortKey();
          rank = sk != null ? sk.getRank() : -1;
          if (rank > maxRank) {
            maxRank = rank;
          }
        }
        // ranks is indexed by the source node, not by its representative.
        ranks[nc.node().index()] = rank;
        if (!processed.contains(no)) {
          processed.add(no);
          // Lookup key is the NODE_ID_KEY value when that provider exists, else the node itself.
          final Object id = tempMap.get(ids != null ? ids.get(no) : no);
          // Nodes neither listed in the map nor ranked get no copy here.
          if (id == null && rank < 0) continue;
          final Node dummyNode = createCopy(no);
          final NodeInfo sc = getInfo(dummyNode);
          sc.node = no;
          //see if the leading/trailing flag was defined
          if (id != null) {
            // TRUE gives leading, FALSE trailing; any other value leaves kind 0.
            final Object defined = dpLeading.get(id);
            if (Boolean.TRUE.equals(defined)) {
              sc.kind = LEADING;
            } else if (Boolean.FALSE.equals(defined)) {
              sc.kind = TRAILING;
            }
            // nm is a NodeMap of gg, so id is a node of gg; the edge loop uses nm to map gg edges
            // onto copies.
            nm.set(id, dummyNode);
          }
        }
      }

      for (final EdgeCursor ec = gg.edges(); ec.valid(); ec.next()) {
        final Node ga = (Node) nm.get(ec.edge().source());
        final Node gb = (Node) nm.get(ec.edge().target());
        if (ga != null && gb != null) {
          Node a = getInfo(ga).node;
          // Rank is looked up only for originals that belong to sourceGraph; others count as
          // unranked.
          int ra = a.getGraph() == sourceGraph ? ranks[a.index()] : -1;
          Node b = getInfo(gb).node;
          int rb = b.getGraph() == sourceGraph ? ranks[b.index()] : -1;
          // Edges between two differently ranked nodes are left to the row dummies below. Example:
          // ranks 2 and 3 skip the edge, while ranks 2 and 2, or -1 and 3, keep it.
          if (ra < 0 || rb < 0 || ra == rb)
            constrainedEdges.setBool(graph.createEdge(ga, gb), true);
        }
      }

      gg.disposeNodeMap(nm);
      //create the sentinel node
      sentinel = graph.createNode();
      // The sentinel gets an empty NodeInfo, so its original is null and its kind 0.
      nodeInfos.set(sentinel, new NodeInfo());

      final SequenceLayers sequences = (SequenceLayers) sourceGraph.getDataProvider(SequenceLayers.SEQUENCE_KEY).get(sourceGraph);
      // Unless strict, each edge whose ends have different successors is moved onto chain
      // positions: to the end of the other chain when one side has no successor, or to where n2's
      // chain meets n1's.
      if (!strict && sequences.hasConstraints()) {
        Node n1, n2;
        for (final EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
          final Edge rawEdge = ec.edge();
          n1 = getInfo(rawEdge.source()).node;
          n2 = getInfo(rawEdge.target()).node;

          Node s1 = sequences.successor(n1);
          Node s2 = sequences.successor(n2);
          if (s1 == s2) {
            //both ends have the same successor
            continue;
          }
          if (s1 == null) {
            //n1 has no successor, attach the edge to the last successor of n2
            Node inner = s2;
            // Walks to the last node of n2's chain; inner keeps the last non-null successor.
            while (s2 != null) {
              inner = s2;
              s2 = sequences.successor(s2);
            }
            Node n2copy = getCopy(inner);
            if (n2copy == null) {
              n2copy = createCopy(inner);
              getInfo(n2copy).node = inner;
            }
            // When the source already is that copy, redirecting would make a self-loop, so the
            // edge is removed instead.
            if (ec.edge().source() != n2copy) {
              graph.redirectEdge(ec.edge(), ec.edge().source(), n2copy);
            } else {
              graph.removeEdge(ec.edge());
            }
            continue;
          }
          if (s2 == null) {
            //n2 has no successor, attach the edge to the last successor of n1
            Node inner = s1;
            while (s1 != null) {
              inner = s1;
              s1 = sequences.successor(s1);
            }
            Node n1copy = getCopy(inner);
            if (n1copy == null) {
              n1copy = createCopy(inner);
              getInfo(n1copy).node = inner;
            }
            if (ec.edge().target() != n1copy) {
              graph.redirectEdge(ec.edge(), n1copy, ec.edge().target());
            } else {
              graph.removeEdge(ec.edge());
            }
            continue;
          }

          // chain holds n1 and its successors, chainSet only the successors; both end with a null
          // entry, so the walk below stops at the end of n2's chain if the chains never meet.
          final List chain = new ArrayList();
          chain.add(n1);
          final Set chainSet = new HashSet();
          Node inner = s1;
          while (inner != null) {
            chain.add(inner);
            chainSet.add(inner);
            inner = sequences.successor(inner);
          }
          chain.add(inner);
          chainSet.add(inner);

          //find the first successor of n2 shared with the chain of n1
          inner = n2;
          while (!chainSet.contains(sequences.successor(inner))) {
            inner = sequences.successor(inner);
          }

          final Node start = inner;
          // n1 becomes the chain element just before the meeting point. Example: chain n1, x, y,
          // null with n2's successor y: start is n2, y sits at index 2, so n1 becomes x and the
          // edge runs x -> n2.
          n1 = (Node) chain.get(chain.indexOf(sequences.successor(start)) - 1);
          inner = start;
          if (n1 != inner) {
            n2 = getCopy(inner);
            if (n2 == null) {
              n2 = createCopy(inner);
              getInfo(n2).node = inner;
            }
            s1 = getCopy(n1);
            if (s1 == null) {
              s1 = createCopy(n1);
              getInfo(s1).node = n1;
            }
            graph.redirectEdge(ec.edge(), s1, n2);
            continue;
          }
          // start coincides with that chain element: the edge would be a self-loop and is dropped.
          graph.removeEdge(ec.edge());
        }
      }

      if (mergeDummies) {
        final DataProvider dpPinned = sourceGraph.getDataProvider(SequenceLayers.PINNED_KEY);
        if (dpPinned != null) {
          // remove all edges between nodes that are not pinned
          final List l = new ArrayList(graph.edgeCount());
          for (final EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
            final Edge rawEdge = ec.edge();
            boolean skip = dpPinned.getBool(getInfo(rawEdge.source()).node)
                || dpPinned.getBool(getInfo(rawEdge.target()).node);
            if (!skip) l.add(rawEdge);
          }
          for (int i = 0, n = l.size(); i < n; i++) {
            graph.removeEdge((Edge) l.get(i));
          }

          // nodes that are not pinned lose their leading/trailing kind
          for (final NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            final NodeInfo re = getInfo(nc.node());
            if (re.kind != 0 && !dpPinned.getBool(re.node)) {
              re.kind = 0;
            }
          }
        }
      }

      // outgoingMap and incomingMap group type 12 and type 13 nodes by the node they refer to;
      // nodeList keeps each referred-to node once, in first-seen order.
      final Map outgoingMap = new HashMap();
      final Map incomingMap = new HashMap();
      final List nodeList = new ArrayList();
      final Set nll = new HashSet();
      //for all source nodes, collect the nodes constrained to them
      for (final NodeCursor nc = sourceGraph.nodes(); nc.valid(); nc.next()) {
        final Node tn = nc.node();
        ConstraintInfo ci = labels.getInfo(tn);
        Node a;
        boolean predecessor;
        List nl;
        switch (ci == null ? Byte.MIN_VALUE : ci.getType()) {
          case 12:
            //outgoing constraint
            a = ci.getNode();
            nl = (List) outgoingMap.get(a);
            if (nl == null) {
              nl = new ArrayList();
              outgoingMap.put(a, nl);
            }
            nl.add(tn);
            predecessor = true;
            break;
          case 13:
            //incoming constraint
            a = ci.getNode();
            nl = (List) incomingMap.get(a);
            if (nl == null) {
              nl = new ArrayList();
              incomingMap.put(a, nl);
            }
            nl.add(tn);
            predecessor = true;
            break;
          default:
            a = tn;
            predecessor = false;
        }
        if (predecessor && !nll.contains(a)) {
          nodeList.add(a);
          nll.add(a);
        }
        // Each source node, or the node it refers to, ends with a copy whose info names it,
        // including nodes skipped in the first pass.
        Node copy = getCopy(a);
        if (copy == null) {
          copy = createCopy(a);
        }
        getInfo(copy).node = a;
      }

      final Map pre = new HashMap();
      final Map suc = new HashMap();
      // Each referred-to node's copy is split into a pre dummy taking its in-edges and a suc dummy
      // taking its out-edges, joined by pre -> suc; the type 12 nodes then map to pre, the type 13
      // nodes to suc, and their earlier copies are deleted.
      for (int i = 0, n = nodeList.size(); i < n; i++) {
        final Node left = (Node) nodeList.get(i);
        final Node right = getCopy(left);
        final NodeInfo rn = getInfo(right);
        if (rn.kind != 0) {
          //propagate the kind of sequence to all sequence lists
          propagateType(sequences, sequences.sequenceOf(left), rn.kind);
        }
        final Node outgoingDummy = graph.createNode();
        nodeInfos.set(outgoingDummy, new NodeInfo());
        pre.put(left, outgoingDummy);
        for (final EdgeCursor ec = right.inEdges(); ec.valid(); ec.next()) {
          final Edge relocatedEdge = ec.edge();
          final Node source = relocatedEdge.source();
          // When getEdge already finds an edge to the dummy, no duplicate is made and the first
          // flag copied stays.
          if (source.getEdge(outgoingDummy) == null) {
            Edge e = graph.createEdge(source, outgoingDummy);
            constrainedEdges.setBool(e, constrainedEdges.getBool(relocatedEdge));
          }
        }

        //the constrained node with the least priority value is represented by the dummy
        int bestPriority = Integer.MAX_VALUE;

        List nl = (List) outgoingMap.get(left);
        Node[] nodeArray = nl == null ? new Node[0] : (Node[]) nl.toArray(new Node[nl.size()]);
        for (int j = 0; j < nodeArray.length; j++) {
          Node cn = nodeArray[j];
          Node rn2 = getCopy(cn);
          this.nodeCopies.put(cn, outgoingDummy);
          // The former copy of cn is deleted with its edges unless it already is this dummy.
          if (rn2 != null && outgoingDummy != rn2) {
            graph.removeNode(rn2);
          }
          // Only a strictly smaller priority replaces the representative, so ties keep the earlier
          // node. Example: priorities 5, 2, 2 pick the second node.
          int priority = labels.getInfo(nodeArray[j]).getPriority();
          if (bestPriority > priority) {
            bestPriority = priority;
            getInfo(outgoingDummy).node = cn;
          }
        }

        final Node incomingDummy = graph.createNode();
        nodeInfos.set(incomingDummy, new NodeInfo());
        suc.put(left, incomingDummy);
        for (final EdgeCursor ec = right.outEdges(); ec.valid(); ec.next()) {
          final Edge relocatedEdge = ec.edge();
          final Node target = relocatedEdge.target();
          if (target.findEdge(incomingDummy) == null) {
            Edge e2 = graph.createEdge(incomingDummy, target);
            constrainedEdges.setBool(e2, constrainedEdges.getBool(relocatedEdge));
          }
        }

        bestPriority = Integer.MAX_VALUE;

        nl = (List) incomingMap.get(left);
        nodeArray = nl == null ? new Node[0] : (Node[]) nl.toArray(new Node[nl.size()]);
        for (int j = 0; j < nodeArray.length; j++) {
          Node cn = nodeArray[j];
          Node rn2 = getCopy(cn);
          this.nodeCopies.put(cn, incomingDummy);
          if (rn2 != null && incomingDummy != rn2) {
            graph.removeNode(rn2);
          }
          int priority = labels.getInfo(nodeArray[j]).getPriority();
          if (bestPriority > priority) {
            bestPriority = priority;
            getInfo(incomingDummy).node = cn;
          }
        }
        //connect incoming and outgoing dummies
        if (outgoingDummy != incomingDummy
            && outgoingDummy.getEdge(incomingDummy) == null)
          graph.createEdge(outgoingDummy, incomingDummy);
      }
      // The split copies are no longer needed; removing them drops their edges, and clearing the
      // mapping makes getCopy return null for these nodes.
      for (int i = 0, n = nodeList.size(); i < n; i++) {
        final Node left = (Node) nodeList.get(i);
        graph.removeNode(getCopy(left));
        this.nodeCopies.remove(left);
      }

      //mark the dummies according to the kinds of the predecessors
      HashMap preds = new HashMap();
      // computeMask caches per node in preds, so the second call reuses the first. Example:
      // predecessor kinds 1 and 2 give mask 3, making pre leading and suc trailing.
      for (int i = 0, n = nodeList.size(); i < n; i++) {
        final Node left = (Node) nodeList.get(i);
        if ((computeMask(left, preds, sequences) & LEADING) != 0) {
          getInfo((Node) pre.get(left)).kind = LEADING;
        }
        if ((computeMask(left, preds, sequences) & TRAILING) != 0) {
          getInfo((Node) suc.get(left)).kind = TRAILING;
        }
      }

      //connect the fusion points with the remaining nodes
      for (final NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
        Node source = nc.node();
        if (source == sentinel)
          continue;
        // The sentinel is skipped as a source but can be a target, since its kind is 0 and it has
        // no original.
        int sourceKind = getInfo(source).kind;
        // A leading node gets a constrained edge to each node that is not leading, not tied to it
        // by a type 12 sequence pair and not a leading-type original; an existing edge is reused
        // and marked.
        if (LEADING == sourceKind) {
          for (final NodeCursor nc2 = graph.nodes(); nc2.valid(); nc2.next()) {
            Node next = nc2.node();
            NodeInfo rn2 = getInfo(next);
            if (LEADING == rn2.kind
                || isLeadingConstraint(sequences, labels, source, next)
                || isLeadingEntry(rn2))
              continue;
            Edge connector = source.getEdge(next);
            if (connector == null) {
              connector = graph.createEdge(source, next);
            }
            constrainedEdges.setBool(connector, true);
          }
        } else if (TRAILING == sourceKind) {
          //connect all predecessors to each fusion point
          for (final NodeCursor nc2 = graph.nodes(); nc2.valid(); nc2.next()) {
            Node next = nc2.node();
            NodeInfo rn2 = getInfo(next);
            // Mirror for trailing: eligible nodes get an edge into the trailing node, with type 13
            // pairs exempted.
            if (TRAILING == rn2.kind
                || isTrailingConstraint(sequences, labels, source, next)
                || isLeadingEntry(rn2))
              continue;
            Edge connector = source.findEdge(next);
            if (connector == null) {
              connector = graph.createEdge(next, source);
            }
            constrainedEdges.setBool(connector, true);
          }
        }
        // A node whose original carries a type 12 or 13 ConstraintInfo is also linked to the whole
        // sequence of the referred node: sequenced members through their pre or suc dummies, other
        // members through their copies unless they are type 12 or 13 themselves.
        ConstraintInfo ci = labels.getInfo(getInfo(source).node);
        if (ci == null)
          continue;

        Node successor = ci.getNode();
        // Edges made in this switch are not marked as constrained, so layering gives them the
        // heavy weight.
        switch (ci.getType()) {
          case 12:
            //connect the fusion point with the nodes of the sequence
            for (final NodeCursor nc2 = sequences.sequenceOf(successor).cursor(); nc2.valid(); nc2.next()) {
              if (sequences.isSequenced(nc2.node())) {
                Node dummy = (Node) pre.get(nc2.node());
                if (source != dummy && dummy != null && source.getEdge(dummy) == null) {
                  graph.createEdge(source, dummy);
                }
              } else {
                ConstraintInfo sci = labels.getInfo(nc2.node());
                //connect to the copy only if the node is not constrained itself
                if (sci == null
                    || (12 != sci.getType()
                    && 13 != sci.getType())) {
                  Node next = getCopy(nc2.node());
                  if (source != next && next != null && source.getEdge(next) == null) {
                    graph.createEdge(source, next);
                  }
                }
              }
            }
            break;
          case 13:
            //connect the nodes of the sequence to the fusion point
            for (final NodeCursor nc2 = sequences.sequenceOf(successor).cursor(); nc2.valid(); nc2.next()) {
              if (sequences.isSequenced(nc2.node())) {
                Node dummy = (Node) suc.get(nc2.node());
                if (source != dummy && dummy != null && source.findEdge(dummy) == null) {
                  graph.createEdge(dummy, source);
                }
              } else {
                ConstraintInfo sci = labels.getInfo(nc2.node());
                //connect to the copy only if the node is not constrained itself
                if (sci == null
                    || (12 != sci.getType()
                    && 13 != sci.getType())) {
                  Node next = getCopy(nc2.node());
                  if (source != next && next != null && source.findEdge(next) == null) {
                    graph.createEdge(next, source);
                  }
                }
              }
            }
            break;
        }
      }
      //chain of row dummies that orders the ranked nodes
      if (maxRank > 0) {
        // maxRank dummies form a chain; a node of rank r gets an edge from dummy r-1 when r > 0
        // and to dummy r when r < maxRank. Example with maxRank 2: rank 0 -> D0, D0 -> rank 1 ->
        // D1, D1 -> rank 2, so a higher rank lies further along.
        final Node[] rowDummies = new Node[maxRank];
        for (int i = 0; i < rowDummies.length; i++) {
          // Each row dummy gets an info without original; the null key in nodeCopies is
          // overwritten each time.
          rowDummies[i] = createCopy(null);
          if (i > 0) {
            graph.createEdge(rowDummies[i - 1], rowDummies[i]);
          }
        }
        for (final NodeCursor nc = sourceGraph.nodes(); nc.valid(); nc.next()) {
          final Node left = nc.node();
          int rank = ranks[left.index()];
          if (rank < 0) continue;
          if (rank > 0) {
            graph.createEdge(rowDummies[rank - 1], getCopy(left));
          }
          if (rank < rowDummies.length) {
            graph.createEdge(getCopy(left), rowDummies[rank]);
          }
        }
      }

      final int maxIndex = graph.maxNodeIndex();
      // The predicate returns 1 for constrained edges and maxNodeIndex for all others.
      ConstraintIncrementalLayerer.assignLayers(graph, new AbstractPredicate() {
        public int getInt(Object object) {
          if (constrainedEdges.getBool(object)) {
            return 1;
          } else {
            return maxIndex;
          }
        }
      });
      // A false result from computeLevels is treated as a cycle.
      positions = new int[graph.nodeCount()];
      boolean result = GraphSorter.computeLevels(graph, positions);

      if (!result)
        throw new IllegalArgumentException("Cyclic sequence constraints!");

      // Each info now records its node index, which serves as its matrix row and its slot in
      // positions.
      for (final NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
        this.getInfo(nc.node()).index = nc.node().index();
      }

      // reachability between all pairs of nodes of the constraint graph
      double[] weights = new double[graph.edgeCount()];
      // All edges weigh 1, so only whether a distance is finite matters; the matrix keeps just
      // that.
      double[][] distances = new double[graph.nodeCount()][graph.nodeCount()];
      Arrays.fill(weights, 1.0);
      ShortestPathAlgorithms.computeAllPairsDistances(graph, true, weights, distances);
      reachability = new boolean[distances.length][distances.length];
      for (int i = 0; i < reachability.length; ++i) {
        for (int j = 0; j < reachability[i].length; ++j)
          reachability[i][j] = ! Double.isInfinite(distances[i][j]);
      }
    }

    /**
     * Drops only the reachability matrix; graph, copies and positions stay for merge and later
     * queries.
     */
    void reset() {
      reachability = null;
    }

    private NodeInfo getInfo(final Node n) {
      return (NodeInfo) nodeInfos.get(n);
    }

    /**
     * Returns null for nodes without a copy.
     */
    Node getCopy(final Node n) {
      return (Node) this.nodeCopies.get(n);
    }

    /**
     * Adds a node with a fresh NodeInfo and maps n to it, replacing any earlier mapping of n;
     * callers set the original in the info when they need it.
     */
    Node createCopy(final Node n) {
      Node result = graph.createNode();
      this.nodeCopies.put(n, result);
      this.nodeInfos.set(result, new NodeInfo());
      return result;
    }

    /**
     * True when b's original has a type 12 ConstraintInfo whose referred node forms a sequence
     * pair with a's original; false when either side has no original.
     */
    private boolean isLeadingConstraint(final SequenceLayers model,
                                        final LayoutContext labels,
                                        final Node a, final Node b) {
      Node l = getInfo(a).node,
           n = getInfo(b).node;
      if (l != null && n != null) {
        ConstraintInfo ci = labels.getInfo(n);
        return (ci != null && ci.getType() == 12
            && model.isSequencePair(l, ci.getNode()));
      } else {
        return false;
      }
    }

    /**
     * Same test for type 13, used to exempt nodes from the trailing edges.
     */
    private boolean isTrailingConstraint(final SequenceLayers model,
                                         final LayoutContext labels,
                                         final Node a, final Node b) {
      Node l = getInfo(a).node,
           n = getInfo(b).node;
      if (l != null && n != null) {
        ConstraintInfo ci = labels.getInfo(n);
        return (ci != null && ci.getType() == 13
            && model.isSequencePair(l, ci.getNode()));
      }
      return false;
    }

    /**
     * Gives each copy in chain that still has kind 0 the given type, then recurses into the
     * sequence of each sequenced node whose copy has a kind, passing that copy's own kind; copies
     * that already have a kind keep it.
     */
    private void propagateType(final SequenceLayers sequences, final NodeList chain, final byte type) {
      for (final NodeCursor nc = chain.cursor(); nc.valid(); nc.next()) {
        Node copy = getCopy(nc.node());

        if (copy != null && getInfo(copy).kind == 0) {
          getInfo(copy).kind = type;
        }

        final byte kind = copy != null ? getInfo(copy).kind : 0;

        if (kind != 0) {
          if (sequences.isSequenced(nc.node())) {
            propagateType(sequences, sequences.sequenceOf(nc.node()), kind);
          }
        }
      }
    }

    /**
     * OR of the kinds of the copies of t's predecessors in sequences, cached per node in preds;
     * predecessors without a copy add nothing.
     */
    private int computeMask(final Node t, final Map preds, final SequenceLayers sequences) {
      Object result = preds.get(t);
      if (result == null) {
        int flag = 0;
        for (final NodeCursor nc = sequences.predecessorsOf(t).cursor(); nc.valid(); nc.next()) {
          Node u = getCopy(nc.node());
          if (u != null) {
            int rn = getInfo(u).kind;
            flag |= rn;
          }
        }
        result = new Integer(flag);
        preds.put(t, result);
      }
      return ((Integer) result).intValue();
    }
  }

  /**
   * iterator for sequence layer lists.
   */
  private final static class NodeListIterator implements Iterator {
    private final LayerList list;
    private int index;

    NodeListIterator(final LayerList list) {
      this.list = list;
      this.index = 0;
    }

    public boolean hasNext() {
      return this.index < list.size();
    }

    /**
     * Yields each layer's LinkedItemList in layer order, which is what addConstraints casts each
     * element to.
     */
    public Object next() {
      if (!hasNext()) throw new NoSuchElementException();
      return list.getLayer(index++).getList();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * iterator for object arrays.
   */
  private final static class ArrayIterator implements Iterator {
    /**
     * Holds the given array itself, so changes to it show through the iteration.
     */
    private final Object[] array;
    private int index;

    ArrayIterator(final Object[] array) {
      this.array = array;
      this.index = 0;
    }

    public boolean hasNext() {
      return index < array.length;
    }

    public Object next() {
      if (!hasNext()) throw new NoSuchElementException();
      return array[index++];
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
