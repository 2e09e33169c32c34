package layout.orthogonal.mixed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;

public class OrthogonalLayouterTest {

    private final DirectedGraph g = new DirectedGraph();

    private Node[] nodes(int count) {
        Node[] v = new Node[count];
        for (int i = 0; i < count; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 20);
        }
        return v;
    }

    private Node[] cube() {
        Node[] v = nodes(8);
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if (i < (i ^ bit)) {
                    g.createEdge(v[i], v[i ^ bit]);
                }
            }
        }
        return v;
    }

    private static boolean overlap(double a1, double a2, double b1, double b2) {
        return Math.max(Math.min(a1, a2), b1) < Math.min(Math.max(a1, a2), b2);
    }

    // every edge runs in horizontal and vertical segments, no two nodes overlap and no segment
    // passes through a node it does not end at
    private void assertOrthogonalDrawing() {
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            for (NodeCursor oc = g.nodes(); oc.ok(); oc.next()) {
                Node v = nc.node(), w = oc.node();
                assertFalse(v != w && overlap(g.getX(v), g.getX(v) + g.getWidth(v), g.getX(w), g.getX(w) + g.getWidth(w))
                    && overlap(g.getY(v), g.getY(v) + g.getHeight(v), g.getY(w), g.getY(w) + g.getHeight(w)));
            }
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Point before = null;
            for (Cursor c = g.getEdgePathPointsWithEnds(e).cursor(); c.ok(); c.next()) {
                Point p = (Point) c.current();
                if (before != null) {
                    assertTrue(e + " bends diagonally", before.x == p.x || before.y == p.y);
                    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                        Node v = nc.node();
                        assertFalse(e + " passes " + v, v != e.source() && v != e.target()
                            && overlap(before.x, p.x, g.getX(v), g.getX(v) + g.getWidth(v))
                            && overlap(before.y, p.y, g.getY(v), g.getY(v) + g.getHeight(v)));
                    }
                }
                before = p;
            }
        }
    }

    @Test
    public void drawsACubeOrthogonallyWithoutOverlaps() {
        cube();
        new OrthogonalLayouter().doLayout(g);
        assertOrthogonalDrawing();
    }

    @Test
    public void crossesTheEdgesOfK5AndKeepsThemOrthogonal() {
        Node[] v = nodes(5);
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                g.createEdge(v[i], v[j]);
            }
        }
        OrthogonalLayouter layouter = new OrthogonalLayouter();
        layouter.setPreserveGroups(true);
        layouter.doLayout(g);
        assertOrthogonalDrawing();
    }

    @Test
    public void routesTheEdgesBeyondTheFourthOfANodeAroundTheOthers() {
        Node[] v = nodes(7);
        for (int i = 1; i < 7; i++) {
            g.createEdge(v[0], v[i]);
        }
        new OrthogonalLayouter().doLayout(g);
        assertOrthogonalDrawing();
        // beyond the stubs by which they leave the hub, two edges share a crossing at most
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            for (EdgeCursor fc = g.edges(); fc.ok(); fc.next()) {
                Set shared = trace(ec.edge(), v[0]);
                shared.retainAll(trace(fc.edge(), v[0]));
                assertTrue(ec.edge() + " runs along " + fc.edge(), ec.edge() == fc.edge() || shared.size() <= 1);
            }
        }
    }

    // the points of the path of e at unit steps, outside the box of the hub and its stubs
    private Set trace(Edge e, Node hub) {
        Set points = new HashSet();
        Point before = null;
        for (Cursor c = g.getEdgePathPointsWithEnds(e).cursor(); c.ok(); c.next()) {
            Point p = (Point) c.current();
            for (double t = 0; before != null && t <= Math.abs(p.x - before.x) + Math.abs(p.y - before.y); t++) {
                Point at = new Point(before.x + Math.signum(p.x - before.x) * t, before.y + Math.signum(p.y - before.y) * t);
                if (Math.abs(at.x - g.getCenterX(hub)) > g.getWidth(hub) / 2 + 5
                    || Math.abs(at.y - g.getCenterY(hub)) > g.getHeight(hub) / 2 + 5) {
                    points.add(at);
                }
            }
            before = p;
        }
        return points;
    }

    @Test
    public void groupedEdgesShareTheirFirstSegmentAndTheDummiesGo() {
        Node[] v = cube();
        Node[] leaves = nodes(3);
        EdgeMap groups = g.createEdgeMap();
        for (int i = 0; i < 3; i++) {
            groups.set(g.createEdge(v[0], leaves[i]), "A");
        }
        g.addDataProvider(EdgeSpec.SOURCE_GROUP_KEY, groups);
        new OrthogonalLayouter().doLayout(g);
        assertEquals(11, g.nodeCount());
        assertEquals(15, g.edgeCount());
        assertOrthogonalDrawing();
        // the first segments of the grouped edges leave the node the same way
        Point source = g.getCenter(v[0]);
        Point way = null;
        for (EdgeCursor ec = v[0].outEdges(); ec.ok(); ec.next()) {
            if (groups.get(ec.edge()) != null) {
                LinkedItemList path = g.getEdgePathPointsWithEnds(ec.edge());
                path.pollFirst();
                Point first = (Point) path.first();
                Point step = new Point(Math.signum(first.x - source.x), Math.signum(first.y - source.y));
                if (way == null) {
                    way = step;
                }
                assertTrue(step.x == way.x && step.y == way.y);
            }
        }
    }
}
