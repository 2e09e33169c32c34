package y.layout.orthogonal.embedder.st;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class EdgeMarkTransferTest {

    @Test
    public void thePartsOfASplitEdgeTakeTheMarksOfItsDirection() {
        Graph g = new Graph();
        Edge e = g.createEdge(g.createNode(), g.createNode());
        layout.planar.Graph embedding = new layout.planar.Graph(g);
        Edge mirror = embedding.reverseEdge(e);
        EdgeMap marks = g.createEdgeMap();
        EdgeMap fixed = g.createEdgeMap();
        EdgeMap temporary = g.createEdgeMap();
        EdgeMap groups = g.createEdgeMap();
        EdgeMap extra = g.createEdgeMap();
        marks.setBool(e, true);
        fixed.setBool(mirror, true);
        temporary.setBool(e, true);
        embedding.addHandler(new EdgeMarkTransfer(embedding, marks, fixed, temporary, groups, extra));

        Node middle = embedding.splitEdge(e);
        Edge[] forward = {embedding.getReverseEdge(middle.lastOutEdge()), middle.firstOutEdge()};
        for (int i = 0; i < 2; i++) {
            Edge back = embedding.getReverseEdge(forward[i]);
            assertTrue(marks.getBool(forward[i]));
            assertFalse(marks.getBool(back));
            assertFalse(fixed.getBool(forward[i]));
            assertTrue(fixed.getBool(back));
            // both directions of a part are temporary when the split edge is
            assertTrue(temporary.getBool(forward[i]) && temporary.getBool(back));
        }
    }
}
