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

public class BusRouting {

    // groups the edges: an edge between two nodes that are not accepted by the
    // provider forms a group of its own, and each connected set of accepted
    // nodes yields the group of its edges.
    public static EdgeList[] extractPaths(final Graph graph, final DataProvider should) {
        final List result = new LinkedItemList();

        final NodeMap visited = graph.f();
        for(EdgeCursor ec = graph.int__3(); ec.do_(); ec.if_()) {
            final Edge e = ec.d();
            if(!should.if_(e.j()) && !should.if_(e.h())) {
                final EdgeList l = new EdgeList();
                l.add(e);
                result.add(l);
            }

            if(Tuning.DEBUG != 0) break;
        }

        for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
            final Node s = nc.b();
            if(!should.if_(s) || visited.if_(s)) {
                if(Tuning.DEBUG != 0) break;
                continue;
            }

            final EdgeList l = new EdgeList();
            final NodeList stack = new NodeList();
            stack.add(s);
            while(!stack.isEmpty()) {
                final Node n = stack.g();
                // A node can be pushed more than once before it is popped, so repeats are skipped
                // here.
                if(visited.if_(n)) continue;

                visited.a(n, true);
                for(EdgeCursor ec = n.char_(); ec.do_(); ec.if_()) {
                    final Node n2 = ec.d().for_(n);
                    if(!should.if_(n2)) l.add(ec.d());

                    if(should.if_(n2) && !visited.if_(n2)) {
                        stack.int_(n2);
                        l.add(ec.d());
                    }

                    if(Tuning.DEBUG != 0) break;
                }
            }
            // Components whose nodes have no edges form no group.
            if(!l.isEmpty()) result.add(l);
            if(Tuning.DEBUG != 0) break;
        }
        graph.a(visited);
        return (EdgeList[]) result.toArray(new EdgeList[result.size()]);
    }

    // routes the edge groups found by extractPaths.
    public static EdgeList routeBuses(final bf graph,
                                   final DataProvider should,
                                   final MutableObjectMap mapping) {
        final EdgeList[] edges = extractPaths(graph, should);
        return routeBuses(graph, edges, should, DataFactory.a(Boolean.FALSE), mapping);
    }

    // for each group, every pair of edges at two different outer nodes is
    // connected by a new edge. These edges are then laid out along the paths
    // of the routing graph built from the group.
    public static EdgeList routeBuses(final bf graph,
                                   final EdgeList[] edges,
                                   final DataProvider should,
                                   final DataProvider reverse,
                                   final MutableObjectMap mapping) {
        if(edges.length == 0) return new EdgeList();

        final EdgeMap srcMapping = graph.t();
        final EdgeMap trgMapping = graph.t();

        final GraphHider gs = new GraphHider(graph);
        gs.if_();

        // collect all edges that will be part of the routed graph.
        final EdgeList all = new EdgeList();
        final NodeList rem = new NodeList();
        for(int i = 0; i < edges.length; ++i) {
            final EdgeList l = edges[i];
            final Integer group = new Integer(i);
            gs.if__5(l);
            if(Tuning.DEBUG != 0) break;

            if(l.isEmpty()) {
                continue;
            }

            // split the connected nodes into the accepted ones and the others
            final NodeList free = new NodeList();
            final NodeList shy = new NodeList();
            for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
                final Node n = nc.b();
                // Nodes without edges take no part in the group.
                if(n.void_() == 0) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                if(should.if_(n)) {
                    shy.add(n);
                    if(Tuning.DEBUG != 0) free.add(n);
                } else {
                    free.add(n);
                }
                if(Tuning.DEBUG != 0) break;
            }
            // Accepted nodes are removed only after all groups are done, because later groups
            // still route over them.
            rem.addAll(shy);

            // with less than two other nodes there is nothing to connect.
            if(free.size() < 2) {
                gs.a(shy.f());
                continue;
            }
            // A single edge needs no bus and is kept with index 0, 0.
            if(l.size() == 1) {
                final Edge org = l.b();
                all.add(org);

                mapping.a(org, new EdgeGroupKey(group, reverse.if_(org), new Integer(0), new Integer(0)));
                gs.do_(org);
                continue;
            }

            final Node[] n = free.h();
            final EdgeList[] bundles = new EdgeList[n.length];
            for(int k = 0; k < n.length; ++k) {
                final Node from = n[k];
                bundles[k] = new EdgeList(from.char_());

                if(Tuning.DEBUG != 0) break;
            }

            // connect each edge at an outer node with each edge at every
            // following outer node.
            final EdgeList routed = new EdgeList();
            for(int k = 0; k < n.length; ++k) {
                final Node source = n[k];
                final EdgeList s = bundles[k];

                int num = 0;
                for(EdgeCursor ec = s.c(); ec.do_(); ec.if_()) {
                    final Edge e_s = ec.d();
                    final boolean sf = source.equals(e_s.j());
                    final Point p_s = (sf ?
                                       graph.void__3(e_s) :
                                       graph.h(e_s));
                    for(int h = k + 1; h < n.length; ++h) {
                        final Node target = n[h];
                        final EdgeList t = bundles[h];
                        int num2 = 0;
                        for(EdgeCursor ec2 = t.c(); ec2.do_(); ec2.if_()) {
                            final Edge e_t = ec2.d();
                            final boolean tf = target.equals(e_t.j());
                            final Point p_t = (tf ?
                                               graph.void__3(e_t) :
                                               graph.h(e_t));

                            final Edge c = graph.a(source, target);
                            graph.a(c, p_s);
                            graph.do__6(c, p_t);

                            // The new edge counts as reversed only when both original edges are.
                            mapping.a(c, new EdgeGroupKey(group, reverse.if_(e_s) && reverse.if_(e_t),
                                                          new Integer(num), new Integer(num2)));
                            // These maps first hold the original edges. They are replaced below by
                            // the matching path edges of the routing graph.
                            srcMapping.a(c, e_s);
                            trgMapping.a(c, e_t);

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
            gs.a(routed);
            final EdgeMap dummy = graph.t();

            // The routing graph stores, for each original edge, the path edge at its outer end.
            // That lets the new edges be traced to their routing-graph ends.
            final bf test_graph = buildRoutingGraph(graph, should, dummy);
            gs.if__5(routed);
            for(EdgeCursor ec = routed.c(); ec.do_(); ec.if_()) {
                final Edge c = ec.d();
                final Object o_s = srcMapping.for_(c);
                final Object o_t = trgMapping.for_(c);

                final Object t = dummy.for_(o_s);
                final Object t_o = dummy.for_(o_t);

                srcMapping.a(c, t);
                trgMapping.a(c, t_o);

                if(Tuning.DEBUG != 0) break;
            }

            final TemplateBuilder gen = new TemplateBuilder();
            gen.setRunning(false);
            gen.buildTemplate(routed.c(), test_graph, srcMapping, trgMapping);
            gs.a(shy.f());

            gs.if_();
            if(Tuning.DEBUG != 0) break;
        } // for
        gs.char_();
        // Accepted nodes are removed only after all groups are routed.
        for(NodeCursor nc = rem.f(); nc.do_(); nc.if_()) {
            graph.if__3(nc.b());

            if(Tuning.DEBUG != 0) break;
        }

        graph.a(srcMapping);
        graph.a(trgMapping);
        return all;
    }

    // routes the bus segments of the given edges and replaces their edges by
    // the routed bus edges. On failure the graph is restored.
    public static void routeSafely(final bf graph, final EdgeCursor ec,
                                   final DataProvider contract,
                                   final MutableObjectMap mapping) {
        final SweepHelper.BusSegment[] segments;
        segments = SweepHelper.createBusSegments(graph, ec, contract);

        final Map copies = new HashMap();
        graph.q();

        // remember the nodes that exist before the routing
        final NodeMap keep = graph.f();
        for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
            keep.a(nc.b(), true);

            if(Tuning.DEBUG != 0) break;
        }

        final GraphHider gs = new GraphHider(graph);
        try {
            for(int pos = 0; pos < segments.length; ++pos) {
                final SweepHelper.BusSegment bs = segments[pos];

                // transform the connections
                final Map endpoints = mapEndpoints(graph, bs.edgeCursor());

                final RouteBuilder builder = new RouteBuilder();
                for(EdgeCursor cursor = bs.edgeCursor(); cursor.do_(); cursor.if_()) {
                    final Edge e = cursor.d();
                    // Both ends are marked so that pruning keeps the spurs that lead to them.
                    final Point[] pts = SweepHelper.pathPoints(graph.g(e).new_());

                    builder.addPolyline(pts);
                    builder.markRouted(pts[0]);
                    builder.markRouted(pts[pts.length - 1]);
                }
                gs.a(bs.edgeCursor());
                builder.buildRoutes();

                final EdgeList l = new GraphCopier().copyGraph(graph, builder.graph, endpoints);
                copies.put(bs.getKey(), l);

                // add a mapping from the edges to the bus
                if(mapping != null) {
                    for(EdgeCursor ec2 = l.c(); ec2.do_(); ec2.if_()) {
                        mapping.a(ec2.d(), bs.getKey());

                        if(Tuning.DEBUG != 0) break;
                    }
                }
            }
            gs.char_();

            // remove the original edges of the segments
            for(int pos = 0; pos < segments.length; ++pos) {
                for(EdgeCursor cursor = segments[pos].edgeCursor(); cursor.do_(); cursor.if_()) {
                    graph.byte__3(cursor.d());
                }
            }
        } catch(IllegalStateException e) {
            for(Iterator it = copies.values().iterator(); it.hasNext(); ) {
                final EdgeList l = (EdgeList) it.next();
                for(EdgeCursor ec2 = l.c(); ec2.do_(); ec2.if_()) {
                    graph.byte__3(ec2.d());

                    if(Tuning.DEBUG != 0) break;
                }
            }
            for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
                final Node n = nc.b();
                if(!keep.if_(n)) {
                    graph.if__3(n);
                }
                if(Tuning.DEBUG != 0) break;
            }
            gs.char_();
            throw e;
        } finally {
            // Released on success and on failure alike.
            graph.a(keep);
            graph.void_();
        }
    }

    // routes the edges of a bus segment in their order along the given
    // obstacle segments and the already routed edges. Returns the edges
    // that could not be routed.
    static EdgeList collectUnroutable(final SweepHelper.BusSegment segment,
                                   final EdgeList l, final Collection obstacles) {
        final bf graph = segment.getGraph();

        // build the routing graph
        final RouteBuilder builder = new RouteBuilder();

        // 1. add constraints...
        if(obstacles != null) {
            for(Iterator it = obstacles.iterator(); it.hasNext(); ) {
                final app.geometry.Segment s = (app.geometry.Segment) it.next();
                builder.addSegment(s.new_(), s.int_(), true);
                if(Tuning.DEBUG != 0) break;
            }
        }

        // 2. copy the edges that are already routed.
        for(EdgeCursor ec = l.c(); ec.do_(); ec.if_()) {
            final Edge e = ec.d();
            final Point[] points = SweepHelper.pathPoints(graph.g(e).new_());
            builder.addPolyline(points);

            if(Tuning.DEBUG != 0) break;
        }

        // 3. mark the end points of the edges in their order
        for(EdgeCursor ec = segment.orderedCursor(); ec.do_(); ec.if_()) {
            final Edge e = ec.d();

            builder.markRouted(segment.sourceSegment(e).getPoint());
            builder.markRouted(segment.targetSegment(e).getPoint());

            if(Tuning.DEBUG != 0) break;
        }
        builder.buildRoutes();

        // only the edges whose end points are connected in the routing
        // graph are routed.
        final EdgeMap srcMapping = graph.t();
        final EdgeMap trtMapping = graph.t();

        final EdgeList optimized = new EdgeList();
        final EdgeList unrouted = new EdgeList();
        for(EdgeCursor ec = segment.orderedCursor(); ec.do_(); ec.if_()) {
            final Edge e = ec.d();

            final Node sn = (Node) builder.pointNodes.get(segment.sourceSegment(e).getPoint());
            final Node tn = (Node) builder.pointNodes.get(segment.targetSegment(e).getPoint());

            // An edge is unrouted when either end point has no node in the routing graph, or when
            // that node yields null from d().
            if(sn == null || sn.d() == null ||
               tn == null || tn.d() == null) {
                unrouted.add(e);

                if(Tuning.DEBUG != 0) {
                    optimized.add(e);
                    srcMapping.a(e, sn.d());
                    trtMapping.a(e, tn.d());
                }
            } else {
                optimized.add(e);
                srcMapping.a(e, sn.d());
                trtMapping.a(e, tn.d());
            }
            if(Tuning.DEBUG != 0) break;
        }

        // lay out the routed edges along the paths of the routing graph.
        final boolean running = segment.getSegment().getDirection() == 0;
        final TemplateBuilder gen = new TemplateBuilder();
        gen.setRunning(running);
        gen.buildTemplate(optimized.c(), builder.graph, srcMapping, trtMapping);
        graph.a(srcMapping);
        graph.a(trtMapping);
        return unrouted;
    }

    // maps the point keys of the end points of the edges to their end nodes.
    private static Map mapEndpoints(final bf graph, final EdgeCursor ec) {
        final Map result = new HashMap();

        for(ec.int_(); ec.do_(); ec.if_()) {
            final Edge e = ec.d();
            result.put(SweepHelper.pointKey(graph.f(e)), e.j());
            result.put(SweepHelper.pointKey(graph.b(e)), e.h());

            if(Tuning.DEBUG != 0) break;
        }
        return result;
    }

    // builds a graph of the accepted nodes and the paths of all edges, where
    // bends and ends at other nodes become small nodes. For each edge with an
    // end at another node, the path edge ending there is stored in the map.
    private static bf buildRoutingGraph(final bf graph, final DataProvider should, final EdgeMap mapping) {
        // Every bend and every end at a node that isn't accepted gets its own node, even when
        // points coincide.
        final bf result = new az();
        final NodeMap map = graph.f();

        final Rect r = new Rect(10.0d, 10.0d);
        for(NodeCursor ec = graph.b(); ec.do_(); ec.if_()) {
            final Node n = ec.b();
            if(should.if_(n)) {
                final Node n_p = result.try__2();
                result.a(n_p, graph.g(n));
                result.a(n_p, graph.e(n));
                map.a(n, n_p);
            }
            if(Tuning.DEBUG != 0) break;
        }

        for(EdgeCursor ec = graph.int__3(); ec.do_(); ec.if_()) {
            final Edge e = ec.d();

            Node src, trg;
            if(should.if_(e.j())) {
                src = (Node) map.for_(e.j());

                if(Tuning.DEBUG != 0) {
                    src = result.try__2();
                    result.a(src, r);
                    result.if__9(src, SweepHelper.pointKey(graph.f(e)));
                }
            } else {
                src = result.try__2();
                result.a(src, r);
                result.if__9(src, SweepHelper.pointKey(graph.f(e)));
            }

            if(should.if_(e.h())) {
                trg = (Node) map.for_(e.h());

                if(Tuning.DEBUG != 0) {
                    trg = result.try__2();
                    result.a(trg, r);
                    result.if__9(trg, SweepHelper.pointKey(graph.b(e)));
                }
            } else {
                trg = result.try__2();
                result.a(trg, r);
                result.if__9(trg, SweepHelper.pointKey(graph.b(e)));
            }

            final Point[] pts = graph.g(e).new_();
            final EdgeList l = new EdgeList();

            Node lastBend = src;
            for(int i = 1; i < pts.length - 1; ++i) {
                final Node p = result.try__2();
                result.a(p, r);
                result.if__9(p, SweepHelper.pointKey(pts[i]));

                l.add(result.a(lastBend, p));
                lastBend = p;

                if(Tuning.DEBUG != 0) break;
            }
            l.add(result.a(lastBend, trg));

            // For an edge that starts at a node that isn't accepted, the stored edge is the first
            // path edge, which is then turned. For an edge that ends there, it is the last path
            // edge. Either way, the stored edge's second end node is the outer point, which
            // TemplateBuilder.routeEdge reads.
            if(!should.if_(e.j())) {
                final Edge c = l.b();
                result.int_(c);
                mapping.a(e, c);
            } else if(!should.if_(e.h())) {
                mapping.a(e, l.void_());
            }
            if(Tuning.DEBUG != 0) break;
        }
        return result;
    }

    // order the points by their coordinate along the segment (depending on
    // the "fixedX" variable which describes the direction of the segment).
    private static Point[] orderPoints(final Point a, final Point b, final boolean fixedX) {
        // Equal coordinates put b first.
        if(SweepHelper.coordinate(a, fixedX) < SweepHelper.coordinate(b, fixedX)) return new Point[] { a, b };
        return new Point[] { b, a };
    }

    // builds a graph from orthogonal segments and reduces it to a tree.
    static class RouteBuilder {
        private final bf graph = new az();
        private final Map pointNodes;

        private final Map horizontalEvents = new HashMap();
        private final Map verticalEvents = new HashMap();

        private final EdgeMap treeMarks;
        private final Set routedNodes;

        RouteBuilder() {
            this.pointNodes = new HashMap();
            this.treeMarks = GraphFactory.if__6();
            this.routedNodes = new HashSet();
        }

        // flush all event buckets.
        void flushEvents() {
            // Every bucket must be processed before splitCrossings, which needs all edges to
            // exist.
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
            splitCrossings();
            mergeOverlaps();
        }

        /**
         * Order matters. Crossings and overlaps are resolved before the tree is pruned, and
         * isolated nodes are removed before the single-edge case is checked. Edges are then turned
         * away from the root.
         */
        void buildRoutes() {
            flushEvents();

            pruneToTree();
            collapseEdges();
            mergeSingleEdge();

            assignLevel(1, null);
        }

        // gets the underlying graph
        bf getGraph() { return graph; }

        void markRouted(final Point p) {
            routedNodes.add(p);
        }

        void addPolyline(final Point[] pts) {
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

        /**
         * Segments with both ends equal are dropped. Diagonal segments throw, which aborts
         * routeSafely and makes it restore the graph.
         */
        void addSegment(final Point a, final Point b, final boolean contract) {
            final boolean fixedX = SweepHelper.sameValue(a.if_(), b.if_());
            final boolean fixedY = SweepHelper.sameValue(a.a(), b.a());

            if(fixedX && fixedY) return; // zero-segment
            if(!fixedX && !fixedY)
                throw new IllegalStateException("Segment is not orthogonal: " + a + " " + b);

            // Ordered by the varying coordinate, so pts[0] opens and pts[1] closes the segment.
            final Point[] pts = orderPoints(a, b, fixedX);

            // add point events for both ends and the start and end events
            // of the segment.
            addEvent(new SweepEvent(pts[0], !fixedX));
            addEvent(new SweepEvent(pts[1], !fixedX));

            addEvent(new SweepEvent(pts[0], pts[1], SweepEvent.KIND_START, fixedX, contract));
            addEvent(new SweepEvent(pts[1], pts[0], SweepEvent.KIND_END, fixedX, contract));
        }

        // puts the event into the bucket of its sweep line.
        private void addEvent(final SweepEvent e) {
            // A horizontal event is bucketed by one coordinate and a vertical one by the other, so
            // each bucket holds the events of one sweep line.
            final Double key = new Double(e.isHorizontal() ? e.getPoint().if_() : e.getPoint().a());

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

        private List collectSegments() {
            final List result = new LinkedList();
            result.addAll(collectPaths(true));
            result.addAll(collectPaths(false));
            return result;
        }

        // collects the horizontal or vertical paths of the graph.
        List collectPaths(final boolean horizontal) {
            final List sorted = new LinkedList();
            for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
                final Node n = nc.b();
                final Point p = graph.c(n);
                sorted.add(p);

                if(Tuning.DEBUG != 0) break;
            }
            Collections.sort(sorted);

            // build a path from each node that is not part of a path yet.
            final List result = new LinkedList();
            final NodeMap visited = graph.f();

            for(Iterator it = sorted.iterator(); it.hasNext(); ) {
                final Point p = (Point) it.next();
                final Node n = nodeFor(p);

                if(visited.if_(n)) continue;
                final SweepHelper.SegmentPath path = SweepHelper.SegmentPath.create(graph, n, horizontal);

                if(path.getEdges().size() == 0) continue;
                result.add(path);

                for(EdgeCursor ec = path.getEdges().c(); ec.do_(); ec.if_()) {
                    visited.a(ec.d().j(), true);
                    visited.a(ec.d().h(), true);

                    if(Tuning.DEBUG != 0) break;
                }
                if(Tuning.DEBUG != 0) break;
            }
            graph.a(visited);
            return result;
        }

        // expects the points to be sorted
        private Edge[] edgesFromPoints(final List points) {
            if(points.size() < 2) return new Edge[0];

            Node last = null;
            final List result = new LinkedList();
            for(Iterator it = points.iterator(); it.hasNext(); ) {
                final Point p = (Point) it.next();
                final Node curr = nodeFor(p);

                if(last != null && !curr.equals(last)) {
                    result.add(graph.a(last, curr));
                }
                if(last == null || !curr.equals(last)) {
                    last = curr;
                }

                if(Tuning.DEBUG != 0) break;
            }
            return (Edge[]) result.toArray(new Edge[result.size()]);
        }

        /**
         * Nodes are shared per point, so segments that meet at a point share one node.
         */
        private Node nodeFor(final Point p) {
            if(pointNodes.containsKey(p)) return (Node) pointNodes.get(p);

            final Node n = graph.try__2();
            graph.a(n, 10.0d, 10.0d);
            graph.for__5(n, p.a(), p.if_());

            pointNodes.put(p, n);
            return n;
        }

        /**
         * Sweeps one bucket of events in order. level counts the open segments and nonzero counts
         * the open contracted ones. Each collected point remembers whether a contracted segment
         * was open when it was added. When level drops back to 0, the run of points becomes
         * consecutive edges and those flags become the tree marks. An unmatched END or START
         * throws IllegalStateException, which routeSafely treats as a routing failure.
         */
        private void processEvents(final List l) {
            Collections.sort(l);

            int level = 0;
            int nonzero = 0;

            final LinkedItemList points = new LinkedItemList();
            final LinkedItemList nodeTrees = new LinkedItemList();

            for(Iterator it = l.iterator(); it.hasNext(); ) {
                final SweepEvent e = (SweepEvent) it.next();
                switch(e.getKind()) {
                case SweepEvent.KIND_START:
                    if(e.isFixed()) ++nonzero;
                    // A START at the same point as the last collected one only ORs its flag into
                    // that point, so a point is never added twice in a row.
                    if(points.isEmpty() || !e.getPoint().equals(points.byte__2())) {
                        points.add(e.getPoint());
                        nodeTrees.add(Boolean.valueOf(nonzero > 0));
                    } else {
                        final Boolean oldValue = (Boolean) nodeTrees.byte__2();
                        nodeTrees.try_().a(Boolean.valueOf(oldValue.booleanValue() || nonzero > 0));
                    }
                    ++level;
                    break;
                case SweepEvent.KIND_END:
                    // avoid creating the same point again
                    if(points.isEmpty() || !e.getPoint().equals(points.byte__2())) {
                        points.add(e.getPoint());
                        nodeTrees.add(Boolean.valueOf(nonzero > 0));
                    }
                    // The decrement happens before the fixed count is lowered, so the closing
                    // point still sees this segment as open.
                    if(--level == 0) {
                        final Edge[] edges = edgesFromPoints(points);

                        // mark each edge if its start point lies on a fixed segment
                        int index = 0;
                        for(Cursor ec = nodeTrees.a(); ec.do_(); ec.if_()) {
                            // edgesFromPoints can return fewer edges than there are points (n
                            // points give at most n - 1 edges), so surplus flags are dropped.
                            if(index >= edges.length) break;

                            Boolean markJoin = (Boolean) ec.for_();
                            treeMarks.a(edges[index], markJoin.booleanValue());
                            ++index;

                            if(Tuning.DEBUG != 0) break;
                        }

                        points.clear();
                        nodeTrees.clear();
                    } else if(level < 0) {
                        throw new IllegalStateException("Event list contains too many end events.");
                    }

                    if(e.isFixed()) --nonzero;
                    break;
                default:
                    // point events only count inside of a segment and
                    // never create the same point again
                    if(points.isEmpty() || e.getPoint().equals(points.byte__2())) {
                        break;
                    }
                    points.add(e.getPoint());
                    nodeTrees.add(Boolean.valueOf(nonzero > 0));
                    break;
                } // switch
                if(Tuning.DEBUG != 0) break;
            } // for
            if(level > 0) throw new IllegalStateException("Event list contains too many start events.");
        }

        // splits the edges at their crossings with other edges.
        private void splitCrossings() {
            // Every edge must be a straight two-point edge here, or EdgeSegment throws
            // IllegalArgumentException.
            final LinkedItemList bend_time_tree = new LinkedItemList();

            for(EdgeCursor ec = graph.int__3(); ec.do_(); ec.if_()) {
                bend_time_tree.add(new EdgeSegment(ec.d()));
                if(Tuning.DEBUG != 0) break;
            }

            // collect the crossing points of all pairs of segments
            IntervalSweep.a(bend_time_tree, new IntervalSweep.d_2() {
                    public void a(final Object a, final Object b) {
                        final EdgeSegment seg1 = (EdgeSegment) a;
                        final EdgeSegment seg2 = (EdgeSegment) b;
                        final Point2D p = SweepHelper.intersection(seg1.getLine(), seg2.getLine(), true);
                        if(p != null) {
                            final Point crossing = new Point(p.getX(), p.getY());
                            seg1.addCrossing(crossing);
                            seg2.addCrossing(crossing);
                        }
                    }
                });

            // replace each crossed edge by the edges between its points.
            for(Cursor c = bend_time_tree.a(); c.do_(); c.if_()) {
                final EdgeSegment seg = (EdgeSegment) c.for_();
                final LinkedItemList points = seg.collectPoints();

                // Two points means the edge has no inner crossing and is kept as it is.
                if(points.size() > 2) {
                    final Edge[] edges = edgesFromPoints(points);

                    // Pieces inherit the tree mark of the edge they replace.
                    if(treeMarks.if_(seg.getEdge())) {
                        for(int i = 0; i < edges.length; ++i) {
                            treeMarks.a(edges[i], true);
                            if(Tuning.DEBUG != 0) break;
                        }
                    }

                    // The original edge is rerouted onto the first piece and that piece's
                    // duplicate is removed. This keeps the original edge and its tree mark in
                    // place while the other pieces are new edges.
                    graph.if__4(seg.getEdge(), edges[0].j(), edges[0].h());
                    graph.byte__3(edges[0]);
                }
                if(Tuning.DEBUG != 0) break;
            }
        }

        // removes the bend nodes that lie in line with their two neighbors,
        // unless they are routed end points.
        private void mergeOverlaps() {
            // Iterates over a copy of the node list because nodes are removed inside the loop.
            for(NodeCursor nc = new NodeList(graph.b()).f(); nc.do_(); nc.if_()) {
                final Node n = nc.b();

                // consider only nodes with two edges
                if(n.void_() != 2 || routedNodes.contains(graph.c(n))) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                final EdgeList edges = new EdgeList(n.char_());
                final Edge e1 = edges.b();
                final Edge e2 = edges.void_();

                if(!Geometry.for__2(graph.c(e1.for_(n)),
                                 graph.c(e2.for_(n)),
                                 graph.c(n))) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                // reconnect the edges.
                if(e1.j() == n) {
                    graph.if__4(e1, edges.void_().for_(n), e1.h());

                    if(Tuning.DEBUG != 0)
                        graph.if__4(e1, e1.h(), edges.void_().for_(n));
                } else {
                    graph.if__4(e1, e1.h(), edges.void_().for_(n));
                }
                graph.byte__3(e2);
                graph.if__3(n);
                // The map is keyed by points, so removing by node leaves the map unchanged.
                pointNodes.remove(n);

                if(Tuning.DEBUG != 0) break;
            }
        }

        // removes the nodes that have no edges.
        private void collapseEdges() {
            final NodeList redundant = new NodeList();
            // Iterates over a copy because the removal follows afterwards.
            for(NodeCursor nc = new NodeList(graph.b()).f(); nc.do_(); nc.if_()) {
                if(nc.b().void_() == 0) {
                    redundant.add(nc.b());
                }
            }

            for(NodeCursor nc = redundant.f(); nc.do_(); nc.if_()) {
                graph.if__3(nc.b());
            }
        }

        // a graph with at most one edge gets a node in the middle of that
        // edge, connected to both of its ends.
        private void mergeSingleEdge() {
            if(graph.j() > 1) return;
            // With one edge, a middle node is inserted, so findRoot has a node with two edges.
            final Edge e = graph.s();
            graph.byte__3(e);
            final Node m = graph.try__2();
            graph.if__9(m, Point.a(graph.c(e.j()),
                                   graph.c(e.h())));
            graph.a(m, e.j());
            graph.a(m, e.h());
        }

        // costs of the path edges; with skipMarked, marked edges get no cost.
        private PenalizedCost createCosts(final boolean skipMarked) {
            final PenalizedCost costs = new PenalizedCost(graph.t(), 1.0d);
            // Each edge's cost comes from the path it belongs to. With skipMarked, marked edges
            // get NaN, which PenalizedCost turns into cost 0.
            for(Iterator it = collectSegments().iterator(); it.hasNext(); ) {
                final SweepHelper.SegmentPath path = (SweepHelper.SegmentPath) it.next();
                for(EdgeCursor ec = path.getEdges().c(); ec.do_(); ec.if_()) {
                    if(skipMarked && treeMarks.if_(ec.d())) {
                        costs.a(ec.d(), Double.NaN);
                    } else {
                        costs.a(ec.d(), path.getCost());
                    }
                }
            }
            return costs;
        }

        // keeps the spanning tree computed for the edge costs and removes
        // dangling edges that do not end at a routed point.
        private void pruneToTree() {
            // Marked edges cost nothing, so the spanning tree keeps them whenever it can.
            final PenalizedCost costs = createCosts(true);
            final EdgeList tree = y.e.d.a(graph, costs);
            final EdgeMap inTree = graph.t();
            SweepHelper.markEdges(inTree, tree);

            final EdgeList redundant = new EdgeList();
            for(EdgeCursor ec = graph.int__3(); ec.do_(); ec.if_()) {
                if(!inTree.if_(ec.d())) {
                    redundant.add(ec.d());
                }
            }

            // Removing an edge can leave a dangling end. If that end is not a routed point, its
            // remaining edge is queued too, so whole spurs are peeled off.
            while(!redundant.isEmpty()) {
                final Edge e = redundant.long_();
                graph.byte__3(e);
                final Node[] ends = {e.j(), e.h()};
                for(int i = 0; i < ends.length; ++i) {
                    final Node n = ends[i];
                    if(n.void_() == 1 && !routedNodes.contains(graph.c(n))) {
                        redundant.int_(n.d() != null ? n.d() : n.goto_());
                    }
                }
            }
            // The costs wrap an edge map made from the graph, which is handed back to the graph
            // here.
            graph.a((EdgeMap) costs.getDelegate());
        }

        // writes the cost and the tree membership of each edge to the debug
        // data provider of the graph.
        private void annotateDebugInfo() {
            final PenalizedCost costs = createCosts(true);
            final EdgeList tree = y.e.d.a(graph, costs);
            final EdgeMap inTree = graph.t();
            SweepHelper.markEdges(inTree, tree);

            // count the tree edges at each node
            final NodeMap treeDegree = graph.f();
            for(EdgeCursor ec = tree.c(); ec.do_(); ec.if_()) {
                final Edge e = ec.d();
                treeDegree.a(e.j(), treeDegree.a(e.j()) + 1);
                treeDegree.a(e.h(), treeDegree.a(e.h()) + 1);
            }

            // unmark the tree edges leading to tree leaves that are inner nodes
            final NodeList leaves = new NodeList();
            // Only nodes with tree degree 1 but more than one edge start the peeling, so real
            // leaves stay in the tree.
            for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
                final Node n = nc.b();
                if(treeDegree.a(n) == 1 && n.void_() > 1) {
                    leaves.add(n);
                }
            }
            // Each peeled edge lowers the tree degree of its other end. An end that drops to 1 is
            // peeled next.
            while(!leaves.isEmpty()) {
                final Node n = leaves.g();
                Edge e = null;
                for(EdgeCursor ec = n.char_(); ec.do_(); ec.if_()) {
                    e = ec.d();
                    if(inTree.if_(e)) break;
                }
                inTree.a(e, false);
                final Node n2 = e.for_(n);
                treeDegree.a(n2, treeDegree.a(n2) - 1);
                if(treeDegree.a(n2) == 1) {
                    leaves.int_(n2);
                }
            }

            final ValueStore info = (ValueStore) graph.if__2("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
            // Costs are printed without decimals, for example 4.0 becomes "4.".
            final DecimalFormat format = new DecimalFormat("#.");
            for(EdgeCursor ec = graph.int__3(); ec.do_(); ec.if_()) {
                final Edge e = ec.d();
                String text = info.for_(e) == null ? "" : info.for_(e) + " ";
                if(inTree.if_(e)) {
                    text = text + "tree ";
                }
                info.a(e, text + "cost=" + format.format(costs.do_(e)));
            }
            graph.a(treeDegree);
            graph.a((EdgeMap) costs.getDelegate());
            graph.a(inTree);
        }

        // turns the edges of the tree away from the root, starting at the
        // root if no edge is given.
        private void assignLevel(final int level, final Edge e) {
            // Recursion depth equals the depth of the tree. At the root, every edge is turned.
            // Below it, every edge except the one it was reached by is turned.
            final Node n = e == null ? findRoot() : e.h();
            for(EdgeCursor ec = new EdgeList(n.long_()).c(); ec.do_(); ec.if_()) {
                if(ec.d() != e) {
                    graph.int_(ec.d());
                }
                if(Tuning.DEBUG != 0) break;
            }
            for(EdgeCursor ec = n.byte_(); ec.do_(); ec.if_()) {
                assignLevel(level + 1, ec.d());
                if(Tuning.DEBUG != 0) break;
            }
        }

        // the last node with more than one edge that is not a routed point.
        private Node findRoot() {
            Node root = null;
            for(NodeCursor nc = graph.b(); nc.do_(); nc.if_()) {
                final Node n = nc.b();
                if(n.void_() > 1 && !routedNodes.contains(graph.c(n))) {
                    root = n;
                }
                if(Tuning.DEBUG != 0) break;
            }
            return root;
        }
    }

    /**
     * Lays the given edges along paths of a tree-shaped source graph. The end nodes of each edge
     * are found through the two maps, and the edge takes the point path between them.
     */
    static class TemplateBuilder {

        private bf sourceGraph;
        private bf templateGraph;

        private Map nodeMap;
        private NodeMap visited;

        private DataProvider sourceFilter, targetFilter;
        private DataProvider keepFilter;

        private Set pendingEdges;
        private NodeMap levels;

        private HashMap edgeOwner;
        private EdgeList unroutedEdges;

        private boolean running = true;

        // if true, the edges of the source graph that no route uses are
        // merged into the routes.
        boolean isRunning() { return running; }
        void setRunning(final boolean running) { this.running = running; }

        // obtain all edges that could not be routed.
        EdgeList getUnroutedEdges() {
            return unroutedEdges;
        }

        void buildTemplate(final EdgeCursor ec,
                           final bf srcGraph, final DataProvider src, final DataProvider trg) {
            // An empty cursor leaves the builder untouched.
            if(ec.new_() == 0) return;
            ec.int_();

            if(!(ec.d().n() instanceof bf)) throw new IllegalStateException("Edges must be part of a LayoutGraph.");
            this.templateGraph = (bf) ec.d().n();

            this.sourceGraph = srcGraph;
            this.sourceFilter = src;
            this.targetFilter = trg;

            initState();
            propagateLevels();

            // All source edges start as pending. Routing and merging remove the edges they use, so
            // the rest are the edges no route covers.
            for(EdgeCursor ec2 = srcGraph.int__3(); ec2.do_(); ec2.if_()) {
                pendingEdges.add(ec2.d());
                if(Tuning.DEBUG != 0) break;
            }

            ec.int_();
            for( ; ec.do_(); ec.if_()) {
                final Edge e = ec.d();
                routeEdge(e);

                if(Tuning.DEBUG != 0) return;
            }

            // mergeEdge removes e from pendingEdges, so the loop ends once every unused edge is
            // merged.
            while(running && !pendingEdges.isEmpty()) {
                final Edge e = (Edge) pendingEdges.iterator().next();
                mergeEdge(e, edgeOwner);

                if(Tuning.DEBUG != 0) break;
            }
            cleanup();
        }

        private void initState() {
            this.visited = sourceGraph.f();
            this.levels = sourceGraph.f();

            nodeMap = new HashMap();
            edgeOwner = new HashMap();

            pendingEdges = new HashSet();
            unroutedEdges = new EdgeList();

            // Nodes with exactly one edge are the leaves where the level search starts and stops.
            keepFilter = new AbstractPredicate() {
                    public Object for_(final Object o) { return if_(o); }
                    public boolean if_(final Object o) {
                        if(!(o instanceof Node)) return false;
                        return ((Node) o).void_() == 1;
                    }
                };
        }

        private void cleanup() {
            sourceGraph.a(levels);
            sourceGraph.a(visited);

            pendingEdges = null;
            edgeOwner = null;

            sourceFilter = targetFilter = null;
            sourceGraph = null;
        }

        private void routeEdge(final Edge e) {
            try {
                // find a path in the source graph between the nodes
                // that the given maps assign to the edge.
                final Node fst = ((Edge) sourceFilter.for_(e)).h();
                final Node lst = ((Edge) targetFilter.for_(e)).h();

                LinkedItemList l;
                if(fst.equals(lst)) {
                    l = pathFromNode(fst);
                    if(Tuning.DEBUG != 0) l = pathBetween(fst, lst);
                } else {
                    l = pathBetween(fst, lst);
                }

                templateGraph.if__11(e, l);

                for(Cursor c = l.a(); c.do_(); c.if_()) {
                    final Point p = (Point) c.for_();
                    edgeOwner.put(p, e);
                    if(Tuning.DEBUG != 0) return;
                }
            } catch(IllegalStateException ex) {
                unroutedEdges.add(e);
            }
        }

        /**
         * Attaches an unused source edge to the route that already owns one of its end points. The
         * edge's new point is inserted as a spur.
         */
        private void mergeEdge(final Edge e, final Map targets) {
            Point src, trg;
            // If neither end is owned yet, the edge reached at its first end is merged first, then
            // this edge is tried again.
            if(!targets.containsKey(sourceGraph.c(e.j())) &&
               !targets.containsKey(sourceGraph.c(e.h()))) {
                // merge edges recursively starting from the source
                mergeEdge(e.j().goto_(), targets);
                mergeEdge(e, targets); // after merge try again.
                return;
            } else if(targets.containsKey(sourceGraph.c(e.j()))) {
                src = sourceGraph.c(e.j());
                trg = sourceGraph.c(e.h());
                if(Tuning.DEBUG != 0) {
                    src = sourceGraph.c(e.h());
                    trg = sourceGraph.c(e.j());
                }
            } else {
                src = sourceGraph.c(e.h());
                trg = sourceGraph.c(e.j());
            }

            // insert a spur to the new point into the owning edge
            final Edge edge = (Edge) targets.get(src);
            // trg now belongs to the same edge, so edges hanging off it can merge later.
            targets.put(trg, edge);
            pendingEdges.remove(e);

            // The new path repeats src after the spur, so the route comes back to where it left.
            // For example, [A, B, C] with src B and trg T becomes [A, B, T, B, C], which needs two
            // more points.
            final Point[] old = SweepHelper.pathPoints(templateGraph.g(edge).new_());
            final Point[] pts = new Point[old.length + 2];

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

            pts[i + 1] = trg;
            for( ; i < old.length; ++i) {
                pts[i + 2] = old[i];

                if(Tuning.DEBUG != 0) return;
            }
            templateGraph.a(edge, new Path(pts));
        }

        // path from the node to the source of its first edge and back.
        private LinkedItemList pathFromNode(final Node n) {
            final LinkedItemList l = new LinkedItemList();
            l.add(sourceGraph.c(n));
            l.add(sourceGraph.c(n.d().j()));
            l.add(sourceGraph.c(n.d().j()));
            l.add(sourceGraph.c(n));
            pendingEdges.remove(n.d());
            return l;
        }

        // single path between the nodes, if there is a problem an exception
        // is thrown.
        private LinkedItemList pathBetween(final Node fst, final Node lst) {
            final int fstLvl = levels.a(fst);
            final int lstLvl = levels.a(lst);
            if(fstLvl == 0 || lstLvl == 0) throw new IllegalStateException("Reached level '0' which is not used in the template graph.");

            LinkedItemList result;
            if(lstLvl < fstLvl) {
                final Edge e = (Edge) visited.for_(fst);
                pendingEdges.remove(e);
                result = pathBetween(e.for_(fst), lst);
                result.do_(sourceGraph.c(fst));
            } else if(fstLvl < lstLvl) {
                final Edge e = (Edge) visited.for_(lst);
                pendingEdges.remove(e);
                result = pathBetween(fst, e.for_(lst));
                result.int_(sourceGraph.c(lst));
            } else if(fst.equals(lst)) {
                result = new LinkedItemList();
                result.add(sourceGraph.c(fst));
            } else {
                final Edge src = (Edge) visited.for_(fst);
                pendingEdges.remove(src);
                final Edge trg = (Edge) visited.for_(lst);
                pendingEdges.remove(trg);

                result = pathBetween(src.for_(fst), trg.for_(lst));
                result.do_(sourceGraph.c(fst));
                result.int_(sourceGraph.c(lst));
            }
            return result;
        }

        // assigns levels to the nodes starting from the leaves of the source
        // graph and remembers the edge by which each node was reached.
        private void propagateLevels() {
            final NodeList stack = new NodeList();
            for(NodeCursor ec = sourceGraph.b(); ec.do_(); ec.if_()) {
                final Node n = ec.b();
                if(levels.a(n) > 0) {
                    if(Tuning.DEBUG != 0) break;
                    continue;
                }

                if(keepFilter.if_(n)) {
                    levels.a(n, 1);

                    nodeMap.put(sourceGraph.c(n), n);
                    stack.int_(n);
                    while(!stack.isEmpty()) {
                        final Node parent = stack.g();
                        final int lvl = levels.a(parent) + 1;
                        for(EdgeCursor adj = parent.char_(); adj.do_(); adj.if_()) {
                            final Edge e = adj.d();
                            final Node curr = e.for_(parent);
                            // Nodes that already have a level keep their first level and edge.
                            if(levels.a(curr) != 0) {
                                continue;
                            }
                            visited.a(curr, e);
                            levels.a(curr, lvl);
                            nodeMap.put(sourceGraph.c(curr), curr);
                            if(!keepFilter.if_(curr)) stack.int_(curr);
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

        private final static int KIND_START = 0;
        private final static int KIND_POINT = 1;
        private final static int KIND_END = 2;

        private final int kind;
        private final Point point;
        private final Point otherPoint;
        private final boolean horizontal;
        private final boolean fixed;

        // a point event
        private SweepEvent(final Point p, final boolean horizontal) {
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

        private double sweepPosition() { return SweepHelper.coordinate(point, horizontal); }

        private Point getPoint() { return point; }

        private boolean isHorizontal() { return horizontal; }
        public boolean isFixed() { return fixed; }

        /**
         * At the same sweep position, kinds sort START (0), then POINT (1), then END (2). Segments
         * therefore open before points on them are seen and close after. Subtracting the kinds
         * cannot overflow because they lie in 0..2.
         */
        public int compareTo(final Object o) {
            final SweepEvent e = (SweepEvent) o;
            final int cmp = Double.compare(sweepPosition(), e.sweepPosition());
            if(cmp == 0) return getKind() - e.getKind();
            return cmp;
        }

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
                return "NONE";
            }
        }
    }

    /*
     * a straight edge with the points where other edges cross it.
     */
    private static class EdgeSegment implements BoundsProvider {

        private final Edge edge;
        private final Line2D line;
        private final Bounds bounds;

        private final Set crossings;

        /**
         * Only straight two-point edges are accepted. The points are sorted so the bounds have
         * nonnegative width and height.
         */
        EdgeSegment(final Edge edge) {
            final Point[] pts = SweepHelper.pathPoints(((bf) edge.n()).g(edge).new_());
            if(pts.length != 2) throw new IllegalArgumentException("Edge path length must be equal to 2.");
            Arrays.sort(pts);

            this.edge = edge;
            this.line = new Line2D.Double(pts[0].a, pts[0].for_, pts[1].a, pts[1].for_);
            this.bounds = new Bounds(pts[0].a, pts[0].for_, pts[1].a - pts[0].a, pts[1].for_ - pts[0].for_);

            this.crossings = new HashSet();
        }

        public Bounds a() { return bounds; }
        Line2D getLine() { return line; }

        Edge getEdge() { return edge; }

        void addCrossing(final Point crossing) { crossings.add(crossing); }

        /**
         * End points are added only when they are not already crossings, so no point appears
         * twice. Sorting puts the points in order along the edge for edgesFromPoints.
         */
        LinkedItemList collectPoints() {
            final LinkedItemList result = new LinkedItemList(crossings);

            // add the end points of the edge unless they are crossings
            final Point[] pts = SweepHelper.pathPoints(((bf) edge.n()).g(edge).new_());
            if(!crossings.contains(pts[0])) result.add(pts[0]);
            if(!crossings.contains(pts[pts.length - 1])) result.add(pts[pts.length - 1]);

            Collections.sort(result);
            return result;
        }
    }

    // copies the edges of a routing graph into another graph.
    private static class GraphCopier {

        private bf sourceGraph;

        private bf targetGraph;
        private Map nodeMapping;

        private final HashMap copiedNodes = new HashMap();
        private NodeMap fixedNodes;

        private ValueStore costProvider;

        private EdgeList copiedEdges;

        private void initCopy(final bf targetGraph,
                              final bf srcGraph, final Map nodeMapping) {
            this.sourceGraph = srcGraph;
            this.targetGraph = targetGraph;
            this.nodeMapping = nodeMapping;
            this.copiedEdges = new EdgeList();
            this.fixedNodes = targetGraph.f();
            this.costProvider = null;
        }

        private void resetCopy() {
            copiedNodes.clear();
            targetGraph.a(fixedNodes);
            costProvider = null;
            sourceGraph = null;
            targetGraph = null;
            nodeMapping = null;
        }

        EdgeList copyGraph(final bf targetGraph,
                        final bf srcGraph, final Map nodeMapping) {
            initCopy(targetGraph, srcGraph, nodeMapping);

            for(EdgeCursor ec = srcGraph.int__3(); ec.do_(); ec.if_()) {
                final Edge e = ec.d();
                final Node src = copyNode(e.j());
                final Node trg = copyNode(e.h());
                final Edge e_p = targetGraph.a(src, trg);
                copiedEdges.add(e_p);

                if(Tuning.DEBUG != 0) break;

                // An end at an existing node takes the routing point as its exact end point.
                if(fixedNodes.if_(src))
                    targetGraph.if__13(e_p, srcGraph.c(e.j()));
                if(fixedNodes.if_(trg))
                    targetGraph.for__6(e_p, srcGraph.c(e.h()));
            }
            resetCopy();
            return copiedEdges;
        }

        private Node copyNode(final Node n) {
            final Point pt = sourceGraph.c(n);
            if(nodeMapping == null || !nodeMapping.containsKey(pt)) return createNode(n);

            // A mapped node with one edge is the end node itself, so the copy ends there and its
            // point becomes the edge's end point.
            if(n.void_() == 1) {
                // fixed node, don't copy
                final Node p = (Node) nodeMapping.get(pt);
                fixedNodes.a(p, true);
                return p;
            } else { // create a connection to the other node
                // only if it hasn't been created yet
                if(copiedNodes.containsKey(pt)) return (Node) copiedNodes.get(pt);

                final Node p_n = createNode(n);
                final Node p = (Node) nodeMapping.get(pt);
                final Edge e = targetGraph.a(p_n, p);
                targetGraph.for__6(e, pt);
                copiedEdges.add(e);
                return p_n;
            }
        }

        private Node createNode(final Node n) {
            final Point pt = sourceGraph.c(n);
            if(copiedNodes.containsKey(pt)) return (Node) copiedNodes.get(pt);

            final Node p = targetGraph.try__2();
            targetGraph.if__9(p, pt);

            copiedNodes.put(pt, p);
            return p;
        }
    } // class GraphCopier

    // a cost map where higher stored values mean lower costs: the cost is
    // the base cost plus the distance to the highest stored value.
    private static class PenalizedCost implements ValueStore {
        private final ValueStore delegate;

        private final double baseCost;
        private double maxCost;

        private PenalizedCost(final ValueStore delegate, final double baseCost) {
            this.delegate = delegate;
            this.baseCost = baseCost;

            // Starts below any finite value so the first finite entry always becomes the maximum.
            this.maxCost = -Double.MAX_VALUE;
        }

        public ValueStore getDelegate() { return delegate; }

        public void a(final Object o, final Object value) {
            if(!(value instanceof Double)) return;
            a(o, ((Double) value).doubleValue());
        }

        public void a(final Object o, final double d) {
            delegate.a(o, d);

            if(!Double.isInfinite(d) && !Double.isNaN(d) && d > maxCost) {
                maxCost = d;
            }
        }

        public Object for_(final Object o) {
            return new Double(do_(o));
        }

        /**
         * NaN or infinite values cost 0. That is how edges marked by createCosts(true) become free
         * and are preferred by the tree. For example, with base 1 and maxCost 5, a stored 2 costs
         * 1 + 3 = 4 and a stored 5 costs 1. While nothing finite is stored, maxCost is -MAX_VALUE,
         * the difference clamps to 0, and every cost is the base cost.
         */
        public double do_(final Object o) {
            final double curr = delegate.do_(o);
            if(Double.isNaN(curr) || Double.isInfinite(curr)) return 0.0d;
            return baseCost + Math.max(maxCost - curr, 0.0d);
        }

        public Object getRaw(final Object o) {
            return delegate.for_(o);
        }

        public double getRawCost(final Object o) {
            return delegate.do_(o);
        }

        public void a(final Object o, final int rank) {
            throw new UnsupportedOperationException();
        }

        public void a(final Object o, final boolean sink) {
            throw new UnsupportedOperationException();
        }

        public int a(final Object o) {
            throw new UnsupportedOperationException();
        }

        public boolean if_(final Object o) {
            throw new UnsupportedOperationException();
        }
    }

    private BusRouting() { }
}
