package app.tree;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.GraphSearch;

class PlanarityTester
{
	  Graph graph;

		public boolean testPlanarity(Graph graph) {
			  // The flag is read once on entry, so every check in this method sees only the value
			  // it had when the call began.
			  boolean cancelled = GraphComponents.cancelled;
		    // remember graph for helper functions
		    this.graph = graph;
		    boolean retCode = true;
		    // search for removing edges and nodes
		    GraphSearch removeN = new GraphSearch(graph);

		    // These removals are undone by removeN.removePending() at the end, and only after
		    // removeE's pending edges and the original edge orientation have been restored.
		    removeN.removeNodesAndEdges();

		    // collect the source node for every edge
		    EdgeMap edgeSrc = graph.createEdgeMap();
		    // Sources are recorded before orientEdgesFrom reverses any edge, so the last loop can
		    // put every edge back in its original direction.
		    for (EdgeCursor ec = graph.edges();
		    	ec.ok(); ec.next())
		    {
		      Edge edge = ec.edge();
		      edgeSrc.set(edge, edge.getSource());
		    	if (cancelled) break;
		    }

		    EdgeList[] comps = GraphComponents.groupEdgesByComponent(graph);

		    GraphSearch removeE = new GraphSearch(graph);
		    removeE.removeEdgesOfNodes();
		    // test connected components
		    for (int i = 0; i < comps.length && retCode; i++)
		    {
		      EdgeList compEdges = comps[i];
		      // K3,3 has 9 edges and K5 has 10, so a component with fewer than 9 edges cannot
		      // contain a subdivision of either.
		      if (compEdges.size() < 9)
		      // components with fewer than 9 edges are always planar
		    	{
		    	}
		      else
		      {
		        // Only this component's edges are put back, so the counts and the embedding below
		        // see it alone.
		        GraphSearch.restoreSubgraph(graph, compEdges.edges());

		        // test density: graphs with number of edges > 3 * #vertices - 6 are
		        // non-planar
		        if (graph.edgeCount() <= 3 * graph.nodeCount() - 6)
		        {
		          retCode = tryEmbedBlocks();
		          if (cancelled) retCode = false;
		        }
		        else
		        {
		        retCode = false;
		        }

		        // The component is hidden again so the next one is tested on its own.
		        GraphSearch.removeSubgraph(graph, compEdges.edges());
		      }
			  if (cancelled) break;
		    }
		    removeE.removePending();

		    // restore the original orientation of the edges
		    EdgeCursor ec = graph.edges();
		    while (ec.ok())
		    {
		      Edge edge = ec.edge();
				  if (cancelled) break;
				  if (edgeSrc.get(edge) != edge.getSource())
		        graph.reverseEdge(edge); // reverse
		      ec.next();
			  if (cancelled) break;
		    }
		    graph.disposeEdgeMap(edgeSrc); // release edge source map

		    removeN.removePending();
		    return retCode;
		  }

		  boolean tryEmbedBlocks()
		  {
		    EdgeList block = selectBlocks();
		    // No cycle or no arc sets means there is nothing that could conflict, so the component
		    // counts as planar.
		    if (block.isEmpty()) return true;
		    return embedComponent(block);
		  }

		  boolean embedComponent(EdgeList block)
		  {
			  boolean cancelled = GraphComponents.cancelled;

		    markStep(block);
		    boolean retCode = true;
		    trace(">>>isPlanar");

		    LinkedItemList nodeArcSetList = buildConflictGraph(block);

		    // init
		    for (Cursor cursor = nodeArcSetList.cursor(); cursor.hasNext();)
		    {
		      NodeArcSet node = (NodeArcSet) cursor.element();
		      node.commitTo(graph);
		      cursor.remove();
			  if (cancelled) break;
		    }

		    Cursor cursor = nodeArcSetList.cursor();
		    boolean even = false;
		    boolean forward = true;
		    NodeArcSet najset = null;
		    while  (cursor.hasNext())
		    {
		      najset = (NodeArcSet) cursor.element();
		      // An arc set whose sizes do not match is taken out of the graph while the recursion
		      // embeds a block rerouted by splitBlock, then committed again.
		      even = najset.hasMatchingSizes();
			  if (cancelled) {
				forward = false;
			  	break;
			  }
		      if (!even)
		      {
		        najset.removeFrom(graph);
		        trace( "---findPath--");
		        retCode = embedComponent(splitBlock(block));
		        najset.commitTo(graph);
		        if (!retCode) break;
		      }
		      cursor.remove();
		    }

			// forward is false only when cancellation stopped the loop above.
			if (forward) {
	        // detach all arc sets from the graph again
	        for (cursor = nodeArcSetList.cursor(); cursor.hasNext(); cursor.remove())
	        {
	          ((NodeArcSet) cursor.element()).removeFrom(graph);
	        }
	      }
	      else if (even) {
	        najset.removeFrom(graph);
	        cursor.remove();
	        return retCode;
	      }
	
	      if (retCode)
	      {
	        // assignSides returns true when the arc sets cannot be split between the two sides,
	        // hence the negation.
	        retCode = !assignSides(nodeArcSetList, block);
	      }

		  markStep(block);
	      trace( "<<<isPlanar " + retCode);
		  
	  	  return retCode;
		}
		  

	  // Find all arc sets that have to lie on different sides of the block.
	  // Conflicting arc sets are connected in a helper graph. If that graph is
	  // bipartite, the arc sets can be distributed to the two sides of the
	  // block. Returns true if no such distribution exists.
	  boolean assignSides(LinkedItemList nodeArcSetList, EdgeList block)
	  {
		  boolean cancelled = GraphComponents.cancelled;
	    Graph helper = new Graph();
	    // init map with order index for currently used arcs
	    NodeMap order = collectVertices(block);
	    // init working storage arc sets
	    EdgeMap edgeSetMap = graph.createEdgeMap();
	    ListCell nodeCell = nodeArcSetList.firstNode();
	    while (nodeCell != null)
	    {
	      ((NodeArcSet) nodeCell.value()).reportMatching(order, edgeSetMap);
	      nodeCell = nodeCell.succ();
			if (cancelled) break;
	    }
	    if (!cancelled) nodeCell = nodeArcSetList.firstNode();
	    while (nodeCell != null)
	    {
	      NodeArcSet nas = (NodeArcSet) nodeCell.value();
	      if (cancelled) {
	        // On cancellation the answer comes from the helper graph built so far.
	        boolean retCode = !Bipartite.isBipartite(helper);
	        resetGraph(helper);
	        return retCode;
	      }
	      // -1 until the first block vertex touching nas is met. Vertices before it get index -1,
	      // which is remapped below.
	      int orderCtr = -1;

	        for (EdgeCursor ec = block.edges();
	          ec.ok(); ec.next())
	        {
	          Node n = ec.edge().getSource();
	          // find all outgoing edges and its arc set
	          EdgeCursor outE = n.edges();
	          boolean contains = false;
	          for (; outE.ok();
	            outE.next())
	          {
	            NodeArcSet owner = (NodeArcSet) edgeSetMap.get(outE.edge());
	            if (owner == nas)
	            {
	              contains = true;
	              break;
	            }
	          }

	          // nodes touching the current arc set get even indices
	          if (contains)
	          {
	            orderCtr++;
	            // Example: block vertices a,b,c,d with nas at b and d give a=-1, b=0, c=1, d=2,
	            // and orderCtr ends at 1.
	            order.putInt(n,2 * orderCtr);
	          }
	          else
	          {
	            order.putInt(n,2 * orderCtr + 1);
	          }
	        }
	      
	        for (ListCell nodeCell2 = nodeCell.succ();
	          nodeCell2 != null; nodeCell2 = nodeCell2.succ())
	        {
	          NodeArcSet nas2 = (NodeArcSet) nodeCell2.value();
	          // Start values lie outside every possible index, so an arc set without block
	          // vertices gives a negative difference and no conflict edge.
	          int maxOrd = -3; int minOrd = 2 * orderCtr + 2 * orderCtr + 1;
	          boolean split = false;

	          for (EdgeCursor arcEdges = nas2.arcIterator();
	            arcEdges.ok(); arcEdges.next())
	          {
	            Edge arc = arcEdges.edge();
	            Object objS = order.getObject(arc.getSource());
	            if (objS != null) {
	              int num = order.getInt(arc.getSource());
	              if (num < 0)
	              {
	                // The block is a cycle, so vertices before the first attachment belong to the
	                // segment after the last one.
	                num = 2 * orderCtr + 1;
	              }
	              if (num > 0 && num < 2 * orderCtr)
	              {
	                split = true;
	              }
	              maxOrd = Math.max(maxOrd, num);
	              minOrd = Math.min(minOrd, num);
	            }

	            if (order.getObject(arc.getTarget()) != null)
	            {
	              int num = order.getInt(arc.getTarget());
	              if (num < 0)
	              {
	                num = 2 * orderCtr + 1;
	              }
	              if (num > 0 && num < 2 * orderCtr)
	              {
	                split = true;
	              }
	              maxOrd = Math.max(maxOrd, num);
	              minOrd = Math.min(minOrd, num);
	            }
	          }
	          // test result
	          boolean isDifferent = (maxOrd +1)/2 - minOrd/2 > 1;
	          if (isDifferent && (minOrd != 0 || maxOrd < 2 * orderCtr || split))
	          {
	            // add edge
	            Node nas1N = nas.getCurrent();
	            // Helper nodes are created only for arc sets that take part in at least one
	            // conflict.
	            if (nas1N == null)
	            {
	              nas1N = helper.createNode();
	              nas.setCurrent(nas1N);
	            }
	            Node nas2N = nas2.getCurrent();
	            if (nas2N == null)
	            {
	              nas2N = helper.createNode();
	              nas2.setCurrent(nas2N);
	            }
	            helper.createEdge(nas1N,nas2N);
	          }
	        }
	        nodeCell = nodeCell.succ();
	    }

	    graph.disposeNodeMap(order);
	    graph.disposeEdgeMap(edgeSetMap);

	    // check if connecting nodes are consistent
	    boolean retCode = !Bipartite.isBipartite(helper);
	    resetGraph(helper);
	    return retCode;
	  }

	  LinkedItemList buildConflictGraph(EdgeList block) {
		  boolean cancelled = GraphComponents.cancelled;
	    LinkedItemList conflictGraph = new LinkedItemList();

	    // collect all endpoints
	    NodeMap endPoints = graph.createNodeMap();
	    GraphSearch removeE = new GraphSearch(graph);
	    for (EdgeCursor ec = block.edges();
	      ec.ok(); ec.next())
	    {
	      Edge edge = ec.edge();
	      // Each block vertex is the source of one edge of the oriented block, so sources cover
	      // all block vertices.
	      endPoints.putBoolean(edge.getSource(),true);
	      removeE.removeEdge(edge);
	      if (cancelled) break;
	    }

	    // remove all internal edges
	    for (EdgeCursor ec = graph.edges();
	      ec.ok(); ec.next())
	    {
	      Edge edge = ec.edge();
	      if (cancelled) break;
	      // A chord between two block vertices forms an arc set of its own.
	      if (endPoints.getBoolean(edge.getSource())
	        && endPoints.getBoolean(edge.getTarget()))
	      {
	        NodeArcSet newArcSet = new NodeArcSet();
	        newArcSet.addArc(edge);
	        removeE.removeEdge(edge);
	        conflictGraph.offerFirst((newArcSet));
	      }
	    }

	    // find all components created by removing block
	
	    NodeMap scanedNodes = graph.createNodeMap();
	    
	    for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok();
	      nodeCursor.next())
	    {
	      Node actNode = nodeCursor.node();
	      if (cancelled) return conflictGraph;
	      // Each search starts at a vertex off the block. It stops at block vertices but keeps the
	      // edges leading to them as arcs.
	      if (endPoints.getBoolean(actNode) || scanedNodes.getBoolean(actNode))
	        continue; // already in work list
	      scanedNodes.putBoolean(actNode,true);
	      // scan all connected nodes
	      NodeList workList = new NodeList();
	      workList.offerLast(actNode);
	      NodeArcSet newArcSet = new NodeArcSet(); // arc set for this component
	      while (!workList.isEmpty())
	      {
	        Node popNode = workList.popNode();
	        newArcSet.addNode(popNode);
	        // scan all incoming and outgoing edges
	        for (EdgeCursor ec = popNode.edges();
	          ec.ok(); ec.next())
	        {
	          Edge edge = ec.edge();
	          Node end = edge.getOpposite(popNode);
	          newArcSet.addArc(edge);
	          removeE.removeEdge(edge);
	          if (endPoints.getBoolean(end))
	          {
	            continue; // don't inspect the end node
	          }
	          if (scanedNodes.getBoolean(end)) continue; // already in work list
	          scanedNodes.putBoolean(end,true);
	          workList.offerLast(end);
	        }
	      }
	      // add arc set from scanned nodes to conflict set
	      conflictGraph.offerFirst(newArcSet);
	    }
	    removeE.removePending();

	    graph.disposeNodeMap(scanedNodes);
	    graph.disposeNodeMap(endPoints);

	    return conflictGraph;
	  }

	  public EdgeList selectBlocks()
	  {
		 
	    // build a block
	    EdgeList block = FlowAlgorithms.findCycle(graph, false);
	    if (block.isEmpty()) return block;

	    // orient edges
	    orientBlock(block);

	    // build conflict graph
	    LinkedItemList conflictG = buildConflictGraph(block);

	    // test conflict
	    if (conflictG.size() == 0) return new EdgeList();

	    // With a single arc set the cycle is rerouted through it by splitBlock.
	    if (conflictG.size() == 1)
	    {
	      block = splitBlock(block);
	    }

	    return block;
	  }

	  /* Orient the block in such a way that the first edge has the block-node as
	   * target.
	   */
	  void orientBlock(EdgeList block)
	  {
		  boolean cancelled = GraphComponents.cancelled;
	    if (block.size() > 1)
	    {
	      Edge block_e0 = (Edge) block.elementAt(0); 
	      
	      Edge block_e1 = (Edge) block.elementAt(1); 
	      // If e0's target lies on e1, e0 already runs toward e1, so the walk starts at e0's
	      // source. Otherwise it starts at e0's target and e0 gets reversed.
	      if (block_e0.getTarget() == block_e1.getTarget()
	        || block_e0.getTarget() == block_e1.getSource())
	      {
	        orientEdgesFrom(block, block_e0.getSource());
	        if (!cancelled) return;
	      }
	      orientEdgesFrom(block, block_e0.getTarget());
		  if (!cancelled) return;
	    }

	    if (block.size() == 1)
	    {
	      // A single edge is kept as it is, since it starts at its own source.
	      orientEdgesFrom(block, block.firstEdge().getSource());
	    }
	  }

	  void orientEdgesFrom(EdgeList block, Node source)
	  { 
		  boolean cancelled = GraphComponents.cancelled;
	    /* ring structure has to be build correctly
	     * otherwise source will be not exact identified
	     */
	    EdgeCursor ec = block.edges();
	    // Requires a non-empty block whose consecutive edges share a vertex. Each edge is turned
	    // so it starts where the previous one ends.
	    Edge prevEdge = ec.edge();
	    if (prevEdge.getSource() != source) graph.reverseEdge(prevEdge);
	    ec.next();
	    while (ec.ok())
	    {
	      Edge newEdge = ec.edge();
	      if (newEdge.getSource() != prevEdge.getTarget())
	        graph.reverseEdge(newEdge);
	      prevEdge = newEdge;
	      ec.next();
		  if (cancelled) return;
	    }
	  }

	  NodeMap collectVertices(EdgeList block)
	  {
		  boolean cancelled = GraphComponents.cancelled;
	    NodeMap nMap = graph.createNodeMap();
	    for (EdgeCursor ec = block.edges();
	      ec.ok(); ec.next())
	    {
	      nMap.putBoolean(ec.edge().getSource(), true);
	      if (cancelled) return nMap;
	    }
	    return nMap;
	  }

	  /* Replace the part of block between its first two vertices with further
	   * edges by another path between these vertices.
	   */
	  EdgeList splitBlock(EdgeList block)
	  {
		  boolean cancelled = GraphComponents.cancelled;
	    // find the first two vertices of block with further edges
	    ListCell block_e0 = null; ListCell block_e1 = null;
	    // Requires at least two block vertices with degree above 2. Degree counts all edges
	    // currently in the graph.
	    for (ListCell cell = block.firstNode(); cell != null;)
	    {
	      Node n = ((Edge) cell.value()).getSource();
	      if (cancelled) return block;
	      if (n.degree() > 2)
	      {
	        if (block_e0 == null) block_e0 = cell;
	        else if (block_e1 == null) block_e1 = cell;
	      }
	      cell = cell.succ();
	    }

	    Node start = ((Edge) block_e0.value()).getSource();
	    Node end = ((Edge) block_e1.value()).getSource();
	    
	    // remove the block edges and all edges at the inner vertices of block
	    GraphSearch removeE = new GraphSearch(graph);
	    for (EdgeCursor ec = block.edges();
	      ec.ok(); ec.next())
	    {
	      Edge edge = ec.edge();
		  if (cancelled) break;
	      if (graph.contains(edge))
	        removeE.removeEdge(edge);
					
	      // Edges at every block vertex except start and end are removed, so the new path cannot
	      // pass through other block vertices.
	      if (!(block_e0.value() == edge || block_e1.value() == edge))
	      {
	        Node node = edge.getSource();
	        removeE.removeEdgesAt(node);
	      }
	    }
	    // find a path between the two vertices
	    EdgeList newBlock = PathAlgorithms.findPath(graph, start, end, false);
	    // Oriented from start, the path ends at end, where block_e1 begins.
	    orientEdgesFrom(newBlock, start);
	    // add the block edges before the first vertex to the front
	    for (ListCell cell = block_e0.pred(); cell != null;)
	    {
	      newBlock.offerFirst(cell.value());
	      cell = cell.pred();
	      if (cancelled) return newBlock;
	    }
	    // add the block edges from the second vertex on to the end
	    while (block_e1 != null) {
		  newBlock.offerLast(block_e1.value());
	 	  block_e1 = block_e1.succ();
	 	  if (cancelled) break;
	 	  }
	    removeE.removePending();

	    return newBlock;
	  }


	  void trace(String msg)
	  {
	  }

	  void markStep(EdgeList newBlock)
	  {
	  }

	  void resetGraph(Graph g)
	  {
	  }
	}
