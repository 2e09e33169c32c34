package graph.layout.queue;

import java.util.Comparator;

/**
 * Min-heap of values with double priorities, kept in a BinaryHeap. Its nodes are the handles through
 * which a priority is changed or an entry removed.
 */
/* package */
class DoubleHeap {

  static class Node {
    double priority;
    Object value;
    BinaryHeap.HeapEntry entry;

    Node(double priority, Object value) {
      this.priority = priority;
      this.value = value;
    }
  }

  private static final Comparator ORDER = new Comparator() {
    public int compare(Object o1, Object o2) {
      double p1 = ((Node) o1).priority;
      double p2 = ((Node) o2).priority;
      return p1 < p2 ? -1 : (p1 > p2 ? 1 : 0);
    }
  };

  private BinaryHeap heap;

  public DoubleHeap(int capacity) {
    heap = new BinaryHeap(capacity, ORDER);
  }

  public Node createNode(double priority, Object value) {
    Node node = new Node(priority, value);
    node.entry = heap.add(node, node);
    return node;
  }

  public void decrease(Node node, double priority) {
    node.priority = priority;
    heap.updateKey(node.entry, node);
  }

  public void increase(Node node, double priority) {
    node.priority = priority;
    heap.replaceKey(node.entry, node);
  }

  public void update(Node node, double priority) {
    if (priority < node.priority) {
      decrease(node, priority);
    } else {
      increase(node, priority);
    }
  }

  public Node getMinNode() {
    return (Node) heap.peek().value;
  }

  public void removeNode(Node node) {
    heap.remove(node.entry);
  }

  public boolean isEmpty() {
    return heap.isEmpty();
  }

  public int size() {
    return heap.size();
  }

  public void clear() {
    heap.clear();
  }
}
