package graph.bcc.split;

import java.util.ArrayList;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.tree.GraphComponents;
import app.util.Bootstrap;
import layout.planar.Face;
import layout.planar.Graph;
import layout.planar.KeyedCursor;

/**
 * Given a planar embedding (graph + face structure) with edge directions,
 * this tool inserts additional edges so that the graph becomes an st-graph.
 */

public class StAugmenter {

    // Attributes
    private Graph graph;

    /**
     * New edges are created on this graph, and each must also be registered with graph via addEdge
     * before splitFace can use it.
     */
    private app.graph.Graph embedding;

    private EdgeList addedEdges;

    private boolean augmented;

    private EdgeRouter direction;

    private Node globalSource = null;

    private Node globalSink = null;

    /**
     * LEVEL_DETAIL (1) and LEVEL_TRACE (2) serve both as log levels and as the edge codes that
     * getLevel results are compared with. Level 1 is counted as incoming and level 2 as outgoing.
     * Every inserted edge gets 1, and its reverse gets 2.
     */
    public static final int LEVEL_MAIN = 0;

    public static final int LEVEL_DETAIL = 1;

    public static final int LEVEL_TRACE = 2;

    // node kind
    public static final int INTERNAL = 1;

    /**
     * These node kinds are stored in the edgeCuts node map while the outer face is scanned.
     */
    public static final int SOURCE = 0;

    public static final int SINK = 2;

    // Operations
    /**
     * @param graph planar embedding (graph &amp; faces)
     * @param edgeRouting directions of the edges
     */
    public StAugmenter(Graph graph, EdgeRouter edgeRouting) {
        this.direction = edgeRouting;
        this.graph = graph;
        this.embedding = graph.getGraph();
        this.addedEdges = new EdgeList();
        this.augmented = false;
    }

	/**
	 * Returns a list of all edges, inserted for augmentation
	 * @precond augment() has been called before
	 * @return EdgeList
	 */
    public EdgeList getAddedEdges() {
        // Throws until augment() has set the flag. The other two getters follow the same rule.
        if (this.augmented)
            return this.addedEdges;
        else
            throw new RuntimeException(
                "Invalid Execution Order: call 'assignUpward' first!");
    }

    /**
     * @precond augment() has been called before
     * @return uniquely determined global source after augmentation
     */
    public Node getSource() {
        if (this.augmented)
            return this.globalSource;
        else
            throw new RuntimeException(
                "Invalid Execution Order: call 'assignUpward' first!");
    }

    /**
    * @precond augment() has been called before
    * @return uniquely determined global sink after augmentation
    */
    public Node getSink() {
        if (this.augmented)
            return this.globalSink;
        else
            throw new RuntimeException(
                "Invalid Execution Order: call 'assignUpward' first!");
    }

	/**
	 * Augments the embedded graph so that it
	 * is consistent with an st graph.
	 * <br>
	 * A consistent graphelement fulfils
	 *   -  exists one SOURCE &amp;&amp; exactly one SINK
	 *   -  every node is type SOURCE || INTERNAL || SINK
	 *   -  existence of an embedding where the outer face is a convex polygon
	 */
    public void augment() {
        //internal faces
        LinkedItemList facesToDo = new LinkedItemList();
        //Start Augmentation routine
        Bootstrap.log(
            this,
            StAugmenter.LEVEL_MAIN,
            "STARTING ST-AUGMENTATION");

        //check precondition:
        //		- Graph is connected
        if (!GraphComponents.isConnected(this.embedding)) {
            // Only connected graphs are handled. A disconnected one is rejected before any face is
            // touched or any edge is added.
            throw new RuntimeException(
                "graph is not connected: cannot handle this yet!");
        }
        // Must run before the faces are queued. It throws on any face whose large−small count is
        // not ±2, and it sets the outer face that saturateFace compares every polled face against.
        checkFaceAngles();
        //
        //		- graph is embedded (we cannot check this) !
        //
        // collect all faces for further processing
        KeyedCursor faceIterator=this.graph.faces();
        //for all faces
        while (faceIterator.ok()) {
            Face face = faceIterator.currentKey();
            // Every face, the outer one included, is queued once. Each split appends its two new
            // faces, so the loop below ends only when no polled face is split any more.
            facesToDo.add(face);
            faceIterator.next();
        }
        // saturate the faces:
        // more than one insert per face might be necessary
        while (!facesToDo.isEmpty()) {
            //input: list of faces, one of them is taken
            //output: the two faces created by the split are appended
            this.saturateFace(facesToDo, this.graph.getOuterFace());
        }
        // on outer face: we only have to remove st's source and sink
        this.augmentOuterFace();
        // determine global source and sink
        this.findGlobalSourceAndSink();
        // Set before the final check, so the getters still answer after checkPreconditions throws.
        this.augmented = true;
        //now we have an st-graph and we can use the algorithm
        this.checkPreconditions();
    }

    /**
     * Repeatedly scans the outer face and writes one symbol per angle where the edge level changes
     * (L large, S small). It closes the first "LSL" pattern with an edge between its first and
     * third node, until no "LSL" remains.
     */
    private void augmentOuterFace() {
        EdgeList frontEdges = new EdgeList();
        EdgeList backEdges = new EdgeList();
        EdgeList reverseEdges = new EdgeList();
        // check outer face - split if necessary
        Bootstrap.log(this, StAugmenter.LEVEL_MAIN, "AUGMENTING OUTER FACE");
        NodeMap edgeCuts;
        // Every insertion changes the face structure, so the path, the symbol sequence and the
        // node kinds are rebuilt on each pass.
        while (true) {
            ArrayList outerFacePath = new ArrayList();
            ArrayList outerPathEdges = new ArrayList();
            String lSymbolSequence = "";
            edgeCuts = this.embedding.createNodeMap();
            Face outer = this.graph.getOuterFace();
            EdgeCursor path = outer.edges();
            Edge lastEdge, i_e, o_e;
            Node currentNode;
            int current_direction, i_e_direction, o_e_direction;
            // The walk starts at the first edge and stops once the outgoing edge wraps back to it,
            // so each face edge is the incoming edge exactly once.
            lastEdge = path.edge();
            while (path.ok()) {
                i_e = path.edge();
                currentNode = i_e.target();
                i_e_direction = this.direction.getLevel(i_e);
                path.cyclicNext();
                o_e = path.edge();
                o_e_direction = this.direction.getLevel(o_e);
                Bootstrap.log(
                    this,
                    StAugmenter.LEVEL_MAIN + 1,
                    "currentNode: " + currentNode);
                Bootstrap.log(
                    this,
                    StAugmenter.LEVEL_MAIN + 1,
                    "  inedge: "
                        + i_e
                        + " direction: "
                        + i_e_direction);
                Bootstrap.log(
                    this,
                    StAugmenter.LEVEL_MAIN + 1,
                    "  outedge: "
                        + o_e
                        + "  direction: "
                        + o_e_direction);
                current_direction = i_e_direction;
                // Only nodes where the level changes between the incoming and outgoing face edge
                // form an angle. outerFacePath and outerPathEdges get one entry per symbol, so a
                // symbol's index also indexes its node and its incoming edge.
                if (current_direction != o_e_direction) {
                    // With level 1 on the incoming edge, the angle is large when the outgoing edge
                    // is the first incoming edge of its source. Otherwise it is large when the
                    // outgoing edge is the first outgoing edge of its source. Everything else is
                    // small.
                    if (i_e_direction == 1) {
                        if (o_e
                            == this.direction.getFirstIncoming(
                                o_e.source())) {
                            lSymbolSequence += "L";
                            Bootstrap.log(
                                this,
                                StAugmenter.LEVEL_TRACE,
                                "  1.1 angle is large");
                        } else {
                            lSymbolSequence += "S";
                            Bootstrap.log(
                                this,
                                StAugmenter.LEVEL_TRACE,
                                "  1.2 angle is small");
                        }
                    } else {
                        if (o_e
                                == this.direction.getFirstOutgoing(
                                    o_e.source())) {
                            lSymbolSequence += "L";
                            Bootstrap.log(
                                this,
                                StAugmenter.LEVEL_TRACE,
                                "  2.1 angle is large");
                        } else {
                            lSymbolSequence += "S";
                            Bootstrap.log(
                                this,
                                StAugmenter.LEVEL_TRACE,
                                "  2.2 angle is small");
                        }
                    }
                    // check if currentNode is SOURCE or SINK
                    EdgeCursor edges =
                        currentNode.outEdges();
                    // Only levels 1 and 2 are counted; any other level leaves both counts
                    // unchanged.
                    int incomingEdges = 0;
                    int outgoingEdges = 0;
                    while( true ){
                        if( !edges.ok() ) break;
                        current_direction =
                            this.direction.getLevel(edges.edge());
                        if (current_direction == 1) {
                            incomingEdges++;
                        }
                        if (current_direction == 2) {
                            outgoingEdges++;
                        }
                        edges.next();
                    }
                    // A node with no level-1 edge and at least one level-2 edge is recorded as
                    // SINK, the opposite case as SOURCE, and everything else as INTERNAL.
                    if (incomingEdges == 0 && outgoingEdges > 0) {
                        //node is sink !
                        Bootstrap.log(
                            this,
                             StAugmenter.LEVEL_MAIN,
                            currentNode + " is SINK");
                        edgeCuts.putInt(currentNode, StAugmenter.SINK);
                    } else {
                        if (incomingEdges > 0 && outgoingEdges == 0) {
                            //node is source !
                            Bootstrap.log(
                                this,
                                 StAugmenter.LEVEL_MAIN,
                                currentNode + " is SOURCE");
                            edgeCuts.putInt(
                                currentNode,
                                StAugmenter.SOURCE);
                        } else {
                            Bootstrap.log(
                                this,
                                StAugmenter.LEVEL_MAIN,
                                currentNode + " is INTERNAL NODE");
                            edgeCuts.putInt( currentNode, StAugmenter.INTERNAL );
                        }
                    }

                    outerFacePath.add(currentNode);
                    outerPathEdges.add(i_e);
                } else {
                    Bootstrap.log(
                        this,
                         StAugmenter.LEVEL_MAIN,
                        currentNode + " is an INTERNAL NODE");
                }
                if (o_e == lastEdge)
                    break;
            }
            // Repeats the first two angles so that a pattern wrapping past the end is still found.
            // This needs at least two angles on the outer face, otherwise get(1) and substring(0,
            // 2) throw. Example: "SLSSL" becomes "SLSSLSL", "LSL" is found at 4, and node_2 is
            // entry 6, the same node as entry 1.
            outerFacePath.add(outerFacePath.get(0));
            outerPathEdges.add(outerPathEdges.get(0));
            outerFacePath.add(outerFacePath.get(1));
            outerPathEdges.add(outerPathEdges.get(1));
            lSymbolSequence +=
                lSymbolSequence.substring(0, 2);
            Bootstrap.log(
                this,
                StAugmenter.LEVEL_MAIN,
                "*** lSymbolSequence: " + lSymbolSequence);
            // A sequence without "LSL" is the only exit from the loop.
            int startIndex = lSymbolSequence.indexOf("LSL");
            if (startIndex == -1)
                break;
            Bootstrap.log(
                this,
                StAugmenter.LEVEL_MAIN,
                "startindex: " + startIndex);
            Node node_0 = (Node) outerFacePath.get(startIndex);
            Node node_2 = (Node) outerFacePath.get(startIndex + 2);
            Edge e_0 = (Edge) outerPathEdges.get(startIndex);
            Edge e_2 =
                (Edge) outerPathEdges.get(startIndex + 2);
            // If the first node is a SOURCE, the edge node_0 → node_2 is inserted and node_0
            // becomes globalSource. Otherwise node_2 → node_0 is inserted and node_0 becomes
            // globalSink. findGlobalSourceAndSink later replaces these only when it finds a
            // matching node.
            if (edgeCuts.getInt(node_0) == StAugmenter.SOURCE) {
                Edge inserted =
                    this.embedding.createEdge(node_0, node_2);
                this.graph.addEdge(inserted);
                this.graph.splitFace(
                    this.graph.getOuterFace(),
                    inserted,
                    e_0,
                    e_2);
                this.direction.setLevel(
                    inserted,
                    StAugmenter.LEVEL_DETAIL);
                this.direction.setLevel(
                    this.graph.getReverseEdge(inserted),
                    StAugmenter.LEVEL_TRACE);
                // The split replaces the outer face, so it has to be reset. Here the piece on the
                // inserted edge's side is used; the other branch uses the reverse edge's side.
                this.graph.setOuterFace(
                    this.graph.getFace(inserted));
                // Makes the inserted edge the first outgoing edge of node_0 and its reverse the
                // first incoming edge of node_2. This decides whether later angles at these nodes
                // read as large or small.
                this.direction.setFirstOutgoing(node_0, inserted);
                this.direction.setFirstIncoming(
                    node_2,
                    this.graph.getReverseEdge(inserted));
                reverseEdges.add(this.graph.getReverseEdge(inserted));
                this.addedEdges.add(inserted);
                frontEdges.add(inserted);
                this.globalSource = node_0;
                Bootstrap.log(
                    this,
                    StAugmenter.LEVEL_MAIN,
                    "connected " + node_0 + " with " + node_2);
                edgeCuts.putInt( node_2, StAugmenter.INTERNAL );
            } else {
                Edge inserted =
                    this.embedding.createEdge(node_2, node_0);
                this.graph.addEdge(inserted);
                this.graph.splitFace(this.graph.getOuterFace(), inserted, e_0, e_2);
                this.direction.setLevel(
                    inserted,
                    StAugmenter.LEVEL_DETAIL);
                this.direction.setLevel(
                    this.graph.getReverseEdge(inserted),
                    StAugmenter.LEVEL_TRACE);
                this.graph.setOuterFace(
                    this
                        .graph
                        .getFace(this.graph.getReverseEdge(inserted)));
                this.direction.setFirstOutgoing(node_2, inserted);
                this.direction.setFirstIncoming(
                    node_0,
                    this.graph.getReverseEdge(inserted));
                reverseEdges.add(this.graph.getReverseEdge(inserted));
                this.addedEdges.add(inserted);
                backEdges.add(inserted);
                this.globalSink = node_0;
                Bootstrap.log(
                    this,
                    StAugmenter.LEVEL_MAIN,
                    "connected " + node_2 + " with " + node_0);
                edgeCuts.putInt( node_0, StAugmenter.INTERNAL);
            }
        }
        // After all splits, reapplies level 1 to every edge inserted here (front list, then back
        // list) and level 2 to their reverses, before the graph is refreshed.
        EdgeCursor edges = frontEdges.edges();
        while( true ){
            if( edges.ok() ){
                this.direction.setLevel(
                    edges.edge(),
                    StAugmenter.LEVEL_DETAIL);
                edges.next();
            } else {
                edges = backEdges.edges();
                break;
            }
        }
        while( true ){
            if( edges.ok() ){
                this.direction.setLevel(
                    edges.edge(),
                    StAugmenter.LEVEL_DETAIL);
                edges.next();
            } else {
                edges = reverseEdges.edges();
                break;
            }
        }
        while( edges.ok() ){
            this.direction.setLevel(
                edges.edge(),
                StAugmenter.LEVEL_TRACE);
            edges.next();
        }
        this.graph.refresh();
        this.embedding.disposeNodeMap(edgeCuts);
    }

    /**
     * Uses the same level counts as the outer-face scan. When several nodes match, the last one in
     * cursor order wins. A kind with no match keeps the value from augmentOuterFace, possibly
     * null, which checkPreconditions rejects.
     */
    private void findGlobalSourceAndSink() {
        // search global source and sink
        // TODO: until now we must be sure, that this tests return exactly one
        int incomingEdges, outgoingEdges, current_direction;
        NodeCursor nodes =
            this.embedding.nodes();
        Node currentNode;
        EdgeCursor edges;
        while (nodes.ok()) {
            incomingEdges = 0;
            outgoingEdges = 0;
            currentNode = nodes.current();
            edges = currentNode.outEdges();
            while( true ){
                if( !edges.ok() ) break;
                current_direction =
                    this.direction.getLevel( edges.edge() );
                if (current_direction == 1)
                    incomingEdges++;
                if (current_direction == 2)
                    outgoingEdges++;
                edges.next();
            }
            if (incomingEdges == 0 && outgoingEdges > 0) {
                //node is sink !
                this.globalSink = currentNode;
            } else {
                if (incomingEdges > 0 && outgoingEdges == 0) {
                    //node is source !
                    this.globalSource = currentNode;
                }
            }
            nodes.next();
        }
    }

    /**
     * For each face, large − small must be −2 (internal face) or +2 (outer face); any other sum
     * throws. The face with +2 becomes the outer face, and if several have it, the last one
     * visited wins. Example: 1 L and 3 S give −2, an internal face.
     */
    private void checkFaceAngles(){
        int large = 0;
        int small = 0;
        KeyedCursor faceIterator = this.graph.faces();
        EdgeCursor edges_F;
        //for all faces
        while( true ){
            if( faceIterator.ok() ){
                Face face = faceIterator.currentKey();
                // result
                large = 0;
                small = 0;
                Edge lastEdge, i_e, o_e;
                Node currentNode;
                Node[] path;
                Edge[] pathEdges;
                int[] pathDirections;
                int current_direction;
                // we traverse the face from here
                edges_F = face.edges();
                lastEdge = edges_F.edge();
                // nodes, edges and directions at the relevant angles
                path =
                    new Node
                        [edges_F.size() + 2];
                pathEdges = new Edge[edges_F.size() + 2];
                pathDirections = new int
                    [edges_F.size() + 2];
                int trans_out_index = 0;
                String lSymbolSequence = "";
                while( true ){
                    if( edges_F.ok() ){
                        i_e = edges_F.edge();
                        currentNode = i_e.target();
        
                        // get angles and check bimodality
                        current_direction = this.direction.getLevel(i_e);
                        edges_F.cyclicNext();
                        o_e = edges_F.edge();
                        if (current_direction
                            != this.direction.getLevel(o_e)) {
                            // this node in between is relevant
                            // check in and out for large or small twist
                            if (current_direction == 1) {
                                if (o_e
                                    == this.direction.getFirstIncoming(
                                        o_e.source())) {
                                    lSymbolSequence += "L";
                                    large++;
                                } else {
                                    lSymbolSequence += "S";
                                    small++;
                                }
                                pathDirections[trans_out_index] =
                                    StAugmenter.LEVEL_TRACE;
                            } else {
                                if (o_e
                                    == this.direction.getFirstOutgoing(o_e.source())) {
                                    lSymbolSequence += "L";
                                    large++;
                                } else {
                                    lSymbolSequence += "S";
                                    small++;
                                }
                                pathDirections[trans_out_index] =
                                    StAugmenter.LEVEL_MAIN;
                            }
                            path[trans_out_index] = currentNode;
                            pathEdges[trans_out_index] = i_e;
                            trans_out_index++;
                        }
                    } else break;
                    if (o_e == lastEdge)
                        break;
                }
                int sum = large - small;
                if (sum == -2) {
                    // internal face ...
                    Bootstrap.log(
                        this,
                         StAugmenter.LEVEL_MAIN,
                        "Face "
                            + faceIterator.currentKey()
                            + " is internal !");
                } else {
                    if (sum == 2) {
                        // external face
                        Bootstrap.log(
                            this,
                             StAugmenter.LEVEL_MAIN,
                            "Face "
                                + faceIterator.currentKey()
                                + " is external !");
                        // set the face where we see 2
                        this.graph.setOuterFace(faceIterator.currentKey());
                    } else {
                        throw new RuntimeException(
                            "sum of angles ("
                                + sum
                                + ") (L: "
                                + large
                                + " S: "
                                + small
                                + ") wrong in face: "
                                + faceIterator.currentKey());
                    }
                }
                // get next face
                faceIterator.next();
            } else {
                return;
            }
        }
    }

	/**
	 * Takes the first face of the list and, if it has more than one
	 * source and one sink, splits it by inserting an edge.
	 * @param todoFaces LinkedItemList (the first face is taken, the faces created by the split are appended)
	 * @param outerFace Outer face of this element
	 */
    private void saturateFace(
        LinkedItemList todoFaces,
        Face outerFace) {
		//which node is a start in convex polygon sequence
        int startIndex,
        //number of sources and sinks in this face
        sources = 0,
        sinks = 0,
		//absolute difference of large and small angles
        sum;
		//the face to be saturated
        Face currentFace =
            (Face) todoFaces.pollFirst();
        int large = 0;
        int small = 0;
        Edge lastEdge, i_e, o_e;
        Node currentNode;
        //nodes at the relevant angles
        Node[] path;
        //incoming edges of these nodes
        Edge[] pathEdges;
        //kind of the angles
        int[] pathDirections;
        //direction of the edges in the face
        int current_direction;
        Bootstrap.log(
            this,
             StAugmenter.LEVEL_MAIN,
            "\nSATURATE FACE: " + currentFace);
        // we traverse the face from here
        EdgeCursor edges_F =
            currentFace.edges();
        lastEdge = edges_F.edge();
        // two more entries for the appended first nodes and edges
        path = new Node[edges_F.size() + 2];
        pathEdges = new Edge[edges_F.size() + 2];
        pathDirections = new int[edges_F.size() + 2];
        String lSymbolSequence = "";
		//step through all edges of this face
        int angleIndex = 0;
        while( true ){
            if( edges_F.ok() ){
                i_e = edges_F.edge();
                currentNode = i_e.target();
                // get angles and check bimodality
                current_direction = this.direction.getLevel(i_e);
                edges_F.cyclicNext();
                o_e = edges_F.edge();
                // A level change marks an angle. Level 1 on the incoming edge counts as a sink
                // angle coded LEVEL_TRACE; any other level counts as a source angle coded
                // LEVEL_MAIN. path, pathEdges and pathDirections share the symbol's index.
                if (current_direction != this.direction.getLevel(o_e)) {
                    // this node in between is relevant
                    // check in and out for large or small twist
                    if (current_direction == 1) {
						//incoming twist
                        if (o_e
                            == this.direction.getFirstIncoming(o_e.source())) {
                            lSymbolSequence += 'L';
                            large++;
                        } else {
                            lSymbolSequence += 'S';
                            small++;
                        }
                        pathDirections[angleIndex] =
                            StAugmenter.LEVEL_TRACE;
						sinks++;
                    } else {
						//outgoing twist
                        if (o_e
                            == this.direction.getFirstOutgoing(o_e.source())) {
                            lSymbolSequence += 'L';
                            large++;
                        } else {
                            lSymbolSequence += 'S';
                            small++;
                        }
                        pathDirections[angleIndex] = StAugmenter.LEVEL_MAIN;
                        sources++;
                    }
                    path[angleIndex] = currentNode;
                    pathEdges[angleIndex] = i_e;
                    angleIndex++;
                }
            } else break;
            if (o_e == lastEdge)
                break;                
        }
		//the absolute difference between smalls and larges has to be 2 or the outer face !!
        sum = Math.abs(large - small);
        if (sum != 2 && currentFace != outerFace) {
            throw new RuntimeException(
                "sum of angles ("
                    + sum
                    + ") (L: "
                    + large
                    + " S: "
                    + small
                    + ") wrong in face: "
                    + currentFace);
        }
		//only one source and one sink: don't split
		if (sources == 1 && sinks == 1) {
            Bootstrap.log(this, StAugmenter.LEVEL_MAIN, "only one source and one sink -> face saturation not necessary!"	);
            return;
        }
        // append first two nodes and edges for easier traversal
        path[angleIndex] = path[0];
        pathEdges[angleIndex] = pathEdges[0];
        pathDirections[angleIndex] = pathDirections[0];
        angleIndex++;
        path[angleIndex] = path[1];
        pathEdges[angleIndex] = pathEdges[1];
        pathDirections[angleIndex] = pathDirections[1];
        // startIndex: find the first "LSS" sequence
        lSymbolSequence +=
            lSymbolSequence.substring(0, 2);
        startIndex = lSymbolSequence.indexOf("LSS");
        // A face without "LSS" is an error, unless it is the outer face, which is left to
        // augmentOuterFace.
        if (startIndex == -1) {
		    if( currentFace != outerFace ){
                throw new RuntimeException("LSS not found in " + currentFace + " Sequence is " +lSymbolSequence);
	        } else {
                return;
            }
        }
		// A source angle at startIndex (LEVEL_MAIN) gets an edge from the third node back to it,
		// and a sink angle gets an edge from it to the third node. Either way the inserted edge
		// gets level 1 and its reverse gets level 2.
		int startIndex_2 = startIndex+2;
		//inserted edges and their reverse edges
        EdgeList cutEdges = new EdgeList();
        EdgeList reverseEdges = new EdgeList();
		//endpoints of the cut edges
        Node node_0, node_2;
        //position of the cut edges
        Edge insertEdge, e_0, e_2;
        //faces created by insertion
        Face[] newFaces;
        //connection is either forward or backward!
        if (pathDirections[startIndex] == StAugmenter.LEVEL_MAIN) {
            // backward edge
            insertEdge = this.embedding.createEdge(path[startIndex_2], path[startIndex]);
        } else {
            // forwards edge
            insertEdge = this.embedding.createEdge(path[startIndex], path[startIndex_2]);
        }
		// get stored info
		node_0 			= path[startIndex];
        node_2 			= path[startIndex_2];
        e_0 			= pathEdges[startIndex];
        e_2 			= pathEdges[startIndex_2];
		// register the edge
		this.graph.addEdge(insertEdge);
		// split the face
		newFaces= this.graph.splitFace(currentFace, insertEdge, e_0, e_2);

		// set orientation ...
        if (pathDirections[startIndex] == StAugmenter.LEVEL_MAIN) {
			// ... backward edge
            this.direction.setFirstIncoming(node_0, this.graph.getReverseEdge(insertEdge));
			// ... if this is the outer face, update the outer face
            if ( currentFace == outerFace) {
                // The split replaces the outer face. For a backward edge, the piece on the reverse
                // edge's side becomes the new outer face; for a forward edge, the piece on the
                // inserted edge's side does.
                this.graph.setOuterFace(this.graph.getFace(this.graph.getReverseEdge(insertEdge)));
            }
        } else {
			// forwards edge
            this.direction.setFirstOutgoing(node_0, insertEdge);
			// ... if this is the outer face, update the outer face
            if ( currentFace == outerFace) {
                this.graph.setOuterFace(this.graph.getFace(insertEdge));
            }
        }
		
		
		// set the directions of the edge and its reverse
        this.direction.setLevel(insertEdge, StAugmenter.LEVEL_DETAIL);
        this.direction.setLevel(this.graph.getReverseEdge(insertEdge), StAugmenter.LEVEL_TRACE);
        Bootstrap.log(this, StAugmenter.LEVEL_MAIN, "  inserted edge " + insertEdge + " direction " + this.direction.getLevel(insertEdge));
        Bootstrap.log(this, StAugmenter.LEVEL_MAIN, "  reverse edge  " + this.graph.getReverseEdge(insertEdge) +" direction "+ this.direction.getLevel( this.graph.getReverseEdge(insertEdge) ) );
        //push faces for next treatment round
        for (int i = 0; i < 2; i++) {
            // Both pieces are queued and checked again, since one split can leave either piece
            // with more than one source or sink.
            todoFaces.add(newFaces[i]);
        }
		//postinsertion tasks:
        this.addedEdges.add(insertEdge);
        cutEdges.add(insertEdge);
        reverseEdges.add(this.graph.getReverseEdge(insertEdge));
        EdgeCursor edges = cutEdges.edges();
        while( true ){
			if( edges.ok() ){
                this.direction.setLevel(edges.edge(), StAugmenter.LEVEL_DETAIL);
                edges.next();
            } else {
                edges = reverseEdges.edges();
                break;
            }
        }
        while( true ){
			if( edges.ok() ){
                this.direction.setLevel(edges.edge(), StAugmenter.LEVEL_TRACE);
                edges.next();
            } else {
			    return;
            }
        }
    }

    /**
     * Tests conditions for success of algorithm
     *    - st-graph
     *    - planar embedding
     *    - a global source &amp;&amp; a global sink
     */
    private void checkPreconditions() {
        // Final checks on the augmented graph. Each failure throws, and the inserted edges stay in
        // place.
        if (!this.direction.isStGraph())
            throw new RuntimeException("No st-graph !");

        if (!this.graph.isPlanar())
            throw new RuntimeException("Not planar !");

        if (this.globalSource == null)
            throw new RuntimeException("No global source defined !");
        if (this.globalSink == null)
            throw new RuntimeException("No global sink defined !");
    }
}
