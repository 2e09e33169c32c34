package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Longest paths of an acyclic graph, computed in topological order. The lengths are int values
 * read from the given data providers.
 *
 * @throws IllegalArgumentException if the graph has a cycle
 */
class EdgeLayer {

    /**
     * The longest path ending at a node v is as long as its node length plus the longest of
     * dist(u) + edgeLen(e) + incidenceOffset(e) + subChainLen(e) over its in-edges e = (u, v),
     * or just its node length without in-edges. Every in-edge that gives a node its length is
     * marked true in preds and listed in the EdgeList that inLists holds for the node.
     *
     * @return the length of the longest path of the graph, 0 for an empty graph.
     */
    int longestPath(Graph g, DataProvider nodeLen, DataProvider edgeLen,
	    DataProvider incidenceOffset, DataProvider subChainLen, EdgeMap preds, NodeMap inLists) {
	int[] dist = new int[g.nodeCount()];
	int result = 0;
	for (NodeCursor nc = GraphSorter.topologicalOrder(g).nodes(); nc.ok(); nc.next()) {
	    Node v = nc.node();
	    EdgeList critical = new EdgeList();
	    int best = 0;
	    for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
		int length = dist[e.source().index()] + edgeLen.getInt(e)
			+ incidenceOffset.getInt(e) + subChainLen.getInt(e);
		if (critical.isEmpty() || length > best) {
		    critical.clear();
		    best = length;
		}
		if (length == best) {
		    critical.add(e);
		}
	    }
	    for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
		preds.setBool(e, critical.contains(e));
	    }
	    inLists.set(v, critical);
	    dist[v.index()] = best + nodeLen.getInt(v);
	    result = Math.max(result, dist[v.index()]);
	}
	return result;
    }

    /**
     * Longest path from s to t, where an edge e adds edgeLen(e) + incidenceOffset(e). For every
     * edge whose source s reaches, pathLen holds the length of the longest path from s over that
     * edge; preds holds for every node reached the last edge of its longest path.
     *
     * @return the length of the longest path from s to t, or -1 if s does not reach t.
     */
    int longestPath(Graph g, Node s, Node t, DataProvider edgeLen,
	    DataProvider incidenceOffset, EdgeMap pathLen, NodeMap preds) {
	int[] dist = new int[g.nodeCount()];
	boolean[] reached = new boolean[g.nodeCount()];
	reached[s.index()] = true;
	for (NodeCursor nc = GraphSorter.topologicalOrder(g).nodes(); nc.ok(); nc.next()) {
	    Node u = nc.node();
	    if (!reached[u.index()]) {
		continue;
	    }
	    for (Edge e = u.firstOutEdge(); e != null; e = e.nextOutEdge()) {
		int length = dist[u.index()] + edgeLen.getInt(e) + incidenceOffset.getInt(e);
		pathLen.setInt(e, length);
		Node v = e.target();
		if (!reached[v.index()] || length > dist[v.index()]) {
		    reached[v.index()] = true;
		    dist[v.index()] = length;
		    preds.set(v, e);
		}
	    }
	}
	return reached[t.index()] ? dist[t.index()] : -1;
    }
}
