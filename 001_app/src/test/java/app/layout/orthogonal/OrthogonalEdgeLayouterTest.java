package app.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;

public class OrthogonalEdgeLayouterTest {

    /** A grid of nodes whose odd rows are shifted, so every vertical edge starts out diagonal. */
    static DirectedGraph grid(int rows, int columns) {
        DirectedGraph g = new DirectedGraph();
        Node[][] n = new Node[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                n[i][j] = OrthogonalEdgeRouterTest.node(g, j * 100 + (i % 2) * 20, i * 100, 30, 30);
                if (j > 0) {
                    g.createEdge(n[i][j - 1], n[i][j]);
                }
                if (i > 0) {
                    g.createEdge(n[i - 1][j], n[i][j]);
                }
            }
        }
        return g;
    }

    static boolean orthogonal(LayoutGraph g, Edge e) {
        LinkedItemList pts = g.getPathPoints(e);
        for (int i = 1; i < pts.size(); i++) {
            Point p = (Point) pts.valueAt(i - 1);
            Point q = (Point) pts.valueAt(i);
            if (p.x != q.x && p.y != q.y) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void belowTheGridSizeTheRouterRoutesEveryEdge() {
        DirectedGraph g = grid(3, 3);
        new OrthogonalEdgeLayouter(new OrthogonalEdgeRouter()).doLayout(g);
        for (EdgeCursor ec = g.edgeCursor(); ec.ok(); ec.next()) {
            OrthogonalEdgeRouterTest.assertRouted(g, ec.edge(), 0);
        }
    }

    /**
     * Above the grid size the nodes are cut into tiles; the edges between tiles are routed as a
     * framework and again with every tile they reach into, which hides and shows nodes and edges
     * tile by tile; the edges inside a tile are routed with their tile. Afterwards the graph holds
     * all of them again and every edge is orthogonal.
     */
    @Test
    public void routesTheEdgesBetweenTilesAndRestoresTheGraph() {
        DirectedGraph g = grid(6, 6);
        final Map tiles = new HashMap();
        OrthogonalEdgeLayouter layouter = new OrthogonalEdgeLayouter(new OrthogonalEdgeRouter()) {
            int assignTracks(LayoutGraph graph, NodeMap marker, int maxSize) {
                int count = super.assignTracks(graph, marker, maxSize);
                for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
                    tiles.put(nc.node(), new Integer(marker.getInt(nc.node())));
                }
                return count;
            }
        };
        layouter.setMaxGridSize(40);
        layouter.doLayout(g);
        assertEquals(36, g.nodeCount());
        assertEquals(60, g.edgeCount());
        int between = 0;
        for (EdgeCursor ec = g.edgeCursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertSame(g, e.source().getGraph());
            assertSame(g, e.target().getGraph());
            if (!tiles.get(e.source()).equals(tiles.get(e.target()))) {
                between++;
            }
            assertTrue(orthogonal(g, e));
        }
        assertTrue(between > 0);
    }
}
