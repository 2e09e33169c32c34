package y.c.g.a;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A layerer implementation that supports layer constraints. If the graph has
 * neither constraints nor edge weights, the layering is delegated to other
 * layerers.
 */
public class bh implements bl {

    private static final String ORIG_EDGES_KEY = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.ORIG_EDGES"; //$NON-NLS-1$

    private static final int EDGE_SPREAD = 2;

    private y.d.y_2 sourceNode;
    private y.d.y_2 targetNode;
    private y.d.x splitNodes;
    private y.d.i constrainedEdges = null;
    public static final String cO = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.EDGE_WEIGHTS_DPKEY"; //$NON-NLS-1$
    private ArrayList fixedEdges;
    private y.d.y_2[] chainNodes;
    private final bl delegate;
    private y.d.k nodeEdges;
    private HashMap nodeMap;
    private boolean simpleCase;
    private y.c.bf graph;
    private y.d.j edgeMinLengths;
    private y.d.j edgeWeights;
    private y.d.i nodeGroups;
    private y.d.i nodeLayer;
    private y.d.i representative;
    private y.d.k edgeWeightData;
    private int totalWeight;
    private y.d.a crossEdges;
    private y.d.a sameLayerEdges;
    private y.d.i splitEdgeMap;
    private y.d.a flippedEdges;
    private boolean disabled = false;

    /**
     * Creates a new instance that delegates to the given layerer.
     */
    public bh(final bl delegate) {
        this.delegate = delegate;
    }

    public boolean az() {
        return disabled;
    }

    public void b(final boolean disable) {
        this.disabled = disable;
    }

    y.d.i getConstrainedEdges() {
        return constrainedEdges;
    }

    void setConstrainedEdges(y.d.i constrainedEdges) {
        this.constrainedEdges = constrainedEdges;
    }

    @SuppressWarnings("null")
    public void a(final y.c.bf layoutGraph, final aj layers, final u context) {
        final int trace = j.kk;

        // No existing layers means every node is laid out from scratch. Only nodes not marked in
        // constrainedEdges are selected in that case.
        final boolean singleLayers = layers.if_() == 0;

        final ArrayList nodeSelection = new ArrayList(64);
        y.d.k nodeElements;
        y.d.k constraintData;
        resolved: {
            selected: {
                if (singleLayers) {
                    nodeElements = y.a.ae.do_();
                    final y.d.e nc = layoutGraph.b();
                    do {
                        if (!nc.do_()) {
                            break selected;
                        }
                        final y.d.y_2 n = nc.b();
                        constraintData = constrainedEdges;
                        if (trace != 0) {
                            break resolved;
                        }
                        if ((constraintData == null) || !constrainedEdges.if_(n)) {
                            nodeSelection.add(n);
                            ((y.d.i) nodeElements).a(n, true);
                            if (trace != 0) {
                                ((y.d.i) nodeElements).a(n, false);
                            }
                        } else {
                            ((y.d.i) nodeElements).a(n, false);
                        }
                        nc.if_();
                    } while (trace == 0);
                }
                // With existing layers, only the nodes marked by the j.kl data are selected for
                // insertion. If that data is absent, nothing is layered and the method returns.
                nodeElements = layoutGraph.if__2(j.kl);
                if (nodeElements != null) {
                    final y.d.e nc = layoutGraph.b();
                    do {
                        if (!nc.do_()) {
                            break selected;
                        }
                        final y.d.y_2 n = nc.b();
                        constraintData = nodeElements;
                        if (trace != 0) {
                            break resolved;
                        }
                        if (constraintData.if_(n)) {
                            nodeSelection.add(n);
                        }
                        nc.if_();
                    } while (trace == 0);
                }
                return;
            }
            constraintData = layoutGraph.if__2(bp.a);
        }

        if (constraintData != null) {
            nodeEdges = (y.d.k) constraintData.for_(layoutGraph);
            if (trace != 0) {
                nodeEdges = null;
            }
        } else {
            nodeEdges = null;
        }
        simpleCase = !hasConstraints(layoutGraph);

        this.graph = new y.c.az();
        edgeWeightData = layoutGraph.if__2(cO);

        this.representative = y.a.ae.do_();
        this.nodeGroups = graph.f();
        totalWeight = 0;
        edgeMinLengths = graph.t();
        edgeWeights = graph.t();
        final y.d.y_2[] layerNodes = new y.d.y_2[layers.if_()];
        int min = layers.if_() + nodeSelection.size() + 2;
        int i = 0;
        y.c.bf idSource;
        while (true) {
            if (i < layerNodes.length) {
                idSource = graph;
                if (trace != 0) {
                    break;
                }
                final y.d.y_2 n = idSource.try__2();
                layerNodes[i] = n;
                int weight = 0;
                y.d.l cell = layers.if__2(i).a().else_();
                while (true) {
                    if (cell != null) {
                        final y.d.y_2 node1 = (y.d.y_2) cell.a();
                        weight += node1.b();
                        // Every node of an existing layer is represented by that layer's single
                        // constraint-graph node.
                        representative.a(node1, n);
                        cell = cell.do_();
                        if (trace != 0) {
                            break;
                        }
                        if (trace == 0) {
                            continue;
                        }
                    }
                    nodeGroups.a(n, layers.if__2(i).a());
                    break;
                }
                // Consecutive existing layers are linked by an edge of weight EDGE_SPREAD. The
                // edge's minimum length is the summed b() of the nodes in the later layer. This
                // keeps the existing layers in order and spaced apart.
                if (i > 0) {
                    final y.d.y_2 p = layerNodes[i - 1];
                    final y.d.h e = graph.a(p, n);
                    edgeWeights.a(e, EDGE_SPREAD);
                    edgeMinLengths.a(e, weight);
                    min = Math.max(min, weight);
                }
                i++;
                if (trace == 0) {
                    continue;
                }
            }
            idSource = layoutGraph;
            break;
        }

        final y.d.k idData = idSource.if__2(y.c.am.for_);
        this.nodeMap = new HashMap();
        constraints: {
            y.d.k weightData;
            checkWeights: {
                flipped: {
                    keys: {
                        if (idData != null) {
                            final y.d.e nc = layoutGraph.b();
                            do {
                                if (!nc.do_()) {
                                    break keys;
                                }
                                final y.d.y_2 n = nc.b();
                                weightData = idData;
                                if (trace != 0) {
                                    break checkWeights;
                                }
                                // Nodes are keyed by their id when one is set, and by the node
                                // itself otherwise. Constraints refer to nodes through these keys.
                                final Object key = weightData.for_(n) != null ? idData.for_(n) : n;
                                this.nodeMap.put(key, n);
                                nc.if_();
                            } while (trace == 0);
                        }
                        final y.d.e nc = layoutGraph.b();
                        while (nc.do_()) {
                            final y.d.y_2 n = nc.b();
                            this.nodeMap.put(n, n);
                            nc.if_();
                            if (trace != 0) {
                                break flipped;
                            }
                            if (trace != 0) {
                                break;
                            }
                        }
                    }
                    this.flippedEdges = new y.d.a();
                }
                if (!simpleCase) {
                    buildConstraintEdges(layoutGraph);
                    break constraints;
                }
                weightData = edgeWeightData;
            }
            if (weightData != null) {
                buildConstraintEdges(layoutGraph);
            }
        }

        // Nodes marked in constrainedEdges are hidden for the whole run. The hider is restored on
        // every return path after this point.
        final y.a.x hider = new y.a.x(layoutGraph);
        boolean useDelegate;
        hidden: {
            if (constrainedEdges != null) {
                final y.d.e nc = layoutGraph.b();
                do {
                    if (!nc.do_()) {
                        break;
                    }
                    final y.d.y_2 n = nc.b();
                    useDelegate = constrainedEdges.if_(n);
                    if (trace != 0) {
                        break hidden;
                    }
                    if (useDelegate) {
                        hider.if__2(n);
                    }
                    nc.if_();
                } while (trace == 0);
            }
            useDelegate = simpleCase;
        }

        // Without constraints or edge weights the delegate does the work. Existing layers with
        // selected nodes go to a separate layerer instead. The representative map is released
        // first because it is not used on that path.
        if (useDelegate && (edgeWeightData == null)) {
            layoutGraph.a(representative);
            if (nodeSelection.isEmpty() || singleLayers) {
                layoutDelegate(layoutGraph, layers, context);
                if (trace == 0) {
                    hider.char_();
                    return;
                }
            }
            new x().a(layoutGraph, layers, context);
            hider.char_();
            return;
        }

        computeWeights(layoutGraph, nodeElements);
        splitEdgeMap = y.a.ae.do_();
        routeEdges(layoutGraph);
        final y.d.i nw = y.a.ae.do_();
        compactLayers(layoutGraph, nw, constrainedEdges);
        // One ranking pass can leave two unconstrained ends of an edge in the same layer. Split
        // edges are then turned into direct edges and the ranking runs again.
        if (hasTightEdge(layoutGraph, nw, constrainedEdges)) {
            addEdgesForLayers(nw, flippedEdges);
            compactLayers(layoutGraph, nw, constrainedEdges);
        }

        balanceChains(layoutGraph, nw);

        int layerIndex = 0;
        int layerNodeIndex = 0;
        // Empty layers are inserted before each existing layer until its index reaches the rank
        // computed for it. The existing layers therefore only ever move down.
        while (layerNodeIndex < layerNodes.length) {
            final int desiredLayer = nw.a(((y.d.x) nodeGroups.for_(layerNodes[layerNodeIndex])).e());
            while (true) {
                if (desiredLayer <= layerIndex) {
                    layerNodeIndex++;
                    layerIndex++;
                    break;
                }
                layers.a((byte) 0, layerIndex);
                layerIndex++;
                if (trace != 0) {
                    break;
                }
                if (trace != 0) {
                    layerNodeIndex++;
                    layerIndex++;
                    break;
                }
            }
            if (trace != 0) {
                break;
            }
        }

        // Each selected node goes to its computed layer. New layers are appended while that layer
        // does not exist yet.
        for (final y.d.y_2 n : (ArrayList<y.d.y_2>) nodeSelection) {
            if (trace == 0) {
                final int desiredLayer = nw.a(n);
                while (true) {
                    if (desiredLayer >= layers.if_()) {
                        layers.a((byte) 0, layers.if_());
                        if (trace != 0) {
                            break;
                        }
                        if (trace == 0) {
                            continue;
                        }
                    }
                    layers.if__2(desiredLayer).a(n);
                    break;
                }
                if (trace != 0) {
                    break;
                }
                continue;
            }
            return;
        }

        // The hidden nodes come back only after all layers are assigned, so the delegate steps and
        // the insertion above never see them.
        hider.char_();
        layoutGraph.a(representative);
        nodeMap.clear();
    }

    /**
     * Shifts the connected parts of the constraint graph towards the layers
     * required by the chain sections they belong to.
     */
    private void balanceChains(final y.c.bf layoutGraph, final y.d.i layer) {
        final int trace = j.kk;
        final y.d.k nodeLayerData = layoutGraph.if__2(a3.do_);

        // This needs at least one chain link. Fixed edges are removed and the inner chain nodes
        // are deleted, which leaves the pieces connected only by real constraints.
        if ((fixedEdges != null) && (chainNodes != null) && (chainNodes.length >= 2)) {
            for (final y.d.h e : (ArrayList<y.d.h>) fixedEdges) {
                if (!graph.do__4(e)) {
                    continue;
                }
                graph.byte__3(e);
                if (trace != 0) {
                    break;
                }
            }
            for (int i = 1; i < (chainNodes.length - 1); ++i) {
                if (trace != 0) {
                    break;
                }
                graph.if__3(chainNodes[i]);
            }
            final y.d.x[] comps = y.e.b.if_(graph);
            final y.d.x[] chainChunks = new y.d.x[comps.length];
            int ci = 0;
            nextComponent: while (ci < comps.length) {
                chainChunks[ci] = new y.d.x();
                y.d.x members = comps[ci];
                scan: while (true) {
                    final y.d.e nc = members.f();
                    while (true) {
                        if (nc.do_()) {
                            final y.d.y_2 node = nc.b();
                            final y.d.x nl = (y.d.x) nodeGroups.for_(node);
                            members = nl;
                            if (trace != 0) {
                                break;
                            }
                            if (members != null) {
                                chainChunks[ci].addAll(nl);
                            }
                            nc.if_();
                            if (trace == 0) {
                                continue;
                            }
                        }
                        ci++;
                        if (trace != 0) {
                            break scan;
                        }
                        continue nextComponent;
                    }
                }
                break;
            }

            // target[s] becomes the lowest rank that any node of section s received. Section 0
            // always starts at rank 0. A section without nodes keeps Integer.MAX_VALUE and is
            // skipped when the mapping is built.
            final int[] target = new int[chainNodes.length - 1];
            int max = 0;
            while (true) {
                if (max < target.length) {
                    target[max] = Integer.MAX_VALUE;
                    max++;
                    if (trace != 0) {
                        break;
                    }
                    if (trace == 0) {
                        continue;
                    }
                }
                max = 0;
                break;
            }
            final y.d.e nc = layoutGraph.b();
            while (true) {
                if (nc.do_()) {
                    final y.d.y_2 n = nc.b();
                    final int rank = layer.a(n);
                    max = Math.max(max, rank);
                    if (trace != 0) {
                        break;
                    }
                    final l cell = nodeLayerData != null ? (l) nodeLayerData.for_(n) : null;
                    if ((cell != null) && (cell.a() != null) && (cell.a().do_() >= 0)) {
                        target[cell.a().do_()] = Math.min(target[cell.a().do_()], rank);
                    }
                    nc.if_();
                    if (trace == 0) {
                        continue;
                    }
                }
                target[0] = 0;
                break;
            }
            // mapping turns a rank into the section that covers it. For example, targets 0, 4 and
            // 7 map ranks 0 to 3 to section 0, ranks 4 to 6 to section 1, and every rank from 7 up
            // to the maximum to section 2.
            final int[] mapping = new int[max + 1];
            int srcLayer = -1;
            int mappedLayer = 0;
            int slot = 0;
            int base;
            int offset;
            while (true) {
                if (slot < target.length) {
                    final int layer1 = target[slot];
                    base = layer1;
                    offset = Integer.MAX_VALUE;
                    if (trace != 0) {
                        break;
                    }
                    if (base != offset) {
                        int k = srcLayer + 1;
                        while (true) {
                            if (k < layer1) {
                                mapping[k] = mappedLayer;
                                k++;
                                if (trace != 0) {
                                    break;
                                }
                                if (trace == 0) {
                                    continue;
                                }
                            }
                            mappedLayer = slot;
                            break;
                        }
                        srcLayer = layer1 - 1;
                    }
                    slot++;
                    if (trace == 0) {
                        continue;
                    }
                }
                base = srcLayer;
                offset = 1;
                break;
            }
            int idx = base + offset;
            while (true) {
                if (idx < mapping.length) {
                    mapping[idx] = mappedLayer;
                    idx++;
                    if (trace != 0) {
                        break;
                    }
                    if (trace == 0) {
                        continue;
                    }
                }
                idx = 0;
                break;
            }
            while (idx < chainChunks.length) {
                final y.d.x chunk = chainChunks[idx];
                shift: {
                    if (chunk.size() != 0) {
                        final y.d.e cur = chunk.f();
                        int minLayer = layer.a(cur.b());
                        // A component is shifted only if all its nodes fall into one section. It
                        // moves up by how far its lowest rank lies past that section's start. For
                        // example, a lowest rank of 6 in a section starting at 4 moves the
                        // component up by 2.
                        final int requiredSlot = mapping[minLayer];
                        while (true) {
                            int left;
                            int right;
                            if (cur.do_()) {
                                final int l2 = layer.a(cur.b());
                                left = mapping[l2];
                                right = requiredSlot;
                                if (trace == 0) {
                                    if (left != right) {
                                        break;
                                    }
                                    minLayer = Math.min(minLayer, l2);
                                    cur.if_();
                                    if (trace == 0) {
                                        continue;
                                    }
                                    left = minLayer;
                                    right = target[requiredSlot];
                                }
                            } else {
                                left = minLayer;
                                right = target[requiredSlot];
                            }
                            final int diff = left - right;
                            if (diff > 0) {
                                final y.d.e c2 = chunk.f();
                                do {
                                    if (!c2.do_()) {
                                        break;
                                    }
                                    final y.d.y_2 n = c2.b();
                                    layer.a(n, layer.a(n) - diff);
                                    c2.if_();
                                    if (trace != 0) {
                                        break shift;
                                    }
                                } while (trace == 0);
                            }
                            break;
                        }
                    }
                    idx++;
                }
                if (trace != 0) {
                    break;
                }
            }
        }
    }

    private boolean hasTightEdge(final y.c.bf layoutGraph, final y.d.i nw, final y.d.i constrainedEdges) {
        final int trace = j.kk;
        // When disabled, this always reports no tight edge, so the second compaction pass never
        // runs.
        if (disabled) {
            return false;
        }
        for (y.d.z ec = layoutGraph.int__3(); ec.do_(); ec.if_()) {
            final y.d.h e = ec.d();
            // Edges with an end marked in constrainedEdges are ignored here because those nodes
            // are hidden and not ranked.
            if (!((constrainedEdges != null)
                    && (constrainedEdges.if_(e.j()) || constrainedEdges.if_(e.h())))) {
                if (nw.a(e.j()) == nw.a(e.h())) {
                    return true;
                }
            }
            if (trace != 0) {
                break;
            }
        }
        return false;
    }

    private void addEdgesForLayers(final y.d.i nw, final y.d.a splitEdges) {
        final int trace = j.kk;
        final y.d.x sameLayerSplitNodes = new y.d.x();
        final HashMap node2left = new HashMap();
        final HashMap node2right = new HashMap();
        y.d.e nc = splitNodes.f();
        while (true) {
            if (nc.do_()) {
                final y.d.y_2 n = nc.b();
                // In splitEdge the first edge of a split node goes to a and the second to b, so
                // the successors come back as left and right in that order.
                final y.d.e successors = n.else_();
                final y.d.y_2 lNode = successors.b();
                successors.if_();
                final y.d.y_2 rNode = successors.b();
                node2left.put(n, lNode);
                node2right.put(n, rNode);
                nc.if_();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            nc = splitNodes.f();
            break;
        }
        while (nc.do_()) {
            final y.d.y_2 n = nc.b();
            graph.if__3(n);
            nc.if_();
            if (trace != 0) {
                break;
            }
        }

        // Fixed edges are never reused. A new edge is added next to a fixed edge instead of
        // changing the fixed edge's weight.
        final HashSet blocked = new HashSet(fixedEdges);
        final y.d.e sc = splitNodes.f();
        y.d.i depthMap;
        while (true) {
            if (sc.do_()) {
                final y.d.y_2 n = sc.b();
                final y.d.y_2 left = (y.d.y_2) node2left.get(n);
                final y.d.y_2 right = (y.d.y_2) node2right.get(n);
                final int ll = nw.a(((y.d.x) nodeGroups.for_(left)).e());
                depthMap = nw;
                if (trace != 0) {
                    break;
                }
                final int r = depthMap.a(((y.d.x) nodeGroups.for_(right)).e());
                handled: {
                    if (left != right) {
                        if (ll == r) {
                            sameLayerSplitNodes.add(n);
                            if (trace == 0) {
                                break handled;
                            }
                        }
                        // A split edge whose ends ended up in different layers becomes a direct
                        // edge from the lower end to the higher end. Its weight is twice the layer
                        // distance and its minimum length is 1. For example, ranks 2 and 5 give
                        // weight 6. An existing edge only ever has its values raised.
                        if (ll < r) {
                            y.d.h e = left.if__4(right);
                            if ((e == null) || (blocked.contains(e))) {
                                e = graph.a(left, right);
                                edgeWeights.a(e, 2 * (r - ll));
                                edgeMinLengths.a(e, 1);
                                if (trace == 0) {
                                    break handled;
                                }
                            }
                            edgeWeights.a(e, Math.max(edgeWeights.a(e), 2 * (r - ll)));
                            edgeMinLengths.a(e, Math.max(edgeMinLengths.a(e), 1));
                            if (trace == 0) {
                                break handled;
                            }
                        }
                        y.d.h e = left.a(right);
                        if ((e == null) || (blocked.contains(e))) {
                            e = graph.a(right, left);
                            edgeWeights.a(e, 2 * (ll - r));
                            edgeMinLengths.a(e, 1);
                            if (trace != 0) {
                                edgeWeights.a(e, Math.max(edgeWeights.a(e), 2 * (ll - r)));
                                edgeMinLengths.a(e, Math.max(edgeMinLengths.a(e), 1));
                            }
                        } else {
                            edgeWeights.a(e, Math.max(edgeWeights.a(e), 2 * (ll - r)));
                            edgeMinLengths.a(e, Math.max(edgeMinLengths.a(e), 1));
                        }
                    }
                }
                sc.if_();
                if (trace == 0) {
                    continue;
                }
            }
            depthMap = graph.f();
            break;
        }

        // Ends that landed in the same layer are ordered by the depth values computed into
        // depthMap after the split nodes are gone. The direct edge then follows that order and
        // carries weight 2.
        y.e.a.a(y.e.a.a(graph), depthMap);

        final y.d.e cursor = sameLayerSplitNodes.f();
        while (cursor.do_()) {
            final y.d.y_2 n = cursor.b();
            final y.d.y_2 left = (y.d.y_2) node2left.get(n);
            final int ll = depthMap.a(left);
            final y.d.y_2 right = (y.d.y_2) node2right.get(n);
            final int r = depthMap.a(right);
            if (trace != 0) {
                return;
            }
            handled: {
                if (ll <= r) {
                    y.d.h e = left.if__4(right);
                    if ((e == null) || (blocked.contains(e))) {
                        e = graph.a(left, right);
                        edgeWeights.a(e, 2);
                        edgeMinLengths.a(e, 1);
                        if (trace == 0) {
                            break handled;
                        }
                    }
                    edgeWeights.a(e, Math.max(edgeWeights.a(e), 2));
                    if (trace == 0) {
                        break handled;
                    }
                }
                y.d.h e = left.a(right);
                if ((e == null) || (blocked.contains(e))) {
                    e = graph.a(right, left);
                    edgeWeights.a(e, 2);
                    edgeMinLengths.a(e, 1);
                    if (trace != 0) {
                        edgeWeights.a(e, Math.max(edgeWeights.a(e), 2));
                    }
                } else {
                    edgeWeights.a(e, Math.max(edgeWeights.a(e), 2));
                }
            }
            cursor.if_();
            if (trace != 0) {
                break;
            }
        }

        // depthMap is released only after the same-layer pass has read it.
        graph.a(depthMap);
    }

    /**
     * Makes the graph acyclic by removing the edges of least remaining weight
     * on its cycles, then reinserts the removed edges by decreasing weight
     * wherever they do not close a cycle.
     */
    static void assignLayers(final y.d.d g, y.d.k weights) {
        final int trace = j.kk;
        // An acyclic graph is left untouched. Without weights, every edge counts as 1.
        if (y.e.f.new_(g)) {
            return;
        }
        if (weights == null) {
            // With no weights given, every edge counts as weight 1, so each cycle pass removes
            // every edge on the cycle.
            weights = y.a.i.a(new Integer(1));
        }
        final y.d.j remaining = y.a.ae.if__6();
        for (y.d.z ec = g.int__3(); ec.do_(); ec.if_()) {
            final y.d.h e = ec.d();
            remaining.a(e, weights.a(e));
            if (trace != 0) {
                break;
            }
        }
        final y.d.a removed = new y.d.a();
        findCycle: while (true) {
            y.d.a cycle;
            // Each pass finds one cycle and spends its smallest remaining weight. The loop ends
            // only when no cycle is left, so every pass removes at least one edge and the loop
            // terminates.
            int empty = (cycle = y.e.h.a(g, true)).isEmpty() ? 1 : 0;
            process: while (true) {
                if (empty == 0) {
                    int size = cycle.size();
                    int bound = 1;
                    reduce: while (true) {
                        // A cycle with one edge is a self-loop. It is removed at once without
                        // touching the remaining weights.
                        if (size == bound) {
                            final y.d.h e = cycle.b();
                            removed.add(e);
                            g.byte__3(e);
                            if (trace == 0) {
                                continue findCycle;
                            }
                        }
                        int minWeight = Integer.MAX_VALUE;
                        final y.d.z ec = cycle.c();
                        while (true) {
                            if (ec.do_()) {
                                final int weight = remaining.a(ec.d());
                                size = weight;
                                bound = minWeight;
                                if (trace != 0) {
                                    break;
                                }
                                if (size < bound) {
                                    minWeight = weight;
                                }
                                ec.if_();
                                if (trace == 0) {
                                    continue;
                                }
                            }
                            final y.d.z ec2 = cycle.c();
                            do {
                                if (!ec2.do_()) {
                                    continue findCycle;
                                }
                                final y.d.h e = ec2.d();
                                // The smallest remaining weight on the cycle is subtracted from
                                // every edge of the cycle, and each edge that reaches zero is
                                // removed. For example, remaining weights 3, 5 and 3 become 0, 2
                                // and 0, so two edges are removed and the middle one keeps 2 for
                                // later cycles.
                                final int rest = remaining.a(e) - minWeight;
                                remaining.a(e, rest);
                                if (trace != 0) {
                                    break process;
                                }
                                empty = rest;
                                if (trace != 0) {
                                    continue process;
                                }
                                if (empty == 0) {
                                    removed.add(e);
                                    g.byte__3(e);
                                }
                                ec2.if_();
                            } while (trace == 0);
                            break reduce;
                        }
                    }
                }
                // The removed edges are sorted by decreasing original weight. Heavier edges are
                // then tried first when they are put back.
                removed.a(new LayerComparator(weights));
                break;
            }
            for (y.d.z ec = removed.c(); ec.do_(); ec.if_()) {
                final y.d.h e = ec.d();
                // An edge is reinserted and kept only if the graph stays acyclic. Otherwise it is
                // removed again, so the result is always acyclic.
                g.try__3(e);
                if (!y.e.f.new_(g)) {
                    g.byte__3(e);
                }
                if (trace != 0) {
                    break;
                }
            }
            return;
        }
    }

    /**
     * Routes the collected cross and same layer edges through the constraint
     * graph.
     */
    private void routeEdges(final y.c.bf layoutGraph) {
        final int trace = j.kk;
        final y.d.k nodeElements = layoutGraph.if__2(a3.do_);
        splitNodes = new y.d.x();
        // totalWeight gets 10 plus the weight of every routed edge. The padding edges of split
        // nodes use it as their minimum length, so each padding edge outweighs any path made of
        // real edges.
        totalWeight += 10;
        y.d.z ec = sameLayerEdges.c();
        while (true) {
            if (ec.do_()) {
                final y.d.h e = ec.d();
                totalWeight += edgeWeight(e);
                ec.if_();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            ec = crossEdges.c();
            break;
        }
        while (true) {
            if (ec.do_()) {
                final y.d.h e = ec.d();
                totalWeight += edgeWeight(e);
                ec.if_();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            ec = sameLayerEdges.c();
            break;
        }
        while (true) {
            if (ec.do_()) {
                routeEdge(ec.d(), nodeElements);
                ec.if_();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            ec = crossEdges.c();
            break;
        }
        while (ec.do_()) {
            routeEdge(ec.d(), nodeElements);
            ec.if_();
            if (trace != 0) {
                break;
            }
        }
    }

    /**
     * Augments the base graph with routing structures for a given edge.
     */
    private void routeEdge(final y.d.h edge, final y.d.k nodeElements) {
        final int trace = j.kk;
        final y.d.y_2 n1 = (y.d.y_2) representative.for_(edge.j());
        final y.d.y_2 n2 = (y.d.y_2) representative.for_(edge.h());
        // Edges whose ends share a representative need no routing.
        if (n1 == n2) {
            return;
        }

        final l cell1 = nodeElements == null ? null : (l) nodeElements.for_(edge.j());
        final l cell2 = nodeElements == null ? null : (l) nodeElements.for_(edge.h());

        // Ends in different sections get a direct edge from the earlier section to the later one.
        // The edge's minimum length is the edge weight and its weight is 2.
        if ((cell1 != null) && (cell2 != null) && (cell1.a().do_() != cell2.a().do_())) {
            y.d.h e;
            if (cell1.a().do_() > cell2.a().do_()) {
                e = graph.a(n2, n1);
                if (trace != 0) {
                    e = graph.a(n1, n2);
                }
            } else {
                e = graph.a(n1, n2);
            }
            final int weight = edgeWeight(edge);
            edgeMinLengths.a(e, weight);
            edgeWeights.a(e, 2);
        } else {
            // Otherwise the edge is split from the end with the lower initial layer. Ends on equal
            // layers get a padded split, which does not favour either direction.
            final int l1 = nodeLayer.a(n1);
            final int l2 = nodeLayer.a(n2);
            if (l1 < l2) {
                splitEdge(n1, n2, edge, false);
                if (trace == 0) {
                    return;
                }
            }
            if (l1 == l2) {
                splitEdge(n1, n2, edge, true);
                if (trace == 0) {
                    return;
                }
            }
            splitEdge(n2, n1, edge, false);
        }
    }

    /**
     * The non-negative weight of an edge from the edge weight data, or 1 if no
     * edge weight data is set.
     */
    private int edgeWeight(final y.d.h e) {
        // Negative weights are clamped to 0. For example, -3 counts as 0.
        return edgeWeightData == null ? 1 : Math.max(0, edgeWeightData.a(e));
    }

    /**
     * Replaces an edge by a split node with edges to both end nodes.
     */
    private void splitEdge(final y.d.y_2 a, final y.d.y_2 b, final y.d.h backEdge, final boolean pad) {
        final y.d.y_2 n = graph.try__2();
        splitNodes.add(n);
        splitEdgeMap.a(n, backEdge);
        final y.d.h e1 = graph.a(n, a);
        // The edge to a carries weight 0 and a minimum length of totalWeight. The edge to b
        // carries the real edge weight, or totalWeight when padded.
        edgeMinLengths.a(e1, totalWeight);
        edgeWeights.a(e1, 0);
        final y.d.h e2 = graph.a(n, b);
        final int w = edgeWeight(backEdge);
        edgeMinLengths.a(e2, pad ? totalWeight : w);
        edgeWeights.a(e2, pad ? 0 : EDGE_SPREAD);
    }

    /**
     * Computes an initial layering of the constraint graph and sorts the edges
     * at the selected nodes into cross and same layer edges.
     */
    private void computeWeights(final y.d.d layoutGraph, final y.d.k nodeElements) {
        final int trace = j.kk;

        nodeLayer = graph.f();

        this.crossEdges = new y.d.a();
        this.sameLayerEdges = new y.d.a();
        final y.d.a backEdges = new y.d.a();
        final y.d.a augmentedEdges = new y.d.a();

        final y.a.x hider = new y.a.x(graph);

        // The source and target are hidden while components are found and cycles are broken. They
        // are restored right after the layering.
        if (sourceNode != null) {
            hider.a(sourceNode.char_());
        }

        if (targetNode != null) {
            hider.a(targetNode.char_());
        }

        final y.d.i components = graph.f();
        y.e.b.do_(graph, components);

        final y.d.j cycleWeights = y.a.ae.if__6();

        // Edges already in the constraint graph get a cycle weight of one more than
        // layoutGraph.case__3(). Each edge added below for a selected node gets weight 1. Cycle
        // breaking therefore removes the added edges long before the structural ones.
        final int defaultWeight = layoutGraph.case__3() + 1;
        y.d.z ec = graph.int__3();
        y.d.j origEdges;
        while (true) {
            if (ec.do_()) {
                final y.d.h e = ec.d();
                origEdges = cycleWeights;
                if (trace != 0) {
                    break;
                }
                cycleWeights.a(e, defaultWeight);
                ec.if_();
                if (trace == 0) {
                    continue;
                }
            }
            origEdges = y.a.ae.if__6();
            break;
        }
        graph.a(ORIG_EDGES_KEY, origEdges);

        final y.d.z gec = layoutGraph.int__3();
        while (true) {
            if (gec.do_()) {
                final y.d.h edge = gec.d();
                if (trace != 0) {
                    break;
                }
                if (nodeElements.if_(edge.j()) || nodeElements.if_(edge.h())) {
                    final y.d.y_2 n1 = (y.d.y_2) representative.for_(edge.j());
                    final y.d.y_2 n2 = (y.d.y_2) representative.for_(edge.h());
                    if (n1 != n2) {
                        final int a1 = components.a(n1);
                        final int a2 = components.a(n2);

                        final y.d.h e = graph.a(n1, n2);
                        origEdges.a(e, edge);
                        cycleWeights.a(e, 1);
                        augmentedEdges.add(e);
                        // Added edges between different components are cross edges. All other
                        // added edges are same-layer edges, and these two lists drive routeEdges.
                        if (a1 != a2) {
                            crossEdges.add(edge);
                            if (trace != 0) {
                                sameLayerEdges.add(edge);
                            }
                        } else {
                            sameLayerEdges.add(edge);
                        }
                    }
                }
                gec.if_();
                if (trace == 0) {
                    continue;
                }
            }
            // break cycles
            assignLayers(graph, cycleWeights);
            break;
        }

        final y.d.x[] comps = y.e.b.if_(graph);
        for (int i = 0; i < comps.length; ++i) {
            final y.d.y_2 first = comps[i].e();
            if (first != sourceNode) {
                graph.a(sourceNode, first);
            }
            if (trace != 0) {
                break;
            }
        }

        // The layering of the constraint graph is computed here by a layerer built around the
        // delegate, and its return value is the highest layer used. The source node is later put
        // on layer -1 and the target node on that value plus one, so both always lie outside the
        // range of every real group.
        final int maxLayer = new w(this.delegate).a(graph, nodeLayer, backEdges);

        layoutGraph.int__4(ORIG_EDGES_KEY);
        y.d.z rc = backEdges.c();
        while (true) {
            if (rc.do_()) {
                final y.d.h e = rc.d();
                graph.int_(e);
                rc.if_();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            rc = augmentedEdges.c();
            break;
        }
        while (true) {
            if (rc.do_()) {
                final y.d.h e = rc.d();
                if (trace != 0) {
                    break;
                }
                // The added edges only served the initial layering. Any that survived cycle
                // breaking are removed again, so the constraint graph holds only structural edges.
                if (graph.do__4(e)) {
                    graph.byte__3(e);
                }
                rc.if_();
                if (trace == 0) {
                    continue;
                }
            }
            hider.char_();
            if (sourceNode != null) {
                nodeLayer.a(sourceNode, -1);
            }
            if (targetNode != null) {
                nodeLayer.a(targetNode, maxLayer + 1);
            }
            break;
        }

        graph.a(components);
    }

    /**
     * Ranks each component of the constraint graph, transfers the ranks to the
     * nodes of the layout graph and normalizes them into the given layering.
     */
    private int compactLayers(final y.c.bf layoutGraph, final y.d.i nw, final y.d.i constrainedEdgesMap) {
        final int trace = j.kk;
        final y.d.i ranks = graph.f();
        final y.d.i nw1 = layoutGraph.f();
        final y.d.i componentIds = graph.f();
        final int count = y.e.b.do_(graph, componentIds);
        final y.a.aq partitions = new y.a.aq(graph, componentIds);

        int i = 0;
        while (true) {
            if (i < count) {
                partitions.a(new Integer(i));
                // Ranking runs one component at a time, with edgeMinLengths as the minimum
                // distances and edgeWeights as the pull.
                y.e.ap.a(graph, ranks, edgeMinLengths, edgeWeights);
                if (trace != 0) {
                    break;
                }
                final y.d.e nc = graph.b();
                nodes: while (true) {
                    if (nc.do_()) {
                        final y.d.y_2 n1 = nc.b();
                        final int rank = ranks.a(n1);
                        Object group = nodeGroups.for_(n1);
                        members: while (true) {
                            final y.d.x nl = (y.d.x) group;
                            if (trace != 0) {
                                break nodes;
                            }
                            if (nl == null) {
                                break;
                            }
                            final y.d.e ec = nl.f();
                            do {
                                if (!ec.do_()) {
                                    break;
                                }
                                final y.d.y_2 n2 = ec.b();
                                group = constrainedEdgesMap;
                                if (trace != 0) {
                                    continue members;
                                }
                                // Each original node takes the rank of its representative, except
                                // for constrained nodes, which are hidden and keep no rank.
                                if ((group == null) || !constrainedEdgesMap.if_(n2)) {
                                    nw1.a(n2, rank);
                                }
                                ec.if_();
                            } while (trace == 0);
                            break;
                        }
                        nc.if_();
                        if (trace == 0) {
                            continue;
                        }
                    }
                    i++;
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            // The raw ranks are normalized into nw, and the count returned here is what this
            // method returns.
            i = new y.c.g.l().a(layoutGraph, nw1, nw);
            layoutGraph.a(nw1);
            graph.a(ranks);
            break;
        }

        graph.a(componentIds);
        partitions.byte_();
        return i;
    }

    /**
     * Applies the delegate layerer to the layout graph.
     */
    private int layoutDelegate(final y.c.bf layoutGraph, final aj layers, final u context) {
        // A delegate that is not already of type h is wrapped in h before use.
        if (delegate instanceof h) {
            delegate.a(layoutGraph, layers, context);
            return layers.if_();
        } else {
            final h layerer = new h(delegate);
            layerer.a(layoutGraph, layers, context);
            return layers.if_();
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the constraint graph is
     * currently not acyclic.
     */
    protected void checkAcyclic() {
        if (!y.e.f.new_(graph)) {
            throw new IllegalArgumentException("Circular constraints detected"); //$NON-NLS-1$
        }
    }

    private boolean hasConstraints(final y.c.bf layoutGraph) {
        final int trace = j.kk;
        /*
         * first, test for constraint cache data
         */
        if (a3.a(layoutGraph) != null) {
            return true;
        }

        /*
         * no cache data, fall back on the constraints per node
         */
        if (nodeEdges == null) {
            return false;
        }

        final y.d.k idData = layoutGraph.if__2(y.c.am.for_);
        for (y.d.e nc = layoutGraph.b(); nc.do_(); nc.if_()) {
            final y.d.y_2 n = nc.b();
            Object key;
            if ((idData != null) && (idData.for_(n) != null)) {
                key = idData.for_(n);
            } else {
                key = n;
            }
            if ((y.d.ab) nodeEdges.for_(key) != null) {
                return true;
            }
            if (trace != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Detects whether or not a path exists between two specified nodes
     */
    private boolean hasPath(final y.d.y_2 n1, final y.d.y_2 n2) {
        // Both directions are checked, because either path forbids merging the two nodes.
        y.d.a path = y.e.g.a(graph, n1, n2, true);
        if ((path != null) && !path.isEmpty()) {
            return true;
        }
        path = y.e.g.a(graph, n2, n1, true);
        return (path != null) && !path.isEmpty();
    }

    /**
     * Builds the constraint graph from the chain sections and the layer
     * constraints of the nodes.
     */
    @SuppressWarnings("null")
    private void buildConstraintEdges(final y.c.bf layoutGraph) {
        final int trace = j.kk;
        final y.d.k idData = layoutGraph.if__2(y.c.am.for_);
        sourceNode = graph.try__2();
        nodeGroups.a(sourceNode, new y.d.x());
        targetNode = graph.try__2();
        nodeGroups.a(targetNode, new y.d.x());
        fixedEdges = new ArrayList();

        final a3 cache = a3.a(layoutGraph);
        chainNodes = null;
        int chainCount = 0;
        chains: {
            // More than one chain section builds a path of chain nodes from the source to the
            // target. The first and last links weigh 1 and the inner links weigh 2, all with
            // minimum length 0. chainNodes[i] then marks the start of section i.
            if ((cache != null) && (cache.if__3().size() > 1)) {
                chainCount = cache.if__3().size();
                chainNodes = new y.d.y_2[chainCount + 1];
                chainNodes[0] = sourceNode;
                chainNodes[chainCount] = targetNode;
                int i = 1;
                while (true) {
                    y.d.h e;
                    if (i < chainCount) {
                        chainNodes[i] = graph.try__2();
                        e = graph.a(chainNodes[i - 1], chainNodes[i]);
                        if (trace == 0) {
                            if (i == 1) {
                                edgeWeights.a(e, 1);
                                if (trace != 0) {
                                    edgeWeights.a(e, 2);
                                }
                            } else {
                                edgeWeights.a(e, 2);
                            }
                            edgeMinLengths.a(e, 0);
                            i++;
                            if (trace == 0) {
                                continue;
                            }
                            e = graph.a(chainNodes[chainCount - 1], chainNodes[chainCount]);
                        }
                    } else {
                        e = graph.a(chainNodes[chainCount - 1], chainNodes[chainCount]);
                    }
                    edgeWeights.a(e, 1);
                    edgeMinLengths.a(e, 0);
                    if (trace != 0) {
                        break;
                    }
                    break chains;
                }
            }
            // Without chain sections the source and target are joined by one fixed edge of weight
            // 0. That edge is later excluded from reuse in addEdgesForLayers and is removed in
            // balanceChains.
            chainNodes = new y.d.y_2[2];
            chainNodes[0] = sourceNode;
            chainNodes[1] = targetNode;
            final y.d.h e = graph.a(chainNodes[0], chainNodes[1]);
            this.fixedEdges.add(e);
            edgeWeights.a(e, 0);
            edgeMinLengths.a(e, 0);
            chainCount = 1;
        }

        final y.d.ab list1 = new y.d.ab();
        final y.d.ab list2 = new y.d.ab();
        final y.d.k nodeElements = layoutGraph.if__2(a3.do_);

        y.d.g cursor = layoutGraph.b();
        while (true) {
            boolean more = ((y.d.e) cursor).do_();
            scan: while (true) {
                Object current = null;
                int pending;
                collect: {
                    if (more) {
                        final y.d.y_2 originalNode = ((y.d.e) cursor).b();
                        final y.d.y_2 n1 = representativeOf(originalNode);
                        l cell1 = null;
                        current = nodeElements;
                        if (trace != 0) {
                            pending = 1;
                            break collect;
                        }
                        if ((current != null) && (nodeElements.for_(originalNode) != null)) {
                            cell1 = (l) nodeElements.for_(originalNode);
                            // Each node with a section index is placed between the chain node of
                            // its section and the next chain node. The edges that touch the outer
                            // source or target get weight 0 and are recorded as fixed. All other
                            // edges get weight 1.
                            if (!cell1.do_()) {
                                final ac slot = cell1.a();
                                if ((slot != null) && (slot.do_() >= 0)) {
                                    final y.d.h e1 = graph.a(chainNodes[slot.do_()], n1);
                                    int w1;
                                    if (slot.do_() == 0) {
                                        w1 = 0;
                                        this.fixedEdges.add(e1);
                                        if (trace != 0) {
                                            w1 = 1;
                                        }
                                    } else {
                                        w1 = 1;
                                    }
                                    edgeWeights.a(e1, w1);
                                    edgeMinLengths.a(e1, 0);
                                    final y.d.h e2 = graph.a(n1, chainNodes[slot.do_() + 1]);
                                    int w2;
                                    if (slot.do_() == (chainNodes.length - 2)) {
                                        w2 = 0;
                                        this.fixedEdges.add(e2);
                                        if (trace != 0) {
                                            w2 = 1;
                                        }
                                    } else {
                                        w2 = 1;
                                    }
                                    edgeWeights.a(e2, w2);
                                    edgeMinLengths.a(e2, 0);
                                }
                            }
                        } else {
                            // A node without section data is bounded by the source and the target
                            // through zero-weight fixed edges only. This keeps it inside the
                            // layering without pulling it in either direction.
                            final y.d.h e1 = graph.a(sourceNode, n1);
                            edgeWeights.a(e1, 0);
                            edgeMinLengths.a(e1, 0);
                            this.fixedEdges.add(e1);
                            final y.d.h e2 = graph.a(n1, targetNode);
                            edgeWeights.a(e2, 0);
                            edgeMinLengths.a(e2, 0);
                            this.fixedEdges.add(e2);
                        }
                        y.c.g.a.c leftHint = null;
                        y.c.g.a.c rightHint = null;
                        final Object id;
                        if ((idData != null) && (idData.for_(originalNode) != null)) {
                            id = idData.for_(originalNode);
                        } else {
                            id = originalNode;
                        }
                        hints: {
                            if (nodeEdges != null) {
                                final y.d.ab constraintList = (y.d.ab) nodeEdges.for_(id);
                                if (constraintList != null) {
                                    final y.d.g ec = constraintList.a();
                                    while (ec.do_()) {
                                        final Object o2 = ec.for_();
                                        more = o2 instanceof y.c.g.a.c;
                                        if (trace != 0) {
                                            continue scan;
                                        }
                                        side: {
                                            if (more) {
                                                final y.c.g.a.c constraint = (y.c.g.a.c) o2;
                                                final y.d.y_2 n2 = (y.d.y_2) nodeMap.get(constraint.for_());
                                                last: {
                                                    first: {
                                                        later: {
                                                            // Direction code -2 collects a right hint and 2
                                                            // collects a left hint. Code 0 queues a same-layer
                                                            // merge in list1. Codes -1 and 1 queue a relative
                                                            // constraint in list2. Any other code is ignored.
                                                            switch (constraint.do_()) {
                                                            case -2:
                                                                break last;
                                                            case -1:
                                                                break;
                                                            case 0: {
                                                                final l cell2 = nodeElements != null ? (l) nodeElements.for_(n2) : null;
                                                                // A same-layer constraint is queued only when both
                                                                // nodes lie in the same section or at least one of
                                                                // them has no section. Nodes in different sections
                                                                // can never share a layer.
                                                                if ((cell1 == null) || (cell2 == null) || (cell1.a() == cell2.a())) {
                                                                    list1.add(new PendingEdge(originalNode, constraint));
                                                                    if (trace != 0) {
                                                                        break;
                                                                    }
                                                                }
                                                                break side;
                                                            }
                                                            case 1:
                                                                break later;
                                                            case 2:
                                                                break first;
                                                            default:
                                                                break side;
                                                            }
                                                            final l cell2 = nodeElements != null ? (l) nodeElements.for_(n2) : null;
                                                            // A constraint is dropped when its sections already
                                                            // fix the order the other way. Each kept relative
                                                            // constraint adds its minimum distance to
                                                            // totalWeight.
                                                            if ((cell1 != null) && (cell2 != null)
                                                                    && (cell1.a().do_() < cell2.a().do_())) {
                                                                break side;
                                                            }
                                                            list2.add(new PendingEdge(originalNode, constraint));
                                                            totalWeight += constraint.int_();
                                                            if (trace == 0) {
                                                                break side;
                                                            }
                                                        }
                                                        final l cell2 = nodeElements != null ? (l) nodeElements.for_(n2) : null;
                                                        if ((cell1 != null) && (cell2 != null)
                                                                && (cell1.a().do_() > cell2.a().do_())) {
                                                            break side;
                                                        }
                                                        list2.add(new PendingEdge(originalNode, constraint));
                                                        totalWeight += constraint.int_();
                                                        if (trace == 0) {
                                                            break side;
                                                        }
                                                    }
                                                    // A left hint counts only in the first section, or
                                                    // when the node has no section. Of several left
                                                    // hints, the one with the highest priority is kept.
                                                    if ((cell1 != null) && (cell1.a().do_() != 0)) {
                                                        break side;
                                                    }
                                                    if (leftHint == null) {
                                                        leftHint = constraint;
                                                        if (trace == 0) {
                                                            break side;
                                                        }
                                                    }
                                                    if (leftHint.a() >= constraint.a()) {
                                                        break side;
                                                    }
                                                    leftHint = constraint;
                                                    if (trace == 0) {
                                                        break side;
                                                    }
                                                }
                                                // A right hint counts only in the last section, or
                                                // when the node has no section. Of several right
                                                // hints, the one with the highest priority is kept.
                                                if ((cell1 == null) || (cell1.a().do_() == (chainCount - 1))) {
                                                    if (rightHint == null) {
                                                        rightHint = constraint;
                                                        if (trace == 0) {
                                                            break side;
                                                        }
                                                    }
                                                    if (rightHint.a() < constraint.a()) {
                                                        rightHint = constraint;
                                                    }
                                                }
                                            }
                                        }
                                        ec.if_();
                                        if (trace != 0) {
                                            break;
                                        }
                                    }
                                    final y.d.x nodes = (y.d.x) nodeGroups.for_(n1);
                                    merged: {
                                        if ((leftHint != null) && (rightHint != null)) {
                                            removal: {
                                                moved: {
                                                    // When a node has both hints, the hint with the
                                                    // higher priority wins. A tie goes to the right
                                                    // hint. The node's group then joins the source group
                                                    // or the target group, and its representative is
                                                    // removed from the constraint graph.
                                                    if (leftHint.a() > rightHint.a()) {
                                                        final y.d.x sourceNodes = (y.d.x) nodeGroups.for_(sourceNode);
                                                        if (nodes == null) {
                                                            break moved;
                                                        }
                                                        final y.d.e nc2 = nodes.f();
                                                        do {
                                                            if (!nc2.do_()) {
                                                                break moved;
                                                            }
                                                            final y.d.y_2 n2 = nc2.b();
                                                            sourceNodes.add(n2);
                                                            representative.a(n2, sourceNode);
                                                            nc2.if_();
                                                            if (trace != 0) {
                                                                break removal;
                                                            }
                                                        } while (trace == 0);
                                                    }
                                                    final y.d.x targetNodes = (y.d.x) nodeGroups.for_(targetNode);
                                                    if (nodes != null) {
                                                        final y.d.e nc2 = nodes.f();
                                                        do {
                                                            if (!nc2.do_()) {
                                                                break;
                                                            }
                                                            final y.d.y_2 n2 = nc2.b();
                                                            targetNodes.add(n2);
                                                            representative.a(n2, targetNode);
                                                            nc2.if_();
                                                            if (trace != 0) {
                                                                break removal;
                                                            }
                                                        } while (trace == 0);
                                                    }
                                                }
                                                graph.if__3(n1);
                                            }
                                            if (trace == 0) {
                                                break merged;
                                            }
                                        }
                                        if (leftHint != null) {
                                            final y.d.x sourceNodes = (y.d.x) nodeGroups.for_(sourceNode);
                                            sourceRemoval: {
                                                if (nodes != null) {
                                                    final y.d.e nc2 = nodes.f();
                                                    do {
                                                        if (!nc2.do_()) {
                                                            break;
                                                        }
                                                        final y.d.y_2 n2 = nc2.b();
                                                        sourceNodes.add(n2);
                                                        representative.a(n2, sourceNode);
                                                        nc2.if_();
                                                        if (trace != 0) {
                                                            break sourceRemoval;
                                                        }
                                                    } while (trace == 0);
                                                }
                                                graph.if__3(n1);
                                            }
                                            if (trace == 0) {
                                                break merged;
                                            }
                                        }
                                        if (rightHint != null) {
                                            final y.d.x targetNodes = (y.d.x) nodeGroups.for_(targetNode);
                                            if (nodes != null) {
                                                final y.d.e nc2 = nodes.f();
                                                do {
                                                    if (!nc2.do_()) {
                                                        break;
                                                    }
                                                    final y.d.y_2 n2 = nc2.b();
                                                    targetNodes.add(n2);
                                                    representative.a(n2, targetNode);
                                                    nc2.if_();
                                                    if (trace != 0) {
                                                        break hints;
                                                    }
                                                } while (trace == 0);
                                            }
                                            graph.if__3(n1);
                                        }
                                    }
                                }
                            }
                            ((y.d.e) cursor).if_();
                        }
                        if (trace == 0) {
                            break;
                        }
                    }

                    int value;
                    ranked: {
                        if (!list2.isEmpty()) {
                            final y.d.j priorities = y.a.ae.if__6();
                            int priority = 1;
                            final y.d.g pc = list2.a();
                            while (true) {
                                if (pc.do_()) {
                                    final PendingEdge pe = (PendingEdge) pc.for_();
                                    final y.d.y_2 n1 = representativeOf(pe.node);
                                    final y.d.y_2 n2 = representativeOf((y.d.y_2) nodeMap.get(pe.constraint.for_()));
                                    y.d.h e = null;
                                    if (trace != 0) {
                                        break;
                                    }
                                    // A constraint between nodes that share a representative, or
                                    // whose referenced node is not in nodeMap, adds no edge.
                                    if ((n1 != n2) && (n2 != null)) {
                                        // For direction -1 the edge runs from the constrained node
                                        // to the referenced node. For direction 1 it runs the
                                        // other way. The edge weight is twice the constraint's
                                        // if_() value, and its minimum length is the constraint's
                                        // int_() value.
                                        if (pe.getDirection() == -1) {
                                            e = graph.a(n1, n2);
                                        } else if (pe.getDirection() == 1) {
                                            e = graph.a(n2, n1);
                                        }
                                        if (e != null) {
                                            priorities.a(e, pe.getPriority());
                                            priority = Math.max(priority, pe.getPriority());
                                            edgeWeights.a(e, pe.constraint.if_() * 2);
                                            edgeMinLengths.a(e, pe.constraint.int_());
                                        }
                                    }
                                    pc.if_();
                                    if (trace == 0) {
                                        continue;
                                    }
                                }
                                // Edges that carry no constraint get a priority strictly above
                                // every constraint priority. It is the highest priority seen (at
                                // least 1) times one more than graph.case__3(). For example, a
                                // maximum priority of 3 with case__3() equal to 10 gives 33. When
                                // assignLayers breaks cycles, the constraint edges therefore lose
                                // their weight first and the structural edges survive.
                                priority *= (graph.case__3() + 1);
                                break;
                            }
                            final y.d.z ec = graph.int__3();
                            while (ec.do_()) {
                                final y.d.h e = ec.d();
                                // A priority of zero means the edge got no entry in the loop
                                // above, so it counts as a structural edge of the constraint
                                // graph.
                                value = priorities.a(e);
                                if (trace != 0) {
                                    break ranked;
                                }
                                if (value == 0) {
                                    priorities.a(e, priority);
                                }
                                ec.if_();
                                if (trace != 0) {
                                    break;
                                }
                            }
                            assignLayers(graph, priorities);
                        }
                        value = list1.isEmpty() ? 1 : 0;
                    }
                    if (value != 0) {
                        return;
                    }
                    // Same-layer merges run by decreasing priority, so when two merges conflict
                    // the more important one is applied first.
                    list1.a(new PendingEdgeComparator());
                    cursor = list1.a();
                    pending = 0;
                }
                while (true) {
                    if (pending == 0) {
                        if (cursor.do_()) {
                            current = cursor.for_();
                            pending = 1;
                            continue;
                        }
                        break;
                    }
                    final PendingEdge pe = (PendingEdge) current;
                    final y.d.y_2 n1 = representativeOf(pe.node);
                    final y.d.y_2 n2 = representativeOf((y.d.y_2) nodeMap.get(pe.constraint.for_()));
                    merge: {
                        // Two nodes are merged only if neither can reach the other. Otherwise the
                        // merge would turn a path into a cycle through a single node. The edges of
                        // n2 are redirected to n1, its group joins n1's group, and n2 is removed.
                        if ((n1 != n2) && (n2 != null) && !hasPath(n1, n2)) {
                            y.d.a pl = new y.d.a(n2.byte_());
                            final y.d.z ec = pl.c();
                            while (true) {
                                if (ec.do_()) {
                                    final y.d.h ee = ec.d();
                                    graph.if__4(ee, n1, ee.h());
                                    ec.if_();
                                    if (trace != 0) {
                                        break;
                                    }
                                    if (trace == 0) {
                                        continue;
                                    }
                                }
                                pl = new y.d.a(n2.long_());
                                break;
                            }
                            final y.d.z ec2 = pl.c();
                            while (ec2.do_()) {
                                final y.d.h ee = ec2.d();
                                graph.if__4(ee, ee.j(), n1);
                                ec2.if_();
                                if (trace != 0) {
                                    break merge;
                                }
                                if (trace != 0) {
                                    break;
                                }
                            }
                            final y.d.x nl1 = (y.d.x) nodeGroups.for_(n2);
                            final y.d.x nl2 = (y.d.x) nodeGroups.for_(n1);
                            retarget: {
                                if (nl1 != null) {
                                    final y.d.e nc2 = nl1.f();
                                    do {
                                        if (!nc2.do_()) {
                                            break;
                                        }
                                        final y.d.y_2 n = nc2.b();
                                        nl2.add(n);
                                        representative.a(n, n1);
                                        nc2.if_();
                                        if (trace != 0) {
                                            break retarget;
                                        }
                                    } while (trace == 0);
                                }
                                // If the merged node was the source or the target, n1 takes over
                                // that role. Later steps keep anchoring the layering at the
                                // correct nodes.
                                if (n2 == targetNode) {
                                    targetNode = n1;
                                }
                            }
                            if (n2 == sourceNode) {
                                sourceNode = n1;
                            }
                            graph.if__3(n2);
                        }
                        cursor.if_();
                    }
                    if (trace != 0) {
                        break;
                    }
                    pending = 0;
                }
                return;
            }
        }
    }

    /**
     * A representative is created on demand, with a new group that holds only the original node. A
     * null input yields null, which later steps use to skip unresolved constraint targets.
     */
    private y.d.y_2 representativeOf(final y.d.y_2 original) {
        if (original == null) {
            return null;
        }
        y.d.y_2 mapped = (y.d.y_2) representative.for_(original);
        if (mapped == null) {
            mapped = graph.try__2();
            representative.a(original, mapped);
            final y.d.x nl = new y.d.x();
            nl.add(original);
            nodeGroups.a(mapped, nl);
        }
        return mapped;
    }

    /**
     * A pending edge with all information necessary to insert a new edge into
     * the augmented graph structure for resolving layer constraints.
     */
    static class PendingEdge {
        y.c.g.a.c constraint;
        y.d.y_2 node;

        PendingEdge(final y.d.y_2 node, final y.c.g.a.c constraint) {
            this.node = node;
            this.constraint = constraint;
        }

        byte getDirection() {
            return constraint.do_();
        }

        int getPriority() {
            return constraint.a();
        }
    }

    /**
     * Orders objects by decreasing int values retrieved from a data provider.
     */
    static final class LayerComparator implements Comparator {
        private y.d.k layerMap;

        LayerComparator(final y.d.k layerMap) {
            this.layerMap = layerMap;
        }

        /**
         * The order is by decreasing value, so higher weights sort first.
         */
        public int compare(final Object o1, final Object o2) {
            final int l1 = layerMap.a(o1);
            final int l2 = layerMap.a(o2);
            if (l1 > l2) {
                return -1;
            }
            if (l1 < l2) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Orders pending edges by decreasing priority.
     */
    static final class PendingEdgeComparator implements Comparator {
        /**
         * The order is by decreasing priority, and equal priorities compare as equal.
         */
        public int compare(final Object e1, final Object e2) {
            final PendingEdge p1 = (PendingEdge) e1;
            final PendingEdge p2 = (PendingEdge) e2;
            if (p1.getPriority() > p2.getPriority()) {
                return -1;
            }
            if (p1.getPriority() < p2.getPriority()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
