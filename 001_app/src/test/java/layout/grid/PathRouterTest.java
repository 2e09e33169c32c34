package layout.grid;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.GraphException;
import app.graph.Node;

public class PathRouterTest {

    private Graph g = new Graph();
    private EdgeMap costs = g.createEdgeMap();
    private EdgeMap flow = g.createEdgeMap();
    private ArrayList paths = new ArrayList();

    private Edge edge(Node v, Node w, int cost) {
        Edge e = g.createEdge(v, w);
        costs.setInt(e, cost);
        return e;
    }

    // One path of two edges whose capacity is the given count.
    private void path(Edge first, Edge second, int capacity) {
        RoutePath p = new RoutePath(first, 0);
        p.addNode(second);
        p.setCount(capacity);
        paths.add(p);
    }

    private int route(RoutingStrategy router, Node s, Node t, int k) {
        return router.computeCost(g, s, t, costs, flow, k, paths, new ArrayList(), g.createEdgeMap(), g.createEdgeMap());
    }

    @Test
    public void theFlowFillsTheCheapRouteFirstAndTheRestTakesTheDearOne() {
        Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
        Edge sa = edge(s, a, 1), at = edge(a, t, 1), sb = edge(s, b, 5), bt = edge(b, t, 5);
        path(sa, at, 1);
        path(sb, bt, 2);
        assertEquals(1 * 2 + 2 * 10, route(new PathRouter(), s, t, 3));
        assertEquals(1, flow.getInt(sa));
        assertEquals(1, flow.getInt(at));
        assertEquals(2, flow.getInt(sb));
        assertEquals(2, flow.getInt(bt));
    }

    @Test
    public void aDemandAboveTheCapacityFallsBackAndKeepsWhatFits() {
        Node s = g.createNode(), a = g.createNode(), t = g.createNode();
        Edge sa = edge(s, a, 2), at = edge(a, t, 3);
        path(sa, at, 2);
        assertEquals(2 * 5, route(new PathRouter(), s, t, 4));
        assertEquals(2, flow.getInt(sa));
        assertEquals(2, flow.getInt(at));
    }

    @Test
    public void bothRoutersUndoFlowOnAnEdgeWhenThatIsCheaper() {
        // s-a-b-t is the cheapest single route, but two units need s-a-t and s-b-t instead.
        Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
        Edge sa = edge(s, a, 1), ab = edge(a, b, 1), bt = edge(b, t, 1);
        Edge at = edge(a, t, 5), sb = edge(s, b, 5);
        path(sa, bt, 1);
        path(at, sb, 1);
        path(ab, ab, 1);
        RoutingStrategy[] routers = {new PathRouter(), new FallbackRouter()};
        for (int i = 0; i < routers.length; i++) {
            assertEquals(12, route(routers[i], s, t, 2));
            assertEquals(0, flow.getInt(ab));
        }
    }

    @Test(expected = GraphException.class)
    public void aNegativeCapacityIsRejected() {
        Node s = g.createNode(), t = g.createNode();
        Edge st = edge(s, t, 1);
        path(st, st, -1);
        route(new PathRouter(), s, t, 1);
    }
}
