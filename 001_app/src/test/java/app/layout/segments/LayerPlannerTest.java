package app.layout.segments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import layout.orthogonal.split.EdgeDirection;
import layout.orthogonal.split.LayoutGraph;

public class LayerPlannerTest {

    private final Graph g = new Graph();
    private final LayoutGraph rep = new LayoutGraph(g);
    private final NodeMap points = g.createNodeMap();

    private Node[] nodes(int count) {
        Node[] v = new Node[count];
        for (int i = 0; i < count; i++) {
            v[i] = g.createNode();
        }
        return v;
    }

    private Edge edge(Node v, Node w, EdgeDirection d) {
        Edge e = g.createEdge(v, w);
        rep.graph().connectEdges(e, g.createEdge(w, v));
        rep.setDirection(e, d);
        return e;
    }

    private void plan(int side) {
        LayerPlanner planner = new LayerPlanner();
        planner.setGraph(rep);
        planner.setMainStep(new ChainLayerer());
        planner.setDirection(side);
        planner.layout(points);
    }

    private void assertAt(Node v, int x, int y) {
        Point p = (Point) points.get(v);
        assertEquals(x, (int) p.x);
        assertEquals(y, (int) p.y);
    }

    @Test
    public void segmentsTakeTheSmallestPositionsTheirEdgesAllow() {
        Node[] v = nodes(3);
        rep.setMinLength(edge(v[0], v[1], EdgeDirection.EAST), 3);
        edge(v[2], v[1], EdgeDirection.SOUTH);
        plan(LayerPlanner.NO_SIDE);
        assertAt(v[0], 0, 0);
        assertAt(v[1], 3, 0);
        assertAt(v[2], 3, 1);
    }

    @Test
    public void theFinalStepCentersASegmentInItsFreeRoom() {
        // a, b and c in a row; d above a, e right of d four units on
        Node[] v = nodes(5);
        edge(v[0], v[1], EdgeDirection.EAST);
        edge(v[1], v[2], EdgeDirection.EAST);
        edge(v[0], v[3], EdgeDirection.NORTH);
        rep.setMinLength(edge(v[3], v[4], EdgeDirection.EAST), 4);
        plan(LayerPlanner.NO_SIDE);
        assertAt(v[2], 2, 0);
        plan(LayerPlanner.FIRST_SIDE);
        assertAt(v[1], 2, 0);
        assertAt(v[2], 3, 0);
        assertAt(v[4], 4, 1);
    }

    @Test
    public void aNodePairSeparatesItsSegmentsInTheCostModel() {
        Node[] v = nodes(2);
        RouteCostModel model = new RouteCostModel(RouteCostModel.KIND_ZERO, rep);
        model.computeAllPairsLongestPath();
        RouteSegment a = model.findSegment(v[0]), b = model.findSegment(v[1]);
        assertFalse(model.areSeparated(a, b));
        NodePair pair = new NodePair(a, b, model);
        assertFalse(pair.isSeparated());
        pair.separatePair();
        assertTrue(pair.isSeparated());
        assertTrue(model.areSeparated(a, b));
        assertFalse(model.areSeparated(b, a));
    }

    @Test
    public void aPredecessorIsSeparatedByTheWholePath() {
        Node[] v = nodes(3);
        RouteCostModel model = new RouteCostModel(RouteCostModel.KIND_ZERO, rep);
        model.computeAllPairsLongestPath();
        RouteSegment a = model.findSegment(v[0]), b = model.findSegment(v[1]);
        RouteSegment c = model.findSegment(v[2]);
        model.separate(a, b);
        model.separate(b, c);
        assertEquals(2, model.getPathLength(a, c));
    }
}
