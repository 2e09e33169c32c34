package layout.planar;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.ListCell;
import app.graph.Node;

/**
 * A face of a planar embedding: the cycle of edges that bound it, each edge
 * followed by the edge that leaves its target next.
 *
 * @see Graph
 */
public class Face {

  private EdgeList edgeList = new EdgeList();

  Face() {
  }

  /**
   * Returns a cursor over the edges of this face, in the order of the cycle.
   */
  public EdgeCursor edges() {
    return edgeList.edges();
  }

  public EdgeCursor edgeCursor() { return edges(); }

  /**
   * Returns true if the given node lies on this face.
   */
  public boolean containsNode(Node node) {
    for (EdgeCursor ec = edgeList.edges(); ec.ok(); ec.next()) {
      if (ec.edge().source() == node) {
        return true;
      }
    }
    return false;
  }

  void add(Edge e) {
    edgeList.add(e);
  }

  /**
   * Puts the edges first and second in the place of old.
   */
  void replace(Edge old, Edge first, Edge second) {
    ListCell cell = edgeList.findNode(old);
    edgeList.insertBefore(first, cell);
    edgeList.insertBefore(second, cell);
    edgeList.removeNode(cell);
  }

  public void splitEdges(Edge old, Edge first, Edge second) { replace(old, first, second); }

  EdgeList edgeList() {
    return edgeList;
  }
}
