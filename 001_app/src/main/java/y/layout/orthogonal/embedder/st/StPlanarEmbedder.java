/*
 * Computes a planar embedding under st-orientation rules in stages driven by embed. Edges without
 * a direction are held back for routing and rerouting; a RandomSubgraphEmbedder embeds a directed
 * subgraph, the remaining directed edges are inserted one by one while an EdgeMarkTransfer
 * listener carries edge flags onto split edges, and the undirected rest is routed with a cost that
 * makes temporary edges cheap to cross. Between stages the first-in and first-out edge of each
 * node are rebuilt from the circular edge order, and temporary edges are restored at the end. The
 * planar information and orientation must be set before embed; timings and edge counts of the last
 * run are read back through getters.
 */
package y.layout.orthogonal.embedder.st;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import graph.bcc.split.EdgeRouter;
import y.layout.planar.EmbeddingBackup;
import y.layout.planar.FaceCursor;
import y.layout.planar.PlanarInformation;
import y.util.CostFunction;
import y.util.Log;
import app.util.Timer;

/**
 * Embeds a graph by first embedding an st-oriented subgraph, then inserting the
 * remaining oriented edges and finally routing the undirected ones.
 */
public class StPlanarEmbedder implements Embedder {
    /**
     * Embedding that every stage reads and changes; embed throws if it was never set.
     */
    private PlanarInformation planarInfo;
    /**
     * Holds edge directions and each node's first-in and first-out edge; direction 1 goes with
     * first-out and 2 with first-in, 0 means none. embed uses it without a null check.
     */
    private StOrientation orientation = null;
    private EdgeMap groupEdgeMarks = null;
    private EdgeMap edgeMarks = null;
    private EdgeMap insertionMarks = null;
    private EdgeMap fixedEdgeMarks = null;
    private NodeMap nodeGroups = null;
    private EdgeMap extraEdgeMarks = null;
    private boolean randomization = false;
    private boolean reroutingEnabled = false;
    /**
     * -1 means no bound, as logSettings reports; handed unchanged to the router's reroute.
     */
    private int rerouteIterations = -1;
    /**
     * Number of rounds handed to the random subgraph embedder.
     */
    private int randomRounds = 50;
    /**
     * One timer shared by all phases; it is reset before the subgraph stage, before insertion and
     * before rerouting, so routingTime covers insertion plus routing.
     */
    private Timer timer = new Timer();
    private int subgraphTime = 0;
    private int routingTime = 0;
    private int rerouteTime = 0;
    /**
     * Taken as the size of the insertion list just before the insertion loop starts.
     */
    private int insertedEdgeCount = 0;
    private int routedEdgeCount = 0;
    // consistency checks are only run when this is switched on
    private boolean checksEnabled = false;

    public void setPlanarInformation(PlanarInformation planarInfo) {
        this.planarInfo = planarInfo;
    }

    public void setReroutingEnabled(boolean enabled) {
        reroutingEnabled = enabled;
    }

    public void setRerouteIterations(int rerouteIterations) {
        this.rerouteIterations = rerouteIterations;
    }

    public int getRerouteIterations() {
        return rerouteIterations;
    }

    public void setRandomization(boolean randomization) {
        this.randomization = randomization;
    }

    public boolean isRandomization() {
        return randomization;
    }

    public int getRandomRounds() {
        return randomRounds;
    }

    public void setRandomRounds(int rounds) {
        randomRounds = rounds;
    }

    public void setOrientation(StOrientation orientation) {
        this.orientation = orientation;
    }

    public void setEdgeMarks(EdgeMap marks) {
        edgeMarks = marks;
    }

    public void setNodeGroups(NodeMap nodeGroups) {
        this.nodeGroups = nodeGroups;
    }

    public void setGroupEdgeMarks(EdgeMap groupEdgeMarks) {
        this.groupEdgeMarks = groupEdgeMarks;
    }

    public void setFixedEdgeMarks(EdgeMap fixedEdgeMarks) {
        this.fixedEdgeMarks = fixedEdgeMarks;
    }

    public void setInsertionMarks(EdgeMap insertionMarks) {
        this.insertionMarks = insertionMarks;
    }

    public void setExtraEdgeMarks(EdgeMap extraEdgeMarks) {
        this.extraEdgeMarks = extraEdgeMarks;
    }

    public int getSubgraphTime() {
        return subgraphTime;
    }

    public int getRoutingTime() {
        return routingTime;
    }

    public int getRerouteTime() {
        return rerouteTime;
    }

    public int getInsertedEdgeCount() {
        return insertedEdgeCount;
    }

    public int getRoutedEdgeCount() {
        return routedEdgeCount;
    }

    /**
     * Runs the whole pipeline in place on planarInfo. Order matters: the backup is stored before
     * any change and restored after insertion, the mark listener is registered before insertion so
     * split parts keep their flags, and temporary edges are restored only after routing and
     * rerouting have priced them as cheap to cross.
     */
    public void embed() {
        int flowState = StOrientation.flowState;
        logSettings();
        if (planarInfo == null) {
            throw new RuntimeException("Forgot to set PlanarInformation!");
        }
        // Binds the orientation to the embedding; a null orientation fails here with a
        // NullPointerException.
        orientation.setPlanarInformation(planarInfo);
        // Per-edge temporary flag, set for both directions; disposed at the end of embed.
        EdgeMap temporaryEdges = planarInfo.getGraph().createEdgeMap();
        DataProvider directions = orientation.getDirectionProvider();
        // Snapshot of the embedding taken before anything is changed.
        EmbeddingBackup backup = new EmbeddingBackup(planarInfo);
        backup.store();
        EdgeList rerouteCandidates = new EdgeList();
        EdgeCursor edgeCursor = planarInfo.getGraph().edges();
        int value;
        // Collects every edge with direction 0 as a reroute candidate; once the cursor is
        // exhausted, value is overwritten with the edge count.
        while (true) {
            if (edgeCursor.ok()) {
                Edge edge = edgeCursor.edge();
                value = orientation.getDirection(edge);
                if (flowState != 0) {
                    break;
                }
                if (value == 0) {
                    rerouteCandidates.add(edge);
                }
                edgeCursor.next();
                if (flowState == 0) {
                    continue;
                }
            }
            value = planarInfo.getGraph().edgeCount();
            break;
        }
        // Empty graph: the snapshot is restored and the first face becomes the outer face, with no
        // other stage run.
        if (value == 0) {
            backup.restore();
            planarInfo.setOuterFace(planarInfo.faces().face());
            return;
        }
        // Built from the direction provider and edge marks before the subgraph stage; apply later
        // receives the route and insert lists.
        DirectionStore directionStore = new DirectionStore(planarInfo.getGraph(), directions, edgeMarks);
        directionStore.init();
        timer.reset();
        // Randomization and round count come from this embedder's settings.
        SubgraphEmbedder subgraphEmbedder = new RandomSubgraphEmbedder();
        ((RandomSubgraphEmbedder) subgraphEmbedder).setRandomization(this.randomization);
        ((RandomSubgraphEmbedder) subgraphEmbedder).setRounds(randomRounds);
        subgraphEmbedder.setOrientation(orientation);
        subgraphEmbedder.setEdgeMarks(edgeMarks);
        subgraphEmbedder.embed(planarInfo);
        // Time of the subgraph stage alone, cast from the timer's elapsed value to int.
        subgraphTime = (int) timer.elapsed();
        // When checks are on, the graph must now be planar, have an outer face, have only directed
        // edges and be an st graph.
        check(true, true);
        EdgeList edgesToRoute = new EdgeList();
        EdgeList edgesToInsert = new EdgeList();
        EdgeCursor remainingCursor = subgraphEmbedder.getRemainingEdges().edges();
        // Sorts the edges left out of the subgraph: direction 0 goes to routing, any other
        // direction to insertion.
        while (true) {
            if (remainingCursor.ok()) {
                Edge edge = remainingCursor.edge();
                if (flowState != 0) {
                    break;
                }
                if (directions.getInt(edge) == 0) {
                    edgesToRoute.add(edge);
                    if (flowState != 0) {
                        edgesToInsert.add(edge);
                    }
                } else {
                    edgesToInsert.add(edge);
                }
                remainingCursor.next();
                if (flowState == 0) {
                    continue;
                }
            }
            // Reached once the cursor is exhausted; the direction store is disposed right after
            // use.
            directionStore.apply(planarInfo, edgesToRoute, edgesToInsert);
            directionStore.dispose();
            break;
        }
        // Group handling is prepared before insertion and finished after the backup is restored.
        GroupHandler groupHandler = new GroupHandler(nodeGroups, orientation, groupEdgeMarks);
        groupHandler.prepare(planarInfo);
        EdgeList temporaryEdgeList = subgraphEmbedder.getTemporaryEdges();
        EdgeCursor temporaryCursor = temporaryEdgeList.edges();
        // Marks both directions of every temporary edge from the subgraph stage, so the cost
        // function and the mark transfer see it whichever direction they meet.
        while (temporaryCursor.ok()) {
            temporaryEdges.setBool(temporaryCursor.edge(), true);
            temporaryEdges.setBool(planarInfo.getReverse(temporaryCursor.edge()), true);
            temporaryCursor.next();
            if (flowState != 0) {
                break;
            }
        }
        // Registered before insertion so split parts inherit all five flags; removed at the very
        // end of embed.
        EdgeMarkTransfer markTransfer = new EdgeMarkTransfer(planarInfo, edgeMarks, fixedEdgeMarks, temporaryEdges,
                groupEdgeMarks, extraEdgeMarks);
        planarInfo.addEdgeSplitListener(markTransfer);
        Node sink = subgraphEmbedder.getSink();
        Node source = subgraphEmbedder.getSource();
        timer.reset();
        // The inserter uses the source and sink chosen by the subgraph stage.
        EdgeInserter inserter = new EdgeInserter(planarInfo, orientation, source, sink);
        inserter.setEdgeMarks(edgeMarks);
        inserter.setInsertionMarks(insertionMarks);
        insertedEdgeCount = edgesToInsert.size();
        // Pops and inserts edges until the list is empty, passing the list and the temporary edge
        // list to the inserter each time and checking the embedding after each insertion when
        // checks are on.
        while (true) {
            if (!edgesToInsert.isEmpty()) {
                inserter.insertEdge((Edge) edgesToInsert.pop(), edgesToInsert, temporaryEdgeList);
                check(true, true);
                if (flowState != 0) {
                    break;
                }
                if (flowState == 0) {
                    continue;
                }
            }
            // After insertion, in this order: first edges are rebuilt and temporary edges lose
            // their direction, the snapshot is restored, directions changed by the subgraph stage
            // are cleared, and group handling is finished.
            updateFirstEdges(orientation, temporaryEdges, source, sink);
            backup.restore();
            resetDirections(subgraphEmbedder.getChangedEdges());
            groupHandler.finish(planarInfo);
            break;
        }
        // Routes the undirected edges; crossing a temporary edge costs 1 against 10 for any other
        // edge.
        EdgeRouter router = new EdgeRouter(planarInfo);
        router.setCostFunction(new TemporaryEdgeCost(temporaryEdges));
        router.route(edgesToRoute);
        // Only planarity and the outer face are checked here, since the routed edges were never
        // given a direction.
        check(false, false);
        routedEdgeCount = edgesToRoute.size();
        // Covers insertion and routing, as the timer was last reset before insertion.
        routingTime = (int) timer.elapsed();
        timer.reset();
        // Rerouting considers only edges that had direction 0 at the start; rerouteTime is still
        // read when rerouting is off.
        if (reroutingEnabled) {
            router.reroute(rerouteIterations, rerouteCandidates);
        }
        rerouteTime = (int) timer.elapsed();
        // Faces are rebuilt here, and again inside restoreTemporaryEdges when it restores any
        // edges.
        planarInfo.recomputeFaces();
        restoreTemporaryEdges(temporaryEdgeList, temporaryEdges);
        planarInfo.getGraph().disposeEdgeMap(temporaryEdges);
        // The listener is removed last, after temporary edges are restored.
        planarInfo.removeEdgeSplitListener(markTransfer);
    }

    /**
     * Rebuilds first-in and first-out edges from the circular order after insertion. For a node
     * other than source and sink it starts at the first directed edge, moves to the first edge of
     * the opposite direction and records it, then moves on to where the starting direction resumes
     * and records that edge; an edge with direction 2 becomes first-in, any other first-out. Then,
     * for every node, first-out and first-in are moved within their run to the first non-temporary
     * edge, and temporary edges lose their direction. In embed, directions and the orientation
     * field are the same object.
     */
    public void updateFirstEdges(StOrientation directions, EdgeMap temporaryEdges, Node source, Node sink) {
        int flowState = StOrientation.flowState;
        Graph graph = planarInfo.getGraph();
        NodeCursor nodeCursor = graph.nodes();
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            // Source and sink keep the first edges set earlier; both must be non-null, as equals
            // is called on them.
            if (!source.equals(node) && !sink.equals(node)) {
                EdgeCursor cursor = node.outEdges();
                while (true) {
                    int direction;
                    // skip edges without direction
                    if (cursor.ok()) {
                        direction = directions.getDirection(cursor.edge());
                        if (flowState == 0) {
                            if (direction == 0) {
                                cursor.cyclicNext();
                                if (flowState == 0) {
                                    continue;
                                }
                            }
                            direction = directions.getDirection(cursor.edge());
                        }
                    } else {
                        direction = directions.getDirection(cursor.edge());
                    }
                    // Example: order e1(2), e2(2), e3(1), e4(1). Start e1 with direction 2, so the
                    // scan looks for 1 and stops at e3, which becomes first-out; the next scan
                    // looks for 2 from e3 and reaches e1, which becomes first-in.
                    int firstDirection = direction;
                    int otherDirection;
                    // The direction to look for next is the opposite of the first directed edge: 1
                    // after 2, else 2.
                    if (firstDirection == 2) {
                        otherDirection = 1;
                        if (flowState != 0) {
                            otherDirection = 2;
                        }
                    } else {
                        otherDirection = 2;
                    }
                    int otherFound;
                    int otherTarget;
                    // Advances cyclically to the first edge of the opposite direction; on leaving,
                    // otherTarget is 2, so the test below asks whether that edge is incoming.
                    while (true) {
                        if (cursor.ok()) {
                            otherFound = directions.getDirection(cursor.edge());
                            otherTarget = otherDirection;
                            if (flowState != 0) {
                                break;
                            }
                            if (otherFound != otherTarget) {
                                cursor.cyclicNext();
                                if (flowState == 0) {
                                    continue;
                                }
                            }
                        }
                        otherFound = directions.getDirection(cursor.edge());
                        otherTarget = 2;
                        break;
                    }
                    // An edge with direction 2 starts the incoming run and becomes first-in;
                    // otherwise it starts the outgoing run and becomes first-out.
                    if (otherFound == otherTarget) {
                        directions.setFirstIn(nodeCursor.node(), cursor.edge());
                        if (flowState != 0) {
                            directions.setFirstOut(nodeCursor.node(), cursor.edge());
                        }
                    } else {
                        directions.setFirstOut(nodeCursor.node(), cursor.edge());
                    }
                    int firstFound;
                    int firstTarget;
                    // Continues from there to where the starting direction resumes; that edge
                    // begins the other run.
                    while (true) {
                        if (cursor.ok()) {
                            firstFound = directions.getDirection(cursor.edge());
                            firstTarget = firstDirection;
                            if (flowState != 0) {
                                break;
                            }
                            if (firstFound != firstTarget) {
                                cursor.cyclicNext();
                                if (flowState == 0) {
                                    continue;
                                }
                            }
                        }
                        firstFound = directions.getDirection(cursor.edge());
                        firstTarget = 2;
                        break;
                    }
                    if (firstFound == firstTarget) {
                        directions.setFirstIn(nodeCursor.node(), cursor.edge());
                        if (flowState == 0) {
                            break;
                        }
                    }
                    directions.setFirstOut(nodeCursor.node(), cursor.edge());
                    break;
                }
            }
            // For every node, first-out is cleared and then moved over its run of direction-1
            // edges to the first non-temporary one; if the run holds only temporary edges,
            // first-out stays null.
            Edge firstOut = orientation.getFirstOut(node);
            if (firstOut != null) {
                orientation.setFirstOut(node, (Edge) null);
                EdgeCursor cursor = node.edgesFrom(firstOut);
                do {
                    Edge edge = cursor.edge();
                    if (orientation.getDirection(edge) != 1) {
                        break;
                    }
                    if (!temporaryEdges.getBool(edge)) {
                        orientation.setFirstOut(node, edge);
                        if (flowState == 0) {
                            break;
                        }
                    }
                    cursor.cyclicNext();
                } while (cursor.edge() != firstOut);
            }
            // Same as for first-out, over the run of direction-2 edges.
            Edge firstIn = orientation.getFirstIn(node);
            if (firstIn != null) {
                orientation.setFirstIn(node, null);
                EdgeCursor cursor = node.edgesFrom(firstIn);
                do {
                    Edge edge = cursor.edge();
                    if (orientation.getDirection(edge) != 2) {
                        break;
                    }
                    if (!temporaryEdges.getBool(edge)) {
                        orientation.setFirstIn(node, edge);
                        if (flowState == 0) {
                            break;
                        }
                    }
                    cursor.cyclicNext();
                } while (cursor.edge() != firstIn);
            }
            nodeCursor.next();
            if (flowState != 0) {
                break;
            }
        }
        // Temporary edges become undirected only after the first edges have been moved off them.
        EdgeCursor edgeCursor = graph.edges();
        while (edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            if (temporaryEdges.getBool(edge)) {
                orientation.setDirection(edge, 0);
            }
            edgeCursor.next();
            if (flowState != 0) {
                break;
            }
        }
    }

    /**
     * Puts the temporary edges back through the planar information, clears the temporary flag on
     * every edge and rebuilds the faces; an empty list leaves everything untouched.
     */
    private void restoreTemporaryEdges(EdgeList temporaryEdgeList, EdgeMap temporaryEdges) {
        int flowState = StOrientation.flowState;
        if (!temporaryEdgeList.isEmpty()) {
            planarInfo.restoreEdges(temporaryEdgeList);
            EdgeCursor cursor = planarInfo.getGraph().edges();
            while (cursor.ok()) {
                temporaryEdges.setBool(cursor.edge(), false);
                cursor.next();
                if (flowState != 0) {
                    return;
                }
                if (flowState != 0) {
                    break;
                }
            }
            planarInfo.recomputeFaces();
            return;
        }
    }

    /**
     * Clears the direction of every edge the subgraph stage changed, and of its split parts and
     * their reverses, then repairs each node's first edges. The scan starts at the old first-in
     * and takes the first edge with direction 2 anywhere in the cyclic order, or null if none is
     * left or there was no first-in; first-out does the same with direction 1. Example: order
     * e1(0), e2(1), e3(2) with old first-in e1 yields first-in e3.
     */
    private void resetDirections(EdgeCursor changedEdges) {
        int flowState = StOrientation.flowState;
        PlanarInformation info;
        while (true) {
            if (changedEdges.ok()) {
                Edge edge = changedEdges.edge();
                orientation.setDirection(edge, 0);
                info = this.planarInfo;
                if (flowState != 0) {
                    break;
                }
                // Parts produced by splitting the changed edge are zeroed in both directions, so
                // no piece keeps the old orientation.
                EdgeCursor splitCursor = info.getSplitEdges(edge);
                while (true) {
                    if (splitCursor.ok()) {
                        orientation.setDirection(splitCursor.edge(), 0);
                        orientation.setDirection(this.planarInfo.getReverse(splitCursor.edge()), 0);
                        splitCursor.next();
                        if (flowState != 0) {
                            break;
                        }
                        if (flowState == 0) {
                            continue;
                        }
                    }
                    changedEdges.next();
                    break;
                }
                if (flowState == 0) {
                    continue;
                }
            }
            info = this.planarInfo;
            break;
        }
        NodeCursor nodeCursor = info.getGraph().nodes();
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Edge firstIn = orientation.getFirstIn(node);
            Edge newFirstIn = null;
            if (firstIn != null) {
                EdgeCursor cursor = node.edgesFrom(firstIn);
                do {
                    Edge edge = cursor.edge();
                    if (orientation.getDirection(edge) == 2) {
                        newFirstIn = edge;
                    }
                    cursor.cyclicNext();
                } while (cursor.edge() != firstIn && newFirstIn == null);
            }
            orientation.setFirstIn(node, newFirstIn);
            Edge firstOut = orientation.getFirstOut(node);
            Edge newFirstOut = null;
            if (firstOut != null) {
                EdgeCursor cursor = node.edgesFrom(firstOut);
                do {
                    Edge edge = cursor.edge();
                    if (orientation.getDirection(edge) == 1) {
                        newFirstOut = edge;
                    }
                    cursor.cyclicNext();
                } while (cursor.edge() != firstOut && newFirstOut == null);
            }
            orientation.setFirstOut(node, newFirstOut);
            nodeCursor.next();
            if (flowState != 0) {
                break;
            }
        }
    }

    /**
     * Releases the face and edge data held by the planar information.
     */
    public void dispose() {
        planarInfo.disposeFaces();
        planarInfo.disposeEdgeData();
    }

    /**
     * Does nothing unless checksEnabled is on; otherwise throws a RuntimeException at the first
     * failed test, in order: planarity, outer face, then directions and the st property when
     * requested.
     */
    protected void check(boolean checkDirections, boolean checkStGraph) {
        if (!checksEnabled) {
            return;
        }
        if (!planarInfo.isPlanar()) {
            throw new RuntimeException("Not Planar!");
        }
        if (!planarInfo.hasOuterFace()) {
            throw new RuntimeException("Outer Face not set !");
        }
        if (checkDirections) {
            checkDirections();
        }
        if (checkStGraph && !orientation.isStGraph()) {
            throw new RuntimeException("Not an st graph !");
        }
    }

    /**
     * Throws at the first edge whose direction is 0, naming that edge in the message.
     */
    protected void checkDirections() {
        int flowState = StOrientation.flowState;
        EdgeCursor cursor = planarInfo.getGraph().edges();
        while (cursor.ok()) {
            Edge edge = cursor.edge();
            if (orientation.getDirection(edge) == 0) {
                throw new RuntimeException(new StringBuffer().append("Edge has no direction (").append(edge).append(") !")
                        .toString());
            }
            cursor.next();
            if (flowState != 0) {
                break;
            }
        }
    }

    /**
     * Logs planarity, the outer face and a closing banner at level 0.
     */
    private void logResult() {
        Log.log(this, 0, new StringBuffer().append("  result is planar? ").append(planarInfo.isPlanar()).toString());
        Log.log(this, 0, new StringBuffer().append("Outer face: ").append(planarInfo.getOuterFace()).toString());
        Log.log(this, 0, "**********************************");
        Log.log(this, 0, "***** PLANAR EMBEDDING DONE! *****");
        Log.log(this, 0, "**********************************\n");
    }

    /**
     * Banner at level 0, settings at level 3; the iteration line reports no bound for -1 and the
     * number otherwise.
     */
    private void logSettings() {
        Log.log(this, 0, "***************************************");
        Log.log(this, 0, "********   PLANAR EMBEDDING    ********");
        Log.log(this, 0, "***************************************");
        Log.log(this, 3, "\nSETTINGS:");
        Log.log(this, 3, new StringBuffer().append("  edge rerouting enabled    : ").append(reroutingEnabled).toString());
        iterations: {
            if (rerouteIterations == -1) {
                Log.log(this, 3, "  no reroute iterations bound");
                if (StOrientation.flowState == 0) {
                    break iterations;
                }
            }
            Log.log(this, 3, new StringBuffer().append("  reroute iterations        : ").append(rerouteIterations).toString());
        }
        Log.log(this, 3,
                new StringBuffer().append("  allow randomization       : ").append(randomization).append("\n").toString());
    }

    /**
     * Logs every edge with its current direction at level 0.
     */
    private void logEdgeDirections() {
        int flowState = StOrientation.flowState;
        Log.log(0, "*** SHOWING EDGE DIRECTIONS ***");
        EdgeCursor cursor = planarInfo.getGraph().edges();
        while (cursor.ok()) {
            Log.log(0,
                    new StringBuffer().append(" Edge: ").append(cursor.edge()).append(" direction: ")
                    .append(orientation.getDirection(cursor.edge())).toString());
            cursor.next();
            if (flowState != 0) {
                break;
            }
        }
    }

    /**
     * Dumps faces, the outer face, each node's out-edges with its first-in and first-out, and all
     * edge directions, at level 0.
     */
    protected void logDebugInformation() {
        int flowState = StOrientation.flowState;
        Log.log(0, "\n******************* DEBUG INFORMATION *******************");
        Log.log(0, "SHOWING FACES");
        FaceCursor faceCursor = planarInfo.faces();
        while (true) {
            if (faceCursor.ok()) {
                Log.log(0, new StringBuffer().append("  Face: ").append(faceCursor.face()).toString());
                faceCursor.next();
                if (flowState != 0) {
                    break;
                }
                if (flowState == 0) {
                    continue;
                }
            }
            Log.log(0, new StringBuffer().append("  outer face: ").append(planarInfo.getOuterFace()).toString());
            break;
        }
        NodeCursor nodeCursor = planarInfo.getGraph().nodes();
        Log.log(0, "\nSHOWING CIRCULAR EDGE ORDER / FIRST IN AND FIRST OUT");
        while (nodeCursor.ok()) {
            Node node = nodeCursor.node();
            Log.log(0, new StringBuffer().append("  currentNode: ").append(node).toString());
            if (flowState != 0) {
                return;
            }
            EdgeCursor outCursor = node.outEdges();
            while (true) {
                if (outCursor.ok()) {
                    Log.log(0, new StringBuffer().append("    outedge: ").append(outCursor.edge()).toString());
                    outCursor.next();
                    if (flowState != 0) {
                        break;
                    }
                    if (flowState == 0) {
                        continue;
                    }
                }
                Log.log(0, new StringBuffer().append("  first in : ").append(orientation.getFirstIn(node)).toString());
                Log.log(0, new StringBuffer().append("  first out: ").append(orientation.getFirstOut(node)).toString());
                nodeCursor.next();
                break;
            }
            if (flowState != 0) {
                break;
            }
        }
        Log.log(0, "EDGE DIRECTIONS");
        logEdgeDirections();
        Log.log(0, "**********************************************************");
    }

    /**
     * Crossing a temporary edge costs 1, any other edge 10.
     */
    static class TemporaryEdgeCost extends CostFunction {
        /**
         * The map embed fills with temporary flags; it is read each time the router asks for a
         * cost.
         */
        private EdgeMap temporaryEdges;

        public TemporaryEdgeCost(EdgeMap temporaryEdges) {
            this.temporaryEdges = temporaryEdges;
        }

        /**
         * Returns 1 only for edges flagged in the map; every other edge, whatever its direction,
         * costs 10.
         */
        public int getCost(Object edge) {
            if (temporaryEdges.getBool(edge)) {
                return 1;
            }
            return 10;
        }
    }
}
