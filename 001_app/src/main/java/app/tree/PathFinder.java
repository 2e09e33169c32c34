package app.tree;

import app.graph.Cursor;
import app.graph.DataProvider;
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
import app.util.PathFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enumerates the paths between two nodes of a graph.
 */ 
final class PathFinder{

    
    /**
     * Drains a PathCursor into an array in the order it finds paths. Each element is its own
     * EdgeList copy. The result is empty when no path passes the filter.
     */
    static EdgeList[] collectPaths(Graph graph, Node source, Node target, 
				   boolean directed, PathFilter filter) {
	boolean cancelled = GraphComponents.cancelled;
	List pathList = new ArrayList();
        Cursor cursor = new PathCursor(graph, source, target, directed, filter);
        while (cursor.hasNext() && !cancelled) {
	    pathList.add(cursor.element());
	    cursor.remove();
	}
	return (EdgeList[]) pathList.toArray(new EdgeList[pathList.size()]);
    }


    static Cursor pathCursor(Graph graph, Node source, Node target, boolean directed) {
	return new PathCursor(graph, source, target, directed, null);
    }

    
    /**
     * Edges mapped to true can lie on no source-target path, and PathCursor skips them. The
     * component-based marking runs for undirected graphs, and for directed ones only when the
     * first pass reports cancellation.
     */
    static DataProvider buildEdgeFilter(Graph graph, Node source, Node target, boolean directed) {
        
	EdgeMap filter = GraphFactory.createEdgeBooleanMap(new boolean[graph.edgeCount()]);
		
	if (directed) {
	    markCrossingEdges(graph, source, target, filter); 
	    if (!GraphComponents.cancelled) return filter;
	}
	markSameComponentEdges(graph, source, target, filter); 
	return filter;

    }

    private static void markCrossingEdges(Graph graph, Node source, Node sink, EdgeMap filter) {

        boolean cancelled = GraphComponents.cancelled;
 	int numEdges = 0;
	
 	// temporary edge from sink to source, so that nodes on paths between them share one strong component
	Edge transEdge = graph.createEdge(sink, source);
 	NodeMap svccomp = GraphFactory.createNodeIntMap(new int[graph.nodeCount()]);
 	GraphComponents.labelStrongComponents(graph, svccomp);
 	// The temporary edge is removed before the edge scan, so it never gets a filter entry.
 	graph.removeEdge(transEdge);
     
 	// If these differ even with the sink-to-source edge added, every edge ends up marked.
 	int sourceComp = svccomp.getInt(source);
 	int targetComp = svccomp.getInt(sink);

 	EdgeCursor cursor = graph.edges();
 	while (cursor.hasNext()) {
 	    Edge edge = cursor.edge();
 	    // mark edges outside the strong component that contains both source and sink
 	    if (targetComp != sourceComp || svccomp.getInt(edge.getSource()) != sourceComp || svccomp.getInt(edge.getTarget())!= sourceComp)
 		filter.putBoolean(edge, true);
	    if (filter.getBoolean(edge)) {
		numEdges++;
	    }
	    cursor.next();
	    if (cancelled) break;
	}

    }

    /**
     * Marks the edges whose edge component contains no edge of a path
     * between source and target.
     */
    private static void markSameComponentEdges(Graph graph, Node source, Node target, EdgeMap filter) {
	
	boolean cancelled = GraphComponents.cancelled;

	EdgeMap edgeComponents = GraphFactory.createEdgeIntMap(new int[graph.edgeCount()]);
	GraphComponents.countEdgeComponents(graph, edgeComponents);

	// One path between the endpoints is enough to learn which edge components matter. Every
	// component it touches is kept, and edges in all other components are marked.
	EdgeList path = null;
	if (target == source) {
	    // For a self path, the edges at the source stand in for the path, so every component it joins is kept.
	    path = new EdgeList();
	    EdgeCursor sourceEdges = source.edges();
	    while (sourceEdges.hasNext()) {
		path.add(sourceEdges.edge());
		sourceEdges.next();
	    }
	} else {
	    path = PathAlgorithms.findPath(graph, source, target, false);
	}
	Set components = new HashSet();
	EdgeCursor cursor =	path.cursor();
	while (cursor.hasNext()) {
	    Edge edge = cursor.edge();
	    boolean added = components.add(new Integer(edgeComponents.getInt(edge)));
	    if (cancelled) break;
	    cursor.next();
	}

	int numEdges = 0;
	EdgeCursor edges = graph.edges();
	while (edges.hasNext()) {
	    Edge edge = edges.edge();
	    if (!components.contains(new Integer(edgeComponents.getInt(edge)))) {
		filter.putBoolean(edge, true);
	    }
	    if (filter.getBoolean(edge)) {
		numEdges++;
	    }
	    edges.next();
	    if (cancelled) break;
	}

    }
    


    static class PathCursor implements Cursor {

	final Graph graph;

	final Node source;
	
	final Node target;
	
	final boolean directed;

	EdgeList nextPath; // next path

	private EdgeList pathEdges;

	private NodeList queue;

	private NodeMap visited;

	private NodeMap edgeCursors; // the edge cursors

	private PathFilter handler;

        private DataProvider filter;
	
	/**
	 * Null arguments are rejected before any work is done. The filter is built once per cursor.
	 */
	PathCursor(Graph graph, Node source, Node target, boolean directed, PathFilter handler) {
	    if (graph == null || source == null || target == null) {
		throw new IllegalArgumentException("Arguments need to be non-null");
	    }
            filter = buildEdgeFilter(graph, source, target, directed);
	    this.graph = graph;
	    this.source = source;
	    this.target = target;
	    this.directed = directed;
	    this.handler = handler;
	    clear();
	}

	/**
	 * Resets the search. Each node's edge cursor starts over: over its out-edges when directed,
	 * over all its edges otherwise. Only the source starts visited, and the first path is computed so
	 * hasNext is valid at once.
	 */
	public void clear() {
	    boolean cancelled = GraphComponents.cancelled;
	    // initialize cursor
	    visited = GraphFactory.createNodeBooleanMap(new boolean[graph.nodeCount()]);
	    edgeCursors = GraphFactory.createNodeCursorMap(new EdgeCursor[graph.nodeCount()]);
	    NodeCursor nodes = graph.nodes();
	    while (nodes.hasNext() && !cancelled) {
		Node node = nodes.current();
		edgeCursors.put(node, directed ? node.outEdges() : node.edges());
		nodes.next();
	    }
	    
	    // pushback-stack
	    queue = new NodeList();
	    visited.putBoolean(source, true);
	    queue.push(source);
	    
	    // buffer-field
	    pathEdges = new EdgeList();
	    
	    // fetch first iterated path
	    nextPath = computeNext();
	}
	
	public void remove() {
	    nextPath = computeNext();
	}

	/**
	 * Depth-first search with an explicit stack. The queue holds the nodes of the current partial
	 * path, and each node's edge cursor remembers how far it got, so the next call resumes exactly
	 * there. Returns null when exhausted or cancelled.
	 */
	private EdgeList computeNext() {

	    boolean cancelled = GraphComponents.cancelled;
	    while (!queue.isEmpty()) {
		Node node = queue.removeFirst();
		EdgeCursor cursor = (EdgeCursor) edgeCursors.getObject(node);
		nextUnvisitedEdge: while (cursor.hasNext() && !cancelled) {
			
        		// We ignore the edges which proved to be not part of the components of interest (i.e., scc for directed case and component
         		// for undirected one).
         		Edge edge = cursor.edge();
			if (filter != null && filter.getBoolean(edge)) {
         		    cursor.next();
         		    continue nextUnvisitedEdge;
         		}

			Node other = edge.getOpposite(node);
			
			// check for target reached
			if (other == target) {
			    // on a self path, do not return along the edge just taken
			    if (!(source == target && !pathEdges.isEmpty() && edge == pathEdges.lastEdge())) {
				// The target is never marked visited. It is reported once per edge reaching it and
				// never expanded.
				pathEdges.add(edge);
				cursor.next();
				if (handler == null || handler.accept(pathEdges)) {
				    // The node is pushed back so the next call continues its cursor after this
				    // edge.
				    queue.push(node);
				    // The caller gets a copy. Popping restores the partial path to its state
				    // before this edge.
				    EdgeList result = new EdgeList(pathEdges);
				    pathEdges.popLast();
				    return result;
				} else {
				    pathEdges.popLast();
				    continue nextUnvisitedEdge;
				}
			    } else {
				cursor.next();
				continue nextUnvisitedEdge;
			    }
			}
			
			// handle unvisited edge
			if (!visited.getBoolean(other)) {
			    visited.putBoolean(other, true);
			    queue.push(node);
			    pathEdges.add(edge);
			    cursor.next();
			    node = other;
			    cursor = (EdgeCursor) edgeCursors.getObject(node);
			    continue nextUnvisitedEdge;
			} else {
			    cursor.next();
			    continue nextUnvisitedEdge;
			}
		    }
		// track back
		if (!pathEdges.isEmpty()) { 
		    // track edge back
		    pathEdges.removeEdge(pathEdges.removeLast());
		}
		// Clearing the mark on backtrack lets the node appear on later paths, while each single
		// path still visits it at most once.
		visited.putBoolean(node, false);
		cursor.toFirst();
		if (cancelled) return null;
	    }
	    return null;
	}

	public Object element() {
	    return nextPath;
	}

	public boolean hasNext() {
	    return nextPath != null;  
	}

	public void rewind() {
	    throw new UnsupportedOperationException();
	}

	/**
	 * Counts with a fresh unfiltered cursor, so the count ignores the handler. It costs a full
	 * enumeration.
	 */
	public int size() {
	    boolean cancelled = GraphComponents.cancelled;
	    int pos = 0;
	    Cursor cursor = new PathCursor(graph, source, target, directed, null);
	    while (cursor.hasNext()) {
		pos++;
		cursor.remove();
		if (cancelled) break;
	    }    
	    return pos;
	}

	public void moveFirst() {
	    throw new UnsupportedOperationException();
	}

    }
}
