package app.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeMap;

public class TriangulatorTest {

	private static final double[][] POINTS = {
		{0, 0}, {10, 1}, {4, 6}, {12, 9}, {3, 12}, {7, 3}, {-2, 7}, {9, 14}
	};

	private static LinkedItemList points(double[][] xy) {
		LinkedItemList l = new LinkedItemList();
		for (int i = 0; i < xy.length; i++)
			l.add(new Point(xy[i][0], xy[i][1]));
		return l;
	}

	/** the undirected edges, as segments */
	private static List segments(Graph g, DataProvider points) {
		Set seen = new HashSet();
		List result = new ArrayList();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Point p = (Point) points.get(ec.edge().source()), q = (Point) points.get(ec.edge().target());
			if (p.compareTo(q) < 0 && seen.add(key(p, q)))
				result.add(new Segment(p, q));
		}
		return result;
	}

	private static String key(Point p, Point q) {
		return p.x + "," + p.y + "|" + q.x + "," + q.y;
	}

	/** A triangulation of points in general position: 3n - 3 - h edges that don't cross. */
	private static void assertTriangulation(List segs, LinkedItemList pts) {
		int hull = Geometry.convexHull(pts).size();
		assertEquals(3 * pts.size() - 3 - hull, segs.size());
		for (int i = 0; i < segs.size(); i++)
			for (int j = i + 1; j < segs.size(); j++) {
				Segment s = (Segment) segs.get(i), t = (Segment) segs.get(j);
				Point x = Segment.intersection(s, t);
				assertTrue(x == null || x.equals(s.getStart()) || x.equals(s.getEnd()));
			}
	}

	/** Whether some point lies inside the circumcircle of some triangle of the edges. */
	private static boolean violatesDelaunay(List segs, LinkedItemList pts) {
		Set edges = new HashSet();
		for (int i = 0; i < segs.size(); i++) {
			Segment s = (Segment) segs.get(i);
			edges.add(key(s.getStart(), s.getEnd()));
			edges.add(key(s.getEnd(), s.getStart()));
		}
		Point[] p = (Point[]) pts.toArray(new Point[pts.size()]);
		for (int a = 0; a < p.length; a++)
			for (int b = a + 1; b < p.length; b++)
				for (int c = b + 1; c < p.length; c++) {
					if (!edges.contains(key(p[a], p[b])) || !edges.contains(key(p[b], p[c])) || !edges.contains(key(p[c], p[a])))
						continue;
					boolean inside = false, face = true;
					for (int d = 0; d < p.length; d++) {
						int o = Geometry.orientation(p[a], p[b], p[c]);
						// a triangle of edges around another point is no face
						if (Geometry.orientation(p[a], p[b], p[d]) == o && Geometry.orientation(p[b], p[c], p[d]) == o
								&& Geometry.orientation(p[c], p[a], p[d]) == o)
							face = false;
						inside |= Geometry.inCircleTest(p[a], p[b], p[c], p[d]) > 0;
					}
					if (face && inside)
						return true;
				}
		return false;
	}

	@Test(timeout = 10000)
	public void triangulatePlainAndDelaunay() {
		LinkedItemList pts = points(POINTS);

		Graph plain = new Graph();
		NodeMap at = plain.createNodeMap();
		Edge first = Triangulator.triangulateEdges(pts, plain, at, null);
		assertSame(plain.firstEdge(), first);
		List plainSegs = segments(plain, at);
		assertTriangulation(plainSegs, pts);
		assertTrue(violatesDelaunay(plainSegs, pts));

		Graph g = new Graph();
		NodeMap points = g.createNodeMap();
		for (int i = 0; i < POINTS.length; i++)
			points.set(g.createNode(), new Point(POINTS[i][0], POINTS[i][1]));
		EdgeMap twins = g.createEdgeMap();
		Triangulator.triangulateSafe(g, points, twins);
		List segs = segments(g, points);
		assertTriangulation(segs, pts);
		assertFalse(violatesDelaunay(segs, pts));
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge(), t = (Edge) twins.get(e);
			assertSame(e.source(), t.target());
			assertSame(e, twins.get(t));
		}
	}

	@Test(timeout = 10000)
	public void degenerateInput() {
		// duplicates of a point add nothing, two distinct points give one edge and its twin
		Graph g = new Graph();
		NodeMap at = g.createNodeMap();
		Triangulator.triangulateEdges(points(new double[][] {{1, 1}, {1, 1}, {5, 2}, {5, 2}}), g, at, null);
		assertEquals(4, g.nodeCount());
		assertEquals(2, g.edgeCount());
		// a duplicate between distinct points is skipped, the others still form a triangle
		Triangulator.triangulateEdges(points(new double[][] {{0, 0}, {4, 2}, {4, 2}, {8, 0}}), g, at, null);
		assertEquals(4, g.nodeCount());
		assertEquals(6, g.edgeCount());

		Graph one = new Graph();
		NodeMap p = one.createNodeMap();
		p.set(one.createNode(), new Point(3, 3));
		assertNull(Triangulator.triangulateSafe(one, p, null));
		assertNull(Triangulator.triangulateSafe(new Graph(), p, null));

		// a square: both diagonals are Delaunay, the safe variant keeps one of them
		Graph sq = new Graph();
		NodeMap q = sq.createNodeMap();
		double[][] c = {{0, 0}, {4, 0}, {0, 4}, {4, 4}};
		for (int i = 0; i < c.length; i++)
			q.set(sq.createNode(), new Point(c[i][0], c[i][1]));
		Triangulator.triangulateSafe(sq, q, null);
		assertEquals(10, sq.edgeCount());
	}
}
