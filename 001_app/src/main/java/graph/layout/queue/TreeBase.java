package graph.layout.queue;

import java.util.Comparator;

/**
 * Base of the AvlTree: the root, the number of stored values and the lookups that follow the
 * order given by the comparator.
 */
/* package */
class TreeBase {

  TreeNode root;
  int size;
  private Comparator comparator;

  public TreeBase(Comparator order) {
    this.comparator = order;
  }

  int compare(Object o1, Object o2) {
    return comparator.compare(o1, o2);
  }

  public boolean isEmpty() {
    return root == null;
  }

  public boolean contains(Object value) {
    return findNode(value) != null;
  }

  /**
   * Returns the node whose value compares equal to the given one, or null.
   */
  TreeNode findNode(Object value) {
    TreeNode node = root;
    while (node != null) {
      int result = compare(value, node.value);
      if (result == 0) {
        return node;
      }
      node = result < 0 ? node.left : node.right;
    }
    return null;
  }

  /**
   * Returns the leftmost node of the subtree.
   */
  TreeNode minimum(TreeNode node) {
    while (node.left != null) {
      node = node.left;
    }
    return node;
  }

  /**
   * Swaps the values of the two nodes; links and balances stay where they are.
   */
  void replaceNode(TreeNode node, TreeNode other) {
    Object value = node.value;
    node.value = other.value;
    other.value = value;
  }

  /**
   * Returns the smallest value, or null for an empty tree.
   */
  public Object first() {
    return root == null ? null : minimum(root).value;
  }

  public void clear() {
    root = null;
    size = 0;
  }
}
