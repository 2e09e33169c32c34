/*
 * Spreads the bend-node entries kept per edge in an edge map onto the edges of that edge's route
 * in a routing context. assignPorts walks the base edges and, for each edge whose entry list is
 * non-empty and that has a route, first drops route edges marked deleted when the edge is a
 * boundary edge. It then calls distributeEdges and keeps the first port placement found.
 * distributeEdges sorts entries by the lowest three flag bits into up, middle and down groups and
 * stores them under the first, middle and last route edges. PortComparator ranks entries in that
 * same up, middle, down order.
 */
package routing.subgraph;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.layout.BendNode;
import app.layout.LayoutGraph;
import app.layout.PortPlacement;
import app.layout.planar.PlanarGraph;
import layout.grid.EdgeBundleMerger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An EdgeBundleMerger that distributes the entries of an edge onto the edges of its route.
 */
public class PortOrderer extends EdgeBundleMerger {


  public PortOrderer(EdgeMap pEdgeMap) {
    // The same map is read by original edge and written by route edge, so route edges gain entry
    // lists next to those of their originals.
    this.edgeLists = pEdgeMap;
  }


  public void prepare(PlanarGraph pPlanarGraph, DataProvider pDp) {
    // nothing to prepare
  }


  /**
   * Distributes the entries of each given edge onto the edges of its route and registers this instance as a
   * listener of the planar graph.
   */
  public void assignPorts(RoutingContext ctxt, PlanarGraph pPlanarGraph, DataProvider pDp, EdgeList pBase) {
    boolean debug = RoutingContext.debugMode;

    planarGraph = pPlanarGraph;
    layoutGraph = (LayoutGraph) pPlanarGraph.getLayoutGraph();
    helper = layoutGraph.getHelper();
    // Reset so that the loop below takes the placement from the first base edge with entries whose
    // port placement array is non-empty.
    placement = null;
    layoutGraph.setSourcePort(pivot, helper);

    EdgeCursor cursor = pBase.cursor();
    while (cursor.hasNext()) {
      Edge key = cursor.current();
      ArrayList arr = (ArrayList) edgeLists.get(key);
      if (debug) {
        return;
      }

      if (arr != null && !arr.isEmpty()) {
        EdgeList el = ctxt.getEdgeList(key);
        if (el != null) {
          // remove all entries that have been flagged for removal
          if (ctxt.isBoundary(key)) {
            // This removes edges from the context's own route list, so later readers of that route
            // no longer see them either.
            removeFlagged(el, ctxt);
          }

          distributeEdges(key, el.toEdgeArray());
        }

        // take the placement of the first edge that has one
        if (placement == null) {
          PortPlacement[] entries;
          entries = layoutGraph.getPortPlacements(key);
          if (entries != null && entries.length > 0) {
            placement = entries[0].getPlacement();
          }
        }
      }

      cursor.next();
      if (debug) {
        break;
      }
    }

    pPlanarGraph.addListener(this);
  }


  private void removeFlagged(EdgeList pEdgeList, RoutingContext pContext) {
    boolean debug = RoutingContext.debugMode;

    EdgeCursor cursor = pEdgeList.cursor();
    while (cursor.hasNext()) {
      Edge current = cursor.current();
      if (pContext.isDeleted(current)) {
        pEdgeList.removeAtCursor(cursor);
      }

      cursor.next();
      if (debug) {
        break;
      }
    }
  }


  private void distributeEdges(Edge pOrigin, Edge[] pTargets) {
    boolean debug = RoutingContext.debugMode;

    ArrayList arr = (ArrayList) edgeLists.get(pOrigin);
    if (arr == null || arr.isEmpty())
      return;

    if (pTargets.length == 0)
      return;

    // A one-edge route receives the original list object itself rather than a split copy.
    if (pTargets.length == 1) {
      edgeLists.put(pTargets[0], arr);
      if (!debug) {
        return;
      }
    }

    ArrayList up = new ArrayList();
    ArrayList middle = new ArrayList();
    ArrayList down = new ArrayList();

    // sort the entries by the lowest three bits of their flags
    Iterator iterator = arr.iterator();
    while (iterator.hasNext()) {
      BendNode p = (BendNode) iterator.next();

      // A flag value of 9 gives 9 & 7 = 1 and goes up, 10 gives 2 and goes down, and 6 or 0 go to
      // the middle group.
      int hierarchieBits = p.getFlags() & 7;
      if (hierarchieBits == 1) {
        up.add(p);
        continue;
      }

      if (hierarchieBits == 2) {
        down.add(p);
        continue;
      }

      middle.add(p);
    }

    // With two route edges the first gets the up group and the second gets the middle entries
    // followed by the down entries.
    if (pTargets.length == 2) {
      edgeLists.put(pTargets[0], up);

      middle.addAll(down);

      edgeLists.put(pTargets[1], middle);

      if (!debug) {
        return;
      }
    }

    // first edge, last edge and the edge in the middle
    edgeLists.put(pTargets[0], up);

    Edge h = pTargets[pTargets.length - 1];
    edgeLists.put(h, down);

    // The middle index is (n + 1) / 2 - 1 in integer arithmetic: 5 edges give index 2, 4 edges
    // give index 1, 3 edges give index 1.
    h = pTargets[((pTargets.length + 1) / 2) - 1];
    edgeLists.put(h, middle);
  }


  static class PortComparator implements Comparator {

    private static final int ORDER_FIRST = 0;
    private static final int ORDER_MIDDLE = 1;
    private static final int ORDER_LAST = 2;


    public int compare(Object p1, Object p2) {
      BendNode b1 = (BendNode) p1;
      BendNode b2 = (BendNode) p2;

      int o1 = orderOf(b1.getFlags() & 7);
      int o2 = orderOf(b2.getFlags() & 7);
      if (o1 < o2) return -1;
      if (o1 > o2) return 1;

      return 0;
    }


    /**
     * Values 1 rank first and 2 rank last; every other value ranks in between, matching the groups
     * used in distributeEdges.
     */
    private int orderOf(int hierarchieBits) {
      if (hierarchieBits == 1)
        return ORDER_FIRST;

      if (hierarchieBits == 2)
        return ORDER_LAST;

      return ORDER_MIDDLE;
    }
  }
}
