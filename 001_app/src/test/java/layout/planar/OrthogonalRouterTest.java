package layout.planar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.graph.Node;
import app.layout.DirectedGraph;

public class OrthogonalRouterTest {

    @Test
    public void framesTheHullNodesAndTakesTheFrameAwayAgain() {
        DirectedGraph g = new DirectedGraph();
        double[][] places = {{0, 0}, {100, 0}, {50, 80}, {50, 30}};
        Node[] v = new Node[places.length];
        for (int i = 0; i < places.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 20, 20);
            g.setLocation(v[i], places[i][0], places[i][1]);
        }
        g.createEdge(v[0], v[1]);
        OrthogonalRouter router = new OrthogonalRouter();
        router.route(g);
        // a frame node for each of the three hull nodes and four frame corners, joined in a ring
        assertEquals(11, g.nodeCount());
        assertEquals(1 + 3 + 7, g.edgeCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i < 2 ? 2 : 1, v[i].degree());
            // the frame edge of a node bends at the node's hull corner
            assertEquals(1, g.getEdgePathPointList(v[i].lastInEdge()).size());
        }
        assertEquals(0, v[3].degree());
        router.unroute(g);
        assertEquals(4, g.nodeCount());
        assertEquals(1, g.edgeCount());
    }
}
