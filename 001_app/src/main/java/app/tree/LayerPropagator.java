/*
 * Static entry points that compute integer layers or ranks for graph nodes by handing the graph to
 * a new solver on each call. The findPaths, propagate and solve overloads end in findPathsWithCost
 * or findPathsWithCostLimited, which build a NetworkSimplexRanker and return its rank result, and
 * the Limited forms pass a time value along. The findShortestPaths and findPathsByArrays variants
 * use a TightTree instead, on int arrays indexed by node and edge index. No state is kept between
 * calls.
 */
package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

public class LayerPropagator {

    /**
     * Runs with no edge cost map and no start node, and does not attach unreachable nodes.
     */
    public static int findPaths(Graph g, NodeMap ranks,
                                    DataProvider nodeLabels, DataProvider edgeLabels)
    {
        return findPathsWithCost(g, ranks, nodeLabels, edgeLabels,
                 null, null, false);
    }

    /**
     * Same as findPaths with the minimum lengths before the edge costs.
     */
    public static int propagate(Graph g, NodeMap ranks, DataProvider minLengths, DataProvider costs)
    {
        // costs goes into the nodeLabels slot of findPaths and minLengths into edgeLabels.
        return findPaths(g, ranks, costs, minLengths);
    }

    public static int solve(Graph g, NodeMap ranks, DataProvider nodeLabels, DataProvider edgeLabels, long time)
    {
        return findPathsLimited(g, ranks, nodeLabels, edgeLabels, time);
    }

    public static int solve(Graph g, NodeMap ranks, DataProvider nodeLabels, DataProvider edgeLabels,
                            EdgeMap edgeCost, Node startNode, boolean attachUnreachables, long time)
    {
        return findPathsWithCostLimited(g, ranks, nodeLabels, edgeLabels, edgeCost, startNode, attachUnreachables, time);
    }

    /**
     * Uses a null edge cost map and start node, does not attach unreachable nodes, and passes time
     * on to the ranker.
     */
    public static int findPathsLimited(Graph g, NodeMap ranks,
                                    DataProvider nodeLabels, DataProvider edgeLabels, long time)
    {
        return findPathsWithCostLimited(g, ranks, nodeLabels, edgeLabels,
                null, null, false, time);
    }


    public static int findPathsWithCost(Graph g, NodeMap ranks,
                                    DataProvider nodeLabels, DataProvider edgeLabels,
                                    EdgeMap edgeCost, Node startNode,
                                    boolean attachUnreachables )
    {
        NetworkSimplexRanker ranker = new NetworkSimplexRanker();
        return ranker.rank( g, ranks, nodeLabels, edgeLabels,
                    edgeCost, startNode, attachUnreachables );
    }

    public static int findPathsWithCostLimited(Graph g, NodeMap ranks,
                                    DataProvider nodeLabels, DataProvider edgeLabels,
                                    EdgeMap edgeCost, Node startNode,
                                    boolean attachUnreachables, long time )
    {
        NetworkSimplexRanker ranker = new NetworkSimplexRanker();
        return ranker.rank( g, ranks, nodeLabels, edgeLabels,
                edgeCost, startNode, attachUnreachables, time );
    }

    /**
     * Long.MAX_VALUE is the largest time that can be handed to the limited form.
     */
    public static int findShortestPaths(Graph g, NodeMap nWeights, EdgeMap eWeights) {
        return findShortestPathsLimited(g, nWeights, eWeights, Long.MAX_VALUE);
    }

    /**
     * Copies nWeights and eWeights into int arrays indexed by node and edge index, runs
     * TightTree.layout on them, then writes the node array back into nWeights, so the caller sees
     * the computed node values in place; edge values are not written back.
     */
    public static int findShortestPathsLimited(Graph g, NodeMap nWeights, EdgeMap eWeights, long time){
        boolean cancelled = GraphComponents.cancelled;
        TightTree locator = new TightTree();
        // Sized by node count, so every node index must be below numberOfNodes.
        int[] nodeWeights = new int[g.numberOfNodes()];
        int[] edgeWeights;

        Node n;
        label76: {
            NodeCursor nc = g.nodes();

            while(true) {
                if (nc.valid()) {
                    n = nc.current();
                    edgeWeights = nodeWeights;
                    if (cancelled) {
                        break label76;
                    }

                    nodeWeights[n.index()] = nWeights.getInt(n);
                    nc.next();
                    if (!cancelled) {
                        continue;
                    }
                }

                // The edge array is allocated only once all node weights are copied.
                edgeWeights = new int[g.edgeCount()];
                break;
            }
        }

        EdgeCursor ec = g.edges();

        while(ec.valid()) {
            Edge e = ec.current();
            edgeWeights[e.index()] = eWeights.getInt(e);
            ec.next();
            if (cancelled) {
                break;
            }
        }

        // layout may change nodeWeights, which is read back below, and its int result is returned
        // unchanged to the caller.
        int result = locator.layout(g, nodeWeights, edgeWeights, time);
        NodeCursor nc = g.nodes();

        while(nc.valid()) {
            n = nc.current();
            nWeights.putInt(n, nodeWeights[n.index()]);
            nc.next();
            if (cancelled) {
                break;
            }
        }

        return result;
    }

    /**
     * The arrays are handed over without copying, so any values that layout writes into them land
     * in the caller's arrays.
     */
    public static int findPathsByArrays(Graph g, int[] nodeWeights, int[] edgeWeights) {
        return findPathsByArraysLimited(g, nodeWeights, edgeWeights, Long.MAX_VALUE);
    }

    public static int findPathsByArraysLimited(Graph g, int[] nodeWeights, int[] edgeWeights, long time){
        TightTree locator = new TightTree();
        return locator.layout(g, nodeWeights, edgeWeights, time);
    }
}
