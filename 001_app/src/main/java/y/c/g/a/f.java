package y.c.g.a;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f implements a0 {
    private static final double d = 3.0;
    private ar try_;
    /**
     * Cost of an unflagged edge between two if__2 nodes when lanes exist.
     */
    private int new_ = 800;
    /**
     * The same cost when there are no lanes.
     */
    private int c = 16000;
    /**
     * Weight of each helper edge that holds a horizontally aligned node at its x.
     */
    private int for_ = 32000;
    /**
     * Base edge cost; the middle edge of an odd degree gets four times this extra.
     */
    private int b = 40;
    /**
     * Multiplier for lane weights on separator constraints.
     */
    private int goto_ = 16000;
    private static final int byte_ = 2520;
    private u else_;
    /**
     * Default vertical position within a layer, 0 top to 1 bottom.
     */
    private double h = 0.5;
    private boolean i;
    /**
     * Minimum layer height used when no node has spacing data.
     */
    private double do_ = 0.0;
    /**
     * Cost factor for edges between lanes, 0 to 1.
     */
    private double int_ = 0.0;
    private boolean g = true;
    private boolean void_ = true;
    private boolean char_ = true;
    /**
     * Solver time budget in milliseconds for the whole x pass.
     */
    private long case_ = Long.MAX_VALUE;
    /**
     * Values for if_: 1 weights group edges above everything else.
     */
    public static final int j_3 = 0;
    public static final int a = 1;
    private int if_ = 0;
    private boolean e = false;
    private boolean long_ = false;
    private boolean f_3 = false;

    public boolean try_() {
        return e;
    }

    /**
     * true sets the border edge weight to 100000000.
     */
    public void do_(boolean value) {
        e = value;
    }

    public boolean if_() {
        return f_3;
    }

    /**
     * true redistributes ports after x placement.
     */
    public void for_(boolean value) {
        this.f_3 = value;
    }

    public int case_() {
        return if_;
    }

    public void a(int value) {
        this.if_ = value;
    }

    public boolean for__2() {
        return char_;
    }

    /**
     * true lets horizontally aligned nodes keep their x.
     */
    public void try__2(boolean value) {
        this.char_ = value;
    }

    boolean do__2() {
        return g;
    }

    void int_(boolean value) {
        g = value;
    }

    public boolean byte_() {
        return void_;
    }

    /**
     * true places layers around vertically aligned nodes.
     */
    public void new_(boolean value) {
        this.void_ = value;
    }

    public long new__2() {
        return case_;
    }

    public void a(long value) {
        this.case_ = value;
    }

    /**
     * Only 0 to 1 is accepted; NaN passes both comparisons and is stored.
     */
    public void a(double value) {
        if (!(value < 0.0) && !(value > 1.0)) {
            this.int_ = value;
            return;
        }
        throw new IllegalArgumentException();
    }

    public double a() {
        return int_;
    }

    /**
     * true solves twice, once mirrored, and averages.
     */
    public void a(boolean value) {
        i = value;
    }

    public boolean char_() {
        return i;
    }

    private static boolean if__2(u layoutData, y.d.y_2 node) {
        return ((y.c.bf) node.case_()).d(node) == 0.0 && layoutData.a(node).new_() == 1;
    }

    private static boolean a(u layoutData, y.d.y_2 node) {
        byte kind = layoutData.a(node).new_();
        return kind == 12 || kind == 13;
    }

    private void a(aj layers, u layoutData, y.d.j edgeFlags, int[] positions) {
        int flag = j.kk;
        // Marks incoming edges that would cross a straight if__2 chain. A node is chained when it
        // has one incoming edge and both it and its source pass if__2.
        int layerCount = layers.if_();
        int layerIndex = 1;
        l1: while (true) {
            int left = layerIndex;
            int right = layerCount;
            l2: while (left < right) {
                int maxReach = -1;
                int start = 0;
                int position = 0;
                y.d.l rangeStart = layers.if__2(layerIndex).a().else_();
                y.d.l cell = rangeStart;
                while (cell != null) {
                    Object current = cell.a();
                    l4: while (true) {
                        y.d.y_2 node = (y.d.y_2) current;
                        y.d.y_2 source = null;
                        int chained = 0;
                        left = node.b();
                        right = 1;
                        if (flag != 0) {
                            continue l2;
                        }
                        if (left == right) {
                            source = node.d().j();
                            if (if__2(layoutData, source) && if__2(layoutData, node)) {
                                chained = 1;
                            }
                        }
                        // Work happens only at chained nodes and at the last node of the layer.
                        // That node uses the previous layer's size as its limit, so edges up to
                        // the right end are checked.
                        if (position != layers.if__2(layerIndex).a().size() - 1 && chained == 0) {
                            break;
                        }
                        int limit = chained != 0 ? positions[source.e()] : layers.if__2(layerIndex - 1).a().size();
                        l5: while (true) {
                            int lower = start;
                            int upper = position;
                            l6: while (lower <= upper) {
                                current = ((y.d.y_2) rangeStart.a()).d();
                                if (flag != 0) {
                                    continue l4;
                                }
                                Object edge = current;
                                while (edge != null) {
                                    int sourcePosition = positions[((y.d.h) edge).j().e()];
                                    lower = sourcePosition;
                                    upper = maxReach;
                                    if (flag != 0) {
                                        continue l6;
                                    }
                                    // An edge is flagged when its source lies left of the previous
                                    // chain's source (maxReach) or right of this chain's source
                                    // (limit). The chain edge itself sits at limit and stays
                                    // unflagged. maxReach starts at -1, so the first segment only
                                    // checks the right side.
                                    if (lower < upper || sourcePosition > limit) {
                                        edgeFlags.a(edge, true);
                                    }
                                    edge = ((y.d.h) edge).f();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                rangeStart = rangeStart.do_();
                                start++;
                                if (flag != 0) {
                                    break;
                                }
                                continue l5;
                            }
                            // Later segments must not reach left of this chain.
                            maxReach = Math.max(maxReach, limit);
                            break;
                        }
                        break;
                    }
                    position++;
                    cell = cell.do_();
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

    /**
     * Same crossing scan as the method above, but a node counts as chained when it is a type 12 or
     * 13 group member with one incoming edge, whatever its source is.
     */
    private void if__3(aj layers, u layoutData, y.d.j edgeFlags, int[] positions) {
        int flag = j.kk;
        int layerCount = layers.if_();
        int layerIndex = 1;
        l1: while (true) {
            int left = layerIndex;
            int right = layerCount;
            l2: while (left < right) {
                int maxReach = -1;
                int start = 0;
                int position = 0;
                y.d.l rangeStart = layers.if__2(layerIndex).a().else_();
                y.d.l cell = rangeStart;
                while (cell != null) {
                    Object current = cell.a();
                    l4: while (true) {
                        y.d.y_2 node = (y.d.y_2) current;
                        layoutData.a(node);
                        y.d.y_2 source = null;
                        int chained = 0;
                        left = node.b();
                        right = 1;
                        if (flag != 0) {
                            continue l2;
                        }
                        if (left == right) {
                            source = node.d().j();
                            if (a(layoutData, node)) {
                                chained = 1;
                            }
                        }
                        if (position != layers.if__2(layerIndex).a().size() - 1 && chained == 0) {
                            break;
                        }
                        int limit = chained != 0 ? positions[source.e()] : layers.if__2(layerIndex - 1).a().size();
                        l5: while (true) {
                            int lower = start;
                            int upper = position;
                            l6: while (lower <= upper) {
                                current = ((y.d.y_2) rangeStart.a()).d();
                                if (flag != 0) {
                                    continue l4;
                                }
                                Object edge = current;
                                while (edge != null) {
                                    int sourcePosition = positions[((y.d.h) edge).j().e()];
                                    lower = sourcePosition;
                                    upper = maxReach;
                                    if (flag != 0) {
                                        continue l6;
                                    }
                                    if (lower < upper || sourcePosition > limit) {
                                        edgeFlags.a(edge, true);
                                    }
                                    edge = ((y.d.h) edge).f();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                rangeStart = rangeStart.do_();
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
                    cell = cell.do_();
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
    public void a(y.c.bf layoutGraph, u layoutData, aj layers) {
        // When vertical alignment is enabled and any node passes the vertical aligned test, layers
        // are placed around those nodes' current y; otherwise they are stacked from 0.
        int flag = j.kk;
        if (void_) {
            boolean found = false;
            y.d.e nodes = layoutGraph.b();
            while (true) {
                boolean aligned;
                l2: {
                    if (nodes.do_()) {
                        aligned = a(layoutGraph, layoutData, nodes.b(), true);
                        if (flag == 0) {
                            if (aligned) {
                                found = true;
                                if (flag == 0) {
                                    aligned = found;
                                    break l2;
                                }
                            }
                            nodes.if_();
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
                    if__4(layers, layoutGraph, layoutData);
                    if (flag == 0) {
                        return;
                    }
                }
                a(layers, layoutGraph, layoutData);
                if (flag != 0) {
                    break;
                }
                return;
            }
        }
        a(layers, layoutGraph, layoutData);
    }

    private void a(aj layers, y.c.bf layoutGraph, u layoutData) {
        int flag = j.kk;
        // Layers are stacked with no gap. Each height is the larger of the spacing minimum and the
        // tallest node. Example: heights 30 and 50 give tops 0 and 30.
        double offset = 0.0;
        int index = 0;
        while (index < layers.if_()) {
            ag layer = layers.if__2(index);
            double height = Math.max(a(layoutGraph, layoutData, layer), a(layoutGraph, layer.a()));
            a(layoutGraph, layoutData, index, layer.a(), height, offset);
            offset += height;
            index++;
            if (flag != 0) {
                break;
            }
        }
    }

    private double a(y.c.bf layoutGraph, y.d.ab nodes) {
        int flag = j.kk;
        double maxHeight = 0.0;
        // Returns 0.0 for an empty layer.
        y.d.l cell = nodes.else_();
        double max;
        while (cell != null) {
            max = Math.max(maxHeight, layoutGraph.k((y.d.y_2) cell.a()));
            if (flag != 0) {
                return max;
            }
            maxHeight = max;
            cell = cell.do_();
            if (flag != 0) {
                break;
            }
        }
        max = maxHeight;
        return max;
    }

    private void a(y.c.bf layoutGraph, u layoutData, int layerIndex, y.d.ab nodes, double layerHeight, double layerTop) {
        int flag = j.kk;
        y.d.l cell = nodes.else_();
        while (cell != null) {
            y.d.y_2 node = (y.d.y_2) cell.a();
            double height = layoutGraph.k((y.d.y_2) cell.a());
            // ratio 0 puts the node at the layer top, 1 at the bottom, 0.5 centres it. Example:
            // layer height 50, node height 30, ratio 0.5 give top +10 and centre +25.
            double top = layerTop + a(layoutGraph, layoutData, node, layerIndex, layerHeight) * (layerHeight - height);
            layoutGraph.for__5(node, layoutGraph.f(node), top + height * 0.5);
            cell = cell.do_();
            if (flag != 0) {
                break;
            }
        }
    }

    private void a(y.c.bf layoutGraph, u layoutData, int layerIndex, y.d.y_2 alignedNode, y.d.ab nodes, double layerHeight,
            double layerTop) {
        int flag = j.kk;
        double centerY = layoutGraph.b(alignedNode);
        // next starts at the first aligned node of the layer. Nodes before it use that node's y as
        // centreY.
        y.d.l next = nodes.else_();
        while (next != null && !next.a().equals(alignedNode)) {
            next = next.do_();
            if (flag != 0) {
                break;
            }
        }
        y.d.l cell = nodes.else_();
        while (cell != null) {
            Object current;
            l3: {
                // After each aligned node, centreY becomes the midpoint to the next vertically
                // aligned node, or that node's own y when none follows.
                if (cell == next) {
                    y.d.l previous = cell;
                    next = next.do_();
                    while (next != null) {
                        current = this;
                        if (flag != 0) {
                            break l3;
                        }
                        if (((f) current).a(layoutGraph, layoutData, (y.d.y_2) next.a(), true)) {
                            break;
                        }
                        next = next.do_();
                        if (flag != 0) {
                            break;
                        }
                    }
                    if (next == null) {
                        centerY = layoutGraph.b((y.d.y_2) previous.a());
                        if (flag != 0) {
                            centerY = 0.5 * (layoutGraph.b((y.d.y_2) next.a()) + layoutGraph.b((y.d.y_2) previous.a()));
                        }
                    } else {
                        centerY = 0.5 * (layoutGraph.b((y.d.y_2) next.a()) + layoutGraph.b((y.d.y_2) previous.a()));
                    }
                }
                current = cell.a();
            }
            y.d.y_2 node = (y.d.y_2) current;
            l5: {
                // Vertically aligned nodes keep their y.
                if (a(layoutGraph, layoutData, node, true)) {
                    layoutGraph.for__5(node, layoutGraph.f(node), layoutGraph.b(node));
                    if (flag == 0) {
                        break l5;
                    }
                }
                double height = layoutGraph.k((y.d.y_2) cell.a());
                double ratio = a(layoutGraph, layoutData, node, layerIndex, layerHeight);
                double top;
                // Nodes less than 1 high sit on centreY instead of the layer band.
                if (height < 1.0) {
                    top = centerY;
                    if (flag != 0) {
                        top = layerTop + ratio * (layerHeight - height);
                    }
                } else {
                    top = layerTop + ratio * (layerHeight - height);
                }
                layoutGraph.for__5(node, layoutGraph.f(node), top + height * 0.5);
            }
            cell = cell.do_();
            if (flag != 0) {
                break;
            }
        }
    }

    private void if__4(aj layers, y.c.bf layoutGraph, u layoutData) {
        int flag = j.kk;
        y.d.y_2[] alignedNodes = new y.d.y_2[layers.if_()];
        double[] layerTops = new double[layers.if_()];
        double[] layerHeights = new double[layers.if_()];
        int lastAligned = -1;
        int index = 0;
        while (true) {
            int check = index;
            l1: while (true) {
                int type;
                if (check < layers.if_()) {
                    ag layer = layers.if__2(index);
                    // For type-0 layers with vertically aligned nodes, the band is the span of
                    // those nodes. It is widened equally up and down when the layer needs more.
                    // Example: span 40 with a needed height of 60 moves the top up by 10 and makes
                    // the height 60.
                    layerHeights[index] = Math.max(a(layoutGraph, layoutData, layer), a(layoutGraph, layer.a()));
                    type = layer.for_();
                    if (flag == 0) {
                        l2: {
                            if (type == 0) {
                                double minY = Double.MAX_VALUE;
                                double maxY = -1.7976931348623157E308;
                                y.d.e nodes = layer.a().f();
                                while (nodes.do_()) {
                                    y.d.y_2 node = nodes.b();
                                    check = a(layoutGraph, layoutData, node, true) ? 1 : 0;
                                    if (flag != 0) {
                                        continue l1;
                                    }
                                    if (check != 0) {
                                        if (alignedNodes[index] == null) {
                                            alignedNodes[index] = node;
                                        }
                                        minY = Math.min(minY, layoutGraph.void__2(node));
                                        maxY = Math.max(maxY, layoutGraph.void__2(node) + layoutGraph.k(node));
                                    }
                                    nodes.if_();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                if (alignedNodes[index] != null) {
                                    if (layerHeights[index] > maxY - minY) {
                                        double extra = (layerHeights[index] - (maxY - minY)) * 0.5;
                                        minY -= extra;
                                        layerHeights[index] = maxY + extra - minY;
                                    } else {
                                        layerHeights[index] = maxY - minY;
                                    }
                                    layerTops[index] = minY;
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
                                            // Layers between two anchored layers share the free
                                            // space evenly. Example: bottom 100, next top 200, one
                                            // layer of height 40 between give gap (200 - 100 - 40)
                                            // / 2 = 30. Before the first anchor the gap is 20.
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
                                                layerTops[fill] = layerTops[fill + 1] - layerHeights[fill] - gap;
                                                fill--;
                                                if (flag != 0) {
                                                    break l2;
                                                }
                                            } while (flag == 0);
                                            break;
                                        }
                                    }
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
                    // Layers after the last anchor are stacked below it with gap 20. With no
                    // anchor at all, layerTops stays 0 everywhere.
                    if (type > -1) {
                        position = lastAligned + 1;
                        do {
                            if (position >= layers.if_()) {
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
                while (position < layers.if_()) {
                    ag layer = layers.if__2(position);
                    if (alignedNodes[position] != null) {
                        a(layoutGraph, layoutData, position, alignedNodes[position], layer.a(), layerHeights[position],
                                layerTops[position]);
                        if (flag != 0) {
                            a(layoutGraph, layoutData, position, layer.a(), layerHeights[position], layerTops[position]);
                        }
                    } else {
                        a(layoutGraph, layoutData, position, layer.a(), layerHeights[position], layerTops[position]);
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

    protected boolean a(y.c.bf layoutGraph, u layoutData, y.d.y_2 node, boolean variant) {
        if (node == null) {
            return false;
        }
        a5 nodeData = layoutData.a(node);
        if (variant) {
            // true tests vertical alignment (kind 6 or 4), false horizontal (kind 5 or 4); only
            // type-0 nodes qualify. Kind 4 passes both. A null node or missing data gives false.
            return nodeData != null && nodeData.new_() == 0
                    && (nodeData.byte_().a() == 6 || nodeData.byte_().a() == 4);
        }
        return nodeData != null && nodeData.new_() == 0 && (nodeData.byte_().a() == 5 || nodeData.byte_().a() == 4);
    }

    protected double a(y.c.bf layoutGraph, u layoutData, ag layer) {
        int flag = j.kk;
        // Takes the largest spacing minimum among nodes that have spacing data. Only when no node
        // has any is the default do_ used.
        double maxValue = 0.0;
        int found = 0;
        y.d.l cell = layer.a().else_();
        while (true) {
            if (cell != null) {
                k spacing = layoutData.a((y.d.y_2) cell.a()).else_();
                if (flag != 0) {
                    break;
                }
                if (spacing != null) {
                    found = 1;
                    maxValue = Math.max(maxValue, spacing.do_());
                }
                cell = cell.do_();
                if (flag == 0) {
                    continue;
                }
            }
            if (found != 0) {
                return maxValue;
            }
            break;
        }
        return do_;
    }

    protected double a(y.c.bf layoutGraph, u layoutData, y.d.y_2 node, int layerIndex, double layerHeight) {
        // layerIndex and layerHeight are not read; the ratio comes from spacing data or the
        // default h.
        k spacing = layoutData.a(node).else_();
        return spacing != null ? spacing.for__2() : h;
    }

    // Assigns the sequence coordinates (x) by solving an auxiliary constraint graph;
    // distances are scaled by 2520 into integer edge lengths.
    public void a(y.c.bf layoutGraph, u layoutData, aj layers, ar distances) {
        int flag = j.kk;
        // Start time for the solver budget (case_).
        long startTime = System.currentTimeMillis();
        this.else_ = layoutData;
        this.try_ = distances;
        int[] positions = new int[layoutGraph.o()];
        int[] laneIndices = new int[layoutGraph.o()];
        int maxLane = -1;
        int hasAligned = 0;
        int layerIndex = 0;
        l1: while (true) {
            int check = layerIndex;
            l2: while (check < layers.if_()) {
                int position = 0;
                y.d.l cell = layers.if__2(layerIndex).a().else_();
                while (cell != null) {
                    y.d.y_2 node = (y.d.y_2) cell.a();
                    // Records each node's position within its layer and its lane (-1 if none),
                    // plus whether any node passes the horizontal aligned test.
                    check = a(layoutGraph, layoutData, node, false) ? 1 : 0;
                    if (flag != 0) {
                        continue l2;
                    }
                    if (check != 0) {
                        hasAligned = 1;
                    }
                    int index = node.e();
                    positions[index] = position++;
                    y.c.g.a.d lane = this.else_.a(node).char_();
                    if (lane != null) {
                        int laneIndex = lane.char_();
                        laneIndices[index] = laneIndex;
                        maxLane = Math.max(maxLane, laneIndex);
                        if (flag != 0) {
                            y.d.ab.do_ = !y.d.ab.do_;
                            laneIndices[index] = -1;
                        }
                    } else {
                        laneIndices[index] = -1;
                    }
                    cell = cell.do_();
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
            y.d.k layerProvider = layoutGraph.if__2(y.c.g.ao.mk);
            y.d.k alignProvider = layoutGraph.if__2("y.layout.hierarchic.incremental.SimlexNodePlacer.NODE_TO_ALIGN_WITH");
            y.d.j edgeFlags = y.a.ae.a(new boolean[layoutGraph.j()]);
            l4: {
                l5: {
                    // With a layer or alignment provider, only the chosen aligned edges stay
                    // unflagged and the crossing test in a(...) is skipped. if__3 runs in both
                    // cases.
                    if (layerProvider != null || alignProvider != null) {
                        y.d.j alignedEdges = y.a.ae.a(new boolean[layoutGraph.j()]);
                        a(layoutGraph, layers, layoutData, alignedEdges, alignProvider);
                        y.d.z edges = layoutGraph.int__3();
                        do {
                            if (!edges.do_()) {
                                break l5;
                            }
                            y.d.h edge = edges.d();
                            if (flag != 0) {
                                break l4;
                            }
                            edgeFlags.a(edge, !alignedEdges.if_(edge));
                            edges.if_();
                        } while (flag == 0);
                    }
                    a(layers, layoutData, edgeFlags, positions);
                }
                if__3(layers, layoutData, edgeFlags, positions);
            }
            y.d.d constraintGraph = new y.d.d();
            y.d.j edgeWeights = constraintGraph.t();
            y.d.j edgeLengths = constraintGraph.t();
            y.d.y_2[] edgeNodes = new y.d.y_2[layoutGraph.j()];
            y.d.y_2[] nodeMapping = new y.d.y_2[layoutGraph.o()];
            y.d.y_2 leftBorder = constraintGraph.try__2();
            y.d.y_2 rightBorder = constraintGraph.try__2();
            y.d.y_2 alignRoot = null;
            int laneCount = maxLane + 1;
            double[] laneLeft = null;
            double[] laneRight = null;
            y.d.y_2[] laneNodes = null;
            int alignFlag;
            l6: {
                // Lanes get laneCount - 1 separator nodes between the two borders. Each lane's
                // inset, size and weight are the maximum over its nodes.
                if (laneCount > 0) {
                    laneNodes = new y.d.y_2[laneCount - 1];
                    laneLeft = new double[laneCount];
                    laneRight = new double[laneCount];
                    double[] laneWeights = new double[laneCount];
                    double[] laneSizes = new double[laneCount];
                    int index = 0;
                    int layerTotal = layers.if_();
                    while (true) {
                        if (index < layerTotal) {
                            int position = 0;
                            if (flag != 0) {
                                break;
                            }
                            y.d.l cell = layers.if__2(index).a().else_();
                            while (true) {
                                if (cell != null) {
                                    y.d.y_2 node = (y.d.y_2) cell.a();
                                    positions[node.e()] = position++;
                                    y.c.g.a.d lane = this.else_.a(node).char_();
                                    if (flag != 0) {
                                        break;
                                    }
                                    if (lane != null) {
                                        int laneIndex = lane.char_();
                                        laneLeft[laneIndex] = Math.max(laneLeft[laneIndex], lane.int_());
                                        laneRight[laneIndex] = Math.max(laneRight[laneIndex], lane.try_());
                                        laneSizes[laneIndex] = Math.max(laneSizes[laneIndex], lane.for_());
                                        laneWeights[laneIndex] = Math.max(laneWeights[laneIndex], lane.a());
                                    }
                                    cell = cell.do_();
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
                            laneNodes[index] = constraintGraph.try__2();
                            current = index;
                            if (flag != 0) {
                                break;
                            }
                            if (current > 0) {
                                // Adjacent separators are at least the lane size apart, weighted
                                // by goto_ times the lane weight.
                                a(laneNodes[index - 1], laneNodes[index], laneSizes[index], goto_ * laneWeights[index],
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
                        // The outer lanes hang on the borders, with their insets subtracted. A
                        // single lane spans the border pair directly.
                        if (current > 1) {
                            a(leftBorder, laneNodes[0], laneSizes[0] - laneLeft[0], goto_ * laneWeights[0], constraintGraph,
                                    edgeWeights, edgeLengths);
                            a(laneNodes[laneCount - 2], rightBorder, laneSizes[laneCount - 1] - laneRight[laneCount - 1],
                                    goto_ * laneWeights[laneCount - 1], constraintGraph, edgeWeights, edgeLengths);
                            if (flag == 0) {
                                break l10;
                            }
                        }
                        a(leftBorder, rightBorder, laneSizes[0] - laneLeft[0] - laneRight[0], goto_ * laneWeights[0],
                                constraintGraph, edgeWeights, edgeLengths);
                    }
                    if (laneNodes != null) {
                        y.d.z edges = layoutGraph.int__3();
                        do {
                            if (!edges.do_()) {
                                break;
                            }
                            y.d.h edge = edges.d();
                            int sourceIndex = edge.j().e();
                            int targetIndex = edge.h().e();
                            alignFlag = laneIndices[sourceIndex];
                            if (flag != 0) {
                                break l6;
                            }
                            // Edges that leave a lane or touch an unassigned node (-1) are
                            // flagged.
                            if (alignFlag != laneIndices[targetIndex] || laneIndices[sourceIndex] == -1) {
                                edgeFlags.a(edge, true);
                            }
                            edges.if_();
                        } while (flag == 0);
                    }
                }
                alignFlag = this.char_ ? 1 : 0;
            }
            int tightWeight;
            l12: {
                l13: {
                    l14: {
                        // In layers with horizontally aligned nodes, the first incoming and first
                        // outgoing edge of each if__2 node is flagged, so these nodes do not pull
                        // their neighbours.
                        if (alignFlag != 0 && hasAligned != 0) {
                            int layerIdx = 0;
                            l15: while (true) {
                                int layerCheck = layerIdx;
                                l16: while (layerCheck < layers.if_()) {
                                    ag layer = layers.if__2(layerIdx);
                                    boolean found = false;
                                    if (flag != 0) {
                                        break l14;
                                    }
                                    y.d.l cell = layer.a().else_();
                                    boolean aligned;
                                    while (true) {
                                        l18: {
                                            if (cell != null) {
                                                aligned = a(layoutGraph, layoutData, (y.d.y_2) cell.a(), false);
                                                if (flag != 0) {
                                                    break;
                                                }
                                                if (aligned) {
                                                    found = true;
                                                    if (flag == 0) {
                                                        break l18;
                                                    }
                                                }
                                                cell = cell.do_();
                                                if (flag == 0) {
                                                    continue;
                                                }
                                            }
                                        }
                                        aligned = found;
                                        break;
                                    }
                                    if (aligned) {
                                        y.d.l leafCell = layer.a().else_();
                                        do {
                                            if (leafCell == null) {
                                                break;
                                            }
                                            y.d.y_2 node = (y.d.y_2) leafCell.a();
                                            layerCheck = if__2(layoutData, node) ? 1 : 0;
                                            if (flag != 0) {
                                                continue l16;
                                            }
                                            if (layerCheck != 0) {
                                                edgeFlags.a(node.d(), true);
                                                edgeFlags.a(node.goto_(), true);
                                            }
                                            leafCell = leafCell.do_();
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
                        // int__2 flags every edge. Flagged costs are then scaled by their layer
                        // span below.
                        if (int__2()) {
                            y.d.z edges = layoutGraph.int__3();
                            do {
                                if (!edges.do_()) {
                                    break;
                                }
                                edgeFlags.a(edges.d(), true);
                                edges.if_();
                                if (flag != 0) {
                                    break l13;
                                }
                            } while (flag == 0);
                        }
                    }
                    // Reached after both optional flagging passes; tightWeight is chosen from e.
                    if (try_()) {
                        tightWeight = 100000000;
                        break l12;
                    }
                }
                tightWeight = 1;
            }
            int weight = tightWeight;
            l21: {
                if (!i) {
                    // The left-right border edge carries the width cost: tightWeight 100000000
                    // when e is set, else 1. When i is set it gets a weight only if lanes exist.
                    edgeWeights.a(constraintGraph.a(leftBorder, rightBorder), weight);
                    if (flag == 0) {
                        break l21;
                    }
                }
                y.d.h borderEdge = constraintGraph.a(leftBorder, rightBorder);
                if (laneCount != 0) {
                    edgeWeights.a(borderEdge, weight);
                }
            }
            // Unflagged edges between two if__2 nodes cost c (16000) without lanes and new_ (800)
            // with lanes.
            int leafCost = laneCount == 0 ? c : new_;
            Map groupStarts = new HashMap<>();
            Map groupEnds = new HashMap<>();
            y.d.a groupEdges = new y.d.a();
            int sameLayerCount = 0;
            y.d.i alignTargets = null;
            int startLayer;
            l22: {
                // With providers, every unflagged edge maps its target to its source for aux
                // sharing and has its ports spread around the edge. Explicit provider pairs are
                // added or override after that.
                if (layerProvider != null || alignProvider != null) {
                    alignTargets = y.a.ae.do_();
                    y.d.z edges = layoutGraph.int__3();
                    while (edges.do_()) {
                        y.d.h edge = edges.d();
                        startLayer = edgeFlags.if_(edge) ? 1 : 0;
                        if (flag != 0) {
                            break l22;
                        }
                        if (startLayer == 0) {
                            alignTargets.a(edge.h(), edge.j());
                            a(edge, layoutGraph, layoutData, 0.5, true);
                        }
                        edges.if_();
                        if (flag != 0) {
                            break;
                        }
                    }
                    if (alignProvider != null) {
                        y.d.e nodes = layoutGraph.b();
                        do {
                            if (!nodes.do_()) {
                                break;
                            }
                            y.d.y_2 node = nodes.b();
                            if (alignProvider.for_(node) != null) {
                                alignTargets.a(node, alignProvider.for_(node));
                            }
                            nodes.if_();
                        } while (flag == 0);
                    }
                }
                startLayer = 0;
            }
            int currentLayer = startLayer;
            l25: while (true) {
                int layerCheck = currentLayer;
                l26: while (layerCheck < layers.if_()) {
                    ag layer = layers.if__2(currentLayer);
                    double maxReversedY = -1.7976931348623157E308;
                    double minForwardY = Double.MAX_VALUE;
                    y.d.y_2 forwardNode = null;
                    y.d.y_2 forwardAux = null;
                    a5 forwardData = null;
                    y.d.y_2 forwardGroup = null;
                    y.d.y_2 reversedNode = null;
                    y.d.y_2 reversedAux = null;
                    a5 reversedData = null;
                    y.d.y_2 reversedGroup = null;
                    y.d.y_2 lastPlainNode = null;
                    y.d.y_2 lastPlainAux = null;
                    y.d.y_2 previousNode = null;
                    y.d.y_2 previousAux = null;
                    Map groupFirstNodes = new HashMap<>();
                    y.d.y_2 inMarker = null;
                    y.d.y_2 inSource = null;
                    y.d.y_2 outMarker = null;
                    y.d.y_2 outSource = null;
                    List openInGroups = new ArrayList<>(16);
                    List openOutGroups = new ArrayList<>(16);
                    y.d.l cell = layer.a().else_();
                    while (true) {
                        y.d.y_2 pending;
                        l28: {
                            if (cell != null) {
                                y.d.y_2 node = (y.d.y_2) cell.a();
                                int index = node.e();
                                a5 nodeData = layoutData.a(node);
                                layerCheck = a(layoutData, node) ? 1 : 0;
                                if (flag != 0) {
                                    continue l26;
                                }
                                y.d.y_2 aux;
                                l29: {
                                    if (layerCheck != 0) {
                                        a5 groupData = layoutData.a(node);
                                        if (groupData.new_() == 12) {
                                            // Type 12 members of one group share a single start
                                            // aux node, keyed by case_(), across all layers. They
                                            // are also pushed on both open-group stacks.
                                            y.d.y_2 groupNode = (y.d.y_2) groupStarts.get(groupData.case_());
                                            if (groupNode == null) {
                                                groupNode = constraintGraph.try__2();
                                                groupStarts.put(groupData.case_(), groupNode);
                                            }
                                            aux = groupNode;
                                            nodeMapping[index] = groupNode;
                                            groupFirstNodes.put(groupData.case_(), node);
                                            openInGroups.add(groupData.case_());
                                            openOutGroups.add(groupData.case_());
                                            if (flag == 0) {
                                                break l29;
                                            }
                                        }
                                        // Other group members (type 13) share the group's end aux
                                        // node. They are tied to the last in or out marker of the
                                        // same group and pop the group from a stack when it is on
                                        // top.
                                        y.d.y_2 groupNode = (y.d.y_2) groupEnds.get(groupData.case_());
                                        if (groupNode == null) {
                                            groupNode = constraintGraph.try__2();
                                            groupEnds.put(groupData.case_(), groupNode);
                                        }
                                        aux = groupNode;
                                        nodeMapping[index] = groupNode;
                                        if (inMarker != null && layoutData.a(inMarker).case_() == groupData.case_()) {
                                            a(nodeMapping[inMarker.e()], aux, a(layoutGraph, layer, inMarker, node), 0,
                                                    constraintGraph, edgeWeights, edgeLengths);
                                        }
                                        if (outMarker != null && layoutData.a(outMarker).case_() == groupData.case_()) {
                                            a(nodeMapping[outMarker.e()], aux, a(layoutGraph, layer, outMarker, node), 0,
                                                    constraintGraph, edgeWeights, edgeLengths);
                                        }
                                        if (openInGroups.size() > 0
                                                && openInGroups.get(openInGroups.size() - 1) == groupData.case_()) {
                                            openInGroups.remove(openInGroups.size() - 1);
                                        }
                                        if (openOutGroups.size() <= 0
                                                || openOutGroups.get(openOutGroups.size() - 1) != groupData.case_()) {
                                            break l29;
                                        }
                                        openOutGroups.remove(openOutGroups.size() - 1);
                                        if (flag == 0) {
                                            break l29;
                                        }
                                    }
                                    // With alignment providers, a node takes its target's aux
                                    // node, so both get one x. The target must be in an earlier
                                    // layer, since nodeMapping is filled layer by layer.
                                    if (alignTargets != null && alignTargets.for_(node) != null) {
                                        y.d.y_2 target = nodeMapping[((y.d.y_2) alignTargets.for_(node)).e()];
                                        aux = target;
                                        nodeMapping[index] = target;
                                        if (flag == 0) {
                                            break l29;
                                        }
                                    }
                                    // Without providers, an if__2 node whose source is also if__2
                                    // shares the source's aux node, unless its incoming edge was
                                    // flagged as crossing.
                                    if (alignTargets == null && if__2(layoutData, node) && if__2(layoutData, node.d().j())
                                            && !edgeFlags.if_(node.d())) {
                                        y.d.y_2 target = nodeMapping[node.d().j().e()];
                                        aux = target;
                                        nodeMapping[index] = target;
                                        if (flag != 0) {
                                            nodeMapping[index] = aux = constraintGraph.try__2();
                                        }
                                    } else {
                                        nodeMapping[index] = aux = constraintGraph.try__2();
                                    }
                                }
                                l30: {
                                    l31: {
                                        l32: {
                                            y.d.y_2 left;
                                            y.d.y_2 right;
                                            l33: {
                                                l34: {
                                                    // Types other than 15 collect the smallest incoming
                                                    // and outgoing port x offsets, including same-layer
                                                    // edges by their direction. A pending in or out
                                                    // marker is then kept left of this node by the
                                                    // distance minus that offset, but never by a
                                                    // negative amount.
                                                    if (nodeData.new_() != 15) {
                                                        double minIn = Double.MAX_VALUE;
                                                        double minOut = Double.MAX_VALUE;
                                                        l35: {
                                                            if (node.b() > 0) {
                                                                y.d.h edge = node.d();
                                                                do {
                                                                    if (edge == null) {
                                                                        break;
                                                                    }
                                                                    minIn = Math.min(minIn, layoutGraph.char_(edge).for_().a);
                                                                    edge = edge.f();
                                                                    if (flag != 0) {
                                                                        break l35;
                                                                    }
                                                                } while (flag == 0);
                                                            }
                                                            if (node.do_() > 0) {
                                                                y.d.h edge = node.goto_();
                                                                do {
                                                                    if (edge == null) {
                                                                        break;
                                                                    }
                                                                    minOut = Math.min(minOut, layoutGraph.char_(edge).do_().a);
                                                                    edge = edge.i();
                                                                    if (flag != 0) {
                                                                        break l34;
                                                                    }
                                                                } while (flag == 0);
                                                            }
                                                        }
                                                        y.d.l sameLayerEdges = nodeData.void_();
                                                        if (sameLayerEdges != null) {
                                                            y.d.l edgeCell = sameLayerEdges;
                                                            do {
                                                                if (edgeCell == null) {
                                                                    break;
                                                                }
                                                                y.d.h edge = (y.d.h) edgeCell.a();
                                                                left = edge.j();
                                                                right = node;
                                                                if (flag != 0) {
                                                                    break l33;
                                                                }
                                                                double portX;
                                                                if (left == right) {
                                                                    portX = layoutGraph.char_(edge).do_().a;
                                                                    if (flag != 0) {
                                                                        portX = layoutGraph.char_(edge).for_().a;
                                                                    }
                                                                } else {
                                                                    portX = layoutGraph.char_(edge).for_().a;
                                                                }
                                                                bf edgeData = layoutData.a(edge);
                                                                if (edgeData != null) {
                                                                    if (edgeData.a()) {
                                                                        minIn = Math.min(minIn, portX);
                                                                        if (flag != 0) {
                                                                            minOut = Math.min(minOut, portX);
                                                                        }
                                                                    } else {
                                                                        minOut = Math.min(minOut, portX);
                                                                    }
                                                                }
                                                                edgeCell = edgeCell.do_();
                                                            } while (flag == 0);
                                                        }
                                                        if (minOut != Double.MAX_VALUE) {
                                                            if (outMarker != null) {
                                                                a(nodeMapping[outMarker.e()], aux,
                                                                        Math.max(0.0, a(layoutGraph, layer, outMarker, null) - minOut), 0,
                                                                        constraintGraph, edgeWeights, edgeLengths);
                                                                outMarker = null;
                                                            }
                                                            outSource = node;
                                                        }
                                                        if (minIn != Double.MAX_VALUE) {
                                                            if (inMarker != null) {
                                                                a(nodeMapping[inMarker.e()], aux,
                                                                        Math.max(0.0, a(layoutGraph, layer, inMarker, null) - minIn), 0,
                                                                        constraintGraph, edgeWeights, edgeLengths);
                                                                inMarker = null;
                                                            }
                                                            inSource = node;
                                                        }
                                                    }
                                                }
                                                l39: {
                                                    if (nodeData.new_() == 15) {
                                                        boolean incoming;
                                                        l40: {
                                                            // A type-15 marker counts as incoming from the
                                                            // direction of its first same-layer edge. If it has
                                                            // none, it counts as incoming when it has incoming
                                                            // edges.
                                                            if (node.void_() == 0) {
                                                                y.d.l sameLayerEdges = nodeData.void_();
                                                                if (sameLayerEdges != null) {
                                                                    y.d.h edge = (y.d.h) sameLayerEdges.a();
                                                                    incoming = this.else_.a(edge).a();
                                                                    if (flag == 0) {
                                                                        break l40;
                                                                    }
                                                                }
                                                                incoming = true;
                                                                if (flag != 0) {
                                                                    incoming = node.b() > 0;
                                                                }
                                                            } else {
                                                                incoming = node.b() > 0;
                                                            }
                                                        }
                                                        l41: {
                                                            l42: {
                                                                double maxX;
                                                                y.d.l edgeCell;
                                                                int outgoingPass;
                                                                l43: {
                                                                    // The marker must be right of the last node with
                                                                    // ports on the same side: at least the largest port
                                                                    // offset there plus the spacing.
                                                                    if (incoming) {
                                                                        if (inSource != null) {
                                                                            maxX = -1.7976931348623157E308;
                                                                            y.d.h edge = inSource.d();
                                                                            while (true) {
                                                                                if (edge != null) {
                                                                                    maxX = Math.max(maxX, layoutGraph.char_(edge).for_().a);
                                                                                    edge = edge.f();
                                                                                    if (flag != 0) {
                                                                                        break;
                                                                                    }
                                                                                    if (flag == 0) {
                                                                                        continue;
                                                                                    }
                                                                                }
                                                                                edgeCell = layoutData.a(inSource).void_();
                                                                                outgoingPass = 0;
                                                                                break l43;
                                                                            }
                                                                        }
                                                                        break l42;
                                                                    }
                                                                    if (outSource != null) {
                                                                        maxX = -1.7976931348623157E308;
                                                                        y.d.h edge = outSource.goto_();
                                                                        while (true) {
                                                                            if (edge != null) {
                                                                                maxX = Math.max(maxX, layoutGraph.char_(edge).do_().a);
                                                                                edge = edge.i();
                                                                                if (flag != 0) {
                                                                                    break;
                                                                                }
                                                                                if (flag == 0) {
                                                                                    continue;
                                                                                }
                                                                            }
                                                                            edgeCell = layoutData.a(outSource).void_();
                                                                            outgoingPass = 1;
                                                                            break l43;
                                                                        }
                                                                    }
                                                                    break l41;
                                                                }
                                                                while (true) {
                                                                    y.d.h edge;
                                                                    y.d.y_2 edgeSource;
                                                                    y.d.y_2 nodeRef;
                                                                    l47: {
                                                                        l48: {
                                                                            if (outgoingPass != 0) {
                                                                                if (edgeCell == null) {
                                                                                    break l48;
                                                                                }
                                                                                edge = (y.d.h) edgeCell.a();
                                                                                edgeSource = edge.j();
                                                                                nodeRef = node;
                                                                            } else {
                                                                                if (edgeCell == null) {
                                                                                    break;
                                                                                }
                                                                                edge = (y.d.h) edgeCell.a();
                                                                                edgeSource = edge.j();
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
                                                                                portX = layoutGraph.char_(edge).do_().a;
                                                                                if (flag != 0) {
                                                                                    portX = layoutGraph.char_(edge).for_().a;
                                                                                }
                                                                            } else {
                                                                                portX = layoutGraph.char_(edge).for_().a;
                                                                            }
                                                                            bf edgeData = layoutData.a(edge);
                                                                            if (edgeData != null && !edgeData.a()) {
                                                                                maxX = Math.max(maxX, portX);
                                                                            }
                                                                            edgeCell = edgeCell.do_();
                                                                            if (flag == 0) {
                                                                                outgoingPass = 1;
                                                                                continue;
                                                                            }
                                                                        }
                                                                        a(nodeMapping[outSource.e()], aux,
                                                                                Math.max(0.0,
                                                                                maxX + a(layoutGraph, layer, null, node)), 0,
                                                                                constraintGraph, edgeWeights, edgeLengths);
                                                                        break l41;
                                                                    }
                                                                    double portX;
                                                                    if (edgeSource == nodeRef) {
                                                                        portX = layoutGraph.char_(edge).do_().a;
                                                                        if (flag != 0) {
                                                                            portX = layoutGraph.char_(edge).for_().a;
                                                                        }
                                                                    } else {
                                                                        portX = layoutGraph.char_(edge).for_().a;
                                                                    }
                                                                    bf edgeData = layoutData.a(edge);
                                                                    if (edgeData != null && edgeData.a()) {
                                                                        maxX = Math.max(maxX, portX);
                                                                    }
                                                                    edgeCell = edgeCell.do_();
                                                                    if (flag != 0) {
                                                                        break;
                                                                    }
                                                                    outgoingPass = 0;
                                                                }
                                                                a(nodeMapping[inSource.e()], aux,
                                                                        Math.max(0.0, maxX + a(layoutGraph, layer, null, node)), 0,
                                                                        constraintGraph, edgeWeights, edgeLengths);
                                                            }
                                                            // An open group gets a constraint from its start aux
                                                            // node to this marker at half the spacing. Both
                                                            // stacks are cleared, so only the innermost open
                                                            // group is tied.
                                                            if (openInGroups.size() > 0) {
                                                                y.d.y_2 group = (y.d.y_2) openInGroups.get(openInGroups.size() - 1);
                                                                openInGroups.clear();
                                                                a((y.d.y_2) groupStarts.get(group), aux,
                                                                        a(layoutGraph, layer, null, node) * 0.5, 0, constraintGraph,
                                                                        edgeWeights, edgeLengths);
                                                            }
                                                            // Markers of one kind form a chain within the layer:
                                                            // the previous marker precedes this one, which then
                                                            // becomes the pending marker.
                                                            if (inMarker != null) {
                                                                a(nodeMapping[inMarker.e()], aux, a(layoutGraph, layer, inMarker, node),
                                                                        0, constraintGraph, edgeWeights, edgeLengths);
                                                            }
                                                            inMarker = node;
                                                            inSource = null;
                                                            break l39;
                                                        }
                                                        if (openOutGroups.size() > 0) {
                                                            y.d.y_2 group = (y.d.y_2) openOutGroups.get(openOutGroups.size() - 1);
                                                            openOutGroups.clear();
                                                            a((y.d.y_2) groupStarts.get(group), aux,
                                                                    a(layoutGraph, layer, null, node) * 0.5, 0, constraintGraph,
                                                                    edgeWeights, edgeLengths);
                                                        }
                                                        if (outMarker != null) {
                                                            a(nodeMapping[outMarker.e()], aux, a(layoutGraph, layer, outMarker, node), 0,
                                                                    constraintGraph, edgeWeights, edgeLengths);
                                                        }
                                                        outMarker = node;
                                                        outSource = null;
                                                    } else {
                                                        // The first ordinary node of a layer is kept right
                                                        // of its lane separator (lanes above 0) or the left
                                                        // border by spacing, half its width and the lane's
                                                        // left inset.
                                                        if (previousNode == null) {
                                                            if (laneIndices[index] > 0) {
                                                                a(laneNodes[laneIndices[index] - 1], aux,
                                                                        a(layoutGraph, layer, null, node) + layoutGraph.d(node) * 0.5
                                                                        + laneLeft[laneIndices[index]], 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                                if (flag == 0) {
                                                                    break l39;
                                                                }
                                                            }
                                                            a(leftBorder, aux, a(layoutGraph, layer, null, node) + layoutGraph.d(node) * 0.5,
                                                                    0, constraintGraph, edgeWeights, edgeLengths);
                                                            if (flag == 0) {
                                                                break l39;
                                                            }
                                                        }
                                                        int nodeLane = laneIndices[node.e()];
                                                        int previousLane = laneIndices[previousNode.e()];
                                                        // When the lane changes between neighbours, the new
                                                        // node stays right of its lane's left separator and
                                                        // the previous node left of its own right separator.
                                                        // The index checks skip the outermost lanes, which
                                                        // border the drawing edges.
                                                        if (previousLane != nodeLane) {
                                                            if (nodeLane > 0 && nodeLane <= laneNodes.length) {
                                                                a(laneNodes[nodeLane - 1], aux,
                                                                        a(layoutGraph, layer, null, node) + laneLeft[nodeLane]
                                                                        + layoutGraph.d(node) * 0.5, 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                            }
                                                            if (previousLane >= 0 && previousLane < laneNodes.length) {
                                                                a(previousAux, laneNodes[previousLane],
                                                                        a(layoutGraph, layer, previousNode, null) + laneRight[previousLane]
                                                                        + layoutGraph.d(previousNode) * 0.5, 0, constraintGraph,
                                                                        edgeWeights, edgeLengths);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Types 2 and 3 form two streams per layer, split by
                                                // direction. Consecutive members of one stream are
                                                // chained with weight 1 when they belong to the same
                                                // group, else 0.
                                                if (nodeData.new_() == 2 || nodeData.new_() == 3) {
                                                    y.d.y_2 group;
                                                    if (nodeData.new_() != 15) {
                                                        group = nodeData.case_();
                                                    } else {
                                                        group = lastPlainNode;
                                                    }
                                                    boolean reversed;
                                                    if (nodeData.new_() == 2 || nodeData.new_() == 15) {
                                                        reversed = node.b() > 0;
                                                        if (flag != 0) {
                                                            reversed = layoutData.a(nodeData.do__3()).a();
                                                        }
                                                    } else {
                                                        reversed = layoutData.a(nodeData.do__3()).a();
                                                    }
                                                    if (reversed) {
                                                        l49: {
                                                            if (reversedAux != null) {
                                                                a(reversedAux, aux, a(layoutGraph, layer, reversedNode, node),
                                                                        reversedGroup == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                                if (flag == 0) {
                                                                    break l49;
                                                                }
                                                            }
                                                            if (previousAux != null) {
                                                                a(previousAux, aux,
                                                                        layoutGraph.d(previousNode) * 0.5
                                                                        + a(layoutGraph, layer, previousNode, node),
                                                                        previousNode == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                        edgeLengths);
                                                            }
                                                        }
                                                        maxReversedY = Math.max(maxReversedY, layoutGraph.b(node));
                                                        // A reversed node closes the forward stream when the
                                                        // stream is from another group and reaches no lower
                                                        // than this y. The forward stream's y minimum is
                                                        // then reset.
                                                        if (forwardAux != null && forwardGroup != group && minForwardY <= layoutGraph.b(node)) {
                                                            a(forwardAux, aux, a(layoutGraph, layer, forwardNode, node), 0,
                                                                    constraintGraph, edgeWeights, edgeLengths);
                                                            minForwardY = Double.MAX_VALUE;
                                                        }
                                                        if (nodeData.new_() != 15) {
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
                                                            a(forwardAux, aux, a(layoutGraph, layer, forwardNode, node),
                                                                    forwardGroup == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                    edgeLengths);
                                                            if (flag == 0) {
                                                                break l50;
                                                            }
                                                        }
                                                        if (previousAux != null) {
                                                            a(previousAux, aux,
                                                                    layoutGraph.d(previousNode) * 0.5
                                                                    + a(layoutGraph, layer, previousNode, node),
                                                                    previousNode == group ? 1 : 0, constraintGraph, edgeWeights,
                                                                    edgeLengths);
                                                        }
                                                    }
                                                    minForwardY = Math.min(minForwardY, layoutGraph.b(node));
                                                    // A forward node closes the reversed stream by the
                                                    // mirrored test.
                                                    if (reversedAux != null && reversedGroup != group && maxReversedY >= layoutGraph.b(node)) {
                                                        a(reversedAux, aux, a(layoutGraph, layer, reversedNode, node), 0,
                                                                constraintGraph, edgeWeights, edgeLengths);
                                                        maxReversedY = -1.7976931348623157E308;
                                                    }
                                                    forwardNode = node;
                                                    forwardAux = aux;
                                                    forwardData = nodeData;
                                                    if (nodeData.new_() != 15) {
                                                        forwardGroup = group;
                                                    }
                                                    break l30;
                                                }
                                                if (nodeData.new_() == 15) {
                                                    break l30;
                                                }
                                                // Any other node ends both streams. Each stream's
                                                // last member precedes it, with weight 1 when that
                                                // member's group is this node.
                                                if (forwardAux != null) {
                                                    a(forwardAux, aux,
                                                            layoutGraph.d(node) * 0.5 + a(layoutGraph, layer, forwardNode, node),
                                                            forwardData.new_() != 15 && forwardData.case_() == node ? 1 : 0,
                                                            constraintGraph, edgeWeights, edgeLengths);
                                                    minForwardY = Double.MAX_VALUE;
                                                    forwardAux = null;
                                                    forwardData = null;
                                                    forwardNode = null;
                                                    forwardGroup = null;
                                                }
                                                if (reversedAux != null) {
                                                    a(reversedAux, aux,
                                                            layoutGraph.d(node) * 0.5 + a(layoutGraph, layer, reversedNode, node),
                                                            reversedData.new_() != 15 && reversedData.case_() == node ? 1 : 0,
                                                            constraintGraph, edgeWeights, edgeLengths);
                                                    maxReversedY = -1.7976931348623157E308;
                                                    reversedAux = null;
                                                    reversedData = null;
                                                    reversedNode = null;
                                                    reversedGroup = null;
                                                }
                                                if (previousAux != null) {
                                                    a(previousAux, aux,
                                                            0.5 * (layoutGraph.d(previousNode) + layoutGraph.d(node))
                                                            + a(layoutGraph, layer, previousNode, node),
                                                            0, constraintGraph, edgeWeights, edgeLengths);
                                                }
                                                // Only type-0 nodes are also chained to the last
                                                // type-0 node of the layer. This is skipped when
                                                // that node is the direct predecessor, which already
                                                // has a constraint.
                                                if (nodeData.new_() != 0) {
                                                    break l31;
                                                }
                                                if (lastPlainAux == null) {
                                                    break l32;
                                                }
                                                left = lastPlainAux;
                                                right = previousAux;
                                            }
                                            if (left != right) {
                                                a(lastPlainAux, aux,
                                                        0.5 * (layoutGraph.d(lastPlainNode) + layoutGraph.d(node))
                                                        + a(layoutGraph, layer, lastPlainNode, node), 0,
                                                        constraintGraph, edgeWeights, edgeLengths);
                                            }
                                        }
                                        lastPlainAux = aux;
                                        lastPlainNode = node;
                                    }
                                    // A group-closing node adds one edge from the group's start
                                    // aux to its end aux, spanning from the first member seen in
                                    // this layer. These edges are reweighted by mode later.
                                    if (nodeData.new_() == 13) {
                                        y.d.y_2 groupKey = nodeData.case_();
                                        y.d.y_2 groupStart = (y.d.y_2) groupStarts.get(groupKey);
                                        y.d.y_2 groupEnd = (y.d.y_2) groupEnds.get(groupKey);
                                        if (!constraintGraph.if__6(groupStart, groupEnd)) {
                                            groupEdges.add(a(groupStart, groupEnd,
                                                    a(layoutGraph, layer, (y.d.y_2) groupFirstNodes.get(groupKey), node), 0,
                                                    constraintGraph, edgeWeights, edgeLengths));
                                        }
                                    }
                                    previousAux = aux;
                                    previousNode = node;
                                }
                                // Same-layer edges add a weight-1 constraint at whichever endpoint
                                // comes second, because only then are both aux nodes mapped.
                                if (nodeData.a() > 0) {
                                    y.d.l edgeCell = nodeData.void_();
                                    do {
                                        if (edgeCell == null) {
                                            break;
                                        }
                                        y.d.y_2 opposite = ((y.d.h) edgeCell.a()).for_(node);
                                        y.d.y_2 nodeAux = nodeMapping[node.e()];
                                        y.d.y_2 oppositeAux = nodeMapping[opposite.e()];
                                        pending = nodeAux;
                                        if (flag != 0) {
                                            break l28;
                                        }
                                        if (pending != null && oppositeAux != null) {
                                            a(oppositeAux, nodeAux, a(layoutGraph, layer, opposite, node), 1, constraintGraph,
                                                    edgeWeights, edgeLengths);
                                            sameLayerCount++;
                                        }
                                        edgeCell = edgeCell.do_();
                                    } while (flag == 0);
                                }
                                cell = cell.do_();
                                if (flag == 0) {
                                    continue;
                                }
                            }
                            pending = previousNode;
                        }
                        // The last node of a non-empty layer stays left of the right border and of
                        // its lane's right separator.
                        if (pending != null) {
                            a(previousAux, rightBorder,
                                    a(layoutGraph, layer, previousNode, null) + layoutGraph.d(previousNode) * 0.5, 0,
                                    constraintGraph, edgeWeights, edgeLengths);
                            int lastIndex = previousNode.e();
                            if (laneIndices[lastIndex] >= 0 && laneIndices[lastIndex] < laneNodes.length) {
                                a(previousAux, laneNodes[laneIndices[lastIndex]],
                                        a(layoutGraph, layer, previousNode, null) + laneRight[laneIndices[lastIndex]]
                                        + layoutGraph.d(previousNode) * 0.5, 0,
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
                int[] edgeCosts = new int[layoutGraph.j()];
                Comparator byTargetOrder = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return f.this.else_.a(((y.d.h) o1).h()).int_() - f.this.else_.a(((y.d.h) o2).h()).int_();
                    }
                };
                y.d.e nodes = layoutGraph.b();
                l52: while (nodes.do_()) {
                    y.d.y_2 node = nodes.b();
                    l53: while (true) {
                        // For odd out-degree the outgoing edges are sorted by target order and the
                        // middle one, the one reaching offset 0 from a start of -degree/2, gets 4
                        // * b (160 by default) extra. Example: degree 3 walks offsets -1, 0, 1.
                        int oddOut = (node.do_() & 1) == 1 ? 1 : 0;
                        if (oddOut != 0) {
                            nodes.b().a(byTargetOrder);
                        }
                        int offset = -nodes.b().do_() / 2;
                        y.d.h edge = nodes.b().goto_();
                        while (true) {
                            if (edge != null) {
                                int edgeIndex = edge.o();
                                y.d.y_2 sourceAux = nodeMapping[edge.j().e()];
                                y.d.y_2 targetAux = nodeMapping[edge.h().e()];
                                node = sourceAux;
                                if (flag != 0) {
                                    break;
                                }
                                // Edges whose endpoints already share an aux node have the same x
                                // anyway and keep cost 0.
                                if (node != targetAux) {
                                    // Flagged edges keep the base cost b. Unflagged edges between
                                    // two if__2 nodes get leafCost, and unflagged edges leaving an
                                    // if__2 node get b + 1.
                                    int cost = b;
                                    l55: {
                                        if (!edgeFlags.if_(edge)) {
                                            boolean sourceLeaf = if__2(layoutData, edge.j());
                                            boolean targetLeaf = if__2(layoutData, edge.h());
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
                                    if (oddOut != 0 && offset == 0) {
                                        cost += b * 4;
                                    }
                                    edgeCosts[edgeIndex] = cost;
                                }
                                edge = edge.i();
                                offset++;
                                if (flag == 0) {
                                    continue;
                                }
                            }
                            nodes.if_();
                            if (flag != 0) {
                                break l53;
                            }
                            continue l52;
                        }
                    }
                    break;
                }
                Comparator bySourceOrder = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return f.this.else_.a(((y.d.h) o1).j()).int_() - f.this.else_.a(((y.d.h) o2).j()).int_();
                    }
                };
                y.d.e inNodes = layoutGraph.b();
                while (inNodes.do_()) {
                    y.d.y_2 node = inNodes.b();
                    // The same middle-edge bonus applies to odd in-degree, with incoming edges
                    // sorted by source order. It is added to the cost from the outgoing pass.
                    l57: while (((node.b() & 1) == 1 ? 1 : 0) != 0) {
                        inNodes.b().if__5(bySourceOrder);
                        int offset = -inNodes.b().b() / 2;
                        y.d.h edge = inNodes.b().d();
                        do {
                            if (edge == null) {
                                break;
                            }
                            y.d.y_2 sourceAux = nodeMapping[edge.j().e()];
                            y.d.y_2 targetAux = nodeMapping[edge.h().e()];
                            node = sourceAux;
                            if (flag != 0) {
                                continue l57;
                            }
                            if (node != targetAux && offset == 0) {
                                edgeCosts[edge.o()] += b * 4;
                            }
                            edge = edge.f();
                            offset++;
                        } while (flag == 0);
                        break;
                    }
                    inNodes.if_();
                    if (flag != 0) {
                        break;
                    }
                }
                y.d.z edges = layoutGraph.int__3();
                while (true) {
                    boolean more = false;
                    int phase;
                    l60: {
                        if (edges.do_()) {
                            y.d.h edge = edges.d();
                            int edgeIndex = edge.o();
                            double cost = edgeCosts[edgeIndex];
                            double original = cost;
                            // The cost drops by 10% for every incident edge beyond the first at
                            // the source (outgoing) and target (incoming), with at most 8 counted,
                            // so the factor stays between 1.0 and 0.2. Example: out-degree 2 and
                            // in-degree 3 give 3 extra edges and a factor of 0.7.
                            double scaled = cost * (1.0 - 0.1 * Math.min(8, edge.j().do_() + edge.h().b() - 2));
                            more = edgeFlags.if_(edge);
                            if (flag != 0) {
                                phase = 1;
                                break l60;
                            }
                            if (more) {
                                double factor = 1.0;
                                if (int__2()) {
                                    y.d.h originalEdge = this.else_.a(edge).int_();
                                    y.d.y_2 source;
                                    y.d.y_2 target;
                                    if (originalEdge != null) {
                                        source = originalEdge.j();
                                        target = originalEdge.h();
                                        if (flag != 0) {
                                            source = edge.j();
                                            target = edge.h();
                                        }
                                    } else {
                                        source = edge.j();
                                        target = edge.h();
                                    }
                                    a5 sourceData = this.else_.a(source);
                                    a5 targetData = this.else_.a(target);
                                    if (sourceData != null && targetData != null) {
                                        // Flagged edges are scaled by the share of all layers they
                                        // span, measured between the original edge's endpoints
                                        // when int_() gives one. Example: a span of 2 in a 5-layer
                                        // drawing gives factor 0.5, so the cost is quartered
                                        // together with the 0.5 below.
                                        factor = (double) Math.abs(targetData.try_() - sourceData.try_()) / (layers.if_() - 1);
                                    }
                                }
                                scaled *= 0.5 * factor;
                            }
                            if (if__2(this.else_, edge.j()) && scaled > 0.0) {
                                scaled += 2.0;
                            }
                            // A cost that was zero (endpoints share an aux node) stays zero and
                            // gets no constraints below; any positive cost is truncated to an int
                            // but kept at least 1.
                            edgeCosts[edgeIndex] = (int) (original > 0.0 ? Math.max(1.0, scaled) : 0.0);
                            edges.if_();
                            if (flag == 0) {
                                continue;
                            }
                        }
                        if (laneNodes == null) {
                            break;
                        }
                        edges = layoutGraph.int__3();
                        phase = 0;
                    }
                    while (true) {
                        if (phase != 0) {
                            if (!more) {
                                break;
                            }
                            y.d.h edge = edges.d();
                            int sourceIndex = edge.j().e();
                            int targetIndex = edge.h().e();
                            // Edges between two different lanes have their cost multiplied by int_
                            // (0 to 1) and truncated; a result of 0 means the edge gets no helper
                            // node later.
                            if (laneIndices[sourceIndex] != laneIndices[targetIndex] && laneIndices[sourceIndex] >= 0
                                    && laneIndices[targetIndex] >= 0) {
                                int edgeIndex = edge.o();
                                edgeCosts[edgeIndex] = (int) (edgeCosts[edgeIndex] * int_);
                            }
                            edges.if_();
                            if (flag != 0) {
                                break;
                            }
                            phase = 0;
                        } else {
                            more = edges.do_();
                            phase = 1;
                        }
                    }
                    break;
                }
                y.d.e edgeNodesSource = layoutGraph.b();
                l62: while (true) {
                    int remainingFlag = edgeNodesSource.do_() ? 1 : 0;
                    l63: while (remainingFlag != 0) {
                        y.d.h edge = edgeNodesSource.b().goto_();
                        while (edge != null) {
                            int edgeIndex = edge.o();
                            int cost = edgeCosts[edgeIndex];
                            remainingFlag = cost;
                            if (flag != 0) {
                                continue l63;
                            }
                            if (remainingFlag > 0) {
                                y.d.y_2 sourceAux = nodeMapping[edge.j().e()];
                                y.d.y_2 targetAux = nodeMapping[edge.h().e()];
                                if (sourceAux != targetAux) {
                                    y.d.y_2 edgeNode = constraintGraph.try__2();
                                    edgeNodes[edgeIndex] = edgeNode;
                                    y.d.h toSource = constraintGraph.a(edgeNode, sourceAux);
                                    y.d.h toTarget = constraintGraph.a(edgeNode, targetAux);
                                    edgeWeights.a(toSource, cost);
                                    edgeWeights.a(toTarget, cost);
                                    // Each weighted edge becomes a helper node with two constraint
                                    // edges, one to each endpoint's aux node, both carrying the
                                    // edge cost. The lengths absorb the port offsets, so both
                                    // edges can be tight only when source x plus source port
                                    // offset equals target x plus target port offset. Example:
                                    // offsets 1.0 and -0.5 scale to 2520 and -1260, so toSource
                                    // gets length 0 and toTarget 3780, and both are tight when the
                                    // target aux sits 3780 units (1.5) right of the source aux.
                                    double sourceOffset = 2520.0 * layoutGraph.void__3(edge).a();
                                    double targetOffset = 2520.0 * layoutGraph.h(edge).a();
                                    if (sourceOffset > targetOffset) {
                                        int difference = (int) Math.rint(sourceOffset - targetOffset);
                                        edgeLengths.a(toSource, 0);
                                        edgeLengths.a(toTarget, difference);
                                        if (flag != 0) {
                                            edgeLengths.a(toSource, (int) Math.rint(targetOffset - sourceOffset));
                                            edgeLengths.a(toTarget, 0);
                                        }
                                    } else {
                                        edgeLengths.a(toSource, (int) Math.rint(targetOffset - sourceOffset));
                                        edgeLengths.a(toTarget, 0);
                                    }
                                }
                            }
                            edge = edge.i();
                            if (flag != 0) {
                                break;
                            }
                        }
                        edgeNodesSource.if_();
                        if (flag == 0) {
                            continue l62;
                        }
                        break;
                    }
                    int mode;
                    l65: {
                        // Each horizontally aligned node is tied to one shared root by a helper
                        // pair weighted for_ (32000 by default). The lengths hold the node's
                        // current x relative to the root, using the same trick as the edge
                        // helpers. Example: x 2.0 gives toNode length 5040.
                        if (g && hasAligned != 0) {
                            alignRoot = constraintGraph.try__2();
                            int alignWeight = this.for_;
                            y.d.e alignNodes = layoutGraph.b();
                            do {
                                if (!alignNodes.do_()) {
                                    break;
                                }
                                y.d.y_2 node = alignNodes.b();
                                mode = a(layoutGraph, layoutData, node, false) ? 1 : 0;
                                if (flag != 0) {
                                    break l65;
                                }
                                if (mode != 0) {
                                    y.d.y_2 nodeAux = nodeMapping[node.e()];
                                    y.d.y_2 helper = constraintGraph.try__2();
                                    y.d.h toRoot = constraintGraph.a(helper, alignRoot);
                                    y.d.h toNode = constraintGraph.a(helper, nodeAux);
                                    edgeWeights.a(toRoot, alignWeight);
                                    edgeWeights.a(toNode, alignWeight);
                                    double nodeX = 2520.0 * layoutGraph.f(node);
                                    double rootX = 0.0;
                                    if (nodeX > rootX) {
                                        int difference = (int) Math.rint(nodeX - rootX);
                                        edgeLengths.a(toRoot, 0);
                                        edgeLengths.a(toNode, difference);
                                        if (flag != 0) {
                                            edgeLengths.a(toRoot, (int) Math.rint(rootX - nodeX));
                                            edgeLengths.a(toNode, 0);
                                        }
                                    } else {
                                        edgeLengths.a(toRoot, (int) Math.rint(rootX - nodeX));
                                        edgeLengths.a(toNode, 0);
                                    }
                                }
                                alignNodes.if_();
                            } while (flag == 0);
                        }
                        mode = this.if_;
                    }
                    l67: {
                        l68: {
                            l69: {
                                if (mode == 1) {
                                    int totalWeight = 0;
                                    y.d.z auxEdges = constraintGraph.int__3();
                                    while (true) {
                                        int seen = 0;
                                        int phase;
                                        if (auxEdges.do_()) {
                                            int edgeWeight = edgeWeights.a(auxEdges.d());
                                            seen = totalWeight;
                                            if (flag != 0) {
                                                phase = 1;
                                            } else {
                                                // Zero weights count as 1, so totalWeight is at
                                                // least the number of constraint edges, including
                                                // the group edges themselves.
                                                totalWeight = seen + (edgeWeight == 0 ? 1 : edgeWeight);
                                                auxEdges.if_();
                                                if (flag == 0) {
                                                    continue;
                                                }
                                                auxEdges = groupEdges.c();
                                                phase = 0;
                                            }
                                        } else {
                                            auxEdges = groupEdges.c();
                                            phase = 0;
                                        }
                                        while (true) {
                                            if (phase != 0) {
                                                if (seen == 0) {
                                                    break l69;
                                                }
                                                // In mode 1 each group edge weighs twice all other
                                                // constraint weights together, so shrinking groups
                                                // wins over any other cost.
                                                edgeWeights.a(auxEdges.d(), 2 * totalWeight);
                                                auxEdges.if_();
                                                if (flag != 0) {
                                                    break l68;
                                                }
                                                if (flag != 0) {
                                                    break;
                                                }
                                                phase = 0;
                                            } else {
                                                seen = auxEdges.do_() ? 1 : 0;
                                                phase = 1;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // In any other mode, group edges get weight 1.
                                y.d.z auxEdges = groupEdges.c();
                                while (auxEdges.do_()) {
                                    edgeWeights.a(auxEdges.d(), 1);
                                    auxEdges.if_();
                                    if (flag != 0) {
                                        break l68;
                                    }
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                            }
                            if (i) {
                                int[] leftRanks = new int[constraintGraph.o()];
                                // The budget is evaluated as (case_ - now) + startTime, so with
                                // the default Long.MAX_VALUE the result stays at or below
                                // Long.MAX_VALUE and never wraps.
                                long remaining = case_ - System.currentTimeMillis() + startTime;
                                y.e.ap.a(constraintGraph, y.a.ae.a(leftRanks), edgeWeights, edgeLengths, remaining);
                                if (alignRoot != null) {
                                    // The align root is fixed at 0 in each solution before they
                                    // are combined.
                                    a(layoutGraph, layers, layoutData, -leftRanks[alignRoot.e()], leftRanks, nodeMapping);
                                }
                                int[] rightRanks = new int[constraintGraph.o()];
                                // Every constraint edge is passed to int_ before the second solve.
                                // The helper edges are then read as incoming (d, f) below, so the
                                // second solve works on the mirrored problem.
                                y.d.z auxEdges = constraintGraph.int__3();
                                while (auxEdges.do_()) {
                                    constraintGraph.int_(auxEdges.d());
                                    auxEdges.if_();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                int shift = 0;
                                l74: while (true) {
                                    y.d.y_2 root;
                                    l75: {
                                        if (shift < edgeNodes.length) {
                                            y.d.y_2 edgeNode = edgeNodes[shift];
                                            root = edgeNode;
                                            if (flag != 0) {
                                                break l75;
                                            }
                                            if (root != null) {
                                                // In the mirrored graph a helper's two edges swap
                                                // roles, so their lengths are exchanged to keep each
                                                // port offset with its own endpoint.
                                                y.d.h first = edgeNode.d();
                                                y.d.h second = first.f();
                                                constraintGraph.int_(first);
                                                constraintGraph.int_(second);
                                                int length = edgeLengths.a(first);
                                                edgeLengths.a(first, edgeLengths.a(second));
                                                edgeLengths.a(second, length);
                                            }
                                            shift++;
                                            if (flag == 0) {
                                                continue;
                                            }
                                        }
                                        long remainingSecond = case_ - System.currentTimeMillis() + startTime;
                                        y.e.ap.a(constraintGraph, y.a.ae.a(rightRanks), edgeWeights, edgeLengths, remainingSecond);
                                        shift = 0;
                                        while (shift < rightRanks.length) {
                                            // The mirrored solution counts in the opposite
                                            // direction; negating brings it back so it can be
                                            // added to leftRanks.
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
                                        shift = -rightRanks[alignRoot.e()];
                                        a(layoutGraph, layers, layoutData, shift, rightRanks, nodeMapping);
                                    }
                                    break;
                                }
                                l77: {
                                    if (alignRoot != null) {
                                        // With an align root, both solutions are anchored at the
                                        // root, so the sum of its two ranks is subtracted to put
                                        // the root at x 0.
                                        shift = -(leftRanks[alignRoot.e()] + rightRanks[alignRoot.e()]);
                                        if (flag == 0) {
                                            break l77;
                                        }
                                    }
                                    // Without a root, the shift is taken from the border's
                                    // incoming edges (outgoing before the mirror) as the smallest
                                    // rank minus length in each solution.
                                    int minLeft = Integer.MAX_VALUE;
                                    int minRight = Integer.MAX_VALUE;
                                    if (leftBorder.b() > 0) {
                                        y.d.h edge = leftBorder.d();
                                        while (true) {
                                            if (edge != null) {
                                                int sourceIndex = edge.j().e();
                                                int length = edgeLengths.a(edge);
                                                minLeft = Math.min(minLeft, leftRanks[sourceIndex] - length);
                                                minRight = Math.min(minRight, rightRanks[sourceIndex] - length);
                                                edge = edge.f();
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
                                    // Reached when the left border has no constraint edges at all;
                                    // the raw sums are used unshifted.
                                    shift = 0;
                                }
                                // Both rank arrays are in 2520ths of a layout unit, so dividing
                                // their sum by 5040 (this factor is 1/5040) gives the mean of the
                                // two solutions. Example: leftRanks 5040 and rightRanks 5080 with
                                // shift 0 give x = 10120/5040, about 2.008.
                                double scale = 0.0001984126984126984;
                                y.d.e placeNodes = layoutGraph.b();
                                while (placeNodes.do_()) {
                                    y.d.y_2 node = placeNodes.b();
                                    int auxIndex = nodeMapping[node.e()].e();
                                    if (flag != 0) {
                                        break l67;
                                    }
                                    if (alignRoot == null || !a(layoutGraph, layoutData, node, false)) {
                                        layoutGraph.for__5(node, (leftRanks[auxIndex] + rightRanks[auxIndex] + shift) * scale,
                                                layoutGraph.b(node));
                                    }
                                    placeNodes.if_();
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                if (laneNodes != null) {
                                    // Lane bounds come from the border and separator positions.
                                    // Lane 0 starts at the left border minus its inset, inner
                                    // lanes span between separators, and the last lane ends at the
                                    // right border plus its right inset, added to the stored
                                    // inset.
                                    laneLeft[0] = (leftRanks[leftBorder.e()] + rightRanks[leftBorder.e()] + shift) * scale - laneLeft[0];
                                    int lane = 0;
                                    int laneCheck;
                                    while (true) {
                                        if (lane < laneNodes.length) {
                                            int auxIndex = laneNodes[lane].e();
                                            laneRight[lane] = (leftRanks[auxIndex] + rightRanks[auxIndex] + shift) * scale;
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
                                    laneRight[laneNodes.length] += (leftRanks[rightBorder.e()] + rightRanks[rightBorder.e()] + shift)
                                            * scale;
                                }
                                break l67;
                            }
                        }
                        int[] ranks = new int[constraintGraph.o()];
                        long remaining = case_ - System.currentTimeMillis() + startTime;
                        y.e.ap.a(constraintGraph, y.a.ae.a(ranks), edgeWeights, edgeLengths, remaining);
                        // The factor is 1/2520 and undoes the integer scaling of lengths; rank
                        // 25200 with shift 0 becomes x = 10.0.
                        double scale = 0.0003968253968253968;
                        int shift;
                        l81: {
                            if (alignRoot != null) {
                                shift = -ranks[alignRoot.e()];
                                a(layoutGraph, layers, layoutData, shift, ranks, nodeMapping);
                                if (flag == 0) {
                                    break l81;
                                }
                            }
                            int minRank = Integer.MAX_VALUE;
                            // Without a root, the smallest rank minus length over the left
                            // border's edges becomes 0. A border with no edges gives shift 0.
                            if (leftBorder.do_() > 0) {
                                y.d.h edge = leftBorder.goto_();
                                while (edge != null) {
                                    int targetIndex = edge.h().e();
                                    int length = edgeLengths.a(edge);
                                    minRank = Math.min(minRank, ranks[targetIndex] - length);
                                    edge = edge.i();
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
                        y.d.e placeNodes = layoutGraph.b();
                        l83: while (true) {
                            l84: {
                                if (placeNodes.do_()) {
                                    y.d.y_2 node = placeNodes.b();
                                    if (flag != 0) {
                                        break l84;
                                    }
                                    if (alignRoot == null || !a(layoutGraph, layoutData, node, false)) {
                                        layoutGraph.for__5(node, (shift + ranks[nodeMapping[node.e()].e()]) * scale,
                                                layoutGraph.b(node));
                                    }
                                    placeNodes.if_();
                                    if (flag == 0) {
                                        continue;
                                    }
                                }
                                // Port redistribution runs per node side, sorted by degree
                                // ascending, so lower-degree sides are adjusted first.
                                if (if_()) {
                                    y.d.ab sides = new y.d.ab();
                                    y.d.e sideNodes = layoutGraph.b();
                                    while (true) {
                                        if (sideNodes.do_()) {
                                            y.d.y_2 node = sideNodes.b();
                                            sides.add(new b(node, false, node.b()));
                                            sides.add(new b(node, true, node.do_()));
                                            sideNodes.if_();
                                            if (flag != 0) {
                                                break;
                                            }
                                            if (flag == 0) {
                                                continue;
                                            }
                                        }
                                        sides.a(new Comparator() {
                                            public int compare(Object o1, Object o2) {
                                                double difference = ((b) o1).if_ - ((b) o2).if_;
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
                                    y.d.g cursor = sides.a();
                                    do {
                                        if (!cursor.do_()) {
                                            break;
                                        }
                                        b side = (b) cursor.for_();
                                        a(side.do_, layoutGraph, this.else_, 0.5, side.a);
                                        cursor.if_();
                                        if (flag != 0) {
                                            break l83;
                                        }
                                    } while (flag == 0);
                                }
                            }
                            if (laneNodes != null) {
                                laneLeft[0] = (ranks[leftBorder.e()] + shift) * scale - laneLeft[0];
                                int lane = 0;
                                int laneCheck;
                                while (true) {
                                    if (lane < laneNodes.length) {
                                        laneRight[lane] = (ranks[laneNodes[lane].e()] + shift) * scale;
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
                                laneRight[laneNodes.length] += (ranks[rightBorder.e()] + shift) * scale;
                            }
                            break;
                        }
                    }
                    // Writes each lane's left edge and width back to the lane objects of every
                    // node.
                    if (laneNodes != null) {
                        int layerNo = 0;
                        while (layerNo < layers.if_()) {
                            int position = 0;
                            if (flag != 0) {
                                return;
                            }
                            y.d.l cell = layers.if__2(layerNo).a().else_();
                            while (true) {
                                if (cell != null) {
                                    y.d.y_2 node = (y.d.y_2) cell.a();
                                    positions[node.e()] = position++;
                                    y.c.g.a.d lane = this.else_.a(node).char_();
                                    if (flag != 0) {
                                        break;
                                    }
                                    if (lane != null) {
                                        int laneIndex = lane.char_();
                                        lane.for__2(laneLeft[laneIndex]);
                                        lane.a(laneRight[laneIndex] - laneLeft[laneIndex]);
                                    }
                                    cell = cell.do_();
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
                    // Cleared so the helpers see no stale data between calls; distance lookups
                    // rely on these fields while this method runs.
                    this.else_ = null;
                    this.try_ = null;
                    return;
                }
            }
        }
    }

    // Shifts the solved ranks so that aligned nodes keep their current x-coordinate.
    private void a(y.c.bf layoutGraph, aj layers, u layoutData, int shift, int[] ranks, y.d.y_2[] nodeMapping) {
        int flag = j.kk;
        // Does nothing unless horizontally aligned nodes are to keep their x; ranks is changed in
        // place and read later by the placement loops.
        if (!char_) {
            return;
        }
        int layerIndex = 0;
        while (layerIndex < layers.if_()) {
            ag layer = layers.if__2(layerIndex);
            y.d.l lastAligned = null;
            int lastDelta = 0;
            y.d.l cell = layer.a().else_();
            int result;
            while (true) {
                if (cell != null) {
                    y.d.y_2 node = (y.d.y_2) cell.a();
                    result = a(layoutGraph, layoutData, node, false) ? 1 : 0;
                    if (flag != 0) {
                        break;
                    }
                    if (result != 0) {
                        // The aligned node should end at its current x, scaled to rank units and
                        // rounded; delta is how far the solved rank (plus shift) misses that.
                        // Example: x 4.0 is 10080 units; a solved rank of 10000 with shift 0 gives
                        // delta 80.
                        int delta = (int) Math.rint(layoutGraph.f(node) * 2520.0) - (shift + ranks[nodeMapping[node.e()].e()]);
                        l2: {
                            // Nothing moves while this aligned node and the one before it already
                            // sit in place.
                            if (delta != 0 || lastDelta != 0) {
                                l3: {
                                    if (lastAligned == null) {
                                        if (delta >= 0) {
                                            break l3;
                                        }
                                        // Before the first aligned node of a layer, a negative
                                        // delta moves every earlier node by the same amount, so
                                        // none ends up right of the node that moves left.
                                        y.d.l before = layer.a().else_();
                                        do {
                                            if (before == cell) {
                                                break l3;
                                            }
                                            ranks[nodeMapping[((y.d.y_2) before.a()).e()].e()] += delta;
                                            before = before.do_();
                                            if (flag != 0) {
                                                break l2;
                                            }
                                        } while (flag == 0);
                                    }
                                    // change is how much more this aligned node moves than the
                                    // previous one; negative means the gap between them shrinks.
                                    int change = delta - lastDelta;
                                    if (change < 0) {
                                        int count = 1;
                                        int from = ranks[nodeMapping[((y.d.y_2) lastAligned.a()).e()].e()] - lastDelta;
                                        int to = ranks[nodeMapping[node.e()].e()];
                                        y.d.l between = lastAligned.do_();
                                        do {
                                            if (between == cell) {
                                                break l3;
                                            }
                                            y.d.y_2 other = (y.d.y_2) between.a();
                                            // Nodes between two aligned nodes are rescaled into
                                            // the new gap by their relative position in the old
                                            // one. Example: from 100, to 200, other 150 (fraction
                                            // 0.5), lastDelta 10, delta -20: the new gap runs from
                                            // 110 to 180, so other becomes 110 + round(0.5 * 70) =
                                            // 145.
                                            double fraction = (double) (ranks[nodeMapping[other.e()].e()] - from) / (to - from);
                                            ranks[nodeMapping[other.e()].e()] = from + lastDelta
                                                    + (int) Math.rint(fraction * (to + delta - (from + lastDelta)));
                                            between = between.do_();
                                            count++;
                                            if (flag != 0) {
                                                break l2;
                                            }
                                        } while (flag == 0);
                                    }
                                    // Only reached when the gap did not shrink, because the loop
                                    // above leaves through l3. The nodes in between move by
                                    // lastDelta plus half the change.
                                    if (lastDelta > 0) {
                                        int half = lastDelta + change / 2;
                                        y.d.l between = lastAligned.do_();
                                        do {
                                            if (between == cell) {
                                                break;
                                            }
                                            ranks[nodeMapping[((y.d.y_2) between.a()).e()].e()] += half;
                                            between = between.do_();
                                            if (flag != 0) {
                                                break l2;
                                            }
                                        } while (flag == 0);
                                    }
                                }
                                ranks[nodeMapping[node.e()].e()] += delta;
                            }
                            lastDelta = delta;
                        }
                        lastAligned = cell;
                    }
                    cell = cell.do_();
                    if (flag == 0) {
                        continue;
                    }
                }
                result = lastDelta;
                break;
            }
            l5: {
                // After the last aligned node, a positive delta moves all following nodes by the
                // same amount, so none is passed by it.
                if (result > 0 && lastAligned != null) {
                    y.d.l after = lastAligned.do_();
                    do {
                        if (after == null) {
                            break;
                        }
                        ranks[nodeMapping[((y.d.y_2) after.a()).e()].e()] += lastDelta;
                        after = after.do_();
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

    private void a(y.d.y_2 from, y.d.y_2 to, double minLength, double weight, y.d.d graph, y.d.j weights, y.d.j lengths) {
        // Weights are rounded to the nearest int before the edge is added.
        a(from, to, minLength, (int) Math.rint(weight), graph, weights, lengths);
    }

    private y.d.h a(y.d.y_2 from, y.d.y_2 to, double minLength, int weight, y.d.d graph, y.d.j weights, y.d.j lengths) {
        y.d.h edge = graph.a(from, to);
        weights.a(edge, weight);
        if (minLength > 0.0) {
            // Minimum lengths are scaled by 2520 and rounded up, so the integer bound never falls
            // short. Example: 10.5 gives 26460. Zero or negative lengths become 0.
            lengths.a(edge, (int) Math.ceil(2520.0 * minLength));
            if (j.kk == 0) {
                return edge;
            }
        }
        lengths.a(edge, 0);
        return edge;
    }

    protected double a(y.c.bf layoutGraph, ag layer, y.d.y_2 left, y.d.y_2 right) {
        // Two horizontally aligned neighbours get no spacing, so each can keep its own x. A
        // negative distance from try_ also counts as 0. null on one side stands for a border.
        if (char_ && left != null && right != null && a(layoutGraph, else_, left, false) && a(layoutGraph, else_, right, false)) {
            return 0.0;
        }
        if (try_ != null) {
            double distance = try_.a(layoutGraph, layer, else_, left, right);
            if (distance >= 0.0) {
                return distance;
            }
        }
        return 0.0;
    }

    public boolean int__2() {
        return long_;
    }

    /**
     * true flags all edges and scales flagged costs by layer span.
     */
    public void if__5(boolean value) {
        this.long_ = value;
    }

    private void a(y.d.h edge, y.c.bf layoutGraph, u layoutData, double padding, boolean balanced) {
        int flag = j.kk;
        // Only when neither end of the edge is fixed. This edge's port goes to offset 0 at each
        // end, and the other ports on that side move outward, before it to the left and after it
        // to the right.
        if (a(layoutData.a(edge), false)) {
            y.d.ab ports = a(edge.j(), layoutData, layoutGraph);
            y.d.ab before = new y.d.ab();
            y.d.ab after = new y.d.ab();
            int found = 0;
            y.d.g cursor = ports.a();
            while (cursor.do_()) {
                d port = (d) cursor.for_();
                if (flag != 0) {
                    return;
                }
                l2: {
                    if (port.a(edge)) {
                        found = 1;
                        port.if__2(new y.b.m(0.0, port.if_().for_));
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
                cursor.if_();
                if (flag != 0) {
                    break;
                }
            }
            double halfWidth = layoutGraph.d(edge.j()) / 2.0;
            // step = half width / (count + padding). Balanced uses the larger side count for both
            // sides, so the spacing is symmetric. Example: width 40, padding 0.5 and 3 ports
            // before give 20 / 3.5, about 5.71.
            double step = halfWidth / ((balanced ? Math.max(before.size(), after.size()) : before.size()) + padding);
            double offset = 0.0;
            before.for__3();
            y.d.g beforeCursor = before.a();
            int count;
            while (true) {
                l4: {
                    if (beforeCursor.do_()) {
                        d port = (d) beforeCursor.for_();
                        offset -= step;
                        port.if__2(new y.b.m(offset, port.if_().for_));
                        beforeCursor.if_();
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
            double afterStep = halfWidth / (afterCount + padding);
            double afterOffset = 0.0;
            y.d.g afterCursor = after.a();
            while (true) {
                if (afterCursor.do_()) {
                    d port = (d) afterCursor.for_();
                    afterOffset += afterStep;
                    port.if__2(new y.b.m(afterOffset, port.if_().for_));
                    afterCursor.if_();
                    if (flag != 0) {
                        break;
                    }
                    if (flag == 0) {
                        continue;
                    }
                }
                ports = if__6(edge.h(), layoutData, layoutGraph);
                break;
            }
            y.d.ab targetBefore = new y.d.a();
            y.d.ab targetAfter = new y.d.a();
            int targetFound = 0;
            y.d.g targetCursor = ports.a();
            while (targetCursor.do_()) {
                d port = (d) targetCursor.for_();
                if (flag != 0) {
                    return;
                }
                l7: {
                    if (port.a(edge)) {
                        targetFound = 1;
                        port.do__2(new y.b.m(0.0, port.try_().for_));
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
                targetCursor.if_();
                if (flag != 0) {
                    break;
                }
            }
            double targetHalfWidth = layoutGraph.d(edge.h()) / 2.0;
            double targetStep = targetHalfWidth
                    / ((balanced ? Math.max(targetBefore.size(), targetAfter.size()) : targetBefore.size()) + padding);
            double targetOffset = 0.0;
            targetBefore.for__3();
            y.d.g targetBeforeCursor = targetBefore.a();
            int targetCount;
            while (true) {
                l9: {
                    if (targetBeforeCursor.do_()) {
                        d port = (d) targetBeforeCursor.for_();
                        targetOffset -= targetStep;
                        port.do__2(new y.b.m(targetOffset, port.try_().for_));
                        targetBeforeCursor.if_();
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
            y.d.g targetAfterCursor = targetAfter.a();
            do {
                if (!targetAfterCursor.do_()) {
                    return;
                }
                d port = (d) targetAfterCursor.for_();
                targetAfterOffset += targetAfterStep;
                port.do__2(new y.b.m(targetAfterOffset, port.try_().for_));
                targetAfterCursor.if_();
            } while (flag == 0);
            return;
        }
    }

    private void a(y.d.y_2 node, y.c.bf layoutGraph, u layoutData, double padding, boolean outgoing) {
        int flag = j.kk;
        double left = layoutGraph.h(node);
        double right = left + layoutGraph.d(node);
        // Ports that may move and have room become anchors that keep their x. The ports collected
        // between anchors are spread evenly afterwards.
        if (outgoing) {
            y.d.ab ports = a(node, layoutData, layoutGraph);
            y.d.ab anchors = new y.d.ab();
            double last = left;
            y.d.ab groups = new y.d.ab();
            y.d.ab group = new y.d.ab();
            int remaining = ports.size();
            y.d.g cursor = ports.a();
            while (true) {
                boolean done;
                if (cursor.do_()) {
                    d port = (d) cursor.for_();
                    remaining--;
                    double position = port.a().a;
                    done = a(port, layoutGraph, true);
                    if (flag == 0) {
                        // An anchor needs more than 3 units per pending port since the last anchor
                        // and more than 3 per remaining port before the right edge. Example: 2
                        // pending ports need over 9 units.
                        if (done && position > last && position - last > 3.0 * (group.size() + 1)
                                && right - position > 3.0 * (remaining + 1)) {
                            last = port.a().a;
                            port.for__2(new y.b.m(last, port.new_().for_));
                            anchors.add(port);
                            groups.add(group);
                            group = new y.d.ab();
                            if (flag != 0) {
                                group.add(port);
                            }
                        } else {
                            group.add(port);
                        }
                        cursor.if_();
                        if (flag == 0) {
                            continue;
                        }
                        done = anchors.isEmpty();
                    }
                } else {
                    done = anchors.isEmpty();
                }
                if (!done) {
                    groups.add(group);
                    a((d[]) anchors.toArray(new d[anchors.size()]), groups, layoutGraph, true, padding, false);
                    if (flag != 0) {
                        break;
                    }
                }
                return;
            }
        }
        y.d.ab ports = if__6(node, layoutData, layoutGraph);
        y.d.ab anchors = new y.d.ab();
        double last = left;
        y.d.ab groups = new y.d.ab();
        y.d.ab group = new y.d.a();
        int remaining = ports.size();
        y.d.g cursor = ports.a();
        boolean done;
        while (true) {
            if (cursor.do_()) {
                d port = (d) cursor.for_();
                remaining--;
                double position = port.new_().a;
                done = a(port, layoutGraph, false);
                if (flag != 0) {
                    break;
                }
                if (done && position > last && position - last > 3.0 * (group.size() + 1)
                        && right - position > 3.0 * (remaining + 1)) {
                    last = port.new_().a;
                    port.a(new y.b.m(last, port.a().for_));
                    anchors.add(port);
                    groups.add(group);
                    group = new y.d.ab();
                    if (flag != 0) {
                        group.add(port);
                    }
                } else {
                    group.add(port);
                }
                cursor.if_();
                if (flag == 0) {
                    continue;
                }
            }
            done = anchors.isEmpty();
            break;
        }
        if (!done) {
            groups.add(group);
            a((d[]) anchors.toArray(new d[anchors.size()]), groups, layoutGraph, false, padding, false);
        }
    }

    private static boolean a(d port, y.c.bf layoutGraph, boolean sourceSide) {
        if (sourceSide) {
            y.b.k bounds = layoutGraph.long__3(port.for_());
            double position = port.a().a;
            // A port may move when its end has no constraint, or one that is not eK and allows
            // this side (eG source, eH target), and it lies strictly inside the node's bounds.
            return (port.int_() == null || !port.int_().eK() && port.int_().eG()) && position > bounds.c()
                    && position < bounds.c() + bounds.long_();
        }
        y.b.k bounds = layoutGraph.long__3(port.do_());
        double position = port.new_().a;
        return (port.case_() == null || !port.case_().eK() && port.case_().eH()) && position > bounds.c()
                && position < bounds.c() + bounds.long_();
    }

    private void a(d[] anchors, y.d.ab groups, y.c.bf layoutGraph, boolean sourceSide, double padding, boolean uniform) {
        int flag = j.kk;
        if (anchors != null && anchors.length != 0) {
            int maxGroupSize = 0;
            y.d.g groupCursor;
            l1: {
                if (uniform) {
                    groupCursor = groups.a();
                    do {
                        if (!groupCursor.do_()) {
                            break;
                        }
                        maxGroupSize = Math.max(maxGroupSize, ((y.d.ab) groupCursor.for_()).size());
                        groupCursor.if_();
                        if (flag != 0) {
                            break l1;
                        }
                    } while (flag == 0);
                }
                groupCursor = groups.a();
            }
            double previous = sourceSide ? layoutGraph.h(anchors[0].for_()) : layoutGraph.h(anchors[0].do_());
            int index = 0;
            while (true) {
                int check = index;
                l3: while (true) {
                    Object current;
                    if (check < anchors.length) {
                        current = anchors[index];
                        if (flag == 0) {
                            Object anchor = current;
                            double anchorX = sourceSide ? ((d) anchor).new_().a : ((d) anchor).a().a;
                            y.d.ab group = (y.d.ab) groupCursor.for_();
                            if (!group.isEmpty()) {
                                int size = uniform ? maxGroupSize : group.size();
                                // Each group is spread between the previous anchor and its own
                                // anchor. The first divides by size + padding, later ones by size
                                // + 1. Example: from 0 to 12 with 2 ports and index above 0 gives
                                // step 4 and ports at 8 and 4.
                                double step = (anchorX - previous) / (index == 0 ? size + padding : size + 1);
                                group.for__3();
                                double position = anchorX;
                                y.d.g cursor = group.a();
                                do {
                                    if (!cursor.do_()) {
                                        break;
                                    }
                                    d port = (d) cursor.for_();
                                    position -= step;
                                    check = sourceSide ? 1 : 0;
                                    if (flag != 0) {
                                        continue l3;
                                    }
                                    l5: {
                                        if (check != 0) {
                                            port.for__2(new y.b.m(position, port.new_().for_));
                                            if (flag == 0) {
                                                break l5;
                                            }
                                        }
                                        port.a(new y.b.m(position, port.a().for_));
                                    }
                                    cursor.if_();
                                } while (flag == 0);
                            }
                            previous = anchorX;
                            groupCursor.if_();
                            index++;
                            if (flag == 0) {
                                break;
                            }
                            current = groupCursor.for_();
                        }
                    } else {
                        current = groupCursor.for_();
                    }
                    y.d.ab group = (y.d.ab) current;
                    if (!group.isEmpty()) {
                        d last = anchors[anchors.length - 1];
                        // The trailing group is spread from the last anchor to the node's right
                        // end.
                        double step = ((sourceSide ? layoutGraph.h(last.for_()) + layoutGraph.d(last.for_())
                                : layoutGraph.h(last.do_()) + layoutGraph.d(last.do_())) - previous)
                                / ((uniform ? maxGroupSize : group.size()) + padding);
                        double position = previous;
                        y.d.g cursor = group.a();
                        do {
                            if (!cursor.do_()) {
                                return;
                            }
                            d port = (d) cursor.for_();
                            position += step;
                            l6: {
                                if (sourceSide) {
                                    port.for__2(new y.b.m(position, port.new_().for_));
                                    if (flag == 0) {
                                        break l6;
                                    }
                                }
                                port.a(new y.b.m(position, port.a().for_));
                            }
                            cursor.if_();
                        } while (flag == 0);
                    }
                    return;
                }
            }
        }
    }

    private static boolean a(bf edgeData, boolean lenient) {
        // Both ends must be unconstrained or allow their side. lenient lets eK ends through.
        return (edgeData.long_() == null || (!edgeData.long_().eK() || lenient) && edgeData.long_().eG())
                && (edgeData.if_() == null || (!edgeData.if_().eK() || lenient) && edgeData.if_().eH());
    }

    private y.d.ab a(y.d.y_2 node, u layoutData, y.c.bf layoutGraph) {
        int flag = j.kk;
        y.d.ab ports = new y.d.ab();
        // Source-side ports: outgoing edges whose source constraint is not eK, plus same-layer
        // edges whose matching end has eL() 2. Sorted by x at this node.
        y.d.z edges = node.byte_();
        u data;
        while (true) {
            if (edges.do_()) {
                y.d.h edge = edges.d();
                data = layoutData;
                if (flag != 0) {
                    break;
                }
                bf edgeData = data.a(edge);
                if (edgeData.long_() == null || !edgeData.long_().eK()) {
                    ports.add(new d(edge, layoutGraph, layoutData, false));
                }
                edges.if_();
                if (flag == 0) {
                    continue;
                }
            }
            data = layoutData;
            break;
        }
        a5 nodeData = data.a(node);
        if (nodeData.a() > 0) {
            y.d.l cell = nodeData.void_();
            do {
                if (cell == null) {
                    break;
                }
                y.d.h edge = (y.d.h) cell.a();
                bf edgeData = layoutData.a(edge);
                if (flag != 0) {
                    return ports;
                }
                l3: {
                    if (edge.j() == node && edgeData.long_() != null && edgeData.long_().eL() == 2) {
                        ports.add(new d(edge, layoutGraph, layoutData, false));
                        if (flag == 0) {
                            break l3;
                        }
                    }
                    if (edge.h() == node && edgeData.if_() != null && edgeData.if_().eL() == 2) {
                        ports.add(new d(edge, layoutGraph, layoutData, true));
                    }
                }
                cell = cell.do_();
            } while (flag == 0);
        }
        ports.a(new Comparator() {
            public int compare(Object o1, Object o2) {
                d first = (d) o1;
                d second = (d) o2;
                double difference = first.new_().a - second.new_().a;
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

    private y.d.ab if__6(y.d.y_2 node, u layoutData, y.c.bf layoutGraph) {
        int flag = j.kk;
        y.d.ab ports = new y.d.a();
        // Target-side ports: incoming edges whose target constraint is not eK, plus same-layer
        // edges whose matching end has eL() 1.
        y.d.z edges = node.long_();
        u data;
        while (true) {
            if (edges.do_()) {
                y.d.h edge = edges.d();
                data = layoutData;
                if (flag != 0) {
                    break;
                }
                bf edgeData = data.a(edge);
                if (edgeData.if_() == null || !edgeData.if_().eK()) {
                    ports.add(new d(edge, layoutGraph, layoutData, false));
                }
                edges.if_();
                if (flag == 0) {
                    continue;
                }
            }
            data = layoutData;
            break;
        }
        a5 nodeData = data.a(node);
        if (nodeData.a() > 0) {
            y.d.l cell = nodeData.void_();
            do {
                if (cell == null) {
                    break;
                }
                y.d.h edge = (y.d.h) cell.a();
                bf edgeData = layoutData.a(edge);
                if (flag != 0) {
                    return ports;
                }
                l3: {
                    if (edge.h() == node && edgeData.if_() != null && edgeData.if_().eL() == 1) {
                        ports.add(new d(edge, layoutGraph, layoutData, false));
                        if (flag == 0) {
                            break l3;
                        }
                    }
                    if (edge.j() == node && edgeData.long_() != null && edgeData.long_().eL() == 1) {
                        ports.add(new d(edge, layoutGraph, layoutData, true));
                    }
                }
                cell = cell.do_();
            } while (flag == 0);
        }
        ports.a(new Comparator() {
            public int compare(Object o1, Object o2) {
                d first = (d) o1;
                d second = (d) o2;
                double difference = first.a().a - second.a().a;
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

    private void a(y.c.bf layoutGraph, aj layers, u layoutData, y.d.j alignedEdges, y.d.k alignProvider) {
        int flag = j.kk;
        int[] positions = new int[layoutGraph.new__3()];
        int layerCount = layers.if_();
        int position = 0;
        // Positions in layer 0 seed the scan; every later layer yields candidates from its
        // incoming edges, chosen against the previous layer.
        y.d.e nodes = layers.if__2(0).a().f();
        while (nodes.do_()) {
            positions[nodes.b().e()] = position++;
            nodes.if_();
            if (flag != 0) {
                break;
            }
        }
        int layerIndex = 1;
        while (layerIndex < layerCount) {
            y.d.ab candidates = new y.d.ab();
            int layerPosition = 0;
            y.d.e layerNodes = layers.if__2(layerIndex).a().f();
            l2: while (true) {
                int more = layerNodes.do_() ? 1 : 0;
                l3: while (true) {
                    if (more != 0) {
                        y.d.y_2 node = layerNodes.b();
                        positions[node.e()] = layerPosition++;
                        if (flag != 0) {
                            break;
                        }
                        y.d.z edges = node.long_();
                        while (edges.do_()) {
                            y.d.h edge = edges.d();
                            bf edgeData = layoutData.a(edge);
                            alignedEdges.a(edge, false);
                            double priority = a(layoutGraph, edge, layoutData, alignProvider);
                            more = priority > 0.0 ? 1 : priority == 0.0 ? 0 : -1;
                            if (flag != 0) {
                                continue l3;
                            }
                            // Only edges with positive priority and free ports at both ends
                            // compete; every edge first starts unaligned.
                            if (more > 0 && a(edgeData, true)) {
                                candidates.add(new a(positions[edge.j().e()], positions[edge.h().e()], edge, priority));
                            }
                            edges.if_();
                            if (flag != 0) {
                                break;
                            }
                        }
                        layerNodes.if_();
                        if (flag == 0) {
                            continue l2;
                        }
                    }
                    a(candidates, alignedEdges);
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

    private int a(y.c.bf layoutGraph, y.d.h edge, u layoutData, y.d.k alignProvider) {
        bf edgeData = layoutData.a(edge);
        // Priority is the layer provider's value for the original edge, plus 1 when the align
        // provider names the source for the target; without a layer provider it is 1 or 0.
        y.d.h original = edgeData.int_() != null ? edgeData.int_() : edge;
        y.d.k layerProvider = layoutGraph.if__2(y.c.g.ao.mk);
        int aligned = alignProvider != null && alignProvider.for_(edge.h()) == edge.j() ? 1 : 0;
        if (layerProvider != null) {
            return layerProvider.a(original) + (aligned != 0 ? 1 : 0);
        }
        if (aligned != 0) {
            return 1;
        }
        return 0;
    }

    // Greedily marks candidate edges, preferring high priority and few conflicts with crossing candidates.
    private void a(y.d.ab candidates, y.d.j alignedEdges) {
        int flag = j.kk;
        // Builds a conflict graph with one node per candidate, then takes candidates greedily,
        // removing each choice's conflicting neighbours.
        y.d.d conflicts = new y.d.d();
        y.d.i nodeToCandidate = y.a.ae.do_();
        y.d.g cursor = candidates.a();
        while (cursor.do_()) {
            a candidate = (a) cursor.for_();
            candidate.do_ = conflicts.try__2();
            nodeToCandidate.a(candidate.do_, candidate);
            cursor.if_();
            if (flag != 0) {
                break;
            }
        }
        y.d.ab sorted = new y.d.ab(candidates);
        sorted.a(new c());
        y.d.g outer = candidates.a();
        a best;
        l2: while (true) {
            y.d.ab list;
            if (outer.do_()) {
                a first = (a) outer.for_();
                list = sorted;
                if (flag == 0) {
                    y.d.g inner = list.a();
                    while (inner.do_()) {
                        a second = (a) inner.for_();
                        best = second;
                        if (flag != 0) {
                            break l2;
                        }
                        if (best != first) {
                            // Pairs are checked only while the other candidate's target lies no
                            // further right than this one's, in target order; the opposite order
                            // is covered when the roles swap.
                            if (second.if_ > first.if_) {
                                break;
                            }
                            if (a(first, second) && !conflicts.if__6(second.do_, first.do_)) {
                                conflicts.a(first.do_, second.do_);
                            }
                        }
                        inner.if_();
                        if (flag != 0) {
                            break;
                        }
                    }
                    outer.if_();
                    if (flag == 0) {
                        continue;
                    }
                    list = sorted;
                }
            } else {
                list = sorted;
            }
            list.a(new e());
            best = a(sorted);
            break;
        }
        a chosen = best;
        // Each chosen edge is marked aligned. Its conflicting candidates are detached (do_ null)
        // so the picker skips them.
        while (chosen != null) {
            alignedEdges.a(chosen.for_, true);
            y.d.e neighbours = chosen.do_.else_();
            while (true) {
                if (neighbours.do_()) {
                    a neighbour = (a) nodeToCandidate.for_(neighbours.b());
                    conflicts.if__3(neighbour.do_);
                    neighbour.do_ = null;
                    neighbours.if_();
                    if (flag != 0) {
                        break;
                    }
                    if (flag == 0) {
                        continue;
                    }
                }
                conflicts.if__3(chosen.do_);
                chosen = a(sorted);
                break;
            }
            if (flag != 0) {
                return;
            }
        }
    }

    private a a(y.d.ab candidates) {
        int flag = j.kk;
        // Returns the highest-priority candidate still in the conflict graph, with ties going to
        // the fewest conflicts and then the earliest. The winner is removed from the list; an
        // empty result gives null.
        double bestPriority = -1.7976931348623157E308;
        int bestDegree = Integer.MAX_VALUE;
        y.d.l bestCell = null;
        y.d.l cell = candidates.else_();
        Object result;
        while (true) {
            l2: {
                if (cell != null) {
                    a candidate = (a) cell.a();
                    result = candidate.do_;
                    if (flag != 0) {
                        break;
                    }
                    if (result != null) {
                        if (!(candidate.int_ >= bestPriority)) {
                            break l2;
                        }
                        if (candidate.do_.void_() < bestDegree) {
                            bestPriority = candidate.int_;
                            bestDegree = candidate.do_.void_();
                            bestCell = cell;
                        }
                    }
                    cell = cell.do_();
                    if (flag == 0) {
                        continue;
                    }
                }
            }
            if (bestCell == null) {
                return null;
            }
            result = candidates.a(bestCell);
            break;
        }
        return (a) result;
    }

    private static boolean a(a first, a second) {
        // Two candidates conflict when they share a source or target position or when their edges
        // cross.
        if ((first.new_ != second.new_ && first.if_ != second.if_ ? 0 : 1) != 0) {
            return true;
        }
        return first.new_ > second.new_ && first.if_ < second.if_ || first.new_ < second.new_ && first.if_ > second.if_;
    }

    private static class e implements Comparator {
        /**
         * Orders by priority, highest first.
         */
        public int compare(Object o1, Object o2) {
            a first = (a) o1;
            a second = (a) o2;
            double difference = first.int_ - second.int_;
            if (difference < 0.0) {
                return 1;
            }
            if (difference > 0.0) {
                return -1;
            }
            return 0;
        }
    }

    private static class c implements Comparator {
        /**
         * Orders by target position, ascending.
         */
        public int compare(Object o1, Object o2) {
            a first = (a) o1;
            a second = (a) o2;
            int difference = first.if_ - second.if_;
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
     * An alignment candidate: positions of source and target within their layers, the edge, its
     * priority and its node in the conflict graph.
     */
    static class a {
        int new_;
        int if_;
        double int_;
        y.d.a a;
        y.d.h for_;
        y.d.y_2 do_;

        a(int sourcePosition, int targetPosition, y.d.h edge, double priority) {
            this.new_ = sourcePosition;
            this.if_ = targetPosition;
            a = new y.d.a();
            this.for_ = edge;
            this.int_ = priority;
        }
    }

    /**
     * A view of one edge from one node's side. atTarget swaps which end counts as own (for_, new_,
     * if_) and which as opposite (do_, a, try_).
     */
    private static class d {
        private y.d.h if_;
        private y.c.aj for_;
        private y.c.aj a;
        private y.c.bf int_;
        private boolean do_;

        private d(y.d.h edge, y.c.bf layoutGraph, u layoutData, boolean atTarget) {
            this.if_ = edge;
            this.int_ = layoutGraph;
            bf edgeData = layoutData.a(edge);
            for_ = atTarget ? edgeData.if_() : edgeData.long_();
            a = atTarget ? edgeData.long_() : edgeData.if_();
            this.do_ = atTarget;
        }

        public y.d.y_2 for_() {
            if (do_) {
                return if_.h();
            }
            return if_.j();
        }

        public y.d.y_2 do_() {
            if (!do_) {
                return if_.h();
            }
            return if_.j();
        }

        public y.c.aj int_() {
            return for_;
        }

        public y.c.aj case_() {
            return a;
        }

        public y.d.h byte_() {
            return if_;
        }

        public boolean a(y.d.h other) {
            return if_.equals(other);
        }

        public y.b.m new_() {
            if (do_) {
                return int_.b(if_);
            }
            return int_.f(if_);
        }

        public void for__2(y.b.m point) {
            if (do_) {
                int_.for__6(if_, point);
                if (j.kk == 0) {
                    return;
                }
            }
            int_.if__13(if_, point);
        }

        public y.b.m a() {
            if (!do_) {
                return int_.b(if_);
            }
            return int_.f(if_);
        }

        public void a(y.b.m point) {
            if (!do_) {
                int_.for__6(if_, point);
                if (j.kk == 0) {
                    return;
                }
            }
            int_.if__13(if_, point);
        }

        public y.b.m if_() {
            if (do_) {
                return int_.h(if_);
            }
            return int_.void__3(if_);
        }

        public void if__2(y.b.m point) {
            if (do_) {
                int_.do__6(if_, point);
                if (j.kk == 0) {
                    return;
                }
            }
            int_.a(if_, point);
        }

        public y.b.m try_() {
            if (!do_) {
                return int_.h(if_);
            }
            return int_.void__3(if_);
        }

        public void do__2(y.b.m point) {
            if (!do_) {
                int_.do__6(if_, point);
                if (j.kk == 0) {
                    return;
                }
            }
            int_.a(if_, point);
        }
    }

    /**
     * One side of a node with its degree; outgoing true means the outgoing side.
     */
    private static class b {
        y.d.y_2 do_;
        boolean a;
        int if_;

        private b(y.d.y_2 node, boolean outgoing, int degree) {
            this.do_ = node;
            a = outgoing;
            this.if_ = degree;
        }
    }
}
