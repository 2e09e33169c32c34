/*
 * Shared predicates of a geometry kernel, built on primitives this class does not define:
 * orientation, the two endpoints of an edge, the x and y projections and the three comparator
 * getters. Side, turn and collinearity tests all reduce to the sign of orientation. Value
 * arithmetic casts each argument to Expansion and delegates to its methods. Order tests such as
 * isBetween, isInside and splitPair go through the primary comparator. The static enabled flag is
 * read by HomogeneousPoint and RegionLocator to change how they build and search.
 */
package geometry.predicates;

import java.util.Comparator;

public abstract class AbstractPredicates implements GeometryKernel {
	public static boolean enabled = false;

	public int compareToSegment(Object segment, Object hp) {
		// Sign of hp's orientation against the segment's directed line, taken from its first point
		// to its second.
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

	public boolean isAcceptable(Object edge, Object hp) {
		// A point equal to either endpoint is rejected before isOnSide is asked.
		if (hp.equals(getPoint(edge)))
			return false;
		if (hp.equals(getSecondPoint(edge)))
			return false;
		return isOnSide(edge, hp);
	}

	public boolean isDegenerate(Object hp) {
		// For homogeneous points equality is projective, so endpoints (1,2,1) and (2,4,2) make a
		// degenerate segment.
		return getPoint(hp).equals(getSecondPoint(hp));
	}

	public Expansion computeLengthSquared(Object edge) {
		Object a = getPoint(edge), b = getSecondPoint(edge);
		// dx and dy come from the projected coordinates, so the result is the squared length in
		// x/w, y/w terms; e.g. (0,0) to (3,4) gives 9 + 16 = 25.
		Expansion dx = projectX(a).subtract(projectX(b)), dy = projectY(a).
				subtract(projectY(b));
		return dx.multiply(dx).add(dy.multiply(dy));
	}

	// The kernel's operations on values; the values are Expansions, the points homogeneous.

	public Expansion toNumeric(Object o) {
		// Every value operation below funnels through this cast, so a non-Expansion argument fails
		// with ClassCastException.
		return (Expansion) o;
	}

	public Expansion fromObject(Object expansion) {
		return toNumeric(expansion);
	}

	public Expansion toNumericValue(Object origin) {
		return toNumeric(origin);
	}

	public Comparator primaryComparator() {
		return getPrimaryComparator();
	}

	public Comparator secondaryComparator() {
		return getSecondaryComparator();
	}

	public Comparator tertiaryComparator() {
		return getTertiaryComparator();
	}

	public Comparator defaultComparator() {
		return getPrimaryComparator();
	}

	public int compareTo(Object a, Object b) {
		return getPrimaryComparator().compare(a, b);
	}

	public int compareTriple(Object a, Object b, Object c) {
		return orientation(a, b, c);
	}

	/**
	 * Common divisor of two values, as Expansion.combine.
	 */
	public Object combine(Object e1, Object e2) {
		return toNumeric(e1).combine(toNumeric(e2));
	}

	/**
	 * Euclidean distance of the projected points, in doubles.
	 */
	public double distance(Object p1, Object p2) {
		double dx = projectX(p1).subtract(projectX(p2)).approximate(),
				dy = projectY(p1).subtract(projectY(p2)).approximate();
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Whether p lies between a and b in the primary order, a and b included.
	 */
	public boolean isBetween(Object a, Object b, Object p) {
		// The product is non-negative when both comparisons agree in sign or either is zero; e.g.
		// a < p < b gives (-1)(-1) = 1, and p equal to a gives 0, so the endpoints count. It also
		// holds when a sorts after b, since both signs flip.
		return compareTo(a, p) * compareTo(p, b) >= 0;
	}

	/**
	 * Whether p lies on the segment from a to b.
	 */
	public boolean isWithin(Object a, Object b, Object p) {
		return isCollinear(a, b, p) && isBetween(a, b, p);
	}

	/**
	 * Whether r lies strictly between p and q in the primary order.
	 */
	public boolean isInside(Object p, Object q, Object r) {
		// Same product test with > 0, so r tied with p or q in the primary order gives false.
		return compareTo(p, r) * compareTo(r, q) > 0;
	}

	public Object subtractValues(Object i, Object e) {
		return toNumeric(i).subtract(toNumeric(e));
	}

	public Object negateValue(Object value) {
		return toNumeric(value).negate();
	}

	public Object absValue(Object sa) {
		// A non-negative value is returned as the same object, not a new one.
		return toNumeric(sa).signum() < 0 ? toNumeric(sa).negate() : sa;
	}

	public Object multiplyValues(Object sa, Object sb) {
		return toNumeric(sa).multiply(toNumeric(sb));
	}

	public Object divideValues(Object sb, Object sc) {
		return toNumeric(sb).divide(toNumeric(sc));
	}

	public boolean isLessThan(Object a, Object b) {
		return toNumeric(a).compareTo(toNumeric(b)) < 0;
	}

	public boolean isGreaterThan(Object a, Object b) {
		return toNumeric(a).compareTo(toNumeric(b)) > 0;
	}

	public boolean isEqualValue(Object a, Object b) {
		return toNumeric(a).compareTo(toNumeric(b)) == 0;
	}

	public boolean isZeroValue(Object expansion) {
		return toNumeric(expansion).signum() == 0;
	}

	/**
	 * The pair in primary order.
	 */
	public Object[] splitPair(Object a, Object b) {
		// Ties keep the given order: a equal to b returns {a, b}.
		return compareTo(a, b) <= 0 ? new Object[] {a, b} : new Object[] {b, a};
	}
}
