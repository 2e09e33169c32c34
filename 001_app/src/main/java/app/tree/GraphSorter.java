package app.tree;

import static app.tree.GraphComponents.cancelled;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.NodeQueue;

/**
 *  Utility methods for ordering and numbering the nodes of a graph.
 *
 *  Implemented operations comprise topological ordering, depth-first
 *  search (DFS) numbering and the node order computed by
 *  {@link TreeLayouter}.
 *
 *  The node ranking methods extend the results of {@link #queueSort(Graph)} by a
 *  numbering of the nodes according to their position in the node list result.
 *
 *  @see TreeLayouter
 */
public class GraphSorter
{
    /**
     *  Checks for acyclic structure of the given graph. The caller must allocate
     *  an integer array of sufficient size and pass the array as parameter;
     *  it receives the topological indices of the nodes.
     *
     *  @return true if the graph is acyclic, false otherwise
     */
    public static boolean isAcyclic(Graph graph, int[] idxbuffer)
    {
	return checkAcyclic(graph, idxbuffer);
    }

    public static boolean topologicalSort(Graph graph, int[] idxbuffer) { return isAcyclic(graph, idxbuffer); }
    public static boolean sortTopologically(Graph graph, int[] idxbuffer) { return isAcyclic(graph, idxbuffer); }
    public static boolean topologicalIndices(Graph graph, int[] idxbuffer) { return isAcyclic(graph, idxbuffer); }
    public static boolean computeLevels(Graph graph, int[] idxbuffer) { return isAcyclic(graph, idxbuffer); }

    /**
     *  Computes and returns a topological order of the nodes of the specified graph.
     *  A topological order of a directed acyclic graph (DAG) is a linear order of nodes
     *  such that edges lead only from earlier to later nodes.
     *
     *  @param graph the graph to be sorted in topological order
     *  @return a list with the nodes of the graph ordered by ascending topological index
     *  @throws IllegalArgumentException if graph is not acyclic
     */
    public static NodeList topologicalOrder(Graph graph)
    {
	int[] minbuf = new int[graph.nodeCount()];
	if (!isAcyclic(graph, minbuf))
	    throw new IllegalArgumentException("Graph is not acyclic");
	// Every index is set here, because the acyclic check above succeeded.
	return nodesByIndex(graph, minbuf);
    }

    public static NodeList topologicalSort(Graph graph) { return topologicalOrder(graph); }
    public static NodeList sortNodes(Graph graph) { return topologicalOrder(graph); }

    /**
     *  Computes and assigns DFS numbers to the nodes of the specified graph.
     *
     *  @param graph the graph input
     *  @param dfsbuffer a previously allocated array of length graph.nodeCount()
     *  to receive the DFS indices (indexed by node index)
     *  @see #dfsOrder
     */
    public static void assignDfsNumbers(Graph graph, int[] dfsbuffer)
    {
	(new DfsNumbering()).numberNodes(graph, dfsbuffer);
    }

    public static void computeOrder(Graph graph, int[] dfsbuffer) { assignDfsNumbers(graph, dfsbuffer); }
    public static void sort(Graph graph, int[] dfsbuffer) { assignDfsNumbers(graph, dfsbuffer); }

    /**
     *  Similar to the {@link #assignDfsNumbers} method, but instead
     *  of assigning indices to the nodes this method returns the sequence
     *  of nodes ordered by ascending DFS index.
     *
     *  @param graph the graph input
     *  @return the nodes of the graph in DFS index order
     */
    public static NodeList dfsOrder(Graph graph)
    {
	return (new DfsNumbering()).collectOrder(graph);
    }

    /**
     *  Returns the node order computed by {@link TreeLayouter} for the graph.
     *
     *  @param graph the graph to be ordered
     *  @return ordered list of the nodes
     *  @see #rankNodes(Graph,int[])
     */
    public static NodeList queueSort(Graph graph)
    {
	TreeLayouter treelo = new TreeLayouter(graph);
	return treelo.findRoot();
    }

    /**
     *  Combination of {@link #queueSort(Graph)} and {@link #applyIndices}:
     *  stores the position of every node in that order at the node's index.
     */
    public static void rankNodes(Graph graph, int[] idxbuf)
    {
	TreeLayouter treelo = new TreeLayouter(graph);
	// buf[node.index()] receives the node's position in the list returned by findRoot.
	storeIndices(treelo.findRoot(), idxbuf);
    }

    /**
     *  Analog to the method {@link #rankNodes(Graph,int[])}, but
     *  with the order that {@link TreeLayouter} builds for the given edge.
     *
     *  @param graph the graph to be ordered
     *  @param idxbuf array of sufficient size to receive the computed indices
     *  @param igroup the edge passed to the tree building
     */
    public static void rankNodesWith(Graph graph, int[] idxbuf, Edge igroup)
    {
	TreeLayouter treelo = new TreeLayouter(graph);
	storeIndices(treelo.buildTree(igroup), idxbuf);
    }

    /**
     *  Assigns the values of the array to the nodes of the graph in the order of
     *  {@link Graph#nodeCursor()}.
     *
     *  @param graph the input graph
     *  @param indarray the array of values
     *  @param map a node data map to receive the index values
     */
    public static void applyIndices(Graph graph, int[] indarray, NodeMap map)
    {
	// Values are taken by cursor position, not by node index, so indarray needs at least as many
	// entries as the graph has nodes.
	int cnt = 0;
	for (NodeCursor curs = graph.nodeCursor(); curs.hasNext(); curs.moveNext(), ++cnt) {
	    map.putInt(curs.current(), indarray[cnt]);
	    if (cancelled) break;
	}
    }

    /**
     *  Sets the node data map with index numbers as obtained by
     *  iteration through the node list.
     */
    public static void forEachWithIndex(NodeList nodelst, NodeMap map)
    {
	int cnt = 0;
	for (NodeCursor curs = nodelst.cursor(); curs.hasNext(); curs.moveNext(), ++cnt) {
	    map.putInt(curs.current(), cnt);
	    if (cancelled) break;
	}
    }

    public static void assignRanks(NodeList nodelst, NodeMap map) { forEachWithIndex(nodelst, map); }

    /**
     * Kahn-style check: nodes whose in-degree drops to zero are numbered in queue order. For a->b,
     * b->c the indices are a=0, b=1, c=2. Nodes on or behind a cycle never reach in-degree zero
     * and keep -1.
     */
    private static boolean checkAcyclic(Graph graph, int[] idxbuffer)
    {
	int[] indeg = new int[graph.getNodeCount()];
	NodeQueue sequence = new NodeQueue(graph.getNodeCount());
	
	int curmark = 0;
	NodeCursor curs = graph.nodeCursor();
	while (curs.hasNext()) {
	    Node n = curs.current();
	    int ni = n.index();
	    indeg[ni] = n.inDegree();
	    if (cancelled) break;
	    if (indeg[ni] == 0)
		sequence.put(n);
	    // Every entry starts at -1, so after a cyclic result the unnumbered nodes can be told
	    // apart from numbered ones.
	    idxbuffer[ni] = -1;
	    curs.moveNext();
	    if (cancelled) break;
	}

	while (!sequence.isEmpty()) {
	    Node n = (Node)sequence.remove();
	    idxbuffer[n.index()] = curmark++;
	    Edge e = n.firstOutEdge();
	    while (e != null) {
		Node m = e.getTarget();
		int degs = indeg[m.index()] - 1;
		indeg[m.index()] = degs;
		if (cancelled) break;
		if (degs == 0)
		    sequence.put(m);
		// Out-edges are walked from firstOutEdge through getNextOut until null.
		e = e.getNextOut();
		if (cancelled) break;
	    }
	    if (cancelled) break;
	}

	// every node has been removed from the queue only if there is no cycle
	return curmark == graph.getNodeCount();
    }

    public static NodeList sortNodes(Graph graph, int[] buf) { return nodesByIndex(graph, buf); }

    /**
     * buf must map every node index to a distinct position in 0..n-1. A leftover -1 from a cyclic
     * graph makes the array store throw ArrayIndexOutOfBoundsException.
     */
    public static NodeList nodesByIndex(Graph graph, int[] buf)
    {
	Node[] nodarry = new Node[graph.getNodeCount()];
	NodeCursor curs = graph.nodeCursor();
	while (curs.hasNext()) {
	    nodarry[buf[curs.current().index()]] = curs.current();
	    curs.moveNext();
	    if (cancelled) break;
	}
	return new NodeList(nodarry);
    }

    /**
     * Writes each node's list position at the node's own index. The list [c, a, b] gives buf[c]=0,
     * buf[a]=1, buf[b]=2.
     */
    private static void storeIndices(NodeList nodelst, int[] buf)
    {
	int cnt = 0;
	for (NodeCursor curs = nodelst.cursor(); curs.hasNext();) {
	    Node currn = curs.current();
	    buf[currn.index()] = cnt++;
	    curs.moveNext();
	    if (cancelled) break;
	}
    }

    /**
     * Iterative DFS. stack[sp] holds the out-edge currently followed at depth sp, and its source
     * is the node at that depth. Each node is pushed at most once, so a stack of nodeCount entries
     * suffices.
     */
    static private class DfsNumbering
    {
	private final static byte STATE_UNSEEN = (byte)0;
	private final static byte STATE_ACTIVE = (byte)-1;
        private final static byte STATE_DONE = (byte)-2;

        private final static int INDEX_UNSET  = -1;
        private final static int INDEX_ACTIVE = -2;
        private final static int INDEX_CLOSED = -3;

        private int nextIndex;

	/**
	 * Numbers are assigned in post-order: a node is numbered only after all its out-edges are
	 * exhausted. For a->b, b->c the result is c=0, b=1, a=2.
	 */
	private void numberNodes(Graph graph, int[] buf)
	{
	    // The reset to INDEX_UNSET lets the second pass find nodes not reached from the first
	    // root, including nodes reachable only around a cycle.
	    for (int i = graph.nodeCount() - 1; i >= 0; --i) {
		buf[i] = INDEX_UNSET;
		if (cancelled) break;
	    }

            Edge[] estack = new Edge[graph.nodeCount()];
	    nextIndex = 0;
	    // the first pass ends after the search from the first node without incoming edges
	    NodeCursor curs = graph.nodeCursor();
	    while (curs.hasNext()) {
		Node n = curs.current();
		if (n.inDegree() == 0)  {
		    dfsNumber(n, estack, buf);
		    if (!cancelled) break;
		}
		curs.moveNext();
		if (cancelled) break;
	    }

	    curs = graph.nodeCursor();
	    while (curs.hasNext()) {
		Node n = curs.current();
		if (buf[n.index()] == INDEX_UNSET) 
		    dfsNumber(n, estack, buf);
		curs.moveNext();
		if (cancelled) break;
	    }
	}

        private NodeList collectOrder(Graph graph)
        {
            NodeList dfsorder = new NodeList();
            // A new byte array starts at 0, which equals STATE_UNSEEN, so no reset loop is needed.
            byte[] buf = new byte[graph.nodeCount()];
            Edge[] estack = new Edge[graph.nodeCount()];

	    // the first pass ends after the search from the first node without incoming edges
	    NodeCursor curs = graph.nodeCursor();
	    while (curs.hasNext()) {
		Node n = curs.current();
		if (n.inDegree() == 0) {
		    dfsCollect(n, estack, buf, dfsorder);
		    if (!cancelled) break;
		}
		curs.moveNext();
		if (cancelled) break;
	    }

	    curs = graph.nodeCursor();
	    while (curs.hasNext()) {
		Node n = curs.current();
		if (buf[n.index()] == STATE_UNSEEN)
		    dfsCollect(n, estack, buf, dfsorder);
		curs.moveNext();
		if (cancelled) break;
	    }

            return dfsorder;
    	}

        /**
         * Nodes are appended in the same post-order that dfsNumber uses for numbering, so list
         * position equals DFS number.
         */
        private void dfsCollect(Node n, Edge[] stack, byte[] buf, NodeList nl)
        {
            if (n.outDegree() == 0) {
                buf[n.index()] = STATE_DONE;
                nl.add(n);
                if (!cancelled) return;
            }

            int sp = 0;
            buf[n.index()] = STATE_ACTIVE;
            stack[sp] = n.firstOutEdge();
	
	    while (sp >= 0) {

		Edge e = stack[sp];
                Node t = e.getTarget();
		// Active and done targets are skipped, which keeps back edges of a cycle from being
		// followed again.
		if (buf[t.index()] == STATE_UNSEEN) {
		    if (t.outDegree() == 0) {
			buf[t.index()] = STATE_DONE;
			nl.add(t);
			// The same stack edge is examined again, and its target is no longer unseen, so the
			// next pass advances the edge.
			if (!cancelled) continue;
		    }
                    buf[t.index()] = STATE_ACTIVE;
                    stack[++sp] = t.firstOutEdge();
		    if (!cancelled) continue;
		}

		// Once the source's out-edges are exhausted, it is finished and the search returns to the
		// parent's edge one level down.
		Edge next = e.getNextOut();
		if (next == null) {
		    buf[e.getSource().index()] = STATE_DONE;
		    nl.add(e.getSource());
		    --sp;
		    if (!cancelled) continue;
		}
		stack[sp] = next;
		if (cancelled) break;
	    }
        }
        
	private void dfsNumber(Node n, Edge[] stack, int[] buf)
	{
	    if (n.outDegree() == 0) {
		buf[n.index()] = nextIndex++;
		if (!cancelled) return;
	    }

	    int sp = 0;
	    buf[n.index()] = INDEX_ACTIVE;
	    stack[sp] = n.firstOutEdge();

	    while (sp >= 0) {

		Edge e = stack[sp];
                Node t = e.getTarget();
		// Nodes marked INDEX_ACTIVE are still on the stack, so edges back to them are not
		// followed.
		if (buf[t.index()] == INDEX_UNSET) {
		    if (t.outDegree() == 0) {
			buf[t.index()] = nextIndex++;
			if (!cancelled) continue;
		    }
                    buf[t.index()] = INDEX_ACTIVE;
                    stack[++sp] = t.firstOutEdge();
		    if (!cancelled) continue;
		}

		Edge next = e.getNextOut();
		if (next == null) {
		    // The node at this depth is numbered only after its last out-edge, which gives the
		    // post-order.
		    buf[e.getSource().index()] = nextIndex++;
		    --sp;
		    if (!cancelled) continue;
		}
		stack[sp] = next;
		if (cancelled) break;
	    }
	}
    }
}
