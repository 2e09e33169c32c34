package app.layout.orthogonal;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.geometry.Path;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.LayoutUtils;
import app.layout.PortConstraintSet;
import app.layout.PortConstraints;
import grouping.DpKeys;
import app.tree.SpanningTrees;
import app.util.AbstractPredicate;
import app.util.GraphSearch;

class BackboneRouter {

  /**
   * Specifies if an edge is part of the backbone sub-graph.
   */
  private static final String BACKBONE_SUBGRAPH_KEY
          =  "y.layout.router.SingleBusRouter.BACKBONE_SUBGRAPH_DPKEY";

  private final OrthogonalEdgeRouter coreLayouter;
  private final DelegatingLayouter layouter;

  private Map busByEdge;

  private double bendCost;

  private int minBackboneSize;

  private double crossingPenalty;

  BackboneRouter(DelegatingLayouter layouter) {
    this.layouter = layouter;
    coreLayouter = findCoreLayouter(layouter);
    if (coreLayouter == null) {
      throw new IllegalArgumentException(
              "No OrthogonalEdgeRouter set as core layouter.");
    }
  }

  double getBendCost() {
    return bendCost;
  }

  /**
   * Specifies a cost associated with each bend along backbones.
   */
  void setBendCost(double bendCost) {
    this.bendCost = bendCost;
  }

  int getMinBackboneSize() {
    return minBackboneSize;
  }

  /**
   * Specifies a lower bound for the size of each backbone segment.
   */
  void setMinBackboneSize(int minBackboneSize) {
    this.minBackboneSize = minBackboneSize;
  }

  double getCrossingPenalty() {
    return crossingPenalty;
  }

  /**
   * Specifies a penalty that is added to the cost of backbone edges
   * ending at fixed segments.
   */
  void setCrossingPenalty(double crossingPenalty) {
    this.crossingPenalty = crossingPenalty;
  }

  NodeList routeBackbones(BusRoutingSupport.RoutingContext context, List segments) {
    // Turns the core router's rerouting off while backbones are being routed, and nothing here
    // turns it back on.
    coreLayouter.setEnabled(false);

    LayoutGraph graph = context.graph();
    busByEdge = new HashMap();

    // Map nodes without an original id to themselves.
    DataProvider dpOrigNodeId =
            graph.getDataProvider(DpKeys.ORIGINAL_NODE_KEY);
    if (dpOrigNodeId != null) {
      // Wraps the provider so that any node without an original id reports itself. The layout
      // passes inside this method then never see a null id, and the original provider is restored
      // afterwards.
      AbstractPredicate dpOrigNodeId2 = new AbstractPredicate() {
        @Override
        public Object getObject(Object node) {
          Object origNodeMark = dpOrigNodeId.get(node);
          return origNodeMark != null ? origNodeMark : node;
        }
      };
      graph.setDataProvider(DpKeys.ORIGINAL_NODE_KEY, dpOrigNodeId2);
    }

    // Prepare data for stages with temporary segment-nodes.
    DataProvider dpPCS = graph.getDataProvider(
            PortConstraintSet.NODE_MAP_KEY);
    NodeMap nodeMap = context.nodeMap();
    graph.setDataProvider(PortConstraintSet.NODE_MAP_KEY, nodeMap);
    // The offset passed to every segment's port constraints starts above the combined count of
    // chains and segments, so it stays clear of any index below that count.
    int orderBase = context.chains().size() + segments.size();

    for (Iterator it = segments.iterator(); it.hasNext();) {
      BusSegment segment = (BusSegment) it.next();
      busByEdge.put(segment.node(), segment);
      nodeMap.set(segment.node(), createPortConstraints(segment, orderBase));
    }

    // Create backbones among segments and connect the segments
    // with each other.
    assignBackbones(context, segments);
    insertIntersectionBends(graph, segments);

    // Restore the original-node-id provider and remove the
    // port-constraints of segments.
    if (dpOrigNodeId != null) {
      graph.setDataProvider(DpKeys.ORIGINAL_NODE_KEY, dpOrigNodeId);
    }

    for (Iterator it = segments.iterator(); it.hasNext();) {
      nodeMap.set(((BusSegment) it.next()).node(), null);
    }
    graph.removeDataProvider(PortConstraintSet.NODE_MAP_KEY);
    if (dpPCS != null) {
      graph.setDataProvider(PortConstraintSet.NODE_MAP_KEY, dpPCS);
    }

    // Ensure that channels at segment-positions are routed straight.
    alignToChannels(graph, segments);

    // Generate port-nodes at segments.
    return createPortNodes(graph, segments);
  }

  /**
   * Creates backbones between segments.
   * Each segment node is connected to each chain node and the resulting
   * edges are routed with the core layouter. The edges are then ordered
   * by cost and segment nodes whose backbones are too small are removed.
   */
  private void assignBackbones(BusRoutingSupport.RoutingContext context, List segments) {
    if (segments.size() == 0) {
      return;
    }
    LayoutGraph graph = context.graph();

    // Register the chain weights as edge costs.
    DataProvider dpEdgeMap = graph.getDataProvider(PortConstraints.EDGE_MAP_KEY);
    EdgeMap costMap = graph.createEdgeMap();
    graph.setDataProvider(PortConstraints.EDGE_MAP_KEY, costMap);

    NodeMap backboneRank = graph.createNodeMap();
    EdgeMap backboneData = graph.createEdgeMap();
    EdgeMap backboneMark = graph.createEdgeMap();

    EdgeList backboneEdges = new EdgeList();
    NodeList backboneNodes = new NodeList();

    int rank = 0;
    for (Iterator it = segments.iterator(); it.hasNext(); ++rank) {
      BusSegment segment = (BusSegment) it.next();
      Node node = segment.node();
      // Ranks run from segments.size() down to 1 in list order.
      backboneRank.set(node, segments.size() - rank);
      backboneNodes.add(node);
    }

    for (Iterator it = context.chains().iterator(); it.hasNext();) {
      BusRoutingSupport.BackboneChain chain = (BusRoutingSupport.BackboneChain) it.next();
      for (NodeCursor segmentNodes = backboneNodes.cursor();
           segmentNodes.valid(); segmentNodes.next())
      {
        // Create a backbone edge from the chain-node to the
        // segment node.
        Node node = segmentNodes.node();
        Edge backboneEdge = graph.createEdge(chain.node(), node);

        backboneEdges.add(backboneEdge);
        chain.edges().add(backboneEdge);
        backboneData.set(backboneEdge,
                new BackboneEdge(backboneEdge, chain, backboneRank.getInt(node)));
        backboneMark.set(backboneEdge, true);
        costMap.set(backboneEdge, chain.weight());
      }
    }
    // Both routing passes set the same flags and key before calling the layouter, so the marked
    // edges are routed as the backbone subgraph.
    coreLayouter.setFlags((byte) 2);
    coreLayouter.registerKey(BACKBONE_SUBGRAPH_KEY);
    graph.setDataProvider(BACKBONE_SUBGRAPH_KEY, backboneMark);

    // Take all segment nodes out of the graph, then lay out the graph
    // with one segment node at a time.
    GraphSearch graphSearch = new GraphSearch(graph);
    // All segment edges are hidden first. Each loop step then restores one segment node and lays
    // the graph out, so every run routes only that node's backbone edges, and those edges are
    // hidden again before the next run.
    graphSearch.removeEdgesAtNodes(backboneNodes.cursor());

    for (NodeCursor segmentNodes = backboneNodes.cursor();
         segmentNodes.valid(); segmentNodes.next())
    {
      Node node = segmentNodes.node();
      graphSearch.removeNode(node, true);
      layouter.doLayout(graph);
      graphSearch.removeEdgesAt(node);
    }
    // Restores everything that was hidden, so that all backbone edges exist again when costs are
    // computed.
    graphSearch.removePending();

    graph.dispose(backboneMark);
    graph.dispose(costMap);
    graph.removeDataProvider(BACKBONE_SUBGRAPH_KEY);
    graph.removeDataProvider(PortConstraints.EDGE_MAP_KEY);
    if (dpEdgeMap != null) {
      graph.setDataProvider(PortConstraints.EDGE_MAP_KEY, dpEdgeMap);
    }

    // Compute the cost of each backbone edge and sort the edges of
    // each chain by it.
    for (EdgeCursor ec = backboneEdges.cursor(); ec.valid(); ec.next()) {
      ((BackboneEdge) backboneData.get(ec.edge())).cost =
              computeEdgeCost(graph, ec.edge(), false);
    }
    Comparator edgeComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        BackboneEdge be1 = (BackboneEdge) backboneData.get(o1);
        BackboneEdge be2 = (BackboneEdge) backboneData.get(o2);
        int cmp = Double.compare(be1.cost, be2.cost);
        // Ties on cost go to the higher rank, and rank is counted down from the segment count, so
        // an earlier segment in the input list wins. Example with three segments: ranks are 3, 2,
        // 1, and at equal cost the first segment's edge sorts ahead.
        return cmp != 0 ? cmp : be2.rank - be1.rank;
      }
    };
    for (Iterator it = context.chains().iterator(); it.hasNext();) {
      BusRoutingSupport.BackboneChain chain = (BusRoutingSupport.BackboneChain) it.next();
      chain.edges().sort(edgeComparator);

      // Initialize references of all list-cells.
      for (ListCell lc = chain.edges().firstCell(); lc != null; lc = lc.next()) {
        ((BackboneEdge) backboneData.get(lc.edge())).cell = lc;
      }
    }

    // Collect for each node the chain nodes whose chain edge ends there.
    NodeMap backboneBestNode = graph.createNodeMap();
    for (Iterator it = context.chains().iterator(); it.hasNext();) {
      BusRoutingSupport.BackboneChain chain = (BusRoutingSupport.BackboneChain) it.next();
      Node node = chain.edge().target();
      Set backbones = (Set) backboneBestNode.get(node);
      if (backbones == null) {
        backbones = new HashSet();
        backboneBestNode.set(node, backbones);
      }
      backbones.add(chain.node());
    }
    Comparator nodeComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        Set backbones1 = (Set) backboneBestNode.get(o1);
        Set backbones2 = (Set) backboneBestNode.get(o2);
        // A node with no set counts as smaller than any node that has one. Such nodes sort to the
        // front and are removed first.
        int cmp = (backbones1 == null && backbones2 == null) ?
                0 : (backbones1 == null || backbones2 == null) ?
                    (backbones1 == null ? -1 : 1) :
                    backbones1.size() -  backbones2.size();
        // When the backbone counts are equal, the lower rank sorts first. Such a node is a later
        // segment, so later segments are the first candidates for pruning.
        return cmp != 0 ? cmp : backboneRank.getInt(o1) - backboneRank.getInt(o2);
      }
    };
    backboneNodes.sort(nodeComparator);
    // Remove segment nodes with too small backbones until the first
    // remaining node has a large enough backbone.
    while (backboneNodes.size() > 1) {
      Node firstNode = backboneNodes.first();
      Set backbonesBestNode = (Set) backboneBestNode.get(firstNode);
      if (backbonesBestNode != null
              && backbonesBestNode.size() >= minBackboneSize) {
        break;
      }
      backboneNodes.removeFirst();
      if (backbonesBestNode != null) {
        backbonesBestNode.clear();
      }
      for (EdgeCursor ec = firstNode.edges(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();
        BackboneEdge backbone = (BackboneEdge) backboneData.get(edge);
        // Decide this before the edge is removed, because only the edge that currently heads the
        // chain moves the chain to a different best node.
        boolean incoming = edge == backbone.chain.edge();
        graph.removeEdge(edge);
        // Unlinks this edge's cell from its chain's sorted list, so a cell reference that has been
        // detached must never be used again.
        backbone.detach();
        if (incoming) {
          Node bestNode = backbone.chain.edge().target();
          // Fetch the set of the chain's new best node, which may never have been
          // created when the node had no chain ending there.
          backbonesBestNode = (Set) backboneBestNode.get(bestNode);
          if (backbonesBestNode == null) {
            backbonesBestNode = new HashSet();
            backboneBestNode.set(bestNode, backbonesBestNode);
          }
          backbonesBestNode.add(backbone.chain.node());
        }
      }
      backboneNodes.sort(nodeComparator);
    }

    // Resolve chains that share the same anchor point.
    Map chainAnchors = new HashMap();
    for (Iterator it = context.chains().iterator(); it.hasNext();) {
      BusRoutingSupport.BackboneChain chain = (BusRoutingSupport.BackboneChain) it.next();
      Point anchor = BusRoutingSupport.toPoint(graph.getSourcePoint(chain.edge()));
      if (chainAnchors.containsKey(anchor)) {
        // Generate a mapping for a resolved chain and its alternative.
        BusRoutingSupport.BackboneChain resolvedChain =
                (BusRoutingSupport.BackboneChain) chainAnchors.get(anchor);
        resolveConflict(graph, new BusRoutingSupport.BackboneChain[]{resolvedChain, chain},
                chainAnchors, backboneData);
      } else {
        // Generate a mapping for the chain-edge.
        chainAnchors.put(anchor, chain);
      }
    }
    // backboneData must stay alive until conflict resolution has finished, because the slack
    // differences read costs from it.
    graph.dispose(backboneData);
    graph.dispose(backboneRank);
    graph.dispose(backboneBestNode);

    // Anchor each chain at the source point of its best backbone edge
    // and remove its other backbone edges.
    for (Iterator it = context.chains().iterator(); it.hasNext();) {
      BusRoutingSupport.BackboneChain chain = (BusRoutingSupport.BackboneChain) it.next();
      // edge() assumes that each chain's edge list is still non-empty after pruning.
      chain.setAnchor(BusRoutingSupport.toPoint(graph.getSourcePoint(
              chain.edge())));
      for (EdgeCursor ec = chain.edges().cursor(); ec.valid(); ec.next()) {
        if (ec.edge() != chain.edge()) {
          graph.removeEdge(ec.edge());
        }
      }
    }

    // Remove segments whose nodes are no longer used.
    for (Iterator it = segments.iterator(); it.hasNext();) {
      BusSegment segment = (BusSegment) it.next();
      // A segment node with no remaining edges is removed from the graph, from busByEdge, and from
      // the caller's list.
      if (segment.node().load() == 0) {
        busByEdge.remove(segment.node());
        graph.removeNode(segment.node());
        it.remove();
      }
    }
  }

  private void resolveConflict(LayoutGraph graph, BusRoutingSupport.BackboneChain[] chains,
                               Map chainAnchors, EdgeMap backboneData)
  {
    boolean[] popable = {
      !chains[0].isFixed(),
      !chains[1].isFixed()
    };
    // If both chains are movable, the one with the smaller slack difference is pruned, since
    // giving up its best edge costs it the least. The other chain keeps the contested anchor. If
    // both are fixed, nothing changes, and the first chain keeps the anchor.
    if (popable[0] && popable[1]) {
      if (getSlackDifference(chains[0], backboneData)
              < getSlackDifference(chains[1], backboneData)) {
        chainAnchors.put(
                BusRoutingSupport.toPoint(graph.getSourcePoint(chains[1].edge())),
                chains[1]);
        pruneDuplicates(graph, chains[0], chainAnchors);
      } else {
        chainAnchors.put(
                BusRoutingSupport.toPoint(graph.getSourcePoint(chains[0].edge())),
                chains[0]);
        pruneDuplicates(graph, chains[1], chainAnchors);
      }
    } else if (popable[0] || popable[1]) {
      if (popable[0]) {
        chainAnchors.put(
                BusRoutingSupport.toPoint(graph.getSourcePoint(chains[1].edge())),
                chains[1]);
        pruneDuplicates(graph, chains[0], chainAnchors);
      } else {
        chainAnchors.put(
                BusRoutingSupport.toPoint(graph.getSourcePoint(chains[0].edge())),
                chains[0]);
        pruneDuplicates(graph, chains[1], chainAnchors);
      }
    }
  }

  /**
   * Returns the cost of the second edge in the chain's edge list minus
   * the cost of the chain edge.
   */
  private double getSlackDifference(BusRoutingSupport.BackboneChain chain, EdgeMap costMap) {
    Edge backboneEdge = chain.edge();
    // This needs at least two edges in the chain's list, because firstCell().next() must not be
    // null. The chain's own edge is read through edge(), not taken from the list head.
    Edge segmentEdge = chain.edges().firstCell().next().edge();
    return ((BackboneEdge) costMap.get(segmentEdge)).cost
            - ((BackboneEdge) costMap.get(backboneEdge)).cost;
  }

  /**
   * Moves the end segments of edges at segment nodes onto the segment
   * position if they lie outside the segment's bounds, otherwise resets
   * the port offset across the segment.
   */
  private void alignToChannels(LayoutGraph graph, Collection segments) {
    for (Iterator it = segments.iterator(); it.hasNext();) {
      BusSegment segment = (BusSegment) it.next();
      double position = segment.position();
      for (EdgeCursor ec = segment.node().outEdges(); ec.valid(); ec.next()) {
        Path path = graph.getPath(ec.edge());
        Point[] points = path.points();
        // Only the point next to the end at the segment is tested against the segment bounds.
        // When it falls outside, the two end points are moved onto the segment line.
        // Otherwise the port offset across the segment is reset to 0.
        if (segment.isHorizontal()
                && (points[1].x < segment.bounds().getX1()
                  || points[1].x > segment.bounds().getX2())) {
          points[0] = new Point(points[0].x, position);
          points[1] = new Point(points[1].x, position);
          graph.setPath(ec.edge(), new Path(points));
        } else if (!segment.isHorizontal()
                && (points[1].y < segment.bounds().getY1()
                  || points[1].y > segment.bounds().getY2())) {
          points[0] = new Point(position, points[0].y);
          points[1] = new Point(position, points[1].y);
          graph.setPath(ec.edge(), new Path(points));
        } else if (segment.isHorizontal()) {
          Point p = graph.getFirstPoint(ec.edge());
          graph.setFirstPoint(ec.edge(), new Point(p.x, 0.0));
        } else {
          Point p = graph.getFirstPoint(ec.edge());
          graph.setFirstPoint(ec.edge(), new Point(0.0, p.y));
        }
      }
      for (EdgeCursor ec = segment.node().reverseEdges(); ec.valid(); ec.next()) {
        Path path = graph.getPath(ec.edge());
        Point[] points = path.points();
        int lastIndex = points.length - 1;
        if (segment.isHorizontal()
                && (points[lastIndex - 1].x < segment.bounds().getX1()
                  || points[lastIndex - 1].x > segment.bounds().getX2())) {
          points[lastIndex] = new Point(points[lastIndex].x, position);
          points[lastIndex - 1] = new Point(points[lastIndex - 1].x, position);
          graph.setPath(ec.edge(), new Path(points));
        } else if (!segment.isHorizontal()
                && (points[lastIndex - 1].y < segment.bounds().getY1()
                  || points[lastIndex - 1].y > segment.bounds().getY2())) {
          points[lastIndex] = new Point(position, points[lastIndex].y);
          points[lastIndex - 1] = new Point(position, points[lastIndex - 1].y);
          graph.setPath(ec.edge(), new Path(points));
        } else if (segment.isHorizontal()) {
          Point p = graph.getLastPoint(ec.edge());
          graph.setLastPoint(ec.edge(), new Point(p.x, 0.0));
        } else {
          Point p = graph.getLastPoint(ec.edge());
          graph.setLastPoint(ec.edge(), new Point(0.0, p.y));
        }
      }
    }
  }

  private NodeList createPortNodes(LayoutGraph graph, Collection segments) {
    NodeList dummyPorts = new NodeList();
    for (Iterator it = segments.iterator(); it.hasNext();) {
      BusSegment segment = (BusSegment) it.next();
      Node segmentNode = segment.node();
      if (segmentNode.degree() == 0) {
        // Ignore segments without port edges.
        continue;
      }
      Node leftNode = null;
      // The sentinels start at plus and minus MAX_VALUE, so the first port always replaces both.
      // With a single port, left and right are the same node and no edge is created.
      Point leftPoint = new Point(Double.MAX_VALUE, Double.MAX_VALUE);
      Node rightNode = null;
      Point rightPoint = new Point(-Double.MAX_VALUE, -Double.MAX_VALUE);
      // Create a copy of the segments' adjacent edges so that the edge-cursor
      // remains valid after reconnecting edges.
      EdgeCursor ec = new EdgeList(segmentNode.adjacentEdges()).cursor();
      for (; ec.valid(); ec.next()) {
        Edge edge = ec.edge();
        Node portNode = edge.opposite(segmentNode);
        Point portPoint = edge.target() == segmentNode
                ? BusRoutingSupport.toPoint(graph.getTargetPoint(edge))
                : BusRoutingSupport.toPoint(graph.getSourcePoint(edge));

        // Insert node for transitional edges.
        Node dummyNode = graph.createNode();
        dummyPorts.add(dummyNode);
        graph.setNodeCenter(dummyNode, portPoint);
        // Both reconnections turn the edge around, so its path is turned around as well.
        LayoutUtils.reversePath(graph.getEdgeLayout(edge));
        if (edge.target() == segmentNode) {
          graph.reconnectEdge(edge, dummyNode, portNode);
          graph.setFirstPoint(edge, new Point(0.0, 0.0));
        } else {
          graph.reconnectEdge(edge, portNode, dummyNode);
          graph.setLastPoint(edge, new Point(0.0, 0.0));
        }

        // Register the port-node with the smallest coordinate.
        double coord = BusRoutingSupport.coordinate(portPoint,
                segment.isHorizontal());
        if (coord < BusRoutingSupport.coordinate(leftPoint,
                segment.isHorizontal()))
        {
          leftPoint = portPoint;
          leftNode = dummyNode;
        }

        // Register the port-node with the greatest coordinate.
        if (coord > BusRoutingSupport.coordinate(rightPoint,
                segment.isHorizontal()))
        {
          rightPoint = portPoint;
          rightNode = dummyNode;
        }
      }
      // Connect the outermost port nodes of the segment.
      if (leftNode != rightNode) {
        graph.createEdge(leftNode, rightNode);
      }
    }
    return dummyPorts;
  }

  /**
   * Connects segments with each other and keeps only the connections
   * of a spanning tree of the segments.
   */
  private void insertIntersectionBends(LayoutGraph graph, Collection segments) {
    if (segments.size() < 2) {
      return;
    }

    // Marks edges between segments that do not intersect.
    EdgeMap backboneMap = graph.createEdgeMap();

    Graph helper = new Graph();
    Map helperToEdge = new HashMap();
    BusSegment[] busNodes = new BusSegment[segments.size()];
    segments.toArray(busNodes);
    Node[] helperNodes = new Node[busNodes.length];

    // Add inter-segment edges with intersection bends.
    // Make sure that helper and backbone edges exist in parallel.
    for (int t = 0; t < busNodes.length; ++t) {
      helperNodes[t] = helper.createNode();
      for (int s = 0; s < t; ++s) {
        // Create a candidate edge between the segments and mark it
        // if the segments do not intersect.
        Edge cartesianEdge = graph.createEdge(busNodes[s].node(), busNodes[t].node());
        Point2D crossPoint = BusRoutingSupport.intersect(
                busNodes[t].bounds(), busNodes[s].bounds(), true);
        // Only pairs that do not intersect are marked for backbone routing. Intersecting pairs
        // keep their fixed bend.
        if (crossPoint != null) {
          Point bendPoint = new Point(crossPoint.getX(), crossPoint.getY());
          // The crossing point is added twice, so the route passes through it as two coincident
          // bends.
          graph.addBend(cartesianEdge, bendPoint);
          graph.addBendAt(cartesianEdge, bendPoint);
        } else {
          backboneMap.set(cartesianEdge, true);
        }
        // The helper graph mirrors the candidate edges one to one, so the spanning tree can be
        // computed away from the layout graph.
        helperToEdge.put(helper.createEdge(helperNodes[s], helperNodes[t]),
                cartesianEdge);
      }
    }
    // Route the candidate edges with the core layouter.
    coreLayouter.setFlags((byte) 2);
    coreLayouter.registerKey(BACKBONE_SUBGRAPH_KEY);
    graph.setDataProvider(BACKBONE_SUBGRAPH_KEY, backboneMap);
    layouter.doLayout(graph);
    graph.removeDataProvider(BACKBONE_SUBGRAPH_KEY);
    graph.dispose(backboneMap);

    // Compute the layout costs of all candidate edges.
    EdgeMap helperCosts = helper.createEdgeMap();
    for (EdgeCursor ec = helper.edges(); ec.valid(); ec.next()) {
      Edge helperEdge = ec.edge();
      helperCosts.set(helperEdge, computeEdgeCost(graph,
              (Edge) helperToEdge.get(helperEdge), true));
    }
    // Remove backbone-edges except for those being used in
    // the spanning tree of the helper graph.
    EdgeList spanningTree = SpanningTrees.shortestPathTree(helper, helperCosts);
    EdgeMap helperMark = helper.createEdgeMap();
    BusRoutingSupport.markEdges(helperMark, spanningTree);
    for (EdgeCursor ec = helper.edges(); ec.valid(); ec.next()) {
      Edge helperEdge = ec.edge();
      if (!helperMark.isSet(helperEdge)) {
        Edge cartesianEdge = (Edge) helperToEdge.get(helperEdge);
        graph.removeEdge(cartesianEdge);
      }
    }
    helper.dispose(helperCosts);
    helper.dispose(helperMark);
  }

  private void pruneDuplicates(LayoutGraph graph, BusRoutingSupport.BackboneChain chain,
                               Map chainAnchors) {
    Point backboneNodePos = BusRoutingSupport.toPoint(
            graph.getSourcePoint(chain.edge()));
    for (Iterator it = chain.edges().iterator(); it.hasNext();) {
      Point segmentNodePos = BusRoutingSupport.toPoint(
              graph.getSourcePoint((Edge) it.next()));
      // Leading edges are dropped while they start at the chain's own anchor or at an anchor
      // already claimed. The loop stops at the first edge that starts at a free point.
      if (backboneNodePos.equals(segmentNodePos)
              || chainAnchors.containsKey(segmentNodePos)) {
        it.remove();
      } else {
        break;
      }
    }
    // This re-reads chain.edge() after the pruning, so the key is the chain's new anchor rather
    // than the contested one.
    chainAnchors.put(
            BusRoutingSupport.toPoint(graph.getSourcePoint(chain.edge())), chain);
  }

  /**
   * Returns the layout cost of the edge with respect to the bend and
   * crossing weights.
   */
  private double computeEdgeCost(LayoutGraph graph, Edge edge,
                              boolean betweenSegments) {
    // The edge's target must be a segment node registered in busByEdge. Otherwise busNode is null,
    // and the isFixed call throws unless betweenSegments is true.
    BusSegment busNode = (BusSegment) busByEdge.get(edge.target());
    // Segment-to-segment edges are never charged the crossing penalty. A backbone edge is charged
    // it only when its target segment is fixed.
    double crossingCost = (betweenSegments || !busNode.isFixed())
            ? 0.0 : crossingPenalty;
    // The bend count is scaled by the bend cost and added to the path length. Example:
    // length 100, 2 bends, bendCost 5, fixed target with penalty 20 gives 100 + 10 + 20 = 130.
    double bendCost = graph.getEdgeLayout(edge).pointCount() * this.bendCost;
    return graph.getPath(edge).length() + bendCost + crossingCost;
  }

  static PortConstraintSet createPortConstraints(BusSegment segment, int offset) {
    // Builds the port constraints of a segment node.
    PortConstraintSet portConstraintSet = new PortConstraintSet();
    if (segment.isHorizontal()) {
      // A horizontal segment gets fixed ports at both ends, at plus and minus half its width,
      // together with two side constraints. A vertical segment gets the same four constraints
      // along y. All of them share one order offset.
      portConstraintSet.add(PortConstraints.at(0.5 * segment.getWidth(), 0.0, 4), offset);
      portConstraintSet.add(PortConstraints.side(2), offset);
      portConstraintSet.add(PortConstraints.at(-0.5 * segment.getWidth(), 0.0, 8), offset);
      portConstraintSet.add(PortConstraints.side(1), offset);
    } else {
      portConstraintSet.add(PortConstraints.side(4), offset);
      portConstraintSet.add(PortConstraints.at(0.0, 0.5 * segment.getWidth(), 2), offset);
      portConstraintSet.add(PortConstraints.side(8), offset);
      portConstraintSet.add(PortConstraints.at(0.0, -0.5 * segment.getWidth(), 1), offset);
    }
    return portConstraintSet;
  }

  static OrthogonalEdgeRouter findCoreLayouter(LayouterKeys layouter) {
    LayouterKeys current = layouter;
    // The search walks the delegate chain from outer to inner and returns the first
    // OrthogonalEdgeRouter it finds. It stops at the first layouter that is not a
    // DelegatingLayouter.
    while (current instanceof DelegatingLayouter) {
      if (current instanceof OrthogonalEdgeRouter) {
        return (OrthogonalEdgeRouter) current;
      }
      current = ((DelegatingLayouter) current).getDelegate();
    }
    return null;
  }

  /**
   * backbone edges are associated with a removal cost and
   * a list-cell within an associated backbone chain.
   */
  private static class BackboneEdge {
    private final BusRoutingSupport.BackboneChain chain;
    private final int rank;

    private ListCell cell;
    private double cost;

    private BackboneEdge(Edge edge, BusRoutingSupport.BackboneChain chain, int rank) {
      this.chain = chain;
      this.rank = rank;
      this.cell = chain.edges().cellOf(edge);
    }

    private void detach() {
      chain.edges().removeCell(cell);
    }
  }
}
