package graph.bcc.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class LayerSequencerTest {

    @Test
    public void ordersACubeIntoAPlanarStEmbedding() {
        Graph g = new Graph();
        Node[] v = new Node[8];
        for (int i = 0; i < 8; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if (i < (i ^ bit)) {
                    g.createEdge(v[i], v[i ^ bit]);
                }
            }
        }
        layout.planar.Graph embedding = new layout.planar.Graph(g);
        EdgeRouter levels = new EdgeRouter(embedding);
        LayerSequencer sequencer = new LayerSequencer();
        sequencer.setContext(levels);
        sequencer.doLayout(embedding);

        // one auxiliary edge joins the order's ends, so the cube gets one source and one sink; the
        // hidden edges are out of the graph, every other edge has a mirror
        int hidden = sequencer.getHiddenEdges().size();
        assertEquals(1, sequencer.getComponents().size());
        assertEquals(2 * (12 - hidden + 1), g.edgeCount());
        assertTrue(embedding.isPlanar());
        assertTrue(levels.isStGraph());
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            int level = levels.getLevel(ec.edge());
            assertTrue(level == 1 || level == 2);
            assertEquals(3 - level, levels.getLevel(embedding.getReverseEdge(ec.edge())));
        }
        // the layering oriented every embedded edge of the cube
        assertEquals(12 - hidden, new app.graph.EdgeList(sequencer.newCursor()).size());
    }
}
