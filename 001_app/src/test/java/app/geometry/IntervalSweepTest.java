package app.geometry;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import app.graph.LinkedItemList;

public class IntervalSweepTest {

	static class Box implements BoundsProvider {
		final String name;
		final Bounds bounds;

		Box(String name, double x, double y, double w, double h) {
			this.name = name;
			bounds = new Bounds(x, y, w, h);
		}

		public Bounds getBounds() {
			return bounds;
		}
	}

	private static Set sweep(LinkedItemList boxes) {
		final Set pairs = new TreeSet();
		IntervalSweep.sweepIntersections(boxes, new IntervalSweep.IntervalCallback() {
			public void report(Object o1, Object o2) {
				String a = ((Box) o1).name, b = ((Box) o2).name;
				pairs.add(a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a);
			}
		});
		return pairs;
	}

	@Test
	public void reportsTheOverlappingPairs() {
		LinkedItemList boxes = new LinkedItemList();
		boxes.add(new Box("a", 0, 0, 10, 10));
		boxes.add(new Box("b", 5, 5, 10, 10));
		boxes.add(new Box("c", 20, 0, 5, 5));
		boxes.add(new Box("d", 2, 2, 1, 1));
		boxes.add(new Box("e", 25, 5, 3, 3));
		boxes.add(new Box("f", 0, 30, 40, 1));
		assertEquals(new TreeSet(java.util.Arrays.asList(new String[] {"a-b", "a-d", "c-e"})), sweep(boxes));
	}

	@Test
	public void agreesWithPairwiseTests() {
		Random r = new Random(4);
		LinkedItemList boxes = new LinkedItemList();
		Set expected = new TreeSet();
		for (int i = 0; i < 60; i++) {
			Box b = new Box("b" + (100 + i), r.nextInt(200) - 50, r.nextInt(200), r.nextInt(30), r.nextInt(30));
			for (java.util.Iterator it = boxes.iterator(); it.hasNext();) {
				Box o = (Box) it.next();
				if (Bounds.intersects(o.bounds, b.bounds))
					expected.add(o.name + "-" + b.name);
			}
			boxes.add(b);
		}
		// boxes with a negative size take no part
		boxes.add(new Box("z", 0, 0, -1, 500));
		assertEquals(expected, sweep(boxes));
	}
}
