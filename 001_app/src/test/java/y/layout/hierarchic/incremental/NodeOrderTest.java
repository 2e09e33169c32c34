package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertTrue;

import java.util.Comparator;

import org.junit.Test;

import app.graph.Edge;
import app.graph.Node;
import app.layout.DirectedGraph;

/**
 * Where the side modes put the edges without a side constraint.
 */
public class NodeOrderTest {

    @Test
    public void sideModesPutUnconstrainedEdgesWhereStated() {
        DirectedGraph g = new DirectedGraph();
        Node s = g.createNode();
        // two edges of one source: the first without a side (-2), the second on the west (-1)
        Edge free = g.createEdge(s, g.createNode());
        Edge west = g.createEdge(s, g.createNode());
        int[] layers = new int[g.nodeCount()];
        int[] positions = new int[g.nodeCount()];
        byte[] sides = {-2, -1};
        int[] orders = new int[g.edgeCount()];
        // side mode 2: unconstrained edges first
        Comparator first = NodeOrder.createFromArrays(layers, positions, sides, orders, sides, orders, (byte) 2, (byte) 0).createNodeComparator(false);
        assertTrue(first.compare(free, west) < 0);
        // side mode 1, as the crossing minimizer uses it: unconstrained edges last
        Comparator last = NodeOrder.createFromArrays(layers, positions, sides, orders, sides, orders, (byte) 1, (byte) 0).createNodeComparator(false);
        assertTrue(last.compare(free, west) > 0);
    }
}
