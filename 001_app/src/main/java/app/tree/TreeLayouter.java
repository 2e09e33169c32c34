package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/**
* A class for building a tree out of the vertices and edges of an undirected graph.
* The top-level method of this class is <code>findRoot</code>.
*/
class TreeLayouter
  {
  
  public TreeLayouter( Graph g )
  { graph = g;
  }

  /**
   * Assumes the graph has a first node with at least one non-loop edge; otherwise startEdge stays
   * null and buildTree fails when it reads the edge's ends.
   */
  public NodeList findRoot()
  /*  Find a start edge for constructing a tree: the first non-loop edge of the
      graph's first node. Its two ends become the starting points of the traversal
      that builds the tree.
	*/
  {
    Node nd = graph.firstNode();
    EdgeCursor ec = nd.edges();
    Edge e, startEdge = null;
    
    for ( ; ec.ok(); )
      { e = ec.edge();
        if ( e.isLoop() )
          ec.next();
        else
          { startEdge = e;
            break;
          }
      }
    
    return buildTree(startEdge);
  }
  
  /**
  * Build a tree starting from the two ends of the given edge.
  * @return the nodes of the graph in traversal order.
  */
  public NodeList buildTree(Edge start)
  {
    boolean df = GraphComponents.cancelled;
    
	  NodeList tree = new NodeList();
	
	  visited = graph.createNodeMap();
	  infos   = graph.createNodeMap();
	  parents = graph.createNodeMap();
    bestEdges = graph.createNodeMap();
    visitedEdges = graph.createEdgeMap();
    
    // Step 1: DFS numbering of the nodes, starting at the ends of the start edge:
    Node nroot = start.getSource();
    Node r = start.getTarget();
    // Both ends record the start edge as their parent, so walks along parent edges stop at the
    // start edge.
    parents.put(r, start);
    parents.put(nroot, start);
    
	  NodeCursor nc = graph.nodes();
    while (nc.ok())
      { 
        // Every node needs a NodeInfo before numbering, because assignNumbers reads the info of
        // each neighbour; a fresh info has index 0, meaning unnumbered.
        infos.put(nc.current(), new NodeInfo());
        if (df)
          break;
        nc.next();
        if (df)
          break;
      }
    
	  NodeInfo info = (NodeInfo)infos.getObject(r);
	  // The target gets index 1 and the source index 2, so the DFS from the source treats the
	  // target as already numbered and the start edge acts as the root of the DFS tree.
	  info.index = 1;
    info.low = 1;
	  assignNumbers(nroot, (NodeInfo)infos.getObject(nroot), 2);
    // Both ends are marked visited before the traversal, which makes collectPath stop at them.
    visited.putBoolean(nroot, true);
	  visited.putBoolean(r   , true);
	  visitedEdges.putBoolean(start, true);
	  
		NodeList fringeList = new NodeList();//Using a list instead of a stack for the tree-building traversal.
								  //At any given point in traversing our graph, this list is the fringe.
	  fringeList.addLast(r);
	  fringeList.addLast(nroot);

    Node n = null;
    Edge edge;
	  NodeList neighboringPathList = new NodeList();// Nodes of the path collected for the current edge.
    ListCell lc = fringeList.firstCell();
    ProcessNodes:
    while (lc != null)
    {
      n = (Node) lc.getInfo();
		  tree.add(n);
      EdgeCursor ec = n.edges();
      ProcessEdges:
      while (ec.ok())
      {
        edge = ec.edge();
        boolean b = visitedEdges.getBoolean(edge);
        if (df)
          break ProcessEdges;
        if (!b)
          { visitedEdges.putBoolean(edge, true);
            Node child = edge.opposite(n);
        		if (n != child)
        			{//Edge lead to a non-loop
                neighboringPathList.clear();
                // An edge that is the child's DFS parent edge is a tree edge: follow the low-point
                // edges from the child until a visited node is met.
                if(parents.getObject(child) == edge)
        					  collectPath(child, neighboringPathList, bestEdges);
                else
                  { int i = ((NodeInfo)infos.getObject(child)).index;
				            // A back edge is followed only from the end with the smaller index, so
				            // each path is collected once, walking parent edges up from the deeper
				            // node.
				            if(((NodeInfo)infos.getObject(n)).index < i)
                      collectPath(child, neighboringPathList, parents);
                  }
  
                
        				ListCell lc2 = neighboringPathList.firstCell();
        				while (lc2 != null)
        				{
          				// Every node is inserted directly after the current cell, so the path ends
          				// up reversed in the fringe and is processed before the rest of the
          				// fringe.
          				fringeList.insertAfter(lc2.getInfo(), lc);
          				lc2 = lc2.next();
                  if (df)
                    break ProcessNodes;
        				}
                
            }// Edge lead to a non-loop
      }// If edge not visited
      ec.next();
      if (df)
        continue ProcessEdges;
    }// ProcessEdges loop
    lc = lc.next();
    if (df)
      break ProcessNodes;
  }// ProcessNodes loop
  
      
    graph.disposeNodeMap(visited);
    graph.disposeNodeMap(infos);
    graph.disposeNodeMap(parents);
    graph.disposeNodeMap(bestEdges);
    graph.disposeEdgeMap(visitedEdges);
    
    // In debug mode the shared flag is flipped relative to its value at entry.
    if (LinkedItemList.debugMode)
      GraphComponents.cancelled = !df;

    return tree;
  }
  
  Graph graph;
  NodeMap
          infos
         ,visited
         ,parents// Useful for getting from a node back towards the start edge.
		 ,bestEdges// Mapping a node into the edge through which its low number was reached.
		 ,spareMap;
	EdgeMap visitedEdges;

  
  /**
    * Assign index and low numbers arising from a DFS traversal, in the scheme developed by Hopcroft & Tarjan.
    * @return the next free index number.
    */
  private int assignNumbers(Node n, NodeInfo info, int cur)
  {
    boolean df = GraphComponents.cancelled;

    info.index = cur;
    info.low = cur;
    cur++;

    NodeInfo nodeInfo;
    Edge child;
    EdgeCursor ec = n.edges();
    ProcessChildren:
    while ( ec.ok() )
      { child = ec.edge();
        Node nodeNeighbor = child.opposite(n);
        if (nodeNeighbor != n)
        { nodeInfo = (NodeInfo)infos.getObject(nodeNeighbor);
          
          // An unnumbered neighbour is a tree child: record its parent edge, number it
          // recursively, then take up its low number together with the edge that led to it.
          if (nodeInfo.index == 0)// child is White
            { parents.put(nodeNeighbor, child);
              cur = assignNumbers(nodeNeighbor ,nodeInfo, cur);
              if (nodeInfo.low < info.low)
              {
                info.low = nodeInfo.low;
                bestEdges.put(n, child);
                if (df && nodeInfo.index < info.low)
                { info.low = nodeInfo.index ;
                  bestEdges.put(n, child);
                }
              }
            }
          else if (nodeInfo.index < info.low)
          { info.low = nodeInfo.index ;
            bestEdges.put(n, child);
          }
        }
        ec.next();
        if (df)
          break ProcessChildren;
      }
    return cur;
  }

  static class NodeInfo
    { int index// The DFS index of the node; 0 while not yet numbered.
        ,low;
    }// NodeInfo

  /**
    * Collect the not yet visited nodes on the path from n, following the edges of the given map,
    * and mark these nodes and edges as visited.
    */
  private void collectPath(Node n, NodeList nList, NodeMap parents)
  {
      boolean df = GraphComponents.cancelled;
      // Stops at the first visited node; the edge into that node is marked visited, but the node
      // itself is not added to the list.
      while (!visited.getBoolean(n))
      {
        Edge edge = (Edge) parents.getObject(n);
        {
          nList.addLast(n);
          visited.putBoolean(n, true);
          visitedEdges.putBoolean(edge, true);
        }
        n = edge.opposite(n);
        if (df)
          break;
      }
  }
}
