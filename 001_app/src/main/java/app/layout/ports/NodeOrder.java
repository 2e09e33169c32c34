package app.layout.ports;

import java.util.Comparator;

import app.graph.Edge;

/**
 * Orders edges by the positions of their end nodes within their layers. Even modes compare the
 * target positions first, odd modes the source positions; the other end breaks ties.
 */
class NodeOrder implements Comparator {
    private final int[] positions;
    private final boolean byTarget;

    /**
     * @param positions the position of each node in its layer, indexed by node index
     * @param mode the order, see the class comment
     */
    NodeOrder(int[] positions, byte mode) {
        this.positions = positions;
        this.byTarget = (mode & 1) == 0;
    }

    NodeOrder(int[] positions, boolean byTarget) {
        this(positions, (byte) (byTarget ? 0 : 1));
    }

    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        int s = positions[e1.getSource().getIndex()] - positions[e2.getSource().getIndex()];
        int t = positions[e1.getTarget().getIndex()] - positions[e2.getTarget().getIndex()];
        if (byTarget) {
            return t != 0 ? t : s;
        }
        return s != 0 ? s : t;
    }
}
