/*
 * Answers parent, root, leaf and height queries on a directed tree by walking in- and out-edges.
 * The root is looked up once by the constructor, and getRoot repeats the search only while it is
 * still null.
 */
package layout.labeling;

import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;

/**
 * Provides structural queries on a directed, rooted tree.
 */
class TreeStructure {

  LayoutGraph graph;
  Node root;

  public TreeStructure(LayoutGraph graph) {
    this.graph = graph;
    findRoot();
  }

  public Node parentOf(Node node) {
    Edge e = incomingEdge(node);
    return (e == null) ? null : e.getSource();
  }

  public Edge incomingEdge(Node node) {
    // The parent link is the node's first incoming edge.
    return node.inEdges().current();
  }

  public boolean isRoot(Node node) {
    return root == node;
  }

  public Node getRoot() {
    if (root == null) {
      findRoot();
    }
    return root;
  }

  /**
   * Returns -1 when no node lacks incoming edges. Otherwise it counts the nodes on the longest
   * root-to-leaf path, so a lone root gives 1.
   */
  public int getHeight() {
    if (root == null) {
      return -1;
    }
    return computeHeight(root);
  }

  private int computeHeight(Node node) {
    int maxChildHeight = 0;
    for (NodeCursor nc = node.successors(); nc.valid(); nc.next()) {
      maxChildHeight = Math.max(maxChildHeight, computeHeight(nc.current()));
    }
    return maxChildHeight + 1;
  }

  public boolean isLeaf(Node node) {
    return node.outDegree() == 0;
  }

  /**
   * Searches for the root of the tree, i.e. the first node without incoming edges.
   */
  private void findRoot() {
    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      if (nc.current().inDegree() == 0) {
        root = nc.current();
        return;
      }
    }
  }
}
