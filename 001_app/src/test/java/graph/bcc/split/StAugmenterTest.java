package graph.bcc.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class StAugmenterTest {

    private final Graph g = new Graph();
    private final layout.planar.Graph embedding = new layout.planar.Graph(g);
    private final EdgeRouter levels = new EdgeRouter(embedding);

    private Node[] star() {
        Node[] v = new Node[4];
        for (int i = 0; i < 4; i++) {
            v[i] = g.createNode();
        }
        for (int i = 1; i < 4; i++) {
            g.createEdge(v[0], v[i]);
        }
        return v;
    }

    @Test
    public void augmentsAnUpwardEmbeddingToAnStGraph() {
        star();
        LayerSequencer sequencer = new LayerSequencer();
        sequencer.setBalanceLayers(false);
        sequencer.setContext(levels);
        sequencer.doLayout(embedding);
        // the leaves of the star are three sinks
        assertFalse(levels.isStGraph());

        StAugmenter augmenter = new StAugmenter(embedding, levels);
        augmenter.augment();
        assertEquals(2, augmenter.getAddedEdges().size());
        assertTrue(levels.isStGraph());
        assertTrue(embedding.isPlanar());
        for (EdgeCursor ec = augmenter.getSource().outEdges(); ec.ok(); ec.next()) {
            assertEquals(1, levels.getLevel(ec.edge()));
        }
        for (EdgeCursor ec = augmenter.getSink().outEdges(); ec.ok(); ec.next()) {
            assertEquals(2, levels.getLevel(ec.edge()));
        }
    }

    @Test
    public void rejectsADisconnectedGraph() {
        star();
        g.createNode();
        try {
            new StAugmenter(embedding, levels).augment();
            fail();
        } catch (RuntimeException expected) {
            assertEquals("graph is not connected: cannot handle this yet!", expected.getMessage());
        }
    }
}
