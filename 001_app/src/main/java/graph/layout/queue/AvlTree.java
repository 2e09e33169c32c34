/*
 * Keeps values in a self-balancing binary search tree ordered by the comparator handed to
 * TreeBase, with each node's balance byte held between -1 and 1. insert walks down to a free slot,
 * links a new node and calls rebalanceAfterInsert, which climbs toward the root adjusting balance
 * factors and rotating where one side gets two levels taller. remove finds the node, reduces
 * deletion to a leaf or single-child case through the in-order successor, and climbs with
 * rebalanceAfterRemove. The rotations keep the pivot object at the top of its subtree, so callers
 * set the new balances through that same reference. verify, height and checkOrder walk the tree
 * and throw when these invariants fail.
 */
package graph.layout.queue;

import java.util.Comparator;

/**
 * Implements the Balanced Binary Tree (AVL-Tree) functionality for the
 * OrderedValueMap. Maintains the order given by the comparator.
 */
/* package */
class AvlTree extends TreeBase {

  public AvlTree(Comparator order) {
    super(order);
  }
  
  /**
   * Runs the balance check through height and the order check from the root; an empty tree passes
   * with no checks.
   */
  void verify() {
    if (!isEmpty()) {
      height(root);
      checkOrder(root);
    }
  }
  
  /**
   * Throws if any node's value cannot be found again through contains, visiting nodes in
   * pre-order.
   */
  void checkContainment(TreeNode node) {
    if (node == null) return;
    if (!contains(node.value)) {
      throw new RuntimeException("Internal error: containment trouble"+node.value);
    }
    checkContainment(node.left);
    checkContainment(node.right);
  }
  
  /**
   * Compares each node only with its direct children, requiring the left one strictly smaller and
   * the right one strictly larger; a value deeper down that is out of order with an ancestor but
   * in order with its own parent is not caught.
   */
  void checkOrder(TreeNode node) {
    if (node == null) return;
    if ((node.left != null && compare(node.left.value, node.value) >= 0) ||
        (node.right != null && compare(node.right.value, node.value) <= 0)) {
      throw new java.lang.IllegalStateException("Internal error: compare values trouble");
    }
    checkOrder(node.left);
    checkOrder(node.right);
  }
  
  /**
   * Prints the path from node up to the root, labelling each step by which side of its parent the
   * node hangs on.
   */
  void printParents(TreeNode node) {
    if (node.parent == null) return;
    if (node.parent.left == node) {
      System.out.println("left up " + node.parent);
      if (NodeQueue.stopRequested == 0) {
        printParents(node.parent);
        return;
      }
    }
    System.out.println("right up " + node.parent);
    printParents(node.parent);
  }
  
  /**
   * Prints the subtree in pre-order with one more space of indent per level, tagging each non-root
   * node as a left or right child.
   */
  void printTree(TreeNode node, String indent) {
    if (node == null) return;
    if (node != root) {
      System.out.println(indent + (node.parent.left == node ? "[l] " : "[r] ") + node);
      if (NodeQueue.stopRequested != 0) {
        System.out.println(indent + node);
      }
    } else {
      System.out.println(indent + node);
    }
    printTree(node.left, indent + " ");
    printTree(node.right, indent + " ");
  }
  
  /**
   * Returns the subtree height, counting a leaf as 1, and throws when a stored balance differs
   * from right height minus left height. A node with a single child must have a leaf there, since
   * a deeper child would make the difference 2; for example a node with only a left leaf needs
   * balance -1 and gets height 2.
   */
  int height(TreeNode node) {
    if (node.left == null && node.right == null) {
      if (node.balance != 0) {
        throw new RuntimeException("Internal error: balance trouble");
      }
      return 1;
    }
    if (node.right == null) {
      int hl = height(node.left);
      if (hl <= 1 && node.balance == -1) {
        return hl + 1;
      }
      throw new RuntimeException("Internal error: balance trouble");
    } else if (node.left == null) {
      int hr = height(node.right);
      if (hr <= 1 && node.balance == 1) {
        return hr + 1;
      }
      throw new RuntimeException("Internal error: balance trouble");
    }
    int hl = height(node.left);      
    int hr = height(node.right);      
    if (hr - hl == node.balance) {
      return Math.max(hl, hr) + 1;
    }
    throw new RuntimeException("Internal error: balance trouble " + hl + " " + hr);
  }
  
  /**
   * Inserts the given value into the balanced tree. The value can be
   * already in the tree.
   */
  public void insert(Object value) {     
    boolean ss = NodeQueue.stopRequested != 0;
    TreeNode parent = null;
    TreeNode current = root;
    // result keeps the last comparison so the linking step below knows which side of parent the
    // new node goes on.
    int result = 0;                    
    if (current != null) {
      // Descends from the root: when stopRequested is zero, a smaller value goes left, a larger
      // one goes right, and an equal one ends the walk.
      while (true) {                   
        if (current == null) {         
          current = new TreeNode(value);
          // Reaching a null slot means the value is absent, so a fresh node is made and compared
          // with its parent again to pick the side.
          result = compare(value, parent.value);
          break;
        }
        parent = current;              
        result = compare(value, current.value);      
        if (ss) break;
        if(result < 0) {               
          current = current.left;
          if (!ss) continue;
        }
        if (compare(value, current.value) > 0) {   
          current = current.right;
          if (!ss) continue;
        }
        // An equal value only replaces the stored object and returns, so shape, balances and size
        // stay unchanged.
        current.value = value;      
        return;
      }
      done: {
        // Attaching on the left: if the parent leaned right, its height is unchanged, so its
        // balance becomes 0 and nothing above moves; otherwise it now leans left and has grown, so
        // the growth is passed upward.
        if(result < 0) {               
          parent.setLeft(current);
          if (parent.balance == 1) {
            parent.balance = 0;
            if (!ss) break done;
          }
          parent.balance = -1;
          rebalanceAfterInsert(parent);
          if (!ss) break done;
        }
        // The right side mirrors this: a left-leaning parent only evens out, while a balanced one
        // leans right and passes the growth up.
        parent.setRight(current);
        if (parent.balance == -1) {
          parent.balance = 0;
          if (ss) {
            parent.balance = 1;
            rebalanceAfterInsert(parent);
          }
        } else {
          parent.balance = 1;
          rebalanceAfterInsert(parent);
        }
      }
    } else {                           
      root = new TreeNode(value);
    }
    // Counts only new nodes, because the equal-value path has already returned.
    size++;
  }

  // Walks up from a grown subtree and restores the balance factors.
  void rebalanceAfterInsert(TreeNode current) {
    boolean ss = NodeQueue.stopRequested != 0;
    // The root has no parent to adjust, so the climb stops there.
    if(current.parent == null) {       
      return;
    }
    TreeNode parent = current.parent;  
    if(parent.left == current) {

      // current is the left child and its height just rose by one: a right-leaning parent evens
      // out and stops, a balanced parent leans left and has grown so the climb continues, and a
      // left-leaning parent is now two levels taller on the left and needs a rotation.
      switch(parent.balance) {         
        case 1:                        
          parent.balance = 0;
          if (!ss) return;
        case 0:                        
          parent.balance = -1;
          rebalanceAfterInsert(parent);
          if (!ss) return;
        case -1:                       
          // current.balance gives the shape: -1 (left-left) takes a single right rotation, 1
          // (left-right) takes a double rotation; either one restores the subtree's height from
          // before the insert, so the climb ends.
          switch(current.balance) {    
            case -1:                   
              rotateRight(parent);     
              parent.balance = 0;
              parent.right.balance = 0;
              if (!ss) return;
            case 1:                    
              // The inner grandchild's balance is read before rotating because it decides the two
              // children's new factors; for example cb 1 means its right part was taller, its
              // shorter left part ends up under the left child, so the left child gets -1 and the
              // right child 0.
              byte cb = parent.left.right.balance;
              rotateLeftRight(parent); 
              parent.balance = 0;      
              switch(cb) {             
                case 0:                
                  parent.left.balance = 0;
                  parent.right.balance = 0;
                  if (!ss) return;
                case 1:                
                  parent.left.balance = -1;
                  parent.right.balance = 0;
                  if (!ss) return;
                case -1:               
                  parent.left.balance = 0;
                  parent.right.balance = 1;
              }                        
          }
      }
      if (!ss) return;
    }
    // The right-child case mirrors the left one with signs swapped: 1 (right-right) takes
    // rotateLeft and -1 (right-left) takes rotateRightLeft.
    if(parent.right == current) {
        
      switch(parent.balance) {

        case -1:
          parent.balance = 0;
          if (!ss) return;
        case 0:
          parent.balance = 1;
          rebalanceAfterInsert(parent);
          if (!ss) return;
        case 1:
          switch(current.balance) {
            case 1:
              rotateLeft(parent);
              parent.balance = 0;
              parent.left.balance = 0;
              if (!ss) return;
            case -1:
              byte cb = parent.right.left.balance;
              rotateRightLeft(parent);
              parent.balance = 0;
              switch(cb) {
                case 0:
                  parent.right.balance = 0;
                  parent.left.balance = 0;
                  if (!ss) return;
                case -1:
                  parent.right.balance = 1;
                  parent.left.balance = 0;
                  if (!ss) return;
                case 1:
                  parent.right.balance = 0;
                  parent.left.balance = -1;
              }
              return;
            default:
              return;
          }
        default:
          return;
      }
    }
  }

  public void remove(Object value) {
    // A value that is not found leaves the tree and size untouched; size drops only when a node is
    // actually removed.
    TreeNode node = findNode(value);
    if (node != null) {
      removeNode(node);
      size--;
    }
  }

  void removeNode(TreeNode current) {
    boolean ss = NodeQueue.stopRequested != 0;
    TreeNode parent = current.parent; 
    // A leaf: a leaf at the root empties the tree; otherwise balances are fixed while the leaf is
    // still linked, because rebalanceAfterRemove finds the parent and side through it, and only
    // then is the leaf cut off.
    if (current.left == null && current.right == null) {
      if (parent == null) {
        root = null;
        if (!ss) return;
      }
      rebalanceAfterRemove(current);
      if (current.parent.left == current) {
        current.parent.left = null;
        if (!ss) return;
      }
      current.parent.right = null;
      if (!ss) return;
    }
    // With one child and balances kept within -1 to 1, that child must be a leaf, so its value
    // moves up into current and both links are dropped, leaving current a leaf whose subtree lost
    // one level.
    if (current.left == null || current.right == null) {
      if (current.left != null) {
        current.value = current.left.value;
        if (ss) current.value = current.right.value;
      } else {
        current.value = current.right.value;
      }
      current.right = null;
      current.left = null;
      current.balance = 0;
      rebalanceAfterRemove(current);
      if (!ss) return;
    }
    // Two children: the smallest node of the right subtree is the in-order successor and has no
    // left child, so the recursive removeNode ends in the leaf or single-child case.
    TreeNode successor = minimum(current.right);
    replaceNode(current, successor);
    removeNode(successor);
  }

  // Walks up from a shrunk subtree and restores the balance factors.
  void rebalanceAfterRemove(TreeNode current) {
    boolean ss = NodeQueue.stopRequested != 0;
    if(current.parent == null) {
      return;
    }
    TreeNode parent = current.parent;
    if(parent.left == current) {
      // current's side lost one level: a left-leaning parent evens out but shrinks, so the climb
      // continues; a balanced parent now leans right at the same height, so it stops; a
      // right-leaning parent is two short on the left and rotates according to its right child's
      // balance.
      switch(parent.balance) {
        case -1:
          parent.balance = 0;
          rebalanceAfterRemove(parent);
          if (!ss) return;
        case 0:
          parent.balance = 1;
          if (!ss) return;
        case 1:
          switch(parent.right.balance) {
            // A balanced right child: a single left rotation keeps the subtree at its old height,
            // leaning left with its left child leaning right, so nothing above changes.
            case 0:
              rotateLeft(parent);
              parent.balance = -1;
              parent.left.balance = 1;
              if (!ss) return;
            case -1:
              // An inner-heavy right child takes a double rotation that shortens the subtree, so
              // after the factors are set from cb the climb continues from parent.
              byte cb = parent.right.left.balance;
              rotateRightLeft(parent);
              parent.balance = 0;
              switch(cb) {
                case -1:
                  parent.left.balance = 0;
                  parent.right.balance = 1;
                  if (!ss) break;
                case 0:
                  parent.right.balance = 0;
                  if (!ss) break;
                case 1:
                  parent.left.balance = -1;
                  parent.right.balance = 0;
              }
              rebalanceAfterRemove(parent);
              if (!ss) return;
            // An outer-heavy right child takes a single left rotation; both nodes end balanced and
            // the subtree is one level shorter, so the climb continues.
            case 1:
              rotateLeft(parent);
              parent.balance = 0;
              parent.left.balance = 0;
              rebalanceAfterRemove(parent);
          }
      }
      if (!ss) return;
    }
    if (parent.right == current) {
      // The right-child case mirrors the left one with signs swapped, using rotateRight and
      // rotateLeftRight.
      switch(parent.balance) {
        case 1:
          parent.balance = 0;
          rebalanceAfterRemove(parent);
          if (!ss) return;
        case 0:
          parent.balance = -1;
          if (!ss) return;
        case -1:
          switch(parent.left.balance) {
            case 0:
              rotateRight(parent);
              parent.balance = 1;
              parent.right.balance = -1;
              if (!ss) return;
            case 1:
              byte cb = parent.left.right.balance;
              rotateLeftRight(parent);
              parent.balance = 0;
              switch(cb) {
                case 1:
                  parent.right.balance = 0;
                  parent.left.balance = -1;
                  if (!ss) break;
                case 0:
                  parent.left.balance = 0;
                  if (!ss) break;
                case -1:
                  parent.right.balance = 1;
                  parent.left.balance = 0;
              }
              rebalanceAfterRemove(parent);
              if (!ss) return;
            case -1:
              rotateRight(parent);
              parent.balance = 0;
              parent.right.balance = 0;
              rebalanceAfterRemove(parent);
              return;
            default:
              return;
          }
        default:
          return;
      }
    }
  }

  // Single rotation to the left around node.
  void rotateLeft(TreeNode node) {
    // node keeps its place and parent link; the former right child object moves under node on the
    // left, holding node's old left subtree and its own old left subtree, while its old right
    // subtree becomes node's right.
    TreeNode right = node.right;
    node.setRight(right.right);
    right.setRight(right.left);
    right.setLeft(node.left);
    node.setLeft(right);
    replaceNode(node, right);
  }

  // Single rotation to the right around node.
  void rotateRight(TreeNode node) {
    // node keeps its place and parent link; the former left child object moves under node on the
    // right, holding its own old right subtree and node's old right subtree, while its old left
    // subtree becomes node's left.
    TreeNode left = node.left;
    node.setLeft(left.left);
    left.setLeft(left.right);
    left.setRight(node.right);
    node.setRight(left);
    replaceNode(node, left);
  }

  // Double rotation: right around the right child, then left around node.
  void rotateRightLeft(TreeNode node) {
    // node stays on top and keeps its right child, whose left becomes rl's old right; rl moves to
    // node's left side, holding node's old left subtree and its own old left subtree.
    TreeNode right = node.right;
    TreeNode rl = right.left;
    right.setLeft(rl.right);
    rl.setRight(rl.left);
    rl.setLeft(node.left);
    node.setLeft(rl);
    replaceNode(node, rl);
  }

  // Double rotation: left around the left child, then right around node.
  void rotateLeftRight(TreeNode node) {
    // node stays on top and keeps its left child, whose right becomes lr's old left; lr moves to
    // node's right side, holding its own old right subtree and node's old right subtree.
    TreeNode left = node.left;
    TreeNode lr = left.right;
    left.setRight(lr.left);
    lr.setLeft(lr.right);
    lr.setRight(node.right);
    node.setRight(lr);
    replaceNode(node, lr);
  }

}
