/*
 * Assigns layers to the nodes of a hierarchic layout under per-node layer constraints,
 * partition-grid rows and optional edge weights. applyWithRouting picks the nodes to place and
 * builds a separate directed constraint graph whose nodes stand for existing layers, free nodes
 * and row anchors, with chain and constraint edges from buildConstraintEdges. computeWeights ranks
 * it once to sort the layout edges, routeEdges replaces each by a split node, and compactLayers
 * turns ranks into a layer map, run again after addEdgesForLayers when an edge stays inside one
 * layer. balanceChains then shifts row-bound parts and the result is written into the LayerList;
 * unconstrained, unweighted graphs go to other layerers.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.ports.CompactionStage;
import app.tree.FlowAlgorithms;
import app.tree.GraphComponents;
import app.tree.GraphProperties;
import app.tree.GraphSorter;
import app.tree.LayerPropagator;
import app.tree.PathAlgorithms;
import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.GraphHider;

/**
 * A layerer implementation that supports layer constraints. If the graph has
 * neither constraints nor edge weights, the layering is delegated to other
 * layerers.
 */
public class ConstraintIncrementalLayerer implements LayoutStage {

    /**
     * Key under which computeWeights attaches, to the constraint graph, the map from each added
     * constraint edge to the layout edge it was made for.
     */
    private static final String ORIG_EDGES_KEY = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.ORIG_EDGES"; //$NON-NLS-1$

    /**
     * Weight given to the edge that links two consecutive existing layers and to the second edge
     * of a split node that is not padded.
     */
    private static final int EDGE_SPREAD = 2;

    /**
     * Top anchor of the constraint graph: chainNodes[0], the source of the fixed anchor edges and
     * the node that absorbs the groups of nodes with a left hint. computeWeights gives it rank -1.
     * A same-layer merge can replace it by the node it is merged into.
     */
    private Node sourceNode;
    /**
     * Bottom anchor of the constraint graph: the last entry of chainNodes and the node that
     * absorbs groups with a right hint. computeWeights ranks it one past the highest computed
     * rank, and a same-layer merge can replace it.
     */
    private Node targetNode;
    /**
     * Split nodes made by splitEdge, one per routed layout edge whose ends share a row or lack row
     * data; addEdgesForLayers removes them and puts a direct edge between their two neighbours
     * instead.
     */
    private NodeList splitNodes;
    /**
     * Optional marks set through setHiddenNodes; a node mapped to true is left out of a fresh
     * selection, hidden in the layout graph during the run, and skipped when ranks are copied and
     * when same-layer edges are tested.
     */
    private NodeMap hiddenNodes = null;
    /**
     * Public key of the optional per-edge int data read as edge weights. Its presence alone sends
     * an unconstrained graph through the constraint-graph path instead of the delegate.
     */
    public static final String EDGE_WEIGHTS_DPKEY = "y.layout.hierarchic.incremental.ConstraintIncrementalLayerer.EDGE_WEIGHTS_DPKEY"; //$NON-NLS-1$
    /**
     * Anchor edges of weight 0 that tie nodes to sourceNode or targetNode. balanceChains removes
     * them before it splits the graph into components, and addEdgesForLayers never reuses one of
     * them, creating a parallel edge instead.
     */
    private ArrayList fixedEdges;
    /**
     * Row anchors from sourceNode at index 0 to targetNode at the last index; a node in row k is
     * tied between chainNodes[k] and chainNodes[k + 1]. Without a multi-row grid it holds just the
     * two ends.
     */
    private Node[] chainNodes;
    /**
     * Layerer used for the first ranking in computeWeights and, wrapped in a SortingStep when it
     * is not one, for graphs without constraints.
     */
    private final LayoutStage delegate;
    /**
     * Maps a node key, its NODE_ID_KEY value or else the node itself, to a LinkedItemList of
     * LabelSlot constraints; taken from the memento data and null when that data is absent.
     */
    private DataProvider nodeConstraints;
    /**
     * Turns the value stored in a LabelSlot back into a layout node; keyed by node id when
     * NODE_ID_KEY data exists, otherwise by the node itself.
     */
    private HashMap nodesByKey;
    /**
     * True when hasConstraints finds neither a partition grid nor any node with a constraint
     * entry.
     */
    private boolean simpleCase;
    /**
     * The constraint graph, a DirectedGraph built anew on each applyWithRouting call; every map
     * below except representative and splitEdgeMap is keyed by its nodes or edges.
     */
    private LayoutGraph graph;
    /**
     * First int per constraint edge, handed to LayerPropagator.findPaths with edgeWeights; the
     * chain, layer, constraint and split edges set it, while the edges added temporarily in
     * computeWeights do not.
     */
    private EdgeMap edgeMinLengths;
    /**
     * Second int per constraint edge: EDGE_SPREAD between layers, twice the width for relative
     * constraints, and at least twice the layer gap for the edges addEdgesForLayers makes.
     */
    private EdgeMap edgeWeights;
    /**
     * Maps each constraint node to the layout nodes it stands for: the path of an existing layer,
     * a one-node list for a free node, or the members merged into it. The anchors start with empty
     * lists; split nodes and inner row anchors have none.
     */
    private NodeMap nodeGroups;
    /**
     * Rank of each constraint node after the first layering in computeWeights, with -1 for
     * sourceNode and one past the highest rank for targetNode; routeEdge reads it to orient split
     * edges.
     */
    private NodeMap nodeLayer;
    /**
     * Maps each layout node to the constraint node that currently stands for it; rewritten
     * whenever a group moves into an anchor or into another node by a merge.
     */
    private NodeMap representative;
    /**
     * Edge weight data read from EDGE_WEIGHTS_DPKEY on each run; when null, every edge weighs 1 in
     * edgeWeight.
     */
    private DataProvider edgeWeightData;
    /**
     * Running total used as the minimum length of the anchor edges of split nodes: the getIndex()
     * values of the queued relative constraints, plus 10, plus the weights of all routed edges.
     * With no relative constraints and three edges of weight 1 it ends at 13.
     */
    private int totalWeight;
    /**
     * Layout edges whose two representatives lay in different components of the constraint graph
     * when computeWeights labelled it.
     */
    private EdgeList crossEdges;
    /**
     * Layout edges whose two representatives lay in one component of the constraint graph;
     * routeEdges handles them before crossEdges.
     */
    private EdgeList sameLayerEdges;
    /**
     * Maps each split node back to the layout edge it was created for.
     */
    private NodeMap splitEdgeMap;
    /**
     * Created empty on each run and handed to addEdgesForLayers.
     */
    private EdgeList flippedEdges;
    /**
     * While true, hasTightEdge reports no same-layer edge, so the extra edges and the second
     * compaction pass are skipped.
     */
    private boolean disabled = false;

    /**
     * Creates a new instance that delegates to the given layerer.
     */
    public ConstraintIncrementalLayerer(final LayoutStage delegate) {
        // The delegate serves both the unconstrained path and the first ranking of the constraint
        // graph.
        this.delegate = delegate;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Only hasTightEdge reads this flag.
     */
    public void setDisabled(final boolean disable) {
        this.disabled = disable;
    }

    NodeMap getHiddenNodes() {
        return hiddenNodes;
    }

    /**
     * Must be set before applyWithRouting to take effect; this class only reads the map, it never
     * writes to it.
     */
    void setHiddenNodes(NodeMap hiddenNodes) {
        this.hiddenNodes = hiddenNodes;
    }

    /**
     * Places the selected nodes into layers. With an empty LayerList every node not marked hidden
     * is selected and layered from scratch; otherwise only the nodes flagged by COMPONENT_KEY data
     * are inserted around the existing layers, which keep their order. The LayerList is changed in
     * place: empty layers can be inserted before existing ones and new ones appended at the end.
     */
    @SuppressWarnings("null")
    public void applyWithRouting(final LayoutGraph layoutGraph, final LayerList layers, final LayoutContext context) {
        // Every loop and branch in this method also tests trace; the comments here follow the path
        // taken when it is zero.
        final int trace = LayoutFlags.STOP_FLAG;

        // No existing layers means every node is laid out from scratch. Only nodes not marked in
        // hiddenNodes are selected in that case.
        final boolean singleLayers = layers.size() == 0;

        // Nodes to place, in node-cursor order; this order also decides which node enters its
        // layer first.
        final ArrayList nodeSelection = new ArrayList(64);
        DataProvider nodeElements;
        DataProvider constraintData;
        resolved: {
            selected: {
                if (singleLayers) {
                    // A fresh map marks selected nodes true and hidden ones false; computeWeights
                    // later uses it to pick the layout edges that touch a selected node.
                    nodeElements = GraphFactory.createNodeMap();
                    final NodeCursor nc = layoutGraph.nodes();
                    do {
                        if (!nc.ok()) {
                            break selected;
                        }
                        final Node n = nc.node();
                        constraintData = hiddenNodes;
                        if (trace != 0) {
                            break resolved;
                        }
                        if ((constraintData == null) || !hiddenNodes.getBoolean(n)) {
                            nodeSelection.add(n);
                            ((NodeMap) nodeElements).putBoolean(n, true);
                            if (trace != 0) {
                                ((NodeMap) nodeElements).putBoolean(n, false);
                            }
                        } else {
                            ((NodeMap) nodeElements).putBoolean(n, false);
                        }
                        nc.next();
                    } while (trace == 0);
                }
                // With existing layers, only the nodes marked by the COMPONENT_KEY data are selected for
                // insertion. If that data is absent, nothing is layered and the method returns.
                nodeElements = layoutGraph.getDataProvider(LayoutFlags.COMPONENT_KEY);
                if (nodeElements != null) {
                    final NodeCursor nc = layoutGraph.nodes();
                    do {
                        if (!nc.ok()) {
                            break selected;
                        }
                        final Node n = nc.node();
                        constraintData = nodeElements;
                        if (trace != 0) {
                            break resolved;
                        }
                        if (constraintData.getBoolean(n)) {
                            nodeSelection.add(n);
                        }
                        nc.next();
                    } while (trace == 0);
                }
                // Reached only in the incremental case without COMPONENT_KEY data: nothing is
                // selected, so the layers are left as they are.
                return;
            }
            // Both selection paths end here; the memento data, if attached, holds the provider of
            // node constraints.
            constraintData = layoutGraph.getDataProvider(LayerConstraintFactory.mementoKey);
        }

        if (constraintData != null) {
            // The memento provider is asked with the graph object itself as key and answers with
            // the per-node constraint provider.
            nodeConstraints = (DataProvider) constraintData.getObject(layoutGraph);
            if (trace != 0) {
                nodeConstraints = null;
            }
        } else {
            nodeConstraints = null;
        }
        // Must come after nodeConstraints is set, because hasConstraints reads that field.
        simpleCase = !hasConstraints(layoutGraph);

        // A new constraint graph per run; the maps below are created from it, while
        // representative, keyed by layout nodes, comes from GraphFactory instead.
        this.graph = new DirectedGraph();
        edgeWeightData = layoutGraph.getDataProvider(EDGE_WEIGHTS_DPKEY);

        this.representative = GraphFactory.createNodeMap();
        this.nodeGroups = graph.createNodeMap();
        // Reset here because buildConstraintEdges and routeEdges keep adding to it.
        totalWeight = 0;
        edgeMinLengths = graph.createEdgeMap();
        edgeWeights = graph.createEdgeMap();
        // One constraint node per existing layer, created in layer order.
        final Node[] layerNodes = new Node[layers.size()];
        int min = layers.size() + nodeSelection.size() + 2;
        int i = 0;
        LayoutGraph idSource;
        while (true) {
            if (i < layerNodes.length) {
                idSource = graph;
                if (trace != 0) {
                    break;
                }
                final Node n = idSource.createNode();
                layerNodes[i] = n;
                int weight = 0;
                // Walks the layer's node path, mapping every layout node to the layer's constraint
                // node and summing their inDegree values; a layer whose nodes have in-degrees 2, 0
                // and 1 gives 3.
                ListCell cell = layers.getLayer(i).getPath().firstCell();
                while (true) {
                    if (cell != null) {
                        final Node node1 = (Node) cell.value();
                        weight += node1.inDegree();
                        representative.put(node1, n);
                        cell = cell.next();
                        if (trace != 0) {
                            break;
                        }
                        if (trace == 0) {
                            continue;
                        }
                    }
                    // The group of a layer node is the layer's path object itself, and
                    // applyWithRouting later reads its first node to find where the layer ended
                    // up.
                    nodeGroups.put(n, layers.getLayer(i).getPath());
                    break;
                }
                // Consecutive existing layers are linked by an edge of weight EDGE_SPREAD. The
                // edge's minimum length is the summed inDegree() of the nodes in the later layer. This
                // keeps the existing layers in order and spaced apart.
                if (i > 0) {
                    final Node p = layerNodes[i - 1];
                    // Each link runs from the earlier layer to the later one, so the layer nodes
                    // form one directed chain from top to bottom.
                    final Edge e = graph.createEdge(p, n);
                    edgeWeights.putInt(e, EDGE_SPREAD);
                    edgeMinLengths.putInt(e, weight);
                    min = Math.max(min, weight);
                }
                i++;
                if (trace == 0) {
                    continue;
                }
            }
            // Once all layers are done, node ids are read from the layout graph.
            idSource = layoutGraph;
            break;
        }

        final DataProvider idData = idSource.getDataProvider(LayouterKeys.NODE_ID_KEY);
        this.nodesByKey = new HashMap();
        constraints: {
            DataProvider weightData;
            checkWeights: {
                flipped: {
                    keys: {
                        // With id data each node is filed under its id, or under itself when the
                        // id is null, and the second loop is skipped; without id data the second
                        // loop files each node under itself. When two nodes share an id, the later
                        // one in cursor order wins.
                        if (idData != null) {
                            final NodeCursor nc = layoutGraph.nodes();
                            do {
                                if (!nc.ok()) {
                                    break keys;
                                }
                                final Node n = nc.node();
                                weightData = idData;
                                if (trace != 0) {
                                    break checkWeights;
                                }
                                final Object key = weightData.getObject(n) != null ? idData.getObject(n) : n;
                                this.nodesByKey.put(key, n);
                                nc.next();
                            } while (trace == 0);
                        }
                        final NodeCursor nc = layoutGraph.nodes();
                        while (nc.ok()) {
                            final Node n = nc.node();
                            this.nodesByKey.put(n, n);
                            nc.next();
                            if (trace != 0) {
                                break flipped;
                            }
                            if (trace != 0) {
                                break;
                            }
                        }
                    }
                    this.flippedEdges = new EdgeList();
                }
                // Anchors and constraint edges are built when constraints exist or, without
                // constraints, only when edge weight data is present; otherwise the constraint
                // graph holds only the layer nodes.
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

        // Nodes marked in hiddenNodes are hidden for the whole run. The hider is restored on
        // every return path after this point.
        final GraphHider hider = new GraphHider(layoutGraph);
        boolean useDelegate;
        hidden: {
            if (hiddenNodes != null) {
                final NodeCursor nc = layoutGraph.nodes();
                do {
                    if (!nc.ok()) {
                        break;
                    }
                    final Node n = nc.node();
                    useDelegate = hiddenNodes.getBoolean(n);
                    if (trace != 0) {
                        break hidden;
                    }
                    if (useDelegate) {
                        // A hidden node leaves the layout graph's cursors until unhideAll, so the
                        // steps below do not see it.
                        hider.hideNode(n);
                    }
                    nc.next();
                } while (trace == 0);
            }
            useDelegate = simpleCase;
        }

        // Nothing constrains or weights the graph, so the constraint graph is dropped. A fresh
        // layering or an empty selection goes to the delegate, an insertion into existing layers
        // goes to an IncrementalLayerer, and both paths restore the hidden nodes before returning.
        if (useDelegate && (edgeWeightData == null)) {
            layoutGraph.disposeNodeMap(representative);
            // An empty selection leaves nothing to insert, so the delegate handles the call even
            // when layers already exist.
            if (nodeSelection.isEmpty() || singleLayers) {
                layoutDelegate(layoutGraph, layers, context);
                if (trace == 0) {
                    hider.unhideAll();
                    return;
                }
            }
            new IncrementalLayerer().applyWithRouting(layoutGraph, layers, context);
            hider.unhideAll();
            return;
        }

        // From here on the work runs on the constraint graph; computeWeights needs the selection
        // map, and splitEdgeMap must exist before routeEdges calls splitEdge.
        computeWeights(layoutGraph, nodeElements);
        splitEdgeMap = GraphFactory.createNodeMap();
        routeEdges(layoutGraph);
        final NodeMap layerMap = GraphFactory.createNodeMap();
        // First ranking into layerMap, one value per visible layout node.
        compactLayers(layoutGraph, layerMap, hiddenNodes);
        // If a visible layout edge still joins two nodes of one layer, the split nodes are
        // replaced by direct edges that force an order between their sides and the graph is ranked
        // again.
        if (hasTightEdge(layoutGraph, layerMap, hiddenNodes)) {
            addEdgesForLayers(layerMap, flippedEdges);
            compactLayers(layoutGraph, layerMap, hiddenNodes);
        }

        // Comes after ranking because it reads and rewrites layerMap values.
        balanceChains(layoutGraph, layerMap);

        // Writes the computed position of each existing layer back: before each one, empty layers
        // are inserted until its index reaches the layer computed for its first node. If existing
        // layer 0 should land in layer 2, layers are inserted at 0 and 1 and the old layer ends at
        // index 2; a desired layer not above the current index inserts nothing.
        int layerIndex = 0;
        int layerNodeIndex = 0;
        while (layerNodeIndex < layerNodes.length) {
            final int desiredLayer = layerMap.getInt(((NodeList) nodeGroups.getObject(layerNodes[layerNodeIndex])).first());
            while (true) {
                if (desiredLayer <= layerIndex) {
                    layerNodeIndex++;
                    layerIndex++;
                    break;
                }
                // Adds a layer of type 0 at layerIndex, so the existing layer moves one index
                // further.
                layers.assignAt((byte) 0, layerIndex);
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

        // Each selected node goes into its computed layer, with layers appended at the end until
        // that index exists. With three layers and a desired layer of 4, two layers are appended
        // before the node is added.
        for (final Node n : (ArrayList<Node>) nodeSelection) {
            if (trace == 0) {
                final int desiredLayer = layerMap.getInt(n);
                while (true) {
                    if (desiredLayer >= layers.size()) {
                        layers.assignAt((byte) 0, layers.size());
                        if (trace != 0) {
                            break;
                        }
                        if (trace == 0) {
                            continue;
                        }
                    }
                    layers.getLayer(desiredLayer).addNode(n);
                    break;
                }
                if (trace != 0) {
                    break;
                }
                continue;
            }
            return;
        }

        // Normal exit: the hidden nodes come back, the representative map is released and the key
        // lookup is emptied.
        hider.unhideAll();
        layoutGraph.disposeNodeMap(representative);
        nodesByKey.clear();
    }

    /**
     * Shifts the connected parts of the constraint graph towards the layers
     * required by the chain sections they belong to.
     */
    private void balanceChains(final LayoutGraph layoutGraph, final NodeMap layer) {
        final int trace = LayoutFlags.STOP_FLAG;
        // Row cell of each layout node, or null when no partition grid is in use.
        final DataProvider nodeLayerData = layoutGraph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

        // Runs only after buildConstraintEdges has set up the anchors and fixed edges.
        if ((fixedEdges != null) && (chainNodes != null) && (chainNodes.length >= 2)) {
            // Fixed edges are removed first; containsEdge skips those already gone, for example
            // with a node that a hint removed.
            for (final Edge e : (ArrayList<Edge>) fixedEdges) {
                if (!graph.containsEdge(e)) {
                    continue;
                }
                graph.removeEdge(e);
                if (trace != 0) {
                    break;
                }
            }
            for (int i = 1; i < (chainNodes.length - 1); ++i) {
                if (trace != 0) {
                    break;
                }
                // Inner row anchors are removed with all their edges, while sourceNode and
                // targetNode stay.
                graph.removeNode(chainNodes[i]);
            }
            // Each component's chunk gathers the layout nodes of all its members through
            // nodeGroups; members without a group, such as split nodes, add nothing.
            final NodeList[] comps = GraphComponents.connectedComponents(graph);
            final NodeList[] chainChunks = new NodeList[comps.length];
            int ci = 0;
            nextComponent: while (ci < comps.length) {
                chainChunks[ci] = new NodeList();
                NodeList members = comps[ci];
                scan: while (true) {
                    final NodeCursor nc = members.nodes();
                    while (true) {
                        if (nc.ok()) {
                            final Node node = nc.node();
                            final NodeList nl = (NodeList) nodeGroups.getObject(node);
                            members = nl;
                            if (trace != 0) {
                                break;
                            }
                            if (members != null) {
                                chainChunks[ci].addAll(nl);
                            }
                            nc.next();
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

            // target[k] becomes the lowest computed layer of any layout node in row k, or
            // Integer.MAX_VALUE for a row without such nodes; max ends as the highest layer in
            // use.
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
            final NodeCursor nc = layoutGraph.nodes();
            while (true) {
                if (nc.ok()) {
                    final Node n = nc.node();
                    final int rank = layer.getInt(n);
                    max = Math.max(max, rank);
                    if (trace != 0) {
                        break;
                    }
                    // Only a cell whose source row index is at least 0 sets a row target.
                    final EndpointPairs cell = nodeLayerData != null ? (EndpointPairs) nodeLayerData.getObject(n) : null;
                    if ((cell != null) && (cell.getSource() != null) && (cell.getSource().getIndex() >= 0)) {
                        target[cell.getSource().getIndex()] = Math.min(target[cell.getSource().getIndex()], rank);
                    }
                    nc.next();
                    if (trace == 0) {
                        continue;
                    }
                }
                // Row 0 starts at layer 0 even when its topmost node lies lower.
                target[0] = 0;
                break;
            }
            // mapping sends each layer to the row whose range holds it; a range starts at its
            // row's target and ends before the next used row's target, and unused rows are
            // skipped. Target {0, MAX, 3} with max 5 gives mapping {0, 0, 0, 2, 2, 2}.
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
                // The layers from the last used row's target down to max all map to that row.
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
            // A chunk whose nodes all map to one row moves up so its topmost node lands on that
            // row's target; a chunk spanning rows, or already at or above the target, stays. A
            // chunk in row 2 occupying layers 5 to 7 with target 3 gets diff 2 and moves to layers
            // 3 to 5.
            while (idx < chainChunks.length) {
                final NodeList chunk = chainChunks[idx];
                shift: {
                    if (chunk.size() != 0) {
                        final NodeCursor cur = chunk.nodes();
                        // The chunk's row is taken from its first node; the chunk is known to be
                        // non-empty here.
                        int minLayer = layer.getInt(cur.node());
                        final int requiredSlot = mapping[minLayer];
                        while (true) {
                            int left;
                            int right;
                            if (cur.ok()) {
                                final int l2 = layer.getInt(cur.node());
                                left = mapping[l2];
                                right = requiredSlot;
                                if (trace == 0) {
                                    if (left != right) {
                                        // A node in another row ends the scan and leaves the whole
                                        // chunk unshifted.
                                        break;
                                    }
                                    minLayer = Math.min(minLayer, l2);
                                    cur.next();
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
                                final NodeCursor c2 = chunk.nodes();
                                do {
                                    if (!c2.ok()) {
                                        break;
                                    }
                                    final Node n = c2.node();
                                    // Every node of the chunk moves up by the same diff, so the
                                    // spacing inside the chunk is kept.
                                    layer.putInt(n, layer.getInt(n) - diff);
                                    c2.next();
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

    /**
     * Reports whether a visible layout edge has both ends in one layer of layerMap, stopping at
     * the first such edge; it is false whenever disabled is set.
     */
    private boolean hasTightEdge(final LayoutGraph layoutGraph, final NodeMap layerMap, final NodeMap hiddenNodes) {
        final int trace = LayoutFlags.STOP_FLAG;
        if (disabled) {
            return false;
        }
        for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            // Edges with an end marked in hiddenNodes are ignored here because those nodes
            // are hidden and not ranked.
            if (!((hiddenNodes != null)
                    && (hiddenNodes.getBoolean(e.getSource()) || hiddenNodes.getBoolean(e.getTarget())))) {
                if (layerMap.getInt(e.getSource()) == layerMap.getInt(e.getTarget())) {
                    return true;
                }
            }
            if (trace != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Replaces each split node by a direct constraint edge between the two nodes it joined,
     * oriented by the current layers. Pairs in different layers get an edge from the upper to the
     * lower side; pairs in one layer are oriented afterwards by a topological ranking of the
     * constraint graph.
     */
    private void addEdgesForLayers(final NodeMap layerMap, final EdgeList splitEdges) {
        final int trace = LayoutFlags.STOP_FLAG;
        final NodeList sameLayerSplitNodes = new NodeList();
        final HashMap node2left = new HashMap();
        final HashMap node2right = new HashMap();
        // The two neighbours of each split node are stored first, since removing the split nodes
        // takes their edges with them.
        NodeCursor nc = splitNodes.nodes();
        while (true) {
            if (nc.ok()) {
                final Node n = nc.node();
                // The cursor's first neighbour is kept as the left side and its second as the
                // right side.
                final NodeCursor successors = n.neighbors();
                final Node lNode = successors.node();
                successors.next();
                final Node rNode = successors.node();
                node2left.put(n, lNode);
                node2right.put(n, rNode);
                nc.next();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            nc = splitNodes.nodes();
            break;
        }
        while (nc.ok()) {
            final Node n = nc.node();
            // Removing a split node also removes both of its edges.
            graph.removeNode(n);
            nc.next();
            if (trace != 0) {
                break;
            }
        }

        // Fixed anchor edges are never strengthened; a parallel edge is created instead, so they
        // keep weight 0.
        final HashSet blocked = new HashSet(fixedEdges);
        final NodeCursor sc = splitNodes.nodes();
        NodeMap depthMap;
        while (true) {
            if (sc.ok()) {
                final Node n = sc.node();
                final Node left = (Node) node2left.get(n);
                final Node right = (Node) node2right.get(n);
                // A constraint node's layer is read from the first layout node in its group.
                final int ll = layerMap.getInt(((NodeList) nodeGroups.getObject(left)).first());
                depthMap = layerMap;
                if (trace != 0) {
                    break;
                }
                final int r = depthMap.getInt(((NodeList) nodeGroups.getObject(right)).first());
                handled: {
                    // Nothing is added when both sides are the same constraint node.
                    if (left != right) {
                        if (ll == r) {
                            sameLayerSplitNodes.add(n);
                            if (trace == 0) {
                                break handled;
                            }
                        }
                        // The edge runs from the upper side to the lower one with weight twice the
                        // layer gap and minimum length 1; an existing usable edge only has both
                        // values raised to at least these. Layers 1 and 4 give weight 6.
                        if (ll < r) {
                            Edge e = left.getEdgeTo(right);
                            if ((e == null) || (blocked.contains(e))) {
                                e = graph.createEdge(left, right);
                                edgeWeights.putInt(e, 2 * (r - ll));
                                edgeMinLengths.putInt(e, 1);
                                if (trace == 0) {
                                    break handled;
                                }
                            }
                            edgeWeights.putInt(e, Math.max(edgeWeights.getInt(e), 2 * (r - ll)));
                            edgeMinLengths.putInt(e, Math.max(edgeMinLengths.getInt(e), 1));
                            if (trace == 0) {
                                break handled;
                            }
                        }
                        // Here the left side lies lower, so the edge runs from right to left with
                        // twice the gap.
                        Edge e = left.getEdgeFrom(right);
                        if ((e == null) || (blocked.contains(e))) {
                            e = graph.createEdge(right, left);
                            edgeWeights.putInt(e, 2 * (ll - r));
                            edgeMinLengths.putInt(e, 1);
                            if (trace != 0) {
                                edgeWeights.putInt(e, Math.max(edgeWeights.getInt(e), 2 * (ll - r)));
                                edgeMinLengths.putInt(e, Math.max(edgeMinLengths.getInt(e), 1));
                            }
                        } else {
                            edgeWeights.putInt(e, Math.max(edgeWeights.getInt(e), 2 * (ll - r)));
                            edgeMinLengths.putInt(e, Math.max(edgeMinLengths.getInt(e), 1));
                        }
                    }
                }
                sc.next();
                if (trace == 0) {
                    continue;
                }
            }
            depthMap = graph.createNodeMap();
            break;
        }

        // Ranks are taken after the cross-layer edges were added, so same-layer pairs are oriented
        // against the graph as it now stands.
        GraphSorter.assignRanks(GraphSorter.topologicalOrder(graph), depthMap);

        final NodeCursor cursor = sameLayerSplitNodes.nodes();
        while (cursor.ok()) {
            final Node n = cursor.node();
            final Node left = (Node) node2left.get(n);
            // From here on the two sides are compared by topological rank, not by layer.
            final int ll = depthMap.getInt(left);
            final Node right = (Node) node2right.get(n);
            final int r = depthMap.getInt(right);
            if (trace != 0) {
                return;
            }
            handled: {
                // The edge runs from the side of lower or equal rank to the other, with weight 2
                // and minimum length 1; an existing usable edge only has its weight raised to at
                // least 2.
                if (ll <= r) {
                    Edge e = left.getEdgeTo(right);
                    if ((e == null) || (blocked.contains(e))) {
                        e = graph.createEdge(left, right);
                        edgeWeights.putInt(e, 2);
                        edgeMinLengths.putInt(e, 1);
                        if (trace == 0) {
                            break handled;
                        }
                    }
                    edgeWeights.putInt(e, Math.max(edgeWeights.getInt(e), 2));
                    if (trace == 0) {
                        break handled;
                    }
                }
                Edge e = left.getEdgeFrom(right);
                if ((e == null) || (blocked.contains(e))) {
                    e = graph.createEdge(right, left);
                    edgeWeights.putInt(e, 2);
                    edgeMinLengths.putInt(e, 1);
                    if (trace != 0) {
                        edgeWeights.putInt(e, Math.max(edgeWeights.getInt(e), 2));
                    }
                } else {
                    edgeWeights.putInt(e, Math.max(edgeWeights.getInt(e), 2));
                }
            }
            cursor.next();
            if (trace != 0) {
                break;
            }
        }

        graph.disposeNodeMap(depthMap);
    }

    /**
     * Makes the graph acyclic by removing the edges of least remaining weight
     * on its cycles, then reinserts the removed edges by decreasing weight
     * wherever they do not close a cycle.
     */
    public static void assignLayers(final Graph g, DataProvider weights) {
        final int trace = LayoutFlags.STOP_FLAG;
        // An acyclic graph is returned unchanged.
        if (GraphProperties.isAcyclic(g)) {
            return;
        }
        // Without weights every edge weighs 1, so each cycle found loses all its edges at once,
        // and reinsertion then restores those that no longer close a cycle.
        if (weights == null) {
            weights = DataFactory.constant(new Integer(1));
        }
        // remaining is what each edge still has before it is removed; the original weights are
        // kept for the reinsertion order.
        final EdgeMap remaining = GraphFactory.createEdgeMap();
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            remaining.putInt(e, weights.getInt(e));
            if (trace != 0) {
                break;
            }
        }
        final EdgeList removed = new EdgeList();
        findCycle: while (true) {
            EdgeList cycle;
            // Each round takes one cycle. A one-edge cycle, a self-loop, is removed at once;
            // otherwise the least remaining weight on the cycle is subtracted from all its edges
            // and those reaching 0 are removed. Remaining weights 5, 2 and 3 become 3, 0 and 1,
            // and only the middle edge goes.
            int empty = (cycle = FlowAlgorithms.findCycle(g, true)).isEmpty() ? 1 : 0;
            process: while (true) {
                if (empty == 0) {
                    int size = cycle.size();
                    int bound = 1;
                    reduce: while (true) {
                        if (size == bound) {
                            final Edge e = cycle.first();
                            removed.add(e);
                            g.removeEdge(e);
                            if (trace == 0) {
                                continue findCycle;
                            }
                        }
                        int minWeight = Integer.MAX_VALUE;
                        final EdgeCursor ec = cycle.edges();
                        while (true) {
                            if (ec.ok()) {
                                final int weight = remaining.getInt(ec.edge());
                                size = weight;
                                bound = minWeight;
                                if (trace != 0) {
                                    break;
                                }
                                if (size < bound) {
                                    minWeight = weight;
                                }
                                ec.next();
                                if (trace == 0) {
                                    continue;
                                }
                            }
                            final EdgeCursor ec2 = cycle.edges();
                            do {
                                if (!ec2.ok()) {
                                    continue findCycle;
                                }
                                final Edge e = ec2.edge();
                                final int rest = remaining.getInt(e) - minWeight;
                                remaining.putInt(e, rest);
                                if (trace != 0) {
                                    break process;
                                }
                                empty = rest;
                                if (trace != 0) {
                                    continue process;
                                }
                                if (empty == 0) {
                                    removed.add(e);
                                    g.removeEdge(e);
                                }
                                ec2.next();
                            } while (trace == 0);
                            break reduce;
                        }
                    }
                }
                // With no cycle left, removed edges are tried again from the highest original
                // weight down, each kept only if the graph stays acyclic, so a heavier edge wins
                // over a lighter one closing the same cycle.
                removed.sort(new LayerComparator(weights));
                break;
            }
            for (EdgeCursor ec = removed.edges(); ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                g.reinsertEdge(e);
                if (!GraphProperties.isAcyclic(g)) {
                    g.removeEdge(e);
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
    private void routeEdges(final LayoutGraph layoutGraph) {
        final int trace = LayoutFlags.STOP_FLAG;
        // Row cells come from the layout graph's partition data, or are null without a grid.
        final DataProvider nodeElements = layoutGraph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
        splitNodes = new NodeList();
        // totalWeight grows by 10 plus every routed edge's weight before any split edge is made,
        // so every split edge created below gets the same final total.
        totalWeight += 10;
        EdgeCursor ec = sameLayerEdges.edges();
        while (true) {
            if (ec.ok()) {
                final Edge e = ec.edge();
                totalWeight += edgeWeight(e);
                ec.next();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            ec = crossEdges.edges();
            break;
        }
        while (true) {
            if (ec.ok()) {
                final Edge e = ec.edge();
                totalWeight += edgeWeight(e);
                ec.next();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            ec = sameLayerEdges.edges();
            break;
        }
        // Same-layer edges are routed before cross edges; each call may add a split node or a
        // direct edge.
        while (true) {
            if (ec.ok()) {
                routeEdge(ec.edge(), nodeElements);
                ec.next();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            ec = crossEdges.edges();
            break;
        }
        while (ec.ok()) {
            routeEdge(ec.edge(), nodeElements);
            ec.next();
            if (trace != 0) {
                break;
            }
        }
    }

    /**
     * Augments the base graph with routing structures for a given edge.
     */
    private void routeEdge(final Edge edge, final DataProvider nodeElements) {
        final int trace = LayoutFlags.STOP_FLAG;
        // An edge inside one constraint node, such as one between two nodes of one existing layer,
        // needs no routing.
        final Node n1 = (Node) representative.getObject(edge.getSource());
        final Node n2 = (Node) representative.getObject(edge.getTarget());
        if (n1 == n2) {
            return;
        }

        // Without partition data, or when either end has no cell, the row test fails and the split
        // path is taken.
        final EndpointPairs cell1 = nodeElements == null ? null : (EndpointPairs) nodeElements.getObject(edge.getSource());
        final EndpointPairs cell2 = nodeElements == null ? null : (EndpointPairs) nodeElements.getObject(edge.getTarget());

        // Ends in different rows get a direct edge from the lower row index to the higher one,
        // holding the layout edge's weight in edgeMinLengths and 2 in edgeWeights.
        if ((cell1 != null) && (cell2 != null) && (cell1.getSource().getIndex() != cell2.getSource().getIndex())) {
            Edge e;
            if (cell1.getSource().getIndex() > cell2.getSource().getIndex()) {
                e = graph.createEdge(n2, n1);
                if (trace != 0) {
                    e = graph.createEdge(n1, n2);
                }
            } else {
                e = graph.createEdge(n1, n2);
            }
            final int weight = edgeWeight(edge);
            edgeMinLengths.putInt(e, weight);
            edgeWeights.putInt(e, 2);
        } else {
            // Otherwise the ranks from computeWeights choose the split: the lower-ranked side is
            // passed first, and equal ranks give a padded split.
            final int l1 = nodeLayer.getInt(n1);
            final int l2 = nodeLayer.getInt(n2);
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
    private int edgeWeight(final Edge e) {
        // Negative weights count as 0.
        return edgeWeightData == null ? 1 : Math.max(0, edgeWeightData.getInt(e));
    }

    /**
     * Replaces an edge by a split node with edges to both end nodes.
     */
    private void splitEdge(final Node a, final Node b, final Edge backEdge, final boolean pad) {
        // The split node gets an edge to each side. The edge to a holds totalWeight and 0; the
        // edge to b holds the layout edge's weight and EDGE_SPREAD, or the same values as the edge
        // to a when pad is set. For weight 3 and no padding the pairs in edgeMinLengths and
        // edgeWeights are (totalWeight, 0) and (3, 2).
        final Node n = graph.createNode();
        splitNodes.add(n);
        splitEdgeMap.put(n, backEdge);
        final Edge e1 = graph.createEdge(n, a);
        edgeMinLengths.putInt(e1, totalWeight);
        edgeWeights.putInt(e1, 0);
        final Edge e2 = graph.createEdge(n, b);
        final int w = edgeWeight(backEdge);
        edgeMinLengths.putInt(e2, pad ? totalWeight : w);
        edgeWeights.putInt(e2, pad ? 0 : EDGE_SPREAD);
    }

    /**
     * Computes an initial layering of the constraint graph and sorts the edges
     * at the selected nodes into cross and same layer edges.
     */
    private void computeWeights(final Graph layoutGraph, final DataProvider nodeElements) {
        final int trace = LayoutFlags.STOP_FLAG;

        // Filled by the layering step below and kept in the field for routeEdge.
        nodeLayer = graph.createNodeMap();

        this.crossEdges = new EdgeList();
        this.sameLayerEdges = new EdgeList();
        final EdgeList backEdges = new EdgeList();
        final EdgeList augmentedEdges = new EdgeList();

        // Edges at the anchors are hidden during this step, so component labels and the ranking do
        // not pass through them; they come back at the end.
        final GraphHider hider = new GraphHider(graph);

        if (sourceNode != null) {
            hider.hideEdgeCursor(sourceNode.edges());
        }

        if (targetNode != null) {
            hider.hideEdgeCursor(targetNode.edges());
        }

        final NodeMap components = graph.createNodeMap();
        // Labels are taken before any layout edge is added; they decide below whether an edge is a
        // cross or a same-layer edge.
        GraphComponents.labelComponents(graph, components);

        final EdgeMap cycleWeights = GraphFactory.createEdgeMap();

        // Edges already in the constraint graph get a cycle weight of one more than
        // layoutGraph.edgeCount(). Each edge added below for a selected node gets weight 1. Cycle
        // breaking therefore removes the added edges long before the structural ones.
        final int defaultWeight = layoutGraph.edgeCount() + 1;
        EdgeCursor ec = graph.edges();
        EdgeMap origEdges;
        while (true) {
            if (ec.ok()) {
                final Edge e = ec.edge();
                origEdges = cycleWeights;
                if (trace != 0) {
                    break;
                }
                cycleWeights.putInt(e, defaultWeight);
                ec.next();
                if (trace == 0) {
                    continue;
                }
            }
            origEdges = GraphFactory.createEdgeMap();
            break;
        }
        // The map from added edges to their layout edges is attached to the constraint graph under
        // ORIG_EDGES_KEY while the layering step runs.
        graph.addDataProvider(ORIG_EDGES_KEY, origEdges);

        final EdgeCursor gec = layoutGraph.edges();
        while (true) {
            if (gec.ok()) {
                final Edge edge = gec.edge();
                if (trace != 0) {
                    break;
                }
                // Only layout edges touching a selected node are added, one constraint edge each
                // when the ends have different representatives; an edge between two members of one
                // group adds nothing.
                if (nodeElements.getBoolean(edge.getSource()) || nodeElements.getBoolean(edge.getTarget())) {
                    final Node n1 = (Node) representative.getObject(edge.getSource());
                    final Node n2 = (Node) representative.getObject(edge.getTarget());
                    if (n1 != n2) {
                        final int a1 = components.getInt(n1);
                        final int a2 = components.getInt(n2);

                        final Edge e = graph.createEdge(n1, n2);
                        origEdges.put(e, edge);
                        cycleWeights.putInt(e, 1);
                        augmentedEdges.add(e);
                        // Ends in different components make a cross edge, ends in one component a
                        // same-layer edge.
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
                gec.next();
                if (trace == 0) {
                    continue;
                }
            }
            // break cycles
            assignLayers(graph, cycleWeights);
            break;
        }

        // Each component's first node gets an edge from sourceNode, which ties all components
        // below it; sourceNode, isolated while its edges are hidden, forms its own component and
        // gets no edge to itself.
        final NodeList[] comps = GraphComponents.connectedComponents(graph);
        for (int i = 0; i < comps.length; ++i) {
            final Node first = comps[i].first();
            if (first != sourceNode) {
                graph.createEdge(sourceNode, first);
            }
            if (trace != 0) {
                break;
            }
        }

        // nodeLayer and backEdges are handed to the layering step, and its result is used below as
        // the highest rank.
        final int maxLayer = new LayeringStep(this.delegate).measure(graph, nodeLayer, backEdges);

        layoutGraph.removeDataProvider(ORIG_EDGES_KEY);
        // Edges listed in backEdges are reversed, then every added layout edge still present is
        // removed, leaving the structural edges and the sourceNode links.
        EdgeCursor rc = backEdges.edges();
        while (true) {
            if (rc.ok()) {
                final Edge e = rc.edge();
                graph.reverseEdge(e);
                rc.next();
                if (trace != 0) {
                    break;
                }
                if (trace == 0) {
                    continue;
                }
            }
            rc = augmentedEdges.edges();
            break;
        }
        while (true) {
            if (rc.ok()) {
                final Edge e = rc.edge();
                if (trace != 0) {
                    break;
                }
                // containsEdge skips added edges that cycle breaking removed and did not reinsert.
                if (graph.containsEdge(e)) {
                    graph.removeEdge(e);
                }
                rc.next();
                if (trace == 0) {
                    continue;
                }
            }
            hider.unhideAll();
            // The anchors get ranks just outside the computed range; with a highest rank of 4,
            // sourceNode gets -1 and targetNode 5.
            if (sourceNode != null) {
                nodeLayer.putInt(sourceNode, -1);
            }
            if (targetNode != null) {
                nodeLayer.putInt(targetNode, maxLayer + 1);
            }
            break;
        }

        graph.disposeNodeMap(components);
    }

    /**
     * Ranks each component of the constraint graph, transfers the ranks to the
     * nodes of the layout graph and normalizes them into the given layering.
     */
    private int compactLayers(final LayoutGraph layoutGraph, final NodeMap layerMap, final NodeMap hiddenNodes) {
        final int trace = LayoutFlags.STOP_FLAG;
        // ranks and componentIds are keyed by constraint nodes, layerIdMap by layout nodes.
        final NodeMap ranks = graph.createNodeMap();
        final NodeMap layerIdMap = layoutGraph.createNodeMap();
        final NodeMap componentIds = graph.createNodeMap();
        final int count = GraphComponents.labelComponents(graph, componentIds);
        final GraphHider partitions = new GraphHider(graph, componentIds);

        int i = 0;
        while (true) {
            if (i < count) {
                partitions.deleteGroup(new Integer(i));
                // Ranking runs one component at a time. Here edgeMinLengths holds the pull of
                // each edge and edgeWeights its least rank distance (EDGE_SPREAD per layer, see
                // splitEdge), so they go into the cost and the length slot in this order.
                LayerPropagator.findPaths(graph, ranks, edgeMinLengths, edgeWeights);
                if (trace != 0) {
                    break;
                }
                // Each constraint node's rank is copied to every visible layout node in its group.
                final NodeCursor nc = graph.nodes();
                nodes: while (true) {
                    if (nc.ok()) {
                        final Node n1 = nc.node();
                        // Split nodes and inner anchors have a rank but no group, so they only
                        // shape the ranking and copy nothing.
                        final int rank = ranks.getInt(n1);
                        Object group = nodeGroups.getObject(n1);
                        members: while (true) {
                            final NodeList nl = (NodeList) group;
                            if (trace != 0) {
                                break nodes;
                            }
                            if (nl == null) {
                                break;
                            }
                            final NodeCursor ec = nl.nodes();
                            do {
                                if (!ec.ok()) {
                                    break;
                                }
                                final Node n2 = ec.node();
                                group = hiddenNodes;
                                if (trace != 0) {
                                    continue members;
                                }
                                if ((group == null) || !hiddenNodes.getBoolean(n2)) {
                                    layerIdMap.putInt(n2, rank);
                                }
                                ec.next();
                            } while (trace == 0);
                            break;
                        }
                        nc.next();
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
            // The raw ranks are normalized into layerMap, and the count returned here is what this
            // method returns.
            i = new CompactionStage().assignLayersByIds(layoutGraph, layerIdMap, layerMap);
            layoutGraph.disposeNodeMap(layerIdMap);
            graph.disposeNodeMap(ranks);
            break;
        }

        graph.disposeNodeMap(componentIds);
        // Everything the component hider took out during the loop is restored.
        partitions.unhideAll();
        return i;
    }

    /**
     * Applies the delegate layerer to the layout graph.
     */
    private int layoutDelegate(final LayoutGraph layoutGraph, final LayerList layers, final LayoutContext context) {
        // A delegate that is not already a SortingStep is wrapped in a SortingStep before use.
        if (delegate instanceof SortingStep) {
            // A SortingStep delegate is used directly; either way the result is the number of
            // layers afterwards.
            delegate.applyWithRouting(layoutGraph, layers, context);
            return layers.size();
        } else {
            final SortingStep layerer = new SortingStep(delegate);
            layerer.applyWithRouting(layoutGraph, layers, context);
            return layers.size();
        }
    }

    /**
     * Throws an {@link IllegalArgumentException} if the constraint graph is
     * currently not acyclic.
     */
    protected void checkAcyclic() {
        if (!GraphProperties.isAcyclic(graph)) {
            throw new IllegalArgumentException("Circular constraints detected"); //$NON-NLS-1$
        }
    }

    /**
     * True when a partition grid is attached, or when the constraint provider has a non-null entry
     * for some node, keyed by its id or, when the id is null, by the node itself. The scan stops
     * at the first such node, and an empty list still counts.
     */
    private boolean hasConstraints(final LayoutGraph layoutGraph) {
        final int trace = LayoutFlags.STOP_FLAG;
        /*
         * first, test for constraint cache data
         */
        if (PartitionGrid.getPartitionGrid(layoutGraph) != null) {
            // A grid alone counts as a constraint, even when no node has a constraint list.
            return true;
        }

        /*
         * no cache data, fall back on the constraints per node
         */
        if (nodeConstraints == null) {
            return false;
        }

        final DataProvider idData = layoutGraph.getDataProvider(LayouterKeys.NODE_ID_KEY);
        for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
            final Node n = nc.node();
            Object key;
            if ((idData != null) && (idData.getObject(n) != null)) {
                key = idData.getObject(n);
            } else {
                key = n;
            }
            if (nodeConstraints.getObject(key) != null) {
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
    private boolean hasPath(final Node n1, final Node n2) {
        // Paths are searched along edge direction, from n1 to n2 and then back.
        EdgeList path = PathAlgorithms.findPath(graph, n1, n2, true);
        if ((path != null) && !path.isEmpty()) {
            return true;
        }
        path = PathAlgorithms.findPath(graph, n2, n1, true);
        return (path != null) && !path.isEmpty();
    }

    /**
     * Builds the constraint graph from the chain sections and the layer
     * constraints of the nodes.
     */
    @SuppressWarnings("null")
    private void buildConstraintEdges(final LayoutGraph layoutGraph) {
        final int trace = LayoutFlags.STOP_FLAG;
        final DataProvider idData = layoutGraph.getDataProvider(LayouterKeys.NODE_ID_KEY);
        // Fresh anchors with empty groups; nodes moved by hints join these lists.
        sourceNode = graph.createNode();
        nodeGroups.put(sourceNode, new NodeList());
        targetNode = graph.createNode();
        nodeGroups.put(targetNode, new NodeList());
        // Rebuilt on each call; balanceChains and addEdgesForLayers read it later.
        fixedEdges = new ArrayList();

        final PartitionGrid cache = PartitionGrid.getPartitionGrid(layoutGraph);
        chainNodes = null;
        int chainCount = 0;
        chains: {
            // With more than one grid row, an anchor chain runs from sourceNode through one inner
            // node per row boundary to targetNode, all with minimum length 0, weight 1 at both
            // ends and 2 between inner anchors. Three rows give source to c1 weight 1, c1 to c2
            // weight 2, c2 to target weight 1.
            if ((cache != null) && (cache.getRows().size() > 1)) {
                chainCount = cache.getRows().size();
                chainNodes = new Node[chainCount + 1];
                chainNodes[0] = sourceNode;
                chainNodes[chainCount] = targetNode;
                int i = 1;
                while (true) {
                    Edge e;
                    if (i < chainCount) {
                        // Inner anchor i separates rows i - 1 and i.
                        chainNodes[i] = graph.createNode();
                        e = graph.createEdge(chainNodes[i - 1], chainNodes[i]);
                        if (trace == 0) {
                            if (i == 1) {
                                edgeWeights.putInt(e, 1);
                                if (trace != 0) {
                                    edgeWeights.putInt(e, 2);
                                }
                            } else {
                                edgeWeights.putInt(e, 2);
                            }
                            edgeMinLengths.putInt(e, 0);
                            i++;
                            if (trace == 0) {
                                continue;
                            }
                            e = graph.createEdge(chainNodes[chainCount - 1], chainNodes[chainCount]);
                        }
                    } else {
                        e = graph.createEdge(chainNodes[chainCount - 1], chainNodes[chainCount]);
                    }
                    edgeWeights.putInt(e, 1);
                    edgeMinLengths.putInt(e, 0);
                    if (trace != 0) {
                        break;
                    }
                    break chains;
                }
            }
            // With no grid, or a single row, one fixed edge of weight 0 joins the anchors and
            // chainCount is 1.
            chainNodes = new Node[2];
            chainNodes[0] = sourceNode;
            chainNodes[1] = targetNode;
            final Edge e = graph.createEdge(chainNodes[0], chainNodes[1]);
            // Being fixed, this edge is removed by balanceChains before it splits the graph into
            // components.
            this.fixedEdges.add(e);
            edgeWeights.putInt(e, 0);
            edgeMinLengths.putInt(e, 0);
            chainCount = 1;
        }

        // Merges and relative constraints are only collected here and applied after every node has
        // its representative and anchor edges.
        final LinkedItemList sameLayerMerges = new LinkedItemList();
        final LinkedItemList relativeConstraints = new LinkedItemList();
        final DataProvider nodeElements = layoutGraph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);

        // Visits every layout node, including ones hidden later, since hiding happens only after
        // this method.
        Cursor cursor = layoutGraph.nodes();
        while (true) {
            boolean more = ((NodeCursor) cursor).ok();
            scan: while (true) {
                Object current = null;
                int pending;
                collect: {
                    if (more) {
                        final Node originalNode = ((NodeCursor) cursor).node();
                        // Creates the node's constraint node unless it already belongs to an
                        // existing layer.
                        final Node n1 = representativeOf(originalNode);
                        EndpointPairs cell1 = null;
                        current = nodeElements;
                        if (trace != 0) {
                            pending = 1;
                            break collect;
                        }
                        // A node in row k is tied between chainNodes[k] and chainNodes[k + 1] with
                        // minimum length 0; the edge from sourceNode in row 0 and the edge to
                        // targetNode in the last row weigh 0 and are fixed, edges to inner anchors
                        // weigh 1. A cell reporting hasMultiple gets no anchor edges.
                        if ((current != null) && (nodeElements.getObject(originalNode) != null)) {
                            cell1 = (EndpointPairs) nodeElements.getObject(originalNode);
                            if (!cell1.hasMultiple()) {
                                final PartitionRow slot = cell1.getSource();
                                if ((slot != null) && (slot.getIndex() >= 0)) {
                                    final Edge e1 = graph.createEdge(chainNodes[slot.getIndex()], n1);
                                    int w1;
                                    if (slot.getIndex() == 0) {
                                        w1 = 0;
                                        this.fixedEdges.add(e1);
                                        if (trace != 0) {
                                            w1 = 1;
                                        }
                                    } else {
                                        w1 = 1;
                                    }
                                    edgeWeights.putInt(e1, w1);
                                    edgeMinLengths.putInt(e1, 0);
                                    final Edge e2 = graph.createEdge(n1, chainNodes[slot.getIndex() + 1]);
                                    int w2;
                                    if (slot.getIndex() == (chainNodes.length - 2)) {
                                        w2 = 0;
                                        this.fixedEdges.add(e2);
                                        if (trace != 0) {
                                            w2 = 1;
                                        }
                                    } else {
                                        w2 = 1;
                                    }
                                    edgeWeights.putInt(e2, w2);
                                    edgeMinLengths.putInt(e2, 0);
                                }
                            }
                        } else {
                            // A node without a row cell hangs between sourceNode and targetNode by
                            // two fixed edges of weight 0.
                            final Edge e1 = graph.createEdge(sourceNode, n1);
                            edgeWeights.putInt(e1, 0);
                            edgeMinLengths.putInt(e1, 0);
                            this.fixedEdges.add(e1);
                            final Edge e2 = graph.createEdge(n1, targetNode);
                            edgeWeights.putInt(e2, 0);
                            edgeMinLengths.putInt(e2, 0);
                            this.fixedEdges.add(e2);
                        }
                        LabelSlot leftHint = null;
                        LabelSlot rightHint = null;
                        final Object id;
                        // Constraint lists use the same keys as nodesByKey: the id, or the node
                        // when it has none.
                        if ((idData != null) && (idData.getObject(originalNode) != null)) {
                            id = idData.getObject(originalNode);
                        } else {
                            id = originalNode;
                        }
                        hints: {
                            if (nodeConstraints != null) {
                                // A key without a list leaves the node with only its anchor edges.
                                final LinkedItemList constraintList = (LinkedItemList) nodeConstraints.getObject(id);
                                if (constraintList != null) {
                                    final Cursor ec = constraintList.cursor();
                                    while (ec.ok()) {
                                        final Object o2 = ec.current();
                                        more = o2 instanceof LabelSlot;
                                        if (trace != 0) {
                                            continue scan;
                                        }
                                        side: {
                                            if (more) {
                                                final LabelSlot constraint = (LabelSlot) o2;
                                                // The referenced node, or null when the value names
                                                // no known node.
                                                final Node n2 = (Node) nodesByKey.get(constraint.getValue());
                                                last: {
                                                    first: {
                                                        later: {
                                                            // Direction code -2 collects a right hint and 2
                                                            // collects a left hint. Code 0 queues a same-layer
                                                            // merge in sameLayerMerges. Codes -1 and 1 queue a relative
                                                            // constraint in relativeConstraints. Any other code is ignored.
                                                            switch (constraint.getSide()) {
                                                            case -2:
                                                                break last;
                                                            case -1:
                                                                break;
                                                            case 0: {
                                                                final EndpointPairs cell2 = nodeElements != null ? (EndpointPairs) nodeElements.getObject(n2) : null;
                                                                if ((cell1 == null) || (cell2 == null) || (cell1.getSource() == cell2.getSource())) {
                                                                    // A same-layer constraint is queued only when both
                                                                    // nodes share a row or either lacks a cell; across
                                                                    // rows it is dropped.
                                                                    sameLayerMerges.add(new PendingEdge(originalNode, constraint));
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
                                                            // Direction -1 is dropped when the node's row index
                                                            // is smaller than the referenced node's; otherwise
                                                            // it is queued and its getIndex() is added to
                                                            // totalWeight.
                                                            final EndpointPairs cell2 = nodeElements != null ? (EndpointPairs) nodeElements.getObject(n2) : null;
                                                            if ((cell1 != null) && (cell2 != null)
                                                                    && (cell1.getSource().getIndex() < cell2.getSource().getIndex())) {
                                                                break side;
                                                            }
                                                            relativeConstraints.add(new PendingEdge(originalNode, constraint));
                                                            totalWeight += constraint.getIndex();
                                                            if (trace == 0) {
                                                                break side;
                                                            }
                                                        }
                                                        // Direction 1 is dropped in the mirrored case, when
                                                        // the node's row index is larger than the referenced
                                                        // node's.
                                                        final EndpointPairs cell2 = nodeElements != null ? (EndpointPairs) nodeElements.getObject(n2) : null;
                                                        if ((cell1 != null) && (cell2 != null)
                                                                && (cell1.getSource().getIndex() > cell2.getSource().getIndex())) {
                                                            break side;
                                                        }
                                                        relativeConstraints.add(new PendingEdge(originalNode, constraint));
                                                        totalWeight += constraint.getIndex();
                                                        if (trace == 0) {
                                                            break side;
                                                        }
                                                    }
                                                    // A left hint counts only for a node in row 0 or
                                                    // without a cell; of several, the largest
                                                    // getOffset() is kept and the first wins ties.
                                                    if ((cell1 != null) && (cell1.getSource().getIndex() != 0)) {
                                                        break side;
                                                    }
                                                    if (leftHint == null) {
                                                        leftHint = constraint;
                                                        if (trace == 0) {
                                                            break side;
                                                        }
                                                    }
                                                    if (leftHint.getOffset() >= constraint.getOffset()) {
                                                        break side;
                                                    }
                                                    leftHint = constraint;
                                                    if (trace == 0) {
                                                        break side;
                                                    }
                                                }
                                                // A right hint counts only for a node in the last
                                                // row or without a cell; of several, the largest
                                                // getOffset() is kept and the first wins ties.
                                                if ((cell1 == null) || (cell1.getSource().getIndex() == (chainCount - 1))) {
                                                    if (rightHint == null) {
                                                        rightHint = constraint;
                                                        if (trace == 0) {
                                                            break side;
                                                        }
                                                    }
                                                    if (rightHint.getOffset() < constraint.getOffset()) {
                                                        rightHint = constraint;
                                                    }
                                                }
                                            }
                                        }
                                        ec.next();
                                        if (trace != 0) {
                                            break;
                                        }
                                    }
                                    // A node with a hint leaves the constraint graph: its group
                                    // joins sourceNode for a left hint or targetNode for a right
                                    // hint, and with both the larger offset decides, ties going to
                                    // targetNode. Its members are remapped and its node is removed
                                    // with all its anchor edges.
                                    final NodeList nodes = (NodeList) nodeGroups.getObject(n1);
                                    merged: {
                                        if ((leftHint != null) && (rightHint != null)) {
                                            removal: {
                                                moved: {
                                                    if (leftHint.getOffset() > rightHint.getOffset()) {
                                                        final NodeList sourceNodes = (NodeList) nodeGroups.getObject(sourceNode);
                                                        if (nodes == null) {
                                                            break moved;
                                                        }
                                                        final NodeCursor nc2 = nodes.nodes();
                                                        do {
                                                            if (!nc2.ok()) {
                                                                break moved;
                                                            }
                                                            final Node n2 = nc2.node();
                                                            sourceNodes.add(n2);
                                                            representative.put(n2, sourceNode);
                                                            nc2.next();
                                                            if (trace != 0) {
                                                                break removal;
                                                            }
                                                        } while (trace == 0);
                                                    }
                                                    final NodeList targetNodes = (NodeList) nodeGroups.getObject(targetNode);
                                                    if (nodes != null) {
                                                        final NodeCursor nc2 = nodes.nodes();
                                                        do {
                                                            if (!nc2.ok()) {
                                                                break;
                                                            }
                                                            final Node n2 = nc2.node();
                                                            targetNodes.add(n2);
                                                            representative.put(n2, targetNode);
                                                            nc2.next();
                                                            if (trace != 0) {
                                                                break removal;
                                                            }
                                                        } while (trace == 0);
                                                    }
                                                }
                                                graph.removeNode(n1);
                                            }
                                            if (trace == 0) {
                                                break merged;
                                            }
                                        }
                                        if (leftHint != null) {
                                            final NodeList sourceNodes = (NodeList) nodeGroups.getObject(sourceNode);
                                            sourceRemoval: {
                                                if (nodes != null) {
                                                    final NodeCursor nc2 = nodes.nodes();
                                                    do {
                                                        if (!nc2.ok()) {
                                                            break;
                                                        }
                                                        final Node n2 = nc2.node();
                                                        sourceNodes.add(n2);
                                                        representative.put(n2, sourceNode);
                                                        nc2.next();
                                                        if (trace != 0) {
                                                            break sourceRemoval;
                                                        }
                                                    } while (trace == 0);
                                                }
                                                graph.removeNode(n1);
                                            }
                                            if (trace == 0) {
                                                break merged;
                                            }
                                        }
                                        if (rightHint != null) {
                                            final NodeList targetNodes = (NodeList) nodeGroups.getObject(targetNode);
                                            if (nodes != null) {
                                                final NodeCursor nc2 = nodes.nodes();
                                                do {
                                                    if (!nc2.ok()) {
                                                        break;
                                                    }
                                                    final Node n2 = nc2.node();
                                                    targetNodes.add(n2);
                                                    representative.put(n2, targetNode);
                                                    nc2.next();
                                                    if (trace != 0) {
                                                        break hints;
                                                    }
                                                } while (trace == 0);
                                            }
                                            graph.removeNode(n1);
                                        }
                                    }
                                }
                            }
                            ((NodeCursor) cursor).next();
                        }
                        if (trace == 0) {
                            break;
                        }
                    }

                    int value;
                    ranked: {
                        // Relative constraints become edges only now that every node has a
                        // representative.
                        if (!relativeConstraints.isEmpty()) {
                            final EdgeMap priorities = GraphFactory.createEdgeMap();
                            int priority = 1;
                            final Cursor pc = relativeConstraints.cursor();
                            while (true) {
                                if (pc.ok()) {
                                    final PendingEdge pe = (PendingEdge) pc.current();
                                    final Node n1 = representativeOf(pe.node);
                                    // Representatives are looked up again, since hints may have
                                    // moved a node into an anchor.
                                    final Node n2 = representativeOf((Node) nodesByKey.get(pe.constraint.getValue()));
                                    Edge e = null;
                                    if (trace != 0) {
                                        break;
                                    }
                                    // A constraint between nodes that share a representative, or
                                    // whose referenced node is not in nodesByKey, adds no edge.
                                    if ((n1 != n2) && (n2 != null)) {
                                        // For direction -1 the edge runs from the constrained node
                                        // to the referenced node. For direction 1 it runs the
                                        // other way. The edge weight is twice the constraint's
                                        // getWidth() value, and its minimum length is the constraint's
                                        // getIndex() value.
                                        if (pe.getDirection() == -1) {
                                            e = graph.createEdge(n1, n2);
                                        } else if (pe.getDirection() == 1) {
                                            e = graph.createEdge(n2, n1);
                                        }
                                        if (e != null) {
                                            // The constraint's getOffset() becomes the edge's
                                            // cycle-breaking priority.
                                            priorities.putInt(e, pe.getPriority());
                                            priority = Math.max(priority, pe.getPriority());
                                            edgeWeights.putInt(e, pe.constraint.getWidth() * 2);
                                            edgeMinLengths.putInt(e, pe.constraint.getIndex());
                                        }
                                    }
                                    pc.next();
                                    if (trace == 0) {
                                        continue;
                                    }
                                }
                                // Edges that carry no constraint get a priority strictly above
                                // every constraint priority. It is the highest priority seen (at
                                // least 1) times one more than graph.edgeCount(). For example, a
                                // maximum priority of 3 with edgeCount() equal to 10 gives 33. When
                                // assignLayers breaks cycles, the constraint edges therefore lose
                                // their weight first and the structural edges survive.
                                priority *= (graph.edgeCount() + 1);
                                break;
                            }
                            final EdgeCursor ec = graph.edges();
                            while (ec.ok()) {
                                final Edge e = ec.edge();
                                value = priorities.getInt(e);
                                if (trace != 0) {
                                    break ranked;
                                }
                                if (value == 0) {
                                    // Edges with priority 0, whether unset or from a constraint
                                    // with offset 0, get the high value too.
                                    priorities.putInt(e, priority);
                                }
                                ec.next();
                                if (trace != 0) {
                                    break;
                                }
                            }
                            // On each cycle the constraint edge with the lowest remaining priority
                            // is removed first.
                            assignLayers(graph, priorities);
                        }
                        // Without same-layer merges the method ends here.
                        value = sameLayerMerges.isEmpty() ? 1 : 0;
                    }
                    if (value != 0) {
                        return;
                    }
                    // Merges run from the highest getOffset() down, so a higher-priority merge is
                    // applied before a lower one can block it by creating a path.
                    sameLayerMerges.sort(new PendingEdgeComparator());
                    cursor = sameLayerMerges.cursor();
                    pending = 0;
                }
                // pending alternates between fetching the next merge and applying it.
                while (true) {
                    if (pending == 0) {
                        if (cursor.ok()) {
                            current = cursor.current();
                            pending = 1;
                            continue;
                        }
                        break;
                    }
                    final PendingEdge pe = (PendingEdge) current;
                    final Node n1 = representativeOf(pe.node);
                    final Node n2 = representativeOf((Node) nodesByKey.get(pe.constraint.getValue()));
                    merge: {
                        // Two nodes are merged only if they differ, the referenced node is known,
                        // and no directed path joins them either way, since such a path would
                        // become a cycle once they are one node.
                        if ((n1 != n2) && (n2 != null) && !hasPath(n1, n2)) {
                            // n2's edges are copied into lists first, because changeEdge alters
                            // the edge lists of n2 while they are walked.
                            EdgeList pl = new EdgeList(n2.outEdges());
                            final EdgeCursor ec = pl.edges();
                            while (true) {
                                if (ec.ok()) {
                                    final Edge ee = ec.edge();
                                    // Each outgoing edge keeps its target and now starts at n1.
                                    graph.changeEdge(ee, n1, ee.getTarget());
                                    ec.next();
                                    if (trace != 0) {
                                        break;
                                    }
                                    if (trace == 0) {
                                        continue;
                                    }
                                }
                                pl = new EdgeList(n2.inEdges());
                                break;
                            }
                            final EdgeCursor ec2 = pl.edges();
                            while (ec2.ok()) {
                                final Edge ee = ec2.edge();
                                graph.changeEdge(ee, ee.getSource(), n1);
                                ec2.next();
                                if (trace != 0) {
                                    break merge;
                                }
                                if (trace != 0) {
                                    break;
                                }
                            }
                            // n2's layout nodes join n1's group and now map to n1; if n2 was an
                            // anchor, n1 takes its place before n2 is removed.
                            final NodeList nl1 = (NodeList) nodeGroups.getObject(n2);
                            final NodeList nl2 = (NodeList) nodeGroups.getObject(n1);
                            retarget: {
                                if (nl1 != null) {
                                    final NodeCursor nc2 = nl1.nodes();
                                    do {
                                        if (!nc2.ok()) {
                                            break;
                                        }
                                        final Node n = nc2.node();
                                        nl2.add(n);
                                        representative.put(n, n1);
                                        nc2.next();
                                        if (trace != 0) {
                                            break retarget;
                                        }
                                    } while (trace == 0);
                                }
                                if (n2 == targetNode) {
                                    targetNode = n1;
                                }
                            }
                            if (n2 == sourceNode) {
                                sourceNode = n1;
                            }
                            graph.removeNode(n2);
                        }
                        // Advances whether or not the merge happened.
                        cursor.next();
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
     * Returns the constraint node standing for a layout node, creating one with a one-node group
     * on first request; null maps to null. Nodes of existing layers already map to their layer's
     * node.
     */
    private Node representativeOf(final Node original) {
        if (original == null) {
            return null;
        }
        Node mapped = (Node) representative.getObject(original);
        if (mapped == null) {
            // The new node starts without edges; buildConstraintEdges adds its anchor edges right
            // after.
            mapped = graph.createNode();
            representative.put(original, mapped);
            final NodeList nl = new NodeList();
            nl.add(original);
            nodeGroups.put(mapped, nl);
        }
        return mapped;
    }

    /**
     * A pending edge with all information necessary to insert a new edge into
     * the augmented graph structure for resolving layer constraints.
     */
    static class PendingEdge {
        LabelSlot constraint;
        Node node;

        PendingEdge(final Node node, final LabelSlot constraint) {
            this.node = node;
            this.constraint = constraint;
        }

        byte getDirection() {
            // The side byte of the LabelSlot: -1 or 1 for queued relative constraints, 0 for
            // same-layer merges.
            return constraint.getSide();
        }

        int getPriority() {
            // The constraint's getOffset() value, used both by PendingEdgeComparator and as the
            // priority of relative-constraint edges.
            return constraint.getOffset();
        }
    }

    /**
     * Orders objects by decreasing int values retrieved from a data provider.
     */
    static final class LayerComparator implements Comparator {
        private DataProvider layerMap;

        LayerComparator(final DataProvider layerMap) {
            // assignLayers passes the original cycle weights here.
            this.layerMap = layerMap;
        }

        /**
         * Higher values sort first, so 5 comes before 2; equal values compare as 0.
         */
        public int compare(final Object o1, final Object o2) {
            final int l1 = layerMap.getInt(o1);
            final int l2 = layerMap.getInt(o2);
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
         * A priority of 3 sorts before a priority of 1; equal priorities compare as 0.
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
