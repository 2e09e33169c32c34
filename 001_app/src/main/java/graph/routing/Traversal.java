/*
 * Abstract source of node and edge iterators; setGraph stores the graph, then calls onGraphSet for
 * subclass setup.
 */
package graph.routing;

import java.util.Iterator;

import app.graph.Graph;
import app.graph.Node;

abstract class Traversal
{
	Graph graph;

	Traversal ()
	{

	}

	Traversal (Graph g)
	{
		setGraph (g);
	}

	void setGraph (Graph g)
	{
		graph = g;
		onGraphSet ();
	}

	protected abstract void onGraphSet ();
	abstract Iterator edgeIterator (Node start);
	abstract Iterator nodeIterator ();

}
