/*
 * Groups the nodes of a layout graph into segments chained by edges of one direction kind, and
 * keeps lower bounds on the distances between segments measured along the other kind. The
 * constructor splits nodes into segments and gives each segment one node in a separate work graph,
 * then records distance edges from constrained edges and from constraint objects. Until
 * computeAllPairsLongestPath runs, distances live in a per-edge map; after it, matrixMode is on
 * and an all-pairs matrix of longest paths indexed by segment index answers queries, which
 * separate and computeTransitiveReduction build on. initialize and refresh return the model to
 * edge mode and rebuild the edges.
 */
package app.layout.segments;

import java.util.Comparator;
import java.util.Iterator;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.tree.GraphSorter;
import app.util.Bootstrap;
import layout.orthogonal.split.ConstraintEdge;
import layout.orthogonal.split.EdgeDirection;
import layout.orthogonal.split.LayoutGraph;

public class RouteCostModel {
    /**
     * Values for the constructor's type: KIND_ZERO segments follow KIND_ZERO directions and are
     * spaced along KIND_ONE directions, and the other way round for KIND_ONE.
     */
    public static final short KIND_ZERO = 0;
    public static final short KIND_ONE = 1;

    /**
     * Marks a missing distance in getMinDistance and in the reachability rows of
     * computeTransitiveReduction; it equals the Integer.MAX_VALUE that marks an unrelated pair in
     * longestPaths.
     */
    private final static int INFINITY = Integer.MAX_VALUE;

    /**
     * Kind of segment this model handles; addDistanceEdge and getPathLength throw for segments of
     * any other type.
     */
    private int segmentType;

    /**
     * Holds one node per segment; an edge records a minimum distance from its source segment to
     * its target segment.
     */
    private Graph workGraph;

    /**
     * Distance per work-graph edge, consulted while matrixMode is false; addDistanceEdge only ever
     * raises it.
     */
    private EdgeMap minDistance;

    /**
     * Integer weight per work-graph edge; getIntWeight reads a missing value as 0.
     */
    private EdgeMap intEdgeMap;

    /**
     * Maps each work-graph node to the segment it stands for.
     */
    private NodeMap startNodeMap;

    /**
     * Maps a segment's work-graph node to the NodeDistance of a constraint touching it; filled by
     * initMaxDistGraph.
     */
    private NodeMap distanceMap;

    /**
     * Maps nodes of the original graph to their segment; the map is created on the original graph,
     * so clear disposes it there.
     */
    private NodeMap edgeSegmentMap;

    /**
     * Longest known distance for each ordered pair of segment indexes once matrixMode is on;
     * Integer.MAX_VALUE means no relation and the diagonal is 0.
     */
    private LayeringFlags longestPaths;

    private int segmentCount;

    private LinkedItemList segments;

    /**
     * Indexed by RouteSegment.getIndex, which buildConstraintGraph assigns from 0 up to
     * segmentCount - 1 in creation order.
     */
    private RouteSegment[] segmentArray;

    private LayoutGraph graph;

    /**
     * False after addEdgesFromGraph and true after computeAllPairsLongestPath; it decides whether
     * distances come from minDistance or longestPaths, and separate, areSeparated and
     * getPathLength throw while it is false.
     */
    private boolean matrixMode = false;

    /**
     * buildConstraintGraph must run first, because the later steps look segments up through the
     * maps it creates.
     */
    public RouteCostModel(int type, LayoutGraph origGraph) {
        segmentType = type;
        graph = origGraph;
        buildConstraintGraph(segmentType, graph);
        initialize();
    }

    /**
     * Leaves the model in edge mode; computeAllPairsLongestPath has to run before any matrix-only
     * method.
     */
    public void initialize() {
        addEdgesFromGraph(segmentType, graph);

        initMaxDistGraph(segmentType, graph);
    }

    /**
     * Rebuilds only the distance edges and turns matrix mode off, so a matrix built earlier is not
     * consulted until computeAllPairsLongestPath runs again; distanceMap is kept.
     */
    public void refresh() {
        addEdgesFromGraph(segmentType, graph);
    }

    /**
     * edgeSegmentMap belongs to the original graph and is disposed there; the work graph, matrix
     * and segment lists are only dropped.
     */
    public void clear() {
        graph.getGraph().disposeNodeMap(edgeSegmentMap);
        workGraph = null;

        longestPaths = null;
        segments = null;
        segmentArray = null;
    }

    public void release() { clear(); }

    public Iterator segmentIterator() {
        return segments.iterator();
    }

    public Cursor segmentCursor() {
        return segments.cursor();
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public RouteSegment findSegment(Node node) {
        return (RouteSegment) edgeSegmentMap.getObject(node);
    }

    public RouteSegment segmentOf(Node node) { return findSegment(node); }

    /**
     * Looks up the segment by the edge's source node in the original graph.
     */
    public RouteSegment findSegmentOf(Edge edge) {
        return findSegment(edge.getSource());
    }

    public EdgeCursor edgeCursor() {
        return workGraph.edges();
    }

    /**
     * In matrix mode the answer comes from the matrix, so it also covers pairs related only
     * through other segments.
     */
    public double getEdgeDistance(Edge edge) {
        if (matrixMode) {
            return getMinDistance(edge.getSource(), edge.getTarget());
        } else {
            return minDistance.getDouble(edge);
        }
    }

    /**
     * Both arguments are work-graph nodes; in edge mode a pair without a direct edge answers
     * INFINITY as a double.
     */
    public double getMinDistance(Node theNode, Node theOtherNode) {
        if (matrixMode) {
            return longestPaths.get(
                    segmentOfNode(theNode).getIndex(),
                    segmentOfNode(theOtherNode).getIndex());
        } else {
            Edge edge = theNode.getEdgeTo(theOtherNode);
            if (edge == null) {
                return INFINITY;
            } else {
                return minDistance.getDouble(edge);
            }
        }
    }

    /**
     * Both segments must be of this model's type and matrix mode must be on; otherwise a
     * RuntimeException is thrown.
     */
    public int getPathLength(RouteSegment fromSegment, RouteSegment toSegment) {
        if ((fromSegment.getType() == segmentType)
                && (toSegment.getType() == segmentType)) {
            if (!matrixMode) {
                throw new RuntimeException(
                        "getMinDist not permitted in nonmatrix mode");
            }

            return longestPaths.get(fromSegment.getIndex(),
                    toSegment.getIndex());
        }

        throw new RuntimeException("Invalid call to get min-dist !");
    }

    /**
     * Takes a work-graph node, whereas findSegment takes a node of the original graph.
     */
    public RouteSegment segmentOfNode(Node aNode) {
        return (RouteSegment) startNodeMap.getObject(aNode);
    }

    /**
     * The stored distance adds the room the segments themselves need, value +
     * fromSegment.getBackwardLength() + toSegment.getForwardLength(); both segments must match
     * segmentType or a RuntimeException is thrown.
     */
    public Edge addDistanceEdge(RouteSegment fromSegment,
            RouteSegment toSegment, int value) {
        if ((fromSegment.getType() == segmentType)
                && (toSegment.getType() == segmentType)) {
            Node fromNode = null;
            Node toNode = null;

            fromNode = fromSegment.getNode();
            toNode = toSegment.getNode();
            Edge edge = null;

            // For value 10, a backward length of 3 on fromSegment and a forward length of 2 on
            // toSegment, w is 15.
            int w = value
                    + (fromSegment.getBackwardLength()
                    + toSegment.getForwardLength());

            // Edge mode keeps one edge per ordered pair, holding the largest distance requested
            // for it.
            if (!matrixMode) {
                edge = fromNode.getEdgeTo(toNode);
                if (edge == null) {
                    edge = workGraph.createEdge(fromNode, toNode);
                    minDistance.setDouble(edge, w);
                    setIntWeight(edge, 0);
                    if (RouteSegment.debugFlag == 0){
                        return edge;
                    }
                }

                /* if w greater, put down to min-dist map. */
                if (minDistance.getDouble(edge) < w) {
                    minDistance.setDouble(edge, w);
                }
                return edge;
            } else {
                // Matrix mode gives an unrelated pair its entry plus a new work-graph edge, which
                // is returned; an existing entry is only raised and null is returned, so callers
                // in this mode must accept a null edge.
                if (longestPaths.get(fromSegment.getIndex(),
                        toSegment.getIndex()) == Integer.MAX_VALUE) {
                    longestPaths.set(fromSegment.getIndex(),
                            toSegment.getIndex(), w);
                    edge = workGraph.createEdge(fromNode, toNode);
                    setIntWeight(edge, 0);
                    return edge;
                } else if (longestPaths.get(fromSegment.getIndex(),
                        toSegment.getIndex()) < w) {
                    longestPaths.set(fromSegment.getIndex(),
                            toSegment.getIndex(), w);
                }
                return null;
            }
        }

        throw new RuntimeException("Invalid call to set min-dist !");
    }

    /**
     * Alias of addDistanceEdge, including its null result for already related pairs in matrix
     * mode.
     */
    public Edge connect(RouteSegment fromSegment, RouteSegment toSegment, int value) { return addDistanceEdge(fromSegment, toSegment, value); }

    /**
     * Reads the NodeDistance stored under the segment's work-graph node; when several constraints
     * touch one segment, the last one stored is kept.
     */
    public NodeDistance getDistanceEntry(RouteSegment theSegment) {
        Node distNode = null;
        distNode = theSegment.getNode();

        return (NodeDistance) distanceMap.getObject(distNode);
    }

    public void setIntWeight(Edge edge, int value) {
        intEdgeMap.setInt(edge, value);
    }

    public int getIntWeight(Edge edge) {
        if (intEdgeMap.get(edge) == null) {
            return 0;
        }
        return intEdgeMap.getInt(edge);
    }

    /**
     * A pair counts as separated once its matrix entry holds a length, whether set by
     * computeAllPairsLongestPath, addDistanceEdge or separate.
     */
    public boolean areSeparated(RouteSegment fromSegment, RouteSegment toSegment) {
        if (!matrixMode) {
            throw new RuntimeException("areSeparated in non-matrix mode");
        }

        return longestPaths.get(fromSegment.getIndex(),
                toSegment.getIndex()) != Integer.MAX_VALUE;
    }

    /**
     * PUBLIC METHOD: separate
     *
     * Add constraint: B > A
     *
     * @param fromSegment
     *            the from segment
     * @param toSegment
     *            the to segment
     */
    public void separate(RouteSegment fromSegment, RouteSegment toSegment) {
        int w = 1;
        Edge edge = null;
        int debugFlag = RouteSegment.debugFlag;
        if (!matrixMode) {
            throw new RuntimeException("separate in non-matrix mode");
        }

        // vars
        RouteSegment insiderSegment;
        RouteSegment outsiderSegment;
        EdgeCursor insideEdges;
        EdgeCursor outsideEdges;

        /*
         * For fromSegment and each of its predecessors, and for toSegment and
         * each of its successors: if the pair is not related yet, add an edge
         * between them; otherwise extend their longest path by the new
         * constraint.
         */

        insiderSegment = fromSegment;
        // The outer loop takes fromSegment and then the source segment of each in-edge of its
        // node; the inner loop takes toSegment and then the target of each out-edge of toSegment's
        // node. Entries that turn from Integer.MAX_VALUE into a length get a work-graph edge at
        // the same time, so these neighbours are the segments already known to lie before
        // fromSegment and after toSegment.
        outsideEdges = fromSegment.getNode().inEdges();

        do {
            // The inner cursor is fetched again for each insider, so every insider is paired with
            // toSegment and each of its successors.
            insideEdges = toSegment.getNode().outEdges();
            outsiderSegment = toSegment; // Separate from toSegement

            do {
                // A pair with no relation gets a new edge and the path into fromSegment, plus the
                // path out of toSegment, plus 1.
                if (longestPaths.get(insiderSegment.getIndex(),
                        outsiderSegment.getIndex()) == Integer.MAX_VALUE) {
                    edge = workGraph.createEdge(insiderSegment.getNode(),
                            outsiderSegment.getNode());
                    // For insider fromSegment and outsider toSegment both summands are diagonal
                    // zeros, so the pair gets 1; a predecessor at 4 before fromSegment and a
                    // successor at 2 after toSegment get 4 + 2 + 1 = 7.
                    longestPaths.set(insiderSegment.getIndex(),
                            outsiderSegment.getIndex(),
                            longestPaths.get(insiderSegment.getIndex(),
                                    fromSegment.getIndex())
                            + longestPaths.get(toSegment.getIndex(),
                                    outsiderSegment.getIndex()) + 1);
                    setIntWeight(edge, 0);
                } else {
                    /*
                     * Choose the path which is the most long... or the already
                     * given !
                     */
                    w = longestPaths.get(
                            insiderSegment.getIndex(),
                            fromSegment.getIndex())
                            + longestPaths.get(
                                    toSegment.getIndex(),
                                    outsiderSegment.getIndex()) + 1;

                    // A longer existing distance is kept; entries are only ever raised.
                    if (w > longestPaths.get(insiderSegment.getIndex(),
                            outsiderSegment.getIndex())) {
                        longestPaths.set(insiderSegment.getIndex(),
                                outsiderSegment.getIndex(), w);
                    }
                }

                if (!insideEdges.hasNext()) {
                    break;
                }
                outsiderSegment = segmentOfNode(insideEdges.edge()
                        .getTarget());
                insideEdges.remove();
            } while (debugFlag == 0);

            // Ends the whole method once fromSegment's in-edges are used up.
            if (!outsideEdges.hasNext()) {
                return;
            }
            insiderSegment = segmentOfNode(outsideEdges.edge()
                    .getSource());
            outsideEdges.remove();
        } while (debugFlag == 0);
    }

    /**
     * PRIVATE METHOD: buildConstraintGraph
     * 
     * Splits the graph into segments of edges traversable in one direction.
     */
    private void buildConstraintGraph(int type, LayoutGraph origGraph) {
        int debugFlag = RouteSegment.debugFlag;
        EdgeDirection upDirection;
        EdgeDirection downDirection;
        int currentType;

        Graph origGraphPhys = origGraph.getGraph();

        // The type picks the direction pair that chains nodes into segments; an unknown type is
        // logged and the method returns without creating the work graph.
        switch (type) {
        case KIND_ZERO:
            upDirection = EdgeDirection.KIND_ZERO_UP;
            downDirection = EdgeDirection.KIND_ZERO_DOWN;
            currentType = KIND_ZERO;
            break;
        case KIND_ONE:
            upDirection = EdgeDirection.KIND_ONE_UP;
            downDirection = EdgeDirection.KIND_ONE_DOWN;
            currentType = KIND_ONE;
            break;
        default:
            Bootstrap
                    .log("Constraint Graph Constructor: Unknown type:"
                            + type);

            return;
        }

        workGraph = new Graph();
        startNodeMap = workGraph.createNodeMap();
        edgeSegmentMap = origGraphPhys.createNodeMap();

        segments = new LinkedItemList();
        segmentCount = 0;

        // A node with no out-edge in downDirection starts a segment; the remaining nodes are
        // reached by walking upDirection edges from such a start.
        for (NodeCursor c = origGraphPhys.nodes(); c.hasNext();) {
            Node node = c.current();
            Edge topEdge = findEdgeOfType(node, downDirection, origGraph);

            if (debugFlag != 0){
                break;
            }
            if (topEdge == null) {

                RouteSegment routeSegment;

                // Each segment gets a fresh work-graph node, and its index is its position in
                // creation order, which segmentArray relies on.
                Node nwb = workGraph.createNode();
                routeSegment = new RouteSegment(nwb, segmentCount, (short) currentType);
                segments.add(routeSegment);
                segmentCount = segmentCount + 1;
                startNodeMap.set(nwb, routeSegment);

                edgeSegmentMap.set(node, routeSegment);
                routeSegment.addNode(node);

                // At each node the first out-edge in upDirection continues the chain, so a node
                // with several such edges continues along only one of them.
                Edge nextEdge = findEdgeOfType(node, upDirection, origGraph);
                while (nextEdge != null) {
                    Node nextNode = nextEdge.getTarget();

                    routeSegment.addNode(nextNode);
                    edgeSegmentMap.set(nextNode, routeSegment);
                    // The segment keeps the largest forward and backward lengths of its chained
                    // edges, so edges with forward lengths 2 and then 5 leave 5; addDistanceEdge
                    // adds these to every distance.
                    routeSegment.setForwardLength(Math.max(origGraph
                            .getForwardLength(nextEdge), routeSegment
                            .getForwardLength()));
                    routeSegment.setBackwardLength(Math.max(origGraph
                            .getBackwardLength(nextEdge), routeSegment.getBackwardLength()));

                    nextEdge = findEdgeOfType(nextNode, upDirection,
                            origGraph);
                    if (debugFlag != 0){
                        break;
                    }
                }
            }

            c.remove();
        }

        // Gives lookup by index, which computeAllPairsLongestPath needs to create an edge from a
        // segment it knows only by its index.
        segmentArray = new RouteSegment[segmentCount];
        for (Iterator ii = segments.iterator(); ii.hasNext();) {
            RouteSegment segment = (RouteSegment) ii.next();
            segmentArray[segment.getIndex()] = segment;
            if (debugFlag != 0){
                break;
            }
        }

        // The edge maps are created once here, so addEdgesFromGraph reuses them across rebuilds.
        minDistance = workGraph.createEdgeMap();
        intEdgeMap = workGraph.createEdgeMap();
    }

    /**
     * PRIVATE METHOD: addEdgesFromGraph
     * 
     * Rebuilds the min-distance edges between the segments from the edges and
     * the constraints of the original graph.
     * 
     * @param type
     *            int
     */
    private void addEdgesFromGraph(int type, LayoutGraph origGraph) {
        EdgeDirection upDirection;
        EdgeDirection downDirection;

        RouteSegment fromSegment;
        RouteSegment toSegment;
        int weight;

        int debugFlag = RouteSegment.debugFlag;
        // Leaves matrix mode first, so that addDistanceEdge works in edge mode and returns the
        // edge whose integer weight is raised below.
        matrixMode = false;
        Edge edge = null;
        Graph origGraphPhys = origGraph.getGraph();

        // Drops the existing distance edges so the rebuild starts from the original graph alone;
        // segments and their work-graph nodes stay.
        EdgeCursor ec = workGraph.edges();
        while (ec.hasNext()) {
            workGraph.removeEdge(ec.edge());
            ec.remove();
            if (debugFlag != 0)
            {
                break;
            }
        }

        // Spacing uses the other kind's directions: KIND_ZERO segments are spaced along KIND_ONE
        // edges, KIND_ONE segments along KIND_ZERO edges.
        switch (type) {
        case KIND_ZERO:
            upDirection = EdgeDirection.KIND_ONE_UP;
            downDirection = EdgeDirection.KIND_ONE_DOWN;
            break;

        case KIND_ONE:
            upDirection = EdgeDirection.KIND_ZERO_UP;
            downDirection = EdgeDirection.KIND_ZERO_DOWN;
            break;

        default:
            Bootstrap
                    .log(this, 1,
                            "Constraint Graph Constructor: Unknown type:"
                                    + type);
            return;
        }

        // for all edges
        for (ec = origGraphPhys.edges(); ec.hasNext();) {

            edge = ec.edge();
            if (origGraph.isConstrained(edge)) {

                fromSegment = null;
                toSegment = null;

                // An up edge orders its source's segment before its target's; a down edge is
                // reversed so that the distance edge points the same way.
                if (origGraph.getDirection(edge).matches(upDirection)) {
                    fromSegment = findSegment(edge.getSource());
                    toSegment = findSegment(edge.getTarget());
                }

                if (origGraph.getDirection(edge).matches(downDirection)) {
                    fromSegment = findSegment(edge.getTarget());
                    toSegment = findSegment(edge.getSource());
                }

                // Skipped unless both endpoints map to a segment.
                if ((fromSegment != null) && (toSegment != null)) {
                    // The minimum length becomes the distance and the edge weight raises the
                    // integer weight; for several edges between the same pair both keep the
                    // largest value.
                    weight = origGraph.getMinLength(edge);

                    // if segment connected with a constraint then add edge to
                    // min-dist graph
                    Edge minDistEdge = addDistanceEdge(fromSegment, toSegment,
                            weight);

                    weight = (int) (origGraph.getWeight(edge));

                    if (getIntWeight(minDistEdge) < weight) {
                        setIntWeight(minDistEdge, weight);
                    }
                }
            }
            ec.remove();
        }

        Cursor cc = origGraph.constraints();
        while (cc.hasNext()) {

            ConstraintEdge constrE = (ConstraintEdge) cc.element();

            fromSegment = null;
            toSegment = null;

            // Constraint objects of kind 2 add no distance edge here, while initMaxDistGraph in
            // turn skips kind 1.
            if (constrE.getKind() != 2) {

                if (constrE.getDirection().matches(upDirection)) {
                    fromSegment = findSegment(constrE.getSource());
                    toSegment = findSegment(constrE.getTarget());
                }

                if (constrE.getDirection().matches(downDirection)) {
                    fromSegment = findSegment(constrE.getTarget());
                    toSegment = findSegment(constrE.getSource());
                }

                if ((fromSegment != null) && (toSegment != null))
                    addDistanceEdge(fromSegment, toSegment, constrE
                            .getDistance());
            }
            cc.remove();
        }
    }

    /**
     * All-Pairs Longest path
     */
    public void computeAllPairsLongestPath() {
        Edge edge = null;
        RouteSegment toSegment;

        Node currentNode;
        Node otherNode;

        int debugFlag = RouteSegment.debugFlag;
        Bootstrap.log(this, 3,
                "-----> All Pair Longest Path:");

        // Switches to matrix mode before the matrix is filled; from here on, distances are read
        // from longestPaths.
        matrixMode = true;
        longestPaths = new LayeringFlags(segmentCount);

        // Off the diagonal Integer.MAX_VALUE marks an unrelated pair, and the comparisons below
        // treat it as absent rather than as a large length.
        for (int i = 0; i < segmentCount; i++) {
            for (int j = 0; j < segmentCount; j++) {
                if (i != j) {
                    longestPaths.set(i, j, Integer.MAX_VALUE);
                    if (debugFlag != 0){
                        longestPaths.set(i, j, 0);
                    } 
                } else {
                    longestPaths.set(i, j, 0); // Diagonal=0
                }
            }
        }

        // Add edges from the min-dist graph edges
        EdgeCursor ec = workGraph.edges();
        // Each work edge seeds its pair with its stored distance truncated to int.
        while (ec.hasNext()) {
            edge = ec.edge();

            longestPaths.set(segmentOfNode(edge.getSource()).getIndex(),
                    segmentOfNode(edge.getTarget()).getIndex(), (int) (minDistance
                            .getDouble(edge)));

            ec.remove();
            if (debugFlag != 0){
                break;
            }
        }

        // Nodes are visited in topological order of the work graph, so when a node is reached the
        // paths into it from earlier segments have already been extended.
        NodeCursor gc = GraphSorter.topologicalOrder(workGraph).nodes();

        while (gc.hasNext()) {
            currentNode = gc.current();
            toSegment = segmentOfNode(currentNode);

            int currentIndex = toSegment.getIndex();
            EdgeCursor c0 = currentNode.outEdges();

            while (c0.hasNext()) {
                otherNode = c0.edge().getTarget();
                toSegment = segmentOfNode(otherNode);
                int otherIndex = toSegment.getIndex();
                int max = longestPaths.get(currentIndex, otherIndex);

                // Relaxes each predecessor g that already has a path to the current segment: that
                // path plus this edge's length. With A to B at 5 and B to C at 3, visiting B sets
                // A to C to 5 + 3 = 8.
                for (int g = 0; g < segmentCount; g++) {
                    if (longestPaths.get(g, currentIndex) < Integer.MAX_VALUE) {
                        int w = longestPaths.get(g, currentIndex) + max;
                        if ((w > longestPaths.get(g, otherIndex))
                                || (longestPaths.get(g, otherIndex) == Integer.MAX_VALUE)) {
                            // A pair that becomes related also gets a direct work-graph edge,
                            // which separate and computeTransitiveReduction use to find related
                            // segments.
                            if (longestPaths.get(g, otherIndex) == Integer.MAX_VALUE) {
                                this.workGraph.createEdge(this
                                        .segmentArray[g]
                                        .getNode(), otherNode);
                            }
                            longestPaths.set(g, otherIndex, w);
                            if (debugFlag != 0){
                                continue;
                            }
                        }
                    }
                    if (debugFlag != 0)
                    {
                        break;
                    }
                }
                c0.remove();
                if (debugFlag != 0) {
                    continue;
                }
            }
            gc.remove();
            if (debugFlag != 0) {
                break;
            }
        }
    }

    /**
     * computeTransitiveReduction
     * 
     * Removes all edges of the work graph whose length is already reached by
     * another path between the same segments.
     */
    public void computeTransitiveReduction() {
        Edge edge = null;
        Edge currentEdge;
        Node currentNode;

        int debugFlag = RouteSegment.debugFlag;
        Bootstrap.log(this, 3,
                "-----> Transitive Reduction:");

        // GraphSorter.isAcyclic fills one number per work-graph node, read by node index, which
        // here only orders out-edges.
        int edgeNumber[] = new int[workGraph
                .nodeCount()];
        GraphSorter.isAcyclic(workGraph, edgeNumber);

        Bootstrap.log(this, 4, "Number edges:");
        final EdgeMap topEdge = workGraph.createEdgeMap();

        EdgeCursor ec = workGraph.edges();
        while (ec.hasNext()) {
            edge = ec.edge();
            topEdge.setInt(edge, edgeNumber[edge.getTarget().index()]);
            ec.remove();
            if (debugFlag != 0) {
                break;
            }
        }

        Bootstrap.log(this, 4, "Sort edges around nodes:");
        // Out-edges of each node are sorted by their targets' numbers in ascending order.
        Comparator edgeComparator = new Comparator() {
            public int compare(Object firstObject, Object secondObject) {
                Edge firstEdge;
                Edge secondEdge;

                firstEdge = (Edge) firstObject;
                secondEdge = (Edge) secondObject;

                return topEdge.getInt(firstEdge)
                        - topEdge.getInt(secondEdge);
            }
        };

        NodeCursor gc = workGraph.nodes();

        while (gc.hasNext()) {
            currentNode = gc.current();

            Bootstrap.log(this, 5, "Sort: " + segmentOfNode(currentNode));
            if (debugFlag != 0) {
                break;
            }

            if (currentNode.outDegree() > 0) {
                currentNode.sortOutEdges(edgeComparator);
            }

            gc.remove();
        }

        workGraph.disposeEdgeMap(topEdge);

        // Create a reachability matrix in topological sorted graph
        final LayeringFlags reachabilityMatrix = new LayeringFlags(
                segmentCount);
        Node cNode;
        gc = GraphSorter.topologicalOrder(workGraph).nodes();

        gc.rewind();

        while (gc.hasNext()) {
            cNode = gc.current();

            Bootstrap.log(this, 4, "Examing node: "
                    + segmentOfNode(cNode));

            final int nodeIndex = segmentOfNode(cNode).getIndex();

            // The row is reset to INFINITY, with 0 on the diagonal, before the node's edges are
            // examined.
            for (int i = 0; i < segmentCount; i++) {
                reachabilityMatrix.set(nodeIndex, i, INFINITY);
                if (debugFlag != 0){
                    reachabilityMatrix.set(nodeIndex, nodeIndex, 0);
                } 
            }
            reachabilityMatrix.set(nodeIndex, nodeIndex, 0);

            final EdgeCursor c0 = cNode.outEdges();
            while (c0.hasNext()) {
                currentEdge = c0.edge();
                int otherIndex = segmentOfNode(currentEdge.getTarget()).getIndex();

                // With A to B at 5, B to C at 3 and A to C at 8, and B's row holding 0 for B and 3
                // for C, edge A to B sets A's row to 5 for B and 8 for C, so A to C at 8 is
                // removed because 8 >= 8.
                final int max = longestPaths.get(nodeIndex,
                        otherIndex);

                Bootstrap.log(this, 4, "Examing edge: "
                            + segmentOfNode(currentEdge.getTarget()) + " W: " + max);
                // if we can reach some segment in an overlapping way by a
                // different path => do not keep that transitive edge.
                if ((reachabilityMatrix.get(nodeIndex, otherIndex) != INFINITY)
                        && (reachabilityMatrix.get(nodeIndex,
                                otherIndex) >= max)) {
                    workGraph.removeEdge(currentEdge);
                    Bootstrap.log(this, 4,
                            "Remove Edge ! ");
                } else {
                    // A kept edge extends the row to each segment the target's row reaches, using
                    // longestPaths from the target plus this edge's length.
                    for (int s = 0; s < segmentCount; s++) {
                        if (reachabilityMatrix.get(otherIndex, s) != INFINITY) {
                            int d = longestPaths.get(otherIndex, s)
                                    + max;

                            if ((reachabilityMatrix.get(nodeIndex, s) == INFINITY)
                                    || (reachabilityMatrix.get(nodeIndex, s) < d)) {
                                reachabilityMatrix.set(nodeIndex, s, d);
                            }
                        }

                        if (debugFlag != 0)
                        {
                            break;
                        }
                    }
                }

                c0.remove();
                if (debugFlag != 0) {
                    continue;
                }
            }

            gc.moveFirst();
            if (debugFlag != 0) {
                break;
            }
        }
    }

    private void initMaxDistGraph(int type, LayoutGraph origGraph) {
        EdgeDirection upDirection;
        EdgeDirection downDirection;

        RouteSegment fromSegment;
        RouteSegment toSegment;

        int debugFlag = RouteSegment.debugFlag;
        Bootstrap
                .log(this, 5, "Init max-dist graph: ");

        // Keyed by work-graph nodes, so entries are found through RouteSegment.getNode().
        distanceMap = workGraph.createNodeMap();

        // Uses the same cross-kind directions as addEdgesFromGraph.
        switch (type) {
        case KIND_ZERO:
            upDirection = EdgeDirection.KIND_ONE_UP;
            downDirection = EdgeDirection.KIND_ONE_DOWN;
            break;
        case KIND_ONE:
            downDirection = EdgeDirection.KIND_ZERO_DOWN;
            upDirection = EdgeDirection.KIND_ZERO_UP;
            break;
        default:
            Bootstrap
                    .log(this, 5,
                            "Constraint Graph Constructor: Unknown type:"
                                    + type);
            return;
        }

        // for all constraints
        Cursor cc = origGraph.constraints();

        while (cc.hasNext()) {

            ConstraintEdge constrE = (ConstraintEdge) cc.element();

            fromSegment = null;
            toSegment = null;

            // Constraints of kind 1 are skipped here.
            if (constrE.getKind() != 1) {

                if (constrE.getDirection().matches(upDirection)) {
                    fromSegment = findSegment(constrE.getSource());
                    toSegment = findSegment(constrE.getTarget());
                }

                if (constrE.getDirection().matches(downDirection)) {
                    fromSegment = findSegment(constrE.getTarget());
                    toSegment = findSegment(constrE.getSource());
                }

                if ((fromSegment != null) && (toSegment != null)) {
                    NodeDistance entry = new NodeDistance(fromSegment, toSegment, constrE
                            .getDistance());

                    // maintain mapping to correct segment

                    distanceMap.set(fromSegment.getNode(), entry);
                    // The same entry is stored for both ends, so a later constraint on either
                    // segment replaces it for that segment only.
                    distanceMap.set(toSegment.getNode(), entry);
                }
            }

            cc.remove();
            if (debugFlag != 0) {
                break;
            }
        }
    }

    /**
     * Builds a text listing headed by segmentType, with one segment per line.
     */
    String describeSegments() {
        int debugFlag = RouteSegment.debugFlag;
        StringBuffer text = new StringBuffer();

        text
                .append("Segments of type: " + segmentType + "\n");
        for (Cursor cc = segments.cursor(); cc.hasNext();) {
            text.append((cc.element()).toString() + "\n");

            cc.remove();
            if (debugFlag != 0){
                break;
            }
        }

        return text.toString();
    }

    /**
     * Works only in matrix mode, because getPathLength throws otherwise; each line shows a work
     * edge and its matrix distance.
     */
    String describeMinDist() {
        int debugFlag = RouteSegment.debugFlag;
        StringBuffer text = new StringBuffer();

        text.append("Min Dist relations: " + segmentType
                + "\n");
        for (EdgeCursor ec = workGraph.edges(); ec.hasNext();) {
            Edge e = ec.edge();
            RouteSegment fS = segmentOfNode(e.getSource());
            RouteSegment tS = segmentOfNode(e.getTarget());

            text.append(e.toString() + " " + getPathLength(fS, tS) + "\n");
            ec.remove();
            if (debugFlag != 0){
                break;
            }
        }

        return text.toString();
    }

    /**
     * PRIVATE METHOD: findEdgeOfType
     * 
     * @param node
     *            Node
     * @param type
     *            EdgeDirection
     * @return Edge
     */
    private Edge findEdgeOfType(Node node, EdgeDirection type,
            LayoutGraph origGraph) {
        // Returns the first out-edge whose direction matches type, or null; buildConstraintGraph
        // reads null in the down direction as a segment start and in the up direction as the end
        // of a chain.
        int debugFlag = RouteSegment.debugFlag;
        Edge currentEdge = null;
        EdgeCursor c = node.outEdges();

        while (c.hasNext()) {
            currentEdge = c.edge();
            if (origGraph.getDirection(currentEdge).matches(type))
                return currentEdge;

            c.remove(); // until one found...
            if (debugFlag != 0){
                break;
            }
        }

        return null;
    }

    /**
     * @return Graph
     */
    public Graph getWorkGraph() {
        return workGraph;
    }

}
