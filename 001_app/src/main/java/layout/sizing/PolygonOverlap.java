/*
 * Measures how much two boxes overlap and how deeply an edge segment cuts into a box, all with
 * static helpers and no shared state beyond constants. Boxes facing one of four axis directions
 * are first turned into plain rectangles and handled with rectangle arithmetic. Other boxes go
 * through a polygon path: crossing points and contained corners are gathered, sorted by angle
 * around their centroid, and their area is taken with the shoelace formula. Edge scores clip the
 * segment to the box, then blend how close the clipped piece passes to the center with how long it
 * is.
 */
package layout.sizing;

import java.util.Arrays;
import java.util.Comparator;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Segment;
import app.geometry.Vector2D;
import app.graph.Cursor;
import app.graph.LinkedItemList;

class PolygonOverlap {

    /**
     * Slack passed to the BoundsBox containment tests, so points within 0.001 of a box still count
     * as inside.
     */
    private static final double tolerance = 0.001;

    private static final int CORNER_LIMIT = 3;

    /**
     * Length of an orientation component along an axis; the comparator also returns it for
     * "greater".
     */
    private static final int UNIT = 1;

    /**
     * Only static helpers are offered, so the constructor is private and no instance is made.
     */
    private PolygonOverlap() {
        super();
    }

    /**
     * The east and west cases give the result the box's height as its width and its width as its
     * height, and west also shifts the origin back by both.
     */
    private static Bounds toAxisRect( BoundsBox box ) {
        double x;
        double y;
        if( box.getOrientationX() == 0 && box.getOrientationY() == -UNIT ) { // north
            x = box.getX();
            y = box.getY() - box.getHeight();
        } else if( box.getOrientationX() == 0 && box.getOrientationY() == UNIT ) { // south
            x = box.getX() - box.getWidth();
            y = box.getY();
        } else if( box.getOrientationX() == UNIT && box.getOrientationY() == 0 ) { // east
            return new Bounds( box.getX(), box.getY(), box.getHeight(), box.getWidth() );
        } else if( box.getOrientationX() == -UNIT && box.getOrientationY() == 0 ) { // west
            return new Bounds( box.getX() - box.getHeight(), box.getY() - box.getWidth(), box.getHeight(), box.getWidth() );
        } else {
            return null;
        }
        return new Bounds( x, y, box.getWidth(), box.getHeight() );
    }

    /**
     * Tests exactly the four orientations that toAxisRect converts, so a true result guarantees
     * toAxisRect returns a rectangle, not null.
     */
    private static boolean isAxisAligned( BoundsBox box ) {
        return (box.getOrientationX() == 0 && box.getOrientationY() == -UNIT) // north
                || (box.getOrientationX() == 0 && box.getOrientationY() == UNIT) // south
                || (box.getOrientationX() == -UNIT && box.getOrientationY() == 0) // west
                || (box.getOrientationX() == UNIT && box.getOrientationY() == 0); // east
    }

    /**
     * Returns the shared area divided by the smaller box's area, so full containment of either box
     * yields 1 and no overlap yields 0.
     */
    static double overlapRatio( BoundsBox box1, BoundsBox box2 ) {

        if( isAxisAligned( box1 ) && isAxisAligned( box2 ) ) {
            return rectOverlapRatio( toAxisRect( box1 ), toAxisRect( box2 ) );
        }

        // Containment and equality return 1 early, leaving only partial overlaps for the polygon
        // path.
        if( BoundsBox.containsBox( box1, box2, tolerance ) || BoundsBox.containsBox( box2, box1, tolerance ) || box2.equals( box1 ) ) {
            return 1;
        } else {
            Point[] points = intersectionPoints( box1, box2 );
            if( points == null ) {
                return 0;
            } else {
                double area = 0;
                // Shoelace sum over the sorted points; for the unit square (0,0),(1,0),(1,1),(0,1)
                // the terms are 0, 2, 0, 0, and half of 2 gives area 1.
                for( int i = 0; i < points.length; ++i ) {
                    int next = (i + 1) % points.length;
                    area += (points[i].x + points[next].x) * (points[next].y - points[i].y);
                }
                area = Math.abs( 0.5 * area );
                // Taking the larger ratio measures against the smaller box: an overlap of 50
                // between boxes of area 100 and 400 gives max(0.5, 0.125) = 0.5.
                double ratio1 = area / (box1.getWidth() * box1.getHeight());
                double ratio2 = area / (box2.getWidth() * box2.getHeight());
                return Math.max( ratio1, ratio2 );
            }
        }
    }

    /**
     * Wraps the rectangle in a BoundsBox so the general overload decides which path applies.
     */
    static double overlapRatio( BoundsBox box, Bounds rect ) {
        return overlapRatio( box, new BoundsBox( rect ) );
    }

    /**
     * Example: (0,0,10,10) against (5,0,10,10) share a 5 by 10 strip, area 50, giving max(0.5,
     * 0.5) = 0.5.
     */
    private static double rectOverlapRatio( Bounds rect1, Bounds rect2 ) {
        if( rect1.contains( rect2 ) || rect2.contains( rect1 ) || rect2.equals( rect1 ) ) {
            return 1;
        } else {
            if( Bounds.intersects( rect1, rect2 ) ) {
                Bounds inter = intersectRects( rect1, rect2 );
                double area = inter.width * inter.height;
                double ratio1 = area / (rect1.width * rect1.height);
                double ratio2 = area / (rect2.width * rect2.height);
                return Math.max( ratio1, ratio2 );
            } else {
                return 0;
            }
        }
    }

    /**
     * Only called after Bounds.intersects is true; for disjoint rectangles the width or height
     * would come out negative.
     */
    private static Bounds intersectRects( Bounds rect1, Bounds rect2 ) {
        double x1 = Math.max( rect1.x, rect2.x );
        double y1 = Math.max( rect1.y, rect2.y );
        double width = Math.min( rect1.x + rect1.width, rect2.x + rect2.width ) - x1;
        double height = Math.min( rect1.y + rect1.height, rect2.y + rect2.height ) - y1;
        return new Bounds( x1, y1, width, height );
    }

    /**
     * Builds the overlap polygon's vertices: every crossing between a side of one box and a side
     * of the other, plus each corner lying inside the other box.
     */
    private static Point[] intersectionPoints( BoundsBox box1, BoundsBox box2 ) {
        Point[] corners1 = BoundsBox.getCorners( box1 );
        Point[] corners2 = BoundsBox.getCorners( box2 );
        LinkedItemList list = new LinkedItemList();
        for( int i = 0; i < 4; ++i ) {
            Segment seg1 = new Segment( corners1[i], corners1[(i + 1) % 4] );
            for( int j = 0; j < 4; ++j ) {
                Segment seg2 = new Segment( corners2[j], corners2[(j + 1) % 4] );
                Point point = Segment.intersection( seg1, seg2 );
                if( point != null ) {
                    list.add( point );
                }
            }
        }
        // Contained corners are needed because a corner inside the other box is a vertex of the
        // overlap but lies on no crossing.
        for( int i = 0; i < 4; ++i ) {
            if( BoundsBox.containsPoint( box1, corners2[i], tolerance ) ) {
                list.add( corners2[i] );
            }
            if( BoundsBox.containsPoint( box2, corners1[i], tolerance ) ) {
                list.add( corners1[i] );
            }
        }
        // Null means no crossings and no contained corners, which overlapRatio scores as 0.
        if( list.isEmpty() ) {
            return null;
        } else {
            Point[] points = new Point[list.size()];
            int index = 0;
            for( Cursor c = list.cursor(); c.hasNext(); ) {
                points[index++] = (Point) c.element();
                c.remove();
            }

            // Arrange points by their angle around the centroid.
            Arrays.sort( points, new AngleComparator( points ) );

            return points;
        }
    }

    /**
     * Scores from 0 when the segment misses the box up to 1 when it runs through the center along
     * the full diagonal.
     */
    static double polygonEdgeScore( BoundsBox box, Segment seg ) {
        if( isAxisAligned( box ) ) {
            return rectEdgeScore( toAxisRect( box ), seg );
        } else {

            double score;

            if( !BoundsBox.intersectsSegment( box, seg, tolerance ) ) {
                score = 0;
            } else {

                // Weighs the closeness of the overlapping part to the center against its length
                // relative to the diagonal.
                Point center = box.getCenter();
                Segment segRight = new Segment( center, box.getCorner() );
                double La = segRight.length();
                // Full diagonal, the longest a clipped piece can be, used to scale the length
                // term.
                final double Lm = Math.sqrt( box.getWidth() * box.getWidth() + box.getHeight() * box.getHeight() );

                Point[] intersect = clipEdgeToPolygon( box, seg );

                // No crossing with the sides while the segment touches the box means the whole
                // segment lies inside, so it is scored as is.
                if( intersect == null ) {
                    segRight = seg;
                } else if( intersect.length == 1 ) {
                    Point p;
                    if( BoundsBox.containsPoint( box, seg.getStart(), tolerance ) ) {
                        p = seg.getStart();
                    } else {
                        p = seg.getEnd();
                    }
                    segRight = new Segment( p, intersect[0] );
                } else {
                    segRight = new Segment( intersect[0], intersect[1] );
                }

                double segLength = segRight.length();
                double centerDistance = DistanceCalculator.segmentPointDistance( segRight, center );
                // Center closeness weighs 3 and length weighs 1; a piece through the center of
                // length half the diagonal scores (3·1 + 0.5)/4 = 0.875.
                score = (3.0 * (1 - centerDistance / La) + 1.0 * segLength / Lm) / 4.0;
            }

            return score;
        }
    }

    /**
     * Collects each crossing with a box side, or that side's start corner when no crossing is
     * found and the corner lies on the segment; only the first two points are used by the caller.
     */
    private static Point[] clipEdgeToPolygon( BoundsBox box, Segment seg ) {

        Point[] corners = BoundsBox.getCorners( box );
        LinkedItemList list = new LinkedItemList();

        for( int i = 0; i < corners.length; ++i ) {
            Segment seg1 = new Segment( corners[i], corners[(i + 1) % corners.length] );

            Point point = Segment.intersection( seg1, seg );
            if( point != null ) {
                list.add( point );
            } else if( seg.containsPoint( corners[i] ) ) {
                list.add( corners[i] );
            }
        }

        if( list.isEmpty() ) {
            return null;
        } else {
            Point[] points = new Point[list.size()];
            int index = 0;
            for( Cursor c = list.cursor(); c.hasNext(); ) {
                points[index++] = (Point) c.element();
                c.remove();
            }

            return points;
        }
    }

    /**
     * Example: a 6 by 8 rectangle has Lm 10 and La 5; a segment crossing its full width 6 through
     * the center gives (3·1 + 0.6)/4 = 0.9.
     */
    private static double rectEdgeScore( Bounds rect, Segment seg ) {
        if( !seg.intersectsBounds( rect ) ) {
            return 0;
        } else {
            Point center = new Point( rect.x + rect.width * 0.5, rect.y + rect.height * 0.5 );
            // Distance from center to origin is half the diagonal, so here La equals Lm / 2.
            Segment segRight = new Segment( center, rect.getOrigin() );
            double La = segRight.length();
            final double Lm = Math.sqrt( rect.width * rect.width + rect.height * rect.height );

            Point[] intersect = clipEdgeToRect( rect, seg );

            if( intersect == null ) {
                segRight = seg;
            } else if( intersect.length == 1 ) {
                Point p;
                if( rect.containsPoint( seg.getStart() ) ) {
                    p = seg.getStart();
                } else {
                    p = seg.getEnd();
                }
                segRight = new Segment( p, intersect[0] );
            } else {
                segRight = new Segment( intersect[0], intersect[1] );
            }

            double segLength = segRight.length();
            double centerDistance = DistanceCalculator.segmentPointDistance( segRight, center );
            return (3.0 * (1 - centerDistance / La) + 1.0 * segLength / Lm) / 4.0;
        }
    }

    /**
     * Corners go origin, corner1 above it by the height, corner2 across by the width, corner3
     * beside the origin, so the four sides tested below are the rectangle's edges.
     */
    private static Point[] clipEdgeToRect( Bounds rect, Segment seg ) {

        Point origin = rect.getOrigin();
        Point corner1 = new Point( origin.x, origin.y + rect.getHeight() );
        Point corner2 = new Point( corner1.x + rect.getWidth(), corner1.y );
        Point corner3 = new Point( corner2.x, origin.y );

        LinkedItemList list = new LinkedItemList();

        Point point = Segment.intersection( new Segment( origin, corner1 ), seg );
        if( point != null ) {
            list.add( point );
        }
        point = Segment.intersection( new Segment( corner3, corner2 ), seg );
        if( point != null ) {
            list.add( point );
        }
        point = Segment.intersection( new Segment( origin, corner3 ), seg );
        if( point != null ) {
            list.add( point );
        }
        point = Segment.intersection( new Segment( corner1, corner2 ), seg );
        if( point != null ) {
            list.add( point );
        }

        // Corners lying on the segment are added too, covering a segment that touches the
        // rectangle at a corner.
        if( seg.containsPoint( origin ) ) {
            list.add( origin );
        }
        if( seg.containsPoint( corner3 ) ) {
            list.add( corner3 );
        }
        if( seg.containsPoint( corner1 ) ) {
            list.add( corner1 );
        }
        if( seg.containsPoint( corner2 ) ) {
            list.add( corner2 );
        }

        if( list.isEmpty() ) {
            return null;
        } else {
            Point[] points = new Point[list.size()];
            int index = 0;
            for( Cursor c = list.cursor(); c.hasNext(); ) {
                points[index++] = (Point) c.element();
                c.remove();
            }

            return points;
        }
    }

    /**
     * Orders points by the angle each makes with the upward direction as seen from the points'
     * centroid, which arranges them around the overlap polygon for the shoelace sum.
     */
    private static class AngleComparator implements Comparator {

        private Point center;

        private static final Vector2D UP_DIRECTION = new Vector2D( 0, -UNIT );

        private AngleComparator( Point[] points ) {
            double x = 0;
            double y = 0;
            for( int i = 0; i < points.length; ++i ) {
                x += points[i].x;
                y += points[i].y;
            }
            // The point array is never empty here, since intersectionPoints returns null before
            // sorting an empty list.
            center = new Point( x / points.length, y / points.length );
        }

        public int compare( Object o1, Object o2 ) {
            Vector2D v1 = new Vector2D( center, (Point) o1 );
            Vector2D v2 = new Vector2D( center, (Point) o2 );

            double a1 = Vector2D.angleBetween( UP_DIRECTION, v1 );
            double a2 = Vector2D.angleBetween( UP_DIRECTION, v2 );

            if( a1 < a2 ) {
                return -1;
            } else if( a1 > a2 ) {
                return UNIT;
            } else {
                return 0;
            }
        }

    }

}
