package geometry.predicates;

public abstract class AbstractPredicates implements GeometryKernel {
	public static boolean enabled = false;

	/**
	 * Sign of the point relative to the directed segment from its start to its end.
	 */
	public int compareToSegment(Object segment, Object hp) {
		return orientation(getPoint(segment), getSecondPoint(segment), hp);
	}

	public boolean isPositiveOrientation(Object a, Object b, Object c) {
		return orientation(a, b, c) > 0;
	}

	public boolean isNegativeOrientation(Object a, Object b, Object c) {
		return orientation(a, b, c) < 0;
	}

	public boolean isCollinear(Object a, Object b, Object c) {
		return orientation(a, b, c) == 0;
	}

	/**
	 * An endpoint of the edge is never acceptable, even when it lies on the edge's side.
	 */
	public boolean isAcceptable(Object edge, Object hp) {
		if (hp.equals(getPoint(edge)))
			return false;
		if (hp.equals(getSecondPoint(edge)))
			return false;
		return isOnSide(edge, hp);
	}

	public boolean isDegenerate(Object hp) {
		return getPoint(hp).equals(getSecondPoint(hp));
	}

	/**
	 * Uses double projections x/w and y/w, so the result is approximate.
	 */
	public Expansion computeLengthSquared(Object edge) {
		Object a = getPoint(edge), b = getSecondPoint(edge);
		Expansion dx = projectX(a).subtract(projectX(b)), dy = projectY(a).
				subtract(projectY(b));
		return dx.multiply(dx).add(dy.multiply(dy));
	}
}
