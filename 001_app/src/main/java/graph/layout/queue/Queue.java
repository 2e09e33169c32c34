package graph.layout.queue;

import app.graph.Node;

/**
 * A priority queue of graph nodes with int priorities.
 */
public interface Queue {
  public void insert(Node v, int priority);
  public Node poll();
  public boolean isEmpty();
  public int getPriority(Node v);
  public void clear();
  /**
   * Releases the resources the queue holds.
   */
  public void dispose();
}
