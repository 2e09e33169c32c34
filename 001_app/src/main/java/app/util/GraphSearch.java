package app.util;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/**
 * Removes nodes and edges from a graph and keeps them in lists of pending
 * elements, so that they can be finally deleted later on.
 */
public class GraphSearch {
	private Graph graph;
	protected EdgeList pendingEdges;
	protected NodeList pendingNodes;
	private boolean disabled = true;

	/**
	 * Creates a handler for the given graph
	 * 
	 * @param g the Graph
	 */
	public GraphSearch(Graph g) {
		this.graph = g;
		pendingEdges = new EdgeList();
		pendingNodes = new NodeList();
	}

	/**
	 * Switches the way elements are removed. While disabled (the default), edges
	 * are hidden and nodes are detached; otherwise they are unlinked.
	 * 
	 * @param enable true to unlink removed elements
	 */
	public void setEnabled(boolean enable) {
		this.disabled = !enable;
	}

	/**
	 * Checks whether removed elements are unlinked instead of hidden/detached
	 * 
	 * @return true if removed elements are unlinked
	 */
	public boolean isEnabled() {
		return !disabled;
	}

	/**
	 * Removes all nodes of the graph together with their edges
	 */
	public void removeEdgesOfNodes() {
		// The stop flag is read once on entry; if it is set, only the first node is handled before
		// the loop ends.
		int stop = AbstractPredicate.stopRequested;
		NodeCursor nc = graph.nodes();
		while (nc.valid()) {
			removeEdgesAt(nc.node());
			nc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all Edges
	 */
	public void removeAllEdges() {
		int stop = AbstractPredicate.stopRequested;
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			removeEdge(ec.edge());
			ec.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all selected Edges
	 */
	public void removeSelectedEdges() {
		int stop = AbstractPredicate.stopRequested;
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			if (ec.edge().isSelected())
				removeEdge(ec.edge());
			ec.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all selected edges and then all parallel edges from the graph
	 */
	public void removeNodesAndEdges() {
		removeSelectedEdges();
		removeParallelEdges();
	}

	/**
	 * Removes all parallel edges from the graph
	 */
	public void removeParallelEdges() {
		int stop = AbstractPredicate.stopRequested;
		// Map from a neighbour to the first edge seen between it and the current node; any later
		// edge to the same neighbour is parallel and gets removed.
		NodeMap nm = graph.createNodeMap();
		NodeCursor nc = graph.nodes();
		while (nc.valid()) {
			Node n = nc.node();
			if (stop != 0)
				return;
			EdgeCursor ec = n.edges();
			Edge li = null;
			boolean finished = false;
			while (ec.valid()) {
				Edge ei = ec.edge();
				Node opp = ei.opposite(n);

				li = (Edge) nm.get(opp);
				if (stop != 0) {
					finished = true;
					break;
				}

				// The edge already stored for this neighbour is the one being kept, so it is
				// skipped rather than removed.
				if (li != ei) {
					if (li == null) {
						nm.put(opp, ei);
						if (stop != 0)
							removeEdge(ei);
					} else
						removeEdge(ei);
				}

				ec.next();
				if (stop != 0)
					break;

			}
			// A fresh cursor is needed because the first pass has moved the old one to the end;
			// after an interrupted pass the current edge is cleared first.
			if (!finished)
				ec = n.edges();
			// clear the map entries set for the neighbours of n
			while (finished || ec.valid()) {
				if (!finished)
					li = ec.edge();
				finished = false;
				// Entries must be reset before the next node, or its edges would be compared
				// against this node's neighbours.
				nm.put(li.opposite(n), null);
				ec.next();
				if (stop != 0)
					break;
			}
			if (stop != 0)
				break;
			nc.next();
		}
		// The node map is released here; an early return on the stop flag leaves it undisposed.
		graph.disposeNodeMap(nm);
	}

	/**
	 * Finally deletes all pending nodes and then all pending edges
	 */
	public void removePending() {
		removePendingNodes();
		removePendingEdges();
	}

	/**
	 * Empties the list of pending nodes and finally deletes those of them that are
	 * no longer contained in the graph
	 */
	public void removePendingNodes() {
		int stop = AbstractPredicate.stopRequested;
		// Nodes still contained in the graph were restored meanwhile and are only dropped from the
		// list, not deleted.
		while (!pendingNodes.isEmpty()) {
			Node n = pendingNodes.removeFirst();
			if (graph.containsNode(n))
				continue;
			deleteNode(n);
			if (stop != 0)
				break;
		}
	}

	/**
	 * Empties the list of pending edges and finally deletes those of them that are
	 * no longer contained in the graph
	 */
	public void removePendingEdges() {
		int stop = AbstractPredicate.stopRequested;
		while (!pendingEdges.isEmpty()) {
			// Edges are taken from the back, in the reverse of the order they were removed.
			Edge e = pendingEdges.removeLast();
			if (graph.containsEdge(e))
				continue;
			deleteEdge(e);
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes the given node together with all its in- and out-edges
	 * 
	 * @param v The node to remove
	 */
	public void removeEdgesAt(Node v) {
		int stop = AbstractPredicate.stopRequested;
		boolean interrupted = false;
		// The next in-edge is read before the current one is hidden or unlinked, since that may
		// break the chain of in-edges.
		Edge e = v.firstInEdge();
		while (e != null) {
			Edge eCur = e;
			e = e.nextInEdge();
			pendingEdges.addLast(eCur);
			if (stop != 0) {
				interrupted = true;
				break;
			}
			if (disabled)
				graph.hideEdge(eCur);
			else
				graph.unlinkEdge(eCur);
		}
		// The node is recorded as pending only if all its in- and out-edges were handled.
		if (!interrupted) {
			e = v.firstOutEdge();
			while (e != null) {
				Edge eCur = e;
				e = e.nextOutEdge();
				pendingEdges.addLast(eCur);
				if (stop != 0) {
					interrupted = true;
					break;
				}
				if (disabled)
					graph.hideEdge(eCur);
				else
					graph.unlinkEdge(eCur);
			}
			if (!interrupted)
				pendingNodes.addLast(v);
		}
		// While disabled the node is detached and kept; otherwise it is unlinked.
		if (disabled) {
			graph.detachNode(v);
			if (stop == 0)
				return;
		}
		graph.unlinkNode(v);
	}

	/**
	 * Removes the given edge from the graph and records it as pending
	 * 
	 * @param e The edge to remove
	 */
	public void removeEdge(Edge e) {
		// The edge is recorded before removal, so pending edges keep the order of removal.
		pendingEdges.addLast(e);
		if (disabled) {
			graph.hideEdge(e);
			if (AbstractPredicate.stopRequested == 0)
				return;
		}
		graph.unlinkEdge(e);
	}

	/**
	 * Restores the restricted subgraph defined by all edges in the given EdgeCursor
	 * 
	 * @param g     the Graph
	 * @param eList the edges to restore together with their end nodes
	 */
	public static void restoreSubgraph(Graph g, EdgeCursor eList) {
		int stop = AbstractPredicate.stopRequested;
		// The cursor is moved to its first edge, so the whole edge set is processed regardless of
		// its position.
		eList.toFirst();
		while (eList.valid()) {
			Edge e = eList.edge();
			// End nodes are restored before the edge, as an edge can only be restored with both
			// ends in the graph.
			if (!g.containsNode(e.source()))
				g.restoreNode(e.source());
			if (!g.containsNode(e.target()))
				g.restoreNode(e.target());
			if (!g.containsEdge(e))
				g.restoreEdge(e);
			eList.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes the subgraph defined by the given EdgeCursor from the graph
	 * 
	 * @param g     the Graph
	 * @param eList the cursor
	 */
	public static void removeSubgraph(Graph g, EdgeCursor eList) {
		int stop = AbstractPredicate.stopRequested;
		eList.toFirst();
		while (eList.valid()) {
			Edge e = eList.edge();
			if (g.containsEdge(e))
				g.hideEdge(e);
			// An end node is detached only once it has no edges left, so shared nodes stay until
			// their last edge in the set is hidden.
			if (e.source().degree() == 0)
				g.detachNode(e.source());
			if (e.target().degree() == 0)
				g.detachNode(e.target());

			eList.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Gets the graph to traverse
	 * 
	 * @return the graph
	 */
	public Graph getGraph() {
		return this.graph;
	}

	/**
	 * Finally deletes the edge, either via restoreEdge or eraseEdge depending on
	 * the removal mode
	 * 
	 * @param e The edge do delete
	 */
	protected void deleteEdge(Edge e) {
		if (disabled) {
			graph.restoreEdge(e);
			if (AbstractPredicate.stopRequested == 0)
				return;
		}
		graph.eraseEdge(e);
	}

	/**
	 * Finally deletes the given edge if it is no longer part of a graph and drops
	 * it from the pending edges.
	 * 
	 * @param e The edge to unlink
	 */
	public void unlinkEdge(Edge e) {
		// A null graph means the edge is no longer in any graph, so only then is it deleted; it is
		// dropped from the pending list either way.
		if (e.getGraph() == null)
			deleteEdge(e);
		pendingEdges.remove(e);
	}

	/**
	 * Removes all edges from the given EdgeList
	 * 
	 * @param el the edge list
	 */
	public void removeEdgeList(EdgeList el) {
		int stop = AbstractPredicate.stopRequested;
		ListCell lc = el.firstCell();
		while (lc != null) {
			Edge e = (Edge) lc.getValue();
			removeEdge(e);
			lc = lc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all nodes of the given NodeList together with their edges
	 * 
	 * @param nl the node list
	 */
	public void removeEdgesAtAll(NodeList nl) {
		int stop = AbstractPredicate.stopRequested;
		ListCell lc = nl.firstCell();
		while (lc != null) {
			Node n = (Node) lc.getValue();
			removeEdgesAt(n);
			lc = lc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all nodes of the given NodeCursor together with their edges
	 * 
	 * @param nc the NodeCursor positioned on nodes
	 */
	public void removeEdgesAtNodes(NodeCursor nc) {
		int stop = AbstractPredicate.stopRequested;
		while (nc.valid()) {
			Node v = nc.node();
			removeEdgesAt(v);
			nc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all elements defined by the given cursor
	 * 
	 * @param c The cursor over nodes and edges to remove
	 */
	public void removeElements(Cursor c) {
		int stop = AbstractPredicate.stopRequested;
		while (c.valid()) {
			Object o = c.current();
			// The labelled block lets each branch skip the exception; anything that is neither
			// node nor edge throws ClassCastException.
			handled: {
				if (o instanceof Node) {
					removeEdgesAt((Node) o);
					if (stop == 0)
						break handled;
				}
				if (o instanceof Edge) {
					removeEdge((Edge) o);
					if (stop == 0)
						break handled;
				}
				throw new ClassCastException("Node or Edge expected");
			}
			c.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Removes all edges defined by the given cursor
	 * 
	 * @param eList the EdgeCursor
	 */
	public void removeEdgesFromCursor(EdgeCursor eList) {
		int stop = AbstractPredicate.stopRequested;
		while (eList.valid()) {
			removeEdge(eList.edge());
			eList.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Finally deletes all edges of the given EdgeList that are no longer part of a
	 * graph and drops them from the pending edges
	 * 
	 * @param el The edge list defining the elements to delete
	 */
	public void removeFromEdgeList(EdgeList el) {
		int stop = AbstractPredicate.stopRequested;
		EdgeList elNew = new EdgeList();
		Graph g = null;
		boolean finished = false;
		for (ListCell lc = el.firstCell(); lc != null; lc = lc.next()) {
			Edge e = (Edge) lc.getValue();
			g = e.getGraph();
			if (stop != 0) {
				finished = true;
				break;
			}
			// Only edges outside every graph are deleted and collected for the pending-list
			// cleanup below.
			if (g == null) {
				deleteEdge(e);
				elNew.add(e);
			}
		}
		if (!finished)
			g = this.graph;
		// The boolean array is sized by the edge count of the graph, so it marks edges by their
		// index in that graph.
		EdgeMap marked = GraphFactory.createEdgeMap(new boolean[g.edgeCount()]);
		finished = false;
		ListCell lc = elNew.firstCell();
		while (lc != null) {
			marked.set(lc.getValue(), true);
			lc = lc.next();
			if (stop != 0) {
				finished = true;
				break;
			}
		}
		if (!finished)
			lc = pendingEdges.firstCell();
		while (lc != null) {
			Edge e = (Edge) lc.getValue();
			// A pending edge is dropped only if it is back in this graph and was deleted above.
			if (e.getGraph() == this.graph && marked.getBool(e))
				pendingEdges.removeCell(lc);
			lc = lc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Finally deletes the nodes of the given NodeList that are no longer part of a
	 * graph, drops the pending nodes that belong to the graph and optionally
	 * deletes pending edges at the deleted nodes
	 * 
	 * @param nl                     The node list defining the elements to delete
	 * @param alsoRemoveRelatedEdges If true, also pending edges at the deleted
	 *                               nodes are deleted
	 */
	public void removeNodeList(NodeList nl, boolean alsoRemoveRelatedEdges) {
		int stop = AbstractPredicate.stopRequested;
		NodeList nlNew = new NodeList();
		Graph g = null;
		boolean finished = false;
		ListCell lc = null;
		for (lc = nl.firstCell(); lc != null; lc = lc.next()) {
			Node n = (Node) lc.getValue();
			g = n.getGraph();
			if (stop != 0) {
				finished = true;
				break;
			}
			if (g == null) {
				deleteNode(n);
				nlNew.add(n);
			}
		}
		if (!finished)
			g = graph;
		// The boolean array is sized by the node count of the graph; it marks the nodes deleted
		// above.
		NodeMap nm = GraphFactory.createNodeMap(new boolean[g.getNodeCount()]);
		finished = false;
		lc = nlNew.firstCell();
		while (lc != null) {
			nm.set(lc.getValue(), true);
			lc = lc.next();
			if (stop != 0) {
				finished = true;
				break;
			}
		}
		if (!finished)
			lc = pendingNodes.firstCell();
		Object o = null;
		finished = false;
		while (lc != null) {
			o = ((Node) lc.getValue()).getGraph();
			if (stop != 0) {
				finished = true;
				break;
			}
			// Every pending node that is back in this graph is dropped from the list.
			if (o == this.graph)
				pendingNodes.removeCell(lc);
			lc = lc.next();
		}
		if (!finished) {
			if (!alsoRemoveRelatedEdges) {
				return;
			}
			lc = pendingEdges.firstCell();
		}
		while (finished || lc != null) {
			if (!finished)
				o = lc.getValue();
			finished = false;
			Edge e = (Edge) o;
			// A pending edge is deleted only when both ends are back in this graph and at least
			// one end was deleted above.
			if (e.source().getGraph() == this.graph && e.target().getGraph() == this.graph
					&& (nm.getBool(e.target()) || nm.getBool(e.source()))) {
				pendingEdges.removeCell(lc);
				deleteEdge(e);
			}
			lc = lc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Finally deletes the given node if it is no longer part of a graph and drops
	 * it from the pending nodes
	 * 
	 * @param v                      The node to delete
	 * @param alsoRemoveRelatedEdges also deletes the pending edges connecting the
	 *                               node with the graph
	 */
	public void removeNode(Node v, boolean alsoRemoveRelatedEdges) {
		int stop = AbstractPredicate.stopRequested;
		if (v.getGraph() == null)
			deleteNode(v);
		pendingNodes.remove(v);
		if (!alsoRemoveRelatedEdges)
			return;
		ListCell lc = pendingEdges.firstCell();
		while (lc != null) {
			Edge e = (Edge) lc.getValue();
			// Only pending edges between v and a node still in the graph are deleted.
			if (e.source() == v && e.target().getGraph() == graph
					|| e.target() == v && e.source().getGraph() == graph) {
				pendingEdges.removeCell(lc);
				deleteEdge(e);
			}
			lc = lc.next();
			if (stop != 0)
				break;
		}
	}

	/**
	 * Finally deletes the node, either via restoreNode or eraseNode depending on
	 * the removal mode
	 * 
	 * @param v The node to delete
	 */
	protected void deleteNode(Node v) {
		// While disabled, final deletion restores the node; otherwise it erases it.
		if (disabled) {
			graph.restoreNode(v);
			if (AbstractPredicate.stopRequested == 0)
				return;
		}
		graph.eraseNode(v);
	}

	/**
	 * Gets a cursor over all pending nodes
	 * 
	 * @return the node cursor
	 */
	public NodeCursor getNodeCursor() {
		return pendingNodes.nodeCursor();
	}

	/**
	 * Gets a cursor over all pending edges
	 * 
	 * @return the edge cursor
	 */
	public EdgeCursor getEdgeCursor() {
		return pendingEdges.edgeCursor();
	}

	public void removeEdgesAtAll(EdgeCursor eList) { removeEdgesFromCursor(eList); }
	public void hide(Node v) { removeEdgesAt(v); }
	public void hideEdgesAt(Node v) { removeEdgesAt(v); }
	public void removeNodesAt(Node v) { removeEdgesAt(v); }
	public void removeNode(Node v) { removeEdgesAt(v); }
	public void hideEdge(Edge e) { removeEdge(e); }
	public void unhideAll() { removePending(); }
	public void clear() { removePending(); }
	public void restoreEdges() { removePendingEdges(); }
}
