package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Path;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;

public class ParallelEdgeLayouterTest {

    /** A core layouter that only counts the edges it is handed. */
    static class EdgeCounter implements LayouterKeys {
        int edges = -1;

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            edges = graph.edgeCount();
        }
    }

    static Node node(DirectedGraph g, double x, double y) {
        Node n = g.createNode();
        g.setSizeXY(n, 30, 30);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    public void parallelEdgesGetDistinctParallelPaths() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0);
        Node b = node(g, 200, 0);
        Edge[] edges = {g.createEdge(a, b), g.createEdge(a, b), g.createEdge(a, b)};
        EdgeCounter core = new EdgeCounter();

        new ParallelEdgeLayouter(core).doLayout(g);

        // the core sees one edge of the group; afterwards all three are back
        assertEquals(1, core.edges);
        assertEquals(3, g.edgeCount());
        double[] ys = new double[3];
        for (int i = 0; i < 3; i++) {
            Path p = g.getPath(edges[i]);
            Point first = p.getFirstPoint();
            Point last = p.getLastPoint();
            assertTrue(first.x <= 30 && last.x >= 200);
            // every path runs level between the nodes, each at its own height inside the nodes
            for (int j = 1; j + 1 < p.pointCount(); j++) {
                Point q = p.getSegment(j).getStart();
                assertEquals(first.y, q.y, 1e-9);
            }
            assertEquals(first.y, last.y, 1e-9);
            assertTrue(first.y > 0 && first.y < 30);
            ys[i] = first.y;
        }
        assertTrue(ys[0] != ys[1] && ys[1] != ys[2] && ys[0] != ys[2]);
    }

    @Test
    public void directedModeGroupsOnlyEdgesOfOneDirection() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0);
        Node b = node(g, 200, 0);
        g.createEdge(a, b);
        g.createEdge(b, a);
        EdgeCounter core = new EdgeCounter();
        ParallelEdgeLayouter layouter = new ParallelEdgeLayouter(core);

        layouter.doLayout(g);
        assertEquals(1, core.edges);

        layouter.setDirected(true);
        layouter.doLayout(g);
        assertEquals(2, core.edges);
    }
}
