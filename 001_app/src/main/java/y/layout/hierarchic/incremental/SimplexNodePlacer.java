/*
 * Computes node coordinates for a layered drawing: y per layer in assignLayerCoordinates, and x in
 * assignSequenceCoordinates. For x, each node is mapped to a node of an auxiliary Graph. Spacing,
 * lane and group rules become weighted constraint edges whose lengths are scaled by SCALE into
 * integers. Each drawing edge becomes a helper node tied to both of its ends, weighted by the
 * edge's cost. LayerPropagator.solve turns all this into integer ranks, which are scaled back to
 * x. The fields context and distances are set at the start of the x pass, read by getDistance and
 * the comparators, and cleared at its end.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.Cursor;
import app.graph.DataProvider;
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
import app.layout.PortConstraint;
import app.tree.LayerPropagator;
import app.util.GraphFactory;
import app.layout.ports.HierarchicKeys;

/**
 * Holds option fields, plus the context and distances of a running x pass. The getters and setters
 * only store and return values, which the next placement call then reads.
 */
public class SimplexNodePlacer implements NodePlacer {
    /**
     * Minimum gap in drawing units that straightenPorts keeps for each port still waiting to be
     * placed, between an anchored port and the last anchor or the node's right side.
     */
    private static final double MIN_PORT_SPACING = 3.0;
    /**
     * Spacing source for getDistance. It is set from the argument of assignSequenceCoordinates and
     * reset to null at the end of that call, so outside it getDistance falls back to 0.
     */
    private SequenceStage distances;
    /**
     * Cost of an unflagged edge between two bend nodes when lanes exist.
     */
    private int laneBendCost = 800;
    /**
     * Cost of an unflagged edge between two bend nodes when no lanes exist. At 400 times
     * baseEdgeCost it weights such edges far above ordinary ones in the helper pairs.
     */
    private int bendCost = 16000;
    /**
     * Weight of both helper edges that tie a horizontally aligned node to alignRoot in
     * assignSequenceCoordinates.
     */
    private int alignedNodeWeight = 32000;
    /**
     * Starting cost of each edge's helper pair. The middle edge of an odd-sized fan gets four
     * times this value on top, which is 160 with the default of 40.
     */
    private int baseEdgeCost = 40;
    /**
     * Multiplies each lane's weight (the largest getWeight() among its nodes) to give the weight
     * of the lane-width constraints between the borders and the separator nodes.
     */
    private int laneWeightFactor = 16000;
    /**
     * Turns drawing distances into integer constraint lengths and ranks back into x. 2520 is
     * divisible by every integer from 1 to 10, so a distance of 0.25 becomes exactly 630 units.
     */
    private static final int SCALE = 2520;
    /**
     * Layout data of the running assignSequenceCoordinates call. It is read by getDistance, the
     * edge-order comparators and the lane passes, and is null between calls.
     */
    private LayoutContext context;
    /**
     * Vertical ratio that getLayerAlignment returns for nodes without spacing data. With 0.5 a
     * node is centred in its layer: a node 20 high in a layer 40 high gets its top 10 below the
     * layer top.
     */
    private double defaultAlignment = 0.5;
    /**
     * When set, the x pass solves twice, once on the constraint graph and once on its reversed
     * copy. Each node is then placed at the mean of the two results.
     */
    private boolean averageMirrored;
    /**
     * Fallback minimum layer height. getMinLayerHeight uses it only when no node of the layer
     * carries spacing data.
     */
    private double minLayerHeight = 0.0;
    /**
     * Multiplier in [0, 1] for the cost of edges whose two ends lie in different lanes. A result
     * of 0 leaves such an edge without a helper node.
     */
    private double crossLaneFactor = 0.0;
    /**
     * When set and some node is horizontally aligned, those nodes are tied to one shared root
     * node, and keepAlignedX then restores their current x.
     */
    private boolean useAlignRoot = true;
    /**
     * Enables placeLayersAroundAligned in assignLayerCoordinates once at least one node passes
     * isAligned with vertical set.
     */
    private boolean verticalAlignment = true;
    /**
     * Gates three things: keepAlignedX, the zero spacing between aligned neighbours in
     * getDistance, and the flagging of bend edges in layers that hold aligned nodes.
     */
    private boolean horizontalAlignment = true;
    /**
     * Millisecond budget for the whole x pass. It is measured from the pass's start, and each
     * LayerPropagator.solve call receives what is left of it.
     */
    private long timeLimit = Long.MAX_VALUE;
    /**
     * Values for groupCompaction: 1 weights group edges above everything else.
     */
    public static final int GROUP_COMPACTION_NONE = 0;
    public static final int GROUP_COMPACTION_MAX = 1;
    /**
     * Only compared against GROUP_COMPACTION_MAX. Any other value leaves the group start-to-end
     * edges at weight 1.
     */
    private int groupCompaction = 0;
    /**
     * When set, the left-to-right border edge gets weight 100000000 instead of 1.
     */
    private boolean minimizeWidth = false;
    /**
     * When set, every edge is flagged, and flagged costs are scaled by the share of all layers
     * that the edge spans.
     */
    private boolean scaleBySpan = false;
    /**
     * When set, straightenPorts runs on each node side after x placement. This happens only in the
     * single-solve path, that is with averageMirrored off.
     */
    private boolean redistributePorts = false;

    public boolean isMinimizeWidth() {
        return minimizeWidth;
    }

    public void setMinimizeWidth(boolean value) {
        minimizeWidth = value;
    }

    public boolean isRedistributePorts() {
        return redistributePorts;
    }

    public void setRedistributePorts(boolean value) {
        this.redistributePorts = value;
    }

    public int getGroupCompaction() {
        return groupCompaction;
    }

    /**
     * No range check is done here. Values other than GROUP_COMPACTION_MAX behave like
     * GROUP_COMPACTION_NONE.
     */
    public void setGroupCompaction(int value) {
        this.groupCompaction = value;
    }

    public boolean isHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(boolean value) {
        this.horizontalAlignment = value;
    }

    boolean isUseAlignRoot() {
        return useAlignRoot;
    }

    void setUseAlignRoot(boolean value) {
        useAlignRoot = value;
    }

    public boolean isVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(boolean value) {
        this.verticalAlignment = value;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Budget in milliseconds. The default Long.MAX_VALUE hands the solver a remaining budget close
     * to Long.MAX_VALUE.
     */
    public void setTimeLimit(long value) {
        this.timeLimit = value;
    }

    /**
     * Accepts only values from 0 to 1 inclusive. Anything outside that range throws
     * IllegalArgumentException and keeps the old factor.
     */
    public void setCrossLaneFactor(double value) {
        if (!(value < 0.0) && !(value > 1.0)) {
            this.crossLaneFactor = value;
            return;
        }
        throw new IllegalArgumentException();
    }

    public double getCrossLaneFactor() {
        return crossLaneFactor;
    }

    /**
     * Switches assignSequenceCoordinates between one solve and two mirrored solves whose results
     * are averaged. Port redistribution applies only when this is off.
     */
    public void setAverageMirrored(boolean value) {
        averageMirrored = value;
    }

    public boolean isAverageMirrored() {
        return averageMirrored;
    }

    /**
     * A node counts as a bend only when it has zero width and its type is
     * ConstraintInfo.TYPE_BEND. A bend-typed node 0.5 wide does not count.
     */
    private static boolean isBend(LayoutContext layoutData, Node node) {
        return ((LayoutGraph) node.getGraph()).getWidth(node) == 0.0 && layoutData.getNodeData(node).getType() == ConstraintInfo.TYPE_BEND;
    }

    /**
     * True for node types 12 and 13. assignSequenceCoordinates maps these to a shared group start
     * aux node and a shared group end aux node.
     */
    private static boolean isGroupBorder(LayoutContext layoutData, Node node) {
        byte kind = layoutData.getNodeData(node).getType();
        return kind == 12 || kind == 13;
    }

    /**
     * Scans the layers from index 1 and treats each chained node, and the last node of a layer, as
     * a checkpoint. For every node from the previous checkpoint up to the current one, each
     * incoming edge is flagged if its source position lies left of maxReach or right of limit.
     * Example: chain sources at 4 and then 8. An edge from 6 into a node before the first chain is
     * flagged (6 > 4). An edge from 2 into a node between the chains is flagged (2 < 4).
     */
    private void flagBendChainCrossings(LayerList layers, LayoutContext layoutData, EdgeMap edgeFlags, int[] positions) {
        int flag = LayoutFlags.STOP_FLAG;
        // Marks incoming edges that would cross a straight bend chain. A node is chained when it
        // has one incoming edge and both it and its source pass isBend.
        int layerCount = layers.size();
        // Starting at 1 lets layerIndex - 1 name the previous layer, whose size serves as limit
        // for the last node.
        int layerIndex = 1;
        l1: while (true) {
            int left = layerIndex;
            int right = layerCount;
            l2: while (left < right) {
                // maxReach is the farthest chain source seen so far in this layer. start counts
                // the nodes already scanned. Both restart for every layer.
                int maxReach = -1;
                int start = 0;
                int position = 0;
                ListCell rangeStart = layers.getLayer(layerIndex).getPath().firstCell();
                ListCell cell = rangeStart;
                while (cell != null) {
                    Object current = cell.value();
                    l4: while (true) {
                        Node node = (Node) current;
                        Node source = null;
                        int chained = 0;
                        left = node.inDegree();
                        right = 1;
                        if (flag != 0) {
                            continue l2;
                        }
                        if (left == right) {
                            // Only a node with exactly one incoming edge can be chained, and only
                            // if it and that edge's source are both bend nodes.
                            source = node.firstInEdge().getSource();
                            if (isBend(layoutData, source) && isBend(layoutData, node)) {
                                chained = 1;
                            }
                        }
                        // Nodes that are neither chained nor last are skipped for now. They get
                        // scanned when the next checkpoint's range covers them.
                        if (position != layers.getLayer(layerIndex).getPath().size() - 1 && chained == 0) {
                            break;
                        }
                        // For a last node without a chain, limit is the previous layer's size,
                        // which is larger than any position there. Only the maxReach test can then
                        // flag edges.
                        int limit = chained != 0 ? positions[source.index()] : layers.getLayer(layerIndex - 1).getPath().size();
                        l5: while (true) {
                            int lower = start;
                            int upper = position;
                            // Walks the nodes from start up to the checkpoint's position
                            // inclusive, advancing rangeStart in step with start.
                            l6: while (lower <= upper) {
                                current = ((Node) rangeStart.value()).firstInEdge();
                                if (flag != 0) {
                                    continue l4;
                                }
                                Object edge = current;
                                while (edge != null) {
                                    int sourcePosition = positions[((Edge) edge).getSource().index()];
                                    lower = sourcePosition;
                                    upper = maxReach;
                                    if (flag != 0) {
                                        continue l6;
                                    }
                                    // A chained node's own incoming edge starts exactly at limit,
                                    // so the right-side test does not flag it.
                                    if (lower < upper || sourcePosition > limit) {
                                        edgeFlags.putBoolean(edge, true);
                                    }
                                    edge = ((Edge) edge).getNextIn();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                rangeStart = rangeStart.next();
                                start++;
                                if (flag != 0) {
                                    break;
                                }
                                continue l5;
                            }
                            // Later checkpoints of this layer flag edges that start left of this
                            // chain's source.
                            maxReach = Math.max(maxReach, limit);
                            break;
                        }
                        break;
                    }
                    position++;
                    cell = cell.next();
                    if (flag != 0) {
                        break;
                    }
                }
                // Moving to the next layer resets maxReach to -1, so chains in one layer do not
                // affect flags in another.
                layerIndex++;
                if (flag != 0) {
                    return;
                }
                continue l1;
            }
            return;
        }
    }

    /**
     * Runs the same scan as flagBendChainCrossings. Here a node becomes a checkpoint when it has
     * exactly one incoming edge and is itself of type 12 or 13; its source need not be a bend. It
     * only ever sets flags to true, so it adds to the flags set before it.
     */
    private void flagBorderChainCrossings(LayerList layers, LayoutContext layoutData, EdgeMap edgeFlags, int[] positions) {
        int flag = LayoutFlags.STOP_FLAG;
        int layerCount = layers.size();
        int layerIndex = 1;
        l1: while (true) {
            int left = layerIndex;
            int right = layerCount;
            l2: while (left < right) {
                int maxReach = -1;
                int start = 0;
                int position = 0;
                ListCell rangeStart = layers.getLayer(layerIndex).getPath().firstCell();
                ListCell cell = rangeStart;
                while (cell != null) {
                    Object current = cell.value();
                    l4: while (true) {
                        Node node = (Node) current;
                        layoutData.getNodeData(node);
                        Node source = null;
                        int chained = 0;
                        left = node.inDegree();
                        right = 1;
                        if (flag != 0) {
                            continue l2;
                        }
                        if (left == right) {
                            source = node.firstInEdge().getSource();
                            // The source position of the single incoming edge still serves as
                            // limit, just as for bend chains.
                            if (isGroupBorder(layoutData, node)) {
                                chained = 1;
                            }
                        }
                        if (position != layers.getLayer(layerIndex).getPath().size() - 1 && chained == 0) {
                            break;
                        }
                        int limit = chained != 0 ? positions[source.index()] : layers.getLayer(layerIndex - 1).getPath().size();
                        l5: while (true) {
                            int lower = start;
                            int upper = position;
                            l6: while (lower <= upper) {
                                current = ((Node) rangeStart.value()).firstInEdge();
                                if (flag != 0) {
                                    continue l4;
                                }
                                Object edge = current;
                                while (edge != null) {
                                    int sourcePosition = positions[((Edge) edge).getSource().index()];
                                    lower = sourcePosition;
                                    upper = maxReach;
                                    if (flag != 0) {
                                        continue l6;
                                    }
                                    if (lower < upper || sourcePosition > limit) {
                                        edgeFlags.putBoolean(edge, true);
                                    }
                                    edge = ((Edge) edge).getNextIn();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                rangeStart = rangeStart.next();
                                start++;
                                if (flag != 0) {
                                    break;
                                }
                                continue l5;
                            }
                            maxReach = Math.max(maxReach, limit);
                            break;
                        }
                        break;
                    }
                    position++;
                    cell = cell.next();
                    if (flag != 0) {
                        break;
                    }
                }
                layerIndex++;
                if (flag != 0) {
                    return;
                }
                continue l1;
            }
            return;
        }
    }

    // Assigns the layer coordinates (y) of all nodes.
    public void assignLayerCoordinates(LayoutGraph layoutGraph, LayoutContext layoutData, LayerList layers) {
        int flag = LayoutFlags.STOP_FLAG;
        // The scan stops at the first node that passes isAligned with vertical set. Finding one
        // selects placeLayersAroundAligned. If none is found, or the option is off, the layers are
        // stacked from y 0.
        if (verticalAlignment) {
            boolean found = false;
            NodeCursor nodes = layoutGraph.nodes();
            while (true) {
                boolean aligned;
                l2: {
                    if (nodes.ok()) {
                        aligned = isAligned(layoutGraph, layoutData, nodes.node(), true);
                        if (flag == 0) {
                            if (aligned) {
                                found = true;
                                if (flag == 0) {
                                    aligned = found;
                                    break l2;
                                }
                            }
                            nodes.next();
                            if (flag == 0) {
                                continue;
                            }
                            aligned = found;
                        }
                    } else {
                        aligned = found;
                    }
                }
                if (aligned) {
                    placeLayersAroundAligned(layers, layoutGraph, layoutData);
                    if (flag == 0) {
                        return;
                    }
                }
                stackLayers(layers, layoutGraph, layoutData);
                if (flag != 0) {
                    break;
                }
                return;
            }
        }
        stackLayers(layers, layoutGraph, layoutData);
    }

    /**
     * Stacks layers downward from y 0 with no gap. Each layer is as high as the larger of its
     * minimum height and its tallest node. Example: layer heights 30 and 50 give tops 0 and 30. A
     * node 20 high in the second layer with ratio 0.5 gets its top at 45 and its centre at 55.
     */
    private void stackLayers(LayerList layers, LayoutGraph layoutGraph, LayoutContext layoutData) {
        int flag = LayoutFlags.STOP_FLAG;
        double offset = 0.0;
        int index = 0;
        while (index < layers.size()) {
            LayoutGraphContext layer = layers.getLayer(index);
            // An empty layer gets its height from getMinLayerHeight alone, since getMaxHeight
            // returns 0 for it.
            double height = Math.max(getMinLayerHeight(layoutGraph, layoutData, layer), getMaxHeight(layoutGraph, layer.getPath()));
            placeLayer(layoutGraph, layoutData, index, layer.getPath(), height, offset);
            offset += height;
            index++;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Returns the largest node height in the list, or 0 when the list is empty.
     */
    private double getMaxHeight(LayoutGraph layoutGraph, LinkedItemList nodes) {
        int flag = LayoutFlags.STOP_FLAG;
        double maxHeight = 0.0;
        ListCell cell = nodes.firstCell();
        double max;
        while (cell != null) {
            max = Math.max(maxHeight, layoutGraph.getHeight((Node) cell.value()));
            if (flag != 0) {
                return max;
            }
            maxHeight = max;
            cell = cell.next();
            if (flag != 0) {
                break;
            }
        }
        max = maxHeight;
        return max;
    }

    /**
     * Keeps each node's x and sets its top to layerTop plus the alignment ratio times the slack
     * between layer height and node height. Ratio 0 puts the top at layerTop. Ratio 1 puts the
     * bottom at layerTop + layerHeight.
     */
    private void placeLayer(LayoutGraph layoutGraph, LayoutContext layoutData, int layerIndex, LinkedItemList nodes, double layerHeight, double layerTop) {
        int flag = LayoutFlags.STOP_FLAG;
        ListCell cell = nodes.firstCell();
        while (cell != null) {
            Node node = (Node) cell.value();
            double height = layoutGraph.getHeight(node);
            // Example: layerTop 100, layerHeight 40, node height 10, ratio 0.25 give top 107.5 and
            // centre 112.5.
            double top = layerTop + getLayerAlignment(layoutGraph, layoutData, node, layerIndex, layerHeight) * (layerHeight - height);
            layoutGraph.setCenterXY(node, layoutGraph.getCenterX(node), top + height * 0.5);
            cell = cell.next();
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Variant for layers that hold vertically aligned nodes. Aligned nodes keep their current y.
     * Nodes at least 1 high are placed by ratio, as in the other overload. Nodes under 1 high get
     * their top at centerY, which is the midpoint between the aligned nodes around them. Example:
     * aligned centres at 100 and 140 place a zero-height node between them at 120.
     */
    private void placeLayer(LayoutGraph layoutGraph, LayoutContext layoutData, int layerIndex, Node alignedNode, LinkedItemList nodes, double layerHeight,
            double layerTop) {
        int flag = LayoutFlags.STOP_FLAG;
        // Flat nodes met before the walk reaches alignedNode use alignedNode's own centre.
        double centerY = layoutGraph.getCenterY(alignedNode);
        ListCell next = nodes.firstCell();
        // Finds the cell that holds alignedNode. When the main walk reaches it, the search for the
        // following aligned cell begins.
        while (next != null && !next.value().equals(alignedNode)) {
            next = next.next();
            if (flag != 0) {
                break;
            }
        }
        ListCell cell = nodes.firstCell();
        while (cell != null) {
            Object current;
            l3: {
                // At each aligned cell the next aligned cell is looked up. Nodes from here until
                // that cell use the midpoint of the two centres, or this node's own centre when no
                // aligned node follows.
                if (cell == next) {
                    ListCell previous = cell;
                    next = next.next();
                    while (next != null) {
                        current = this;
                        if (flag != 0) {
                            break l3;
                        }
                        if (isAligned(layoutGraph, layoutData, (Node) next.value(), true)) {
                            break;
                        }
                        next = next.next();
                        if (flag != 0) {
                            break;
                        }
                    }
                    if (next == null) {
                        centerY = layoutGraph.getCenterY((Node) previous.value());
                        if (flag != 0) {
                            centerY = 0.5 * (layoutGraph.getCenterY((Node) next.value()) + layoutGraph.getCenterY((Node) previous.value()));
                        }
                    } else {
                        centerY = 0.5 * (layoutGraph.getCenterY((Node) next.value()) + layoutGraph.getCenterY((Node) previous.value()));
                    }
                }
                current = cell.value();
            }
            Node node = (Node) current;
            l5: {
                if (isAligned(layoutGraph, layoutData, node, true)) {
                    // Writing back the same centre leaves aligned nodes exactly where they are.
                    layoutGraph.setCenterXY(node, layoutGraph.getCenterX(node), layoutGraph.getCenterY(node));
                    if (flag == 0) {
                        break l5;
                    }
                }
                double height = layoutGraph.getHeight((Node) cell.value());
                double ratio = getLayerAlignment(layoutGraph, layoutData, node, layerIndex, layerHeight);
                double top;
                // Only nodes under 1 high follow centerY. Taller nodes ignore the aligned
                // neighbours and use the layer ratio.
                if (height < 1.0) {
                    top = centerY;
                    if (flag != 0) {
                        top = layerTop + ratio * (layerHeight - height);
                    }
                } else {
                    top = layerTop + ratio * (layerHeight - height);
                }
                layoutGraph.setCenterXY(node, layoutGraph.getCenterX(node), top + height * 0.5);
            }
            cell = cell.next();
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Gives every layer of type 0 that holds vertically aligned nodes a top and a height covering
     * those nodes' current y span. Tops of layers lying between such layers are filled in with an
     * equal gap. Layers after the last such layer are stacked 20 apart. Then every layer is
     * placed.
     */
    private void placeLayersAroundAligned(LayerList layers, LayoutGraph layoutGraph, LayoutContext layoutData) {
        int flag = LayoutFlags.STOP_FLAG;
        // Arrays indexed by layer: the first aligned node found, the computed top, and the
        // computed height. lastAligned is the index of the latest earlier layer that had an
        // aligned node, or -1.
        Node[] alignedNodes = new Node[layers.size()];
        double[] layerTops = new double[layers.size()];
        double[] layerHeights = new double[layers.size()];
        int lastAligned = -1;
        int index = 0;
        while (true) {
            int check = index;
            l1: while (true) {
                int type;
                if (check < layers.size()) {
                    LayoutGraphContext layer = layers.getLayer(index);
                    // The height starts out as in stackLayers and may grow to the aligned nodes'
                    // span.
                    layerHeights[index] = Math.max(getMinLayerHeight(layoutGraph, layoutData, layer), getMaxHeight(layoutGraph, layer.getPath()));
                    type = layer.getType();
                    if (flag == 0) {
                        l2: {
                            // Only layers of type 0 are searched for aligned nodes. Other layers
                            // keep top 0 until the back-filling or the trailing stacking sets it.
                            if (type == 0) {
                                double minY = Double.MAX_VALUE;
                                double maxY = -Double.MAX_VALUE;
                                NodeCursor nodes = layer.getPath().nodes();
                                while (nodes.ok()) {
                                    Node node = nodes.node();
                                    check = isAligned(layoutGraph, layoutData, node, true) ? 1 : 0;
                                    if (flag != 0) {
                                        continue l1;
                                    }
                                    if (check != 0) {
                                        if (alignedNodes[index] == null) {
                                            alignedNodes[index] = node;
                                        }
                                        minY = Math.min(minY, layoutGraph.getY(node));
                                        maxY = Math.max(maxY, layoutGraph.getY(node) + layoutGraph.getHeight(node));
                                    }
                                    nodes.next();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                // A span shorter than the needed height is widened equally above
                                // and below. Example: aligned nodes spanning y 100 to 130 in a
                                // layer needing 50 give extra 10, top 90 and height 50.
                                if (alignedNodes[index] != null) {
                                    if (layerHeights[index] > maxY - minY) {
                                        double extra = (layerHeights[index] - (maxY - minY)) * 0.5;
                                        minY -= extra;
                                        layerHeights[index] = maxY + extra - minY;
                                    } else {
                                        layerHeights[index] = maxY - minY;
                                    }
                                    layerTops[index] = minY;
                                    // Layers between lastAligned and this one are back-filled.
                                    // Example: lastAligned ends at y 100, this layer starts at
                                    // 300, and one layer 60 high lies between. The gap is (300 -
                                    // 100 - 60) / 2 = 70, so that layer's top is 300 - 60 - 70 =
                                    // 170.
                                    if (index > 0) {
                                        double between = 0.0;
                                        int previous = index - 1;
                                        while (true) {
                                            if (previous > lastAligned) {
                                                between += layerHeights[previous];
                                                previous--;
                                                if (flag != 0) {
                                                    break;
                                                }
                                                if (flag == 0) {
                                                    continue;
                                                }
                                            }
                                            // With no earlier aligned layer, lastAligned is -1,
                                            // and all layers above this one are stacked upward
                                            // from it with a fixed gap of 20.
                                            double gap = 20.0;
                                            if (lastAligned > -1) {
                                                gap = (layerTops[index] - (layerTops[lastAligned] + layerHeights[lastAligned]) - between)
                                                        / (index - lastAligned);
                                            }
                                            int fill = index - 1;
                                            do {
                                                if (fill <= lastAligned) {
                                                    break;
                                                }
                                                // Each filled layer ends one gap above the top of
                                                // the layer below it.
                                                layerTops[fill] = layerTops[fill + 1] - layerHeights[fill] - gap;
                                                fill--;
                                                if (flag != 0) {
                                                    break l2;
                                                }
                                            } while (flag == 0);
                                            break;
                                        }
                                    }
                                    // This layer becomes the reference for the next aligned
                                    // layer's back-filling.
                                    lastAligned = index;
                                }
                            }
                            index++;
                        }
                        if (flag == 0) {
                            break;
                        }
                        type = lastAligned;
                    }
                } else {
                    type = lastAligned;
                }
                int position;
                l6: {
                    // Layers after the last aligned one are stacked downward, 20 apart. Example:
                    // an aligned layer at top 200 with height 40 gives the next layer top 260. A
                    // lastAligned of -1 skips this.
                    if (type > -1) {
                        position = lastAligned + 1;
                        do {
                            if (position >= layers.size()) {
                                break;
                            }
                            layerTops[position] = layerTops[position - 1] + layerHeights[position - 1] + 20.0;
                            position++;
                            if (flag != 0) {
                                break l6;
                            }
                        } while (flag == 0);
                    }
                    position = 0;
                }
                // Layers that have an aligned node use the overload that keeps aligned nodes' y.
                // All others use the plain ratio placement.
                while (position < layers.size()) {
                    LayoutGraphContext layer = layers.getLayer(position);
                    if (alignedNodes[position] != null) {
                        placeLayer(layoutGraph, layoutData, position, alignedNodes[position], layer.getPath(), layerHeights[position],
                                layerTops[position]);
                        if (flag != 0) {
                            placeLayer(layoutGraph, layoutData, position, layer.getPath(), layerHeights[position], layerTops[position]);
                        }
                    } else {
                        placeLayer(layoutGraph, layoutData, position, layer.getPath(), layerHeights[position], layerTops[position]);
                    }
                    position++;
                    if (flag != 0) {
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * A node is aligned only if its type is 0 and its port mode kind is 4 or 6 when vertical is
     * set, or 4 or 5 otherwise, so kind 4 counts for both directions. A null node, or a node
     * without data, gives false.
     */
    protected boolean isAligned(LayoutGraph layoutGraph, LayoutContext layoutData, Node node, boolean vertical) {
        if (node == null) {
            return false;
        }
        ConstraintInfo nodeData = layoutData.getNodeData(node);
        if (vertical) {
            return nodeData != null && nodeData.getType() == 0
                    && (nodeData.getPortMode().getKind() == 6 || nodeData.getPortMode().getKind() == 4);
        }
        return nodeData != null && nodeData.getType() == 0 && (nodeData.getPortMode().getKind() == 5 || nodeData.getPortMode().getKind() == 4);
    }

    protected double getMinLayerHeight(LayoutGraph layoutGraph, LayoutContext layoutData, LayoutGraphContext layer) {
        int flag = LayoutFlags.STOP_FLAG;
        // Takes the largest spacing minimum among nodes that have spacing data. Only when no node
        // has any is the default minLayerHeight used.
        double maxValue = 0.0;
        int found = 0;
        ListCell cell = layer.getPath().firstCell();
        while (true) {
            if (cell != null) {
                PenaltyWeights spacing = layoutData.getNodeData((Node) cell.value()).getLayers();
                if (flag != 0) {
                    break;
                }
                if (spacing != null) {
                    found = 1;
                    // getSecond() is read as the minimum height. A value of 0 still counts as
                    // found and so overrides minLayerHeight.
                    maxValue = Math.max(maxValue, spacing.getSecond());
                }
                cell = cell.next();
                if (flag == 0) {
                    continue;
                }
            }
            if (found != 0) {
                return maxValue;
            }
            break;
        }
        return minLayerHeight;
    }

    protected double getLayerAlignment(LayoutGraph layoutGraph, LayoutContext layoutData, Node node, int layerIndex, double layerHeight) {
        // layerIndex and layerHeight are not read; the ratio comes from spacing data or the
        // default defaultAlignment.
        PenaltyWeights spacing = layoutData.getNodeData(node).getLayers();
        // getFirst() is the ratio that both placeLayer overloads multiply with the layer's slack.
        return spacing != null ? spacing.getFirst() : defaultAlignment;
    }

    // Assigns the sequence coordinates (x) by solving an auxiliary constraint graph;
    // distances are scaled by 2520 into integer edge lengths.
    public void assignSequenceCoordinates(LayoutGraph layoutGraph, LayoutContext layoutData, LayerList layers, SequenceStage distances) {
        int flag = LayoutFlags.STOP_FLAG;
        // Start time for the solver budget (timeLimit).
        long startTime = System.currentTimeMillis();
        this.context = layoutData;
        this.distances = distances;
        // positions holds each node's index within its layer. laneIndices holds its lane rank, or
        // -1 when it has no lane data. Both arrays are indexed by node index.
        int[] positions = new int[layoutGraph.nodeCount()];
        int[] laneIndices = new int[layoutGraph.nodeCount()];
        // maxLane + 1 becomes laneCount. It stays 0 when no node has lane data, which turns off
        // all lane constraints and lane costs.
        int maxLane = -1;
        // Set when any node passes isAligned horizontally. It gates the bend flagging in aligned
        // layers and the creation of alignRoot.
        int hasAligned = 0;
        int layerIndex = 0;
        l1: while (true) {
            int check = layerIndex;
            l2: while (check < layers.size()) {
                int position = 0;
                ListCell cell = layers.getLayer(layerIndex).getPath().firstCell();
                while (cell != null) {
                    Node node = (Node) cell.value();
                    check = isAligned(layoutGraph, layoutData, node, false) ? 1 : 0;
                    if (flag != 0) {
                        continue l2;
                    }
                    if (check != 0) {
                        hasAligned = 1;
                    }
                    int index = node.index();
                    // Positions follow list order within each layer, starting at 0.
                    positions[index] = position++;
                    SortKey lane = this.context.getNodeData(node).getLayerType();
                    if (lane != null) {
                        int laneIndex = lane.getRank();
                        laneIndices[index] = laneIndex;
                        maxLane = Math.max(maxLane, laneIndex);
                        if (flag != 0) {
                            LinkedItemList.debugMode = !LinkedItemList.debugMode;
                            laneIndices[index] = -1;
                        }
                    } else {
                        laneIndices[index] = -1;
                    }
                    cell = cell.next();
                    if (flag != 0) {
                        break;
                    }
                }
                layerIndex++;
                if (flag == 0) {
                    continue l1;
                }
                break;
            }
            // Either provider switches the choice of straight edges to chooseAlignedEdges and lets
            // nodes share the aux node of a chosen predecessor.
            DataProvider layerProvider = layoutGraph.getDataProvider(HierarchicKeys.EDGE_PRIORITY_KEY);
            // Read through the NODE_TO_ALIGN_WITH key string; its objects are nodes that a node
            // should share an aux node with.
            DataProvider alignProvider = layoutGraph.getDataProvider("y.layout.hierarchic.incremental.SimlexNodePlacer.NODE_TO_ALIGN_WITH");
            // Flagged edges are not held straight. They keep baseEdgeCost instead of the bend
            // costs, they do not let their target share the source's aux node, and they are
            // halved, and optionally span-scaled, in the cost pass.
            EdgeMap edgeFlags = GraphFactory.createEdgeMap(new boolean[layoutGraph.edgeCount()]);
            l4: {
                l5: {
                    // With a layer or alignment provider, only the chosen aligned edges stay
                    // unflagged and the crossing test in flagBendChainCrossings is skipped. flagBorderChainCrossings runs in both
                    // cases.
                    if (layerProvider != null || alignProvider != null) {
                        EdgeMap alignedEdges = GraphFactory.createEdgeMap(new boolean[layoutGraph.edgeCount()]);
                        // Picks one non-conflicting set of edges per layer, favouring high
                        // priority.
                        chooseAlignedEdges(layoutGraph, layers, layoutData, alignedEdges, alignProvider);
                        EdgeCursor edges = layoutGraph.edges();
                        do {
                            if (!edges.ok()) {
                                break l5;
                            }
                            Edge edge = edges.edge();
                            if (flag != 0) {
                                break l4;
                            }
                            // Candidates that share a target conflict, so each node keeps at most
                            // one unflagged incoming edge here.
                            edgeFlags.putBoolean(edge, !alignedEdges.getBoolean(edge));
                            edges.next();
                        } while (flag == 0);
                    }
                    // Without providers, the bend-chain scan decides which edges are flagged.
                    flagBendChainCrossings(layers, layoutData, edgeFlags, positions);
                }
                // Runs in both cases, adding flags for edges that cross chains into group border
                // nodes.
                flagBorderChainCrossings(layers, layoutData, edgeFlags, positions);
            }
            // The constraint graph holds one aux node per node (some shared), two border nodes,
            // lane separators, group start and end nodes, a helper node per costed edge, and
            // optionally alignRoot. edgeWeights and edgeLengths store each constraint edge's
            // weight and its integer length in SCALE units.
            Graph constraintGraph = new Graph();
            EdgeMap edgeWeights = constraintGraph.createEdgeMap();
            EdgeMap edgeLengths = constraintGraph.createEdgeMap();
            // edgeNodes[i] is the helper node of drawing edge i; the mirrored solve uses it to
            // restore helper edge direction. nodeMapping[i] is the aux node of node i.
            Node[] edgeNodes = new Node[layoutGraph.edgeCount()];
            Node[] nodeMapping = new Node[layoutGraph.nodeCount()];
            // leftBorder and rightBorder bound the whole drawing. The first and last counted node
            // of every layer are tied to them, and the direct edge between them carries the width
            // weight.
            Node leftBorder = constraintGraph.createNode();
            Node rightBorder = constraintGraph.createNode();
            Node alignRoot = null;
            // Lanes need laneCount - 1 separator nodes between the two borders. Example: 3 lanes
            // give separators 0 and 1, chained as leftBorder, separator 0, separator 1,
            // rightBorder.
            int laneCount = maxLane + 1;
            double[] laneLeft = null;
            double[] laneRight = null;
            Node[] laneNodes = null;
            int alignFlag;
            l6: {
                if (laneCount > 0) {
                    // For each lane, the largest left inset, right inset, minimum width and weight
                    // found on any of its nodes.
                    laneNodes = new Node[laneCount - 1];
                    laneLeft = new double[laneCount];
                    laneRight = new double[laneCount];
                    double[] laneWeights = new double[laneCount];
                    double[] laneSizes = new double[laneCount];
                    int index = 0;
                    int layerTotal = layers.size();
                    while (true) {
                        if (index < layerTotal) {
                            int position = 0;
                            if (flag != 0) {
                                break;
                            }
                            ListCell cell = layers.getLayer(index).getPath().firstCell();
                            while (true) {
                                if (cell != null) {
                                    Node node = (Node) cell.value();
                                    positions[node.index()] = position++;
                                    SortKey lane = this.context.getNodeData(node).getLayerType();
                                    if (flag != 0) {
                                        break;
                                    }
                                    if (lane != null) {
                                        int laneIndex = lane.getRank();
                                        // Taking the maximum over all nodes lets any single node
                                        // widen its lane's insets or minimum width.
                                        laneLeft[laneIndex] = Math.max(laneLeft[laneIndex], lane.getLeftLaneInset());
                                        laneRight[laneIndex] = Math.max(laneRight[laneIndex], lane.getRightLaneInset());
                                        laneSizes[laneIndex] = Math.max(laneSizes[laneIndex], lane.getMinimumLaneWidth());
                                        laneWeights[laneIndex] = Math.max(laneWeights[laneIndex], lane.getWeight());
                                    }
                                    cell = cell.next();
                                    if (flag == 0) {
                                        continue;
                                    }
                                }
                                index++;
                                break;
                            }
                            if (flag == 0) {
                                continue;
                            }
                        }
                        index = 0;
                        break;
                    }
                    int current;
                    while (true) {
                        if (index < laneCount - 1) {
                            // Separator i closes lane i and opens lane i + 1. The chain between
                            // separators gives inner lanes their minimum width.
                            laneNodes[index] = constraintGraph.createNode();
                            current = index;
                            if (flag != 0) {
                                break;
                            }
                            if (current > 0) {
                                // Adjacent separators are at least the lane size apart, weighted
                                // by laneWeightFactor times the lane weight.
                                addConstraint(laneNodes[index - 1], laneNodes[index], laneSizes[index], laneWeightFactor * laneWeights[index],
                                        constraintGraph, edgeWeights, edgeLengths);
                            }
                            index++;
                            if (flag == 0) {
                                continue;
                            }
                        }
                        current = laneCount;
                        break;
                    }
                    l10: {
                        // With at least two lanes, the borders connect to the outer separators,
                        // and the lengths subtract the outer insets. Example: lane 0 with minimum
                        // width 100 and left inset 10 gives leftBorder to separator 0 a length of
                        // 90.
                        if (current > 1) {
                            addConstraint(leftBorder, laneNodes[0], laneSizes[0] - laneLeft[0], laneWeightFactor * laneWeights[0], constraintGraph,
                                    edgeWeights, edgeLengths);
                            addConstraint(laneNodes[laneCount - 2], rightBorder, laneSizes[laneCount - 1] - laneRight[laneCount - 1],
                                    laneWeightFactor * laneWeights[laneCount - 1], constraintGraph, edgeWeights, edgeLengths);
                            if (flag == 0) {
                                break l10;
                            }
                        }
                        // A single lane links the two borders directly, using its width minus both
                        // insets.
                        addConstraint(leftBorder, rightBorder, laneSizes[0] - laneLeft[0] - laneRight[0], laneWeightFactor * laneWeights[0],
                                constraintGraph, edgeWeights, edgeLengths);
                    }
                    // Edges that leave their lane, or start at a node without a lane, are flagged.
                    // Only edges within one lane can then get bend costs or share aux nodes.
                    if (laneNodes != null) {
                        EdgeCursor edges = layoutGraph.edges();
                        do {
                            if (!edges.ok()) {
                                break;
                            }
                            Edge edge = edges.edge();
                            int sourceIndex = edge.getSource().index();
                            int targetIndex = edge.getTarget().index();
                            alignFlag = laneIndices[sourceIndex];
                            if (flag != 0) {
                                break l6;
                            }
                            if (alignFlag != laneIndices[targetIndex] || laneIndices[sourceIndex] == -1) {
                                edgeFlags.putBoolean(edge, true);
                            }
                            edges.next();
                        } while (flag == 0);
                    }
                }
                // Without lanes this is the only assignment that reaches the test below.
                alignFlag = this.horizontalAlignment ? 1 : 0;
            }
            int tightWeight;
            l12: {
                l13: {
                    l14: {
                        // In layers with horizontally aligned nodes, the first incoming and first
                        // outgoing edge of each bend node is flagged, so these nodes do not pull
                        // their neighbours.
                        if (alignFlag != 0 && hasAligned != 0) {
                            int layerIdx = 0;
                            l15: while (true) {
                                int layerCheck = layerIdx;
                                l16: while (layerCheck < layers.size()) {
                                    LayoutGraphContext layer = layers.getLayer(layerIdx);
                                    boolean found = false;
                                    if (flag != 0) {
                                        break l14;
                                    }
                                    ListCell cell = layer.getPath().firstCell();
                                    boolean aligned;
                                    while (true) {
                                        l18: {
                                            if (cell != null) {
                                                aligned = isAligned(layoutGraph, layoutData, (Node) cell.value(), false);
                                                if (flag != 0) {
                                                    break;
                                                }
                                                if (aligned) {
                                                    found = true;
                                                    if (flag == 0) {
                                                        break l18;
                                                    }
                                                }
                                                cell = cell.next();
                                                if (flag == 0) {
                                                    continue;
                                                }
                                            }
                                        }
                                        aligned = found;
                                        break;
                                    }
                                    if (aligned) {
                                        ListCell leafCell = layer.getPath().firstCell();
                                        do {
                                            if (leafCell == null) {
                                                break;
                                            }
                                            Node node = (Node) leafCell.value();
                                            layerCheck = isBend(layoutData, node) ? 1 : 0;
                                            if (flag != 0) {
                                                continue l16;
                                            }
                                            if (layerCheck != 0) {
                                                edgeFlags.putBoolean(node.firstInEdge(), true);
                                                edgeFlags.putBoolean(node.firstOutEdge(), true);
                                            }
                                            leafCell = leafCell.next();
                                        } while (flag == 0);
                                    }
                                    layerIdx++;
                                    if (flag != 0) {
                                        break;
                                    }
                                    continue l15;
                                }
                                break;
                            }
                        }
                        // scaleBySpan flags every edge. Flagged costs are then scaled by their layer
                        // span below.
                        if (isScaleBySpan()) {
                            EdgeCursor edges = layoutGraph.edges();
                            do {
                                if (!edges.ok()) {
                                    break;
                                }
                                edgeFlags.putBoolean(edges.edge(), true);
                                edges.next();
                                if (flag != 0) {
                                    break l13;
                                }
                            } while (flag == 0);
                        }
                    }
                    // Reached after both optional flagging passes; tightWeight is chosen from minimizeWidth.
                    if (isMinimizeWidth()) {
                        // Weight for the border edge, so that width dominates the other costs.
                        tightWeight = 100000000;
                        break l12;
                    }
                }
                tightWeight = 1;
            }
            int weight = tightWeight;
            l21: {
                if (!averageMirrored) {
                    // The left-right border edge carries the width cost: tightWeight 100000000
                    // when minimizeWidth is set, else 1. When averageMirrored is set it gets a weight only if lanes exist.
                    edgeWeights.putInt(constraintGraph.createEdge(leftBorder, rightBorder), weight);
                    if (flag == 0) {
                        break l21;
                    }
                }
                // With averageMirrored the border edge always exists, but it is weighted only when
                // lanes exist.
                Edge borderEdge = constraintGraph.createEdge(leftBorder, rightBorder);
                if (laneCount != 0) {
                    edgeWeights.putInt(borderEdge, weight);
                }
            }
            // Unflagged edges between two bend nodes cost bendCost (16000) without lanes and laneBendCost (800)
            // with lanes.
            int leafCost = laneCount == 0 ? bendCost : laneBendCost;
            // groupStarts and groupEnds map a group's associated node to its start and end aux
            // node for the whole pass. groupEdges collects each group's start-to-end edge for
            // group compaction.
            Map groupStarts = new HashMap<>();
            Map groupEnds = new HashMap<>();
            EdgeList groupEdges = new EdgeList();
            int sameLayerCount = 0;
            // alignTargets maps a node to the node whose aux node it shares. That is the source of
            // its unflagged incoming edge, or the provider's object; the provider's entry is put
            // later and so replaces the edge's.
            NodeMap alignTargets = null;
            int startLayer;
            l22: {
                if (layerProvider != null || alignProvider != null) {
                    alignTargets = GraphFactory.createNodeMap();
                    EdgeCursor edges = layoutGraph.edges();
                    while (edges.ok()) {
                        Edge edge = edges.edge();
                        // An unflagged edge here is one chosen by chooseAlignedEdges that no
                        // crossing scan flagged afterward.
                        startLayer = edgeFlags.getBoolean(edge) ? 1 : 0;
                        if (flag != 0) {
                            break l22;
                        }
                        if (startLayer == 0) {
                            alignTargets.put(edge.getTarget(), edge.getSource());
                            // Centering both ports of a straight edge means that, once source and
                            // target share one aux node and so one centre x, the edge runs
                            // vertically.
                            centerPorts(edge, layoutGraph, layoutData, 0.5, true);
                        }
                        edges.next();
                        if (flag != 0) {
                            break;
                        }
                    }
                    if (alignProvider != null) {
                        NodeCursor nodes = layoutGraph.nodes();
                        do {
                            if (!nodes.ok()) {
                                break;
                            }
                            Node node = nodes.node();
                            // A node the provider names as target overrides any edge-derived entry
                            // for the same node.
                            if (alignProvider.getObject(node) != null) {
                                alignTargets.put(node, alignProvider.getObject(node));
                            }
                            nodes.next();
                        } while (flag == 0);
                    }
                }
                startLayer = 0;
            }
            // Walks each layer left to right to build its constraints. previousNode tracks the
            // last node not of type 2, 3 or 15. lastPlainNode tracks the last type 0 node.
            // forward* and reversed* track the last type 2 or 3 node of each direction. inMarker
            // and outMarker track the last type 15 node on each side. inSource and outSource track
            // the last node with ports on that side.
            int currentLayer = startLayer;
            l25: while (true) {
                int layerCheck = currentLayer;
                l26: while (layerCheck < layers.size()) {
                    LayoutGraphContext layer = layers.getLayer(currentLayer);
                    // maxReversedY is the largest centre y in the current reversed run, and
                    // minForwardY the smallest in the forward run. They decide when the two runs
                    // must be ordered against each other.
                    double maxReversedY = -Double.MAX_VALUE;
                    double minForwardY = Double.MAX_VALUE;
                    Node forwardNode = null;
                    Node forwardAux = null;
                    ConstraintInfo forwardData = null;
                    Node forwardGroup = null;
                    Node reversedNode = null;
                    Node reversedAux = null;
                    ConstraintInfo reversedData = null;
                    Node reversedGroup = null;
                    Node lastPlainNode = null;
                    Node lastPlainAux = null;
                    Node previousNode = null;
                    Node previousAux = null;
                    // groupFirstNodes records the type 12 node of each group within this layer and
                    // is used for the start-to-end length. openInGroups and openOutGroups are
                    // stacks of the groups opened by type 12 nodes.
                    Map groupFirstNodes = new HashMap<>();
                    Node inMarker = null;
                    Node inSource = null;
                    Node outMarker = null;
                    Node outSource = null;
                    List openInGroups = new ArrayList<>(16);
                    List openOutGroups = new ArrayList<>(16);
                    ListCell cell = layer.getPath().firstCell();
                    while (true) {
                        Node pending;
                        l28: {
                            if (cell != null) {
                                Node node = (Node) cell.value();
                                int index = node.index();
                                ConstraintInfo nodeData = layoutData.getNodeData(node);
                                // Group border nodes take the group's shared aux node. Other nodes
                                // go on to the align-target and bend-chain tests.
                                layerCheck = isGroupBorder(layoutData, node) ? 1 : 0;
                                if (flag != 0) {
                                    continue l26;
                                }
                                Node aux;
                                l29: {
                                    if (layerCheck != 0) {
                                        ConstraintInfo groupData = layoutData.getNodeData(node);
                                        if (groupData.getType() == 12) {
                                            // Type 12 members of one group share a single start
                                            // aux node, keyed by getAssociatedNode(), across all layers. They
                                            // are also pushed on both open-group stacks.
                                            Node groupNode = (Node) groupStarts.get(groupData.getAssociatedNode());
                                            // The start aux node is created at the group's first
                                            // type 12 node and reused in later layers, so all
                                            // starts of a group share one x.
                                            if (groupNode == null) {
                                                groupNode = constraintGraph.createNode();
                                                groupStarts.put(groupData.getAssociatedNode(), groupNode);
                                            }
                                            aux = groupNode;
                                            nodeMapping[index] = groupNode;
                                            groupFirstNodes.put(groupData.getAssociatedNode(), node);
                                            openInGroups.add(groupData.getAssociatedNode());
                                            openOutGroups.add(groupData.getAssociatedNode());
                                            if (flag == 0) {
                                                break l29;
                                            }
                                        }
                                        // The remaining border type, 13, shares one end aux node
                                        // per group across layers in the same way.
                                        Node groupNode = (Node) groupEnds.get(groupData.getAssociatedNode());
                                        if (groupNode == null) {
                                            groupNode = constraintGraph.createNode();
                                            groupEnds.put(groupData.getAssociatedNode(), groupNode);
                                        }
                                        aux = groupNode;
                                        nodeMapping[index] = groupNode;
                                        // A type 15 node of the same group that is still pending
                                        // on either side is kept left of the group's end by their
                                        // spacing, with weight 0.
                                        if (inMarker != null && layoutData.getNodeData(inMarker).getAssociatedNode() == groupData.getAssociatedNode()) {
                                            addConstraint(nodeMapping[inMarker.index()], aux, getDistance(layoutGraph, layer, inMarker, node), 0,
                                                    constraintGraph, edgeWeights, edgeLengths);
                                        }
                                        if (outMarker != null && layoutData.getNodeData(outMarker).getAssociatedNode() == groupData.getAssociatedNode()) {
                                            addConstraint(nodeMapping[outMarker.index()], aux, getDistance(layoutGraph, layer, outMarker, node), 0,
                                                    constraintGraph, edgeWeights, edgeLengths);
                                        }
                                        // A stack is popped only when this group is on its top.
                                        // Closing an outer group before an inner one leaves the
                                        // outer entry in place.
                                        if (openInGroups.size() > 0
                                                && openInGroups.get(openInGroups.size() - 1) == groupData.getAssociatedNode()) {
                                            openInGroups.remove(openInGroups.size() - 1);
                                        }
                                        if (openOutGroups.size() <= 0
                                                || openOutGroups.get(openOutGroups.size() - 1) != groupData.getAssociatedNode()) {
                                            break l29;
                                        }
                                        openOutGroups.remove(openOutGroups.size() - 1);
                                        if (flag == 0) {
                                            break l29;
                                        }
                                    }
                                    // The node takes over the aux node its align target already
                                    // got earlier in the walk, so both end up at one x.
                                    if (alignTargets != null && alignTargets.getObject(node) != null) {
                                        Node target = nodeMapping[((Node) alignTargets.getObject(node)).index()];
                                        aux = target;
                                        nodeMapping[index] = target;
                                        if (flag == 0) {
                                            break l29;
                                        }
                                    }
                                    // Without providers, a bend node whose source is also a bend
                                    // shares the source's aux node, unless its incoming edge was
                                    // flagged as crossing.
                                    if (alignTargets == null && isBend(layoutData, node) && isBend(layoutData, node.firstInEdge().getSource())
                                            && !edgeFlags.getBoolean(node.firstInEdge())) {
                                        Node target = nodeMapping[node.firstInEdge().getSource().index()];
                                        aux = target;
                                        nodeMapping[index] = target;
                                        if (flag != 0) {
                                            nodeMapping[index] = aux = constraintGraph.createNode();
                                        }
                                    } else {
                                        // Any other node gets a fresh aux node of its own.
                                        nodeMapping[index] = aux = constraintGraph.createNode();
                                    }
                                }
                                l30: {
                                    l31: {
                                        l32: {
                                            Node left;
                                            Node right;
                                            l33: {
                                                l34: {
                                                    // For nodes other than type 15, minIn and minOut
                                                    // collect the smallest x where incoming and outgoing
                                                    // edges touch the node, including same-layer edges
                                                    // split by isChain. They decide whether a pending
                                                    // type 15 node is closed against this node.
                                                    if (nodeData.getType() != 15) {
                                                        double minIn = Double.MAX_VALUE;
                                                        double minOut = Double.MAX_VALUE;
                                                        l35: {
                                                            if (node.inDegree() > 0) {
                                                                Edge edge = node.firstInEdge();
                                                                do {
                                                                    if (edge == null) {
                                                                        break;
                                                                    }
                                                                    // Uses the x of the edge path's end point at this
                                                                    // node, as the current edge path gives it.
                                                                    minIn = Math.min(minIn, layoutGraph.getEdgePath(edge).getTargetPoint().x);
                                                                    edge = edge.getNextIn();
                                                                    if (flag != 0) {
                                                                        break l35;
                                                                    }
                                                                } while (flag == 0);
                                                            }
                                                            if (node.outDegree() > 0) {
                                                                Edge edge = node.firstOutEdge();
                                                                do {
                                                                    if (edge == null) {
                                                                        break;
                                                                    }
                                                                    minOut = Math.min(minOut, layoutGraph.getEdgePath(edge).getSourcePoint().x);
                                                                    edge = edge.getNextOut();
                                                                    if (flag != 0) {
                                                                        break l34;
                                                                    }
                                                                } while (flag == 0);
                                                            }
                                                        }
                                                        // Same-layer edges are listed from
                                                        // getFirstBoundary() and read at the end that
                                                        // belongs to this node.
                                                        ListCell sameLayerEdges = nodeData.getFirstBoundary();
                                                        if (sameLayerEdges != null) {
                                                            ListCell edgeCell = sameLayerEdges;
                                                            do {
                                                                if (edgeCell == null) {
                                                                    break;
                                                                }
                                                                Edge edge = (Edge) edgeCell.value();
                                                                left = edge.getSource();
                                                                right = node;
                                                                if (flag != 0) {
                                                                    break l33;
                                                                }
                                                                double portX;
                                                                if (left == right) {
                                                                    portX = layoutGraph.getEdgePath(edge).getSourcePoint().x;
                                                                    if (flag != 0) {
                                                                        portX = layoutGraph.getEdgePath(edge).getTargetPoint().x;
                                                                    }
                                                                } else {
                                                                    portX = layoutGraph.getEdgePath(edge).getTargetPoint().x;
                                                                }
                                                                EdgeInfo edgeData = layoutData.getEdgeData(edge);
                                                                if (edgeData != null) {
                                                                    // Chain same-layer edges count as incoming and the
                                                                    // others as outgoing. An edge without edge data is
                                                                    // ignored.
                                                                    if (edgeData.isChain()) {
                                                                        minIn = Math.min(minIn, portX);
                                                                        if (flag != 0) {
                                                                            minOut = Math.min(minOut, portX);
                                                                        }
                                                                    } else {
                                                                        minOut = Math.min(minOut, portX);
                                                                    }
                                                                }
                                                                edgeCell = edgeCell.next();
                                                            } while (flag == 0);
                                                        }
                                                        // A pending outMarker is kept left of this node by
                                                        // its spacing minus minOut, clamped at 0, and then
                                                        // cleared. This node becomes the source that the
                                                        // next outgoing type 15 node must follow.
                                                        if (minOut != Double.MAX_VALUE) {
                                                            if (outMarker != null) {
                                                                addConstraint(nodeMapping[outMarker.index()], aux,
                                                                        Math.max(0.0, getDistance(layoutGraph, layer, outMarker, null) - minOut), 0,
                                                                        constraintGraph, edgeWeights, edgeLengths);
                                                                outMarker = null;
                                                            }
                                                            outSource = node;
                                                        }
                                                        // The incoming side works the same way with
                                                        // inMarker, minIn and inSource.
                                                        if (minIn != Double.MAX_VALUE) {
                                                            if (inMarker != null) {
                                                                addConstraint(nodeMapping[inMarker.index()], aux,
                                                                        Math.max(0.0, getDistance(layoutGraph, layer, inMarker, null) - minIn), 0,
                                                                        constraintGraph, edgeWeights, edgeLengths);
                                                                inMarker = null;
                                                            }
                                                            inSource = node;
                                                        }
                                                    }
                                                }
                                                l39: {
                                                    // A type 15 node with no edges takes its side from
                                                    // the chain flag of its first same-layer edge.
                                                    // Otherwise it takes it from having any incoming
                                                    // edge.
                                                    if (nodeData.getType() == 15) {
                                                        boolean incoming;
                                                        l40: {
                                                            if (node.degree() == 0) {
                                                                ListCell sameLayerEdges = nodeData.getFirstBoundary();
                                                                if (sameLayerEdges != null) {
                                                                    Edge edge = (Edge) sameLayerEdges.value();
                                                                    // A degree-0 type 15 node without same-layer edges
                                                                    // counts as incoming.
                                                                    incoming = this.context.getEdgeData(edge).isChain();
                                                                    if (flag == 0) {
                                                                        break l40;
                                                                    }
                                                                }
                                                                incoming = true;
                                                                if (flag != 0) {
                                                                    incoming = node.inDegree() > 0;
                                                                }
                                                            } else {
                                                                incoming = node.inDegree() > 0;
                                                            }
                                                        }
                                                        l41: {
                                                            l42: {
                                                                double maxX;
                                                                ListCell edgeCell;
                                                                int outgoingPass;
                                                                l43: {
                                                                    // The type 15 node is kept right of the last node
                                                                    // with ports on its side by the largest port x there
                                                                    // plus the spacing, clamped at 0. Example: port x
                                                                    // values 12 and 18 with spacing 5 give a length of
                                                                    // 23, which is 57960 units.
                                                                    if (incoming) {
                                                                        if (inSource != null) {
                                                                            maxX = -Double.MAX_VALUE;
                                                                            Edge edge = inSource.firstInEdge();
                                                                            while (true) {
                                                                                if (edge != null) {
                                                                                    maxX = Math.max(maxX, layoutGraph.getEdgePath(edge).getTargetPoint().x);
                                                                                    edge = edge.getNextIn();
                                                                                    if (flag != 0) {
                                                                                        break;
                                                                                    }
                                                                                    if (flag == 0) {
                                                                                        continue;
                                                                                    }
                                                                                }
                                                                                // Next, the same-layer edges of inSource feed into
                                                                                // maxX through the loop below.
                                                                                edgeCell = layoutData.getNodeData(inSource).getFirstBoundary();
                                                                                outgoingPass = 0;
                                                                                break l43;
                                                                            }
                                                                        }
                                                                        break l42;
                                                                    }
                                                                    if (outSource != null) {
                                                                        maxX = -Double.MAX_VALUE;
                                                                        Edge edge = outSource.firstOutEdge();
                                                                        while (true) {
                                                                            if (edge != null) {
                                                                                maxX = Math.max(maxX, layoutGraph.getEdgePath(edge).getSourcePoint().x);
                                                                                edge = edge.getNextOut();
                                                                                if (flag != 0) {
                                                                                    break;
                                                                                }
                                                                                if (flag == 0) {
                                                                                    continue;
                                                                                }
                                                                            }
                                                                            edgeCell = layoutData.getNodeData(outSource).getFirstBoundary();
                                                                            outgoingPass = 1;
                                                                            break l43;
                                                                        }
                                                                    }
                                                                    break l41;
                                                                }
                                                                // Walks the same-layer edges of inSource or
                                                                // outSource. The incoming side counts chain edges,
                                                                // and the outgoing side counts non-chain edges.
                                                                while (true) {
                                                                    Edge edge;
                                                                    Node edgeSource;
                                                                    Node nodeRef;
                                                                    l47: {
                                                                        l48: {
                                                                            if (outgoingPass != 0) {
                                                                                if (edgeCell == null) {
                                                                                    break l48;
                                                                                }
                                                                                edge = (Edge) edgeCell.value();
                                                                                edgeSource = edge.getSource();
                                                                                nodeRef = node;
                                                                            } else {
                                                                                if (edgeCell == null) {
                                                                                    break;
                                                                                }
                                                                                edge = (Edge) edgeCell.value();
                                                                                edgeSource = edge.getSource();
                                                                                nodeRef = node;
                                                                                if (flag == 0) {
                                                                                    break l47;
                                                                                }
                                                                            }
                                                                            if (flag != 0) {
                                                                                break l47;
                                                                            }
                                                                            double portX;
                                                                            if (edgeSource == nodeRef) {
                                                                                portX = layoutGraph.getEdgePath(edge).getSourcePoint().x;
                                                                                if (flag != 0) {
                                                                                    portX = layoutGraph.getEdgePath(edge).getTargetPoint().x;
                                                                                }
                                                                            } else {
                                                                                portX = layoutGraph.getEdgePath(edge).getTargetPoint().x;
                                                                            }
                                                                            EdgeInfo edgeData = layoutData.getEdgeData(edge);
                                                                            if (edgeData != null && !edgeData.isChain()) {
                                                                                maxX = Math.max(maxX, portX);
                                                                            }
                                                                            edgeCell = edgeCell.next();
                                                                            if (flag == 0) {
                                                                                outgoingPass = 1;
                                                                                continue;
                                                                            }
                                                                        }
                                                                        // Outgoing side: the type 15 node is kept right of
                                                                        // outSource by the largest non-chain port x plus
                                                                        // spacing, clamped at 0.
                                                                        addConstraint(nodeMapping[outSource.index()], aux,
                                                                                Math.max(0.0,
                                                                                maxX + getDistance(layoutGraph, layer, null, node)), 0,
                                                                                constraintGraph, edgeWeights, edgeLengths);
                                                                        break l41;
                                                                    }
                                                                    double portX;
                                                                    if (edgeSource == nodeRef) {
                                                                        portX = layoutGraph.getEdgePath(edge).getSourcePoint().x;
                                                                        if (flag != 0) {
                                                                            portX = layoutGraph.getEdgePath(edge).getTargetPoint().x;
                                                                        }
                                                                    } else {
                                                                        portX = layoutGraph.getEdgePath(edge).getTargetPoint().x;
                                                                    }
                                                                    EdgeInfo edgeData = layoutData.getEdgeData(edge);
                                                                    if (edgeData != null && edgeData.isChain()) {
                                                                        maxX = Math.max(maxX, portX);
                                                                    }
                                                                    edgeCell = edgeCell.next();
                                                                    if (flag != 0) {
                                                                        break;
                                                                    }
                                                                    outgoingPass = 0;
                                                                }
                                                                // Incoming side: the same length, measured from
                                                                // inSource with the chain edges included.
                                                                addConstraint(nodeMapping[inSource.index()], aux,
                                                                        Math.max(0.0, maxX + getDistance(layoutGraph, layer, null, node)), 0,
                                                                        constraintGraph, edgeWeights, edgeLengths);
                                                            }
                                                            // The innermost open group's start is kept at least
                                                            // half the spacing left of this node. Then the whole
                                                            // incoming stack is cleared.
                                                            if (openInGroups.size() > 0) {
                                                                Node group = (Node) openInGroups.get(openInGroups.size() - 1);
                                                                openInGroups.clear();
                                                                addConstraint((Node) groupStarts.get(group), aux,
                                                                        getDistance(layoutGraph, layer, null, node) * 0.5, 0, constraintGraph,
                                                                        edgeWeights, edgeLengths);
                                                            }
                                                            // Consecutive incoming type 15 nodes are chained
                                                            // left to right by their spacing.
                                                            if (inMarker != null) {
                                                                addConstraint(nodeMapping[inMarker.index()], aux, getDistance(layoutGraph, layer, inMarker, node),
                                                                        0, constraintGraph, edgeWeights, edgeLengths);
                                                            }
                                                            // This node becomes the pending incoming type 15
                                                            // node. inSource is cleared until the next node with
                                                            // incoming ports.
                                                            inMarker = node;
                                                            inSource = null;
                                                            break l39;
                                                        }
                                                        // Outgoing type 15 nodes do the same with the
                                                        // outgoing stack, outMarker and outSource.
                                                        if (openOutGroups.size() > 0) {
                                                            Node group = (Node) openOutGroups.get(openOutGroups.size() - 1);
                                                            openOutGroups.clear();
                                                            addConstraint((Node) groupStarts.get(group), aux,
                                                                    getDistance(layoutGraph, layer, null, node) * 0.5, 0, constraintGraph,
                                                                    edgeWeights, edgeLengths);
                                                        }
                                                        if (outMarker != null) {
                                                            addConstraint(nodeMapping[outMarker.index()], aux, getDistance(layoutGraph, layer, outMarker, node), 0,
                                                                    constraintGraph, edgeWeights, edgeLengths);
                                                        }
                                                        outMarker = node;
                                                        outSource = null;
                                                    } else {
                                                        // While previousNode is null, the node is kept right
                                                        // of the left border, or right of its lane's left
                                                        // separator when its lane index is above 0. The
                                                        // length is spacing plus half its width, plus the
                                                        // lane's left inset when a separator is used.
                                                        if (previousNode == null) {
                                                            if (laneIndices[index] > 0) {
                                                                addConstraint(laneNodes[laneIndices[index] - 1], aux,
                                                                        getDistance(layoutGraph, layer, null, node) + layoutGraph.getWidth(node) * 0.5
                                                                        + laneLeft[laneIndices[index]], 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                                if (flag == 0) {
                                                                    break l39;
                                                                }
                                                            }
                                                            // Example: spacing 10 and width 40 keep the aux node
                                                            // at least 30 units of drawing, 75600 after scaling,
                                                            // right of the left border.
                                                            addConstraint(leftBorder, aux, getDistance(layoutGraph, layer, null, node) + layoutGraph.getWidth(node) * 0.5,
                                                                    0, constraintGraph, edgeWeights, edgeLengths);
                                                            if (flag == 0) {
                                                                break l39;
                                                            }
                                                        }
                                                        // laneIndices is -1 for nodes without a lane, so the
                                                        // range checks below skip separators for them. Lane
                                                        // 0 has no left separator and the last lane has no
                                                        // right one.
                                                        int nodeLane = laneIndices[node.index()];
                                                        int previousLane = laneIndices[previousNode.index()];
                                                        // When the lane changes between neighbours, this
                                                        // node is kept right of its lane's left separator,
                                                        // and the previous node left of its own lane's right
                                                        // separator.
                                                        if (previousLane != nodeLane) {
                                                            if (nodeLane > 0 && nodeLane <= laneNodes.length) {
                                                                addConstraint(laneNodes[nodeLane - 1], aux,
                                                                        getDistance(layoutGraph, layer, null, node) + laneLeft[nodeLane]
                                                                        + layoutGraph.getWidth(node) * 0.5, 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                            }
                                                            if (previousLane >= 0 && previousLane < laneNodes.length) {
                                                                addConstraint(previousAux, laneNodes[previousLane],
                                                                        getDistance(layoutGraph, layer, previousNode, null) + laneRight[previousLane]
                                                                        + layoutGraph.getWidth(previousNode) * 0.5, 0, constraintGraph,
                                                                        edgeWeights, edgeLengths);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Types 2 and 3 form two interleaved runs, split by
                                                // direction. Each node follows the last node of its
                                                // run, or the previous counted node when the run is
                                                // empty.
                                                if (nodeData.getType() == 2 || nodeData.getType() == 3) {
                                                    Node group;
                                                    if (nodeData.getType() != 15) {
                                                        group = nodeData.getAssociatedNode();
                                                    } else {
                                                        group = lastPlainNode;
                                                    }
                                                    boolean reversed;
                                                    if (nodeData.getType() == 2 || nodeData.getType() == 15) {
                                                        // A type 2 node's direction comes from having
                                                        // incoming edges. A type 3 node's direction comes
                                                        // from the chain flag of getEdge()'s data.
                                                        reversed = node.inDegree() > 0;
                                                        if (flag != 0) {
                                                            reversed = layoutData.getEdgeData(nodeData.getEdge()).isChain();
                                                        }
                                                    } else {
                                                        reversed = layoutData.getEdgeData(nodeData.getEdge()).isChain();
                                                    }
                                                    if (reversed) {
                                                        l49: {
                                                            // A reversed node follows the last reversed node by
                                                            // spacing, with weight 1 when both have the same
                                                            // group. Without one, it follows the previous
                                                            // counted node by half that node's width plus
                                                            // spacing, with weight 1 when that node is its group
                                                            // node.
                                                            if (reversedAux != null) {
                                                                addConstraint(reversedAux, aux, getDistance(layoutGraph, layer, reversedNode, node),
                                                                        reversedGroup == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                                if (flag == 0) {
                                                                    break l49;
                                                                }
                                                            }
                                                            if (previousAux != null) {
                                                                addConstraint(previousAux, aux,
                                                                        layoutGraph.getWidth(previousNode) * 0.5
                                                                        + getDistance(layoutGraph, layer, previousNode, node),
                                                                        previousNode == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                            }
                                                        }
                                                        // A reversed node whose centre y is at least
                                                        // minForwardY, and whose group differs from the
                                                        // forward run's, is kept right of the last forward
                                                        // node. minForwardY then restarts.
                                                        maxReversedY = Math.max(maxReversedY, layoutGraph.getCenterY(node));
                                                        if (forwardAux != null && forwardGroup != group && minForwardY <= layoutGraph.getCenterY(node)) {
                                                            addConstraint(forwardAux, aux, getDistance(layoutGraph, layer, forwardNode, node), 0,
                                                                    constraintGraph, edgeWeights, edgeLengths);
                                                            minForwardY = Double.MAX_VALUE;
                                                        }
                                                        if (nodeData.getType() != 15) {
                                                            reversedGroup = group;
                                                        }
                                                        reversedNode = node;
                                                        reversedData = nodeData;
                                                        reversedAux = aux;
                                                        if (flag == 0) {
                                                            break l30;
                                                        }
                                                    }
                                                    l50: {
                                                        if (forwardAux != null) {
                                                            addConstraint(forwardAux, aux, getDistance(layoutGraph, layer, forwardNode, node),
                                                                    forwardGroup == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                    edgeLengths);
                                                            if (flag == 0) {
                                                                break l50;
                                                            }
                                                        }
                                                        if (previousAux != null) {
                                                            addConstraint(previousAux, aux,
                                                                    layoutGraph.getWidth(previousNode) * 0.5
                                                                    + getDistance(layoutGraph, layer, previousNode, node),
                                                                    previousNode == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                    edgeLengths);
                                                        }
                                                    }
                                                    minForwardY = Math.min(minForwardY, layoutGraph.getCenterY(node));
                                                    // The mirror case: a forward node whose centre y is
                                                    // at most maxReversedY, from another group, is kept
                                                    // right of the last reversed node.
                                                    if (reversedAux != null && reversedGroup != group && maxReversedY >= layoutGraph.getCenterY(node)) {
                                                        addConstraint(reversedAux, aux, getDistance(layoutGraph, layer, reversedNode, node), 0,
                                                                constraintGraph, edgeWeights, edgeLengths);
                                                        maxReversedY = -Double.MAX_VALUE;
                                                    }
                                                    // Types 2 and 3 leave previousNode unchanged, so
                                                    // later counted nodes still measure from the last
                                                    // other node.
                                                    forwardNode = node;
                                                    forwardAux = aux;
                                                    forwardData = nodeData;
                                                    if (nodeData.getType() != 15) {
                                                        forwardGroup = group;
                                                    }
                                                    break l30;
                                                }
                                                if (nodeData.getType() == 15) {
                                                    break l30;
                                                }
                                                // Other nodes close both runs. Each is kept right of
                                                // the last forward and last reversed node by half
                                                // its width plus spacing, with weight 1 when that
                                                // node's associated node is this one. Then the runs
                                                // restart.
                                                if (forwardAux != null) {
                                                    addConstraint(forwardAux, aux,
                                                            layoutGraph.getWidth(node) * 0.5 + getDistance(layoutGraph, layer, forwardNode, node),
                                                            forwardData.getType() != 15 && forwardData.getAssociatedNode() == node ? 1 : 0,
                                                            constraintGraph, edgeWeights, edgeLengths);
                                                    minForwardY = Double.MAX_VALUE;
                                                    forwardAux = null;
                                                    forwardData = null;
                                                    forwardNode = null;
                                                    forwardGroup = null;
                                                }
                                                // The reversed run is closed the same way as the
                                                // forward run above.
                                                if (reversedAux != null) {
                                                    addConstraint(reversedAux, aux,
                                                            layoutGraph.getWidth(node) * 0.5 + getDistance(layoutGraph, layer, reversedNode, node),
                                                            reversedData.getType() != 15 && reversedData.getAssociatedNode() == node ? 1 : 0,
                                                            constraintGraph, edgeWeights, edgeLengths);
                                                    maxReversedY = -Double.MAX_VALUE;
                                                    reversedAux = null;
                                                    reversedData = null;
                                                    reversedNode = null;
                                                    reversedGroup = null;
                                                }
                                                // Neighbours in the previous chain are separated by
                                                // their half widths plus spacing. Example: widths 40
                                                // and 60 with spacing 10 give 60, which is 151200
                                                // units.
                                                if (previousAux != null) {
                                                    addConstraint(previousAux, aux,
                                                            0.5 * (layoutGraph.getWidth(previousNode) + layoutGraph.getWidth(node))
                                                            + getDistance(layoutGraph, layer, previousNode, node),
                                                            0, constraintGraph, edgeWeights, edgeLengths);
                                                }
                                                // Only type 0 nodes join the lastPlain chain. Other
                                                // types skip straight to the type 13 check and the
                                                // update of previousNode.
                                                if (nodeData.getType() != 0) {
                                                    break l31;
                                                }
                                                if (lastPlainAux == null) {
                                                    break l32;
                                                }
                                                left = lastPlainAux;
                                                right = previousAux;
                                            }
                                            // When a node of another type sits between two type 0
                                            // nodes, the two type 0 nodes also get a direct
                                            // spacing constraint.
                                            if (left != right) {
                                                addConstraint(lastPlainAux, aux,
                                                        0.5 * (layoutGraph.getWidth(lastPlainNode) + layoutGraph.getWidth(node))
                                                        + getDistance(layoutGraph, layer, lastPlainNode, node), 0,
                                                        constraintGraph, edgeWeights, edgeLengths);
                                            }
                                        }
                                        lastPlainAux = aux;
                                        lastPlainNode = node;
                                    }
                                    // Type 13 adds its group's start-to-end edge. The length uses
                                    // this layer's type 12 node of the group, or null when there
                                    // is none in this layer.
                                    if (nodeData.getType() == 13) {
                                        Node groupKey = nodeData.getAssociatedNode();
                                        Node groupStart = (Node) groupStarts.get(groupKey);
                                        Node groupEnd = (Node) groupEnds.get(groupKey);
                                        // containsEdge keeps a single start-to-end edge per group,
                                        // even when the group's end appears in several layers.
                                        if (!constraintGraph.containsEdge(groupStart, groupEnd)) {
                                            groupEdges.add(addConstraint(groupStart, groupEnd,
                                                    getDistance(layoutGraph, layer, (Node) groupFirstNodes.get(groupKey), node), 0,
                                                    constraintGraph, edgeWeights, edgeLengths));
                                        }
                                    }
                                    previousAux = aux;
                                    previousNode = node;
                                }
                                // A same-layer edge adds a constraint from the opposite end to
                                // this node only once both have aux nodes. That holds when the
                                // opposite end was visited earlier.
                                if (nodeData.getPath() > 0) {
                                    ListCell edgeCell = nodeData.getFirstBoundary();
                                    do {
                                        if (edgeCell == null) {
                                            break;
                                        }
                                        Node opposite = ((Edge) edgeCell.value()).getOpposite(node);
                                        Node nodeAux = nodeMapping[node.index()];
                                        Node oppositeAux = nodeMapping[opposite.index()];
                                        pending = nodeAux;
                                        if (flag != 0) {
                                            break l28;
                                        }
                                        // The constraint carries weight 1 and the pair's spacing
                                        // as its length. sameLayerCount tallies these edges.
                                        if (pending != null && oppositeAux != null) {
                                            addConstraint(oppositeAux, nodeAux, getDistance(layoutGraph, layer, opposite, node), 1, constraintGraph,
                                                    edgeWeights, edgeLengths);
                                            sameLayerCount++;
                                        }
                                        edgeCell = edgeCell.next();
                                    } while (flag == 0);
                                }
                                cell = cell.next();
                                if (flag == 0) {
                                    continue;
                                }
                            }
                            pending = previousNode;
                        }
                        // After the last node, the last counted node is kept left of the right
                        // border by spacing plus half its width.
                        if (pending != null) {
                            addConstraint(previousAux, rightBorder,
                                    getDistance(layoutGraph, layer, previousNode, null) + layoutGraph.getWidth(previousNode) * 0.5, 0,
                                    constraintGraph, edgeWeights, edgeLengths);
                            int lastIndex = previousNode.index();
                            // Nodes in the last lane have no right separator, so only the right
                            // border bounds them.
                            if (laneIndices[lastIndex] >= 0 && laneIndices[lastIndex] < laneNodes.length) {
                                addConstraint(previousAux, laneNodes[laneIndices[lastIndex]],
                                        getDistance(layoutGraph, layer, previousNode, null) + laneRight[laneIndices[lastIndex]]
                                        + layoutGraph.getWidth(previousNode) * 0.5, 0,
                                        constraintGraph, edgeWeights, edgeLengths);
                            }
                        }
                        currentLayer++;
                        if (flag != 0) {
                            break;
                        }
                        continue l25;
                    }
                    break;
                }
                // edgeCosts holds each edge's integer helper weight. Entries stay 0 for edges
                // whose ends share an aux node, and those edges later get no helper node.
                int[] edgeCosts = new int[layoutGraph.edgeCount()];
                // Orders edges by the list index of their target's data. This order is used to
                // find the middle edge of an outgoing fan.
                Comparator byTargetOrder = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return SimplexNodePlacer.this.context.getNodeData(((Edge) o1).getTarget()).getListIndex() - SimplexNodePlacer.this.context.getNodeData(((Edge) o2).getTarget()).getListIndex();
                    }
                };
                NodeCursor nodes = layoutGraph.nodes();
                l52: while (nodes.ok()) {
                    Node node = nodes.node();
                    l53: while (true) {
                        // For odd out-degree the outgoing edges are sorted by target order and the
                        // middle one, the one reaching offset 0 from a start of -degree/2, gets 4
                        // * baseEdgeCost (160 by default) extra. Example: degree 3 walks offsets -1, 0, 1.
                        int oddOut = (node.outDegree() & 1) == 1 ? 1 : 0;
                        if (oddOut != 0) {
                            nodes.node().sortOutEdges(byTargetOrder);
                        }
                        // Integer division means degree 1 starts at offset 0, so a single out-edge
                        // also gets the middle bonus.
                        int offset = -nodes.node().outDegree() / 2;
                        Edge edge = nodes.node().firstOutEdge();
                        while (true) {
                            if (edge != null) {
                                int edgeIndex = edge.index();
                                Node sourceAux = nodeMapping[edge.getSource().index()];
                                Node targetAux = nodeMapping[edge.getTarget().index()];
                                node = sourceAux;
                                if (flag != 0) {
                                    break;
                                }
                                if (node != targetAux) {
                                    // Flagged edges keep the base cost baseEdgeCost. Unflagged edges between
                                    // two bend nodes get leafCost, and unflagged edges leaving an
                                    // bend node get baseEdgeCost + 1.
                                    int cost = baseEdgeCost;
                                    l55: {
                                        // Only unflagged edges can get the bend costs. Flagged
                                        // edges keep baseEdgeCost here.
                                        if (!edgeFlags.getBoolean(edge)) {
                                            boolean sourceLeaf = isBend(layoutData, edge.getSource());
                                            boolean targetLeaf = isBend(layoutData, edge.getTarget());
                                            if (sourceLeaf && targetLeaf) {
                                                cost = leafCost;
                                                if (flag == 0) {
                                                    break l55;
                                                }
                                            }
                                            if (sourceLeaf) {
                                                cost++;
                                            }
                                        }
                                    }
                                    // Even-degree nodes have oddOut 0, so their edges get no bonus
                                    // and are not sorted.
                                    if (oddOut != 0 && offset == 0) {
                                        cost += baseEdgeCost * 4;
                                    }
                                    edgeCosts[edgeIndex] = cost;
                                }
                                edge = edge.getNextOut();
                                offset++;
                                if (flag == 0) {
                                    continue;
                                }
                            }
                            nodes.next();
                            if (flag != 0) {
                                break l53;
                            }
                            continue l52;
                        }
                    }
                    break;
                }
                // The same ordering by the source's list index, for incoming fans.
                Comparator bySourceOrder = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return SimplexNodePlacer.this.context.getNodeData(((Edge) o1).getSource()).getListIndex() - SimplexNodePlacer.this.context.getNodeData(((Edge) o2).getSource()).getListIndex();
                    }
                };
                // Incoming fans of odd size get the same middle bonus, so an edge in the middle of
                // both fans gets 8 * baseEdgeCost extra. Example: a node with 3 in-edges sorted by
                // source order gives the second one +160.
                NodeCursor inNodes = layoutGraph.nodes();
                while (inNodes.ok()) {
                    Node node = inNodes.node();
                    l57: while (((node.inDegree() & 1) == 1 ? 1 : 0) != 0) {
                        inNodes.node().sortInEdges(bySourceOrder);
                        int offset = -inNodes.node().inDegree() / 2;
                        Edge edge = inNodes.node().firstInEdge();
                        do {
                            if (edge == null) {
                                break;
                            }
                            Node sourceAux = nodeMapping[edge.getSource().index()];
                            Node targetAux = nodeMapping[edge.getTarget().index()];
                            node = sourceAux;
                            if (flag != 0) {
                                continue l57;
                            }
                            if (node != targetAux && offset == 0) {
                                edgeCosts[edge.index()] += baseEdgeCost * 4;
                            }
                            edge = edge.getNextIn();
                            offset++;
                        } while (flag == 0);
                        break;
                    }
                    inNodes.next();
                    if (flag != 0) {
                        break;
                    }
                }
                // scaled lowers the cost by 10% for each extra out-edge of the source and in-edge
                // of the target, down to 20% at most. Example: cost 40 with outDegree 2 and
                // inDegree 2 gives 40 * 0.8 = 32. If the edge is flagged without span scaling,
                // this halves to 16, and from a bend source it becomes 18.
                EdgeCursor edges = layoutGraph.edges();
                while (true) {
                    boolean more = false;
                    int phase;
                    l60: {
                        if (edges.ok()) {
                            Edge edge = edges.edge();
                            int edgeIndex = edge.index();
                            double cost = edgeCosts[edgeIndex];
                            double original = cost;
                            double scaled = cost * (1.0 - 0.1 * Math.min(8, edge.getSource().outDegree() + edge.getTarget().inDegree() - 2));
                            more = edgeFlags.getBoolean(edge);
                            if (flag != 0) {
                                phase = 1;
                                break l60;
                            }
                            if (more) {
                                double factor = 1.0;
                                if (isScaleBySpan()) {
                                    Edge originalEdge = this.context.getEdgeData(edge).getEdge();
                                    Node source;
                                    Node target;
                                    if (originalEdge != null) {
                                        source = originalEdge.getSource();
                                        target = originalEdge.getTarget();
                                        if (flag != 0) {
                                            source = edge.getSource();
                                            target = edge.getTarget();
                                        }
                                    } else {
                                        source = edge.getSource();
                                        target = edge.getTarget();
                                    }
                                    ConstraintInfo sourceData = this.context.getNodeData(source);
                                    ConstraintInfo targetData = this.context.getNodeData(target);
                                    if (sourceData != null && targetData != null) {
                                        // Flagged edges are scaled by the share of all layers they
                                        // span, measured between the original edge's endpoints
                                        // when getEdge() gives one. Example: a span of 2 in a 5-layer
                                        // drawing gives factor 0.5, so the cost is quartered
                                        // together with the 0.5 below.
                                        factor = (double) Math.abs(targetData.getLayerIndex() - sourceData.getLayerIndex()) / (layers.size() - 1);
                                    }
                                }
                                scaled *= 0.5 * factor;
                            }
                            if (isBend(this.context, edge.getSource()) && scaled > 0.0) {
                                scaled += 2.0;
                            }
                            // Truncation to int comes last. A cost that started above 0 ends at 1
                            // or more, and a cost of 0 stays 0.
                            edgeCosts[edgeIndex] = (int) (original > 0.0 ? Math.max(1.0, scaled) : 0.0);
                            edges.next();
                            if (flag == 0) {
                                continue;
                            }
                        }
                        // A second pass over all edges runs only when lanes exist.
                        if (laneNodes == null) {
                            break;
                        }
                        edges = layoutGraph.edges();
                        phase = 0;
                    }
                    while (true) {
                        if (phase != 0) {
                            if (!more) {
                                break;
                            }
                            Edge edge = edges.edge();
                            int sourceIndex = edge.getSource().index();
                            int targetIndex = edge.getTarget().index();
                            // Edges between two different lanes have their cost multiplied by crossLaneFactor
                            // (0 to 1) and truncated; a result of 0 means the edge gets no helper
                            // node later.
                            if (laneIndices[sourceIndex] != laneIndices[targetIndex] && laneIndices[sourceIndex] >= 0
                                    && laneIndices[targetIndex] >= 0) {
                                int edgeIndex = edge.index();
                                edgeCosts[edgeIndex] = (int) (edgeCosts[edgeIndex] * crossLaneFactor);
                            }
                            edges.next();
                            if (flag != 0) {
                                break;
                            }
                            phase = 0;
                        } else {
                            more = edges.ok();
                            phase = 1;
                        }
                    }
                    break;
                }
                // Creates one helper node for each edge with positive cost and distinct aux ends,
                // linked to both ends with the cost as weight. The lengths carry the port x
                // offsets in SCALE units on one side. Source port x 2 and target port x -1 give
                // toTarget 7560 and toSource 0. The opposite ports give toSource 7560 and toTarget
                // 0.
                NodeCursor edgeNodesSource = layoutGraph.nodes();
                l62: while (true) {
                    int remainingFlag = edgeNodesSource.ok() ? 1 : 0;
                    l63: while (remainingFlag != 0) {
                        Edge edge = edgeNodesSource.node().firstOutEdge();
                        while (edge != null) {
                            int edgeIndex = edge.index();
                            int cost = edgeCosts[edgeIndex];
                            remainingFlag = cost;
                            if (flag != 0) {
                                continue l63;
                            }
                            if (remainingFlag > 0) {
                                Node sourceAux = nodeMapping[edge.getSource().index()];
                                Node targetAux = nodeMapping[edge.getTarget().index()];
                                // Edges whose ends share an aux node need no helper, since both
                                // ends already get the same x.
                                if (sourceAux != targetAux) {
                                    Node edgeNode = constraintGraph.createNode();
                                    edgeNodes[edgeIndex] = edgeNode;
                                    Edge toSource = constraintGraph.createEdge(edgeNode, sourceAux);
                                    Edge toTarget = constraintGraph.createEdge(edgeNode, targetAux);
                                    edgeWeights.putInt(toSource, cost);
                                    edgeWeights.putInt(toTarget, cost);
                                    // Port x offsets are relative to the node centre, with 0 being
                                    // the centre as centerPorts sets it. Scaling puts them in the
                                    // same units as ranks.
                                    double sourceOffset = SCALE * layoutGraph.getSourcePort(edge).getX();
                                    double targetOffset = SCALE * layoutGraph.getTargetPort(edge).getX();
                                    if (sourceOffset > targetOffset) {
                                        int difference = (int) Math.rint(sourceOffset - targetOffset);
                                        edgeLengths.putInt(toSource, 0);
                                        edgeLengths.putInt(toTarget, difference);
                                        if (flag != 0) {
                                            edgeLengths.putInt(toSource, (int) Math.rint(targetOffset - sourceOffset));
                                            edgeLengths.putInt(toTarget, 0);
                                        }
                                    } else {
                                        edgeLengths.putInt(toSource, (int) Math.rint(targetOffset - sourceOffset));
                                        edgeLengths.putInt(toTarget, 0);
                                    }
                                }
                            }
                            edge = edge.getNextOut();
                            if (flag != 0) {
                                break;
                            }
                        }
                        edgeNodesSource.next();
                        if (flag == 0) {
                            continue l62;
                        }
                        break;
                    }
                    int mode;
                    l65: {
                        // Each horizontally aligned node is tied to one shared root by a helper
                        // pair weighted alignedNodeWeight (32000 by default). The lengths hold the node's
                        // current x relative to the root, using the same trick as the edge
                        // helpers. Example: x 2.0 gives toNode length 5040.
                        if (useAlignRoot && hasAligned != 0) {
                            alignRoot = constraintGraph.createNode();
                            int alignWeight = this.alignedNodeWeight;
                            NodeCursor alignNodes = layoutGraph.nodes();
                            do {
                                if (!alignNodes.ok()) {
                                    break;
                                }
                                Node node = alignNodes.node();
                                mode = isAligned(layoutGraph, layoutData, node, false) ? 1 : 0;
                                if (flag != 0) {
                                    break l65;
                                }
                                if (mode != 0) {
                                    // nodeMapping gives the aux node, which an aligned node may
                                    // share with other nodes.
                                    Node nodeAux = nodeMapping[node.index()];
                                    Node helper = constraintGraph.createNode();
                                    Edge toRoot = constraintGraph.createEdge(helper, alignRoot);
                                    Edge toNode = constraintGraph.createEdge(helper, nodeAux);
                                    edgeWeights.putInt(toRoot, alignWeight);
                                    edgeWeights.putInt(toNode, alignWeight);
                                    double nodeX = SCALE * layoutGraph.getCenterX(node);
                                    double rootX = 0.0;
                                    // A negative x puts the length on toRoot instead. Example: x
                                    // -1.0 gives toRoot 2520 and toNode 0.
                                    if (nodeX > rootX) {
                                        int difference = (int) Math.rint(nodeX - rootX);
                                        edgeLengths.putInt(toRoot, 0);
                                        edgeLengths.putInt(toNode, difference);
                                        if (flag != 0) {
                                            edgeLengths.putInt(toRoot, (int) Math.rint(rootX - nodeX));
                                            edgeLengths.putInt(toNode, 0);
                                        }
                                    } else {
                                        edgeLengths.putInt(toRoot, (int) Math.rint(rootX - nodeX));
                                        edgeLengths.putInt(toNode, 0);
                                    }
                                }
                                alignNodes.next();
                            } while (flag == 0);
                        }
                        mode = this.groupCompaction;
                    }
                    l67: {
                        l68: {
                            l69: {
                                // totalWeight sums all constraint edge weights, counting 0 as 1,
                                // and each group edge gets twice that sum. Example: three edges
                                // weighted 0, 5 and 40 give 46, so the group edges get 92.
                                if (mode == GROUP_COMPACTION_MAX) {
                                    int totalWeight = 0;
                                    EdgeCursor auxEdges = constraintGraph.edges();
                                    while (true) {
                                        int seen = 0;
                                        int phase;
                                        if (auxEdges.ok()) {
                                            int edgeWeight = edgeWeights.getInt(auxEdges.edge());
                                            seen = totalWeight;
                                            if (flag != 0) {
                                                phase = 1;
                                            } else {
                                                totalWeight = seen + (edgeWeight == 0 ? 1 : edgeWeight);
                                                auxEdges.next();
                                                if (flag == 0) {
                                                    continue;
                                                }
                                                auxEdges = groupEdges.edges();
                                                phase = 0;
                                            }
                                        } else {
                                            auxEdges = groupEdges.edges();
                                            phase = 0;
                                        }
                                        while (true) {
                                            if (phase != 0) {
                                                if (seen == 0) {
                                                    break l69;
                                                }
                                                edgeWeights.putInt(auxEdges.edge(), 2 * totalWeight);
                                                auxEdges.next();
                                                if (flag != 0) {
                                                    break l68;
                                                }
                                                if (flag != 0) {
                                                    break;
                                                }
                                                phase = 0;
                                            } else {
                                                seen = auxEdges.ok() ? 1 : 0;
                                                phase = 1;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Without maximum compaction, group edges get weight 1.
                                EdgeCursor auxEdges = groupEdges.edges();
                                while (auxEdges.ok()) {
                                    edgeWeights.putInt(auxEdges.edge(), 1);
                                    auxEdges.next();
                                    if (flag != 0) {
                                        break l68;
                                    }
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                            }
                            // Mirrored branch: leftRanks come from the constraint graph as built,
                            // and rightRanks from its reversed copy with the helper edges turned
                            // back. A node's x is (left + right + shift) * 0.5 / SCALE.
                            if (averageMirrored) {
                                // Both rank arrays are indexed by constraint node index, so
                                // nodeMapping is needed to read a node's rank.
                                int[] leftRanks = new int[constraintGraph.nodeCount()];
                                // The budget is evaluated as (timeLimit - now) + startTime, so with
                                // the default Long.MAX_VALUE the result stays at or below
                                // Long.MAX_VALUE and never wraps.
                                long remaining = timeLimit - System.currentTimeMillis() + startTime;
                                // The remaining budget is recomputed before each solve, so the
                                // second solve gets only what the first left over.
                                LayerPropagator.solve(constraintGraph, GraphFactory.createNodeMap(leftRanks), edgeWeights, edgeLengths, remaining);
                                if (alignRoot != null) {
                                    // keepAlignedX receives a shift that puts alignRoot at 0,
                                    // which matches the lengths that encode aligned nodes' x
                                    // relative to a root at 0.
                                    keepAlignedX(layoutGraph, layers, layoutData, -leftRanks[alignRoot.index()], leftRanks, nodeMapping);
                                }
                                int[] rightRanks = new int[constraintGraph.nodeCount()];
                                // Every constraint edge is reversed before the second solve.
                                // The helper edges are then read as incoming (firstInEdge, getNextIn) below, so the
                                // second solve works on the mirrored problem.
                                EdgeCursor auxEdges = constraintGraph.edges();
                                while (auxEdges.ok()) {
                                    constraintGraph.reverseEdge(auxEdges.edge());
                                    auxEdges.next();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                int shift = 0;
                                l74: while (true) {
                                    Node root;
                                    l75: {
                                        if (shift < edgeNodes.length) {
                                            Node edgeNode = edgeNodes[shift];
                                            root = edgeNode;
                                            if (flag != 0) {
                                                break l75;
                                            }
                                            // Each helper node's two edges are turned back to
                                            // point away from it, and their lengths are swapped,
                                            // so every port offset stays on the matching end in
                                            // the mirrored problem.
                                            if (root != null) {
                                                Edge first = edgeNode.firstInEdge();
                                                Edge second = first.getNextIn();
                                                constraintGraph.reverseEdge(first);
                                                constraintGraph.reverseEdge(second);
                                                int length = edgeLengths.getInt(first);
                                                edgeLengths.putInt(first, edgeLengths.getInt(second));
                                                edgeLengths.putInt(second, length);
                                            }
                                            shift++;
                                            if (flag == 0) {
                                                continue;
                                            }
                                        }
                                        long remainingSecond = timeLimit - System.currentTimeMillis() + startTime;
                                        LayerPropagator.solve(constraintGraph, GraphFactory.createNodeMap(rightRanks), edgeWeights, edgeLengths, remainingSecond);
                                        shift = 0;
                                        // Negating the ranks brings the mirrored result back into
                                        // the original direction.
                                        while (shift < rightRanks.length) {
                                            rightRanks[shift] = -rightRanks[shift];
                                            shift++;
                                            if (flag != 0) {
                                                break l74;
                                            }
                                            if (flag != 0) {
                                                break;
                                            }
                                        }
                                        root = alignRoot;
                                    }
                                    if (root != null) {
                                        // The second result is likewise shifted so alignRoot sits
                                        // at 0 before keepAlignedX.
                                        shift = -rightRanks[alignRoot.index()];
                                        keepAlignedX(layoutGraph, layers, layoutData, shift, rightRanks, nodeMapping);
                                    }
                                    break;
                                }
                                l77: {
                                    if (alignRoot != null) {
                                        // With alignRoot, the shift cancels the root's rank in
                                        // both results. Without it, minLeft and minRight are the
                                        // smallest rank minus length over the left border's
                                        // constraint edges, and their negated sum becomes the
                                        // shift.
                                        shift = -(leftRanks[alignRoot.index()] + rightRanks[alignRoot.index()]);
                                        if (flag == 0) {
                                            break l77;
                                        }
                                    }
                                    int minLeft = Integer.MAX_VALUE;
                                    int minRight = Integer.MAX_VALUE;
                                    // The reversal turned the left border's former outgoing
                                    // constraints into incoming ones, hence firstInEdge here
                                    // versus firstOutEdge in the single-solve branch.
                                    if (leftBorder.inDegree() > 0) {
                                        Edge edge = leftBorder.firstInEdge();
                                        while (true) {
                                            if (edge != null) {
                                                int sourceIndex = edge.getSource().index();
                                                int length = edgeLengths.getInt(edge);
                                                minLeft = Math.min(minLeft, leftRanks[sourceIndex] - length);
                                                minRight = Math.min(minRight, rightRanks[sourceIndex] - length);
                                                edge = edge.getNextIn();
                                                if (flag == 0) {
                                                    if (flag == 0) {
                                                        continue;
                                                    }
                                                    shift = -(minLeft + minRight);
                                                }
                                            } else {
                                                shift = -(minLeft + minRight);
                                            }
                                            if (flag != 0) {
                                                break;
                                            }
                                            break l77;
                                        }
                                    }
                                    shift = 0;
                                }
                                // 0.5 / SCALE averages the two results while converting back.
                                // Example: ranks 5040 and 2520 with shift 0 give x 1.5.
                                double scale = 0.5 / SCALE;
                                NodeCursor placeNodes = layoutGraph.nodes();
                                while (placeNodes.ok()) {
                                    Node node = placeNodes.node();
                                    int auxIndex = nodeMapping[node.index()].index();
                                    if (flag != 0) {
                                        break l67;
                                    }
                                    // With alignRoot, aligned nodes keep their current x.
                                    // keepAlignedX has already moved the ranks of the nodes around
                                    // them.
                                    if (alignRoot == null || !isAligned(layoutGraph, layoutData, node, false)) {
                                        layoutGraph.setCenterXY(node, (leftRanks[auxIndex] + rightRanks[auxIndex] + shift) * scale,
                                                layoutGraph.getCenterY(node));
                                    }
                                    placeNodes.next();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                // Lane bounds are turned into x values. laneLeft[0] becomes the
                                // left border minus lane 0's left inset, each separator's x closes
                                // one lane and opens the next, and the last lane's right bound is
                                // the right border plus the stored right inset. Example: separator
                                // at 100, borders at 0 and 250, insets 5: lanes span -5 to 100 and
                                // 100 to 255.
                                if (laneNodes != null) {
                                    laneLeft[0] = (leftRanks[leftBorder.index()] + rightRanks[leftBorder.index()] + shift) * scale - laneLeft[0];
                                    int lane = 0;
                                    int laneCheck;
                                    while (true) {
                                        if (lane < laneNodes.length) {
                                            int auxIndex = laneNodes[lane].index();
                                            laneRight[lane] = (leftRanks[auxIndex] + rightRanks[auxIndex] + shift) * scale;
                                            laneCheck = lane;
                                            if (flag != 0) {
                                                break;
                                            }
                                            if (laneCheck > 0) {
                                                // Each lane's left bound is the previous lane's
                                                // right bound, so the lanes tile without gaps.
                                                laneLeft[lane] = laneRight[lane - 1];
                                            }
                                            lane++;
                                            if (flag == 0) {
                                                continue;
                                            }
                                        }
                                        laneCheck = laneNodes.length;
                                        break;
                                    }
                                    if (laneCheck > 0) {
                                        laneLeft[laneNodes.length] = laneRight[laneNodes.length - 1];
                                    }
                                    // The right border's x is added to the right inset stored
                                    // earlier for the last lane.
                                    laneRight[laneNodes.length] += (leftRanks[rightBorder.index()] + rightRanks[rightBorder.index()] + shift)
                                            * scale;
                                }
                                break l67;
                            }
                        }
                        // Single solve: the ranks come straight from LayerPropagator.solve, and x
                        // is (shift + rank) / SCALE.
                        int[] ranks = new int[constraintGraph.nodeCount()];
                        long remaining = timeLimit - System.currentTimeMillis() + startTime;
                        LayerPropagator.solve(constraintGraph, GraphFactory.createNodeMap(ranks), edgeWeights, edgeLengths, remaining);
                        double scale = 1.0 / SCALE;
                        int shift;
                        l81: {
                            // With alignRoot, the shift puts the root at 0, and aligned nodes keep
                            // their x.
                            if (alignRoot != null) {
                                shift = -ranks[alignRoot.index()];
                                keepAlignedX(layoutGraph, layers, layoutData, shift, ranks, nodeMapping);
                                if (flag == 0) {
                                    break l81;
                                }
                            }
                            // Without alignRoot, the smallest target rank minus constraint length
                            // over the left border's outgoing edges is moved to 0. Example:
                            // targets at 30000 with length 25200 and at 10000 with length 2520
                            // give 4800, so every x moves left by 4800 units, about 1.905.
                            int minRank = Integer.MAX_VALUE;
                            if (leftBorder.outDegree() > 0) {
                                Edge edge = leftBorder.firstOutEdge();
                                while (edge != null) {
                                    int targetIndex = edge.getTarget().index();
                                    int length = edgeLengths.getInt(edge);
                                    minRank = Math.min(minRank, ranks[targetIndex] - length);
                                    edge = edge.getNextOut();
                                    if (flag != 0) {
                                        break l67;
                                    }
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                shift = -minRank;
                                if (flag != 0) {
                                    shift = 0;
                                }
                            } else {
                                shift = 0;
                            }
                        }
                        NodeCursor placeNodes = layoutGraph.nodes();
                        l83: while (true) {
                            l84: {
                                if (placeNodes.ok()) {
                                    Node node = placeNodes.node();
                                    if (flag != 0) {
                                        break l84;
                                    }
                                    if (alignRoot == null || !isAligned(layoutGraph, layoutData, node, false)) {
                                        layoutGraph.setCenterXY(node, (shift + ranks[nodeMapping[node.index()].index()]) * scale,
                                                layoutGraph.getCenterY(node));
                                    }
                                    placeNodes.next();
                                    if (flag == 0) {
                                        continue;
                                    }
                                }
                                // Port redistribution runs only here, once nodes have their final
                                // x. Node sides are handled from the lowest degree to the highest.
                                if (isRedistributePorts()) {
                                    LinkedItemList sides = new LinkedItemList();
                                    NodeCursor sideNodes = layoutGraph.nodes();
                                    while (true) {
                                        if (sideNodes.ok()) {
                                            Node node = sideNodes.node();
                                            // Each node adds an incoming side and an outgoing
                                            // side, each keyed by its degree.
                                            sides.add(new NodeSide(node, false, node.inDegree()));
                                            sides.add(new NodeSide(node, true, node.outDegree()));
                                            sideNodes.next();
                                            if (flag != 0) {
                                                break;
                                            }
                                            if (flag == 0) {
                                                continue;
                                            }
                                        }
                                        sides.sort(new Comparator() {
                                            public int compare(Object o1, Object o2) {
                                                double difference = ((NodeSide) o1).degree - ((NodeSide) o2).degree;
                                                if (difference < 0.0) {
                                                    return -1;
                                                }
                                                if (difference > 0.0) {
                                                    return 1;
                                                }
                                                return 0;
                                            }
                                        });
                                        break;
                                    }
                                    Cursor cursor = sides.cursor();
                                    do {
                                        if (!cursor.ok()) {
                                            break;
                                        }
                                        NodeSide side = (NodeSide) cursor.current();
                                        // A padding of 0.5 goes into the outermost gaps that
                                        // spreadGroups divides.
                                        straightenPorts(side.node, layoutGraph, this.context, 0.5, side.outgoing);
                                        cursor.next();
                                        if (flag != 0) {
                                            break l83;
                                        }
                                    } while (flag == 0);
                                }
                            }
                            // The same lane conversion as in the mirrored branch, using the single
                            // rank array.
                            if (laneNodes != null) {
                                laneLeft[0] = (ranks[leftBorder.index()] + shift) * scale - laneLeft[0];
                                int lane = 0;
                                int laneCheck;
                                while (true) {
                                    if (lane < laneNodes.length) {
                                        laneRight[lane] = (ranks[laneNodes[lane].index()] + shift) * scale;
                                        laneCheck = lane;
                                        if (flag != 0) {
                                            break;
                                        }
                                        if (laneCheck > 0) {
                                            laneLeft[lane] = laneRight[lane - 1];
                                        }
                                        lane++;
                                        if (flag == 0) {
                                            continue;
                                        }
                                    }
                                    laneCheck = laneNodes.length;
                                    break;
                                }
                                if (laneCheck > 0) {
                                    laneLeft[laneNodes.length] = laneRight[laneNodes.length - 1];
                                }
                                laneRight[laneNodes.length] += (ranks[rightBorder.index()] + shift) * scale;
                            }
                            break;
                        }
                    }
                    // Writes the lane bounds into every node's lane data. A lane met through
                    // several nodes gets the same values again.
                    if (laneNodes != null) {
                        int layerNo = 0;
                        while (layerNo < layers.size()) {
                            int position = 0;
                            if (flag != 0) {
                                return;
                            }
                            ListCell cell = layers.getLayer(layerNo).getPath().firstCell();
                            while (true) {
                                if (cell != null) {
                                    Node node = (Node) cell.value();
                                    positions[node.index()] = position++;
                                    SortKey lane = this.context.getNodeData(node).getLayerType();
                                    if (flag != 0) {
                                        break;
                                    }
                                    if (lane != null) {
                                        int laneIndex = lane.getRank();
                                        // setOffset receives the lane's left x, and setScale its
                                        // width.
                                        lane.setOffset(laneLeft[laneIndex]);
                                        lane.setScale(laneRight[laneIndex] - laneLeft[laneIndex]);
                                    }
                                    cell = cell.next();
                                    if (flag == 0) {
                                        continue;
                                    }
                                }
                                layerNo++;
                                break;
                            }
                            if (flag != 0) {
                                break;
                            }
                        }
                    }
                    // context and distances are cleared, so later getDistance calls see no spacing
                    // source.
                    this.context = null;
                    this.distances = null;
                    return;
                }
            }
        }
    }

    // Shifts the solved ranks so that aligned nodes keep their current x-coordinate.
    private void keepAlignedX(LayoutGraph layoutGraph, LayerList layers, LayoutContext layoutData, int shift, int[] ranks, Node[] nodeMapping) {
        int flag = LayoutFlags.STOP_FLAG;
        // With horizontal alignment off, the ranks stay as solved. Aligned nodes still keep their
        // x when alignRoot exists, since the placement loops skip them.
        if (!horizontalAlignment) {
            return;
        }
        int layerIndex = 0;
        while (layerIndex < layers.size()) {
            LayoutGraphContext layer = layers.getLayer(layerIndex);
            // lastAligned and lastDelta describe the previous aligned node of this layer. Both
            // reset for every layer.
            ListCell lastAligned = null;
            int lastDelta = 0;
            ListCell cell = layer.getPath().firstCell();
            int result;
            while (true) {
                if (cell != null) {
                    Node node = (Node) cell.value();
                    result = isAligned(layoutGraph, layoutData, node, false) ? 1 : 0;
                    if (flag != 0) {
                        break;
                    }
                    if (result != 0) {
                        // delta is how far, in SCALE units, the node's current x lies right of its
                        // solved position. Example: current x 10.0 (25200 units), shift 0 and rank
                        // 20160 give delta 5040.
                        int delta = (int) Math.rint(layoutGraph.getCenterX(node) * SCALE) - (shift + ranks[nodeMapping[node.index()].index()]);
                        l2: {
                            // If neither this node nor the previous aligned node moves, the ranks
                            // are left alone.
                            if (delta != 0 || lastDelta != 0) {
                                l3: {
                                    // Before the first aligned node of a layer, only a move to the
                                    // left (delta < 0) carries the preceding nodes along by the
                                    // same amount.
                                    if (lastAligned == null) {
                                        if (delta >= 0) {
                                            break l3;
                                        }
                                        ListCell before = layer.getPath().firstCell();
                                        do {
                                            if (before == cell) {
                                                break l3;
                                            }
                                            ranks[nodeMapping[((Node) before.value()).index()].index()] += delta;
                                            before = before.next();
                                            if (flag != 0) {
                                                break l2;
                                            }
                                        } while (flag == 0);
                                    }
                                    // If the move is smaller than the previous aligned node's
                                    // move, the nodes between the two are interpolated linearly
                                    // between both adjusted ranks. Example: from 0 with lastDelta
                                    // 0 and to 10000 with delta -2000 move a node at 5000 to 4000.
                                    int change = delta - lastDelta;
                                    if (change < 0) {
                                        int count = 1;
                                        // from is the previous aligned node's rank before its own
                                        // delta was added.
                                        int from = ranks[nodeMapping[((Node) lastAligned.value()).index()].index()] - lastDelta;
                                        int to = ranks[nodeMapping[node.index()].index()];
                                        ListCell between = lastAligned.next();
                                        do {
                                            if (between == cell) {
                                                break l3;
                                            }
                                            Node other = (Node) between.value();
                                            double fraction = (double) (ranks[nodeMapping[other.index()].index()] - from) / (to - from);
                                            ranks[nodeMapping[other.index()].index()] = from + lastDelta
                                                    + (int) Math.rint(fraction * (to + delta - (from + lastDelta)));
                                            between = between.next();
                                            count++;
                                            if (flag != 0) {
                                                break l2;
                                            }
                                        } while (flag == 0);
                                    }
                                    // Otherwise, when the previous aligned node moved right, the
                                    // nodes between shift by lastDelta + change / 2. Example:
                                    // lastDelta 1000 and delta 3000 give change 2000 and a shift
                                    // of 2000.
                                    if (lastDelta > 0) {
                                        int half = lastDelta + change / 2;
                                        ListCell between = lastAligned.next();
                                        do {
                                            if (between == cell) {
                                                break;
                                            }
                                            ranks[nodeMapping[((Node) between.value()).index()].index()] += half;
                                            between = between.next();
                                            if (flag != 0) {
                                                break l2;
                                            }
                                        } while (flag == 0);
                                    }
                                }
                                // The aligned node itself moves by its full delta and lands on its
                                // current x in rank units.
                                ranks[nodeMapping[node.index()].index()] += delta;
                            }
                            lastDelta = delta;
                        }
                        lastAligned = cell;
                    }
                    cell = cell.next();
                    if (flag == 0) {
                        continue;
                    }
                }
                result = lastDelta;
                break;
            }
            l5: {
                // After the last aligned node of a layer, a move to the right carries all
                // following nodes by the same amount.
                if (result > 0 && lastAligned != null) {
                    ListCell after = lastAligned.next();
                    do {
                        if (after == null) {
                            break;
                        }
                        ranks[nodeMapping[((Node) after.value()).index()].index()] += lastDelta;
                        after = after.next();
                        if (flag != 0) {
                            break l5;
                        }
                    } while (flag == 0);
                }
                layerIndex++;
            }
            if (flag != 0) {
                return;
            }
        }
    }

    /**
     * Rounds a fractional weight to the nearest int and delegates; the new edge is discarded.
     */
    private void addConstraint(Node from, Node to, double minLength, double weight, Graph graph, EdgeMap weights, EdgeMap lengths) {
        addConstraint(from, to, minLength, (int) Math.rint(weight), graph, weights, lengths);
    }

    /**
     * Adds a constraint edge from, to with the given weight. Lengths of 0 or less are stored as 0.
     * It returns the new edge so that group edges can be collected.
     */
    private Edge addConstraint(Node from, Node to, double minLength, int weight, Graph graph, EdgeMap weights, EdgeMap lengths) {
        Edge edge = graph.createEdge(from, to);
        weights.putInt(edge, weight);
        if (minLength > 0.0) {
            // Math.ceil rounds any fraction up. A length of 0.5 becomes 1260, 10 becomes 25200,
            // and a tiny positive length becomes at least 1.
            lengths.putInt(edge, (int) Math.ceil(SCALE * minLength));
            if (LayoutFlags.STOP_FLAG == 0) {
                return edge;
            }
        }
        lengths.putInt(edge, 0);
        return edge;
    }

    protected double getDistance(LayoutGraph layoutGraph, LayoutGraphContext layer, Node left, Node right) {
        // Two horizontally aligned neighbours get no spacing, so each can keep its own x. A
        // negative distance from distances also counts as 0. null on one side stands for a border.
        if (horizontalAlignment && left != null && right != null && isAligned(layoutGraph, context, left, false) && isAligned(layoutGraph, context, right, false)) {
            return 0.0;
        }
        if (distances != null) {
            double distance = distances.getDistance(layoutGraph, layer, context, left, right);
            if (distance >= 0.0) {
                return distance;
            }
        }
        return 0.0;
    }

    public boolean isScaleBySpan() {
        return scaleBySpan;
    }

    public void setScaleBySpan(boolean value) {
        this.scaleBySpan = value;
    }

    /**
     * Centres the edge's source port horizontally and spreads the source node's other source-side
     * ports evenly to its left and right within half the node width. Then it does the same for the
     * target port among the target's ports. Ports keep their y. Nothing happens unless
     * hasFreePorts, with lenient off, passes.
     */
    private void centerPorts(Edge edge, LayoutGraph layoutGraph, LayoutContext layoutData, double padding, boolean balanced) {
        int flag = LayoutFlags.STOP_FLAG;
        if (hasFreePorts(layoutData.getEdgeData(edge), false)) {
            // The edge itself is in this list, since hasFreePorts has already rejected a strong
            // source constraint.
            LinkedItemList ports = getSourcePorts(edge.getSource(), layoutData, layoutGraph);
            LinkedItemList before = new LinkedItemList();
            LinkedItemList after = new LinkedItemList();
            int found = 0;
            Cursor cursor = ports.cursor();
            while (cursor.ok()) {
                EdgeEnd port = (EdgeEnd) cursor.current();
                if (flag != 0) {
                    return;
                }
                l2: {
                    // Ports before the edge in x order go left of centre, and those after it go
                    // right.
                    if (port.hasEdge(edge)) {
                        found = 1;
                        // The edge's own port x becomes 0, while its y stays.
                        port.setPort(new Point(0.0, port.getPort().y));
                        if (flag == 0) {
                            break l2;
                        }
                    }
                    if (found == 0) {
                        before.add(port);
                        if (flag != 0) {
                            after.add(port);
                        }
                    } else {
                        after.add(port);
                    }
                }
                cursor.next();
                if (flag != 0) {
                    break;
                }
            }
            double halfWidth = layoutGraph.getWidth(edge.getSource()) / 2.0;
            // balanced uses one step on both sides, based on the larger side. Example: width 40,
            // one port before and three after, padding 0.5: step 20 / 3.5 ≈ 5.71. The port before
            // goes to -5.71, and those after to 5.71, 11.43 and 17.14.
            double step = halfWidth / ((balanced ? Math.max(before.size(), after.size()) : before.size()) + padding);
            double offset = 0.0;
            // Reversed so the port nearest the centred one gets the smallest offset.
            before.reverse();
            Cursor beforeCursor = before.cursor();
            int count;
            while (true) {
                l4: {
                    if (beforeCursor.ok()) {
                        EdgeEnd port = (EdgeEnd) beforeCursor.current();
                        offset -= step;
                        port.setPort(new Point(offset, port.getPort().y));
                        beforeCursor.next();
                        if (flag != 0) {
                            break l4;
                        }
                        if (flag == 0) {
                            continue;
                        }
                    }
                    if (balanced) {
                        count = Math.max(before.size(), after.size());
                        break;
                    }
                }
                count = after.size();
                break;
            }
            int afterCount = count;
            // With balanced set, afterStep equals step, so both sides are spaced alike.
            double afterStep = halfWidth / (afterCount + padding);
            double afterOffset = 0.0;
            Cursor afterCursor = after.cursor();
            while (true) {
                if (afterCursor.ok()) {
                    EdgeEnd port = (EdgeEnd) afterCursor.current();
                    afterOffset += afterStep;
                    port.setPort(new Point(afterOffset, port.getPort().y));
                    afterCursor.next();
                    if (flag != 0) {
                        break;
                    }
                    if (flag == 0) {
                        continue;
                    }
                }
                // The target side repeats these steps through the opposite port, because
                // getTargetPorts builds entries whose opposite end is the one at the target node.
                ports = getTargetPorts(edge.getTarget(), layoutData, layoutGraph);
                break;
            }
            LinkedItemList targetBefore = new EdgeList();
            LinkedItemList targetAfter = new EdgeList();
            int targetFound = 0;
            Cursor targetCursor = ports.cursor();
            while (targetCursor.ok()) {
                EdgeEnd port = (EdgeEnd) targetCursor.current();
                if (flag != 0) {
                    return;
                }
                l7: {
                    if (port.hasEdge(edge)) {
                        targetFound = 1;
                        port.setOppositePort(new Point(0.0, port.getOppositePort().y));
                        if (flag == 0) {
                            break l7;
                        }
                    }
                    if (targetFound == 0) {
                        targetBefore.add(port);
                        if (flag != 0) {
                            targetAfter.add(port);
                        }
                    } else {
                        targetAfter.add(port);
                    }
                }
                targetCursor.next();
                if (flag != 0) {
                    break;
                }
            }
            // Half of the target's width bounds the spread on the target side.
            double targetHalfWidth = layoutGraph.getWidth(edge.getTarget()) / 2.0;
            double targetStep = targetHalfWidth
                    / ((balanced ? Math.max(targetBefore.size(), targetAfter.size()) : targetBefore.size()) + padding);
            double targetOffset = 0.0;
            targetBefore.reverse();
            Cursor targetBeforeCursor = targetBefore.cursor();
            int targetCount;
            while (true) {
                l9: {
                    if (targetBeforeCursor.ok()) {
                        EdgeEnd port = (EdgeEnd) targetBeforeCursor.current();
                        targetOffset -= targetStep;
                        port.setOppositePort(new Point(targetOffset, port.getOppositePort().y));
                        targetBeforeCursor.next();
                        if (flag != 0) {
                            break l9;
                        }
                        if (flag == 0) {
                            continue;
                        }
                    }
                    if (balanced) {
                        targetCount = Math.max(targetBefore.size(), targetAfter.size());
                        break;
                    }
                }
                targetCount = targetAfter.size();
                break;
            }
            int targetAfterCount = targetCount;
            double targetAfterStep = targetHalfWidth / (targetAfterCount + padding);
            double targetAfterOffset = 0.0;
            Cursor targetAfterCursor = targetAfter.cursor();
            do {
                if (!targetAfterCursor.ok()) {
                    return;
                }
                EdgeEnd port = (EdgeEnd) targetAfterCursor.current();
                targetAfterOffset += targetAfterStep;
                port.setOppositePort(new Point(targetAfterOffset, port.getOppositePort().y));
                targetAfterCursor.next();
            } while (flag == 0);
            return;
        }
    }

    /**
     * Moves ports on one side of node so that edges can run straight to their other end where
     * there is room, and spreads the rest between them. Ports are visited in x order. A port
     * becomes an anchor when it may move, its other end lies right of the last anchor, and enough
     * MIN_PORT_SPACING room remains on both sides. The others are grouped between anchors and
     * placed by spreadGroups.
     */
    private void straightenPorts(Node node, LayoutGraph layoutGraph, LayoutContext layoutData, double padding, boolean outgoing) {
        int flag = LayoutFlags.STOP_FLAG;
        // left and right are the node's horizontal bounds. last starts at the left bound.
        double left = layoutGraph.getX(node);
        double right = left + layoutGraph.getWidth(node);
        if (outgoing) {
            LinkedItemList ports = getSourcePorts(node, layoutData, layoutGraph);
            LinkedItemList anchors = new LinkedItemList();
            double last = left;
            LinkedItemList groups = new LinkedItemList();
            LinkedItemList group = new LinkedItemList();
            int remaining = ports.size();
            Cursor cursor = ports.cursor();
            while (true) {
                boolean done;
                if (cursor.ok()) {
                    EdgeEnd port = (EdgeEnd) cursor.current();
                    remaining--;
                    // position is where the edge's other end lies. Moving this port there makes
                    // the edge vertical.
                    double position = port.getOppositePoint().x;
                    done = canMove(port, layoutGraph, true);
                    if (flag == 0) {
                        // Example on a node spanning x 0 to 60 with three ports: if the first
                        // port's other end is at 30, then 30 > 3 and 60 - 30 > 9, so it is moved
                        // to 30.
                        if (done && position > last && position - last > MIN_PORT_SPACING * (group.size() + 1)
                                && right - position > MIN_PORT_SPACING * (remaining + 1)) {
                            last = port.getOppositePoint().x;
                            port.setPoint(new Point(last, port.getPoint().y));
                            anchors.add(port);
                            // The group of ports collected before this anchor is closed, and a new
                            // one begins.
                            groups.add(group);
                            group = new LinkedItemList();
                            if (flag != 0) {
                                group.add(port);
                            }
                        } else {
                            group.add(port);
                        }
                        cursor.next();
                        if (flag == 0) {
                            continue;
                        }
                        done = anchors.isEmpty();
                    }
                } else {
                    done = anchors.isEmpty();
                }
                // Without any anchor nothing moves. Otherwise the trailing group is added, so
                // groups holds one list per anchor plus one.
                if (!done) {
                    groups.add(group);
                    spreadGroups((EdgeEnd[]) anchors.toArray(new EdgeEnd[anchors.size()]), groups, layoutGraph, true, padding, false);
                    if (flag != 0) {
                        break;
                    }
                }
                return;
            }
        }
        // Target side: the mirror of the branch above. It reads the other end from getPoint() and
        // moves the opposite point, because target-side entries hold this node's end as opposite.
        LinkedItemList ports = getTargetPorts(node, layoutData, layoutGraph);
        LinkedItemList anchors = new LinkedItemList();
        double last = left;
        LinkedItemList groups = new LinkedItemList();
        LinkedItemList group = new EdgeList();
        int remaining = ports.size();
        Cursor cursor = ports.cursor();
        boolean done;
        while (true) {
            if (cursor.ok()) {
                EdgeEnd port = (EdgeEnd) cursor.current();
                remaining--;
                double position = port.getPoint().x;
                done = canMove(port, layoutGraph, false);
                if (flag != 0) {
                    break;
                }
                // The same test as on the source side: with r ports left after this one and g
                // waiting in the group, the port must lie more than 3 * (g + 1) from the last
                // anchor and more than 3 * (r + 1) from the right side.
                if (done && position > last && position - last > MIN_PORT_SPACING * (group.size() + 1)
                        && right - position > MIN_PORT_SPACING * (remaining + 1)) {
                    last = port.getPoint().x;
                    port.setOppositePoint(new Point(last, port.getOppositePoint().y));
                    anchors.add(port);
                    groups.add(group);
                    group = new LinkedItemList();
                    if (flag != 0) {
                        group.add(port);
                    }
                } else {
                    group.add(port);
                }
                cursor.next();
                if (flag == 0) {
                    continue;
                }
            }
            done = anchors.isEmpty();
            break;
        }
        if (!done) {
            groups.add(group);
            spreadGroups((EdgeEnd[]) anchors.toArray(new EdgeEnd[anchors.size()]), groups, layoutGraph, false, padding, false);
        }
    }

    private static boolean canMove(EdgeEnd port, LayoutGraph layoutGraph, boolean sourceSide) {
        if (sourceSide) {
            Bounds bounds = layoutGraph.getBounds(port.getNode());
            double position = port.getOppositePoint().x;
            // A port may move when its end has no constraint, or one that is not strong and allows
            // this side (south at the source, north at the target), and it lies strictly inside the node's bounds.
            return (port.getConstraint() == null || !port.getConstraint().isStrong() && port.getConstraint().isSouth()) && position > bounds.getX()
                    && position < bounds.getX() + bounds.getWidth();
        }
        // At the target side, the bounds are those of the node the port belongs to, and the other
        // end's x must fall strictly inside them. Example: for a node from 0 to 60, 30 passes and
        // 60 does not.
        Bounds bounds = layoutGraph.getBounds(port.getOppositeNode());
        double position = port.getPoint().x;
        return (port.getOppositeConstraint() == null || !port.getOppositeConstraint().isStrong() && port.getOppositeConstraint().isNorth()) && position > bounds.getX()
                && position < bounds.getX() + bounds.getWidth();
    }

    /**
     * Places each group of ports evenly in the space around the anchors. The group before anchor i
     * fills the space from the previous anchor, or from the node's left side for the first, up to
     * the anchor, counted back from the anchor. The trailing group fills the space from the last
     * anchor to the node's right side. groups has one more list than anchors.
     */
    private void spreadGroups(EdgeEnd[] anchors, LinkedItemList groups, LayoutGraph layoutGraph, boolean sourceSide, double padding, boolean uniform) {
        int flag = LayoutFlags.STOP_FLAG;
        if (anchors != null && anchors.length != 0) {
            int maxGroupSize = 0;
            Cursor groupCursor;
            l1: {
                // Both call sites pass uniform false, so each group is divided by its own size.
                if (uniform) {
                    groupCursor = groups.cursor();
                    do {
                        if (!groupCursor.ok()) {
                            break;
                        }
                        maxGroupSize = Math.max(maxGroupSize, ((LinkedItemList) groupCursor.current()).size());
                        groupCursor.next();
                        if (flag != 0) {
                            break l1;
                        }
                    } while (flag == 0);
                }
                groupCursor = groups.cursor();
            }
            // The first group's space starts at the left side of the anchor's node.
            double previous = sourceSide ? layoutGraph.getX(anchors[0].getNode()) : layoutGraph.getX(anchors[0].getOppositeNode());
            int index = 0;
            while (true) {
                int check = index;
                l3: while (true) {
                    Object current;
                    if (check < anchors.length) {
                        current = anchors[index];
                        if (flag == 0) {
                            Object anchor = current;
                            double anchorX = sourceSide ? ((EdgeEnd) anchor).getPoint().x : ((EdgeEnd) anchor).getOppositePoint().x;
                            LinkedItemList group = (LinkedItemList) groupCursor.current();
                            if (!group.isEmpty()) {
                                int size = uniform ? maxGroupSize : group.size();
                                // The first gap is divided by size + padding, and later ones by
                                // size + 1. Example: node left 0, anchor at 30, two ports, padding
                                // 0.5: step 12, ports at 18 and 6.
                                double step = (anchorX - previous) / (index == 0 ? size + padding : size + 1);
                                // Reversed so the port nearest the anchor is placed first, one
                                // step left of it.
                                group.reverse();
                                double position = anchorX;
                                Cursor cursor = group.cursor();
                                do {
                                    if (!cursor.ok()) {
                                        break;
                                    }
                                    EdgeEnd port = (EdgeEnd) cursor.current();
                                    position -= step;
                                    check = sourceSide ? 1 : 0;
                                    if (flag != 0) {
                                        continue l3;
                                    }
                                    l5: {
                                        if (check != 0) {
                                            port.setPoint(new Point(position, port.getPoint().y));
                                            if (flag == 0) {
                                                break l5;
                                            }
                                        }
                                        port.setOppositePoint(new Point(position, port.getOppositePoint().y));
                                    }
                                    cursor.next();
                                } while (flag == 0);
                            }
                            // The next group's space starts at this anchor.
                            previous = anchorX;
                            groupCursor.next();
                            index++;
                            if (flag == 0) {
                                break;
                            }
                            current = groupCursor.current();
                        }
                    } else {
                        current = groupCursor.current();
                    }
                    LinkedItemList group = (LinkedItemList) current;
                    if (!group.isEmpty()) {
                        EdgeEnd last = anchors[anchors.length - 1];
                        // Example: last anchor at 30, node right side at 60, one port, padding
                        // 0.5: step 20, port at 50.
                        double step = ((sourceSide ? layoutGraph.getX(last.getNode()) + layoutGraph.getWidth(last.getNode())
                                : layoutGraph.getX(last.getOppositeNode()) + layoutGraph.getWidth(last.getOppositeNode())) - previous)
                                / ((uniform ? maxGroupSize : group.size()) + padding);
                        double position = previous;
                        Cursor cursor = group.cursor();
                        do {
                            if (!cursor.ok()) {
                                return;
                            }
                            EdgeEnd port = (EdgeEnd) cursor.current();
                            position += step;
                            l6: {
                                if (sourceSide) {
                                    port.setPoint(new Point(position, port.getPoint().y));
                                    if (flag == 0) {
                                        break l6;
                                    }
                                }
                                port.setOppositePoint(new Point(position, port.getOppositePoint().y));
                            }
                            cursor.next();
                        } while (flag == 0);
                    }
                    return;
                }
            }
        }
    }

    /**
     * lenient is true in chooseAlignedEdges' candidate test and false in centerPorts.
     */
    private static boolean hasFreePorts(EdgeInfo edgeData, boolean lenient) {
        // Both ends must be unconstrained or allow their side. lenient lets strong ends through.
        return (edgeData.getSourceConstraint() == null || (!edgeData.getSourceConstraint().isStrong() || lenient) && edgeData.getSourceConstraint().isSouth())
                && (edgeData.getTargetConstraint() == null || (!edgeData.getTargetConstraint().isStrong() || lenient) && edgeData.getTargetConstraint().isNorth());
    }

    /**
     * Same-layer edges that end at this node are wrapped with atTarget true, so getPoint() reads
     * the end at this node for every entry.
     */
    private LinkedItemList getSourcePorts(Node node, LayoutContext layoutData, LayoutGraph layoutGraph) {
        int flag = LayoutFlags.STOP_FLAG;
        LinkedItemList ports = new LinkedItemList();
        // Source-side ports: outgoing edges whose source constraint is not strong, plus same-layer
        // edges whose matching end is at the SOUTH side. Sorted by x at this node.
        EdgeCursor edges = node.outEdges();
        LayoutContext data;
        while (true) {
            if (edges.ok()) {
                Edge edge = edges.edge();
                data = layoutData;
                if (flag != 0) {
                    break;
                }
                EdgeInfo edgeData = data.getEdgeData(edge);
                // A strong source constraint keeps an out-edge out of the list, whatever side it
                // names.
                if (edgeData.getSourceConstraint() == null || !edgeData.getSourceConstraint().isStrong()) {
                    ports.add(new EdgeEnd(edge, layoutGraph, layoutData, false));
                }
                edges.next();
                if (flag == 0) {
                    continue;
                }
            }
            data = layoutData;
            break;
        }
        ConstraintInfo nodeData = data.getNodeData(node);
        if (nodeData.getPath() > 0) {
            ListCell cell = nodeData.getFirstBoundary();
            do {
                if (cell == null) {
                    break;
                }
                Edge edge = (Edge) cell.value();
                EdgeInfo edgeData = layoutData.getEdgeData(edge);
                if (flag != 0) {
                    return ports;
                }
                l3: {
                    // Same-layer edges enter only with a SOUTH constraint at the end that touches
                    // this node.
                    if (edge.getSource() == node && edgeData.getSourceConstraint() != null && edgeData.getSourceConstraint().getSide() == PortConstraint.SOUTH) {
                        ports.add(new EdgeEnd(edge, layoutGraph, layoutData, false));
                        if (flag == 0) {
                            break l3;
                        }
                    }
                    if (edge.getTarget() == node && edgeData.getTargetConstraint() != null && edgeData.getTargetConstraint().getSide() == PortConstraint.SOUTH) {
                        ports.add(new EdgeEnd(edge, layoutGraph, layoutData, true));
                    }
                }
                cell = cell.next();
            } while (flag == 0);
        }
        // Sorting by getPoint().x orders the ports by where they touch this node.
        ports.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                EdgeEnd first = (EdgeEnd) o1;
                EdgeEnd second = (EdgeEnd) o2;
                double difference = first.getPoint().x - second.getPoint().x;
                if (difference < 0.0) {
                    return -1;
                }
                if (difference > 0.0) {
                    return 1;
                }
                return 0;
            }
        });
        return ports;
    }

    /**
     * Entries are built so that getOppositePoint() reads the end at this node, and the list is
     * sorted by that value.
     */
    private LinkedItemList getTargetPorts(Node node, LayoutContext layoutData, LayoutGraph layoutGraph) {
        int flag = LayoutFlags.STOP_FLAG;
        LinkedItemList ports = new EdgeList();
        // Target-side ports: incoming edges whose target constraint is not strong, plus same-layer
        // edges whose matching end is at the NORTH side.
        EdgeCursor edges = node.inEdges();
        LayoutContext data;
        while (true) {
            if (edges.ok()) {
                Edge edge = edges.edge();
                data = layoutData;
                if (flag != 0) {
                    break;
                }
                EdgeInfo edgeData = data.getEdgeData(edge);
                if (edgeData.getTargetConstraint() == null || !edgeData.getTargetConstraint().isStrong()) {
                    ports.add(new EdgeEnd(edge, layoutGraph, layoutData, false));
                }
                edges.next();
                if (flag == 0) {
                    continue;
                }
            }
            data = layoutData;
            break;
        }
        ConstraintInfo nodeData = data.getNodeData(node);
        if (nodeData.getPath() > 0) {
            ListCell cell = nodeData.getFirstBoundary();
            do {
                if (cell == null) {
                    break;
                }
                Edge edge = (Edge) cell.value();
                EdgeInfo edgeData = layoutData.getEdgeData(edge);
                if (flag != 0) {
                    return ports;
                }
                l3: {
                    if (edge.getTarget() == node && edgeData.getTargetConstraint() != null && edgeData.getTargetConstraint().getSide() == PortConstraint.NORTH) {
                        ports.add(new EdgeEnd(edge, layoutGraph, layoutData, false));
                        if (flag == 0) {
                            break l3;
                        }
                    }
                    if (edge.getSource() == node && edgeData.getSourceConstraint() != null && edgeData.getSourceConstraint().getSide() == PortConstraint.NORTH) {
                        ports.add(new EdgeEnd(edge, layoutGraph, layoutData, true));
                    }
                }
                cell = cell.next();
            } while (flag == 0);
        }
        ports.sort(new Comparator() {
            public int compare(Object o1, Object o2) {
                EdgeEnd first = (EdgeEnd) o1;
                EdgeEnd second = (EdgeEnd) o2;
                double difference = first.getOppositePoint().x - second.getOppositePoint().x;
                if (difference < 0.0) {
                    return -1;
                }
                if (difference > 0.0) {
                    return 1;
                }
                return 0;
            }
        });
        return ports;
    }

    /**
     * For each layer from 1, collects the incoming edges that have positive priority and free
     * ports (strong constraints allowed) as candidates with their source and target positions.
     * markAlignedEdges then picks a non-conflicting set. Each such edge is first reset to not
     * aligned.
     */
    private void chooseAlignedEdges(LayoutGraph layoutGraph, LayerList layers, LayoutContext layoutData, EdgeMap alignedEdges, DataProvider alignProvider) {
        int flag = LayoutFlags.STOP_FLAG;
        // positions is rebuilt here from the layer order, separate from the array in
        // assignSequenceCoordinates.
        int[] positions = new int[layoutGraph.nodeCount()];
        int layerCount = layers.size();
        int position = 0;
        // Layer 0 only needs positions, since its nodes supply sources for layer 1.
        NodeCursor nodes = layers.getLayer(0).getPath().nodes();
        while (nodes.ok()) {
            positions[nodes.node().index()] = position++;
            nodes.next();
            if (flag != 0) {
                break;
            }
        }
        int layerIndex = 1;
        while (layerIndex < layerCount) {
            LinkedItemList candidates = new LinkedItemList();
            int layerPosition = 0;
            NodeCursor layerNodes = layers.getLayer(layerIndex).getPath().nodes();
            l2: while (true) {
                int more = layerNodes.ok() ? 1 : 0;
                l3: while (true) {
                    if (more != 0) {
                        Node node = layerNodes.node();
                        positions[node.index()] = layerPosition++;
                        if (flag != 0) {
                            break;
                        }
                        EdgeCursor edges = node.inEdges();
                        while (edges.ok()) {
                            Edge edge = edges.edge();
                            EdgeInfo edgeData = layoutData.getEdgeData(edge);
                            // Each incoming edge starts unaligned, so an edge that is not picked
                            // stays false.
                            alignedEdges.putBoolean(edge, false);
                            double priority = getPriority(layoutGraph, edge, layoutData, alignProvider);
                            more = priority > 0.0 ? 1 : priority == 0.0 ? 0 : -1;
                            if (flag != 0) {
                                continue l3;
                            }
                            // Only positive priorities are kept. A priority of 0 or below is
                            // skipped.
                            if (more > 0 && hasFreePorts(edgeData, true)) {
                                candidates.add(new Candidate(positions[edge.getSource().index()], positions[edge.getTarget().index()], edge, priority));
                            }
                            edges.next();
                            if (flag != 0) {
                                break;
                            }
                        }
                        layerNodes.next();
                        if (flag == 0) {
                            continue l2;
                        }
                    }
                    // Candidates are resolved per layer, so conflicts are only checked among edges
                    // into the same layer.
                    markAlignedEdges(candidates, alignedEdges);
                    layerIndex++;
                    break;
                }
                if (flag != 0) {
                    return;
                }
                break;
            }
        }
    }

    /**
     * The priority is the edge-priority provider's int for the original edge (getEdge(), or the
     * edge itself), plus 1 when alignProvider names the source as the target's node to align with.
     * Without the priority provider it is 1 or 0. Example: provider value 3 and a matching align
     * entry give 4.
     */
    private int getPriority(LayoutGraph layoutGraph, Edge edge, LayoutContext layoutData, DataProvider alignProvider) {
        EdgeInfo edgeData = layoutData.getEdgeData(edge);
        Edge original = edgeData.getEdge() != null ? edgeData.getEdge() : edge;
        DataProvider layerProvider = layoutGraph.getDataProvider(HierarchicKeys.EDGE_PRIORITY_KEY);
        // aligned holds when alignProvider maps the edge's target to exactly its source node.
        int aligned = alignProvider != null && alignProvider.getObject(edge.getTarget()) == edge.getSource() ? 1 : 0;
        if (layerProvider != null) {
            return layerProvider.getInt(original) + (aligned != 0 ? 1 : 0);
        }
        if (aligned != 0) {
            return 1;
        }
        return 0;
    }

    // Greedily marks candidate edges, preferring high priority and few conflicts with crossing candidates.
    private void markAlignedEdges(LinkedItemList candidates, EdgeMap alignedEdges) {
        int flag = LayoutFlags.STOP_FLAG;
        // conflicts has one node per candidate and an edge for each conflicting pair.
        // nodeToCandidate maps its nodes back to candidates.
        Graph conflicts = new Graph();
        NodeMap nodeToCandidate = GraphFactory.createNodeMap();
        Cursor cursor = candidates.cursor();
        while (cursor.ok()) {
            Candidate candidate = (Candidate) cursor.current();
            candidate.conflictNode = conflicts.createNode();
            nodeToCandidate.put(candidate.conflictNode, candidate);
            cursor.next();
            if (flag != 0) {
                break;
            }
        }
        // A pair is tested only where the second candidate's target is not right of the first's.
        // Each unordered pair is therefore seen once, or twice when the targets are equal, and
        // containsEdge keeps one edge.
        LinkedItemList sorted = new LinkedItemList(candidates);
        sorted.sort(new TargetPositionComparator());
        Cursor outer = candidates.cursor();
        Candidate best;
        l2: while (true) {
            LinkedItemList list;
            if (outer.ok()) {
                Candidate first = (Candidate) outer.current();
                list = sorted;
                if (flag == 0) {
                    Cursor inner = list.cursor();
                    while (inner.ok()) {
                        Candidate second = (Candidate) inner.current();
                        best = second;
                        if (flag != 0) {
                            break l2;
                        }
                        if (best != first) {
                            if (second.targetPosition > first.targetPosition) {
                                break;
                            }
                            if (inConflict(first, second) && !conflicts.containsEdge(second.conflictNode, first.conflictNode)) {
                                conflicts.createEdge(first.conflictNode, second.conflictNode);
                            }
                        }
                        inner.next();
                        if (flag != 0) {
                            break;
                        }
                    }
                    outer.next();
                    if (flag == 0) {
                        continue;
                    }
                    list = sorted;
                }
            } else {
                list = sorted;
            }
            // Sorted by descending priority, so takeBest sees the best priorities first.
            list.sort(new PriorityComparator());
            best = takeBest(sorted);
            break;
        }
        Candidate chosen = best;
        // Each chosen edge is marked aligned. Its conflicting candidates are detached (conflictNode null)
        // so the picker skips them.
        while (chosen != null) {
            alignedEdges.putBoolean(chosen.edge, true);
            NodeCursor neighbours = chosen.conflictNode.neighbors();
            while (true) {
                if (neighbours.ok()) {
                    Candidate neighbour = (Candidate) nodeToCandidate.getObject(neighbours.node());
                    // Removing a neighbour's node also lowers the conflict degrees of the
                    // remaining candidates, which takeBest reads.
                    conflicts.removeNode(neighbour.conflictNode);
                    neighbour.conflictNode = null;
                    neighbours.next();
                    if (flag != 0) {
                        break;
                    }
                    if (flag == 0) {
                        continue;
                    }
                }
                // The chosen candidate's own node is removed too. takeBest already took the
                // candidate out of sorted.
                conflicts.removeNode(chosen.conflictNode);
                chosen = takeBest(sorted);
                break;
            }
            if (flag != 0) {
                return;
            }
        }
    }

    /**
     * Removes and returns the live candidate (conflictNode not null) with the highest priority, or
     * null when none is left. It expects the list sorted by descending priority: a later candidate
     * of equal priority replaces the best only with strictly fewer conflicts, so the earlier one
     * wins a tie.
     */
    private Candidate takeBest(LinkedItemList candidates) {
        int flag = LayoutFlags.STOP_FLAG;
        double bestPriority = -Double.MAX_VALUE;
        int bestDegree = Integer.MAX_VALUE;
        ListCell bestCell = null;
        ListCell cell = candidates.firstCell();
        Object result;
        while (true) {
            l2: {
                if (cell != null) {
                    Candidate candidate = (Candidate) cell.value();
                    result = candidate.conflictNode;
                    if (flag != 0) {
                        break;
                    }
                    if (result != null) {
                        if (!(candidate.priority >= bestPriority)) {
                            break l2;
                        }
                        if (candidate.conflictNode.degree() < bestDegree) {
                            bestPriority = candidate.priority;
                            bestDegree = candidate.conflictNode.degree();
                            bestCell = cell;
                        }
                    }
                    cell = cell.next();
                    if (flag == 0) {
                        continue;
                    }
                }
            }
            if (bestCell == null) {
                return null;
            }
            result = candidates.removeCell(bestCell);
            break;
        }
        return (Candidate) result;
    }

    /**
     * Two candidates conflict when they share a source or a target position, or when they cross.
     * Example: 0 to 1 and 1 to 0 cross, 0 to 1 and 0 to 2 share a source, and 0 to 1 and 1 to 2 do
     * not conflict.
     */
    private static boolean inConflict(Candidate first, Candidate second) {
        if ((first.sourcePosition != second.sourcePosition && first.targetPosition != second.targetPosition ? 0 : 1) != 0) {
            return true;
        }
        return first.sourcePosition > second.sourcePosition && first.targetPosition < second.targetPosition || first.sourcePosition < second.sourcePosition && first.targetPosition > second.targetPosition;
    }

    /**
     * Orders candidates by descending priority.
     */
    private static class PriorityComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Candidate first = (Candidate) o1;
            Candidate second = (Candidate) o2;
            double difference = first.priority - second.priority;
            if (difference < 0.0) {
                return 1;
            }
            if (difference > 0.0) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Orders candidates by ascending target position.
     */
    private static class TargetPositionComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Candidate first = (Candidate) o1;
            Candidate second = (Candidate) o2;
            int difference = first.targetPosition - second.targetPosition;
            if (difference < 0) {
                return -1;
            }
            if (difference > 0) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * One candidate aligned edge, with the positions of its source and target within their layers.
     */
    static class Candidate {
        int sourcePosition;
        int targetPosition;
        double priority;
        EdgeList edges;
        Edge edge;
        /**
         * Set to null once the candidate is ruled out. takeBest skips such candidates.
         */
        Node conflictNode;

        Candidate(int sourcePosition, int targetPosition, Edge edge, double priority) {
            this.sourcePosition = sourcePosition;
            this.targetPosition = targetPosition;
            edges = new EdgeList();
            this.edge = edge;
            this.priority = priority;
        }
    }

    /**
     * A view of one edge from one node's side. atTarget swaps which end counts as own (getNode, getPoint,
     * getPort) and which as opposite (getOppositeNode, getOppositePoint, getOppositePort).
     */
    private static class EdgeEnd {
        private Edge edge;
        private PortConstraint constraint;
        private PortConstraint oppositeConstraint;
        private LayoutGraph graph;
        private boolean atTarget;

        /**
         * With atTarget false the own end is the source, so constraint holds the source constraint
         * and oppositeConstraint the target constraint.
         */
        private EdgeEnd(Edge edge, LayoutGraph layoutGraph, LayoutContext layoutData, boolean atTarget) {
            this.edge = edge;
            this.graph = layoutGraph;
            EdgeInfo edgeData = layoutData.getEdgeData(edge);
            constraint = atTarget ? edgeData.getTargetConstraint() : edgeData.getSourceConstraint();
            oppositeConstraint = atTarget ? edgeData.getSourceConstraint() : edgeData.getTargetConstraint();
            this.atTarget = atTarget;
        }

        public Node getNode() {
            if (atTarget) {
                return edge.getTarget();
            }
            return edge.getSource();
        }

        public Node getOppositeNode() {
            if (!atTarget) {
                return edge.getTarget();
            }
            return edge.getSource();
        }

        public PortConstraint getConstraint() {
            return constraint;
        }

        public PortConstraint getOppositeConstraint() {
            return oppositeConstraint;
        }

        public Edge getEdge() {
            return edge;
        }

        public boolean hasEdge(Edge other) {
            return edge.equals(other);
        }

        public Point getPoint() {
            if (atTarget) {
                return graph.getTargetPoint(edge);
            }
            return graph.getSourcePoint(edge);
        }

        public void setPoint(Point point) {
            if (atTarget) {
                graph.setTargetPoint(edge, point);
                if (LayoutFlags.STOP_FLAG == 0) {
                    return;
                }
            }
            graph.setSourcePoint(edge, point);
        }

        public Point getOppositePoint() {
            if (!atTarget) {
                return graph.getTargetPoint(edge);
            }
            return graph.getSourcePoint(edge);
        }

        public void setOppositePoint(Point point) {
            if (!atTarget) {
                graph.setTargetPoint(edge, point);
                if (LayoutFlags.STOP_FLAG == 0) {
                    return;
                }
            }
            graph.setSourcePoint(edge, point);
        }

        public Point getPort() {
            if (atTarget) {
                return graph.getTargetPort(edge);
            }
            return graph.getSourcePort(edge);
        }

        public void setPort(Point point) {
            if (atTarget) {
                graph.setTargetPort(edge, point);
                if (LayoutFlags.STOP_FLAG == 0) {
                    return;
                }
            }
            graph.setSourcePort(edge, point);
        }

        public Point getOppositePort() {
            if (!atTarget) {
                return graph.getTargetPort(edge);
            }
            return graph.getSourcePort(edge);
        }

        public void setOppositePort(Point point) {
            if (!atTarget) {
                graph.setTargetPort(edge, point);
                if (LayoutFlags.STOP_FLAG == 0) {
                    return;
                }
            }
            graph.setSourcePort(edge, point);
        }
    }

    /**
     * One side of a node for port redistribution: outgoing selects the source-side ports, and
     * degree orders the sides.
     */
    private static class NodeSide {
        Node node;
        boolean outgoing;
        int degree;

        private NodeSide(Node node, boolean outgoing, int degree) {
            this.node = node;
            this.outgoing = outgoing;
            this.degree = degree;
        }
    }
}
