/*
 * Inserts routed paths into the representation held by a RoutingContext. For each edge to route, a
 * PathRouter finds a sequence of route edges between its endpoints, and applyRoutes dispatches
 * each route edge by type to methods that start a path, cross an existing edge by adding a node,
 * pass through a join node, or close the path. The fields sourceNode, pathList and currentEdge
 * carry the open path between those calls, so a type 0 edge has to come first in a route. When
 * keepEdges is true, one PathRouter serves all edges and is told of each face split through
 * setEdgePath; otherwise it is discarded after each edge.
 */
package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import layout.planar.Face;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.TreeNode;
import routing.subgraph.tree.ValueNode;

public class EdgeRouter {

	/**
	 * Routing context through which reverse, partner, parent and child edge links, node edge lists
	 * and faces are read and set.
	 */
	private RoutingContext graph;
	/**
	 * The context's underlying graph, used to create, change, hide and remove edges and nodes.
	 */
	private Graph editor;
	private NodeTree nodeStates;
	/**
	 * Created on demand in routeAll; it is null between edges when keepEdges is false.
	 */
	private PathRouter pathRouter;
	
	//route path variables
	private Edge sourceNode; 
	/**
	 * sourceNode is the still-open last segment of the path; this field holds the reverse of the
	 * segment most recently closed at a join, crossing or end node.
	 */
	private Edge targetNode; 
	/**
	 * The input edge whose route is being applied; each new segment gets it as parent edge.
	 */
	private Edge currentEdge;
	private boolean keepEdges = true;
	/**
	 * Segments of the current route in order; splitSourceEdge starts the list and splitTargetEdge
	 * stores it as currentEdge's child edges.
	 */
	private EdgeList pathList;

	
	public EdgeRouter(RoutingContext context) {
		
		graph = context;
		editor = graph.getGraph();
		nodeStates = graph.getNodeTree();
	}
	
	//Release the PathRouter
	public void releaseRouter() {
		
		// Only disposes, and the field keeps its reference, so call this once routing is finished.
		if(pathRouter != null)
			pathRouter.dispose();
	}
	
	//When false, the path router is reset after every routed edge
	public void setKeepEdges(boolean keepEdges) {
		this.keepEdges = keepEdges;
	}
	
	public boolean getKeepEdges() {
		return this.keepEdges;
	}
	
	//Routes a single edge with its own path router, without keeping edges
	public static void routeSingle(RoutingContext context, Edge routeEdge) {
		
		// With keepEdges false, routeAll disposes and clears its PathRouter after the edge, so the
		// releaseRouter call below finds nothing left to free.
		EdgeRouter router = new EdgeRouter(context);
		router.setKeepEdges(false);
		EdgeList edgeList = new EdgeList(routeEdge); 
		router.routeAll(edgeList);
		router.releaseRouter();
	}
	
	//Checks whether the route found for the edge is not longer than its child edge list
	public static boolean isRoutable(RoutingContext context, Edge routeEdge) {
		
		// Only measures a route: a fresh PathRouter computes its length into a scratch list and
		// nothing is inserted. The edge counts as routable when that length is at most the number
		// of its child edges; for example, 3 child edges with length 2 give true, and length 4
		// gives false. The child list is read without a null check, which mergeEdgeList does
		// before calling.
		EdgeList path = new EdgeList();
		EdgeList parallelEdges = context.getChildEdges(routeEdge);

		EdgeRouter router = new EdgeRouter(context);
		router.pathRouter = new PathRouter(context);
		router.setKeepEdges(false);
		double pathLength = router.pathRouter.computeRoute(routeEdge, path);
		router.releaseRouter();
		if(pathLength > parallelEdges.size())
			return false;
		return true;
	}
	
	//main routing method: takes list of edges and routes a path
	// between its endpoints
	public void routeAll(EdgeList edgeList) {

		boolean debug=RoutingContext.debugMode;
	
		EdgeCursor cursor = edgeList.cursor();
		while(cursor.ok()) {
			
			// Lazy creation replaces the router dropped after the previous edge when keepEdges is
			// false.
			if(pathRouter==null)
				pathRouter = new PathRouter(graph);
			currentEdge = cursor.edge();
			
			// A self-loop is not searched for; addParallelEdges places the loop and its reverse
			// directly at its node.
			if(currentEdge.isSelfLoop()) {
				addParallelEdges(currentEdge);
				
				if(debug)
				{
				applyRoutes(pathRouter.findRoute(currentEdge.source(),currentEdge.target()));
				}
				
			}
			else {
				applyRoutes(pathRouter.findRoute(currentEdge.source(),currentEdge.target()));
			}
			 
			// Without keepEdges the router is never told of face splits, so it is discarded and
			// the next edge gets a new one.
			if(!keepEdges) {
				pathRouter.dispose();
				pathRouter = null;
			}
			cursor.next();
			
			if (debug) break;
			
		}
	}
	
	//adds the edge and its reverse to the edge list of its source node
	private void addParallelEdges(Edge routeEdge)
	{
		// The edge is unhidden and both directions are put first in the source node's edge list;
		// the reverse ends up ahead of the loop edge because it is added second.
		Node source = routeEdge.source();
		editor.unhideEdge(routeEdge);
		Edge reverseEdge = graph.createReverse(routeEdge);
		EdgeList edgeList = graph.getNodeEdges(source);
		
		edgeList.addFirst(routeEdge);
		edgeList.addFirst(reverseEdge);
		
		if(keepEdges) {
			
			// The loop goes in between the last and the first edge, on the face of the last one's reverse.
			Edge targetEdge = graph.getReverse(edgeList.last());
			setEdgePath(graph.getPath(targetEdge), routeEdge);
		}
	}
	
	//apply the routes found for a path made up of edges 
	private void applyRoutes(EdgeList edgeList) {
		
		// Walks the PathRouter's route edges in order and hands each to the handler for its type.
		// Each handler returns the segment it fixed, whose face is then split.
		boolean debug = RoutingContext.debugMode;
		
		Edge lastEdge = null;
		EdgeCursor cursor2 = edgeList.cursor();
		while(cursor2.ok()) {
			
			Edge e = cursor2.edge();
			int entry = pathRouter.getEdgeType(e);
			
			// Types: 0 starts the path, 1 ends it, 2 crosses an existing edge, and 3 and 4 pass
			// through a join node; any other value aborts with an exception.
			switch(entry) {
			case 0:
				lastEdge = splitSourceEdge(e);
				if (!debug) break;
			case 1:
				lastEdge = splitTargetEdge(e);
				if (!debug) break;
			case 2:
				// Handle crossing edges using subdivision!
				lastEdge = resolveCrossing(e);
				if (!debug) break;
			case 3:
				lastEdge = mergeIntoCluster(e);
				if (!debug) break;
			case 4:
				lastEdge = mergeIntoNode(e);
				if (!debug) break;
			default:
				throw new RuntimeException("Bad routing edge type!");
			}
			// Type 0 returns null, so it is skipped here, because setEdgePath reads the target of
			// the edge it gets. The face used is the PathRouter's path at the route edge's source.
			if(keepEdges && entry != 0) {
				
					setEdgePath(pathRouter.pathAt(e.source()),lastEdge);
			}
			
			cursor2.next();
			
			if (debug) break;
			
		}
	}
	
	//starts a new path at the source of the current edge
	private Edge splitSourceEdge(Edge edge) {
		
		// Opens the first segment, provisionally from the routed edge's source to its target;
		// later steps move its target. It is inserted at the source relative to the edge of the
		// face at e.target() that leaves the source.
		sourceNode = editor.createEdge(currentEdge.source(),currentEdge.target());
		Edge tempEdge = findEdgeBetween(currentEdge.source(), edge.target());
		graph.insertEdge(currentEdge.source(), tempEdge, sourceNode);
		// A new list is made for each routed edge. Each segment keeps its list cell so it can
		// later be replaced in place, as resolveCrossing and contractDegreeTwoNode do.
		pathList = new EdgeList();
		ListCell nodeNext = pathList.appendNode(sourceNode);
		graph.setListCell(sourceNode, nodeNext);
		graph.setParentEdge(sourceNode,currentEdge);
		
		return null;
	}

	//closes the path at the target of the current edge
	private Edge splitTargetEdge(Edge edge) {
		
		// Closes the open segment: its reverse is placed at the routed edge's target beside the
		// face edge leaving the target, and the finished segment list becomes the routed edge's
		// child edges. The returned segment is the one whose face gets split.
		targetNode = graph.createReverse(sourceNode);
		Edge tempEdge = findEdgeBetween(currentEdge.target(), edge.source());
		graph.insertEdge(currentEdge.target(), tempEdge, targetNode);
		
		graph.setChildEdges(currentEdge, pathList);
		return sourceNode;
	}
	
	//continues the path through the node reached by the given edge
	private Edge mergeIntoCluster(Edge edge) {
		
		// Ends the open segment at the join node and starts the next one from there. The reverse
		// goes after the first edge leaving the node, found by walking from the reverse itself.
		// The new segment goes before the partner of that edge, flipped when the partner does not
		// leave the node.
		Node node = pathRouter.getJoinNode(edge);
		editor.changeEdge(sourceNode,sourceNode.source(),node);
		
		targetNode = graph.createReverse(sourceNode);
		Edge edgeOfNode = findEdgeFrom(node,targetNode);
		
		graph.insertEdgeAfter(node, edgeOfNode , targetNode);
		
		// Store current sourceNode before overwriting
		Edge tempSource = sourceNode;
		

			sourceNode = editor.createEdge(node, currentEdge.target());
			Edge next = graph.getPartner(edgeOfNode);
			if (next.source() != node)
			{
				
				next = graph.getReverse(next);
			}
			
			graph.insertEdgeBefore(node, next, sourceNode);
			
		// Links the closed segment to its continuation; mergeIntoNode sets the link the other way
		// round.
		graph.setPartner(tempSource, sourceNode);
		
		ListCell nodeNext = pathList.appendNode(sourceNode);
		graph.setListCell(sourceNode, nodeNext);
		graph.setParentEdge(sourceNode,currentEdge);
		
		// The closed segment is returned so applyRoutes splits its face.
		return tempSource;
	}

	//for merging endpoints of an edge on a path with a node
	private Edge mergeIntoNode(Edge edge) {
		
		// Same steps as mergeIntoCluster, but both insertions are anchored on the face edge from
		// the join node at edge.target(): the reverse goes before that edge's partner (oriented to
		// leave the node), and the new segment goes right after the edge.
		Node node = pathRouter.getJoinNode(edge);
		
		editor.changeEdge(sourceNode,sourceNode.source(),node);
		
		targetNode = graph.createReverse(sourceNode);
		
		Edge nodeEdge = findEdgeBetween(node,edge.target());
		Edge next = graph.getPartner(nodeEdge);
		if (next.source() != node)
		{
			
			next = graph.getReverse(next);
		}
		
		graph.insertEdgeBefore(node, next, targetNode);
		
		// Store current sourceNode before overwriting
		Edge tempSource = sourceNode;
		
		//Create a place to "put" last edge in the path
			sourceNode = editor.createEdge(node, currentEdge.target());
			graph.insertEdgeAfter(node, nodeEdge , sourceNode);
		
		ListCell nodeNext = pathList.appendNode(sourceNode);
		graph.setListCell(sourceNode, nodeNext);
		graph.setParentEdge(sourceNode,currentEdge);
		// Here the new segment points to the closed one, the opposite of the link mergeIntoCluster
		// sets.
		graph.setPartner(sourceNode,tempSource);
		
		return tempSource;
	}
	
	//splits a crossed edge with a new node and continues the path from that node
	private Edge resolveCrossing(Edge edge) {
		
		// Splits the crossed edge with a new node and routes the path through it. The halves
		// node-to-newNode and newNode-to-node2 take the crossed edge's place in node edge lists,
		// in its parent's child list and in partner links, and the crossed edge and its reverse
		// are then released.
		boolean debug = RoutingContext.debugMode;
		Edge crossingEdge = pathRouter.getCrossedEdge(edge);
		Edge crossingReverseEdge = graph.getReverse(crossingEdge);
		Node node = crossingEdge.target();
		Node node2 = crossingEdge.source();
		Node nodeDummy = null;
		ValueNode treeNodeA = nodeStates.getNode(node);
		ValueNode treeNodeB = nodeStates.getNode(node2);
		
		boolean isRevered = false;
		// When the crossed edge's source is the tree parent of its target, ends, tree nodes and
		// directions are swapped so treeNodeA is the parent side, and isRevered records the swap.
		// Example: crossed edge x to y, with x the parent of y, gives node = x and node2 = y.
		if(treeNodeB == treeNodeA.getParent())
		{
			isRevered = true;
			// swap crossingEdge with crossingReverseEdge
			nodeDummy = node;
			node = node2;
			node2 = nodeDummy;
			ValueNode tempTreeNode = treeNodeA;
			treeNodeA = treeNodeB;
			treeNodeB = tempTreeNode;
			
			Edge tempEdge = crossingReverseEdge;
			crossingReverseEdge = crossingEdge;
			crossingEdge = tempEdge;

		}
		
		Node newNode;
		Edge newSourceEdge;
		Edge newTargetEdge;
		Edge newSourceReverse;
		Edge newTargetReverse;
		
		//create a new node in the treenode hierarchy
		if(treeNodeA == treeNodeB.getParent())
		{
			// Parent and child ends: the new node becomes a child of the parent end's tree node.
			newNode = editor.createNode();
			graph.addNode(newNode);
			
			TreeNode crossNode = nodeStates.createChild(treeNodeA, newNode);
			treeNodeA.addChild(crossNode);
						
			// The non-virtual direction decides whose parent child list gets the crossed edge
			// replaced by its two halves.
			if(!graph.isVirtual(crossingReverseEdge))
			{
				Edge oldPath = graph.getSuccessor(crossingReverseEdge);
				Edge newEdge = graph.getPartner(crossingReverseEdge);
				Edge edge1 = graph.getParentEdge(crossingReverseEdge);
				EdgeList crossList = graph.getChildEdges(edge1);
				graph.markEdge(edge1);
				newSourceEdge = editor.createEdge(node,newNode);
				newSourceReverse = graph.createReverse(newSourceEdge);
				newTargetEdge = editor.createEdge(newNode,node2);
				newTargetReverse = graph.createReverse(newTargetEdge);
				graph.setParentEdge(newSourceEdge,edge1);
				graph.setParentEdge(newTargetEdge,edge1);
				
				// Both halves are inserted before the old edge's cell, which keeps path order, and
				// that cell is then removed; each half stores its own cell.
				ListCell nodeNext = crossList.insertBefore(newSourceEdge, graph.getListCell(crossingReverseEdge));
				graph.setListCell(newSourceEdge, nodeNext);
				ListCell nodeNext2 = crossList.insertBefore(newTargetEdge, graph.getListCell(crossingReverseEdge));
				graph.setListCell(newTargetEdge, nodeNext2);
				crossList.remove(crossingReverseEdge);

				graph.setPartner(newSourceEdge, newEdge);
				
				// The successor's partner link, if it has one, is moved to the half ending at
				// node2.
				if(oldPath!=null)
					if(graph.getPartner(oldPath)!=null)
				{
					graph.setPartner(oldPath, newTargetEdge);
				}
			}
			else
			{
				Edge oldPath = graph.getPrevious(crossingEdge);
				Edge newEdge = graph.getPartner(crossingEdge);
				
				Edge edge1 = graph.getParentEdge(crossingEdge);
				EdgeList crossList2 = graph.getChildEdges(edge1);
				graph.markEdge(edge1);
				newSourceReverse = editor.createEdge(newNode,node);
				newSourceEdge = graph.createReverse(newSourceReverse);
				
				newTargetReverse = editor.createEdge(node2,newNode);
				newTargetEdge = graph.createReverse(newTargetReverse);
				
				
				graph.setParentEdge(newSourceReverse,edge1);
				graph.setParentEdge(newTargetReverse,edge1);
				// Mirror of the other branch: the crossed edge runs from node2 to node, so the
				// half from node2 is inserted first, then the half into node.
				ListCell nodeNext = crossList2.insertBefore(newTargetReverse, graph.getListCell(crossingEdge));
				graph.setListCell(newTargetReverse, nodeNext);
				ListCell nodeNext2 = crossList2.insertBefore(newSourceReverse, graph.getListCell(crossingEdge));
				graph.setListCell(newSourceReverse, nodeNext2);
				crossList2.remove(crossingEdge);

				graph.setPartner(newSourceReverse, newEdge);
				if(oldPath!=null)
					if(graph.getPartner(oldPath)!=null)
				{
					graph.setPartner(oldPath, newTargetReverse);
				}
			}
				
			graph.replaceEdgeAtParent(node, crossingReverseEdge, newSourceEdge);
			graph.getNodeEdges(newNode).add(newSourceReverse);
			graph.replaceEdge(node2, crossingEdge, newTargetReverse);
			graph.getNodeEdges(newNode).add(newTargetEdge);
			
			releaseEdge(crossingReverseEdge);
			
			releaseEdge(crossingEdge);
		}
		else
		{
			// Ends that are not parent and child: the new node is added under the parent of
			// treeNodeA.
			newNode = editor.createNode();
			graph.addNode(newNode);
			
			ValueNode parentNode = (ValueNode) treeNodeA.getParent();
			TreeNode crossNode = nodeStates.createChild(parentNode, newNode);
			parentNode.addChild(crossNode);
			
			if(!graph.isVirtual(crossingReverseEdge))
			{
				newSourceEdge = editor.createEdge(node,newNode);
				newSourceReverse = graph.createReverse(newSourceEdge);
				newTargetEdge = editor.createEdge(newNode,node2);
				newTargetReverse = graph.createReverse(newTargetEdge);
				
				Edge cost = graph.getParentEdge(crossingReverseEdge);
				// A crossed edge without a parent edge becomes a parent itself, with a fresh child
				// list of the two halves, and is marked. With a parent, the halves replace it in
				// that parent's list.
				if(cost==null)
				{
					EdgeList tempList = new EdgeList();
					graph.setChildEdges(crossingReverseEdge, tempList);
					ListCell l = tempList.appendNode(newSourceEdge);
					
					graph.setListCell(newSourceEdge, l);
					
					ListCell nextNode = tempList.appendNode(newTargetEdge);
					graph.setListCell(newTargetEdge, nextNode);
					
					graph.setParentEdge(newSourceEdge, crossingReverseEdge);
						graph.setParentEdge(newTargetEdge, crossingReverseEdge);
						
					graph.markEdge(crossingReverseEdge);
				}
				if(cost!=null || debug)
				{
					graph.markEdge(cost);
					
					EdgeList tempList = graph.getChildEdges(cost);
					
					Edge oldPath = graph.getSuccessor(crossingReverseEdge);
					Edge edge1 = graph.getPrevious(crossingReverseEdge);

					ListCell l = tempList.insertBefore(newSourceEdge, graph.getListCell(crossingReverseEdge));
					graph.setListCell(newSourceEdge, l);
					
					ListCell nodeNext2 = tempList.insertBefore(newTargetEdge, graph.getListCell(crossingReverseEdge));
					graph.setListCell(newTargetEdge, nodeNext2);
					
					tempList.remove(crossingReverseEdge);
					
					graph.setParentEdge(newSourceEdge, cost);
					graph.setParentEdge(newTargetEdge, cost);
						
					// Neighbours whose partner was the crossed edge are relinked to the half on
					// their side: the successor to the half ending at node2, the predecessor to
					// the half starting at node.
					if(oldPath!=null)
						if(graph.getPartner(oldPath)==crossingReverseEdge)
					{
						graph.setPartner(oldPath, newTargetEdge);
					}
					
					if(edge1!=null)
						if(graph.getPartner(edge1)==crossingReverseEdge)
					{
						graph.setPartner(edge1, newSourceEdge);
					}
				
				}
			}
			//the opposite edge is virtual
			else
			{
				newTargetReverse = editor.createEdge(node2,newNode);
				newTargetEdge = graph.createReverse(newTargetReverse);
				
				
				newSourceReverse = editor.createEdge(newNode,node);
				newSourceEdge = graph.createReverse(newSourceReverse);
				Edge cost = graph.getParentEdge(crossingEdge);
				if(cost==null)
				{
					EdgeList tempList = new EdgeList();
					graph.setChildEdges(crossingEdge, tempList);
					ListCell l = tempList.appendNode(newTargetReverse);
					
					graph.setListCell(newTargetReverse, l);
					
					ListCell l2 = tempList.appendNode(newSourceReverse);
					graph.setListCell(newSourceReverse, l2);
					
					graph.setParentEdge(newTargetReverse, crossingEdge);
						graph.setParentEdge(newSourceReverse, crossingEdge);
						
					graph.markEdge(crossingEdge);
				}
				if(cost!=null || debug)
				{
					graph.markEdge(cost);
					
					EdgeList tempList = graph.getChildEdges(cost);
					
					Edge oldPath = graph.getSuccessor(crossingEdge);
					Edge edge1 = graph.getPrevious(crossingEdge);

					ListCell l = tempList.insertBefore(newTargetReverse, graph.getListCell(crossingEdge));
					graph.setListCell(newTargetReverse, l);
					
					ListCell l2 = tempList.insertBefore(newSourceReverse, graph.getListCell(crossingEdge));
					graph.setListCell(newSourceReverse, l2);
					
					tempList.remove(crossingEdge);
					
					graph.setParentEdge(newTargetReverse, cost);
					graph.setParentEdge(newSourceReverse, cost);
						
					// Same relinking for the direction running from node2 to node: the successor
					// goes to the half into node, the predecessor to the half from node2.
					if(oldPath!=null)
						if(graph.getPartner(oldPath)==crossingEdge)
					{
						graph.setPartner(oldPath, newSourceReverse);
						
					}
					if(edge1!=null)
						if(graph.getPartner(edge1)==crossingEdge)
					{
						graph.setPartner(edge1, newTargetReverse);
					}
				
				}
			}
			
			graph.replaceEdge(node, crossingReverseEdge, newSourceEdge);
			graph.getNodeEdges(newNode).add(newSourceReverse);
			graph.replaceEdge(node2, crossingEdge, newTargetReverse);
			graph.getNodeEdges(newNode).add(newTargetEdge);
			
			releaseEdge(crossingReverseEdge);
			releaseEdge(crossingEdge);
		}
		graph.markEdge(currentEdge);
		
		// The open segment now ends at the crossing node and its reverse is placed there; a new
		// open segment leaves the node toward the routed edge's target.
		editor.changeEdge(sourceNode,sourceNode.source(),newNode);
		Edge tempSource = sourceNode;
		Edge tempSourceDual = graph.createReverse(tempSource);
		
		// The entering and leaving segments are anchored on different halves, and the swap flips
		// which half each one uses. Unswapped, the reverse goes before newTargetEdge and the new
		// segment before newSourceReverse.
		if(isRevered)
		{
		graph.insertEdgeBefore(newNode, newSourceReverse, tempSourceDual);
		if(debug)
			graph.insertEdgeBefore(newNode, newTargetEdge, tempSourceDual);
		}
		else
		{
			graph.insertEdgeBefore(newNode, newTargetEdge, tempSourceDual);
		}
		sourceNode = editor.createEdge(newNode, currentEdge.target());
		
		if(isRevered)
		{
		graph.insertEdgeBefore(newNode, newTargetEdge, sourceNode);
		if(debug)
			graph.insertEdgeBefore(newNode, newSourceReverse, sourceNode);
		}
		else
		{
			graph.insertEdgeBefore(newNode, newSourceReverse, sourceNode);
		}
		graph.setParentEdge(sourceNode,currentEdge);
		ListCell nodeNext = pathList.appendNode(sourceNode);
		graph.setListCell(sourceNode, nodeNext);
		
		return tempSource;
		
	}
	
	//walks around from the given edge until an edge leaving the given node is found
	private Edge findEdgeFrom(Node source, Edge tempEdge) {
		
		// Steps with nextAtNode, starting after tempEdge, and stops at the first edge whose source
		// is the given node. Such an edge must be reachable, because the loop has no other exit.
		boolean debug=RoutingContext.debugMode;
		
		Edge previousEdge = graph.nextAtNode(tempEdge);
		while(previousEdge.source() != source) {
			previousEdge = graph.nextAtNode(previousEdge);
			if (debug) return previousEdge;
			if (debug) break;
		}
		return previousEdge;
	}
	
	//find the first edge of the path at targetNode that comes out of sourceNode
	private Edge findEdgeBetween(Node sourceNode, Node targetNode) {
		
		// Scans the PathRouter's face at targetNode and returns the first edge leaving sourceNode,
		// or null when that face has none.
		Edge returnEdge = null;
		EdgeCursor edgeCursor = pathRouter.pathAt(targetNode).edges();
		while(edgeCursor.ok()){
			Edge e = edgeCursor.edge();
			if(e.source()== sourceNode) {
				returnEdge = edgeCursor.edge();
				break;
				}
			edgeCursor.next();
		}
		return returnEdge;
	}
	
	//splits the path at the given edge and passes the parts to the PathRouter
	private void setEdgePath(Face path, Edge targetEdge) {
		
		// At a bend node the face is split with that node passed along; otherwise only the face
		// and edge are used. The old face and its pieces are then handed to the PathRouter through
		// setPaths.
		Face[] edgePath;
		Node edgeNode = targetEdge.target();
		
		//check if there was the case of a bend
		if(graph.isBend(edgeNode))
		{
			edgePath = graph.splitPathAt(path,targetEdge, edgeNode);
			if (RoutingContext.debugMode) edgePath = graph.splitPath(path,targetEdge);
			
		}
		else
		{
			edgePath = graph.splitPath(path,targetEdge);
		}
		
		pathRouter.setPaths(path, edgePath);
	}
	
	/**
	 * Takes a replaced edge out of the graph, deleting it when the context reports it removable.
	 */
	private void releaseEdge(Edge edge) {
		
		if(graph.isRemovable(edge)) {
			editor.removeEdge(edge);
			if (RoutingContext.debugMode) return;
		}
		editor.hideEdge(edge);
	}
	
}
