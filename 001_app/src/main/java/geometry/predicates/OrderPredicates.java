/*
 * Kernel over HomogeneousPoint and Edge, shared through a static singleton. Orientation and the
 * point comparators first try a double filter on the cached scalars. When the filter cannot
 * decide, they fall back to exact Expansion arithmetic. Static counters record which path settles
 * each call, and reset zeroes them. The xFirst flag picks which comparator family the primary,
 * secondary and tertiary getters return. Edge and region operations cast their arguments and
 * delegate to Edge, Line and RegionLocator.
 */
package geometry.predicates;

import java.util.Comparator;

public class OrderPredicates extends AbstractPredicates {
	private static OrderPredicates instance = new OrderPredicates();
	/**
	 * Static and shared by all users: lexCount counts exact coordinate comparisons, filterCount
	 * comparator calls the doubles settle, exactCount exact orientations and orientCount
	 * orientations the filter settles.
	 */
	public static int lexCount = 0, filterCount = 0, exactCount = 0, orientCount = 0;
	protected boolean xFirst = true;
	protected boolean filterEnabled = true;

	/**
	 * 2^-52, the spacing of doubles at 1.0; every filter bound below is a multiple of it.
	 */
	protected static final double epsilon = Math.pow(0.5, 52.0);
	private Comparator xThenYComparator = new XThenYComparator();
	private Comparator lexicographicComparator = new LexicographicComparator();
	private Comparator xThenPrimaryComparator = new XThenPrimaryComparator();
	private Comparator primaryComparator = new PrimaryComparator();
	private Comparator yThenSecondaryComparator = new YThenSecondaryComparator();
	private Comparator secondaryComparator = new SecondaryComparator();
	private Comparator edgeComparator = new EdgeComparator();

	public static OrderPredicates getInstance() {
		return instance;
	}
	
	public void reset() {
		OrderPredicates.lexCount = 0;
		OrderPredicates.filterCount = 0;
		OrderPredicates.exactCount = 0;
		OrderPredicates.orientCount = 0;
	}

	public Object createEdge(Object a, Object b) {
		return new Edge((HomogeneousPoint) a, (HomogeneousPoint) b, this);
	}
	
	public boolean isRegionAfter(Object aRegion, Object b) {
		return ((RegionLocator) aRegion).sideOf(b) > 0;
	}
	
	public Object[] regionNeighbors(Object aRegion, Object b) {
		return ((RegionLocator) aRegion).neighborsOf(b);
	}

	public boolean isAcceptable(Object edge, Object b) {
		// Replaces the inherited endpoint-excluding test with Edge.intersects alone.
		return ((Edge) edge).intersects((HomogeneousPoint) b);
	}
	
	public boolean isOnSide(Object edge, Object b) {
		return ((Edge) edge).isLeftOf((HomogeneousPoint) b);
	}

	public Object intersect(Object edgeA, Object edgeB) {
		return ((Edge) edgeA).intersectWith((Edge) edgeB);
	}
	
	public Object joinEdges(Object edgeA, Object edgeB) {
		return ((Edge) edgeA).joinWith((Edge) edgeB);
	}

	public Object getPoint(Object edge) {
		return ((Edge) edge).getStart();
	}

	public Object getSecondPoint(Object edge) {
		return ((Edge) edge).getEnd();
	}

	public Expansion getFirstCoord(Object hp) {
		return ((HomogeneousPoint) hp).getXCoord();
	}

	public Expansion getSecondCoord(Object hp) {
		return ((HomogeneousPoint) hp).getYCoord();
	}

	public Expansion getThirdCoord(Object hp) {
		return ((HomogeneousPoint) hp).getWCoord();
	}
	
	public double getWeightX(Object hp) {
		return ((HomogeneousPoint) hp).getXScalar();
	}

	public double getWeightY(Object hp) {
		return ((HomogeneousPoint) hp).getYScalar();
	}

	public double getWeightW(Object hp) {
		return ((HomogeneousPoint) hp).getWScalar();
	}
	
	public Expansion projectX(Object hp) {
		// Divides the cached doubles, so the projection is approximate even when the coordinates
		// are exact.
		return new DoubleExpansion(getWeightX(hp) / getWeightW(hp));
	}

	public Expansion projectY(Object hp) {
		return new DoubleExpansion(getWeightY(hp) / getWeightW(hp));
	}

	public Comparator getEdgeComparator() {
		return edgeComparator;
	}
	
	public double lineDeterminant(Object a, Object b) {
		return ((Line) a).determinantWith((Line) b);
	}

	public Object intersectLines(Object a, Object b) {
		HomogeneousPoint hpa = (HomogeneousPoint) a,
				hpb = (HomogeneousPoint) b;
		// Crossed as b × a, which gives the negated coefficients of a × b, the same line with
		// opposite sign.
		return hpb.crossWith(hpa);
	}
	
	public Comparator getPrimaryComparator() {
		// With xFirst, the default, the getters hand out the filtered comparators; otherwise they
		// hand out the exact ones directly.
		return xFirst ? xThenYComparator : lexicographicComparator;
	}

	public Comparator getSecondaryComparator() {
		return xFirst ? xThenPrimaryComparator : primaryComparator;
	}
	
	public Comparator getTertiaryComparator() {
		return xFirst ? yThenSecondaryComparator : secondaryComparator;
	}
	
	public int orientation(Object a, Object b, Object c) {
		double det, ax, ay, aw, bx, by, bw, cx, cy, cw;
		double aybw, byaw, axcw, cxaw, axbw, bxaw, aycw, cyaw;
		double lca;
		// floating-point filter; inconclusive cases fall back to exact arithmetic
		if (filterEnabled) {
			OrderPredicates.orientCount++;
			ax = getWeightX(a);
			ay = getWeightY(a);
			aw = getWeightW(a);
			bx = getWeightX(b);
			by = getWeightY(b);
			bw = getWeightW(b);
			cx = getWeightX(c);
			cy = getWeightY(c);
			cw = getWeightW(c);
			aybw = ay * bw;
			byaw = by * aw;
			axcw = ax * cw;
			cxaw = cx * aw;
			axbw = ax * bw;
			bxaw = bx * aw;
			aycw = ay * cw;
			cyaw = cy * aw;
			// Determinant of the w-scaled differences b − a and c − a; e.g. a = (0,0,1), b =
			// (1,0,1), c = (0,1,1) gives (−1)(−1) − 0·(−1) = 1.
			det = (ax * bw - bx * aw) * (ay * cw - cy * aw) -
					(ay * bw - by * aw) * (ax * cw - cx * aw);
			// Error bound: 40·epsilon times the sum of the absolute products; a det outside ±lca
			// keeps its double sign.
			lca = 40.0 * ((Math.abs(aybw) + Math.abs(byaw)) *
					(Math.abs(axcw) + Math.abs(cxaw)) +
					(Math.abs(axbw) + Math.abs(bxaw)) *
					(Math.abs(aycw) + Math.abs(cyaw))) * epsilon;
			if (det > lca)
				return 1;
			if (det < -lca)
				return -1;
			// A small bound inside the band is answered as collinear; otherwise the counter is
			// undone and exactOrientation decides.
			if (lca < 1.0)
				return 0;
			OrderPredicates.orientCount--;
		}
		return exactOrientation(a, b, c);
	}

	/**
	 * Edge order: an edge equal to its own x coordinate's leading term sorts ahead; otherwise the
	 * sign of ay*bx - by*ax is used, flipped when ax and bx differ in sign.
	 */
	protected int compareEdges(Object a, Object b) {
		Edge ea = (Edge) a, eb = (Edge) b;
		Expansion ax = ea.getFirstCoord(),
				bx = eb.getFirstCoord(),
				ay = ea.getSecondCoord(),
				by = eb.getSecondCoord();
		// Each edge is tested against the leading term of its own x coordinate.
		boolean ac = ea.equals(ax.getLeading());
		boolean bc = eb.equals(bx.getLeading());
		if (bc || ac) {
			if (ac && bc)
				return 0;
			if (bc)
				return -1;
			return 1;
		}
		// e.g. ax = 1, ay = 1, bx = 2, by = 1 gives 2 − 1, sign +1; with bx = −2 it gives −2 − 1 =
		// −3, and since ax and bx then differ in sign the result flips to +1.
		int sign = ay.multiply(bx).subtract(by.multiply(ax)).signum();
		if ((ax.signum() * bx.signum()) < 0)
			return -(sign);
		return sign;
	}

	protected int exactOrientation(Object a, Object b, Object c) {
		OrderPredicates.exactCount++;
		Expansion ax = getFirstCoord(a), ay = getSecondCoord(a), aw = getThirdCoord(a);
		Expansion bx = getFirstCoord(b), by = getSecondCoord(b), bw = getThirdCoord(b);
		Expansion cx = getFirstCoord(c), cy = getSecondCoord(c), cw = getThirdCoord(c);
		// Same determinant as the filter, with the factors rearranged so each term keeps its sign,
		// evaluated with Expansion operations; only the sign is returned.
		Expansion xdet = bx.multiply(aw).subtract(ax.multiply(bw));
		Expansion det = (by.multiply(aw).subtract(ay.multiply(bw))).multiply(ax.multiply(cw).
				subtract(cx.multiply(aw))).subtract(xdet.multiply(ay.multiply(cw).
						subtract(cy.multiply(aw))));
		return det.signum();
	}

	protected int comparePrimary(Object a, Object b) {
		OrderPredicates.lexCount++;
		Expansion xa, xb;
		int det;
		// Compares x/w by cross-multiplying, xa·wb against xb·wa, avoiding division; this matches
		// the quotient order when the two w share a sign. e.g. x = 1, w = 2 against x = 1, w = 1
		// compares 1 with 2, so a is smaller.
		xa = multiplyExpansions(getFirstCoord(a), getThirdCoord(b));
		xb = multiplyExpansions(getFirstCoord(b), getThirdCoord(a));
		det = xa.compareTo(xb);
		if (det < 0)
			return -1;
		if (det > 0)
			return 1;
		return 0;
	}

	protected int compareSecondary(Object a, Object b) {
		OrderPredicates.lexCount++;
		Expansion ya, yb;
		int det;
		ya = multiplyExpansions(getSecondCoord(a), getThirdCoord(b));
		yb = multiplyExpansions(getSecondCoord(b), getThirdCoord(a));
		det = ya.compareTo(yb);
		if (det < 0)
			return -1;
		if (det > 0)
			return 1;
		return 0;
	}

	protected int compareLexicographic(Object a, Object b) {
		OrderPredicates.lexCount++;
		Expansion xa, xb, ya, yb;
		int det;
		xa = multiplyExpansions(getFirstCoord(a), getThirdCoord(b));
		xb = multiplyExpansions(getFirstCoord(b), getThirdCoord(a));
		det = xa.compareTo(xb);
		// Compare x coords
		if (det < 0) {
			return -1;
		} else if (det > 0) {
			return 1;
		} else {
			// Reached only on an exact tie in x.
			ya = multiplyExpansions(getSecondCoord(a), getThirdCoord(b));
			yb = multiplyExpansions(getSecondCoord(b), getThirdCoord(a));
			det = ya.compareTo(yb);
			// If x coords are equal, compare y coords
			if (det < 0) {
				return -1;
			} else if (det > 0) {
				return 1;
			}
		}
		return 0;
	}
	
	private static Expansion multiplyExpansions(Expansion a, Expansion b) {
		return a.multiply(b);
	}

	private static Expansion subtractExpansions(Expansion a, Expansion b) {
		return a.subtract(b);
	}

	private static Expansion addExpansions(Expansion a, Expansion b) {
		return a.add(b);
	}

	private static Expansion divideExpansions(Expansion a, Expansion b) {
		return a.divide(b);
	}
	
	class EdgeComparator implements Comparator {
		public int compare(Object a, Object b) {
			return compareEdges(a, b);
		}
	}

	class LexicographicComparator implements Comparator {
		public int compare(Object a, Object b) {
			return compareLexicographic(a, b);
		}
	}

	class SecondaryComparator implements Comparator {
		public int compare(Object a, Object b) {
			return compareSecondary(a, b);
		}
	}

	class PrimaryComparator implements Comparator {
		public int compare(Object a, Object b) {
			return comparePrimary(a, b);
		}
	}

	class YThenSecondaryComparator implements Comparator {
		public int compare(Object a, Object b) {
			double ya, yb, det, lca;
			// Counted up front and taken back on fallback, so filterCount counts only calls the
			// doubles settle.
			OrderPredicates.filterCount++;
			ya = getWeightY(a) * getWeightW(b);
			yb = getWeightY(b) * getWeightW(a);
			det = ya - yb;
			// Bound for a difference of two products: 4·epsilon·(|ya| + |yb|); e.g. ya = 3, yb = 2
			// gives det 1, far above a bound of about 4.4e-15, so 1 is returned.
			lca = 4.0 * (Math.abs(ya) + Math.abs(yb)) * epsilon;
			if (det > lca)
				return 1;
			if (det < -lca)
				return -1;
			// Inside the band, a bound below 1.0 counts as a tie; otherwise the exact comparison
			// decides.
			if (lca < 1.0)
				return 0;
			OrderPredicates.filterCount--;
			return compareSecondary(a, b);
		}
	}

	class XThenPrimaryComparator implements Comparator {
		public int compare(Object a, Object b) {
			OrderPredicates.filterCount++;
			double xa, xb, det, lca;
			xa = getWeightX(a) * getWeightW(b);
			xb = getWeightX(b) * getWeightW(a);
			det = xa - xb;
			lca = 4.0 * (Math.abs(xa) + Math.abs(xb)) * epsilon;
			if (det > lca)
				return 1;
			if (det < -lca)
				return -1;
			if (lca < 1.0)
				return 0;
			OrderPredicates.filterCount--;
			return comparePrimary(a, b);
		}
	}

	class XThenYComparator implements Comparator {
		public int compare(Object a, Object b) {
			OrderPredicates.filterCount++;
			double xa, xb, ya, yb, det, lca;
			xa = getWeightX(a) * getWeightW(b);
			xb = getWeightX(b) * getWeightW(a);
			det = xa - xb;
			lca = 4.0 * (Math.abs(xa) + Math.abs(xb)) * epsilon;
			if (det > lca)
				return 1;
			if (det < -lca)
				return -1;
			// x sits in the band with a small bound, so y gets the same filter; any case still
			// undecided, including a large x bound, goes to compareLexicographic.
			if (lca < 1.0) {
				ya = getWeightY(a) * getWeightW(b);
				yb = getWeightY(b) * getWeightW(a);
				det = ya - yb;
				lca = 4.0 * (Math.abs(ya) + Math.abs(yb)) * epsilon;
				if (det > lca)
					return 1;
				if (det < -lca)
					return -1;
				if (lca < 1.0)
					return 0;
			}
			OrderPredicates.filterCount--;
			return compareLexicographic(a, b);
		}
	}
}
