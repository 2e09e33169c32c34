package graph.bcc.split;

import static org.junit.Assert.assertEquals;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class EdgeRouterTest {

    @Test
    public void theLevelsAndFirstEdgesOfASplitEdgeGoToItsParts() {
        Graph g = new Graph();
        Node a = g.createNode();
        Node b = g.createNode();
        Edge e = g.createEdge(a, b);
        layout.planar.Graph embedding = new layout.planar.Graph(g);
        Edge m = embedding.reverseEdge(e);
        EdgeRouter levels = new EdgeRouter(embedding);
        levels.setLevel(e, EdgeRouter.KIND_FIRST);
        levels.setLevel(m, EdgeRouter.KIND_SECOND);
        levels.setFirstOutgoing(a, e);
        levels.setFirstIncoming(b, m);

        Node middle = embedding.splitEdge(e);
        Edge toTarget = middle.firstOutEdge();
        Edge toSource = middle.lastOutEdge();
        assertEquals(embedding.getReverseEdge(toSource), levels.getFirstOutgoing(a));
        assertEquals(embedding.getReverseEdge(toTarget), levels.getFirstIncoming(b));
        assertEquals(EdgeRouter.KIND_FIRST, levels.getLevel(toTarget));
        assertEquals(EdgeRouter.KIND_FIRST, levels.getLevel(levels.getFirstOutgoing(a)));
        assertEquals(EdgeRouter.KIND_SECOND, levels.getLevel(toSource));
        assertEquals(EdgeRouter.KIND_SECOND, levels.getLevel(levels.getFirstIncoming(b)));
    }
}
