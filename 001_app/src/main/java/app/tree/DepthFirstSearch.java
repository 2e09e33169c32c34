package app.tree;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * An iterative depth first search over a graph. Subclasses are informed about the progress of the search through
 * the protected event methods.
 */
public class DepthFirstSearch {

    private EdgeMap markedEdges;
    private final byte[] edgeState = new byte[1];
    private int discoveryCounter;
    private int finishCounter;
    private boolean visitAll, marksPreset;
    protected NodeMap nodeStates;
    /**
     * A null node state means unvisited; the two marks are compared by identity only.
     */
    protected final static Object NULL_MARK = null, VISITED_MARK = new Object(), FINISHED_MARK = new Object();

    /**
     * Constructs a new depth first search that takes a look at all unvisited connected subgraphs.
     */
    public DepthFirstSearch() {
        marksPreset = false;
        visitAll = true;
    }

    /**
     * Sets how edges are followed by the search.
     *
     * @param b if <tt>true</tt> only outgoing edges are followed; otherwise edges are followed in both directions
     * and each edge is used once.
     * @see #searchFrom
     * @see #setVisitAll
     */
    public void setMarksPreset(boolean b) {
        marksPreset = b;
    }

    /**
     * Adjusts the DFS search, which will search only the nodes reachable from the start node if value of
     * <code>a</code> set <tt>false</tt>. Default setting for this flag is <tt>true</tt>.
     *
     * @param a <code>false</code> to search from the start node only.
     */
    public void setVisitAll(boolean a) {
        visitAll = a;
    }

    /**
     * Performs a depth first search for the given graph <code>g</code>, starting at its first node.
     *
     * @see #searchFrom
     */
    public void searchAll(Graph g) {
        if (g.nodeCount() == 0) return;
        searchFrom(g, g.firstNode());
    }

    /**
     * Performs a depth first search starting at node <code>root</code>. If <code>visitAll</code> is set, the search
     * continues at each node not visited yet.
     *
     * @param graph the graph to work on.
     * @param root the start node for this depth first search.
     */
    public void searchFrom(Graph graph, Node root) {
        boolean cancelled = GraphComponents.cancelled;
        if (root == null) return;
        nodeStates = graph.createNodeMap();
        if (!marksPreset) markedEdges = graph.createEdgeMap();

        //  initialize variables
        discoveryCounter = finishCounter = 0;

        // Only the first stack capacity is capped at 60; the stack grows on demand in push.
        int size = Math.min(60, graph.degreeBound() + 3);
        DfsStack stack = new DfsStack(size);
        try {
            visit(stack, root);

            if (visitAll) {
                for (NodeCursor allNodes = graph.nodeCursor(); allNodes.valid();allNodes.next()) {
                    Node v = allNodes.node();
                    // Every still-unvisited node starts a new tree, so all nodes end up numbered.
                    if (nodeStates.get(v) == null) {
                        onNodeLeft(v);
                        visit(stack, v);
                    }
                    if (cancelled) break;
                }
            }
        }
        finally {
            // Runs even when a subclass callback throws, so maps are never left allocated.
            graph.disposeNodeMap(nodeStates);
            nodeStates = null;
            if (!marksPreset) {
                graph.disposeEdgeMap(markedEdges);
                markedEdges = null;
            }
        }
    }

    private final void visit(DfsStack stack, Node startNode) {
        boolean cancelled = GraphComponents.cancelled;
        // The shared one-element array lets nextEdge report its new state back to visit.
        edgeState[0] = 0;
        Node v = startNode;
        nodeStates.set(v, VISITED_MARK);
        onNodeEntered(v, ++discoveryCounter);

        Edge e = nextEdge(v, null, edgeState);
        // Each frame stores the node's next edge and state so the search resumes after returning.
        stack.push(v, e, edgeState[0], discoveryCounter);

        for (boolean pop;;) {
            if (stack.isEmpty()) break;
            e = stack.topEdge();
            edgeState[0] = stack.topState();
            for (;;) {

                if ((e == null) | cancelled) break;

                // In undirected mode each edge is used once; with preset marks no edge map exists
                // and none is read.
                if (marksPreset || !markedEdges.getBool(e)) {
                    Node w;
                    if (!marksPreset) {
                        markedEdges.set(e, true);
                        // opposite lets an edge be followed against its direction in undirected
                        // mode.
                        w = e.opposite(v);
                        if (cancelled)
                            w = e.target();
                    }
                    else {
                        w = e.target();
                    }
                    Object nodeState = nodeStates.get(w);
                    if (nodeState == null) {
                        onEdgeTraversed(e, w, true);
                        nodeStates.set(w, VISITED_MARK);
                        v = w;
                        onNodeEntered(v, ++discoveryCounter);
                        edgeState[0] = 0;
                        e = nextEdge(v, null, edgeState);
                        stack.push(v, e, edgeState[0], discoveryCounter);
                        if (cancelled) break;
                        else continue;
                    }
                    else {
                        onEdgeTraversed(e, w, false);
                    }
                }
                e = nextEdge(v, e, edgeState);
                // Saves progress so a return to this frame continues from the next edge.
                stack.replaceTop(e, edgeState[0]);
                if (cancelled) break;
            }
            // pop the current node
            onNodeNumbered(v, stack.topOrder(), ++finishCounter);
            nodeStates.set(v, FINISHED_MARK);
            stack.pop();
            pop = stack.isEmpty();
            if (!pop) {
                e = stack.topEdge();
                // The parent's saved edge is the one leading to v, so it is reported as finished.
                onEdgeFinished(e, v);
                v = stack.topNode();
                edgeState[0] = stack.topState();
                e = nextEdge(v, e, edgeState);
                stack.replaceTop(e, edgeState[0]);
            }

            if (cancelled) return;
        }
    }

    // state 0: start, 1: outgoing edges only, 2: outgoing then incoming edges, 3: incoming edges
    private final Edge nextEdge(Node v, Edge e, byte[] state) {
        Edge result;
        // State 2 walks out-edges then in-edges, state 3 only in-edges, state 1 only out-edges.
        switch (state[0]) {
            case 0:
                if (marksPreset) {
                    result = v.firstOutEdge();
                    state[0] = 1;
                }
                else {
                    result = v.firstOutEdge();
                    if (result == null) {
                        result = v.firstInEdge();
                        state[0] = 3;
                    }
                    else {
                        state[0] = 2;
                    }
                }
                break;
            case 1:
                result = e.nextOutEdge();
                break;
            case 2:
                result = e.nextOutEdge();
                if (result == null) {
                    result = v.firstInEdge();
                    state[0] = 3;
                }
                break;
            case 3:
                result = e.nextInEdge();
                break;
            default:
                // Only states 0 to 3 are ever stored.
                throw new InternalError();
        }
        return result;
    }


    /**
     * This event method is called when a node is visited for the first time.
     *
     * @param v the traversed node.
     * @param order the discovery number of the node.
     */
    protected void onNodeEntered(Node v, int order) {
    }

    /**
     * This event method is called immediately <em>after</em> each node is finished. 
     *
     * @param v the node left by the DFS.
     * @param order the discovery number of the node.
     * @param finishNumber the finish number of the node.
     */
    protected void onNodeNumbered(Node v, int order, int finishNumber) {
    }


    /**
     * This event method is called immediately <em>after</em> the depth first search has followed (traversed) the given
     * edge.
     *
     * @param e traversed edge
     * @param nextNode the node being traversed hereby.
     * @param intree true iff the nextNode hasn't been seen before.
     */
    protected void onEdgeTraversed(Edge e, Node nextNode, boolean intree) {
    }

    /**
     * This event method is called when the search returns over the given edge.
     *
     * @param e finished edge.
     * @param v the node that has just been finished.
     */
    protected void onEdgeFinished(Edge e, Node v) {
    }


    /**
     * This event method is called before the search starts again at a node that has not been visited yet.
     *
     * @param v the node the search starts at.
     */
    protected void onNodeLeft(Node v) {
    }

    /**
     * Parallel arrays hold one frame per open node: node, next edge, edge state and discovery
     * number.
     */
    final static class DfsStack {
        int[] orders;
        Edge[] edges;
        byte[] states;
        Node[] nodes;
        int top;

        DfsStack(int size) {
            top = -1;
            orders = new int[size];
            edges = new Edge[size];
            states = new byte[size];
            nodes = new Node[size];
        }

        final boolean isEmpty() {
            return top < 0;
        }

        final void pop() {
            --top;
        }

        final Node topNode() {
            return nodes[top];
        }

        final Edge topEdge() {
            return edges[top];
        }

        final byte topState() {
            return states[top];
        }

        final int topOrder() {
            return orders[top];
        }

        final int push(Node v, Edge e, byte state, int order) {
            ++top;
            if (top == nodes.length) {
                // Grows to twice the new size, e.g. top 60 gives 122 slots.
                int temp = (top + 1) * 2;
                Node[] newNodes = new Node[temp];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
                nodes = newNodes;
                Edge[] newEdges = new Edge[temp];
                System.arraycopy(edges, 0, newEdges, 0, edges.length);
                edges = newEdges;
                int[] intarray = new int[temp];
                System.arraycopy(orders, 0, intarray, 0, orders.length);
                orders = intarray;
                byte[] newstates = new byte[temp];
                System.arraycopy(states, 0, newstates, 0, states.length);
                states = newstates;
            }
            nodes[top] = v;
            edges[top] = e;
            states[top] = state;
            orders[top] = order;
            // The returned order is the value pushed; callers here ignore it.
            return order;
        }

        final void replaceTop(Edge e, byte state) {
            edges[top] = e;
            states[top] = state;
        }
    }
}
