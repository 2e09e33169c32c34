package geometry.predicates;

import java.util.Comparator;

/**
 * Directed segment between two homogeneous points. Its tests are exact, through the kernel's
 * orientation and comparators.
 */
public class Edge {
	private final HomogeneousPoint start, end;
	private final GeometryKernel kernel;

	public Edge(HomogeneousPoint start, HomogeneousPoint end, GeometryKernel kernel) {
		this.start = start;
		this.end = end;
		this.kernel = kernel;
	}

	public HomogeneousPoint getStart() {
		return start;
	}

	public HomogeneousPoint getEnd() {
		return end;
	}

	/**
	 * x of the direction from start to end, scaled by both w values: x2*w1 - x1*w2.
	 */
	public Expansion getFirstCoord() {
		return end.getXCoord().multiply(start.getWCoord()).subtract(start.getXCoord().multiply(end.getWCoord()));
	}

	/**
	 * y of the direction from start to end, scaled by both w values: y2*w1 - y1*w2.
	 */
	public Expansion getSecondCoord() {
		return end.getYCoord().multiply(start.getWCoord()).subtract(start.getYCoord().multiply(end.getWCoord()));
	}

	/**
	 * Whether the point lies on this edge, end points included.
	 */
	public boolean intersects(HomogeneousPoint p) {
		if (kernel.orientation(start, end, p) != 0)
			return false;
		Comparator order = kernel.getSecondaryComparator();
		int ps = order.compare(p, start), pe = order.compare(p, end);
		if (order.compare(start, end) == 0) {
			// a vertical edge: compare by y
			order = kernel.getTertiaryComparator();
			ps = order.compare(p, start);
			pe = order.compare(p, end);
		}
		return ps * pe <= 0;
	}

	/**
	 * Whether the point lies on this edge; RegionLocator takes such points as lying on the
	 * contour.
	 */
	public boolean isLeftOf(HomogeneousPoint p) {
		return intersects(p);
	}

	/**
	 * The point where the two edges cross, end points included, or null if they don't meet or
	 * are parallel.
	 */
	public Object intersectWith(Edge e) {
		// lines through the end points as cross products, and their crossing as the cross product
		// of the lines
		Expansion[] l1 = cross(start, end), l2 = cross(e.start, e.end);
		Expansion x = l1[1].multiply(l2[2]).subtract(l1[2].multiply(l2[1]));
		Expansion y = l1[2].multiply(l2[0]).subtract(l1[0].multiply(l2[2]));
		Expansion w = l1[0].multiply(l2[1]).subtract(l1[1].multiply(l2[0]));
		if (w.signum() == 0)
			return null;
		if (w.signum() < 0) {
			x = x.negate();
			y = y.negate();
			w = w.negate();
		}
		HomogeneousPoint p = new HomogeneousPoint(x, y, w, kernel);
		return intersects(p) && e.intersects(p) ? p : null;
	}

	/**
	 * The end point the two edges share, or null if they share none.
	 */
	public Object joinWith(Edge e) {
		if (start.equals(e.start) || start.equals(e.end))
			return start;
		if (end.equals(e.start) || end.equals(e.end))
			return end;
		return null;
	}

	private static Expansion[] cross(HomogeneousPoint p, HomogeneousPoint q) {
		return new Expansion[] {
			p.getYCoord().multiply(q.getWCoord()).subtract(p.getWCoord().multiply(q.getYCoord())),
			p.getWCoord().multiply(q.getXCoord()).subtract(p.getXCoord().multiply(q.getWCoord())),
			p.getXCoord().multiply(q.getYCoord()).subtract(p.getYCoord().multiply(q.getXCoord()))
		};
	}
}
