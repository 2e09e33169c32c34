/*
 * Routes a graph's routable edges as orthogonal polylines whose two end points are both placed
 * using the port slots of the edge's source node. The constructor gathers the routable edges.
 * assignPorts files each edge into its source node's lazily created NodeInfo, choosing side slots
 * from the quarter-turn distance between the source and target sides. reserveOffsets requests the
 * slot offsets per node, and computeBends asks each NodeInfo for final coordinates, then appends
 * end stubs and bends to each edge's path. Those later steps read the per-node edge lists that
 * assignPorts fills, so it has to run first; finishEdges resets paths, and dispose drops all
 * shared state.
 */
package app.layout.ports;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;
import app.layout.ports.PathHelper.NodeInfo;
import app.layout.ports.PathHelper.SidePort;

class OrthogonalRouter {

    /**
     * Orders a node's edges. Edges whose ends lie on opposite sides (distance 2) go after all
     * others, and the rest are ordered by ascending source side index. Between two opposite-side
     * edges, the one with the larger smaller-side index comes first. Example: sides 1→3 and 0→2
     * have minima 1 and 0, so compare returns -1 + 0 = -1 and the 1→3 edge sorts first.
     */
    final class PortComparator implements Comparator {
        /**
         * Rank indexed by turn distance; only distance 2 gets rank 1, so distances 0, 1 and 3 tie
         * and fall through to the source side comparison.
         */
        int[] order = {0, 0, 1, 0};
        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge)o1;
            Edge e2 = (Edge)o2;
            PortConstraint scon1 = getSourcePort(e1);
            PortConstraint scon2 = getSourcePort(e2);
            PortConstraint tcon1 = getTargetPort(e1);
            PortConstraint tcon2 = getTargetPort(e2);
            // The same sideIndex arguments (2 for source, 0 for target) are used in assignPorts,
            // reserveOffsets and computeBends, so all of them agree on the indices being compared.
            int ss1 = PathHelper.sideIndex(scon1.getSide(), 2);
            int ss2 = PathHelper.sideIndex(scon2.getSide(), 2);
            int ts1 = PathHelper.sideIndex(tcon1.getSide(), 0);
            int ts2 = PathHelper.sideIndex(tcon2.getSide(), 0);
            // Quarter-turn distance from source side to target side, kept in 0..3 by adding 4 and
            // masking: ss=3, ts=0 gives (0 - 3 + 4) & 3 = 1.
            int d1 = (ts1 - ss1 + 4) & 3;
            int d2 = (ts2 - ss2 + 4) & 3;
            if (d1 == 2 && d2 == 2) {
                d1 = Math.min(ss1, ts1);
                d2 = Math.min(ss2, ts2);
                return -d1 + d2;
            }
            int r1 = order[d1];
            int r2 = order[d2];
            if (r1 == r2) {
                return ss1 - ss2;
            }
            return r1 - r2;
        }

    }

    private LayoutGraph graph;
    /**
     * Contains all routable edges which will be processed by this router.
     */
    private EdgeList edges;
    /**
     * Maps nodes to their NodeInfo instances.
     */
    private Map nodeInfos;
    private PathHelper pathHelper;
    /**
     * The space between the ports.
     */
    private double spacing = 20;
    /**
     * Single shared instance that assignPorts uses to re-sort each NodeInfo's edge list.
     */
    private Comparator comparator = new PortComparator();

    /**
     * Unit outward steps per side index: 0 moves toward negative y, 1 toward positive x, 2 toward
     * positive y, 3 toward negative x. computeBends scales them by a slot offset to push an end
     * point away from its side.
     */
    private static final double[] dx = {0, 1, 0, -1};
    private static final double[] dy = {-1, 0, 1, 0};
    private double weight;
    /**
     * Creates an instance of this router that will process the routable edges of the specified graph.
     */
    public OrthogonalRouter(LayoutGraph layoutGraph, PathHelper pathHelper) {
        this.pathHelper = pathHelper;
        this.graph = layoutGraph;
        this.edges = new EdgeList();
        nodeInfos = new HashMap();
        // Only routable edges are kept, and every later pass walks this list, so other edges are
        // never touched by the router.
        for (EdgeCursor ec = layoutGraph.edges(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            if (e.isRoutable()) {
                edges.offerFirst(e);
            }
        }
    }

    /**
     * Sets the space between ports.
     */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public boolean hasEdges() {
        return edges.size() > 0;
    }

    public void commitEdges() {
        for (ListCell lc = edges.firstNode(); lc != null; lc = lc.next()) {
            Edge e = (Edge) lc.value();
            graph.removeBends(e);
        }
    }

    /**
     * Clears both the bends and the EdgePath of each routable edge; computeBends only appends
     * points, so without this a second run would add to the old ones.
     */
    public void finishEdges() {
        for (ListCell lc = edges.firstNode(); lc != null; lc = lc.next()) {
            Edge e = (Edge) lc.value();
            graph.clearBends(e);
            graph.getPath(e).clear();
        }
    }

    /**
     * After this, any method that reads these fields throws NullPointerException, so it has to be
     * the last call on the router.
     */
    public void dispose() {
        graph = null;
        edges = null;
        nodeInfos = null;
        pathHelper = null;
    }

    /**
     * Returns a NodeInfo instance for the specified node.
     */
    public NodeInfo getNodeInfo(Node v) {
        // Created on first request from the node's layout at that moment; any call registers the
        // node, which is what makes computeBends process it.
        NodeInfo ni = (NodeInfo) nodeInfos.get(v);
        if (ni == null) {
            ni = new NodeInfo(graph.getNodeLayout(v));
            nodeInfos.put(v, ni);
        }
        return ni;
    }

    /**
     * Returns whether or not a NodeInfo instance has been registered for the specified node.
     */
    public boolean hasNodeInfo(Node v) {
        return nodeInfos.containsKey(v);
    }

    /**
     * Assigns this router's edges to their appropriate source and target ports.
     */
    public void assignPorts() {
        // Both ends of each edge are recorded on the source node's NodeInfo; the target node gets
        // no entry from this loop.
        for (ListCell lc = edges.firstNode(); lc != null; lc = lc.next()) {
            Edge e = (Edge) lc.value();
            Node v0 = e.source();
            NodeInfo ni = getNodeInfo(v0);
            ni.edges.add(e);

            PortConstraint scon = getSourcePort(e);
            PortConstraint tcon = getTargetPort(e);

            boolean sourceFree = !scon.isStrong();
            boolean targetFree = !tcon.isStrong();

            int ss = PathHelper.sideIndex(scon.getSide(), 2);
            int ts = PathHelper.sideIndex(tcon.getSide(), 0);

            // Free ends pick a slot from this distance, mirrored between the two ends. Same side
            // (d=0) shares the main slot, and d=3 takes the source side's first slot and the
            // target side's second. For d=1 and d=2 it is the reverse. Strong ends get no slot,
            // because computeBends snaps them onto their side instead.
            int d = (ts - ss + 4) & 3;

            if (sourceFree) {
                switch (d) {
                    case 0: ni.mainSlot(ss).edges.add(e); break;
                    case 1:
                    case 2: ni.secondSlot(ss).edges.add(e); break;
                    case 3: ni.firstSlot(ss).edges.add(e); break;
                }
            }

            if (targetFree) {
                switch (d) {
                    case 0: ni.mainSlot(ts).edges.add(e); break;
                    case 1:
                    case 2: ni.firstSlot(ts).edges.add(e); break;
                    case 3: ni.secondSlot(ts).edges.add(e); break;
                }
            }

            // Re-sorted after every insertion, so the list is in PortComparator order whatever
            // sequence the edges arrive in.
            ni.edges.sort(comparator);
        }
    }

    /**
     * Requests the offsets of the port slots used by the edges of the specified node.
     */
    public void reserveOffsets(Node v) {
        // Requests the same slots, in the same pattern per distance, that computeBends later reads
        // for each edge; the returned offsets are discarded here. For opposite sides it also
        // requests the coordinate of side (ss + 1) & 3, e.g. 0 when ss=3.
        NodeInfo ni = getNodeInfo(v);
        for (ListCell lc = ni.edges.firstNode(); lc != null; lc = lc.next()) {
            Edge e = (Edge) lc.value();
            PortConstraint scon = getSourcePort(e);
            PortConstraint tcon = getTargetPort(e);
            int ss = PathHelper.sideIndex(scon.getSide(), 2);
            int ts = PathHelper.sideIndex(tcon.getSide(), 0);
            switch ((ts - ss + 4) & 3) {
                case 0:
                    ni.mainSlot(ss).getOffset();
                    break;
                case 1:
                    ni.secondSlot(ss).getOffset();
                    ni.firstSlot(ts).getOffset();
                    break;
                case 2:
                    ni.secondSlot(ss).getOffset();
                    ni.sideCoordinate(ss + 1 & 3);
                    ni.firstSlot(ts).getOffset();
                    break;
                case 3:
                    ni.firstSlot(ss).getOffset();
                    ni.secondSlot(ts).getOffset();
                    break;
            }
        }
    }

    /**
     * Computes all bend locations for all assigned ports.
     */
    public void computeBends() {
        // Only nodes that already have a NodeInfo are visited. The layout is set again so compute
        // works on the node's current layout rather than the one captured at creation, and compute
        // runs before any slot coordinate is read.
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node n = nc.node();
            if (hasNodeInfo(n)) {
                NodeInfo ni = getNodeInfo(n);

                // update node layout
                ni.setLayout(graph.getNodeLayout(n));

                // compute coordinates for used ports
                ni.compute();

                // One list reused for every edge of this node and cleared at the top of each pass;
                // it ends up holding p0, the inner bends, then p1.
                LinkedItemList bends = new LinkedItemList();

                for (ListCell lc = ni.edges.firstNode(); lc != null; lc = lc.next()) {
                    Edge e = (Edge) lc.value();

                    bends.clear();

                    PortConstraint scon = getSourcePort(e);
                    PortConstraint tcon = getTargetPort(e);

                    int ss = PathHelper.sideIndex(scon.getSide(), 2);
                    int ts = PathHelper.sideIndex(tcon.getSide(), 0);

                    Point sp = null;
                    Point tp = null;
                    Point p0= null;
                    Point p1= null;
                    int d = (ts - ss + 4) & 3;

                    // A free source end takes the point of the slot picked by the same distance
                    // rule as assignPorts and is written back as the edge's source point.
                    if (!scon.isStrong()) {
                        switch (d) {
                            case 0: {
                                SidePort port = ni.mainSlot(ss);
                                sp = port.pointAt(port.getCoordinate(), 0);
                                break;
                            }
                            case 1:
                            case 2: {
                                SidePort port = ni.secondSlot(ss);
                                sp = port.pointAt(port.getCoordinate(), 0);
                                break;
                            }
                            case 3: {
                                SidePort port = ni.firstSlot(ss);
                                sp = port.pointAt(port.getCoordinate(), 0);
                                break;
                            }
                        }
                        graph.setSourcePoint(e, sp);
                    } else {
                        sp = graph.getSourcePoint(e);
                        if ((ss & 1) == 1) {
                            SidePort port = ni.mainSlot(ss);
                            sp = new Point(port.x, sp.y);
                        } else {
                            SidePort port = ni.mainSlot(ss);
                            sp = new Point(sp.x, port.y);
                        }
                    }
                    if (!tcon.isStrong()) {
                        switch (d) {
                            case 0: {
                                SidePort port = ni.mainSlot(ts);
                                tp = port.pointAt(port.getCoordinate(), 0);
                                break;
                            }
                            case 1:
                            case 2: {
                                SidePort port = ni.firstSlot(ts);
                                tp = port.pointAt(port.getCoordinate(), 0);
                                break;
                            }
                            case 3: {
                                SidePort port = ni.secondSlot(ts);
                                tp = port.pointAt(port.getCoordinate(), 0);
                                break;
                            }
                        }
                        graph.setTargetPoint(e, tp);
                    } else {
                        tp = graph.getTargetPoint(e);
                        if ((ts & 1) == 1) {
                            SidePort port = ni.mainSlot(ts);
                            tp = new Point(port.x, tp.y);
                        } else {
                            SidePort port = ni.mainSlot(ts);
                            tp = new Point(tp.x, port.y);
                        }
                    }

                    // p0 and p1 push each end outward by its slot offset along dx/dy, e.g. ss=1
                    // with offset 10 moves sp by (10, 0). In the same-side case both ends use the
                    // main slot's offset.
                    switch (d) {
                        case 0: {
                            SidePort port = ni.mainSlot(ss);
                            double off = port.getOffset();
                            port.setOffset(off);
                            double dx = OrthogonalRouter.dx[ss] * off;
                            double dy = OrthogonalRouter.dy[ss] * off;
                            p0 = new Point(sp.x +dx, sp.y + dy);

                            double ndx = OrthogonalRouter.dx[ts] * off;
                            double ndy = OrthogonalRouter.dy[ts] * off;
                            p1 = new Point(tp.x + ndx, tp.y + ndy);
                            break;
                        }
                        case 1: {
                            double off = ni.secondSlot(ss).getOffset();
                            double dx = OrthogonalRouter.dx[ss] * off;
                            double dy = OrthogonalRouter.dy[ss] * off;
                            p0 = new Point(sp.x +dx, sp.y + dy);

                            off = ni.firstSlot(ts).getOffset();
                            double ndx = OrthogonalRouter.dx[ts] * off;
                            double ndy = OrthogonalRouter.dy[ts] * off;
                            p1 = new Point(tp.x + ndx, tp.y + ndy);

                            // A single corner joins the two stubs: for an even source side p0
                            // leaves vertically, so the corner takes p1's x and p0's y; odd sides
                            // swap this.
                            if ((ss & 1) == 0) {
                                bends.add(new Point(p1.x, p0.y));
                            } else {
                                bends.add(new Point(p0.x, p1.y));
                            }

                            break;
                        }
                        case 2: {
                            // Opposite sides are joined along a line beside the side after the
                            // source side, e.g. ss=0 gives si=1. The line is horizontal when si is
                            // even and vertical when odd, and yields two bends that share its
                            // coordinate.
                            int si = ss + 1 & 3;
                            double off = ni.secondSlot(ss).getOffset();
                            double dx = OrthogonalRouter.dx[ss] * off;
                            double dy = OrthogonalRouter.dy[ss] * off;
                            p0 = new Point(sp.x +dx, sp.y + dy);

                            off = ni.firstSlot(ts).getOffset();
                            double ndx = OrthogonalRouter.dx[ts] * off;
                            double ndy = OrthogonalRouter.dy[ts] * off;
                            p1 = new Point(tp.x + ndx, tp.y + ndy);

                            SidePort port = ni.firstSlot(si);
                            double c1 = ni.sideCoordinate(si);
                            if ((si & 1) == 0) {
                                double yc = port.horizontalLine(0, c1);
                                bends.add(new Point(p0.x, yc));
                                bends.add(new Point(p1.x, yc));
                            } else {
                                double xc = port.verticalLine(0, c1);
                                bends.add(new Point(xc, p0.y));
                                bends.add(new Point(xc, p1.y));

                            }

                            break;
                        }
                        case 3: {
                            double off = ni.firstSlot(ss).getOffset();
                            double dx = OrthogonalRouter.dx[ss] * off;
                            double dy = OrthogonalRouter.dy[ss] * off;
                            p0 = new Point(sp.x +dx, sp.y + dy);

                            off = ni.secondSlot(ts).getOffset();
                            double ndx = OrthogonalRouter.dx[ts] * off;
                            double ndy = OrthogonalRouter.dy[ts] * off;
                            p1 = new Point(tp.x + ndx, tp.y + ndy);

                            if ((ss & 1) == 0) {
                                bends.add(new Point(p1.x, p0.y));
                            } else {
                                bends.add(new Point(p0.x, p1.y));
                            }
                            break;
                        }
                    }

                    // Stubs wrap the inner bends, and the whole chain is appended, in order, to
                    // the edge's existing path.
                    bends.prependNode(p0);
                    bends.appendNode(p1);

                    EdgePath bendPath = graph.getPath(e);
                    for (ListCell lcb = bends.firstNode(); lcb != null; lcb = lcb.next()) {
                        Point p = (Point) lcb.value();
                        bendPath.addPoint(p.x, p.y);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored source constraint unless it is missing or any-side. In that case it takes
     * the side of the target constraint, using the same side bytes that getTargetPort produces, so
     * the source follows the target's named side. With no target provider, or a target that is
     * missing or any-side, it falls back to byte 1, the byte a west target also maps to.
     */
    PortConstraint getSourcePort(Edge e) {
        DataProvider sdpc = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        PortConstraint scon = null;
        if (sdpc != null) {
            scon = (PortConstraint) sdpc.get(e);
        }

        if (scon == null || scon.isAnySide()) {
            DataProvider tdpc = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
            if (tdpc == null) {
                return PortConstraint.forSide((byte) 1);
            }
            PortConstraint tcon = (PortConstraint) tdpc.get(e);
            if (tcon != null && !tcon.isAnySide()) {
                if (tcon.isNorth()) {
                    return PortConstraint.forSide((byte) 8);
                } else if (tcon.isWest()) {
                    return PortConstraint.forSide((byte) 1);
                } else if (tcon.isSouth()) {
                    return PortConstraint.forSide((byte) 4);
                } else if (tcon.isEast()) {
                    return PortConstraint.forSide((byte) 2);
                }
            } else {
                return PortConstraint.forSide((byte) 1);
            }
        }
        return scon;
    }

    /**
     * Mirror of getSourcePort: a missing or any-side target constraint takes the source
     * constraint's side. With no source provider, or no fixed source side, it falls back to byte
     * 8, the byte a north source also maps to.
     */
    PortConstraint getTargetPort(Edge e) {
        DataProvider tdpc = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        PortConstraint tcon = null;
        if (tdpc != null) {
            tcon = (PortConstraint) tdpc.get(e);
        }
        if (tcon == null || tcon.isAnySide()) {
            DataProvider sdpc = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
            if (sdpc == null) {
                return PortConstraint.forSide((byte) 8);
            }
            PortConstraint scon = (PortConstraint) sdpc.get(e);
            if (scon != null && !scon.isAnySide()) {
                if (scon.isNorth()) {
                    return PortConstraint.forSide((byte) 8);
                } else if (scon.isWest()) {
                    return PortConstraint.forSide((byte) 1);
                } else if (scon.isSouth()) {
                    return PortConstraint.forSide((byte) 4);
                } else if (scon.isEast()) {
                    return PortConstraint.forSide((byte) 2);
                }
            } else {
                return PortConstraint.forSide((byte) 8);
            }
        }
        return tcon;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
