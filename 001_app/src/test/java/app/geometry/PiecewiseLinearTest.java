package app.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PiecewiseLinearTest {

	/** 1 on [0, 2), 3 on [2, 5), 1 on [5, 10] */
	private static PiecewiseLinear step() {
		PiecewiseLinear f = new PiecewiseLinear(0, 10, 1);
		f.insertSegment(2, 5, 3);
		return f;
	}

	private static void assertValues(PiecewiseLinear f, double[] xs, double[] ys) {
		for (int i = 0; i < xs.length; i++)
			assertEquals("at " + xs[i], ys[i], f.valueAt(xs[i]), 0);
	}

	@Test
	public void evaluateOffsetAndCombine() {
		PiecewiseLinear f = step();
		assertValues(f, new double[] {0, 1.9, 2, 4.9, 5, 10}, new double[] {1, 1, 3, 3, 1, 1});
		assertEquals(3, f.getMax(), 0);

		PiecewiseLinear g = new PiecewiseLinear(0, 10, 2);
		assertValues(f.max(g), new double[] {1, 3, 6}, new double[] {2, 3, 2});
		assertValues(f.min(g), new double[] {1, 3, 6}, new double[] {1, 2, 1});

		f.offsetX(10);
		f.offsetY(-1);
		assertValues(f, new double[] {10, 13, 16}, new double[] {0, 2, 0});
		assertEquals(10, f.getMinX(), 0);
		assertEquals(20, f.getMaxX(), 0);
	}

	@Test
	public void combiningRules() {
		// in place, the same results as the combined copies
		PiecewiseLinear f = step();
		f.maxInPlace(new PiecewiseLinear(0, 10, 2));
		assertValues(f, new double[] {1, 3, 6}, new double[] {2, 3, 2});
		f = step();
		f.minWith(4, 8, 0);
		assertValues(f, new double[] {1, 3, 4, 7.9, 8}, new double[] {1, 3, 0, 0, 1});

		// where only one curve is defined, its value counts
		PiecewiseLinear wide = step().max(new PiecewiseLinear(5, 20, 0));
		assertValues(wide, new double[] {1, 3, 6, 15}, new double[] {1, 3, 1, 0});
		assertEquals(20, wide.getMaxX(), 0);

		// offsets of both curves are taken into account
		PiecewiseLinear moved = step();
		moved.offsetY(5);
		PiecewiseLinear other = new PiecewiseLinear(0, 10, 0);
		other.offsetX(1);
		other.offsetY(7);
		assertValues(moved.min(other), new double[] {0.5, 3, 6}, new double[] {6, 7, 6});

		try {
			step().valueAt(10.5);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void gapsAndExtremes() {
		PiecewiseLinear f = step();
		assertEquals(1, f.minValueIn(0, 10), 0);
		assertEquals(3, f.maxValueIn(3, 4), 0);
		PiecewiseLinear upper = new PiecewiseLinear(0, 10, 4);
		upper.insertSegment(4, 6, 3.5);
		assertEquals(0.5, f.minGapTo(upper), 0);
		// both curves change value at 2: the pieces before are never set against those after
		PiecewiseLinear jump = new PiecewiseLinear(0, 10, 10);
		jump.insertSegment(0, 2, 2);
		assertEquals(1, f.minGapTo(jump), 0);
		PiecewiseLinear n = f.negated(true, false);
		assertValues(n, new double[] {1, 3}, new double[] {-1, -3});
	}

	@Test
	public void copyIsIndependentOfItsSource() {
		PiecewiseLinear f = step();
		PiecewiseLinear copy = new PiecewiseLinear(0);
		copy.copyFrom(f);
		f.minWith(4, 8, 0);
		copy.insertSegment(1, 3, 9);
		assertValues(f, new double[] {1.5, 3, 4, 8}, new double[] {1, 3, 0, 1});
		assertValues(copy, new double[] {0.5, 1.5, 3, 4, 8}, new double[] {1, 9, 3, 3, 1});
	}

	@Test
	public void pieceEndingInsideAnOldPieceKeepsItsRest() {
		PiecewiseLinear f = new PiecewiseLinear(0, 10, 0);
		f.insertSegment(2, 4, 5);
		f.insertSegment(4, 6, 5);
		f.insertSegment(1, 5, 9);
		assertValues(f, new double[] {0.5, 1, 4.9, 5, 5.5, 6}, new double[] {0, 9, 9, 5, 5, 0});
	}
}
