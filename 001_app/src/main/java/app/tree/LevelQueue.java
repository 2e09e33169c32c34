package app.tree;

import app.graph.Node;

/**
 * Interface for the work queue of nodes used during the traversal of the graph.
 */
interface LevelQueue {

    /**
     * Retrieve and remove node from the queue.
     */
    Node poll();

    /**
     * Test whether queue contains nodes.
     */
    boolean isEmpty();

    /**
     * Clears the content of the queue.
     */
    void clear();

    /**
     * Push node to the front of the queue using priority/level information associated with it.
     */
    void push(Node node, int level);

    /**
     * Attach node to the queue using priority/level information associated with it.
     */
    void add(Node node, int level);

    /**
     * Same as poll; the name MaxFlow calls its active node selection by.
     */
    default Node nextNode() { return poll(); }

    default void addToActive(Node node, int level) { add(node, level); }

    default void relabelNode(Node node, int level) { push(node, level); }

    default void resetQueue() { clear(); }

}
