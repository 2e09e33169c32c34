package app.layout;

import app.geometry.Geometry;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Segment;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;

/**
 * Determines the side of a node at which an edge path leaves or enters it.
 */
public class PortSideCalculator {

	/**
	 * Returns the constraint for the node side crossed by the first segment
	 * (at the source) or the last segment (at the target) of the edge path.
	 */
	public PortConstraint getPortSide(LayoutGraph l, Edge edge, boolean atSource, boolean Strong) {
		final Node node = atSource ? edge.source() : edge.target();

		// The node box is enlarged by 2 on every side so that segments ending right at the border
		// still cross it.
		final double nodeLeftX = l.getX(node) - 2;
		final double nodeTopY = l.getY(node) - 2;

		final double nodeRightX = nodeLeftX + l.getWidth(node) + 4;
		final double nodeBottomY = nodeTopY + l.getHeight(node) + 4;

		final Path path = l.getPath(edge);

		// The last segment is at index size()-2, so the path must have at least two points.
		Segment segment = atSource ? path.getSegment(0) : path
				.getSegment(path.size() - 2);

		final Point linterna = segment.getStart();
		Point pwTrgt = segment.getEnd();

		// We'll check the segment against all sides of the node.
		byte portSide = PortConstraint.ANY_SIDE;

		// Sides are tested in the order west, north, south, east; a segment crossing at a corner
		// gets the first of these.
		if (Geometry.linesIntersect(nodeLeftX, nodeTopY, nodeLeftX,
				nodeBottomY, linterna.x, linterna.y, pwTrgt.x, pwTrgt.y)) {
			portSide = PortConstraint.WEST;

		}

		else if (Geometry.linesIntersect(nodeLeftX, nodeTopY, nodeRightX,
				nodeTopY, linterna.x, linterna.y, pwTrgt.x, pwTrgt.y)) {
			portSide = PortConstraint.NORTH;
		}

		else if (Geometry.linesIntersect(nodeRightX, nodeBottomY, nodeLeftX,
				nodeBottomY, linterna.x, linterna.y, pwTrgt.x, pwTrgt.y)) {
			portSide = PortConstraint.SOUTH;

		}

		else if (Geometry.linesIntersect(nodeRightX, nodeBottomY, nodeRightX,
				nodeTopY, linterna.x, linterna.y, pwTrgt.x, pwTrgt.y)) {
			portSide = PortConstraint.EAST;
		}

		// No side is crossed: any side.
		return PortConstraint.forSideAndStrength(portSide, Strong);
	}


	/**
	 * Stores the weak source and target port sides of all edges in the given maps.
	 */
	public void assignPortSides(LayoutGraph layoutGraph, EdgeMap pptOutTs, EdgeMap pptTargs) {
		assignPortSidesWith(layoutGraph, layoutGraph
				.getEdgeCursor(), pptOutTs, false, pptTargs, false);
	}

	/**
	 * Both maps get an entry for every edge the cursor visits, and the cursor is left at its end.
	 */
	public void assignPortSidesWith(final LayoutGraph layoutGraph, EdgeCursor edgeCursor,
			EdgeMap exhausteiblEdges, boolean sourceStrong, EdgeMap pptTargs,
			boolean targetStrong) {
		while (edgeCursor.valid()) {
			final Edge eg = edgeCursor.edge();

			exhausteiblEdges.set(eg, getPortSide(layoutGraph, eg, true, sourceStrong));

			pptTargs.set(eg, getPortSide(layoutGraph, eg, false, targetStrong));
			edgeCursor.next();
		}
	}
}
