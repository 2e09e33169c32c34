package mincost.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import org.junit.Test;

public class MinCostFlowTest {

    private Graph g = new Graph();
    private Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
    private EdgeMap caps = g.createEdgeMap(), costs = g.createEdgeMap(), flows = g.createEdgeMap();
    private NodeMap supplies = g.createNodeMap();

    private Edge edge(Node v, Node w, int cap, int cost) {
        Edge e = g.createEdge(v, w);
        caps.setInt(e, cap);
        costs.setInt(e, cost);
        return e;
    }

    // s sends 4 units to t; the cheapest flow costs 17 (checked by enumerating all flows)
    private Edge[] network(int abCost) {
        supplies.setInt(s, 4);
        supplies.setInt(t, -4);
        return new Edge[] {edge(s, a, 3, 1), edge(s, b, 2, 4), edge(a, b, 2, abCost),
            edge(a, t, 2, 5), edge(b, t, 3, 1)};
    }

    @Test
    public void findsTheCheapestFlowAndLeavesTheGraphAsItWas() {
        Edge[] e = network(1);
        assertEquals(17, new MinCostFlow().solve(g, caps, costs, supplies, flows, null));
        int[] expected = {3, 1, 2, 1, 3};
        for (int i = 0; i < e.length; i++) {
            assertEquals(expected[i], flows.getInt(e[i]));
        }
        assertEquals(5, g.edgeCount());
        assertEquals(s, e[0].source());
    }

    @Test
    public void solveBetweenSendsTheMaximumFlowAtTheLeastCost() {
        Edge[] e = network(1);
        assertEquals(25, new MinCostFlow().solveBetween(g, s, t, caps, costs, flows, null));
        assertEquals(1, flows.getInt(e[2]));
    }

    @Test
    public void negativeCostsAndLowerBounds() {
        Edge[] e = network(-2);
        EdgeMap lower = g.createEdgeMap();
        lower.setInt(e[3], 1);
        assertEquals(11, new MinCostFlow().solve(g, lower, caps, costs, supplies, flows, null));
        assertEquals(1, flows.getInt(e[3]));
        assertEquals(2, flows.getInt(e[2]));
        assertEquals(a, e[2].source());
    }

    @Test
    public void aFlowAtItsLowerBoundCannotBeSentBackInTheOptimalityCheck() {
        supplies.setInt(a, 1);
        supplies.setInt(b, -1);
        EdgeMap lower = g.createEdgeMap();
        lower.setInt(edge(a, b, 1, 5), 1);
        edge(a, b, 2, 1);
        MinCostFlow solver = new MinCostFlow();
        solver.setVerbose(true);
        assertEquals(5, solver.solve(g, lower, caps, costs, supplies, flows, null));
    }

    @Test
    public void unmetSupplyAndBadCapacitiesThrow() {
        Edge[] e = network(1);
        supplies.setInt(s, 6);
        supplies.setInt(t, -6);
        try {
            new MinCostFlow().solve(g, caps, costs, supplies, flows, null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Internal error: no feasible flow found!", expected.getMessage());
        }
        EdgeMap lower = g.createEdgeMap();
        lower.setInt(e[0], 5);
        try {
            new MinCostFlow().solve(g, lower, caps, costs, supplies, flows, null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("found lCap > uCap", expected.getMessage());
        }
    }
}
