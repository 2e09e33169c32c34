package app.layout.orthogonal;

import java.util.HashMap;

import app.geometry.Point;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.grouping.LayoutContext;
import y.layout.hierarchic.incremental.EndpointPairs;
import y.layout.hierarchic.incremental.PartitionGrid;
import y.layout.hierarchic.incremental.PartitionRow;
import y.layout.hierarchic.incremental.PortInfo;
import app.util.AbstractPredicate;
import app.util.GraphSearch;

/**
 * <code>Layouter</code> implementation that, if the graph has a
 * {@link y.layout.hierarchic.incremental.PartitionGrid} and an
 * {@link OrthogonalEdgeRouter} is found among the core layouters,
 * adds dummy nodes and edges for the partition columns and rows,
 * runs the core layouter, removes the dummy nodes again and updates
 * the columns and rows. Otherwise it just runs the core layouter.
 */
public class PartitionLayouter extends AbstractLayouter {

  public PartitionLayouter() {
  }

  public PartitionLayouter(LayouterKeys fetcher) {
    super(fetcher);
  }

  /**
   * Sets the top-left location, unlike getOrCreateNode, which centres the node on the given point.
   */
  private Node createNode(Point location, double width, double height, NodeMap dummyMap, LayoutGraph lg) {
    Node node = lg.createNode();
    dummyMap.putBoolean(node, true);
    lg.setSize(node, width, height);
    lg.setLocation(node, location);
    return node;
  }

  /**
   * Nodes are looked up by Point key, so a corner shared by a column and a row yields one node
   * only where the two Points are equal as map keys.
   */
  private Node getOrCreateNode(Point location, HashMap nodeMap, double width, double height, NodeMap dummyMap, LayoutGraph lg) {
    Node node = (Node) nodeMap.get(location);
    if (node != null) {
      return node;
    }
    node = lg.createNode();
    dummyMap.putBoolean(node, true);
    lg.setSize(node, width, height);
    lg.setCenter(node, location.getX(), location.getY());
    nodeMap.put(location, node);
    return node;
  }

  /**
   * Adds dummy nodes and edges for the partition columns and rows,
   * runs the core layouter with the router restricted to the edges
   * accepted by a predicate, removes the dummy nodes and finally
   * updates the columns and rows. Without a partition marker or
   * router, only the core layouter is run.
   */
  public void doLayout(LayoutGraph lg) {
    boolean z = OrthogonalEdgeRouter.controlFlag != 0;
    OrthogonalEdgeRouter stage = findPartitionStage();
    PartitionGrid marker = PartitionGrid.get(lg);
    if (marker != null && stage != null) {
      NodeMap dummyMap = lg.createNodeMap();

      // determine the bounds of all columns and rows
      double xMin = Double.MAX_VALUE;
      double yMin = Double.MAX_VALUE;
      double xMax = -Double.MAX_VALUE;
      double yMax = -Double.MAX_VALUE;

      for (Cursor columnCursor = marker.columns().cursor(); columnCursor.ok(); columnCursor.next()) {
        PortInfo pi = (PortInfo) columnCursor.current();
        xMin = Math.min(xMin, pi.getX());
        xMax = Math.max(xMax, pi.getX() + pi.getWidth());
        if (z) break;
      }

      for (Cursor rowCursor = marker.rows().cursor(); rowCursor.ok(); rowCursor.next()) {
        PartitionRow rowInfo = (PartitionRow) rowCursor.current();
        yMin = Math.min(yMin, rowInfo.getY());
        yMax = Math.max(yMax, rowInfo.getY() + rowInfo.getHeight());
        if (z) break;
      }

      // create the nodes for the outer border
      double thickness = stage.getSpacing();

      // Four bars of the spacing's thickness frame the bounding box of all columns and rows.
      createNode(new Point(xMin - thickness, yMin), thickness, yMax - yMin, dummyMap, lg);

      createNode(new Point(xMax, yMin), thickness, yMax - yMin, dummyMap, lg);

      createNode(new Point(xMin, yMin - thickness), xMax - xMin, thickness, dummyMap, lg);

      createNode(new Point(xMin, yMax), xMax - xMin, thickness, dummyMap, lg);

      // create corner nodes and edges for each column
      HashMap m = new HashMap();
      boolean arrangeInnerHorizontal = false;
      for (Cursor columnCursor = marker.columns().cursor(); columnCursor.ok();) {
        PortInfo pi = (PortInfo) columnCursor.current();

        Node topStart = getOrCreateNode(new Point(pi.getX(), yMin), m, thickness, thickness, dummyMap, lg);

        Node topEnd = getOrCreateNode(new Point(pi.getX() + pi.getWidth(), yMin), m, thickness, thickness, dummyMap, lg);

        Node bottomStart = getOrCreateNode(new Point(pi.getX(), yMax), m, thickness, thickness, dummyMap, lg);

        Node bottomEnd = getOrCreateNode(new Point(pi.getX() + pi.getWidth(), yMax), m, thickness, thickness, dummyMap, lg);

        lg.createEdge(topStart, topEnd);

        lg.createEdge(bottomStart, bottomEnd);

        arrangeInnerHorizontal = lg.containsEdge(topStart, bottomStart);
        if (z) break;

        if (!arrangeInnerHorizontal) {
          lg.createEdge(topStart, bottomStart);
        }

        // Adjacent columns share a boundary x and thus the same corner nodes. The check keeps that
        // boundary from getting a second edge.
        if (!lg.containsEdge(topEnd, bottomEnd)) {
          lg.createEdge(topEnd, bottomEnd);
        }
        columnCursor.next();
        if (z) break;
      }

      // create corner nodes and the missing edges for each row
      for (Cursor rowCursor = marker.rows().cursor(); rowCursor.ok();) {
        PartitionRow rowInfo = (PartitionRow) rowCursor.current();
        Node topStart = getOrCreateNode(new Point(xMin, rowInfo.getY()), m, thickness, thickness, dummyMap, lg);
        Node topEnd = getOrCreateNode(new Point(xMax, rowInfo.getY()), m, thickness, thickness, dummyMap, lg);

        Node bottomStart = getOrCreateNode(new Point(xMin, rowInfo.getY() + rowInfo.getHeight()), m, thickness, thickness, dummyMap, lg);
        Node bottomEnd = getOrCreateNode(new Point(xMax, rowInfo.getY() + rowInfo.getHeight()), m, thickness, thickness, dummyMap, lg);

        if (z) return;

        if (!lg.containsEdge(topStart, topEnd)) {
          lg.createEdge(topStart, topEnd);
        }

        if (!lg.containsEdge(bottomStart, bottomEnd)) {
          lg.createEdge(bottomStart, bottomEnd);
        }

        // Row corners at xMin and xMax may coincide with column corners, so every edge here is
        // created only if it does not exist yet.
        if (!lg.containsEdge(topStart, bottomStart)) {
          lg.createEdge(topStart, bottomStart);
        }

        if (!lg.containsEdge(topEnd, bottomEnd)) {
          lg.createEdge(topEnd, bottomEnd);
        }
        rowCursor.next();
        if (z) break;
      }

      // the marked nodes are handed to the graph search while the core layouter runs
      GraphSearch gs = new GraphSearch(lg);
      NodeList markedNodes = collectMarkedNodes(lg);
      if (!markedNodes.isEmpty()) {
        gs.removeEdgesAtAll(markedNodes);
      }

      // restrict the router to the edges accepted by the predicate below
      Object origEL = stage.getEdgeSelectionKey();
      // Read before the predicate replaces it under origEL. The predicate then consults the
      // original provider and not itself.
      final DataProvider selOrigDP = lg.getDataProvider(origEL);
      final DataProvider selNodesDP = lg.getDataProvider(stage.getNodeSelectionKey());
      final byte origSOA = stage.getScope();
      final NodeMap partitionDummy = dummyMap;
      final AbstractPredicate predicate = new AbstractPredicate() {
        public boolean getBoolean(Object item) {
          Edge edge = (Edge) item;

          // If the original scope is 2, only edges the original selection accepts stay eligible.
          if (origSOA == 2 &&
                  !selOrigDP.getBoolean(edge)) {
            return false;
          }

          // If the original scope is 4, an edge needs at least one selected end node. Otherwise
          // edges starting at a partition dummy are excluded.
          if (origSOA == 4) {
            if (!selNodesDP.getBoolean(edge.getSource()) &&
                    !selNodesDP.getBoolean(edge.getTarget())) {
              return false;
            }
          } else {
            if (partitionDummy.getBoolean(edge.getSource())) {
              return false;
            }
          }
          return true;
        }
      };

      // While the core layouter runs, the router takes its edges from origEL, which now answers
      // through the predicate.
      stage.setScope((byte) 2);
      lg.addDataProvider(origEL, predicate);

      getCoreLayouter().doLayout(lg);

      // Pairs with removeEdgesAtAll above and is called only after the core layouter has finished.
      gs.removePending();

      // remove the dummy nodes and restore the router settings
      NodeCursor nc = lg.nodes();
      boolean remove = false;
      for (; nc.ok();) {
        // The dummy map is still needed here, so it is disposed only after this loop.
        remove = partitionDummy.getBoolean(nc.node());
        if (z) break;
        if (remove) {
          lg.removeNode(nc.node());
        }
        nc.next();
      }
      stage.setScope(origSOA);
      // The predicate is removed in every case. The original provider is put back only if one
      // existed.
      lg.removeDataProvider(origEL);
      if (selOrigDP != null) {
        lg.addDataProvider(origEL, selOrigDP);
      }

      lg.disposeNodeMap(dummyMap);

      // update the columns and rows
      for (Cursor columnCursor = marker.columns().cursor(); columnCursor.ok();) {
        PortInfo pi = (PortInfo) columnCursor.current();
        pi.setX(pi.getX());
        pi.setWidth(pi.getWidth());
        columnCursor.next();
        if (z) break;
      }
      for (Cursor rowCursor = marker.rows().cursor(); rowCursor.ok();) {
        PartitionRow rowInfo = (PartitionRow) rowCursor.current();
        rowInfo.setComputedY(rowInfo.getY());
        rowInfo.setComputedHeight(rowInfo.getHeight());
        rowCursor.next();
        if (z) break;
      }
    } else {
      getCoreLayouter().doLayout(lg);
    }
  }

  /**
   * Collects all nodes whose {@link EndpointPairs} report multiple entries,
   * if the graph is grouped, and returns them in a NodeList.
   */
  private NodeList collectMarkedNodes(LayoutGraph lg) {
    boolean z = OrthogonalEdgeRouter.controlFlag != 0;
    NodeList result = new NodeList();
    DataProvider dp = lg.getDataProvider(PartitionGrid.DP_KEY);
    if (LayoutContext.isGrouped(lg) && dp != null) {
      for (NodeCursor nc = lg.nodes(); nc.ok();) {
        EndpointPairs epp = (EndpointPairs) dp.get(nc.node());
        if (epp != null && epp.hasMultiple()) {
          result.add(nc.node());
        }
        nc.next();
        if (z) break;
      }
    }
    return result;
  }

  /**
   * Walks down the chain of core layouters and returns the first
   * {@link app.layout.orthogonal.OrthogonalEdgeRouter}, or null if there is none.
   */
  OrthogonalEdgeRouter findPartitionStage() {
    // A router is found only if it is itself a DelegatingLayouter. The walk stops at the first
    // layouter that is not one.
    boolean z = OrthogonalEdgeRouter.controlFlag != 0;
    LayouterKeys ldp = getCoreLayouter();
    while (ldp instanceof DelegatingLayouter) {
      if (ldp instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) ldp;
      }
      ldp = ((DelegatingLayouter) ldp).getCoreLayouter();
      if (z) break;
    }
    return null;
  }

  /**
   * Stands in for the core layouter while {@link #canLayout} probes it.
   */
  static class ProbeWrapper extends AbstractLayouter {

    boolean valid;

    LayouterKeys inner;
    DelegatingLayouter outer;

    ProbeWrapper(DelegatingLayouter outer) {
      this.valid = true;
      this.inner = outer.getCoreLayouter();
      this.outer = outer;
      // Replaces the outer's core layouter with this probe until canLayout is called.
      outer.setCoreLayouter(this);
    }

    public void doLayout(LayoutGraph lg) {
      if (!inner.canLayout(lg)) {
        this.valid = false;
      }
    }

    public boolean canLayout(LayoutGraph lg) {
      // Puts the original core layouter back. This must run once after each probe, or the probe
      // stays installed.
      outer.setCoreLayouter(inner);
      return valid;
    }
  }

  /**
   * Runs {@link #doLayout} with a probe installed as core layouter,
   * restores the core layouter and returns the result of the probe.
   *
   * @return true if there is no core layouter or the probe stayed valid
   */
  public boolean canLayout(LayoutGraph lg) {
    if (getCoreLayouter() == null) {
      return true;
    }
    ProbeWrapper pw = new ProbeWrapper(this);
    // Runs the full dummy setup and teardown on lg with the probe in place. The graph and router
    // settings are restored afterwards as in a normal run.
    doLayout(lg);
    return pw.canLayout(lg);
  }

}
