/*
 * Moves edge ends off inner nodes of the partition tree onto leaves, and later trims the edge
 * sequences recorded for the moved edges. normalize replaces each edge that touches a non-leaf
 * tree node with a new boundary edge between leaf keys and records the old edge's link target.
 * normalizeEdges then reads those link targets and cuts each linked section down to the part
 * running between an edge's endpoints, marking the rest deleted in the context.
 */
package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import routing.subgraph.tree.GraphNode;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.NodeUtils;
import routing.subgraph.tree.ValueNode;

public class GraphNormalizer {

    /**
     * lmap is optional; when given, each replacement edge takes over the old edge's entry, and
     * null skips that copy.
     */
    public static void normalize(RoutingContext rc, EdgeMap lmap) {
        boolean trace = RoutingContext.debugMode;
        Graph g = rc.getGraph();
        NodeTree t = rc.getPartition();
        // The loop walks a snapshot array, so creating and deleting edges inside it does not
        // disturb the iteration.
        Edge[] edges = g.edgeArray();
        for (int i = 0; i < edges.length; i++) {
            Edge h = edges[i];
            Node sy = h.getSource();
            Node ty = h.getTarget();
            ValueNode sv = t.getNode(sy);
            ValueNode tv = t.getNode(ty);
            boolean change = false;
            if (!sv.isLeaf()) {
                change = true;
                // A non-leaf end moves to the key of the first leaf under it; an edge whose two
                // ends are already leaves is kept as is.
                GraphNode v = NodeUtils.findFirstLeaf(sv);
                sy = ((ValueNode) v).getKey();
            }
            if (!tv.isLeaf()) {
                change = true;
                GraphNode v = NodeUtils.findFirstLeaf(tv);
                ty = ((ValueNode) v).getKey();
            }
            if (change) {
                Edge hp = g.createEdge(sy, ty);
                rc.markBoundary(hp);
                // The link target records which new edge replaced h, and normalizeEdges reads it
                // back after h is gone.
                rc.setLinkTarget(h, hp);
                if (lmap != null) {
                    lmap.put(hp, lmap.get(h));
                }
                // h is deleted only once its replacement, link and label are in place.
                g.deleteEdge(h);
            }
            if (trace) {
                return;
            }
        }
    }

    public static void normalize(RoutingContext rc) {
        normalize(rc, null);
    }

    public static void normalizeEdges(RoutingContext rc, EdgeList edges) {
        boolean trace = RoutingContext.debugMode;
        EdgeCursor ec = edges.cursor();
        while (ec.valid()) {
            Edge h = ec.edge();
            EdgeList eli = rc.getAnchorList(h);
            section: {
                // An edge with an anchor list is handled through the first and last edges of that
                // list, each trimmed to its own endpoints when it has a link target; without a
                // list the edge's own link target is used.
                if (eli != null) {
                    Edge fh = eli.first();
                    Edge lh = rc.getLinkTarget(fh);
                    if (lh != null) {
                        normalizeSection(rc, rc.getEdgeList(lh), fh.getSource(), fh.getTarget());
                    }
                    fh = eli.last();
                    lh = rc.getLinkTarget(fh);
                    if (lh == null) {
                        break section;
                    }
                    normalizeSection(rc, rc.getEdgeList(lh), fh.getSource(), fh.getTarget());
                    if (!trace) {
                        break section;
                    }
                }
                Edge lh = rc.getLinkTarget(h);
                if (lh != null) {
                    normalizeSection(rc, rc.getEdgeList(lh), h.getSource(), h.getTarget());
                }
            }
            ec.next();
            if (trace) {
                break;
            }
        }
    }

    // marks the edges of a section in front of the first edge leaving source,
    // and those from the first following edge leaving target on, as deleted
    private static void normalizeSection(RoutingContext rc, EdgeList section, Node source, Node target) {
        boolean trace = RoutingContext.debugMode;
        EdgeCursor ec = section.cursor();
        while (ec.valid()) {
            Node sr = ec.edge().getSource();
            if (trace) {
                if (sr != source) {
                    ec.next();
                }
                break;
            }
            if (sr == source) {
                break;
            }
            rc.markDeleted(ec.edge());
            ec.next();
        }
        // Example: for a section a→b, s→c, c→t, t→d with source s and target t, the first loop
        // marks a→b and stops at s→c, this loop skips s→c and c→t, and the last loop marks t→d; if
        // s never appears, the first loop marks every edge.
        while (!trace && ec.valid() && ec.edge().getSource() != target) {
            ec.next();
        }
        while (ec.valid()) {
            rc.markDeleted(ec.edge());
            ec.next();
            if (trace) {
                return;
            }
        }
    }

}
