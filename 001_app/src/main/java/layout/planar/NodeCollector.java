package layout.planar;

import app.graph.EdgeList;

/**
 * Basic interface for storing information on some
 * specific nodes. The getNodes() method must return
 * an EdgeList with all the collected nodes.
 */
public interface NodeCollector {

  /**
   * Processes the given graph.
   * @param g The graph to process.
   */
  void addNode(Graph g);

  /**
   * Returns all collected nodes.
   * @return An edgeList with the collected nodes.
   */
  EdgeList getNodes();
}
