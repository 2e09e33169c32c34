package graph.bcc.split;

import static org.junit.Assert.assertEquals;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeList;
import org.junit.Test;

public class UpwardOrdererTest {

    /** The upward order of g's nodes with the given forward weights and filtered edges. */
    static NodeList order(Graph g, EdgeMap forward, EdgeMap filter) {
        UpwardOrderer orderer = new UpwardOrderer();
        orderer.initialize(g);
        orderer.setEdgeWeight(forward);
        orderer.setFilter(filter);
        NodeList order = new NodeList();
        orderer.sortTopologically(order);
        return order;
    }

    @Test
    public void placesTheSourcesOfForwardEdgesBeforeTheirTargets() {
        Graph g = new Graph();
        Node[] v = new Node[5];
        for (int i = 0; i < 5; i++) {
            v[i] = g.createNode();
        }
        EdgeMap forward = g.createEdgeMap();
        EdgeMap filter = g.createEdgeMap();
        for (int i = 0; i < 3; i++) {
            forward.setInt(g.createEdge(v[i], v[i + 1]), 1);
        }
        g.createEdge(v[3], v[4]);
        g.createEdge(v[0], v[4]);
        // a filtered forward edge is no constraint: its target follows its source at once
        Edge filtered = v[1].getEdgeTo(v[2]);
        filter.setBool(filtered, true);

        assertEquals(new NodeList(new Node[] {v[0], v[1], v[2], v[4], v[3]}), order(g, forward, filter));
    }

    @Test
    public void placesTheTargetOfTwoFilteredEdgesOnce() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        EdgeMap forward = g.createEdgeMap();
        EdgeMap filter = g.createEdgeMap();
        Edge[] edges = {g.createEdge(a, c), g.createEdge(b, c)};
        for (int i = 0; i < 2; i++) {
            forward.setInt(edges[i], 1);
            filter.setBool(edges[i], true);
        }

        assertEquals(new NodeList(new Node[] {a, b, c}), order(g, forward, filter));
    }
}
