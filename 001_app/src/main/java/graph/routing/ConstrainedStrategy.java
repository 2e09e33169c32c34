package graph.routing;

import java.util.Iterator;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;

/**
 * Traversal over a planar graph that leaves out the mirror edges of its embedding, so every edge
 * is seen once.
 */
class ConstrainedStrategy extends NullStrategy
{
	private layout.planar.Graph planar;

	ConstrainedStrategy (layout.planar.Graph planar)
	{
		this.planar = planar;
		setGraph (planar.getGraph ());
	}

	Iterator edgeIterator (Node start)
	{
		EdgeList edges = new EdgeList ();
		for (EdgeCursor ec = start.edges (); ec.ok (); ec.next ())
		{
			Edge edge = ec.edge ();
			if (!planar.isReversedEdge (edge))
				edges.add (edge);
		}
		return edges.iterator ();
	}
}
