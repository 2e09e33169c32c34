package graph.layout.queue;

/**
 * A node of the AvlTree.
 */
/* package */
class TreeNode {

  public TreeNode(Object value) {
    this.value = value;
  }

  /**
   * Keeps the parent link in step; passing null clears only the child link.
   */
  void setLeft(TreeNode left) {
    this.left = left;
    if (left != null) {
      left.parent = this;
    }
  }
  
  /**
   * Same as setLeft for the right side.
   */
  void setRight(TreeNode right) {
    this.right = right;
    if (right != null) {
      right.parent = this;
    }
  }
  
  public TreeNode getLeft() {
    return left;
  }
  
  public TreeNode getRight() {
    return right;
  }
  
  public String toString() {
    return value.toString() + " / " + balance;
  }
  
  TreeNode parent;
  TreeNode left;
  TreeNode right;
  Object value;
  // Height of the right subtree minus height of the left subtree (kept from -1 to 1)
  byte balance;
}
