package layout.planar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;

public class ShortestPathFinderTest {

    private final app.graph.Graph g = new app.graph.Graph();
    private final EdgeMap costs = g.createEdgeMap();

    private Edge edge(Node v, Node w, int cost) {
        Edge e = g.createEdge(v, w);
        costs.setInt(e, cost);
        return e;
    }

    @Test
    public void findsTheCheapPathOverTheLastOutEdgeAndNoneToAnUnreachableNode() {
        Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
        Node lonely = g.createNode();
        edge(s, a, 5);
        Edge sb = edge(s, b, 1);
        edge(a, t, 1);
        Edge bt = edge(b, t, 1);
        ShortestPathFinder finder = new ShortestPathFinder();
        finder.initialize(g);
        EdgeList path = finder.findPath(s, t, costs);
        assertEquals(2, path.size());
        assertEquals(sb, path.first());
        assertEquals(bt, path.last());
        assertNull(finder.findPath(s, lonely, costs));
        assertEquals(0, finder.findPath(s, s, costs).size());
        finder.dispose();
    }
}
