package graph.layout.queue;

import app.graph.Node;

/**
 * A priority map of nodes with int values; poll takes the node of the smallest value.
 */
public interface IntPriorityQueue {
  public boolean isEmpty();
  public boolean contains(Node n);
  public void put(Node n, int rating);
  public Node poll();
  public void update(Node n, int rating);
  public void clear();
  public void reset();
}
