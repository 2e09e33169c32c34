package app.layout;

import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;

/**
 * The path of an edge: its bends in order and the ports at both ends. The ports are offsets from
 * the centers of the source and target nodes.
 */
public interface EdgePath {

    /** Returns the number of bends.*/
    int size();

    /** Returns the bend at the given position.*/
    Point getPoint(int pos);

    /** Moves the bend at the given position.*/
    void setPoint(int pos, double x, double y);

    /** Appends a bend.*/
    void addPoint(double x, double y);

    /** Removes all bends; the ports stay.*/
    void clear();

    /** Returns the source port.*/
    Point getSourcePoint();

    /** Returns the target port.*/
    Point getTargetPoint();

    /** Sets the source port.*/
    void setSourcePoint(Point p);

    /** Sets the target port.*/
    void setTargetPoint(Point p);

    default Point pointAt(int pos) { return getPoint(pos); }

    default int pointCount() { return size(); }

    default Point sourcePoint() { return getSourcePoint(); }

    default Point targetPoint() { return getTargetPoint(); }

    default Point getFirstPoint() { return getSourcePoint(); }

    default Point getLastPoint() { return getTargetPoint(); }

    default void setFirstPoint(Point p) { setSourcePoint(p); }

    default void setLastPoint(Point p) { setTargetPoint(p); }

    default void addFirst(Point p) { setSourcePoint(p); }

    default void addLast(Point p) { setTargetPoint(p); }

    default int getBendCount() { return size(); }

    default int getPointCount() { return size(); }

    default Point getPointAt(int pos) { return getPoint(pos); }

    default void add(double x, double y) { addPoint(x, y); }

    default void lineTo(double x, double y) { addPoint(x, y); }

    default void clearPoints() { clear(); }

    default void setOffset(Point p) { setTargetPoint(p); }

    default void addOffset(Point p) { setSourcePoint(p); }

    default void reset() { clear(); }

    default Point source() { return getSourcePoint(); }

    default Point target() { return getTargetPoint(); }

    default Point getEnd() { return getTargetPoint(); }

    default void append(Point p) { setTargetPoint(p); }

    default void setPoint(double x, double y) { addPoint(x, y); }

    /** Returns a cursor over the bends in order.*/
    default PathCursor points() {
        java.util.ArrayList bends = new java.util.ArrayList(size());
        for (int i = 0; i < size(); i++) {
            bends.add(getPoint(i));
        }
        return new Path(bends).cursor();
    }
}
