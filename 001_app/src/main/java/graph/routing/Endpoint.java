package graph.routing;

abstract class Endpoint
{
	EdgePair chain = new EdgePair ();


/**
 * Returns a human readable description of the owner node.
 * @return a human readable description of the owner node.
 **/
	abstract String describe ();


/**
 * Returns a textual representation of this endpoint, i.e. the edge order of this endpoint.
 * @return a textual representation of this endpoint, i.e. the edge order of this endpoint.
 **/
	String toText ()
	{
		return chain.toString();
	}

/**
 * Returns the edge chain of this endpoint.
 * @return the edge chain of this endpoint.
 **/
	EdgePair getChain ()
	{
		return chain;
	}

	Route swapEdge (Route edge)
	{
		return chain.swap (edge);
	}

	Route leftEdge ()
	{
		return chain.first ();
	}

	Route rightEdge ()
	{
		return chain.second ();
	}

	Route edgeAt (int i)
	{
		// Any index other than 0 selects the second edge.
		return i == 0 ? chain.first () : chain.second();
	}

	int sideOf (Route edge, int defaultSide)
	{
		// Adjacency is only checked on a closed chain. An open chain returns the caller's default
		// side without looking at the edge.
		if (chain.isClosed())
		{
			if (chain.first() == edge)
				return 0;
			else if (chain.second() == edge)
				return 1;
			else
				throw new RuntimeException ("Edge " + edge.toString() + " not adjacent to the node" + toString() + "!");
		}
		return defaultSide;
	}

/**
 * Unlinks the shortcut edge from the chain and returns it.
 * @return the shortcut edge or null if none exists.
 **/
	Route shortcutEdge ()
	{
		// The first end is tested before the second, so if both ends are terminal only the first
		// is removed.
		if (chain.first().isTerminal())
			return chain.removeFirstLink().unlink().getEdge ();
		if (chain.second().isTerminal())
			return chain.lastLink().unlink().getEdge ();
		return null;
	}

	boolean isClosed ()
	{
		return chain.isClosed();
	}

	abstract Vertex owner ();

	Link findLink (Route edge)
	{
		return chain.link (edge);
	}

	Link linkTo (Route edge)
	{
		return chain.removeRoute (edge);
	}


/**
 * Removes the shortcut edge from the chain of this node and from the chain of the opposite node.
 * @param side the side where the shortcut is located, 0 or 1.
 **/
	void removeShortcut (int side)
	{
		Endpoint opposite = null;
		Route    shortcut = null;
		if (side == 0 && chain.first().hasChain())
		{
			opposite = chain.first().findLink (this);
			shortcut = chain.removeFirstLink().unlink().getEdge();   //Removes the shortcut from the chain
		}
		else if (side == 1 && chain.second().hasChain())
		{
			opposite = chain.second().findLink (this);
			shortcut = chain.lastLink().unlink().getEdge();   //Removes the shortcut from the chain
		}
		else
			throw new RuntimeException ("Couldn't find any Shortcut-Edge!");

		// The shortcut is searched at both ends of the opposite chain, because its position there
		// need not match 'side' here.
		if (opposite.leftEdge() == shortcut)
		{
			opposite.getChain().removeFirstLink().unlink();                    //Removes the shortcut at the opposite side.
			if (!BaseRouter.singlePass)
				return;
		}
		if (opposite.rightEdge() == shortcut)
			opposite.getChain().lastLink().unlink();         //Removes the shortcut at the opposite side.
	}

/**
 * Links 'oldEdge' into the chain of this endpoint; where it goes depends on the position of 'newEdge' and on 'newSide'.
 * @param oldEdge the edge to be linked.
 * @param newEdge an edge at one end of the chain.
 * @param newSide the side used if the chain is not closed.
 * @throws RuntimeException if 'newEdge' is neither the first nor the second edge of the chain.
 **/
	void replaceEdge (Route oldEdge, Route newEdge, int newSide)
	{
		if ((chain.first() == newEdge))
		{
			if (!isClosed())
			{
				if (newSide == 0)
				{
					linkTo (oldEdge);
					if (!BaseRouter.singlePass)
						return;
				}
				findLink (oldEdge);
				if (!BaseRouter.singlePass)
					return;
			}
			linkTo (oldEdge);
			if (!BaseRouter.singlePass)
				return;
		}
		if (chain.second() == newEdge)
		{
			findLink (oldEdge);
			if (!BaseRouter.singlePass)
				return;
		}
		// Thrown when 'newEdge' is at neither end of the chain.
		throw new RuntimeException ("Edge was not found!");
	}

	void removeEdge (Route edge)
	{
		if (chain.first() == edge)
		{
			chain.removeFirstLink().unlink();
			if (!BaseRouter.singlePass)
				return;
		}
		if (chain.second() == edge)
		{
			chain.lastLink().unlink();
			if (!BaseRouter.singlePass)
				return;
		}
		// Handles an edge found at neither end of the chain.
		chain.remove (edge);
	}


/**
 * Returns the index of this endpoint.
 * @return the index of this endpoint.
 **/
	abstract int index ();

	/**
	 * Plain endpoints are never terminals.
	 */
	boolean isTerminal ()
	{
		return false;
	}
}
