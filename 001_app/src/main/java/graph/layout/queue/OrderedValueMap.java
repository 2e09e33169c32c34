/*
 * Keeps graph nodes in ascending order of an int per node, with ties broken by node index, in an
 * AvlTree whose comparator reads those ints from a NodeMap at each comparison. put and update
 * write the value into the map and insert the node; first and poll give the smallest node. Because
 * the order lives in the map and not in the tree, a node's value should change only through update
 * while the node is in the tree. reset clears the tree and disposes of the map only if this
 * instance created it on its graph.
 */
package graph.layout.queue;

import java.util.Comparator;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

// Here, Ordered means non-descending order

/**
 * A priority map of nodes with int values, backed by an AVL tree.
 */
public class OrderedValueMap implements IntPriorityQueue {
  
  /**
   * Holds the nodes themselves; their order comes from the ints in values.
   */
  private AvlTree tree;
  
  private Graph graph;
  private NodeMap values = null;
  private boolean initialized = false;
  
  // Creates its own node map on the graph; reset() disposes of it.
  public OrderedValueMap(Graph graph) {
    this.graph = graph;
    values = this.graph.createNodeMap();
    initialize(values);
    initialized = true;
  }
  
  /**
   * Fills the map with every graph node, each rated by provider.getInt.
   */
  public OrderedValueMap(Graph graph, final DataProvider provider) {
    boolean ss = NodeQueue.stopRequested != 0;
    this.graph = graph;
    values = this.graph.createNodeMap();
    initialize(values);
    NodeCursor cursor = this.graph.nodes();
    while (cursor.valid()) {
      Node node = cursor.node();
      put(node, provider.getInt(node));
      cursor.next();
      if (ss) return;
    }
    initialized = true;
  }
  
  // Uses the given map for the values; reset() does not dispose of it.
  public OrderedValueMap(NodeMap valueMap) {
    initialize(valueMap);
    graph = null;
    initialized = false;
  }
  
  /**
   * Orders nodes by ascending int from valueMap, with ties falling to index order; for example two
   * nodes both valued 4 at indexes 7 and 2 compare as 5, putting index 2 first.
   */
  private void initialize(final NodeMap valueMap) {
    values = valueMap;
    tree = new AvlTree(new Comparator() {
      public int compare(Object o1, Object o2) {
        Node n1 = (Node) o1;
        Node n2 = (Node) o2;
        int v1 = valueMap.getInt(n1);
        int v2 = valueMap.getInt(n2);
        if (v1 == v2) {
          return n1.index() - n2.index();
        } else if (v1 < v2) {
          return -1;
        } else {
          return 1;
        }
      }
    });
  }
  
  public boolean isEmpty() {
    return tree.isEmpty();
  }

  public boolean contains(Node n) {
    return tree.contains(n);
  }
  
  public void put(Node n, int rating) {
    values.set(n, rating);
    tree.insert(n);
  }

  public void remove(Node n) {
    tree.remove(n);
  }
  
  public Node first() {
    return (Node) tree.first();
  }
  
  public Node poll() {
    Node n = first();
    remove(n);
    return n;
  }

  /**
   * The node is removed before its value changes because the tree finds it by comparing current
   * values; changing the value first would send the search down the wrong branch.
   */
  public void update(Node n, int rating) {
    tree.remove(n);
    values.set(n, rating);
    tree.insert(n);      
  }

  public void clear() {
    tree.clear();
  }
  
  public int get(Node n) {
    return values.getInt(n);
  }

  /**
   * Disposes of the map only when this instance created it on its graph; a map passed in by the
   * caller stays alive.
   */
  public void reset() {
    tree.clear();
    if (initialized) {
      graph.disposeNodeMap(values);
    }
  }
}
