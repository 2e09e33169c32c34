package graph.bcc.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.graph.EdgeCursor;
import app.graph.EdgeMap;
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

        // the order runs from the cube's only source to its only sink, so no auxiliary edge is
        // needed; the hidden edges are out of the graph, every other edge has a mirror
        int hidden = sequencer.getHiddenEdges().size();
        assertEquals(0, sequencer.getComponents().size());
        assertEquals(2 * (12 - hidden), g.edgeCount());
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

    @Test
    public void keepsAGivenLevelPointingFromEarlierToLater() {
        // level 1 puts 2 before 3; the other way round the square gets two sinks
        assertTrue(layOutSquareWithDiagonal(false));
    }

    @Test
    public void placesTheTargetOfAFilteredEdgeWithoutLevelOnlyOnce() {
        // 3->0 is filtered but has no level, so it must not queue 0 a second time
        assertTrue(layOutSquareWithDiagonal(true));
    }

    /** Lays out the square 0-1-2-3 with the diagonal 0-2 and 2->3 at level 1, maybe filtering 2->3 and 3->0. */
    private static boolean layOutSquareWithDiagonal(boolean filtered) {
        Graph g = new Graph();
        Node[] v = new Node[4];
        for (int i = 0; i < 4; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < 4; i++) {
            g.createEdge(v[i], v[(i + 1) % 4]);
        }
        g.createEdge(v[0], v[2]);
        layout.planar.Graph embedding = new layout.planar.Graph(g);
        EdgeRouter levels = new EdgeRouter(embedding);
        levels.setLevel(v[2].getEdgeTo(v[3]), 1);
        LayerSequencer sequencer = new LayerSequencer();
        sequencer.setContext(levels);
        if (filtered) {
            EdgeMap filter = g.createEdgeMap();
            filter.setBool(v[2].getEdgeTo(v[3]), true);
            filter.setBool(v[3].getEdgeTo(v[0]), true);
            sequencer.setMapping(filter);
        }
        sequencer.doLayout(embedding);
        new StAugmenter(embedding, levels).augment();
        return levels.isStGraph();
    }
}
