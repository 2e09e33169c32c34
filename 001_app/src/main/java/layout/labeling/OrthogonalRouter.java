package layout.labeling;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;

/**
 * Edge layer using the identity transformation which places the labels of
 * the nodes on a given side and adjusts them to the side constraint of the
 * node.
 */
public class OrthogonalRouter extends AbstractLabelPlacer {

	/**
	 * Creates a new instance using the identity transformation.
	 *
	 * @see AbstractLabelPlacer#AbstractLabelPlacer(Matrix2D)
	 */
	public OrthogonalRouter() {
		super(AbstractLabelPlacer.Matrix2D.IDENTITY);
	}

	/**
	 * Returns the direction for the given node, which is always -2.
	 *
	 * @param node the given node
	 * @return the direction
	 */
	protected byte computeDirection(final Node node) {
		return -2;
	}

	protected LabelCell createCell(final Node node, final byte side) {
		final LabelCell resCell = createNodeCell(node);
		// Leaf nodes have no child cells, so their bends are routed on the bare node cell.
		if (node.outDegree() == 0) {
			routeBends(node, side, resCell);
		} else {
			// iterate over node's children
			for (final EdgeCursor edges = node.outEdges(); edges.hasCurrent(); edges.next()) {
				// acquire outgoing edge
				final Edge incomingEdge = edges.current();
				// acquire child node cell
				final LabelCell other = createEdgeCell(incomingEdge.getTarget());
				// append child node cell shape coordinates to the ones of the
				// current block
				resCell.appendShape(other);

				// The node info is created from the child cell before the reset below. Its target
				// points are appended only after that reset.
				PlacementInfos.NodeInfo nodeInfo = createNodeInfo(incomingEdge, other);

				nodeInfo.setPosition(0);

				// reset the child cell
				other.reset();

				nodeInfo.appendTargetPoints();
			}

			routeBends(node, side, resCell);

		}

		return resCell;
	}

	/**
	 * Adjusts the edge info of the node according to the given label side and
	 * the side constraint of the node, then resets the cell.
	 *
	 * @param node	  the given node
	 * @param side	  the side on which the nodes label will be placed
	 * @param resCell a cell containing the node values
	 */
	private void routeBends(Node node, byte side, LabelCell resCell) {
		// Nodes without an in-edge return here, so their cell is not reset.
		if (node.firstInEdge() == null) {
			return;
		}

		// the side constraint of the node
		final PortConstraint portConstraint = computeSide(node);

		// add edge info to node block
		PlacementInfos.EdgeInfo edgeInfo = createEdgeInfo(node, resCell);

		// Only side codes 0 to 3 are handled; any other value skips placement and only resets the
		// cell. A port constraint side not listed in a case adds no avoid call, only the place
		// call.
		switch (side) {
			// label on the north side
			case 0:
				switch (portConstraint.getSide()) {
					case 2:
						edgeInfo.avoidSouth(0, true);
						edgeInfo.avoidWest(0, true);
						break;
					case 4:
						edgeInfo.avoidEast(0, true);
						break;
					case 8:
						edgeInfo.avoidWest(0, true);
						break;
				}
				edgeInfo.placeNorth(1);
				break;

			// label on the east side
			case 1:
				switch (portConstraint.getSide()) {
					case 1:
						edgeInfo.avoidNorth(1, true);
						break;
					case 2:
						edgeInfo.avoidSouth(0, true);
						break;
					case 8:
						edgeInfo.avoidWest(0, true);
						edgeInfo.avoidNorth(1, true);
						break;
				}
				edgeInfo.placeEast(1);
				break;

			// label on the south side
			case 2:
				switch (portConstraint.getSide()) {
					case 1:
						edgeInfo.avoidNorth(0, true);
						edgeInfo.avoidWest(1, true);
						break;
					case 4:
						edgeInfo.avoidEast(0, true);
						break;
					case 8:
						edgeInfo.avoidWest(1, true);
						break;
				}
				edgeInfo.placeSouth(1);
				break;

			// label on the west side
			case 3:
				switch (portConstraint.getSide()) {
					case 1:
						edgeInfo.avoidNorth(0, true);
						break;
					case 2:
						edgeInfo.avoidSouth(0, true);
						break;
					case 4:
						edgeInfo.avoidEast(0, true);
						edgeInfo.avoidNorth(1, true);
						break;
				}
				edgeInfo.placeWest(1);
				break;
		}

		resCell.reset();
	}

	public Placement createPlacement(LabelModel labelModel, LayoutGraph graph, Node currentRoot) {
		return new Placement() {
			public void placeNodes(ValueStore nodeOrder, ValueStore edgeOrder, ValueStore portOrder) {
				// Only descendants reached through out-edges are assigned this router; currentRoot
				// itself is never set.
				visit(currentRoot, nodeOrder);
			}

			private void visit(Node node, ValueStore nodeOrder) {
				// The traversal is depth-first over out-edges, so the recursion depth equals the
				// depth of the subtree below currentRoot.
				for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
					nodeOrder.set(edge.getTarget(), OrthogonalRouter.this);
					visit(edge.getTarget(), nodeOrder);
				}
			}

			// There is nothing to finish; all work is done in placeNodes.
			public void finish() {
			}
		};
	}
}
