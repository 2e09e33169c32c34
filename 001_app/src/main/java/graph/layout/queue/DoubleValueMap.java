package graph.layout.queue;

import app.graph.Node;

/**
 * A priority map of nodes with double values.
 */
public interface DoubleValueMap {

  public boolean isEmpty();
  public boolean contains(Node n);
  /**
   * Stores or replaces the rating for the node.
   */
  public void put(Node n, double rating);
  public Node poll();
  public Node first();
  public void update(Node n, double rating);
  public void clear();
  
  public double get(Node n);
  
  public void reset();
}
