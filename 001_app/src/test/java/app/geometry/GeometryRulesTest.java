package app.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Cursor;
import app.graph.LinkedItemList;

public class GeometryRulesTest {

	private static final double EPS = 1e-9;

	@Test
	public void crossingsContainmentAndDistances() {
		Segment s = new Segment(new Point(0, 0), new Point(4, 4));
		Segment t = new Segment(new Point(0, 4), new Point(4, 0));
		assertEquals(new Point(2, 2), Segment.intersection(s, t));
		assertEquals(new Point(2, 2), Line.intersect(s.getLine(), new Line(new Point(0, 2), new Point(1, 2))));
		assertTrue(new Bounds(1, 1, 2, 2).contains(new Point(3, 3)));
		assertTrue(s.intersects(new Bounds(1, 0, 1, 1.5)));
		assertEquals(5, Point.distance(new Point(1, 1), new Point(4, 5)), EPS);
		assertEquals(4 * Math.sqrt(2), new Path(new Point[] {s.getStart(), s.getEnd()}).getSegment(0).length(), EPS);
	}

	@Test
	public void segmentsAndLines() {
		Segment s = new Segment(new Point(0, 0), new Point(4, 0));
		// touching at an end point counts, parallel or apart doesn't
		assertEquals(new Point(4, 0), Segment.intersection(s, new Segment(new Point(4, 0), new Point(4, 3))));
		assertNull(Segment.intersection(s, new Segment(new Point(0, 1), new Point(4, 1))));
		assertNull(Segment.intersection(s, new Segment(new Point(5, -1), new Point(5, 1))));
		assertNull(Line.intersect(s.getLine(), new Line(new Point(0, 1), new Vector2D(2, 0))));
		assertTrue(s.containsPoint(new Point(4, 0)));
		assertFalse(s.containsPoint(new Point(4.1, 0)));
		assertFalse(s.containsPoint(new Point(2, 0.1)));
		// a segment across a rectangle meets it though neither end lies inside
		assertTrue(s.intersects(new Bounds(1, -1, 1, 2)));
		assertFalse(s.intersects(new Bounds(1, 0.5, 1, 2)));
		assertTrue(s.intersects(new Bounds(4, 0, 1, 1)));
		assertEquals(new Bounds(0, 0, 4, 0), s.getBounds());
	}

	@Test
	public void rectangles() {
		Bounds b = new Bounds(0, 0, 4, 2);
		assertTrue(b.contains(4, 2));
		assertFalse(b.contains(4, 2.1));
		assertTrue(b.contains(new Bounds(1, 0, 3, 2)));
		assertFalse(b.contains(new Bounds(1, 0, 3.5, 2)));
		assertTrue(Bounds.intersects(b, new Bounds(4, 2, 1, 1)));
		assertFalse(Bounds.intersects(b, new Bounds(4.5, 0, 1, 1)));
	}

	@Test
	public void rotatedBoxes() {
		// a 4 x 2 label box anchored at (10, 10), turned so that its width runs downwards
		BoundsBox box = new BoundsBox(10, 10, 4, 2);
		box.setAngle(3 * Math.PI / 2);
		assertEquals(1, box.getUpX(), EPS);
		assertEquals(0, box.getUpY(), EPS);
		Point[] c = BoundsBox.getCorners(box);
		assertEquals(10, c[1].x, EPS);
		assertEquals(14, c[1].y, EPS);
		assertEquals(12, c[2].x, EPS);
		assertEquals(new Bounds(10, 10, 2, 4), round(box.getBounds()));
		assertTrue(BoundsBox.contains(box, new Point(11, 13), 0));
		assertFalse(BoundsBox.contains(box, new Point(12.5, 13), 0));
		assertTrue(BoundsBox.contains(box, new Point(12.5, 13), 1));

		box.setLocation(0, 0);
		assertEquals(0, box.getCenter().x, EPS);
		assertEquals(-1, box.getAnchorX(), EPS);
		assertEquals(-2, box.getAnchorY(), EPS);

		BoundsBox upright = new BoundsBox(new Bounds(0, 0, 4, 2));
		assertTrue(BoundsBox.intersects(upright, new Bounds(4, 2, 1, 1), 0));
		assertFalse(BoundsBox.intersects(upright, new Bounds(4.5, 0, 1, 1), 0));
		assertTrue(BoundsBox.intersects(upright, new Bounds(4.5, 0, 1, 1), 1));
		BoundsBox diamond = new BoundsBox(2, 0, Math.sqrt(2), Math.sqrt(2));
		diamond.setAngle(Math.PI / 4);
		// the diamond's bounding box touches the segment, the diamond doesn't
		assertFalse(BoundsBox.intersectsSegment(diamond, new Segment(new Point(2.9, -1.2), new Point(4, -0.1)), 0));
		assertTrue(BoundsBox.intersectsSegment(diamond, new Segment(new Point(2, -3), new Point(2, 3)), 0));
		assertTrue(BoundsBox.containsBox(new BoundsBox(-1, 3, 6, 4), upright, 0));
	}

	@Test
	public void pathsAndCursors() {
		Path p = new Path(new Point[] {new Point(0, 0), new Point(1, 0), new Point(1, 1)});
		assertNull(p.getSegment(2));
		assertArrayEquals(new Point[] {new Point(1, 1), new Point(1, 0), new Point(0, 0)}, p.reverse().points());
		int n = 0;
		for (PathCursor c = p.cursor(); c.ok(); c.next())
			assertEquals(p.points()[n++], c.current());
		assertEquals(3, n);
		TriangulatorNode s = p.segments();
		s.toLast();
		assertEquals(new Point(1, 1), s.segment().getEnd());
		s.prev();
		assertEquals(new Point(0, 0), ((Segment) s.current()).getStart());
		Cursor d = p.cursor();
		d.toLast();
		d.advance();
		assertFalse(d.valid());
	}

	@Test
	public void turnsAndHulls() {
		Point a = new Point(0, 0), b = new Point(2, 1), c = new Point(4, 2);
		assertTrue(Geometry.isCollinear(a, b, c));
		// a bend that lies between its neighbours doesn't turn; one that the path goes back over does
		assertTrue(Geometry.isConvexTurn(a, b, c));
		assertFalse(Geometry.isConvexTurn(a, c, b));
		assertFalse(Geometry.isConvexTurn(a, b, new Point(4, 3)));
		assertTrue(Geometry.isCcwTurn(a, b, new Point(4, 3)));
		assertTrue(Geometry.linesIntersect(0, 0, 4, 4, 0, 4, 4, 0));

		LinkedItemList pts = new LinkedItemList();
		Point[] p = {new Point(4, 4), new Point(2, 2), new Point(0, 4), new Point(2, 0), new Point(0, 0), new Point(4, 0), new Point(1, 3)};
		for (int i = 0; i < p.length; i++)
			pts.add(p[i]);
		assertArrayEquals(new Point[] {new Point(0, 0), new Point(4, 0), new Point(4, 4), new Point(0, 4)},
				Geometry.convexHull(pts).toArray());
		assertEquals(7, pts.size());
	}

	private static Bounds round(Bounds b) {
		return new Bounds(Math.round(b.x), Math.round(b.y), Math.round(b.width), Math.round(b.height));
	}
}
