/*
 * Keeps per-edge and per-node routing state for one graph and answers planarity queries (twin,
 * mirror, face) by forwarding them to the layout.planar.Graph set through setPlanarity. Edge state
 * lives in EdgeData records and node state in NodeState records, both kept in maps of the graph
 * and created on first access. The edge getters first switch a mirror edge to its twin, so data
 * read through them has to be stored on the non-mirror edge. partitionEdges splits each node's
 * outgoing edges into inner and outer lists using the partition tree, and sortNodeEdges reorders
 * the node's edges to match. reembedEdge then uses those same lists as the rotation when
 * splitFaceByEdge and splitFaceAtNode trace new faces. setPlanarity has to be called before any
 * method that reaches planarity, and detachListeners releases the maps at the end.
 */
package routing.subgraph;

import java.util.Comparator;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.planar.EdgeMapping;
import layout.planar.Face;
import layout.planar.KeyedCursor;
import layout.planar.PlanarBase;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.TreeNode;
import routing.subgraph.tree.ValueNode;

public class RoutingContext 
{
    /* Bezugssgraph */
    Graph graph;

    /* Planaritätsinformationen zu den Kanten im Bezugssgraphen */
    layout.planar.Graph planarity;

    /**
     * getNode maps a graph node to its tree node; whether one tree node is the parent of another
     * decides if an edge counts as inner or outer.
     */
    private NodeTree partition;

    /* Node- und EdgeMaps */
    private NodeMap nodeStates;
    /**
     * Values are EdgeData objects, added lazily by getEdgeData.
     */
    private EdgeMap edgeStates;
    /**
     * Adapts reembedEdge to the EdgeMapping interface so the planarity graph can ask for the next
     * edge around a face; it is registered by registerReembedder and passed to traceFace in
     * splitFaceByEdge.
     */
    private final EdgeMapping reembedder = new EdgeMapping() {

        public Edge map(Edge edge) {
            return reembedEdge(edge);
        }
    };

    /* debugging stuff */
    public static boolean debugMode = false;

    /* Konstruktor */
    public RoutingContext(LayoutGraph graph, NodeTree partition) {
        this.graph = graph;
        this.partition = partition;
        this.nodeStates = graph.createNodeMap();
        this.edgeStates = graph.createEdgeMap();
    }

    public void setPlanarity(layout.planar.Graph planarity) {
        this.planarity = planarity;
    }

    private app.layout.planar.PlanarLayout layout;

    public void setLayout(app.layout.planar.PlanarLayout layout) {
        this.layout = layout;
    }

    /**
     * Disposes both maps, which drops all stored edge and node state; it should be called only
     * once this context is no longer used.
     */
    public void detachListeners() {
        graph.disposeNodeMap(this.nodeStates);
        graph.disposeEdgeMap(this.edgeStates);
    }

    /**
     * Opens a block of changes to the graph: its listeners get a pre-event now and the
     * post-event at endChanges.
     */
    public void beginChanges() {
        graph.firePreEvent();
    }

    /**
     * Closes the block that beginChanges opened, so the two calls have to be made in pairs.
     */
    public void endChanges() {
        graph.firePostEvent();
    }

    /* Accessoren */
    public NodeTree getPartition() {
        return partition;
    }

    public NodeTree getNodeTree() { return getPartition(); }

    public layout.planar.Graph getPlanarity() {
        return planarity;
    }

    public Graph getGraph() {
        return graph;
    }


    /* Verschiedene Helferchen */
    public boolean isMerged(Edge edge) {
        // A mirror edge is the kind whose data the getters below look up on its twin instead.
        return planarity.isMirror(edge);
    }

    public boolean isVirtual(Edge edge) { return isMerged(edge); }

    /**
     * Sets the flag in the planarity graph itself, not in this context's EdgeData.
     */
    public void setEdgeFlag(Edge edge, boolean flag) {
      planarity.setFlag(edge, flag);
    }

    public Face findFace(Edge edge) {
    return planarity.getFace(edge);
    }

    public Face getPath(Edge edge) { return findFace(edge); }

    public Edge getTwin(Edge edge) {
    return planarity.getTwin(edge);
    }

    public Edge getReverse(Edge edge) { return getTwin(edge); }

    public void linkEdges(Edge edge, Edge dual) {
      planarity.linkEdges(edge, dual);
    }


    /** Gibt einen Cursor über alle Flächen zurück */
    public KeyedCursor getFaces() {
        return planarity.faces();
    }


    /* Registriert das Edgemapping beim Planaritätsgraphen */
    public void registerReembedder()
    {
        // Needs planarity to be set; without this registration the planarity graph has no way to
        // call reembedEdge.
        planarity.addReembedder(reembedder);
    }


    /* Kantenlisten */
    /** Setzt die Kantenliste einer Kante und markiert sie entsprechend als äußere Kante. */
    public void setEdgeList(Edge edge, EdgeList list) {

        if (list == null){
            setOuter(edge, false);
            if(debugMode){
                setOuter(edge, true);
            }
        }else{
            setOuter(edge, true);
        }

        // The data field is shared with setLinkTarget and setAnchorList; each getter returns it
        // only while its own flag is set, so the setter called last decides what the field holds.
        getEdgeData(edge).data = list;
    }

    public void setChildEdges(Edge edge, EdgeList list) { setEdgeList(edge, list); }


    /**
     * Returns null when no list has been set, because outer is false on a fresh record.
     */
    public EdgeList getEdgeList(Edge edge) {
        // Gespiegelte Kanten werden über ihre Zwillingskante abgefragt.
        if (planarity.isMirror(edge)) {
            edge = planarity.getTwin(edge);
        }

        if (!isOuter(edge)) return null;
        return (EdgeList)getEdgeData(edge).data;
    }

    public EdgeList getChildEdges(Edge edge) { return getEdgeList(edge); }

    /** Liefert die Kantenliste, in der die Kante liegt */
    public EdgeList getSiblingEdges(Edge edge) { return getEdgeList(getNext(edge)); }

    /* Nachfolger in Kantenlistenzyklus */
    public void setNext(Edge edge, Edge next) {
        // Writes to the given edge without switching to the twin, so a caller has to pass the
        // non-mirror edge for getNext to find the value.
        getEdgeData(edge).next = next;
    }

    public void setParentEdge(Edge edge, Edge parent) { setNext(edge, parent); }


    /** Liefert die folgende Kante im Kantenlistenzyklus */
    public Edge getNext(Edge edge) {
        if (planarity.isMirror(edge)) {
            edge = planarity.getTwin(edge);
        }

        return getEdgeData(edge).next;
    }

    public Edge getParentEdge(Edge edge) { return getNext(edge); }


    /** Liefert die Kantenliste der im Zyklus folgenden Kante */
    public EdgeList getNextEdgeList(Edge predecessor) {
        if (planarity.isMirror(predecessor)) {
            predecessor = planarity.getTwin(predecessor);
        }

        Edge edge = getNext(predecessor);
        if (edge != null) {
            return getEdgeList(edge);
        }
        return null;
    }


/** Liefert die im Kantenzyklus folgende Kante */
public Edge getSuccessor(Edge edge) {
    if (planarity.isMirror(edge)) {
        edge = planarity.getTwin(edge);
    }

    ListCell cell = getEdgeData(edge).cycle;

    if(cell == null){
    	return null;
   	}

    // Reads the same cell that was checked for null above.
    ListCell succ = getEdgeData(edge).cycle.next();
    
    if(succ == null) return null;
    
    return (Edge) succ.getValue();
}


	/** Liefert die im Kantenzyklus vorherige Kante */
    public Edge getPredecessor(Edge edge) {
        if (planarity.isMirror(edge)) {
            edge = planarity.getTwin(edge);
        }

        // Same lookup as getSuccessor, but it walks to the previous cell, so a gives null when it
        // has no cell before it.
        ListCell cell = getEdgeData(edge).cycle;
        
        if(cell == null){
            return null;
        }
        
        
    	ListCell pred = getEdgeData(edge).cycle.prev();
    	
    	if(pred == null) return null;
    	
        return (Edge) pred.getValue();
    }

    public Edge getPrevious(Edge edge) { return getPredecessor(edge); }


    /**
     * Stores the partner without switching to the twin, which getOpposite does before reading.
     */
    public void setOpposite(Edge edge, Edge opp) {
        getEdgeData(edge).opposite = opp;
    }

    public void setPartner(Edge edge, Edge partner) { setOpposite(edge, partner); }


    public Edge getOpposite(Edge edge) {
        if (planarity.isMirror(edge)) {
            edge = planarity.getTwin(edge);
        }

        return getEdgeData(edge).opposite;
    }

    public Edge getPartner(Edge edge) { return getOpposite(edge); }


    /** Setzt die ListCell des Kantenzyklus einer Kante. */
    public void setEdgeCycle(Edge edge, ListCell cell){
        getEdgeData(edge).cycle = cell;
    }

    public void setListCell(Edge edge, ListCell cell) { setEdgeCycle(edge, cell); }


    public ListCell getEdgeCycle(Edge edge){
        return getEdgeData(edge).cycle;
    }

    public ListCell getListCell(Edge edge) { return getEdgeCycle(edge); }



    public Edge createReverse(Edge edge) { return splitEdge(edge); }

    /** Erzeugt die Gegenkante zu @edge, verknüpft beide miteinander und
     *  registriert die neue Kante im Planaritätsgraphen. */
    public Edge splitEdge(Edge edge) {
        Edge mirror = planarity.getTwin(edge);

        mirror = graph.createEdge(edge.getTarget(), edge.getSource());

    planarity.linkEdges(edge, mirror);
    planarity.registerEdge(mirror);
        return mirror;
    }


    /* Liefert die Kante, die in der Kantenliste des Zielknotens auf die Zwillingskante folgt */
    public Edge reembedEdge(Edge edge) {
        TreeNode targNode = partition.getNode(edge.getTarget());
        ValueNode srcNode = partition.getNode(edge.getSource());
        Edge twin = planarity.getTwin(edge);
        EdgeList list;
        if (targNode == srcNode.getParent()) {
            list = getInnerEdges(edge.getTarget());
            if(debugMode){
                list = getOuterEdges(edge.getTarget());
            }
        }
        else {
            list = getOuterEdges(edge.getTarget());
        }

        // Needs the twin to be present in the chosen list and to have a following cell.
        return (Edge) list.nextCell(list.cellOf(twin)).getValue();
    }

    public Edge nextAtNode(Edge edge) { return reembedEdge(edge); }


    /**
     * Each mark method only sets its flag to true, and no method of this class clears visited,
     * deleted, boundary, internal or fixed again.
     */
    public void markVisited(Edge edge) {
        getEdgeData(edge).visited = true;
    }

    public boolean isVisited(Edge edge) {
        return getEdgeData(edge).visited;
    }

    public void markDeleted(Edge edge) {
        getEdgeData(edge).deleted = true;
    }

    public boolean isDeleted(Edge edge) {
        return getEdgeData(edge).deleted;
    }

    public void markBoundary(Edge edge) {
        getEdgeData(edge).boundary = true;
    }

    public boolean isBoundary(Edge edge) {
        return getEdgeData(edge).boundary;
    }

    public void markInternal(Edge edge) {
        getEdgeData(edge).internal = true;
    }

    public boolean isInternal(Edge edge) {
        return getEdgeData(edge).internal;
    }

    public void markFixed(Edge edge) {
        getEdgeData(edge).fixed = true;
    }

    public boolean isFixed(Edge edge) {
        return getEdgeData(edge).fixed;
    }

    /**
     * An edge that stands for a piece of the route of another edge can be removed from the
     * graph; the edges of the graph itself are only hidden.
     */
    public boolean isRemovable(Edge edge) {
        return getNext(edge) != null;
    }

    public boolean isLocked(Edge edge) { return isFixed(edge); }


    /**
     * Changes only the flag and leaves the data field alone; setEdgeList sets both at the same
     * time.
     */
    public void setOuter(Edge edge, boolean flag) {
        getEdgeData(edge).outer = flag;
    }

    public void setEdgeState(Edge edge, boolean flag) { setOuter(edge, flag); }


    /** Stellt fest, ob für die Kante eine Kantenliste gesetzt ist */
    public boolean isOuter(Edge edge) {
        return getEdgeData(edge).outer;
    }


    public void setReached(Edge edge, boolean flag) {
        getEdgeData(edge).reached = flag;
    }

    public boolean isReached(Edge edge) {
        return getEdgeData(edge).reached;
    }

    /**
     * Same pattern as setEdgeList: the reached flag records whether data now holds an edge.
     */
    public void setLinkTarget(Edge edge, Edge link) {
        if (link == null) {
            setReached(edge, false);
            if(debugMode){
                setReached(edge, true);
            }
        }else{
            setReached(edge, true);
        }
        getEdgeData(edge).data = link;
    }

    /**
     * Reads the given edge directly, without the twin switch that getEdgeList does.
     */
    public Edge getLinkTarget(Edge edge) {
        if (!getEdgeData(edge).reached) return null;

        return (Edge) getEdgeData(edge).data;
    }


	public void setAnchor(Edge edge, boolean flag){
		getEdgeData(edge).anchor = flag;
	}

	public boolean isAnchor(Edge edge){
		return getEdgeData(edge).anchor;
	}


	public void setAnchorList(Edge edge, EdgeList eList){
		if(eList == null){
			setAnchor(edge, false);
			if(debugMode){
				setAnchor(edge, true);
			}
		}else{
			setAnchor(edge, true);
		}
		getEdgeData(edge).data = eList;
	}

	/** Liefert bei einer Ankerkante die gesetzte Liste, sonst null. */
	public EdgeList getAnchorList(Edge edge){
		if(!getEdgeData(edge).anchor) return null;

		return (EdgeList) getEdgeData(edge).data;
	}


	
    /**
     * The count starts at 0 and has no bound in either direction, so unmatched decrementCount
     * calls make it negative.
     */
    public void incrementCount(Edge edge) {
        ++getEdgeData(edge).count;
    }

    public void markEdge(Edge edge) { incrementCount(edge); }

    public void decrementCount(Edge edge) {
        --getEdgeData(edge).count;
    }

    public void unmarkEdge(Edge edge) { decrementCount(edge); }

    public void setCount(Edge edge, int count) {
        getEdgeData(edge).count = count;
    }

    public int getCount(Edge edge) {
        return getEdgeData(edge).count;
    }

    public int getDegree(Edge edge) { return getCount(edge); }


    /** Bietet Zugriff auf das EdgeData-Objekt der Kante und legt es bei Bedarf an */
    private EdgeData getEdgeData(Edge edge) {

        EdgeData ed = (EdgeData)edgeStates.getObject(edge);
        if (ed == null) {
            ed = createEdgeData();
            edgeStates.put(edge, ed);
        }
        return ed;
    }


    private EdgeData createEdgeData() {
        return new EdgeData();
    }


    
    /* Accessoren für die äußeren Kanten eines Knotens */

    public EdgeList getOuterEdges(Node node) {
        return getNodeState(node).outerEdges;
    }

    public EdgeList getNodeEdges(Node node) { return getOuterEdges(node); }


    public void setOuterEdges(Node node, EdgeList updatedList) {
        getNodeState(node).outerEdges = updatedList;
    }


    public void removeOuterEdge(Node node, Edge edge) {
        getOuterEdges(node).remove(edge);
    }

    public void transferPath(Node node, Edge edge) { removeOuterEdge(node, edge); }


    /**
     * Inserts dual in front of edge and keeps edge in the list: [a, e, b] becomes [a, dual, e, b].
     */
    public void replaceOuterEdge(Node node, Edge edge, Edge dual) {
        EdgeList eList = getOuterEdges(node);
        eList.insertBefore(dual, eList.cellOf(edge));
    }


    /**
     * Inserts dual behind edge: [a, e, b] becomes [a, e, dual, b].
     */
    public void insertOuterEdge(Node node, Edge edge, Edge dual) {
        EdgeList eList = getOuterEdges(node);
        eList.insertAfter(dual, eList.cellOf(edge));
    }


    /**
     * dual is inserted before edge is removed, because edge's cell is the anchor for the
     * insertion: [a, e, b] becomes [a, dual, b].
     */
    public void moveOuterEdge(Node node, Edge edge, Edge dual) {
        EdgeList eList = getOuterEdges(node);
        eList.insertBefore(dual, eList.cellOf(edge));
        eList.remove(edge);
    }

    public void replaceEdge(Node node, Edge edge, Edge dual) { moveOuterEdge(node, edge, dual); }


    /**
     * Puts dual directly before edge in the inner or outer list of the node that holds edge.
     */
    public void insertEdge(Node node, Edge edge, Edge dual) {
        // Checks only the inner list; an edge that is not there is taken to be in the outer list.
        if (getInnerEdges(node).contains(edge)) {
            replaceInnerEdge(node, edge, dual);
        } else {
            replaceOuterEdge(node, edge, dual);
        }
    }

    public void insertEdgeAfter(Node node, Edge edge, Edge dual) { insertEdge(node, edge, dual); }

    /**
     * Puts dual directly after edge in the inner or outer list of the node that holds edge.
     */
    public void insertEdgeBefore(Node node, Edge edge, Edge dual) {
        if (getInnerEdges(node).contains(edge)) {
            insertInnerEdge(node, edge, dual);
        } else {
            insertOuterEdge(node, edge, dual);
        }
    }


    /* Analog für die inneren Kanten */

    public EdgeList getInnerEdges(Node node) {
        return getNodeState(node).innerEdges;
    }

    public void setInnerEdges(Node node, EdgeList updatedList) {
        getNodeState(node).innerEdges = updatedList;
    }

    public void removeInnerEdge(Node node, Edge edge) {
        getInnerEdges(node).remove(edge);
    }

    public void mergePath(Node node, Edge edge) { removeInnerEdge(node, edge); }


    /**
     * Same as replaceOuterEdge, applied to the inner list.
     */
    public void replaceInnerEdge(Node node, Edge edge, Edge dual) {
        EdgeList eList = getInnerEdges(node);
        eList.insertBefore(dual, eList.cellOf(edge));
    }


    /**
     * Same as insertOuterEdge, applied to the inner list.
     */
    public void insertInnerEdge(Node node, Edge edge, Edge dual) {
        EdgeList eList = getInnerEdges(node);
        eList.insertAfter(dual, eList.cellOf(edge));
    }



    /**
     * Same as moveOuterEdge, applied to the inner list.
     */
    public void moveInnerEdge(Node node, Edge edge, Edge dual) {
        EdgeList eList = getInnerEdges(node);
        eList.insertBefore(dual, eList.cellOf(edge));
        eList.remove(edge);
    }

    public void replaceEdgeAtParent(Node node, Edge edge, Edge dual) { moveInnerEdge(node, edge, dual); }




    /** Knotenflags */
    public void markSeen(Node node) {
        getNodeState(node).state = NodeState.SEEN;
    }

    public boolean isSeen(Node node) {
        return getNodeState(node).state == NodeState.SEEN;
    }

    public boolean isUnseen(Node node) {
        return getNodeState(node).state == NodeState.UNSEEN;
    }

    public void markFinished(Node node) {
        getNodeState(node).state = NodeState.FINISHED;
    }

    public boolean isFinished(Node node) {
        return getNodeState(node).state == NodeState.FINISHED;
    }

    /**
     * Returns the raw constant (UNSEEN, SEEN or FINISHED); those constants are private to
     * NodeState.
     */
    public int getState(Node node) {
        return getNodeState(node).state;
    }


    /**
     * Starts out null in a new NodeState, unlike the inner and outer lists.
     */
    public void setSplitList(Node node, EdgeList list){
        getNodeState(node).splitList = list;
    }


    public EdgeList getSplitList(Node node){
        return getNodeState(node).splitList;
    }

    /** Registers a node that a route put in where it crosses an edge. */
    public void addNode(Node node) {
        getNodeState(node).bend = true;
    }

    public boolean isBend(Node node) {
        return getNodeState(node).bend;
    }

    /**
     * A new record gets two empty lists and the UNSEEN state, so getInnerEdges and getOuterEdges
     * can be called on any node.
     */
    private NodeState getNodeState(Node node) {

        NodeState ed = (NodeState)nodeStates.getObject(node);

        if (ed == null) {
            ed = new NodeState();
            ed.innerEdges = new EdgeList();
            ed.outerEdges = new EdgeList();
            ed.state = NodeState.UNSEEN;
            ed.splitList = null;

            nodeStates.put(node, ed);
        }

        return ed;
    }

    /** Teilt die Kanten aller Knoten in innere und äußere Kanten auf */
    public void partitionAllNodes() {
        NodeCursor nc = graph.nodes();
        while (nc.valid()) {
            partitionEdges(nc.current());
            nc.next();

            if(debugMode) break;
        }
    }


    /**
     * Both lists are cleared first, so repeated calls rebuild them instead of appending
     * duplicates. Only the edges that leave the node are listed: an edge goes to the inner list
     * when the partition node of its target has this node's partition node as parent, every
     * other one to the outer list.
     */
    public void partitionEdges(Node node) {

        EdgeList outerE = getOuterEdges(node);
        outerE.clear();

        EdgeList innerE = getInnerEdges(node);
        innerE.clear();

        EdgeCursor ec = node.outEdges();

        while (ec.valid()) {
            Node oppNode = ec.current().getTarget();
            // The partition tree has to map every target node, or getParent is called on a missing
            // tree node.
            ValueNode tnode = partition.getNode(oppNode);

            // Kanten zu Kindknoten im Partitionsbaum sind innere Kanten
            if (partition.getNode(node) == tnode.getParent()) {
                innerE.add(ec.current());
            }
            else {
                outerE.add(ec.current());

                if(debugMode){
                    innerE.add(ec.current());
                }
            }
            ec.next();

            if(debugMode) break;
        }
    }


    /** Sortiert die Kanten aller Knoten entsprechend der Reihenfolge in
     *  getInnerEdges und getOuterEdges
     * @see #getInnerEdges
     * @see #getOuterEdges
     */
    public void sortAllNodeEdges() {
        NodeCursor nc = graph.nodes();
        while (nc.valid()) {
            sortNodeEdges(nc.current());
            nc.next();

            if(debugMode) break;
        }
    }


    /** Sortiert die Kanten eines Knotens: zuerst innere, dann äußere Kanten */
    public void sortNodeEdges(Node node) {
        EdgeList eList = new EdgeList();
        eList.addAll(getInnerEdges(node).cursor());
        eList.addAll(getOuterEdges(node).cursor());

        node.sort(new EdgeOrderComparator(eList));
    }


    /**
     * Orders two edges by their position in the combined list; each comparison calls indexOf
     * twice, which walks the list.
     */
    static class EdgeOrderComparator implements Comparator {
        private EdgeList edges;

        EdgeOrderComparator(EdgeList edges) {
            this.edges = edges;
        }

        public int compare(Object o, Object o1) {
            Edge edge0 = (Edge)o;
            Edge edge1 = (Edge)o1;

            return edges.indexOf(edge0) - edges.indexOf(edge1);
        }

    }




    /* spezielle Operationen */

    /** Ersetzt eine Fläche durch die beiden Flächen entlang der Kante und
     *  ihrer Zwillingskante. */
    public Face[] splitFaceByEdge(Face face, Edge edge) {
        planarity.faceList.remove(face);
        Face[] result = new Face[2];

        // A new array sized to the current edge count is passed to both traces.
        boolean[] fixFaces = new boolean[graph.edgeCount()];

        result[0] = planarity.traceFace(edge, reembedder, fixFaces);
        result[1] = planarity.traceFace(getTwin(edge), reembedder, fixFaces);

        return result;
    }

    public Face[] splitPath(Face face, Edge edge) { return splitFaceByEdge(face, edge); }


    /** Teilt die Fläche an einem Knoten, dessen äußere Kantenliste die
     *  Grenzkanten liefert, und anschließend entlang @begin. */
    public Face[] splitFaceAtNode(Face face, Edge begin, Node node) {
        Edge next = begin;
        boolean lateralMode = false;
        if(debugMode) lateralMode = true;

        // begin may arrive at node or leave it; taking the twin makes it leave node, and only
        // outgoing edges are kept in node's outer list.
        if(next.getTarget() == node){
            next = getTwin(next);
        }


        EdgeList nodelist = getOuterEdges(node);
        ListCell nodenext = nodelist.nextCell(nodelist.cellOf(next));

        Edge boundary1 = getTwin((Edge)nodenext.getValue());
        
        // Skips one cell after nodenext, so the outer list needs at least three cells following
        // begin's cell.
        Edge boundary2 = (Edge)nodelist.nextCell(nodelist.nextCell(nodenext)).getValue();
        
        //find edge in face:
        Edge e = null;
        
        EdgeCursor fedges = face.edges();    	
    	while(fedges.valid()){
    		e = fedges.current();
	    	if(lateralMode){
	    		break;
	    	}
	        if(e.getSource() == boundary2.getTarget() && e.getTarget() == boundary1.getSource()) {
	            break;
			}
    		fedges.next();
    		
    		if(lateralMode){
    			LinkedItemList.debugMode = !LinkedItemList.debugMode;
    			break;
    		}
    	}
    	
    	if(e==null) System.out.println("Error in splitFace!");
    	

        Edge twinSplit = getTwin(e);
        Face plane = findFace(twinSplit);
        plane.splitEdges(twinSplit, boundary1, boundary2);

        // Both boundary edges have to point to the face that was just split before splitFaceByEdge
        // traces the new faces.
        planarity.setFace(boundary1, plane);
        planarity.setFace(boundary2, plane);
  	     
        return splitFaceByEdge(face, begin);
    }

    public Face[] splitPathAt(Face face, Edge begin, Node node) { return splitFaceAtNode(face, begin, node); }



    /* debugging */
    public void printNodes() {
        NodeCursor nc = graph.nodes();
        while (nc.valid()) {
            Node node = nc.current();
            System.out.println("\nNode [" + node + "]: ");
            EdgeCursor ec = node.edges();
            while (ec.valid()) {
                System.out.println("\t" + ec.current());
                ec.next();

                if(debugMode) break;
            }
            nc.next();

            if(debugMode) break;
        }
    }


    /**
     * Prints each node's inner and outer lists in their stored order, with the next edge of each
     * entry.
     */
    public void printEdgeOrders() {
        System.out.println("\nEdgeorders: \n-----------");
        NodeCursor nc = graph.nodes();
        while (nc.valid()) {
            Node node = nc.current();
            System.out.println("\nNode [" + node + "]: ");

            System.out.println("Inner edges: ");
            EdgeList eList = getInnerEdges(node);
            printEdgeList(eList);

            System.out.println("Outer edges: ");
            eList = getOuterEdges(node);
            printEdgeList(eList);

            nc.next();

            if(debugMode) break;
        }
    }


    /**
     * Uses node.edges(), so incoming edges are printed as well, each with its getNext value.
     */
    public void printOutEdges() {
        NodeCursor nc = graph.nodes();
        while (nc.valid()) {
            Node node = nc.current();
            System.out.println("\nNode [" + node + "]: ");

            System.out.println("Outedges: ");

            EdgeCursor ec = node.edges();
            while (ec.valid()) {
                System.out.println("\t" + ec.current() + "\t" + getNext(ec.current()));
                ec.next();

                if(debugMode) break;
            }
            nc.next();

            if(debugMode) break;
        }
    }


    /**
     * Prints each edge next to its getNext value, which is null when none is stored.
     */
    private void printEdgeList(EdgeList eList) {
        EdgeCursor ec = eList.cursor();
        while (ec.valid()) {
            Edge next = getNext(ec.current());
            System.out.println("" + ec.current() + "\t" + next);
            ec.next();
            if(debugMode) break;
        }
    }


    /**
     * Prints the keys of the planarity graph's face cursor.
     */
    public void printFaces() {
        System.out.println("\nFaces: \n------");
        KeyedCursor kc = planarity.faces();
        while (kc.valid()) {
            Object o = kc.currentKey();
            System.out.println(o);
            kc.next();

            if(debugMode) break;
        }
    }

    /**
     * One record per edge; which of data's meanings applies depends on the outer, reached and
     * anchor flags.
     */
    private static class EdgeData extends PlanarBase.Entry{
          int count = 0;

          boolean visited = false;

          boolean outer = false;

          boolean reached = false;
	  
          boolean anchor = false;
          
        /** Kantenliste bzw. Zielkante, je nach gesetztem Flag (outer, reached, anchor) */
        Object data;
        /**
         * Read through getOpposite, which first switches a mirror edge to its twin.
         */
        Edge opposite;

        /** Nächste Kante im Kantenlistenzyklus */
        Edge next;

        /** Edge ordering cyclic list */
        ListCell cycle;

        boolean deleted = false;
        boolean boundary = false;
        boolean internal = false;
        boolean fixed = false;
    }
  

    /* Interne Klasse zur Verwaltung von Knotenzusatzinfos */
    private static class NodeState {
        /**
         * The possible values of state; a new record starts at UNSEEN.
         */
        private final static int UNSEEN = 0;
        private final static int SEEN = 1;
        private final static int FINISHED = 2;

        EdgeList innerEdges;

        EdgeList outerEdges;

        /**
         * Stays null until setSplitList is called.
         */
        EdgeList splitList;

        int state;

        /**
         * Set only by addNode and never cleared.
         */
        boolean bend;
    }
}
