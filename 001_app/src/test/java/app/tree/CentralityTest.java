package app.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import org.junit.Test;

public class CentralityTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    @Test
    public void betweennessOfEdgesAndNodes() {
        Graph g = new Graph();
        Node[] n = nodes(g, 4);
        Edge ab = g.createEdge(n[0], n[1]);
        Edge bc = g.createEdge(n[1], n[2]);
        Edge cd = g.createEdge(n[2], n[3]);
        // every ordered pair of nodes counts its shortest path once
        EdgeMap result = g.createEdgeMap();
        new BetweennessCentrality().computeCentrality(g, result);
        assertEquals(6, result.getDouble(ab), 1e-9);
        assertEquals(8, result.getDouble(bc), 1e-9);
        assertEquals(6, result.getDouble(cd), 1e-9);
        // a second run over the same map starts from zero again
        new BetweennessCentrality().computeCentrality(g, result);
        assertEquals(8, result.getDouble(bc), 1e-9);

        // a square 0-1-2-3 plus a diagonal pendant: two shortest paths split the pair 0, 2
        g.createEdge(n[3], n[0]);
        NodeMap nodeValues = g.createNodeMap();
        EdgeMap edgeValues = g.createEdgeMap();
        GraphValueUtils.fillEdgeValuesWithNodeMap(g, nodeValues, edgeValues, false, null);
        for (int i = 0; i < 4; i++) {
            assertEquals(0.5, nodeValues.getDouble(n[i]), 1e-9);
        }
        assertEquals(2.0, edgeValues.getDouble(ab), 1e-9);
        EdgeMap weights = g.createEdgeMap();
        weights.setDouble(ab, 1);
        weights.setDouble(bc, 1);
        weights.setDouble(cd, 1);
        weights.setDouble(n[3].getEdgeTo(n[0]), 5);
        // now 0 and 3 talk over 1 and 2
        GraphValueUtils.fillEdgeValuesByFunction(g, nodeValues, false, weights);
        assertEquals(2.0, nodeValues.getDouble(n[1]), 1e-9);
        assertEquals(0.0, nodeValues.getDouble(n[0]), 1e-9);
        // closeness and eccentricity: node 0 reaches 1, 2, 3 at 1, 2, 1
        GraphValueUtils.fillEdgeValuesByWeight(g, nodeValues, false, null);
        assertEquals(0.25, nodeValues.getDouble(n[0]), 1e-9);
        GraphValueUtils.fillEdgeValuesIfAbsent(g, nodeValues, false, null);
        assertEquals(0.5, nodeValues.getDouble(n[0]), 1e-9);
        GraphValueUtils.fillEdgeValuesIfAbsent(g, nodeValues, true, null);
        assertEquals(1.0 / 3, nodeValues.getDouble(n[1]), 1e-9);
    }

    @Test
    public void edgeBetweennessClusteringSplitsAtTheBridge() {
        Graph g = new Graph();
        Node[] n = nodes(g, 8);
        for (int c = 0; c < 8; c += 4) {
            for (int i = c; i < c + 4; i++) {
                for (int j = i + 1; j < c + 4; j++) {
                    g.createEdge(n[i], n[j]);
                }
            }
        }
        g.createEdge(n[3], n[4]);
        NodeMap cluster = g.createNodeMap();
        // no minimum forces the split: the score alone picks the two cliques
        assertEquals(2, LayerAssigner.assignLayers(g, cluster, false, 1, Integer.MAX_VALUE, null));
        for (int i = 1; i < 4; i++) {
            assertEquals(cluster.getInt(n[0]), cluster.getInt(n[i]));
            assertEquals(cluster.getInt(n[4]), cluster.getInt(n[4 + i]));
        }
        assertFalse(cluster.getInt(n[0]) == cluster.getInt(n[4]));
        assertEquals(13, g.edgeCount());

        Edge[] edges = g.getEdgeArray();
        assertEquals(12.0 / 13, ClusterMeasure.intraFraction().score(edges, cluster, 2), 1e-9);
        assertEquals(1, ClusterMeasure.interEdges().score(edges, cluster, 2), 0.0);
        NodeMap one = g.createNodeMap();
        // all nodes in one group: the intra share 1 less the squared degree share 1
        assertEquals(0, ClusterMeasure.modularity().score(edges, one, 1), 1e-9);
        assertTrue(ClusterMeasure.defaultMeasure().score(edges, cluster, 2)
            > ClusterMeasure.defaultMeasure().score(edges, one, 1));
    }
}
