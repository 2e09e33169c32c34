/*
 * Splits the context's graph with a depth-first traversal over its node tree. Edges the traversal
 * removed become the result list and are hidden in the graph, and edges it kept get a reverse
 * created through the context. setup fills the list that getRoutes returns, and clears any earlier
 * result first.
 */
package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;

public class DfsSubgraphAlgorithm implements SubgraphAlgorithm {

	private EdgeList resultEdges = new EdgeList();
	private Graph graph;

	public EdgeList getRoutes()
	{
		return resultEdges;
	}
	
	public void setup(RoutingContext context)
	{
		boolean debug=RoutingContext.debugMode;
		
		graph = context.getGraph();
		resultEdges.clear();

		DfsTraversal dfs = new DfsTraversal(context.getGraph(),context.getNodeTree());
		dfs.run();
		
		resultEdges.addAll(dfs.getRemovedEdges());
		
		EdgeCursor cursor = resultEdges.cursor();
		while(true) {
			if(cursor.ok()) {
				
				Edge edge = cursor.edge();
				graph.hideEdge(edge);
				cursor.next();
				if (debug) break;
				continue;
			}
			cursor = dfs.getKeptEdges().cursor();
			break;
		}

		while(cursor.ok()) {

			Edge edge = cursor.edge();
			context.createReverse(edge);
			cursor.next();
			if (debug) return;
		}
		
		dfs.dispose();	
	}
}
