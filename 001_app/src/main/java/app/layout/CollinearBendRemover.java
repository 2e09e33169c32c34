package app.layout;

import app.geometry.Geometry;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;

/**
 * Removes superfluous collinear bends, including bends that are collinear
 * only after their coordinates have been rounded to the configured precision.
 */
public class CollinearBendRemover extends AbstractLayouter
{

	private double precision = 2.0;
	private boolean monotoneOnly;
	
	public boolean canLayout(LayoutGraph graph)
	{
		return true;
	}

	public double getPrecision()
	{
		return precision;
	}

	/**
	 * Specifies the number of decimal places to which bend coordinates are rounded
	 * before they are tested for collinearity a second time.
	 * @param precision the precision of distance testing.
	 */
	public void setPrecision(double precision)
	{
		this.precision = precision;
	}

	public boolean isMonotoneOnly()
	{
		return monotoneOnly;
	}
	
	/**
	 * Specifies whether only bends that lie on a monotone sequence should be removed.
	 * @param monotoneOnly <code>true</code> if only bends that form a monotone sequence
	 * should be removed; <code>false</code> otherwise.
	 */
	public void setMonotoneOnly(boolean monotoneOnly)
	{
		this.monotoneOnly = monotoneOnly;
	}

	public void doLayout(LayoutGraph graph)
	{
		cleanUp(graph);

		for (EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next())
		{
			final Edge edge = ec.edge();
			final EdgePath edgePath = graph.getEdgePath(edge);

			// Edges without bends have nothing to remove.
			if(edgePath.pointCount() < 1)
				continue;
			
			final LinkedItemList bends = new LinkedItemList();
			// The source and target points take part, so the first and last bends are tested
			// against the edge ends. They are dropped again before setBends.
			bends.add(graph.getSourcePoint(edge));
	        int count;
			for (count = 0; count < edgePath.pointCount(); count++)
	        {
	        	bends.add(edgePath.pointAt(count));
	        }
			bends.add(graph.getTargetPoint(edge));
	        // The size includes both end points; comparing it later tells whether any point was
	        // removed.
	        count = bends.size();
	              
	        ListCell prevCell = bends.firstNode();
	        Point prev = (Point)prevCell.getInfo();
	        ListCell curCell = prevCell.getNext();
	        Point cur = (Point)curCell.getInfo();
	        ListCell nextCell = curCell.getNext();
	        while (nextCell != null)
	        {
	            Point next = (Point)nextCell.getInfo();
	            ListCell nextNextCell = nextCell.getNext();
	            // The exact test comes first. The rounded test catches points that are collinear
	            // only within the precision.
	            if (isStraight(prev, cur, next))
	            {
	                // remove the collinear middle point
	                bends.removeNode(curCell);
	            }else if(isStraight(roundPoint(prev), roundPoint(cur), roundPoint(next))){
	            	// collinear after rounding, remove the middle point
	            	bends.removeNode(curCell);
	            }else{
	            	// prev advances only when cur is kept. After a removal, the next point is
	            	// tested against the same prev, so runs such as (0,0),(1,0),(2,0),(3,0)
	            	// collapse to their ends.
	            	prevCell = curCell;
	            	prev = cur;
	            }
	            curCell = nextCell;
	            cur = next;
	            nextCell = nextNextCell;
	        }
	        // Bends are written back only when something was removed.
	        if(count != bends.size()){
	        	// remove temporary points from LayoutGraph path
	        	bends.pollFirst();
	        	bends.pollLast();
	        	graph.setBends(edge, bends);
	        }
		}
	}

	private boolean isStraight(Point p1, Point p2, Point p3)
	{
	    return 
	    	Geometry.isCollinear(p1, p2, p3) && 
	    		(! monotoneOnly || sameDirection(p1, p2, p3));
	}

	private boolean sameDirection(Point p1, Point p2, Point p3)
	{
	    // Monotone means each axis keeps its direction. Example: (0,0),(1,0),(0,0) is collinear
	    // but not monotone.
	    return 
		    (p1.x > p2.x) == (p2.x > p3.x) && (p1.y > p2.y) == (p2.y > p3.y);
	}
	
	private Point roundPoint(Point p)
	{
//		we need precision places after the decimal point
		double factor = Math.pow(10, precision);
		double x = Math.rint(p.getX() * factor)/ factor;
		double y = Math.rint(p.getY() * factor)/ factor;
		return new Point(x, y);
	}
}
