package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.NodeUtils;
import routing.subgraph.tree.ValueNode;

/**
 * Replaces edges between nodes of different clusters by routes of edges along the cluster tree.
 */
public class EdgeCleaner {

  private RoutingContext context;
  private Graph graph;
  private NodeTree layoutData;


  public EdgeCleaner(RoutingContext pContext) {
    this.context = pContext;

    this.graph = context.getGraph();
    this.layoutData = context.getPartition();
  }


  public static EdgeList buildRoutes(RoutingContext pContext) {
    return new EdgeCleaner(pContext).buildAll();
  }

  public static EdgeList clean(RoutingContext pContext) { return buildRoutes(pContext); }


  /**
   * Builds the routes of all edges of the graph.
   *
   * @return the edges for which a route was built
   */
  public EdgeList buildAll() {
    boolean debug = RoutingContext.debugMode;

    EdgeList rval = new EdgeList();
    EdgeList route;

    context.partitionAllNodes();

    // An array is used because buildRoute creates and removes edges while the loop runs.
    for (Edge edge : graph.edgeArray()) {
      route = buildRoute(edge);
      if (debug) {
        return route;
      }

      if (route != null) {
        rval.add(edge);
      }

      if (debug) {
        break;
      }
    }

    context.sortAllNodeEdges();

    return rval;
  }


  /**
   * Builds a route for the given edge that follows the cluster tree from its source to its target and removes the
   * edge and its twin from the graph.
   *
   * @return the edges of the route, or <code>null</code> if no route is needed
   */
  public EdgeList buildRoute(Edge pEdge) {
    boolean debug = RoutingContext.debugMode;

    // edges that are no longer part of the graph are ignored
    if (!graph.containsEdge(pEdge)) {
      return null;
    }

    // a merged edge is processed through its twin
    if (context.isMerged(pEdge)) {
      Edge hTwin = context.getTwin(pEdge);
      pEdge = hTwin;
    }

    Edge twin = context.getTwin(pEdge);

    ValueNode sourceSide = layoutData.getNode(pEdge.getSource());
    ValueNode targetSide = layoutData.getNode(pEdge.getTarget());

    // edges between siblings need no route
    if (NodeUtils.haveSameParent(sourceSide, targetSide)) {
      return null;
    }

    // cluster nodes of the target side, to be connected later from top to bottom
    LinkedItemList pending = new LinkedItemList();
    EdgeList route = new EdgeList();
    context.setEdgeList(pEdge, route);

    // bring the target side up to the depth of the source side
    while (targetSide.getDepth() > sourceSide.getDepth()) {
      pending.push(targetSide);
      targetSide = (ValueNode) targetSide.getParent();
      if (debug) {
        break;
      }
    }

    Edge previous = null;
    Edge last = null;

    // climb from the source side until both sides have the same parent
    while (!NodeUtils.haveSameParent(sourceSide, targetSide)) {
      ValueNode parent = (ValueNode) sourceSide.getParent();
      // Each step up adds an edge from the source side to its parent.
      Edge created = graph.createEdge(sourceSide.getKey(), parent.getKey());

      context.splitEdge(created);
      ListCell cell = route.addEdge(created);
      if (debug) {
        break;
      }

      context.setEdgeCycle(created, cell);
      context.setNext(created, pEdge);

      if (previous != null) {
        // Consecutive ascending edges are chained: the previous edge's opposite is the one just
        // created.
        context.setOpposite(previous, created);
      }
      // while both sides are on the same depth the target side climbs as well
      if (sourceSide.getDepth() == targetSide.getDepth()) {
        pending.push(targetSide);
        targetSide = (ValueNode) targetSide.getParent();
      }

      previous = created;
      sourceSide = parent;

      if (debug) {
        break;
      }
    }

    // The target-side node that is now a sibling of the source side becomes the first edge of the
    // descent. Pending is popped last-in first-out, so the descent runs from top to bottom.
    pending.push(targetSide);

    // descend on the target side
    while (!pending.isEmpty()) {
      ValueNode next = (ValueNode) pending.pop();

      Edge created = graph.createEdge(sourceSide.getKey(), next.getKey());

      context.splitEdge(created);

      ListCell cell = route.addEdge(created);
      context.setEdgeCycle(created, cell);
      context.setNext(created, pEdge);
      // The first descending edge gets a null opposite because last is still null.
      context.setOpposite(created, last);

      if (debug) {
        return route;
      }

      // the last edge of the ascending part still lacks its opposite
      if (previous != null && last == null) {
        context.setOpposite(previous, created);
      }

      last = created;
      previous = created;

      sourceSide = next;

      if (debug) {
        break;
      }
    }

    // put the route into the edge orders of both end nodes instead of the edge
    context.moveOuterEdge(pEdge.getSource(), pEdge, route.firstEdge());
    context.moveOuterEdge(pEdge.getTarget(), twin, context.getTwin(route.lastEdge()));
    graph.removeEdge(pEdge);
    graph.removeEdge(twin);

    return route;
  }

}
