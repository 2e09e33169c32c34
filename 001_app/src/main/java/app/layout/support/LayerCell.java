package app.layout.support;

import app.graph.EdgeList;
import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * The cell of a node in a layering that runs top down: its top edges come in from the layers
 * above, its bottom edges leave to the layers below.
 */
public class LayerCell {

  public LayerCell(LayoutGraph graph) {
  }

  public EdgeList getTopEdges(Node node) {
    return new EdgeList(node.inEdges());
  }

  public EdgeList getBottomEdges(Node node) {
    return new EdgeList(node.outEdges());
  }
}
