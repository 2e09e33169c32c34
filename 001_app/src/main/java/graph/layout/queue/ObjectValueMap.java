/*
 * Declares a map from graph nodes to object values, with put and update, membership and lookup,
 * size, and the first and last node.
 */
package graph.layout.queue;

import app.graph.Node;

/**
 * A map of nodes with object values.
 */
public interface ObjectValueMap {
  public void put(Node n, Object rating);
  public void update(Node n, Object rating);
  public Node first();
  public Node last();
  public void clear();
  
  public boolean contains(Node n);
  public Object get(Node n);
  public boolean isEmpty();
  public int size();
}
