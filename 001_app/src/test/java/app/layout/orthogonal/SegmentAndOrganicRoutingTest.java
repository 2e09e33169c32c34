package app.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.layout.orthogonal.OrthogonalStagesTest.node;
import static app.layout.orthogonal.OrthogonalStagesTest.point;
import static app.layout.orthogonal.OrthogonalStagesTest.setPath;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.layout.DirectedGraph;

public class SegmentAndOrganicRoutingTest {

    @Test
    public void distributorSpreadsOverlappingVerticalSegments() {
        DirectedGraph g = new DirectedGraph();
        Edge e1 = g.createEdge(node(g, 0, 40, 20, 20), node(g, 200, 140, 20, 20));
        Edge e2 = g.createEdge(node(g, 0, 80, 20, 20), node(g, 200, 180, 20, 20));
        setPath(g, e1, new double[] {10, 50, 100, 50, 100, 150, 210, 150});
        setPath(g, e2, new double[] {10, 90, 100, 90, 100, 190, 210, 190});
        new OrthogonalSegmentDistributor().doLayout(g);
        // both middle segments stay vertical and keep the segment distance of 10
        assertEquals(point(g, e1, 1).x, point(g, e1, 2).x, 0);
        assertEquals(point(g, e2, 1).x, point(g, e2, 2).x, 0);
        assertEquals(10, Math.abs(point(g, e1, 1).x - point(g, e2, 1).x), 1e-9);
        assertEquals(50, point(g, e1, 1).y, 0);
        assertEquals(4, g.getPathPoints(e1).size());
    }

    @Test
    public void organicRouterBendsAroundNodesAndRejectsEmptyNodes() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 200, 0, 30, 30);
        Node blocker = node(g, 100, -5, 30, 40);
        Edge e = g.createEdge(a, b);
        OrganicEdgeRouter router = new OrganicEdgeRouter();
        assertTrue(router.canLayout(g));
        router.doLayout(g);
        LinkedItemList points = g.getPathPoints(e);
        assertTrue(points.size() > 2);
        Rectangle2D box = new Rectangle2D.Double(g.getX(blocker), g.getY(blocker),
            g.getWidth(blocker), g.getHeight(blocker));
        for (int i = 1; i < points.size(); i++) {
            Point p = (Point) points.valueAt(i - 1);
            Point q = (Point) points.valueAt(i);
            assertFalse(box.intersectsLine(new Line2D.Double(p.x, p.y, q.x, q.y)));
        }
        g.setSizeXY(blocker, 0, 10);
        assertFalse(router.canLayout(g));
    }

    @Test
    public void organicRouterBendsTheEdgesToNodesSharingTheLastCentre() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        node(g, 100, -5, 30, 40);
        Edge[] edges = {g.createEdge(a, node(g, 200, 0, 30, 30)), g.createEdge(a, node(g, 200, 0, 30, 30))};
        new OrganicEdgeRouter().doLayout(g);
        Rectangle2D box = new Rectangle2D.Double(100, -5, 30, 40);
        for (int k = 0; k < edges.length; k++) {
            LinkedItemList points = g.getPathPoints(edges[k]);
            for (int i = 1; i < points.size(); i++) {
                Point p = (Point) points.valueAt(i - 1);
                Point q = (Point) points.valueAt(i);
                assertFalse(box.intersectsLine(new Line2D.Double(p.x, p.y, q.x, q.y)));
            }
        }
    }
}
