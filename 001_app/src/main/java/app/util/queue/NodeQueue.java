package app.util.queue;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/**
 * Holds the nodes of a graph by int priorities within a fixed range and hands
 * out a node of the lowest or of the highest priority.
 */
public class NodeQueue {

    private final Graph graph;
    private final int minPriority;
    // bucket i holds the nodes of priority minPriority + i
    private final NodeList[] buckets;
    private final NodeMap priorities;
    private final NodeMap cells;
    private int size;

    /**
     * Creates a queue of all nodes of the graph, each with the priority that
     * the provider gives as an int; priorities stay within [min, max].
     */
    public NodeQueue(Graph graph, DataProvider priority, int min, int max) {
        this.graph = graph;
        this.minPriority = min;
        buckets = new NodeList[max - min + 1];
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new NodeList();
        }
        priorities = graph.createNodeMap();
        cells = graph.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            insert(nc.node(), priority.getInt(nc.node()));
        }
    }

    /**
     * Creates a queue as the four-argument constructor does, but of the nodes
     * only for which the filter's boolean value is true.
     */
    public NodeQueue(Graph graph, DataProvider priority, int min, int max, DataProvider filter) {
        this(graph, priority, min, max);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!filter.getBoolean(nc.node())) {
                remove(nc.node());
            }
        }
    }

    private void insert(Node v, int priority) {
        priorities.setInt(v, priority);
        cells.set(v, buckets[priority - minPriority].addLast(v));
        size++;
    }

    private void remove(Node v) {
        buckets[priorities.getInt(v) - minPriority].removeCell((ListCell) cells.get(v));
        cells.set(v, null);
        size--;
    }

    /**
     * Raises the priority of the node by one; a node no longer in the queue is
     * left out.
     */
    public void increasePriority(Node v) {
        if (cells.get(v) != null) {
            remove(v);
            insert(v, priorities.getInt(v) + 1);
        }
    }

    /**
     * Lowers the priority of the node by one; a node no longer in the queue is
     * left out.
     */
    public void decreasePriority(Node v) {
        if (cells.get(v) != null) {
            remove(v);
            insert(v, priorities.getInt(v) - 1);
        }
    }

    /**
     * Removes and returns a node of the lowest priority; the queue must not be
     * empty.
     */
    public Node removeMin() {
        int i = 0;
        while (buckets[i].isEmpty()) {
            i++;
        }
        Node v = buckets[i].first();
        remove(v);
        return v;
    }

    /**
     * Removes and returns a node of the highest priority; the queue must not be
     * empty.
     */
    public Node removeMax() {
        int i = buckets.length - 1;
        while (buckets[i].isEmpty()) {
            i--;
        }
        Node v = buckets[i].first();
        remove(v);
        return v;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Drops the node maps that this queue made on its graph.
     */
    public void dispose() {
        graph.disposeNodeMap(priorities);
        graph.disposeNodeMap(cells);
    }
}
