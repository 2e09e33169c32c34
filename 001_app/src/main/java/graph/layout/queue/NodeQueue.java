/*
 * Keeps graph nodes in an IntHeap ordered by int priority, with an array indexed by node index
 * that holds each node's heap handle. Because of that array, priority changes and removal find the
 * handle without searching. insert records the handle, while poll and remove drop it, and contains
 * tests for it. A node must be inserted before decrease, increase, update, getPriority or remove
 * is called on it.
 */
package graph.layout.queue;

import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;

public class NodeQueue implements Queue {

	private IntHeap heap;
	private IntHeap.Node[] entries;
	private Graph graph;

	/**
	 * Creates a new priority heap for Nodes
	 */
	public NodeQueue(Graph g) {
		this.graph = g;
		this.heap = new IntHeap(g.nodeCount());
		this.entries = new IntHeap.Node[g.nodeCount()];
	}

	public void insert(Node v, int priority) {
		IntHeap.Node handle = heap.createNode(priority, v);
		if (v.index() < entries.length) {
			entries[v.index()] = handle;
			if (stopRequested == 0)
				return;
		}
		// The array grows to twice its length or to one past the index, whichever is larger:
		// length 4 with index 9 gives 10, and with index 5 gives 8.
		IntHeap.Node[] newEntries = new IntHeap.Node[Math.max(2 * entries.length, v.index() + 1)];
		System.arraycopy(entries, 0, newEntries, 0, entries.length);
		entries = newEntries;
		entries[v.index()] = handle;
	}

	public void decrease(Node v, int priority) {
		IntHeap.Node node = entries[v.index()];
		heap.decrease(node, priority);

	}

	public void increase(Node v, int priority) {
		IntHeap.Node node = entries[v.index()];
		heap.increase(node, priority);
	}

	public void update(Node v, int priority) {
		IntHeap.Node node = entries[v.index()];
		heap.update(node, priority);
	}

	public Node poll() {
		IntHeap.Node minNode = heap.getMinNode();
		heap.removeNode(minNode);
		Node res = (Node) minNode.value;
		// Clearing the slot makes contains return false for the polled node.
		entries[res.index()] = null;
		return res;
	}

	public Node peek() {
		return (Node) heap.getMinNode().value;
	}

	public int peekPriority() {
		return heap.getMinNode().priority;
	}

	public boolean contains(Node v) {
		return entries[v.index()] != null;
	}

	public boolean isEmpty() {
		return heap.isEmpty();
	}

	public int size() {
		return heap.size();
	}

	@Override
	public int getPriority(Node v) {
		return entries[v.index()].priority;
	}

	public void remove(Node v) {
		heap.removeNode(entries[v.index()]);
		entries[v.index()] = null;
	}

	@Override
	public void clear() {
		int stop = stopRequested;
		// Slots are nulled node by node over the graph before the heap itself is emptied.
		for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
			if (stop != 0)
				break;
			if (contains(nc.node()))
				entries[nc.node().index()] = null;
		}
		heap.clear();
	}

	@Override
	public void dispose() {
	}

	/**
	 * Aliases that forward to the main operations.
	 */
	public void add(Node v, int priority) { insert(v, priority); }
	public void changePriority(Node v, int priority) { update(v, priority); }
	public Node peekMin() { return peek(); }
	public Node removeMin() { return poll(); }

	/**
	 * Read by this class and by the other queue classes in this package; a nonzero value makes
	 * their loops end early.
	 */
	public static int stopRequested;

}
