/*
 * Sets the label offset of edges around a tree node: the first incoming edge through setOffset
 * based on its target-side port constraint, then every out-edge through addOffset based on its
 * source-side constraint. In MODE_DEFAULT the origin is used; in MODE_SIDE a weak or absent
 * constraint picks an offset of half the node's width or height toward the constraint's side,
 * while a strong constraint leaves the offset untouched. Subclasses can override the two
 * getLabelSide methods to choose the constraint per edge, the out-edge one also receiving the
 * edge's index.
 */
package layout.labeling;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.PortConstraint;

public class DefaultLabelPlacer implements LabelPlacer {

    /**
     * Only 1 selects side mode; any other mode value takes the default branch of the switches
     * below.
     */
    public static final byte MODE_SIDE = 1;
    public static final byte MODE_DEFAULT = 0;
    private byte mode;

    public DefaultLabelPlacer() {
        this((byte) 0);
    }

    public DefaultLabelPlacer(byte mode) {
        this.mode = mode;
    }

    public void visit(LayoutGraph graph, Node node) { placeLabels(graph, node); }

    public void placeLabels(LayoutGraph graph, Node node) {
        boolean d = AbstractLabelPlacer.enabled;

        // Only the first in-edge is handled; further in-edges get no offset here.
        if (node.firstInEdge() != null) {
            this.placeLabel(graph, node, node.firstInEdge());
        }

        // Index passed to getLabelSide, counting out-edges from 0.
        int index = 0;

        // The out-edge index starts at 0 and counts edges in getNextOut order.
        for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.getNextOut()) {
            this.placeLabel(graph, node, outEdge, index++);

            if (d) {
                break;
            }
        }

    }

    protected void placeLabel(LayoutGraph graph, Node rootNode, Edge edge) {
        boolean d = AbstractLabelPlacer.enabled;
        EdgePath edgePath = graph.getEdgePath(edge);

        // Any mode other than 1 sets the origin and returns, unless the shared enabled flag is
        // set.
        switch (this.mode) {
            case 1:
                break;
            default:
                edgePath.setOffset(Point.ORIGIN);
                if (d) {
                    break;
                }
                return;
        }

        PortConstraint targetConstraint = this.getLabelSide(graph, edge);

        // A strong constraint keeps whatever offset the edge already has.
        if (targetConstraint == null || !targetConstraint.isStrong()) {
            if (targetConstraint == null || targetConstraint.isAnySide()) {
                edgePath.setOffset(Point.ORIGIN);
                if (!d) {
                    return;
                }
            }

            // Example for a node 40 wide and 20 tall: north gives (0, -10), east (20, 0), south
            // (0, 10) and any other side (-20, 0).
            NodeLayout layout = graph.getNodeLayout(rootNode);

            if (targetConstraint.isNorth()) {
                edgePath.setOffset(new Point(0.0D, -layout.getHeight() * 0.5D));
                if (!d) {
                    return;
                }
            }

            if (targetConstraint.isEast()) {
                edgePath.setOffset(new Point(layout.getWidth() * 0.5D, 0.0D));
                if (!d) {
                    return;
                }
            }

            if (targetConstraint.isSouth()) {
                edgePath.setOffset(new Point(0.0D, layout.getHeight() * 0.5D));
                if (!d) {
                    return;
                }
            }

            // A weak constraint naming none of north, east or south ends here with the west-side
            // offset.
            edgePath.setOffset(new Point(-layout.getWidth() * 0.5D, 0.0D));
        }
    }

    /**
     * Out-edge counterpart of the method above: same side rules, but through addOffset and the
     * source-side constraint, with the edge's index from placeLabels.
     */
    protected void placeLabel(LayoutGraph graph, Node rootNode, Edge edge, int index) {
        boolean d = AbstractLabelPlacer.enabled;
        EdgePath edgePath = graph.getEdgePath(edge);

        switch (this.mode) {
            case 1:
                break;
            default:
                edgePath.addOffset(Point.ORIGIN);
                if (d) {
                    break;
                }
                return;
        }

        // The default getLabelSide ignores the index.
        PortConstraint sourceConstraint = this.getLabelSide(graph, edge, index);

        if (sourceConstraint == null || !sourceConstraint.isStrong()) {
            if (sourceConstraint == null || sourceConstraint.isAnySide()) {
                edgePath.addOffset(Point.ORIGIN);
                if (!d) {
                    return;
                }
            }

            NodeLayout layout = graph.getNodeLayout(rootNode);

            if (sourceConstraint.isNorth()) {
                edgePath.addOffset(new Point(0.0D, -layout.getHeight() * 0.5D));
                if (!d) {
                    return;
                }
            }

            if (sourceConstraint.isEast()) {
                edgePath.addOffset(new Point(layout.getWidth() * 0.5D, 0.0D));
                if (!d) {
                    return;
                }
            }

            if (sourceConstraint.isSouth()) {
                edgePath.addOffset(new Point(0.0D, layout.getHeight() * 0.5D));
                if (!d) {
                    return;
                }
            }

            edgePath.addOffset(new Point(-layout.getWidth() * 0.5D, 0.0D));
        }
    }

    protected PortConstraint getLabelSide(LayoutGraph layoutGraph, Edge edge, int index) {
        // Returns the edge's source constraint whatever the index.
        return PortConstraint.getSourceConstraint(layoutGraph, edge);
    }

    protected PortConstraint getLabelSide(LayoutGraph layoutGraph, Edge edge) {
        // Returns the edge's target constraint, used for the node's incoming edge.
        return PortConstraint.getTargetConstraint(layoutGraph, edge);
    }

    public byte getMode() {
        return this.mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
