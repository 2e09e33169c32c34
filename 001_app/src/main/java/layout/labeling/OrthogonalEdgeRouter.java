/*
 * Computes label-model parameters for a node from the parameters that `shapes` maps it to. It
 * wraps those parameters in a `LabelCell` and finds the port-constraint side of the node's first
 * incoming edge. It then runs alignment calls picked by both the requested side and that
 * constraint side. Finally it resets and transforms the cell and returns its shape.
 * `createPlacement` and `layoutNodes` do no work.
 */
package layout.labeling;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;

public class OrthogonalEdgeRouter implements LabelLayouter
{

    public Placement createPlacement(LabelModel context,
                                     LayoutGraph graph, Node node)
    {
        // Always returns null, so callers get no placement from this method.
        return null;
    }
    
    public void layoutNodes(Node node, ValueStore positions)
    {
    }
    
    /**
     * Aligns the shape of the given node according to the port constraint
     * of its incoming edge and the given side.
     */
    public LabelModel.LabelModelParams computeLabelPlacement(DataProvider shapes,
        DataProvider graphMapping, LayoutGraph graph, Node node, byte side)
    {
        // shapes must map the node to a LabelModel.LabelModelParams, or the cast throws
        // ClassCastException.
        LabelModel.LabelModelParams chain = (LabelModel.LabelModelParams) shapes.get(node);
        LabelCell labelCell = new LabelCell(AbstractLabelPlacer.Matrix2D.IDENTITY, chain);
        // The same cell is passed as both arguments, and every alignment call below goes through
        // this `EdgeInfo`.
        PlacementInfos.EdgeInfo ci = new PlacementInfos.EdgeInfo(labelCell, labelCell);
        // The cell is reset here, before any alignment, and again at the end just before
        // `applyTransform`.
        labelCell.reset();
        
        // Null when the node has no incoming edge; in that case the lookup below falls back to a
        // side-0 constraint.
        Edge edge = node.firstInEdge();
        PortConstraint constraint;
        lookup:
        {
            if (edge == null)
            {
                constraint = PortConstraint.forSide((byte) 0);
                // With `AbstractLabelPlacer.enabled` true, control does not leave the block and
                // goes on to query a target constraint for the null edge.
                if (!AbstractLabelPlacer.enabled)
                    break lookup;
            }
            constraint = PortConstraint.getTargetConstraint(graph, edge);
            // `getTargetConstraint` can return null, so side 0 is used instead and the inner
            // switches below always get a constraint.
            if (constraint == null)
            {
                constraint = PortConstraint.forSide((byte) 0);
            }
        }

        // When `AbstractLabelPlacer.enabled` is false, each of cases 0 to 2 breaks after its own
        // calls. When it is true, control falls into the next case, and the chain stops only at
        // the unconditional break in case 3. A side outside 0 to 3 makes no alignment call.
        switch (side)
        {
            case 0:
            {
                // Inside each inner switch, a matched case also runs the cases after it only while
                // the flag is true. For example, side 0 with constraint side 4 and the flag false
                // calls `alignBoundHorizontalMargin(0, true)` and then `alignBoundCorner(0x1)`.
                switch (constraint.getSide())
                {
                    default:
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 4:
                        ci.alignBoundHorizontalMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 8:
                        ci.alignBoundVerticalMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 2:
                        ci.alignBoundEdgeMargin(0, true);
                        ci.alignBoundHorizontalMargin(0, true);
                }
                ci.alignBoundCorner(0x1);
                if (!AbstractLabelPlacer.enabled)
                    break;
            }
            case 1:
            {
                switch (constraint.getSide())
                {
                    case 1:
                        ci.alignBoundCornerMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 2:
                        ci.alignBoundEdgeMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    // The default label sits before case 8, so with the flag false an unmatched
                    // constraint side, such as 4, makes no margin call here.
                    default:
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 8:
                        ci.alignBoundVerticalMargin(0, true);
                        ci.alignBoundCornerMargin(0, true);
                }
                ci.alignBoundHorizontal(0x1);
                if (!AbstractLabelPlacer.enabled)
                    break;
            }
            case 2:
            {
                switch (constraint.getSide())
                {
                    case 1:
                        ci.alignBoundCornerMargin(0, true);
                        // Only constraint side 1 passes `0x1` to a margin call; every other margin
                        // call in this method passes 0.
                        ci.alignBoundVerticalMargin(0x1, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 4:
                        ci.alignBoundHorizontalMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    default:
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 8:
                        ci.alignBoundVerticalMargin(0, true);
                }
                ci.alignBoundVertical(0x1);
                if (!AbstractLabelPlacer.enabled)
                    break;
            }
            case 3:
            {
                // This switch has no default, so constraint side 8 or any other unlisted side
                // skips straight to `alignBoundEdge`.
                switch (constraint.getSide())
                {
                    case 1:
                        ci.alignBoundCornerMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 4:
                        ci.alignBoundHorizontalMargin(0, true);
                        ci.alignBoundCornerMargin(0, true);
                        if (!AbstractLabelPlacer.enabled)
                            break;
                    case 2:
                        ci.alignBoundEdgeMargin(0, true);
                }
                ci.alignBoundEdge(0x1);
                break;
            }
            default:
                break;
        }
        labelCell.reset();
        labelCell.applyTransform();
        // Returns the shape of the cell after the final reset and transform.
        return labelCell.getOriginalShape();
    }
    
}
