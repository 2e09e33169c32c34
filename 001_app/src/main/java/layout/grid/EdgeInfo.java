/*
 * Holds one edge's record between two NodePath ends: its curvature value, EdgeDirection and index,
 * all fixed at construction except curvature, plus two independent boolean flags that traversal
 * code can set and read.
 */
package layout.grid;

import layout.orthogonal.split.EdgeDirection;

public class EdgeInfo {
    public static final int DIR_UP = 0;
    public static final int DIR_DOWN = 1;

    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;

    public static final int MODE_SIMPLE = 2;

    private NodePath source;
    private NodePath target;
    private int curvature;
    private EdgeDirection direction;
    private int index;
    private boolean marked = false;
    private boolean visited = false;

    public EdgeInfo(NodePath source, NodePath target, int curvature, EdgeDirection direction, int index) {
        this.source = source;
        this.target = target;
        this.curvature = curvature;
        this.direction = direction;
        this.index = index;
    }

    public void setCurvature(int curvature) {
        this.curvature = curvature;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCurvature() {
        return this.curvature;
    }

    public EdgeDirection getDirection() {
        return this.direction;
    }

    public NodePath getSource() {
        return this.source;
    }

    public NodePath getTarget() {
        return this.target;
    }

    /**
     * Reads the flag that setVisited writes; isMarked and setMarked share the other field, so each
     * pair is independent of the other.
     */
    public boolean isVisited() {
        return this.marked;
    }

    public void setVisited(boolean visited) {
        this.marked = visited;
    }

    public boolean isMarked() {
        return this.visited;
    }

    public void setMarked(boolean marked ) {
        this.visited = marked;
    }

    public String toString() {
        // A curvature of 1 yields the first label, and every other value, including 0 or
        // negatives, yields the second.
        String poly = this.curvature == 1 ? "KONKAVE" : "KONVEX";
        return "type=" + poly + " dir=" + this.direction;
    }
}
