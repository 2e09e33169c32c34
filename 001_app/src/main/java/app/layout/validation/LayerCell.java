package app.layout.validation;

import app.geometry.PathCursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;

/**
 * Checks that a layout holds only finite coordinates.
 */
public class LayerCell {

    private LayerCell() {
    }

    /**
     * Returns whether every node box and every point of every edge path is finite.
     */
    public static boolean check(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            NodeLayout l = graph.getNodeRealizer(nc.node());
            if (!isFinite(l.getX()) || !isFinite(l.getY()) || !isFinite(l.getWidth()) || !isFinite(l.getHeight())) {
                return false;
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!isFinite(graph, ec.edge())) {
                return false;
            }
        }
        return true;
    }

    static boolean isFinite(LayoutGraph graph, Edge edge) {
        for (PathCursor pc = graph.getPath(edge).cursor(); pc.ok(); pc.next()) {
            if (!isFinite(pc.current().x) || !isFinite(pc.current().y)) {
                return false;
            }
        }
        return true;
    }

    static boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
