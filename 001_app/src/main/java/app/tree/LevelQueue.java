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

}
