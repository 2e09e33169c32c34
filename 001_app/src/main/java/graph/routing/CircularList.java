/*
 * Doubly linked circular list of LayerCell values built around a sentinel head, so an empty list
 * is a head whose next and prev point to itself. Insertions and splices go through ListNode
 * methods relative to head (front) or head.prev (back). Splicing another list in reverses that
 * list first.
 */
package graph.routing;

import java.util.Iterator;

class CircularList
{
	ListNode head;

	CircularList ()
	{
		head = new ListNode (null, null, null);
		head.setNext (head);
		head.setPrev (head);
	}

	boolean isEmpty ()
	{
		return head.next() == head;
	}

	public Iterator iterator ()
	{
		return new Iterator ()
		       {
			       ListNode current = head;

			       public boolean hasNext ()
			       {
				       return current.next != head;
			       }

			       public Object next ()
			       {
				       current = current.next;
				       return current.value();
			       }

			       public void remove ()
			       {
				       ListNode prev = current.prev;
				       current.unlink ();
				       current = prev;
			       }
		       };
	}
	
	ListNode previousNode (LayerCell value)
	{
		return head.prev.find (value);
	}


/**
 * Inserts the given ListNode as the new last node.
 * @param node a ListNode object */
	void addLast (ListNode node)
	{
		head.prev.addNext (node);
	}


	ListNode find (LayerCell value)
	{
		return head.find (value);
	}


/**
 * Inserts the given ListNode as the new first node.
 * @param node a ListNode object */
	void addFirst (ListNode node)
	{
		head.addNext (node);
	}


	void appendAll (CircularList list)
	{
		last().spliceNext (list);
	}

	void prependAll (CircularList list)
	{
		head.spliceNext (list);
	}

	/**
	 * Mutates the argument: after its reverse, [A, B] is appended as B, A.
	 */
	void spliceFront (CircularList list)
	{
		list.reverse();
		appendAll (list);
	}

	void spliceBack (CircularList list)
	{
		list.reverse();
		prependAll (list);
	}


	/**
	 * Swaps next and prev on every node including head, then moves on through the new prev, which
	 * is the old next; for head, A, B the walk visits head, A, B and ends back at head, leaving
	 * head.next = B.
	 */
	void reverse ()
	{
		ListNode start = head;
		ListNode node = head;
		ListNode tmp;
		do
		{
			tmp = node.next();
			node.setNext (node.prev ());
			node.setPrev (tmp);
			node = node.prev ();
		}
		while (node != start);
	}

	public String toString ()
	{
		String result = "[";
		for (Iterator i = iterator(); i.hasNext();)
		{
			if (BaseRouter.singlePass)
				return result;
			// The first element is detected by reference: once anything is appended, result is a
			// new string object, so a separator is added.
			if (result != "[")
				result += ", ";
			result += "(" + i.next().toString() + ")";
			if (BaseRouter.singlePass)
				break;
		}
		return result + "]";
	}

	LayerCell removeFirst ()
	{
		ListNode first = head.next;
		if (first != head)
		{
			LayerCell result = first.value();
			first.unlink();
			return result;
		}
		throw new RuntimeException ("List is empty! Cannot remove any elements!");
	}

	LayerCell removeLast ()
	{
		ListNode last = head.prev;
		if (last != head)
		{
			LayerCell result = last.value();
			last.unlink();
			return result;
		}
		throw new RuntimeException ("List is empty! Cannot remove any elements!");
	}

	LayerCell firstValue ()
	{
		return head.next.value();
	}

	LayerCell lastValue ()
	{
		return head.prev.value();
	}

	ListNode first ()
	{
		return head.next;
	}

	ListNode last ()
	{
		return head.prev;
	}

}
