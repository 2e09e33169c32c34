package graph.routing;

/**
 * Root copy of a vertex in the block of one of its depth-first children. Until the block is
 * merged into the vertex, the cell holds the routes of the vertex that lie in that block.
 */
class LayerCell extends Endpoint
{
	private Vertex	owner;
	private Vertex	child;
	/**
	 * Number of the vertex for which the block holds routes still to be inserted; -1 for none.
	 */
	int				reached = -1;
	/**
	 * True if the block was turned over when it was merged.
	 */
	boolean			flipped;
	private boolean	merged;

	LayerCell (Vertex owner, Vertex child)
	{
		this.owner = owner;
		this.child = child;
	}

	String describe ()
	{
		return owner.describe () + "^" + child.describe ();
	}

	public String toString ()
	{
		return describe () + ": " + chain.toString ();
	}

	Vertex owner ()
	{
		return owner;
	}

	int index ()
	{
		return owner.index ();
	}

	/**
	 * Returns true if the block reaches a vertex above the one with the given number.
	 */
	boolean blocks (int number)
	{
		return child.getLowLink () < number;
	}

	boolean isReached (int number)
	{
		return reached == number;
	}

	/**
	 * Takes the cell out of the child list of its vertex; from now on its routes end at the
	 * vertex.
	 */
	void removeRoute ()
	{
		ListNode node = owner.lookup (this);
		if (node != null)
			node.unlink ();
		merged = true;
	}

	/**
	 * Returns the vertex of a merged cell, else the endpoint itself.
	 */
	static Endpoint resolve (Endpoint end)
	{
		if (end instanceof LayerCell && ((LayerCell) end).merged)
			return ((LayerCell) end).owner;
		return end;
	}

	/**
	 * Turns the block over: the chain of the cell is reversed, and the vertices below follow
	 * when the embedding is read.
	 */
	void unlinkCell ()
	{
		chain.reverse ();
		flipped = !flipped;
	}
}
