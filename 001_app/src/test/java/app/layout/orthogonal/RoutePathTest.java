package app.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.Graph;

public class RoutePathTest {

    /**
     * A layer keeps the segments whose coordinate lies between its lower and upper bound, in
     * coordinate order, with their ends clipped to its min and max bound.
     */
    @Test
    public void keepsTheSegmentsOfItsLayerClippedToItsRegion() {
        Graph g = new Graph();
        Edge e1 = g.createEdge(g.createNode(), g.createNode());
        Edge e2 = g.createEdge(g.createNode(), g.createNode());
        Edge e3 = g.createEdge(g.createNode(), g.createNode());
        RoutePath layer = new RoutePath(0, 10, 0, 100, true);
        layer.addSegment(e1, 8, 40, 60);
        layer.addSegment(e2, 5, 120, -5);
        layer.addSegment(e3, 20, 10, 20);
        Cursor c = layer.segmentIterator();
        RoutePath.RouteSegment first = (RoutePath.RouteSegment) c.current();
        assertSame(e2, first.edge);
        assertEquals(0, first.from, 0);
        assertEquals(100, first.to, 0);
        c.next();
        assertSame(e1, ((RoutePath.RouteSegment) c.current()).edge);
        c.next();
        assertFalse(c.ok());
    }

    private static String coords(RoutePath layer) {
        String s = "";
        for (Cursor c = layer.segmentIterator(); c.ok(); c.next()) {
            s += ((RoutePath.RouteSegment) c.current()).coord + " ";
        }
        return s.trim();
    }

    /**
     * The first coordinate is the lowest and the last the highest, and a layer without segments
     * has no bends.
     */
    @Test
    public void firstAndLastCoordAreTheLowestAndHighest() {
        Graph g = new Graph();
        RoutePath layer = new RoutePath(0, 10, 0, 100, true);
        assertEquals(0, layer.countBends(null, null));
        layer.addSegment(g.createEdge(g.createNode(), g.createNode()), 8, 0, 50);
        layer.addSegment(g.createEdge(g.createNode(), g.createNode()), 5, 0, 50);
        assertEquals(5, layer.firstCoord(), 0);
        assertEquals(8, layer.lastCoord(), 0);
    }

    /**
     * A segment moved down past or onto another segment of its edge leaves that one in place.
     */
    @Test
    public void movingASegmentDownKeepsTheOtherSegmentsOfItsEdge() {
        Graph g = new Graph();
        Edge e1 = g.createEdge(g.createNode(), g.createNode());
        RoutePath layer = new RoutePath(0, 10, 0, 100, true);
        layer.addSegment(e1, 2, 0, 50);
        layer.addSegment(g.createEdge(g.createNode(), g.createNode()), 4, 0, 50);
        layer.addSegment(e1, 6, 0, 50);
        layer.moveSegment(layer.findSegmentByEdge(e1), 1);
        assertEquals("1.0 2.0 4.0", coords(layer));
        layer.moveSegment(layer.findSegmentByEdge(e1), 1);
        assertEquals("1.0 4.0", coords(layer));
    }
}
