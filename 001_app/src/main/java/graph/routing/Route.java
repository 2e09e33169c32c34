package graph.routing;

import java.util.LinkedList;

import app.graph.Edge;

/**
 * Route between two endpoints of the search. A route stands either for an edge of the graph or,
 * when its edge is null, for a path along the outer face that it short-cuts; its cost is the
 * length of that path.
 */
class Route
{
	private Endpoint	source;
	private Endpoint	target;
	private Edge		edge;
	int					cost;
	/**
	 * Edges parallel to the edge of this route; they are placed next to it.
	 */
	private LinkedList	parallels;

	Route (Endpoint source, Endpoint target, Edge edge, int cost)
	{
		this.source = source;
		this.target = target;
		this.edge = edge;
		this.cost = cost;
	}

	int cost ()
	{
		return cost;
	}

	Edge getEdge ()
	{
		return edge;
	}

	void addParallel (Edge edge)
	{
		if (parallels == null)
			parallels = new LinkedList ();
		parallels.add (edge);
	}

	/**
	 * Adds the edge of this route and its parallel edges to the order at the given end: in the
	 * order they were found at the source, in the opposite order at the target.
	 */
	void addEdges (Endpoint end, LinkedList order)
	{
		order.add (edge);
		if (parallels != null)
			for (int i = 0; i < parallels.size (); i++)
				if (end == LayerCell.resolve (source))
					order.add (parallels.get (i));
				else
					order.add (order.size () - 1 - i, parallels.get (i));
	}

	/**
	 * Returns the endpoint at the other end of this route. A cell that is merged into its vertex
	 * stands for the vertex.
	 */
	Endpoint findLink (Endpoint end)
	{
		return end == LayerCell.resolve (source) ? LayerCell.resolve (target) : LayerCell.resolve (source);
	}

	Endpoint target ()
	{
		return target;
	}

	/**
	 * Returns true if the route ends at a terminal endpoint.
	 */
	boolean isTerminal ()
	{
		return source.isTerminal () || target.isTerminal ();
	}

	boolean hasChain ()
	{
		return isTerminal ();
	}

	/**
	 * Ends this route at the given root cell instead of at the vertex that the cell copies.
	 */
	void attach (LayerCell cell)
	{
		if (target == cell.owner ())
			target = cell;
		else if (source == cell.owner ())
			source = cell;
	}

	/**
	 * Returns the vertex at the target end; a cell stands for the vertex it copies.
	 */
	Vertex owner ()
	{
		return target.owner ();
	}

	public String toString ()
	{
		return LayerCell.resolve (source).describe () + "-" + LayerCell.resolve (target).describe ();
	}
}
