package layout.labeling;

import java.awt.geom.Rectangle2D;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.layout.EdgePath;
import app.layout.LayoutUtils;

/**
 * Places the children of a node as a packed arrangement of rectangles
 * and reroutes the connecting edges accordingly.
 */
public class EdgeLoopStyle extends AbstractPlacer {
    // Whether the children are arranged in rotated orientation
    private boolean rotated = false;
    // Placement constants.
    public final static byte SIDE_LEFT = 1;
    public final static byte SIDE_BOTTOM = 4;
    public final static byte SIDE_RIGHT = 3;
    public final static byte SIDE_TOP = 2;
    
    /** horizontal spacing added around each child */
    private double horizontalSpacing = 40;
    /** vertical spacing added around each child */
    private double verticalSpacing = 40;

    /** Ratio passed to the rectangle arrangement, must be positive */
    private double scale;
    /** Placement passed to the rectangle arrangement */
    private byte placement;

    /**
     * Constructs an instance with scale 1, no rotation, {@link #SIDE_LEFT} placement and spacings of 40.
     */
    public EdgeLoopStyle() {
        this(false,1, SIDE_LEFT,40,40);
    }

    /**
     * Constructs an instance with the given settings.
     * @param rotated whether the children are arranged in rotated orientation
     * @param scale the ratio used for the arrangement, must be positive
     * @param placement one of {@link #SIDE_LEFT}, {@link #SIDE_BOTTOM}, {@link #SIDE_RIGHT}, {@link #SIDE_TOP}
     * @param horizontalSpacing the horizontal spacing
     * @param verticalSpacing the vertical spacing
     */
    public EdgeLoopStyle(boolean rotated,double scale, byte placement, double horizontalSpacing, double verticalSpacing) {
        this.rotated = rotated;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        setScale(scale);
        setPlacement(placement);
    }

    protected byte computeLevel(Node n) {
    	if (rotated) return 0;
        return 3;
    }

    protected LabelModel.LabelModelParams layoutNode(Node node, byte placement) {
        final boolean rotated = this.rotated;
        // Each cell is padded by the full spacing, and the child sits half of it in from the
        // corner, so a spacing of 40 leaves 20 on each side.
        final double hgap = horizontalSpacing*0.5, vgap = verticalSpacing*0.5;
        context.getNodeLayout(node);
        LabelModel.LabelModelParams result = getPrimaryResult(node);
        if (node.outDegree() != 0) {
            result.getBounds();
            // Sized by out degree, so the walk must visit exactly that many edges.
            Rectangle2D.Double[] edges = new Rectangle2D.Double[node.outDegree()];
            Rectangle2D.Double bounds = new Rectangle2D.Double();
            Edge e = node.firstOutEdge();
            Rectangle2D r;
            int i = 0;

            while (e!=null) {
            	LabelModel.LabelModelParams loop = getSecondaryResult(e.getTarget());
                context.getEdgePath(e).clearPoints();
                r = loop.getBounds();
               // When not rotated, each child's width and height are swapped so the arrangement
               // works in transposed axes; every later read of an arranged rectangle swaps x and y
               // to match.
               if (rotated) {
            	   edges[i++] = new Rectangle2D.Double(0, 0,
                           r.getWidth()+horizontalSpacing, r.getHeight()+verticalSpacing);
                }
    	        else {
    	            edges[i++] = new Rectangle2D.Double(0, 0,
    	                    r.getHeight()+verticalSpacing, r.getWidth()+horizontalSpacing);
    	        }
                // Both loops must walk the out edges in the same order (first, then previous) so
                // that edges[i] belongs to the same edge in the second pass.
                e = e.getNextOut();
            }
            if(rotated) {
    	        LayoutUtils.arrange(edges, bounds, scale, this.placement);
            }
            else {
    	        // Transposed axes invert the ratio, so a scale of 2 is passed as 0.5.
    	        LayoutUtils.arrange(edges, bounds, 1d/scale, this.placement);        	
            }
            if(rotated) {
    	        result.moveBy(-result.getOriginX()+bounds.getX()-hgap, -result.getOriginY()+bounds.getY()-vgap);
            }
            else {
    	        // Moves the parent so its minimum corner lands half a gap before the arrangement
    	        // origin, read in swapped axes.
    	        result.moveBy(-result.getOriginX()+bounds.getY()-hgap, -result.getOriginY()+bounds.getX()-vgap);        	
            }
            i=0;
            e = node.firstOutEdge();
            while(e!=null) {
            	LabelModel.LabelModelParams loop = getSecondaryResult(e.getTarget());
                Rectangle2D.Double r2 = edges[i++];
                if(rotated) {
    	            loop.moveBy(-loop.getOriginX()+r2.x+hgap, -loop.getOriginY()+r2.y+vgap);
                }
                else {
    	            loop.moveBy(-loop.getOriginX()+r2.y+hgap, -loop.getOriginY()+r2.x+vgap);            	
                }
                // Reroute the edge to the moved child
                EdgePath p = context.getEdgePath(e);
                p.clearPoints();
                if(rotated) {
    	            p.addPoint(context.getSourcePoint(e).x, r2.y);
    	            p.addPoint(loop.getConnectorX(), r2.y);
                }
                else {
    	            // Routes the edge along a single vertical line at the cell's left edge, from
    	            // the source point to the child's connector.
    	            p.addPoint(r2.y, context.getSourcePoint(e).y);
    	            p.addPoint(r2.y, loop.getConnectorY());
                }
                loop.addEdgePath(p);
                loop.attachEdge(context, e);
                // Merged after the path is attached, so the parent's bounds include the child and
                // its edge.
                result.mergeWith(loop);
                e = e.getNextOut();
            }
        }

        if (node.inDegree() > 0) {
            // Only the first incoming edge decides the connector position.
            Point p = context.getTargetPoint(node.firstInEdge());
            // Uses the placement argument, not the field. Right, bottom and any other value leave
            // the connector point and bounds unchanged.
            switch (placement) {
            case SIDE_LEFT:
                result.setConnectorPoint(p.x, result.getOriginY()-vgap);
                result.updateBounds();
                break;
            case SIDE_RIGHT:
            	break;
            case SIDE_TOP:
                result.setConnectorPoint(result.getOriginX()-hgap, p.y);
                result.updateBounds();
                break;
            case SIDE_BOTTOM:
            	break;
            }
        }
        return result;
    }

	public boolean isRotated() {
		return rotated;
	}

	public void setRotated(boolean rotated) {
		this.rotated = rotated;
	}

	public double getVerticalSpacing() {
		return verticalSpacing;
	}

	public void setVerticalSpacing(double verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public double getHorizontalSpacing() {
		return horizontalSpacing;
	}

	public void setHorizontalSpacing(double horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	public double getScale() {
        return scale;
    }
    
    public void setScale(double scale) {
        // Scale must be positive because its reciprocal is used when not rotated.
        if (scale <= 0) throw new IllegalArgumentException();
        this.scale = scale;
    }
    
    public byte getPlacement() {
        return placement;
    }

    public void setPlacement(byte placement) {
        this.placement = placement;
    }

}
