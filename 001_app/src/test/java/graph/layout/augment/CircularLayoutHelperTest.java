package graph.layout.augment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Edge;
import app.graph.Node;
import app.layout.DirectedGraph;
import app.util.DataFactory;

public class CircularLayoutHelperTest {

    /** A triangle a-b-c and a square d-e-f-g joined by the bridge c-d. */
    private static DirectedGraph graph(Node[] v) {
        DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
        }
        g.createEdge(v[0], v[1]);
        g.createEdge(v[1], v[2]);
        g.createEdge(v[2], v[0]);
        for (int i = 3; i < 7; i++) {
            g.createEdge(v[i], v[i == 6 ? 3 : i + 1]);
        }
        g.createEdge(v[2], v[3]);
        return g;
    }

    @Test
    public void biconnectedGroupingGivesATreeOfBlocksAndCutNodesRootedAtTheLargestGroup() {
        Node[] v = new Node[7];
        DirectedGraph g = graph(v);
        CircularLayoutHelper helper = new CircularLayoutHelper(g);
        helper.layout(CircularLayoutHelper.BICONNECTED_GROUPING);
        assertEquals(4, helper.nodeCount());
        assertEquals(3, helper.edgeCount());
        assertSame(helper.getNodeParent(v[0]), helper.getNodeParent(v[1]));
        assertNotSame(helper.getNodeParent(v[0]), helper.getNodeParent(v[2]));
        assertEquals(1, helper.getGroupMembers(helper.getNodeParent(v[3])).size());
        assertSame(helper.getNodeParent(v[5]), helper.getRoot());
        helper.restoreState();
        assertEquals(8, g.edgeCount());
    }

    @Test
    public void customGroupsBundleTheirEdgesAndOrderingShowsTheAddedNodesOnly() {
        Node[] v = new Node[7];
        DirectedGraph g = graph(v);
        final Object[] keys = {"A", "A", "A", "B", "B", "B", "B"};
        g.addDataProvider(CircularLayoutHelper.CUSTOM_GROUPS_KEY, new app.util.AbstractPredicate() {
            public Object getObject(Object node) {
                return keys[((Node) node).index()];
            }
        });
        CircularLayoutHelper helper = new CircularLayoutHelper(g);
        helper.layout(CircularLayoutHelper.CUSTOM_GROUPING);
        assertEquals(2, helper.nodeCount());
        Edge bundle = helper.firstEdge();
        assertEquals(1, helper.getEdgeBundle(bundle).size());
        assertSame(v[2], helper.getEdgeBundle(bundle).firstEdge().source());
        assertSame(helper.getNodeParent(v[3]), helper.getRoot());

        helper.startOrdering();
        assertEquals(0, g.nodeCount());
        helper.addNode(v[0]);
        helper.addNode(v[1]);
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        helper.removeNode(v[0]);
        assertEquals(0, g.edgeCount());
        helper.finishOrdering();
        assertEquals(7, g.nodeCount());
        assertEquals(8, g.edgeCount());
        assertTrue(g.containsNode(v[0]));
    }
}
