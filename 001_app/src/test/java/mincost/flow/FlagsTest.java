package mincost.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.graph.DataProvider;
import app.graph.EdgeList;
import app.graph.Node;
import app.layout.DirectedGraph;
import app.layout.planar.Ranker;
import layout.orthogonal.split.NodeSplitter;
import layout.planar.Face;
import layout.planar.Graph;
import layout.planar.KeyedCursor;

public class FlagsTest {

    @Test
    public void splitsTheHubOfAWheelIntoARingFace() {
        DirectedGraph g = new DirectedGraph();
        Node hub = g.createNode();
        Node[] rim = new Node[5];
        for (int i = 0; i < 5; i++) {
            rim[i] = g.createNode();
            g.createEdge(hub, rim[i]);
        }
        for (int i = 0; i < 5; i++) {
            g.createEdge(rim[i], rim[(i + 1) % 5]);
        }
        Graph embedding = new Graph(g);
        new Ranker().doLayout(embedding);
        Flags splitter = new Flags();
        splitter.setLayoutGraph(embedding);
        splitter.split();
        Graph split = splitter.getGraph();
        // a split node for each rim node, a ring of five for the hub; every edge keeps its mirror
        assertEquals(10, split.getGraph().nodeCount());
        assertEquals(30, split.getGraph().edgeCount());
        DataProvider nodeFaces = split.getGraph().getDataProvider(NodeSplitter.NODE_FACES);
        int faces = 0;
        int ringFaces = 0;
        for (KeyedCursor fc = split.faces(); fc.ok(); fc.next()) {
            Face f = fc.currentKey();
            faces++;
            if (nodeFaces.getBool(f)) {
                ringFaces++;
                assertEquals(5, new EdgeList(f.edges()).size());
            } else {
                assertFalse(new EdgeList(f.edges()).size() < 4);
            }
        }
        assertEquals(7, faces);
        assertEquals(1, ringFaces);
    }
}
