/*
 * Builds a cyclic node order for a circular layout. nodeEdges stores the graph in the shared field
 * and, unless flagged, adds temporary edges that link components. It then calls buildOrdering,
 * which repeatedly removes a smallest-degree node and adds edges among that node's neighbors.
 * buildOrdering takes the path from PathAlgorithms.findCriticalPath on the reduced graph and lets
 * assignPorts insert the nodes left out of that path. The temporary edges are removed before
 * nodeEdges returns, and several loops stop early if BaseCircularLayouter.interrupted was set on
 * entry.
 */
package graph.layout.augment;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.tree.EdgeProvider;
import app.tree.GraphComponents;
import app.tree.PathAlgorithms;
import app.util.AbstractPredicate;
import app.util.GraphSearch;
import app.util.queue.NodeQueue;

class GraphRouter implements EdgeProvider {
    /**
     * Set by nodeEdges and read by buildOrdering and assignPorts, so nodeEdges must run before
     * them.
     */
    Graph graph;
    boolean flagged = false;
    boolean enabled = false;

    public GraphRouter() {
    }
	public NodeCursor nodeEdges(Graph g)
    {
		// The interrupted flag is read once here, so a change during this call is not seen; the
		// loops that build the order break early when it was set.
		boolean aborted = BaseCircularLayouter.interrupted;
		graph=g;
		NodeList list;
		EdgeList edgeList = new EdgeList();
		// The returned list of added linking edges is kept so that exactly those edges can be
		// removed after ordering.
		if (!isFlagged())
		edgeList=GraphComponents.connectComponents(g);
		// Component link edges go into the same list, so the removal loop below deletes them too.
		if (!hasFlag())
			edgeList.append(GraphComponents.computeComponentLinks(g));
		list=buildOrdering();
		// remove the temporarily added edges again
		while(!edgeList.isEmpty())
		{
			g.removeEdge(edgeList.popEdge());
		}
        return list.nodes();
    }

	/**
	 * Disabling also clears flagged, and setFlagged(true) sets enabled, so through these setters
	 * flagged never stays true while enabled is false.
	 */
	public void setEnabled(boolean value)
	{
		enabled=value;
		if (!enabled)
			flagged=false;
	}

	public boolean isFlagged()
	{
		return flagged;
	}
	public void setFlagged(boolean flag)
	{
		flagged=flag;
		if (flagged)
			enabled=true;
	}
	public boolean hasFlag()
	{
		return flagged;
	}
NodeList buildOrdering()
{
    boolean aborted = BaseCircularLayouter.interrupted;
    // Graphs with fewer than three nodes get their own node order back, with no peeling and no
    // call to assignPorts.
    if (graph.nodeCount()<3)
                                {
				return new NodeList(graph.nodes());
			    }
				NodeMap level=graph.createNodeMap();
				NodeMap inCore=graph.createNodeMap();
				EdgeMap longEdges=graph.createEdgeMap();
				// Priorities are node degrees, which the added edges can raise above the largest
				// degree of the input, though never to the number of nodes.
				NodeQueue nodeQ=new NodeQueue(graph,new DegreeMeasure(),0,graph.nodeCount());
				// lev counts the nodes still in the core and also tags each round. It drops by one
				// per removed node, so five nodes give two rounds (lev 5 and 4) and leave three.
				int lev= graph.nodeCount();
				EdgeList segEdges=new EdgeList();
				EdgeList addList=new EdgeList();
				GraphSearch traverser=new GraphSearch(graph);
				// repeatedly take out a node of smallest degree until three nodes are left
				while (lev>3)
				{
				Node startNode=nodeQ.removeMin();
				// Each removed node gathers its own edges.
				addList.clear();
				Integer val = new Integer(lev);
				NodeCursor cursor= startNode.neighbors();
				while(cursor.ok())
				{
				// Each neighbor of the current node is tagged with lev. Because lev is new every
				// round, tags from earlier rounds never match, so the map needs no clearing.
				level.put(cursor.node(),val);
				inCore.putBoolean(cursor.node(),false);

				cursor.next();
				if (aborted)break;
				}
				cursor= startNode.neighbors();

				while(cursor.ok())
				{
				EdgeCursor edgeCursor=cursor.node().outEdges();
				while(edgeCursor.ok())
				{
				Edge e=edgeCursor.edge();
				// A target tagged lev is another neighbor of startNode, so this collects the
				// existing edges among the neighbors and marks both ends as covered.
				if (level.getInt(e.target())==lev)
				{
					addList.add(e);
					inCore.putBoolean(e.source(),true);
					inCore.putBoolean(e.target(),true);
				}
				edgeCursor.next();
				if (aborted) break;
			}
			cursor.next();
		}
		// The neighbors should end up joined by at least degree-1 edges. Example: four neighbors
		// with no edges between them give 0 < 3; pairing uncovered ones adds two edges, and the
		// last step adds the third.
		if (addList.size()<(startNode.degree()-1))
		{
			Node linkNode=null;
			cursor= startNode.neighbors();
			while(cursor.ok())
			{
				Node node=cursor.node();
			if(level.getInt(node)==lev&&!inCore.getBoolean(node))
			{
			if(linkNode==null)
			{
				linkNode=node;
			}
			else
			{
			Edge linkEdge=graph.createEdge(linkNode,node);
			longEdges.putBoolean(linkEdge, true);
			addList.add(linkEdge);
			linkNode=null;
			}
		}
		cursor.next();
				}
				// A leftover unpaired neighbor is linked to the first other neighbor it has no
				// edge to.
				if (linkNode!=null)
				{
					cursor= startNode.neighbors();
					while(cursor.ok())
					{
						Node node=cursor.node();
						if (node!=linkNode&&node.edgeTo(linkNode)==null)
						{
							Edge linkEdge=graph.createEdge(linkNode,node);
							longEdges.putBoolean(linkEdge, true);
							addList.add(linkEdge);
							break;
						}
						cursor.next();
					}
				}
				// If the count is still short, the lowest-degree neighbor is linked to further
				// neighbors until degree-1 edges exist.
				if (addList.size()<(startNode.degree()-1))
				{
					int min=Integer.MAX_VALUE;
					Node minNode=null;
					cursor= startNode.neighbors();
					while(cursor.ok())
					{
						Node node=cursor.node();
						if (node.degree()<min)
						{
							minNode=node;
							min=node.degree();
						}
						cursor.next();
						if (aborted)break;
					}
					cursor= startNode.neighbors();
				while(cursor.ok())
				{
					Node newNode=cursor.node();
					if (minNode.edgeTo(newNode)==null&&minNode!=newNode)
					{
						Edge linkEdge=graph.createEdge(minNode,newNode);
						longEdges.putBoolean(linkEdge, true);
						addList.add(linkEdge);
						if (addList.size()>=(startNode.degree()-1)) break;
					}
				cursor.next();
				}
			}
		}
		cursor= startNode.neighbors();

		while(cursor.ok())
		{
		// Neighbors lose their edge to startNode, so their degree priority drops, while both ends
		// of each newly created edge gain one.
		nodeQ.decreasePriority(cursor.node());
					cursor.next();
				if (aborted) break;
		}
		EdgeCursor newEdgeCursor =addList.edges();
		while (newEdgeCursor.ok())
		{
	Edge e =newEdgeCursor.edge();
	if(longEdges.getBoolean(e))
 {
		nodeQ.increasePriority(e.source());
		nodeQ.increasePriority(e.target());
 }
				newEdgeCursor.next();
				if (aborted) break;
			}

		segEdges.append(addList);
		// startNode stays hidden for the remaining rounds and is restored by unhideAll after the
		// loop.
		traverser.hide(startNode);
		lev--;
	}
	traverser.unhideAll();
	nodeQ.dispose();
	 // Created edges are deleted and collected original edges are hidden before the path search;
	 // edges whose graph is already null are skipped.
	 EdgeCursor newEdgeCursor =segEdges.edges();
	 while ( newEdgeCursor.ok())
		{
			Edge edgeg =newEdgeCursor.edge();
			Graph g= edgeg.graph();
		if (g!=null)
		{
		if (longEdges.getBoolean(edgeg))
		{
			graph.removeEdge(edgeg);
		}
		else graph.hideEdge(edgeg);
	}
	newEdgeCursor.next();
	}
	EdgeList paths =PathAlgorithms.findCriticalPath(graph);

	NodeList ret=new NodeList();
 	// Example: with first=(a,b) and second=(b,c), a is not shared, so the walk starts at a, and
 	// opposite() then yields b and c in path order.
 	Edge first=(Edge)paths.elementAt(0);
	Edge second=(Edge)paths.elementAt(1);
 Node node;
 // start at the end of the first edge that is not shared with the second one
 if (first.source()!=second.source()&&first.source()!=second.target())
  node=first.source();
 else
  node=first.target();
 ret.add(node);
	newEdgeCursor =paths.edges();
 while(newEdgeCursor.ok())
 {
			node=newEdgeCursor.edge().opposite(node);
 			ret.add(node);
				 newEdgeCursor.next();
				 if(aborted) break;
    }
	 // Hidden original edges, recognized by a null graph and no created-edge mark, are put back,
	 // while deleted created edges stay out.
	 newEdgeCursor =segEdges.edges();
 while (newEdgeCursor.ok())
{
	 Edge edgeg =newEdgeCursor.edge();
	 if (!longEdges.getBoolean(edgeg) && edgeg.graph()==null)
	 graph.reinsertEdge(edgeg);
	 newEdgeCursor.next();
    }
					 graph.disposeNodeMap(inCore);
					  graph.disposeEdgeMap(longEdges);
					  graph.disposeNodeMap(level);
					  assignPorts(ret);
					return ret;
				
					}
		// inserts the nodes missing from the order next to an already placed neighbor
		void assignPorts(NodeList orderList)
		{
    boolean aborted = BaseCircularLayouter.interrupted;
    // There is nothing to insert when the order already has as many entries as the graph has
    // nodes.
    if (orderList.size()>=graph.nodeCount())
    return;
 NodeMap orderCellMap=graph.createNodeMap();
 ListCell orderCell=orderList.firstCell();
 while (orderCell!=null)
 { orderCellMap.put((Node)orderCell.info(),orderCell);
   orderCell=orderCell.next();
   if (aborted) return;
 }
 // Nodes with the most already placed neighbors are placed first; the order grows, so the count
 // is bounded by the number of nodes only.
 NodeQueue connectQ=new NodeQueue(graph,new AssignedCounter(orderCellMap),0,graph.nodeCount(), new AssignedCounter(orderCellMap));
				while(!connectQ.isEmpty()) {
				Node aNode=connectQ.removeMax();
				NodeCursor edgeCursor=aNode.neighbors();
				while (edgeCursor.ok())
				{
				Node aNeighbor=edgeCursor.node();
				if (orderCellMap.get(aNeighbor)!=null)
				{
  ListCell neighborCell=(ListCell)orderCellMap.get(aNeighbor);
  Node succ=(Node)orderList.cyclicSucc(neighborCell).info();
	ListCell gOrderedCell;
  // If aNode is adjacent to its placed neighbor's cyclic successor, it goes between the two,
  // otherwise just before the neighbor. Example: for order a,b,c with neighbor a and aNode x
  // adjacent to b, the result is a,x,b,c.
  if (aNode.edgeTo(succ)!=null)
  {
	 gOrderedCell=orderList.insertAfter(aNode,neighborCell);
 }
   else
   {
   gOrderedCell=    orderList.insertBefore(aNode,neighborCell);
  }
	orderCellMap.put(aNode, gOrderedCell);
	break;
  }
  edgeCursor.next();
  }
  // Each placement raises the count of every still unplaced neighbor by one.
  edgeCursor=aNode.neighbors();
  while (edgeCursor.ok())
  {
  Node aNeighbor=edgeCursor.node();
  if (orderCellMap.get(aNeighbor)==null)
  connectQ.increasePriority(aNeighbor);
  edgeCursor.next();
  }
   }
   graph.disposeNodeMap(orderCellMap);
   connectQ.dispose();
  }

/**
 * Returns the largest degree over all nodes, and 0 for a graph with no nodes.
 */
int maxNodeSize(Graph g)
{
boolean aborted = BaseCircularLayouter.interrupted;
 int maxDegree=0;
 NodeCursor cursor = g.nodes();
 while(cursor.ok())
 {
	maxDegree=Math.max(maxDegree, cursor.node().degree());
  if (aborted) break;
  cursor.next();
  if (aborted) break;
 }
 return maxDegree;
}

static class DegreeMeasure extends AbstractPredicate
{
	public int getInt(Object arg0) {
		return ((Node) arg0).degree();
	}

	}

static class AssignedCounter extends AbstractPredicate
{
	NodeMap assigned;
	AssignedCounter(NodeMap map)
	{
		assigned=map;
	}
	/**
	 * Counts the neighbors that already have a list cell in the map.
	 */
	public int getInt(Object arg0) {
		int ret=0;
boolean aborted = BaseCircularLayouter.interrupted;
NodeCursor nodes = ((Node) arg0).neighbors();
  while(nodes.ok())
  {
	  if (assigned.get(nodes.node())!=null)
	  ++ret;
	  nodes.next();
	  if (aborted)
		  break;
  }
		return ret;
	}

	public boolean getBoolean(Object arg0) {
		boolean shouldPort = assigned.get((Node)arg0)==null;
		return shouldPort;
	}
	}
	}
