package routing.subgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.DirectedGraph;
import app.tree.GraphComponents;
import graph.routing.DepthRouter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import layout.planar.KeyedCursor;
import org.junit.Test;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.ValueNode;

public class SubgraphRoutingTest {

    private DirectedGraph graph;
    private NodeTree tree;
    private ValueNode root;

    private Node[] nodes(int count) {
        graph = new DirectedGraph();
        tree = new NodeTree(graph);
        tree.setRoot(null);
        root = (ValueNode) tree.getRoot();
        Node[] n = new Node[count];
        for (int i = 0; i < count; i++) {
            n[i] = graph.createNode();
            root.addChild(tree.createChild(root, n[i]));
        }
        return n;
    }

    private RoutingContext context() {
        RoutingContext context = new RoutingContext(graph, tree);
        context.setPlanarity(new layout.planar.Graph(graph));
        return context;
    }

    /** Routes the edges left out of the depth-first subgraph, as SubgraphRouter does. */
    private EdgeList route(RoutingContext context, boolean compact) {
        EdgeList nontrivial = new EdgeList();
        EdgeList[] components = GraphComponents.groupEdgesByComponent(graph);
        for (int i = 0; i < components.length; i++) {
            nontrivial.transferFrom(components[i]);
        }
        SubgraphAlgorithm algorithm = new DfsSubgraphAlgorithm();
        algorithm.computeSubgraph(context);
        EdgeList result = algorithm.getResultEdges();
        EdgeCleaner.clean(context);
        NodeCleaner.clean(context);
        context.beginChanges();
        EdgeRouter router = new EdgeRouter(context);
        router.routeAll(result);
        router.releaseRouter();
        if (compact) {
            new PathCompactor(context).mergeEdgeList(nontrivial);
        }
        context.endChanges();
        return result;
    }

    /** Checks that every routed edge runs along its pieces and that the drawing is planar. */
    private void assertPlanarRoutes(RoutingContext context, EdgeList routed) {
        for (EdgeCursor ec = routed.edges(); ec.ok(); ec.next()) {
            Node at = ec.edge().source();
            for (EdgeCursor pc = context.getChildEdges(ec.edge()).edges(); pc.ok(); pc.next()) {
                assertSame(at, pc.edge().source());
                at = pc.edge().target();
            }
            assertSame(ec.edge().target(), at);
        }
        Graph drawing = new Graph();
        Map copies = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            copies.put(nc.node(), drawing.createNode());
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!context.isVirtual(ec.edge())) {
                drawing.createEdge((Node) copies.get(ec.edge().source()), (Node) copies.get(ec.edge().target()));
            }
        }
        assertTrue(new DepthRouter().accept(drawing));
        // the embedding is planar too: Euler's formula holds for the faces traced through it
        int faces = 0;
        Set traced = new HashSet();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            for (Edge e = ec.edge(); traced.add(e); e = context.nextAtNode(e)) {
                faces += (e == ec.edge()) ? 1 : 0;
            }
        }
        assertEquals(2, graph.nodeCount() - graph.edgeCount() / 2 + faces);
    }

    @Test
    public void routesLeftOutEdgesThroughTheFacesWithCrossingNodes() {
        Node[] n = nodes(6);
        for (int i = 0; i < 3; i++) {
            for (int j = 3; j < 6; j++) {
                graph.createEdge(n[i], n[j]);
            }
        }
        RoutingContext context = context();
        EdgeList routed = route(context, false);
        // K3,3 minus a spanning tree leaves four edges; one crossing makes the rest planar
        assertEquals(4, routed.size());
        assertEquals(7, graph.nodeCount());
        assertPlanarRoutes(context, routed);
    }

    @Test
    public void compactedPathsStayPlanar() {
        Node[] n = nodes(5);
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                graph.createEdge(n[i], n[j]);
            }
        }
        RoutingContext context = context();
        EdgeList routed = route(context, true);
        assertEquals(6, routed.size());
        assertPlanarRoutes(context, routed);

        // K6 routed around its planar subgraph crosses four times; compaction contracts one
        n = nodes(6);
        for (int i = 0; i < 6; i++) {
            for (int j = i + 1; j < 6; j++) {
                graph.createEdge(n[i], n[j]);
            }
        }
        SubgraphRouter router = new SubgraphRouter(context());
        router.setAlgorithm(SubgraphRouter.PLANAR_ALGORITHM);
        router.setCompactPaths(true);
        router.route();
        assertEquals(9, graph.nodeCount());
        assertPlanarRoutes(router.getContext(), new EdgeList());
    }

    @Test
    public void subgraphRouterDrawsK33WithOneCrossingWithEitherSubgraphAlgorithm() {
        for (int algorithm = SubgraphRouter.DFS_ALGORITHM; algorithm <= SubgraphRouter.PLANAR_ALGORITHM; algorithm++) {
            Node[] n = nodes(6);
            for (int i = 0; i < 3; i++) {
                for (int j = 3; j < 6; j++) {
                    graph.createEdge(n[i], n[j]);
                }
            }
            SubgraphRouter router = new SubgraphRouter(context());
            router.setAlgorithm(algorithm);
            router.setCompactPaths(true);
            router.route();
            assertEquals(7, graph.nodeCount());
            assertPlanarRoutes(router.getContext(), new EdgeList());
        }
    }

    @Test
    public void selfLoopsComeBackIntoTheEmbeddingWithEitherSubgraphAlgorithm() {
        for (int algorithm = SubgraphRouter.DFS_ALGORITHM; algorithm <= SubgraphRouter.PLANAR_ALGORITHM; algorithm++) {
            for (int size = 3; size <= 4; size++) {
                Node[] n = nodes(size);
                Edge loop = graph.createEdge(n[0], n[0]);
                for (int i = 0; i < size; i++) {
                    for (int j = i + 1; j < size; j++) {
                        graph.createEdge(n[i], n[j]);
                    }
                }
                SubgraphRouter router = new SubgraphRouter(context());
                router.setAlgorithm(algorithm);
                router.route();
                assertTrue(graph.contains(loop));
                assertPlanarRoutes(router.getContext(), new EdgeList());
                // the face list of the embedding holds every edge once
                Set onFaces = new HashSet();
                for (KeyedCursor fc = router.getContext().getFaces(); fc.ok(); fc.next()) {
                    for (EdgeCursor ec = fc.currentKey().edges(); ec.ok(); ec.next()) {
                        assertTrue(onFaces.add(ec.edge()));
                    }
                }
                assertEquals(graph.edgeCount(), onFaces.size());
            }
        }
    }

    /** Adds a cluster node under the root with the given number of leaves below it. */
    private Node[] cluster(int leaves) {
        Node c = graph.createNode();
        ValueNode node = tree.createChild(root, c);
        root.addChild(node);
        Node[] result = new Node[leaves + 1];
        result[0] = c;
        for (int i = 1; i <= leaves; i++) {
            result[i] = graph.createNode();
            node.addChild(tree.createChild(node, result[i]));
        }
        return result;
    }

    @Test
    public void sequentialRouterOrdersTheLeavesClusterByCluster() {
        Node[] n = nodes(1);
        Node[] c = cluster(2);
        Node[] d = cluster(2);
        graph.createEdge(n[0], c[1]);
        graph.createEdge(c[2], d[1]);
        graph.createEdge(d[2], c[1]);
        NodeList order = new NodeList();
        new SequentialRouter(graph, tree).sortTopologically(order);
        assertEquals(5, order.size());
        assertEquals(1, Math.abs(order.indexOf(c[1]) - order.indexOf(c[2])));
        assertEquals(1, Math.abs(order.indexOf(d[1]) - order.indexOf(d[2])));
        assertEquals(3, graph.edgeCount());
    }

    @Test
    public void normalizerMovesEdgeEndsFromClustersToLeaves() {
        Node[] n = nodes(1);
        Node[] c = cluster(2);
        Edge e = graph.createEdge(n[0], c[0]);
        RoutingContext context = new RoutingContext(graph, tree);
        GraphNormalizer.normalize(context);
        Edge moved = context.getLinkTarget(e);
        assertFalse(graph.contains(e));
        assertSame(n[0], moved.source());
        assertSame(c[1], moved.target());
        assertTrue(context.isBoundary(moved));
    }

    /** Checks that every edge taken out of the graph runs along its pieces; returns their number. */
    private int assertChains(RoutingContext context, Edge[] edges) {
        int chains = 0;
        for (int i = 0; i < edges.length; i++) {
            if (!graph.contains(edges[i])) {
                chains++;
                Node at = edges[i].source();
                for (EdgeCursor pc = context.getChildEdges(edges[i]).edges(); pc.ok(); pc.next()) {
                    assertSame(at, pc.edge().source());
                    at = pc.edge().target();
                }
                assertSame(edges[i].target(), at);
            }
        }
        return chains;
    }

    @Test(timeout = 10000)
    public void nestedClustersRouteEveryLeftOutEdgeAsAChain() {
        // cluster n[1] inside cluster n[0]; leaves 2, 5, 6 in n[0], leaves 3, 4, 8 in n[1]
        int[] parent = {-1, 0, 0, 1, 1, 0, 0, -1, 1, -1};
        int[] ends = {2, 3, 9, 3, 9, 7, 8, 9, 3, 5, 6, 5, 5, 7, 8, 2, 9, 2, 8, 4, 7, 6, 6, 2, 8, 6, 6, 9, 8, 7};
        routeNestedClusters(parent, ends);
        // leaves 4, 6, 7 in n[0], leaves 2, 3, 9 in n[1], which has more than two inner edges
        parent = new int[] {-1, 0, 1, 1, 0, -1, 0, 0, -1, 1};
        ends = new int[] {4, 7, 9, 7, 2, 3, 9, 3, 9, 6, 9, 5, 4, 3, 6, 8, 2, 6, 7, 2, 3, 8, 5, 6};
        assertEquals(9, routeNestedClusters(parent, ends));
    }

    private int routeNestedClusters(int[] parent, int[] ends) {
        nodes(0);
        Node[] n = new Node[parent.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = graph.createNode();
            ValueNode cluster = parent[i] < 0 ? root : tree.getNode(n[parent[i]]);
            cluster.addChild(tree.createChild(cluster, n[i]));
        }
        for (int i = 0; i < ends.length; i += 2) {
            graph.createEdge(n[ends[i]], n[ends[i + 1]]);
        }
        FlowRouter.routeDefault(graph, tree);
        Edge[] edges = graph.getEdgeArray();
        SubgraphRouter router = new SubgraphRouter(context());
        router.route();
        return assertChains(router.getContext(), edges);
    }

    @Test
    public void planarRoutingRoutesTheEdgesLeftOnForests() {
        // a duplicate edge taken out by the planar pass, and an edge that leaves a cluster
        Node[] n = nodes(3);
        Edge[] edges = {graph.createEdge(n[0], n[1]), graph.createEdge(n[1], n[2]), graph.createEdge(n[0], n[1])};
        SubgraphRouter router = new SubgraphRouter(context());
        router.setAlgorithm(SubgraphRouter.PLANAR_ALGORITHM);
        router.route();
        assertEquals(1, assertChains(router.getContext(), edges));

        n = nodes(2);
        Node[] c = cluster(2);
        edges = new Edge[] {graph.createEdge(c[1], c[2]), graph.createEdge(c[2], n[0]), graph.createEdge(n[1], n[0])};
        router = new SubgraphRouter(context());
        router.setAlgorithm(SubgraphRouter.PLANAR_ALGORITHM);
        router.route();
        assertEquals(1, assertChains(router.getContext(), edges));
        assertEquals(SubgraphRouter.PLANAR_ALGORITHM, router.getAlgorithm());
    }

    @Test
    public void flowRouterConnectsTheNodesOfEachCluster() {
        // a cluster n[1] with the children a, b, c, of which only a and b are joined, and a
        // cluster d whose two children have no edge among them
        Node[] n = nodes(2);
        Node[] child = new Node[3];
        ValueNode cluster = tree.getNode(n[1]);
        for (int i = 0; i < 3; i++) {
            child[i] = graph.createNode();
            cluster.addChild(tree.createChild(cluster, child[i]));
        }
        Node[] d = cluster(2);
        graph.createEdge(n[0], n[1]);
        graph.createEdge(n[1], d[0]);
        graph.createEdge(child[0], child[1]);
        assertFalse(FlowRouter.hasFeasibleRoute(graph, tree));
        EdgeList added = FlowRouter.routeDefault(graph, tree);
        // one edge takes c in, the other joins the children of d
        assertEquals(2, added.size());
        assertTrue(child[2].degree() == 1 && added.contains(d[1].getEdge(d[2])));
        assertTrue(FlowRouter.hasFeasibleRoute(graph, tree));
        // without the edge inside d, the route is not feasible however well the rest is joined
        graph.removeEdge(d[1].getEdge(d[2]));
        assertFalse(FlowRouter.hasFeasibleRoute(graph, tree));
    }
}
