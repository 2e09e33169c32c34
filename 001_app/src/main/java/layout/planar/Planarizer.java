/*
 * Computes a vertex order for the embedding's graph, gets a primary and a secondary path and the
 * hidden edges from PathRouter along that order, and rewrites the edge order around every node
 * from them. doLayout drives the sequence: TopologicalSorter builds the order (one sort, or
 * several randomized sorts keeping the one that hides the fewest edges), partitionEdgesBySide
 * records each node's edges to its order neighbours, and insertHiddenEdges sorts each node's
 * incident edges into a fixed side pattern. One int array of 1-based order positions, indexed by
 * node index, is shared by the router and both side comparators. Hidden edges and the first and
 * last vertex can only be read after doLayout has finished; the getters throw before that.
 */
package layout.planar;

import java.util.ArrayList;
import java.util.Comparator;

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
import app.layout.MutableRectangle;
import app.graph.ObjectMap;
import app.util.Bootstrap;
import app.util.EdgeLayer;

/**
 * Orders the nodes of a graph, routes paths along that order, hides the
 * edges that cannot be embedded and fixes the edge order around each node.
 */
public class Planarizer implements Layerer
{
	/**
	 * Reused for every node: insertHiddenEdges loads it with the node's target list just before
	 * sorting that node's incident edges.
	 */
	protected EdgeOrderComparator edgeOrderComparator;
	/**
	 * Sorts a node's primary-path edges; setIndices and setNode must be called before each sort.
	 */
	protected AscendingSideComparator ascendingComparator;
	/**
	 * Sorts a node's secondary-path edges; configured the same way as the ascending comparator.
	 */
	protected DescendingSideComparator descendingComparator;
	protected layout.planar.Graph embedding;
	protected Graph graph;
	protected boolean planarized;
	protected TopologicalSorter sorter;
	/**
	 * Gives every edge weight 1, so PathRouter counts all edges alike.
	 */
	protected EdgeMap unitWeights;
	/**
	 * Set in insertHiddenEdges from sourceNode's new edge list; if still null, doLayout falls back
	 * to graph.anyEdge().
	 */
	protected Edge leadingEdge = null;
	/**
	 * First node in the order with non-zero degree.
	 */
	protected Node sourceNode = null;
	/**
	 * Edges PathRouter reports as visited for the final order; empty for a graph with no nodes or
	 * no edges.
	 */
	protected EdgeList hiddenEdges;

	protected Node firstVertex = null;
	protected Node lastVertex = null;

	// Iterative approach
	private int maxIterations = 50;
	/**
	 * When true, computeSpanningTree runs up to maxIterations randomized sorts instead of one
	 * plain sort.
	 */
	private boolean iterative;

	/**
	 * The comparators are built once and reconfigured through their setters before every sort.
	 */
	public Planarizer()
	{
		planarized = false;
		ascendingComparator = new AscendingSideComparator();
		descendingComparator = new DescendingSideComparator();
		edgeOrderComparator = new EdgeOrderComparator();
		sorter = new TopologicalSorter();
		unitWeights = new EdgeLayer()
		{
			@Override
			public int getInt( Object edge )
			{
				return 1;
			}
		};
	}

	public void setIterative( boolean bIter )
	{
		this.iterative = bIter;
	}

	public boolean isIterative()
	{
		return this.iterative;
	}

	public void setMaxIterations( int mI )
	{
		this.maxIterations = mI;
	}

	public int getMaxIterations()
	{
		return this.maxIterations;
	}

	/**
	 * planarized is never cleared once set, so after the first doLayout these getters return the
	 * latest run's values.
	 */
	public EdgeList getHiddenEdges()
	{
		if ( this.planarized )
			return this.hiddenEdges;
		else
			throw new RuntimeException( "Invalid Execution Order: call 'createPlanarization' first!" );
	}

	/**
	 * On a graph with no nodes or no edges doLayout returns before the order is built, so this
	 * keeps an earlier run's value, or null.
	 */
	public Node getFirstVertex()
	{
		if ( this.planarized )
			return this.firstVertex;
		else
			throw new RuntimeException( "Invalid Execution Order: call 'assignUpward' first!" );
	}

	public Node getLastVertex()
	{
		if ( this.planarized )
			return this.lastVertex;
		else
			throw new RuntimeException( "Invalid Execution Order: call 'assignUpward' first!" );
	}

	@Override
	public void doLayout( layout.planar.Graph embedding )
	{
		this.embedding = embedding;
		this.graph = embedding.getGraph();
		this.leadingEdge = null;
		this.sourceNode = null;

		// Nothing to order: the hidden list is empty, the embedding is left as it is, and
		// afterLayout is not called.
		if ( graph.nodeCount() == 0 || graph.edgeCount() == 0 )
		{
			this.hiddenEdges = new EdgeList();
			planarized = true;
			return;
		}

		// The sorter sizes its arrays from nodeCount here, so it is initialized for each graph
		// passed in.
		sorter.initialize( graph );
		sorter.setRandomized( iterative );

		// Compute Vertex Ordering + Path Routing #########
		final int[] pathIndices = new int[graph.nodeCount()];
		// pathIndices receives each node's 1-based order position from computeSpanningTree before
		// the router reads it.
		PathRouter pathFinder = new PathRouter( graph, unitWeights );
		NodeList topOrder = this.computeSpanningTree( pathIndices, pathFinder );
		// Routed again even in iterative mode, because every trial pass reattached the edges it
		// hid; hiddenEdges then belongs to the chosen order.
		pathFinder.route( topOrder, pathIndices );
		this.hiddenEdges = pathFinder.getVisited();

		// Planarize the graph ################
		final NodeMap misA = graph.createNodeMap();
		final NodeMap misB = graph.createNodeMap();

		// misA and misB must be filled before insertHiddenEdges, which places these edges around
		// the path edges.
		this.partitionEdgesBySide( misA, misB, topOrder );


		this.insertHiddenEdges( 
				new EdgeList( pathFinder.getPrimaryPath().iterator() ),
				new EdgeList( pathFinder.getSecondaryPath().iterator() ),
				misA, misB, pathIndices );


		graph.dispose( misA );
		graph.dispose( misB );

		// Reset only after every node's edge order is final; the leading edge is mapped
		// afterwards.
		this.embedding.reset();

		if ( this.leadingEdge == null )
			this.leadingEdge = graph.anyEdge();

		embedding.setLeadingEdge( this.embedding.mapEdge( this.leadingEdge ) );

		this.planarized = true;

		afterLayout();
	}

	/**
	 * Returns the chosen order and fills pathIndices, firstVertex, lastVertex and sourceNode; in
	 * iterative mode hiddenEdges is left from the last trial pass.
	 */
	protected NodeList computeSpanningTree( int[] pathIndices, PathRouter pathFinder )
	{
		NodeCursor c;
		NodeList topOrder = new NodeList();

		int idx = 1;
		if ( this.iterative )
		{
			int min = Integer.MAX_VALUE;
			NodeList minTopOrder = null;
			for ( int it = 0; it < this.maxIterations; it++ )
			{
				// min is 0 once a pass hides no edge; no later pass can beat that, so the search
				// stops.
				if ( min <= 0 )
					break;

				sorter.sortTopologically( topOrder );

				idx = 1;
				for ( c = topOrder.cursor(); c.valid(); c.next() )
				{
					Node n = c.node();
					// Positions start at 1: for the order c, a, b this gives c=1, a=2, b=3.
					pathIndices[n.index()] = idx++;
				}

				pathFinder.route( topOrder, pathIndices );
				this.hiddenEdges = pathFinder.getVisited();

				// Keep the order that hides the fewest edges
				if ( min > this.hiddenEdges.size() )
				{
					// The strict comparison keeps the earliest of equally good orders; a copy is
					// needed because the next sort clears and refills topOrder.
					min = this.hiddenEdges.size();
					minTopOrder = new NodeList();
					for ( c = topOrder.cursor(); c.valid(); c.next() )
					{
						Node cn = c.node();
						minTopOrder.addLast( cn );
					}
				}

				// The edges hidden in this pass are put back, so every pass sorts and routes the
				// whole graph.
				for ( EdgeCursor ec = this.hiddenEdges.cursor(); ec.valid(); ec.next() )
				{
					Edge toErase = ec.edge();
					graph.reattachEdge( toErase );
				}
			}

			topOrder = minTopOrder;
		}
		else
			sorter.sortTopologically( topOrder );

		// Recomputed because the loop leaves the positions of the last trial order, which may
		// differ from the kept one.
		idx = 1;
		for ( c = topOrder.cursor(); c.valid(); c.next() )
		{
			Node n = c.node();
			pathIndices[n.index()] = idx++;
		}

		NodeCursor me = topOrder.cursor();
		me.toFirst();
		this.firstVertex = me.node();
		me.toLast();
		this.lastVertex = me.node();

		// The leading edge is taken from the first node in the order that still has edges.
		for ( NodeCursor dc = topOrder.cursor(); dc.valid(); dc.next() )
		{
			Node n = dc.node();
			// Degree is read before doLayout's final route call.
			if ( n.degree() != 0 )
			{
				this.sourceNode = n;
				break;
			}
		}

		return topOrder;
	}

	protected void partitionEdgesBySide( NodeMap misA, NodeMap misB, NodeList topOrder )
	{
		// misA gets the edge to the predecessor in the order,
		// misB the edge to the successor
		NodeCursor c = topOrder.cursor();
		for ( ; c.valid(); c.next() )
		{
			Node v = c.node();
			// Nodes without an edge to an order neighbour keep null, and insertHiddenEdges skips
			// null entries.
			misA.set( v, null );
			misB.set( v, null );
		}

		for ( c = topOrder.cursor(); c.valid(); c.next() )
		{
			Node v = c.node();
			ListCell lc = topOrder.cellOf( v );
			for ( EdgeCursor e = v.incidentEdges(); e.valid(); e.next() )
			{
				Edge hc = e.edge();

				// Minimal incident
				if ( v != topOrder.first()
						&& hc.opposite( v ) == topOrder.pred( lc ).node() )
				{
					// With parallel edges to the predecessor, the last one seen overwrites the
					// earlier ones; the same holds for the successor.
					misA.set( v, hc );
				}

				// Maximal incident
				else if ( v != topOrder.last()
						&& hc.opposite( v ) == topOrder.succ( lc ).node() )
				{
					misB.set( v, hc );
				}
			}
		}
	}

	/**
	 * Appends each edge to the lists of both end nodes, creating a list on first use; edges (a,b)
	 * and (b,c) give a:[ab], b:[ab,bc], c:[bc]. A self-loop is appended twice to its node's list.
	 */
	protected void groupEdgesByNode( EdgeList l, NodeMap map )
	{
		for ( EdgeCursor c = l.cursor(); c.valid(); c.next() )
		{
			Edge e = c.edge();
			Node from = e.source();
			Node to = e.target();

			if ( map.get( from ) == null )
			{
				EdgeList ufl = new EdgeList();
				ufl.add( e );
				map.set( from, ufl );
			}
			else
				((EdgeList) map.get( from )).add( e );

			if ( map.get( to ) == null )
			{
				EdgeList ufl = new EdgeList();
				ufl.add( e );
				map.set( to, ufl );
			}
			else
				((EdgeList) map.get( to )).add( e );
		}
	}

	protected void insertHiddenEdges( EdgeList upList, EdgeList downList, NodeMap misA, NodeMap misB,
			int[] pathIndices )
	{
		NodeMap upNodeMap = graph.createNodeMap();
		NodeMap downNodeMap = graph.createNodeMap();

		// Group the path edges by their end nodes
		this.groupEdgesByNode( upList, upNodeMap );
		this.groupEdgesByNode( downList, downNodeMap );

		// Every edge is cleared in the embedding before any node's order is rebuilt.
		this.resetEdgeFlags();

		// Configure the comparators
		ascendingComparator.setIndices( pathIndices );
		// Both comparators hold the same array, not a copy.
		descendingComparator.setIndices( pathIndices );

		// Fix the edge order around each node according to the side ordering of ascending/descending comparators
		for ( NodeCursor vc = graph.nodes(); vc.valid(); vc.next() )
		{
			Node n = vc.node();
			Edge hc;

			EdgeList newEdgeList = new EdgeList();
			EdgeList elEl = null;
			EdgeList elCr = null;

			elEl = (EdgeList) upNodeMap.get( n );
			if ( elEl != null )
			{
				// For a node at position 5 with primary edges to positions 7, 9, 3 and 1, the sort
				// gives 3, 1, 9, 7.
				this.ascendingComparator.setNode( n );
				elEl.sort( this.ascendingComparator );
			}

			elCr = (EdgeList) downNodeMap.get( n );
			if ( elCr != null )
			{
				// For the same neighbours at positions 7, 9, 3 and 1 this sort gives 7, 9, 1, 3.
				this.descendingComparator.setNode( n );
				elCr.sort( this.descendingComparator );
			}

			// Minimal incident edge
			hc = (Edge) misA.get( n );
			if ( hc != null )
			{
				// Entries are stored leaving n: an edge that enters n is replaced by what
				// embedding.reverseEdge returns for it.
				if ( hc.source() == n )
					newEdgeList.add( hc );
				else
					newEdgeList.add( embedding.reverseEdge( hc ) );
			}

			if ( elEl != null )
			{
				EdgeCursor e = elEl.cursor();
				for ( ; e.valid(); e.next() )
				{
					Edge h1 = e.edge();

					if ( h1.source() == n )
						newEdgeList.add( h1 );
					else
						newEdgeList.add( embedding.reverseEdge( h1 ) );

					// leadingEdge becomes the first entry of sourceNode's list once any path or
					// successor edge is appended; if misA gave an edge, that edge is the first
					// entry.
					if ( n == this.sourceNode && this.leadingEdge == null )
						this.leadingEdge = newEdgeList.first();
				}
			}

			// Maximal incident edge
			hc = (Edge) misB.get( n );
			if ( hc != null )
			{
				if ( hc.source() == n )
					newEdgeList.add( hc );
				else
					newEdgeList.add( embedding.reverseEdge( hc ) );

				if ( n == this.sourceNode && this.leadingEdge == null )
					this.leadingEdge = newEdgeList.first();
			}

			if ( elCr != null )
			{
				EdgeCursor e = elCr.cursor();
				for ( ; e.valid(); e.next() )
				{
					Edge h1 = e.edge();

					if ( h1.source() == n )
						newEdgeList.add( h1 );
					else
						newEdgeList.add( embedding.reverseEdge( h1 ) );

					if ( n == this.sourceNode && this.leadingEdge == null )
						this.leadingEdge = newEdgeList.first();
				}
			}

			// Resulting order around n: predecessor edge, sorted primary edges, successor edge,
			// sorted secondary edges; n's incident edges are sorted by their position in this
			// list.
			this.edgeOrderComparator.setEdgeList( newEdgeList );
			n.sortEdges( this.edgeOrderComparator );
		}

		graph.dispose( upNodeMap );
		graph.dispose( downNodeMap );
	}

	/**
	 * Calls embedding.clearEdge on every graph edge, walking a list copied from graph.edges()
	 * before the first call.
	 */
	protected void resetEdgeFlags()
	{
		EdgeCursor jc;
		for ( jc = new EdgeList( graph.edges() ).cursor(); jc.valid(); jc.next() )
		{
			Edge j = jc.edge();
			embedding.clearEdge( j );
		}
	}

	// Hook called at the end of doLayout
	public void afterLayout()
	{ }

	//	*****************************************
	// Methods for debugging purposes
	//	*****************************************
	protected void printVertexOrder( int[] pathIndices )
	{
		Bootstrap.log( 0, "VERTEX ORDER" );
		NodeCursor c = graph.nodes();
		for ( ; c.valid(); c.next() )
		{
			Node n = c.node();
			// Printed in graph node order, not in the computed order; sort by the printed index to
			// read the order.
			Bootstrap.log( 0, "Node: " + n + " index: " + pathIndices[n.index()] );
		}
	}

	/**
	 * Logs both lists, then hiddenEdges, which is null until doLayout has run.
	 */
	protected void printEdgePartition( ArrayList upList, ArrayList downList )
	{
		Bootstrap.log( 0, "EDGE PARTITION RESULT" );

		Bootstrap.log( 0, "SET ONE" );
		int i = 0;
		for ( ; i < upList.size(); i++ )
		{
			Bootstrap.log( 0, " edge: " + upList.get( i ) );
		}

		Bootstrap.log( 0, "SET TWO" );
		i = 0;
		for ( ; i < downList.size(); i++ )
		{
			Bootstrap.log( 0, " edge: " + downList.get( i ) );
		}

		Bootstrap.log( 0, "HIDDEN EDGES" );
		EdgeCursor c = null;
		for ( c = this.hiddenEdges.cursor(); c.valid(); c.next() )
		{
			Bootstrap.log( 0, " edge: " + c.edge() );
		}
	}

	/**
	 * Places 20-by-20 node boxes 40 apart by order position on y=0, and one point per path edge.
	 */
	protected void assignCoordinates( EdgeList upList, EdgeList downList, int[] pathIndices )
	{
		ObjectMap npm = new ObjectMap();
		for ( NodeCursor vc = graph.nodes(); vc.valid(); vc.next() )
		{
			Node n = vc.node();
			MutableRectangle pos = new MutableRectangle();
			pos.setSize( 20d, 20d );
			pos.setLocation( pathIndices[n.index()] * 40, 0d );
			npm.set( n, pos );
		}

		for ( EdgeCursor mc = upList.cursor(); mc.valid(); mc.next() )
		{
			MutableRectangle np = new MutableRectangle();
			int f = pathIndices[mc.edge().target().index()] - pathIndices[mc.edge().source().index()];
			// Primary edges take the negated offset, so they lie on the other side of the node row
			// from secondary edges.
			np.setLocation( pathIndices[mc.edge().index()] * 40 + f * 20 + 10, -f * 20 );
			npm.set( mc.edge(), np );
		}
		for ( EdgeCursor mc = downList.cursor(); mc.valid(); mc.next() )
		{
			MutableRectangle np = new MutableRectangle();
			int f = pathIndices[mc.edge().target().index()] - pathIndices[mc.edge().source().index()];
			// A secondary edge from position 2 to 5 gives f=3, x=2*40+60+10=150, midway between
			// node centres 90 and 210, and y=60.
			np.setLocation( pathIndices[mc.edge().source().index()] * 40 + f * 20 + 10, f * 20 );
			npm.set( mc.edge(), np );
		}
	}

	/**
	 * Expects misA and misB to map nodes to EdgeLists, and acl and bcl to map nodes to single
	 * edges.
	 */
	protected void printIncidentEdges( NodeMap misA, NodeMap misB, EdgeMap acl, EdgeMap bcl )
	{
		Bootstrap.log( 0, "INCIDENT EDGES" );

		for ( NodeCursor vc = graph.nodes(); vc.valid(); vc.next() )
		{
			Node v = vc.node();
			Bootstrap.log( 0, " Node: " + v + " ->: " + (Edge) bcl.get( v ) );
			Bootstrap.log( 0, " Node: " + v + " <-: " + (Edge) acl.get( v ) );

			EdgeList l = (EdgeList) misA.get( v );
			if ( l != null )
			{
				for ( EdgeCursor xc = l.cursor(); xc.valid(); xc.next() )
				{
					Bootstrap.log( 0, "  MIS1: Node: " + v + " Edge: " + xc.edge() );
				}
			}

			l = (EdgeList) misB.get( v );
			if ( l != null )
			{
				for ( EdgeCursor yc = l.cursor(); yc.valid(); yc.next() )
				{
					Bootstrap.log( 0, "  MIS2: Node: " + v + " Edge: " + yc.edge() );
				}
			}
		}
	}

	// ****************************************************
	// ****************************************************

	public static class EdgeOrderComparator implements Comparator
	{
		EdgeList edgeList;

		public void setEdgeList( EdgeList _edgeList )
		{
			this.edgeList = _edgeList;
		}

		/**
		 * Same as setEdgeList.
		 */
		public void reorder( EdgeList _edgeList ) { setEdgeList( _edgeList ); }

		@Override
		public int compare( Object o1, Object o2 )
		{
			int n1, n2;
			Edge e1 = (Edge) o1;
			Edge e2 = (Edge) o2;

			n1 = this.edgeList.indexOf( e1 );
			n2 = this.edgeList.indexOf( e2 );

			// Edges are ranked by their index in the loaded list; list indices are small, so the
			// subtraction cannot overflow.
			return n1 - n2;
		}
	}

	/**
	 * Ranks edges at one node by f, the other end's position minus the node's: neighbours after
	 * the node come first, nearest first, then neighbours before it, farthest first.
	 */
	public static class DescendingSideComparator implements Comparator
	{
		Node node;
		int[] indices;

		public DescendingSideComparator()
		{ }

		public void setNode( Node _node )
		{
			this.node = _node;
		}

		/**
		 * Same as setNode; sort below is the same as setIndices.
		 */
		public void add( Node _node ) { setNode( _node ); }

		public void setIndices( int[] _indices )
		{
			this.indices = _indices;
		}

		public void sort( int[] _indices ) { setIndices( _indices ); }

		@Override
		public int compare( Object o1, Object o2 )
		{
			int f1, f2;
			Edge h1, h2;
			Node top1, top2, bottom1, bottom2;

			top1 = this.node;
			h1 = (Edge) o1;

			top2 = this.node;
			h2 = (Edge) o2;

			// Computed once from top1; top2 is the same node, so both offsets share this base.
			int pn1 = this.indices[top1.index()];

			bottom1 = h1.opposite( top1 );
			int pn2 = this.indices[bottom1.index()];
			f1 = pn2 - pn1;

			bottom2 = h2.opposite( top2 );
			pn2 = this.indices[bottom2.index()];
			f2 = pn2 - pn1;

			if ( (f1 > 0 && f2 > 0) || (f1 < 0 && f2 < 0) )
			{
				if ( f1 > f2 )
				{
					return 1;
				}
				else if ( f1 < f2 )
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
			else
			{
				if ( f1 > f2 )
				{
					return -1;
				}
				else if ( f1 < f2 )
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}
		} // compare
	}

	/**
	 * Mirror of the descending rule: neighbours before the node come first, nearest first, then
	 * neighbours after it, farthest first.
	 */
	public static class AscendingSideComparator implements Comparator
	{
		Node node;
		int[] indices;

		public AscendingSideComparator()
		{ }

		public void setIndices( int[] _indices )
		{
			this.indices = _indices;
		}

		/**
		 * Same as setIndices; add below is the same as setNode.
		 */
		public void sort( int[] _indices ) { setIndices( _indices ); }

		public void setNode( Node _node )
		{
			this.node = _node;
		}

		public void add( Node _node ) { setNode( _node ); }

		@Override
		public int compare( Object o1, Object o2 )
		{
			int f1, f2;
			Edge h1, h2;
			Node top1, top2, bottom1, bottom2;

			top1 = this.node;
			h1 = (Edge) o1;

			top2 = this.node;
			h2 = (Edge) o2;

			int pn1 = this.indices[top1.index()];

			bottom1 = h1.opposite( top1 );
			int pn2 = this.indices[bottom1.index()];
			f1 = pn2 - pn1;

			bottom2 = h2.opposite( top2 );
			pn2 = this.indices[bottom2.index()];
			f2 = pn2 - pn1;

			// Same sign: the larger offset ranks first. Mixed signs: the smaller offset ranks
			// first, so negative offsets precede positive ones.
			if ( (f1 > 0 && f2 > 0) || (f1 < 0 && f2 < 0) )
			{
				if ( f1 > f2 )
				{
					return -1;
				}
				else if ( f1 < f2 )
				{
					return 1;
				}
				else
				{
					return 0;
				}
			}
			else
			{
				if ( f1 > f2 )
				{
					return 1;
				}
				else if ( f1 < f2 )
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
		} // compare
	}

} // End of the class
