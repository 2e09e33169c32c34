/*
 * Computes label positions along an edge's polyline, which LayoutUtils.buildPath builds from the
 * bend points and end nodes. createLabelPlacements walks the segments; for each sample ratio from
 * sampleRatios and each side of the mode, computeControlPoint gives a point trimmed from the
 * segment ends and shifted off the segment. Each point is recorded with a SplineSample. placeLabel
 * reverses this by locating the sample's segment again and recomputing the point. The settings are
 * instance fields read on every call, while the two default samples are static and shared.
 */
package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.geometry.Vector2D;
import app.graph.LinkedItemList;

public class SplineEdgeRouter implements EdgeLabelModel {
    /**
     * Mode 0 yields side 0 only, mode 1 yields sides 3 and 4 (see computeSideDirections), and any
     * other mode makes createLabelPlacements throw.
     */
    public static final byte MODE_SIMPLE = 0;
    public static final byte MODE_PAIRED = 1;
    /**
     * Side codes: 0 means no shift; 1 shifts toward +y or +x and 2 toward -y or -x in absolute
     * terms; 3 and 4 pick a side relative to the segment's direction.
     */
    public static final byte DIR_DEFAULT = 0;
    public static final byte DIR_NONE = 1;
    public static final byte DIR_BOTH = 2;
    public static final byte DIR_POSITIVE = 3;
    public static final byte DIR_NEGATIVE = 4;
    /**
     * Length of the first outward shift in createLabelPlacements.
     */
    private double horizontalGap = 1.0;
    /**
     * In paired mode a side is sampled again one offset further out while the shift plus offset
     * stays shorter than this, for up to five rounds.
     */
    private double tolerance = 1.0;
    private double segmentFactor = 1.0;
    private double labelPadding = 9.125;
    private byte mode;
    /**
     * Shared defaults returned by createParameters: segment 0, ratio 0, zero shift, side 2 for
     * paired mode and side 0 otherwise.
     */
    private static final SplineSample multiModeState = new SplineSample(0, 0.0, new Vector2D(0.0, 0.0), (byte)2, 0.0);
    private static final SplineSample singleModeState = new SplineSample(0, 0.0, new Vector2D(0.0, 0.0), (byte)0, 0.0);

    public SplineEdgeRouter(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return this.mode;
    }

    public void setSpacing(double horizontalGap, double tolerance) {
        this.horizontalGap = horizontalGap;
        this.tolerance = tolerance;
    }

    public double getTolerance() {
        return this.tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public double getHorizontalGap() {
        return this.horizontalGap;
    }

    public void setHorizontalGap(double horizontalGap) {
        this.horizontalGap = horizontalGap;
    }

    public double getSegmentFactor() {
        return this.segmentFactor;
    }

    public void setSegmentFactor(double segmentFactor) {
        this.segmentFactor = segmentFactor;
    }

    public double getLabelPadding() {
        return this.labelPadding;
    }

    public void setLabelPadding(double labelPadding) {
        this.labelPadding = labelPadding;
    }

    public Object createParameters() {
        return this.mode == 1 ? multiModeState : singleModeState;
    }

    public BoundsBox placeLabel(Rect vectorLabel, EdgePath bendPoints, NodeLayout src, NodeLayout dst, Object modelParameter) {
        SplineSample s = modelParameter != null ? (SplineSample)modelParameter : (SplineSample)this.defaultState();
        int i = s.getIndex();
        byte dir = s.getSide();
        double t = s.getPosition();
        Vector2D perp = s.getDirection();
        Path path = LayoutUtils.buildPath(bendPoints, src, dst, this.labelPadding);
        // Negative indices count from the end: with 5 points (4 segments), -1 gives 5-1-1=3, the
        // last segment, matching the pIndex written in createLabelPlacements.
        Segment segment = path.getSegment(i < 0 ? path.pointCount() - 1 + i : i);
        BoundsBox trl = new BoundsBox(new Point(0.0, 0.0), vectorLabel);
        Bounds labelBounds = trl.getBounds();
        if (segment == null) {
            trl.setLocation(src.getX() + labelBounds.width * 0.5, src.getY() + labelBounds.height * 0.5);
            return trl;
        } else {
            Point o = segment.getStart();
            Point d = segment.getEnd();
            // A zero-length segment's end is nudged 1e-6 along the direction from the target port
            // position to the source port position (node centre plus port offset), or along +x if
            // the two coincide, so computeControlPoint gets a direction.
            if (segment.getLength() == 0.0) {
                double dx = src.getX() + src.getWidth() * 0.5 + bendPoints.getSourcePoint().x - (dst.getX() + dst.getWidth() * 0.5 + bendPoints.getTargetPoint().x);
                double dy = src.getY() + src.getHeight() * 0.5 + bendPoints.getSourcePoint().y - (dst.getY() + dst.getHeight() * 0.5 + bendPoints.getTargetPoint().y);
                if (dx == 0.0 && dy == 0.0) {
                    d = new Point(o.x + 1.0E-6, o.y);
                    if (LayoutGraph.skipFlag == 0) {
                        Vector2D ctrl = new Vector2D(Vector2D.translate(this.computeControlPoint(t, o, d, labelBounds.getSize(), dir), perp));
                        Point position = Point.plus(ctrl, o);
                        trl.setLocation(position.getX() + labelBounds.width * 0.5, position.getY() + labelBounds.height * 0.5);
                        return trl;
                    }
                }

                double len = Math.sqrt(dx * dx + dy * dy);
                d = new Point(o.x + 1.0E-6 * dx / len, o.y + 1.0E-6 * dy / len);
            }

            // The stored shift and the segment start are added to the relative point, and
            // setLocation adds back the half size that computeControlPoint subtracted.
            Vector2D ctrl = new Vector2D(Vector2D.translate(this.computeControlPoint(t, o, d, labelBounds.getSize(), dir), perp));
            Point position = Point.plus(ctrl, o);
            trl.setLocation(position.getX() + labelBounds.width * 0.5, position.getY() + labelBounds.height * 0.5);
            return trl;
        }
    }

    /**
     * Produces one OrientedLayouter per segment, side and sample ratio, marked preferred only for
     * side 0; a path without segments gives a single candidate at the source node.
     */
    public LinkedItemList createLabelPlacements(PortPlacement pl, EdgePath ep, NodeLayout src, NodeLayout dst) {
        int skip = LayoutGraph.skipFlag;
        byte[] dirItems = this.computeSideDirections(this.mode);
        BoundsBox lb = NearestPortFinder.normalizeBounds(pl.getBox());
        double labelWidth = lb.getWidth();
        double labelHeight = lb.getHeight();
        Rect labelRect = new Rect(labelWidth, labelHeight);
        LinkedItemList condidates = new LinkedItemList();
        Path path = LayoutUtils.buildPath(ep, src, dst, this.labelPadding);
        PathCursor pCursor = path.cursor();
        if (!pCursor.hasNext()) {
            lb.setLocation(src.getX() + labelWidth * 0.5, src.getY() + labelHeight * 0.5);
            condidates.add(new OrientedLayouter(lb, null, pl, false));
            return condidates;
        } else {
            // _sr holds each segment's share of the total length and _al the arc length before it,
            // one slot per segment.
            double[] _sr = new double[path.pointCount() - 1];
            double[] _al = new double[path.pointCount() - 1];
            double length = this.computeArcLength(path, _sr, _al);

            Point d = pCursor.current();
            pCursor.next();

            points:
            for(int i = 0; pCursor.hasNext(); ++i) {
                Point from = d;
                d = pCursor.current();
                double dx = d.getX() - from.getX();
                double dy = d.getY() - from.getY();
                double[] sampleRatios = this.sampleRatios(dx, dy, labelWidth, labelHeight);

                for(int l = 0; l < dirItems.length; ++l) {
                    if (skip != 0) {
                        // with the skip flag set the cursor is no longer advanced
                        if (dirItems[l] == 0) {
                            return condidates;
                        }

                        continue points;
                    }

                    boolean preferred = dirItems[l] == 0;
                    Vector2D o = this.createEndpoint(dx, dy, labelWidth, labelHeight, dirItems[l]);
                    Vector2D sample = Vector2D.normalized(o);
                    sample.scale(this.horizontalGap);
                    int tooShortCounter = 0;

                    do {
                        ++tooShortCounter;

                        for(int j = 0; j < sampleRatios.length; ++j) {
                            double ratio = sampleRatios[j];
                            Point ctrl = this.computeControlPoint(ratio, from, d, labelRect, dirItems[l]);
                            Vector2D hotSpot = new Vector2D(Vector2D.translate(ctrl, sample));
                            Point labelPosition = Point.plus(hotSpot, from);
                            // Fraction of the whole path: with segments of 30 and 10 (total 40),
                            // ratio 0.5 on the second gives 30/40 + 0.5*10/40 = 0.875.
                            double totalPosition = _al[i] / length + ratio * _sr[i];
                            // Segments past the middle store an index counted from the end: with 5
                            // points, (5-2)/2 = 1, so segment 2 stores -2 and segment 3 stores -1.
                            int pIndex = i > (path.pointCount() - 2) / 2 ? i + 1 - path.pointCount() : i;
                            SplineSample state = new SplineSample(pIndex, ratio, sample, dirItems[l], totalPosition);
                            BoundsBox labelLocation = new BoundsBox(lb);
                            labelLocation.setLocation(labelPosition.getX() + labelWidth * 0.5, labelPosition.getY() + labelHeight * 0.5);
                            condidates.add(new OrientedLayouter(labelLocation, state, pl, preferred));
                        }

                        // The shift and o point the same way, so the loop test sees gap plus two
                        // offset lengths; with the default gap and tolerance of 1.0 only one round
                        // runs.
                        sample.add(o);
                    } while(Vector2D.sum(sample, o).length() < this.tolerance && this.mode != 0 && tooShortCounter < 5);
                }

                pCursor.next();
            }

            return condidates;
        }
    }

    /**
     * Rejects bounds that LayoutUtils deems invalid, builds candidates through computePath for a
     * BendPoint carrying the bounds, and returns the parameter of the candidate nearest to the
     * bounds' anchor, or the default state.
     */
    public Object computeLabelPlacement(BoundsBox labelBounds, EdgePath edgePath, NodeLayout src, NodeLayout dst) {
        if (LayoutUtils.isInvalidBounds(labelBounds)) {
            throw new IllegalArgumentException("Invalid label bounds: " + labelBounds);
        } else {
            BendPoint pl = new BendPoint();
            pl.setLabelBounds(labelBounds);
            LinkedItemList path = this.computePath(pl, edgePath, src, dst);
            if (path.isEmpty()) {
                return this.defaultState();
            } else {
                Label labelCandidate = NearestPortFinder.findNearestPort(path, labelBounds.getAnchor());
                return labelCandidate != null ? labelCandidate.getModelParameter() : this.defaultState();
            }
        }
    }

    /**
     * Gives the shift that moves a label off a segment (dx, dy) onto side dir. Example: label
     * 40x20 on a segment with dx=100, dy=10: 10 < 100*0.5, so the segment counts as flat; ratioX =
     * 0.1 and off = 10 + 20*0.1 = 12, and side 3 with dx > 0 gives (0, -12).
     */
    public Vector2D createEndpoint(double dx, double dy, double labelWidth, double labelHeight, byte dir) {
        if (dir == 0) {
            return new Vector2D(0.0, 0.0);
        } else {
            double adx = Math.abs(dx);
            double ady = Math.abs(dy);
            double ratioX = dy / dx;
            // 0/0 becomes slope 1; dx = 0 with dy ≠ 0 gives an infinite slope instead, which takes
            // the steep branch with off = halfWidth.
            if (Double.isNaN(ratioX)) {
                ratioX = 1.0;
            }

            double w = Math.max(0.01, labelWidth);
            double h = Math.max(0.01, labelHeight);
            double ratio = h / w;
            double halfWidth = w * 0.5;
            double halfHeight = h * 0.5;
            if (ady < adx * ratio) {
                double off = halfHeight + Math.abs(halfWidth * ratioX);
                return isPositiveSide(dir, dx, dy) ? new Vector2D(0.0, -off) : new Vector2D(0.0, off);
            } else {
                double off = halfWidth + Math.abs(halfHeight / ratioX);
                return isNegativeSide(dir, dx, dy) ? new Vector2D(-off, 0.0) : new Vector2D(off, 0.0);
            }
        }
    }

    private static byte[] computeSideDirections(byte model) {
        if (model == 0) {
            return new byte[]{0};
        } else if (model == 1) {
            return new byte[]{3, 4};
        } else {
            throw new IllegalArgumentException("Unknown model mode " + model);
        }
    }

    /**
     * Counts how many label lengths fit along the segment's dominant axis, takes at least 2,
     * scales by segmentFactor, caps at 20, and spreads the ratios evenly from 0 to 1. Example:
     * dx=200, dy=20 with a 40x20 label gives 5 ratios: 0, 0.25, 0.5, 0.75 and 1; a segmentFactor
     * of 2 gives 5+4 = 9 ratios in steps of 0.125.
     */
    private double[] sampleRatios(double dx, double dy, double aoiWidth, double aoiHeight) {
        int skip = LayoutGraph.skipFlag;
        double adx = Math.abs(dx);
        double ady = Math.abs(dy);
        int spaces;
        if (ady < adx * aoiHeight / Math.max(0.01, aoiWidth)) {
            spaces = Math.max(2, (int)Math.floor(adx / Math.max(0.01, aoiWidth)));
            if (skip != 0) {
                spaces = Math.max(2, (int)Math.floor(ady / aoiHeight));
            }
        } else {
            spaces = Math.max(2, (int)Math.floor(ady / aoiHeight));
        }

        int result = Math.min((int)((double)spaces + (this.segmentFactor - 1.0) * (double)(spaces - 1)), 20);
        double granularity = 1.0 / (double)(result - 1);
        double[] ratios = new double[result];

        for(int i = result - 2; i > 0; --i) {
            ratios[i] = granularity * (double)i;
            if (skip != 0) {
                return ratios;
            }

            if (skip != 0) {
                break;
            }
        }

        // Slot 0 keeps the array default of 0.0, so both segment ends are sampled.
        ratios[result - 1] = 1.0;
        return ratios;
    }

    /**
     * Returns the label position relative to o, minus half the label size. Each end of the segment
     * is trimmed by 1 plus half the label extent, the result is shifted for side dir, and it is
     * interpolated at t. Example: dx=100, dy=0, label 40x20, side 0: start 21, stop 79, and t=0.5
     * gives (50-20, 0-10) = (30, -10).
     */
    private Point computeControlPoint(double t, Point o, Point d, Rect labelRect, byte dir) {
        int skip = LayoutGraph.skipFlag;
        double dx = d.getX() - o.getX();
        double dy = d.getY() - o.getY();
        // With dx = dy = 0 this floor makes 0 < 1e-7*ratio true, so a zero-length segment takes
        // the flat branch.
        double adx = Math.max(1.0E-7, Math.abs(dx));
        double ady = Math.abs(dy);
        double ratioX = dy / dx;
        if (Double.isNaN(ratioX)) {
            ratioX = 1.0;
        }

        double w = Math.max(0.01, labelRect.getWidth());
        double h = Math.max(0.01, labelRect.getHeight());
        double ratio = h / w;
        double halfWidth = w * 0.5;
        double halfHeight = h * 0.5;
        double stopX;
        double startX;
        double startY;
        double stopY;
        // with the skip flag set and a side given, the steep-segment computation is used instead
        if (ady < adx * ratio && (dir == 0 || skip == 0)) {
            double off;
            if (dx > 0.0) {
                off = 1.0 + halfWidth;
                if (skip != 0) {
                    off = -(1.0 + halfWidth);
                }
            } else {
                off = -(1.0 + halfWidth);
            }

            startX = off;
            stopX = dx - off;
            startY = ratioX * startX;
            stopY = dy - startY;
            if (dir != 0) {
                off = halfHeight + Math.abs(halfWidth * ratioX);
                if (isPositiveSide(dir, dx, dy)) {
                    startY -= off;
                    stopY -= off;
                } else {
                    startY += off;
                    stopY += off;
                }
            }
        } else {
            double inverseRatio = 1.0 / ratioX;
            double off;
            if (dy > 0.0) {
                off = 1.0 + halfHeight;
                if (skip != 0) {
                    off = -(1.0 + halfHeight);
                }
            } else {
                off = -(1.0 + halfHeight);
            }

            startY = off;
            stopY = dy - off;
            startX = startY / ratioX;
            stopX = dx - startX;
            if (dir != 0) {
                off = halfWidth + Math.abs(halfHeight * inverseRatio);
                if (isNegativeSide(dir, dx, dy)) {
                    startX -= off;
                    stopX -= off;
                    if (skip != 0) {
                        startX += off;
                        stopX += off;
                    }
                } else {
                    startX += off;
                    stopX += off;
                }
            }
        }

        double spanX = stopX - startX;
        double spanY = stopY - startY;
        // A span against (dx, dy) means the trim overran a short segment: with dx=30 and a 40-wide
        // label, start 21 and stop 9 give x = 15 - 20 = -5.
        if (!(spanX * dx < 0.0) && !(spanY * dy < 0.0)) {
            return new Point(startX + spanX * t - halfWidth, startY + spanY * t - halfHeight);
        }

        // the offset flipped the segment: fall back to its middle
        return new Point((startX + stopX) * 0.5 - halfWidth, (startY + stopY) * 0.5 - halfHeight);
    }

    /**
     * Sides 3 and 4 follow the direction of travel: side 3 shifts a +x segment toward -y and a +y
     * segment toward +x, and side 4 does the opposite.
     */
    private static boolean isPositiveSide(byte dir, double dx, double dy) {
        if (dir == 2) {
            return true;
        } else if (dir == 1) {
            return false;
        } else if (dx > 0.0 && dir == 3) {
            return true;
        } else {
            return dx < 0.0 && dir == 4;
        }
    }

    private static boolean isNegativeSide(byte dir, double dx, double dy) {
        if (dir == 2) {
            return true;
        } else if (dir == 1) {
            return false;
        } else if (dy > 0.0 && dir == 4) {
            return true;
        } else {
            return dy < 0.0 && dir == 3;
        }
    }

    /**
     * Sums the total length in a first pass, then restarts from the path start to fill sr (each
     * segment's share of the total) and al (the absolute arc length before each segment). An empty
     * path returns 0 and leaves both arrays untouched.
     */
    private double computeArcLength(Path path, double[] sr, double[] al) {
        int skip = LayoutGraph.skipFlag;
        PathCursor pCursor = path.cursor();
        if (!pCursor.hasNext()) {
            return 0.0;
        } else {
            double length = 0.0;
            Point d = pCursor.current();
            pCursor.next();
            double lastArc = 0.0;
            boolean fromStart = true;

            while (pCursor.hasNext()) {
                Point from = d;
                d = pCursor.current();
                double dx = from.getX() - d.getX();
                double dy = from.getY() - d.getY();
                length += Math.sqrt(dx * dx + dy * dy);
                pCursor.next();
                if (skip != 0) {
                    // the second pass then continues from here, starting at dx
                    lastArc = dx;
                    fromStart = false;
                    break;
                }
            }

            if (fromStart) {
                pCursor = path.cursor();
                d = pCursor.current();
                pCursor.next();
            }

            for(int i = 0; pCursor.hasNext(); ++i) {
                Point from = d;
                d = pCursor.current();
                double dx = from.getX() - d.getX();
                double dy = from.getY() - d.getY();
                double subLength = Math.sqrt(dx * dx + dy * dy);
                al[i] = lastArc;
                sr[i] = subLength / length;
                if (skip != 0) {
                    return lastArc + subLength;
                }

                lastArc += subLength;
                pCursor.next();
                if (skip != 0) {
                    break;
                }
            }

            return length;
        }
    }

    /**
     * Model parameter of one candidate: a segment index (negative counts from the path end), the
     * ratio along that segment, the shift vector, the side code and the fraction of the whole path
     * length.
     */
    public static class SplineSample {
        private int index;
        private double position;
        private double arcRatio;
        private Vector2D direction;
        private byte side;

        public SplineSample(int index, double position, Vector2D direction, byte side, double arcRatio) {
            this.index = index;
            this.position = position;
            this.direction = new Vector2D(direction);
            this.side = side;
            this.arcRatio = arcRatio;
        }

        public int getIndex() {
            return this.index;
        }

        public double getPosition() {
            return this.position;
        }

        public Vector2D getDirection() {
            return this.direction;
        }

        public byte getSide() {
            return this.side;
        }

        public double getArcRatio() {
            return this.arcRatio;
        }
    }
}
