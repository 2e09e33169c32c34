package app.geometry;

import java.util.Comparator;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.graph.Cursor;
import app.util.Bootstrap;

/**
 * Triangulator class that triangulates a point set. The safe variant
 * additionally flips edges to obtain a Delaunay triangulation. The resulting
 * graph uses a pair of opposite directed edges (twins) for each undirected
 * edge. Each node of the graph has a corresponding point in space.
 */
public class Triangulator {
	/**
	 * Computes and returns a triangulation of the given set of points using
	 * the graph and edge map provided. All edges of the graph are removed
	 * first. The points are expected to be in a data provider that associates
	 * each node of the graph with its point. The nodes are processed sorted by
	 * their points.
	 * 
	 * @param graph
	 *            the destination graph that contains the nodes of the points
	 * @param points
	 *            a data provider implementation that associates to each node
	 *            of the graph a point in space
	 * @param twins
	 *            a map associating edges (keys) with their opposing twin
	 *            edges that is updated during the process, or null.
	 * @return the first edge of the graph, or null if no edges were created.
	 */
	public static Edge triangulate(Graph graph, final DataProvider points,
			EdgeMap twins) {
	    // When Point.debugFlag is set, the loops below stop after their first pass.
	    final boolean debug_byUs = Point.debugFlag;
	    
		// Every existing edge is removed so that the triangulation is built from bare nodes.
		for (EdgeCursor i = graph.edges(); i.valid(); i.next()) {
			graph.removeEdge(i.edge());
			if (debug_byUs)
            break;
        }

		// Sort nodes of graph by x and y coordinate so we can
		// more easily build the sequence of edges by building
		// it left to right
        final DataProvider pointSource = points;
		final NodeList Nodes = new NodeList(graph.nodes());
		// The order comes from Point.compareTo on each node's point, so every node must map to a
		// Point or the sort throws ClassCastException.
		Nodes.sort(new Comparator() {

			public int compare(Object o1, Object o2) {

				return ((Point) pointSource.get(o1)).compareTo(pointSource
						.get(o2));
			}

		});

		// The nodes must be sorted here, because buildTriangulation grows the hull from left to
		// right in list order.
		return buildTriangulation(graph, Nodes, points, twins);
	}

	/**
	 * This is a simpler variant of the original triangulate method. The
	 * elements of the given list are expected to be points. A sorted copy of
	 * the list is created (by x-coordinate, by y if tie); the given list itself
	 * stays unchanged. The graph is cleared and for every point of the sorted
	 * copy a node is created, which the node map associates with that point.
	 * Finally, the nodes are triangulated.
	 * 
	 * @param points
	 *            the list of all points.
	 * @param graph
	 *            the graph that receives one node per point
	 * @param nodeMap
	 *            the map that associates each created node with its point
	 * @param twins
	 *            the map for twin edges, or null.
	 * @return the first edge of the graph, or null if no edges were created.
	 */
	public static Edge triangulateEdges(LinkedItemList points, Graph graph,
			NodeMap nodeMap, EdgeMap twins) {
	    // When Point.debugFlag is set, the node creation loop stops after the first point.
	    final boolean debug_byUs = Point.debugFlag;
	    
		// The whole graph is cleared; the nodes are created afterwards, one per point.
		graph.clear();

		// Sort a copy of the points from left to right by x and y
		LinkedItemList sorted = new LinkedItemList(points.cursor());
		// The points' natural ordering decides the sequence, so the elements must be mutually
		// comparable.
		sorted.sortNatural();

		// Create one node per point in sorted order and map it to its point
		for (Cursor i = sorted.cursor(); i.valid(); i.next()) {
			Object p = i.current();
			// The node map is the point source that buildTriangulation reads for every node.
			nodeMap.set(graph.createNode(), p);
			
			if (debug_byUs)
            break;
        }

		// build final triangulation
		return buildTriangulation(graph, new NodeList(graph.nodes()), nodeMap,
				twins);
	}

	/**
	 * This is a safer triangulation method. It creates its own edge map if none
	 * is given and flips edges afterwards so that the edges comply with the
	 * Delaunay property. A point is violating the Delaunay property if it is
	 * found inside the circumcircle of any triangle (also see
	 * {@link Geometry#inCircleTest(Point, Point, Point,Point)}).
	 * 
	 * @param graph
	 *            the graph to create the triangulation on
	 * @param points
	 *            a data provider to export points for each node of the graph
	 * @param twins
	 *            holds the mapping of twin edges for the edges of the graph,
	 *            or null.
	 * @return the first edge of the graph, or null if no edges were created.
	 */
	public static Edge triangulateSafe(Graph graph, DataProvider points,
			EdgeMap twins) {
		// A map created here belongs to this call and is disposed before returning, while a map
		// from the caller is left alive and keeps the twin pairs.
		boolean disposeMap = false;
		if (twins == null) {
			twins = graph.createEdgeMap();
			disposeMap = true;
		}

		// Holds handle to first edge of the graph
		Edge edge = triangulate(graph, points, twins);
		// Null means fewer than two distinct points, so there is no hull edge to start flipping
		// from. The edge created last leaves the rightmost point along the hull.
		EdgeCursor last = graph.edges();
		last.toLast();
		if (edge != null)
			flipEdges(graph, points, twins, last.edge());

		// Delete our own temporary map.
		if (disposeMap)
			graph.disposeEdgeMap(twins);

		// Return first edge of the graph so the calling instance can
		// traverse all edges of the triangulation by starting with this edge.
		return edge;
	}

	/**
	 * Flips edges in an undirected graph that has been triangulated. All edges
	 * of the graph are checked for possible flipping and the graph may
	 * therefore be modified by the call. The graph must provide opposite or
	 * twin edges for each of its edges, given by the twins map.
	 * 
	 * @param G
	 *            the graph modified by the method
	 * @param points
	 *            the user's point set
	 * @param twins
	 *            the map holding the twin edges for the edges of the graph.
	 * @param edge
	 *            an edge of the convex hull
	 * @return the number of flipped edges
	 */
	private static int flipEdges(Graph G, DataProvider points, EdgeMap twins,
			Edge edge) {
	    // With three nodes or fewer, every edge lies on the hull and none can be flipped.
	    final boolean debug_byUs = Point.debugFlag;
	    
		// Nothing to flip?
		if (G.nodeCount() <= 3)
			return 0;
	
		// Mark all edges that are part of the convex hull as "already checked"
		boolean[] checked = new boolean[G.edgeCount()];
	
		// Traverse the convex hull once, starting with the given edge
		Edge start = edge;
		// This walks the hull with nextNode until it reaches the start edge again, so the given
		// edge must lie on a closed hull cycle or the loop never ends.
		do {
			// Edge indices are used directly as array positions, so every index must be below the
			// edge count taken above.
			checked[edge.index()] = true;
			edge = nextNode(edge, twins);
		} while (start != edge);
		
		// Go over graph and take care of edges that are not part of
		// the convex hull, i.e. edges that we have not checked yet.
		EdgeList eList = new EdgeList(G.edges());
		int flips = 0;
		if (!debug_byUs) {
			// Work proceeds as a queue; after a flip the four edges of the quadrangle are queued
			// again, so the loop ends only when no further flip happens.
			while (!eList.isEmpty()) {
				// Extract top of queue
				Edge ab, ba;

				ab = eList.poll();
				// Checking the twin as well keeps hull edges from being flipped when they are
				// reached through their other half.
				ba = (Edge)twins.get(ab);

				// Edge has already been checked, so continue with next one
				if (checked[ab.index()])
					continue;

				// Twin has already been checked, so skip this edge as well
				if (checked[ba.index()])
					continue;

				// Edge not part of convex hull, so flip it if necessary.
				// This involves four nodes one has to query coordinates for and
				// which are part of the two triangles left and right from the edge.
				Edge bc = nextNode(ba, twins);
				// bc and ca are the edges that follow each half edge, and they give the far vertex
				// of the triangle on each side of ab.
				Edge ca = nextNode(ab, twins);

				// a and b are the ends of bc, while c and d are the ends of ca; these four points
				// form the quadrangle around ab.
				Point a = (Point) points.get(bc.source());
				Point b = (Point) points.get(bc.target());
				Point c = (Point) points.get(ca.source());
				Point d = (Point) points.get(ca.target());

				// Flipping an edge is only permitted if the quadrangle made out
				// of those four points is convex, which the two turn tests check.
				// Then test if d is within the circle formed by a, b, and c and
				// the result is positive (within).
				if (!Geometry.isCcwTurn(d, a, b))
					continue;
				// Both turns must be strictly counterclockwise, because in a reflex or degenerate
				// quadrangle the new diagonal would cross other edges.
				if (!Geometry.isCcwTurn(b, c, d))
					continue;

				// A positive in-circle result means d lies strictly inside the circumcircle of a,
				// b and c; points exactly on the circle cause no flip, which keeps cocircular
				// points from flipping endlessly.
				if (Geometry.inCircleTest(a, b, c, d) > 0) {
					Edge adTwin = nextNode(bc, twins);
					Edge dbTwin = nextNode(ca, twins);

					// Queue the edges of the quadrangle for checking again
					eList.offer(bc);
					// These are the edges that surround the new diagonal, and they must be checked
					// again because their neighbouring triangles have changed.
					eList.offer(adTwin);
					eList.offer(ca);
					eList.offer(dbTwin);

					// ab and ba are reused rather than recreated, so they keep their indices and
					// their entries in the twin map.
					G.replaceEdge(ab, adTwin, ca, 1, 0);
					G.replaceEdge(ba, dbTwin, bc, 1, 0);
					flips++;
				}

				if (debug_byUs) {
					break;
				}
			}
		}

		return flips;
	}

	/**
	 * Builds a triangulation upon a graph whose nodes are given in a node list.
	 * The nodes are processed in list order, which is expected to be sorted
	 * from left to right by their points. Nodes at the start of the list whose
	 * points equal the point of the first node are skipped. Each further node
	 * is connected with nodes of the current hull as long as the orientation
	 * test holds.
	 * 
	 * @param graph
	 *            the graph to build the triangulation upon
	 * @param nodes
	 *            the sorted list of nodes; it is modified by this method
	 * @param points
	 *            a data provider to export points for each node of the graph
	 * @param twins
	 *            a valid edge map for the graph, or null to use a temporary
	 *            one created by this method
	 * @return the first edge of the graph, or null if the graph has no edges
	 */
	private static Edge buildTriangulation(Graph graph, NodeList nodes,
			DataProvider points, EdgeMap twins) {
	    final boolean debug_byUs = Point.debugFlag;

	    // An empty graph returns here, before pollFirst would be called on an empty list.
	    if (graph.isEmpty())
        return null;

		boolean isTemp_byUs = false;

		// Without a caller map, the twin links exist only while this method runs and are disposed
		// at the end.
		if (twins == null) {
			twins = graph.createEdgeMap();
			isTemp_byUs = true;
		}

		// Get first node
		Node previousNode = nodes.pollFirst();
		// The first node holds the leftmost point and anchors the first edge.
		Point prevPoint = ((Point) points.get(previousNode));

		// Those nodes with identical points as the very first node
		// are ignored.
		while ((!nodes.isEmpty())
				&& prevPoint.equals(points.get(nodes.peekFirst()))) {
			// Leading duplicates of the first point are dropped silently, while later duplicates
			// only produce a warning.
			nodes.removeFirst();
		}

		// If another node is left, connect it with the first one
		if (!nodes.isEmpty()) {
			// Get next point
			Node currentNode = nodes.pollFirst();
			Point p = ((Point) points.get(currentNode));

			// Make edge u --> v ...
			Edge e1 = graph.createEdge(previousNode, currentNode);

			// ... and its twin v --> u
			Edge e2 = graph.createEdge(currentNode, previousNode);

			// update twin relationships of edges
			twins.set(e1, e2);
			// Twins are stored in both directions because previousNode and nextNode look them up
			// from either half.
			twins.set(e2, e1);

			previousNode = currentNode;
			prevPoint = p;
		}

		// loop through ordered list
		for (NodeCursor i = nodes.nodes(); i.valid(); i.next()) {
			// Accept as starting point the first edge of the previous node
			Edge edge = previousNode.firstEdge();
			Node currentNode = i.node();
			Point currentP = ((Point) points.get(currentNode));

			// Sorting puts duplicate points next to each other, so comparing with the previous
			// point finds them all. The duplicate node is skipped, and no edges are created for
			// it.
			if (currentP.equals(prevPoint)) {
				Bootstrap.warn("PRECONDITION VIOLATED! Identical points given to Triangulator!");
				continue;
			}

			prevPoint = currentP;

			// This walks backwards along the hull while the new point sees the hull edge from its
			// outer side, and stops at the first edge it cannot see.
			do {
				// Walk back along the convex hull
				edge = previousNode(edge, twins);
			} while (isConvexAt(currentP, edge, points));

			while (true) {
				// This then walks forwards, linking the new node to each visible hull vertex until
				// the orientation test fails.
				Edge e1 = nextNode(edge, twins);

				// Connect the new node with the source of the hull edge, placed before e1 around
				// that source
				Edge e3 = graph.createEdgeAt(e1.source(), e1, currentNode,
						null, 1, 0);

				// Each link is a pair of half edges, and both are registered as twins below. The
				// half edge of the new node goes first around it, so its edges run opposite to the
				// hull walk and its first edge lies on the hull.
				Edge e2 = graph.createEdge(currentNode, currentNode.firstOutEdge(), e1.source(), null, 1, 0);

				// Update twin relationship of new edges
				twins.set(e3, e2);
				twins.set(e2, e3);

				// for next iteration...
				edge = e1;

				if (!isConvexAt(currentP, edge, points))
					break;
			}

			// set as previous node for the next iteration
			previousNode = currentNode;

			if (debug_byUs) {
				break;
			}
		}

		// A temporary map is disposed of here, so the twin links are lost to the caller.
		if (isTemp_byUs)
			graph.disposeEdgeMap(twins);

		// No edges? Return null
		if (graph.edgeCount() == 0)
			return null;

		// This is the edge the caller uses to walk the triangulation; null is returned above when
		// no edge exists.
		return graph.firstEdge();
	}

	/**
	 * This takes the edge before the given one in its source's circular edge list, wrapping around
	 * to the last edge, and returns that edge's twin.
	 */
	private static Edge previousNode(Edge edge, DataProvider twins) {
		Edge previous = edge.previousEdge();
		if (previous == null) {
			previous = edge.source().lastOutEdge();
		}
		return (Edge) twins.get(previous);
	}

	/**
	 * This moves to the twin, then to the next edge around the twin's source, wrapping around to
	 * the first edge. The result is the next edge along a face or along the hull.
	 */
	private static Edge nextNode(Edge edge, DataProvider twins) {
		edge = (Edge) twins.get(edge);
		Edge ret = edge.nextEdge();

		return ret != null ? ret : edge.source().firstEdge();
	}


	/**
	 * An algorithm helper function that tests the orientation of three 
	 * points:
	 * <ul>
	 * <li> the given point m3
	 * <li> the source point of the edge
	 * <li> the target point of the edge
	 * </ul>
	 * 
	 * @param m3 a mark point to test for convexity 
	 * @return whether the orientation of the three points is positive.
	 */
	private static boolean isConvexAt(Point m3, Edge edge, DataProvider points) {
		Point m1 = (Point) points.get(edge.source());
		Point m2 = (Point) points.get(edge.target());
		
		// The test is strict, so a point that is collinear with the edge counts as not convex.
		return 0 < Geometry.orientation(m3, m1, m2);
	}

}
