package layout.labeling;

import java.util.Comparator;

import app.geometry.PiecewiseLinear;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import layout.labeling.LabelModel.LabelModelParams;

/**
 * Places the labels of nodes in single-chain layout mode.
 */
public class ChainPlacer implements LabelLayouter {
	
	/**
	 * Both defaults are 30. minSeparation is subtracted from each child's horizontal shift and
	 * reused when centering the parent. gap is the vertical space between the parent and the
	 * topmost child.
	 */
	private double minSeparation = 30;
	private double gap = 30;

	/**
	 * Returns the vertical gap of associated child labels.
	 */
	public double getGap() {
		return gap;
	}
	
	/**
	 * Sets the vertical gap of associated child labels.
	 */
	public void setGap(double gap) {
		this.gap = gap;
	}
	
	/**
	 * Returns the minimal horizontal separation
	 * between the stem and the child labels.
	 */
	public double getMinSeparation() {
		return minSeparation;
	}
	
	/**
	 * Sets the minimal horizontal separation
	 * between the stem and the child labels.
	 */
	public void setMinSeparation(double minSeparation) {
		this.minSeparation = minSeparation;
	}
	
	/**
	 * Assigns slot 0 to every child.
	 */
	public void layoutNodes(Node node, ValueStore result) {
		// Children are walked from firstOutEdge through getNextOut. With the static enabled flag
		// set, only the first child gets slot 0; otherwise every child does. A node without
		// out-edges leaves result untouched.
		final boolean enabled = AbstractLabelPlacer.enabled;
		Edge edge = node.firstOutEdge();
		while (edge != null) {
			result.set(edge.getTarget(), 0);
			edge = edge.getNextOut();
			if (enabled) break;
		}
	}

	/**
	 * Returns the order of slots.
	 */
	public Comparator createComparator() {
		return new ChildOrderComparator();
	}

	/**
	 * Places the additional labels.
	 */
    public LabelModelParams computeLabelPlacement(DataProvider sourceData,
    		DataProvider targetData, LayoutGraph graph, Node node, byte direction)
    {
        final boolean enabled = AbstractLabelPlacer.enabled;
        LabelModelParams nodeParams = (LabelModelParams)sourceData.get(node);
        
        // A node without edges keeps its params unchanged, and no profiles or bundles are built.
        if (node.outDegree() == 0) {
            return nodeParams;
        }
                
        // move the children below each other, right of the stem
        PiecewiseLinear leftProfiles = new PiecewiseLinear(0.0);
        PiecewiseLinear rightProfiles = new PiecewiseLinear(0.0);
        final double minSeparation = this.minSeparation;
        // Starts at Double.MAX_VALUE so the first child's right value always wins the minimum.
        double childMinY = Double.MAX_VALUE;
        double stemPosition;
        Edge edge = node.firstOutEdge();
        while (true) {
            if (edge == null) {
                // After the last child, the stem sits at the maximum of the accumulated right
                // profile.
                stemPosition = rightProfiles.getMax();
                break;
            }
            Node other = edge.getTarget();
            // Clears each child edge's path before the bundle bends are set further down.
            graph.setEdgePathPointListAll(edge, new LinkedItemList());
            LabelModelParams otherParams = (LabelModelParams)targetData.get(other);
                        
            // move child beneath taken space
            double top = otherParams.profile(2).minGapTo(leftProfiles);
            // The vertical shift is the minimal gap from profile 2 to leftProfiles. The horizontal
            // shift that follows is -(min(gap, connector x - max) - minSeparation); e.g. a minimum
            // of 50 with minSeparation 30 moves the child 20 to the left.
            otherParams.setOffset(0.0, top);
            
            // stem is left from labels
            otherParams.setOffset
                (-(Math.min(rightProfiles.minGapTo(otherParams.profile(3)),
                            otherParams.getWidth() - rightProfiles.getMax())
                   - minSeparation), 0.0);
            
            // include labels and stem in profiles
            rightProfiles.maxInPlace(otherParams.profile(1));
            // Raises the right profile by a piece at the child's connector x, so later children
            // and the stem position account for it.
            rightProfiles.maxInPlace(new PiecewiseLinear(-Double.MAX_VALUE, 20, otherParams.getWidth()));

            // compute vertical coordinates
            double minY = Math.min(childMinY, otherParams.getTop());
            // With enabled set, the loop ends after the first child, and the stem takes the
            // profile maximum accumulated so far.
            childMinY = minY;
            if (enabled) {
                stemPosition = rightProfiles.getMax();
                break;
            }
            edge = edge.getNextOut();
        }
        
        // place parent node centered with stem
        double centeredX = (stemPosition + minSeparation) * 0.5;
        // centeredX is the midpoint of stem and minSeparation, e.g. stem 70 gives 50; the node's
        // current center is subtracted to get an offset.
        double centerX = graph.getCenterX(node);
        double parentHeight = nodeParams.getHeight();
        // Puts the parent's bottom one gap above the topmost child. For example, childMinY 200,
        // a bottom at 40 and gap 30 give offset 130 and bottom 170.
        nodeParams.setOffset(centeredX - centerX, childMinY - parentHeight - this.gap);
        double parentBottom = parentHeight + (childMinY - parentHeight - this.gap);
        
        // add edge bundles
        double bridgeY = childMinY - this.gap * 0.5;
        // bridgeY lies halfway inside the gap. Each edge bends at bridgeY above the child's
        // connector and again below the source point, forming the bundle bar.
        Edge childEdge = node.firstOutEdge();
        while (childEdge != null) {
            LabelModelParams otherParams = (LabelModelParams)targetData.get(childEdge.getTarget());
            
            otherParams.addBox(
            	otherParams.getWidth(), otherParams.getBottom(),
                otherParams.getWidth(), bridgeY);
            otherParams.setPosition(otherParams.getWidth(), bridgeY);
            
            otherParams.addBox(
            	otherParams.getWidth(), otherParams.getBottom(),
                graph.getSourcePoint(childEdge).x, bridgeY);
            otherParams.setPosition(graph.getSourcePoint(childEdge).x, bridgeY);
            otherParams.setEdgePath(graph.getEdgePathBridge(childEdge));
            
            nodeParams.addChild(otherParams);
            
            childEdge = childEdge.getNextOut();
            // With enabled set, only the first child is bundled and the label step is skipped.
            if (enabled) return nodeParams;
        }
        
        // add node label
        if (node.labelCount() > 0) {
            // Without enabled, each case runs only its own block, and default does nothing. With
            // enabled, execution falls through, so direction 1 also runs cases 3 and 2.
            switch (direction) {
                default:
                    if (!enabled) break;
                case 1:
                    nodeParams.setPosition(nodeParams.getWidth(), nodeParams.getRight() - getMinSeparation());
                    nodeParams.setPosition(nodeParams.getLeft(), nodeParams.getBottom());
                    nodeParams.finishLayout();
                    if (!enabled) break;
                case 3:
                    nodeParams.setPosition(nodeParams.getWidth(), nodeParams.getRight() - getMinSeparation());
                    nodeParams.setPosition(nodeParams.getTop(), nodeParams.getBottom());
                    nodeParams.finishLayout();
                    if (!enabled) break;
                case 2:
                    nodeParams.setPosition(nodeParams.getWidth(), nodeParams.getRight() - getMinSeparation());
                    nodeParams.setPosition(nodeParams.getTop() - getMinSeparation(), nodeParams.getBottom());
                    nodeParams.setPosition(nodeParams.getWidth(), nodeParams.getHeight());
                    nodeParams.finishLayout();
            }
        }
                
        return nodeParams;
    }

	/**
	 * Creates no placement.
	 */
	public Placement createPlacement(
			LabelModel labelModel, LayoutGraph graph, Node node) {
		// Callers receive no Placement from this layouter.
		return null;
	}
    
}
