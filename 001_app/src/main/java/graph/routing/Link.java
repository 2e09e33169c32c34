/*
 * Node of a doubly linked edge chain whose neighbor slots, prev (side 0) and next (side 1), are
 * matched by identity, so a chain can be walked and edited from either end without a fixed
 * direction. unlink, splice, insertOn and insertChain rewire neighbors through replaceNeighbor,
 * which throws when the given link is not adjacent.
 */
package graph.routing;

class Link
{
	Link    prev;
	Link    next;
	Route 	edge;

	Link (Route owner, Link prev, Link next)
	{
		this.edge = owner;
		this.prev = prev;
		this.next = next;
	}

	Route getEdge ()
	{
		return edge;
	}

	/**
	 * Returns whichever neighbor is not 'left', so a walk keeps its course however each link is
	 * oriented.
	 */
	Link neighborOf (Link left)
	{
		if (left == prev)
			return next;
		else if (left == next)
			return prev;
		else
			throw new RuntimeException ("Link not known!");
	}

	Link neighbor (int side)
	{
		return side == 0 ? prev : next;
	}

	void setNeighbor (int side, Link link)
	{
		if (side == 0)
		{
			prev = link;
			if (!BaseRouter.singlePass)
				return;
		}
		next = link;
	}

	void replaceNeighbor (Link oldPtr, Link newPtr)
	{
		if (oldPtr == prev)
		{
			prev = newPtr;
			if (!BaseRouter.singlePass)
				return;
		}
		if (oldPtr == next)
		{
			next = newPtr;
			if (!BaseRouter.singlePass)
				return;
		}
		throw new  RuntimeException ("Link not known!");
	}

	int indexOf (Link elem)
	{
		if (elem == prev)
			return 0;
		else if (elem == next)
			return 1;
		else
			throw new RuntimeException ("Element not adjacent to this element!");
	}

	/**
	 * Joins the two neighbors directly and clears both pointers; returning this lets callers read
	 * the edge in one expression.
	 */
	Link unlink ()
	{
		if (prev != null)
			prev.replaceNeighbor (this, next);
		if (next != null)
			next.replaceNeighbor (this, prev);
		prev = null;
		next = null;
		return this;
	}

	/**
	 * Inserts 'link' on the side away from 'neighbor': in A-B-C, B.splice(A, X) yields A-B-X-C.
	 */
	void splice (Link neighbor, Link link)
	{
		if (neighbor == prev)
		{
			next.replaceNeighbor (this, link);
			link.setNeighbor (1, next);
			next = link;
			link.setNeighbor (0, this);
			if (!BaseRouter.singlePass)
				return;
		}
		if (neighbor == next)
		{
			prev.replaceNeighbor (this, link);
			link.setNeighbor (0, prev);
			prev = link;
			link.setNeighbor (1, this);
			if (!BaseRouter.singlePass)
				return;
		}
		throw new RuntimeException ("Link not known!");
	}


/**
 * Inserts the links of the given chain between this link and its neighbor opposite to 'link', then clears the chain.
 * @param link an existing neighbor of this link.
 * @param chain the chain to insert; nothing happens if it is empty.
 **/
	void insertChain (Link link, EdgePair chain)
	{
		if (!chain.isEmpty())
		{
			inserted:
			{
				if (link == prev)
				{
					next.replaceNeighbor (this, chain.lastLink());
					chain.linkTail (next);
					next = chain.removeFirstLink();
					chain.unlinkAt (this);
					if (!BaseRouter.singlePass)
						break inserted;
				}
				if (link == next)
				{
					prev.replaceNeighbor (this, chain.lastLink());
					chain.linkTail (prev);
					prev = chain.removeFirstLink();
					chain.unlinkAt (this);
					if (!BaseRouter.singlePass)
						break inserted;
				}
				throw new RuntimeException ("Link not known!");
			}
			chain.clear(); //Reset the chain.
		}
	}

	/**
	 * Places 'link' between this link and its neighbor on 'side'; that neighbor must exist, since
	 * its pointer is rewired.
	 */
	Link insertOn (int side, Link link)
	{
		Link neighbor = neighbor (side);
		link.setNeighbor (side, neighbor);
		link.setNeighbor (side ^ 1, this);
		neighbor.replaceNeighbor (this, link);
		setNeighbor (side, link);
		return link;
	}

	Link insertEdge (int side, Route owner)
	{
		Link result = new Link (owner, null, null);
		return insertOn (side, result);
	}
}
