package app.tree;

import static app.tree.GraphComponents.cancelled;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.GraphFactory;

/**
 *  Operations for partitioning graph nodes in layers by their distance from
 *  a set of root nodes. The nodes are traversed layer by layer, starting from
 *  the initially given set. In every step all nodes directly reachable by an
 *  edge from any node in the current layer, which have not been reached before,
 *  are added to the next layer. In this way layers are generated till no new
 *  reachable nodes can be found.
 *
 *  The processing direction and the range of detection can be
 *  controlled by the available <code>partitionXYZ</code> methods.
 */
public class RouteSplitter
{
    /**
     *  Direction mode constant (node partition traversal via outgoing edges).
     */
    public static final byte DIRECTION_FORWARD = 0x01;

    /**
     *  Direction mode constant (node partition traversal via incoming edges).
     */
    public static final byte DIRECTION_BACKWARD = 0x02;

    /**
     *  Direction mode constant (node partition traversal via both
     *  subsequent and preceding edges).
     */
    public static final byte DIRECTION_UNDIRECTED = DIRECTION_FORWARD | DIRECTION_BACKWARD;

    /**
     *  Returns the layers of the nodes reachable from the given root nodes,
     *  traversing the edges in both directions. The array index is the
     *  distance from the root nodes.
     */
    public static NodeList[] partitionByOrder(Graph graph, NodeList orderList)
    {
	// A fresh int-backed map of nodeCount entries serves as the workspace, so the caller never
	// sees the distances.
	return partitionInto(graph, orderList, GraphFactory.createNodeMap(new int[graph.nodeCount()]));
    }

    /**
     *  Version of {@link #partitionByOrder} with the root nodes taken
     *  from the nodes of the graph by the given data provider.
     */
    public static NodeList[] partitionByKey(Graph graph, DataProvider prt)
    {
	NodeList nl = new NodeList(graph.nodeCursor(), prt);
	return partitionByOrder(graph, nl);
    }

    /**
     *  Version of {@link #partitionByKey}. This method specifies an additional
     *  workspace map for the searching, after the call the distances are
     *  stored in the given map.
     */
    public static NodeList[] partitionByKeyInto(Graph graph, DataProvider prt, NodeMap workmap)
    {
	NodeList nl = new NodeList(graph.nodeCursor(), prt);
	return partitionInto(graph, nl, workmap);
    }

    /**
     *  Filters the reachable nodes in the given source graph, then a separate
     *  subset for every level list is returned, each containing those filtered
     *  nodes, which have the same distance from the source nodes.
     *  The edges are traversed in both directions.
     */
    public static NodeList[] partitionInto(Graph graph, NodeList noderoot, NodeMap workmap)
    {
	// false selects DIRECTION_UNDIRECTED in partitionDirectedLimited.
	return partitionDirected(graph, noderoot, false, workmap);
    }

    public static NodeList[] partitionDirected(Graph graph, NodeList noderoot,
					boolean undir, NodeMap workmap)
    {
	// A limit of 0 means every reachable layer is returned.
	return partitionDirectedLimited(graph, noderoot, undir, workmap, 0);
    }

    /**
     *  Uses {@link #DIRECTION_BACKWARD} if <code>undir</code> is true,
     *  {@link #DIRECTION_UNDIRECTED} otherwise.
     */
    public static NodeList[] partitionDirectedLimited(Graph graph, NodeList noderoot,
					boolean undir, NodeMap workmap, int dlimit)
    {
	// The flag reads inversely: true gives backward-only traversal and false gives both
	// directions.
	return partitionByDirection(graph, noderoot,
				    undir ? DIRECTION_BACKWARD : DIRECTION_UNDIRECTED, workmap, dlimit);
    }

    /**
     *  Uses {@link #DIRECTION_FORWARD} if <code>directed</code> is true,
     *  {@link #DIRECTION_UNDIRECTED} otherwise, with no limit.
     */
    public static NodeList[] splitRoutes(Graph graph, NodeList noderoot,
					boolean directed, NodeMap workmap)
    {
	return partitionByDirection(graph, noderoot,
				    directed ? DIRECTION_FORWARD : DIRECTION_UNDIRECTED, workmap, 0);
    }

    /**
     *  Extended search in the given graph. All nodes are filtered which can be reached
     *  from the root nodes. The detection mode is chosen by the direction parameter
     *  (either undirected in both directions or along one edge direction).
     *  The search can be restricted via the dlimit parameter: if it is positive,
     *  at most <code>dlimit</code> layers are returned. The distances are stored
     *  in the <code>workmap</code>, unreached nodes get the value -1.
     *
     *  @throws IllegalArgumentException if the direction is not supported
     */
    public static NodeList[] partitionByDirection(Graph graph, NodeList noderoot,
						       byte direction, NodeMap workmap, int dlimit)
    {
	// The direction is validated before the empty-graph check, so an unsupported value throws even
	// for an empty graph.
	switch (direction) {
	    case DIRECTION_FORWARD:
	    case DIRECTION_BACKWARD:
	    case DIRECTION_UNDIRECTED:
		break;
	    default:
		throw new IllegalArgumentException("Unsupported direction: " + direction);
	}

	LinkedItemList projections = new LinkedItemList();

	if (graph.isEmpty()) return new NodeList[0];
	int distance = 0;
	NodeList sourceChain = new NodeList();

	NodeCursor curs = graph.nodeCursor();
	while (curs.hasNext()) {
	    // -1 marks unreached nodes. It is the only marker the expansion loop treats as unvisited.
	    workmap.putInt(curs.current(), -1);
	    curs.moveNext();
	    if (cancelled) break;
	}

	curs = noderoot.cursor();
	while (curs.hasNext()) {
	    Node n = curs.current();
	    // Roots get distance 0. A root listed twice is added twice to the first layer, since
	    // nothing checks for it here.
	    workmap.putInt(n, distance);
	    sourceChain.addNode(n);
	    curs.moveNext();
	    if (cancelled) break;
	}

	while (!sourceChain.isEmpty()) {
	    NodeList nlst = sourceChain;
	    // The current layer is stored before it is expanded, so array index 0 holds the roots.
	    projections.appendNode(nlst);
	    sourceChain = new NodeList();
	    ++distance;
	    NodeCursor lcurs = nlst.cursor();
	    while (lcurs.hasNext()) {
		Node n = lcurs.current();
		NodeCursor acurs = null;
		switch (direction) {
		    case DIRECTION_FORWARD:
			acurs = n.successors();
			break;
		    case DIRECTION_BACKWARD:
			acurs = n.predecessors();
			break;
		    case DIRECTION_UNDIRECTED:
			acurs = n.neighbors();
			break;
		    default:
			acurs = n.neighbors();
			break;
		}
		while (acurs.hasNext()) {
		    Node m = acurs.current();
		    if (cancelled) break;
		    // A node takes the distance of the first layer that reaches it, which is its shortest
		    // distance from the roots. Later layers skip it.
		    if (workmap.getInt(m) == -1) {
			workmap.putInt(m, distance);
			sourceChain.addNode(m);
		    }
		    acurs.moveNext();
		    if (cancelled) break;
		}
		lcurs.moveNext();
	    }
	    // the limit is checked once the whole layer has been processed
	    if (dlimit > 0 && dlimit == distance) break;
	}

	// Empty roots give an empty array, and every node in workmap keeps -1.
	return (NodeList[])projections.toArray(new NodeList[projections.size()]);
    }
}
