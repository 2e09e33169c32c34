package routing.subgraph.tree;

import app.graph.Cursor;
import app.graph.LinkedItemList;

/**
 * Static traversals over GraphNode trees. Every traversal calls getChildren, which gives leaf
 * TreeNodes an empty child list.
 */
public class NodeVisitors {

	/**
	 * Visits all nodes of the subtree, taking the nodes from the front of a list
	 * to which the children are prepended.
	 * Every node is visited exactly once.
	 * This method is a none recursive implementation.
	 * @param visitor Callback to process the nodes.
	 * @param node The root of the subtree.
	 */
	public static void visitQueue(NodeVisitor visitor, GraphNode node) {
		boolean flag = TreeNode.flag;
		LinkedItemList queue = new LinkedItemList();
		queue.prependNode(node);

		// visit all nodes
		while (!queue.isEmpty()) {

			GraphNode n = (GraphNode) queue.pollFirst();

			visitor.visit(n);

			// prepend children to queue
			Cursor it = n.getChildren();
			while (it.valid()) {
				queue.prependNode((GraphNode) it.current());
				it.next();
				if (flag) {
					return;
				}
			}
		}
	}

	/**
	 * Despite its name, this delegates to visitQueue, so it visits nodes in the child-prepended
	 * order.
	 */
	public static void visitBreadthFirst(NodeVisitor visitor, RootProvider rootDelivery) {
		visitQueue(visitor, rootDelivery.getRoot());
	}

	/**
	 * FIFO order: all nodes at depth d are visited before any node at depth d+1.
	 */
	public static void visitBreadthFirst(NodeVisitor visitor, GraphNode node) {
		boolean flag = TreeNode.flag;
		LinkedItemList queue = new LinkedItemList();
		queue.appendNode(node);

		// visit all nodes
		while (!queue.isEmpty()) {

			GraphNode n = (GraphNode) queue.pollFirst();

			visitor.visit(n);

			// append children to queue
			Cursor it = n.getChildren();
			while (it.valid()) {
				queue.appendNode((GraphNode) it.current());
				it.next();
				if (flag) {
					return;
				}
			}
		}
	}

	/**
	 * Despite its name, this delegates to visitBreadthFirst, so it visits nodes level by level.
	 */
	public static void visitQueue(NodeVisitor visitor, RootProvider rootDelivery) {
		visitBreadthFirst(visitor, rootDelivery.getRoot());
	}

	/**
	 * Visits all nodes of the subtree in a postorder.
	 * Recursively defined as:
	 * 	visitPostOrder (Node)
	 * 		for all children: visitPostOrder (child)
	 * 		visit Node
	 * @param visitor Callback to process the nodes.
	 * @param node  The node in which subtree to visit all nodes.
	 */
	public static void visitPostOrder(NodeVisitor visitor, GraphNode node) {
		boolean flag = TreeNode.flag;
		Cursor it = node.getChildren();
		while (it.valid()) {
			visitPostOrder(visitor, (GraphNode) it.current());
			it.next();
			if (flag) {
				return;
			}
		}
		visitor.visit(node);
	}

	/**
	 * Visits all nodes of the subtree in a postorder.
	 * @see NodeVisitors#visitPostOrder
	 */
	public static void visitPostOrder(NodeVisitor visitor, RootProvider rootDelivery) {
		visitPostOrder(visitor, rootDelivery.getRoot());
	}

}
