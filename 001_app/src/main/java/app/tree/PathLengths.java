package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;

/**
 * Static helpers for longest paths and for flows between two nodes of a graph.
 *
 * @see app.tree.MaxFlow
 */
public class PathLengths {
	
	/**
	 * Computes the longest path like {@link #longestPathLength}, using a newly created node map
	 * as the node lengths.
	 * 
	 * @param g the graph to work on.
	 * @return the length of the longest path.
	 */
	public static int longestPathFromStart(Graph g, DataProvider edgeLen,
			DataProvider incidenceOffset, DataProvider subChainLen,
			EdgeMap preds, NodeMap inLists) {
		// The node map is passed in the nodeLen position; any per-node lengths come from whatever
		// the map holds when created.
		DataProvider nodeLen = g.createNodeMap();
		// Delegates unchanged, so preds and inLists are filled exactly as longestPathLength fills
		// them.
		return longestPathLength(g,nodeLen,edgeLen,incidenceOffset,subChainLen,preds,inLists);
	}
	
	/**
	 * Computes the longest path in the graph <code>g</code> with an {@link EdgeLayer}.
	 * 
	 * @return the length of the longest path.
	 * 
	 * @param g the graph to work on.
	 */
	public static int longestPathLength(Graph g, DataProvider nodeLen, DataProvider edgeLen,
			DataProvider incidenceOffset, DataProvider subChainLen, EdgeMap preds, NodeMap inLists) {
	
		EdgeLayer edgeLayer = new EdgeLayer();
		// A fresh EdgeLayer per call keeps no state between calls.
		return edgeLayer.longestPath(g,nodeLen,edgeLen,incidenceOffset,subChainLen,preds,inLists);
	
	}
	
	/**
	 * Computes the flow from <i>s</i> to <i>t</i> and afterwards marks all nodes that are
	 * reachable from <i>s</i> over edges whose capacity is not used up by the flow.
	 * 
	 * @return the result of {@link #pathLengthBetween}.
	 */
	public static int pathLengthAndMark(Graph g, Node s, Node t, DataProvider edgeCapacities, 
									   	EdgeMap flows, NodeMap markers) {
		// The flow must be complete before marking, since markReachable reads residual capacity
		// from flows.
		int result = pathLengthBetween(g,s,t,edgeCapacities,flows);
		// Marking starts at s, so after this the marked nodes are the s side of a cut whose edges
		// are saturated by the flow.
		markReachable(g,s,edgeCapacities,flows,markers);
		return result;
	}
	
	
	// computes the flow from s to t with the given capacities and stores it in flow
	public static int pathLengthBetween(Graph g, Node s, Node t, DataProvider edgeCap, EdgeMap flow) {
		// The returned value is what MaxFlow.computeMaxFlow returns; flow is overwritten with the
		// edge flows.
		return new MaxFlow().computeMaxFlow(g,s,t,edgeCap,flow);
	}
	
	/**
	 * Computes the longest path length between the given start <code>sNode</code> and the
	 * given end node <code>tNode</code> with an {@link EdgeLayer}.
	 */
	public static int longestPathBetween(Graph g, Node sNode, Node tNode, DataProvider edgeLen,
			DataProvider incidenceOffset, EdgeMap pathLen, NodeMap preds)
	{
		EdgeLayer edgeLayer = new EdgeLayer();
		return edgeLayer.longestPath(g,sNode,tNode,edgeLen,incidenceOffset,pathLen,preds);
	}
	
	// marks all nodes reachable from v over edges whose capacity exceeds their flow
	static void markReachable(Graph g, Node v, DataProvider cap, DataProvider u, NodeMap mark) {
		// The flag is read once on entry; later changes to GraphComponents.cancelled are not seen
		// by this call.
		boolean cancelled = GraphComponents.cancelled;
		// Marking v before the loop stops the recursion from re-entering v through a cycle.
		mark.setBool(v,true);
		for(Edge e = v.firstOutEdge();e != null; e=e.nextOutEdge())
		{
			// Only edges with spare capacity count, e.g. cap 5 and flow 5 gives 0 and the target
			// is not followed. Recursion depth can reach the length of the longest such path.
			if(!mark.getBool(e.target())&&cap.getInt(e)-u.getInt(e)>0) markReachable(g,e.target(),cap,u,mark);
			if (cancelled) break;
		}
	}
	
}
