package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.util.AbstractPredicate;

/**
 * Lets the segments that replace edges carry the label data of the edges: while it lives, the
 * graph answers the given key for a segment from the segment map and for any other edge as
 * before.
 */
class SegmentMapper {
  private final Graph graph;
  private final Object key;
  private final DataProvider original;

  SegmentMapper(final EdgeMap segments, Graph graph, Object key) {
    this.graph = graph;
    this.key = key;
    this.original = graph.getDataProvider(key);
    graph.addDataProvider(key, new AbstractPredicate() {
      public Object getObject(Object edge) {
        Object data = segments.get(edge);
        return data != null || original == null ? data : original.get(edge);
      }
    });
  }

  /**
   * Returns the label data that the graph held for the edge before.
   */
  Object getBendNodes(Edge edge) {
    return original != null ? original.get(edge) : null;
  }

  /**
   * Gives the key back to the graph's own provider.
   */
  void dispose() {
    graph.addDataProvider(key, original);
  }
}
