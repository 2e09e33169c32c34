package app.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VectorAngleTest {

	private static final double EPS = 1e-12;

	@Test
	public void turnAVectorAndMeasureAngles() {
		Vector2D x = new Vector2D(1, 0), y = new Vector2D(0, 1);
		assertEquals(Math.PI / 2, Vector2D.angleBetween(x, y), EPS);
		assertEquals(3 * Math.PI / 2, Vector2D.angleBetween(y, x), EPS);
		assertEquals(Math.PI / 2, AngleUtil.addAngles(1.5 * Math.PI, Math.PI), EPS);

		Vector2D r = x.rotate(Math.PI / 2);
		assertEquals(0, r.getX(), EPS);
		assertEquals(-1, r.getY(), EPS);
		assertEquals(1, x.getX(), EPS);

		Point moved = Vector2D.translate(new Point(1, 1), Vector2D.sum(x, y));
		assertEquals(new Point(2, 2), moved);
	}

	@Test
	public void vectorRules() {
		Vector2D zero = new Vector2D(0, 0);
		zero.normalize();
		assertEquals(0, zero.getX(), 0);
		assertTrue(Double.isNaN(Vector2D.angleBetween(zero, new Vector2D(1, 0))));
		assertFalse(Vector2D.isCounterClockwise(zero, new Vector2D(1, 0)));

		Vector2D p = Vector2D.perpendicular(new Vector2D(3, 4));
		assertEquals(-0.8, p.getX(), EPS);
		assertEquals(0.6, p.getY(), EPS);
		assertEquals(1, Vector2D.normalized(new Vector2D(3, 4)).length(), EPS);

		assertEquals(Math.PI, Vector2D.angleBetween(new Vector2D(1, 0), new Vector2D(-2, 0)), EPS);
		assertEquals(3 * Math.PI / 2, AngleUtil.addAngles(2 * Math.PI - 0.5 * Math.PI, 0), EPS);
		assertEquals(Math.PI, AngleUtil.addAngles(-Math.PI, 0), EPS);
	}
}
