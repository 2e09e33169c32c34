package graph.routing;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;

/**
 * Edge addition search for a planar embedding. A depth-first search numbers the vertices and
 * splits the edges into tree edges, each of which starts a block of its own under a root cell,
 * and back edges, which lead from a vertex to one of its ancestors. The vertices are then handled
 * from the last number to the first: every back edge that enters the vertex is inserted by
 * mergeChains, which walks from the lower end of the edge along the outer faces up to the root
 * cell of the vertex and merges the blocks on its way; propagate merges the blocks below a vertex
 * on such a walk that hold back edges to the same vertex. The graph is planar if every back edge
 * can be inserted.
 */
abstract class BaseRouter implements Acceptor
{
	/**
	 * Debugging switch; off in normal runs.
	 */
	static boolean	singlePass = false;

	/**
	 * The graph last processed.
	 */
	Graph			graph;
	Traversal		planner;
	/**
	 * The vertices by number, and the root cell of the block of each tree edge by the number of
	 * its lower end (null for the roots of the search).
	 */
	Vertex[]		vertices;
	LayerCell[]		cells;
	/**
	 * Buffers of mergeChains: the back edges met on either side of a walk, and the routes to be
	 * linked to the root cell.
	 */
	EdgePair[]		sides;
	EdgePair		joined;

	BaseRouter ()
	{
		this (new NullStrategy ());
	}

	BaseRouter (Traversal traversal)
	{
		planner = traversal;
	}

	/**
	 * Inserts the back edge from 'inserted' to its ancestor 'stationary'; returns false if it
	 * can't be inserted without crossings.
	 */
	protected abstract boolean mergeChains (Vertex stationary, Vertex inserted, Route incomingEdge);

	/**
	 * Merges the blocks below 'node' that hold back edges to the vertex with number 'depnum',
	 * on the given side of the node.
	 */
	protected abstract void propagate (Vertex node, int side, int depnum);

	public boolean accept (Graph g)
	{
		planner.setGraph (g);
		return !prepare () || insertAll () == null;
	}

	/**
	 * Returns true if the graph of the planar graph is planar, and then gives every edge a mirror
	 * and orders the outgoing edges of every node as in the embedding found.
	 */
	public boolean accept (layout.planar.Graph g)
	{
		planner.setGraph (g.getGraph ());
		if (prepare () && insertAll () != null)
			return false;
		embed (g);
		return true;
	}

	/**
	 * Hides edges of the graph until the rest is planar: each time the search fails, the back
	 * edge it could not insert is hidden and the search starts again.
	 */
	void process (Graph g)
	{
		graph = g;
		planner.setGraph (g);
		for (Route failed = prepare () ? insertAll () : null; failed != null; failed = prepare () ? insertAll () : null)
			g.hideEdge (failed.getEdge ());
	}

	/**
	 * Numbers the vertices of the planner's graph by a depth-first search and builds the blocks
	 * of the tree edges, the back edges at both of their ends, the low points and the child lists
	 * of the vertices. Returns true if there is a back edge to insert.
	 */
	boolean prepare ()
	{
		Graph g = planner.graph;
		vertices = new Vertex [g.nodeCount ()];
		cells = new LayerCell [vertices.length];
		sides = new EdgePair[] { new EdgePair (), new EdgePair () };
		joined = new EdgePair ();
		Map vertexOf = new HashMap ();
		HashSet used = new HashSet ();
		boolean backEdges = false;
		int count = 0;
		for (Iterator roots = planner.nodeIterator (); roots.hasNext ();)
		{
			Node root = (Node) roots.next ();
			if (vertexOf.containsKey (root))
				continue;
			vertices [count] = new Vertex (root, count, null);
			vertexOf.put (root, vertices [count++]);
			LinkedList stack = new LinkedList ();
			LinkedList edges = new LinkedList ();
			stack.addLast (vertices [count - 1]);
			edges.addLast (planner.edgeIterator (root));
			while (!stack.isEmpty ())
			{
				Vertex top = (Vertex) stack.getLast ();
				Iterator i = (Iterator) edges.getLast ();
				if (!i.hasNext ())
				{
					stack.removeLast ();
					edges.removeLast ();
					if (!stack.isEmpty ())
						((Vertex) stack.getLast ()).updateLowLink (top.getLowLink ());
					continue;
				}
				Edge edge = (Edge) i.next ();
				if (edge.isSelfLoop () || !used.add (edge))
					continue;
				Node other = edge.opposite (top.getHost ());
				Vertex w = (Vertex) vertexOf.get (other);
				if (w == null)
				{
					Vertex child = new Vertex (other, count, null);
					LayerCell cell = new LayerCell (top, child);
					Route route = new Route (cell, child, edge, 1);
					child.reset (count, route);
					cell.findLink (route);
					child.findLink (route);
					cells [count] = cell;
					vertices [count++] = child;
					vertexOf.put (other, child);
					stack.addLast (child);
					edges.addLast (planner.edgeIterator (other));
				}
				else if (parallel (top, w) != null)
					parallel (top, w).addParallel (edge);
				else
				{
					// the search meets the edge first at its lower end
					Route route = new Route (top, w, edge, 1);
					top.addExit (route);
					w.addEntry (route);
					top.updateLow (w.index ());
					backEdges = true;
				}
			}
		}
		sortLists (count);
		return backEdges;
	}

	/**
	 * Returns the back edge from the vertex to its ancestor, or null.
	 */
	private static Route parallel (Vertex vertex, Vertex ancestor)
	{
		for (Iterator i = vertex.getExits ().iterator (); i.hasNext ();)
		{
			Route route = (Route) i.next ();
			if (route.target () == ancestor)
				return route;
		}
		return null;
	}

	/**
	 * Orders the back edges at both of their ends and fills the child lists. The child list of a
	 * vertex holds the blocks below it by rising low point; a block that reaches no vertex above
	 * it is never merged and only hangs at it. The back edges that enter a vertex are inserted in
	 * the order of a depth-first search that visits the children of a vertex by falling low
	 * point, so that blocks reaching no vertex above the one handled come first.
	 */
	private void sortLists (int count)
	{
		Integer[] byLow = new Integer [count];
		for (int i = 0; i < count; i++)
			byLow [i] = new Integer (i);
		Arrays.sort (byLow, new Comparator ()
		{
			public int compare (Object o1, Object o2)
			{
				return vertices [((Integer) o1).intValue ()].getLowLink () - vertices [((Integer) o2).intValue ()].getLowLink ();
			}
		});
		LinkedList[] children = new LinkedList [count];
		for (int i = 0; i < count; i++)
			children [i] = new LinkedList ();
		for (int k = 0; k < count; k++)
		{
			LayerCell cell = cells [byLow [k].intValue ()];
			if (cell == null)
				continue;
			Vertex owner = cell.owner ();
			children [owner.index ()].addFirst (vertices [byLow [k].intValue ()]);
			if (cell.blocks (owner.index ()))
				owner.ringList ().addLast (new ListNode (cell, null, null));
			else
				owner.addPending (cell);
		}
		final int[] rank = new int [count];
		int next = 0;
		LinkedList stack = new LinkedList ();
		for (int i = count - 1; i >= 0; i--)
			if (cells [i] == null)
				stack.addFirst (vertices [i]);
		while (!stack.isEmpty ())
		{
			Vertex vertex = (Vertex) stack.removeFirst ();
			rank [vertex.index ()] = next++;
			for (Iterator i = children [vertex.index ()].descendingIterator (); i.hasNext ();)
				stack.addFirst (i.next ());
		}
		Comparator byTarget = new Comparator ()
		{
			public int compare (Object o1, Object o2)
			{
				return ((Route) o1).target ().index () - ((Route) o2).target ().index ();
			}
		};
		Comparator bySource = new Comparator ()
		{
			public int compare (Object o1, Object o2)
			{
				return rank [((Route) o1).findLink (((Route) o1).target ()).index ()] - rank [((Route) o2).findLink (((Route) o2).target ()).index ()];
			}
		};
		for (int i = 0; i < count; i++)
		{
			Collections.sort (vertices [i].getExits (), byTarget);
			Collections.sort (vertices [i].getEntries (), bySource);
		}
	}

	/**
	 * Inserts the back edges vertex by vertex; returns the first one that can't be inserted, or
	 * null.
	 */
	private Route insertAll ()
	{
		for (int v = vertices.length - 1; v >= 0; v--)
		{
			Vertex stationary = vertices [v];
			for (Iterator i = stationary.getEntries ().iterator (); i.hasNext ();)
				markPath ((Vertex) ((Route) i.next ()).findLink (stationary), stationary);
			for (Iterator i = stationary.getEntries ().iterator (); i.hasNext ();)
			{
				Route edge = (Route) i.next ();
				// a back edge met on the walk of another one is in already
				if (edge.target () instanceof LayerCell)
					continue;
				if (!mergeChains (stationary, (Vertex) edge.findLink (stationary), edge))
					return edge;
			}
		}
		return null;
	}

	/**
	 * Marks the blocks between the vertex and its ancestor as holding a back edge to the
	 * ancestor. A marked block that reaches no vertex above the ancestor moves to the end of the
	 * child list it is in, so the list keeps the blocks that do at its front.
	 */
	private void markPath (Vertex vertex, Vertex ancestor)
	{
		while (vertex != ancestor)
		{
			LayerCell cell = cells [vertex.index ()];
			Vertex owner = cell.owner ();
			ListNode node = owner.lookup (cell);
			if (node != null)
			{
				cell.reached = ancestor.index ();
				if (!cell.blocks (ancestor.index ()))
				{
					node.unlink ();
					owner.ringList ().addLast (node);
				}
			}
			vertex = owner;
		}
	}

	/**
	 * Links a new short-cut from 'anchor' to 'end' at the given sides of both, for the path
	 * between them of the given cost.
	 */
	Route mergeSide (Vertex anchor, Endpoint end, int anchorSide, int endSide, int cost)
	{
		Route shortcut = new Bundle (anchor, end, cost);
		linkAt (anchor, anchorSide, shortcut);
		linkAt (end, endSide, shortcut);
		return shortcut;
	}

	/**
	 * Links a new route between 'after' and 'before', at the given sides of both, that stands
	 * for the path through the vertex between them.
	 */
	static Route joinEdges (Endpoint after, Endpoint before, int refSide, int oppSide, int cost)
	{
		Route bundle = new Bundle (after, before, cost);
		linkAt (after, refSide, bundle);
		linkAt (before, oppSide, bundle);
		return bundle;
	}

	private static void linkAt (Endpoint end, int side, Route route)
	{
		if (side == 0)
			end.linkTo (route);
		else
			end.findLink (route);
	}

	/**
	 * Merges the remaining blocks into their vertices and reads the order of the edges around
	 * each vertex, turned over where a block above it was; the order goes to the attached edges
	 * of the vertex and to the outgoing edges of its node in the planar graph.
	 */
	private void embed (layout.planar.Graph g)
	{
		boolean[] turned = new boolean [vertices.length];
		for (int v = 0; v < vertices.length; v++)
		{
			for (Iterator i = vertices [v].ringList ().iterator (); i.hasNext ();)
				vertices [v].addPending ((LayerCell) i.next ());
			vertices [v].flushPending ();
		}
		for (int v = 0; v < vertices.length; v++)
		{
			Vertex vertex = vertices [v];
			if (cells [v] != null)
				turned [v] = turned [cells [v].owner ().index ()] ^ cells [v].flipped;
			LinkedList routes = new LinkedList ();
			for (Iterator i = vertex.getChain ().iterator (); i.hasNext ();)
				routes.add (i.next ());
			if (turned [v])
				Collections.reverse (routes);
			vertex.setAttached (null);
			LinkedList order = new LinkedList ();
			for (Iterator i = routes.iterator (); i.hasNext ();)
			{
				Route route = (Route) i.next ();
				if (route.getEdge () != null)
					route.addEdges (vertex, order);
			}
			final Map position = new HashMap ();
			Node host = vertex.getHost ();
			for (Iterator i = order.iterator (); i.hasNext ();)
			{
				Edge edge = (Edge) i.next ();
				vertex.attach (edge);
				position.put (edge.source () == host ? edge : g.reverseEdge (edge), new Integer (position.size ()));
			}
			host.sortOutEdges (new Comparator ()
			{
				public int compare (Object o1, Object o2)
				{
					return rank (o1) - rank (o2);
				}

				private int rank (Object edge)
				{
					Integer p = (Integer) position.get (edge);
					return p == null ? Integer.MAX_VALUE : p.intValue ();
				}
			});
		}
	}
}
