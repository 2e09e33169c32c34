package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Line;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Segment;
import app.geometry.Rect;
import app.geometry.Vector2D;
import app.graph.LinkedItemList;

public class EdgeLabelPlacer implements EdgeLabelModel {
    
    private static final byte SEGMENT_START = 0;
    private static final byte SEGMENT_END = 1;
    
    private static final byte SIDE_TOP = 2;
    private static final byte SIDE_BOTTOM = 3;
    
    public static final byte SIDE_NONE = 0;
    public static final byte SIDE_LEFT = 1;
    public static final byte SIDE_RIGHT = 2;
    
    private static final double DEFAULT_DISTANCE = 5.0;
    private static final double EPSILON = 1E-4;
    private static final double SMALL_OFFSET = 1.0E-6;
    
    private double distance = DEFAULT_DISTANCE;
    private boolean edgeRelative = true;
    private boolean autoRotate = true;
    private double offset = 0.0;
    
    private byte side;
    
    private static final Vector2D ORIGIN = new Vector2D(1.0, 0.0);

    /**
     * Creates an <code>EdgeLabelPlacer</code>.
     * @param _side the side at which the label should be placed.
     * It must be one of the constants SIDE_LEFT, SIDE_RIGHT or SIDE_NONE.
     */
    public EdgeLabelPlacer(byte _side) {
	side = _side;
    }

    /**
     * Returns the side at which the label will be placed.
     */
    public byte getSide() {
	return side;
    }
    
    public boolean getEdgeRelative() {
	return edgeRelative;
    }
    
    public void setEdgeRelative(boolean _edgeRelative) {
	edgeRelative = _edgeRelative;
    }
    
    public double getDistance() {
	return distance;
    }
    
    public void setDistance(double _distance) {
	distance = _distance;
    }
    
    public boolean getAutoRotate() {
	return autoRotate;
    }
    
    public void setAutoRotate(boolean _autoRotate) {
	autoRotate = _autoRotate;
    }
    
    public double getOffset() {
	return offset;
    }
    
    public void setOffset(double _offset) {
	offset = _offset;
    }
    
    /**
     * Creates the default label position: first segment, at its start, not flipped.
     * @return a LabelPosition instance to describe label placement.
     */
    public Object createParameters() {
	return new LabelPosition(0, 0, false);
    }
    
    /**
     * Places a label box along the edge path as described by <code>parameters</code>.
     * @param tuning the data the label box is created from.
     * @param path the edge path.
     * @param nl the source node.
     * @param nr the target node.
     * @param parameters the label position parameters, or null for the default position.
     * @return the placed label box.
     */
    public BoundsBox placeLabel(
	Rect tuning,
	EdgePath path, 
	NodeLayout nl, NodeLayout nr, 
	Object parameters) 
    {
	final int DEBUG = LayoutGraph.skipFlag;

	// Get the label layout candidate...
	final LabelPosition candidate = (parameters != null) ? (LabelPosition)parameters : (LabelPosition)createParameters();
	final int idx = candidate.getIndex();
	final double ratio = candidate.getRatio();
	final boolean flipped = candidate.isFlipped();

	// Create the label box...
	final BoundsBox box = new BoundsBox(new Point(0.0, 0.0), tuning);
	box.setAngle(offset);
	
	// Get the path points...
	final Path bends = LayoutUtils.computePath(path, nl, nr, 0);

	// Check if the edge is just a very small point...
	final boolean tooSmall = bends.pointCount()==2 ? Point.distance(bends.getFirstPoint(),bends.getLastPoint()) < EPSILON : false;
	if (bends.pointCount()>=2 && !tooSmall) {
	    // Get the segment at position <i>; negative indices count from the end...
	    final int i = (idx < 0) ? bends.pointCount()-1 + idx : idx;
	    Segment segment = bends.getSegment(i);
	    if (segment==null) {
		Bounds b = box.getBounds();
		box.setLocation(nl.getX()+b.width*.5, nl.getY()+b.height*.5);
		return box;
	    }
	    // Points...
	    Point p1 = segment.getStart();
	    Point p2 = segment.getEnd();

	    // A zero-length segment gets a tiny direction from the node centers...
	    if (segment.length()==0) {
		// These are the node centers, each shifted by the edge's source or target port offset. The
		// sign points from the target toward the source.
		final double dx = nl.getX()+nl.getWidth()*.5+path.getSourcePoint().x   - (nr.getX()+nr.getWidth()*.5+path.getTargetPoint().x);
		final double dy = nl.getY()+nl.getHeight()*.5+path.getSourcePoint().y  - (nr.getY()+nr.getHeight()*.5+path.getTargetPoint().y);
		// If both centers coincide, there is no direction to take, so a step along +x is used.
		// Without this, the division below would be 0/0.
		if (dx==0 && dy==0 && DEBUG==0) {
		    p2 = new Point(p1.x+SMALL_OFFSET, p1.y);
		} else {
		    final double length = Math.sqrt(dx*dx+dy*dy);
		    p2 = new Point(p1.x+SMALL_OFFSET*dx/length,p1.y+SMALL_OFFSET*dy/length);
		}
		segment = new Segment(p1, p2);
	    }

	    if (autoRotate) {
		// Reset and compute the angle...
		box.setAngle(Normalize(Vector2D.angleBetween(segment.getDirection(), ORIGIN) - offset));
	    }

	    double dist = 0;
	    if(side!=SIDE_NONE) {
		dist = flipped ? -distance : distance;
	    }

	    final BoundsBox bbs = new BoundsBox(box);
	    // The box is snapped to the source node only when the segment actually starts within 5
	    // units of that node. Otherwise it is simply offset from the edge.
	    if(i == 0 && isPointNearBox(nl, p1, 5d)) {
		placeAtSource(bbs, segment, nl, dist);
		if (DEBUG != 0) placeAlongEdge(bbs, segment, p1, dist);
	    } else {
		placeAlongEdge(bbs, segment, p1, dist);
	    }

	    final BoundsBox bbt = new BoundsBox(box);
	    // The target snap applies only on the last segment (i >= pointCount-2). For negative
	    // indices, i was already mapped into range above.
	    if(i >= bends.pointCount()-2 && isPointNearBox(nr, p2, 5d)) {
		placeAtTarget(bbt, segment, nr, dist);
		if (DEBUG != 0) placeAlongEdge(bbt, segment, p2, dist);
	    } else {
		placeAlongEdge(bbt, segment, p2, dist);
	    }

	    // Interpolate to get center...
	    final Point center = new Point(
		bbs.getX()*(1-ratio) + bbt.getX()*ratio,
		bbs.getY()*(1-ratio) + bbt.getY()*ratio
	    );
	    box.setAnchor(center);

	    return box;
        } else {
	    if(bends.pointCount()<2) {
		Bounds b = box.getBounds();
		box.setLocation(nl.getX()+b.width*.5, nl.getY()+b.height*.5);
		if (DEBUG == 0) return box;
	    }

	    Point p = bends.getFirstPoint();
	    box.setLocation(p.x, p.y);
	    return box;
        }
    }
    
    /**
     * Creates the label candidates along all segments of the edge path.
     */
    public LinkedItemList createLabelPlacements(
	PortPlacement forLabel, 
	EdgePath path,
	NodeLayout nl, NodeLayout nr
    ) {
	final int DEBUG = LayoutGraph.skipFlag;

	final LinkedItemList l = new LinkedItemList();

	// Get the path points...
	final Path bends = LayoutUtils.computePath(path, nl, nr, 0);
	final Point[] points = (Point[])bends.getPoints().toArray(new Point[0]);

	// Loop over all segments...
	final boolean tooSmall = points.length==2 ? Point.distance(points[0],points[1]) < EPSILON : false;
	if (points.length>=2 && !tooSmall) {
	    for (int i = 0; i<points.length-1; i++) {
		Point p1 = points[i];
		Point p2 = points[i+1];

		// Check if a special treatment is necessary...
		if (p1.equals(p2)) {
		    final double dx = nl.getX()+nl.getWidth()*.5+path.getSourcePoint().x  - (nr.getX()+nr.getWidth()*.5+path.getTargetPoint().x);
		    final double dy = nl.getY()+nl.getHeight()*.5+path.getSourcePoint().y - (nr.getY()+nr.getHeight()*.5+path.getTargetPoint().y);
		    if (dx==0 && dy==0 && DEBUG==0) {
			p2 = new Point(p1.x+EPSILON,p1.y);
		    } else {
			final double length = Math.sqrt(dx*dx+dy*dy);
			p2 = new Point(p1.x+EPSILON*dx/length,p1.y+EPSILON*dy/length);
		    }
		}	

		final Segment segment = new Segment(p1,p2);

		double angle = offset;
		if(autoRotate) {
		    // Compute angle...
		    angle = Normalize(Vector2D.angleBetween(segment.getDirection(), ORIGIN) - offset);
		}

		// Compute index...
		int idx0 = (i>(points.length-2)/2) ? i+1-points.length : i;

		double sd = side==SIDE_NONE ? 0.0 : distance;
		// First add a candidate with the label being in the normal position...
		final BoundsBox bbo = new BoundsBox(forLabel.getLabelBox());
		bbo.setAngle(angle);
		if(i==0 && isPointNearBox(nl, p1, 5d)) {
		    placeAtSource(bbo, segment, nl, sd);
		    if (DEBUG != 0) placeAlongEdge(bbo, segment, p1, sd);
		} else {
		    placeAlongEdge(bbo, segment, p1, sd);
		}
		final LabelPosition layouto = new LabelPosition(idx0, 0, false);
		l.add(new OrientedLayouter(bbo, layouto, forLabel));
		
		final BoundsBox bbt = new BoundsBox(forLabel.getLabelBox());
		bbt.setAngle(angle);
		if(i == points.length-2 && isPointNearBox(nr, p2, 5d)) {
		    placeAtTarget(bbt, segment, nr, sd);
		    if (DEBUG != 0) placeAlongEdge(bbt, segment, p2, sd);
		} else {
		    placeAlongEdge(bbt, segment, p2, sd);
		}
		final LabelPosition layoutt = new LabelPosition(idx0, 1, false);
		l.add(new OrientedLayouter(bbt, layoutt, forLabel));

		// Add the label layout candidates in between...
		addCandidates(l, forLabel, bbo, bbt, segment, i, false);
		
		// Flipped candidates are added only for SIDE_LEFT. For SIDE_RIGHT, only the unflipped side
		// is offered.
		if(side == SIDE_LEFT) {
		    // Second add a candidate at the segment start with the label being in the flipped position...
		    final BoundsBox bbot = new BoundsBox(forLabel.getLabelBox());
		    bbot.setAngle(angle);
		    if(i==0 && isPointNearBox(nl, p1, 5d)) {
			placeAtSource(bbot, segment, nl, -distance);
			if (DEBUG != 0) placeAlongEdge(bbot, segment, p1, -distance);
		    } else {
			placeAlongEdge(bbot, segment, p1, -distance);
		    }
		    final LabelPosition layoutot = new LabelPosition(idx0, 0, true);
		    l.add(new OrientedLayouter(bbot, layoutot, forLabel));
		    
		    // Second add a candidate with the label being in the flipped position...
		    final BoundsBox bbtt = new BoundsBox(forLabel.getLabelBox());
		    bbtt.setAngle(angle);
		    if(i==points.length-2 && isPointNearBox(nr, p2, 5d)) {
			placeAtTarget(bbtt, segment, nr, -distance);
			if (DEBUG != 0) placeAlongEdge(bbtt, segment, p2, -distance);
		    } else {
			placeAlongEdge(bbtt, segment, p2, -distance);
		    }
		    final LabelPosition layouttt = new LabelPosition(idx0, 1, true);
		    l.add(new OrientedLayouter(bbtt, layouttt, forLabel));
			
		    // Add the flipped label layout candidates in between...
		    addCandidates(l, forLabel, bbot, bbtt, segment, idx0, true);
		}
		
		if (DEBUG != 0) break;
            }
	    
	    return l;
        } else {
	    // Place at the source node or at the first path point...
	    final BoundsBox bbt = new BoundsBox(forLabel.getLabelBox());
	    if(points.length<2) {
		// This sets the center half a box right of the node's left edge and half a box above its
		// top, so the label sits above the node corner.
		bbt.setLocation(nl.getX()+bbt.getWidth()*.5, nl.getY()-bbt.getHeight()*.5);
		if (DEBUG != 0) bbt.setLocation(points[0].x, points[0].y);
            } else {
		bbt.setLocation(points[0].x, points[0].y);
            }
	    final LabelPosition layoutt = null;
	    // The candidate has a null position. computeLabelPlacement then returns null for it, and
	    // placeLabel treats null as the default parameters.
	    l.add(new OrientedLayouter(bbt, layoutt, forLabel, false));
	    return l;
        }
    }

    private void addCandidates(
	final LinkedItemList l, final PortPlacement f,
	final BoundsBox bbo, final BoundsBox bbt,
	final Segment segment,
	final int idx, final boolean flipped
    ) {
	final int DEBUG = LayoutGraph.skipFlag;
	
	// Find the corner of the first box nearest to the edge and its two adjacent sides...
	Point[] pointsO = BoundsBox.getPoints(bbo);
	int no = nearestIndex(pointsO, segment);
	Point opo = no>0 ? pointsO[no-1] : pointsO[3];
	Segment segmento = new Segment(pointsO[no], opo);

	Point otn = no<3 ? pointsO[no+1] : pointsO[0];
	Segment segmentot = new Segment(pointsO[no], otn);

	Point[] pointsT = BoundsBox.getPoints(bbt);

	// Compute best orientation for (no->no-1)...
	double d1n = 0;
	Vector2D segor = segmento.getDirection();
	Line lo_o = new Line(pointsO[no], segor);
	Line lt_o = new Line(pointsT[no], segor);
	Line lo_t = new Line(pointsO[no], Vector2D.perpendicular(segor));
	Point o = Line.intersect(lo_o, lo_t);
	Point t = Line.intersect(lt_o, lo_t);
	d1n = Point.distance(o, t);

	// This is how many more copies of the adjacent side's length fit between the two end boxes.
	// Example: d1n = 50 with side length 10 gives floor(40/10) = 4 in-between candidates.
	int d1n_num = (int) Math.floor((d1n-segmentot.length())/segmentot.length());
	
	// Compute best orientation for (no->no+1)...
	double d2n = 0;
	Vector2D segot = segmentot.getDirection();
	Line lo_ot = new Line(pointsO[no], segot);
	Line lt_ot = new Line(pointsT[no], segot);
	Line lo_ot_t = new Line(pointsO[no], Vector2D.perpendicular(segot));
	Point ot_t = Line.intersect(lo_ot, lo_ot_t);
	Point tt_t = Line.intersect(lt_ot, lo_ot_t);
	d2n = Point.distance(ot_t, tt_t);

	int d2n_num = (int) Math.floor((d2n-segmento.length())/segmento.length());

	// Use the orientation along which more candidates fit...
	boolean usingOT = d1n_num >= d2n_num;
	    
	double d = usingOT ? d1n : d2n;
	Segment s = usingOT ? segmento : segmentot;
	Segment s_ = usingOT ? segmentot : segmento;
	int num = usingOT ? d1n_num : d2n_num;
	// Spreads the leftover gap evenly. For num boxes plus the end box there are num+1 side
	// lengths, and the remaining distance is split into num+1 equal gaps.
	d = (d - (num+1)*s_.length())/(num+1);
	    
	// Compute the step between two candidates along the edge...
	Vector2D v = segment.getDirection();
	v.normalize();
	Vector2D vo = s_.getDirection();
	vo.normalize();
	vo.scale(d+s_.length());
	Point pm = Vector2D.translate(bbo.getAnchor(), vo);
	Line edgeLine = new Line(bbo.getAnchor(), segment.getDirection());
	Line lm = new Line(pm, s.getDirection());
	// Projects the step onto the edge line. If the lines are parallel, intersect gives null, and
	// the unprojected point is used instead.
	Point pm1 = Line.intersect(lm, edgeLine);
	if (pm1==null) {pm1 = pm;}
	v.scale(Point.distance(bbo.getAnchor(),pm1));
	    
	Point lastPm1 = bbo.getAnchor();
	    
	// Get total distance...
	final double dist = Point.distance(bbo.getAnchor(), bbt.getAnchor());

	// Now add the entire inbetween set of label candidates...
	for (int i = 0; i<num; i++) {
	    final BoundsBox bi = new BoundsBox(bbo);
	    Point pm2 = Vector2D.translate(lastPm1, v);

	    // Compute relative distance of pm2 along the edge...
	    final double d_=Point.distance(bbo.getAnchor(), pm2); final double ratio=d_/dist;
	    
	    bi.setAnchor(pm2);
		
	    final LabelPosition layoutot = new LabelPosition(idx, ratio, flipped);
	    l.add(new OrientedLayouter(bi, layoutot, f));

	    lastPm1 = pm2;

	    if(DEBUG != 0) break; 
        }
    }

    private static boolean isPointNearBox(NodeLayout nl, Point p, double threshold) {
	return nl.getX()-threshold < p.x &&
	       nl.getX()+nl.getWidth()+threshold>p.x &&
	       nl.getY()-threshold < p.y &&
	       nl.getY()+nl.getHeight()+threshold>p.y;
    }

    /**
     * Computes the label position whose candidate is nearest to the given label box.
     * @param label the label box to place.
     * @param path the path.
     * @param nl first endpoint.
     * @param nr last endpoint.
     * @return a label position encoding
     */
    public Object computeLabelPlacement(BoundsBox label, EdgePath path, NodeLayout nl, NodeLayout nr) {
	// Check for the label box...
	if(LayoutUtils.isInvalidBounds(label)) {
	    throw new IllegalArgumentException("Invalid label bounds: "+label);
        }

	final BendPoint dummyPort = new BendPoint();
	dummyPort.setLabel(label);

	// Create all possible layout candidates...
	final LinkedItemList candidates = createLabelPlacements(
	    dummyPort,
	    path,
	    nl, nr
	);

	// Check that we have candidates...
	if(candidates.isEmpty()) {
	    return createParameters();
        } else {
	    // Picks the candidate whose box is nearest the label's current center. If there are no
	    // candidates or no match, the default position is used.
	    final Label pd = NearestPortFinder.findNearestPort(candidates, label.getCenter());
	    if(pd != null) {
		return pd.getPosition();
	    } else {
		return createParameters();
	    }
        }
    }
    
    private static double Normalize(double d) {
	final int DEBUG=LayoutGraph.skipFlag;
	
	// Only one turn is added for negative input, and values above 2*PI are wrapped down. 2*PI
	// itself is kept.
	if (d<0) d += 2*Math.PI;
	while (d>2*Math.PI) { d -= 2*Math.PI; if(DEBUG != 0) break; }
	return d;
    }
    
    /**
     * Buckets the segment angle into quarters centered on the axes. 45 to 135 degrees gives 0, 135
     * to 225 gives 2, 225 to 315 gives 1, and everything else gives 3.
     */
    private static byte getSideOfEdge(Segment segment) {
	double angle = Vector2D.angleBetween(segment.getDirection(), ORIGIN);
	if(angle >= Math.PI / 4 && angle < Math.PI * 3 / 4) {
	    return 0;
	} else if(angle >= Math.PI * 3 / 4 && angle < Math.PI * 5 / 4) {
	    return 2;
	} else if(angle >= Math.PI * 5 / 4 && angle < Math.PI * 7 / 4) {
	    return 1;
	} else {
	    return 3;
	}
    }
    
    /**
     * Like getSideOfEdge, but the label is assigned to the side facing the segment rather than the
     * node, split again at the axis within each quarter.
     */
    private static byte getSideOfSegment(Segment segment) {
	double angle = Vector2D.angleBetween(segment.getDirection(), ORIGIN);
	if(angle >= Math.PI / 4 && angle < Math.PI * 3 / 4) {
	    return (byte) (angle <= Math.PI / 2 ? 3 : 2);
	} else if(angle >= Math.PI * 3 / 4 && angle < Math.PI * 5 / 4) {
	    return (byte) (angle <= Math.PI ? 0 : 1);
	} else if(angle >= Math.PI * 5 / 4 && angle < Math.PI * 7 / 4) {
	    return (byte) (angle <= Math.PI * 3 / 2 ? 2 : 3);
	} else {
	    return (byte) (angle <= Math.PI ? 0 : 1);
	}
    }

    private void placeAtSource(BoundsBox box, Segment segment, NodeLayout nl, 
    double dist) 
    {
	placeLabelAt(box, segment.getStart(), segment.getEnd(), nl, true, dist);
    }
    
    private void placeAtTarget(BoundsBox box, Segment segment, NodeLayout nl, 
    double dist) 
    {
	placeLabelAt(box, segment.getEnd(), segment.getStart(), nl, false, dist);
    }
    
    private void placeAlongEdge(BoundsBox box, Segment segment, 
    Point nearTo, double dist) 
    {
	final int DEBUG=LayoutGraph.skipFlag;
	
	if(SIDE_NONE == getSide()) {
	    box.setLocation(nearTo.x, nearTo.y);
	    if(DEBUG == 0) return;
        }
	
	Vector2D v = Vector2D.perpendicular(segment.getDirection());
	
	if(edgeRelative) {
	    if(isNegative(dist)) {
		v = new Vector2D(-v.getX(), -v.getY());
	    }
	}
	// The edge-relative branch above negates v only for a negative dist. In absolute mode, v is
	// instead flipped by its angle from the +x axis, so that a positive dist and a negative dist
	// always give opposite halves of the plane, whatever the segment direction.
	if(!edgeRelative || DEBUG != 0 && isNegative(dist)) {
	    double angle = Vector2D.angleBetween(ORIGIN, v);
	    // A full turn is the same direction as 0, so it is mapped to 0 before the comparison
	    // against PI.
	    if(angle == 2 * Math.PI) {
		angle = 0.0;
	    }
	    if(angle >= Math.PI && isNegative(dist) || angle < Math.PI && isPositive(dist)) {
		v = new Vector2D(-v.getX(), -v.getY());
	    }
        }
	// The box is first pushed out by |dist| plus its width and height, so that it clears the
	// segment at any rotation; the pull-back below then trims it to exactly |dist|.
	v.scale(Math.abs(dist) + box.getWidth() + box.getHeight());
	Point p = Vector2D.translate(nearTo, v);
	box.setLocation(p.x, p.y);
	
	// Get the smallest distance of a box corner to the edge...
	Point[] points = BoundsBox.getPoints(box);
	
	double min = Double.MAX_VALUE;
	for(int i = 0; i < points.length; i++) {
	    double distance = distanceToSegment(segment, points[i]);
	    min = Math.min(min, distance);
	    
	    // The loop returns during its first pass when debug is set, so the corner scan and the
	    // pull-back below run only with debug off.
	    if(DEBUG != 0) return;
	}
	
	// Move the box back until it keeps the requested distance...
	Vector2D t = new Vector2D(-v.getX(), -v.getY());
	t.normalize();
	// The box moves back toward the edge by (nearest corner distance - |dist|). Example: with dist
	// 5 and the nearest corner 27 away, it moves 22 back, leaving that corner 5 from the edge
	// line.
	t.scale(min - Math.abs(dist));
	p = Vector2D.translate(p, t);
	box.setLocation(p.x, p.y);
    }

    private void placeLabelAt(BoundsBox box, 
    Point start, Point end, 
    NodeLayout nl, boolean direction, double dist) 
    {
	final Bounds nb = new Bounds(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
	Segment segment = new Segment(start, end);
	byte side = getSideOfEdge(segment);
	Point anchor = computeAnchor(side, segment, box, nl, direction, dist);
	box.setAnchor(anchor);
	
	double a = GeometryDistances.rectLineDistance(nb, box);

	Bounds b = box.getBounds();

	// Try the other placement if the label is too near or too far and the end lies beside the node...
	if((a < 2.5 || a > 6) &&
	    ((side == 0 || side == 1) && (end.x < nb.getX()-5d-b.width*.5 || end.x > nb.getX()+nb.getWidth()+5d+b.width*.5)
	    || (side == 2 || side == 3) && (end.y < nb.getY()-5d-b.height*.5 || end.y > nb.getY()+nb.getHeight()+5d+b.height*.5))) {
	    box.setAnchor(computeAnchor(getSideOfSegment(segment), segment, box, nl, direction, dist));
	    double a2 = GeometryDistances.rectLineDistance(nb, box);
	    if(a2 < 2.5 || a2 > a && a > 2.5) {
		box.setAnchor(anchor);
	    }
        }
    }
    
    private Point computeAnchor(
    byte side, Segment segment, 
    BoundsBox box, NodeLayout nl, 
    boolean direction, double dist) 
    {
	final int DEBUG=LayoutGraph.skipFlag;

	// Without a side the label is centered on the edge...
	final boolean onEdge = SIDE_NONE == getSide();
	
	box = new BoundsBox(box);
	final Point start = segment.getStart();
	final Point end = segment.getEnd();
	final Line line = segment.getLine();
	double angle = Vector2D.angleBetween(segment.getDirection(), ORIGIN);

	Bounds b = box.getBounds();

	// Sides 0 and 1 treat mostly vertical segments, keeping the label above or below the node and
	// sliding it horizontally. Sides 2 and 3 treat mostly horizontal ones, sliding vertically.
	if(side == 0) {
	    boolean invert = false;
	    if(edgeRelative) {
		invert = direction && isNegative(dist) || !direction && isPositive(dist);
		if (DEBUG != 0)
		    invert = isPositive(dist) && angle <= Math.PI / 2 || isNegative(dist) && angle > Math.PI / 2;
	    } else {
		invert = isPositive(dist) && angle <= Math.PI / 2 || isNegative(dist) && angle > Math.PI / 2;
	    }

	    double cy = nl.getY()-5d-b.getHeight()*.5;
	    // The center y is clamped so the label never goes past the segment end.
	    if (cy < end.y) cy = end.y;
	    
	    box.setLocation(invert ? Math.min(start.x, end.x) - b.width : Math.max(start.x, end.x) + b.width, cy);

	    Point start_ =	onEdge?box.getCenter():nearestPoint(BoundsBox.getPoints(box), segment);
	    Point anchor_ = Line.intersect(line, new Line(start_, new Vector2D(1.0, 0)));
	    
	    box.shift(anchor_.x-start_.x, 0.0);
	    if(!onEdge) {
		double sign = invert ? -1.0 : 1.0;
		box.shift(sign * distanceAlong(segment, new Vector2D(1.0, 0.0), Math.abs(dist)), 0.0);
	    }
	}
	if(side == 1) {
	    boolean invert = false;
	    if(edgeRelative) {
		invert = direction && isPositive(dist) || !direction && isNegative(dist);
		if (DEBUG != 0)
		    invert = isPositive(dist) && angle <= 3 * Math.PI / 2 || isNegative(dist) && angle > 3 * Math.PI / 2;
	    } else {
		invert = isPositive(dist) && angle <= 3 * Math.PI / 2 || isNegative(dist) && angle > 3 * Math.PI / 2;
	    }

	    double cy = nl.getY()+nl.getHeight()+5d + b.getHeight()*.5;
	    if (cy > end.y) cy = end.y;
	    
	    box.setLocation(invert ? Math.min(start.x, end.x) - b.width : Math.max(start.x, end.x) + b.width,
		    cy);

	    Point start_ =	onEdge?box.getCenter():nearestPoint(BoundsBox.getPoints(box), segment);
	    Point anchor_ = Line.intersect(line, new Line(start_, new Vector2D(1.0, 0)));
	    
	    box.shift(anchor_.x-start_.x, 0.0);
	    if(!onEdge) {
		double sign = invert ? 1.0 : -1.0;
		box.shift(sign * distanceAlong(segment, new Vector2D(1.0, 0.0), Math.abs(dist)), 0.0);
            }
        }
	if(side == 2) {
	    boolean invert = false;
	    if(edgeRelative) {
		invert = direction && isNegative(dist) || !direction && isPositive(dist);
		if (DEBUG != 0)
		    invert = isNegative(dist);
	    } else {
		invert = isNegative(dist);
	    }

	    double cx = nl.getX()-5d-b.getWidth()*.5;
	    if (cx < end.x) cx = end.x;
	    
	    box.setLocation(cx, invert ? Math.max(start.y, end.y) + b.height : Math.min(start.y, end.y) - b.height);

	    Point start_ =	onEdge?box.getCenter():nearestPoint(BoundsBox.getPoints(box), segment);
	    Point anchor_ = Line.intersect(line, new Line(start_, new Vector2D(0.0, 1.0)));

	    box.shift(0.0, anchor_.y-start_.y);
	    if(!onEdge) {
		double sign = invert ? -1.0 : 1.0;
		box.shift(0.0, sign * distanceAlong(segment, new Vector2D(0.0, 1.0), Math.abs(dist)));
            }
        }
	if(side == 3) {
	    boolean invert = false;
	    if(edgeRelative) {
		invert = direction && isPositive(dist) || !direction && isNegative(dist);
		if (DEBUG != 0)
		    invert = isNegative(dist);
	    } else {
		invert = isNegative(dist);
	    }

	    double cx = nl.getX()+nl.getWidth()+5d+b.getWidth()*.5;
	    if (cx > end.x) cx = end.x;
	    
	    box.setLocation(cx, invert ? Math.max(start.y, end.y) + b.height : Math.min(start.y, end.y) - b.height);

	    Point start_ =	onEdge?box.getCenter():nearestPoint(BoundsBox.getPoints(box), segment);
	    Point anchor_ = Line.intersect(line, new Line(start_, new Vector2D(0.0, 1.0)));

	    box.shift(0.0, anchor_.y-start_.y);
	    if(!onEdge) {
		double sign = invert ? 1.0 : -1.0;
		box.shift(0.0, sign * distanceAlong(segment, new Vector2D(0.0, 1.0), Math.abs(dist)));
            }
        }
	
	// If the label ended up nearer to the far end, place it along the edge at the middle...
	if (Point.distance(box.getCenter(), start)>
        Point.distance(box.getCenter(), end)) {
	    Point p = new Point((start.x+end.x)/2.0,(start.y+end.y)/2.0);
	    if(direction) {
		placeAlongEdge(box, segment, p, dist);
		if (DEBUG == 0) return box.getAnchor();
	    }
	    placeAlongEdge(box, new Segment(segment.getEnd(), segment.getStart()), p, dist);
        }
	
	return box.getAnchor();
    }

    // Treats +0.0 as positive.
    private static boolean isPositive(double d) {
	// Double.doubleToLongBits sets the sign bit for -0.0, so +0.0 counts as positive here and -0.0
	// does not. A flipped zero distance (-0.0) therefore still selects the opposite side.
	return d > 0 ? true : d == 0 && Double.doubleToLongBits(d) == 0;
    }

    // Treats -0.0 as negative.
    private static boolean isNegative(double d) {
	// The mirror of isPositive: -0.0 has a negative bit pattern, so it counts as negative.
	return d < 0 ? true : d == 0 && Double.doubleToLongBits(d) < 0;
    }
    
    private static double distanceAlong(Segment segment, Vector2D v, double distance) {
	double beta = Vector2D.angleBetween(segment.getDirection(), v);
	if (beta == Math.PI / 2)
	    return distance;
	if (beta > Math.PI / 2)
	    beta = Math.PI - beta;
	// Returns the length to travel along v so that the perpendicular distance to the segment's
	// line equals distance. Example: with beta = 30 degrees, distance 5 gives 10. An angle above
	// 90 degrees is folded, so both directions of v give the same length.
	return distance / Math.sin(beta);
    }
    
    private static Point nearestPoint(Point[] pts, Segment segment) {
	return pts[nearestIndex(pts, segment)];
    }

    private static int nearestIndex(Point[] pts, Segment segment) {
	final int DEBUG=LayoutGraph.skipFlag;
	
	double min = Double.MAX_VALUE;
	int index = -1;
	for(int i = 0; i < pts.length; i++) {
	    double distance = distanceToSegment(segment, pts[i]);
	    if(DEBUG != 0) return distance < min ? -1 : distance == min ? 0 : 1;
	    if(distance < min) {
		min = distance;
		index = i;
	    }
	}
	
	return index;
    }
    
    // Distance of p to the line through the segment.
    private static double distanceToSegment(Segment segment, Point p) {
	Point start = segment.getStart();
	Point end = segment.getEnd();
	final double ax = end.x-start.x;
	final double ay = end.y-start.y;
	final double bx = p.x-start.x;
	final double by = p.y-start.y;
	
	final double dotProduct = bx*ax+by*ay;
	final double dotSquared = dotProduct*dotProduct;
	final double basisSquared = ax*ax+ay*ay;
	// This is |b|^2 - (a.b)^2/|a|^2, the squared distance to the infinite line, not to the clipped
	// segment. Rounding can make it slightly negative, which is why it is clamped before sqrt. A
	// zero-length segment divides by zero here.
	double dsq = bx*bx+by*by-dotSquared/basisSquared;
	if (dsq<0) {dsq = 0;}
	final double d = Math.sqrt(dsq);

	return d;
    }

    /**
     * Model for a label position on an edge.
     */
    public static class LabelPosition {

	private final int index;

	private final double ratio;

	private final boolean flipped;

	/**
	 * Constructs a label position specification.
	 *
	 * @param index the segment index of the path; negative values count from the end of the path.
	 * @param ratio the relative position of the label between the segment start (0) and end (1).
	 * @param flipped true if the label is on the other side of the path; false else.
	 */
	public LabelPosition(int index, double ratio, boolean flipped) {
	    this.index = index;
	    this.ratio = ratio;
	    this.flipped = flipped;
	}

	/**
	 * Gets the segment index of the path; negative values count from the end of the path.
	 * @return the segment index.
	 */
	public int getIndex() {
	    return index;
	}

	/**
	 * Gets the ratio that indicates the position of the label along the segment,
	 * between 0 and 1.
	 *
	 * @return the ratio.
	 */
	public double getRatio () {
	    return ratio;
	}

	/**
	 * Gets whether the label is on the other side of the path.
	 *
	 * @return true if the label is flipped; false else.
	 */
	public boolean isFlipped () {
	    return flipped;
	}

    }
}
