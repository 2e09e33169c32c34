/*
 * Keeps an ordered list of route segments, appended with addStep and read back through a cursor,
 * the list's last value or a text form. connectAll pairs every segment of one path with every
 * segment of another through a route cost model.
 */
package layout.grid;

import app.graph.Cursor;
import app.graph.LinkedItemList;
import app.layout.segments.RouteCostModel;
import app.layout.segments.RouteSegment;

public class NodePath {
    private LinkedItemList pathList = new LinkedItemList();

    public NodePath() {
    }

    public NodePath(RouteSegment rs) {
        this();
        addStep(rs);
    }

    public void addStep(RouteSegment rs) {
        this.pathList.add(rs);
    }

    public Cursor cursor() {
        return this.pathList.cursor();
    }

    public RouteSegment firstStep() {
        return (RouteSegment) cursor().current();
    }

    public RouteSegment lastStep() {
        return (RouteSegment) this.pathList.lastValue();
    }

    // Connects every segment of path1 with every segment of path2.
    public static void connectAll(RouteCostModel dm, NodePath path1, NodePath path2, int flag) {
        // A new cursor2 is taken for each segment of path1 because the inner loop runs it to the
        // end. Two segments against three give six dm.connect calls, in path1-major order, all
        // with the same flag.
        Cursor cursor1 = path1.cursor();
        while (cursor1.valid()) {
            RouteSegment p1 = (RouteSegment) cursor1.current();
            Cursor cursor2 = path2.cursor();
            while (cursor2.valid()) {
                dm.connect(p1, (RouteSegment) cursor2.current(), flag);
                cursor2.next();
            }
            cursor1.next();
        }
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        Cursor cursor = cursor();
        while (cursor.valid()) {
            RouteSegment p = (RouteSegment) cursor.current();
            // Each segment's text is followed by two spaces, so the result ends in two spaces, and
            // an empty path yields an empty string.
            result.append(new StringBuffer().append(p.toString()).append("  ").toString());
            cursor.next();
        }
        return result.toString();
    }
}
