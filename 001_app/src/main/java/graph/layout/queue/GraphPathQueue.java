package graph.layout.queue;

import app.graph.Graph;
import app.graph.Node;

/**
 * A priority map of the nodes of a graph with double values, backed by a DoubleHeap; poll takes
 * the node of the smallest value. The heap entry of each node is kept at its node index.
 */
public class GraphPathQueue implements DoubleValueMap {

  private DoubleHeap heap;
  private DoubleHeap.Node[] entries;

  public GraphPathQueue(Graph graph) {
    heap = new DoubleHeap(graph.nodeCount());
    entries = new DoubleHeap.Node[graph.nodeCount()];
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public boolean contains(Node n) {
    return n.index() < entries.length && entries[n.index()] != null;
  }

  public void put(Node n, double rating) {
    if (contains(n)) {
      heap.update(entries[n.index()], rating);
      return;
    }
    if (n.index() >= entries.length) {
      DoubleHeap.Node[] newEntries = new DoubleHeap.Node[Math.max(2 * entries.length, n.index() + 1)];
      System.arraycopy(entries, 0, newEntries, 0, entries.length);
      entries = newEntries;
    }
    entries[n.index()] = heap.createNode(rating, n);
  }

  public void add(Node n, double rating) {
    put(n, rating);
  }

  public void push(Node n, double rating) {
    put(n, rating);
  }

  public Node poll() {
    Node n = first();
    remove(n);
    return n;
  }

  public Node pop() {
    return poll();
  }

  public Node removeMin() {
    return poll();
  }

  public Node first() {
    return (Node) heap.getMinNode().value;
  }

  /**
   * Changes the value of a queued node; a node not in the queue is added.
   */
  public void update(Node n, double rating) {
    put(n, rating);
  }

  public void updatePriority(Node n, double rating) {
    put(n, rating);
  }

  public void remove(Node n) {
    heap.removeNode(entries[n.index()]);
    entries[n.index()] = null;
  }

  public void clear() {
    heap.clear();
    entries = new DoubleHeap.Node[entries.length];
  }

  public double get(Node n) {
    return entries[n.index()].priority;
  }

  public void reset() {
    clear();
  }
}
