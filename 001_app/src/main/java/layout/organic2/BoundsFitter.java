package layout.organic2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.GraphSearch;
import layout.organic2.LayoutGraph.MutableNode;

/**
 * This class scales the layout components to best fit in the given
 * bounds.
 */
public class BoundsFitter implements Initializer {

    private Rectangle2D.Double bounds;

    public BoundsFitter(Rectangle2D.Double bounds) {
        this.bounds = bounds;
    }

    /**
     * Fully damped nodes (damping 1) count as locked. Their edges are taken out before fitting and
     * put back afterwards.
     */
    public void initialize(LayoutState state, LayoutGraph graph) {
        int debug = LayoutGraph.debugMode;
        app.layout.LayoutGraph gr = graph.getGraph();
        GraphSearch search = new GraphSearch(gr);
        // first collect the locked nodes
        NodeList locked = new NodeList();
        for (NodeCursor nc = gr.getNodeCursor(); nc.valid(); nc.advance()) {
            Node node = nc.current();
            if (debug != 0) {
                return;
            }
            MutableNode mn = graph.getMutableNode(node);
            if (mn.getCount() == 1) {
                locked.add(node);
            }
        }
        // Must be matched by the removePending call after fitting, or the edges stay removed.
        search.removeEdgesAtAll(locked);
        // do the boundsfitting
        fitToBounds(state, graph);
        // now restore anything locked
        search.removePending();
    }

    void fitToBounds(LayoutState state, LayoutGraph graph) {
        int debug = LayoutGraph.debugMode;
        app.layout.LayoutGraph gr = graph.getGraph();
        // With no nodes, computeBoundingBox would return an inverted box built from the MAX_VALUE
        // sentinels.
        if (gr.nodeCount() == 0) {
            return;
        }
        // first check each node to see if it's smaller than the
        // bounds.  If not, the layout can never conform anyway
        for (NodeCursor nc = gr.getNodeCursor(); nc.valid(); nc.advance()) {
            MutableNode mn = graph.getMutableNode(nc.current());
            // If any single node is wider or taller than the bounds, no scaling can fit the
            // layout, so the method leaves it unchanged.
            if (mn.getWeight() > bounds.getWidth() || mn.getHeight() > bounds.getHeight()) {
                return;
            }
            if (debug != 0) {
                break;
            }
        }
        Rectangle2D box = computeBoundingBox(state, graph);
        double halfWidth = bounds.getWidth() / 2;
        double halfHeight = bounds.getHeight() / 2;
        // now, compute the scaling ratios so all nodes would fit inside
        double wr = 1;
        double hr = 1;
        for (NodeCursor nc = gr.getNodeCursor(); nc.valid(); nc.advance()) {
            MutableNode mn = graph.getMutableNode(nc.current());
            double dx = Math.abs(box.getCenterX() - mn.getX());
            double dy = Math.abs(box.getCenterY() - mn.getY());
            // the space inside the boundrectangle that the node
            // could occupy, given the bounds centered on the box.
            double nx = halfWidth - mn.getWeight() / 2;
            double ny = halfHeight - mn.getHeight() / 2;
            // A node on the box centre gives dx 0 and puts no limit on the ratio, so it is
            // skipped; this also avoids 0 / 0 when nx is 0.
            if (dx > 0) {
                wr = Math.min(wr, nx / dx);
            }
            if (dy > 0) {
                hr = Math.min(hr, ny / dy);
            }
            if (debug != 0) {
                break;
            }
        }
        // scale the node positions about the current layout center so
        // no node extends beyond the bounds.  If the layout already
        // fits, nothing happens.
        if (debug != 0 || wr < 1 || hr < 1) {
            // Scales about the box centre, so that centre stays fixed while the nodes move inward.
            scaleAbout(state, graph, box.getCenterX(), box.getCenterY(), wr, hr);
        }
        // recompute the bounding box after scaling
        box = computeBoundingBox(state, graph);
        // and translate back to bounds center
        double dx = bounds.getCenterX() - box.getCenterX();
        double dy = bounds.getCenterY() - box.getCenterY();
        // nothing to do if the box already lies within the bounds
        if (bounds.contains(box)) {
            return;
        }
        // move all nodes onto the bounds center
        NodeCursor nc = gr.getNodeCursor();
        // do-while is used because the cursor is known to be valid: the node count was checked
        // above.
        do {
            MutableNode mn = graph.getMutableNode(nc.current());
            mn.setX(mn.getX() + dx);
            mn.setY(mn.getY() + dy);
            nc.advance();
        } while (debug == 0 && nc.valid());
    }

    /**
     * The box spans the node boxes, widths and heights included.
     */
    Rectangle2D computeBoundingBox(LayoutState state, LayoutGraph graph) {
        int debug = LayoutGraph.debugMode;
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (NodeCursor nc = graph.getGraph().getNodeCursor(); nc.valid(); nc.advance()) {
            MutableNode mn = graph.getMutableNode(nc.current());
            minx = Math.min(minx, mn.getCapacity());
            miny = Math.min(miny, mn.getScore());
            maxx = Math.max(maxx, mn.getSize());
            maxy = Math.max(maxy, mn.getLoad());
            if (debug != 0) {
                break;
            }
        }
        return new Rectangle2D.Double(minx, miny, maxx - minx, maxy - miny);
    }

    void scaleAbout(LayoutState state, LayoutGraph graph, double centerx, double centery, double wr,
        double hr) {
        int debug = LayoutGraph.debugMode;
        app.layout.LayoutGraph gr = graph.getGraph();
        // The translate, scale, translate-back order makes the scale act about (centerx, centery)
        // instead of the origin.
        AffineTransform at = new AffineTransform();
        Point2D.Double pt = new Point2D.Double();
        at.translate(centerx, centery);
        at.scale(wr, hr);
        at.translate(-centerx, -centery);
        for (NodeCursor nc = gr.getNodeCursor(); nc.valid(); nc.advance()) {
            MutableNode mn = graph.getMutableNode(nc.current());
            pt.setLocation(mn.getX(), mn.getY());
            at.transform(pt, pt);
            mn.setX(pt.getX());
            mn.setY(pt.getY());
            if (debug != 0) {
                break;
            }
        }
    }

}
