package layout.planar;

import java.util.ArrayList;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.Random2;

/**
 * A simple topological sorting class that repeatedly picks nodes of minimal degree.
 */
public class TopologicalSorter
{

	protected Graph graph;
	protected boolean randomized;
	protected int[] degrees;
	protected boolean[] visited;
	protected ArrayList remaining;
	protected ArrayList sources;
	protected ArrayList minimalNodes;
	protected Random2 random;
	protected long seed = 1306737L;

	public TopologicalSorter()
	{ }

	public void initialize( Graph _graph )
	{
		this.graph = _graph;
		// The arrays are sized by nodeCount, and resetDegrees iterates up to nodeCount() as well,
		// so node indices are expected to be dense.
		this.degrees = new int[this.graph.nodeCount()];
		this.visited = new boolean[this.graph.nodeCount()];
		this.remaining = new ArrayList( this.graph.nodeCount() );
		this.sources = new ArrayList( this.graph.nodeCount() );
		this.minimalNodes = new ArrayList( this.graph.nodeCount() );
		// The fixed seed makes randomized runs give the same sequence of orders after each
		// initialize.
		this.random = new Random2( seed );

	}

	public void setGraph( Graph _graph ) { initialize( _graph ); }

	public void setRandomized( boolean bisRand )
	{
		this.randomized = bisRand;
	}

	public void sortTopologically( NodeList order )
	{
		NodeCursor nodeCursor;

		//Initialize the vertex degrees
		resetDegrees();
		order.clear();
		this.remaining.clear();

		for ( nodeCursor = this.graph.nodes(); nodeCursor.valid(); nodeCursor.next() )
		{
			this.remaining.add( nodeCursor.node() );
		}

		// Initialize minimal nodes.
		selectMinimalNodes( this.remaining, this.minimalNodes );
		if ( this.minimalNodes.isEmpty() )
			throw new RuntimeException( "Graph consists only of directed circles" );

		// Remove selected nodes from remaining nodes and add them to order
		removeSource( this.remaining, this.minimalNodes, this.sources, order );

		// Main loop
		while ( !this.remaining.isEmpty() )
		{
			// The next node is taken among the neighbours just freed by the previous pick, which
			// keeps the order connected. Only when those run out does it fall back to all
			// remaining nodes.
			selectMinimalNodes( this.sources, this.minimalNodes );

			// Degrees only count edges to unvisited nodes, so an isolated or fully visited node
			// has degree 0 and can still be chosen.
			if ( this.minimalNodes.isEmpty() )
				selectMinimalNodes( this.remaining, this.minimalNodes );

			// If there is nothing still the properties of the graph is violated
			if ( this.minimalNodes.isEmpty() )
				throw new RuntimeException( "Graph contains a directed circle" );

			removeSource( this.remaining, this.minimalNodes, this.sources, order );
		} // While
	}

	protected void resetDegrees()
	{
		for ( int z = 0; z < this.graph.nodeCount(); z++ )
		{
			this.degrees[z] = 0;
			this.visited[z] = false;
		}

		EdgeCursor edgeCursor;
		for ( edgeCursor = this.graph.edges(); edgeCursor.valid(); edgeCursor.next() )
		{
			Edge actEdge = edgeCursor.edge();
			this.degrees[actEdge.target().index()]++;
			this.degrees[actEdge.source().index()]++;
		}
	}

	protected void selectMinimalNodes( ArrayList inputNodes, ArrayList remaining )
	{
		remaining.clear();
		int smallest = Integer.MAX_VALUE;
		for ( int i = 0; i < inputNodes.size(); i++ )
		{
			Node actNode = (Node) inputNodes.get( i );
			int actValue = this.degrees[actNode.index()];

			// New smaller value found
			if ( actValue < smallest )
			{
				smallest = actValue;
				remaining.clear(); // Remove elements, which larger than the actual value
			}

			if ( actValue == smallest )
				remaining.add( actNode );
		}
	}

	protected Node pickRandomNode( ArrayList toPick )
	{
		if ( toPick.size() == 0 )
			throw new RuntimeException( "Given an empty list!" );
		return (Node) toPick.get( this.random.nextInt( toPick.size() ) );
	}

	public void removeSource( ArrayList remaining, ArrayList minimalNodes, ArrayList sources,
			NodeList order )
	{
		Node rem;
		if ( this.randomized )
			rem = pickRandomNode( minimalNodes );
		else
			rem = (Node) minimalNodes.get( 0 );
		// A node can appear in sources more than once through parallel edges. It is removed from
		// remaining only if it is still there.
		int dr = remaining.indexOf( rem );
		if ( dr >= 0 )
			remaining.remove( dr );
		order.add( rem );
		sources.clear();

		this.visited[rem.index()] = true;
		EdgeCursor iec;

		for ( iec = rem.incidentEdges(); iec.valid(); iec.next() )
		{
			Node tar = iec.edge().opposite( rem );
			int tarIdx = tar.index();
			// Only unvisited neighbours lose degree and become candidates. A neighbour reached by
			// k edges is decremented k times.
			if ( !this.visited[tarIdx] )
			{
				this.degrees[tarIdx]--;
				sources.add( tar );
			}
		}
	}

}
