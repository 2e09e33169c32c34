package app.layout.validation;

import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;

/**
 * Replaces coordinates that are not finite: such nodes move to the origin with an empty size,
 * and such edges lose their bends and ports.
 */
public class LayoutRepairer {

    public void repair(LayoutGraph graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            NodeLayout l = graph.getNodeRealizer(n);
            if (!LayerCell.isFinite(l.getWidth()) || !LayerCell.isFinite(l.getHeight())) {
                l.setSize(0, 0);
            }
            if (!LayerCell.isFinite(l.getX()) || !LayerCell.isFinite(l.getY())) {
                l.setLocation(0, 0);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!LayerCell.isFinite(graph, ec.edge())) {
                LayoutUtils.resetEdge(graph, ec.edge());
            }
        }
    }
}
