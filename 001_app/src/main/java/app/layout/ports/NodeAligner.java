package app.layout.ports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.util.GraphFactory;

/**
 * Assigns horizontal coordinates to the nodes of a layered graph.
 * The nodes are aligned to blocks in four passes over the normal and the mirrored layout,
 * and the resulting four coordinates of each node are balanced.
 */
public class NodeAligner extends Config {

    /**
     * Position in layer as index.
     */
    private int[] positionInLayer;
    /**
     * Predecessor in layer as index.
     */
    private int[] previousInLayer;
    /**
     * Successor in layer as index.
     */
    private int[] nextInLayer;
    /**
     * Flag if an edge is a conflict.
     */
    private boolean[] conflictEdge;
    /**
     * Block's root vertex as index.
     */
    private int[] blockRoot;
    /**
     * Block's successor as index.
     */
    private int[] blockNext;
    /**
     * Coordinates of each node in the four alignment passes.
     */
    private double[][] alignmentCoordinates;
    /**
     * Shift of each block class, indexed by the class sink.
     */
    private double[] blockShift;
    /**
     * Sink of the class of each block root.
     */
    private int[] blockSink;
    /**
     * Flag if a block is already placed.
     */
    private boolean[] blockPlaced;
    /**
     * X-offset of the target port of the edge by which a node is aligned.
     */
    private double[] offsetDelta;
    /**
     * X-offset of the source port of the edge aligned to a node.
     */
    private double[] shiftAmount;
    /**
     * Width of each node.
     */
    private double[] edgeWeight;
    /**
     * Minimal distance of each node to its successor in the layer.
     */
    private double[] minSeparation;
    /**
     * Frame for {@link #placeBlock}.
     */
    private static final class PlacementFrame {

        final int node;
        /**
         * Resume point of the frame: 0 is the first visit, 1 to 4 walk the block's nodes, 5 writes
         * the final coordinates and -1 marks it done. The switch below falls through between
         * states on purpose.
         */
        byte state;

        int cursor;
        double offsetSum;

        boolean isFirstVisit;
        /**
         * Kept in the frame so that state 3 can still read them after the predecessor's block has
         * been placed by a frame pushed on top of this one.
         */
        int predecessor;
        int predecessorRoot;

        PlacementFrame(int nodeIndex) {
            node = nodeIndex;
        }
    }
    /**
     * Assigns the coordinates in four alignment passes and balances the results.
     * The second and the fourth pass work on the mirrored layout.
     */
    protected void assignLayerOffsets(NodeList[] layers, DataProvider constraints) {
        LayoutGraph Graph = graph;

        placeRows(Graph, layers);

        assignLayerIndices(Graph, layers);

        // Must follow assignLayerIndices, which allocates conflictEdge and fills positionInLayer
        // read here. The conflicts are computed once and shared by all four passes.
        markConflicts(layers, GraphFactory.createEdgeMap(conflictEdge), fixedNodes, positionInLayer);

        // Each pass starts from fresh blocks; only the target coordinate array differs. After the
        // first resolveBlocks every layer is reversed, so the second pass runs on the left-right
        // mirror.
        initializeBlocks(Graph, alignmentCoordinates[0]);
        alignVertically(Graph, layers);
        applyBlockShifts(Graph, alignmentCoordinates[0], layers);
        resolveBlocks(layers);

        initializeBlocks(Graph, alignmentCoordinates[1]);
        alignVertically(Graph, layers);
        applyBlockShifts(Graph, alignmentCoordinates[1], layers);
        resolveBlocks(layers);

        // Negating turns the coordinates computed on reversed layers back to left-to-right; the
        // same holds for the fourth pass.
        negateValues(alignmentCoordinates[1]);
        // This reverses the layer order, so passes three and four align towards the other side.
        // The second call restores the original order before balancing, and the four resolveBlocks
        // calls leave the layers in their original order.
        mirrorLayout(layers);

        initializeBlocks(Graph, alignmentCoordinates[2]);
        alignVertically(Graph, layers);
        applyBlockShifts(Graph, alignmentCoordinates[2], layers);
        resolveBlocks(layers);

        initializeBlocks(Graph, alignmentCoordinates[3]);
        alignVertically(Graph, layers);
        applyBlockShifts(Graph, alignmentCoordinates[3], layers);
        resolveBlocks(layers);

        negateValues(alignmentCoordinates[3]);
        mirrorLayout(layers);

        balanceCoordinates(Graph);
    }

    /**
     * Negates all values in the given array.
     */
    void negateValues(double[] values) {
        final boolean stopRequested = Config.stopRequested;
        for (int i = 0; i < values.length; i++) {
            values[i] = -values[i];
            if(stopRequested){ return; }
        }
    }

    /**
     * Reverses the node order of every layer, renumbers the positions, reorders the edges
     * of each node and mirrors the port offsets horizontally.
     */
    void resolveBlocks(NodeList[] layers) {
        final boolean stopRequested = Config.stopRequested;
        // First reverses the order of all layers' node lists.
        int i = 0;
        while (i < layers.length) {
            layers[i].reverse();
            i++;
            if(stopRequested){ break; }
        }
        if (!stopRequested) {
            i = 0;
        }

        layerLoop:
        for (; i < layers.length; i++) {
            int idx = 0;
            Node prev = null;

            NodeCursor nc = layers[i].nodeCursor();

            while (nc.valid()) {
                Node n = nc.current();
                int posn = n.getIndex();
                positionInLayer[posn] = idx++;
                if(stopRequested){ break layerLoop; }
                previousInLayer[posn] = prev != null ? prev.getIndex() : -1;
                nextInLayer[posn] = -1;

                // Sets pointers.
                if (prev != null) {
                    nextInLayer[prev.getIndex()] = posn;
                    // The gap between two neighbours is stored on the left one. After the
                    // reversal, prev was the old right neighbour of n, and minSeparation[posn]
                    // still holds the old gap between them. The gap moves to prev before posn's
                    // slot is overwritten on the next step. The new last node keeps a stale value,
                    // which is never read because it has no successor.
                    minSeparation[prev.getIndex()] = minSeparation[posn];
                }
                prev = n;

                int deg = n.getInDegree();

                if (deg > 1) {
                    Edge inFE = n.lastInEdge();
                    Edge fE = n.getFirstInEdge();
                    //iterate over all inEdges
                    while (deg > 1) {
                        Edge e2 = fE;
                        //next edge
                        fE = fE.getNextIn();
                        graph.linkEdges(e2, e2.getNextOut(), inFE, 1, 0);
                        deg--;
                    }
                }
                deg = n.getOutDegree();

                if (deg > 1) {
                    Edge off = n.getFirstOutEdge();
                    Edge off2 = n.getLastOutEdge();
                    while (deg > 1) {
                        Edge e1 = off2;
                        off2 = off2.getPrevOut();
                        graph.linkEdges(e1, off, e1.getNextIn(), 1, 1);
                        deg--;
                    }
                }
                nc.next();
            }
        }

        // mirrors the port offsets
        EdgeCursor ec = graph.edges();
        while (ec.valid()) {
            Edge e = ec.edge();

            Point srcPort = graph.getSourcePort(e);
            // Only x flips because the layers are reversed horizontally; the vertical order is
            // unchanged.
            graph.setSourcePort(e, new Point(-srcPort.getX(), srcPort.getY()));
            Point tarPort = graph.getTargetPort(e);
            graph.setTargetPort(e, new Point(-tarPort.getX(), tarPort.getY()));

            ec.next();
            if(stopRequested){ return; }
        }
    }

    /**
     * Mirrors the edge paths, swaps source and target ports, reverses the order of the layers
     * and sorts the edges by the positions in the layers.
     */
    void mirrorLayout(NodeList[] layers) {
        final boolean stopRequested = Config.stopRequested;
        EdgeCursor ec = graph.edges();
        while (ec.valid()) {
            Edge e = ec.edge();
            graph.mirrorEdgePath(e);
            Point e1 = graph.getSourcePort(e);
            Point e2 = graph.getTargetPort(e);
            // The swap is undone by the second call, since assignLayerOffsets calls mirrorLayout
            // in pairs.
            graph.setTargetPort(e, e1);
            graph.setSourcePort(e, e2);
            ec.next();
            if(stopRequested){ break; }
        }

        // swaps the node layers in reverse order
        LinkedItemList ll = new LinkedItemList(layers);
        for (int i = 0; i < layers.length; i++) {
            // Polling from the end fills the array back to front, so layers A, B, C become C, B,
            // A.
            layers[i] = (NodeList) ll.pollLast();
            if(stopRequested){ break; }
        }

        // The layer order changed, so the edge order is rebuilt from positionInLayer.
        NodeOrder downOrder = new NodeOrder(positionInLayer, (byte) 6);
        NodeOrder upOrder = new NodeOrder(positionInLayer, (byte) 5);
        graph.sortEdges(downOrder, upOrder);
    }

    /**
     * Creates the arrays for all nodes and edges and numbers the nodes of each layer.
     *
     * <p>
     *     For every node the position in its layer, the predecessor and successor in the layer
     *     and its width are stored; for every node that has a successor its minimal distance
     *     is stored. Finally the edges are sorted by the positions in the layers.
     * </p>
     */
    protected void assignLayerIndices(Graph Graph, NodeList[] layers) {
        final boolean stopRequested = Config.stopRequested;
        int n = Graph.nodeCount();
        int m = Graph.edgeCount();

        // The arrays are indexed by node index, conflictEdge by edge index, and all are
        // reallocated on every call.
        positionInLayer = new int[n];
        previousInLayer = new int[n];
        nextInLayer = new int[n];
        blockRoot = new int[n];
        blockNext = new int[n];
        blockSink = new int[n];
        edgeWeight = new double[n];
        minSeparation = new double[n];
        alignmentCoordinates = new double[4][n];
        blockShift = new double[n];
        offsetDelta = new double[n];
        shiftAmount = new double[n];
        blockPlaced = new boolean[n];
        conflictEdge = new boolean[m];

        layerLoop:
        for (int i = 0; i < layers.length; i++) {
            int idx = 0;
            Node firstNode = null;
            NodeCursor nc = layers[i].nodeCursor();

            while (nc.valid()) {
                Node n1 = nc.current();
                int posn = n1.getIndex();
                // Positions restart at 0 in every layer.
                positionInLayer[posn] = idx++;
                if(stopRequested){ break layerLoop; }
                previousInLayer[posn] = (firstNode != null) ? firstNode.getIndex() : -1;
                nextInLayer[posn] = -1;
                if (firstNode != null) {
                    nextInLayer[firstNode.getIndex()] = posn;
                    // Only a node with a successor gets a distance; the last node of a layer keeps
                    // 0.
                    minSeparation[firstNode.getIndex()] = getOffset(firstNode);
                }

                // edgeWeight holds the node width.
                edgeWeight[posn] = graph.getWidth(n1);
                firstNode = n1;
                nc.next();
            }
        }
        Graph.sortEdges(
                new NodeOrder(positionInLayer, true),
                new NodeOrder(positionInLayer, false)
        );
    }

    /**
     * Initializes the placement for the block algorithm. For this purpose, each block's successor
     * is initially itself. The root nodes are also themselves. Each block's class is initialized
     * with the block's root node. The coordinate and the shift of each block are initialized with
     * <tt>Double.MAX_VALUE</tt>. Additionally, for each node the port offsets are reset to
     * <tt>0.0</tt> and the blocks aren't considered as placed.
     */
    protected void initializeBlocks(Graph g, double[] YCoordinate) {
        final boolean stopRequested = Config.stopRequested;
        NodeCursor nc = g.nodeCursor();
        while (nc.valid()) {
            // Repopulate the arrays and reset them
            int idx = nc.current().getIndex();
            // A node whose root and successor are itself forms a block of one. blockNext later
            // forms a cycle through the block that returns to the root.
            blockRoot[idx] = idx;
            blockNext[idx] = idx;
            // Double.MAX_VALUE marks a node as not yet placed for applyBlockShifts and placeBlock.
            // In blockShift it means no shift has been found.
            YCoordinate[idx] = Double.MAX_VALUE;
            blockSink[idx] = idx;
            blockShift[idx] = Double.MAX_VALUE;
            blockPlaced[idx] = false;
            offsetDelta[idx] = shiftAmount[idx] = 0;
            nc.next();
            if(stopRequested){ return; }
        }
    }

    /**
     * Marks the edges between two adjacent layers that cross an inner segment as conflicts.
     *
     * <p>
     *     An inner segment is the only edge of a node whose other end, like the node itself,
     *     has a non-null value in the given {@link NodeMap}.
     *     To mark an edge as a conflict, the given {@link EdgeMap} is set to true for it.
     * </p>
     */
    public static void markDummyEdges(NodeList[] layers, EdgeMap conflict, NodeMap fixedNodes, int[] index) { markConflicts(layers, conflict, fixedNodes, index); }

    public static void markConflicts(NodeList[] layers, EdgeMap conflict, NodeMap fixedNodes, int[] index) {
        final boolean stopRequested = Config.stopRequested;

        for (int i = 2; i < layers.length - 1; i++) {
            // position in the previous layer of the last inner segment
            int lastPosition = -1;
            // number of nodes whose edges have been checked
            int k0 = 0;
            int currentPosition = 0;

            NodeCursor prevNC = layers[i].nodeCursor();
            NodeCursor nc = layers[i].nodeCursor();

            while (nc.valid()) {
                Node v = nc.current();
                if(stopRequested){ return; }

                Node lastNode = null;
                boolean innerSegment = false;
                // A node of degree 1 forms an inner segment when both it and the target of its
                // only out-edge have an entry in fixedNodes.
                if (v.getDegree() == 1 && v.getOutDegree() == 1) {
                    lastNode = v.getFirstOutEdge().getTarget();
                    innerSegment = fixedNodes.getObject(lastNode) != null && fixedNodes.getObject(v) != null;
                }

                // The edges of all nodes up to here are checked when an inner segment or the end
                // of the layer is reached. Because k0 carries over, every node is checked once.
                if (currentPosition == layers[i].size() - 1 || innerSegment) {
                    // At the end of the layer, the bound is the size of the next layer, which
                    // lies beyond any position there, so only the lower bound can mark edges.
                    int upperBound = innerSegment
                            ? index[lastNode.getIndex()] : layers[i + 1].size();

                    for (; k0 <= currentPosition; k0++) {
                        EdgeCursor in = prevNC.current().getOutEdges();
                        while (in.valid()) {
                            int pos = index[in.edge().getTarget().getIndex()];
                            // An edge ending left of the previous inner segment's end, or right of
                            // the current one's, crosses one of them.
                            if (pos < lastPosition || pos > upperBound) {
                                conflict.putBoolean(in.edge(), true);
                            }
                            in.next();
                        }
                        prevNC.next();
                    }

                    lastPosition = upperBound;
                }

                currentPosition++;
                nc.next();
            }
        }
    }

    /**
     * Aligns each node with a median neighbour in the previous layer to form blocks.
     * Conflict edges and neighbours left of an earlier alignment in the same layer are skipped.
     */
    public void alignVertically(LayoutGraph graph, NodeList[] layers) {
        final boolean stopRequested = Config.stopRequested;
        // for all layers
        for (int i = 1; i < layers.length; i++) {
            int posPre = -1;

            // for all nodes
            for (ListCell cell = layers[i].firstCell(); cell != null; cell = cell.next()) {
                Node v = (Node) cell.getValue();
                int indexNode = v.getIndex();
                int inDegree = v.getInDegree();
                if(stopRequested){ return; }

                if (inDegree != 0) {
                    // range of the median edges
                    int di = (int) Math.floor((inDegree + 1.) / 2.);
                    int rend = (int) Math.ceil((inDegree + 1.) / 2.);
                    int j = 1;

                    Edge e = v.getFirstInEdge();
                    while (j < di) {
                        j++;
                        e = e.getNextIn();
                    }
                    boolean aligned = false;

                    while (j <= rend && !aligned) {
                        EdgePath sp = this.graph.getEdgePath(e);
                        int nextIndex = e.getSource().getIndex();
                        boolean local = false;
                        // blockNext[v] == v means v is not yet aligned in this pass. The position
                        // test keeps the alignments of a layer strictly left to right, so blocks
                        // never cross.
                        if (blockNext[indexNode] == v.getIndex() &&
                                !conflictEdge[e.getIndex()] &&
                                posPre < positionInLayer[nextIndex]) {
                            posPre = positionInLayer[nextIndex];
                            // Links the neighbour to v and closes the cycle back to the shared
                            // root.
                            blockNext[nextIndex] = v.getIndex();
                            blockRoot[indexNode] = blockRoot[nextIndex];
                            blockNext[indexNode] = blockRoot[indexNode];
                            local = true;
                            // These port x values let placeBlock line up a block by its ports
                            // rather than by node centres.
                            shiftAmount[nextIndex] = sp.getSourcePoint().getX();
                            offsetDelta[indexNode] = sp.getTargetPoint().getX();
                        }
                        j++;
                        e = e.getNextIn();
                        aligned = aligned | local;
                    }
                }
            }
        }
    }
    /**
     * Places all blocks, computes the shift of each block class and adds it to the
     * coordinates of the nodes.
     */
    protected void applyBlockShifts(LayoutGraph Graph, double[] Yk, NodeList[] layers) {
        final boolean stopRequested = Config.stopRequested;
        int l0, l1;

        int n = 0;
        Node first;
        int offset, offsetBlock;

        //for all layers
        for (int i = layers.length - 1; i >= 0; i--) {
            NodeList layer = layers[i];
            if(stopRequested){ return; }

            //for all nodes
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
                Node node = ((Node) cell.getValue());
                first = node;
                n = first.getIndex();
                l0 = blockRoot[n];
                l1 = n;

                // places every block root that is not yet placed
                if (l0 == l1 && Yk[n] == Double.MAX_VALUE) {
                    placeBlock(n, Yk);
                }
            }
        }

        // computes the class shifts starting at the first node of each layer
        for (int i = 0, j = layers.length; i < j; i++) {
            NodeList cn = layers[i];
            NodeCursor fnodes = cn.nodeCursor();

            if (fnodes.valid()) {
                int d = layers[i].nodeCursor().current().getIndex();
                //if current index equals to the block sink
                // and is not placed
                if (blockSink[blockRoot[d]] == d && !blockPlaced[d]) {
                    blockPlaced[d] = true;
                    propagateShifts(d, Yk);
                }
            }
        }
        for (NodeCursor nc = Graph.nodeCursor(); nc.valid(); ) {
            offset = nc.current().getIndex();
            offsetBlock = blockSink[blockRoot[offset]];

            // Classes whose shift stays MAX_VALUE keep their coordinates.
            if (blockShift[offsetBlock] < Double.MAX_VALUE) Yk[offset] += blockShift[offsetBlock];
            nc.next();
            if(stopRequested){ break; }
        }
    }

    /**
     * Places the block with the given root relative to the blocks of its predecessors in the layers,
     * using an explicit stack instead of recursion.
     */
    private void placeBlock(int src, double[] Yi) {
        final boolean stopRequested = Config.stopRequested;
        // An explicit stack replaces recursion, so long chains of left neighbours cannot overflow
        // the call stack.
        List stack = new ArrayList(50);
        stack.add(new PlacementFrame(src));
        while (!stack.isEmpty()) {
            PlacementFrame f = (PlacementFrame) stack.get(stack.size() - 1);
            switch (f.state) {
                case 0:
                    //first visit of the block root
                    Yi[f.node] = 0;
                    f.offsetSum = 0;
                    f.isFirstVisit = true;
                    f.cursor = f.node;
                    f.state = 1;
                case 1:
                    // Offsets accumulate along the block. Moving from a to the next node b adds
                    // shiftAmount[a] and subtracts offsetDelta[b]; for example, 4 and 1 place b 3
                    // to the right of a.
                    if (f.cursor != f.node) f.offsetSum -= offsetDelta[f.cursor];

                    // Position 0 means there is no left neighbour, so this node adds no
                    // constraint.
                    if (positionInLayer[f.cursor] > 0 && !stopRequested) {
                        f.state = 2;
                    } else {
                        // no predecessor in the layer
                        f.state = 4;
                        if(!stopRequested){ continue; }
                    }
                case 2:
                    f.predecessor = previousInLayer[f.cursor];
                    f.predecessorRoot = blockRoot[f.predecessor];

                    // The left neighbour's block needs a coordinate before it can constrain this
                    // one. It is placed first, and this frame resumes at state 3.
                    if (Yi[f.predecessorRoot] == Double.MAX_VALUE) {
                        // the predecessor's block is placed first
                        stack.add(new PlacementFrame(f.predecessorRoot));
                        f.state = 3;
                        if(!stopRequested){ continue; }
                    }
                    f.state = 3;
                case 3:
                    int root = f.predecessorRoot;
                    int ti = f.node;
                    int j = f.predecessor;
                    // A block still in its own class joins the class of its left neighbour's
                    // block. Constraints apply only within one class.
                    if (blockSink[ti] == ti) blockSink[ti] = blockSink[root];
                    if (blockSink[ti] == blockSink[root]) {
                        // The centre distance is half of both widths plus the separation. For
                        // example, a neighbour at 10 with widths 20 and 30 and separation 5 gives
                        // 40, less this node's offset within the block.
                        double value = Yi[j] + 0.5 * (edgeWeight[j] + edgeWeight[f.cursor]) + minSeparation[j];
                        double candidate = value - f.offsetSum;
                        // The first constraint sets the root; later ones can only push it right. A
                        // root without any constraint stays at 0.
                        if (f.isFirstVisit) {
                            Yi[ti] = candidate;
                            f.isFirstVisit = false;
                            if(stopRequested){ Yi[ti] = Math.max(Yi[ti], candidate); }
                        } else Yi[ti] = Math.max(Yi[ti], candidate);
                    }
                    f.state = 4;
                case 4:
                    f.offsetSum += shiftAmount[f.cursor];
                    f.cursor = blockNext[f.cursor];

                    if (f.cursor != f.node) {
                        // continue with the next node of the block
                        f.state = 1;
                        if(!stopRequested){ continue; }
                    }
                    f.state = 5;
                case 5:
                    int cnt = f.node;
                    double offset = 0;
                    int j1 = cnt;

                    boolean _rbr = false;
                    while (!_rbr) {
                        if (j1 != cnt) offset -= offsetDelta[j1];

                        // All block members are placed relative to the root, using the same
                        // offsets as above.
                        Yi[j1] = Yi[cnt] + offset;

                        // add the inner shift spaces
                        offset += shiftAmount[j1];
                        j1 = blockNext[j1];
                        if (j1 != cnt) continue;
                        f.state = -1;
                        stack.remove(stack.size() - 1);

                        _rbr = true;
                    }
                    break;
                default:
                    stack.remove(stack.size() - 1);
            }
        }
    }

    /**
     * Computes the shift of each block class from the distances to the neighbouring classes,
     * visiting the blocks reachable from the given root.
     */
    private void propagateShifts(int src, double[] Yi) {
        final boolean stopRequested = Config.stopRequested;
        int d;
        int next;
        int bot;

        // blockPlaced marks visited blocks, so each block is pushed only once.
        ArrayList stack = new ArrayList();
        stack.add(new TraversalFrame(src));

        while (stack.size() > 0) {
            TraversalFrame frame = (TraversalFrame) stack.get(stack.size() - 1);
            int ti = frame.cursor;
            d = frame.node;
            // The cursor walks the block's cycle. The frame is popped when the cursor would return
            // to the root, but the last node is still handled.
            frame.cursor = blockNext[ti];

            // the whole block has been visited
            if (frame.cursor == d) {
                stack.remove(stack.size() - 1);
            }

            // take the successor in the layer
            if ((next = nextInLayer[ti]) >= 0) {
                int coor = blockSink[blockRoot[next]];
                // A neighbour in another class bounds the shift of this class. The smallest value
                // over all such neighbours wins, including that class's own shift if it is already
                // known.
                if (coor != blockSink[d]) {
                    double value = Yi[next] - Yi[ti] - minSeparation[ti] - 0.5 * (edgeWeight[ti] + edgeWeight[next]);
                    if (blockShift[coor] != Double.MAX_VALUE) value += blockShift[coor];
                    blockShift[blockSink[d]] = Math.min(blockShift[blockSink[d]], value);
                    // The neighbour's block is not traversed from here when it belongs to another
                    // class.
                    if(!stopRequested){ continue; }
                }

                // if there is a next block not yet visited, visit it
                bot = blockRoot[next];

                // A neighbour in the same class has its block visited as well.
                if (!blockPlaced[bot]) {
                    blockPlaced[bot] = true;
                    stack.add(new TraversalFrame(bot));
                    if(stopRequested){ break; }
                }
            }
        }
    }

    /**
     * Balances the coordinates of the aligned mappings.
     *
     * <p>
     *     The applied heuristics is as follows:
     * </p>
     * <ol>
     *     <li>Calculate the mean of the mappings.</li>
     *     <li>Re-calibrate the mappings around the mean.</li>
     *     <li>Sort the mappings in an array X and take the mean of X<sub>1</sub> &amp; X<sub>2</sub>.</li>
     * </ol>
     */
    protected void balanceCoordinates(LayoutGraph Graph) {
        final boolean stopRequested = Config.stopRequested;
        double[] temp = new double[4];

        double[] center = new double[4];
        NodeCursor nc = Graph.nodeCursor();
        while (nc.valid()) {
            int node = nc.current().getIndex();
            // Each pass is centred on its own mean so that the four results are comparable.
            center[0] += alignmentCoordinates[0][node];
            center[1] += alignmentCoordinates[1][node];
            center[2] += alignmentCoordinates[2][node];
            center[3] += alignmentCoordinates[3][node];
            nc.next();
            if(stopRequested){ break; }
        }
        if (!stopRequested) {
            // On an empty graph this division gives NaN, but no node reads it.
            center[0] /= Graph.countNodes();
            center[1] /= Graph.countNodes();
            center[2] /= Graph.countNodes();
            center[3] /= Graph.countNodes();
        }

        for (nc = Graph.nodeCursor(); nc.valid(); ) {
            Node node = nc.current();
            Point y = Graph.getCenter(node);
            int pos = node.getIndex();
            temp[0] = alignmentCoordinates[0][pos] - center[0];
            temp[1] = alignmentCoordinates[1][pos] - center[1];
            temp[2] = alignmentCoordinates[2][pos] - center[2];
            temp[3] = alignmentCoordinates[3][pos] - center[3];

            // sorted asc
            Arrays.sort(temp);
            double x = (temp[1] + temp[2]) / 2.;
            // Only x is replaced; y is kept.
            Graph.setCenter(node, new Point(x, y.getY()));
            nc.next();
            if(stopRequested){ break; }
        }
    }

    /**
     * Clears the temporary stored data in the arrays.
     */
    protected void clearCoordinates() {
        super.clearCoordinates();
        // The arrays are rebuilt by assignLayerIndices on the next run.
        positionInLayer = null;
        previousInLayer = null;
        edgeWeight = null;
        minSeparation = null;
        nextInLayer = null;
        conflictEdge = null;
        blockRoot = null;
        blockNext = null;
        alignmentCoordinates = null;
        blockShift = null;
        blockSink = null;
        blockPlaced = null;
        shiftAmount = null;
        offsetDelta = null;
    }

    /**
     * The cursor starts at the root and walks the block's blockNext cycle.
     */
    private static class TraversalFrame {
        final int node;
        int cursor;

        TraversalFrame(int nodeIndex) {
            this.node = nodeIndex;
            this.cursor = nodeIndex;
        }
    }
}
