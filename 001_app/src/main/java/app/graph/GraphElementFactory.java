package app.graph;

/**
 * Creates graph parts; the created edge is tied to the given parent graph and its start and end
 * nodes.
 */
public interface GraphElementFactory {
  public Graph createNode(Object info);  
  public Node createPort(Graph parent, Object info);              
  public Edge createEdge(Graph parent, Node start, Node end, Object info);
}
