package app.layout;

import java.util.ArrayList;

import app.geometry.Point;

/**
 * A simple implementation of {@link EdgePath}.
 * Source and target points default to Point.ORIGIN.
 */
public class PointList implements EdgePath {

    private ArrayList points;
    /**
     * Both ends start at Point.ORIGIN, so a new path never returns null for them until a caller
     * sets one.
     */
    private Point sourcePoint = Point.ORIGIN;
    private Point targetPoint = Point.ORIGIN;

    public PointList() {
        // Initial capacity only; the list grows as points are added.
        points = new ArrayList(5);
    }
    
    /** Creates a copy of the given path, including its points
     * and its source and target points.
     */
    public PointList(EdgePath p) {
        this();
        for (int i = 0; i < p.size(); ++i) {
            // The list is new but holds the same Point objects as p, and p itself is not modified.
            points.add(p.getPoint(i));
        }
        sourcePoint = p.getSourcePoint();
        targetPoint = p.getTargetPoint();
    }

    /** Returns the number of points in this path.*/
    public int size() {
        return points.size();
    }

    /** Returns a point on this path.*/
    public Point getPoint(int pos) {
        return (Point)points.get(pos);
    }

    /** Sets the position of a point on this path.*/
    public void setPoint(int pos,double x,double y) {
        // Replaces the point with a new Point object. pos must already exist, or ArrayList throws.
        points.set(pos,new Point(x,y));
    }

    /** Adds a point to this path.*/
    public void addPoint(double x,double y) {
        points.add(new Point(x,y));
    }

    /** Removes all points from this path.*/
    public void clear() {
        points.clear();
    }

    /** Returns the source point of this path.*/
    public Point getSourcePoint() {
        return this.sourcePoint;
    }

    /** Returns the target point of this path.*/
    public Point getTargetPoint() {
        return this.targetPoint;
    }

    /** Sets the source point of this path.*/
    public void setSourcePoint(Point p) {
        this.sourcePoint = p;
    }

    /** Sets the target point of this path.*/
    public void setTargetPoint(Point p) {
        this.targetPoint = p;
    }
}
