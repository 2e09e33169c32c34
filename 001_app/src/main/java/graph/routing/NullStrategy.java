package graph.routing;

import java.util.Iterator;

import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeList;

/**
 * Traversal over all nodes of the graph and all edges at a node.
 */
class NullStrategy extends Traversal
{
	NullStrategy ()
	{
	}

	protected void onGraphSet ()
	{
	}

	Iterator edgeIterator (Node start)
	{
		return new EdgeList (start.edges ()).iterator ();
	}

	Iterator nodeIterator ()
	{
		return new NodeList (graph.nodes ()).iterator ();
	}
}
