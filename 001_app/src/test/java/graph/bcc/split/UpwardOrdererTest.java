package graph.bcc.split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeList;
import org.junit.Test;

public class UpwardOrdererTest {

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

        UpwardOrderer orderer = new UpwardOrderer();
        orderer.initialize(g);
        orderer.setEdgeWeight(forward);
        orderer.setFilter(filter);
        NodeList order = new NodeList();
        orderer.sortTopologically(order);
        assertEquals(new NodeList(new Node[] {v[0], v[1], v[2], v[4], v[3]}), order);
    }

    @Test
    public void placesTheTargetOfAFilteredEdgeWithoutLevelOnlyOnce() {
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
        // 3->0 is filtered but has no level, so it must not queue 0 a second time
        EdgeMap filter = g.createEdgeMap();
        filter.setBool(v[2].getEdgeTo(v[3]), true);
        filter.setBool(v[3].getEdgeTo(v[0]), true);
        LayerSequencer sequencer = new LayerSequencer();
        sequencer.setContext(levels);
        sequencer.setMapping(filter);
        sequencer.doLayout(embedding);
        new StAugmenter(embedding, levels).augment();
        assertTrue(levels.isStGraph());
    }
}
