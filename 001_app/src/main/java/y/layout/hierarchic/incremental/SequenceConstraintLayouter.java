/*
 * Lays out a graph whose top-level group nodes are roots. Every other node gets a sequence
 * constraint tied to the root that encloses it, or a shared fallback constraint. The core layouter
 * then runs, and the roots are sized and placed around the result. The group flag, node id and
 * parent id providers must all be present; otherwise the core layouter runs unchanged. During the
 * core run the parent id provider is swapped for one that lifts direct children of roots to the
 * root's parent, and the sequence provider is replaced; both are restored afterwards.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Margins;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.EdgeCursor;
import app.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import grouping.DpKeys;
import app.layout.ports.HierarchicKeys;
import app.util.AbstractPredicate;
import app.util.GraphSearch;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class serves as a preprocessor for a given core layouter.
 * This preprocessor adds ordering constraints to the graph that will be layouted by the core
 * layouter.
 */
public class SequenceConstraintLayouter extends AbstractLayouter {

  /**
   * Gap added to each root's threshold, left between placed roots, and used as the fallback
   * constraint's threshold.
   */
  private double spacing;
  /**
   * Enables the root constraints and selects the compact placement, which sorts roots and packs
   * unconstrained roots next to constrained ones.
   */
  private boolean compact;

  /**
   * Root constraint that also keeps the insets it started with: offsetX holds the left inset
   * stored as maximum, and offsetY holds the right inset stored as threshold. Subtracting them
   * later yields only what spacing and compact adjustments added.
   */
  private static class PlacedNode extends SortKey {

    double offsetX;
    double offsetY;

    private PlacedNode(Comparable comparable) {
      super(comparable);
    }
  }

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  public boolean isCompact() {
    return compact;
  }

  public void setCompact(boolean compact) {
    this.compact = compact;
  }

  /**
   * Delegates to the core layouter, so nothing can be laid out without one.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() != null && getCoreLayouter().accepts(graph);
  }

  @SuppressWarnings("unchecked")
  public void doLayout(LayoutGraph graph) {
    // An empty graph is left untouched.
    if (graph.isEmpty()) {
      return;
    }
    final DataProvider gDp = graph.getDataProvider(DpKeys.GROUP_DPKEY);
    final DataProvider idDp = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
    final DataProvider pIdDp = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);

    // All three providers are needed to find groups and their parents; without any one of them the
    // core layouter runs directly.
    if (gDp != null && idDp != null && pIdDp != null) {
      // Ids of all nodes in the graph. A parent id outside this set means the node has no parent
      // in the graph.
      final HashSet gIds = new HashSet();
      NodeCursor nc = graph.nodeCursor();
      for (; nc.valid(); nc.next()) {
        gIds.add(idDp.getObject(nc.current()));
      }

      /*
        determine potential root nodes
       */
      final NodeList roots = new NodeList();
      final Map n2d = new HashMap();
      final Map id2Node = new HashMap();
      int ctr = 0;

      final DataProvider insetsDp =
        graph.getDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY);

      for (nc = graph.nodeCursor(); nc.valid(); nc.next()) {
        final Node n = nc.current();
        id2Node.put(idDp.getObject(n), n);
        if (gDp.getBoolean(n)) {
          final Object pId = pIdDp.getObject(n);
          // A group whose parent id is not a graph node is a root. ctr numbers the roots in
          // discovery order, and this number later breaks ties.
          if (!gIds.contains(pId) && !roots.contains(n)) {
            roots.add(n);
            final NodeOrdering nOrd = new NodeOrdering(graph, n, ctr++);
            final PlacedNode nd = new PlacedNode(nOrd);
            nd.setThreshold(0);
            nd.setMaximum(0);
            if (insetsDp != null) {
              final Margins ins = Margins.of(insetsDp.getObject(n));
              if (ins != null) {
                nd.setMaximum(ins.left);
                nd.setThreshold(ins.right);
              }
            }
            nd.offsetX = nd.getMaximum();
            nd.offsetY = nd.getThreshold();
            // Example: insets left 4 and right 6 with spacing 10 give maximum 4, offsetX 4,
            // offsetY 6 and threshold 16.
            nd.setThreshold(nd.getThreshold() + spacing);
            nd.setEnabled(compact);
            n2d.put(n, nd);
          }
        }
      }

      // clear edges in subgraph
      GraphSearch gs = new GraphSearch(graph);
      // Compares roots by their PlacedNode; both sorts of roots use this comparator.
      Comparator rdc = new Comparator() {
        public int compare(Object arg0, Object arg1) {
          return ((Comparable) n2d.get(arg0)).compareTo(n2d.get(arg1));
        }
      };

      gs.removeEdgesAtAll(roots);

      for (EdgeCursor ecc = gs.getEdgeCursor(); ecc.valid(); ecc.next()) {
        LayoutUtils.prepareEdge(graph, ecc.current());
      }

      if (!graph.isEmpty()) {
        // Fallback constraint for nodes under no root. Its ordering has a null node, so it
        // compares below every root ordering.
        final SortKey dummyNd = new SortKey(new NodeOrdering(graph, null, ++ctr));
        dummyNd.setEnabled(false);
        dummyNd.setMaximum(0);
        dummyNd.setThreshold(spacing);


        // Lifts only one level. A node whose parent is a root reports the root's parent id, and
        // any other node keeps its own parent id. An id that maps to no node is returned as is.
        final AbstractPredicate nId2pId =
          new AbstractPredicate() {
            public Object getObject(Object node) {
              final Object pId = pIdDp.getObject(node);
              final Object n = id2Node.get(pId);
              return roots.contains(n) ? pIdDp.getObject(n) : pId;
            }
          };

        // replace parent id dp by a predicate mapping any subnode to its root nodes parent
        graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
        graph.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, nId2pId);

        final NodeMap dummyConstraints = graph.createNodeMap();
        final Set reached = new HashSet();

        // determine node constraints
        for (nc = graph.nodeCursor(); nc.valid(); nc.next()) {
          final Node n = nc.current();
          // query real parent of node
          Object pId = pIdDp.getObject(n);
          // Walks up the original parent ids until it leaves the set of graph nodes or reaches a
          // root. Example: node A in group G inside root R gets R's constraint and marks R as
          // reached. A root itself has an outside parent, so it gets the fallback constraint.
          for (; ; ) {
            if (!gIds.contains(pId)) {
              // not inside a group: use the dummy constraint
              dummyConstraints.put(n, dummyNd);
              break;
            } else {
              // move up
              final Node parent = (Node) id2Node.get(pId);
              if (roots.contains(parent)) {
              /*
                assign constraints to nodes in subgraphs with this root node as
                a parent
               */
                dummyConstraints.put(n, (SortKey) n2d.get(parent));
                reached.add(parent);
                break;
              }
              pId = pIdDp.getObject(parent);
            }
          }
        }

        // adjust positions if required
        if (reached.size() != roots.size() && compact) {
          roots.sort(rdc);
          double dsl2 = 0;
          SortKey outer = null;
          for (NodeCursor nc2 = roots.nodeCursor(); nc2.valid(); nc2.next()) {
            final Node n = nc2.current();
            SortKey nd = (SortKey) n2d.get(n);
            if (!reached.contains(n)) {
              // needs to be placed
              final double w = graph.getNodeRealizer(n).getWidth();
              if (outer == null) {
                dsl2 += w + spacing;
              } else {
                // adjust max-offset of outer node
                outer.setThreshold(outer.getThreshold() + w + spacing);
              }
            } else {
              // embedd in outer node
              nd.setMaximum(nd.getMaximum() + dsl2);
              outer = nd;
              dsl2 = 0;
            }
          }
        }
        // The caller's sequence provider is set aside and put back after the core run, so the root
        // constraints apply only to this run.
        final DataProvider oldSeqDp = graph.getDataProvider(HierarchicKeys.SEQUENCE_KEY);
        if (oldSeqDp != null) {
          graph.removeDataProvider(oldSeqDp);
        }
        graph.setDataProvider(HierarchicKeys.SEQUENCE_KEY, dummyConstraints); // add ordering constraints

        getCoreLayouter().doLayout(graph);  // layout graph
        // Restores the original parent id provider, undoing the one-level lift.
        graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
        graph.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, pIdDp); // resubstitute parent id dp
        graph.removeDataProvider(HierarchicKeys.SEQUENCE_KEY);
        if (oldSeqDp != null) {
          graph.setDataProvider(HierarchicKeys.SEQUENCE_KEY, oldSeqDp);
        }
        graph.disposeNodeMap(dummyConstraints);

        // reposition the root nodes of subgraphs (and their trees)
        final Rectangle r = graph.getBoundingBox();

        // clear pending objects
        gs.removePending();

        // Every root spans the same vertical band: the layout's bounding box widened by the
        // largest top and bottom insets, or by 10 on each side when there are no insets. Example:
        // a box at y 0 with height 100 and insets top 5, bottom 8 gives a band from -5 to 108.
        double minY = r.y;
        double maxY = r.y + r.height;

        // retrieve minimum/maximum y
        if (insetsDp != null) {
          for (NodeCursor nc2 = roots.nodeCursor(); nc2.valid(); nc2.next()) {
            Object cur = insetsDp.getObject(nc2.current());
            Margins ins = Margins.of(cur);
            if (ins != null) {
              minY = Math.min(r.y - ins.top, minY);
              maxY = Math.max(r.y + r.height + ins.bottom, maxY);
            }
          }
        } else {
          minY -= 10;
          maxY += 10;
        }

        Object nd = null;
        Node root = null;
        NodeLayout nrl;
        boolean rs = false;
        // record right border after placing this subgraph
        double dsl2 = Double.NaN;
        double maxX = -Double.MAX_VALUE;

        // rs records that placement has started at a known right edge dsl2. When no root received
        // members, that edge is the fallback constraint's offset plus its scale.
        if (reached.isEmpty()) {
          rs = true;
          // no root received nodes: continue right of the dummy constraint
          dsl2 = maxX = dummyNd.getOffset() + dummyNd.getScale();
        }

        // lay group roots out according to the grouping/ordering constraints
        for (NodeCursor nc2 = roots.nodeCursor(); nc2.valid(); nc2.next()) {
          root = nc2.current();
          nd = n2d.get(root);

          nrl = graph.getNodeRealizerBridge(root);
          final int rank = ((SortKey) nd).getRank();
          // A root whose constraint has a non-negative rank is sized and positioned from that
          // constraint's offset and scale.
          if (rank >= 0) {

            double childOffsetX = 0;
            double childOffsetY = 0;
            if (nd instanceof PlacedNode) {
              final PlacedNode sd = (PlacedNode) nd;
              // childOffsetX is what the compact pass added to maximum, and childOffsetY is
              // spacing plus compact additions to threshold. Both are taken off the width, and
              // childOffsetX also shifts x to the right.
              childOffsetX = ((PlacedNode) nd).getMaximum() - sd.offsetX;
              childOffsetY = ((PlacedNode) nd).getThreshold() - sd.offsetY;
            }

            // group size adjustment
            nrl.setSize(((SortKey) nd).getScale() - (childOffsetX + childOffsetY),
              maxY - minY);
            // group location adjustment
            nrl.setLocation(((SortKey) nd).getOffset() + childOffsetX, minY);

            dsl2 = nrl.getX() + nrl.getWidth();
            maxX = Math.max(dsl2, maxX);

            // move the preceding roots, right to left, next to this group
            if (!rs && compact) {
              NodeCursor nci = roots.nodeCursor();
              for (; nci.valid(); nci.next()) {
                if (nci.currentValue() == root) {
                  break;
                }
              }
              nci.step();
              double dx = nrl.getX();
              for (; nci.valid(); nci.step()) {
                Node n2 = nci.current();
                final NodeLayout rl = graph.getNodeRealizerBridge(n2);
                rl.setSize(rl.getWidth(), maxY - minY);
                rl.setLocation(dx - rl.getWidth() - spacing, minY);
                dx -= rl.getWidth() + spacing;
              }
            }
            rs = true;
          } else if (rs && compact) {
            // place right of the previous root

            // group size adjustment
            nrl.setSize(nrl.getWidth(), maxY - minY);
            // group location adjustment
            nrl.setLocation(dsl2 + spacing, minY);

            // Advances the right edge so the next unranked root goes after this one.
            dsl2 = nrl.getX() + nrl.getWidth();
          }
        }

        // In non-compact mode the first loop skips unranked roots; here they follow one another
        // from maxX, spacing apart, in roots order.
        if (!compact) {
          // place the roots without rank right of all others
          for (NodeCursor nc2 = roots.nodeCursor(); nc2.valid(); nc2.next()) {
            root = nc2.current();
            nd = n2d.get(root);
            final int rank = ((SortKey) nd).getRank();
            if (rank >= 0) {
              continue;
            }

            nrl = graph.getNodeRealizerBridge(root);
            nrl.setSize(nrl.getWidth(), maxY - minY);
            nrl.setLocation(maxX + spacing, minY);
            maxX = nrl.getX() + nrl.getWidth();
          }
        }
      } else {
        // No nodes remain for the core layouter, so it is not called and the roots are only laid
        // in a row.
        gs.removePending();

        if (compact) {
          roots.sort(rdc);
        }
        // The common height is that of the tallest root. Roots go left to right from x 0 with
        // spacing gaps; for example, widths 50 and 40 with spacing 10 give x 0 and 60.
        double height = 0.0d;
        for (NodeCursor nc2 = roots.nodeCursor(); nc2.valid(); nc2.next()) {
          // group root dimension adjustment
          Node root = nc2.current();
          NodeLayout nrl = graph.getNodeRealizer(root);
          height = Math.max(height, nrl.getHeight());
        }

        double dsl = 0.0d;
        for (NodeCursor nc2 = roots.nodeCursor(); nc2.valid(); nc2.next()) {
          // group root dimension adjustment
          NodeLayout nrl = graph.getNodeRealizer(nc2.current());
          nrl.setSize(nrl.getWidth(), height);
          nrl.setLocation(dsl, 0.0);
          dsl += nrl.getWidth() + spacing;
        }
      }
    } else {
      getCoreLayouter().doLayout(graph);
    }
  }

  /**
   * Orders roots by horizontal centre, then by creation index. An ordering with no node sorts
   * before every other ordering.
   */
  private static class NodeOrdering implements Comparable {

    private final LayoutGraph graph;
    private final Node node;
    private int index;

    public NodeOrdering(LayoutGraph graph, Node node, int index) {
      this.graph = graph;
      this.node = node;
      this.index = index;
    }

    public int compareTo(Object o) {
      final NodeOrdering nd = (NodeOrdering) o;
      if (node == null) {
        return o == this ? 0 : -1;
      } else if (nd.node == null) {
        return 1;
      } else {
        NodeLayout nrl1 = graph.getNodeRealizer(node);
        NodeLayout nrl2 = graph.getNodeRealizer(nd.node);
        final double x1 = nrl1.getX() + nrl1.getWidth() * 0.5;
        final double x2 = nrl2.getX() + nrl2.getWidth() * 0.5;
        double delta = x1 - x2;
        // Example: x 0 with width 40 has centre 20, and x 10 with width 10 has centre 15, so the
        // second sorts first. Equal centres fall back to the difference of the indices.
        return delta < 0.0d ? -1 : delta > 0.0d ? 1 : index - nd.index;
      }
    }
  }
}
