package routing.subgraph.tree;

import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.grouping.LayoutContext;

/**
 * Builds a NodeTree from the group hierarchy that the LayoutContext reports. The root carries no graph Node.
 */
public class TreeBuilder {

	public static NodeTree build(LayoutGraph g) {
		boolean flag = TreeNode.flag;

		// Create all fields for internal use
		LayoutContext assigner = new LayoutContext(g);
		NodeTree tree = new NodeTree(g);
		// The two lists are used as stacks in lockstep. Entry i of futureNodes is the graph Node
		// whose children go under entry i of futureTreeNodes.
		LinkedItemList futureNodes = new LinkedItemList();
		LinkedItemList futureTreeNodes = new LinkedItemList();

		// Initialize all fields for internal use
		tree.setRoot(null);
		futureTreeNodes.offerFirst(tree.getRoot());
		futureNodes.offerFirst(assigner.start());

		search:
		while (!futureNodes.isEmpty()) {
			// Create fields per iteration for internal use
			Node node = (Node) futureNodes.pollFirst();
			ValueNode treeNode = (ValueNode) futureTreeNodes.pollFirst();

			NodeCursor incident = assigner.adjacentNodes(node).nodeCursor();

			// for all incident nodes of given "node" do
			while (incident.valid()) {
				Node other = incident.node();
				boolean future = false;

				// Create new treeNode
				ValueNode currentNode = tree.createChild(treeNode, null, other);

				// Attach the new treeNode to its parent
				treeNode.addChild(currentNode);
				if (flag) {
					break search;
				}

				// Only when assign returns true are the node's own adjacent nodes expanded in a
				// later iteration.
				future = assigner.assign(other);

				// If there is any future in the evaluation of this node
				// it is brought (by reference) to the lists for further
				// iterations
				if (future) {
					futureTreeNodes.offerFirst(currentNode);
					futureNodes.offerFirst(other);
				}

				incident.next();
			}
		}

		assigner.finish();

		if (LinkedItemList.debugMode) {
			TreeNode.flag = !flag;
		}

		return tree;
	}

}
