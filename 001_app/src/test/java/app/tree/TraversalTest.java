package app.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import org.junit.Test;

public class TraversalTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    private static String indices(Cursor c) {
        StringBuffer result = new StringBuffer();
        for (; c.ok(); c.next()) {
            result.append(((Node) c.current()).index());
        }
        return result.toString();
    }

    @Test
    public void depthFirstSearchOrdersAndLayers() {
        Graph g = new Graph();
        Node[] n = nodes(g, 5);
        // 0 -> 1 -> 3, 0 -> 2 -> 3, 3 -> 4
        g.createEdge(n[0], n[1]);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[3], n[4]);

        final StringBuffer events = new StringBuffer();
        DepthFirstSearch dfs = new DepthFirstSearch() {
            protected void onNodeEntered(Node v, int order) {
                events.append("+").append(v.index());
            }
            protected void onNodeNumbered(Node v, int order, int finish) {
                events.append("-").append(v.index());
            }
            protected void onEdgeTraversed(Edge e, Node next, boolean tree) {
                events.append(tree ? "" : "x");
            }
        };
        dfs.setMarksPreset(true);
        dfs.searchAll(g);
        assertEquals("+0+1+3+4-4-3-1+2x-2-0", events.toString());

        assertEquals("01234", indices(GraphSorter.topologicalOrder(g).nodes()));
        int[] post = new int[5];
        GraphSorter.assignDfsNumbers(g, post);
        assertArrayEquals(new int[] {4, 2, 3, 1, 0}, post);
        assertEquals("43120", indices(GraphSorter.dfsOrder(g).nodes()));
        // by degree: 4 has one edge, 1 and 2 two, 0 two, 3 three
        Node[] byDegree = NodeSorter.sortNodes(g);
        assertSame(n[4], byDegree[0]);
        assertSame(n[3], byDegree[4]);

        NodeMap layer = g.createNodeMap();
        NodeList[] layers = RouteSplitter.partitionByDirection(g, new NodeList(n[1]),
            RouteSplitter.DIRECTION_FORWARD, layer, 0);
        assertEquals(3, layers.length);
        assertEquals(-1, layer.getInt(n[0]));
        layers = RouteSplitter.partitionByDirection(g, new NodeList(n[1]),
            RouteSplitter.DIRECTION_UNDIRECTED, layer, 0);
        assertEquals("1", indices(layers[0].nodes()));
        assertEquals("30", indices(layers[1].nodes()));
        assertEquals("42", indices(layers[2].nodes()));

        g.createEdge(n[4], n[0]);
        assertFalse(GraphSorter.isAcyclic(g, post));
        assertTrue(GraphProperties.hasCycle(g));
    }

    @Test
    public void pathHelpers() {
        Graph g = new Graph();
        Node[] n = nodes(g, 5);
        Edge e01 = g.createEdge(n[0], n[1]);
        Edge e12 = g.createEdge(n[1], n[2]);
        Edge e02 = g.createEdge(n[0], n[2]);
        Edge e23 = g.createEdge(n[2], n[3]);
        g.createEdge(n[4], n[3]);

        EdgeList path = PathAlgorithms.findPath(g, n[0], n[3], true);
        assertEquals(n[3], path.last().target());
        assertSame(n[0], PathAlgorithms.getPathNodes(path).first());
        // directed paths 0-1-2-3 and 0-2-3; against the direction only undirected
        assertEquals(2, PathAlgorithms.getPaths(g, n[0], n[3], true).length);
        assertEquals(0, PathAlgorithms.getPaths(g, n[3], n[0], true).length);
        assertEquals(2, PathAlgorithms.getPaths(g, n[3], n[0], false).length);
        // cycles through a node: 2 lies on the triangle although its first out-edge is a bridge,
        // and 3 has no out-edge
        assertEquals(2, PathAlgorithms.getPaths(g, n[2], n[2], false).length);
        assertEquals(0, PathAlgorithms.getPaths(g, n[3], n[3], false).length);

        EdgeMap w = g.createEdgeMap();
        w.setInt(e01, 2);
        w.setInt(e12, 2);
        w.setInt(e02, 3);
        w.setInt(e23, 1);
        EdgeList longest = PathAlgorithms.findWeightedPath(g, w);
        assertEquals(3, longest.size());
        assertSame(e01, longest.first());
        assertEquals(5, g.nodeCount());

        // node lengths 1 each plus the edge lengths: 1 + 2 + 1 + 2 + 1 + 1 + 1
        NodeMap nodeLen = g.createNodeMap();
        for (int i = 0; i < 5; i++) {
            nodeLen.setInt(n[i], 1);
        }
        EdgeMap zero = g.createEdgeMap();
        EdgeMap preds = g.createEdgeMap();
        NodeMap in = g.createNodeMap();
        assertEquals(9, PathLengths.longestPathLength(g, nodeLen, w, zero, zero, preds, in));
        assertTrue(preds.getBool(e12) && !preds.getBool(e02));
        assertEquals(5, PathLengths.longestPathBetween(g, n[0], n[3], w, zero, g.createEdgeMap(), g.createNodeMap()));
        assertEquals(-1, PathLengths.longestPathBetween(g, n[3], n[0], w, zero, g.createEdgeMap(), g.createNodeMap()));
    }

    @Test
    public void criticalPathOfNoNodesAndChainsOfACycle() {
        Graph g = new Graph();
        assertEquals(0, PathAlgorithms.findCriticalPath(g).size());

        Node[] n = nodes(g, 3);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[0]);
        // a closed cycle is one chain of its three edges
        EdgeList[] chains = PathAlgorithms.decomposePaths(g, false);
        assertEquals(1, chains.length);
        assertEquals(3, chains[0].size());
    }
}
