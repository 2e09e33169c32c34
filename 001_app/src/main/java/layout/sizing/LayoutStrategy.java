package layout.sizing;

import app.graph.Node;
import app.graph.NodeList;

/**
 * Declares node-list operations: set, add or remove nodes, assign values, and take nextNode until
 * isDone.
 */
interface LayoutStrategy {


    void setNodeList(NodeList nl);


    void removeNode(Node n);


    void addNode(Node n);


    boolean isDone();


    Node nextNode();


    void setNodeValue(Node n, double value);
}
