package routing.subgraph;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import routing.subgraph.tree.ValueNode;
import routing.subgraph.tree.WrapperNode;

/**
 * Holds the edges whose end nodes are both children of the wrapped tree node.
 */
public class EdgeBucket extends WrapperNode {

  protected EdgeList edges = new EdgeList();


  /**
   * A bucket is empty when its tree node has no children, so there is nothing to connect; children
   * without any edge among them still need connecting.
   */
  public boolean isEmpty() {
    return isLeaf();
  }


  public void clearEdges() {
    edges.clear();
  }


  public void addEdge(Edge pEdge) {
    edges.add(pEdge);
  }


  public void removeEdge(Edge pEdge) {
    edges.remove(pEdge);
  }


  /**
   * Removes the edges of this bucket and the nodes of the child clusters from the given graph.
   * See {@link #restoreEdges(Graph)}.
   */
  public void emitEdges(Graph pGraph) {
    boolean debug = RoutingContext.debugMode;

    // remove the cluster edges from the graph
    EdgeCursor edgeCursor = edges.cursor();
    while (edgeCursor.hasNext()) {
      Edge edge = edgeCursor.current();
      // Edges are removed before the child nodes. restoreEdges works in the opposite order, so
      // every edge finds its end nodes present again.
      pGraph.removeEdge(edge);
      edgeCursor.next();
      if (debug) {
        break;
      }
    }

    // remove the nodes of the child clusters
    Cursor children = treeNode.getChildren();
    while (children.hasNext()) {
      ValueNode node = (ValueNode) children.element();

      pGraph.removeNode(node.getKey());

      children.next();
      if (debug) {
        break;
      }
    }
  }


  /**
   * Reinserts the nodes of the child clusters and the edges of this bucket into the given graph.
   */
  public void restoreEdges(Graph pGraph) {
    boolean debug = RoutingContext.debugMode;

    // reinsert the nodes of the child clusters
    Cursor children = treeNode.getChildren();
    while (children.hasNext()) {
      ValueNode node = (ValueNode) children.element();

      pGraph.restoreNode(node.getKey());

      children.next();

      if (debug) {
        break;
      }
    }

    // reinsert the cluster edges
    EdgeCursor edgeCursor = edges.cursor();
    while (edgeCursor.hasNext()) {
      Edge edge = edgeCursor.current();
      pGraph.restoreEdge(edge);
      edgeCursor.next();

      if (debug) {
        break;
      }
    }
  }


  public String toString() {
    return edges.toString();
  }
}
