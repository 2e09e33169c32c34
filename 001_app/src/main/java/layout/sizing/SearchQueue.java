package layout.sizing;

import app.graph.Node;
import app.graph.NodeList;

/**
 * A priority queue of conflict graph nodes whose costs can change while they wait.
 */
interface SearchQueue {

  void addAll(NodeList nodes);

  void enqueue(Node node);

  void remove(Node node);

  boolean isEmpty();

  Node pop();

  void updateCost(Node node, double cost);
}
