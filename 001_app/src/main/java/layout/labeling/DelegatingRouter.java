package layout.labeling;

import app.geometry.Bounds;
import app.geometry.Margins;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import layout.labeling.LabelModel.LabelModelParams;

/**
 * Layouter wrapper that delegates the label placement to another layouter
 * and afterwards adjusts the bounds of a target node so that they enclose
 * the nodes of a given list.
 */
class DelegatingRouter implements LabelLayouter {

	private LabelLayouter delegate;
	private Margins insets;
	private Node targetNode;
	private NodeList edges;
	private NodeMap shapes;
	private NodeMap nodeCache;
	private LabelLayouter innerRouter;

	/**
	 * Creates a new DelegatingRouter instance.
	 *
	 * @param delegate	  the layouter that actually places the labels
	 * @param busNode	   the node whose bounds are adjusted
	 * @param incomingEdges the nodes whose bounds are enclosed
	 * @param boxes		 the mapping from nodes to label shapes
	 * @param nodeCache	 the node cache which stores previously visited nodes
	 * @param bbInsets	  the desired insets of the bounding box.
	 */
	public DelegatingRouter(LabelLayouter delegate, Node busNode, NodeList incomingEdges,
							NodeMap boxes, NodeMap nodeCache, Margins bbInsets) {
		this.delegate = delegate;
		this.targetNode = busNode;
		this.edges = incomingEdges;
		this.shapes = boxes;
		this.nodeCache = nodeCache;

		// if we are a nested delegate, store the innermost delegate
		if (delegate instanceof DelegatingRouter) {
			this.innerRouter = ((DelegatingRouter) delegate).getInnerRouter();
		} else {
			this.innerRouter = delegate;
		}

		// A null insets argument means the bounds are not enlarged.
		this.insets = (bbInsets == null)
				? new Margins(0, 0, 0, 0) : bbInsets;
	}

	public LabelLayouter getInnerRouter() {
		return innerRouter;
	}

	/**
	 * Delegates to the wrapped layouter.
	 */
	public void layoutNodes(Node parent, ValueStore modifiedEdges) {
		delegate.layoutNodes(parent, modifiedEdges);
	}

	/**
	 * The delegate must run first, because computeBounds reads the returned parameters for the
	 * parent node's position. computeBounds also looks up nodes without a graph in the node cache
	 * filled below.
	 */
	public LabelModelParams computeLabelPlacement(
			final DataProvider labels, final DataProvider edgeIds,
			LayoutGraph labelGraph,
			final Node labelElement, final byte preferredPlacement) {
		// delegate the placement to our delegate
		final LabelModelParams assistants = delegate.placeAssistants(labels, edgeIds, labelGraph, labelElement,
				preferredPlacement);
		// compute the enclosing bounds
		final Bounds bbox = computeBounds(labelGraph, labelElement, assistants);
		// and adjust the label model parameters according to the box
		assistants.setBounds(bbox.getX(), bbox.getY(), bbox.getWidth(), bbox.getHeight());
		// remember the label element for the target node
		nodeCache.put(targetNode, labelElement);
		// update node layout
		labelGraph.setLocation(targetNode, bbox.minX, bbox.minY);
		// Width and height are measured from the box's minimum corner.
		labelGraph.setSizeXY(targetNode, bbox.maxX - bbox.minX, bbox.maxY
				- bbox.minY);

		return assistants;
	}

	/**
	 * Computes the bounds that enclose all nodes of the node list except the
	 * target node, enlarged by the insets.
	 *
	 * @param labelGraph the graph upon which the algorithm runs
	 * @param parentNode the node up to which node offsets are accumulated
	 * @param shape	  the label model shape of the parent node
	 * @return the enclosing bounds
	 */
	private Bounds computeBounds(LayoutGraph labelGraph, Node parentNode, LabelModelParams shape) {
		// initialize temporary result
		Bounds resBbox = null;

		// iterate over all nodes and build the enclosing bounds
		for (final NodeCursor eis = edges.nodes(); eis.hasCurrent(); eis.next()) {
			Node nextEdgeTarget = eis.current();
			// The target node is skipped, so the box never includes it. The list must hold at
			// least one other node; otherwise resBbox stays null and the inset step throws
			// NullPointerException.
			if (nextEdgeTarget == targetNode) {
				continue;
			}

			// nodes without a graph are resolved through the node cache
			boolean cached = nextEdgeTarget.getGraph() == null;

			// calculate node location
			final Point nextPoint = cached ? Point.add(computePath((Node) nodeCache.getObject(nextEdgeTarget), parentNode,
					labelGraph, shape), labelGraph.getLocation(nextEdgeTarget))
					: computePath(nextEdgeTarget, parentNode, labelGraph, shape);

			// acquire node bounding box
			Bounds bbox = new Bounds(nextPoint, labelGraph.getSize(nextEdgeTarget));
			// calculate union with current result bounding box
			resBbox = unionBounds(resBbox, bbox);
		}

		// modify bounding box insets
		resBbox = new Bounds(
				resBbox.getX() - insets.left, resBbox.getY() - insets.top,
				resBbox.getWidth() + insets.left + insets.right, resBbox.getHeight() + insets.top + insets.bottom);

		// Example: a union of (10, 20, 30, 40) with insets of 5 on every side becomes (5, 15, 40,
		// 50).
		return resBbox;
	}

	private Point computePath(Node from, Node to, LayoutGraph labelGraph, LabelModelParams shape) {
		// When from equals to, the shape's location x and max y are used directly, with no path
		// walk.
		if (from == to) {
			return new Point(shape.getLocationX(), shape.getMaxY());
		}

		// calculate offset between from and to node
		double xOff = 0;
		double yOff = 0;

		// The walk follows first in-edges from the parent of from up to to, so to must be
		// reachable that way, or a missing in-edge throws NullPointerException. If from's parent
		// is to, the loop does not run and only from's own position is returned.
		for (Node n = from.firstInEdge().getSource(); n != to; ) {
			// calculate offset, and go to next node in path
			Node tmp = n.firstInEdge().getSource();
			if (tmp == to) {
				// last node before the target node
				final LabelModelParams params = getShape(n);
				// The last node before to adds its location minus its offset. Every other node on
				// the path adds only its offset.
				xOff += params.getLocationX() - params.offsetX;
				yOff += params.getMaxY() - params.offsetY;
			} else {
				// intermediate node
				final LabelModelParams params = getShape(n);
				xOff += params.offsetX;
				yOff += params.offsetY;
			}
			n = tmp;
		}

		// acquire node location
		NodeLayout parentLayout = labelGraph.getNodeRealizer(from);
		return new Point(parentLayout.getX() + xOff, parentLayout.getY()
				+ yOff);
	}

	private LabelModelParams getShape(final Node node) {
		return (LabelModelParams) shapes.getObject(node);
	}

	private Bounds unionBounds(Bounds r1, Bounds r2) {
		// A null argument acts as empty. Example: (0, 0, 10, 10) and (5, 5, 10, 10) give (0, 0,
		// 15, 15).
		if (r1 == null) {
			return r2;
		}
		if (r2 == null) {
			return r1;
		} else {
			double x1 = Math.min(r1.getX(), r2.getX());
			double x2 = Math.max(r1.getX() + r1.getWidth(), r2.getX()
					+ r2.getWidth());
			double y1 = Math.min(r1.getY(), r2.getY());
			double y2 = Math.max(r1.getY() + r1.getHeight(), r2.getY() + r2.getHeight());

			double width = x2 - x1;
			double height = y2 - y1;

			return new Bounds(x1, y1, width, height);
		}
	}

	public Placement createPlacement(LabelModel labelModel, LayoutGraph graph, Node node) {
		return delegate.createPlacement(labelModel, graph, node);
	}
}
