/*
 * Routes groups of edges as buses in an orthogonal layout. extractPaths groups the edges around
 * connected sets of accepted nodes. routeBuses then replaces each group by new edges between its
 * outer nodes and lays them along a routing graph built from the group's own edge paths, using
 * TemplateBuilder. routeSafely and collectUnroutable instead feed existing orthogonal polylines
 * into RouteBuilder, which sweeps them into a graph of split segments, prunes it to a spanning
 * tree and orients that tree from a root; GraphCopier then copies the tree back into the layout
 * graph, or TemplateBuilder lays edges along it. PenalizedCost supplies the spanning-tree weights,
 * while SweepEvent and EdgeSegment carry the sweep and crossing data.
 */
package app.layout.orthogonal;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.geometry.Bounds;
import app.geometry.BoundsProvider;
import app.geometry.Geometry;
import app.geometry.IntervalSweep;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.MutableObjectMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.graph.ValueStore;
import app.util.AbstractPredicate;
import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.GraphHider;
import app.geometry.IntervalSweep.IntervalCallback;
import app.layout.orthogonal.BusRoutingSupport.EdgeRun;
import app.layout.orthogonal.BusRoutingSupport.RoutingContext;
import app.tree.SpanningTrees;

/**
 * Holds static entry points and nested helpers only; the private constructor at the end keeps it
 * from being instantiated.
 */
public class BusRouting {

    // groups the edges: an edge between two nodes that are not accepted by the
    // provider forms a group of its own, and each connected set of accepted
    // nodes yields the group of its edges.
    public static EdgeList[] extractPaths(final Graph graph, final DataProvider accepted) {
        // Groups are appended in the order they are found: first the single edges between two
        // non-accepted nodes, then one list per traversed component.
        final List result = new LinkedItemList();

        // Marks accepted nodes already taken into a component, so a component is traversed once,
        // from its first node in graph order; the map is disposed before returning.
        final NodeMap visited = graph.createNodeMap();
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // An edge with no accepted end touches no component, so no traversal would collect it;
            // it becomes a group of its own.
            if(!accepted.getBoolean(e.getSource()) && !accepted.getBoolean(e.getTarget())) {
                final EdgeList l = new EdgeList();
                l.add(e);
                result.add(l);
            }

            if(Tuning.DEBUG != 0) break;
        }

        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            final Node s = nc.node();
            // Non-accepted nodes never start or continue a traversal; they appear only as the far
            // ends of edges collected from the accepted side.
            if(!accepted.getBoolean(s) || visited.getBoolean(s)) {
                if(Tuning.DEBUG != 0) break;
                continue;
            }

            final EdgeList l = new EdgeList();
            // Depth-first traversal with an explicit stack. A node can be pushed several times
            // before it is popped; the visited check below drops the later copies.
            final NodeList stack = new NodeList();
            stack.add(s);
            while(!stack.isEmpty()) {
                final Node n = stack.pop();
                if(visited.getBoolean(n)) continue;

                visited.putBoolean(n, true);
                for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    final Node n2 = ec.edge().getOpposite(n);
                    // An edge to a non-accepted neighbour is collected once, because its accepted
                    // end is expanded only once.
                    if(!accepted.getBoolean(n2)) l.add(ec.edge());

                    // Between two accepted nodes an edge is collected only while its far end is
                    // still unvisited; an edge whose far end was already expanded is left out of
                    // the group.
                    if(accepted.getBoolean(n2) && !visited.getBoolean(n2)) {
                        stack.pushNode(n2);
                        l.add(ec.edge());
                    }

                    if(Tuning.DEBUG != 0) break;
                }
            }
            // A component whose nodes have no collectable edge, such as an isolated accepted node,
            // yields no group.
            if(!l.isEmpty()) result.add(l);
            if(Tuning.DEBUG != 0) break;
        }
        graph.disposeNodeMap(visited);
        return (EdgeList[]) result.toArray(new EdgeList[result.size()]);
    }

    // routes the edge groups found by extractPaths.
    public static EdgeList routeBuses(final LayoutGraph graph,
                                   final DataProvider accepted,
                                   final MutableObjectMap mapping) {
        // The groups are computed from the current graph before any edge is created, so the new
        // edges never end up in a group.
        final EdgeList[] edges = extractPaths(graph, accepted);
        // A constant FALSE reverse provider means no created edge is marked as reversed in its
        // EdgeGroupKey.
        return routeBuses(graph, edges, accepted, DataFactory.constant(Boolean.FALSE), mapping);
    }

    // for each group, every pair of edges at two different outer nodes is
    // connected by a new edge. These edges are then laid out along the paths
    // of the routing graph built from the group.
    public static EdgeList routeBuses(final LayoutGraph graph,
                                   final EdgeList[] edges,
                                   final DataProvider accepted,
                                   final DataProvider reverse,
                                   final MutableObjectMap mapping) {
        // With no groups the graph is left untouched and an empty list is returned.
        if(edges.length == 0) return new EdgeList();

        // For each created edge these first hold the original group edge at its source and target
        // side; after the routing graph exists they are overwritten with routing-graph edges.
        final EdgeMap srcMapping = graph.createEdgeMap();
        final EdgeMap trgMapping = graph.createEdgeMap();

        // Hiding every edge and unhiding one group at a time makes degree(), edges() and the node
        // scans below see only the current group's edges.
        final GraphHider gs = new GraphHider(graph);
        gs.hideAllEdges();

        // collect all edges that will be part of the routed graph.
        final EdgeList all = new EdgeList();
        final NodeList rem = new NodeList();
        for(int i = 0; i < edges.length; ++i) {
            final EdgeList l = edges[i];
            // The group index goes into every EdgeGroupKey of this group, so edges created for one
            // group share the same key group.
            final Integer group = new Integer(i);
            gs.unhideEdges(l);
            if(Tuning.DEBUG != 0) break;

            if(l.isEmpty()) {
                continue;
            }

            // split the connected nodes into the accepted ones and the others
            final NodeList outerNodes = new NodeList();
            final NodeList acceptedNodes = new NodeList();
            // Nodes of degree 0 have no visible edge of this group and are skipped.
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                if(n.degree() == 0) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                if(accepted.getBoolean(n)) {
                    acceptedNodes.add(n);
                    if(Tuning.DEBUG != 0) outerNodes.add(n);
                } else {
                    outerNodes.add(n);
                }
                if(Tuning.DEBUG != 0) break;
            }
            // Accepted nodes are only collected here; they are deleted after all groups are
            // processed.
            rem.addAll(acceptedNodes);

            // with less than two other nodes there is nothing to connect.
            if(outerNodes.size() < 2) {
                gs.hideNodeCursor(acceptedNodes.nodes());
                continue;
            }
            // Reaching this point with one edge means the edge joins two outer nodes directly, so
            // it is kept as it is and keyed with both indices 0.
            if(l.size() == 1) {
                final Edge org = l.first();
                all.add(org);

                mapping.put(org, new EdgeGroupKey(group, reverse.getBoolean(org), new Integer(0), new Integer(0)));
                // Hidden here because the continue skips the hideAllEdges call at the end of the
                // loop body.
                gs.hideEdge(org);
                continue;
            }

            // The array fixes an order on the outer nodes; pairing index k only with later indices
            // h creates each unordered node pair once.
            final Node[] n = outerNodes.toNodeArray();
            final EdgeList[] bundles = new EdgeList[n.length];
            for(int k = 0; k < n.length; ++k) {
                final Node from = n[k];
                // Each bundle is a snapshot of the node's group edges taken before any new edge is
                // created, so the edges created below never join a bundle.
                bundles[k] = new EdgeList(from.edges());

                if(Tuning.DEBUG != 0) break;
            }

            // connect each edge at an outer node with each edge at every
            // following outer node.
            final EdgeList routed = new EdgeList();
            for(int k = 0; k < n.length; ++k) {
                final Node source = n[k];
                final EdgeList s = bundles[k];

                // num numbers e_s within its bundle; num2 numbers e_t within the target bundle and
                // restarts for every target node.
                int num = 0;
                for(EdgeCursor ec = s.edges(); ec.ok(); ec.next()) {
                    final Edge e_s = ec.edge();
                    // The port is read from whichever end of e_s touches the outer node, so the
                    // created edge leaves the node where the original edge did.
                    final boolean sf = source.equals(e_s.getSource());
                    final Point p_s = (sf ?
                                       graph.getSourcePort(e_s) :
                                       graph.getTargetPort(e_s));
                    for(int h = k + 1; h < n.length; ++h) {
                        final Node target = n[h];
                        final EdgeList t = bundles[h];
                        int num2 = 0;
                        for(EdgeCursor ec2 = t.edges(); ec2.ok(); ec2.next()) {
                            final Edge e_t = ec2.edge();
                            final boolean tf = target.equals(e_t.getSource());
                            final Point p_t = (tf ?
                                               graph.getSourcePort(e_t) :
                                               graph.getTargetPort(e_t));

                            // One edge per pair of original edges at two different outer nodes;
                            // for outer nodes with 2, 1 and 1 group edges this makes 2 + 2 + 1 = 5
                            // edges.
                            final Edge c = graph.createEdge(source, target);
                            graph.setSourcePort(c, p_s);
                            graph.setTargetPort(c, p_t);

                            // The created edge counts as reversed only if both original edges it
                            // joins are reversed.
                            mapping.put(c, new EdgeGroupKey(group, reverse.getBoolean(e_s) && reverse.getBoolean(e_t),
                                                          new Integer(num), new Integer(num2)));
                            srcMapping.put(c, e_s);
                            trgMapping.put(c, e_t);

                            routed.add(c);
                            ++num2;

                            if(Tuning.DEBUG != 0) break;
                        } // for
                    } // for
                    ++num;

                    if(Tuning.DEBUG != 0) break;
                } // for
                if(Tuning.DEBUG != 0) break;
            } // for

            // build the routing graph and map the new edges to its edges
            all.addAll(routed);
            // The created edges are hidden while the routing graph is built, so buildRoutingGraph
            // sees only the group's original edges.
            gs.hideEdgeList(routed);
            final EdgeMap outerEdges = graph.createEdgeMap();

            // outerEdges receives, for each original edge with a non-accepted end, the
            // routing-graph edge whose target is the small node at that end.
            final LayoutGraph routingGraph = buildRoutingGraph(graph, accepted, outerEdges);
            gs.unhideEdges(routed);
            // Replaces each original edge in the two maps by its routing-graph end edge;
            // TemplateBuilder.routeEdge takes the target of that edge as the start or end node of
            // the path.
            for(EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
                final Edge c = ec.edge();
                final Object sourceOriginal = srcMapping.getObject(c);
                final Object targetOriginal = trgMapping.getObject(c);

                final Object sourceEnd = outerEdges.getObject(sourceOriginal);
                final Object targetEnd = outerEdges.getObject(targetOriginal);

                srcMapping.put(c, sourceEnd);
                trgMapping.put(c, targetEnd);

                if(Tuning.DEBUG != 0) break;
            }

            final TemplateBuilder gen = new TemplateBuilder();
            // With merging off, routing-graph edges that no created edge passes are not attached
            // as spurs to any path.
            gen.setMergeUnused(false);
            // Sets a path for every created edge of the group; an edge whose ends cannot be joined
            // ends up in the builder's unrouted list instead.
            gen.buildTemplate(routed.edges(), routingGraph, srcMapping, trgMapping);
            gs.hideNodeCursor(acceptedNodes.nodes());

            // Resets visibility so the next group starts with all edges hidden.
            gs.hideAllEdges();
            if(Tuning.DEBUG != 0) break;
        } // for
        // Everything is made visible again before the accepted nodes of all groups are deleted.
        gs.unhideAll();
        for(NodeCursor nc = rem.nodes(); nc.ok(); nc.next()) {
            graph.removeNode(nc.node());

            if(Tuning.DEBUG != 0) break;
        }

        graph.disposeEdgeMap(srcMapping);
        graph.disposeEdgeMap(trgMapping);
        // Contains the created connecting edges and the kept single edges of every group.
        return all;
    }

    // routes the bus segments of the given edges and replaces their edges by
    // the routed bus edges. On failure the graph is restored.
    public static void routeSafely(final LayoutGraph graph, final EdgeCursor ec,
                                   final DataProvider contract,
                                   final MutableObjectMap mapping) {
        final BusRoutingSupport.RoutingContext[] segments;
        // Each routing context bundles the edges of one bus segment together with its bus id.
        segments = BusRoutingSupport.buildContexts(graph, ec, contract);

        // Maps each bus id to the edges copied into the graph for it; on failure these are the
        // edges removed again.
        final Map copies = new HashMap();
        // The pre event is paired with the post event in the finally block, so it is fired even
        // when routing throws.
        graph.firePreEvent();

        // remember the nodes that exist before the routing
        final NodeMap keep = graph.createNodeMap();
        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            keep.putBoolean(nc.node(), true);

            if(Tuning.DEBUG != 0) break;
        }

        final GraphHider gs = new GraphHider(graph);
        try {
            for(int pos = 0; pos < segments.length; ++pos) {
                final BusRoutingSupport.RoutingContext bs = segments[pos];

                // transform the connections
                final Map endpoints = mapEndpoints(graph, bs.getAllEdgeCursor());

                final RouteBuilder builder = new RouteBuilder();
                for(EdgeCursor cursor = bs.getAllEdgeCursor(); cursor.ok(); cursor.next()) {
                    final Edge e = cursor.edge();
                    // Points are rounded before they become builder keys, so end points shared by
                    // several edges meet in one builder node.
                    final Point[] pts = BusRoutingSupport.roundPoints(graph.getPath(e).points());

                    builder.addPolyline(pts);
                    // Marked points are never removed as collinear bends or dangling ends and are
                    // never chosen as the tree root.
                    builder.markRouted(pts[0]);
                    builder.markRouted(pts[pts.length - 1]);
                }
                // The segment's original edges are hidden until all contexts are processed; they
                // are deleted after unhideAll below.
                gs.hideEdgeCursor(bs.getAllEdgeCursor());
                // Throws IllegalStateException for a non-orthogonal segment or unbalanced sweep
                // events, which triggers the rollback below.
                builder.buildRoutes();

                // Copies the routed tree into the layout graph and returns the created edges,
                // including connector edges to existing end nodes.
                final EdgeList l = new GraphCopier().copyGraph(graph, builder.graph, endpoints);
                copies.put(bs.getBusId(), l);

                // add a mapping from the edges to the bus
                if(mapping != null) {
                    for(EdgeCursor ec2 = l.edges(); ec2.ok(); ec2.next()) {
                        mapping.put(ec2.edge(), bs.getBusId());

                        if(Tuning.DEBUG != 0) break;
                    }
                }
            }
            gs.unhideAll();

            // remove the original edges of the segments
            for(int pos = 0; pos < segments.length; ++pos) {
                // The original edges of every context are removed only after all contexts routed
                // successfully.
                for(EdgeCursor cursor = segments[pos].getAllEdgeCursor(); cursor.ok(); cursor.next()) {
                    graph.removeEdge(cursor.edge());
                }
            }
        } catch(IllegalStateException e) {
            for(Iterator it = copies.values().iterator(); it.hasNext(); ) {
                final EdgeList l = (EdgeList) it.next();
                for(EdgeCursor ec2 = l.edges(); ec2.ok(); ec2.next()) {
                    graph.removeEdge(ec2.edge());

                    if(Tuning.DEBUG != 0) break;
                }
            }
            // Nodes not marked in keep were created while copying and are removed.
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                if(!keep.getBoolean(n)) {
                    graph.removeNode(n);
                }
                if(Tuning.DEBUG != 0) break;
            }
            gs.unhideAll();
            throw e;
        } finally {
            graph.disposeNodeMap(keep);
            graph.firePostEvent();
        }
    }

    // routes the edges of a bus segment in their order along the given
    // obstacle segments and the already routed edges. Returns the edges
    // that could not be routed.
    static EdgeList collectUnroutable(final BusRoutingSupport.RoutingContext segment,
                                   final EdgeList l, final Collection obstacles) {
        // The layout graph of the segment provides the edge paths read below.
        final LayoutGraph graph = segment.getGraph();

        // build the routing graph
        final RouteBuilder builder = new RouteBuilder();

        // 1. add constraints...
        if(obstacles != null) {
            // Obstacles are added as contract segments: their sweep events are fixed, edges lying
            // on them get tree marks, and createCosts gives those edges zero cost, so the spanning
            // tree prefers them.
            for(Iterator it = obstacles.iterator(); it.hasNext(); ) {
                // Each obstacle must be an app.geometry.Segment; any other element fails the cast.
                final app.geometry.Segment s = (app.geometry.Segment) it.next();
                builder.addSegment(s.getStart(), s.getEnd(), true);
                if(Tuning.DEBUG != 0) break;
            }
        }

        // 2. copy the edges that are already routed.
        for(EdgeCursor ec = l.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            final Point[] points = BusRoutingSupport.roundPoints(graph.getPath(e).points());
            builder.addPolyline(points);

            if(Tuning.DEBUG != 0) break;
        }

        // 3. mark the end points of the edges in their order
        for(EdgeCursor ec = segment.orderedCursor(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();

            builder.markRouted(segment.sourceBackbone(e).getPoint());
            builder.markRouted(segment.targetBackbone(e).getPoint());

            if(Tuning.DEBUG != 0) break;
        }
        // After this call the builder graph is a tree oriented away from its root.
        builder.buildRoutes();

        // only the edges whose end points are connected in the routing
        // graph are routed.
        final EdgeMap srcMapping = graph.createEdgeMap();
        final EdgeMap trgMapping = graph.createEdgeMap();

        final EdgeList optimized = new EdgeList();
        final EdgeList unrouted = new EdgeList();
        for(EdgeCursor ec = segment.orderedCursor(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();

            // Looks up the builder node at each backbone point; there is none if the point never
            // became a node or was removed.
            final Node sn = (Node) builder.pointNodes.get(segment.sourceBackbone(e).getPoint());
            final Node tn = (Node) builder.pointNodes.get(segment.targetBackbone(e).getPoint());

            // An edge is unrouted when either end point has no node in the routing graph, or when
            // that node yields null from firstInEdge().
            if(sn == null || sn.firstInEdge() == null ||
               tn == null || tn.firstInEdge() == null) {
                unrouted.add(e);

                if(Tuning.DEBUG != 0) {
                    optimized.add(e);
                    srcMapping.put(e, sn.firstInEdge());
                    trgMapping.put(e, tn.firstInEdge());
                }
            } else {
                // Only edges with both ends in the tree are laid out; the maps store the parent
                // edges, whose targets TemplateBuilder.routeEdge reads back as sn and tn.
                optimized.add(e);
                srcMapping.put(e, sn.firstInEdge());
                trgMapping.put(e, tn.firstInEdge());
            }
            if(Tuning.DEBUG != 0) break;
        }

        // lay out the routed edges along the paths of the routing graph.
        final boolean mergeUnused = segment.getSegment().getDirection() == 0;
        final TemplateBuilder gen = new TemplateBuilder();
        gen.setMergeUnused(mergeUnused);
        gen.buildTemplate(optimized.edges(), builder.graph, srcMapping, trgMapping);
        graph.disposeEdgeMap(srcMapping);
        graph.disposeEdgeMap(trgMapping);
        // The returned edges got no path in this call; the routed ones now follow the builder
        // tree.
        return unrouted;
    }

    // maps the point keys of the end points of the edges to their end nodes.
    private static Map mapEndpoints(final LayoutGraph graph, final EdgeCursor ec) {
        // Built for one edge set, so later edges overwrite an earlier node stored for the same
        // rounded point.
        final Map result = new HashMap();

        // toFirst rewinds the cursor, so a cursor that was already iterated can be passed in.
        for(ec.toFirst(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            result.put(BusRoutingSupport.roundPoint(graph.getSourcePoint(e)), e.getSource());
            result.put(BusRoutingSupport.roundPoint(graph.getTargetPoint(e)), e.getTarget());

            if(Tuning.DEBUG != 0) break;
        }
        return result;
    }

    // builds a graph of the accepted nodes and the paths of all edges, where
    // bends and ends at other nodes become small nodes. For each edge with an
    // end at another node, the path edge ending there is stored in the map.
    private static LayoutGraph buildRoutingGraph(final LayoutGraph graph, final DataProvider accepted, final EdgeMap mapping) {
        // A fresh directed graph, so the routing graph's edges keep the direction in which the
        // paths are traced.
        final LayoutGraph result = new DirectedGraph();
        // Maps each accepted node to its copy in the routing graph.
        final NodeMap map = graph.createNodeMap();

        // All bend nodes and outer end nodes get this 10 by 10 size.
        final Rect r = new Rect(10.0d, 10.0d);
        for(NodeCursor ec = graph.nodes(); ec.ok(); ec.next()) {
            final Node n = ec.node();
            if(accepted.getBoolean(n)) {
                final Node n_p = result.createNode();
                // Accepted nodes keep their size and location, so their copies cover the same area
                // as in the layout graph.
                result.setSize(n_p, graph.getSize(n));
                result.setLocation(n_p, graph.getLocation(n));
                map.put(n, n_p);
            }
            if(Tuning.DEBUG != 0) break;
        }

        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();

            Node src, trg;
            // Accepted ends reuse the node's copy; a non-accepted end gets a fresh small node for
            // each edge, so two edges at the same outer node still get separate end nodes.
            if(accepted.getBoolean(e.getSource())) {
                src = (Node) map.getObject(e.getSource());

                if(Tuning.DEBUG != 0) {
                    src = result.createNode();
                    result.setSize(src, r);
                    result.setCenter(src, BusRoutingSupport.roundPoint(graph.getSourcePoint(e)));
                }
            } else {
                src = result.createNode();
                result.setSize(src, r);
                result.setCenter(src, BusRoutingSupport.roundPoint(graph.getSourcePoint(e)));
            }

            if(accepted.getBoolean(e.getTarget())) {
                trg = (Node) map.getObject(e.getTarget());

                if(Tuning.DEBUG != 0) {
                    trg = result.createNode();
                    result.setSize(trg, r);
                    result.setCenter(trg, BusRoutingSupport.roundPoint(graph.getTargetPoint(e)));
                }
            } else {
                trg = result.createNode();
                result.setSize(trg, r);
                result.setCenter(trg, BusRoutingSupport.roundPoint(graph.getTargetPoint(e)));
            }

            // Only the inner points of the path become bend nodes; the ends come from the source
            // and target points used above.
            final Point[] pts = graph.getPath(e).points();
            final EdgeList l = new EdgeList();

            Node lastBend = src;
            // A path of 4 points gives 2 bend nodes and the chain src, b1, b2, trg of 3 edges; a
            // 2-point path gives one edge from src to trg.
            for(int i = 1; i < pts.length - 1; ++i) {
                final Node p = result.createNode();
                result.setSize(p, r);
                result.setCenter(p, BusRoutingSupport.roundPoint(pts[i]));

                l.add(result.createEdge(lastBend, p));
                lastBend = p;

                if(Tuning.DEBUG != 0) break;
            }
            l.add(result.createEdge(lastBend, trg));

            // Reversing the first edge makes its target the outer end node, matching the last edge
            // on the target side; only the source side is recorded when both ends are
            // non-accepted.
            if(!accepted.getBoolean(e.getSource())) {
                final Edge c = l.first();
                result.reverseEdge(c);
                mapping.put(e, c);
            } else if(!accepted.getBoolean(e.getTarget())) {
                mapping.put(e, l.last());
            }
            if(Tuning.DEBUG != 0) break;
        }
        return result;
    }

    // order the points by their coordinate along the segment (depending on
    // the "fixedX" variable which describes the direction of the segment).
    private static Point[] orderPoints(final Point a, final Point b, final boolean fixedX) {
        // Equal coordinates fall through and return b first.
        if(BusRoutingSupport.coordOf(a, fixedX) < BusRoutingSupport.coordOf(b, fixedX)) return new Point[] { a, b };
        return new Point[] { b, a };
    }

    // builds a graph from orthogonal segments and reduces it to a tree.
    static class RouteBuilder {
        /**
         * Nodes sit at distinct points; edges are straight axis-parallel pieces between them.
         */
        private final LayoutGraph graph = new DirectedGraph();
        /**
         * One node per point, created on demand by nodeFor; collectUnroutable reads it to find the
         * nodes at backbone points.
         */
        private final Map pointNodes;

        /**
         * Event buckets keyed by the line coordinate: y for horizontal lines, x for vertical ones.
         */
        private final Map horizontalEvents = new HashMap();
        private final Map verticalEvents = new HashMap();

        /**
         * Marks edges lying under a fixed (contract) segment; createCosts gives them zero cost so
         * the spanning tree keeps them first.
         */
        private final EdgeMap treeMarks;
        /**
         * Points that must survive pruning and merging and may not become the root.
         */
        private final Set routedNodes;

        RouteBuilder() {
            this.pointNodes = new HashMap();
            this.treeMarks = GraphFactory.createEdgeMap();
            this.routedNodes = new HashSet();
        }

        // flush all event buckets.
        void flushEvents() {
            // Each bucket is a single sweep line, processed on its own; both orientations must be
            // turned into edges before crossings are split.
            for(Iterator it = horizontalEvents.values().iterator(); it.hasNext(); ) {
                final List events = (List) it.next();
                processEvents(events);

                if(Tuning.DEBUG != 0) break;
            }
            for(Iterator it = verticalEvents.values().iterator(); it.hasNext(); ) {
                final List events = (List) it.next();
                processEvents(events);

                if(Tuning.DEBUG != 0) break;
            }
            // Crossings need the edges of both orientations, and collinear bends can only be
            // merged after the splitting added its nodes.
            splitCrossings();
            mergeOverlaps();
        }

        void buildRoutes() {
            // The steps must run in this order: edges are created, reduced to a spanning tree,
            // stripped of isolated nodes, and the tree is oriented last.
            flushEvents();

            pruneToTree();
            removeIsolatedNodes();
            splitSingleEdge();

            // Orientation starts at the root found by findRoot; the level argument starts at 1.
            assignLevel(1, null);
        }

        // gets the underlying graph
        LayoutGraph getGraph() { return graph; }

        void markRouted(final Point p) {
            // Stores the point itself, so only a node whose center equals this point counts as
            // routed.
            routedNodes.add(p);
        }

        void addPolyline(final Point[] pts) {
            // An empty array adds nothing, and a single point adds no segment either.
            if(pts.length < 1) return;
            Point last = pts[0];

            for(int i = 1; i < pts.length; ++i) {
                addSegment(last, pts[i]);
                last = pts[i];

                if(Tuning.DEBUG != 0) break;
            }
        }

        void addSegment(final Point a, final Point b) {
            addSegment(a, b, false);
        }

        void addSegment(final Point a, final Point b, final boolean contract) {
            // fixedX is true when both y values nearly match, that is for a horizontal segment;
            // fixedY likewise for a vertical one.
            final boolean fixedX = BusRoutingSupport.nearlyEqual(a.getY(), b.getY());
            final boolean fixedY = BusRoutingSupport.nearlyEqual(a.getX(), b.getX());

            // Both ends nearly coincide, so the segment has no length and adds nothing.
            if(fixedX && fixedY) return; // zero-segment
            // A diagonal segment throws, which routeSafely treats as a failure and rolls back.
            if(!fixedX && !fixedY)
                throw new IllegalStateException("Segment is not orthogonal: " + a + " " + b);

            final Point[] pts = orderPoints(a, b, fixedX);

            // add point events for both ends and the start and end events
            // of the segment.
            addEvent(new SweepEvent(pts[0], !fixedX));
            addEvent(new SweepEvent(pts[1], !fixedX));

            // Start and end events carry the contract flag, which processEvents counts to mark the
            // edges lying under fixed segments.
            addEvent(new SweepEvent(pts[0], pts[1], SweepEvent.KIND_START, fixedX, contract));
            addEvent(new SweepEvent(pts[1], pts[0], SweepEvent.KIND_END, fixedX, contract));
        }

        // puts the event into the bucket of its sweep line.
        private void addEvent(final SweepEvent e) {
            // Keys are exact doubles, so two lines whose coordinates differ even slightly fall
            // into separate buckets.
            final Double key = new Double(e.isHorizontal() ? e.getPoint().getY() : e.getPoint().getX());

            List events;
            if(e.isHorizontal()) {
                if(!horizontalEvents.containsKey(key)) {
                    events = new LinkedList();
                    horizontalEvents.put(key, events);
                } else {
                    events = (List) horizontalEvents.get(key);
                }
                events.add(e);
                return;
            }

            if(!verticalEvents.containsKey(key)) {
                events = new LinkedList();
                verticalEvents.put(key, events);
                if(Tuning.DEBUG != 0) events = (List) verticalEvents.get(key);
            } else {
                events = (List) verticalEvents.get(key);
            }
            events.add(e);
        }

        /**
         * Horizontal runs come first, then vertical ones.
         */
        private List collectSegments() {
            final List result = new LinkedList();
            result.addAll(collectPaths(true));
            result.addAll(collectPaths(false));
            return result;
        }

        // collects the horizontal or vertical paths of the graph.
        List collectPaths(final boolean horizontal) {
            // Sorting the node centers gives a fixed order in which runs are started, independent
            // of the node order in the graph.
            final List sorted = new LinkedList();
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                final Point p = graph.getCenter(n);
                sorted.add(p);

                if(Tuning.DEBUG != 0) break;
            }
            Collections.sort(sorted);

            // build a path from each node that is not part of a path yet.
            final List result = new LinkedList();
            final NodeMap visited = graph.createNodeMap();

            for(Iterator it = sorted.iterator(); it.hasNext(); ) {
                final Point p = (Point) it.next();
                // Every center belongs to an existing node, so this lookup creates no new node.
                final Node n = nodeFor(p);

                if(visited.getBoolean(n)) continue;
                final BusRoutingSupport.EdgeRun path = BusRoutingSupport.EdgeRun.trace(graph, n, horizontal);

                // A node with no edge in this orientation starts no run.
                if(path.getEdges().size() == 0) continue;
                result.add(path);

                // Nodes already covered by a run are not used to start another run in the same
                // orientation.
                for(EdgeCursor ec = path.getEdges().edges(); ec.ok(); ec.next()) {
                    visited.putBoolean(ec.edge().getSource(), true);
                    visited.putBoolean(ec.edge().getTarget(), true);

                    if(Tuning.DEBUG != 0) break;
                }
                if(Tuning.DEBUG != 0) break;
            }
            graph.disposeNodeMap(visited);
            return result;
        }

        // expects the points to be sorted
        private Edge[] edgesFromPoints(final List points) {
            // Fewer than two points cannot form an edge.
            if(points.size() < 2) return new Edge[0];

            Node last = null;
            final List result = new LinkedList();
            for(Iterator it = points.iterator(); it.hasNext(); ) {
                final Point p = (Point) it.next();
                final Node curr = nodeFor(p);

                // Consecutive points that map to the same node produce no edge, so self-loops are
                // avoided.
                if(last != null && !curr.equals(last)) {
                    result.add(graph.createEdge(last, curr));
                }
                if(last == null || !curr.equals(last)) {
                    last = curr;
                }

                if(Tuning.DEBUG != 0) break;
            }
            return (Edge[]) result.toArray(new Edge[result.size()]);
        }

        private Node nodeFor(final Point p) {
            // Points are compared by value as map keys, so equal points share one node.
            if(pointNodes.containsKey(p)) return (Node) pointNodes.get(p);

            final Node n = graph.createNode();
            // Fixed 10 by 10 size, matching the small nodes of the routing graph.
            graph.setSize(n, 10.0d, 10.0d);
            graph.setCenterXY(n, p.getX(), p.getY());

            pointNodes.put(p, n);
            return n;
        }

        private void processEvents(final List l) {
            // Sorting by position and then by kind puts starts before points before ends at the
            // same position.
            Collections.sort(l);

            // level counts open segments on this line; nonzero counts the open fixed (contract)
            // segments among them.
            int level = 0;
            int nonzero = 0;

            // Parallel lists: each recorded point is paired with whether a fixed segment was open
            // when it was recorded.
            final LinkedItemList points = new LinkedItemList();
            final LinkedItemList pointMarks = new LinkedItemList();

            for(Iterator it = l.iterator(); it.hasNext(); ) {
                final SweepEvent e = (SweepEvent) it.next();
                switch(e.getKind()) {
                case SweepEvent.KIND_START:
                    if(e.isFixed()) ++nonzero;
                    // A start at the point just recorded adds no duplicate; the existing mark is
                    // ORed with the current fixed state.
                    if(points.isEmpty() || !e.getPoint().equals(points.last())) {
                        points.add(e.getPoint());
                        pointMarks.add(Boolean.valueOf(nonzero > 0));
                    } else {
                        final Boolean oldValue = (Boolean) pointMarks.last();
                        pointMarks.lastCell().setValue(Boolean.valueOf(oldValue.booleanValue() || nonzero > 0));
                    }
                    ++level;
                    break;
                case SweepEvent.KIND_END:
                    // avoid creating the same point again
                    if(points.isEmpty() || !e.getPoint().equals(points.last())) {
                        points.add(e.getPoint());
                        pointMarks.add(Boolean.valueOf(nonzero > 0));
                    }
                    // level returns to 0 when a run of overlapping segments closes; for [0,10] and
                    // [5,20] with a point event at 7 the run records 0, 5, 7, 10, 20 and yields
                    // the edges 0-5, 5-7, 7-10 and 10-20.
                    if(--level == 0) {
                        final Edge[] edges = edgesFromPoints(points);

                        // mark each edge if its start point lies on a fixed segment
                        int index = 0;
                        for(Cursor ec = pointMarks.cursor(); ec.ok(); ec.next()) {
                            // n points give at most n - 1 edges, so the last mark is left over;
                            // each edge takes the mark of the point it starts from.
                            if(index >= edges.length) break;

                            Boolean markJoin = (Boolean) ec.current();
                            treeMarks.putBoolean(edges[index], markJoin.booleanValue());
                            ++index;

                            if(Tuning.DEBUG != 0) break;
                        }

                        // Cleared so the next run on the same line starts fresh.
                        points.clear();
                        pointMarks.clear();
                    } else if(level < 0) {
                        // More ends than starts on one line means unbalanced input and aborts
                        // routing.
                        throw new IllegalStateException("Event list contains too many end events.");
                    }

                    // The fixed counter drops after the end point was recorded, so that point
                    // still carries the mark of the closing fixed segment.
                    if(e.isFixed()) --nonzero;
                    break;
                default:
                    // point events only count inside of a segment and
                    // never create the same point again
                    if(points.isEmpty() || e.getPoint().equals(points.last())) {
                        break;
                    }
                    points.add(e.getPoint());
                    pointMarks.add(Boolean.valueOf(nonzero > 0));
                    break;
                } // switch
                if(Tuning.DEBUG != 0) break;
            } // for
            // Segments still open after the last event also mean unbalanced input.
            if(level > 0) throw new IllegalStateException("Event list contains too many start events.");
        }

        // splits the edges at their crossings with other edges.
        private void splitCrossings() {
            // Every edge is wrapped with its straight line and bounds; EdgeSegment rejects any
            // edge whose path is not exactly two points.
            final LinkedItemList edgeSegments = new LinkedItemList();

            for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                edgeSegments.add(new EdgeSegment(ec.edge()));
                if(Tuning.DEBUG != 0) break;
            }

            // collect the crossing points of all pairs of segments
            IntervalSweep.sweepIntersections(edgeSegments, new IntervalSweep.IntervalCallback() {
                    public void report(final Object a, final Object b) {
                        final EdgeSegment seg1 = (EdgeSegment) a;
                        final EdgeSegment seg2 = (EdgeSegment) b;
                        final Point2D p = BusRoutingSupport.intersection(seg1.getLine(), seg2.getLine(), true);
                        if(p != null) {
                            final Point crossing = new Point(p.getX(), p.getY());
                            // The same crossing point is stored on both segments, so each of them
                            // is split there.
                            seg1.addCrossing(crossing);
                            seg2.addCrossing(crossing);
                        }
                    }
                });

            // replace each crossed edge by the edges between its points.
            for(Cursor c = edgeSegments.cursor(); c.ok(); c.next()) {
                final EdgeSegment seg = (EdgeSegment) c.current();
                final LinkedItemList points = seg.collectPoints();

                // More than two points means a crossing lies strictly inside the edge; otherwise
                // the edge stays as it is.
                if(points.size() > 2) {
                    final Edge[] edges = edgesFromPoints(points);

                    // Pieces of a marked edge inherit its tree mark.
                    if(treeMarks.getBoolean(seg.getEdge())) {
                        for(int i = 0; i < edges.length; ++i) {
                            treeMarks.putBoolean(edges[i], true);
                            if(Tuning.DEBUG != 0) break;
                        }
                    }

                    // The original edge is reused as the first piece and the duplicate first piece
                    // is removed; for an edge 0 to 10 crossed at 4, the original becomes 0 to 4
                    // and a new edge 4 to 10 is added.
                    graph.changeEdge(seg.getEdge(), edges[0].getSource(), edges[0].getTarget());
                    graph.removeEdge(edges[0]);
                }
                if(Tuning.DEBUG != 0) break;
            }
        }

        // removes the bend nodes that lie in line with their two neighbors,
        // unless they are routed end points.
        private void mergeOverlaps() {
            // Iterates over a copy of the node list because nodes are removed while iterating.
            for(NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();

                // consider only nodes with two edges
                if(n.degree() != 2 || routedNodes.contains(graph.getCenter(n))) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                final EdgeList edges = new EdgeList(n.edges());
                final Edge e1 = edges.first();
                final Edge e2 = edges.last();

                // A bend between two non-collinear neighbours is a real corner and stays.
                if(!Geometry.isCollinear(graph.getCenter(e1.getOpposite(n)),
                                 graph.getCenter(e2.getOpposite(n)),
                                 graph.getCenter(n))) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                // reconnect the edges.
                if(e1.getSource() == n) {
                    graph.changeEdge(e1, edges.last().getOpposite(n), e1.getTarget());

                    if(Tuning.DEBUG != 0)
                        graph.changeEdge(e1, e1.getTarget(), edges.last().getOpposite(n));
                } else {
                    graph.changeEdge(e1, e1.getSource(), edges.last().getOpposite(n));
                }
                graph.removeEdge(e2);
                graph.removeNode(n);
                pointNodes.remove(n);

                if(Tuning.DEBUG != 0) break;
            }
        }

        // removes the nodes that have no edges.
        private void removeIsolatedNodes() {
            // Collected first and removed afterwards, so the node cursor is not changed while it
            // is being read.
            final NodeList redundant = new NodeList();
            for(NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
                if(nc.node().degree() == 0) {
                    redundant.add(nc.node());
                }
            }

            for(NodeCursor nc = redundant.nodes(); nc.ok(); nc.next()) {
                graph.removeNode(nc.node());
            }
        }

        // a graph with exactly one edge gets a node in the middle of that
        // edge, connected to both of its ends.
        private void splitSingleEdge() {
            // Only a graph with exactly one edge is changed.
            if(graph.edgeCount() != 1) return;
            final Edge e = graph.firstEdge();
            graph.removeEdge(e);
            final Node m = graph.createNode();
            // The middle node gets a center but no explicit size.
            graph.setCenter(m, Point.midpoint(graph.getCenter(e.getSource()),
                                   graph.getCenter(e.getTarget())));
            // The new node has two edges, which gives findRoot a candidate even when both old ends
            // are routed points.
            graph.createEdge(m, e.getSource());
            graph.createEdge(m, e.getTarget());
        }

        // costs of the path edges; with skipMarked, marked edges get no cost.
        private PenalizedCost createCosts(final boolean skipMarked) {
            // The delegate is a fresh edge map of this graph and is disposed by the caller through
            // getDelegate; base cost is 1.0.
            final PenalizedCost costs = new PenalizedCost(graph.createEdgeMap(), 1.0d);
            for(Iterator it = collectSegments().iterator(); it.hasNext(); ) {
                final BusRoutingSupport.EdgeRun path = (BusRoutingSupport.EdgeRun) it.next();
                for(EdgeCursor ec = path.getEdges().edges(); ec.ok(); ec.next()) {
                    // NaN makes PenalizedCost return 0 for a marked edge, so fixed edges enter the
                    // spanning tree before any costed edge.
                    if(skipMarked && treeMarks.getBoolean(ec.edge())) {
                        costs.putDouble(ec.edge(), Double.NaN);
                    } else {
                        // Every edge of a run gets that run's cost, which PenalizedCost turns into
                        // a lower weight the higher the value.
                        costs.putDouble(ec.edge(), path.getCost());
                    }
                }
            }
            return costs;
        }

        // keeps the spanning tree computed for the edge costs and removes
        // dangling edges that do not end at a routed point.
        private void pruneToTree() {
            final PenalizedCost costs = createCosts(true);
            // The spanning tree is computed with the penalized weights; the edges not in it are
            // removed below.
            final EdgeList tree = SpanningTrees.minimumSpanningTree(graph, costs);
            final EdgeMap inTree = graph.createEdgeMap();
            BusRoutingSupport.markEntries(inTree, tree);

            final EdgeList redundant = new EdgeList();
            for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                if(!inTree.getBoolean(ec.edge())) {
                    redundant.add(ec.edge());
                }
            }

            // Removing a non-tree edge can leave an end with a single edge; if that end is not a
            // routed point its last edge is queued too, so dangling chains shrink back to routed
            // points.
            while(!redundant.isEmpty()) {
                final Edge e = redundant.pop();
                graph.removeEdge(e);
                final Node[] ends = {e.getSource(), e.getTarget()};
                for(int i = 0; i < ends.length; ++i) {
                    final Node n = ends[i];
                    if(n.degree() == 1 && !routedNodes.contains(graph.getCenter(n))) {
                        // A node of degree 1 has exactly one edge, either incoming or outgoing.
                        redundant.push(n.firstInEdge() != null ? n.firstInEdge() : n.firstOutEdge());
                    }
                }
            }
            // Only the cost map is disposed here.
            graph.disposeEdgeMap((EdgeMap) costs.getDelegate());
        }

        // writes the cost and the tree membership of each edge to the debug
        // data provider of the graph.
        private void annotateDebugInfo() {
            // Uses the same costs and spanning tree as pruneToTree, but only annotates the edges
            // and removes nothing.
            final PenalizedCost costs = createCosts(true);
            final EdgeList tree = SpanningTrees.minimumSpanningTree(graph, costs);
            final EdgeMap inTree = graph.createEdgeMap();
            BusRoutingSupport.markEntries(inTree, tree);

            // count the tree edges at each node
            final NodeMap treeDegree = graph.createNodeMap();
            for(EdgeCursor ec = tree.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                treeDegree.putInt(e.getSource(), treeDegree.getInt(e.getSource()) + 1);
                treeDegree.putInt(e.getTarget(), treeDegree.getInt(e.getTarget()) + 1);
            }

            // unmark the tree edges leading to tree leaves that are inner nodes
            final NodeList leaves = new NodeList();
            // Tree leaves that still have non-tree edges are peeled off; each peeled edge may
            // expose a new tree leaf, which is queued in turn.
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                if(treeDegree.getInt(n) == 1 && n.degree() > 1) {
                    leaves.add(n);
                }
            }
            while(!leaves.isEmpty()) {
                final Node n = leaves.pop();
                Edge e = null;
                for(EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    e = ec.edge();
                    // Picks the node's remaining tree edge.
                    if(inTree.getBoolean(e)) break;
                }
                inTree.putBoolean(e, false);
                final Node n2 = e.getOpposite(n);
                treeDegree.putInt(n2, treeDegree.getInt(n2) - 1);
                if(treeDegree.getInt(n2) == 1) {
                    leaves.pushNode(n2);
                }
            }

            // Expects a ValueStore registered under this key on the graph; a missing provider
            // makes the cast or the writes below fail.
            final ValueStore info = (ValueStore) graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
            // Costs are written with no fraction digits.
            final DecimalFormat format = new DecimalFormat("#.");
            for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                // Appends to any text already stored for the edge instead of replacing it.
                String text = info.getObject(e) == null ? "" : info.getObject(e) + " ";
                if(inTree.getBoolean(e)) {
                    text = text + "tree ";
                }
                info.put(e, text + "cost=" + format.format(costs.getDouble(e)));
            }
            graph.disposeNodeMap(treeDegree);
            graph.disposeEdgeMap((EdgeMap) costs.getDelegate());
            graph.disposeEdgeMap(inTree);
        }

        // turns the edges of the tree away from the root, starting at the
        // root if no edge is given.
        private void assignLevel(final int level, final Edge e) {
            // With no edge given the walk starts at findRoot; no candidate root leaves the graph
            // unoriented.
            final Node n = e == null ? findRoot() : e.getTarget();
            if(n == null) return;
            // The in-edges are copied first because reversing edges changes the node's edge lists
            // during iteration.
            for(EdgeCursor ec = new EdgeList(n.inEdges()).edges(); ec.ok(); ec.next()) {
                // Every in-edge except the one just arrived by is reversed, so afterwards the
                // node's only in-edge is its parent edge.
                if(ec.edge() != e) {
                    graph.reverseEdge(ec.edge());
                }
                if(Tuning.DEBUG != 0) break;
            }
            // Recursing along the out-edges orients each subtree in turn; recursion depth equals
            // the depth of the tree.
            for(EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                assignLevel(level + 1, ec.edge());
                if(Tuning.DEBUG != 0) break;
            }
        }

        // the last node with more than one edge that is not a routed point.
        private Node findRoot() {
            // Nodes are scanned in graph order and the last match wins.
            Node root = null;
            for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                final Node n = nc.node();
                if(n.degree() > 1 && !routedNodes.contains(graph.getCenter(n))) {
                    root = n;
                }
                if(Tuning.DEBUG != 0) break;
            }
            return root;
        }
    }

    /**
     * Lays edges of a template graph along paths in a tree-shaped source graph. Levels count nodes
     * from a start leaf, reachedBy points one step back toward that leaf, and paths are found by
     * climbing both ends to a common node; source edges no path uses can be attached afterwards as
     * spurs.
     */
    static class TemplateBuilder {

        /**
         * sourceGraph holds the tree that is walked; templateGraph owns the edges whose paths are
         * set.
         */
        private LayoutGraph sourceGraph;
        private LayoutGraph templateGraph;

        /**
         * Maps node centers to source nodes; filled while levels are propagated.
         */
        private Map nodeMap;
        /**
         * For each reached node, the edge leading one step back toward the start leaf.
         */
        private NodeMap reachedBy;

        /**
         * Map each template edge to a source edge whose target is the start or the end node of its
         * path.
         */
        private DataProvider sourceEnds, targetEnds;
        /**
         * Accepts nodes of degree 1; traversal starts at such leaves and does not expand past
         * them.
         */
        private DataProvider leafFilter;

        /**
         * Source edges not yet covered by any path or spur; mergeEdge consumes them.
         */
        private Set pendingEdges;
        /**
         * Level of each source node, where 0 means not reached.
         */
        private NodeMap levels;

        /**
         * Maps each point on a set path to the template edge that owns it; mergeEdge attaches
         * spurs at owned points.
         */
        private HashMap edgeOwner;
        /**
         * Template edges whose path could not be found; kept after cleanup for getUnroutedEdges.
         */
        private EdgeList unroutedEdges;

        private boolean mergeUnused = true;

        // if true, the edges of the source graph that no route uses are
        // merged into the routes.
        boolean isMergeUnused() { return mergeUnused; }
        void setMergeUnused(final boolean mergeUnused) { this.mergeUnused = mergeUnused; }

        // obtain all edges that could not be routed.
        EdgeList getUnroutedEdges() {
            return unroutedEdges;
        }

        /**
         * All template edges must belong to one LayoutGraph, taken from the first edge; src and
         * trg give the source-graph end edge of each template edge.
         */
        void buildTemplate(final EdgeCursor ec,
                           final LayoutGraph srcGraph, final DataProvider src, final DataProvider trg) {
            // An empty cursor sets no paths and leaves no state behind.
            if(ec.size() == 0) return;
            ec.toFirst();

            if(!(ec.edge().getGraph() instanceof LayoutGraph)) throw new IllegalStateException("Edges must be part of a LayoutGraph.");
            this.templateGraph = (LayoutGraph) ec.edge().getGraph();

            this.sourceGraph = srcGraph;
            this.sourceEnds = src;
            this.targetEnds = trg;

            // State must exist before levels are propagated, and levels must exist before any path
            // is searched.
            initState();
            propagateLevels();

            // Every source edge starts as pending; paths and spurs remove the edges they cover.
            for(EdgeCursor ec2 = srcGraph.edges(); ec2.ok(); ec2.next()) {
                pendingEdges.add(ec2.edge());
                if(Tuning.DEBUG != 0) break;
            }

            ec.toFirst();
            for( ; ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                routeEdge(e);

                if(Tuning.DEBUG != 0) return;
            }

            // Merging stops once every pending edge has been attached somewhere.
            while(mergeUnused && !pendingEdges.isEmpty()) {
                final Edge e = (Edge) pendingEdges.iterator().next();
                mergeEdge(e, edgeOwner);

                if(Tuning.DEBUG != 0) break;
            }
            // Releases the node maps and references; the unrouted list stays readable.
            cleanup();
        }

        private void initState() {
            // Node maps are created on the source graph, so they must be disposed on it in
            // cleanup.
            this.reachedBy = sourceGraph.createNodeMap();
            this.levels = sourceGraph.createNodeMap();

            nodeMap = new HashMap();
            edgeOwner = new HashMap();

            pendingEdges = new HashSet();
            unroutedEdges = new EdgeList();

            // Answers false for anything that is not a node; a node is a leaf when its degree is
            // 1.
            leafFilter = new AbstractPredicate() {
                    public Object getObject(final Object o) { return getBoolean(o); }
                    public boolean getBoolean(final Object o) {
                        if(!(o instanceof Node)) return false;
                        return ((Node) o).degree() == 1;
                    }
                };
        }

        private void cleanup() {
            // Disposes the maps created in initState.
            sourceGraph.disposeNodeMap(levels);
            sourceGraph.disposeNodeMap(reachedBy);

            pendingEdges = null;
            edgeOwner = null;

            sourceEnds = targetEnds = null;
            sourceGraph = null;
        }

        private void routeEdge(final Edge e) {
            try {
                // find a path in the source graph between the nodes
                // that the given maps assign to the edge.
                final Node fst = ((Edge) sourceEnds.getObject(e)).getTarget();
                final Node lst = ((Edge) targetEnds.getObject(e)).getTarget();

                // The start and end nodes are the targets of the end edges from the two maps,
                // which are the nodes routeEdge connects.
                LinkedItemList l;
                // Both ends on one node need a loop path, since pathBetween would return a single
                // point.
                if(fst.equals(lst)) {
                    l = pathFromNode(fst);
                    if(Tuning.DEBUG != 0) l = pathBetween(fst, lst);
                } else {
                    l = pathBetween(fst, lst);
                }

                // The point list is set as the template edge's path.
                templateGraph.setPath(e, l);

                // Each point on the path becomes owned by this template edge; a point on several
                // paths is owned by the edge routed last.
                for(Cursor c = l.cursor(); c.ok(); c.next()) {
                    final Point p = (Point) c.current();
                    edgeOwner.put(p, e);
                    if(Tuning.DEBUG != 0) return;
                }
            } catch(IllegalStateException ex) {
                // A node without a level makes pathBetween throw; the edge is recorded as unrouted
                // and keeps its old path.
                unroutedEdges.add(e);
            }
        }

        /**
         * Attaches one pending source edge to a path as a spur; targets is the ownership map
         * filled by routeEdge.
         */
        private void mergeEdge(final Edge e, final Map targets) {
            Point src, trg;
            // If neither end is owned yet, the edge by which one of its ends was reached is merged
            // first, then this edge is tried again.
            if(!targets.containsKey(sourceGraph.getCenter(e.getSource())) &&
               !targets.containsKey(sourceGraph.getCenter(e.getTarget()))) {
                // merge edges recursively, stepping towards a leaf
                Edge next = (Edge) reachedBy.getObject(e.getSource());
                // Falls back to the edge at the target side when the source has no reached-by edge
                // or was reached by this very edge.
                if(next == null || next == e) next = (Edge) reachedBy.getObject(e.getTarget());
                mergeEdge(next, targets);
                // The recursive merge should have made one of this edge's ends owned, so the retry
                // takes one of the branches below.
                mergeEdge(e, targets); // after merge try again.
                return;
            } else if(targets.containsKey(sourceGraph.getCenter(e.getSource()))) {
                src = sourceGraph.getCenter(e.getSource());
                trg = sourceGraph.getCenter(e.getTarget());
                if(Tuning.DEBUG != 0) {
                    src = sourceGraph.getCenter(e.getTarget());
                    trg = sourceGraph.getCenter(e.getSource());
                }
            } else {
                src = sourceGraph.getCenter(e.getTarget());
                trg = sourceGraph.getCenter(e.getSource());
            }

            // insert a spur to the new point into the owning edge
            final Edge edge = (Edge) targets.get(src);
            // The spur tip now belongs to the same template edge, so later spurs can attach to it.
            targets.put(trg, edge);
            pendingEdges.remove(e);

            // The owner's path is rounded so its points compare equal to the rounded centers used
            // as keys.
            final Point[] old = BusRoutingSupport.roundPoints(templateGraph.getPath(edge).points());
            final Point[] pts = new Point[old.length + 2];

            // For the path a, b, c with src b this copies a and b, adds trg, then copies b and c
            // again, giving a, b, trg, b, c: two points longer.
            int i = 0;
            while(true) {
                if(old[i].equals(src)) {
                    pts[i] = src;
                    break;
                }
                pts[i] = old[i];
                ++i;

                if(Tuning.DEBUG != 0) {
                    pts[i] = src;
                    break;
                }
            }

            // The spur tip follows the first occurrence of src, and the rest of the path resumes
            // from src.
            pts[i + 1] = trg;
            for( ; i < old.length; ++i) {
                pts[i + 2] = old[i];

                if(Tuning.DEBUG != 0) return;
            }
            // Replaces the owner's path with the one carrying the spur.
            templateGraph.setPath(edge, new Path(pts));
        }

        // path from the node to the source of its first edge and back.
        private LinkedItemList pathFromNode(final Node n) {
            // The loop goes out to the source of the node's first in-edge and back, so the path
            // has four points with the middle two equal.
            final LinkedItemList l = new LinkedItemList();
            l.add(sourceGraph.getCenter(n));
            l.add(sourceGraph.getCenter(n.firstInEdge().getSource()));
            l.add(sourceGraph.getCenter(n.firstInEdge().getSource()));
            l.add(sourceGraph.getCenter(n));
            // The edge used by the loop is no longer pending.
            pendingEdges.remove(n.firstInEdge());
            return l;
        }

        // single path between the nodes, if there is a problem an exception
        // is thrown.
        private LinkedItemList pathBetween(final Node fst, final Node lst) {
            // A level of 0 means the node was never reached from the start leaf, so no path
            // exists.
            final int fstLvl = levels.getInt(fst);
            final int lstLvl = levels.getInt(lst);
            if(fstLvl == 0 || lstLvl == 0) throw new IllegalStateException("Reached level '0' which is not used in the template graph.");

            LinkedItemList result;
            // The deeper end steps one edge back toward the start leaf until both ends share a
            // level; each edge stepped over is no longer pending.
            if(lstLvl < fstLvl) {
                final Edge e = (Edge) reachedBy.getObject(fst);
                pendingEdges.remove(e);
                result = pathBetween(e.getOpposite(fst), lst);
                result.addFirst(sourceGraph.getCenter(fst));
            } else if(fstLvl < lstLvl) {
                final Edge e = (Edge) reachedBy.getObject(lst);
                pendingEdges.remove(e);
                result = pathBetween(fst, e.getOpposite(lst));
                result.addLast(sourceGraph.getCenter(lst));
            } else if(fst.equals(lst)) {
                result = new LinkedItemList();
                result.add(sourceGraph.getCenter(fst));
            } else {
                final Edge src = (Edge) reachedBy.getObject(fst);
                pendingEdges.remove(src);
                final Edge trg = (Edge) reachedBy.getObject(lst);
                pendingEdges.remove(trg);

                result = pathBetween(src.getOpposite(fst), trg.getOpposite(lst));
                result.addFirst(sourceGraph.getCenter(fst));
                result.addLast(sourceGraph.getCenter(lst));
            }
            return result;
        }

        // assigns levels to the nodes starting from the leaves of the source
        // graph and remembers the edge by which each node was reached.
        private void propagateLevels() {
            // Levels start at 1 on the first unvisited leaf; in a tree each other node gets one
            // more than its distance from that leaf.
            final NodeList stack = new NodeList();
            for(NodeCursor ec = sourceGraph.nodes(); ec.ok(); ec.next()) {
                final Node n = ec.node();
                // A node already leveled from an earlier leaf starts no new traversal.
                if(levels.getInt(n) > 0) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                if(leafFilter.getBoolean(n)) {
                    levels.putInt(n, 1);

                    nodeMap.put(sourceGraph.getCenter(n), n);
                    stack.pushNode(n);
                    while(!stack.isEmpty()) {
                        final Node parent = stack.pop();
                        // Children are one level deeper than the node they are reached from.
                        final int lvl = levels.getInt(parent) + 1;
                        for(EdgeCursor adj = parent.edges(); adj.ok(); adj.next()) {
                            final Edge e = adj.edge();
                            final Node curr = e.getOpposite(parent);
                            // A node that already has a level keeps it and its reached-by edge.
                            if(levels.getInt(curr) != 0) {
                                continue;
                            }
                            reachedBy.put(curr, e);
                            levels.putInt(curr, lvl);
                            nodeMap.put(sourceGraph.getCenter(curr), curr);
                            // Other leaves get a level but are not expanded, since their only edge
                            // leads back.
                            if(!leafFilter.getBoolean(curr)) stack.pushNode(curr);
                        }
                    }
                }

                if(Tuning.DEBUG != 0) break;
            }
        }
    } // class TemplateBuilder


    /*
     * an event of the sweep line. events at the same position are ordered
     * start, point, end.
     */
    private static class SweepEvent implements Comparable {

        /**
         * Their numeric order is used by compareTo: at the same position starts come first, then
         * points, then ends.
         */
        private final static int KIND_START = 0;
        private final static int KIND_POINT = 1;
        private final static int KIND_END = 2;

        /**
         * kind is one of the three constants; fixed is the contract flag; otherPoint is the
         * opposite end of a start or end event and null for a point event.
         */
        private final int kind;
        private final Point point;
        private final Point otherPoint;
        private final boolean horizontal;
        private final boolean fixed;

        // a point event
        private SweepEvent(final Point p, final boolean horizontal) {
            // Point events never carry the contract flag.
            this(p, null, KIND_POINT, horizontal, false);
        }

        private SweepEvent(final Point p, final Point sp, final int kind, final boolean horizontal, final boolean fixed) {
            this.otherPoint = sp;
            this.kind = kind;
            this.point = p;
            this.horizontal = horizontal;
            this.fixed = fixed;
        }

        private int getKind() { return kind; }

        /**
         * The position along the sweep line, picked by the event's orientation.
         */
        private double sweepPosition() { return BusRoutingSupport.coordOf(point, horizontal); }

        private Point getPoint() { return point; }

        private boolean isHorizontal() { return horizontal; }
        public boolean isFixed() { return fixed; }

        public int compareTo(final Object o) {
            final SweepEvent e = (SweepEvent) o;
            // Events are ordered by position, with ties broken by kind; kinds lie in 0..2, so the
            // subtraction cannot overflow.
            final int cmp = Double.compare(sweepPosition(), e.sweepPosition());
            if(cmp == 0) return getKind() - e.getKind();
            return cmp;
        }

        /**
         * Readable form listing kind, orientation, contract flag and point.
         */
        public String toString() {
            return "SweepEvent [" + kindName(kind) + ", horizontal=" + horizontal +
                ", fixed=" + fixed + ", " + point + ']';
        }

        private static String kindName(final int kind) {
            switch(kind) {
            case KIND_START: return "START";
            case KIND_POINT: return "POINT";
            case KIND_END: return "END";
            default:
                // Any value outside the three kinds prints as NONE.
                return "NONE";
            }
        }
    }

    /*
     * a straight edge with the points where other edges cross it.
     */
    private static class EdgeSegment implements BoundsProvider {

        /**
         * The wrapped edge, its straight line and its bounds for the sweep, plus the crossing
         * points found so far.
         */
        private final Edge edge;
        private final Line2D line;
        private final Bounds bounds;

        private final Set crossings;

        EdgeSegment(final Edge edge) {
            final Point[] pts = BusRoutingSupport.roundPoints(((LayoutGraph) edge.getGraph()).getPath(edge).points());
            // Only straight edges of exactly two path points can be wrapped.
            if(pts.length != 2) throw new IllegalArgumentException("Edge path length must be equal to 2.");
            // The two end points are sorted so the line and bounds start at the smaller point.
            Arrays.sort(pts);

            this.edge = edge;
            this.line = new Line2D.Double(pts[0].x, pts[0].y, pts[1].x, pts[1].y);
            // For an axis-parallel edge one extent is zero, since its ends share an x or a y
            // coordinate.
            this.bounds = new Bounds(pts[0].x, pts[0].y, pts[1].x - pts[0].x, pts[1].y - pts[0].y);

            this.crossings = new HashSet();
        }

        public Bounds getBounds() { return bounds; }
        Line2D getLine() { return line; }

        Edge getEdge() { return edge; }

        /**
         * A set, so the same crossing reported twice is stored once.
         */
        void addCrossing(final Point crossing) { crossings.add(crossing); }

        LinkedItemList collectPoints() {
            // Starts from the crossings and adds each end point only if it is not a crossing
            // already, so no point appears twice.
            final LinkedItemList result = new LinkedItemList(crossings);

            // add the end points of the edge unless they are crossings
            final Point[] pts = BusRoutingSupport.roundPoints(((LayoutGraph) edge.getGraph()).getPath(edge).points());
            if(!crossings.contains(pts[0])) result.add(pts[0]);
            if(!crossings.contains(pts[pts.length - 1])) result.add(pts[pts.length - 1]);

            // Sorting puts the points in order along the edge, as edgesFromPoints expects.
            Collections.sort(result);
            return result;
        }
    }

    // copies the edges of a routing graph into another graph.
    private static class GraphCopier {

        /**
         * Copies the edges of sourceGraph into targetGraph; nodeMapping maps points to existing
         * target nodes that copies attach to.
         */
        private LayoutGraph sourceGraph;

        private LayoutGraph targetGraph;
        private Map nodeMapping;

        /**
         * Copied nodes are keyed by their source center, so each point is copied once per copy
         * run.
         */
        private final HashMap copiedNodes = new HashMap();
        /**
         * Existing target nodes used directly as edge ends; edges at them get explicit end points.
         */
        private NodeMap fixedNodes;

        private ValueStore costProvider;

        /**
         * A fresh list per copy run; it is handed to the caller and not cleared by resetCopy.
         */
        private EdgeList copiedEdges;

        private void initCopy(final LayoutGraph targetGraph,
                              final LayoutGraph srcGraph, final Map nodeMapping) {
            // Fields are set for one copy run and cleared again by resetCopy.
            this.sourceGraph = srcGraph;
            this.targetGraph = targetGraph;
            this.nodeMapping = nodeMapping;
            this.copiedEdges = new EdgeList();
            this.fixedNodes = targetGraph.createNodeMap();
            this.costProvider = null;
        }

        private void resetCopy() {
            // Clears per-run state so the next copy starts fresh.
            copiedNodes.clear();
            targetGraph.disposeNodeMap(fixedNodes);
            costProvider = null;
            sourceGraph = null;
            targetGraph = null;
            nodeMapping = null;
        }

        EdgeList copyGraph(final LayoutGraph targetGraph,
                        final LayoutGraph srcGraph, final Map nodeMapping) {
            initCopy(targetGraph, srcGraph, nodeMapping);

            // Each source edge becomes one target edge between the copies of its ends.
            for(EdgeCursor ec = srcGraph.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                final Node src = copyNode(e.getSource());
                final Node trg = copyNode(e.getTarget());
                final Edge e_p = targetGraph.createEdge(src, trg);
                copiedEdges.add(e_p);

                if(Tuning.DEBUG != 0) break;

                // At an existing node the edge ends exactly at the source center instead of the
                // node's own center.
                if(fixedNodes.getBoolean(src))
                    targetGraph.setSourcePoint(e_p, srcGraph.getCenter(e.getSource()));
                if(fixedNodes.getBoolean(trg))
                    targetGraph.setTargetPoint(e_p, srcGraph.getCenter(e.getTarget()));
            }
            resetCopy();
            return copiedEdges;
        }

        private Node copyNode(final Node n) {
            final Point pt = sourceGraph.getCenter(n);
            // Points with no existing node in the mapping get a plain copy.
            if(nodeMapping == null || !nodeMapping.containsKey(pt)) return createNode(n);

            // A leaf at a mapped point is the end node itself, so the existing node is used in its
            // place.
            if(n.degree() == 1) {
                // fixed node, don't copy
                final Node p = (Node) nodeMapping.get(pt);
                fixedNodes.putBoolean(p, true);
                return p;
            } else { // create a connection to the other node
                // only if it hasn't been created yet
                if(copiedNodes.containsKey(pt)) return (Node) copiedNodes.get(pt);

                // An inner node at a mapped point gets a copy plus a connector edge to the
                // existing node, ending at that point; later requests for the point return the
                // copy and add no second connector.
                final Node p_n = createNode(n);
                final Node p = (Node) nodeMapping.get(pt);
                final Edge e = targetGraph.createEdge(p_n, p);
                targetGraph.setTargetPoint(e, pt);
                copiedEdges.add(e);
                return p_n;
            }
        }

        private Node createNode(final Node n) {
            final Point pt = sourceGraph.getCenter(n);
            // Reuses the copy already made for this center.
            if(copiedNodes.containsKey(pt)) return (Node) copiedNodes.get(pt);

            final Node p = targetGraph.createNode();
            targetGraph.setCenter(p, pt);

            copiedNodes.put(pt, p);
            return p;
        }
    } // class GraphCopier

    // a cost map where higher stored values mean lower costs: the cost is
    // the base cost plus the distance to the highest stored value.
    private static class PenalizedCost implements ValueStore {
        /**
         * The underlying store of raw values; callers dispose it through getDelegate.
         */
        private final ValueStore delegate;

        /**
         * baseCost is added to every finite value; maxCost is the largest finite value stored so
         * far.
         */
        private final double baseCost;
        private double maxCost;

        private PenalizedCost(final ValueStore delegate, final double baseCost) {
            this.delegate = delegate;
            this.baseCost = baseCost;

            // Starts below every finite value, so the first finite put sets the maximum.
            this.maxCost = -Double.MAX_VALUE;
        }

        public ValueStore getDelegate() { return delegate; }

        public void put(final Object o, final Object value) {
            // Values that are not Doubles are ignored.
            if(!(value instanceof Double)) return;
            putDouble(o, ((Double) value).doubleValue());
        }

        public void putDouble(final Object o, final double d) {
            delegate.putDouble(o, d);

            // NaN and infinite values are stored but do not raise the maximum.
            if(!Double.isInfinite(d) && !Double.isNaN(d) && d > maxCost) {
                maxCost = d;
            }
        }

        public Object getObject(final Object o) {
            // Boxes the penalized cost, not the raw value.
            return new Double(getDouble(o));
        }

        public double getDouble(final Object o) {
            final double curr = delegate.getDouble(o);
            // NaN or infinite values cost 0, so such entries are the cheapest of all.
            if(Double.isNaN(curr) || Double.isInfinite(curr)) return 0.0d;
            // The weight is base plus the gap to the maximum: with base 1 and stored values 3 and
            // 5 this gives 3 and 1; it depends on every value stored so far, so it is read only
            // after all puts.
            return baseCost + Math.max(maxCost - curr, 0.0d);
        }

        /**
         * Raw accessors bypass the penalty and return the stored values.
         */
        public Object getRaw(final Object o) {
            return delegate.getObject(o);
        }

        public double getRawCost(final Object o) {
            return delegate.getDouble(o);
        }

        public void putInt(final Object o, final int rank) {
            // Only double values are supported; int and boolean access throws.
            throw new UnsupportedOperationException();
        }

        public void putBoolean(final Object o, final boolean sink) {
            throw new UnsupportedOperationException();
        }

        public int getInt(final Object o) {
            throw new UnsupportedOperationException();
        }

        public boolean getBoolean(final Object o) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Prevents instantiation; all entry points are static.
     */
    private BusRouting() { }
}
