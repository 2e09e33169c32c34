/*
 * Computes the extra spacing needed between two neighbouring nodes in a layer from their outline
 * curves: side 1 of the left node and side 3 of the right node. A null node marks a layer end. The
 * result starts at 0 and only grows, so it is never negative. init and dispose do nothing.
 */
package y.layout.hierarchic.incremental;

import app.geometry.PiecewiseLinear;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;

class SpacingEvaluator implements SequenceStage {

    public SpacingEvaluator() {
    }

    public double getDistance(LayoutGraph graph, LayoutGraphContext layer,
                              LayoutContext mapping, Node source, Node target) {
        // At a layer end only the present node counts. The result takes the larger of the target's
        // curve extent below zero and its PenaltyWeights rank, or the source's rank and how far
        // its curve reaches past its width.
        if (source == null || target == null) {
            // special case end layer
            double e = 0;
            if (target != null) {
                ConstraintInfo tData = mapping.getNodeData(target);
                NodeLayout tBridge = graph.getNodeRealizerBridge(target);
                PiecewiseLinear tCl = tData.getCurve(3);

                if (tCl != null) {
                    e = Math.max(e, -tCl.getMin());
                }
                if (tData.getLayers() != null) {
                    e = Math.max(e, tData.getLayers().getRank());
                }
            }

            if (source != null) {
                ConstraintInfo sData = mapping.getNodeData(source);
                NodeLayout sBridge = graph.getNodeRealizerBridge(source);
                PiecewiseLinear sCr = sData.getCurve(1);

                if (sData.getLayers() != null) {
                    e = Math.max(e, sData.getLayers().getRank());
                }
                if (sCr != null) {
                    e = Math.max(e, (sCr.getMax() - sBridge.getWidth()));
                }
            }
            return e;
        } else {
            ConstraintInfo tData = mapping.getNodeData(target);
            NodeLayout tBridge = graph.getNodeRealizerBridge(target);
            ConstraintInfo sData = mapping.getNodeData(source);
            NodeLayout sBridge = graph.getNodeRealizerBridge(source);
            PiecewiseLinear tCl = tData.getCurve(3);
            PiecewiseLinear sCr = sData.getCurve(1);

            // compute minimum potential overlap of both curves
            double e = 0;
            if (tCl != null) {
                e = Math.max(e, -tCl.getMin());

                if (sCr == null) {
                    return e;
                }
                // Curves are shifted to absolute coordinates, with the node's y applied to the
                // curve's x and its x to the curve's y, so minGapTo compares both outlines in one
                // frame.
                tCl.offsetX(tBridge.getY());
                tCl.offsetY(tBridge.getX());

                // this calculates max(f) - w
                double sX = sBridge.getX();
                double sY = sBridge.getY();
                e = Math.max(e, sCr.getMax() - sBridge.getWidth());

                sCr.offsetX(sY);
                sCr.offsetY(sX);
                // The required spacing grows when the current box gap minus the outline gap is
                // larger. For example, with the source at x 10 and width 20, the target at x 50
                // and gap 5, (50 - 30) - 5 gives 15.
                double gap = sCr.minGapTo(tCl);

                if (gap != Double.MAX_VALUE) {
                    e = Math.max(e, ((tBridge.getX() - (sBridge.getX()
                            + sBridge.getWidth())) - gap));
                }
                // The offsets are undone in reverse order, because the curves belong to the node
                // data and are reused by later calls.
                sCr.offsetY(-sX);
                sCr.offsetX(-sY);
                tCl.offsetY(-tBridge.getX());
                tCl.offsetX(-tBridge.getY());
                if (LayoutFlags.STOP_FLAG == 0) {
                    return e;
                }
            }
            // Without a target curve, only how far the source curve extends past the source's
            // width matters.
            if (sCr != null) {
                e = Math.max(e, sCr.getMax() - sBridge.getWidth());

            }
            return e;
        }
    }

    public void init(LayoutGraph graph, LayerList lh, LayoutContext mapping) {
    }

    public void dispose(LayoutGraph graph, LayerList lh, LayoutContext mapping) {
    }
}
