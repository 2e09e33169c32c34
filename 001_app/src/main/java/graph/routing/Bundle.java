package graph.routing;

/**
 * Route that short-cuts a path along the outer face; its cost grows as the path does.
 */
class Bundle extends Route
{
	Bundle (Endpoint source, Endpoint target, int cost)
	{
		super (source, target, null, cost);
	}

	void add (int cost)
	{
		this.cost += cost;
	}
}
