package app.layout.planar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.orthogonal.mixed.split.SplitStage;
import layout.orthogonal.split.LayoutGraph;
import layout.planar.KeyedCursor;

public class RankerTest {

    private final Graph g = new Graph();
    private final layout.planar.Graph embedding = new layout.planar.Graph(g);

    private int faceCount() {
        int faces = 0;
        for (KeyedCursor fc = embedding.faces(); fc.ok(); fc.next()) {
            faces++;
        }
        return faces;
    }

    @Test
    public void embedsTheDoubleEdgeThatThePlanarizerLeavesOut() {
        Node a = g.createNode(), b = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, a);
        new Ranker().doLayout(embedding);
        assertEquals(4, g.edgeCount());
        assertEquals(2, faceCount());
    }

    @Test
    public void routesTheRestOfK5OverOneCrossingAndMarksTheOtherEdgesAsRoots() {
        Node[] v = new Node[5];
        for (int i = 0; i < 5; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                g.createEdge(v[i], v[j]);
            }
        }
        EdgeMap roots = g.createEdgeMap();
        Ranker ranker = new Ranker();
        ranker.setRooted(true);
        ranker.setRoots(roots);
        ranker.doLayout(embedding);
        assertEquals(6, g.nodeCount());
        assertEquals(8, g.lastNode().degree());
        assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + faceCount());
        int rootCount = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            rootCount += roots.getBool(ec.edge()) ? 1 : 0;
        }
        // the routed edge and the edge it crosses are no roots
        assertEquals(8, rootCount);
    }

    @Test
    public void embedsAPlanarGraphWithoutCrossingsAndLetsTheHeldBackEdgeOfK5Cross() {
        Node[] v = new Node[5];
        for (int i = 0; i < 5; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                g.createEdge(v[i], v[j]);
            }
        }
        // K5 without any one of its edges is planar
        for (EdgeCursor ec = new app.graph.EdgeList(g.edges()).edges(); ec.ok(); ec.next()) {
            Graph h = new Graph();
            Node[] w = new Node[5];
            for (int i = 0; i < 5; i++) {
                w[i] = h.createNode();
            }
            for (EdgeCursor fc = g.edges(); fc.ok(); fc.next()) {
                if (fc.edge() != ec.edge()) {
                    h.createEdge(w[fc.edge().source().index()], w[fc.edge().target().index()]);
                }
            }
            new Ranker().doLayout(new layout.planar.Graph(h));
            assertEquals(5, h.nodeCount());
        }
        // the split stage holds one edge of K5 back, and that edge takes the one crossing
        LayoutGraph rep = new LayoutGraph(g);
        EdgeMap rest = g.createEdgeMap();
        EdgeMap crossings = g.createEdgeMap();
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            rep.setOriginal(ec.edge(), ec.edge());
        }
        Edge held = g.firstEdge();
        rest.setBool(held, true);
        SplitStage split = new SplitStage();
        split.setEnabled(true);
        split.setRest(rest);
        split.setEdgeData(crossings);
        split.doLayout(rep);
        assertEquals(6, g.nodeCount());
        assertEquals(1, crossings.getInt(held));
    }
}
