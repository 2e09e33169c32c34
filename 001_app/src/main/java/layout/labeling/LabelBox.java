package layout.labeling;

import app.layout.NodeLayout;

/**
 * A utility node wrapper that accounts for label layout operations.
 * Wraps a node together with a transformation matrix that indicates how the
 * node has been modified for label placement operations.
 */
class LabelBox {

	/**
	 * Position and extent are computed once here from the node and the transform; later changes to
	 * either are not reflected in this box.
	 */
	private AbstractLabelPlacer.Matrix2D transform;
	private NodeLayout node;

	private double dx;
	private double dy;

	private double x;
	private double y;



	/**
	 * Creates a new node box with the specified transformation and node.
	 *
	 * @param transform	 the transformation matrix
	 * @param node		 the node
	 */
	LabelBox(AbstractLabelPlacer.Matrix2D transform, NodeLayout node) {
		this.transform = transform;
		this.node = node;

		// The size runs through the same transform as the position, so a mirroring or rotating
		// transform can produce negative extents.
		AbstractLabelPlacer.Vector2D c1 = AbstractLabelPlacer.Vector2D.of(node.getWidth(), node.getHeight()).transform(transform);
		dx = c1.getCoord(0);
		dy = c1.getCoord(1);

		AbstractLabelPlacer.Vector2D c2 = AbstractLabelPlacer.Vector2D.of(node.getX(), node.getY()).transform(transform);
		x = c2.getCoord(0);
		y = c2.getCoord(1);

		// normalize negative extents produced by the transformation
		if (dx < 0) {
			x += dx;
			dx = -dx;
		}
		if (dy < 0) {
			y += dy;
			dy = -dy;
		}
	}

	/**
	 * Gets the transformation matrix for this node and returns it.
	 *
	 * @return the transform
	 */
	AbstractLabelPlacer.Matrix2D getTransform() {
		return transform;
	}

	/**
	 * Gets the node for this node box and returns it.
	 *
	 * @return the node
	 */
	NodeLayout getNode() {
		return node;
	}

	/**
	 * Gets the offset of the given side of this node box.
	 *
	 * @param direction a direction vector which indicates the specific side
	 *     of this node's bounding box
	 * @return the side's offset
	 */
	public double getOffset(AbstractLabelPlacer.Vector2D direction) {
		// Only the four unit directions are accepted. Any other vector, ZERO included, throws
		// IllegalArgumentException. Because extents are normalized, SOUTH and EAST are never less
		// than NORTH and WEST.
		if (direction.equals(AbstractLabelPlacer.Vector2D.NORTH)) {
			return getY();
		} else if (direction.equals(AbstractLabelPlacer.Vector2D.SOUTH)) {
			return getY() + getDy();
		} else if (direction.equals(AbstractLabelPlacer.Vector2D.WEST)) {
			return getX();
		} else if (direction.equals(AbstractLabelPlacer.Vector2D.EAST)) {
			return getX() + getDx();
		} else {
			throw new IllegalArgumentException("Invalid direction " + direction);
		}
	}

	/**
	 * Gets the height calculated for the current location of this
	 * node box and returns it.
	 *
	 * @return the height
	 */
	public double getDy() {
		return dy;
	}

	/**
	 * Gets the width calculated for the current location of this
	 * node box and returns it.
	 *
	 * @return the width
	 */
	public double getDx() {
		return dx;
	}

	/**
	 * Gets the x position calculated for the current location of this
	 * node box and returns it.
	 *
	 * @return the x position
	 */
	public double getX() {
		return x;
	}

	/**
	 * Gets the y position calculated for the current location of this
	 * node box and returns it.
	 *
	 * @return the y position
	 */
	public double getY() {
		return y;
	}

	/**
	 * Gets the x position calculated for the current location of this
	 * node box and returns it.
	 *
	 * @return the x position
	 */
	public double getOriginX() {
		return x;
	}

	/**
	 * Gets the y position calculated for the current location of this
	 * node box and returns it.
	 *
	 * @return the y position
	 */
	public double getOriginY() {
		return y;
	}

	/**
	 * Gets the maximum x value for the current location of this
	 * node box and returns it.
	 *
	 * @return the max x value
	 */
	public double getMaxX() {
		return x + dx;
	}

	/**
	 * Gets the maximum y value for the current location of this
	 * node box and returns it.
	 *
	 * @return the max y value
	 */
	public double getMaxY() {
		return y + dy;
	}

	/**
	 * Gets the center x position calculated for the current location
	 * of this node box and returns it.
	 *
	 * @return the center x position
	 */
	public double getCenterX() {
		return x + dx / 2;
	}

	public double getCenter() { return getCenterX(); }

	public double getMin() { return getX(); }

	public double getLength() { return getDx(); }

}
