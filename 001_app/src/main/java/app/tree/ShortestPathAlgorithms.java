/*
 * Computes shortest distances and predecessor edges on a Graph in several ways: breadth-first
 * search for hop counts, relaxation in topological order, Dijkstra, queue-driven Bellman-Ford, an
 * automatic choice among these, all-pairs distances by reweighting, and a bidirectional Dijkstra
 * for one node pair. The array methods write into caller-supplied arrays indexed by Node.index()
 * and Edge.index(). Each ToMaps wrapper allocates those arrays, runs the array method and copies
 * the results into NodeMaps. A predecessor array holds, per node, the edge by which it was
 * reached, with null at the source and at unreached nodes, and the path builders walk it back from
 * a target with Edge.opposite. Every method reads GraphComponents.cancelled once on entry into a
 * local, and its loops stop early when that copy is true.
 */
package app.tree;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.NodeQueue;
import graph.layout.queue.DoubleValueMap;
import graph.layout.queue.GraphPathQueue;

public class ShortestPathAlgorithms
{
    /**
     * Only static methods are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private ShortestPathAlgorithms() {
    }
    
//==============================================================================
// Unweighted distances (breadth-first search)
//==============================================================================

    public static void computeDistances(Graph g, Node s, boolean directed,
                                        double[] dist) {
        // Runs the search with a scratch predecessor array sized to the node count and then drops
        // that array, so only dist is filled.
        computeDistancesAndEdges(g, s, directed, dist, new Edge[g.nodeCount()]);
    }

    /**
     * Breadth-first search from s that gives each reached node the number of edges on its shortest
     * path; dist and pred must each hold at least nodeCount entries. Unreached nodes end with
     * POSITIVE_INFINITY and a null predecessor. Example: for edges s->a and a->b, dist becomes 0,
     * 1, 2 and pred[b] is the edge a->b. With directed false, incoming edges are followed too, so
     * a search started at b also reaches a over a->b.
     */
    public static void computeDistancesAndEdges(Graph g, Node s, boolean directed,
                                                double[] dist, Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        int nodeCount = g.nodeCount();
        // One more slot than the node count is reserved. A node is offered only while its pred
        // entry is null, and that entry is set just before the offer, so each node enters the
        // queue at most once.
        NodeQueue q = new NodeQueue(nodeCount + 1);
        for(int i = 0; i < nodeCount; i ++) {
            pred [i] = null;
            dist [i] = Double.POSITIVE_INFINITY;
            if(cancel) return;
        }
        dist [s.index ()] = (double) 0;
        // The sentinel makes pred[s] non-null during the search, so an edge leading back into s
        // never queues it again or overwrites dist[s]. It is reset to null at the end.
        pred [s.index ()] = g.sentinelEdge ();
        q.offer(s);
        while (!q.isEmpty()) {
            Node p = (Node) q.poll();
            // Every node first reached from p is one step further than p. Because the queue hands
            // out nodes in order of distance, that first assignment is already final.
            double dp = dist [p.index ()] + 1;
            for(Edge h = p.firstOutEdge(); h != null; h = h.nextOutEdge()) {
                int k = h.target().index ();
                Edge h2 = pred [k];
                if(cancel) return;
                // A null predecessor is the "not yet reached" test; dist is never compared here.
                if (h2 == null) {
                    pred [k] = h;
                    dist [k] = dp;
                    q.offer(h.target());
                }
            }
            if (cancel) break;
            if (!directed) {
                for(Edge h = p.firstInEdge(); h != null; h = h.nextInEdge()) {
                    int k = h.source().index();
                    Edge h2 = pred [k];
                    if(cancel) break;
                    if (h2 == null) {
                        pred [k] = h;
                        dist [k] = dp;
                        q.offer(h.source ());
                    }
                }
            }
            if (cancel) break;
        }
        // Clears the sentinel so callers see null at the source, which is where path
        // reconstruction stops.
        pred [s.index()] = null;
    }

    /**
     * Same search, with distances and predecessor edges copied into distanceMap and predMap, keyed
     * by node.
     */
    public static void computeDistancesToMaps(Graph g, Node s, boolean directed,
                                              NodeMap distanceMap, NodeMap predMap) {
        double[] dist = createNodeDistances(g);
        Edge[] pred = createPredecessorArray(g);
        computeDistancesAndEdges(g, s, directed, dist, pred);
        storeNodeDistances(g, dist, distanceMap);
        storePredecessors(g, pred, predMap);
    }

//==============================================================================
// Distances of all weighted shortest paths (topological sorting)
//==============================================================================

    public static boolean computeWeightedDistances(Graph g, Node s, double[] ec, double[] dist) {
        // Delegates with a throwaway predecessor array and returns the topological-order success
        // flag.
        return computeWeightedDistancesAndEdges(g, s, ec, dist, new Edge[g.nodeCount()]);
    }

    /**
     * Computes single-source distances when GraphSorter can give the nodes a topological order.
     * Edge costs may be negative, because each node is relaxed only after every node before it in
     * that order. Returns false without touching dist or pred when topologicalIndices fails, and
     * true otherwise. Only outgoing edges are followed, so edge direction always counts here.
     */
    public static boolean computeWeightedDistancesAndEdges(Graph g, Node s, double[] ec, double[] dist,
                                                           Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        int nodeCount = g.nodeCount();
        int[] index = new int[nodeCount];
        if (!GraphSorter.topologicalIndices(g, index)) {
            return false;
        }
        // Inverts the index array into list[position] = node, so the main loop can visit nodes in
        // topological order.
        Node[] list = new Node[nodeCount];
        NodeCursor nc = g.nodes();
        while (nc.valid ()) {
            Node n = nc.current ();
            list [index [n.index ()]] = n;
            nc.next();
            if(cancel) break;
        }
        for (int i = 0; i < nodeCount; ++ i) {
            dist [i] = Double.POSITIVE_INFINITY;
            pred [i] = null;
            if(cancel) break;
        }
        dist [s.index()] = (double) 0;
        // The sentinel marks s as reached. When the graph has no edges, null is stored instead; s
        // is then skipped below, which changes nothing because it has no edges to relax.
        pred [s.index()] = (g.edgeCount () == 0) ? null : g.sentinelEdge();
        for (int i = 0; i < nodeCount; ++ i) {
            Node n = list [i];
            int e1 = n.index ();
            Edge h2 = pred [e1];
            if(cancel) break;
            // A null predecessor means no earlier node reached n, so its distance stays infinite
            // and its edges are not relaxed.
            if (h2 == null) {
                continue;
            }
            double dp = dist [e1];
            for (Edge h1 = n.firstOutEdge(); h1 != null; h1 = h1.nextOutEdge()) {
                int p1 = h1.index ();
                Node p = h1.target ();
                int e2 = p.index ();
                h2 = pred [e2];
                if(cancel) break;
                // For a node's first label, the null test takes the place of a comparison with
                // infinity. After that, only a strictly smaller sum replaces the label, so a tie
                // keeps the edge found first. Example: with dist[n] = 2 and cost 3 the sum is 5,
                // which replaces a current 6 but not a current 5.
                if (h2 == null || dp + ec [p1] < dist [e2]) {
                    pred [e2] = h1;
                    dist [e2] = dp + ec[p1];
                }
            }
        }
        // Clears the sentinel so the source ends with a null predecessor.
        pred [s.index ()] = null;
        return true;
    }

    /**
     * When the flag is false, the arrays were never written, so distMap receives 0 for every node
     * and predMap receives null, the contents of the freshly allocated arrays.
     */
    public static boolean computeWeightedDistancesToMaps(Graph g, Node s, DataProvider costMap,
                                                         NodeMap distMap, NodeMap predMap) {
        double[] ec = createEdgeCosts(g, costMap);
        double[] dist = createNodeDistances(g);
        Edge[] pred = createPredecessorArray(g);
        boolean flag = computeWeightedDistancesAndEdges(g, s, ec, dist, pred);
        storeNodeDistances(g, dist, distMap);
        storePredecessors(g, pred, predMap);
        return flag;
    }

//==============================================================================
// Distances of all weighted shortest paths (Dijkstra)
//==============================================================================

    public static void computeDistancesDijkstra(Graph g, Node s, boolean directed,
                                                double[] ec, double[] dist) {
        // Delegates with a throwaway predecessor array.
        computeDistancesDijkstraAndEdges(g, s, directed, ec, dist, new Edge[g.nodeCount()]);
    }

    /**
     * Dijkstra from s, using a GraphPathQueue as a priority queue of tentative distances keyed by
     * node. Distances are shortest only for non-negative costs in ec, which is indexed by edge
     * index. Unreached nodes keep POSITIVE_INFINITY and a null pred, and pred[s] stays null
     * throughout. With directed false, each edge is also walked from its target to its source.
     */
    public static void computeDistancesDijkstraAndEdges(Graph g, Node s, boolean directed,
                                                        double[] ec, double[] dist,
                                                        Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        DoubleValueMap q = new GraphPathQueue(g);
        int nodeCount = g.nodeCount();
        for (int i = 0; i < nodeCount; ++ i) {
            pred [i] = null;
            dist [i] = Double.POSITIVE_INFINITY;
            if(cancel) return;
        }
        dist [s.index()] = (double) 0;
        q.put(s, 0.0);
        while (!q.isEmpty ()) {
            Node p2 = q.poll();
            double dp = dist [p2.index()];
            for (Edge h2 = p2.firstOutEdge(); h2 != null; h2 = h2.nextOutEdge()) {
                Node p1 = h2.target ();
                int e1 = p1.index ();
                double dq = dp + ec [h2.index ()];
                Edge h1 = pred [e1];
                if(cancel) break;
                // This is the first time a node other than s is reached, so it is inserted into
                // the queue. s must be excluded by identity because its pred stays null; otherwise
                // an edge back into s would insert it again with a positive distance.
                if (h1 == null && p1 != s) {
                    dist [e1] = dq;
                    q.put(p1, dq);
                    if (cancel) break;
                    pred [e1] = h2;
                } else if (dq < dist [e1]) {
                    dist [e1] = dq;
                    q.update(p1, dq);
                    pred [e1] = h2;
                }
            }
            if (cancel) break;
            if (!directed) {
                // Mirrors the outgoing pass, reaching the sources of incoming edges.
                for (Edge h2 = p2.firstInEdge(); h2 != null; h2 = h2.nextInEdge()) {
                    Node p1 = h2.source();
                    int e1 = p1.index();
                    double dq = dp + ec [h2.index ()];
                    Edge h1 = pred [e1];
                    if (h1 == null && p1 != s) {
                        dist [e1] = dq;
                        q.put(p1, dq);
                        if (cancel) break;
                        pred [e1] = h2;
                    } else if (dq < dist [e1]) {
                        dist [e1] = dq;
                        q.update(p1, dq);
                        pred [e1] = h2;
                    }
                    if(cancel) break;
                }
            }
            if (cancel) break;
        }
    }

    public static void computeDistancesDijkstraToMaps(Graph g, Node s, boolean directed, DataProvider costMap,
                                                      NodeMap distMap, NodeMap predMap) {
        double[] ec = createEdgeCosts(g, costMap);
        double[] dist = createNodeDistances(g);
        Edge[] pred = createPredecessorArray(g);
        computeDistancesDijkstraAndEdges(g, s, directed, ec, dist, pred);
        storeNodeDistances(g, dist, distMap);
        storePredecessors(g, pred, predMap);
    }

//==============================================================================
// Shortest paths
//==============================================================================

    public static double shortestPathLength(Graph g, Node t1, Node t2, boolean directed,
                                            double[] ec, Edge[] pred) {
        // On success pred holds a chain of edges from t2 back to t1.
        return bidirectionalDijkstra(g, t1, t2, directed, ec, pred);
    }

    /**
     * Returns the edges from t1 to t2 in order, or an empty list when t2 cannot be reached. As
     * with any Dijkstra search, the result is shortest only for non-negative costs.
     */
    public static EdgeList shortestPath(Graph g, Node t1, Node t2, boolean directed, double[] ec) {
        Edge[] pred = new Edge[g.nodeCount()];
        double dist = shortestPathLength(g, t1, t2, directed, ec, pred);
        if (dist != Double.POSITIVE_INFINITY)
            return edgePathFromArray(t1, t2, pred);
        else return new EdgeList();
    }

    /**
     * Reads the costs from costMap into an array first, then uses the array overload.
     */
    public static EdgeList shortestPath(Graph g, Node t1, Node t2, boolean directed, DataProvider costMap) {
        double[] ec = createEdgeCosts(g, costMap);
        return shortestPath(g, t1, t2, directed, ec);
    }

    /**
     * Stores the predecessor chain in predMap and returns the path length, or POSITIVE_INFINITY
     * when there is no path.
     */
    public static double shortestPathLengthToMap(Graph g, Node t1, Node t2, boolean directed, DataProvider costMap,
                                                 NodeMap predMap) {
        double[] ec = createEdgeCosts(g, costMap);
        Edge[] pred = createPredecessorArray(g);
        double dist = shortestPathLength(g, t1, t2, directed, ec, pred);
        storePredecessors(g, pred, predMap);
        return dist;
    }

    /**
     * Runs two Dijkstra searches together, side 0 from t1 and side 1 from t2, polling one node
     * from each non-empty queue per round. mp tracks the smallest dist[0] + dist[1] over nodes
     * labeled by both sides. The search stops once a polled node is labeled by the other side, is
     * no longer queued there, and has exactly that sum. Returns that length and fills pred, or
     * returns POSITIVE_INFINITY.
     */
    private static double bidirectionalDijkstra(Graph g, Node t1, Node t2, boolean directed,
                                                double[] ec, Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        Node[] terminal = new Node[2];
        terminal [0] = t1;
        terminal [1] = t2;
        // Java zero-fills these arrays, so a zero distance does not mean "labeled". A null entry
        // in pred2 is the unlabeled test instead, and each terminal is recognized by identity.
        double[][] dist = new double[2][g.nodeCount ()];
        Edge[][] pred2 = new Edge[2][g.nodeCount ()];
        DoubleValueMap[] q = new DoubleValueMap[2];
        q[0] = new GraphPathQueue(g);
        q[1] = new GraphPathQueue(g);
        q[0].put(terminal[0], 0.0);
        q[1].put(terminal[1], 0.0);
        // true as long as no meeting point of both searches is known
        boolean check = t1 != t2;
        // mp is meaningful only once check is false. When t1 equals t2, check starts false with mp
        // 0. The stop test then succeeds when side 1 polls t2 after side 0 has removed it from its
        // own queue, and 0 is returned.
        double mp = 0;
        while (!q[0].isEmpty () || !q[1].isEmpty ()) {
            for (int side = 0; side < 2; ++ side) {
                boolean halt = q[side].isEmpty ();
                if (cancel) break;
                if (halt) continue;
                Node p2 = q[side].poll();
                int e2 = p2.index ();
                // Meeting test: the polled node must be reached from the other end, already
                // settled there because it left that queue, and carry the best known combined sum.
                if ((p2 == terminal [1 - side] || pred2 [1 - side][e2] != null)
                   && !q[1 - side].contains(p2)
                   && dist [0][e2] + dist [1][e2] == mp) {
                    // shortest path found between t1 and t2
                    Node p3 = p2;
                    // First copies the t1 half: walks pred2[0] from the meeting node back to t1,
                    // storing each edge at the node it was recorded for.
                    int k = p3.index ();
                    while (p3 != t1) {
                        pred [k] = pred2 [0][k];
                        p3 = pred [k].opposite(p3);
                        k = p3.index ();
                        if(cancel) break;
                    }
                    // Then the t2 half. Following pred2[1] toward t2, each edge is stored at the
                    // node farther from the meeting point, so pred read from t2 leads back through
                    // the meeting node to t1. Example: for t1 - m - t2, pred[m] is the edge t1-m
                    // and pred[t2] is the edge m-t2.
                    p3 = p2;
                    k = p3.index ();
                    Edge h;
                    while ((h = pred2 [1][k]) != null) {
                        p3 = h.opposite (p3);
                        k = p3.index ();
                        pred [k] = h;
                        if(cancel) break;
                    }
                    return mp;
                }
                // in the directed case the backward search follows incoming edges
                Edge h2;
                boolean cur;
                // Undirected: out-edges come first, falling back to in-edges when there are none.
                // cur tells which list h2 belongs to, and the directed case lets side 1 walk edges
                // backward.
                if (!directed) {
                    h2 = p2.firstOutEdge();
                    cur = false;
                    if (h2 == null) {
                        h2 = p2.firstInEdge();
                        cur = true;
                    }
                } else if (side == 0) {
                    h2 = p2.firstOutEdge();
                    cur = false;
                } else {
                    h2 = p2.firstInEdge();
                    cur = true;
                }
                while (h2 != null) {
                    int k = h2.index ();
                    Node p1 = h2.opposite (p2);
                    int e1 = p1.index ();
                    double dq = dist [side][e2] + ec [k];
                    boolean improved = false;
                    // Uses the same first-label and strict-improvement rules as the single-source
                    // Dijkstra, kept separately for each side.
                    if (pred2 [side][e1] == null && p1 != terminal [side]) {
                        dist [side][e1] = dq;
                        q[side].put(p1, dq);
                        improved = true;
                    } else if (dq < dist [side][e1]) {
                        q[side].update(p1, dq);
                        dist [side][e1] = dq;
                        improved = true;
                    }
                    if (improved) {
                        pred2 [side][e1] = h2;
                        // A relabeled node that the other side has also labeled, or that is the
                        // other terminal, is a meeting candidate. The first candidate is taken
                        // unconditionally through check; later ones are taken only when their sum
                        // is smaller. Example: sums of 9 and then 7 leave mp at 7.
                        if ((p1 == terminal [1 - side] || pred2 [1 - side][e1] != null)
                           && (check || dist [0][e1] + dist [1][e1] < mp)) {
                            check = false;
                            mp = dist [0][e1] + dist [1][e1];
                        }
                    }
                    if (cur == false) {
                        h2 = h2.nextOutEdge();
                    } else {
                        h2 = h2.nextInEdge();
                    }
                    // In the undirected case, continues with the in-edges after the last out-edge.
                    if (h2 == null && !directed && cur == false) {
                        h2 = p2.firstInEdge();
                        cur = true;
                    }
                    if (cancel) break;
                }
            }
            if (cancel) break;
        }
        // no path found between t1 and t2
        pred [t2.index ()] = null;
        return Double.POSITIVE_INFINITY;
    }

//==============================================================================
// Shortest paths (Bellman-Ford)
//==============================================================================

    public static boolean computeDistancesBellmanFord(Graph g, Node s, boolean directed,
                                                      double[] ec, double[] dist) {
        // Delegates with a throwaway predecessor array.
        return computeDistancesBellmanFordAndEdges(g, s, directed, ec, dist, new Edge[g.nodeCount()]);
    }

    /**
     * Queue-based Bellman-Ford from s that processes rounds of queued nodes separated by a null
     * entry. bs[i] is true while node i waits in the queue, so no node is queued twice. Returns
     * true when the queue drains within nodeCount rounds, and also when cancellation was already
     * set on entry; otherwise it returns false after re-pointing predecessors as below. Example:
     * for s->a->b the rounds handle s, a and b, and the separator after b finds the queue empty,
     * so true is returned.
     */
    public static boolean computeDistancesBellmanFordAndEdges(Graph g, Node s, boolean directed,
                                                              double[] ec, double[] dist, Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        int nodeCount = g.nodeCount ();
        int k1 = 0;
        NodeQueue q = new NodeQueue(nodeCount + 1);
        boolean[] bs = new boolean[nodeCount];
        for (int i = 0; i < nodeCount; ++ i) {
            pred [i] = null;
            dist [i] = Double.POSITIVE_INFINITY;
            if (cancel) break;
        }
        dist [s.index()] = (double) 0;
        q.offer(s);
        bs [s.index()] = true;
        if (cancel) return true;
        // null separates the rounds
        q.offer (null);
        // k1 counts finished rounds. A queue that is still non-empty after nodeCount rounds ends
        // the loop without returning true.
        while(k1 < nodeCount) {
            Node p2 = (Node) q.poll();
            // A separator closes a round: it is counted, true is returned if the round queued no
            // node, and otherwise a new separator goes behind the nodes just queued.
            if (p2 == null) {
                ++ k1;
                if (q.isEmpty()) {
                    return true;
                }
                q.offer (null);
                if (cancel) break;
                continue;
            }
            bs [p2.index()] = false;
            double dp = dist [p2.index()];
            for (Edge h2 = p2.firstOutEdge(); h2 != null; h2 = h2.nextOutEdge ()) {
                Node p1 = h2.target ();
                int e1 = p1.index ();
                double dq = dp + ec [h2.index()];
                Edge h1 = pred [e1];
                if (cancel) break;
                // Skips the edge unless it strictly lowers a labeled target or first reaches an
                // unlabeled one; s counts as labeled even though its pred is null. pred is updated
                // even for a node already waiting, and the new distance is used when that node is
                // polled.
                if ((h1 != null || p1 == s) && !(dq < dist [e1])) continue;
                dist [e1] = dq;
                pred [e1] = h2;
                if (bs [e1]) continue;
                q.offer(p1);
                bs [e1] = true;
            }
            if (cancel) break;
            if (!directed) {
                for (Edge h2 = p2.firstInEdge(); h2 != null; h2 = h2.nextInEdge()) {
                    Node p1 = h2.source ();
                    int e1 = p1.index ();
                    double dq = dp + ec [h2.index ()];
                    Edge h1 = pred [e1];
                    if (cancel) break;
                    if ((h1 != null || p1 == s) && !(dq < dist [e1])) continue;
                    dist [e1] = dq;
                    pred [e1] = h2;
                    if (bs [e1]) continue;
                    q.offer(p1);
                    bs [e1] = true;
                }
                if (cancel) break;
            }
            if (cancel) break;
        }
        // From here on the loop ended without draining the queue. A predecessor at s means s
        // itself was lowered below 0 by some path back to it, and false is returned at once.
        Edge h = pred [s.index()];
        if (h != null) {
            return false;
        }
        boolean[] ba = new boolean[g.nodeCount()];
        boolean[] bb = new boolean[g.edgeCount()];
        // mark the edges that are not the predecessor edge of their target
        EdgeCursor ec2 = g.edges();
        while (ec2.valid()) {
            Edge h3 = ec2.current();
            Edge h1 = pred [h3.target().index()];
            if (h3 != h1) {
                bb [h3.index()] = true;
            }
            ec2.next();
            if (cancel) break;
        }
        // In the undirected case, an edge is unmarked again when it is the predecessor of its
        // source, that is, when it was used in reverse.
        if (!directed) {
            ec2 = g.edges();
            while (ec2.valid()) {
                Edge h3 = ec2.current();
                Edge h1 = pred [h3.source().index()];
                if (h3 == h1) {
                    bb [h3.index()] = false;
                }
                ec2.next();
                if(cancel) break;
            }
        }
        // ba receives what markReachableMasked marks from s under the mask bb. It is read below
        // only to decide which nodes have their pred entry rewritten.
        GraphComponents.markReachableMasked(g, s, directed, bb, ba);

        boolean[] bc = new boolean[g.nodeCount()];
        NodeCursor nc = g.nodes();
        while (nc.valid ()) {
            Node n3 = nc.current ();
            int e1 = n3.index ();
            // Each node still queued when the rounds ran out starts a depth-first walk, unless an
            // earlier walk already reached it; bc is the visited set shared by all walks.
            if (bs [e1] && !bc [e1]) {
                markReachable (g, n3, directed, ba, bc, pred);
            }
            nc.next();
            if(cancel) break;
        }
        return false;
    }
    
    public static boolean computeDistancesBellmanFordToMaps(Graph g, Node s, boolean directed, DataProvider costMap,
                                                            NodeMap distMap, NodeMap predMap) {
        double[] ec = createEdgeCosts(g, costMap);
        double[] dist = createNodeDistances(g);
        Edge[] pred = createPredecessorArray(g);
        // The maps are filled whatever the flag, so on false they carry the partial distances and
        // the re-pointed predecessors.
        boolean flag = computeDistancesBellmanFordAndEdges(g, s, directed, ec, dist, pred);
        storeNodeDistances(g, dist, distMap);
        storePredecessors(g, pred, predMap);
        return flag;
    }

    /**
     * Recursive depth-first walk from s over outgoing edges, and also incoming ones when
     * undirected, marking visited nodes in bb. For every newly reached node flagged in ba, pred is
     * set to the edge that first reached it. The recursion depth can grow to the number of
     * reachable nodes.
     */
    private static void markReachable(Graph g, Node s, boolean directed,
                                      boolean[] ba, boolean[] bb, Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        int index = s.index();
        bb [index] = true;
        Edge h1 = s.firstOutEdge ();
        boolean flag = false;
        if (cancel) return;
        while (h1 != null) {
            Node p = h1.target ();
            int k = p.index();
            flag = bb [k];
            if (cancel) return;
            if (!flag) {
                if (ba [k]) {
                    pred [k] = h1;
                }
                markReachable (g, p, directed, ba, bb, pred);
                if (cancel) return;
            }
            h1 = h1.nextOutEdge();
            if (cancel) return;
        }
        flag = directed;
        if(cancel) return;
        if (!flag) {
            h1= s.firstInEdge ();
            if(cancel) return;
            while (h1 != null) {
                Node p = h1.source ();
                int k = p.index();
                if (!bb [k]) {
                    if (ba [k]) {
                        pred [k] = h1;
                    }
                    markReachable (g, p, directed, ba, bb, pred);
                    if(cancel) return;
                }
                h1 = h1.nextInEdge ();
                if(cancel) return;
            }
        }
    }

//==============================================================================
// Shortest paths (Automatic)
//==============================================================================

    public static boolean computeDistancesAuto(Graph g, Node s, boolean directed,
                                               double[] ec, double[] dist) {
        // Delegates with a throwaway predecessor array.
        return computeDistancesChoosing(g, s, directed, ec, dist, new Edge[g.nodeCount()]);
    }

    /**
     * Chooses a method. For directed graphs it first tries topological order, which accepts
     * negative costs, and stops there on success; undirected graphs skip that step. Otherwise, if
     * no cost is negative it runs Dijkstra and returns true. With any negative cost it returns the
     * Bellman-Ford result.
     */
    public static boolean computeDistancesChoosing(Graph g, Node s, boolean directed,
                                                   double[] ec, double[] dist,
                                                   Edge[] pred) {
        boolean cancel = GraphComponents.cancelled;
        if (directed) {
            boolean flag = computeWeightedDistancesAndEdges(g, s, ec, dist, pred);
            if (flag)
                return true;
        }
        boolean flag2 = true;
        EdgeCursor ec2 = g.edges();
        while (ec2.valid()) {
            Edge h = ec2.current();
            double v = ec [h.index()];
            // Only the sign matters: k is -1, 0 or 1 for a negative, zero or positive cost, and
            // the scan stops at the first negative one. NaN fails both comparisons and gives 1.
            int k = (v < 0) ?
                      -1 :
                       (v == 0) ?
                        0 :
                          1;
            if(cancel) break;
            if (k < 0) {
                flag2 = false;
                break;
            }
            ec2.next();
        }
        if (flag2) {
            computeDistancesDijkstraAndEdges(g, s, directed, ec, dist, pred);
            return true;
        }
        return computeDistancesBellmanFordAndEdges(g, s, directed, ec, dist, pred);
    }

    public static boolean computeDistancesChoosingToMaps(Graph g, Node s, boolean directed, DataProvider costMap,
                                                         NodeMap distMap, NodeMap predMap) {
        double[] ec = createEdgeCosts(g, costMap);
        double[] dist = createNodeDistances(g);
        Edge[] pred = createPredecessorArray(g);
        // The chosen method's flag is returned, and the maps are written in every case.
        boolean flag = computeDistancesChoosing(g, s, directed, ec, dist, pred);
        storeNodeDistances(g, dist, distMap);
        storePredecessors(g, pred, predMap);
        return flag;
    }

    // reweights the edges with Bellman-Ford potentials from an extra source node,
    // then runs Dijkstra from every node
    public static boolean computeAllPairsDistances(Graph g, boolean directed, double[] ec,
                                                   double[][] dist) {
        boolean cancel = GraphComponents.cancelled;
        // ec2 is the edge count before the extra edges exist; only that many costs are copied.
        int ec2 = g.edgeCount ();
        // A new last node serves as the extra source. Edges from it to every other node are added,
        // and afterwards both the edges and that node itself are removed from g.
        Node n2 = g.createNode();
        EdgeList temp = new EdgeList();
        NodeCursor nc = g.nodes();
        while (nc.valid()) {
            Node n1 = nc.current();
            if (n1 != n2) {
                Edge h3 = g.addEdge(n2, n1);
                temp.addEdge (h3);
            }
            nc.next();
            if(cancel) break;
        }
        // The arraycopy below fills the first ec2 entries and leaves the rest at 0. Any edge whose
        // index is at least the old count therefore costs 0.
        double[] ec3 = new double[g.edgeCount ()];
        double[] ref = new double[g.nodeCount ()];
        Edge[] pred = new Edge[g.nodeCount ()];
        System.arraycopy (ec, 0, ec3, 0, ec2);
        // flag is true when Bellman-Ford from n2 does not report success, for example on a
        // negative cycle; otherwise ref[v] is the potential used for reweighting. The extra node
        // and edges are removed before either outcome is acted on, so g is restored in both cases.
        boolean flag = !computeDistancesBellmanFordAndEdges(g, n2, directed, ec3, ref, pred);
        while (!temp.isEmpty ()) {
            Edge h2 = temp.removeLast();
            g.removeEdge (h2);
            if(cancel) break;
        }
        g.removeNode (n2);
        if (flag) {
            return false;
        }
        EdgeCursor e1 = g.edges();
        while (e1.valid()) {
            Edge h2 = e1.current();
            int e = h2.index ();
            // Reweights with the potentials. After a successful run, ref[v] <= ref[u] + ec for a
            // directed edge u->v, so the new cost is non-negative and Dijkstra applies. Example:
            // ec = -2, ref[u] = 0 and ref[v] = -2 give -2 + 0 + 2 = 0.
            ec3 [e] = ec [e] + ref [h2.source().index()] - ref [h2.target().index()];
            e1.next();
            if(cancel) break;
        }
        nc = g.nodes();
        while (nc.valid()) {
            // Each row dist[i] receives the reweighted distances from node i. One pred array is
            // shared by every run and afterwards holds the last run's edges.
            double[] rm = dist[nc.current().index()];
            computeDistancesDijkstraAndEdges(g, nc.current(), directed, ec3, rm, pred);
            nc.next();
            if(cancel) break;
        }
        // Undoes the reweighting. A reweighted path cost from i to j equals the original cost plus
        // ref[i] - ref[j], so adding ref[j] - ref[i] restores it. With the edge above, 0 + (-2) -
        // 0 = -2, and infinite entries stay infinite.
        int k = Math.min (g.nodeCount (), dist.length);
        for (int i = 0; i < k; ++ i) {
            double v = ref [i];
            int m = Math.min (g.nodeCount (), ref.length);
            for (int j = 0; j < m; ++ j) {
                dist [i][j] += ref [j] - v;
                if(cancel) break;
            }
            if(cancel) break;
        }
        return true;
    }

//==============================================================================
// Shortest path edge marking
//==============================================================================

    public static void findShortestPathEdges(Graph g, Node s, Node t, boolean directed, EdgeMap rm) {
        // Marks in rm the edges that step from one splitRoutes value to the next along chains
        // ending in t, working backward from t; bm records the nodes already found on such chains.
        boolean cancel = GraphComponents.cancelled;
        NodeMap nodeMap = GraphFactory.createIntMap(new int[g.nodeCount()]);
        NodeMap bm = GraphFactory.createBooleanMap(new boolean[g.nodeCount()]);
    
        // first collect nodes with distance information
        NodeList[] partition = RouteSplitter.splitRoutes(g, new NodeList (s), directed, nodeMap);
        // then mark the shortest path edges layer by layer, going back from t
        int totalDist = nodeMap.getInt (t);
        Edge h = t.firstInEdge ();
        while (h != null) {
            // An edge qualifies when its source's value plus 1 equals its target's. Example: a
            // source with 2 into t with 3 qualifies, a source with 3 does not. Each marked source
            // goes into bm so that its own in-edges are checked later.
            int k0 = nodeMap.getInt(h.source ()) + 1;
            int k1 = nodeMap.getInt (h.target ());
            if (k0 == k1) {
                rm.put (h, true);
                bm.put(h.source (), true);
            }
            h = h.nextInEdge();
            if (cancel) return;
        }
        if (!directed) {
            h = t.firstOutEdge ();
            while (h != null) {
                int k0 = nodeMap.getInt(h.target ()) + 1;
                int e1 = nodeMap.getInt (h.source ());
                if (k0 == e1) {
                    rm.put (h, true);
                    bm.put(h.target (), true);
                }
                h = h.nextOutEdge();
                if(cancel) return;
            }
        }
        // Walks the layers from t's value minus 1 down to 1, examining only nodes marked in bm, so
        // each layer's marks are complete before the next lower layer is scanned. Layer 0 is not
        // expanded.
        int k = totalDist - 1;
        while (k > 0) {
            NodeCursor nc = partition[k].cursor();
            while (nc .valid ()) {
                if (bm.getBoolean(nc.current())) {
                    h = nc.current().firstInEdge();
                    while (h != null) {
                        int k0 = nodeMap.getInt(h.source ()) + 1;
                        int e1 = nodeMap.getInt (h.target ());
                        if (k0 == e1) {
                            rm.put (h, true);
                            bm.put(h.source (), true);
                        }
                        h = h.nextInEdge();
                        if(cancel) return;
                    }
                    if (!directed) {
                        h = nc.current().firstOutEdge();
                        while (h != null) {
                            int k0 = nodeMap.getInt(h.target ()) + 1;
                            int e1 = nodeMap.getInt (h.source ());
                            if (k0 == e1) {
                                rm.put (h, true);
                                bm.put(h.target (), true);
                            }
                            h = h.nextOutEdge();
                            if(cancel) return;
                        }
                    }
                }
                nc .next ();
                if(cancel) return;
            }
            --k;
        }
    }

//==============================================================================
// k-shortest paths
//==============================================================================
    
    public static LinkedItemList computePaths(Graph g, DataProvider costMap, Node pi, Node pj, int n) {
        // Each call builds a fresh KShortestPaths. computeRoutes returns a cursor from
        // newEnumerator instead of a finished list.
        return new KShortestPaths().findPaths(g, costMap, pi, pj, n);
    }
    
    public static Cursor computeRoutes(Graph g, DataProvider costMap, Node pi, Node pj, int n) {
        return new KShortestPaths().newEnumerator(g, costMap, pi, pj, n);
    }
    
//==============================================================================
// Unit weight initialization
//==============================================================================

    public static double[] createUnitCosts(Graph g) {
        // Gives every edge cost 1, so the weighted methods yield the same hop counts as
        // computeDistances.
        boolean cancel = GraphComponents.cancelled;
        double[] ec = new double[g.edgeCount()];
        for (int i = 0; i < g.edgeCount(); ++ i) {
            ec [i] = 1;
            if(cancel) break;
        }
        return ec;
    }

//==============================================================================
// Construction of paths from edge array data
//==============================================================================

    public static NodeList nodePathFromEdges(Node t1, Node t2, Edge[] pred) {
        return nodePathFromMap(t1, t2, DataFactory.fromArray(pred));
    }

    /**
     * Returns the nodes starting at t2 and going back along pred until a node without a
     * predecessor, so the list runs from t2 toward t1; t1 is not consulted. The list is empty when
     * t2 has no predecessor, which includes t2 being the source.
     */
    public static NodeList nodePathFromMap(Node t1, Node t2, DataProvider pred) {
        boolean cancel = GraphComponents.cancelled;
        NodeList path = new NodeList();
        Edge h = (Edge) pred.get(t2);
        if (h != null) {
            Node n1 = t2;
            path.addNode(n1);
            while (h != null) {
                n1 = h.opposite(n1);
                path.addNode(n1);
                h = (Edge) pred.get(n1);
                if(cancel) break;
            }
        }
        return path;
    }

    public static EdgeList edgePathFromArray(Node t1, Node t2, Edge[] pred) {
        return edgePathFromMap(t1, t2, DataFactory.fromArray(pred));
    }

    public static EdgeList edgePathFromMap(Node t1, Node t2, DataProvider pred) {
        // As in nodePathFromMap, t1 is never read; the walk ends at the first node without a
        // predecessor, and the list is empty when t2 has none.
        boolean cancel = GraphComponents.cancelled;
        EdgeList path = new EdgeList();
        // The edges are collected from t2 back toward the node with null pred, each in front of
        // the ones found before, so the list runs from t1 to t2.
        Edge h = (Edge) pred.get(t2);
        while (h != null) {
            path.addFirst(h);
            t2 = h.opposite(t2);
            h = (Edge) pred.get(t2);
            if (cancel) break;
        }
        return path;
    }

//==============================================================================
// Utility methods
//==============================================================================

    private static double[] createEdgeCosts(Graph g, DataProvider costMap) {
        // Reads each edge's cost from costMap into an array indexed by edge index, the form the
        // array methods expect.
        boolean cancel = GraphComponents.cancelled;
        double[] ec = new double[g.edgeCount()];
        EdgeCursor e1 = g.edges();
        while (e1 .valid ()) {
            Edge h3 = e1.current();
            ec [h3.index()] = costMap.getDouble (h3);
            e1.next();
            if(cancel) break;
        }
        return ec;
    }

    private static double[] createNodeCosts(Graph g, DataProvider nodeCostMap) {
        // Same per-node pattern, reading nodeCostMap into an array indexed by node index.
        boolean cancel = GraphComponents.cancelled;
        double[] nc = new double[g.nodeCount()];
        NodeCursor n1 = g.nodes();
        while (n1 .valid ()) {
            Node p = n1.current();
            nc [p.index()] = nodeCostMap.getDouble (p);
            n1.next();
            if(cancel) break;
        }
        return nc;
    }

    private static double[] createNodeDistances(Graph g) {
        // Starts zero-filled; the algorithms overwrite every entry before reading it.
        return new double[g.nodeCount()];
    }

    private static Edge[] createPredecessorArray(Graph g) {
        return new Edge[g.nodeCount()];
    }

    private static void storeNodeDistances(Graph g, double[] dist, NodeMap distMap) {
        // Copies dist into distMap node by node, translating indices back to nodes.
        boolean cancel = GraphComponents.cancelled;
        NodeCursor n1 = g.nodes();
        while (n1 .valid()) {
            Node p = n1.current();
            distMap.put(p, dist [p.index()]);
            n1.next();
            if(cancel) break;
        }
    }

    private static void storePredecessors(Graph g, Edge[] pred, NodeMap predMap) {
        // Copies pred into predMap node by node; nodes without a predecessor receive null.
        boolean cancel = GraphComponents.cancelled;
        NodeCursor n1 = g.nodes();
        while (n1 .valid()) {
            Node p = n1.current();
            predMap.put(p, pred [p.index()]);
            n1.next();
            if(cancel) break;
        }
    }

//==============================================================================
// Collecting neighborhoods
//==============================================================================

    // collects the nodes which are at most q edges away from the start node
    // (a limited BFS). If a filter is given, only the accepted nodes and the
    // shortest paths leading from them back to the start node are kept.

    public static void collectLayeredNodes(Graph g, Node start,
                                           DataProvider costMap, boolean directed,
                                           int q, EdgeList edges, NodeList nodes) {
        // done is the cancellation flag.
        boolean done = GraphComponents.cancelled;
        // A layer value of 0 means unvisited. start gets 1, and a node k edges away gets k + 1.
        NodeMap layer = GraphFactory.createIntMap(new int[g.nodeCount()]);
        NodeQueue queue = new NodeQueue(g.nodeCount() + 1);
        // MARK separates layers in the queue. It stays in the queue throughout the first phase, so
        // a size of 1 means only MARK remains.
        final Object MARK = new Object();

        queue.push(start);
        queue.push(MARK);
        layer.put(start, 1);
        nodes.add(start);
        int curLayer = 2;

        while (queue.size() > 1) {
            // When MARK reaches the front, the previous layer is finished and MARK moves behind
            // the newly found nodes. Example with q = 1: after start's neighbors get layer 2, MARK
            // comes up with curLayer 2 > 1, so the loop stops with start and its direct neighbors.
            if (queue.peek() == MARK) {
                queue.push(queue.remove());         // count off a layer
                if (curLayer > q) {
                    break;                          // halt layer expansion
                }
                ++curLayer;
            }
            Node n = (Node) queue.remove();

            Edge h = n.firstOutEdge();
            while (h != null) {
                Node p = h.target();
                int d = layer.getInt(p);
                if (done) break;
                if (d == 0) {
                    queue.push(p);
                    layer.put(p, curLayer);
                    if (edges != null) edges.add(h);
                    if (nodes != null) nodes.add(p);
                }
                else if (d == curLayer && edges != null) {
                    edges.add(h);
                }
                h = h.nextOutEdge();
            }
            if (done) break;
            if (!directed) {
                h = n.firstInEdge();
                while (h != null) {
                    Node p = h.source();
                    int d = layer.getInt(p);
                    if (done) break;
                    if (d == 0) {
                        queue.push(p);
                        layer.put(p, curLayer);
                        if (edges != null) edges.add(h);
                        if (nodes != null) nodes.add(p);
                    }
                    else if (d == curLayer && edges != null) {
                        edges.add(h);
                    }
                    h = h.nextInEdge();
                }
                if (done) break;
            }
        }
        // Without costMap the layered result is final; otherwise costMap.test picks the nodes to
        // keep.
        if (costMap == null) return;
        queue.clear();

        // select the start nodes by conditional filtering:

        NodeCursor nc = nodes.cursor();
        while (nc.valid()) {
            Node n = nc.current();
            boolean match = costMap.test(n);
            if (match) {
                // Negating marks a node as queued for the backward phase while its layer stays
                // recoverable.
                layer.put(n, -layer.getInt(n));
                queue.push(n);
            }
            nc.next();
            if(done) break;
        }

        // reinitializing collectors:

        nodes.clear();
        if (edges != null) edges.clear();

        // expanding shortest paths back towards the start node

        while (!queue.isEmpty()) {
            Node n = (Node) queue.remove();
            int curDist = -layer.getInt(n);
            // MAX_VALUE marks a processed node.
            layer.put(n, Integer.MAX_VALUE); // erase
            nodes.add(n);

            Edge h = n.firstInEdge();
            while (h != null) {
                Node p2 = h.source();
                int distOfSource = layer.getInt(p2);
                // A positive neighbor value one below curDist means an unqueued node one step
                // closer to start. The non-zero test excludes nodes outside the collected layers,
                // whose 0 would otherwise match curDist 1 at start, and queued neighbors are
                // negative so they never match. For MAX_VALUE the sum overflows to
                // Integer.MIN_VALUE, so processed neighbors fall to the next branch, which keeps
                // the edge to them.
                if (distOfSource != 0 && distOfSource + 1 == curDist) {
                    if (edges != null) edges.add(h);
                    queue.push(p2);
                    layer.put(p2, -distOfSource);
                }
                else if (distOfSource == Integer.MAX_VALUE) {
                    if (edges != null) edges.add(h);
                }
                h = h.nextInEdge();
                if (done) break;
            }
            // In the undirected case, out-edges are examined the same way from their targets.
            if (!directed) {
                h = n.firstOutEdge();
                while (h != null) {
                    Node p2 = h.target();
                    int distOfSource = layer.getInt(p2);
                    if (distOfSource != 0 && distOfSource + 1 == curDist) {
                        if (edges != null) edges.add(h);
                        queue.push(p2);
                        layer.put(p2, -distOfSource);
                    }
                    else if (distOfSource == Integer.MAX_VALUE) {
                        if (edges != null) edges.add(h);
                    }
                    h = h.nextOutEdge();
                    if (done) break;
                }
            }
            if (done) break;
        }
    }
}
