package graph.layout.queue;

import app.graph.DataProvider;
import app.graph.MutableObjectMap;

/**
 * Min-heap of objects with double priorities; handles map each inserted object to its heap node so
 * priorities can be changed in place.
 */
public class PriorityHeap {

	private DoubleHeap heap;
	private DataProvider handles;
	private MutableObjectMap entries;

	/**
	 * Creates a new priority heap
	 * 
	 * @param capacity
	 *            Anticipated number of entries in the heap
	 * @param handlesProvider
	 *            The DataProvider associating the data with the handle (node in
	 *            heap) to be able to modify the priority of an object
	 * @param statusProvider
	 *            The map that receives the heap node of each inserted object
	 * 
	 */
	public PriorityHeap(int capacity, DataProvider handlesProvider,
			MutableObjectMap statusProvider) {
		this.handles = handlesProvider;
		this.entries = statusProvider;
		this.heap = new DoubleHeap(capacity);
	}

	/**
	 * 
	 * Inserts a new value together with a priority into the queue.
	 * 
	 * @param value
	 *            The object to be inserted into the queue
	 * @param priority
	 *            The priority of the new value. The lower, the higher the
	 *            priority of the value
	 */
	public void insert(Object value, double priority) {
		DoubleHeap.Node handle = heap.createNode(priority, value);
		// The heap node is stored under the value; decrease, increase, update and remove read it
		// back through the handles provider.
		entries.put(value, handle);
	}

	/**
	 * Decreases the priority of an object
	 * 
	 * @param nodeValue
	 *            The object to decrease priority
	 * @param priority
	 *            The new priority for the object
	 */
	public void decrease(Object nodeValue, double priority) {
		DoubleHeap.Node handle = (DoubleHeap.Node) handles.get(nodeValue);
		heap.decrease(handle, priority);

	}

	/**
	 * Increases the priority of an object
	 * 
	 * @param nodeValue
	 *            The object to increase priority
	 * @param priority
	 *            The new priority for the object
	 */
	public void increase(Object nodeValue, double priority) {
		DoubleHeap.Node handle = (DoubleHeap.Node) handles.get(nodeValue);
		heap.increase(handle, priority);
	}

	/**
	 * Updates the priority of an object.
	 * 
	 * @param nodeValue
	 *            The object to update the priority of
	 * @param priority
	 *            The new priority for the object
	 */
	public void update(Object nodeValue, double priority) {
		DoubleHeap.Node handle = (DoubleHeap.Node) handles.get(nodeValue);
		heap.update(handle, priority);
	}

	/**
	 * Retrieves the top element and priority from the queue and removes it from
	 * the queue
	 * 
	 * @return The top element from the queue
	 */
	public Object poll() {
		DoubleHeap.Node minNode = heap.getMinNode();
		heap.removeNode(minNode);
		Object res = minNode.value;
		// The entry is cleared after removal so contains reports false for the polled object.
		entries.put(res, null);
		return res;
	}

	/**
	 * Gets the top value in the queue without deleting it
	 * 
	 * @return top priority element
	 */
	public Object peek() {
		// Lower priority values come first, so this is the entry with the smallest priority.
		return heap.getMinNode().value;
	}

	public double peekPriority() {
		return heap.getMinNode().priority;
	}

	public boolean contains(Object node) {
		return handles.get(node) != null;
	}

	public boolean isEmpty() {
		return heap.isEmpty();
	}

	public int size() {
		return heap.size();
	}

	/**
	 * 
	 * @param value
	 *            the value to get the priority of
	 * @return the priority of the value
	 */
	public double getPriority(Object value) {
		return ((DoubleHeap.Node) handles.get(value)).priority;
	}

	/**
	 * Removes a given object from the container.
	 * 
	 * @param v
	 *            the object to be removed.
	 */
	public void remove(Object v) {
		DoubleHeap.Node handle = (DoubleHeap.Node) handles.get(v);
		heap.removeNode(handle);
		entries.put(v, null);
	}

	public void clear() {
		int stop = NodeQueue.stopRequested;
		while (!isEmpty()) {
			poll();
			if (stop != 0)
				return;
		}
		// The heap is cleared as well once all entries are polled, so each entry map is reset to
		// null.
		heap.clear();
	}

	public void dispose() {
		heap = null;
		handles = null;
		entries = null;
	}
}
