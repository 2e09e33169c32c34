/*
 * Records order constraints as a separate graph whose nodes stand for arbitrary objects. nodeFor
 * maps each object to one node, creating it on first use, and placeBefore and placeAfter add edges
 * between those nodes while markFirst and markLast set a boolean node flag. The constructor
 * publishes the object map and the flags on the constraint graph and wraps that graph in a
 * provider on the parent; dispose removes the parent and flag providers, then clears the graph.
 */
package y.layout.hierarchic.incremental;

import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import app.util.DataFactory;
import java.util.HashMap;

// Stores node order constraints in a separate graph that is registered
// at the parent graph.
public class OrderingConstraints extends AbstractGraphBase implements Keys {

  private Graph parent;
  private final Graph graph;
  private final HashMap nodeMap;
  private final NodeMap flags;

  /**
   * With a null parent nothing is registered on a parent graph, and dispose skips removing it.
   */
  public OrderingConstraints(Graph parent) {
    this.parent = parent;
    graph = new Graph();
    nodeMap = new HashMap();
    flags = graph.createNodeMap();

    graph.setDataProvider(NODE_MAP_KEY, DataFactory.constant(nodeMap));
    graph.setDataProvider(FLAG_KEY, flags);

    if (parent != null) {
      parent.setDataProvider(Keys.PARENT_KEY, DataFactory.createDataProvider(graph));
    }
  }

  public Object getGraph() {
    return graph;
  }

  public void dispose() {
    if (parent != null) {
      parent.removeDataProvider(Keys.PARENT_KEY);
      parent = null;
    }

    graph.removeDataProvider(FLAG_KEY);

    graph.clear();
    graph.disposeNodeMap(flags);
  }

  /**
   * Repeated calls with the same pair add parallel edges, since createEdge runs each time.
   */
  public void placeBefore(Object obj0, Object obj1) {
    if (obj0 == null) {
      throw new IllegalArgumentException("reference == null");
    }
    if (obj1 == null) {
      throw new IllegalArgumentException("before == null");
    }
    // An edge of the constraint graph runs from the node placed first to the other one.
    graph.createEdge(nodeFor(obj1), nodeFor(obj0));
  }

  public void placeAfter(Object obj0, Object obj1) {
    if (obj0 == null) {
      throw new IllegalArgumentException("reference == null");
    }
    if (obj1 == null) {
      throw new IllegalArgumentException("after == null");
    }


    graph.createEdge(nodeFor(obj0), nodeFor(obj1));
  }

  /**
   * markFirst stores true and markLast stores false, so marking one object both ways keeps only
   * the later call.
   */
  public void markFirst(Object obj) {
    if (obj == null) {
      throw new IllegalArgumentException("null");
    }
    setFlag(nodeFor(obj), true);
  }

  public void markLast(Object obj) {
    if (obj == null) {
      throw new IllegalArgumentException("null");
    }
    setFlag(nodeFor(obj), false);
  }

  /**
   * Objects are matched by the HashMap, so equal objects share one node.
   */
  private Node nodeFor(Object obj) {
    Node n = (Node)nodeMap.get(obj);
    if (n == null) {
      n = graph.createNode();
      nodeMap.put(obj, n);
    }
    return n;
  }

  private void setFlag(Node n, boolean flag) {
    flags.setBoolean(n, flag);
  }
}
