/*
 * Computes an edge betweenness score into an EdgeMap for a set of start nodes, or fills the map
 * with seeded random values in mode 3. computeCentralityFor picks the path: mode 3 normally stops
 * after accumulateBfsWeights, while the other modes zero the edge values with assignWeight and
 * then, for each source from sampleSources, count shortest paths forward and accumulate
 * dependencies backward. Mode 1 samples the sources, and mode 2 stops expanding the search past
 * maxPathLength. An optional node filter restricts which nodes take part through isNodeIncluded;
 * it is held in a field only while computeCentralityFiltered runs. The loops use a copy of the
 * static GraphComponents.cancelled flag taken at method entry and exit early when it was set.
 */
package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.GraphFactory;
import java.util.ArrayList;
import java.util.Random;

class BetweennessCentrality {
    /**
     * Fixed seed, so the mode 1 source sample and the mode 3 random weights come out the same on
     * every run for the same node order.
     */
    private static final long RANDOM_SEED = 1234L;

    /**
     * Scratch state for one node during one source's search; a fresh instance is made for every
     * start node at the start of each source iteration.
     */
    private static class PathNode {
        private final Node node;
        /**
         * Dependency of the current source on this node, built up in the backward pass from the
         * contributions of nodes farther out.
         */
        private double sigma;
        /**
         * Number of shortest paths from the current source to this node; the source starts at 1,
         * and each node adds the counts of its predecessors.
         */
        private double delta;
        /**
         * BFS distance from the source; Integer.MIN_VALUE marks a node not yet reached, and any
         * negative value is treated that way.
         */
        private int distance;
        /**
         * Edges over which this node was reached on a shortest path, each leading back to a node
         * one step closer to the source.
         */
        private final EdgeList predecessors;

        PathNode(Node node) {
            this.node = node;
            this.sigma = 0;
            this.delta = 0;
            this.distance = Integer.MIN_VALUE;
            this.predecessors = new EdgeList();
        }

        Node getNode() {
            return this.node;
        }
    }

    /**
     * Depth bound used only in mode 2; the setter rejects values below 2, and the constructor sets
     * 10.
     */
    private int maxPathLength;
    /**
     * When non-null, only nodes whose int value is positive take part; it is set only for the
     * length of computeCentralityFiltered.
     */
    private NodeMap nodeFilter;
    /**
     * 0 runs from every start node, 1 samples the sources, 2 bounds the search depth and 3 writes
     * random weights; any other value behaves like 0.
     */
    private int mode;
    /**
     * Selects the undirected branch of the backward pass, whose contribution formula is the same
     * as in the directed branch.
     */
    private boolean undirected;

    BetweennessCentrality() {
        setMode(0);
        setMaxPathLength(10);
        setUndirected(false);
    }

    // gives every edge that connects two start nodes a random weight in [0,1)
    private void accumulateBfsWeights(Graph g, NodeList startNodes, EdgeMap weights) {
        // Copied once, so a change to the static flag during the call is not seen here.
        boolean cancelled = GraphComponents.cancelled;
        Random rand = new Random(RANDOM_SEED);
        // Marks membership in startNodes by node index, so the edge loops can test whether the
        // other end is also a start node.
        NodeMap visited = GraphFactory.createNodeMap(new boolean[g.nodeCount()]);

        NodeCursor nc;
        for(nc = startNodes.cursor(); nc.valid(); nc.next()) {
            visited.putBoolean(nc.current(), true);
            if (cancelled) {
                break;
            }
        }

        nc = startNodes.cursor();

        while(nc.valid()) {
            Node source = nc.current();

            Edge e;
            // An edge between two start nodes is seen from both ends, once as an in-edge and once
            // as an out-edge, so its weight is drawn twice and the later draw is kept.
            for(e = source.firstInEdge(); e != null; e = e.getNextIn()) {
                boolean isFound = visited.getBoolean(e.getSource());
                if (cancelled) {
                    return;
                }

                if (isFound) {
                    double bfsWeight = rand.nextDouble();
                    weights.putDouble(e, bfsWeight);
                }

                if (cancelled) {
                    return;
                }
            }

            for(e = source.firstOutEdge(); e != null; e = e.getNextOut()) {
                boolean isFound = visited.getBoolean(e.getTarget());
                if (cancelled) {
                    return;
                }

                if (isFound) {
                    double bfsWeight = rand.nextDouble();
                    weights.putDouble(e, bfsWeight);
                }

                if (cancelled) {
                    return;
                }
            }

            nc.next();
            if (cancelled) {
                break;
            }
        }

    }

    // Brandes' algorithm: a BFS per source that counts shortest paths on the fly,
    // then the dependencies are accumulated in reverse BFS order
    private void accumulateBrandes(Graph g, NodeList startNodes, EdgeMap weights) {
        boolean cancelled = GraphComponents.cancelled;
        // Sized to the whole graph, but entries are filled only for start nodes, so the search
        // must not reach an included node outside startNodes.
        PathNode[] pathNodes = new PathNode[g.nodeCount()];
        // Accumulation adds to the existing edge values, so edges among included nodes are reset
        // to zero first; otherwise the earlier contents of the map would be added in.
        this.assignWeight(startNodes, weights, 0.0D);
        // In mode 1 this is a random subset; otherwise it is the full start list.
        NodeList sources = this.sampleSources(startNodes);

        NodeCursor nc = sources.cursor();

        while (nc.valid()) {
            Node source = nc.current();
            singleSource:
            if (this.isNodeIncluded(source)) {
                NodeList stack = new NodeList();

                // All scratch state is rebuilt for each source, because distances, path counts and
                // predecessor lists hold only for one source.
                for (NodeCursor nc2 = startNodes.cursor(); nc2.valid(); nc2.next()) {
                    Node n = nc2.current();
                    pathNodes[n.index()] = new PathNode(n);
                    if (cancelled) {
                        break singleSource;
                    }
                }

                NodeList bfsQueue = new NodeList();
                bfsQueue.add(source);
                PathNode sourcePathNode = pathNodes[source.index()];
                // The source has one path to itself, which seeds the path counts of every other
                // node.
                sourcePathNode.delta = 1.0D;
                sourcePathNode.distance = 0;

                while (!bfsQueue.isEmpty()) {
                    Node node = bfsQueue.removeFirst();
                    // Pushing each dequeued node to the front leaves the stack in reverse BFS
                    // order, so the backward pass handles farther nodes first.
                    stack.addFirst(node);
                    PathNode pathNode = pathNodes[node.index()];

                    for (EdgeCursor ec2 = node.edges(); ec2.valid(); ec2.next()) {
                        Edge edge = ec2.current();
                        Node neighbor = edge.getOpposite(node);
                        if (this.isNodeIncluded(neighbor)) {
                            PathNode neighborPathNode = pathNodes[neighbor.index()];
                            if (neighborPathNode.distance < 0) {
                                neighborPathNode.distance = pathNode.distance + 1;
                                // In mode 2 a node beyond maxPathLength still gets its distance
                                // and path count but is never expanded. Example: with the default
                                // of 10, a node at distance 11 is recorded, but its own edges are
                                // never walked.
                                if (this.getMode() != 2 || neighborPathNode.distance <= this.getMaxPathLength()) {
                                    bfsQueue.add(neighborPathNode.getNode());
                                }
                            }

                            // Holds both for a node just discovered and for one already in the
                            // next layer, so every shortest-path predecessor adds its count; edges
                            // to the same or earlier layers are ignored.
                            if (neighborPathNode.distance == pathNode.distance + 1) {
                                neighborPathNode.delta += pathNode.delta;
                                neighborPathNode.predecessors.add(edge);
                            }
                        }
                    }
                }

                // A node's dependency is complete before it is popped, because every node after it
                // on a shortest path was dequeued later and so pops earlier.
                while (!stack.isEmpty()) {
                    Node node = stack.removeFirst();
                    PathNode pathNode = pathNodes[node.index()];

                    for(EdgeCursor ec2 = pathNode.predecessors.cursor(); ec2.valid(); ec2.next()) {
                        Edge edge = ec2.current();
                        // Predecessor end of the edge, one layer closer to the source.
                        PathNode neighborPathNode = pathNodes[edge.getOpposite(node).index()];

                        double contributedWeight;
                        if (this.isUndirected()) {
                            // The node's dependency plus one is split by path share, as in the
                            // directed case.
                            contributedWeight = 0.0D;
                            // Guards the division, so a node with a zero path count adds nothing.
                            if (pathNode.delta > 0.0D) {
                                contributedWeight = (pathNode.sigma + 1.0D) * neighborPathNode.delta / pathNode.delta;
                            }
                            neighborPathNode.sigma += contributedWeight;
                            weights.putDouble(edge, weights.getDouble(edge) + contributedWeight);
                            if (cancelled) {
                                contributedWeight = 0.0D;
                                if (pathNode.delta > 0.0D) {
                                    contributedWeight = (pathNode.sigma + 1.0D) * neighborPathNode.delta / pathNode.delta;
                                }

                                neighborPathNode.sigma += contributedWeight;
                                weights.putDouble(edge, weights.getDouble(edge) + contributedWeight);
                            }
                        } else {
                            contributedWeight = 0.0D;
                            if (pathNode.delta > 0.0D) {
                                // Example: a node with sigma 0, reached by 2 paths with 1 through
                                // each of two predecessors, gives each edge and each predecessor
                                // (0+1)*1/2 = 0.5.
                                contributedWeight = (pathNode.sigma + 1.0D) * neighborPathNode.delta / pathNode.delta;
                            }

                            neighborPathNode.sigma += contributedWeight;
                            // The edge score sums this contribution over all sources, starting
                            // from the zero set by assignWeight.
                            weights.putDouble(edge, weights.getDouble(edge) + contributedWeight);
                        }
                    }
                }
            }

            nc.next();
            if (cancelled) {
                return;
            }
        }

    }

    protected boolean isNodeIncluded(Node node) {
        // With no filter every node counts; with a filter, a zero or negative value excludes the
        // node.
        return this.nodeFilter == null || this.nodeFilter.getInt(node) > 0;
    }

    /**
     * Draws without repeats by overwriting the chosen slot with the last list element, which keeps
     * each removal constant time.
     */
    protected NodeList sampleSources(NodeList nodes) {
        boolean cancelled = GraphComponents.cancelled;

        if (this.getMode() == 1) {
            Random rand = new Random(RANDOM_SEED);
            NodeList nodelist = new NodeList();
            ArrayList<Node> l = new ArrayList<>(nodes);

            // sample about 10 * log2(n) nodes, at most all of them
            int sampleSize = (int)Math.round(10.0D * (Math.log(nodes.size()) / Math.log(2.0D)));
            sampleSize = Math.min(nodes.size(), sampleSize);

            for(int i = 0; i < sampleSize; ++i) {
                int r = rand.nextInt(l.size());
                nodelist.add(l.get(r));
                if (r == l.size() - 1) {
                    l.remove(l.size() - 1);
                    if (cancelled) {
                        l.set(r, l.remove(l.size() - 1));
                    }
                } else {
                    l.set(r, l.remove(l.size() - 1));
                }

                if (cancelled) {
                    break;
                }
            }

            return nodelist;
        }

        // Modes other than 1 use the caller's list itself.
        return nodes;
    }

    /**
     * Uses every node in the graph as a start node.
     */
    void computeCentrality(Graph g, EdgeMap result) {
        this.computeCentralityFor(g, new NodeList(g.nodes()), result);
    }

    void computeCentralityFor(Graph g, NodeList nodes, EdgeMap result) {
        // A graph with no edges or an empty node list leaves result untouched.
        if (g.edgeCount() != 0) {
            if (nodes.isEmpty()) {
                return;
            }

            // Mode 3 writes random weights in place of betweenness values.
            if (this.getMode() == 3) {
                this.accumulateBfsWeights(g, nodes, result);
                if (!GraphComponents.cancelled) {
                    return;
                }
            }

            this.accumulateBrandes(g, nodes, result);
        }

    }

    /**
     * The filter is kept in a field so that isNodeIncluded can read it during the run; it is
     * cleared afterwards so later calls see all nodes again.
     */
    void computeCentralityFiltered(Graph g, NodeList nodes, NodeMap nodeFilter, EdgeMap result) {
        if (g.numberOfEdges() != 0) {
            if (nodes.isEmpty()) {
                return;
            }

            this.nodeFilter = nodeFilter;
            this.computeCentralityFor(g, nodes, result);
            this.nodeFilter = null;
        }

    }

    /**
     * Any int is stored as given; the mode field describes what each value does.
     */
    void setMode(int mode) {
        boolean cancelled = GraphComponents.cancelled;
        this.mode = mode;
        switch(mode) {
        default:
        }
    }

    int getMode() {
        return this.mode;
    }

    int getMaxPathLength() {
        return this.maxPathLength;
    }

    /**
     * Example: 1 or 0 throws IllegalArgumentException, and 2 is the smallest value accepted.
     */
    void setMaxPathLength(int maxPathLength) {
        if (maxPathLength > 1) {
            this.maxPathLength = maxPathLength;
        } else {
            throw new IllegalArgumentException("Maximum path length must be greater than 1.");
        }
    }

    boolean isUndirected() {
        return this.undirected;
    }

    void setUndirected(boolean undirected) {
        this.undirected = undirected;
    }

    /**
     * Writes weight on each out- and in-edge of an included start node whose other end is also
     * included; an edge between two such nodes is written from both ends with the same value.
     * Inclusion depends on the filter alone, so the other end need not be in startNodes.
     */
    protected void assignWeight(NodeList startNodes, EdgeMap weights, double weight) {
        boolean cancelled = GraphComponents.cancelled;
        NodeCursor nc = startNodes.cursor();

        while(true) {
            while(nc.valid()) {
                Node n = nc.current();
                boolean isFound;
                if (this.isNodeIncluded(n)) {
                    Edge e = n.firstOutEdge();

                    while(e != null) {
                        isFound = this.isNodeIncluded(e.getOpposite(n));
                        if (cancelled) {
                            break;
                        }

                        if (isFound) {
                            weights.putDouble(e, weight);
                        }

                        e = e.getNextOut();
                        if (cancelled) {
                            break;
                        }
                    }

                    e = n.firstInEdge();

                    do {
                        if (e == null) {
                            break;
                        }

                        isFound = this.isNodeIncluded(e.getOpposite(n));
                        if (cancelled) {
                            break;
                        }

                        if (isFound) {
                            weights.putDouble(e, weight);
                        }

                        e = e.getNextIn();
                    } while(!cancelled);
                }

                nc.next();
                if (!cancelled) {
                    continue;
                }
            }

            return;
        }
    }
}
