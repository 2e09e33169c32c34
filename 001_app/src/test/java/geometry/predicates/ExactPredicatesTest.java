package geometry.predicates;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExactPredicatesTest {

	private static final long T27 = 1L << 27, T28 = 1L << 28, T29 = 1L << 29;

	private static HomogeneousPoint point(long x, long y) {
		return new HomogeneousPoint(new BigIntegerNumber(x), new BigIntegerNumber(y));
	}

	// Triangle A, B, C, counterclockwise; P lies inside, just above the side AB: the
	// orientation of A, B, P is +2, but both products of its determinant round to 2^55 + 2^29.
	private final HomogeneousPoint a = point(0, 0), b = point(T28 + 2, T28), c = point(0, T29),
			p = point(T27 + 2, T27 + 1);

	@Test
	public void orientationAndSideAreExactWhereDoublesFail() {
		double plain = (double) (T28 + 2) * (T27 + 1) - (double) T28 * (T27 + 2);
		assertEquals(0.0, plain, 0.0);

		assertEquals(1, OrderPredicates.getInstance().orientation(a, b, p));
		assertEquals(1, new RegionLocator(new Object[] {a, b, c}, false, OrderPredicates.getInstance()).sideOf(p));
	}

	@Test
	public void sideOfContourPoints() {
		GeometryKernel k = OrderPredicates.getInstance();
		RegionLocator ccw = new RegionLocator(new Object[] {a, b, c}, false, k);
		RegionLocator cw = new RegionLocator(new Object[] {c, b, a}, false, k);
		RegionLocator cwKept = new RegionLocator(new Object[] {c, b, a}, true, k);
		HomogeneousPoint onAB = point(T28 + 2, T28), midAB = point(T27 + 1, T27);
		HomogeneousPoint outsideBesideTop = point(T28 + 2, T29), below = point(T27, -1);

		assertEquals(0, ccw.sideOf(onAB));
		assertEquals(0, ccw.sideOf(midAB));
		assertEquals(-1, ccw.sideOf(outsideBesideTop));
		assertEquals(-1, ccw.sideOf(below));
		assertEquals(RegionLocator.REGION_ON_EDGE, ccw.regionOf(midAB));
		assertEquals(RegionLocator.REGION_INSIDE, ccw.regionOf(p));
		// a clockwise contour is stored counterclockwise unless its own orientation is kept
		assertEquals(1, cw.sideOf(p));
		assertEquals(RegionLocator.SIDE_RIGHT, cwKept.getDirection());
		assertEquals(-1, cwKept.sideOf(p));
		assertEquals(1, cwKept.sideOf(below));
	}
}
