package layout.planar;

import app.graph.Edge;

public interface PathHandler {

  /**
   * Assigns predecessors for the given edge.
   * @param start The edge to find predecessors for.
   * @param out Storage for the predecessors.
   *
   */
  void setPredecessors(Edge start, Edge[] out);

  /**
   * Writes into out the labels for edge along the given path of faces.
   */
  void setLabels(Edge edge, Face[] path, Face[] out);

  /**
   * Finds the successor for the given path.
   * @param in The path.
   * @param out The edge for output.
   */
  void setSuccessors(Edge[] in, Edge out);

  /**
   * Assigns labels for edge along the given path of faces into out.
   */
  void assignLabels(Edge edge, Face[] path, Face[] out);

}
