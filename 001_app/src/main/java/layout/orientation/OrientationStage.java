package layout.orientation;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PathCursor;
import app.geometry.Rect;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.BaseLayouter;
import app.layout.DelegatingLayouter;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.layout.validation.LayerCell;
import app.layout.validation.LayoutRepairer;

/**
 * Adjusts the orientation of the graph layout. This component offers tranlating, rotating, scaling, and mirroring the node and edge coordinates.
 * Optionally, a post-processing layouter can be chained in before the OrientatioStage layout actually is applied.
 *
 */
public class OrientationStage extends BaseLayouter implements DelegatingLayouter {
    /**
     * Constant for adjusting the layout orientation using vertical mirroring.
     */
    public static final int MODE_MIRROR_VERTICAL = 0;
    
    /**
     * Constant for adjusting the layout orientation using horizontal mirroring.
     */
    public static final int MODE_MIRROR_HORIZONTAL = 1;
    
    /**
     * Constant for adjusting the layout orientation using rotation at <code>rotationAngle</code> degree.
     * @see #setRotationAngle(double)
     * @see #getRotationAngle()
     * @see #setFitToBounds(boolean)
     * @see #isFitToBounds()
     */
    public static final int MODE_ROTATE = 2;
    
    /**
     * Constant for adjusting the layout orientation using scaling.
     * @see #setScale(double, double)
     * @see #setUniformScale(double)
     * @see #getScaleX()
     * @see #getScaleY()
     * @see #setScaleNodes(boolean)
     * @see #isScaleNodes()
     */
    public static final int MODE_SCALE = 3;
    
    /**
     * Constant for adjusting the layout orientation using a translation (moving).
     * @see #setTranslateX(double)
     * @see #getTranslateX()
     * @see #setTranslateY(double)
     * @see #getTranslateY()
     */
    public static final int MODE_TRANSLATE = 4;
    
    /**
     * The default mode is scaling, and with the default factors of 1 it leaves coordinates
     * unchanged.
     */
    private int orientationMode = MODE_SCALE;
    
    /**
     * See {@link #setRotationAngle(double) setRotationAngle}
     */
    private double rotationAngle = 0;
    
    /**
     * See {@link #setScaleNodes(boolean) setScaleNodes}
     */
    private boolean scaleNodes = false;
    
    /**
     * The scale factor iy for the y axis
     * @see #setScale(double, double)
     * @see #setUniformScale(double)
     */
    private double scaleY = 1;

    /**
     * The scale factor ix for the x axis
     * @see #setScale(double, double)
     * @see #setUniformScale(double)
     */
    private double scaleX = 1;

    /**
     * See {@link #setFitToBounds(boolean) setFitToBounds}
     */
    private boolean fitToBounds = false;
    
    
    
    /**
     * See {@link #setFitMax(double,double) setFitMax}
     */
    private double fitMaxX = 1.41;

    /**
     * See {@link #setFitMax(double,double) setFitMax}
     */
    private double fitMaxY = 1;

    /**
     * See {@link #setTranslateX(double) setTranslateX}
     */
    private double translateX = 0;
    
    /**
     * See {@link #setTranslateY(double) setTranslateY}
     */
    private double translateY = 0;
    
    private LayouterKeys postProcessor; 

    /**
     * Shared by all instances and static helpers. When true, every node, edge and point loop stops
     * after its first element, and findBestAngle returns the score of angle 0 instead of an angle.
     */
    public static boolean debugMode;
    
    /**
     * Creates a new stage
     */
    public OrientationStage() {
        // The flag is read before the setters run, and is only ever changed when
        // LinkedItemList.debugMode is set; in that case each new instance flips the shared static
        // flag, so creating stages in a row makes it alternate.
        final boolean dbgdbg = OrientationStage.debugMode;
        // Label, self-loop, parallel-edge and component handling are switched off so this stage
        // only moves existing coordinates.
        setLabelLayouterEnabled(false);
        setSelfLoopLayouterEnabled(false);
        setParallelEdgeLayouterEnabled(false);
        setComponentLayouterEnabled(false);
        if (LinkedItemList.debugMode) {
            OrientationStage.debugMode = !dbgdbg;
        }
    }

    /**
     * Installs a post processor that will be called prior to any orientation changes.
     * @param postProcessor
     */
    public void setPostProcessor(final LayouterKeys postProcessor) {
        this.postProcessor = postProcessor;
    }
    
    /**
     * @see #setPostProcessor(LayouterKeys)
     */
    public LayouterKeys getPostProcessor() {
        return this.postProcessor;
    }

    /**
     * Sets the orientation for this stage.
     * @param newMode Integer value for one of the layout adjustment modes {@link #MODE_MIRROR_HORIZONTAL}, {@link #MODE_MIRROR_VERTICAL},
     * {@link #MODE_ROTATE}, {@link #MODE_SCALE}, {@link #MODE_TRANSLATE}
     */
    public void setOrientationMode(final int newMode) {
        this.orientationMode = newMode;
        
        // Fitting to bounds only has a meaning for rotation, so any other mode clears it; set the
        // mode before calling setFitToBounds(true).
        if (newMode != MODE_ROTATE){
        	this.fitToBounds = false;
        }
    }
    
    /**
     * @see #setOrientationMode(int)
     */
    public int getOrientationMode() {
        return this.orientationMode;
    }
    
    /**
     * Sets the angle for rotating the layout. This value is only used when the orientation mode
     * is set to {@link #MODE_ROTATE}
     * @param angle
     * @see #setOrientationMode(int)
     */
    public void setRotationAngle(final double angle) {
        this.rotationAngle = angle;
    }
    
    /**
     * @see #setRotationAngle(double)
     */
    public double getRotationAngle() {
        return this.rotationAngle;
    }

    /**
     * If this property is set to true and and the orientation mode is {@link #MODE_ROTATE}
     * then the orientation stage attempts to find the rotation angle whose bounds best match
     * the ratio given by {@link #setFitMax(double, double)}.
     * @param fitToBounds
     */
    public void setFitToBounds(final boolean fitToBounds) {
        this.fitToBounds = fitToBounds;
    }
    
    /**
     * @see #findBestAngle(LayoutGraph, double,double)
     */
    public boolean isFitToBounds() {
        return this.fitToBounds;
    }
    
    /**
     * @see #findBestAngle(LayoutGraph, double,double)
     * @param maxX
     * @param maxY
     */
    public void setFitMax(final double maxX, final double maxY) {
        this.fitMaxX = maxX;
        this.fitMaxY = maxY;
    }
    
    /**
     * Determines whether nodes shall be scaled as well when using Scale Mode. The default is <code>false</code>.
     * @param scaleNodes New value
     * @see #setOrientationMode(int)
     */
    public void setScaleNodes(final boolean scaleNodes) {
        this.scaleNodes = scaleNodes;
    }
    
    /**
     * @see #setScaleNodes(boolean)
     */
    public boolean isScaleNodes() {
        return this.scaleNodes;
    }
    
    /**
     * Adjust the uniform scaling factor in x and y direction. This convenience method is equivalent to <code>setScale(factor,factor)</code>
     * @param factor Positive or negative value for the scaling.
     * @see #setScale(double, double)
     */
    public void setUniformScale(final double factor) {
        this.scaleY = factor;
        this.scaleX = factor;
    }
    
    /**
     * Sets the scaling factor ix for x and iy for y direction. This property only applies if the orientation
     * mode is {@link #MODE_SCALE}.
     * @param ix The scaling factor for all x-coordinates.
     * @param iy The scaling factor for all y-coordinates.
     */
    public void setScale(final double ix, final double iy) {
        this.scaleX = ix;
        this.scaleY = iy;
    }

    
    /**
     * @see #setScale(double, double)
     * @see #getScaleX()
     * @return The scale factor for all y-coordinates.
     */
    public double getScaleY() {
        return this.scaleY;
    }
    
    /**
     * @see #setScale(double, double)
     * @see #getScaleY()
     * @return The scale factor for all x-coordinates.
     */
    public double getScaleX() {
        return this.scaleX;
    }
    
    /**
     * @see #setTranslateX(double)
     * @return The absolute translation offset in x-axis direction for all coordinates.
     */
    public double getTranslateX() {
        return this.translateX;
    }
    
    /**
     * The offset of the layout on the x axis. This property is only applied if the orientation mode is {@link #MODE_TRANSLATE}
     * @param newTranslateX
     */
    public void setTranslateX(final double newTranslateX) {
        this.translateX = newTranslateX;
    }

    /**
     * @see #setTranslateY(double)
     * @return The absolute translation offset in y-axis direction for all coordinates.
     */
    public double getTranslateY() {
        return this.translateY;
    }
    
    /**
     * The offset of the layout on the y axis. This property is only applied if the orientation mode is {@link #MODE_TRANSLATE}
     * @param newTranslateY
     */
    public void setTranslateY(final double newTranslateY) {
        this.translateY = newTranslateY;
    }

    /**
     * Overwritten method to express that everything can be done.
     */
    public boolean canLayout(final LayoutGraph layoutGraph) {
        return true;
    }

    protected boolean canLayoutCore(LayoutGraph layoutGraph) { return canLayout(layoutGraph); }

    protected void doLayoutCore(LayoutGraph layoutGraph) { applyLayout(layoutGraph); }
    
    /**
     * Performs the orientation modification according to the settings.
     */
    public void applyLayout(final LayoutGraph layoutGraph) {
        final boolean dbg = OrientationStage.debugMode;
        // Apply any previous layout process first.
        if (this.getPostProcessor() != null) {
            this.getPostProcessor().doLayout(layoutGraph);
        }
        
        // Get the current bounds for the layout transformation
        final Rectangle bounds = layoutGraph.getBoundingBox();
        // An empty graph, or one whose box is zero in either direction, is left untouched, and the
        // LayerCell check below is skipped as well.
        if (bounds.width <= 0 || bounds.height <= 0) {
            // Return if there was no valid bounding box. The graph probably is empty.
            return;
        }

        NodeCursor nc = null;
        EdgeCursor ec = null;
        
        // Bounds are read after the post processor has run, so every mode works on the current
        // layout and not on the one passed in.
        switch (this.orientationMode) {
        case MODE_MIRROR_VERTICAL:
            // Mirror vertically
            
            // First the nodes
            nc = layoutGraph.nodes();
            while (nc.ok()) {
                final Node node = nc.node();
                
                // Node centers are reflected through the middle of the bounds, so the whole
                // layout stays inside the same box.
                layoutGraph.setCenter(node, mirrorY(layoutGraph.getCenter(node), bounds));
                
                nc.next(); if(dbg)break;
            }
            
            // Second the edge paths
            ec = layoutGraph.edges();
            while (ec.ok()) {
                // Simply mirror all the path points.
                final Edge edge = ec.edge();
                // First, switch the ports
                
                // the source point - top becomes bottom now.
                Point p = layoutGraph.getSourcePort(edge);
                // Port offsets are negated, not reflected through the bounds, so they stay
                // relative to their node while the node itself is mirrored.
                layoutGraph.setSourcePort(edge, new Point(p.getX(), -p.getY()));
                // and the target point - same here.
                p = layoutGraph.getTargetPort(edge);
                layoutGraph.setTargetPort(edge, new Point(p.getX(), -p.getY()));
                
                // A new list is made for each edge here, while the horizontal branch reuses one
                // list and clears it, relying on Path taking its own copy of the points.
                final ArrayList points = new ArrayList();
                
                final PathCursor pc = layoutGraph.getEdgePoints(edge).cursor();
                while (pc.ok()) {
                    points.add(mirrorY(pc.current(), bounds));
                    pc.next();
                    if (dbg)
                        break;
                }
                
                layoutGraph.setEdgePath(edge, new Path(points));
                
                ec.next(); if(dbg)break;
            }
            
            break;
        case MODE_MIRROR_HORIZONTAL:
            // Mirror horizontally
            
            // First the nodes
            nc = layoutGraph.nodes();
            while (nc.ok()) {
                final Node node = nc.node();
                
                layoutGraph.setCenter(node, mirrorX(layoutGraph.getCenter(node), bounds));
                
                nc.next(); if(dbg)break;
            }
            
            // Second the edge paths
            final ArrayList jpoints = new ArrayList();
            ec = layoutGraph.edges();
            while (ec.ok()) {
                // Simply mirror all the path points.
                final Edge edge = ec.edge();
                
                // First, switch the ports
                final Point jp = layoutGraph.getSourcePort(edge);
                // Only x of each port is negated, matching the horizontal flip of the node around
                // it.
                layoutGraph.setSourcePort(edge, new Point(-jp.getX(), jp.getY()));
                final Point jp2 = layoutGraph.getTargetPort(edge);
                layoutGraph.setTargetPort(edge, new Point(-jp2.getX(), jp2.getY()));
                
                jpoints.clear();
                final PathCursor pc = layoutGraph.getEdgePoints(edge).cursor();
                while (pc.ok()) {
                    jpoints.add(mirrorX(pc.current(), bounds));
                    pc.next();
                    if (dbg)
                        break;
                }
                
                layoutGraph.setEdgePath(edge, new Path(jpoints));
                
                ec.next(); if(dbg)break;
            }
            
            break;
        case MODE_ROTATE:
            if (this.fitToBounds) {
                // Attempt to find good rotation angle for graph
                rotateAndFit(layoutGraph, this.fitMaxX, this.fitMaxY);
            } else {
                // Rotate by the configured angle around the center of the bounds
                rotateGraph(layoutGraph, this.rotationAngle, bounds);
            }
            break;
        case MODE_SCALE: {
            // Apply scaling around the center of the bounds
            
            final AffineTransform tx = new AffineTransform();
            // Integer division on the int width and height: a width of 5 gives a half of 2, so the
            // center may be off by half a unit.
            final double midx = bounds.x + (bounds.width / 2);
            final double midy = bounds.y + (bounds.height / 2);
            final Point2D modTmp = new Point2D.Double();
            
            // Translate, scale, translate back scales around the center. With midx 50 and scaleX
            // 2, x 60 becomes 50 + 2 * 10 = 70, and the center stays at 50.
            tx.translate(midx, midy);
            tx.scale(this.scaleX, this.scaleY);
            tx.translate(-midx, -midy);
            NodeCursor nodeCursor = layoutGraph.nodes();
            while (nodeCursor.ok()) {
                Node node = nodeCursor.node();
                modTmp.setLocation(layoutGraph.getX(node), layoutGraph.getY(node));
                tx.transform(modTmp, modTmp);
                // With node scaling on, sizes and the port offsets at both ends are scaled by the
                // same factors, so ports keep their relative place on the node.
                if (this.scaleNodes) {
                    layoutGraph.setSize(node, layoutGraph.getWidth(node) * this.scaleX, layoutGraph.getHeight(node) * this.scaleY);
                    EdgeCursor nodeEdges = node.edges();
                    while (nodeEdges.ok()) {
                        Edge e = nodeEdges.edge();
                        // A self-loop matches both checks, so both of its ports are scaled.
                        if (e.source() == node) {
                            Point jps = layoutGraph.getSourcePort(e);
                            layoutGraph.setSourcePort(e, new Point(jps.x * this.scaleX, jps.y * this.scaleY));
                        }
                        if (e.target() == node) {
                            Point jps = layoutGraph.getTargetPort(e);
                            layoutGraph.setTargetPort(e, new Point(jps.x * this.scaleX, jps.y * this.scaleY));
                        }
                        nodeEdges.next();
                        if (dbg)
                            break;
                    }
                }
                // The location is written after the size change, so the node gets the transformed
                // location whatever setSize did to it.
                layoutGraph.setLocation(node, modTmp.getX(), modTmp.getY());
                nodeCursor.next();
                if (dbg)
                    break;
            }
            ArrayList scaledPoints = new ArrayList();
            EdgeCursor edgeCursor = layoutGraph.edges();
            while (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                scaledPoints.clear();
                PathCursor pointCursor = layoutGraph.getEdgePoints(edge).cursor();
                while (pointCursor.ok()) {
                    Point jp = pointCursor.current();
                    modTmp.setLocation(jp.getX(), jp.getY());
                    tx.transform(modTmp, modTmp);
                    scaledPoints.add(new Point(modTmp.getX(), modTmp.getY()));
                    pointCursor.next();
                    if (dbg)
                        break;
                }
                layoutGraph.setEdgePath(edge, new Path(scaledPoints));
                edgeCursor.next();
                if (dbg)
                    break;
            }
            break;
        }
        case MODE_TRANSLATE:
            // Apply translation tx,ty
            LayoutUtils.moveNodes(layoutGraph, layoutGraph.nodes(), this.getTranslateX(), this.getTranslateY());
            break;
        default:
            // Do nothing
            break;
        }
        
        // Runs after every mode, including the ones that change nothing; the repairer is called
        // only when the check fails.
        boolean bDone = LayerCell.check(layoutGraph);
        if(!bDone) {
        	new LayoutRepairer().repair(layoutGraph);
        }
    }
    
    // *************************
    // Private helper functions
    
    private static void rotateGraph(final LayoutGraph layoutGraph, final double angle, final Rectangle bounds) {
        final boolean dbg = OrientationStage.debugMode;
        final AffineTransform tx = new AffineTransform();
        final double midx = bounds.x + (bounds.width / 2);
        final double midy = bounds.y + (bounds.height / 2);
        final Point2D modTmp = new Point2D.Double();
        
        // Rotate around the mid of the graph
        
        tx.translate(midx, midy);
        // The angle is given in degrees and converted to radians before rotating around the center
        // of the bounds.
        tx.rotate(Geometry.toRadians(angle));
        tx.translate(-midx, -midy);
        // Rotate the nodes
        NodeCursor nc = layoutGraph.nodes();
        while (nc.ok()) {
            final Node node = nc.node();
            
            modTmp.setLocation(layoutGraph.getCenterX(node), layoutGraph.getCenterY(node));
            tx.transform(modTmp, modTmp);
            layoutGraph.setCenter(node, modTmp.getX(), modTmp.getY());
            
            nc.next(); if(dbg)break;
        }
        
        // Rotate the edges
        final ArrayList points = new ArrayList();
        final EdgeCursor ec = layoutGraph.edges();
        while (ec.ok()) {
            final Edge edge = ec.edge();
            
            // Port offsets are relative to their node, so only the rotation part is applied.
            final Point sp = layoutGraph.getSourcePort(edge);
            modTmp.setLocation(sp.getX(), sp.getY());
            tx.deltaTransform(modTmp, modTmp);
            layoutGraph.setSourcePort(edge, new Point(modTmp.getX(), modTmp.getY()));
            final Point tp = layoutGraph.getTargetPort(edge);
            modTmp.setLocation(tp.getX(), tp.getY());
            tx.deltaTransform(modTmp, modTmp);
            layoutGraph.setTargetPort(edge, new Point(modTmp.getX(), modTmp.getY()));
            
            points.clear();
            final PathCursor pc = layoutGraph.getEdgePoints(edge).cursor();
            while (pc.ok()) {
                final Point p = pc.current();
                modTmp.setLocation(p.getX(), p.getY());
                tx.transform(modTmp, modTmp);
                points.add(new Point(modTmp.getX(), modTmp.getY()));
                pc.next();
                if (dbg)
                    break;
            }
            layoutGraph.setEdgePath(edge, new Path(points));
            
            ec.next(); if(dbg)break;
        }
    }
    
    /**
     * Finds the best fitting rotation angle and rotates the graph by it.
     * @param layoutGraph the graph
     * @param fitMaxX
     * @param fitMaxY
     * @return The angle by which this graph was rotated.
     */
    public static double rotateAndFit(final LayoutGraph layoutGraph, final double fitMaxX, final double fitMaxY) {
        final double optimalAngle = findBestAngle(layoutGraph, fitMaxX, fitMaxY);
        // Rotate the graph with the best angle found.
        rotateGraph(layoutGraph, optimalAngle, layoutGraph.getBoundingBox());
        return optimalAngle;
    }
    
    /**
     * Finds the best fitting rotation angle for the graph of the layoutGraph.
     * @param layoutGraph the graph
     * @param fitMaxX
     * @param fitMaxY
     * @return The angle (from 0 to 360) in degrees.
     */
    public static double findBestAngle(final LayoutGraph layoutGraph, final double fitMaxX, final double fitMaxY) {
        final boolean dbg = OrientationStage.debugMode;
        // A graph with no node or a single node always gets angle 0.
        if (layoutGraph.nodeCount() <= 1) {
            return 0;
        }
        
        // Only the convex hull is tested, because its extreme points give the same bounds as all
        // points in any rotation.
        final LinkedItemList convexHull = collectPointList(layoutGraph);
        double bestScore = Double.MAX_VALUE;
        double bestMatch = 0;
        double angle = 0;
        // Tests 36 angles, 0 to 350 in steps of 10. Only a strictly lower score replaces the best,
        // so on a tie the smaller angle is kept.
        while (angle < 360) {
            final Rect r = getRotatedBounds(convexHull, angle);
            
            // Deviation of the rotated bounds from the fitMaxX:fitMaxY ratio.
            final double score = Math.abs((r.getWidth() * fitMaxY) - (fitMaxX * r.getHeight()));
            
            if (dbg)
                return score; 
            
            if (score < bestScore) {
                bestMatch = angle;
                bestScore = score;
            }
            
            angle += 10;
            if (dbg)
                break;
        }
        return bestMatch;
    }
    
    /**
     * Fits the given graph in the specified rectangle.
     * The x and y scales are computed independently.
     * @param g the graph
     * @param r the bounding rectangle
     * @return The scales in x and y as an array of double values.
     */
    public static double[] scaleToFit(final LayoutGraph g, final Rectangle r) {
        final boolean dbg = OrientationStage.debugMode;
        final double[] sxy = new double[2];
        // An empty graph returns the factors 0 and 0, not 1 and 1.
        if (g.nodeCount() == 0) {
            // No nodes - no updates.
            return sxy;
        }
        
        // Inspect the layout
        Node fx = null;
        Node tx = null;
        Node fy = null;
        Node ty = null;
        
        double vx1 = Double.MAX_VALUE;
        double vy1 = Double.MAX_VALUE;

        double vx2 = -Double.MAX_VALUE;
        double vy2 = -Double.MAX_VALUE;
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            final Node n = nc.node();
            final NodeLayout nlayout = g.getLayout(n);
            if (nlayout.getX() < vx1) {
                vx1 = nlayout.getX();
                fx = n;
            }
            if (nlayout.getX() + nlayout.getWidth() > vx2) {
                vx2 = nlayout.getX() + nlayout.getWidth();
                tx = n;
            }
            if (nlayout.getY() < vy1) {
                vy1 = nlayout.getY();
                fy = n;
            }
            if (nlayout.getY() + nlayout.getHeight() > vy2) {
                vy2 = nlayout.getY() + nlayout.getHeight();
                ty = n;
            }
            nc.next();
            if (dbg)
                break;
        }
        
        // Create the bounds layout from that
        final Rectangle layoutBounds = new Rectangle((int)g.getX(fx), (int)g.getY(fy), (int)(g.getX(tx) - g.getX(fx)), (int)(g.getY(ty) - g.getY(fy)));
        final double rx = g.getWidth(fx) / 2;
        final double tx2 = g.getWidth(tx) / 2;
        final double ty2 = g.getHeight(ty) / 2;
        final double fy2 = g.getHeight(fy) / 2;
        
        // Define the extents of the resulting bounds
        final Rectangle sb = new Rectangle((int)(r.x + rx), (int)(r.y + tx2), (int)(r.width - rx - tx2), (int)(r.height - ty2 - fy2));
        
        // A box of one unit or less in a direction returns factors 1 and 1 and leaves the graph
        // unchanged.
        if (layoutBounds.width <= 1 || layoutBounds.height <= 1) {
            sxy[0] = 1;
            sxy[1] = 1;
            return sxy;
        }

        // Now scale to fit
        final double fitx = (double) sb.width / layoutBounds.width;
        final double fity = (double) sb.height / layoutBounds.height;
        sxy[0] = fitx;
        sxy[1] = fity;
        
        // Reposition nodes
        NodeCursor nodes = g.nodes();
        while (nodes.ok()) {
            final Node node = nodes.node();
            // Coordinates are scaled from the origin, not from a center; the translation at the
            // end moves the result into place.
            g.setLocation(node, g.getX(node) * fitx, g.getY(node) * fity);
            
            nodes.next();
            if (dbg)
                break;
        }

        // Scale edges
        final ArrayList jpo1 = new ArrayList();
        EdgeCursor ec = g.edges();
        while (ec.ok()) {
            final Edge edge = ec.edge();
            
            jpo1.clear();
            final PathCursor pc = g.getEdgePoints(edge).cursor();
            while (pc.ok()) {
                final Point p = pc.current();
                jpo1.add(new Point(p.x * fitx, p.y * fity));
                pc.next();
                if (dbg)
                    break;
            }
            
            g.setEdgePath(edge, new Path(jpo1));
            
            ec.next(); if(dbg)break;
        }
        
        // Reposition graph in bounds
        Rectangle posBuf = g.getBoundingBox();
        // The graph is moved so its box starts at the top-left corner of the target.
        OrientationStage.translateGraph(g, r.x - posBuf.x, r.y - posBuf.y);
        
        return sxy;
    }

    /**
     * Fits the given layout graph into the specified rectangle. Does nothing if a node is wider or higher
     * than the rectangle. If the graph is still not contained afterwards, it is centered on the rectangle.
     * @param g Layout graph with the content to fit.
     * @param newX
     * @param newY
     * @param newWidth
     * @param newHeight
     */
    public static void fitIntoRect(final LayoutGraph g, final double newX, final double newY, 
            final double newWidth, final double newHeight) {
        final boolean dbg = OrientationStage.debugMode;
        final Rectangle2D.Double bounds = new Rectangle2D.Double(newX, newY, newWidth, newHeight);
        if (g.size() == 0) {
            // Empty graph - no updates.
            return;
        }
        
        // Inspect the layout
        double lbx = Double.MAX_VALUE;
        double lby = Double.MAX_VALUE;

        double ubx = -Double.MAX_VALUE;
        double uby = -Double.MAX_VALUE;
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            final Node n = nc.node();
            // A single node bigger than the target in one direction stops the method with no
            // change.
            if (g.getWidth(n) > newWidth || g.getHeight(n) > newHeight) {
                // A node is bigger than the fill rect in vertical or horizontal
                // direction.
                // Then, the graph cannot be resized to fit into that rect.
                return;
            }
            // Only node locations enter these extremes, not sizes or edge points.
            lbx = Math.min(lbx, g.getX(n));
            lby = Math.min(lby, g.getY(n));
            ubx = Math.max(ubx, g.getX(n));
            uby = Math.max(uby, g.getY(n));
            nc.next();
            if (dbg)
                break;
        }
        
        double midx = lbx + ((ubx - lbx) / 2.0);
        double midy = lby + ((uby - lby) / 2.0);
        double middleX = newWidth / 2.0;
        double middleY = newHeight / 2.0;
        double scaleFactorX = 1;
        double scaleFactorY = 1;
        
        NodeCursor nodeCursor = g.nodes();
        while (nodeCursor.ok()) {
            Node n = nodeCursor.node();
            double dist_x = Math.abs(midx - g.getX(n));
            double dist_y = Math.abs(midy - g.getY(n));
            double left_x = middleX - g.getWidth(n) / 2.0;
            double left_y = middleY - g.getHeight(n) / 2.0;
            
            // The factors start at 1 and only shrink, so this method never enlarges the layout. A
            // node at distance 0 from the middle gives an infinite ratio and so does not limit the
            // factor.
            scaleFactorX = Math.min(scaleFactorX, left_x / dist_x);
            scaleFactorY = Math.min(scaleFactorY, left_y / dist_y);
            nodeCursor.next();
            if (dbg)
                break;
        }
        if ((scaleFactorX < 1) || (scaleFactorY < 1)) {
            OrientationStage o = new OrientationStage();
            // Mode 3 is MODE_SCALE, so the scaling is around the center of the current bounds,
            // with node sizes kept.
            o.setOrientationMode(3);
            o.setScale(scaleFactorX, scaleFactorY);
            o.setScaleNodes(false);
            o.applyLayout(g);
        }
        
        Rectangle2D gbounds = LayoutUtils.calcBoundingBox(g, g.nodes(), g.edges());
        // Moving happens only if the scaled graph still is not inside the target; then it is
        // centered on it.
        if (!bounds.contains(gbounds)) {
            LayoutUtils.moveNodes(g, g.nodes(), bounds.getCenterX() - gbounds.getCenterX(), bounds.getCenterY() - gbounds.getCenterY());
        }
    }
    
    /**
     * Moves all nodes and edge paths of the graph by iqx, iqy
     * @param g The graph to be moved around.
     * @param iqx The value by which to move in x.
     * @param iqy The value by which to move in y.
     */
    public static void translateGraph(final LayoutGraph g, final double iqx, final double iqy) {
        // Both nodes and every edge path point move by the same offset, so the drawing keeps its
        // shape.
        final boolean dbg = OrientationStage.debugMode;
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            final Node n = nc.node();
            g.setLocation(n, g.getX(n) + iqx, g.getY(n) + iqy);
            nc.next(); if(dbg)break;
        }
        // Move edge paths
        final ArrayList jposbuf = new ArrayList();
        EdgeCursor ec = g.edges();
        while (ec.ok()) {
            final Edge e = ec.edge();
            jposbuf.clear();
            PathCursor pc = g.getEdgePoints(e).cursor();
            while (pc.ok()) {
                final Point ob = pc.current();
                jposbuf.add(new Point(ob.x + iqx, ob.y + iqy));
                pc.next(); if(dbg)break;
            }
            
            g.setEdgePath(e, new Path(jposbuf));
            
            ec.next(); if(dbg)break;
        }
    }
    
    // *************************
    // Private helper functions
    
    /**
     * Flips the given point vertically within the given bounding rect. 
     */
    private static Point mirrorY( final Point p, final Rectangle r) {
        // Reflection inside the box: with r.y 10 and height 100, y 30 becomes 120 - 30 = 90.
        return new Point(p.x, (2 * r.y + r.height) - p.y);
    }
    
    /**
     * Flips the given point horizontally within the given bounding rect. 
     */
    private static Point mirrorX(final Point p, final Rectangle r) {
        // Same reflection on x: with r.x 0 and width 50, x 10 becomes 40.
        return new Point((2 * r.x + r.width) - p.x, p.y);
    }
    
    /**
     * Collects the convex hull of all points that 
     * are part of this graph.
     * @return The convex hull of the node centers and edge path points
     */
    private static LinkedItemList collectPointList(final LayoutGraph g) {
        final boolean dbg = OrientationStage.debugMode;
        final LinkedItemList points = new LinkedItemList();
        NodeCursor nc = g.nodes();
        while (nc.ok()) {
            // Collect the node centers.
            final Node node = nc.node();
            final NodeLayout layout = g.getLayout(node);
            // Node centers are used, not corners, so node size does not change the hull.
            points.add(new Point(layout.getX() + (layout.getWidth() / 2.0), layout.getY() + (layout.getHeight() / 2.0)));
            nc.next(); if(dbg)break;
        }
        EdgeCursor ec = g.edges();
        while (ec.ok()) {
            // Collect points from the edge paths.
            final Edge e = ec.edge();
            final EdgePath lp = g.getEdgePath(e);
            for (int i = 0; i < lp.size(); i++) {
                points.add(lp.pointAt(i));
            }
            
            ec.next(); if(dbg)break;
        }
        
        // Finally get this structure smart to calculating rotation.
        return Geometry.convexHull(points);
    }
    
    /**
     * Can be used to estimate the size of this graph in a rotated
     * situation.
     * @param convexHullPoints The coordinate pairs of a previously calculated convex hull.
     * @param rotationAngle The angle the bounds will be measured for.
     * @return The estimated bounds with this rotation angle.
     */
    private static Rect getRotatedBounds(final LinkedItemList convexHullPoints, final double rotationAngle) {
        final boolean dbg = OrientationStage.debugMode;
        // The points are rotated around the origin; only width and height are used, so the center
        // of rotation does not matter.
        final double radiant = Geometry.toRadians(rotationAngle);
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        double mcos = Math.cos(radiant);
        double msin = Math.sin(radiant);
        final Cursor ci0 = convexHullPoints.cursor();
        while (ci0.ok()) {
            final Point p = (Point)ci0.current();
            final double px = (p.getX() * mcos) - (p.getY() * msin);
            final double py = (p.getX() * msin) + (p.getY() * mcos);
            if (px < minx) {
                minx = px;
            }
            if (py < miny) {
                miny = py;
            }
            if (px > maxx) {
                maxx = px;
            }
            if (py > maxy) {
                maxy = py;
            }
            ci0.next();
            if (dbg)
                break;
        }
        // The Rect carries only width and height, which is all the score in findBestAngle uses.
        return new Rect(maxx - minx, maxy - miny);
    }
    

}
