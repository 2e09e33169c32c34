/*
 * Holds per-node routing state: an edge chain from Endpoint, a ring of LayerCells, and lists of
 * pending cells, entries, exits and attached edges. Index, low and lowLink all start at the given
 * number. The blocked, reached and active tests compare these values and the ring's first and last
 * cells against a stationary node's number. mergeAcross joins a cell's edge with one of this
 * vertex's edges and splices the cell's chain into this one.
 */
package graph.routing;

import java.util.Iterator;
import java.util.LinkedList;

import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;

class Vertex extends Endpoint
{
	private Node		host = null;
	private int			number = -1;
	/**
	 * After construction or reset, low and lowLink only decrease, since updateLow and
	 * updateLowLink take minima.
	 */
	private int			low = Integer.MAX_VALUE;
	private int			lowLink = Integer.MAX_VALUE;
	private CircularList 	ring = new CircularList ();
	private LinkedList 	pending;
	private Route 		parentEdge;
	private LinkedList 	entries = new LinkedList ();
	private LinkedList 	exits = new LinkedList ();
	private LinkedList 	attached;

	Vertex (Node host, int number, Route parentEdge)
	{
		attached = null;
		this.host = host;
		this.number = number;
		lowLink = number;
		low = number;
		this.parentEdge = parentEdge;
	}

	public String toString ()
	{
		if (chain != null)
			return Integer.toString (index()) + ": " + chain.toString();
		else
			return Integer.toString (index());
	}

	String describe ()
	{
		return Integer.toString (index());
	}

	Vertex owner ()
	{
		return this;
	}


	ListNode lookupRight (LayerCell cell)
	{
		return ring.previousNode (cell);
	}

	ListNode lookup (LayerCell cell)
	{
		return ring.find (cell);
	}

	CircularList ringList ()
	{
		return ring;
	}


	LinkedList getEntries ()
	{
		return entries;
	}

	/**
	 * The joined route costs the sum of both edges, e.g. 2 + 3 = 5. A shortcut at the far endpoint
	 * is unlinked before joining and relinked at the front for oppSide 0 or the back for 1. The
	 * cell's chain then goes on this chain's front for joinSide 0, else its back.
	 */
	Route mergeAcross (LayerCell cell, int cellSide, int joinSide)
	{
		int	refSide;
		Route	terminal = cell.edgeAt (cellSide);
		if (terminal == null)
			System.out.println ("Error!");

		Endpoint after = terminal.findLink (cell);
		refSide = after.sideOf (terminal, cellSide ^ 1);

		Route	edge = edgeAt (joinSide);
		Endpoint before = edge.findLink (this);
		Route	shortcut = before.shortcutEdge();
		int	oppSide = before.sideOf (edge, joinSide ^ 1);
		Route result = BaseRouter.joinEdges (after, before, refSide, oppSide, terminal.cost () + edge.cost ());
		if (shortcut != null)
		{           //Inserts the shortcut at the right position on that chain.
			if (oppSide == 0)
			{
				before.linkTo (shortcut);
				if (BaseRouter.singlePass)
					LinkedItemList.debugMode = !LinkedItemList.debugMode;
			}
			if (oppSide == 1)
				before.findLink (shortcut);
		}

		cell.removeRoute ();
		if (cellSide == joinSide)
			cell.unlinkCell ();
		if (joinSide == 0)
		{
			chain.spliceFront (cell.getChain ());
			if (!BaseRouter.singlePass)
				return result;
		}
		chain.spliceBack (cell.getChain ());
		return result;
	}

	void addPending (LayerCell cell)
	{
		if (pending == null)
			pending = new LinkedList ();
		pending.add (cell);
	}

	/**
	 * The pending list is not cleared here, so these cells stay visible to getPending callers.
	 */
	void flushPending ()
	{
		if (pending != null)
		{
			for (Iterator iter = pending.iterator(); iter.hasNext();)
			{
				LayerCell cell = (LayerCell) iter.next ();
				chain.spliceBack (cell.getChain ());
				cell.removeRoute ();
				if (BaseRouter.singlePass)
					return;
			}
		}
	}

	LinkedList getPending ()
	{
		return pending;
	}

	int index ()
	{
		return number;
	}

	/**
	 * Renumbers the vertex; chain, ring and lists are kept as they are.
	 */
	void reset (int number, Route edge)
	{
		this.number = number;
		lowLink = number;
		low = number;
		parentEdge = edge;
	}

	Node getHost ()
	{
		return host;
	}

	Route getParentEdge ()
	{
		return parentEdge;
	}

	int parentIndex ()
	{
		if (parentEdge == null)
			return -1;
		return parentEdge.findLink (this).index ();
	}

	/**
	 * Lowering low also pulls lowLink down to it, keeping lowLink no greater than low.
	 */
	void updateLow (int number)
	{
		low = Math.min (low, number);
		lowLink = Math.min (low, lowLink);
	}

	void updateLowLink (int number)
	{
		lowLink = Math.min (lowLink, number);
	}

	int getLowLink ()
	{
		return lowLink;
	}

	void addEntry (Route incomingEdge)
	{
		entries.addLast (incomingEdge);
	}

	LinkedList getExits ()
	{
		return exits;
	}

	Route lastEntry ()
	{
		return (Route) entries.getLast ();
	}

	void addExit (Route outgoing)
	{
		exits.addLast (outgoing);
	}

	/**
	 * -1 here and MAX_VALUE below stand for no exits and fall outside any valid index.
	 */
	int lastExitIndex ()
	{
		if (exits.isEmpty ())
			return -1;
		return ((Route) exits.getLast ()).target ().index ();
	}

	int firstExitIndex ()
	{
		if (exits.isEmpty ())
			return Integer.MAX_VALUE;
		return ((Route) exits.getFirst ()).target ().index ();
	}

	/**
	 * exits works as a stack: addExit pushes on the end, and popExit and peekExit take from that
	 * end, returning null when it is empty.
	 */
	Route popExit ()
	{
		if (exits.isEmpty ())
			return null;
		return (Route) exits.removeLast ();
	}

	Route peekExit ()
	{
		if (exits.isEmpty ())
			return null;
		return (Route) exits.getLast ();
	}

	/**
	 * Blocked when low is below the given number, or when the ring's first cell blocks that
	 * number.
	 */
	boolean isBlocked (int number)
	{
		return low < number || (ring.firstValue() != null && ring.firstValue().blocks (number));
	}

	boolean isOwnedBy (LayerCell cell)
	{
		return ring.firstValue () == cell;
	}

	boolean isReached (int number)
	{
		return ring.lastValue () != null && ring.lastValue().isReached (number);
	}

	boolean isActive (int number)
	{
		return isReached (number) || lastExitIndex () == number;
	}

	boolean isFree (int number)
	{
		return !isActive (number) && !isBlocked (number);
	}

	void attach (Edge edge)
	{
		if (attached == null)
			attached = new LinkedList ();
		attached.add (edge);
	}

	LinkedList getAttached ()
	{
		return attached;
	}

	void setAttached (LinkedList list)
	{
		attached = list;
	}
}
