/*
 * Keeps nodes in first-in, first-out order on a NodeList, so poll returns the earliest node still
 * held, or null once empty.
 */
package app.tree;

import app.graph.Node;
import app.graph.NodeList;

class FifoQueue implements LevelQueue { 

    private NodeList nodes;

    public FifoQueue() {
        nodes = new NodeList();
    }

    public Node poll() {
	if (!nodes.isEmpty()) {
            return nodes.removeFirst();           
        } else {
            return null;
        }
    }

    /**
     * Appends at the back just like add; the level is ignored.
     */
    public void push(Node node, int level) {
	nodes.add(node);
        
    }

    public void add(Node node, int level) {
        nodes.add(node);
        
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public void clear() {
        nodes.clear();
    }


}
