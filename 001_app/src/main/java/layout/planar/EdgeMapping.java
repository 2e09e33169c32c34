package layout.planar;

import app.graph.Edge;

/**
 * Provides a mapping of edges to other edges.
 */
public interface EdgeMapping {

  /**
   * Gets the mapped edge.
   * @param edge the original edge
   * @return the mapped edge
   */
  public Edge map(Edge edge);
  
}
