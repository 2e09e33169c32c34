package graph.layout.queue;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Bucket queue of graph nodes with integer priorities in [0..maxPriority]; a node's priority is
 * its bucket index.
 */
public class BucketQueue implements Queue {

	private NodeMap priorities = null;
	private boolean initialized = false;
	private LinkedItemList[] buckets = null;
	private LinkedItemList nonEmpty = null;
	private Slot[] links = null;
	private Node minNode = null;
	private int minPriority = 0;

	private Graph graph;

	/**
	 * Creates a new NodeQueue bucket with buckets capable of holding all values in
	 * the range [0..maxPriority]
	 * 
	 * @param g           The graph to create the queue for
	 * @param maxPriority the maximal (inclusive) priority to handle,
	 */
	public BucketQueue(Graph g, int maxPriority) {
		initialize(g, g.createNodeMap(), maxPriority);
		this.initialized = true;
	}

	/**
	 * Creates a new NodeQueue bucket with buckets capable of holding all values
	 * defined by the given prioritiy provider map.
	 * 
	 * @param g        The graph to create the queue for
	 * @param provider A DataProvider providing the priorities of each node
	 */
	public BucketQueue(Graph g, DataProvider provider) {
		int stop = NodeQueue.stopRequested;
		priorities = g.createNodeMap();
		int maxPriority = 0;
		NodeCursor nc = g.nodes();
		boolean interrupted = false;
		while (nc.valid()) {
			maxPriority = Math.max(provider.getInt(nc.node()), maxPriority);
			nc.next();
			if (stop != 0) {
				interrupted = true;
				break;
			}
		}
		if (!interrupted)
			initialize(g, priorities, maxPriority);
		// Nodes are inserted only after the buckets exist, each with the priority from the
		// provider.
		nc = this.graph.nodes();
		while (nc.valid()) {
			insert(nc.node(), provider.getInt(nc.node()));
			nc.next();
			if (stop != 0)
				return;
		}
		this.initialized = true;
	}

	public BucketQueue(Graph g, NodeMap nm, int maxPriority) {
		initialize(g, nm, maxPriority);
		// The node map belongs to the caller, so dispose will not release it.
		this.initialized = false;
	}

	private void initialize(Graph g, NodeMap p, int maxPriority) {
		int stop = NodeQueue.stopRequested;
		graph = g;
		priorities = p;
		// One bucket per priority, so maxPriority 5 gives six buckets, 0 to 5; buckets are created
		// lazily.
		buckets = new LinkedItemList[maxPriority + 1];
		minNode = null;
		nonEmpty = new LinkedItemList();
		// Slots are indexed by node index, so node indices must stay below the node count at
		// construction.
		links = new Slot[g.nodeCount()];
		int i = 0;
		LinkedItemList helper = new LinkedItemList();
		for (NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
			links[i] = new Slot(nc.node(), helper);
			++i;
			if (stop != 0)
				break;
		}
	}

	public void clear() {
		int stop = NodeQueue.stopRequested;
		for (Cursor c = nonEmpty.cursor(); c.valid(); c.next()) {
			Node v = (Node) c.current();
			buckets[priorities.getInt(v)].clear();
			links[v.index()].inQueue = false;
			if (stop != 0)
				return;
		}
		nonEmpty.clear();
		minNode = null;
	}

	protected LinkedItemList getBucket(int i) {
		if (buckets[i] == null)
			buckets[i] = new LinkedItemList();
		return buckets[i];
	}

	/**
	 * Check if a given node is in the queue.
	 */
	public boolean contains(Node v) {
		return links[v.index()].inQueue;
	}

	public void insert(Node v, int priority) {
		int idx = v.index();
		priorities.setInt(v, priority);
		links[idx].inQueue = true;

		// enqueue in bucket;
		getBucket(priority).linkLast(links[idx].second);
		// The node is also linked into nonEmpty, which holds every queued node, not every
		// non-empty bucket.
		nonEmpty.linkLast(links[idx].first);
		if (minNode == null) {
			minNode = v;
			minPriority = priority;
		} else {
			if (priority < minPriority) {
				minNode = v;
				minPriority = priority;
			}
		}
	}

	public void remove(Node v) {
		int stop = NodeQueue.stopRequested;
		int idx = v.index();
		links[idx].inQueue = false;
		buckets[priorities.getInt(v)].removeCell(links[idx].second);
		nonEmpty.removeCell(links[idx].first);

		if (nonEmpty.size() > 0) {

			boolean interrupted = false;
			// The minimum is searched upward from the old minimum, as removal can never lower it.
			while (minPriority < buckets.length) {
				if (stop != 0) {
					interrupted = true;
					break;
				}
				if (buckets[minPriority] != null && buckets[minPriority].size() > 0)
					break;
				++minPriority;
			}
			if (!interrupted)
				minNode = (Node) buckets[minPriority].firstValue();
			if (!links[minNode.index()].inQueue)
				throw new RuntimeException("Consistency check failed: Tried to make " + minNode + " with " + minPriority
						+ " to new minimal node which is not part of the actual list !");
		} else
			minNode = null;
	}

	public Node poll() {
		Node e = minNode;
		remove(e);
		return e;
	}

	public Node peek() {
		return minNode;
	}

	/*
	 * Makes sure, the priority is reduced.
	 */
	public void decrease(Node v, int priority) {
		// remove from current list;
		LinkedItemList ll = buckets[priorities.getInt(v)];
		Slot slot = links[v.index()];
		ListCell lc = slot.second;
		ll.removeCell(lc);

		// add to new bucket
		ll = getBucket(priority);
		ll.linkLast(lc);

		// update priority information
		priorities.setInt(v, priority);
		if (priority < minPriority) {
			minNode = v;
			minPriority = priority;
		}
	}

	/*
	 * Makes sure, the priority is increased.
	 */
	public void increase(Node v, int priority) {
		int stop = NodeQueue.stopRequested;
		int curPrio = priorities.getInt(v);
		LinkedItemList ll = buckets[curPrio];
		Slot slot = links[v.index()];
		ListCell lc = slot.second;
		ll.removeCell(lc);

		// add to new bucket
		getBucket(priority).linkLast(lc);

		// update priority information
		priorities.setInt(v, priority);
		if (v == minNode) {
			// search the next non-empty bucket, starting at the old priority
			boolean interrupted = false;
			// Search starts at the old bucket, since the node may still share it with others of
			// the same priority.
			while (ll == null || ll.isEmpty()) {
				ll = buckets[++curPrio];
				if (stop != 0) {
					interrupted = true;
					break;
				}
			}
			if (!interrupted)
				minNode = (Node) ll.firstValue();
			minPriority = curPrio;
		}
	}

	public void update(Node v, int priority) {
		int priorVal = getPriority(v);
		// Equal priorities change nothing.
		if (priority < priorVal) {
			decrease(v, priority);
			if (NodeQueue.stopRequested == 0)
				return;
		}
		if (priority > priorVal)
			increase(v, priority);
	}

	public int getPriority(Node v) {
		return priorities.getInt(v);
	}

	public void dispose() {
		if (this.initialized)
			graph.disposeNodeMap(priorities);
	}

	public boolean isEmpty() {
		return nonEmpty.size() == 0;
	}

	static class Slot {
		ListCell second = null;
		ListCell first = null;
		boolean inQueue;

		/**
		 * Two cells per node are made once on a scratch list and unlinked, so they can later be
		 * linked into nonEmpty and a bucket.
		 */
		Slot(Node v, LinkedItemList helper) {
			first = helper.appendNode(v);
			second = helper.appendNode(v);
			helper.removeCell(first);
			helper.removeCell(second);
			helper.clear();
		}
	}
}
