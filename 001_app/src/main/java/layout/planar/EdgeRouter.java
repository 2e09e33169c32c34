package layout.planar;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;

/**
 * An EdgeRouter inserts an edge into a planar graph, splitting it into
 * segments at the nodes of the edges it has to cross.
 */
public class EdgeRouter {
	private layout.planar.Graph graph;
	private Graph nodeFactory;

	/**
	 * Creates a EdgeRouter for a given graph.
	 */
	public EdgeRouter(layout.planar.Graph graph) {
		this.graph = graph;
		this.nodeFactory = graph.getGraph();
	};

	/**
	 * Routes an edge through the edges of the given path.
	 * 
	 * @param path the edges crossed by the new edge
	 * @param edge the edge to be routed
	 */
	public EdgeList routeEdge(EdgeList path, Edge edge) {
		return routeEdgeBetween(path, null, null, edge);
	}

	/**
	 * Routes an edge through the edges of the given path, inserting one segment
	 * per crossed edge. Without a path the edge is embedded directly, with an
	 * empty path it is placed into a face shared by both of its end nodes.
	 * 
	 * @param path the edges crossed by the new edge
	 * @param prevEdge the reference edge at the source node, or <code>null</code>
	 * @param nextEdge the reference edge at the target node, or <code>null</code>
	 * @param edge the edge to be routed
	 * @return the segments of the routed edge
	 */
	public EdgeList routeEdgeBetween(EdgeList path, Edge prevEdge, Edge nextEdge, Edge edge) {
		Node start;
		Node node, node1, node2;
		Edge actEdge, newEdge, ep1, ep2;
		Face face;

		// self-loops are embedded directly at their node
		if (edge.getSource() == edge.getTarget()) {
			this.nodeFactory.reinsertEdge(edge);
			this.graph.embedSelfLoop(null, edge);
			this.graph.refreshFaces();
			EdgeList path2 = new EdgeList();
			path2.add(edge);
			return path2;
		}
		else if(path == null) {
			return routeStraight(prevEdge, nextEdge, edge);
		}
		else if(path.size() == 0) {
			return routeViaFace(prevEdge, nextEdge, edge);
		}

		// picks the starting node of the edge
		start = edge.getSource();
		node = start;
		node2 = edge.getTarget();
		ep1 = prevEdge;
		ep2 = nextEdge;
		EdgeCursor adjcursor = null;
		EdgeList inEdges = null;
		EdgeList outEdges = null;
		EdgeList path2 = new EdgeList();

		// determines the face in which the first segment starts
		if (prevEdge != null) {
			face = this.graph.getFace(prevEdge);
		}
		else {
			if(this.graph.getFace(path.firstEdge()).containsNode(node)) {
				face = this.graph.getFace(path.firstEdge());
			}
			else {
				face = this.graph.getFace(this.graph.getReverseEdge(path.firstEdge()));
			}
		}
		EdgeCursor cursor = path.edges();

		// iterate through the edges of the path
		while(cursor.hasNext()) {
			actEdge = cursor.edge();
			boolean path_transposed = this.graph.isReversedEdge(actEdge);

			// uses the reverse edge for transposed path edges
			if(path_transposed) {
				actEdge = this.graph.getReverseEdge(actEdge);
			}
			node1 = this.graph.splitEdge(actEdge);
			inEdges = new EdgeList(node1.inEdges());
			outEdges = new EdgeList(node1.outEdges());

			// moves the reference edges onto the edges at the new node
			if(actEdge == ep1) {
				ep1 = outEdges.firstEdge();
			}
			else if(this.graph.getReverseEdge(actEdge) == ep1) {
				ep1 = outEdges.lastEdge();
			}
			if(actEdge == ep2) {
				ep2 = outEdges.firstEdge();
			}
			else if(this.graph.getReverseEdge(actEdge) == ep2) {
				ep2 = outEdges.lastEdge();
			}
			newEdge = this.nodeFactory.createEdge(node, node1);
			path2.add(newEdge);
			this.graph.insertEdge(face, newEdge, ep1, null);
			// Once the first segment is inserted, prevEdge no longer applies, and the face is
			// found again below.
			ep1 = null;
			face = null;

			// iterates through the adjacent edges to find the face in which the path continues
			adjcursor = inEdges.edges();
			while(adjcursor.hasNext() && (face == null)) {
				Face face0 = this.graph.getFace(adjcursor.edge());
				EdgeCursor faceCursor = face0.edges();

				// skips the edges of the face up to the current adjacent edge
				while(faceCursor.hasNext()) {
					if(faceCursor.edge() == adjcursor.edge()) {
						break;
					}
					faceCursor.remove();
				}
				// This moves to the edge after the current adjacent edge in face order, wrapping
				// past the end.
				faceCursor.cyclicNext();

				// checks whether it has found the right face and assigns the new edge
				if(outEdges.contains(faceCursor.edge())) {
					ep1 = adjcursor.edge();
					face = face0;
				}
				adjcursor.remove();
			}
			node = node1;
			cursor.remove();
		}

		// adds the last edge of the path
		newEdge = this.nodeFactory.createEdge(node, node2);
		path2.add(newEdge);
		this.graph.insertEdge(face, newEdge, ep1, ep2);

		// registers the segments of the routed edge
		Edge[] segments = new Edge[path2.size()];
		this.graph.setSegments(edge, (Edge[]) path2.toArray(segments));
		this.graph.registerSegments(edge, path2, 0);
		return path2;
	}

	/**
	 * Embeds the given edge directly between the given reference edges.
	 */
	protected EdgeList routeStraight(Edge prevEdge, Edge nextEdge, Edge edge) {
		EdgeList path = new EdgeList();
		this.nodeFactory.reinsertEdge(edge);
		this.graph.embedEdge(edge, prevEdge, nextEdge);
		path.add(edge);
		return path;
	}

	/**
	 * Embeds the given edge into a face shared by both of its end nodes.
	 * 
	 * @throws RuntimeException if no such face is found
	 */
	protected EdgeList routeViaFace(Edge prevEdge, Edge nextEdge, Edge edge) {
		EdgeList path = new EdgeList();
		Face face = null;
		Node node = edge.getSource();
		Node node2 = edge.getTarget();
		this.nodeFactory.reinsertEdge(edge);

		// finds a common face, if no reference edges are given
		if((prevEdge == null) && (nextEdge == null)) {
			Node node1 = node2;
			Node otherNode = node;
			// Scanning the endpoint with the lower degree keeps the number of faces searched
			// small. The edge being routed is skipped.
			if(node.degree() < node2.degree()) {
				node1 = node;
				otherNode = node2;
			}

			// collects the faces of the edges at the end node with the lower degree
			EdgeCursor cursor2 = node1.outEdges();
			LinkedItemList afaces = new LinkedItemList();
			while(cursor2.hasNext()) {
				if(cursor2.edge() != edge) {
					afaces.add(this.graph.getFace(cursor2.edge()));
				}
				cursor2.remove();
			}

			// searches the faces for an edge that ends at the other endpoint
			Cursor cursor1 = afaces.cursor();
			while(cursor1.hasNext()) {
				Face face0 = (Face) cursor1.element();
				for(cursor2 = face0.edges(); cursor2.hasNext();) {
					// If several faces qualify, the last match wins.
					if(cursor2.edge().getTarget() == otherNode) {
						face = this.graph.getFace(cursor2.edge());
					}
					cursor2.remove();
				}
				cursor1.remove();
			}
		}
		else if(prevEdge != null) {
			face = this.graph.getFace(prevEdge);
		}
		else {
			face = this.graph.getFace(nextEdge);
		}
		// The edge is removed again before throwing, which undoes the earlier reinsertEdge.
		if(face == null) {
			this.nodeFactory.removeEdge(edge);
			throw new RuntimeException("No common face found !");
		}
		
		// assigns the edge to the calculated face
		this.graph.insertEdge(face, edge, prevEdge, nextEdge);
		path.add(edge);
		return path;
	}

}
