/*
 * Shortens routed paths after routing. Routed edges are taken largest degree first; an edge whose
 * child segments could be replaced by a route no longer than their count has those segments merged
 * away and is then routed again with EdgeRouter.routeSingle. Merging removes a segment with its
 * reverse and passes the path at its ends on through mergePath and transferPath. A bend end left
 * with two edges is contracted into one edge, and the node is deleted from the graph and the node
 * tree. lastNode holds the edge being compacted and is unmarked after each contraction.
 */
package routing.subgraph;

import java.util.Comparator;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.TreeNode;
import routing.subgraph.tree.ValueNode;

public class PathCompactor {

	private RoutingContext graph;
	private Graph editor;
	private NodeTree nodeStates;
	/**
	 * Set by mergeEdgeList and unmarked by contractDegreeTwoNode, so direct calls to mergeEdges
	 * see whatever it last held.
	 */
	private Edge lastNode = null;

	public PathCompactor(RoutingContext context) {

		graph = context;
		editor = graph.getGraph();
		nodeStates = graph.getNodeTree();
	}

	/**
	 * Orders edges by descending degree: for degrees 5 and 2, compare gives 2 - 5 = -3, so the
	 * degree 5 edge sorts first.
	 */
	class DegreeComparator implements Comparator {

		//sorts in descending order according to degree of edge
		public int compare(Object o1, Object o2) {
			
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;
			
			return graph.getDegree(e2) - graph.getDegree(e1);
		}
	}
	
	//Merges the child edges of each edge whose new route is routable
	// and routes that edge again
	public void mergeEdgeList(EdgeList edges) {
		
		boolean debug = RoutingContext.debugMode;
		
		//Sort by Largest degree first
		sortByDegree(edges);
		EdgeCursor cursor = edges.cursor();
		while(cursor.ok()) {
			
			lastNode=cursor.edge();
			// Locked edges and edges of degree 0 are skipped; an edge also needs child edges and a
			// route no longer than their count to be merged.
			if(!graph.isLocked(lastNode)&&graph.getDegree(lastNode)>=1)
			{

			EdgeList parallelEdges = graph.getChildEdges(lastNode);
			if(parallelEdges != null && EdgeRouter.isRoutable(graph, lastNode))
			{
				// Segments are removed first; routeSingle then works with a fresh PathRouter on
				// the changed graph.
				mergeEdges(parallelEdges);
				EdgeRouter.routeSingle(graph, lastNode);
			}
			
			}
			cursor.next();
			if (debug) break;
		}
	}
	
	//merges each edge of the list
	public void mergeEdges(EdgeList parallelEdges) {
		
		boolean debug=RoutingContext.debugMode;
		EdgeCursor cursor = parallelEdges.cursor();
		while(cursor.ok()) 
		{
			mergeEdge(cursor.edge());
			cursor.next();
			if (debug) break;
		}
	}
	
	//merge individual edges pair
	public void mergeEdge(Edge edge) {

		// Three cases by the tree relation of the ends: source is parent of target, target is
		// parent of source, or neither. The parent end takes the path with mergePath, and each
		// other end gets transferPath with the direction leaving it. Only ends that are bends are
		// contracted.
		boolean debug = RoutingContext.debugMode;
		Edge edgeDual = graph.getReverse(edge);
		graph.getPrevious(edge);
		graph.getNext(edge);
		Node source = edge.source();

		Node target = edge.target();
		TreeNode treeNodeA = nodeStates.getNode(source);
		TreeNode treeNodeB = nodeStates.getNode(target);
		
		merge: {
			if(treeNodeA == treeNodeB.getParent()) {
				
				graph.mergePath(source, edge);
				
				graph.transferPath(target, edgeDual);
				
				editor.removeEdge(edge);
				editor.removeEdge(edgeDual);
				
				if(!graph.isBend(target)) break merge;
				contractDegreeTwoNode(target);
				if (!debug) break merge;
			}
			if(treeNodeB == treeNodeA.getParent()) {
				
				graph.mergePath(target, edgeDual);
				
				graph.transferPath(source, edge);
				
				editor.removeEdge(edge);
				editor.removeEdge(edgeDual);
				
				if(!graph.isBend(source)) break merge;
				contractDegreeTwoNode(source);
				if (!debug) break merge;
			}
			
			graph.transferPath(target, edgeDual);
			graph.transferPath(source, edge);
			
			editor.removeEdge(edge);
			editor.removeEdge(edgeDual);
			
			if(graph.isBend(source)) {
				contractDegreeTwoNode(source);
			    
			}

			if(graph.isBend(target)) {
				contractDegreeTwoNode(target);
			    
			}
		}
		if(LinkedItemList.debugMode) 
		{
			RoutingContext.debugMode = !debug;
		}
	}
	
	// Removes a node of degree 2 by joining its two edges
	private void contractDegreeTwoNode(Node node) {
		
		// Joins the two segments meeting at the node, priorEdge into it and edge out of it, into
		// one edge, then deletes the node from the tree and the graph.
		boolean debug=RoutingContext.debugMode;
		 
		// Nodes that do not have exactly two edges, each with its mirror, are left unchanged.
		if(node.outDegree() != 2) return;
		
		//Get edges connected to a node of degree 2
		Edge edge = graph.getNodeEdges(node).first();
		Edge priorEdge;
		Edge edgeReverse;
		// A virtual first edge is entered from its reverse, whose successor is the outgoing
		// segment. Otherwise the first edge is the outgoing segment and its predecessor is the
		// incoming one.
		if(graph.isVirtual(edge)) {
		
		    priorEdge = graph.getReverse(edge);
		    edge = graph.getSuccessor(priorEdge);
		    edgeReverse = graph.getReverse(edge);
		    if (debug) 
		    { 
		    	edgeReverse = graph.getReverse(edge);
		    	priorEdge = graph.getPrevious(edge);
		    	graph.getReverse(priorEdge);
		    }
		}else{
		
	    edgeReverse = graph.getReverse(edge);
		priorEdge = graph.getPrevious(edge);
		graph.getReverse(priorEdge);
		}
		
		// path1 is the routed edge both segments belong to, and spList is its segment list.
		Edge path1 = graph.getParentEdge(priorEdge);
		EdgeList spList = graph.getSiblingEdges(priorEdge);
		graph.unmarkEdge(path1);
		
		Edge priorDual;
		Edge edgeDual;
		
		split: {
		// When the list holds only these two segments, the routed edge and its reverse are
		// unhidden and used as the replacement instead of a new edge.
		if(spList.size() == 2)
		{
			priorDual = path1;
			edgeDual = graph.getReverse(priorDual);
		    editor.unhideEdge(priorDual);
			if(edgeDual != null) {

				editor.unhideEdge(edgeDual);
			    if (debug) 
			    {
			    	edgeDual = graph.createReverse(priorDual);
			    }
			}
			else 
				edgeDual = graph.createReverse(priorDual);
			graph.setEdgeState(priorDual, false);
			if (!debug) break split;
		}
		//replace both edges by a single edge
		Edge priorEdgeBefore = graph.getPrevious(priorEdge);
		// Otherwise one new edge from priorEdge's source to edge's target takes priorEdge's cell,
		// both old segments leave the list, and partner links between them and their neighbours
		// are moved to the new edge in both directions.
		Edge edgeBefore = graph.getSuccessor(edge);

		priorDual = editor.createEdge(priorEdge.source(),edge.target());
		
		edgeDual = graph.createReverse(priorDual);
		
		ListCell priorNext = 
		spList.insertBefore(priorDual, graph.getListCell(priorEdge));
		graph.setListCell(priorDual, priorNext);
		
		spList.remove(priorEdge);
		spList.remove(edge);

		if(priorEdgeBefore != null) {
			
			if(graph.getPartner(priorEdge) == priorEdgeBefore)
			    graph.setPartner(priorDual, priorEdgeBefore);
			
			if(graph.getPartner(priorEdgeBefore) == priorEdge)
				graph.setPartner(priorEdgeBefore,priorDual);
		}
		
		if(edgeBefore != null) {
			
			if(graph.getPartner(edge) == edgeBefore)
			    graph.setPartner(priorDual, edgeBefore);
			
			if(graph.getPartner(edgeBefore) == edge)
				graph.setPartner(edgeBefore,priorDual);
		}
		
		graph.setParentEdge(priorDual,path1);
		
		}
	
		Node node1 = priorDual.source();
		Node node2= priorDual.target();
		
		TreeNode treeNodeA = nodeStates.getNode(node1);
		TreeNode treeNodeB = nodeStates.getNode(node2);
		
		replace: {
		// Puts the replacement and its reverse at the two ends in place of the old edges; the
		// AtParent variant is used at the end whose tree node is the parent of the other.
		if(treeNodeB == treeNodeA.getParent()) {
			
			graph.replaceEdge(node1, priorEdge, priorDual);	
			graph.replaceEdgeAtParent(node2, edgeReverse, edgeDual);	
			
			if (!debug) break replace;
			
		}
		if(treeNodeA == treeNodeB.getParent()) {
			
			graph.replaceEdgeAtParent(node1, priorEdge, priorDual);
			graph.replaceEdge(node2, edgeReverse, edgeDual);	
			if (debug) 
			{
				graph.replaceEdge(node1, priorEdge, priorDual);	
				graph.replaceEdge(node2, edgeReverse, edgeDual);	
			}
		}
		else {
			
			graph.replaceEdge(node1, priorEdge, priorDual);	
			graph.replaceEdge(node2, edgeReverse, edgeDual);	
		}
		}
		
		// The routed edge being compacted is unmarked once one of its nodes is contracted.
		graph.unmarkEdge(lastNode);
		ValueNode treeNode = nodeStates.getNode(node);
		nodeStates.removeNode(treeNode);
		editor.removeNode(node);
	
	}

	private void sortByDegree(EdgeList edges) {
		edges.sort(new DegreeComparator());
	}
}
