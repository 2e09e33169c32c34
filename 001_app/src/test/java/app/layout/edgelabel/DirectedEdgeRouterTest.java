package app.layout.edgelabel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.layout.DirectedGraph;
import app.layout.OrientationAndLabelsTest;
import app.layout.PortConstraintKeys;

public class DirectedEdgeRouterTest {

    /** Lays out a 4-node graph; with source groups the router works on edges turned round. */
    private static DirectedGraph route(boolean sourceGroups) {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[4];
        for (int i = 0; i < 4; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30, 30);
            g.setLocation(n[i], i % 2 * 200, i / 2 * 150 + i * 10);
        }
        EdgeMap groups = g.createEdgeMap();
        groups.set(g.createEdge(n[0], n[1]), "g");
        groups.set(g.createEdge(n[0], n[2]), "g");
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[3]);
        if (sourceGroups) {
            g.addDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY, groups);
        }
        new DirectedEdgeRouter().doLayout(g);
        return g;
    }

    @Test
    public void theRouterAsCreatedRoutesEveryEdgeOrthogonallyBetweenItsOwnNodes() {
        OrientationAndLabelsTest.assertEndsOnNodes(route(true));
        DirectedGraph g = route(false);
        OrientationAndLabelsTest.assertEndsOnNodes(g);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Point[] p = g.getPath(e).points();
            for (int i = 1; i < p.length; i++) {
                assertTrue(Math.abs(p[i].x - p[i - 1].x) < 1e-6 || Math.abs(p[i].y - p[i - 1].y) < 1e-6);
            }
        }
    }
}
