package layout.labeling;

import app.geometry.PiecewiseLinear;
import layout.labeling.LabelModel.LabelModelParams;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a label shape and provides utility methods to access its bounds,
 * corner points and to move it relative to other points.
 */
class LabelCell {

	/**
	 * applyTransform writes the working shape back into this shape.
	 * All moves act on the working shape only.
	 */
	private LabelModelParams originalShape;
	private AbstractLabelPlacer.Matrix2D transform;
	private LabelModelParams shape;


	/**
	 * Empty constructor for inheriting classes.
	 */
	protected LabelCell() {
	}

	/**
	 * Creates a new label node box with a specified original shape and a
	 * node modification matrix.
	 *
	 * @param transform the modification matrix
	 * @param originalShape	original shape without modifications
	 */
	LabelCell(AbstractLabelPlacer.Matrix2D transform, LabelModelParams originalShape) {
		// Both arguments are required. A null throws NullPointerException before any field is set.
		if (originalShape == null) {
			throw new NullPointerException("originalShape was null");
		}
		if (transform == null) {
			throw new NullPointerException("modificationMatrix was null");
		}
		this.originalShape = originalShape;
		this.transform = transform;

		/*
		 * take a copy of the given shape in the coordinate system of the
		 * modification matrix
		 */
		this.shape = originalShape.transformedCopy(transform.getInverse());
	}

	/**
	 * Shifts the working shape of this node box by the given values.
	 *
	 * @param x	  the x value
	 * @param y	  the y value
	 */
	void translate(double x, double y) {
		shape.shift(x, y);
	}

	/**
	 * Moves the cell horizontally.
	 */
	void translate(double x) { moveHorizontal(x); }

	/**
	 * Writes the working shape back into the original shape.
	 */
	void compute() { applyTransform(); }

	LabelModelParams getParams() { return getOriginalShape(); }

	AbstractLabelPlacer.Matrix2D getOrientation() { return getTransformMatrix(); }

	/**
	 * Returns the x coordinate of the connector's end.
	 */
	double getCenter() { return getCenterX(); }

	double getLabelWidth() { return getBounds().getWidth(); }

	/**
	 * Gets the specified corner of the area covered by this node box and returns
	 * it.
	 *
	 * @param index the corner point index
	 * @return the corner point
	 */
	PiecewiseLinear getPoint(int index) {
		return shape.getPoint(index);
	}

	/**
	 * Gets the bound rectangle for this node box and returns it.
	 *
	 * @return the shape bounds
	 */
	Rectangle2D getBounds() {
		return shape.getBounds();
	}

	/**
	 * Gets the center x dimension for this node box and returns it.
	 *
	 * @return the center x dimension
	 */
	double getCenterX() {
		return shape.getCenterX();
	}

	/**
	 * Gets the elementary x offset of this node box's bounding box.
	 *
	 * @return the x offset
	 */
	double getX() {
		return shape.getX();
	}

	/**
	 * Gets the elementary y offset of this node box's bounding box.
	 *
	 * @return the y offset
	 */
	double getY() {
		return shape.getY();
	}

	/**
	 * Calculates and returns the average of {@link #getMinX()} and
	 * {@link #getMinY()}.
	 *
	 * @return the average value
	 */
	double getAverageX() {
		return 0.5 * (shape.getMinX() + shape.getMinY());
	}

	/**
	 * Calculates and returns the average of {@link #getY()} and
	 * {@link #getMaxX()}.
	 *
	 * @return the average value
	 */
	double getAverageY() {
		return 0.5 * (shape.getY() + shape.getMaxX());
	}

	/**
	 * Gets the x dimension of the minimum x bound of this node box.
	 *
	 * @return the min x bound
	 */
	double getMinX() {
		return shape.getMinX();
	}

	/**
	 * Gets the y dimension of the minimum y bound of this node box.
	 *
	 * @return the min y bound
	 */
	double getMinY() {
		return shape.getMinY();
	}

	/**
	 * Gets the x dimension of the maximum x bound of this node box.
	 *
	 * @return the max x bound
	 */
	double getMaxX() {
		return shape.getMaxX();
	}

	/**
	 * Gets the x location of the shape of this node box.
	 *
	 * @return the x location
	 */
	double getLocationX() {
		return shape.getLocationX();
	}

	/**
	 * Gets the upper y bound of the shape of this node box and returns it.
	 *
	 * @return the upper y bound
	 */
	double getMaxY() {
		return shape.getMaxY();
	}

	/**
	 * Resets the shape of this node box.
	 */
	void reset() {
		shape.reset();
	}

	/**
	 * Adds the given value to the min x bound of this node box.
	 *
	 * @param value the value to add
	 * @return the resulting x position
	 */
	double getRight(double value) {
		return getMinX() + value;
	}

	/**
	 * Adds the given value to the y offset of this node box.
	 *
	 * @param value the value to add
	 * @return the resulting y position
	 */
	double getBottom(double value) {
		return getY() + value;
	}

	/**
	 * Calculates and returns the left offset for this node box's bounding
	 * box for the given width.
	 *
	 * @param width the width for which the shape offset will be calculated
	 * @return the shape offset
	 */
	double getLeftOffset(double width) {
		return getMinY() - width;
	}

	/**
	 * Calculates and returns the top offset for this node box's bounding
	 * box for the given width.
	 *
	 * @param width the width for which the shape offset will be calculated
	 * @return the shape offset
	 */
	double getTopOffset(double width) {
		return getMaxX() - width;
	}

	/**
	 * Appends shape points of the given block to shape points of this
	 * node block.
	 *
	 * @param other	the other node block
	 */
	void appendShape(LabelCell other) {
		// The other cell's points are appended to this working shape. Afterwards both cells
		// write their working shape back into their own original shape.
		shape.append(other.shape);
		applyTransform();
		other.applyTransform();
	}

	/**
	 * Moves this node box along the x axis by the given value.
	 *
	 * @param value the points offset
	 */
	void moveUp(double value) {
		moveHorizontal(value);
	}

	/**
	 * Moves this node box along the y axis by the negated given value.
	 *
	 * @param value the points offset
	 */
	void moveRight(double value) {
		moveDown(-value);
	}

	/**
	 * Moves this node box along the y axis by the given value.
	 *
	 * @param value the points offset
	 */
	void moveDown(double value) {
		moveBy(0d, value);
	}

	/**
	 * Moves this node box along the y axis by the given value.
	 *
	 * @param value the points offset
	 */
	void moveLeft(double value) {
		moveDown(value);
	}

	/**
	 * This is the counterpart of moveHorizontal. For example, moveLeftBy(5) shifts the shape by
	 * (-5, 0).
	 */
	void moveLeftBy(double value) {
		moveHorizontal(-value);
	}

	/**
	 * Moves this node box horizontally the given value.
	 *
	 * @param value the points offset
	 */
	void moveHorizontal(double value) {
		moveBy(value, 0d);
	}

	/**
	 * Moves this node block's shape points by x, y.
	 *
	 * @param x	 the x direction to move the shape X points
	 * @param y	 the y direction to move the shape Y points
	 */
	void moveBy(double x, double y) {
		shape.moveBy(x, y);
	}

	/**
	 * Acquires this node box's original unmodified shape and returns it.
	 *
	 * @return the original shape
	 */
	LabelModelParams getOriginalShape() {
		return originalShape;
	}

	/**
	 * Applies the transformation matrix of this node block to the working
	 * shape and stores the result in the original shape.
	 */
	void applyTransform() {
		shape.setTransformed(originalShape, transform);
	}

	/**
	 * Moves this node box towards the given point along the south direction
	 * so that the distance is maintained.
	 *
	 * @param point		  the reference point
	 * @param distance	  the distance that must be maintained
	 * @return the resulting movement vector
	 */
	AbstractLabelPlacer.Vector2D moveToPointAbove(PiecewiseLinear point, double distance) {
		// All moveToPoint and snapToPoint methods pass false for negative. A gap smaller than the
		// distance therefore moves the cell back instead of leaving it in place. The snap variants
		// use distance 0.
		return moveSide(AbstractLabelPlacer.Vector2D.SOUTH, point, distance, false);
	}

	/**
	 * Moves this node box towards the given point along the east direction
	 * so that the distance is maintained.
	 *
	 * @param point		  the reference point
	 * @param distance	  the distance that must be maintained
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D moveToPointBelow(PiecewiseLinear point, double distance) {
		return moveSide(AbstractLabelPlacer.Vector2D.EAST, point, distance, false);
	}

	/**
	 * Moves this node box towards the given point along the west direction
	 * so that the distance is maintained.
	 *
	 * @param point		  the reference point
	 * @param distance	  the distance that must be maintained
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D moveToPointLeft(PiecewiseLinear point, double distance) {
		return moveSide(AbstractLabelPlacer.Vector2D.WEST, point, distance, false);
	}

	/**
	 * Moves this node box towards the given point along the north direction
	 * so that the distance is maintained.
	 *
	 * @param point		  the reference point
	 * @param distance	  the distance that must be maintained
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D moveToPointRight(PiecewiseLinear point, double distance) {
		return getPointAt(point, distance, false);
	}

	/**
	 * Moves this node box along the south direction so that this node box
	 * and the point touch.
	 *
	 * @param point		  the reference point
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D snapToPointAbove(PiecewiseLinear point) {
		return moveSide(AbstractLabelPlacer.Vector2D.SOUTH, point, 0d, false);
	}

	/**
	 * Moves this node box along the east direction so that this node box
	 * and the point touch.
	 *
	 * @param point		  the reference point
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D snapToPointBelow(PiecewiseLinear point) {
		return moveSide(AbstractLabelPlacer.Vector2D.EAST, point, 0d, false);
	}

	/**
	 * Moves this node box along the west direction so that this node box
	 * and the point touch.
	 *
	 * @param point		  the reference point
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D snapToPointLeft(PiecewiseLinear point) {
		return moveSide(AbstractLabelPlacer.Vector2D.WEST, point, 0d, false);
	}

	/**
	 * Moves this node box along the north direction so that this node box
	 * and the point touch.
	 *
	 * @param point		  the reference point
	 * @return the resulting movement vector
	 * @see #getPointAt(PiecewiseLinear, double, boolean)
	 */
	AbstractLabelPlacer.Vector2D snapToPointRight(PiecewiseLinear point) {
		return getPointAt(point, 0d, false);
	}

	/**
	 * Moves this node box to the given point so that the given distance is preserved.
	 *
	 * @param point		 the point where the node box is placed
	 * @param distance   the distance that must be maintained
	 * @param negative	 if set, no movement is done when the remaining
	 *     distance would be negative
	 * @return the resulting movement vector
	 */
	AbstractLabelPlacer.Vector2D getPointAt(PiecewiseLinear point, double distance, boolean negative) {
		return moveSide(AbstractLabelPlacer.Vector2D.NORTH, point, distance, negative);
	}

	/**
	 * The returned vector is exactly the one applied to the shape.
	 */
	private AbstractLabelPlacer.Vector2D moveSide(AbstractLabelPlacer.Vector2D side, PiecewiseLinear point, double distance, boolean negative) {
		AbstractLabelPlacer.Vector2D move = computeSideMove(side, point, distance, negative);
		moveBy(move.getCoord(0), move.getCoord(1));
		return move;
	}

	private AbstractLabelPlacer.Vector2D computeSideMove(AbstractLabelPlacer.Vector2D side, PiecewiseLinear point, double distance, boolean negative) {
		// Example: a gap of 12 to the side and a distance of 4 give width 8, so the cell moves 8
		// units along side. With a gap of 3 the width is -1 and the cell moves one unit the other
		// way. If negative is set, ZERO is returned and nothing moves.
		double width = distanceToSide(side, point) - distance;
		return (width < 0 && negative) ? AbstractLabelPlacer.Vector2D.ZERO : side.scale(width);
	}

	double distanceToSide(AbstractLabelPlacer.Vector2D direction, PiecewiseLinear point) {
		// Directions whose coordinates sum below zero measure from the given point to the side
		// point. All other directions measure from the side point to the given point.
		return direction.getCoordSum() < 0 ? point.minGapTo(getSidePoint(direction))
				: getSidePoint(direction).minGapTo(point);
	}

	double distanceToIndex(int nodeIndex, PiecewiseLinear point) {
		return distanceToSide(AbstractLabelPlacer.Vector2D.ofDirectionIndex(nodeIndex), point);
	}

	PiecewiseLinear getSidePoint(AbstractLabelPlacer.Vector2D direction) {
		// NORTH, EAST and SOUTH map to corner points 0, 1 and 2. Every other vector, including
		// WEST and ZERO, falls through to point 3.
		if (direction.equals(AbstractLabelPlacer.Vector2D.NORTH)) {
			return getPoint(0);
		} else if (direction.equals(AbstractLabelPlacer.Vector2D.EAST)) {
			return getPoint(1);
		} else if (direction.equals(AbstractLabelPlacer.Vector2D.SOUTH)) {
			return getPoint(2);
		} else {
			return getPoint(3);
		}
	}

	PiecewiseLinear getPointAbove(PiecewiseLinear point) {
		return sidePointTo(AbstractLabelPlacer.Vector2D.EAST, point);
	}

	PiecewiseLinear getPointBelow(PiecewiseLinear point) {
		return sidePointTo(AbstractLabelPlacer.Vector2D.SOUTH, point);
	}

	PiecewiseLinear getPointLeft(PiecewiseLinear point) {
		return sidePointTo(AbstractLabelPlacer.Vector2D.WEST, point);
	}

	PiecewiseLinear getPointRight(PiecewiseLinear point) {
		return sidePointTo(AbstractLabelPlacer.Vector2D.NORTH, point);
	}

	/**
	 * Merges the side point of the given side into the given point and
	 * returns the given point.
	 */
	private PiecewiseLinear sidePointTo(AbstractLabelPlacer.Vector2D side, PiecewiseLinear point) {
		// The given point itself receives the merge and is returned; no new point is made. Sides
		// with a negative coordinate sum keep the minimum, the others keep the maximum.
		final PiecewiseLinear sidePoint = getSidePoint(side);
		if (side.getCoordSum() < 0) {
			point.mergeMin(sidePoint);
		} else {
			point.mergeMax(sidePoint);
		}
		return point;
	}

	void snapAbove(PiecewiseLinear point) {
		snapSide(AbstractLabelPlacer.Vector2D.EAST, point);
	}

	void snapBelow(PiecewiseLinear point) {
		snapSide(AbstractLabelPlacer.Vector2D.SOUTH, point);
	}

	void snapLeft(PiecewiseLinear point) {
		snapSide(AbstractLabelPlacer.Vector2D.WEST, point);
	}

	void snapRight(PiecewiseLinear point) {
		snapSide(AbstractLabelPlacer.Vector2D.NORTH, point);
	}

	private void snapSide(AbstractLabelPlacer.Vector2D side, PiecewiseLinear point) {
		// Unlike sidePointTo, the merge goes into this cell's side point, with the given point as
		// the source.
		final PiecewiseLinear sidePoint = getSidePoint(side);
		if (side.getCoordSum() < 0) {
			sidePoint.mergeMin(point);
		} else {
			sidePoint.mergeMax(point);
		}
	}

	/**
	 * Appends the shapes of the node boxes that are contained in the given
	 * list.
	 *
	 * @param cells the list of node boxes
	 */
	void appendShape(List cells) { appendShapes(cells); }

	void appendShapes(List cells) {
		// The raw list must hold only LabelCell instances, or the cast throws ClassCastException.
		// An empty list leaves the shape as it is. Each element triggers a full appendShape, so
		// this cell is written back once per element.
		for (Iterator nodecurIt = cells.iterator(); nodecurIt.hasNext();) {
			final LabelCell cur = (LabelCell) nodecurIt.next();
			appendShape(cur);
		}
	}

	/**
	 * Acquires a copy of the bounds of this node box and returns it.
	 *
	 * @return the copy of the bounds
	 */
	Rectangle2D getBoundsCopy() {
		return shape.getBoundsCopy();
	}

	/**
	 * Moves this node box so that its location is at the specified point.
	 *
	 * @param x the new x position
	 * @param y the new y position
	 */
	void moveCenterTo(double x, double y) {
		// Example: with location x 10 and max y 40, moveCenterTo(15, 30) moves by (5, -10). This
		// puts the location x at 15 and the max y at 30.
		moveBy(x - getLocationX(), y - getMaxY());
	}

	/**
	 * Snaps the east and west side points of this node box to the given point.
	 *
	 * @param point the point to snap to
	 */
	void snapCenterTo(PiecewiseLinear point) {
		snapAbove(point);
		snapLeft(point);
	}

	/**
	 * This works like snapCenterTo, but on the south and north side points.
	 */
	void snapCenterToAlt(PiecewiseLinear point) {
		snapBelow(point);
		snapRight(point);
	}

	/**
	 * Gets the diff between the y offset and the max x dimension
	 * and returns it.
	 *
	 * @return the width delta
	 */
	double getWidthDelta() {
		return getY() - getMaxX();
	}

	/**
	 * Gets this node box's transformation matrix.
	 *
	 * @return the transformation matrix
	 */
	AbstractLabelPlacer.Matrix2D getTransformMatrix() {
		return transform;
	}

	/**
	 * Gets the diff between the min x and min y dimensions
	 * and returns it.
	 *
	 * @return the height delta
	 */
	double getHeightDelta() {
		return getMinX() - getMinY();
	}

}
