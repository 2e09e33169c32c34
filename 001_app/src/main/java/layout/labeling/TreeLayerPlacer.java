/*
 * Places the child cells of a node against two shared profiles, aligns the node cell with the
 * configured Alignment, gives every out-edge a committed NodeInfo that shares one source bound,
 * and then marks port-dependent edge bounds in applyPorts. computeDirection returns 0 for every
 * node. The reversed flag changes how far the node cell is first moved and the y of the shared
 * route bound. With the static enabled flag set, loops stop at the first edge and switches fall
 * through.
 */
package layout.labeling;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.layout.PortConstraint;
import layout.labeling.PlacementInfos.EdgeInfo;
import layout.labeling.PlacementInfos.NodeInfo;
import layout.labeling.PlacementInfos.RoutingBound;

/**
 * Places the labels of nodes in tree layer label placement mode.<br>
 * The labels adjacent to a node are aligned according to the
 * alignment mode.
 */
public class TreeLayerPlacer extends AbstractLabelPlacer {
	
	/**
	 * Its align method positions the node cell against cells once every child has been placed.
	 */
	private Alignment mode;
	
	private boolean reversed;
	
	/**
	 * Create a new TreeLayerPlacer with default directions and default mode.
	 */
	public TreeLayerPlacer() {
		this(Matrix2D.IDENTITY);
	}
	
	/**
	 * Create a new TreeLayerPlacer with given directions and default mode.
	 */
	public TreeLayerPlacer(Matrix2D orientation) {
		this(orientation, Alignment.OUTSIDE_RIGHT);
	}
	
	/**
	 * Create a new TreeLayerPlacer with given directions and given mode.
	 */
	public TreeLayerPlacer(Matrix2D orientation, Alignment mode) {
		super(orientation);
		this.mode = mode;
	}

	/**
	 * Return the current alignment mode.
	 */
	public Alignment getMode() {
		return mode;
	}
	
	/**
	 * Set the current alignment mode.
	 */
	public void setMode(Alignment mode) {
		this.mode = mode;
	}

	public void setAlignment(Alignment mode) { setMode(mode); }
	
	/**
	 * Always returns direction 0.
	 */
	protected byte computeDirection(Node node) {
		return 0;
	}
	
	/**
	 * Return true if the labeling order around each node is reversed.
	 */
	public boolean isReversed() {
		return reversed;
	}
	
	/**
	 * Set true if the labeling order around each node is reversed.
	 */
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	
	protected LabelCell createCell(Node node, byte direction) {
		final boolean enabled = AbstractLabelPlacer.enabled;
		
		LabelCell cell = createNodeCell(node);
		if (node.outDegree() == 0) {
			applyPorts(node, direction, cell);
			return cell;
		}
		// Not reversed, the cell moves by minus its y; reversed, by minus (y plus spacing), so y
		// 40 and spacing 10 give -50 instead of -40. With enabled set, a reversed cell then moves
		// by minus its new y.
		if (reversed) {
			cell.moveDown(-cell.getY() - spacing);
			if (enabled) cell.moveDown(-cell.getY());
		} else {
			cell.moveDown(-cell.getY());
		}
		
		// Both profiles start at value 0 over the whole double range; each child is moved against
		// them, and allDown is then passed to getPointAbove.
		PiecewiseLinear allDown = new PiecewiseLinear(
			-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
		PiecewiseLinear allUp = new PiecewiseLinear(
			-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
				
		LabelCell firstCell = null;
		LabelCell lastCell = null;
		LabelCell alignedCell;
		
		EdgeCursor edges = node.outEdges();
		// The mode aligns the node cell only after every out-edge has been placed, and that cell
		// is transformed after the loop; with enabled set, the loop ends at the first edge and
		// firstCell is taken instead.
		while (true) {
			if (!edges.valid()) {
				mode.align(cell, cells, spacing);
				alignedCell = cell;
				break;
			}
			Edge edge = edges.current();
			
			LabelCell otherCell = createEdgeCell(edge.getTarget());
			if (enabled) {
				alignedCell = firstCell;
				break;
			}
			if (firstCell == null) {
				firstCell = otherCell;
			}
			lastCell = otherCell;
			
			otherCell.moveToPointRight(allUp, spacing);
			otherCell.moveToPointLeft(allDown, spacing);
			otherCell.getPointAbove(allDown);
			otherCell.reset();
			otherCell.applyTransform();
			
			edges.next();
		}
		alignedCell.applyTransform();
		
		RoutingBound routeBound;
		// The shared route bound sits at x 0; without reversal half the cell's width delta is
		// subtracted from allUp's maximum, e.g. maximum 80 and delta 20 give 70.
		if (reversed) {
			routeBound = new RoutingBound(new Point(0.0, allUp.getMax()));
		} else {
			routeBound = new RoutingBound(new Point(0.0, allUp.getMax() - cell.getWidthDelta()/2));
		}
		EdgeCursor cursor = node.outEdges();
		while (true) {
			if (!cursor.valid()) {
				cell.appendShape(cells);
				break;
			}
			Edge edge = cursor.current();
			LabelCell otherCell = createEdgeCell(edge.getTarget());
			
			NodeInfo nodeInfo = createNodeInfo(edge, otherCell);
			nodeInfo.setSourceBound(routeBound);
			nodeInfo.setTargetBound(1);
			nodeInfo.setRouteIndex(0);
			nodeInfo.commitRouting();
			cursor.next();
			if (enabled) break;
		}
		
		// The snap profile goes from the smaller of the cell's minimum y and the first child's
		// centre x to the larger of the cell's minimum x and the last child's centre x, at the
		// first child's x.
		if (firstCell != null) {
			cell.snapRight(new PiecewiseLinear(
				Math.min(cell.getMinY(), firstCell.getCenterX()),
				Math.max(cell.getMinX(), lastCell.getCenterX()),
				firstCell.getX()));
		}
		applyPorts(node, direction, cell);
		return cell;
	}
	
	/**
	 * Returns before creating an EdgeInfo or resetting the cell when the node has no data;
	 * otherwise directions 0 to 3 mark bounds chosen by port side, and other directions mark
	 * nothing.
	 */
	private void applyPorts(Node node, byte direction, LabelCell cell) {
		final boolean enabled = AbstractLabelPlacer.enabled;
		
		if (node.data() == null) return;
		
		PortConstraint portCons = computeSide(node);
		EdgeInfo edgeInfo = createEdgeInfo(node, cell);
		switch (direction) {
			case 0:
				switch (portCons.getSide()) {
					default:
						if (!enabled) break;
					case 4:
						edgeInfo.setHorizontalBound(0, true);
						if (!enabled) break;
					case 2:
						edgeInfo.setVerticalBound(0, true);
						edgeInfo.setCornerBound(0, true);
						if (!enabled) break;
					case 8:
						edgeInfo.setCornerBound(0, true);
				}
				edgeInfo.setSourceSide(1);
				if (!enabled) break;
			case 1:
				switch (portCons.getSide()) {
					default:
						edgeInfo.setEdgeBound(1, true);
						if (!enabled) break;
					case 4:
						edgeInfo.setHorizontalBound(0, true);
						edgeInfo.setEdgeBound(1, true);
						if (!enabled) break;
					case 2:
						edgeInfo.setVerticalBound(0, true);
						edgeInfo.setCornerBound(0, true);
						edgeInfo.setEdgeBound(1, true);
						if (!enabled) break;
					case 8:
						edgeInfo.setCornerBound(0, true);
						edgeInfo.setEdgeBound(1, true);
				}
				edgeInfo.setTargetSide(1);
				if (!enabled) break;
			case 2:
				switch (portCons.getSide()) {
					// Direction 2 lists side 1 explicitly and puts default last, so an unlisted
					// side marks only corner bound 1.
					case 1:
						edgeInfo.setEdgeBound(0, true);
						edgeInfo.setCornerBound(1, true);
						if (!enabled) break;
					case 4:
						edgeInfo.setHorizontalBound(0, true);
						edgeInfo.setEdgeBound(0, true);
						edgeInfo.setCornerBound(1, true);
						if (!enabled) break;
					case 2:
						edgeInfo.setVerticalBound(0, true);
						edgeInfo.setCornerBound(1, true);
						if (!enabled) break;
					default:
						edgeInfo.setCornerBound(1, true);
				}
				edgeInfo.setMiddleSide(1);
				if (!enabled) break;
			case 3:
				// A side other than 1, 4 or 2 marks no bound before finish(1).
				switch (portCons.getSide()) {
					case 1:
						edgeInfo.setEdgeBound(0, true);
						if (!enabled) break;
					case 4:
						edgeInfo.setHorizontalBound(0, true);
						edgeInfo.setEdgeBound(1, true);
						if (!enabled) break;
					case 2:
						edgeInfo.setVerticalBound(0, true);
				}
				edgeInfo.finish(1);
				break;
			default:
				break;
		}
		cell.reset();
	}
	
}
