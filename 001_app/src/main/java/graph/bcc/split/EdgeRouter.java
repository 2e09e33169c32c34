package graph.bcc.split;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.util.AbstractPredicate;
import layout.planar.Face;
import layout.planar.PathHandler;

/**
 * This class helps a planar graph select its first outgoing and first incoming
 * edges based on a desired routing.
 */
public class EdgeRouter implements PathHandler {

    //Kinds
    public static final int KIND_NONE = 0;
    /**
     * KIND_FIRST and KIND_SECOND swap under mirrorLevel, and KIND_NONE maps to itself; any other
     * level maps to -1.
     */
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;

    /**
     * Holds one FirstEdges object per node, created on first access by nodeEdgesOf.
     */
    protected NodeMap nodeEdgeMap;
    protected EdgeMap edgeLevel;

    protected layout.planar.Graph layoutGraph = null;
    protected Graph graph = null;
    
    /**
     * Create a new EdgeRouter on a given graph. The layout graph has to be
     * set with setLayoutGraph, or the constructor that takes a layout graph
     * can be used instead.
     *
     * @param graph the graph to be routed
     */
    public EdgeRouter( Graph graph ) {
        // create Maps on original graph
        this.graph = graph;

        // get map for FirstEdges objects
        nodeEdgeMap = graph.createNodeMap();

        // create edge levels
        edgeLevel = graph.createEdgeMap();
    }
    
    /**
     * Create an EdgeRouter for a planar graph
     * @param layoutGraph
     */
    public EdgeRouter( layout.planar.Graph layoutGraph ) {
        // The maps are created on the layout graph's underlying graph before the router is
        // registered with it.
        this( layoutGraph.getGraph() );
        setLayoutGraph( layoutGraph );
    }
    
    /**
     * Sets the planar layout graph this router is attached to
     * @param layoutGraph
     */
    public void setLayoutGraph( layout.planar.Graph layoutGraph ) {
        this.layoutGraph = layoutGraph;
        // Registering as path handler lets the layout graph call setPredecessors, setSuccessors
        // and setLabels on this router.
        layoutGraph.setPathHandler( this );
    }

    /**
     * Disposes the maps created on the graph
     */
    public void dispose() {
        // dispose first in/out edges mapping
        graph.disposeNodeMap(nodeEdgeMap);

        // dispose level
        graph.disposeEdgeMap(edgeLevel);
    }

    /**
     * Sets the first incoming edge of a node
     */
    public void setFirstIncoming(Node n, Edge e) {
        // Setters and getters go through nodeEdgesOf, so even a plain query stores an empty
        // FirstEdges for the node.
        nodeEdgesOf(n).setIncoming(e);
    }

    /**
     * Sets the first outgoing edge of a node
     */
    public void setFirstOutgoing(Node n, Edge e) {
        nodeEdgesOf(n).setOutgoing(e);
    }

    /**
     * Gets the first incoming edge of a node
     */
    public Edge getFirstIncoming(Node n) {
        return nodeEdgesOf(n).getIncoming();
    }

    /**
     * Gets the first outgoing edge of a node
     */
    public Edge getFirstOutgoing(Node n) {
        return nodeEdgesOf(n).getOutgoing();
    }

    /**
     * Gets this edges level
     */
    public int getLevel(Edge e) {
        return edgeLevel.getInt(e);
    }


    /**
     * Sets this edges level
     */
    public void setLevel(Edge e, int l) {
        edgeLevel.setInt(e, l);
    }

    /**
     * Set the predecessor edges representing one orignal edge in the routign
     */
    public void setPredecessors(Edge e, Edge[] pred) {
        //update levels
        Node s = e.getSource();
        Node t = e.getTarget();
        int level = edgeLevel.getInt(e);
        // The mirror side carries the swapped level, e.g. an edge at level 1 has its mirrors set
        // to level 2.
        int mLevel = mirrorLevel(level);
        for (int i = 0; i < pred.length; i++) {
            edgeLevel.setInt(pred[i], level);
            edgeLevel.setInt(layoutGraph.getMirrorEdge(pred[i]), mLevel);
        }

        Edge mirror = layoutGraph.getMirrorEdge(e);
        // pred must hold at least one edge. pred[0] takes e's place at the source, and the mirror
        // of the last predecessor takes the mirror's place at the target.
        Edge firstPredecessor = pred[0];
        Edge mirrorPred = layoutGraph.getMirrorEdge(pred[pred.length - 1]);
        //Set the firstOutgoing and incoming edges or the source and target
        if (e == getFirstIncoming(s)) {
            setFirstIncoming(s, firstPredecessor);
        }
        if (e == getFirstOutgoing(s)) {
            setFirstOutgoing(s, firstPredecessor);
        }
        // Without a mirror edge the target's first edges are left unchanged.
        if( mirror != null ){
            if (mirror == getFirstIncoming(t)) {
                setFirstIncoming(t, mirrorPred);
            }
            if (mirror == getFirstOutgoing(t)) {
                setFirstOutgoing(t, mirrorPred);
            }
        }
    }

    /**
     * Set the successors edges representing one orignal edge in the routign
     */
    public void setSuccessors(Edge successor[], Edge real) {
        //assuming only two successors, find the real representation and mirror
        Edge mirror = layoutGraph.getMirrorEdge(real);

        //Replace the successors as first edges of their sources
        Edge firstSucc = successor[0];
        // successor needs at least two entries. The mirror of the second one is the edge whose
        // source must now point to the mirror of real.
        Edge mirrorSucc = layoutGraph.getMirrorEdge(successor[1]); //second edges is known to be mirror at this point
        if (getFirstOutgoing(firstSucc.getSource()) == firstSucc) {
            setFirstOutgoing(firstSucc.getSource(), real);
        }
        if (getFirstIncoming(firstSucc.getSource()) == firstSucc) {
            setFirstIncoming(firstSucc.getSource(), real);
        }
        if (getFirstOutgoing(mirrorSucc.getSource()) == mirrorSucc) {
            setFirstOutgoing(mirrorSucc.getSource(), mirror);
        }
        if (getFirstIncoming(mirrorSucc.getSource()) == mirrorSucc) {
            setFirstIncoming(mirrorSucc.getSource(), mirror);
        }
        //Set levels accordingly
        edgeLevel.setInt(real, edgeLevel.getInt(firstSucc));
        // real takes over the first successor's level, and its mirror gets the swapped level so
        // both directions stay consistent.
        edgeLevel.setInt(mirror, mirrorLevel(edgeLevel.getInt(real)));

    }

    /**
     * Sets the level of the mirror edge to the mirrored level of the edge.
     */
    public void setLabels(Edge e, Face[] l, Face[] r) {
        // Set levels of the mirror edge also
        int level = edgeLevel.getInt(e);
        // Only the mirror's level changes here; the face arrays are not read.
        edgeLevel.setInt(layoutGraph.getMirrorEdge(e), mirrorLevel(level));
    }

    /**
     * Does nothing.
     */
    public void assignLabels(Edge e, Face[] l, Face[] r) {}

    /**
     * This methed returns a DataProvider that gives the level of an edge
     */
    public DataProvider levelComparator() {
        // The returned provider casts its argument to Edge, so it only accepts edges and yields
        // their level.
        return new AbstractPredicate() {
            public int getInt(Object obj) {
                return getLevel((Edge) obj);
            }
        };
    }


    /**
     * Tests if exactly one node has only level2 edges and exactly one node
     * has only level1 edges
     */
    public boolean isSingleCrossing() {
        // A node with only level-1 edges counts as leaving and one with only level-2 edges as
        // entering. Nodes with both levels or neither count as neither.
        int nEnter = 0;
        int nLeave = 0;
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
            int l2inc = 0;
            int l1out = 0;
            Node n = nc.current();
            //count level2 and level1 edges for a node
            EdgeCursor ec = n.outEdges();
            while (ec.ok()) {
                int level = getLevel(ec.edge());
                if (level == 1) {
                    l1out++;
                }else if (level == 2) {
                    l2inc++;
                }
                ec.next();
            }
            if( l2inc == 0 && l1out > 0 ){
                nLeave++;
            }else if( l2inc > 0 && l1out == 0 ){
                nEnter++;
            }
            
            nc.next();
        }
        // True only when exactly one node of each kind exists, regardless of how many nodes are
        // mixed.
        return nEnter == 1 && nLeave == 1;
    }

    public boolean isStGraph() { return isSingleCrossing(); }

    /**
     * Sets the first incoming and first outgoing edges of all nodes except
     * the two given ones, based on the levels of their edges.
     * @param destLevel1
     * @param destLevel2
     */
    public void balanceEdges( Node destLevel1, Node destLevel2 ){
        NodeCursor nc = layoutGraph.getGraph().nodes();
        while( nc.ok() ){
            // The two given nodes keep their current first edges.
            if( destLevel1.equals( nc.current() ) ||
                    destLevel2.equals( nc.current() ) ){
                nc.next();
                continue;
            }
            
            // cyclicNext wraps around the node's edges, so each scan below goes around the node
            // at most once looking for an edge of the wanted level.
            EdgeCursor ec = nc.current().edges();
            int degree = nc.current().degree();
            //first jump to the first edge that has a level
            int steps = 0;
            while( ec.ok() && steps < degree && getLevel( ec.edge() ) == KIND_NONE ){ ec.cyclicNext(); steps++; }
            if( steps >= degree ){
                nc.next();
                continue;
            }
            int level = getLevel( ec.edge() );
            // level2 is the opposite kind: a KIND_SECOND start gives KIND_FIRST, and any other
            // start gives KIND_SECOND.
            int level2 = (level == KIND_SECOND) ? KIND_FIRST:KIND_SECOND;
            //jump to the first edge of the other level
            steps = 0;
            while( ec.ok() && steps < degree && getLevel( ec.edge() ) != level2 ){ ec.cyclicNext(); steps++; }
            if( steps >= degree ){
                nc.next();
                continue;
            }
            // The edge where a run of one level begins becomes the first edge: a KIND_SECOND edge
            // becomes first incoming and any other becomes first outgoing.
            if( getLevel( ec.edge() ) == KIND_SECOND ){
                setFirstIncoming( nc.current(), ec.edge() );
            }else{
                setFirstOutgoing( nc.current(), ec.edge() );
            }
            //now jump back to the first level
            while( ec.ok() && getLevel( ec.edge() ) != level ) ec.cyclicNext();
            if( getLevel( ec.edge() ) == KIND_SECOND ){
                setFirstIncoming( nc.current(), ec.edge() );
            }else{
                setFirstOutgoing( nc.current(), ec.edge() );
            }
            nc.next();
        }
    }

    /**
     * Returns a string dump containing the internal state of this router
     */
    public String dumpState() {
        // Prints one line per node; first edges that were never set appear as null.
        StringBuffer sb = new StringBuffer("\n");
        NodeCursor nc = layoutGraph.getGraph().nodes();
        while (nc.ok()) {
            Node n = nc.current();
            sb.append(new StringBuffer()
                    .append("Node: ").append(n)
                    .append(" First Incoming: ").append(getFirstIncoming(n))
                    .append(" First Outgoing: ").append(getFirstOutgoing(n))
                    .append("\n").toString());
            nc.next();
        }
        return sb.toString();
    }

    /**
     * Swaps the levels KIND_FIRST and KIND_SECOND, keeps KIND_NONE and
     * returns -1 for all other levels.
     * @param level
     * @return the mirrored level
     */
    private static int mirrorLevel(int level) {
        switch (level) {
            case 0:
                return KIND_NONE;
            case 1:
                return KIND_SECOND;
            case 2:
                return KIND_FIRST;
            default:
                return -1;
        }
    }

    /**
     * Returns the FirstEdges of a node.
     */
    protected FirstEdges nodeEdgesOf(Node n) {
        // An entry is created on demand, so a node without an entry behaves as having no first
        // edges.
        FirstEdges fe = (FirstEdges) nodeEdgeMap.getObject(n);
        if (fe == null) {
            fe = createNodeEdges();
            nodeEdgeMap.put(n, fe);
        }
        return fe;
    }

    /**
     * Subclasses can override this to store their own FirstEdges subclass; nodeEdgesOf casts the
     * stored object to FirstEdges.
     */
    protected FirstEdges createNodeEdges() {
        return new FirstEdges();
    }

    /**
     * The accessors are package-private, so first edges can only be changed from this package.
     */
    public static class FirstEdges {

        private Edge incoming, outgoing;

        void setIncoming(Edge e) {
            incoming = e;
        }

        void setOutgoing(Edge e) {
            outgoing = e;
        }

        Edge getIncoming() {
            return incoming;
        }

        Edge getOutgoing() {
            return outgoing;
        }
    }
}
