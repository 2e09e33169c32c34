package graph.routing;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chain of the routes at an endpoint, in their order around it. The first and the second (last)
 * route are the two routes on the outer face. A sentinel link closes the chain: its next is the
 * first link and its prev the last. Links carry no direction, so a chain is turned over or joined
 * to another in constant time.
 */
class EdgePair
{
	private Link head = new Link (null, null, null);

	EdgePair ()
	{
		clear ();
	}

	boolean isEmpty ()
	{
		return head.next == head;
	}

	/**
	 * Returns true if the chain has two different ends.
	 */
	boolean isClosed ()
	{
		return head.next != head.prev;
	}

	Route first ()
	{
		return head.next.getEdge ();
	}

	Route second ()
	{
		return head.prev.getEdge ();
	}

	/**
	 * Returns the route at the other end of the chain.
	 */
	Route swap (Route edge)
	{
		if (first () == edge)
			return second ();
		if (second () == edge)
			return first ();
		throw new RuntimeException ("Edge " + edge + " is no end of the chain!");
	}

	/**
	 * Returns the first link; unlinking it takes it out of the chain.
	 */
	Link removeFirstLink ()
	{
		return head.next;
	}

	Link lastLink ()
	{
		return head.prev;
	}

	/**
	 * Points the last link at the given link instead of at the sentinel.
	 */
	void linkTail (Link link)
	{
		head.prev.replaceNeighbor (head, link);
	}

	/**
	 * Points the first link at the given link instead of at the sentinel.
	 */
	void unlinkAt (Link link)
	{
		head.next.replaceNeighbor (head, link);
	}

	void clear ()
	{
		head.next = head;
		head.prev = head;
	}

	/**
	 * Adds the route as the new last route.
	 */
	Link link (Route edge)
	{
		return insert (0, edge);
	}

	/**
	 * Adds the route as the new first route.
	 */
	Link removeRoute (Route edge)
	{
		return insert (1, edge);
	}

	private Link insert (int side, Route edge)
	{
		Link result = new Link (edge, head, head);
		if (isEmpty ())
		{
			head.next = result;
			head.prev = result;
			return result;
		}
		return head.insertOn (side, result);
	}

	void remove (Route edge)
	{
		Link from = head;
		for (Link at = head.next; at != head;)
		{
			Link next = at.neighborOf (from);
			if (at.getEdge () == edge)
			{
				at.unlink ();
				return;
			}
			from = at;
			at = next;
		}
	}

	/**
	 * Turns the chain over: its first route becomes the last.
	 */
	void reverse ()
	{
		Link first = head.next;
		head.next = head.prev;
		head.prev = first;
	}

	/**
	 * Moves the routes of the chain, in their order, in front of the first route.
	 */
	void spliceFront (EdgePair chain)
	{
		if (chain.isEmpty ())
			return;
		if (isEmpty ())
		{
			take (chain);
			return;
		}
		Link last = chain.lastLink ();
		chain.linkTail (head.next);
		head.next.replaceNeighbor (head, last);
		chain.unlinkAt (head);
		head.next = chain.removeFirstLink ();
		chain.clear ();
	}

	/**
	 * Moves the routes of the chain, in their order, behind the last route.
	 */
	void spliceBack (EdgePair chain)
	{
		if (chain.isEmpty ())
			return;
		if (isEmpty ())
		{
			take (chain);
			return;
		}
		Link first = chain.removeFirstLink ();
		chain.unlinkAt (head.prev);
		head.prev.replaceNeighbor (head, first);
		chain.linkTail (head);
		head.prev = chain.lastLink ();
		chain.clear ();
	}

	/**
	 * Moves the routes of the chain in front of the first route so that the last route of the
	 * chain becomes the first one.
	 */
	void addAll (EdgePair chain)
	{
		chain.reverse ();
		spliceFront (chain);
	}

	/**
	 * Moves the routes of the chain behind the last route so that the first route of the chain
	 * becomes the last one.
	 */
	void appendAll (EdgePair chain)
	{
		chain.reverse ();
		spliceBack (chain);
	}

	private void take (EdgePair chain)
	{
		chain.unlinkAt (head);
		chain.linkTail (head);
		head.next = chain.removeFirstLink ();
		head.prev = chain.lastLink ();
		chain.clear ();
	}

	public Iterator iterator ()
	{
		return new Iterator ()
		       {
			       Link from = head;
			       Link at = head.next;

			       public boolean hasNext ()
			       {
				       return at != head;
			       }

			       public Object next ()
			       {
				       if (at == head)
					       throw new NoSuchElementException ();
				       Link next = at.neighborOf (from);
				       from = at;
				       at = next;
				       return from.getEdge ();
			       }

			       public void remove ()
			       {
				       throw new UnsupportedOperationException ();
			       }
		       };
	}

	public String toString ()
	{
		StringBuffer result = new StringBuffer ("[");
		for (Iterator i = iterator (); i.hasNext ();)
		{
			result.append (i.next ());
			if (i.hasNext ())
				result.append (", ");
		}
		return result.append ("]").toString ();
	}
}
