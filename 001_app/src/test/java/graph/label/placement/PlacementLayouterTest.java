package graph.label.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class PlacementLayouterTest {

    static Node node(DirectedGraph g, double x, double y) {
        Node n = g.createNode();
        g.setSizeXY(n, 40, 30);
        g.setLocation(n, x, y);
        return n;
    }

    static Rectangle2D box(LayoutGraph g, Node n) {
        return new Rectangle2D.Double(g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n));
    }

    /** Asserts that no node of the one component overlaps a node of the other. */
    static void assertApart(LayoutGraph g, Node[] c1, Node[] c2) {
        for (int i = 0; i < c1.length; i++) {
            for (int j = 0; j < c2.length; j++) {
                assertFalse(box(g, c1[i]).intersects(box(g, c2[j])));
            }
        }
    }

    @Test
    public void placesOverlappingComponentsApart() {
        DirectedGraph g = new DirectedGraph();
        Node a1 = node(g, 0, 0), a2 = node(g, 100, 0);
        Node b1 = node(g, 20, 10), b2 = node(g, 80, 60);
        Node c1 = node(g, 50, -10), c2 = node(g, 60, 40);
        Edge e = g.createEdge(a1, a2);
        g.createEdge(b1, b2);
        g.createEdge(c1, c2);
        new PlacementLayouter().doLayout(g);
        Node[] a = {a1, a2}, b = {b1, b2}, c = {c1, c2};
        assertApart(g, a, b);
        assertApart(g, a, c);
        assertApart(g, b, c);
        // a component moves as a whole, its edge with it
        assertEquals(100, g.getX(a2) - g.getX(a1), 0);
        assertEquals(g.getCenterY(a1), ((Point) g.getPathPoints(e).firstValue()).y, 1e-9);
    }

    @Test
    public void onlyTheSelectedComponentsMove() {
        DirectedGraph g = new DirectedGraph();
        Node a1 = node(g, 0, 0), a2 = node(g, 100, 0);
        Node b1 = node(g, 20, 10), b2 = node(g, 80, 60);
        g.createEdge(a1, a2);
        g.createEdge(b1, b2);
        NodeMap selected = g.createNodeMap();
        selected.setBool(b2, true);
        g.addDataProvider(LayouterKeys.SELECTED_NODES_KEY, selected);
        new PlacementLayouter().doLayout(g);
        assertEquals(0, g.getX(a1), 0);
        assertEquals(100, g.getX(a2), 0);
        assertApart(g, new Node[] {a1, a2}, new Node[] {b1, b2});
    }
}
