package graph.bcc.split;

import static org.junit.Assert.assertEquals;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class BccSplitterTest {

    @Test
    public void mergesTheBlocksThatMixEdgeTypesAtAnArticulationPoint() {
        Graph g = new Graph();
        Node[] v = new Node[7];
        for (int i = 0; i < 7; i++) {
            v[i] = g.createNode();
        }
        // three triangles in a chain, joined at the articulation points 2 and 4; at each of them
        // both triangles have an outgoing and an incoming edge of type 1
        EdgeMap types = g.createEdgeMap();
        Edge[] last = new Edge[3];
        for (int t = 0; t < 3; t++) {
            Node a = v[2 * t], b = v[2 * t + 1], c = v[2 * t + 2];
            last[0] = g.createEdge(a, b);
            last[1] = g.createEdge(b, c);
            last[2] = g.createEdge(c, a);
            for (int i = 0; i < 3; i++) {
                types.setInt(last[i], 1);
            }
        }
        layout.planar.Graph state = new layout.planar.Graph(g);
        BccSplitter splitter = new BccSplitter(null);
        splitter.setMapping(types);
        EdgeList[] components = splitter.computeSplitComponents(state);
        assertEquals(1, components.length);
        assertEquals(9, components[0].size());

        // with untyped edges only, the last triangle has one kind of edge at node 4 and stays apart
        for (int i = 0; i < 3; i++) {
            types.setInt(last[i], 0);
        }
        components = splitter.computeSplitComponents(state);
        assertEquals(2, components.length);
        int merged = (components[0].size() == 6) ? 0 : 1;
        assertEquals(6, components[merged].size());
        assertEquals(3, components[1 - merged].size());
        assertEquals(v[4], components[1 - merged].first().source());
    }
}
