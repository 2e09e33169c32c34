/*
 * Tracks groups of graph nodes by giving each node one EdgeLayouter element, stored in an array
 * indexed by the node's index. union merges the groups of two nodes' elements, and find maps the
 * root element back to its node through the layouter.
 */
package app.tree;

import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;

/**
 * Manages groups of nodes by mapping nodes to elements in the data structures
 * maintained by EdgeLayouter.
 */
class NodeGroups {

    EdgeLayouter.PointPath[] points;

    EdgeLayouter layouter;

    public NodeGroups(Graph graph) {
	boolean cancelled = GraphComponents.cancelled;
	points = new EdgeLayouter.PointPath[graph.nodeCount()];
	layouter = new EdgeLayouter();

	NodeCursor nodes = graph.nodes();
	while (nodes.hasNext()) {
	    points[nodes.current().index()] = layouter.createPoint(nodes.current());
	    nodes.next();
	    if (cancelled) break;
	}
    }

    public void union(Node a, Node b) {
	layouter.union(pointOf(a), pointOf(b));
    }

    public Node find(Node node) {
	return nodeOf(layouter.findRoot(pointOf(node)));
    }

    /**
     * Two nodes share a group when find gives the same representative node for both.
     */
    public boolean sameGroup(Node a, Node b) {
	return find(a) == find(b);
    }

    public boolean contains(Node a, Node b) {
	return sameGroup(a, b);
    }

    public void add(Node a, Node b) {
	union(a, b);
    }

    private EdgeLayouter.PointPath pointOf(Node node) {
	return points[node.index()];
    }

    private Node nodeOf(EdgeLayouter.PointPath path) {
	// A null element gives null rather than a node.
	return path != null ? (Node) layouter.valueOf(path) : null;
    }



}
