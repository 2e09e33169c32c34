/*
 * Computes shortest distances between axis-parallel rectangles (Bounds), oriented boxes
 * (BoundsBox), segments and points. An oriented box whose direction is one of the four unit
 * vectors is converted to a Bounds and measured with the rectangle routines. Any other box first
 * gets an overlap or containment test with tolerance EPSILON, which yields 0, and is otherwise
 * measured through the segments joining its corners. Every segment-based distance ends in
 * segmentPointDistance.
 */
package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Segment;

final class GeometryDistances {
    private static final double EPSILON = 1.0E-3D;

    private GeometryDistances() {
    }

    /**
     * True only for the exact directions (0,-1), (0,1), (-1,0) and (1,0); a direction such as
     * (0.9999, 0) takes the corner-segment path.
     */
    private static boolean isAxisAligned(BoundsBox bnsbWe) {
        return bnsbWe.getDirectionX() == 0.0D && bnsbWe.getDirectionY() == -1.0D || bnsbWe.getDirectionX() == 0.0D && bnsbWe.getDirectionY() == 1.0D || bnsbWe.getDirectionX() == -1.0D && bnsbWe.getDirectionY() == 0.0D || bnsbWe.getDirectionX() == 1.0D && bnsbWe.getDirectionY() == 0.0D;
    }

    /**
     * Moves the anchor by the box extents as the direction requires. (0,-1) subtracts the height
     * from y, and (0,1) subtracts the width from x. (1,0) keeps the anchor and swaps width and
     * height, and (-1,0) subtracts the height from x and the width from y, also swapped. Any other
     * direction returns null, which callers exclude through isAxisAligned.
     */
    private static Bounds lineToRect(BoundsBox bnsbxSimplex) {
        double orgnlX;
        double orgnlY;
        if (bnsbxSimplex.getDirectionX() == 0.0D && bnsbxSimplex.getDirectionY() == -1.0D) {
            orgnlX = bnsbxSimplex.getX();
            orgnlY = bnsbxSimplex.getY() - bnsbxSimplex.getHeight();
        }

        else if (bnsbxSimplex.getDirectionX() == 0.0D && bnsbxSimplex.getDirectionY() == 1.0D) {
            orgnlX = bnsbxSimplex.getX() - bnsbxSimplex.getWidth();
            orgnlY = bnsbxSimplex.getY();
        }

        else if (bnsbxSimplex.getDirectionX() == 1.0D && bnsbxSimplex.getDirectionY() == 0.0D) {
            orgnlX = bnsbxSimplex.getX();
            orgnlY = bnsbxSimplex.getY();
            return new Bounds(orgnlX, orgnlY, bnsbxSimplex.getHeight(), bnsbxSimplex.getWidth());
        }

        else {
            if (bnsbxSimplex.getDirectionX() != -1.0D || bnsbxSimplex.getDirectionY() != 0.0D) {
                return null;
            }

            orgnlX = bnsbxSimplex.getX() - bnsbxSimplex.getHeight();
            orgnlY = bnsbxSimplex.getY() - bnsbxSimplex.getWidth();
            return new Bounds(orgnlX, orgnlY, bnsbxSimplex.getHeight(), bnsbxSimplex.getWidth());
        }

        return new Bounds(orgnlX, orgnlY, bnsbxSimplex.getWidth(), bnsbxSimplex.getHeight());
    }

    static double rectLineDistance(Bounds bnds, BoundsBox bnsbx) {
        if (isAxisAligned(bnsbx)) {
            return rectDistance(bnds, lineToRect(bnsbx));
        }
        else if (BoundsBox.intersectsNear(bnsbx, bnds, EPSILON)) {
            return 0.0D;
        }

        return rectPolylineDistance(bnds, BoundsBox.getCorners(bnsbx));
    }

    /**
     * Example: (0,0,10,10) and (13,14,5,5) have a gap of 3 along x and 4 along y, giving 5.
     */
    static double rectDistance(Bounds bnds1, Bounds bnds2) {
        if (Bounds.intersects(bnds1, bnds2)) {
            return 0.0D;
        }

        double ddX = axisDistance(bnds1, bnds2, false);
        double ddY = axisDistance(bnds1, bnds2, true);

        return Math.sqrt(ddX * ddX + ddY * ddY);
    }

    /**
     * A true flag compares the x extents, false the y extents.
     */
    private static double axisDistance(Bounds bnds1, Bounds bnds2, boolean Vertical) {
        return intervalGap(Vertical ? bnds1.getX() : bnds1.getY(),
                           Vertical ? bnds1.getX() + bnds1.getWidth() : bnds1.getY() + bnds1.getHeight(),
                           Vertical ? bnds2.getX() : bnds2.getY(),
                           Vertical ? bnds2.getX() + bnds2.getWidth() : bnds2.getY() + bnds2.getHeight());
    }

    /**
     * When the second interval lies before the first, the gap is negative: [5,10] and [0,2] give
     * -3. rectDistance squares it, so only its size counts.
     */
    private static double intervalGap(double min1, double max1, double min2, double max2) {
        if (max2 < min1) {
            return max2 - min1;
        }
        else if (max1 < min2) {
            return min2 - max1;
        }
        // The intervals overlap.
        else {
            return 0.0D;
        }
    }

    /**
     * For two segments that do not cross, the closest pair of points includes an endpoint of one
     * of them, so four endpoint-to-segment distances suffice.
     */
    private static double segmentDistance(Segment sag1, Segment sag2) {
        if (Segment.intersectPoint(sag1, sag2) != null) {
            return 0.0D;
        }

        double n = segmentPointDistance(sag1, sag2.getStart());
        double n2 = segmentPointDistance(sag1, sag2.getEnd());
        double n3 = segmentPointDistance(sag2, sag1.getStart());
        double n4 = segmentPointDistance(sag2, sag1.getEnd());
        return Math.min(Math.min(Math.min(n, n2), n3), n4);
    }

    /**
     * Walks each closing edge of the polygon, wrapping from the last corner to the first, against
     * the four rectangle sides. An empty corner array yields Double.MAX_VALUE.
     */
    private static double rectPolylineDistance(Bounds bnds, Point[] ptplmnt) {
        Point ptJoin = bnds.getOrigin();
        Point ptFerit = new Point(ptJoin.x, ptJoin.y + bnds.getHeight());
        Point ptSlip = new Point(ptFerit.x + bnds.getWidth(), ptFerit.y);
        Point winPt = new Point(ptSlip.x, ptJoin.y);

        Segment[] sgmntBoundaries = new Segment[]{new Segment(ptJoin, ptFerit), new Segment(winPt, ptSlip), new Segment(ptJoin, winPt), new Segment(ptFerit, ptSlip)};

        double minDd = java.lang.Double.MAX_VALUE;
        for (int i = 0; i < ptplmnt.length; ++i) {
            Segment sgmntLigdim = new Segment(ptplmnt[i], ptplmnt[(i + 1) % ptplmnt.length]);

            for (int j = 0; j < sgmntBoundaries.length; ++j) {
                minDd = Math.min(minDd, segmentDistance(sgmntLigdim, sgmntBoundaries[j]));
            }
        }
        return minDd;
    }

    static double lineToPointDistance(BoundsBox bnsbxPuntellinus, Point ptPuntellus) {
        if (isAxisAligned(bnsbxPuntellinus)) {
            return rectPointDistance(lineToRect(bnsbxPuntellinus), ptPuntellus);
        }

        // The point lies within the box.
        else if (BoundsBox.containsNear(bnsbxPuntellinus, ptPuntellus, EPSILON)) {
            return 0.0D;
        }

        Point[] ptplPrecursors = BoundsBox.getCorners(bnsbxPuntellinus);
        double minDd = java.lang.Double.MAX_VALUE;

        for (int i_ = 0; i_ < ptplPrecursors.length; ++i_) {
            minDd = Math.min(minDd, segmentPointDistance(new Segment(ptplPrecursors[i_], ptplPrecursors[((i_ + 1) % ptplPrecursors.length)]), ptPuntellus));
        }

        return minDd;
    }

    private static double rectPointDistance(Bounds bnds, Point pt) {
        if (bnds.contains(pt)) {
            return 0.0D;
        }

        Point ptJoin = bnds.getOrigin();
        Point ptFerit = new Point(ptJoin.x, ptJoin.y + bnds.getHeight());
        Point ptSlip = new Point(ptFerit.x + bnds.getWidth(), ptFerit.y);
        Point winPt = new Point(ptSlip.x, ptJoin.y);

        double minDd = java.lang.Double.MAX_VALUE;
        minDd = Math.min(minDd, segmentPointDistance(new Segment(ptJoin, ptFerit), pt));
        minDd = Math.min(minDd, segmentPointDistance(new Segment(winPt, ptSlip), pt));
        minDd = Math.min(minDd, segmentPointDistance(new Segment(ptJoin, winPt), pt));
        minDd = Math.min(minDd, segmentPointDistance(new Segment(ptFerit, ptSlip), pt));
        return minDd;
    }

    /**
     * Distance from the point to the segment. Allows a segment to be a single point.
     */
    static double segmentPointDistance(Segment sgmntSighting, Point ptLeontic) {
        // A non-positive dot product at the start leaves the squared distance to the start, and
        // one at the end leaves the squared distance to the end. Otherwise d2Mrgm removes the
        // squared projection of end minus point onto the segment, leaving the squared
        // perpendicular distance. A zero-length segment gives dot 0, so the result is the distance
        // to its start. Example: segment (0,0)-(4,0) and point (1,3) give dot 4, then (3,-3) with
        // dot 12, d2Mrgm 144/16 = 9, dNorm 18 - 9 = 9, result 3.
        double d2Mrgm = 0.0D;

        double orgnlX = sgmntSighting.getStart().x;
        double f3X = sgmntSighting.getEnd().x;
        double orginalY = sgmntSighting.getStart().y;
        double originalY = sgmntSighting.getEnd().y;
        double pntX = ptLeontic.getX();
        double pntY = ptLeontic.getY();
        double ddVlMK1 = f3X - orgnlX;
        double ddVlMK2 = originalY - orginalY;
        double ddVlPntMK1 = pntX - orgnlX;
        double ddVlPntMK2 = pntY - orginalY;
        // Dot product of the point offset and the segment direction.
        double NEQ2gtM = ddVlPntMK1 * ddVlMK1 + ddVlPntMK2 * ddVlMK2;

        if (NEQ2gtM > 0) {
            ddVlPntMK1 = ddVlMK1 - ddVlPntMK1;
            ddVlPntMK2 = ddVlMK2 - ddVlPntMK2;
            double dot = ddVlPntMK1 * ddVlMK1 + ddVlPntMK2 * ddVlMK2;

            if (dot <= 0) {
                d2Mrgm = 0;
            }
            else {

                d2Mrgm = (dot * dot / (ddVlMK1 * ddVlMK1 + ddVlMK2 * ddVlMK2));
            }

        }

        double dNorm = ddVlPntMK1 * ddVlPntMK1 + ddVlPntMK2 * ddVlPntMK2 - d2Mrgm;

        // Rounding can leave a tiny negative value for a point on the segment, so it is clamped
        // before the square root.
        if (dNorm < 0) {
            return 0;
        }

        return Math.sqrt(dNorm);
    }
}
