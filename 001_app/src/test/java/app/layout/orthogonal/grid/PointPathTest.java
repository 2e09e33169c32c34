package app.layout.orthogonal.grid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.planar.Ranker;
import layout.orthogonal.split.LayoutGraph;

public class PointPathTest {

    private final Graph g = new Graph();
    private final LayoutGraph rep = new LayoutGraph(g);

    private Edge[] cycle(int n) {
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
        }
        Edge[] e = new Edge[n];
        for (int i = 0; i < n; i++) {
            e[i] = g.createEdge(v[i], v[(i + 1) % n]);
        }
        new Ranker().doLayout(rep);
        return e;
    }

    private void assertFourQuarterTurnsAtEveryNode() {
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            int sum = 0;
            for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
                sum += rep.angleOf(ec.edge());
            }
            assertEquals(4, sum);
        }
    }

    @Test
    public void aSquareNeedsNoBends() {
        Edge[] e = cycle(4);
        new PointPath().doLayout(rep);
        assertFourQuarterTurnsAtEveryNode();
        for (int i = 0; i < 4; i++) {
            assertEquals("", rep.getTurns(e[i]));
            // a right angle on the inside, three quarter turns on the outside
            assertEquals(3, rep.angleOf(e[i]) * rep.angleOf(rep.graph().getReverseEdge(e[i])));
        }
    }

    @Test
    public void theBendOfATriangleAvoidsTheRootEdges() {
        Edge[] e = cycle(3);
        EdgeMap roots = g.createEdgeMap();
        roots.setBool(e[0], true);
        roots.setBool(e[1], true);
        PointPath router = new PointPath();
        router.setRoots(roots);
        router.setMaxLength(100);
        router.doLayout(rep);
        assertFourQuarterTurnsAtEveryNode();
        assertEquals("", rep.getTurns(e[0]));
        assertEquals("", rep.getTurns(e[1]));
        assertEquals(1, rep.getTurns(e[2]).length());
    }
}
