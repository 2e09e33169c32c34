package app.layout.planar;

import app.graph.Edge;
import app.graph.Graph;

/**
 * The embedding that a planar subgraph is computed in. Its marked edges are its dummy edges.
 */
public class PlanarGraph extends layout.planar.Graph {

  public PlanarGraph(Graph graph) {
    super(graph);
  }

  public boolean isMarked(Edge e) {
    return isDummy(e);
  }

  public void setMarked(Edge e, boolean marked) {
    setFlag(e, marked);
  }

  /**
   * Returns the position of the edge in the cyclic order of the out-edges of its source, from 0.
   */
  public int getSortIndex(Edge e) {
    int index = 0;
    for (Edge f = e.source().firstOutEdge(); f != null && f != e; f = f.nextOutEdge()) {
      index++;
    }
    return index;
  }

  /**
   * Unlinks every edge from its mirror and takes the mirrors out of the graph.
   */
  public void dispose() {
    unlinkAll();
  }
}
