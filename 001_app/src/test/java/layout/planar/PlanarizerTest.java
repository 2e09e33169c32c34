package layout.planar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import org.junit.Test;

public class PlanarizerTest {

    private final app.graph.Graph g = new app.graph.Graph();
    private final Graph embedding = new Graph(g);

    private Node[] nodes(int count) {
        Node[] v = new Node[count];
        for (int i = 0; i < count; i++) {
            v[i] = g.createNode();
        }
        return v;
    }

    private Planarizer planarize() {
        Planarizer p = new Planarizer();
        p.doLayout(embedding);
        return p;
    }

    private int faceCount() {
        int faces = 0;
        for (KeyedCursor fc = embedding.faces(); fc.ok(); fc.next()) {
            faces++;
        }
        return faces;
    }

    // every edge of the embedding has a mirror, so V - E/2 + F = 2 holds for a connected planar one
    private void assertEuler() {
        assertEquals(2, g.nodeCount() - g.edgeCount() / 2 + faceCount());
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

    private void complete(int n) {
        Node[] v = nodes(n);
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                g.createEdge(v[i], v[j]);
            }
        }
    }

    @Test
    public void embedsACubeWithItsSixSquareFaces() {
        cube();
        assertEquals(0, planarize().getHiddenEdges().size());
        assertEquals(24, g.edgeCount());
        assertEquals(6, faceCount());
        for (KeyedCursor fc = embedding.faces(); fc.ok(); fc.next()) {
            assertEquals(4, new EdgeList(fc.currentKey().edges()).size());
        }
        assertEuler();
    }

    @Test
    public void routesTheHiddenEdgeOfK5ThroughADummyCrossing() {
        complete(5);
        EdgeList hidden = planarize().getHiddenEdges();
        assertEquals(1, hidden.size());
        assertEuler();
        Edge e = hidden.first();
        // the faces at the two ends are triangles; cross the edge that two of them share
        EdgeList path = null;
        for (EdgeCursor ec = e.source().outEdges(); path == null && ec.ok(); ec.next()) {
            for (EdgeCursor fe = embedding.getFace(ec.edge()).edges(); fe.ok(); fe.next()) {
                if (embedding.getFace(embedding.getReverseEdge(fe.edge())).containsNode(e.target())) {
                    path = new EdgeList(fe.edge());
                }
            }
        }
        EdgeList segments = new EdgeRouter(embedding).routeEdge(path, e);
        assertEquals(2, segments.size());
        assertEquals(6, g.nodeCount());
        Node dummy = segments.first().target();
        assertEquals(8, dummy.degree());
        assertEuler();
    }

    @Test
    public void iterativeSearchEmbedsK6WithThreeHiddenEdges() {
        complete(6);
        Planarizer p = new Planarizer();
        p.setIterative(true);
        p.doLayout(embedding);
        assertEquals(3, p.getHiddenEdges().size());
        assertEuler();
    }

    @Test
    public void facesPassOverAnEdgeThatHasNoMirror() {
        Node[] v = nodes(3);
        Edge e = g.createEdge(v[0], v[1]);
        g.createEdge(v[1], v[2]);
        embedding.reverseEdge(e);
        embedding.updateFaces();
        assertEquals(1, faceCount());
        assertTrue(embedding.isPlanar());
    }

    @Test
    public void insertsAnEdgeIntoACommonFaceOrFails() {
        Node[] v = cube();
        Edge diagonal = g.createEdge(v[0], v[3]);
        Edge across = g.createEdge(v[0], v[7]);
        g.removeEdge(diagonal);
        g.removeEdge(across);
        planarize();
        new EdgeRouter(embedding).routeEdge(new EdgeList(), diagonal);
        assertEquals(7, faceCount());
        assertEuler();
        try {
            new EdgeRouter(embedding).routeEdge(new EdgeList(), across);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("No common face found !", expected.getMessage());
        }
        assertFalse(g.contains(across));
    }

    @Test
    public void aReusedPlanarizerTakesItsOuterFaceFromTheNewGraph() {
        cube();
        Planarizer p = planarize();
        app.graph.Graph other = new app.graph.Graph();
        Node a = other.createNode(), b = other.createNode(), c = other.createNode();
        other.createEdge(a, b);
        other.createEdge(b, c);
        Graph second = new Graph(other);
        p.doLayout(second);
        assertTrue(second.getOuterFace().containsNode(b));
    }
}
