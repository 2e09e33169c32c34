package graph.routing;

/**
 * Node of a CircularList holding a cell.
 */
class ListNode
{
	ListNode		prev;
	ListNode		next;
	private LayerCell	value;

	ListNode (LayerCell value, ListNode prev, ListNode next)
	{
		this.value = value;
		this.prev = prev;
		this.next = next;
	}

	LayerCell value ()
	{
		return value;
	}

	ListNode next ()
	{
		return next;
	}

	ListNode prev ()
	{
		return prev;
	}

	void setNext (ListNode node)
	{
		next = node;
	}

	void setPrev (ListNode node)
	{
		prev = node;
	}

	/**
	 * Returns the first node from this one on, in list order, that holds the value, or null.
	 */
	ListNode find (LayerCell value)
	{
		ListNode node = this;
		do
		{
			if (node.value == value)
				return node;
			node = node.next;
		}
		while (node != this);
		return null;
	}

	void addNext (ListNode node)
	{
		node.next = next;
		node.prev = this;
		next.prev = node;
		next = node;
	}

	/**
	 * Moves the nodes of the list, in their order, behind this node; the list is left empty.
	 */
	void spliceNext (CircularList list)
	{
		if (list.isEmpty ())
			return;
		ListNode first = list.first ();
		ListNode last = list.last ();
		last.next = next;
		next.prev = last;
		first.prev = this;
		next = first;
		list.head.next = list.head;
		list.head.prev = list.head;
	}

	void unlink ()
	{
		prev.next = next;
		next.prev = prev;
		prev = this;
		next = this;
	}
}
