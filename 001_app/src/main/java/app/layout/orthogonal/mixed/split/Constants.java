package app.layout.orthogonal.mixed.split;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;

/**
 * The port edges of the nodes of a graph: a node's primary and secondary edge, or null.
 */
public class Constants {

  private Graph graph;
  private NodeMap primary;
  private NodeMap secondary;

  public Constants(Graph graph) {
    this.graph = graph;
    primary = graph.createNodeMap();
    secondary = graph.createNodeMap();
  }

  public Edge getPrimaryEdge(Node v) {
    return (Edge) primary.get(v);
  }

  public void setPrimaryEdge(Node v, Edge e) {
    primary.set(v, e);
  }

  public Edge getSecondaryEdge(Node v) {
    return (Edge) secondary.get(v);
  }

  public void setSecondaryEdge(Node v, Edge e) {
    secondary.set(v, e);
  }

  /**
   * Gives the maps back to the graph.
   */
  public void dispose() {
    graph.disposeNodeMap(primary);
    graph.disposeNodeMap(secondary);
  }
}
