/*
 * Groups graph nodes into layers by how their vertical extents overlap, and serves as a layout
 * stage. Each node's extent is its vertical centre, widened or narrowed by scale and margin and
 * then clamped to the width limits. measure sorts nodes by the lower end of that extent and sweeps
 * upward, starting a new layer whenever a node lies wholly above everything seen so far. It then
 * hands the layering to EdgeReverser for edge collection.
 */
package app.layout.ports;

import java.util.Arrays;
import java.util.Comparator;

import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import y.layout.hierarchic.incremental.IncrementalLayouterStage;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.LayoutContext;
import y.layout.hierarchic.incremental.LayoutStage;

public class LayerAssigner implements PathMetric, LayoutStage {
	private double scale = 1.0;
	private double minWidth = 0.0;
	private double maxWidth = Double.MAX_VALUE;
	private double margin = 0.0;

    public double getScale() {
		return scale;
	}
	public void setScale(double scale) {
		if(scale < 0) {
			throw new IllegalArgumentException();
		}
		this.scale = scale;
	}
	public double getMaxWidth() {
		return maxWidth;
	}
	public void setMaxWidth(double maxWidth) {
		if(maxWidth < 0) {
			throw new IllegalArgumentException();
		}
		this.maxWidth = maxWidth;
	}
	public double getMinWidth() {
		return minWidth;
	}
	public void setMinWidth(double minWidth) {
		if(minWidth < 0) {
			throw new IllegalArgumentException();
		}
		this.minWidth = minWidth;
	}
	public void setMargin(double margin) {
		this.margin = margin;
	}
	public double getMargin() {
		return margin;
	}

	/**
	 * Writes a layer index for every node into layers, appends the collected edges and returns the
	 * layer count; an empty graph yields 0 and leaves both untouched.
	 */
	public int measure(final LayoutGraph compGraph, NodeMap layers, EdgeList edges) {
		// When set, the method stops at the second node and returns a comparison instead of a
		// count; a single-node graph still runs to the end and returns 1.
		final boolean shortCircuit = LayeringFlags.shortCircuit;
		if(compGraph.isEmpty()) {
			return 0;
		}
		
		Node[] nodes = compGraph.getNodeArray();
		// sort nodes by the lower end of their extent
		final LayerAssigner La = this;
		Arrays.sort(nodes, new Comparator<Node>() {
			@Override
			public int compare(Node o1, Node o2) {
				double diff = La.lowerCoordinate(compGraph, o1) - La.lowerCoordinate(compGraph, o2);
				if(diff > 0) return 1;
				if(diff < 0) return -1;
				return 0;
			}
		});
		
		int currLayer = 0;
		// maxUpper is the highest upper coordinate in the current layer, seeded from the
		// lowest-starting node.
		double maxUpper = upperCoordinate(compGraph, nodes[0]);
		layers.putInt(nodes[0], currLayer);
		for(int i=1; i< nodes.length; i++) {
			Node currNode = nodes[i];
			double upper = upperCoordinate(compGraph, currNode);
			double lower = lowerCoordinate(compGraph, currNode);
			int cmpLower = 0;
			// An extent that exactly touches maxUpper stays in the current layer; only a strict
			// gap opens a new one.
			if(lower > maxUpper) {
				cmpLower = 1;
			} else if(lower == maxUpper) {
				cmpLower = 0;
			} else {
				cmpLower = -1;
			}
			if(shortCircuit) {
				//return -1, 0 or +1, not the no. of layers
				return cmpLower;
			}
			if(cmpLower > 0) {
				currLayer++;
				maxUpper = upper;
			} else if(upper > maxUpper) {
				maxUpper = upper;
			}
			layers.putInt(currNode, currLayer);
			if(shortCircuit) {
				break;
			}
		}
		
        edges.addAll(EdgeReverser.collectEdges(compGraph, layers));
    
        return currLayer+1;
	}

	protected double lowerCoordinate(LayoutGraph layoutGraph, Node node) {
		NodeLayout layoutInfo = layoutGraph.getLayout(node);
		// Example: height 20, scale 1, margin 2 gives width 24 inside limits 0 to MAX_VALUE;
		// minWidth is applied last, so it wins if it exceeds maxWidth.
		double width = Math.min(this.maxWidth, this.margin*2 + layoutInfo.getHeight()*this.scale);
		width = Math.max(this.minWidth, width);
	    // With y 10 this gives lower 8, and upperCoordinate gives 32, both centred on 20.
	    return layoutInfo.getY() + 0.5*(layoutInfo.getHeight() - width);
	}
	
	protected double upperCoordinate(LayoutGraph layoutGraph, Node node) {
		NodeLayout layoutInfo = layoutGraph.getLayout(node);
		double width = Math.min(this.maxWidth, this.margin*2 + layoutInfo.getHeight()*this.scale);
		width = Math.max(this.minWidth, width);
	    return layoutInfo.getY() + 0.5*(layoutInfo.getHeight() + width);
	}

	@Override
	public void applyWithRouting(LayoutGraph graph, LayerList layers,
			LayoutContext context) {
    	// The incremental stage is given this object and runs on the same graph, layers and
    	// context.
    	IncrementalLayouterStage stage = new IncrementalLayouterStage(this);
    	stage.apply(graph, layers, context);
	}
}
