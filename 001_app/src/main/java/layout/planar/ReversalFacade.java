package layout.planar;

import app.graph.EdgeList;

/**
   Façade Class to reverse edges in a graph.
*/
public class ReversalFacade
{
    /**
       Constructor.
       @param context the graph object exposed to the facade client.
     */
    public ReversalFacade(Graph context)
    {
	// Every call builds a fresh ReverseWorker around this graph, so no worker state carries over
	// between calls.
	this.context = context;
    }

    /**
       Fetches all active edges in graph.
    */
    public void reverse(EdgeList result)
    {
	// A new worker is created for each call, so results from one call never depend on an earlier
	// call.
	new ReverseWorker(context).reverse(result);
    }

    /**
       Counts all active edges in graph.
       @see #reverse(EdgeList)
    */
    public int countReversed(EdgeList result)
    {
	return new ReverseWorker(context).countReversed(result);
    }

    /**
       Fetches active edges in graph.
       @param limit the maximum number of active edges to find; pass -1 to find all
    */
    public void reverseUpTo(int limit, EdgeList result)
    {
	new ReverseWorker(context).reverseUpTo(limit, result);
    }

    /**
       Fetches all active edges in the graph.
    */
    public void reverseAll(EdgeList result)
    {
	// A limit of -1 means no limit, so this fetches every active edge.
	reverseUpTo(-1, result);
    }

    private Graph context;
}
