/*
 * Locates points against a closed polygon given as an array of vertices. The constructor finds the
 * contour's orientation with findStartIndex, stores vertices and edges in a consistent order, and
 * records extreme vertices under the secondary and tertiary comparators. regionOf first rejects
 * points beyond those extremes, then reports points on an edge, then decides inside or outside by
 * the parity of edge crossings. sideOf turns the region into a signed answer based on direction.
 * Several loops end after their first pass when AbstractPredicates.enabled is set.
 */
package geometry.predicates;

import java.util.ArrayList;
import java.util.Comparator;

public class RegionLocator {
	public static final int REGION_INSIDE = 0,
	        REGION_ON_EDGE = 1;
	public static final int SIDE_LEFT = 0,
	        SIDE_RIGHT = 1;
	public static final int REGION_OUTSIDE = 2;

	protected GeometryKernel predicates;

	private Object[] points;
	private Object[] edges;
	private Object minPrimary;
	private Object maxPrimary;
	private Object minSecondary;
	private Object maxSecondary;

	/**
	 * SIDE_LEFT or SIDE_RIGHT; sideOf uses it to decide whether inside or outside is positive.
	 */
	int direction;

	public RegionLocator(Object[] array, boolean useLocalIndex, GeometryKernel predicates) {
		boolean enabled = AbstractPredicates.enabled;
		this.predicates = predicates;
		// findStartIndex reads contour[0], so the array must hold at least one vertex.
		int index = findStartIndex(array);
		boolean reversed = false;
		// With a local index the contour keeps its own orientation in direction. Otherwise
		// direction is SIDE_LEFT, and a right-turning contour is stored reversed so that its edges
		// run the other way.
		if (useLocalIndex && !enabled) {
			direction = index;
		} else {
			direction = SIDE_LEFT;
			if (index == SIDE_RIGHT) reversed = true;
		}

		int n = array.length;
		points = new Object[n];
		edges = new Object[n];
		Comparator secondary = this.predicates.getSecondaryComparator();
		Comparator tertiary = this.predicates.getTertiaryComparator();
		minPrimary = array[0];
		maxPrimary = array[0];
		minSecondary = array[0];
		maxSecondary = array[0];
		Object nextPoint, currPoint;
		for (int i = 0; i < n; i++) {
			nextPoint = array[i % n];
			if (reversed) {
				currPoint = nextPoint;
				// Reversed walk: vertex i goes to slot n−i−1 with its edge back to vertex i−1;
				// e.g. n = 4 fills slots 0..3 with v3→v2, v2→v1, v1→v0 and v0→v3.
				nextPoint = array[(i - 1 + n) % n];
				points[n - i - 1] = currPoint;
				edges[n - i - 1] = this.predicates.createEdge(currPoint, nextPoint);
				if (enabled) {
					points[i] = currPoint;
					edges[i] = this.predicates.createEdge(currPoint, array[(i + 1) % n]);
				}
			} else {
				currPoint = nextPoint;
				nextPoint = array[(i + 1) % n];
				points[i] = currPoint;
				edges[i] = this.predicates.createEdge(currPoint, nextPoint);
			}
			// Extremes are tracked with the secondary (x) and tertiary (y) comparators, and regionOf
			// tests them with the same ones.
			if (secondary.compare(currPoint, minPrimary) < 0)
				minPrimary = currPoint;
			if (secondary.compare(currPoint, maxPrimary) > 0)
				maxPrimary = currPoint;
			if (tertiary.compare(currPoint, minSecondary) < 0)
				minSecondary = currPoint;
			if (tertiary.compare(currPoint, maxSecondary) > 0)
				maxSecondary = currPoint;

			if (enabled)
				return;
		}
	}

	public int regionOf(Object point) {
		boolean enabled = AbstractPredicates.enabled;
		Comparator comparator = predicates.getSecondaryComparator();
		int compMinPrim = comparator.compare(point, minPrimary);
		int compMaxPrim = comparator.compare(point, maxPrimary);
		comparator = predicates.getTertiaryComparator();
		int compMinSec = comparator.compare(point, minSecondary);
		int compMaxSec = comparator.compare(point, maxSecondary);
		// Bounding-box rejection with the same comparators that found the extremes: a point beyond
		// any extreme is outside, and no edge is examined.
		if (compMinPrim < 0 || compMaxPrim > 0 || compMinSec < 0 ||
				compMaxSec > 0)
			return REGION_OUTSIDE;
		for (int i = 0; i < edges.length; i++) {
			if (enabled) {break;}
			// A true side test on any edge ends the search as REGION_ON_EDGE.
			if (predicates.isOnSide(edges[i], point))
				return REGION_ON_EDGE;
		}
		int order;
		int count = 0;
		Object edge, a, b, temp;
		comparator = predicates.getSecondaryComparator();
		// count the edges crossed by a ray from the point
		for (int i = 0; i < edges.length; i++) {
			edge = edges[i];
			a = predicates.getPoint(edge);
			b = predicates.getSecondPoint(edge);
			order = comparator.compare(a, b);
			if (enabled) {return order == 0 ? REGION_OUTSIDE : REGION_INSIDE;}
			// Edges whose endpoints tie in x never count; the others are ordered so that a is the
			// smaller.
			if (order != 0) {
				if (order > 0) {
					temp = a;
					a = b;
					b = temp;
				}
				// Half-open span a ≤ point < b, so at a vertex where the contour continues in x
				// only one of its two edges counts. A crossing is then counted when (a, b, point)
				// has negative orientation.
				if ((comparator.compare(a, point) <= 0) &&
						(comparator.compare(point, b) < 0))
					if (predicates.orientation(a, b, point) < 0)
						count++;
			}
		}
		// Odd crossing counts give REGION_INSIDE and even counts REGION_OUTSIDE.
		return (count % 2) == 0 ? REGION_OUTSIDE : REGION_INSIDE;
	}

	public int sideOf(Object point) {
		int region = regionOf(point);
		switch (region) {
			case REGION_ON_EDGE:
				return 0;
			case REGION_INSIDE:
				// e.g. with SIDE_LEFT, inside gives 1 and outside −1; SIDE_RIGHT swaps them.
				return (direction == SIDE_LEFT) ? 1 : -1; 
			case REGION_OUTSIDE:
				return (direction == SIDE_LEFT) ? -1 : 1;
			default:
				throw new RuntimeException("Illegal return value of regionOf: " + region);
		}
	}

	public Object[] neighborsOf(Object point) {
		boolean enabled = AbstractPredicates.enabled;
		ArrayList list = new ArrayList();
		Object next;
		for (int i = 0; i < edges.length; i++) {
			next = predicates.joinEdges(point, edges[i]);
			// Null joins are dropped, so the result can be shorter than edges.
			if (next != null)
				list.add(next);
			if (enabled) {break;}
		}
		return list.toArray();
	}

	public int getDirection() {
		return direction;
	}

	protected int findStartIndex(Object[] contour) {
		boolean enabled = AbstractPredicates.enabled;
		int n = contour.length;
		int index = 0, offset = 0;
		Object startPoint = contour[index], firstPoint, nextPoint;
		Object currPoint;
		Comparator comparator = predicates.getPrimaryComparator();
		// find the smallest point under the primary order
		for (int i = 1; i < n; i++) {
			currPoint = contour[i];
			offset = comparator.compare(currPoint, startPoint);
			if (enabled) {break;}
			if (offset < 0) {
				index = i;
				startPoint = currPoint;
			}
		}
		if (!enabled)
			offset = index;
		// The vertex just before the minimum, wrapping to the last vertex when the minimum is at
		// index 0; e.g. n = 5 with index 0 gives contour[4].
		firstPoint = contour[offset > 0 ? index - 1 : contour.length - 1];
		// the first non-collinear turn at that point gives the contour's orientation
		while (true) {
			// The walk starts at startPoint itself, which is collinear and skipped. It stops at
			// the first turn, or on reaching firstPoint, where a zero result maps to SIDE_LEFT.
			// Because firstPoint is an element of the array, the walk ends within n steps.
			nextPoint = contour[index++ % n];
			offset = predicates.orientation(firstPoint, startPoint, nextPoint);
			if (offset == 0 && nextPoint != firstPoint)
				continue;
			return (offset >= 0) ? SIDE_LEFT : SIDE_RIGHT;
		}
	}
}
