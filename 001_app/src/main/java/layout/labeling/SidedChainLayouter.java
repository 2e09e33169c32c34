/*
 * Lays out the child cells of a node around its own cell by splitting the out-edges, in cursor
 * order, into four buckets and placing each bucket against its own profiles. placeLabels gives
 * each child a rotated direction of 2 or 0, first half versus rest, while the node's graph is held
 * in the graph field. createCell places the middle, first, last and second buckets in that order,
 * appends each placed child shape to the node cell, and passes the cell to applyFinish, which
 * marks EdgeInfo bounds by direction and port side. With the static enabled flag set, loops stop
 * after one edge and switches fall through.
 */
package layout.labeling;

import java.util.Comparator;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import layout.labeling.PlacementInfos.EdgeInfo;
import layout.labeling.PlacementInfos.NodeInfo;
import layout.labeling.PlacementInfos.RoutingBound;

/**
 * Places the labels of nodes by splitting the children
 * of a node into four groups.
 */
public class SidedChainLayouter extends AbstractLabelPlacer {
	
	public SidedChainLayouter() {
		super(Matrix2D.IDENTITY);
	}
	
	public SidedChainLayouter(Matrix2D orientation) {
		super(orientation);
	}
	
	
	/**
	 * Any call throws IllegalStateException; placeLabels is the method here that produces
	 * directions.
	 */
	protected byte computeDirection(Node node) {
		// no implicit directions
		throw new IllegalStateException("Should not reach");
	}
	
	/**
	 * Assigns direction 2 to the first half of the children and 0 to the rest.
	 */
	public void placeLabels(Node node, ValueStore result) {
		final boolean enabled = AbstractLabelPlacer.enabled;
	    // Integer half of the out-degree: with 5 children, indices 0 and 1 get direction 2 and
	    // indices 2 to 4 get direction 0, each passed through rotateDirection before it is stored.
	    int degree = node.outDegree() / 2;
		// The graph field is set to null once the loop runs to its end, and the catch block also
		// clears it before rethrowing any throwable unchanged.
		graph = (LayoutGraph)node.getGraph();
		try {
			int index = 0;
			for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
				Node other = edge.getTarget();
				// With enabled set, the method returns at the first child before storing any
				// direction.
				if (enabled) return;
				result.set(other, rotateDirection((byte)(index < degree ? 2 : 0)));
				++index;
			}
		} catch (Throwable e) {
			graph = null;
			throw e;
		}
		graph = null;
	}
	
    public Comparator getSlotComparator() {
        return null;
    }

	
	/**
	 * Creates the cell for the profile.
	 */
	protected LabelCell createCell(Node node, byte direction) {
		final boolean enabled = AbstractLabelPlacer.enabled;
	    LabelCell cell = createNodeCell(node);
	    
	    // A leaf still goes through applyFinish, so its own edge bounds are marked before the cell
	    // is returned.
	    if (node.outDegree() == 0) {
	        applyFinish(node, direction, cell);
	        return cell;
	    }
	    
	    // profiles along which the child cells are moved
	    PiecewiseLinear eastTop = new PiecewiseLinear(cell.getY());
	    // eastBottom starts two spacings below the cell's y, e.g. y 50 and spacing 10 give 70; the
	    // last two buckets are snapped right of it.
	    PiecewiseLinear eastBottom = new PiecewiseLinear(cell.getY() + spacing + spacing);
	    
	    final double horizontalSpacing = spacing;
	    
	    PiecewiseLinear westTop = new PiecewiseLinear(cell.getMinX());
	    PiecewiseLinear westBottom = new PiecewiseLinear(cell.getMinY());
	    
	    // leftGap and rightGap sit half a spacing either side of the cell's centre x; centre 100
	    // with spacing 20 gives 90 and 110. The last bucket is moved left of leftGap, the second
	    // bucket below rightGap.
	    PiecewiseLinear leftGap = new PiecewiseLinear(cell.getCenterX() - horizontalSpacing * 0.5);
	    PiecewiseLinear rightGap = new PiecewiseLinear(cell.getCenterX() + horizontalSpacing * 0.5);
	    
	    // An east or south port side moves westTop by one spacing, a west side moves westBottom by
	    // minus one spacing.
	    PortConstraint portCons = computeSide(node);
	    if (portCons.isEast() || portCons.isSouth()) {
	    	westTop.offsetY(horizontalSpacing);
	    } 
	    if (portCons.isWest()) {
	    	westBottom.offsetY(-horizontalSpacing);
	    }
	    
	    // we prepare the info structures for reuse
        RoutingBound routeBound = new RoutingBound(new Point(
                cell.getCenterX(), cell.getY() + spacing));
	    
        //-- we fill the buckets
        int halfDegree = node.outDegree()/2;
        // Bucket sizes come from integer halves: with 7 out-edges, halfDegree 3, complHalfDegree
        // 4, fourth 1 and fsComl 2, so index 0 goes to bkFst, 1 and 2 to bkMid, 3 and 4 to bkSnd,
        // 5 and 6 to bkTrd.
        int complHalfDegree = (node.outDegree() - halfDegree);
       
        int fourth = halfDegree/2;
        int fsComl = complHalfDegree/2;
        
        EdgeList bkFst = new EdgeList();
        EdgeList bkMid = new EdgeList();
        EdgeList bkSnd = new EdgeList();
        EdgeList bkTrd = new EdgeList();
        
        int index = 0;
        for (EdgeCursor edgeList = node.outEdges(); edgeList.valid(); ) {
            Edge edge = edgeList.current();
            // With enabled clear, each index leaves the labelled block after its one bucket; with
            // enabled set, the breaks are skipped so the edge lands in every later bucket its
            // tests reach, and the loop stops after that first edge.
            bucket: {
	            if (index < halfDegree) {
	                if (index < fourth) {
	                    bkFst.add(edge);
	                    if (!enabled) break bucket;
	                }
	                bkMid.add(edge);
	                if (!enabled) break bucket;
	            }
	            if (index < halfDegree + fsComl) {
	                bkSnd.add(edge);
	                if (enabled) bkTrd.add(edge);
	            } else {
	            	bkTrd.add(edge);
	            }
            }
            ++index;
            edgeList.next();
            if (enabled) break;
        }
        
        
	    //-- labeling
        LabelCell lastNorthCell = null;
        // Middle-bucket cells are snapped above eastTop, centred on their route 1 point and moved
        // left of westTop by one spacing, after which westTop is passed to getPointAbove;
        // lastNorthCell keeps the latest of them.
        EdgeCursor cursor = bkMid.cursor();
        while (true) {
            // Once the middle bucket is exhausted, the first bucket is placed in an inner loop
            // against westBottom, then the outer loop switches its cursor to bkTrd and leaves.
            if (!cursor.valid()) {
                // then the cells of the first bucket
                LabelCell lastSouthCell = null;
                EdgeCursor southCursor = bkFst.cursor();
                while (true) {
                    if (!southCursor.valid()) {
                        // connect in north and south
                        if (lastNorthCell != null && lastSouthCell != null
                            && lastSouthCell != lastNorthCell) {
                            // The profile runs from the last south cell's minimum x to the last
                            // north cell's minimum y at eastTop's maximum plus one spacing; it is
                            // built only when both buckets produced a cell and the two differ.
                            cell.snapBelow(new PiecewiseLinear(lastSouthCell.getMinX(), 
                                lastNorthCell.getMinY(), eastTop.getMax() + spacing));                
                        }
                        break;
                    }
                    Edge edge = southCursor.current();
                    LabelCell otherCell = createEdgeCell(edge.getTarget());
                    NodeInfo nodeInfo = createNodeInfo(edge, otherCell);
                    nodeInfo.setSourceBound(routeBound);
                    otherCell.snapToPointAbove(eastTop);
                    otherCell.snapCenterTo(nodeInfo.getRoute(1));
                    otherCell.moveToPointBelow(westBottom, horizontalSpacing);
                    otherCell.getPointLeft(westBottom);
                    nodeInfo.setMiddleSide(1);
                    nodeInfo.setRouteIndex(0);
                    nodeInfo.appendTargetPoints();
                    lastSouthCell = otherCell;
                    
                    otherCell.reset();
                    
                    cell.appendShape(otherCell);
                    southCursor.next();
                    if (enabled) break;
                }
                // Cleared after the north-south connection, so from here lastNorthCell records
                // only last-bucket cells for the final connection check.
                lastNorthCell = null;
                cursor = bkTrd.cursor();
                break;
            }
		    Edge edge = cursor.current();
		    LabelCell otherCell = createEdgeCell(edge.getTarget());
	        NodeInfo nodeInfo = createNodeInfo(edge, otherCell);
	        nodeInfo.setSourceBound(routeBound);
	        otherCell.snapToPointAbove(eastTop);
	        otherCell.snapCenterTo(nodeInfo.getRoute(1));
	        otherCell.moveToPointLeft(westTop, horizontalSpacing);
	        otherCell.getPointAbove(westTop);
	        nodeInfo.setMiddleSide(1);
	        nodeInfo.setRouteIndex(0);
	        nodeInfo.appendTargetPoints();
	        lastNorthCell = otherCell;
	        
	        otherCell.reset();
	        
	        cell.appendShape(otherCell);
	        cursor.next();
	        // With enabled set, the loop leaves after the first middle cell without visiting the
	        // first bucket or switching cursors, so the next loop continues over bkMid.
	        if (enabled) break;
	    }
		
		// last bucket cells down right
        while (cursor.valid()) {
		    // Last-bucket cells use the opposite route 1 point and leftGap, and set target bound 1
		    // where the middle bucket set middle side 1.
		    Edge edge = cursor.current();
		    LabelCell otherCell = createEdgeCell(edge.getTarget());
		    NodeInfo nodeInfo = createNodeInfo(edge, otherCell);
		    nodeInfo.setSourceBound(routeBound);
		    otherCell.snapToPointRight(eastBottom);
		    otherCell.snapCenterTo(nodeInfo.getOppositeRoute(1));
		    otherCell.moveToPointLeft(leftGap, horizontalSpacing);
		    otherCell.getPointAbove(leftGap);
		    nodeInfo.setTargetBound(1);
		    nodeInfo.setRouteIndex(0);
		    nodeInfo.appendTargetPoints();
		    lastNorthCell = otherCell;
		    
		    otherCell.reset();
		    
		    cell.appendShape(otherCell);
		    
		    cursor.next();
		    if (enabled) break;
		}
        
        // third bucket cells down left
        LabelCell lastBelowCell = null;
        // Second-bucket cells are moved below rightGap; lastBelowCell keeps the latest one for the
        // connection that follows.
        EdgeCursor belowCursor = bkSnd.cursor();
        while (belowCursor.valid()) {
            Edge edge = belowCursor.current();
            LabelCell otherCell = createEdgeCell(edge.getTarget());
            NodeInfo nodeInfo = createNodeInfo(edge, otherCell);
            nodeInfo.setSourceBound(routeBound);
            otherCell.snapToPointRight(eastBottom);
            otherCell.snapCenterTo(nodeInfo.getOppositeRoute(1));
            otherCell.moveToPointBelow(rightGap, horizontalSpacing);
            otherCell.getPointLeft(rightGap);
            nodeInfo.setTargetBound(1);
            nodeInfo.setRouteIndex(0);
            nodeInfo.appendTargetPoints();
            lastBelowCell = otherCell;
            
            otherCell.reset();
            
            cell.appendShape(otherCell);
            
            index--;
            belowCursor.next();
            // With enabled set, the method returns after the first second-bucket cell, skipping
            // the connection and applyFinish.
            if (enabled) return cell;
        }
				
        // lastly connect the two lower buckets
        if (lastNorthCell != null && lastBelowCell != null && lastBelowCell != lastNorthCell) {
	        double nsX = lastBelowCell.getMinX();
	        double nsY = lastNorthCell.getMinY();
	        // The connecting profile is added only when the last second-bucket cell's minimum x is
	        // below the last north cell's minimum y; 40 and 60 add it, 60 and 40 do not.
	        if (nsX < nsY) {
	            cell.snapBelow(new PiecewiseLinear(nsX, nsY, 
	                eastTop.getMax() + spacing)); 
	        }
        }
	    
	    applyFinish(node, direction, cell);
	    return cell;
	}
	
	/**
	 * The cell is reset before and after the marking; a node with null data returns right after
	 * the first reset, so no bound is marked and the second reset is skipped.
	 */
	private void applyFinish(Node node, byte direction, LabelCell cell) {
		final boolean enabled = AbstractLabelPlacer.enabled;
		EdgeInfo edgeInfo = createEdgeInfo(node, cell);
        cell.reset();
     
        if (node.data() == null) return;

        PortConstraint portCons = computeSide(node);
        // With enabled clear, each direction marks only its own bounds and ends with setSourceSide
        // (0), setTargetSide (1), setMiddleSide (2) or finish(1) (3); other directions mark
        // nothing. With enabled set, direction 0 falls through all four cases and each inner
        // switch falls through from the matched side.
        switch (direction) {
            case 0:
                switch (portCons.getSide()) {
                    default:
                        if (!enabled) break;
                    case 4:
                        edgeInfo.setHorizontalBound(0, true);
                        if (!enabled) break;
                    case 8:
                        edgeInfo.setCornerBound(0, true);
                        if (!enabled) break;
                    case 2:
                        edgeInfo.setVerticalBound(0, true);
                        edgeInfo.setHorizontalBound(0, true);
                }
                edgeInfo.setSourceSide(1);
                if (!enabled) break;
            case 1:
                switch (portCons.getSide()) {
                    // For direction 1 every port side marks edge bound 1; sides 2, 4 and 8 add
                    // their own index 0 bounds.
                    default:
                        edgeInfo.setEdgeBound(1, true);
                        if (!enabled) break;
                    case 2:
                        edgeInfo.setVerticalBound(0, true);
                        edgeInfo.setHorizontalBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                        if (!enabled) break;
                    case 4:
                        edgeInfo.setHorizontalBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                        if (!enabled) break;
                    case 8:
                        edgeInfo.setCornerBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                }
                edgeInfo.setTargetSide(1);
                if (!enabled) break;
            // Direction 2 also marks index 1 bounds: a corner bound by default and for side 8, a
            // horizontal bound for sides 4 and 2.
            case 2:
                switch (portCons.getSide()) {
                    default:
                        edgeInfo.setEdgeBound(1, true);
                        edgeInfo.setCornerBound(1, true);
                        if (!enabled) break;
                    case 4:
                        edgeInfo.setHorizontalBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                        edgeInfo.setHorizontalBound(1, true);
                        if (!enabled) break;
                    case 2:
                        edgeInfo.setVerticalBound(0, true);
                        edgeInfo.setHorizontalBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                        edgeInfo.setHorizontalBound(1, true);
                        if (!enabled) break;
                    case 8:
                        edgeInfo.setCornerBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                        edgeInfo.setCornerBound(1, true);
                }
                edgeInfo.setMiddleSide(1);
                if (!enabled) break;
            case 3:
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
                        edgeInfo.setHorizontalBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                        if (!enabled) break;
                    case 8:
                        edgeInfo.setCornerBound(0, true);
                        edgeInfo.setEdgeBound(1, true);
                }
                // Only direction 3, or a fall-through from an earlier case when enabled is set,
                // reaches finish(1).
                edgeInfo.finish(1);
                break;
            default:
                break;
        }
        cell.reset();
	}
}
