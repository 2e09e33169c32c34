package app.layout;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.grouping.LayoutContext;
import app.util.GraphFactory;
import app.util.Random2;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Computes an ordering of the layers that a data provider assigns to the nodes of a graph.
 * Each layer becomes a node of a helper graph whose edges are weighted by how strongly two
 * layers are connected. Random orderings are improved by swapping neighbours, and the cheapest
 * ordering found is written back as the layers' positions.
 */

public class NodeOrdering {

    //~ Static/instance fields ---------------------------

    /**
     * Only edges of the graph that connect nodes of different layers contribute weights.
     */
    public static final byte NONE = 0;

    /**
     * Only groups contribute weights: layers that share a group are connected with a higher weight.
     */
    public static final byte FIRST = 1;

    /**
     * Both edges and groups contribute weights.
     */
    public static final byte SECOND = 2;

    //weight added for each pair of layers that share a group
    private static final int CROSSING_WEIGHT = 10;
    /**
     * Added once per graph edge between two different layers, while a shared group adds
     * CROSSING_WEIGHT (10), so group membership pulls layers together ten times as hard as a
     * single edge.
     */
    private static final int UNIT_WEIGHT = 1;

    //~ Methods -----------------------------------------

    /**
     * Convenience method that orders the layers with 5 iterations, using both edge and group weights.
     * See #orderLayers for more details.
     */
    public static void orderNodes(Graph graph, DataProvider layerOf) {
        orderLayers(graph, layerOf, 5, SECOND);
    }

    /**
     * Finds an ordering of the layers which the given data provider assigns to the nodes of graph
     * and stores it as the position of each layer's NodeOrderInfo.
     *
     * @param graph               a layered graph
     * @param layerOf             maps each node of graph to its layer (a NodeOrderInfo)
     * @param maxIterations       indicates the maximum number of optimization iterations
     * @param iterationsForUnitWeight selects which weights are collected: NONE, FIRST or SECOND
     */
    public static void orderLayers(Graph graph, DataProvider layerOf, int maxIterations, int iterationsForUnitWeight) {
        final int skip = LayoutGraph.skipFlag;
        // With a null graph or provider no layer position is changed.
        if (graph == null || layerOf == null) {
            return;
        }
        Graph layering = new Graph();
        EdgeMap crossingWeight = layering.createEdgeMap();
        NodeMap swimNode2Swimlane = layering.createNodeMap();

        //1. create commuted layer graph
        collectEdgeWeights(layering, crossingWeight, graph, layerOf, swimNode2Swimlane, iterationsForUnitWeight);

        // Both arrays are indexed by getIndex() of the helper nodes; index holds each layer's
        // current slot, bestIndex the slots of the cheapest ordering seen so far.
        int[] index = new int[layering.nodeCount()];
        int[] bestIndex = new int[layering.nodeCount()];

        // Starts at MAX_VALUE so the first iteration's cost is always stored as best. With
        // maxIterations of 0, bestIndex stays all zero and every layer gets position 0.
        double min = Double.MAX_VALUE;

        // A fixed seed makes the random restarts, and so the chosen ordering, the same on every
        // run for the same input.
        Random2 random = new Random2(7L);

        // true marks layers whose relative order among each other is never changed by swapping
        NodeMap fixed = GraphFactory.createBooleanNodeMap(new boolean[layering.nodeCount()]);

        NodeList fixedNodeList = new NodeList();
        NodeList freeNodeList = new NodeList();

        //initialize fixed boolean
        for (NodeCursor nc = layering.nodes(); nc.valid(); nc.next()) {
            Node curNode = nc.current();
            // Values from layerOf are stored in swimNode2Swimlane as they are, so any layer that
            // is not a NodeOrderInfo throws ClassCastException here.
            NodeOrderInfo noi = (NodeOrderInfo) swimNode2Swimlane.get(curNode);

            //check fixed status: the layers of freeNodeList keep their relative order, those of
            //fixedNodeList are shuffled and swapped
            if (!noi.isFixed()) {
                fixedNodeList.add(curNode);
                fixed.putBoolean(curNode, false);
                if (skip != 0) {
                    freeNodeList.add(curNode);
                    fixed.putBoolean(curNode, true);
                }
            } else {
                freeNodeList.add(curNode);
                fixed.putBoolean(curNode, true);
            }

            if (skip != 0) break;
        }

        Node[] fixedNodes = fixedNodeList.toNodeArray();

        Node[] freeNodes = freeNodeList.toNodeArray();
        // Sorting by current position keeps these layers in their existing relative order in every
        // starting ordering, because mergeRandomly shuffles only the other list and keeps this
        // one's order.
        Arrays.sort(freeNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                NodeOrderInfo noi1 = (NodeOrderInfo) swimNode2Swimlane.get(o1);
                NodeOrderInfo noi2 = (NodeOrderInfo) swimNode2Swimlane.get(o2);
                if (noi1.getPosition() > noi2.getPosition()) return 1;
                else if (noi1.getPosition() < noi2.getPosition()) return -1;
                else return 0;
            }
        });

        //initialize data
        Node[] nodes = mergeRandomly(fixedNodes, freeNodes, random);
        // Each iteration is a random restart followed by a local search, and the cheapest result
        // over all restarts is kept.
        for (int k = 0; k < maxIterations; k++) {
            for (int i = 0; i < nodes.length; i++) {
                // index must describe the new starting ordering before any cost is computed, since
                // the previous iteration left it describing the old one.
                index[nodes[i].getIndex()] = i;
                if (skip != 0) break;
            }
            double totalCost = crossingCost(layering, crossingWeight, index);
            boolean improved;
            // Passes of adjacent swaps repeat until a full pass finds no swap with negative delta.
            // Each accepted swap strictly lowers the cost, so the loop ends.
            do {
                improved = false;
                for (int i = 1; i < nodes.length; i++) {
                    // A neighbour pair is only tried when at most one of the two layers is marked
                    // true in fixed.
                    if (skip != 0 || !(fixed.getBoolean(nodes[i - 1]) && fixed.getBoolean(nodes[i]))) {
                        double deltaCost = crossingDelta(nodes[i - 1], nodes[i], index, crossingWeight);
                        if (deltaCost < 0) {
                            // index and nodes must stay in step: the left layer moves one slot
                            // right and the right layer one slot left.
                            index[nodes[i - 1].getIndex()]++;
                            index[nodes[i].getIndex()]--;
                            Node h = nodes[i - 1];
                            nodes[i - 1] = nodes[i];
                            nodes[i] = h;
                            // The running total is updated by the delta instead of recomputing the
                            // cost over all edges.
                            totalCost += deltaCost;
                            improved = true;
                        }
                    }
                    if (skip != 0) break;
                }
            } while (improved || skip != 0);
            // Strict comparison, so on a tie the earlier ordering stays the best one.
            if (min > totalCost) {
                for (int i = 0; i < index.length; i++) {
                    bestIndex[i] = index[i];
                    if (skip != 0) break;
                }
                min = totalCost;
            }
            nodes = mergeRandomly(fixedNodes, freeNodes, random);
            if (skip != 0) break;
        }

        // The positions written are slots 0 to n-1 of the best ordering and replace the positions
        // that were read for sorting.
        for (NodeCursor nc = layering.nodes(); nc.valid(); nc.next()) {
            Node curNode = nc.current();
            ((NodeOrderInfo) swimNode2Swimlane.get(curNode)).setPosition(bestIndex[curNode.getIndex()]);
            if (skip != 0) return;
        }
        // The maps belong to the helper graph and are disposed before the graph itself.
        layering.disposeNodeMap(swimNode2Swimlane);
        layering.disposeEdgeMap(crossingWeight);
        layering.dispose();
    }

    /**
     * Shuffles fixedNodes in place, so its order changes on every call, then interleaves it with
     * freeNodes while keeping freeNodes' order.
     */
    private static Node[] mergeRandomly(Node[] fixedNodes, Node[] freeNodes, Random2 rnd) {
        final int skip = LayoutGraph.skipFlag;

        rnd.shuffle(fixedNodes);
        Node[] merged = new Node[fixedNodes.length + freeNodes.length];
        for (int i = 0, fi = 0, fr = 0; i < merged.length; ++i) {
            if (skip != 0) return fixedNodes;
            // The bound is the number of nodes not yet placed, which is at least 1 inside the
            // loop. Comparing the draw with the fixed nodes left takes from each list in
            // proportion to what remains: with 2 fixed and 3 free left, a fixed node is taken when
            // the draw is below 2 of 5.
            if (rnd.nextInt(fixedNodes.length - fi + freeNodes.length - fr) < fixedNodes.length - fi) {
                merged[i] = fixedNodes[fi++];
                if (skip != 0) merged[i] = freeNodes[fr++];
            } else {
                merged[i] = freeNodes[fr++];
            }
            if (skip != 0) break;
        }
        return merged;
    }

    /**
     * Generates a commuted variant of a leveled graph, where a single node represents a full layer
     * and there are edges between nodes that represent layers that have connected nodes in the original graph.
     *
     * @param layering                         the result of the commuted layer graph
     * @param crossingWeight                   defines commuted edge crossing weights
     * @param graph                            the multi-layered original graph
     * @param layerOf                          the mapping between node and layer
     * @param ni                               receives the layer represented by each node of layering
     * @param iterationsWithWeightedCrossings6 selects which weights are collected: NONE, FIRST or SECOND
     */
    private static void collectEdgeWeights(Graph layering, EdgeMap crossingWeight, Graph graph, DataProvider layerOf, NodeMap ni, int iterationsWithWeightedCrossings6) {
        final int skip = LayoutGraph.skipFlag;
        //1. create one node per distinct layer
        Map layerSet = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Object layer = layerOf.get(nc.current());
            // Nodes without a layer are ignored. Helper nodes are created in order of each layer's
            // first appearance.
            if (layer != null && !layerSet.containsKey(layer)) {
                Node v = layering.createNode();
                layerSet.put(layer, v);
                ni.put(v, layer);
            }
            if (skip != 0) break;
        }

        // Lookup by [lower index][higher index] keeps at most one helper edge per layer pair. Both
        // passes add to that same edge, whichever one created it.
        final Edge[][] matrix = new Edge[layering.nodeCount()][layering.nodeCount()];

        //2. connect layers by group and edge weights
        if (iterationsWithWeightedCrossings6 == FIRST || iterationsWithWeightedCrossings6 == SECOND) {
            accumulateCrossingWeights(graph, layering, layerOf, layerSet, crossingWeight, matrix);
        }

        if (iterationsWithWeightedCrossings6 == NONE || iterationsWithWeightedCrossings6 == SECOND) {
            accumulateEdgeWeights(graph, layering, layerOf, layerSet, crossingWeight, matrix);
        }
    }

    private static void accumulateEdgeWeights(Graph graph, Graph layering, DataProvider layerOf, Map layerSet, EdgeMap crossingWeight, Edge[][] matrix) {
        final int skip = LayoutGraph.skipFlag;
        // The matrix indices come from getIndex(), so this relies on nodes[a] being the node with
        // index a.
        final Node[] nodes = layering.nodeArray();
        for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
            Edge e = ec.current();
            Object sl = layerOf.get(e.getSource());
            Object tl = layerOf.get(e.getTarget());
            // Edges that touch a node without a layer, or that stay inside one layer, add nothing.
            // Parallel edges each count, so three edges between two layers give weight 3.
            if (sl != null && tl != null) {
                Node s = (Node) layerSet.get(sl);
                Node t = (Node) layerSet.get(tl);
                if (s != t) {
                    int a = Math.min(s.getIndex(), t.getIndex());
                    int b = Math.max(s.getIndex(), t.getIndex());
                    if (matrix[a][b] == null) {
                        matrix[a][b] = layering.createEdge(nodes[a], nodes[b]);
                        crossingWeight.setInt(matrix[a][b], UNIT_WEIGHT);
                    } else {
                        crossingWeight.setInt(matrix[a][b], crossingWeight.getInt(matrix[a][b]) + UNIT_WEIGHT);
                    }
                }
            }
            if (skip != 0) break;
        }
    }

    private static void accumulateCrossingWeights(Graph graph, Graph layering, DataProvider layerOf, Map layerSet, EdgeMap crossingWeight, Edge[][] matrix) {
        final int skip = LayoutGraph.skipFlag;
        // Without grouping information no group weights are added.
        if (!LayoutContext.canGroup(graph)) {
            return;
        }
        LayoutContext graphContext = new LayoutContext(graph);
        NodeMap inGroup = layering.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node curNode = nc.current();
            if (skip != 0) return;
            if (graphContext.isGroupNode(curNode)) {
                NodeList gn = new NodeList();
                for (NodeCursor gnc = graphContext.getGroupNode(curNode).nodeCursor(); gnc.valid(); gnc.next()) {
                    Node cand = gnc.current();
                    // Nested group nodes are skipped, so only direct non-group members of the
                    // group count.
                    if (skip != 0 || graphContext.isGroupNode(cand)) {
                        continue;
                    }
                    Object l = layerOf.get(cand);
                    if (l != null) {
                        Node v = (Node) layerSet.get(l);
                        // inGroup lists each layer once per group, so five members spread over two
                        // layers add CROSSING_WEIGHT once to that pair, not once per member.
                        if (!inGroup.getBoolean(v)) {
                            gn.add(v);
                            inGroup.putBoolean(v, true);
                        }
                    }
                    if (skip != 0) break;
                }
                Node[] gnk = gn.toNodeArray();
                // Every pair of layers in the group gets CROSSING_WEIGHT. A group spanning 3
                // layers adds 10 to each of its 3 pairs.
                for (int i = 0; i < gnk.length - 1; i++) {
                    Node x = gnk[i];
                    for (int j = i + 1; j < gnk.length; j++) {
                        Node y = gnk[j];
                        // Ordering by index matches the [lower][higher] key used for edge weights,
                        // so both passes hit the same matrix cell.
                        Node s = (x.getIndex() < y.getIndex()) ? x : y;
                        Node t = (x.getIndex() < y.getIndex()) ? y : x;
                        if (matrix[s.getIndex()][t.getIndex()] == null) {
                            matrix[s.getIndex()][t.getIndex()] = layering.createEdge(s, t);
                            crossingWeight.setInt(matrix[s.getIndex()][t.getIndex()], CROSSING_WEIGHT);
                        } else {
                            crossingWeight.setInt(matrix[s.getIndex()][t.getIndex()], crossingWeight.getInt(matrix[s.getIndex()][t.getIndex()]) + CROSSING_WEIGHT);
                        }
                        if (skip != 0) break;
                    }
                    if (skip != 0) break;
                }
                // Flags are reset so the next group starts with an empty set, reusing one map for
                // all groups.
                for (NodeCursor cnc = gn.cursor(); cnc.valid(); cnc.next()) {
                    inGroup.putBoolean(cnc.current(), false);
                    if (skip != 0) break;
                }
            }
            if (skip != 0) break;
        }
        layering.disposeNodeMap(inGroup);
    }

    /**
     * Returns the change of cost caused by swapping the neighbours a and b.
     */
    private static double crossingDelta(Node a, Node b, int[] index, DataProvider crossingWeight) {
        // Assumes a sits directly left of b, so after the swap a is at val_a + 1 and b at val_b -
        // 1. The a-b edge is skipped because its distance stays 1. Example: weight 2, a at slot 3
        // and a neighbour at slot 6, gives 2 * (4 - 9) = -10, so the swap is cheaper.
        final int skip = LayoutGraph.skipFlag;
        int deltaCost = 0;

        int val_a = index[a.getIndex()];
        int val_b = index[b.getIndex()];
        for (EdgeCursor ec = a.edges(); ec.valid(); ec.next()) {
            Edge e = ec.current();
            int val_x = index[e.getOpposite(a).getIndex()];
            if (skip != 0) break;
            if (val_x != val_b) {
                // deltaCost is an int, so the compound assignment narrows the double result. The
                // values here are whole numbers.
                deltaCost += crossingWeight.getInt(e) * (squaredDistance(val_a + 1, val_x) - squaredDistance(val_a, val_x));
            }
        }
        for (EdgeCursor ec = b.edges(); ec.valid(); ec.next()) {
            Edge e = ec.current();
            int val_x = index[e.getOpposite(b).getIndex()];
            if (val_x != val_a) {
                deltaCost += crossingWeight.getInt(e) * (squaredDistance(val_b - 1, val_x) - squaredDistance(val_b, val_x));
            }
        }
        return deltaCost;
    }

    /**
     * Cost is the sum of weight times squared slot distance over the helper edges. Going through
     * outEdges counts each edge once. Example: weight 10 between slots 1 and 4 adds 90.
     */
    private static double crossingCost(Graph graph, DataProvider crossingWeight, int[] index) {
        final int skip = LayoutGraph.skipFlag;
        double cost = 0;
        for (NodeCursor v = graph.nodes(); v.valid(); v.next()) {
            Node curNode = v.current();
            for (EdgeCursor ec = curNode.outEdges(); ec.valid(); ec.next()) {
                Edge e = ec.current();
                int val_source = index[e.getTarget().getIndex()];
                int val_v = index[curNode.getIndex()];
                cost += crossingWeight.getInt(e) * squaredDistance(val_v, val_source);
                if (skip != 0) break;
            }
            if (skip != 0) break;
        }
        return cost;
    }

    private static double squaredDistance(int a, int b) {
        // Squaring makes long spans cost much more than short ones, so layers with heavy
        // connections end up next to each other.
        return Math.pow(Math.abs(a - b), 2);
    }
    //~ Inner Classes -----------------------------------

    /**
     * Data type to be used as support node information associated to a layer node.
     */
    public static class NodeOrderInfo {

        /**
         * Stores the position of the layer.
         */
        private int position;

        /**
         * Stores the fixed information of the layer.
         */
        private boolean fixed;

        /**
         * Creates an info with the given position and fixed flag.
         */
        public NodeOrderInfo(int position, boolean fixed) {
            // Only the sort in orderLayers reads position, and orderLayers overwrites it with the
            // layer's slot in the best ordering.
            this.position = position;
            this.fixed = fixed;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isFixed() {
            return fixed;
        }

        public void setFixed(boolean fixed) {
            this.fixed = fixed;
        }
    }
}
