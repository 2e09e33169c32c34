/*
 * Routes k units of flow from a source node to a sink node at least cost. An edge can carry
 * forward flow only if it lies on one of the given paths, and that path's cost becomes its
 * capacity. doRoute copies its inputs into arrays indexed by edge or node and calls computeCost,
 * which pushes flow along successive Dijkstra shortest paths over reduced costs. After each round,
 * grouped paths whose two end edges both carry exactly one unit get one side released by zeroing
 * capacities, and the flow is recomputed. Once no such path remains, the per-edge flow is written
 * out and the total cost is returned. All working arrays are instance fields, and each doRoute
 * call overwrites them.
 */
package layout.grid;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.GraphException;
import app.graph.Node;
import app.graph.NodeCursor;
import java.util.ArrayList;

/**
 * Routes paths as a min-cost flow from source to sink using successive shortest paths
 * with node potentials. Falls back to {@link FallbackRouter} when a shortest path
 * cannot be traced back along edges.
 */
public class PathRouter implements RoutingStrategy {
    protected RoutePath[] paths;
    private Graph graph;
    /**
     * Per-edge capacity: the cost of the path owning the edge, 0 for edges on no path, and set
     * back to 0 by the release methods.
     */
    private int[] capacities;
    private int[] costs;
    private int[] distances;
    /**
     * Node potentials, indexed by node and reset to 0 at the start of each computeCost.
     */
    private int[] slacks;
    /**
     * Current flow per edge. A value of 1 at an end edge is what marks a grouped path for release.
     */
    private int[] flags;
    private int edgeCount;
    private int nodeCount;
    private RouteHeap queue;
    private ArrayList visited;
    /**
     * Edge-to-edge chains copied from the predecessor and successor maps, indexed by edge.
     */
    private Edge[] predecessors;
    private Edge[] successors;
    /**
     * Residual capacity per edge, refilled from capacities at the start of each computeCost.
     */
    private int[] remaining;
    /**
     * For each node, the edge through which the last Dijkstra reached it, or null if it was not
     * reached.
     */
    Object[] owners;
    int limit;
    Node source;
    Node sink;
    EdgeMap costModel;
    QueueEntry[] queues;

    @Override // layout.grid.RoutingStrategy
    public int computeCost(Graph g, Node src, Node tgt, EdgeMap costs, EdgeMap intermediateValues, int k, ArrayList paths, ArrayList pathGroups, EdgeMap successors, EdgeMap predecessors) {
        // computeCost(Graph, ...) raises the exception when the sink cannot be traced back. The
        // whole call is then redone by a new FallbackRouter with the same arguments, and any
        // partial state here is discarded.
        try {
            return doRoute(g, src, tgt, costs, intermediateValues, k, paths, pathGroups, successors, predecessors);
        } catch (UnknownPredecessorException e) {
            return new FallbackRouter().route(g, src, tgt, costs, intermediateValues, k, paths, pathGroups, successors, predecessors);
        }
    }

    /**
     * Every array is sized by edge or node count, so edge and node index() values must fall within
     * those counts.
     */
    protected int doRoute(Graph g, Node src, Node tgt, EdgeMap costs, EdgeMap intermediateValues, int k, ArrayList paths, ArrayList pathGroups, EdgeMap successors, EdgeMap predecessors) throws UnknownPredecessorException {
        this.limit = k;
        this.source = src;
        this.sink = tgt;
        this.edgeCount = g.edgeCount();
        this.nodeCount = g.nodeCount();
        this.graph = g;
        this.capacities = new int[this.edgeCount];
        this.costs = new int[this.edgeCount];
        this.distances = new int[this.nodeCount];
        this.slacks = new int[this.nodeCount];
        this.flags = new int[this.edgeCount];
        this.owners = new Object[this.nodeCount];
        this.remaining = new int[this.edgeCount];
        this.predecessors = new Edge[this.edgeCount];
        this.successors = new Edge[this.edgeCount];
        this.costModel = costs;
        this.paths = new RoutePath[this.edgeCount];
        this.visited = new ArrayList(g.nodeCount());
        this.queue = new RouteHeap(this.nodeCount);
        // Each edge of each given path is mapped to that path and takes the path's cost as
        // capacity. If an edge is shared, the later path in the list wins.
        for (int i = 0; i < paths.size(); i++) {
            RoutePath p = (RoutePath) paths.get(i);
            EdgeCursor cursor = p.edgeCursor();
            while (cursor.valid()) {
                Edge edge = cursor.current();
                int iindex = edge.index();
                this.paths[edge.index()] = p;
                this.capacities[iindex] = p.cost();
                if (this.capacities[iindex] < 0) {
                    throw new GraphException("found negative capacity");
                }
                cursor.next();
            }
        }
        // The release methods and the cost walks follow these arrays edge by edge rather than
        // querying the maps.
        EdgeCursor cursor2 = this.graph.edgeCursor();
        while (cursor2.valid()) {
            Edge edge2 = cursor2.current();
            this.predecessors[edge2.index()] = (Edge) predecessors.get(edge2);
            this.successors[edge2.index()] = (Edge) successors.get(edge2);
            cursor2.next();
        }
        // One heap entry per node is built here and reused by every Dijkstra run of this call.
        this.queues = new QueueEntry[this.nodeCount];
        NodeCursor cursor3 = g.nodeCursor();
        while (cursor3.valid()) {
            Node node = cursor3.current();
            this.queues[node.index()] = new QueueEntry(node, node.index());
            cursor3.next();
        }
        // Recompute the flow as long as some grouped path carries flow on both end edges;
        // each such path is released on one side before the next round.
        while (true) {
            // count tallies the grouped paths whose two end edges both carried one unit of flow
            // this round.
            int cost = computeCost();
            int count = 0;
            for (int i = 0; i < pathGroups.size(); i++) {
                ArrayList group = (ArrayList) pathGroups.get(i);
                boolean released = false;
                int leftSum = 0;
                int rightSum = 0;
                for (int j = 0; j < group.size(); j++) {
                    RoutePath p2 = (RoutePath) group.get(j);
                    // nodeArray holds the path's two end edges. Each side is walked from the end
                    // edge's successor along successors while the flow is one. The walk sums the
                    // cost of each edge's path edge and also adds the first edge whose flow is not
                    // one.
                    if (this.flags[p2.nodeArray[0].index()] == 1 && this.flags[p2.nodeArray[1].index()] == 1) {
                        count++;
                        Edge current = this.successors[p2.nodeArray[0].index()];
                        int leftCost = 0;
                        while (this.flags[current.index()] == 1) {
                            leftCost += costs.getInt(this.paths[current.index()].pathEdge(current));
                            current = this.successors[current.index()];
                        }
                        leftCost += costs.getInt(this.paths[current.index()].pathEdge(current));
                        int rightCost = 0;
                        Edge current2 = this.successors[p2.nodeArray[1].index()];
                        while (this.flags[current2.index()] == 1) {
                            rightCost += costs.getInt(this.paths[current2.index()].pathEdge(current2));
                            current2 = this.successors[current2.index()];
                        }
                        rightCost += costs.getInt(this.paths[current2.index()].pathEdge(current2));
                        // A side costing over 400 forces a release of the costlier side on its
                        // own. For example, leftCost 500 and rightCost 120 release the left part,
                        // and equal costs release the right part.
                        if (rightCost > 400 || leftCost > 400) {
                            if (rightCost < leftCost) {
                                releaseLeftPart(p2);
                            } else {
                                releaseRightPart(p2);
                            }
                            released = true;
                        }
                        rightSum += rightCost;
                        leftSum += leftCost;
                    }
                }
                // If no path in the group passed 400, every both-ended path in the group is
                // released on the side with the larger group total. Ties release the right side.
                if (!released) {
                    for (int j = 0; j < group.size(); j++) {
                        RoutePath p3 = (RoutePath) group.get(j);
                        if (this.flags[p3.nodeArray[0].index()] == 1 && this.flags[p3.nodeArray[1].index()] == 1) {
                            if (rightSum < leftSum) {
                                releaseLeftPart(p3);
                            } else {
                                releaseRightPart(p3);
                            }
                        }
                    }
                }
            }
            // A release only zeroes capacities. The next computeCost therefore starts again from
            // zero flow on the reduced network, and the loop ends only in a round that finds no
            // both-ended grouped path.
            if (count > 0) {
                continue;
            }
            // The final per-edge flow is reported through intermediateValues.
            EdgeCursor edgeCursor = this.graph.edgeCursor();
            while (edgeCursor.valid()) {
                Edge es = edgeCursor.current();
                int index = es.index();
                intermediateValues.setInt(es, this.flags[index]);
                edgeCursor.next();
            }
            return cost;
        }
    }

    protected void resetEdge(RoutePath path) {
        Edge current = path.nodeArray[0];
        while (this.flags[current.index()] == 1) {
            this.capacities[this.paths[current.index()].pathEdge(current).index()] = 0;
            current = this.successors[current.index()];
        }
        current = this.successors[path.nodeArray[1].index()];
        while (this.flags[current.index()] == 1) {
            this.capacities[this.paths[current.index()].pathEdge(current).index()] = 0;
            current = this.successors[current.index()];
        }
    }

    /**
     * Zeroes capacities forward from the left end edge along successors while the flow is one,
     * then backward from its predecessor while the path edge's flow is one. Capacities are cleared
     * at the path edge's index, which may differ from the walked edge's index.
     */
    protected void releaseLeftPart(RoutePath path) {
        Edge current = path.nodeArray[0];
        while (this.flags[current.index()] == 1) {
            this.capacities[this.paths[current.index()].pathEdge(current).index()] = 0;
            current = this.successors[current.index()];
        }
        current = this.predecessors[path.nodeArray[0].index()];
        while (this.flags[this.paths[current.index()].pathEdge(current).index()] == 1) {
            this.capacities[this.paths[current.index()].pathEdge(current).index()] = 0;
            current = this.predecessors[current.index()];
        }
    }

    /**
     * Same walk as releaseLeftPart, starting from the right end edge, nodeArray[1].
     */
    protected void releaseRightPart(RoutePath path) {
        Edge current = path.nodeArray[1];
        while (this.flags[current.index()] == 1) {
            this.capacities[this.paths[current.index()].pathEdge(current).index()] = 0;
            current = this.successors[current.index()];
        }
        current = this.predecessors[path.nodeArray[1].index()];
        while (this.flags[this.paths[current.index()].pathEdge(current).index()] == 1) {
            this.capacities[this.paths[current.index()].pathEdge(current).index()] = 0;
            current = this.predecessors[current.index()];
        }
    }

    protected int computeCost() throws UnknownPredecessorException {
        // featureCost counts the units still to route. Costs, residuals, flow and potentials are
        // all reset first, so each call starts from zero flow.
        int featureCost = this.limit;
        EdgeCursor cursor2 = this.graph.edgeCursor();
        while (cursor2.valid()) {
            Edge current3 = cursor2.current();
            int index = current3.index();
            this.costs[index] = this.costModel.getInt(current3);
            this.remaining[index] = this.capacities[index];
            this.flags[index] = 0;
            cursor2.next();
        }
        for (int i = 0; i < this.nodeCount; i++) {
            this.slacks[i] = 0;
        }
        while (featureCost >= 1) {
            relaxDistances(this.source, this.sink, this.costs, this.remaining, this.flags, this.owners);
            // Bottleneck of the shortest path, traced back from the sink.
            int predValue = featureCost;
            Node n = this.sink;
            while (n != this.source) {
                Object previous = this.owners[n.index()];
                // A node with no recorded edge was not reached by the last Dijkstra, so the sink
                // is unreachable while flow is still owed.
                if (!(previous instanceof Edge)) {
                    throw new UnknownPredecessorException();
                }
                Edge b = (Edge) previous;
                int index3 = b.index();
                int index2;
                // Reaching an edge's head means it was used forward, which is limited by residual
                // capacity. Otherwise it was used backward, which is limited by its flow. Dijkstra
                // only takes edges where that value is at least 1, so each pass moves at least one
                // unit. For example, with featureCost 3 and residuals 2 and 5, two units are
                // pushed and one is left for the next pass.
                if (n == b.to()) {
                    index2 = this.remaining[index3];
                    n = b.from();
                } else {
                    index2 = this.flags[index3];
                    n = b.to();
                }
                if (index2 < predValue) {
                    predValue = index2;
                }
            }
            // Augment the flow along that path.
            Node n3 = this.sink;
            while (n3 != this.source) {
                Edge previous2 = (Edge) this.owners[n3.index()];
                int i = previous2.index();
                // Forward edges gain flow and lose residual. Backward edges cancel flow and return
                // it to residual.
                if (n3 == previous2.to()) {
                    this.flags[i] = this.flags[i] + predValue;
                    this.remaining[i] = this.remaining[i] - predValue;
                    n3 = previous2.from();
                } else {
                    this.flags[i] = this.flags[i] - predValue;
                    this.remaining[i] = this.remaining[i] + predValue;
                    n3 = previous2.to();
                }
            }
            featureCost -= predValue;
        }
        // The returned cost is the sum of flow times cost over all edges.
        EdgeCursor cursor3 = this.graph.edgeCursor();
        int data = 0;
        while (cursor3.valid()) {
            int iindex = cursor3.current().index();
            data += this.flags[iindex] * this.costs[iindex];
            cursor3.next();
        }
        return data;
    }

    // Dijkstra on the residual graph with reduced costs; stops once the target is settled
    // and then updates the node potentials of all settled nodes.
    private void relaxDistances(Node src, Node tgt, int[] costs, int[] capacities, int[] flow, Object[] previous) {
        this.queue.clear();
        // Integer.MAX_VALUE marks a node not yet reached, which also decides between insert and
        // decreaseKey below.
        for (int z = 0; z < this.nodeCount; z++) {
            this.distances[z] = Integer.MAX_VALUE;
            previous[z] = null;
        }
        this.visited.clear();
        this.distances[src.index()] = 0;
        this.queue.insert(0, this.queues[src.index()]);
        while (!this.queue.isEmpty()) {
            QueueEntry x = this.queue.peek();
            this.queue.remove(x);
            Node n1 = x.node;
            int index1 = x.index;
            this.visited.add(n1);
            // Stopping here keeps nodes that were not yet popped out of visited, so their
            // potentials are left unchanged.
            if (tgt == n1) {
                break;
            }
            // dist2 adds the node's own potential back, so a neighbour's key is dist2 plus the
            // edge cost minus the neighbour's potential. For example, dist2 10, cost 3 and
            // potential 4 give 9.
            int dist2 = this.distances[index1] + this.slacks[index1];
            for (Edge e = n1.firstOutEdge(); e != null; e = e.nextOut()) {
                int cost = e.index();
                if (capacities[cost] >= 1) {
                    int terminal = e.to().index();
                    int tmpCost = dist2 - this.slacks[terminal] + costs[cost];
                    if (tmpCost < this.distances[terminal]) {
                        if (this.distances[terminal] == Integer.MAX_VALUE) {
                            this.queue.insert(tmpCost, this.queues[terminal]);
                        } else {
                            this.queue.decreaseKey(this.queues[terminal], tmpCost);
                        }
                        this.distances[terminal] = tmpCost;
                        previous[terminal] = e;
                    }
                }
            }
            // In-edges that carry flow are crossed backward at negated cost, which lets a later
            // path cancel earlier flow.
            for (Edge e2 = n1.firstInEdge(); e2 != null; e2 = e2.nextIn()) {
                int cost2 = e2.index();
                if (flow[cost2] >= 1) {
                    int terminal2 = e2.from().index();
                    int tmpCost2 = dist2 - this.slacks[terminal2] - costs[cost2];
                    if (tmpCost2 < this.distances[terminal2]) {
                        if (this.distances[terminal2] == Integer.MAX_VALUE) {
                            this.queue.insert(tmpCost2, this.queues[terminal2]);
                        } else {
                            this.queue.decreaseKey(this.queues[terminal2], tmpCost2);
                        }
                        this.distances[terminal2] = tmpCost2;
                        previous[terminal2] = e2;
                    }
                }
            }
        }
        // bound is the target's reduced distance. A bound of zero returns with the potentials
        // unchanged.
        int bound = this.distances[tgt.index()];
        if (bound == 0) {
            return;
        }
        // Each node in visited has its potential shifted by its distance minus bound. For example,
        // bound 7 and distance 3 lower the potential by 4.
        for (int i = 0; i < this.visited.size(); i++) {
            int dis = ((Node) this.visited.get(i)).index();
            this.slacks[dis] = this.slacks[dis] + (this.distances[dis] - bound);
        }
    }

    /**
     * The exception is checked, so doRoute and computeCost() must declare it, and
     * computeCost(Graph, ...) catches it to hand over to the fallback router.
     */
    static class UnknownPredecessorException extends Exception {
        UnknownPredecessorException() {
            super("Unknown predecessor type !");
        }
    }
}
