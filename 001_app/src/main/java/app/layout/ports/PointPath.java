/*
 * Orders the nodes inside each layer of a layered graph to reduce crossings between neighboring
 * layers, and returns the reordered layers. route runs initialize and fills the layers by a
 * depth-first walk. minimizeCrossings then alternates downward and upward sweeps that sort each
 * layer by its neighbors' barycenter or median, may swap adjacent nodes, and keeps the best order;
 * random restarts follow while attempts and time remain. The positions array, from node index to
 * slot in its layer, is shared by every sweep, comparator and counter, so each layer's cell order
 * must stay in step with it. Per-edge port classes and ranks and per-node group ids bias sorting
 * and counting and limit swaps.
 */
package app.layout.ports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;
import app.tree.AlgorithmInterruptedException;
import app.tree.DepthFirstSearch;
import app.util.GraphFactory;
import app.util.Random2;

public class PointPath implements EdgeRouter{
    // Node -> layer index
	private NodeMap layerIndices;
	// Node -> ListCell (for crossing count)
	private ListCell[] nodeCells;
    /**
     * Node index to 0-based slot within that node's layer. Sweeps, transposition, the crossing
     * counters and the edge comparators read it, and saveOrder and restoreOrder copy it. When
     * positions change without the cells moving, syncNodeBuffer must reorder the layer cells to
     * match.
     */
    int[] positions;
	/**
	 * Scratch array sized to the node count; sortLayer and syncNodeBuffer hold one layer in it at
	 * a time.
	 */
	private Node[] nodeBuffer;
	// Node -> float (barycenter or median value)
	private float[] barycenters;
    /**
     * Holds one node's neighbor positions for median; initialize sizes it to the largest in- or
     * out-degree plus two, enough for either side of any node.
     */
    private float[] medianBuffer;
	/**
	 * Orders nodes by their barycenters entry; Arrays.sort on objects is stable, so nodes with
	 * equal values keep their current relative order.
	 */
	private Comparator barycenterComparator;
    /**
     * Created only in computeEdgeClasses when some port constraint provider exists, and used by
     * countReversedCrossings to order edges before the reversed count.
     */
    private Comparator forwardCostComparator;
    private Comparator backwardCostComparator;


    LayoutGraph graph;
    int layerCount;
    // int -> NodeList
    NodeList[] layers;
    private Random2 random;
    /**
     * Milliseconds allowed since startTime; checked only between sweeps and between restarts, so a
     * single sweep can run past it.
     */
    private long timeLimit = 1000L;
    private long startTime;
    /**
     * Reused lists of open entries for crossingsBetween and reversedCrossingsBetween; both are
     * cleared at the start of every layer pair.
     */
    private LinkedItemList scratchA;
    private LinkedItemList scratchB;
    // Edge -> ListCell (for the reversed crossing count)
    private ListCell[] edgeCells;
    /**
     * Crossing count of the order that the last route call left in the layers.
     */
    private int crossingCount;
    /**
     * Selects barycenter or median in the sweeps; any other value leaves the node's previous
     * barycenters entry in place before the tie term is added.
     */
    private byte costMode = 0;
    /**
     * When set, minimizeCrossings follows the sweeps with repeated chain alignment for as long as
     * it lowers the count.
     */
    private boolean keepBest = false;
    /**
     * When set, each layer step of a sweep also re-sorts incident edges and runs transpose, and
     * every sweep ends with sweepAll.
     */
    private boolean finalPass = true;
    private boolean dirty = false;
    private final static boolean DEBUG = false;
    /**
     * These four arrays are indexed by edge index. upClass holds the side code of the source port
     * and downClass that of the target port. The ranks order the strongly constrained edges of one
     * node and class starting at 1, while 0 marks a weak or missing constraint. All four stay null
     * when neither port constraint provider exists, and every reader checks for null first.
     */
    int[] upClass;
    int[] downClass;
    int[] upRank;
    int[] downRank;
    /**
     * Side codes are ordered north, west, neutral, east, so a plain difference of two codes orders
     * edges left to right, and adding 2 maps a code onto the indices 0..3 of sideCounts.
     */
    static final int NORTH_CODE = -2;
    static final int WEST_CODE = -1;
    static final int NEUTRAL_CODE = 0;
    static final int EAST_CODE = 1;
    /**
     * Key of the node data provider holding group ids; only values that are Numbers count as a
     * group, and anything else leaves the node ungrouped.
     */
    public static final Object GROUP_KEY = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";
    private boolean grouped = false;
    /**
     * Per layer, the ascending ids of groups that have at least two nodes in that layer, or null
     * when no group repeats there.
     */
    private int[][] groupIds;
    /**
     * Node index to group id, or Integer.MIN_VALUE when the node is not one of several members of
     * a group in its layer.
     */
    private int[] nodeGroups;
    /**
     * inEdgeComparator is passed to sortOutEdges and outEdgeComparator to sortInEdges throughout.
     * Both are built over positions, so the edge order goes stale whenever positions change.
     */
    Comparator inEdgeComparator;
    Comparator outEdgeComparator;
    /**
     * Comparators over positions that are handed to graph.sortEdges in initialize and resetLayers.
     */
    private Comparator initialOrder;
    private Comparator tieOrder;
    public final static byte BARYCENTER_MODE = 0;
    public final static byte MEDIAN_MODE = 1;
    int iteration;
    /**
     * Counts, per class code plus 2, the edges that one node opened during a single
     * reversedNodeCrossings call; reset at the start of each call.
     */
    final int[] sideCounts = new int[4];
    private static final int UNIT_STEP = 1;
    private static final int NEGATIVE_UNIT_STEP = -1;
    private int groupCountCache = -1;
    /**
     * Number of restart attempts that route makes after the first minimization.
     */
    private int maxIterations = 40;


    public void setFinalPass(boolean finalPass) {
        this.finalPass = finalPass;
    }
    public boolean isFinalPass() {
        return finalPass;
    }

    public void setCostMode(byte costMode) {
        this.costMode = costMode;
    }
    public byte getCostMode() {
        return costMode;
    }

    public void setKeepBest(boolean keepBest) {
        this.keepBest = keepBest;
    }
    public boolean isKeepBest() {
        return keepBest;
    }
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }
    public int getCrossingCount() {
        return crossingCount;
    }
    /**
     * Copies settings only when other is a PointPath; any other router leaves this one unchanged.
     */
    public void copySettings(EdgeRouter other) {
        if (other instanceof PointPath) {
            PointPath o1 = (PointPath) other;
            setKeepBest(o1.isKeepBest());
            setFinalPass(o1.isFinalPass());
            setGrouped(o1.isGrouped());
            setTimeLimit(o1.getTimeLimit());
            setCostMode(o1.getCostMode());
            setKeepBest(o1.isKeepBest());
        }
    }
    /**
     * Returns one NodeList per layer in the chosen order and leaves the best crossing count in
     * crossingCount. All working state is rebuilt by initialize and released by finish, so each
     * call starts from scratch.
     */
    public NodeList[] route(LayoutGraph graph, NodeMap layerIndexMap, int layerCount) {
        boolean flag = Config.flag;

        // Must come first: it records startTime, which the time limit counts from, and allocates
        // every array that later steps index by node or edge.
        initialize(graph, layerIndexMap, layerCount);

        iteration = 0;
        // Fills the layers by a depth-first walk without randomizing the edge order first, so the
        // first attempt starts from the order set up in initialize.
        resetLayers(false);
        // Needs the layers filled, because group membership is judged per layer.
        createGroupData();
        int best = minimizeCrossings();
        // A count of zero cannot improve, so restarts are only tried when crossings remain and
        // time is left.
        if (isWithinTimeLimit() && best > 0) {
            // Backup of the best order found so far
            int[] saved = copyOrder();
            int attempt = 0;
            while (attempt < maxIterations && best > 0 && isWithinTimeLimit()) {
                // Attempts cycle in fours. When the low two bits are 0 or 1, the layers are
                // rebuilt from a randomized edge order; when they are 2 or 3, the layer contents
                // are kept and each layer is shuffled by random keys. For example, attempts 4 and
                // 5 rebuild, and 6 and 7 shuffle.
                if ((attempt & 0x3) < 2) {
                    resetLayers(true);
                } else {
                    // Create a new random order
                    for (int j = 0; j < barycenters.length; j++) {
                        // sortLayer then writes the new slots into positions, so the random floats
                        // only decide the order.
                        barycenters[j] = random.nextFloat();
                    }
                    for (int j = 0; j < layers.length; j++) {
                        sortLayer(layers[j], barycenterComparator);
                    }
                }

                int next = minimizeCrossings();

                // Only a strictly smaller count replaces the saved order, so on ties the earlier
                // order wins.
                if (next < best) {
                    // Next order is better: save it
                    saveOrder(saved);
                    best = next;
                }
                attempt++;
                if (flag) {
                    break;
                }
            }
            // Restore the best order
            restoreOrder(saved);
            // restoreOrder only rewrites positions; this reorders the layer cells to match, which
            // works because every layer still holds the same nodes.
            syncNodeBuffer();
        }

        // When restarts were skipped, best is the count of the single minimization.
        crossingCount = best;

        return finish();
    }


    /**
     * Builds groupIds and nodeGroups in two passes over the layers, and does nothing when no group
     * provider was found. For example, a layer whose nodes carry groups 3, 3 and 5 gets groupIds
     * {3}, and the node of group 5 is left at MIN_VALUE because it is alone in that layer.
     */
    void createGroupData() {
        if (!grouped) {
            return;
        }
        nodeGroups = new int[graph.nodeCount()];
        // Nodes whose group value is not a Number are never touched again below, so they stay at
        // MIN_VALUE.
        Arrays.fill(nodeGroups, Integer.MIN_VALUE);
        groupIds = new int[layers.length][];

        // Collect the ids of the groups that occur more than once in a layer
        for (int i = 0; i < layers.length; i++) {
            Set groups = new HashSet();
            Set duplicateGroups = new HashSet();
            for (NodeCursor nc = layers[i].nodeCursor(); nc.valid(); nc.next()) {
                Object g = groupValue(nc.current());
                // Check if the node belongs to a group
                if (g instanceof Number) {
                    Integer gid = new Integer(((Number) g).intValue());
                    if (!groups.add(gid)) {
                        // This group is in this layer at least twice
                        duplicateGroups.add(gid);
                    }
                }
            }
            // A layer without repeated groups keeps a null entry, which arrangeGroup and the
            // second pass treat as no groups there.
            if (duplicateGroups.size() > 0) {
                List sortedGroupIds = new ArrayList(duplicateGroups);
                // Sort for later binary searches
                Collections.sort(sortedGroupIds);
                groupIds[i] = new int[sortedGroupIds.size()];
                for (int j = 0; j < sortedGroupIds.size(); j++) {
                    groupIds[i][j] = ((Integer) sortedGroupIds.get(j)).intValue();
                }
            }
        }

        for (int i = 0; i < layers.length; i++) {
            for (NodeCursor nc = layers[i].nodeCursor(); nc.valid(); nc.next()) {
                Node n = nc.current();
                Object g = groupValue(n);
                if (g instanceof Number) {
                    // Only groups with several nodes in this layer are kept
                    if (groupIds[i] != null && Arrays.binarySearch(groupIds[i], ((Number) g).intValue()) >= 0) {
                        nodeGroups[n.index()] = ((Number) g).intValue();
                    } else {
                        nodeGroups[n.index()] = Integer.MIN_VALUE;
                    }
                }
            }
        }
    }


    /**
     * Derives a side code and a rank for each edge, at its source port (upClass, upRank) and at
     * its target port (downClass, downRank), from the port constraint providers. Weak constraints
     * set only the class. Strong ones also join a per-node list for their side, which is sorted by
     * port coordinate and numbered so that edges sharing a coordinate share a rank. Every reader
     * of these arrays depends on the reset to null when no provider exists.
     */
    private void computeEdgeClasses() {
        downClass = null;
        upClass = null;
        downRank = null;
        upRank = null;
        DataProvider sourceConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        DataProvider targetConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        if (sourceConstraints == null && targetConstraints == null) {
            return;
        }
        // Scratch large enough for any node's edge list, since it is sized by edge slots; only the
        // first size entries are sorted each time.
        Edge[] buffer = new Edge[graph.edgeSlots()];
        List eastEdges = new ArrayList(31);
        List westEdges = new ArrayList(31);
        List neutralEdges = new ArrayList(31);
        List northSouthEdges = new ArrayList(31);
        // Created whenever either provider exists, though countCrossings only uses them when both
        // class arrays are present.
        forwardCostComparator = new ForwardCostComparator();
        backwardCostComparator = new BackwardCostComparator();

        // primaryCmp compares port x and secondaryCmp port y, both in descending order; on the
        // source side they read source ports, and on the target side target ports.
        BarycenterComparator primaryCmp;
        BarycenterComparator secondaryCmp;

        if (sourceConstraints != null) {
            primaryCmp = new BarycenterComparator(true, true);
            secondaryCmp = new BarycenterComparator(true, false);
            upClass = new int[graph.edgeCount()];
            upRank = new int[graph.edgeCount()];
            for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
                Node n = nc.current();
                eastEdges.clear();
                westEdges.clear();
                neutralEdges.clear();
                northSouthEdges.clear();
                for (Edge e1 = n.firstOutEdge(); e1 != null; e1 = e1.nextOutEdge()) {
                    PortConstraint pc1 = (PortConstraint) sourceConstraints.get(e1);
                    // A missing or weak constraint gets a class but stays out of the rank lists,
                    // so its rank keeps the array's initial 0.
                    if (pc1 == null || !pc1.isStrong()) {
                        // Weak constraints only determine the class
                        if (pc1 == null) {
                            upClass[e1.index()] = NEUTRAL_CODE;
                        } else if (pc1.isEast()) {
                            upClass[e1.index()] = EAST_CODE;
                        } else if (pc1.isWest()) {
                            upClass[e1.index()] = WEST_CODE;
                        } else if (pc1.isNorth()) {
                            upClass[e1.index()] = NORTH_CODE;
                        } else {
                            upClass[e1.index()] = NEUTRAL_CODE;
                        }
                    } else if (pc1.isEast()) {
                        upClass[e1.index()] = EAST_CODE;
                        eastEdges.add(e1);
                    } else if (pc1.isWest()) {
                        upClass[e1.index()] = WEST_CODE;
                        westEdges.add(e1);
                    } else if (pc1.isNorth()) {
                        upClass[e1.index()] = NORTH_CODE;
                        northSouthEdges.add(e1);
                    } else {
                        upClass[e1.index()] = NEUTRAL_CODE;
                        neutralEdges.add(e1);
                    }
                }

                // East source ports are sorted by descending y and numbered from the front, so the
                // highest port gets rank 1. For ys 5, 5, 2 the ranks are 1, 1, 2; the first
                // comparison against -Double.MAX_VALUE always starts rank 1.
                if (eastEdges.size() > 0) {
                    eastEdges.toArray(buffer);
                    Arrays.sort(buffer, 0, eastEdges.size(), secondaryCmp);
                    int rank = 0;
                    double lastY = -Double.MAX_VALUE;
                    for (int i = 0; i < eastEdges.size(); i++) {
                        Edge ee = buffer[i];

                        double y = graph.getSourcePort(ee).y;
                        if (y != lastY) {
                            lastY = y;
                            rank++;
                        }
                        upRank[ee.index()] = rank;
                    }
                }

                // West source ports use the same descending-y sort but are numbered from the back,
                // so the lowest port gets rank 1; ys 5, 2, 2 give ranks 2, 1, 1.
                if (westEdges.size() > 0) {
                    westEdges.toArray(buffer);
                    Arrays.sort(buffer, 0, westEdges.size(), secondaryCmp);
                    int rank = 0;
                    double lastY = -Double.MAX_VALUE;
                    for (int i = westEdges.size() - 1; i >= 0; i--) {
                        Edge ee = buffer[i];

                        double y = graph.getSourcePort(ee).y;
                        if (y != lastY) {
                            lastY = y;
                            rank++;
                        }
                        upRank[ee.index()] = rank;
                    }
                }

                // Neutral source ports are sorted by descending x and numbered from the back, so
                // the leftmost port is rank 1.
                if (neutralEdges.size() > 0) {
                    neutralEdges.toArray(buffer);
                    Arrays.sort(buffer, 0, neutralEdges.size(), primaryCmp);
                    int rank = 0;
                    double lastX = -Double.MAX_VALUE;
                    for (int i = neutralEdges.size() - 1; i >= 0; i--) {
                        Edge ee = buffer[i];
                        double x = graph.getSourcePort(ee).x;
                        if (x != lastX) {
                            lastX = x;
                            rank++;
                        }
                        upRank[ee.index()] = rank;
                    }
                }

                // North source ports are sorted by descending x and numbered from the front, so
                // the rightmost port is rank 1.
                if (northSouthEdges.size() > 0) {
                    northSouthEdges.toArray(buffer);
                    Arrays.sort(buffer, 0, northSouthEdges.size(), primaryCmp);
                    int rank = 0;
                    double lastX = -Double.MAX_VALUE;
                    for (int i = 0; i < northSouthEdges.size(); i++) {
                        Edge ee = buffer[i];

                        double x = graph.getSourcePort(ee).x;

                        if (x != lastX) {
                            lastX = x;
                            rank++;
                        }
                        upRank[ee.index()] = rank;
                    }
                }
            }
        }

        // With only source constraints, downClass and downRank stay null and the target side is
        // skipped.
        if (targetConstraints == null) {
            return;
        }
        primaryCmp = new BarycenterComparator(false, true);
        secondaryCmp = new BarycenterComparator(false, false);
        downClass = new int[graph.edgeCount()];
        downRank = new int[graph.edgeCount()];
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node n = nc.current();
            eastEdges.clear();
            westEdges.clear();
            neutralEdges.clear();
            northSouthEdges.clear();
            for (Edge e1 = n.firstInEdge(); e1 != null; e1 = e1.nextInEdge()) {
                PortConstraint pc1 = (PortConstraint) targetConstraints.get(e1);
                if (pc1 == null || !pc1.isStrong()) {
                    // Weak constraints only determine the class
                    if (pc1 == null) {
                        downClass[e1.index()] = NEUTRAL_CODE;
                    } else if (pc1.isEast()) {
                        downClass[e1.index()] = EAST_CODE;
                    } else if (pc1.isWest()) {
                        downClass[e1.index()] = WEST_CODE;
                    } else if (pc1.isSouth()) {
                        // On the target side a south port takes NORTH_CODE, so it sorts before
                        // west just as a north port does on the source side.
                        downClass[e1.index()] = NORTH_CODE;
                    } else {
                        downClass[e1.index()] = NEUTRAL_CODE;
                    }
                } else if (pc1.isEast()) {
                    downClass[e1.index()] = EAST_CODE;
                    eastEdges.add(e1);
                } else if (pc1.isWest()) {
                    downClass[e1.index()] = WEST_CODE;
                    westEdges.add(e1);
                } else if (pc1.isSouth()) {
                    downClass[e1.index()] = NORTH_CODE;
                    northSouthEdges.add(e1);
                } else {
                    downClass[e1.index()] = NEUTRAL_CODE;
                    neutralEdges.add(e1);
                }
            }
            // Target-side numbering mirrors the source side for east and west. East target ports
            // are numbered from the back of the descending-y order, so the lowest y is rank 1.
            // West ones are numbered from the front, so the highest y is rank 1. Neutral and south
            // follow the same rules as neutral and north at the source.
            if (eastEdges.size() > 0) {
                eastEdges.toArray(buffer);
                Arrays.sort(buffer, 0, eastEdges.size(), secondaryCmp);
                int rank = 0;
                double lastY = -Double.MAX_VALUE;
                for (int i = eastEdges.size() - 1; i >= 0; i--) {
                    Edge ee = buffer[i];

                    double y = graph.getTargetPort(ee).y;
                    if (y != lastY) {
                        lastY = y;
                        rank++;
                    }
                    downRank[ee.index()] = rank;
                }
            }

            if (westEdges.size() > 0) {
                westEdges.toArray(buffer);
                Arrays.sort(buffer, 0, westEdges.size(), secondaryCmp);
                int rank = 0;
                double lastY = -Double.MAX_VALUE;
                for (int i = 0; i < westEdges.size(); i++) {
                    Edge ee = buffer[i];

                    double y = graph.getTargetPort(ee).y;
                    if (y != lastY) {
                        lastY = y;
                        rank++;
                    }
                    downRank[ee.index()] = rank;
                }
            }

            if (neutralEdges.size() > 0) {
                neutralEdges.toArray(buffer);
                Arrays.sort(buffer, 0, neutralEdges.size(), primaryCmp);
                int rank = 0;
                double lastX = -Double.MAX_VALUE;
                for (int i = neutralEdges.size() - 1; i >= 0; i--) {
                    Edge ee = buffer[i];

                    double x = graph.getTargetPort(ee).x;
                    if (x != lastX) {
                        lastX = x;
                        rank++;
                    }
                    downRank[ee.index()] = rank;
                }
            }

            if (northSouthEdges.size() > 0) {
                northSouthEdges.toArray(buffer);
                Arrays.sort(buffer, 0, northSouthEdges.size(), primaryCmp);
                int rank = 0;
                double lastX = -Double.MAX_VALUE;
                for (int i = 0; i < northSouthEdges.size(); i++) {
                    Edge ee = buffer[i];

                    double x = graph.getTargetPort(ee).x;
                    if (x != lastX) {
                        lastX = x;
                        rank++;
                    }
                    downRank[ee.index()] = rank;
                }
            }
        }
    }


    /**
     * Prepares all per-call state: the layer lists, the node- and edge-indexed arrays, the
     * comparators and the port classes. Arrays indexed by n.index() assume node indices run from 0
     * to nodeCount-1. The edge comparators are chosen only after computeEdgeClasses, because the
     * position comparators read the class and rank arrays.
     */
    void initialize(LayoutGraph graph, NodeMap layerIndexMap, int layerCount) {
        boolean flag = Config.flag;

        startTime = System.currentTimeMillis();

        this.graph = graph;
        layerIndices = layerIndexMap;
        scratchA = new LinkedItemList();
        scratchB = new LinkedItemList();

        this.layerCount = layerCount;
        // Set up the barycenter comparator to refer to the barycenter map
        barycenterComparator =  new Comparator() {
            public int compare(Object o1, Object o2) {
                float f = barycenters[((Node) o1).index()] - barycenters[((Node) o2).index()];
                if (f > 0.0F) return 1;
                if (f < 0.0F) return -1;
                return 0;
            }
        };


        random = new Random2(666L);
        layers = new NodeList[layerCount];
        // Initialize the layers
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new NodeList();
        }
        // Init position map
        positions = new int[this.graph.nodeCount()];
        // Initialize the node buffer
        nodeBuffer = new Node[this.graph.nodeCount()];
        // One slot more than the node count; only node indices are written.
        barycenters = new float[this.graph.nodeCount() + 1];
        // Largest in- or out-degree of any node, used to size medianBuffer.
        int maxDeg = 0;
        for (NodeCursor nc = this.graph.nodes(); nc.valid(); nc.next()) {
            Node n = nc.current();
            maxDeg = Math.max(maxDeg, Math.max(n.inDegree(), n.outDegree()));
        }
        edgeCells = new ListCell[this.graph.edgeSlots()];
        // Build one detached cell per edge, used for the reversed crossing count
        LinkedItemList li = new LinkedItemList();
        // Each edge gets its own detached cell with a null value. reversedNodeCrossings links the
        // cell into a scratch list when it reaches the first end of the edge and sets its value to
        // the edge, then clears the value at the second end. A null value therefore means the edge
        // is not open.
        for (EdgeCursor ec = this.graph.edges(); ec.valid(); ec.next()) {
            Edge e = ec.current();
            ListCell cell = li.prependNode(e);
            cell.setValue(null);
            edgeCells[e.index()] = cell;
            li.removeFirst();
        }
        medianBuffer = new float[maxDeg + 2];
        // Init crossing support map
        nodeCells = new ListCell[this.graph.nodeCount()];
        initialOrder = new NodeOrder(positions, (byte) 3);
        tieOrder = new NodeOrder(positions, (byte) 4);

        // Set from the presence of the group provider, which overrides any earlier setGrouped
        // value for this call.
        grouped = this.graph.getDataProvider(GROUP_KEY) != null;

        // positions is still all zero here, so this edge sort happens before any layer order
        // exists.
        this.graph.sortEdges(tieOrder, initialOrder);

        computeEdgeClasses();
        // With source constraints, outEdgeComparator, which sortIncidentEdges applies to in-edge
        // lists, becomes ReversePositionComparator. With target constraints, inEdgeComparator
        // becomes PositionComparator. Either way, edges meeting at the same neighbor are also
        // ordered by port class and rank; without constraints, NodeOrder instances are used.
        if (upRank == null) {
            outEdgeComparator = new NodeOrder(positions, (byte) 1);
        } else {
            outEdgeComparator = new ReversePositionComparator();
        }
        if (downRank == null) {
            inEdgeComparator = new NodeOrder(positions, (byte) 0);
        } else {
            inEdgeComparator = new PositionComparator();
        }

        if (LinkedItemList.debugMode) {
            Config.flag = !flag;
        }

    }

    /**
     * Drops references to the working data and hands the layer array to the caller; a later route
     * call rebuilds everything through initialize.
     */
    NodeList[] finish() {
        // Release the working data
        layerIndices = null;
        nodeCells = null;
        nodeBuffer = null;
        barycenters = null;
        medianBuffer = null;
        barycenterComparator = null;
        outEdgeComparator = null;
        inEdgeComparator = null;
        graph = null;
        NodeList[] result = layers;
        layers = null;
        nodeGroups = null;
        scratchA = null;
        scratchB = null;
        forwardCostComparator = null;
        backwardCostComparator = null;
        return result;
    }
    /**
     * Returns false only once more than timeLimit milliseconds have passed since initialize;
     * elapsed time exactly equal to the limit still counts as within it.
     */
    private boolean isWithinTimeLimit() {
        if (System.currentTimeMillis() - startTime > timeLimit) {
            return false;
        }
        return true;
    }
    /**
     * Gives every node a random integer key in barycenters, then re-sorts incident edges by the
     * key of each edge's source and of its target respectively. The following depth-first fill
     * therefore starts from a different edge order.
     */
    private void initRandomOrder() {
        boolean flag = Config.flag;

        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            barycenters[nc.current().index()] = random.nextInt();
            if (flag) {
                return;
            }
        }
        // Sort the edges due to changed values in the barycenter map
        graph.sortEdges(new Comparator() {
            public int compare(Object o1, Object o2) {
                int ka = (int) barycenters[((Edge) o1).source().index()];
                int kb = (int) barycenters[((Edge) o2).source().index()];
                return ka < kb ? -1 : (ka > kb ? 1 : 0);
            }
        }, new Comparator() {
            public int compare(Object o1, Object o2) {
                int ka = (int) barycenters[((Edge) o1).target().index()];
                int kb = (int) barycenters[((Edge) o2).target().index()];
                return ka < kb ? -1 : (ka > kb ? 1 : 0);
            }
        });
    }


    /**
     * Empties every layer and refills it in depth-first visit order, appending each node to the
     * layer given by layerIndices, then numbers each layer 0..size-1 in append order. When reset
     * is set, the edge order is randomized first.
     */
    void resetLayers(boolean reset) {
        boolean flag = Config.flag;

        // Clear layers
        for (int i = 0; i < layers.length; i++) {
            layers[i].clear();
        }
        if (reset) {
            // The order information is replaced by a random one
            initRandomOrder();
            // Positions are zeroed after the random keys are assigned and before the second edge
            // sort, so no slot from the previous order survives.
            Arrays.fill(positions, 0);
            graph.sortEdges(null, initialOrder);
        }

        // Scan for a node in the topmost layer
        Node root = graph.firstNode();
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            if (layerIndices.getInt(root) > layerIndices.getInt(nc.current())) {
                root = nc.current();
                if (layerIndices.getInt(root) == 0) {
                    break;
                }
            }
            if (flag) {
                break;
            }
        }

        // Fill the layers in depth first order
        DepthFirstSearch layerer = new DepthFirstSearch() {
            public void onNodeEntered(Node node, int number) {
                int layer = layerIndices.getInt(node);
                layers[layer].appendNode(node);
            }
        };
        layerer.setMarksPreset(false);
        layerer.setVisitAll(true);
        layerer.searchFrom(graph, root);
        // The walk only appends, so positions must be rebuilt from the new cell order.
        renumberAll();
    }

    // Resets the incident edge order of all nodes
    private void sortEdges() {
        // Rebuilds every incident edge list from the current positions; the counters assume lists
        // ordered this way.
        graph.sortEdges(outEdgeComparator, inEdgeComparator);
    }

    /**
     * Sums crossings over all neighboring layer pairs, plus crossings between edges of one node
     * that leave or enter through different port sides.
     */
    int countCrossings() {
        // When both class arrays exist, only the reversed counter runs, which folds the port sides
        // into its edge order.
        if (upClass != null && downClass != null) {
            return countReversedCrossings();
        }
        // sort all edges
        sortEdges();

        // simple crossings
        int crossings = 0;
        for (int i = 1; i < layers.length; i++) {
            crossings += crossingsBetween(layers[i - 1], layers[i]);
        }

        // crossings caused by port classes at the same node
        int portCrossings = 0;
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node n = nc.current();

            // For each node's out-edges in list order, an edge of a lower class than edges already
            // seen crosses each of them. For classes east, neutral, west in that order, the
            // neutral edge adds 1 and the west edge adds 2, for 3 in all; north is counted like
            // west.
            if (upClass != null) {
                int eastCount = 0;
                int westCount = 0;
                int neutralCount = 0;
                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                    switch (upClass[e.index()]) {
                        case NORTH_CODE:
                        case WEST_CODE:
                            westCount++;
                            portCrossings += neutralCount + eastCount;
                            break;
                        case NEUTRAL_CODE:
                            neutralCount++;
                            portCrossings += eastCount;
                            break;
                        case EAST_CODE:
                            eastCount++;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (downClass != null) {
                int eastCount = 0;
                int westCount = 0;
                int neutralCount = 0;
                for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                    switch (downClass[e.index()]) {
                        case NORTH_CODE:
                        case WEST_CODE:
                            westCount++;
                            portCrossings += neutralCount + eastCount;
                            break;
                        case NEUTRAL_CODE:
                            neutralCount++;
                            portCrossings += eastCount;
                            break;
                        case EAST_CODE:
                            eastCount++;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        crossings += portCrossings;
        return crossings;
    }

    /**
     * Walks both layers in lockstep, taking the upper node of each index before the lower one.
     * Each edge is opened at whichever end the walk reaches first and closed at the other. On
     * closing, it crosses every edge still open in front of it in the same list and every edge
     * open in the other list. scratchB gathers entries opened from the upper layer and scratchA
     * those opened from the lower one. Example: edges u0-v1 and u1-v0 give one crossing, found
     * when u1 closes its entry while v1's entry is still open.
     */
    private int crossingsBetween(LinkedItemList above, LinkedItemList below) {
        ListCell cellA = above.firstCell();
        ListCell cellB = below.firstCell();
        scratchA.clear();
        scratchB.clear();
        int cc = 0;
        while (cellA != null && cellB != null) {
            cc = cc + nodeCrossings((Node) cellA.value(), scratchA, scratchB, true)
                    + nodeCrossings((Node) cellB.value(), scratchB, scratchA, false);
            cellA = cellA.next();
            cellB = cellB.next();
        }
        while (cellA != null) {
            cc += nodeCrossings((Node) cellA.value(), scratchA, scratchB, true);
            cellA = cellA.next();
        }
        while (cellB != null) {
            cc += nodeCrossings((Node) cellB.value(), scratchB, scratchA, false);
            cellB = cellB.next();
        }
        return cc;
    }


    /**
     * Closes and opens entries for one node. above is the list where the other layer opened
     * entries naming n, and below is where n opens entries for its own edges. nodeCells holds the
     * last entry naming each node, which bounds the removal scan.
     */
    private int nodeCrossings(Node n, LinkedItemList above, LinkedItemList below, boolean addEdges) {
        int casting = 0;
        int before = 0;
        int removed = 0;
        final int index = n.index();
        final int pos = positions[index];
        // Every entry naming n lies at or before nodeCells[index], so the scan stops right after
        // it. before counts the foreign entries met so far, and each removed entry adds that count
        // to removed.
        if (nodeCells[index] != null) {
            // Remove the open entries of this node and count the entries in front of them
            ListCell stop = nodeCells[index].next();
            ListCell tmp = above.firstCell();
            while (tmp != stop) {
                if (tmp.value() == n) {
                    casting++;
                    removed += before;
                    above.removeNode(tmp);
                } else {
                    before++;
                }
                tmp = tmp.next();
            }
            nodeCells[index] = null;
        }
        // Each closed edge also crosses every edge open in the other list. This is counted before
        // n opens its own entries, so those are not included.
        int result = casting * below.size() + removed;
        if (addEdges) {
            for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                Node opp = edge.target();
                int oi = opp.index();
                // An upper node opens edges whose target is at its slot or to the right, because
                // an edge to a slot on the left was already opened by its target. Since the upper
                // node of an index goes first, an edge between equal slots opens here and closes
                // at once at the lower node.
                if (positions[oi] >= pos) {
                    nodeCells[oi] = below.appendNode(opp);
                }
            }
            return result;
        }

        for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            Node opp = edge.source();
            int oi = opp.index();
            // The lower node opens only edges whose source lies strictly to the right; sources at
            // the same or a smaller slot were processed already and opened the edge themselves.
            if (positions[oi] > pos) {
                nodeCells[oi] = below.appendNode(opp);
            }
        }
        return result;
    }

    /**
     * Sorts edge lists with the cost comparators, which fold class and rank into the order, then
     * sums the reversed count over layer pairs from the bottom pair upward.
     */
    private int countReversedCrossings() {
        graph.sortEdges(forwardCostComparator, backwardCostComparator);
        int crossings = 0;
        for (int i = layers.length - 1; i > 0; i--) {
            crossings += reversedCrossingsBetween(layers[i - 1], layers[i]);
        }
        return crossings;
    }

    private int reversedCrossingsBetween(LinkedItemList above, LinkedItemList below) {
        ListCell cellA = above.firstCell();
        ListCell cellB = below.firstCell();
        scratchA.clear();
        scratchB.clear();
        int cc = 0;
        while (cellA != null && cellB != null) {
            cc = cc + reversedNodeCrossings((Node) cellA.value(), scratchA, scratchB, true)
                    + reversedNodeCrossings((Node) cellB.value(), scratchB, scratchA, false);
            cellA = cellA.next();
            cellB = cellB.next();
        }
        while (cellA != null) {
            cc += reversedNodeCrossings((Node) cellA.value(), scratchA, scratchB, true);
            cellA = cellA.next();
        }
        while (cellB != null) {
            cc += reversedNodeCrossings((Node) cellB.value(), scratchB, scratchA, false);
            cellB = cellB.next();
        }
        return cc;
    }


    /**
     * Uses the same lockstep scheme as nodeCrossings, but the open entries are the edges' own
     * cells from edgeCells. At an edge's first end its cell is appended and counted in sideCounts;
     * at its second end it is unlinked and crossings are counted. A strongly constrained edge,
     * with a rank above 0, counts the cells linked before it plus every open edge in the other
     * list. Any other edge counts earlier cells whose upper end lies further right or whose class
     * is higher, plus the other list's open edges except those this node opened in the same class.
     */
    private int reversedNodeCrossings(Node n, LinkedItemList above, LinkedItemList below, boolean addEdges) {
        final int pos = positions[n.index()];
        // Only edges opened by this node are counted here, so the counts are cleared on each call.
        sideCounts[3] = 0;
        sideCounts[2] = 0;
        sideCounts[1] = 0;
        sideCounts[0] = 0;
        int crossings = 0;
        if (addEdges) {
            for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                int ei = edge.index();
                ListCell cell = edgeCells[ei];
                if (cell.value() == null) {
                    // First end of the edge: open it
                    below.appendCell(cell);
                    cell.setValue(edge);
                    sideCounts[upClass[ei] + 2]++;
                    continue;
                }
                // Second end of the edge: close it and count the crossed open edges
                above.removeNode(cell);
                cell.setValue(null);
                if (upRank[ei] > 0) {
                    for (ListCell c = cell; c.previous() != null; c = c.previous()) {
                        crossings++;
                    }
                    crossings += below.size();
                    continue;
                }
                int cls = upClass[ei];
                for (ListCell c = cell.previous(); c != null; c = c.previous()) {
                    Edge other = (Edge) c.value();
                    if (positions[other.source().index()] > pos || upClass[other.index()] > cls) {
                        crossings++;
                    }
                }
                // The sideCounts index is class code plus 2: north 0, west 1, neutral 2, east 3.
                // Edges that this node opened in the same class start at the same node and side,
                // so they are subtracted rather than counted as crossings.
                switch (cls) {
                    case NORTH_CODE:
                        crossings = crossings + (below.size() - sideCounts[0]);
                        break;
                    case WEST_CODE:
                        crossings += below.size() - sideCounts[1];
                        break;
                    case NEUTRAL_CODE:
                        crossings += below.size() - sideCounts[2];
                        break;
                    case EAST_CODE:
                        crossings += below.size() - sideCounts[3];
                        break;
                    default:
                        break;
                }
            }
            return crossings;
        }

        // Lower-layer branch: mirrors the branch above, using in-edges, downClass, downRank and
        // the target end of the other edges.
        for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            int ei = edge.index();
            ListCell cell = edgeCells[ei];
            if (cell.value() == null) {
                below.appendCell(cell);
                cell.setValue(edge);
                sideCounts[downClass[ei] + 2]++;
                continue;
            }
            above.removeNode(cell);
            cell.setValue(null);
            if (downRank[ei] > 0) {
                for (ListCell c = cell; c.previous() != null; c = c.previous()) {
                    crossings++;
                }
                crossings += below.size();
                continue;
            }
            int cls = downClass[ei];
            for (ListCell c = cell.previous(); c != null; c = c.previous()) {
                Edge other = (Edge) c.value();
                if (positions[other.target().index()] > pos || downClass[other.index()] > cls) {
                    crossings++;
                }
            }
            switch (cls) {
                case NORTH_CODE:
                    crossings = crossings + (below.size() - sideCounts[0]);
                    break;
                case WEST_CODE:
                    crossings += below.size() - sideCounts[1];
                    break;
                case NEUTRAL_CODE:
                    crossings += below.size() - sideCounts[2];
                    break;
                case EAST_CODE:
                    crossings += below.size() - sideCounts[3];
                    break;
                default:
                    break;
            }
        }
        return crossings;
    }

    /**
     * Returns the lowest count reached and leaves positions and layer cells in that order. Each
     * sweep result is compared with the best so far. A sweep that does not improve still changes
     * the layers, which is why the best snapshot is restored afterwards.
     */
    int minimizeCrossings() {
        // Before any crossing-based cost exists, arrangeGroups splits the foreign nodes inside
        // each group evenly in front of and behind it.
        if (grouped) {
            arrangeGroups();
        }
        AlgorithmInterruptedException.check();
        int[] best = copyOrder();
        int crossings = countCrossings();
        boolean forward = true;
        int failures = 0;
        // failures is never reset, so the loop ends after four non-improving sweeps in total, not
        // four in a row; the direction flips after every sweep either way.
        while (failures < 4 && isWithinTimeLimit() && crossings > 0) {
            int next = sweep(forward);
            if (next < crossings) {
                saveOrder(best);
                crossings = next;
            } else {
                failures++;
            }
            forward = !forward;
        }
        restoreOrder(best);
        syncNodeBuffer();
        // Chain alignment runs on the restored best order and repeats while each up-then-down
        // alignment pass strictly lowers the count.
        if (keepBest && crossings > 0) {
            // Straighten chains as long as this reduces the crossings
            boolean improved = true;
            while (improved && crossings > 0) {
                alignUpChains();
                alignDownChains();
                int next = countCrossings();
                if (next < crossings) {
                    saveOrder(best);
                    crossings = next;
                } else {
                    improved = false;
                }
            }
            restoreOrder(best);
            syncNodeBuffer();
        }
        return crossings;
    }

    // Places the nodes of chains that leave a common node in the order of their first nodes
    private void alignUpChains() {
        // Aligns chains hanging below a fork. chains[f] gets one list per layer distance from fork
        // f, and levels[d] collects the edges that enter nodes d+1 layers below f. The first loop
        // goes bottom up, so the first chain node found for a fork is its deepest, and that node
        // sizes the array.
        EdgeMap chainMap = buildUpChains();
        int[] order = copyOrder();
        LinkedItemList[][] chains = new LinkedItemList[graph.nodeCount()][];
        for (int i = layers.length - 1; i >= 0; i--) {
            for (Cursor c = layers[i].cursor(); c.valid(); c.next()) {
                Node n = (Node) c.current();
                if (n.inDegree() == 1 && n.outDegree() == 1 && (!grouped || nodeGroups[n.index()] == Integer.MIN_VALUE)) {
                    Node fork = (Node) chainMap.get(n.firstOutEdge());
                    if (fork != null && chains[fork.index()] == null) {
                        LinkedItemList[] levels = chains[fork.index()] = new LinkedItemList[layerDistance(n, fork) + 1];
                        for (int j = levels.length - 1; j >= 0; j--) {
                            levels[j] = new LinkedItemList();
                        }
                    }
                }
            }
        }
        // Collect the chain edges per distance to the common node
        for (int i = 0; i < layers.length; i++) {
            for (Cursor c = layers[i].cursor(); c.valid(); c.next()) {
                Node n = (Node) c.current();
                // A chain node contributes its single in-edge. Any other node contributes the
                // in-edges that close a chain, which buildUpChains also mapped to the fork. The
                // top-down walk appends left to right within each level.
                if (n.inDegree() == 1 && n.outDegree() == 1) {
                    Node fork = (Node) chainMap.get(n.firstOutEdge());
                    if (fork == null) {
                        continue;
                    }
                    chains[fork.index()][layerDistance(n, fork) - 1].appendNode(n.firstInEdge());
                } else {
                    for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                        Node fork = (Node) chainMap.get(e);
                        if (fork != null) {
                            chains[fork.index()][layerDistance(n, fork) - 1].appendNode(e);
                        }
                    }
                }
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node n = nc.current();
            if (chains[n.index()] == null) {
                continue;
            }
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node fork = (Node) chainMap.get(e);
                if (fork == null) {
                    continue;
                }
                LinkedItemList[] levels = chains[fork.index()];
                while (levels[0].size() > 0) {
                    // Find the level where the chain ends
                    int depth = 0;
                    // Each pass takes the first edge of every level, down to the level whose edge
                    // leaves the chain. It then climbs back up: each chain node takes the old slot
                    // of the node pulled from the level at its own distance, so every node gets a
                    // slot from its own layer.
                    Edge edge = (Edge) levels[depth].firstValue();
                    Node end = edge.target();
                    while (end.inDegree() == 1 && end.outDegree() == 1) {
                        depth++;
                        edge = (Edge) levels[depth].firstValue();
                        end = edge.target();
                    }
                    ((Edge) levels[depth].removeFirst()).target();
                    depth--;
                    Node chainNode = edge.source();
                    Node reference = ((Edge) levels[depth].removeFirst()).target();
                    while (true) {
                        if (order[chainNode.index()] != order[reference.index()]) {
                            positions[chainNode.index()] = order[reference.index()];
                        }
                        chainNode = chainNode.firstInEdge().source();
                        if (--depth < 0) {
                            break;
                        }
                        reference = ((Edge) levels[depth].removeFirst()).target();
                    }
                }
            }
        }
        // positions were written directly, so the layer cells are rebuilt from them.
        syncNodeBuffer();
        graph.disposeEdgeMap(chainMap);
    }

    // Places the nodes of chains that enter a common node in the order of their last nodes
    private void alignDownChains() {
        // Mirror of alignUpChains for chains that lead up into a fork from the layers above.
        // Distances are the fork's layer minus the node's layer, the collection runs bottom up,
        // and the walk follows source ends.
        EdgeMap chainMap = buildDownChains();
        int[] order = copyOrder();
        LinkedItemList[][] chains = new LinkedItemList[graph.nodeCount()][];
        for (int i = 0; i < layers.length; i++) {
            for (Cursor c = layers[i].cursor(); c.valid(); c.next()) {
                Node n = (Node) c.current();
                if (n.inDegree() == 1 && n.outDegree() == 1 && (!grouped || nodeGroups[n.index()] == Integer.MIN_VALUE)) {
                    Node fork = (Node) chainMap.get(n.firstInEdge());
                    if (fork != null && chains[fork.index()] == null) {
                        LinkedItemList[] levels = chains[fork.index()] = new LinkedItemList[layerDistance(fork, n) + 1];
                        for (int j = levels.length - 1; j >= 0; j--) {
                            levels[j] = new LinkedItemList();
                        }
                    }
                }
            }
        }
        // Collect the chain edges per distance to the common node
        for (int i = layers.length - 1; i >= 0; i--) {
            for (Cursor c = layers[i].cursor(); c.valid(); c.next()) {
                Node n = (Node) c.current();
                if (n.inDegree() == 1 && n.outDegree() == 1) {
                    Node fork = (Node) chainMap.get(n.firstInEdge());
                    if (fork == null) {
                        continue;
                    }
                    chains[fork.index()][layerDistance(fork, n) - 1].appendNode(n.firstOutEdge());
                } else {
                    for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                        Node fork = (Node) chainMap.get(e);
                        if (fork != null) {
                            chains[fork.index()][layerDistance(fork, n) - 1].appendNode(e);
                        }
                    }
                }
            }
        }
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node n = nc.current();
            if (chains[n.index()] == null) {
                continue;
            }
            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                Node fork = (Node) chainMap.get(e);
                if (fork == null) {
                    continue;
                }
                LinkedItemList[] levels = chains[fork.index()];
                while (levels[0].size() > 0) {
                    // Find the level where the chain ends
                    int depth = 0;
                    Edge edge = (Edge) levels[depth].firstValue();
                    Node end = edge.source();
                    while (end.inDegree() == 1 && end.outDegree() == 1) {
                        depth++;
                        edge = (Edge) levels[depth].firstValue();
                        end = edge.source();
                    }
                    ((Edge) levels[depth].removeFirst()).source();
                    depth--;
                    Node chainNode = edge.target();
                    Node reference = ((Edge) levels[depth].removeFirst()).source();
                    while (true) {
                        if (order[chainNode.index()] != order[reference.index()]) {
                            positions[chainNode.index()] = order[reference.index()];
                        }
                        chainNode = chainNode.firstOutEdge().target();
                        if (--depth < 0) {
                            break;
                        }
                        reference = ((Edge) levels[depth].removeFirst()).source();
                    }
                }
            }
        }
        syncNodeBuffer();
    }

    /**
     * Positive when n lies in a lower layer than m.
     */
    private int layerDistance(Node n, Node m) {
        return layerIndices.getInt(n) - layerIndices.getInt(m);
    }

    // Maps the edges of chains that leave a node with several chains to that node
    private EdgeMap buildUpChains() {
        // Maps every edge of every chain to its fork. A chain is a path of nodes with exactly one
        // in-edge and one out-edge, and a fork needs at least two out-neighbors that are ungrouped
        // chain nodes. The edge that leaves the last chain node is mapped too. For fork F with
        // F→a→b→X, where only a and b have degree one each way, the edges F-a, a-b and b-X all map
        // to F.
        EdgeMap chainMap = GraphFactory.createEdgeMap(new Node[graph.edgeCount()]);

        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node fork = nc.current();
            if (fork.outDegree() <= 1) {
                continue;
            }
            int candidates = 0;
            for (Edge candidate = fork.firstOutEdge(); candidate != null; candidate = candidate.nextOutEdge()) {
                Node n = candidate.target();
                // n has no further connections and no group mark
                if (n.inDegree() == 1
                        && n.outDegree() == 1
                        && (!grouped || nodeGroups[n.index()] == Integer.MIN_VALUE)) {
                    candidates++;
                }
            }
            // A single chain below a fork has nothing to be aligned against.
            if (candidates <= 1) {
                continue;
            }
            for (Edge candidate = fork.firstOutEdge(); candidate != null; candidate = candidate.nextOutEdge()) {
                Edge chainEdge = candidate;
                Node middle = chainEdge.target();
                if (middle.inDegree() == 1 && middle.outDegree() == 1) {
                    while (middle.inDegree() == 1) {
                        if (middle.outDegree() != 1) {
                            break;
                        }
                        chainMap.set(chainEdge, fork);
                        chainEdge = middle.firstOutEdge();
                        middle = chainEdge.target();
                    }
                    chainMap.set(chainEdge, fork);
                }
            }
        }
        return chainMap;
    }

    // Maps the edges of chains that enter a node with several chains to that node
    private EdgeMap buildDownChains() {
        // Mirror of buildUpChains, following in-edges upward from forks that have at least two
        // chain predecessors.
        EdgeMap chainMap = GraphFactory.createEdgeMap(new Node[graph.edgeCount()]);

        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Node fork = nc.current();
            if (fork.inDegree() <= 1) {
                continue;
            }
            int candidates = 0;
            for (Edge candidate = fork.firstInEdge(); candidate != null; candidate = candidate.nextInEdge()) {
                Node n = candidate.source();
                // n has no further connections and no group mark
                if (n.inDegree() == 1
                        && n.outDegree() == 1
                        && (!grouped || nodeGroups[n.index()] == Integer.MIN_VALUE)) {
                    candidates++;
                }
            }
            if (candidates <= 1) {
                continue;
            }
            for (Edge candidate = fork.firstInEdge(); candidate != null; candidate = candidate.nextInEdge()) {
                Edge chainEdge = candidate;
                Node middle = chainEdge.source();
                if (middle.inDegree() == 1 && middle.outDegree() == 1) {
                    while (middle.inDegree() == 1) {
                        if (middle.outDegree() != 1) {
                            break;
                        }
                        chainMap.set(chainEdge, fork);
                        chainEdge = middle.firstInEdge();
                        middle = chainEdge.source();
                    }
                    chainMap.set(chainEdge, fork);
                }
            }
        }
        return chainMap;
    }
    private void assignPositions() {
        for (int i = 0; i < layers.length; i++) {
            LinkedItemList layer = layers[i];
            int[] output = random.permutation(layer.size(), 0, layer.size());
            int j = 0;
            for (ListCell lc = layer.firstCell(); lc != null; lc = lc.next()) {
                Node n = (Node) lc.value();
                nodeBuffer[output[j]] = n;
                j++;
            }
            j = 0;
            for (ListCell lc = layer.firstCell(); lc != null; lc = lc.next()) {
                Node n = nodeBuffer[j];
                lc.setValue(n);
                positions[n.index()] = j;
                j++;
            }
        }
    }

    /**
     * Runs one sweep over all layers in the given direction and returns the recounted crossings;
     * the count also re-sorts the edge lists for the new positions.
     */
    private int sweep(boolean forward) {
        if (forward) {
            // forward sweep
            for (int i = 1; i < layers.length; i++) {
                sweepFromPrevious(i);
            }
        } else {
            // backward sweep
            for (int i = layers.length - 2; i >= 0; i--) {
                sweepFromNext(i);
            }
        }
        if (finalPass) {
            sweepAll();
        }
        return countCrossings();
    }

    // Orders layer i by the positions of its neighbors in layer i - 1
    void sweepFromPrevious(int i) {
        // Orders layer i by the barycenter or median of each node's sources in layer i-1, whose
        // positions are already settled for this sweep.
        NodeList x = layers[i - 1];
        NodeList y = layers[i];
        int layer0Size = x.size();
        int layer1Size = y.size();
        for (ListCell lc = y.firstCell(); lc != null; lc = lc.next()) {
            Node n = (Node) lc.value();
            int ind = n.index();
            switch (costMode) {
                case BARYCENTER_MODE:
                    barycenters[ind] = barycenter(n, layer1Size, false, layer0Size);
                    break;
                case MEDIAN_MODE:
                    barycenters[ind] = median(n, layer1Size, false, layer0Size);
                    break;
                default:
                    break;
            }
            // Very small influence of the original order, so that nodes
            // with equal values keep their order
            barycenters[ind] += (float) positions[ind] / (layer0Size * 200);
        }
        // Worked example of the tie term: with 5 nodes above, two nodes of value 2.0 at slots 1
        // and 4 become 2.001 and 2.004, so they keep their order. The term stays below one only
        // while this layer has fewer than 200 times as many nodes as the one above.
        sortLayer(y, barycenterComparator);
        // With finalPass, the in-edge lists of the moved layer are re-sorted so that transpose
        // sees them in slot order. Afterwards, the out-edge lists of the layer above, whose
        // targets just moved, are re-sorted too.
        if (finalPass) {
            sortIncidentEdges(y, true, false);
            transpose(y, true, false);
            sortIncidentEdges(x, false, true);
        }
        // Group repair afterwards uses only in-edge costs, matching the direction of this step.
        if (grouped) {
            arrangeGroup(i, true, false);
        }
    }

    // Orders layer i by the positions of its neighbors in layer i + 1
    void sweepFromNext(int i) {
        // Mirror of sweepFromPrevious: layer i is ordered by its targets in layer i+1, and
        // transpose and group repair use out-edge costs.
        NodeList x = layers[i + 1];
        NodeList y = layers[i];
        int layer0Size = x.size();
        int layer1Size = y.size();
        for (ListCell lc = y.firstCell(); lc != null; lc = lc.next()) {
            Node n = (Node) lc.value();
            int ind = n.index();
            switch (costMode) {
                case BARYCENTER_MODE:
                    barycenters[ind] = barycenter(n, layer1Size, true, layer0Size);
                    break;
                case MEDIAN_MODE:
                    barycenters[ind] = median(n, layer1Size, true, layer0Size);
                    break;
                default:
                    break;
            }
            // Very small influence of the original order, so that nodes
            // with equal values keep their order
            barycenters[ind] += (float) positions[ind] / (layer0Size * 200);
        }
        sortLayer(y, barycenterComparator);
        if (finalPass) {
            sortIncidentEdges(y, false, true);
            // Now transpose the layer
            transpose(y, false, true);
            // Update incoming edges for the next turn
            sortIncidentEdges(x, true, false);
        }
        if (grouped) {
            arrangeGroup(i, false, true);
        }
    }
    /**
     * Median of the positions of n's neighbors on one side, nudged by port class (north -0.31,
     * west -0.3, east +0.3) and by 0.01 per rank. A west edge of rank 2 to slot 4 contributes
     * 3.72. Without edges, the node's own slot is scaled to the neighbor layer's range.
     */
    private float median(final Node n, final int nodes, final boolean fromBelow, final int range) {
        // Precondition: positions of the adjacent nodes are inited!
        int size = 0;
        if (fromBelow) {
            for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                float pos = positions[edge.target().index()];

                if (this.downClass != null) {
                    int ei = edge.index();
                    switch (this.downClass[ei]) {
                        case NORTH_CODE:
                            pos -= 0.31f;
                            break;
                        case WEST_CODE:
                            pos -= 0.3f;
                            break;
                        case EAST_CODE:
                            pos += 0.3f;
                            break;
                        default:
                            break;
                    }
                    pos += this.downRank[ei] * 0.01f;
                }
                medianBuffer[size] = pos;
                size++;
            }
        } else {
            for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                float pos = positions[edge.source().index()];

                if (this.upClass != null) {
                    int ei = edge.index();
                    switch (this.upClass[ei]) {
                        case NORTH_CODE:
                            pos -= 0.31f;
                            break;
                        case WEST_CODE:
                            pos -= 0.3f;
                            break;
                        case EAST_CODE:
                            pos += 0.3f;
                            break;
                        default:
                            break;
                    }
                    pos += this.upRank[ei] * 0.01f;
                }
                medianBuffer[size] = pos;
                size++;
            }
        }

        Arrays.sort(medianBuffer, 0, size);
        int middle = size >> 1;

        // Scaling example: range 11, nodes 6 and own slot 3 give 10*3/5 = 6.0.
        if (size == 0) {
            // No edges -> use original pos
            return (float) ((range - 1) * positions[n.index()]) / (nodes - 1);
        }
        if (size % 2 == 1) {
            // Uneven -> just return the middle
            return medianBuffer[middle];
        }
        // Two values give their mean.
        if (size == 2) {
            return (medianBuffer[0] + medianBuffer[1]) * 0.5f;
        }
        // Even -> compute weighted median
        float lDist = medianBuffer[middle - 1] - medianBuffer[0];
        // An even count above two gives a weighted median that leans toward the tighter half.
        // Sorted values 1, 2, 6, 10 give lDist 1 and rDist 4, so (2*4 + 6*1)/5 = 2.8. When both
        // spreads are zero, it falls back to the plain mean of the middle pair.
        float rDist = medianBuffer[size - 1] - medianBuffer[middle];
        if (lDist == 0.0f && rDist == 0.0f) {
            return (medianBuffer[middle - 1] + medianBuffer[middle]) * 0.5f;
        }
        return (medianBuffer[middle - 1] * rDist
                + medianBuffer[middle] * lDist) / (lDist + rDist);
    }
    /**
     * Mean of the neighbor positions on one side, with the same per-edge port nudges as median.
     * In-edges from slots 1 and 4, one of them east with rank 0, give (1 + 4 + 0.3)/2 = 2.65.
     */
    private float barycenter(final Node n, int nodes, final boolean fromBelow, int range) {
        float center = 0.0f;
        final int degree = fromBelow ? n.outDegree() : n.inDegree();
        if (degree == 0) {
            // No edges -> use original pos
            center = (float) ((range - 1) * positions[n.index()]) / (nodes - 1);
            return center;
        }
        if (fromBelow) {
            for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                center += (float) positions[edge.target().index()];

                if (this.downClass != null) {
                    int ei = edge.index();
                    switch (this.downClass[ei]) {
                        case NORTH_CODE:
                            center -= 0.31f;
                            break;
                        case WEST_CODE:
                            center -= 0.3f;
                            break;
                        case EAST_CODE:
                            center += 0.3f;
                            break;
                        default:
                            break;
                    }
                    center += this.downRank[ei] * 0.01f;
                }
            }
            center /= (float) degree;
            return center;
        }
        for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
            center += (float) positions[edge.source().index()];

            if (this.upClass != null) {
                int ei = edge.index();
                switch (this.upClass[ei]) {
                    case NORTH_CODE:
                        center -= 0.31f;
                        break;
                    case WEST_CODE:
                        center -= 0.3f;
                        break;
                    case EAST_CODE:
                        center += 0.3f;
                        break;
                    default:
                        break;
                }
                center += this.upRank[ei] * 0.01f;
            }
        }
        center /= (float) degree;
        return center;
    }

    /**
     * saveOrder copies positions into field and restoreOrder copies it back. Both copy
     * field.length entries, so field must match the node count, as copyOrder ensures.
     */
    private void saveOrder(int[] field) {
        System.arraycopy(positions, 0, field, 0, field.length);
    }
    private void restoreOrder(int[] field) {
        System.arraycopy(field, 0, positions, 0, field.length);
    }

    private int[] copyOrder() {
        int[] field = new int[positions.length];
        saveOrder(field);
        return field;
    }

    /**
     * Numbers each layer 0..size-1 in cell order.
     */
    private void renumberAll() {
        for (int i = 0; i < layers.length; i++) {
            int j = 0;
            for (ListCell lc = layers[i].firstCell(); lc != null; lc = lc.next()) {
                positions[((Node) lc.value()).index()] = j;
                j++;
            }
        }
    }
    // Reorders the cells of all layers according to the node positions
    private void syncNodeBuffer() {
        // Inverse of renumberAll: moves nodes into the cells given by their positions. Requires
        // the positions in each layer to be exactly 0..size-1, each used once.
        for (int i = 0; i < layers.length; i++) {
            LinkedItemList layer = layers[i];
            for (ListCell lc = layer.firstCell(); lc != null; lc = lc.next()) {
                Node n = (Node) lc.value();
                nodeBuffer[positions[n.index()]] = n;
            }
            // Set the layer's value of this cell according to its position
            int j = 0;
            for (ListCell lc = layer.firstCell(); lc != null; lc = lc.next()) {
                lc.setValue(nodeBuffer[j]);
                j++;
            }
        }
    }

    /**
     * Reads the layer into nodeBuffer, sorts it stably and writes it back into the same cells
     * while renumbering positions, so cells and positions agree afterwards.
     */
    private void sortLayer(LinkedItemList layer, Comparator comparator) {
        // Fill the node buffer with the nodes
        Cursor cursor = layer.cursor();
        for (int j = 0; j < layer.size(); j++) {
            nodeBuffer[j] = (Node) cursor.current();
            cursor.next();
        }

        // Sort the buffer
        Arrays.sort(nodeBuffer, 0, layer.size(), comparator);
        // Set the layer's value of this cell according to its position
        int j = 0;
        for (ListCell lc = layer.firstCell(); lc != null; lc = lc.next()) {
            lc.setValue(nodeBuffer[j]);
            positions[nodeBuffer[j].index()] = j;
            j++;
        }
    }

    private void log(String s) {
        System.out.println(s);
    }
    /**
     * Transposes every layer from top to bottom, repeating the full pass until the last layer of a
     * pass shows no strict improvement.
     */
    private void sweepAll() {
        transposeRange(0, layers.length - 1);
    }

    // Transposes the layers from index "from" to index "to"
    // until the last transposed layer shows no improvement
    void transposeRange(int from, int to) {
        // Covers an ascending range when from <= to, and otherwise walks downward from from to to.
        // Each layer's edge lists are re-sorted before transpose so that the crossing helpers see
        // them in slot order.
        if (from <= to) {
            boolean transposed = true;
            while (transposed) {
                transposed = false;
                for (int index = from; index <= to; index++) {
                    NodeList y = layers[index];
                    sortIncidentEdges(y);
                    transposed = this.transpose(y, true, true);
                }
            }
            return;
        }
        boolean transposed = true;
        while (transposed) {
            transposed = false;
            for (int index = from; index >= to; index--) {
                NodeList y = layers[index];
                sortIncidentEdges(y);
                transposed = this.transpose(y, true, true);
            }
        }
    }
    // Sorts the incident edges of all nodes in the specified layer
    private void sortIncidentEdges(NodeList layer) {
        // Re-sorts both edge lists of every node in the layer with the current comparators.
        for (NodeCursor nc = layer.nodeCursor(); nc.valid(); nc.next()) {
            nc.current().sortOutEdges(inEdgeComparator);
            nc.current().sortInEdges(outEdgeComparator);
        }
    }
    // Sorts the incoming (top) and/or outgoing (bottom) edges of all nodes in the specified layer
    private void sortIncidentEdges(NodeList layer, boolean top, boolean bottom) {
        for (NodeCursor nc = layer.nodeCursor(); nc.valid(); nc.next()) {
            if (bottom) {
                nc.current().sortOutEdges(inEdgeComparator);
            }
            if (top) {
                nc.current().sortInEdges(outEdgeComparator);
            }
        }
    }

    // Swaps neighboring nodes of the layer where this reduces crossings
    boolean transpose(NodeList layer, boolean incoming, boolean outgoing) {
        // Tries to swap each pair of neighbors, first left to right and then right to left. A swap
        // exchanges both positions and cell values so they stay in step. The moved node is then
        // compared with its next neighbor, so one node can travel several slots in one pass.
        // Returns true only if some swap strictly lowered the count. Swaps on ties, made only when
        // both edge directions are weighed, do not set it, so they cannot keep transposeRange
        // looping.
        int cc1;
        int cc2;
        boolean transposed = false;

        // Access the nodes from left to right
        ListCell cell1 = layer.firstCell();
        for (int i = 0; i < layer.size() - 1; i++) {
            ListCell prevCell = cell1;
            cell1 = prevCell.next();
            Node node1 = (Node) prevCell.value();
            Node node2 = (Node) cell1.value();
            if (this.grouped) {
                // Two ungrouped nodes may swap, as may two of the same group; a grouped node never
                // swaps with an ungrouped one or with another group.
                int g1 = nodeGroups[node1.index()];
                int g2 = nodeGroups[node2.index()];
                if ((g1 != Integer.MIN_VALUE || g2 != Integer.MIN_VALUE) && g1 != g2) {
                    // Nodes of different groups are not swapped
                    continue;
                }
            }

            cc1 = 0;
            cc2 = 0;

            // cc1 counts crossings with node1 left of node2, and cc2 with them swapped. When only
            // in-edges are weighed and cc1 is zero, no swap can win, so cc2 is not computed.
            if (incoming) {
                cc1 = crossingsIn(node1, node1.firstInEdge(), node2, node2.firstInEdge());
                if (outgoing || cc1 > 0) {
                    cc2 = crossingsIn(node2, node2.firstInEdge(), node1, node1.firstInEdge());
                }
            }
            if (outgoing) {
                cc1 += crossingsOut(node1, node1.firstOutEdge(), node2, node2.firstOutEdge());
                if (incoming || cc1 > 0) {
                    cc2 += crossingsOut(node2, node2.firstOutEdge(), node1, node1.firstOutEdge());
                }
            }
            // For example, cc1 3 and cc2 1 swaps and marks an improvement; cc1 2 and cc2 2 swaps
            // only when incoming and outgoing are both set.
            if (cc1 > cc2 || incoming && outgoing && cc2 == cc1) {
                if (cc1 > cc2) {
                    transposed = true;
                }
                // Exchange the positions
                int tmp = positions[node1.index()];
                positions[node1.index()] = positions[node2.index()];
                positions[node2.index()] = tmp;

                cell1.setValue(node1);
                prevCell.setValue(node2);
            }
        }

        // Access the nodes from right to left
        cell1 = layer.lastCell();
        for (int i = layer.size() - 1; i > 0; i--) {
            ListCell prevCell = cell1;
            cell1 = prevCell.previous();
            Node node1 = (Node) cell1.value();
            Node node2 = (Node) prevCell.value();
            if (this.grouped) {
                int g1 = nodeGroups[node1.index()];
                int g2 = nodeGroups[node2.index()];
                if ((g1 != Integer.MIN_VALUE || g2 != Integer.MIN_VALUE) && g1 != g2) {
                    // Nodes of different groups are not swapped
                    continue;
                }
            }

            cc1 = 0;
            cc2 = 0;

            // This pass always computes both counts.
            if (incoming) {
                cc1 = crossingsIn(node1, node1.firstInEdge(), node2, node2.firstInEdge());
                cc2 = crossingsIn(node2, node2.firstInEdge(), node1, node1.firstInEdge());
            }
            if (outgoing) {
                cc1 += crossingsOut(node1, node1.firstOutEdge(), node2, node2.firstOutEdge());
                cc2 += crossingsOut(node2, node2.firstOutEdge(), node1, node1.firstOutEdge());
            }

            if (cc1 > cc2 || incoming && outgoing && cc2 == cc1) {
                if (cc1 > cc2) {
                    transposed = true;
                }
                // Exchange
                int tmp = positions[node1.index()];
                positions[node1.index()] = positions[node2.index()];
                positions[node2.index()] = tmp;

                prevCell.setValue(node1);
                cell1.setValue(node2);
            }
        }

        return transposed;
    }


    // Cached result of computeGroupCount()
    private int groupCount() {
        if (groupCountCache < 0) {
            groupCountCache = computeGroupCount();
        }
        return groupCountCache;
    }

    // Returns the highest group id plus one
    private int computeGroupCount() {
        int maxId = -1;
        for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
            Object g = groupValue(nc.current());
            if (g instanceof Number) {
                maxId = Math.max(maxId, ((Number) g).intValue());
            }
        }
        return maxId + 1;
    }


    /**
     * Called with both flags false, so every move cost is 0 and each group's foreign nodes are
     * split at the middle. Of five, the first two go in front of the group and the last three
     * behind it; a single foreign node goes behind.
     */
    private void arrangeGroups() {
        for (int i = 0; i < layers.length; i++) {
            arrangeGroup(i, false, false);
        }
    }
    // Moves the foreign nodes between the members of each group of the layer above or below the group
    private void arrangeGroup(int layerIndex, boolean tryIncomings, boolean tryOutgoings) {
        // For each repeated group of the layer, collects the foreign cells lying between its first
        // and last member. It moves each of them either in front of the first member or behind the
        // last, which makes the group contiguous. The split point bestPos is chosen from
        // groupMoveCost values cached in costs, where a negative cost favors the front.
        int[] ids = groupIds[layerIndex];
        if (ids == null) {
            return;
        }

        LinkedItemList layer = layers[layerIndex];
        LinkedItemList part1 = new LinkedItemList();
        LinkedItemList part2 = new LinkedItemList();
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            ListCell first = null;
            ListCell last = null;
            part1.clear();
            part2.clear();

            // Find the first and the last cell of the group
            for (ListCell cursor = layer.firstCell(); cursor != null; cursor = cursor.next()) {
                if (matchesGroup(id, (Node) cursor.value())) {
                    first = last = cursor;
                    for (ListCell c = cursor.next(); c != null; c = c.next()) {
                        if (matchesGroup(id, (Node) c.value())) {
                            last = c;
                        }
                    }
                    break;
                }
            }
            // first equals last when fewer than two members were found, and then there is nothing
            // to pull apart.
            if (first == last) {
                continue;
            }

            // part1 takes the cells of the group, part2 the foreign cells in between
            part1.prependNode(first);
            // part1 and part2 hold the layer's cells themselves as values, so the moves below
            // relink the original cells.
            for (ListCell cursor = first.next(); cursor != last; cursor = cursor.next()) {
                if (matchesGroup(id, (Node) cursor.value())) {
                    part1.appendNode(cursor);
                } else {
                    part2.appendNode(cursor);
                }
            }
            part1.appendNode(last);

            if (part2.size() == 0) {
                continue;
            }
            ListCell[] nodes = new ListCell[part2.size()];
            part2.toArray(nodes);
            // Caches move costs at the node's position in this array
            int[] costs = new int[nodes.length];
            // MAX_VALUE marks a cost that has not been computed yet.
            Arrays.fill(costs, Integer.MAX_VALUE);
            int lastCost = groupMoveCost(id, layer, part1, nodes[nodes.length - 1], tryIncomings, tryOutgoings);
            boolean isNegative = lastCost < 0;
            costs[nodes.length - 1] = lastCost;
            // The nodes in front of bestPos go above the group, the others below it
            int bestPos;
            // A negative last cost sends every node to the front, and a single node goes to the
            // front only if its cost is negative. If the first cost is not negative and the two
            // ends are not both zero, every node goes behind; if both ends are zero, the split
            // falls at the middle. Otherwise a binary search narrows an interval whose left end
            // has a negative cost, treating a zero cost in the left half as negative, and bestPos
            // becomes that left end.
            if (nodes.length == 1) {
                bestPos = isNegative ? 1 : 0;
            } else if (isNegative) {
                bestPos = nodes.length;
            } else {
                int min = groupMoveCost(id, layer, part1, nodes[0], tryIncomings, tryOutgoings);
                boolean minDown = min < 0;
                costs[0] = min;
                boolean minUp = costs[0] == 0 && costs[nodes.length - 1] == 0;
                if (!minDown && !minUp) {
                    bestPos = 0;
                } else {
                    if (minUp) {
                        bestPos = nodes.length / 2;
                    } else {
                        // Binary search for the position where the cost changes its sign
                        int b = nodes.length - 1;
                        int a = 0;
                        while (b - a > 1) {
                            int middle = a + (b - a) / 2;
                            min = groupMoveCost(id, layer, part1, nodes[middle], tryIncomings, tryOutgoings);
                            costs[middle] = min;
                            boolean moveRight = min == 0 ? middle < nodes.length / 2 : min < 0;
                            if (moveRight) {
                                a = middle;
                            } else {
                                b = middle;
                            }
                        }
                        bestPos = a;
                    }

                    Node curGroup = (Node) nodes[bestPos].value();
                    int bestGroup = nodeGroups[curGroup.index()];
                    // The split may land on a member of another group with a smaller id, which was
                    // arranged earlier since ids ascend. In that case it is moved to one end of
                    // that group's run so the run is not cut, and the whole run goes to whichever
                    // side its summed costs favor.
                    if (bestGroup != Integer.MIN_VALUE && bestGroup < id) {
                        // Do not split the run of the neighboring group
                        if (min > 0) {
                            while (bestPos > 0 && matchesGroup(bestGroup, (Node) nodes[bestPos - 1].value())) {
                                bestPos--;
                            }
                            if (costs[bestPos] == Integer.MAX_VALUE) {
                                costs[bestPos] = groupMoveCost(id, layer, part1, nodes[bestPos], tryIncomings, tryOutgoings);
                            }
                            if (costs[bestPos] < 0) {
                                int cost = 0;
                                int checked = bestPos;
                                while (checked < nodes.length && matchesGroup(bestGroup, (Node) nodes[checked].value())) {
                                    if (costs[checked] == Integer.MAX_VALUE) {
                                        costs[checked] = groupMoveCost(id, layer, part1, nodes[checked], tryIncomings, tryOutgoings);
                                    }
                                    cost += costs[checked];
                                    checked++;
                                }
                                if (cost < 0) {
                                    bestPos = checked;
                                }
                            }
                        } else {
                            while (bestPos < nodes.length && matchesGroup(bestGroup, (Node) nodes[bestPos].value())) {
                                bestPos++;
                            }
                            if (costs[bestPos - 1] == Integer.MAX_VALUE) {
                                costs[bestPos - 1] = groupMoveCost(id, layer, part1, nodes[bestPos - 1], tryIncomings, tryOutgoings);
                            }
                            if (costs[bestPos - 1] >= 0) {
                                int cost = 0;
                                int checked = bestPos - 1;
                                while (checked >= 0 && matchesGroup(bestGroup, (Node) nodes[checked].value())) {
                                    if (costs[checked] == Integer.MAX_VALUE) {
                                        costs[checked] = groupMoveCost(id, layer, part1, nodes[checked], tryIncomings, tryOutgoings);
                                    }
                                    cost += costs[checked];
                                    checked--;
                                }
                                if (cost > 0) {
                                    bestPos = checked + 1;
                                }
                            }
                        }
                    }
                }
            }

            // Cells in front of bestPos are linked before first one by one, keeping their order.
            // The rest are linked right after last starting from the back, which also keeps their
            // order.
            for (int j = 0; j < bestPos; j++) {
                layer.removeNode(nodes[j]);
                layer.linkBefore(nodes[j], first);
            }
            for (int j = nodes.length - 1; j >= bestPos; j--) {
                layer.removeNode(nodes[j]);
                layer.linkAfter(nodes[j], last);
            }
            // Positions are renumbered after every group because later groups and move costs read
            // them.
            renumber(layer);
        }
    }

    // Difference of the crossings with the group members when the cell is placed above and below the group
    private int groupMoveCost(int group, LinkedItemList layer, LinkedItemList l2, ListCell refNode, boolean tryIncomings, boolean tryOutgoings) {
        // Temporarily links the cell in front of the first member and counts crossings with the
        // members that were in front of it. It then links the cell behind the last member and
        // counts crossings with the remaining members, and finally relinks it before its old
        // successor. Returns the first count minus the second, so a negative value favors the
        // front. The neighbors' edge lists are re-sorted after each move because the crossing
        // helpers read them in slot order.
        if (!tryIncomings && !tryOutgoings) {
            return 0;
        }
        int outCost = 0;
        int inCost = 0;

        Node startNode = (Node) refNode.value();
        refNode.previous();
        ListCell second = refNode.next();
        // One past the cell's old slot. After the cell moves to the front, members that were in
        // front of it have shifted up by one and lie below this bound, while members behind it
        // stay at or above it. The last member always lies behind, so the first walk stops before
        // the list ends.
        int entryPos = positions[((Node) refNode.value()).index()] + 1;

        // Costs with the node directly above the group
        layer.removeNode(refNode);
        layer.linkBefore(refNode, (ListCell) l2.firstValue());
        renumber(layer);
        sortEdgesOfNode(startNode, tryIncomings, tryOutgoings);
        ListCell entry = l2.firstCell();
        while (positions[((Node) ((ListCell) entry.value()).value()).index()] < entryPos) {
            Node neighbor = (Node) ((ListCell) entry.value()).value();
            // Only count neighbors within the group
            if (matchesGroup(group, neighbor)) {
                if (tryIncomings) {
                    outCost += crossingsIn(startNode, startNode.firstInEdge(), neighbor, neighbor.firstInEdge());
                }
                if (tryOutgoings) {
                    outCost += crossingsOut(startNode, startNode.firstOutEdge(), neighbor, neighbor.firstOutEdge());
                }
            }
            entry = entry.next();
        }
        // Costs with the node directly below the group
        layer.removeNode(refNode);
        layer.linkAfter(refNode, (ListCell) l2.lastValue());
        renumber(layer);
        sortEdgesOfNode(startNode, tryIncomings, tryOutgoings);
        while (entry != null) {
            Node neighbor = (Node) ((ListCell) entry.value()).value();
            // Only count neighbors within the group
            if (matchesGroup(group, neighbor)) {
                if (tryIncomings) {
                    inCost += crossingsIn(neighbor, neighbor.firstInEdge(), startNode, startNode.firstInEdge());
                }
                if (tryOutgoings) {
                    inCost += crossingsOut(neighbor, neighbor.firstOutEdge(), startNode, startNode.firstOutEdge());
                }
            }
            entry = entry.next();
        }
        // Move back
        layer.removeNode(refNode);
        // second is the old successor; it is never null because the last member lies behind the
        // cell.
        layer.linkBefore(refNode, second);
        renumber(layer);
        sortEdgesOfNode(startNode, tryIncomings, tryOutgoings);
        return outCost - inCost;
    }

    // Resorts the edges of the neighbors with respect to the current positions
    private void sortEdgesOfNode(Node n, boolean resortIncomingEdges, boolean resortOutgoingEdges) {
        // Re-sorts the edge lists in which n appears at its neighbors, since only those depend on
        // n's new slot.
        if (resortIncomingEdges) {
            for (EdgeCursor ec = n.inEdges(); ec.valid(); ec.next()) {
                ec.current().source().sortOutEdges(inEdgeComparator);
            }
        }
        if (resortOutgoingEdges) {
            for (EdgeCursor ec = n.outEdges(); ec.valid(); ec.next()) {
                ec.current().target().sortInEdges(outEdgeComparator);
            }
        }
    }

    private void renumber(LinkedItemList layer) {
        int pos = 0;
        for (ListCell cell = layer.firstCell(); cell != null; cell = cell.next()) {
            positions[((Node) cell.value()).index()] = pos++;
        }
    }

    // Evaluates whether the specified node belongs to the specified group
    private boolean matchesGroup(int group, Node n) {
        // MIN_VALUE never matches, so two ungrouped nodes are never treated as one group.
        return group != Integer.MIN_VALUE && nodeGroups[n.index()] == group;
    }

    /**
     * Looks up the provider on each call and returns null when none is registered.
     */
    private Object groupValue(Node n) {
        DataProvider groupMap = graph.getDataProvider(GROUP_KEY);
        if (groupMap != null) {
            return groupMap.get(n);
        }
        return null;
    }

    // Counts crossing events, which may differ from the number of visual edge crossings
    private int pairCost(Node a, Node b) {
        return crossingsIn(a, a.firstInEdge(), b, b.firstInEdge())
                + crossingsOut(a, a.firstOutEdge(), b, b.firstOutEdge());
    }

    // Counts crossings of outgoing edges, with e1 left of e2
    private int crossingsOut(Node a, Edge e1, Node b, Edge e2) {
        // Counts crossings between a's and b's out-edges when a is left of b; both lists must be
        // sorted by target slot. seen is the number of b's edges ending strictly left of the
        // current a edge, and each a edge crosses all of them, so a targets 2, 5 and b targets 1,
        // 3 give 1 + 2 = 3. At a shared target, one is added when a's edge has a higher class, or
        // when the classes are equal, both ranks are set and a's rank is larger.
        int seen = 0;
        int krzs = 0;
        while (e1 != null && e2 != null) {
            int pos1 = positions[e1.target().index()];
            int pos2 = positions[e2.target().index()];

            if (downClass != null && pos1 == pos2) {
                int i1 = e1.index();
                int i2 = e2.index();
                int s1 = downClass[i1];
                int s2 = downClass[i2];
                if (s1 > s2) {
                    krzs++;
                } else if (s1 == s2) {
                    int r1 = downRank[i1];
                    int r2 = downRank[i2];
                    if (r1 != 0 && r2 != 0 && r1 > r2) {
                        krzs++;
                    }
                }
            }
            // Equal slots advance a's edge without counting b's edge there; the class check above
            // covers that case.
            if (pos1 <= pos2) {
                krzs += seen;
                e1 = e1.nextOutEdge();
                continue;
            }
            seen++;
            e2 = e2.nextOutEdge();
        }
        while (e1 != null) {
            krzs += seen;
            e1 = e1.nextOutEdge();
        }
        return krzs;
    }

    // Counts crossings of incoming edges, with e1 left of e2
    private int crossingsIn(Node a, Edge e1, Node b, Edge e2) {
        // Same merge for in-edges, keyed by source slot, with upClass and upRank checked at shared
        // sources.
        int seen = 0;
        int krzs = 0;
        while (e1 != null && e2 != null) {
            int pos1 = positions[e1.source().index()];
            int pos2 = positions[e2.source().index()];

            if (upClass != null && pos1 == pos2) {
                int i1 = e1.index();
                int i2 = e2.index();
                int s1 = upClass[i1];
                int s2 = upClass[i2];
                if (s1 > s2) {
                    krzs++;
                } else if (s1 == s2) {
                    int r1 = upRank[i1];
                    int r2 = upRank[i2];
                    if (r1 != 0 && r2 != 0 && r1 > r2) {
                        krzs++;
                    }
                }
            }
            if (pos1 <= pos2) {
                krzs += seen;
                e1 = e1.nextInEdge();
                continue;
            }
            seen++;
            e2 = e2.nextInEdge();
        }
        while (e1 != null) {
            krzs += seen;
            e1 = e1.nextInEdge();
        }
        return krzs;
    }

    public boolean isGrouped() {
        return grouped;
    }
    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    public long getTimeLimit() {
        return timeLimit;
    }
    public int getMaxIterations() {
        return maxIterations;
    }
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }


    // Orders edges by descending coordinate of their edge layout or edge info point
    class BarycenterComparator implements Comparator {
        /**
         * useEdgeLayout true reads source ports and false reads target ports; useX picks x over y.
         */
        boolean useEdgeLayout;
        boolean useX;
        BarycenterComparator(boolean useEdgeLayout, boolean useX) {
            this.useEdgeLayout = useEdgeLayout;
            this.useX = useX;
        }

        public int compare(Object o1, Object o2) {
            // The arguments are swapped here, which turns the plain difference into a descending
            // order.
            Edge e1 = (Edge) o2;
            Edge e2 = (Edge) o1;

            double d;
            if (useEdgeLayout) {
                if (useX) {
                    d = graph.getSourcePort(e1).x - graph.getSourcePort(e2).x;
                } else {
                    d = graph.getSourcePort(e1).y - graph.getSourcePort(e2).y;
                }
            } else {
                if (useX) {
                    d = graph.getTargetPort(e1).x - graph.getTargetPort(e2).x;
                } else {
                    d = graph.getTargetPort(e1).y - graph.getTargetPort(e2).y;
                }
            }
            return d > 0.0 ? 1 : (d < 0.0 ? -1 : 0);
        }
    }

    /**
     * Orders edges for countReversedCrossings by target class, then ranked edges before unranked
     * ones with the lower rank first, then source slot, then source class and rank. It reads all
     * four arrays, so it is only used when both class arrays exist. Ranks 2 and 0 give -1; ranks 3
     * and 1 give 2.
     */
    class ForwardCostComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            Edge a = (Edge) arg0;
            Edge b = (Edge) arg1;
            int ai = a.index();
            int bi = b.index();
            int adc = downClass[ai] - downClass[bi];
            if (adc != 0) {
                return adc;
            }
            int ar = downRank[ai];
            int br = downRank[bi];
            if (ar > 0) {
                if (br > 0) {
                    return ar - br;
                }
                return -1;
            }
            if (br > 0) {
                return 1;
            }
            int pa = positions[a.source().index()] - positions[b.source().index()];
            if (pa != 0) {
                return pa;
            }
            // At this point the edges start at nodes with the same position
            // Resort by upClass/upRank
            int auc = upClass[ai] - upClass[bi];
            if (auc != 0) {
                return auc;
            }
            ar = upRank[ai];
            br = upRank[bi];
            if (ar > 0) {
                if (br > 0) {
                    return ar - br;
                }
                return -1;
            }
            if (br > 0) {
                return 1;
            }
            return 0;
        }
    }
    /**
     * Mirror of ForwardCostComparator: source class and rank come first, then target slot, then
     * target class and rank.
     */
    class BackwardCostComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            Edge a = (Edge) arg0;
            Edge b = (Edge) arg1;
            int ai = a.index();
            int bi = b.index();
            int auc = upClass[ai] - upClass[bi];
            if (auc != 0) {
                return auc;
            }
            int ar = upRank[ai];
            int br = upRank[bi];
            if (ar > 0) {
                if (br > 0) {
                    return ar - br;
                }
                return -1;
            }
            if (br > 0) {
                return 1;
            }
            int pa = positions[a.target().index()] - positions[b.target().index()];
            if (pa != 0) {
                return pa;
            }
            // At this point the edges end at nodes with the same position
            // Resort by downClass/downRank
            int adc = downClass[ai] - downClass[bi];
            if (adc != 0) {
                return adc;
            }
            ar = downRank[ai];
            br = downRank[bi];
            if (ar > 0) {
                if (br > 0) {
                    return ar - br;
                }
                return -1;
            }
            if (br > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Used for out-edge lists when target constraints exist. It compares target slot first, then
     * target class and rank, then source slot. Source class and rank are compared only when
     * upClass exists, since downClass is certain to be present here but upClass is not.
     */
    class PositionComparator implements Comparator {
	    public int compare(Object arg0, Object arg1) {
	      Edge a = (Edge) arg0;
	      Edge b = (Edge) arg1;
	      // sort by position of target node
	      int pa = positions[a.target().index()] - positions[b.target().index()];
	      if (pa != 0)
	        return pa;
	      int ai = a.index();
	      int bi = b.index();
	      // Resort by downClass/downRank
          int adc = downClass[ai] - downClass[bi];
          if (adc != 0)
            return adc;
	      int ar = downRank[ai];
	      int br = downRank[bi];
	      if (ar > 0) {
	        if (br > 0)
	          return ar - br;
	        return -1;
	      }
	      if (br > 0)
	        return 1;
	      // sort by position of source node
	      int qa = positions[a.source().index()] - positions[b.source().index()];
          if (qa != 0 || upClass == null)
            return qa;
	      // Resort by upClass/upRank
          int auc = upClass[ai] - upClass[bi];
          if (auc != 0)
            return auc;
	      int as = upRank[ai];
	      int bs = upRank[bi];
	      if (as > 0) {
	        if (bs > 0)
	          return as - bs;
	        return -1;
	      }
	      if (bs > 0)
	        return 1;
	      return 0;
	    }
	  }
    /**
     * Used for in-edge lists when source constraints exist. It compares source slot, then source
     * class and rank, then target slot. Target class and rank are compared only when downClass
     * exists.
     */
    class ReversePositionComparator implements Comparator {

	    public int compare(Object arg0, Object arg1) {
	      Edge a = (Edge) arg0;
	      Edge b = (Edge) arg1;
	      // sort by position of source node
	      int pa = positions[a.source().index()] - positions[b.source().index()];
	      if (pa != 0)
	        return pa;
	      int ai = a.index();
	      int bi = b.index();
	      // Resort by upClass/upRank
          int ar = upClass[ai] - upClass[bi];
          if (ar != 0)
            return ar;
	      int ardr = upRank[ai];
	      int brdr = upRank[bi];
	      if (ardr > 0) {
	        if (brdr > 0)
	          return ardr - brdr;
	        return -1;
	      }
	      if (brdr > 0)
	        return 1;
          // sort by position of target node
          int paa = positions[a.target().index()] - positions[b.target().index()];
          if (paa != 0 || downClass == null)
            return paa;
	      // Resort by downClass/downRank
          int adc = downClass[ai] - downClass[bi];
          if (adc != 0)
            return adc;
	      int adr = downRank[ai];
	      int bdr = downRank[bi];
	      if (adr > 0) {
	        if (bdr > 0)
	          return adr - bdr;
	        return -1;
	      }
	      if (bdr > 0)
	        return 1;
	      return 0;
	    }
	  }
}
