package app.layout.orthogonal;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;

/**
 * Ensures the first and last points of an edge lie within the bounds
 * of the node the edge is attached to.
 */
public class EndpointClamper extends AbstractLayouter
{
    public boolean canLayout(LayoutGraph graph)
    {
        LayouterKeys delegate = getDelegate();
        return delegate == null || delegate.canLayout(graph);
    }
    
    public void doLayout(LayoutGraph graph)
    {
        // loop through all nodes and their edges.
        NodeCursor nodeCursor = graph.nodeCursor();
        // The cursor is advanced by hand at the bottom so it moves once per node.
        while(nodeCursor.ok())
        {
            Node node = nodeCursor.node();
	        
            for(EdgeCursor edgeCursor = node.edgeCursor(); 
                	edgeCursor.ok(); edgeCursor.next())
	        {
	            Edge edge = edgeCursor.edge();
	            LinkedItemList bends = graph.getPathPoints(edge);
	            
	            // The following code moves the first and last points of the 
	            // bends into the bounds of the node they belong to.
	            if(edge.source() == node)
	            {
	                // Assumes the bend list is non-empty; its first point is the source end.
	                ListCell cell = bends.nodeAt(0);
	                Point bend = (Point)cell.getValue();
	                NodeLayout  nodeLayout = graph.findNodeLayout(node);
	                
	                if(!(bend.getY() >= nodeLayout.getY() && 
	                    bend.getY() <= (nodeLayout.getY() + nodeLayout.getHeight()) &&
	                    bend.getX() >= nodeLayout.getX() && 
	                    bend.getX() <= (nodeLayout.getX() + nodeLayout.getWidth())))
	                {
	                    clampPointToBounds(nodeLayout, cell);
	                }
	            }	            
	            if(edge.target() == node)
	            {
	                // The last point of the bend list is the target end.
	                ListCell cell = bends.nodeAt(bends.size()-1);
	                Point bend = (Point)cell.getValue();
	                NodeLayout  nodeLayout = graph.findNodeLayout(node);

	                if(!(bend.getY() >= nodeLayout.getY() && 
	                    bend.getY() <= (nodeLayout.getY() + nodeLayout.getHeight()) &&
	                    bend.getX() >= nodeLayout.getX() && 
	                    bend.getX() <= (nodeLayout.getX() + nodeLayout.getWidth())))
	                {
	                    clampPointToBounds(nodeLayout, cell);
	                }
	            }
	            // The bends are set again so the graph picks up the clamped points.
	            graph.setEdgeBends(edge, bends);
	            
	            if(OrthogonalEdgeRouter.guard != 0)
	            {
	                break;
	            }	            
            }
	        
            nodeCursor.next();
            if(OrthogonalEdgeRouter.guard != 0)
            {
                return;
            }            
        }
    }
    

    /**
     * Ensures a point is within the bounds of a node layout.
     * @param nodeLayout The node layout.
     * @param cell The cell to use as a point.
     */
    private void clampPointToBounds(NodeLayout nodeLayout, ListCell cell)
    {
        Point p = (Point) cell.getValue();
        // Each axis is clamped on its own, so a point outside a corner moves to that corner; a new
        // Point is stored instead of changing the old one.
        if(p.getY() < (nodeLayout.getY()))
        {
            p = new Point(p.x, nodeLayout.getY());
            cell.setValue(p);
        }
        if(p.getX() < (nodeLayout.getX()))
        {
            p = new Point(nodeLayout.getX(), p.y);
            cell.setValue(p);
        }
        if(p.getY() > (nodeLayout.getY() + nodeLayout.getHeight()))
        {
            p = new Point(p.x, nodeLayout.getY() + nodeLayout.getHeight());
            cell.setValue(p);
        }
        if(p.getX() > (nodeLayout.getX() + nodeLayout.getWidth()))
        {
            p = new Point(nodeLayout.getX() + nodeLayout.getWidth(), p.y);
            cell.setValue(p);
        }
    }
}
