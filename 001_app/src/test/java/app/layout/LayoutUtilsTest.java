package app.layout;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import app.geometry.Path;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeList;

public class LayoutUtilsTest {

    private static Node node(DirectedGraph g, double x, double y) {
        Node n = g.createNode();
        g.setSizeXY(n, 10, 10);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    public void boundsCoverNodesBendsAndEndsButAnEmptyCursorHasNone() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0);
        Node b = node(g, 30, 20);
        Edge e = g.createEdge(a, b);
        g.getEdgePath(e).addPoint(50, 60);
        assertEquals(new Rectangle2D.Double(0, 0, 50, 60), LayoutUtils.getBounds(g, g.nodes(), g.edges()));
        assertEquals(new Rectangle2D.Double(0, 0, 40, 30), LayoutUtils.getNodesBounds(g, g.nodes()));
        assertEquals(-1, LayoutUtils.getNodesBounds(g, new NodeList().nodes()).getWidth(), 0);
    }

    @Test
    public void movingASubgraphMovesOnlyTheBendsOfEdgesInside() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0);
        Node b = node(g, 30, 0);
        Node c = node(g, 60, 0);
        Edge inside = g.createEdge(a, b);
        Edge leaving = g.createEdge(b, c);
        g.getEdgePath(inside).addPoint(20, 40);
        g.getEdgePath(leaving).addPoint(50, 40);
        NodeList moved = new NodeList();
        moved.add(a);
        moved.add(b);
        LayoutUtils.shiftSubgraph(g, moved.nodes(), 5, -5);
        assertEquals(new Point(5, -5), g.getLocation(a));
        assertEquals(new Point(35, -5), g.getLocation(b));
        assertEquals(new Point(60, 0), g.getLocation(c));
        assertEquals(new Point(25, 35), g.getEdgePath(inside).getPoint(0));
        assertEquals(new Point(50, 40), g.getEdgePath(leaving).getPoint(0));
    }

    @Test
    public void aStraightEdgeIsClippedAtTheNodeBorders() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0);
        Node b = node(g, 40, 0);
        Edge e = g.createEdge(a, b);
        LayoutUtils.routeEdge(g, e);
        assertEquals(new Point(10, 5), g.getSourcePoint(e));
        assertEquals(new Point(40, 5), g.getTargetPoint(e));
        assertEquals(0, g.getEdgePath(e).size());
        Path p = LayoutUtils.createEdgePath(g, e);
        assertEquals(2, p.pointCount());
    }
}
