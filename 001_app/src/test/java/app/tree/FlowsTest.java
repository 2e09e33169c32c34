package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.GraphException;
import app.graph.Node;
import app.graph.NodeMap;
import org.junit.Test;

public class FlowsTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    @Test
    public void maximumFlowAndMinimumCut() {
        Graph g = new Graph();
        Node[] n = nodes(g, 5);
        Node s = n[0], a = n[1], b = n[2], c = n[3], t = n[4];
        EdgeMap cap = g.createEdgeMap();
        int[][] edges = {{0, 1, 10}, {0, 2, 10}, {1, 2, 1}, {1, 3, 4}, {2, 3, 2}, {3, 4, 5}, {2, 4, 1}};
        Edge[] e = new Edge[edges.length];
        for (int i = 0; i < edges.length; i++) {
            e[i] = g.createEdge(n[edges[i][0]], n[edges[i][1]]);
            cap.setInt(e[i], edges[i][2]);
        }
        EdgeMap flow = g.createEdgeMap();
        NodeMap sourceSide = g.createNodeMap();
        // the cut c->t plus b->t carries 6
        assertEquals(6, PathLengths.pathLengthAndMark(g, s, t, cap, flow, sourceSide));
        assertEquals(5, flow.getInt(e[5]));
        assertEquals(1, flow.getInt(e[6]));
        int out = 0;
        for (EdgeCursor ec = s.outEdges(); ec.ok(); ec.next()) {
            out += flow.getInt(ec.edge());
        }
        assertEquals(6, out);
        assertTrue(sourceSide.getBool(s) && sourceSide.getBool(a) && sourceSide.getBool(b) && sourceSide.getBool(c));
        assertFalse(sourceSide.getBool(t));

        // with infinite capacities into t the cut moves to a->b, a->c and s->b
        cap.setInt(e[5], Integer.MAX_VALUE);
        cap.setInt(e[6], Integer.MAX_VALUE);
        assertEquals(15, PathLengths.pathLengthBetween(g, s, t, cap, flow));

        try {
            PathLengths.pathLengthBetween(g, s, s, cap, flow);
            fail();
        } catch (GraphException expected) {
        }
        cap.setInt(e[2], -1);
        try {
            PathLengths.pathLengthBetween(g, s, t, cap, flow);
            fail();
        } catch (GraphException expected) {
        }
    }

    @Test
    public void cutEdgesBreakEveryCycle() {
        Graph g = new Graph();
        Node[] n = nodes(g, 4);
        // two cycles 0-1-2 and 1-2-3 sharing the edge 1->2
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[0]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[3], n[1]);

        EdgeMap cut = g.createEdgeMap();
        FlowAlgorithms.findMinCutUnit(g, cut);
        assertAcyclicWithout(g, cut);
        EdgeMap back = g.createEdgeMap();
        FlowAlgorithms.markCutEdges(g, back);
        assertAcyclicWithout(g, back);

        g.reverseEdge(g.getEdgeArray()[2]);
        g.reverseEdge(g.getEdgeArray()[4]);
        FlowAlgorithms.findMinCutUnit(g, cut);
        FlowAlgorithms.markCutEdges(g, back);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertFalse(cut.getBool(ec.edge()) || back.getBool(ec.edge()));
        }
    }

    @Test
    public void findCycleLeavesOutTheTail() {
        // the path 0->1->2 leads into the cycle 2->3->4->2
        Graph g = new Graph();
        Node[] n = nodes(g, 5);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        Edge[] cycle = {g.createEdge(n[2], n[3]), g.createEdge(n[3], n[4]), g.createEdge(n[4], n[2])};
        for (int directed = 0; directed < 2; directed++) {
            EdgeList found = FlowAlgorithms.findCycle(g, directed == 1);
            assertEquals(3, found.size());
            for (int i = 0; i < 3; i++) {
                assertTrue(found.contains(cycle[i]));
            }
        }
    }

    private static void assertAcyclicWithout(Graph g, EdgeMap cut) {
        int count = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            if (cut.getBool(ec.edge())) {
                count++;
            }
        }
        assertTrue(count > 0 && count < 3);
        Edge[] edges = g.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            if (cut.getBool(edges[i])) {
                g.hideEdge(edges[i]);
            }
        }
        assertTrue(GraphProperties.isAcyclic(g));
        for (int i = 0; i < edges.length; i++) {
            if (cut.getBool(edges[i])) {
                g.unhideEdge(edges[i]);
            }
        }
    }
}
