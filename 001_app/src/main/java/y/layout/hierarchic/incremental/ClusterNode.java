/*
 * Keeps one group of a nested group tree for a layered layout. `children` holds plain graph nodes
 * and nested `ClusterNode`s, and `rows` holds one list per layer rank from `minLayer` to
 * `maxLayer`, where a nested cluster is listed in every rank it spans. Most methods recurse
 * through these rows for one rank at a time. They weigh and sort entries, fix the order of sibling
 * clusters, flatten the entries into a layer path, add boundary slot nodes and remove them, and
 * feed slots and connections to a `SlotLayout`. `getRow`, and so every per-rank method, needs
 * `rows` built by `assignRows`, `resetRows` or `initRows` while `minLayer` is unchanged since.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Bounds;
import y.geom.Box;
import app.geometry.Rect;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import app.tree.GraphProperties;
import app.tree.TransitiveReduction;
import y.util.ComparatorFactory;
import app.util.GraphFactory;
import grouping.DpKeys;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class ClusterNode
{
    /**
     * Entries in first-insertion order. `members` holds the same objects, so `addChild` can reject
     * duplicates without scanning the list.
     */
    private LinkedItemList children;
    ClusterNode parent;
    Node node;
    /**
     * `minLayer` and `maxLayer` are the lowest and highest layers this cluster spans. `rows[i]`
     * belongs to rank `minLayer.getRank() + i`.
     */
    LayoutGraphContext minLayer;
    LayoutGraphContext maxLayer;
    /**
     * `totalWeight`, `unsatWeight`, `nodeCount` and `unsatCount` are rebuilt by `computeAverages`
     * for one rank and include all nested clusters. `resolveCrossings` reads `unsatCount`.
     */
    float totalWeight;
    float unsatWeight;
    int nodeCount;
    int unsatCount;
    NodeWeight[] rows;
    /**
     * Mean weight from `computeAverages`. The `sortByWeight` comparator uses it as this cluster's
     * sort key in its parent's row.
     */
    private float barycenter;
    /**
     * Index among the sibling clusters of the current row, set by `assignOrder` or
     * `resolveCrossings`. It is -1 when `assignOrder` finds the rank outside this cluster's range.
     * `compareOrder` trusts it only when it is non-negative.
     */
    int position;
    ListCell pathList;
    /**
     * Bits are sibling `index` values of the clusters that directly follow this one in the
     * transitively reduced order graph built by the parent's `computeSuccessors`.
     */
    BitSet successors;
    int index;
    int depth;
    /**
     * Marks, inside `resolveCrossings`, that this cluster's place is settled and other clusters
     * may be ordered against it.
     */
    boolean sorted;
    Rectangle2D bounds;
    double minCoord;
    double maxCoord;
    public Bounds insets;
    /**
     * `addEdges` compares the context it is given against `upperRow` and `lowerRow` by identity to
     * decide which boundary it handles. `updateLayerRange` widens both from children.
     */
    public LayoutGraphContext upperRow;
    public LayoutGraphContext lowerRow;
    GroupLayeringCoordinator context;
    HashSet members;
    private static final int EDGE_KIND_INTER = 2;
    private static final int EDGE_KIND_INTRA = 1;
    double baseOffset;
    double spacing;
    /**
     * Sort keys for the nodes `orderLayer` moves: a positive average for the front group and a
     * negated average for the back group.
     */
    HashMap edgeCosts = new HashMap();
    
    /**
     * A null `node` is accepted. `insets` and `node` then stay null, and `applyBounds` does not
     * resize anything for this cluster.
     */
    ClusterNode(final GroupLayeringCoordinator context, final Node node) {
        this.context = context;
        if (node != null) {
            this.node = node;
            final LayoutGraph graph = (LayoutGraph)node.getGraph();
            final NodeLayout nodeRealizerBridge = graph.getNodeRealizerBridge(node);
            // Copies the node's layout x, y, width and height at construction. Later moves of the
            // node do not change `insets`.
            this.insets = new Bounds(nodeRealizerBridge.getX(), nodeRealizerBridge.getY(), nodeRealizerBridge.getWidth(), nodeRealizerBridge.getHeight());
        }
        this.children = new LinkedItemList();
        this.members = new HashSet();
    }
    
    /**
     * A duplicate is ignored, so the first position of an object in `children` is kept.
     */
    void addChild(final Object o) {
        if (!this.members.contains(o)) {
            this.children.appendNode(o);
            this.members.add(o);
        }
    }
    
    /**
     * Recurses into nested clusters of the row and takes out this row's type-15 nodes that have
     * edges. It then puts them back right after the row's first entry or right before its last
     * entry. Nothing happens when this cluster has no layer range or does not span `rank`.
     */
    public void orderLayer(final LayerList list, final int rank, final LayoutContext layoutContext) {
        boolean b = false;
        if (this.minLayer == null || this.maxLayer == null) {
            return;
        }
        if (this.minLayer.getRank() > rank || this.maxLayer.getRank() < rank) {
            return;
        }
        final NodeWeight row = this.getRow(rank);
        NodeList list2 = null;
        NodeList list3 = null;
        // Both ends are read before the loop, so the row must be non-empty and start and end with
        // plain nodes. `getX` of the first and last entries gives the two reference positions.
        final int n = layoutContext.getNodeData((Node)row.firstValue()).getX();
        final int n2 = layoutContext.getNodeData((Node)row.lastValue()).getX();
        for (ListCell listCell = row.firstNode(); listCell != null; listCell = listCell.getNext()) {
            if (!(listCell.getInfo() instanceof Node)) {
                ((ClusterNode)listCell.getInfo()).orderLayer(list, rank, layoutContext);
            }
            else {
                final Node node = (Node)listCell.getInfo();
                final ConstraintInfo constraintInfo = layoutContext.getNodeData(node);
                if (constraintInfo.getType() != 15) {
                    continue;
                }
                // The lists are made, and `edgeCosts` is cleared, only on the first type-15 node,
                // so a row without one keeps its order untouched.
                if (!b) {
                    this.edgeCosts.clear();
                    list2 = new NodeList();
                    list3 = new NodeList();
                }
                b = true;
                // A type-15 node without edges is counted (`b` is set) but stays where it is.
                if (constraintInfo.getCount() <= 0) {
                    continue;
                }
                double n3 = 0.0;
                for (ListCell listCell2 = constraintInfo.getEdgeCells(); listCell2 != null; listCell2 = listCell2.getNext()) {
                    final Edge edge = (Edge)listCell2.getInfo();
                    n3 += layoutContext.getNodeData(edge.getOpposite(node)).getX();
                }
                // The mean `getX` of the edges' opposite ends. For example, ends at 2 and 6 give
                // 4. With the first entry at 0 and the last at 10, |4 - 0| = 4 < |10 - 4| = 6, so
                // the node goes to the front group with key 4.
                final double n4 = n3 / constraintInfo.getCount();
                // nodes nearer to the first slot go to the front, the others to the back
                if (Math.abs(n4 - n) < Math.abs(n2 - n4)) {
                    list2.add(node);
                    this.edgeCosts.put(node, new Double(n4));
                }
                else {
                    list3.add(node);
                    this.edgeCosts.put(node, new Double(-n4));
                }
                // The node is taken out here and put back after the loop in its new place.
                row.removeNode(listCell);
            }
        }
        if (b) {
            // Both groups are sorted ascending by their `edgeCosts` value. The back group's
            // negated keys therefore put larger averages first.
            final Comparator forValues = ComparatorFactory.forValues(GraphFactory.keyOrder(this.edgeCosts));
            list2.sort(forValues);
            list3.sort(forValues);
            while (!list2.isEmpty()) {
                // Each insert lands right after the first entry, so nodes polled later sit closer
                // to it. Keys 2 then 4 give the order first, 4-node, 2-node.
                row.insertAfter(list2.pollFirst(), row.firstNode());
            }
            while (!list3.isEmpty()) {
                // Each insert lands right before the last entry, so nodes polled later sit closer
                // to it. Averages 9 then 7 give 9-node, 7-node, last.
                row.insertBefore(list3.pollFirst(), row.lastNode());
            }
        }
    }
    
    /**
     * Sets the row's `weight` to the greatest node height in this rank, recursing into nested
     * clusters first. Each nested cluster's first and last entries are resized to that cluster's
     * weight, keeping their widths. For example, heights 20 and 35 beside a nested cluster of
     * weight 50 give 50.
     */
    void computeWidth(final LayoutGraphContext layoutGraphContext, final LayoutGraph layoutGraph) {
        final int rank = layoutGraphContext.getRank();
        final NodeWeight row = this.getRow(rank);
        // The weight is reset on every call, so it never keeps a value from an earlier pass.
        row.weight = 0.0;
        ListCell listCell = row.firstNode();
        while (listCell != null) {
            if (listCell.getInfo() instanceof Node) {
                final NodeLayout nodeRealizerBridge = layoutGraph.getNodeRealizerBridge(listCell.getInfo());
                row.weight = Math.max(row.weight, nodeRealizerBridge.getHeight());
            }
            else {
                final ClusterNode clusterNode = (ClusterNode)listCell.getInfo();
                clusterNode.computeWidth(layoutGraphContext, layoutGraph);
                final NodeWeight row2 = clusterNode.getRow(rank);
                final NodeLayout nodeRealizerBridge2 = layoutGraph.getNodeRealizerBridge(row2.firstValue());
                nodeRealizerBridge2.setSize(nodeRealizerBridge2.getWidth(), row2.weight);
                final NodeLayout nodeRealizerBridge3 = layoutGraph.getNodeRealizerBridge(row2.lastValue());
                nodeRealizerBridge3.setSize(nodeRealizerBridge3.getWidth(), row2.weight);
                row.weight = Math.max(row.weight, row2.weight);
            }
            listCell = listCell.getNext();
        }
    }
    
    /**
     * Numbers the nested clusters of row `n` from 0, left to right, skipping plain nodes, then
     * recurses with the same rank. A cluster that does not span `n` gets -1, so `compareOrder`
     * falls back to `successors`.
     */
    void assignOrder(final int n) {
        if (this.minLayer.getRank() > n || this.maxLayer.getRank() < n) {
            this.position = -1;
            return;
        }
        final LinkedItemList row = this.getRow(n);
        int position = 0;
        for (ListCell listCell = row.firstNode(); listCell != null; listCell = listCell.getNext()) {
            if (listCell.getInfo() instanceof ClusterNode) {
                final ClusterNode clusterNode = (ClusterNode)listCell.getInfo();
                clusterNode.position = position++;
                clusterNode.assignOrder(n);
            }
        }
    }
    
    /**
     * Builds a throwaway order graph over the direct child clusters. In each rank, every cluster
     * gets an edge to the next cluster to its right, with plain nodes in between ignored. It
     * throws when two clusters appear in opposite orders or when any longer cycle exists. It
     * changes no state of this cluster.
     */
    void groupByLayer() {
        final Graph graph = new Graph();
        final NodeMap nodeMap = graph.createNodeMap();
        if (this.minLayer == null || this.maxLayer == null) {
            return;
        }
        final int rank = this.minLayer.getRank();
        final int rank2 = this.maxLayer.getRank();
        // One graph node per cluster across all ranks, so orders seen in different layers meet in
        // the same graph.
        final HashMap<Object, Node> hashMap = new HashMap<Object, Node>();
        for (int i = rank; i <= rank2; ++i) {
            final LinkedItemList row = this.getRow(i);
            Node first = null;
            ClusterNode clusterNode = null;
            for (ListCell listCell = row.firstNode(); listCell != null; listCell = listCell.getNext()) {
                final Object info = listCell.getInfo();
                if (!(info instanceof ClusterNode)) {
                    continue;
                }
                final ClusterNode clusterNode2 = (ClusterNode)info;
                Node node = hashMap.get(clusterNode2);
                if (node == null) {
                    node = graph.createNode();
                    hashMap.put(clusterNode2, node);
                    nodeMap.put(node, clusterNode2);
                }
                // The edge check keeps the graph free of duplicate edges. The reverse check
                // catches a two-cluster contradiction early, with both clusters named in the
                // message.
                if (first != null && first.getEdgeTo(node) == null) {
                    if (node.getEdgeTo(first) != null) {
                        throw new IllegalStateException("grouping inconsistent " + clusterNode + " <-- " + clusterNode2);
                    }
                    graph.createEdge(first, node);
                }
                first = node;
                clusterNode = clusterNode2;
            }
        }
        if (GraphProperties.hasCycle(graph)) {
            throw new IllegalStateException("grouping inconsistent");
        }
    }
    
    /**
     * Writes the plain nodes of row `n`, with nested clusters expanded in place, into consecutive
     * cells starting at `listCell`, overwriting their info. It returns the cell after the last one
     * written. The chain must have enough cells. For example, a row [a, C, d], where C's row is
     * [b, c], writes a, b, c, d.
     */
    ListCell collectNodes(final int n, final ListCell listCell) {
        ListCell listCell2 = listCell;
        for (ListCell listCell3 = this.getRow(n).firstNode(); listCell3 != null; listCell3 = listCell3.getNext()) {
            final Object info = listCell3.getInfo();
            if (info instanceof ClusterNode) {
                listCell2 = ((ClusterNode)info).collectNodes(n, listCell2);
            }
            else {
                final Node node = (Node)info;
                listCell2.setInfo((Object)node);
                listCell2 = listCell2.getNext();
            }
        }
        return listCell2;
    }
    
    /**
     * Builds the same left-to-right order graph as `groupByLayer`, giving each child cluster a
     * dense `index` in first-seen order. It then removes implied edges and stores each child's
     * direct successors as bits over those indexes, and recurses into each child. The indexes are
     * meaningful only among siblings.
     */
    void computeSuccessors() {
        if (this.minLayer == null || this.maxLayer == null) {
            return;
        }
        final Graph graph = new Graph();
        final NodeMap nodeMap = graph.createNodeMap();
        final int rank = this.minLayer.getRank();
        final int rank2 = this.maxLayer.getRank();
        int n = 0;
        final HashMap<Object, Node> hashMap = new HashMap<Object, Node>();
        for (int i = rank; i <= rank2; ++i) {
            final LinkedItemList row = this.getRow(i);
            Node first = null;
            for (ListCell listCell = row.firstNode(); listCell != null; listCell = listCell.getNext()) {
                final Object info = listCell.getInfo();
                if (!(info instanceof ClusterNode)) {
                    continue;
                }
                final ClusterNode clusterNode = (ClusterNode)info;
                Node node = hashMap.get(clusterNode);
                if (node == null) {
                    node = graph.createNode();
                    hashMap.put(clusterNode, node);
                    nodeMap.put(node, clusterNode);
                    clusterNode.index = n++;
                }
                if (first != null && first.getEdgeTo(node) == null) {
                    graph.createEdge(first, node);
                }
                first = node;
            }
        }
        // After reduction only direct successors remain. A->B, B->C and A->C become A->B->C, so
        // A's bits hold B only, and `compareOrder(A, C)` yields 0 when positions are unknown.
        TransitiveReduction.reduce(graph);
        final NodeCursor nodeCursor = graph.nodeCursor();
        while (nodeCursor.valid()) {
            final Node node2 = nodeCursor.current();
            final ClusterNode clusterNode2 = (ClusterNode)nodeMap.getObject(node2);
            clusterNode2.successors = new BitSet(graph.nodeCount());
            for (Edge edge = node2.firstOutEdge(); edge != null; edge = edge.getNextOut()) {
                final ClusterNode clusterNode3 = (ClusterNode)nodeMap.getObject(edge.getTarget());
                clusterNode2.successors.set(clusterNode3.index);
            }
            clusterNode2.computeSuccessors();
            nodeCursor.next();
        }
    }
    
    /**
     * Places clusters with no unsatisfied weight relative to the fixed clusters of row `n`, then
     * renumbers positions and recurses. `computeAverages` must have run for this rank, since
     * `unsatCount` decides which clusters are fixed at the start.
     */
    void resolveCrossings(final int n, final DataProvider dataProvider) {
        final LinkedItemList row = this.getRow(n);
        for (ListCell listCell = row.firstNode(); listCell != null; listCell = listCell.getNext()) {
            final Object info = listCell.getInfo();
            if (info instanceof ClusterNode) {
                final ClusterNode clusterNode = (ClusterNode)info;
                // Clusters with `unsatCount > 0` keep their spot and act as anchors. The rest
                // start unplaced.
                clusterNode.sorted = (clusterNode.unsatCount > 0);
            }
        }
        // move each unplaced cluster next to the placed clusters it must precede or follow
        ListCell listCell2 = row.firstNode();
        while (listCell2 != null) {
            final Object info2 = listCell2.getInfo();
            if (info2 instanceof ClusterNode) {
                final ClusterNode clusterNode2 = (ClusterNode)info2;
                if (!clusterNode2.sorted) {
                    ListCell listCell3 = null;
                    // Scans left until a settled cluster that must come before this one. It
                    // remembers the leftmost settled cluster this one must precede, and moves
                    // before it if one is found.
                    ListCell listCell4 = listCell2.getPrev();
                    while (listCell4 != null) {
                        if (listCell4.getInfo() instanceof ClusterNode) {
                            final ClusterNode other = (ClusterNode)listCell4.getInfo();
                            final int order = other.sorted ? clusterNode2.compareOrder(other) : 0;
                            if (order > 0) {
                                break;
                            }
                            if (order < 0) {
                                listCell3 = listCell4;
                            }
                        }
                        listCell4 = listCell4.getPrev();
                    }
                    if (listCell3 != null) {
                        // The old successor is saved before moving. A cell moved left is not seen
                        // again, and a cell moved right is skipped later because it is already
                        // marked sorted.
                        final ListCell next = listCell2.getNext();
                        row.removeNode(listCell2);
                        row.linkBefore(listCell2, listCell3);
                        listCell2 = next;
                        clusterNode2.sorted = true;
                        continue;
                    }
                    // Otherwise scans right until a settled cluster that must come after this one.
                    // It remembers the rightmost settled cluster this one must follow, and moves
                    // after it.
                    ListCell listCell5 = listCell2.getNext();
                    while (listCell5 != null) {
                        if (listCell5.getInfo() instanceof ClusterNode) {
                            final ClusterNode other = (ClusterNode)listCell5.getInfo();
                            final int order = other.sorted ? clusterNode2.compareOrder(other) : 0;
                            if (order < 0) {
                                break;
                            }
                            if (order > 0) {
                                listCell3 = listCell5;
                            }
                        }
                        listCell5 = listCell5.getNext();
                    }
                    if (listCell3 != null) {
                        final ListCell next = listCell2.getNext();
                        row.removeNode(listCell2);
                        row.linkAfter(listCell2, listCell3);
                        listCell2 = next;
                        clusterNode2.sorted = true;
                        continue;
                    }
                    // With no ordering constraint found, the cluster stays in place but becomes an
                    // anchor for clusters still to be placed.
                    clusterNode2.sorted = true;
                }
            }
            listCell2 = listCell2.getNext();
        }
        // Positions are recounted after all moves, so nested calls and later `compareOrder` calls
        // see the new order.
        int n3 = 0;
        for (ListCell listCell7 = row.firstNode(); listCell7 != null; listCell7 = listCell7.getNext()) {
            final Object info3 = listCell7.getInfo();
            if (info3 instanceof ClusterNode) {
                final ClusterNode clusterNode3 = (ClusterNode)info3;
                clusterNode3.position = n3++;
                clusterNode3.resolveCrossings(n, dataProvider);
            }
        }
    }
    
    // negative if this cluster comes before the other one, positive if after, 0 if unknown
    int compareOrder(final ClusterNode clusterNode) {
        // When both positions are known the difference decides. For example, positions 1 and 4
        // give -3. Otherwise only a direct successor bit decides, either way.
        if (this.position >= 0 && clusterNode.position >= 0) {
            return this.position - clusterNode.position;
        }
        if (this.successors != null && clusterNode.successors != null) {
            if (this.successors.get(clusterNode.index)) {
                return -1;
            }
            if (clusterNode.successors.get(this.index)) {
                return 1;
            }
        }
        return 0;
    }
    
    // widens the layer range and the upper and lower rows to those of the child clusters
    void updateLayerRange() {
        // Children are updated first, so ranges of deeper clusters reach this one. Values only
        // widen and never shrink, and a null value takes the child's.
        for (Object next : this.children) {
            if (!(next instanceof ClusterNode)) {
                continue;
            }
            final ClusterNode clusterNode = (ClusterNode)next;
            clusterNode.updateLayerRange();
            if (clusterNode.minLayer != null && (this.minLayer == null || clusterNode.minLayer.getRank() < this.minLayer.getRank())) {
                this.minLayer = clusterNode.minLayer;
            }
            if (clusterNode.upperRow != null && (this.upperRow == null || clusterNode.upperRow.getRank() < this.upperRow.getRank())) {
                this.upperRow = clusterNode.upperRow;
            }
            if (clusterNode.maxLayer != null && (this.maxLayer == null || clusterNode.maxLayer.getRank() > this.maxLayer.getRank())) {
                this.maxLayer = clusterNode.maxLayer;
            }
            // The negated form skips unless the child's `lowerRow` has a greater rank, or this one
            // has none.
            if (clusterNode.lowerRow == null || this.lowerRow != null && clusterNode.lowerRow.getRank() <= this.lowerRow.getRank()) {
                continue;
            }
            this.lowerRow = clusterNode.lowerRow;
        }
    }
    
    /**
     * Sizes group nodes bottom-up. Each nested cluster is resized before its node joins this
     * cluster's list, so the computed box encloses nested groups at their final size.
     */
    void applyBounds(final LayoutGraph layoutGraph) {
        final NodeList list = new NodeList();
        for (Object next : this.children) {
            if (next instanceof Node) {
                list.add(next);
            }
            else {
                final ClusterNode clusterNode = (ClusterNode)next;
                clusterNode.applyBounds(layoutGraph);
                list.add((Object)clusterNode.node);
            }
        }
        // A cluster without a node, as built with null, only recurses.
        if (this.node != null) {
            final Rectangle2D computeBounds = LayoutUtils.computeBounds(layoutGraph, list.toArray());
            layoutGraph.setSize(this.node, computeBounds.getWidth(), computeBounds.getHeight());
            layoutGraph.setLocation(this.node, computeBounds.getX(), computeBounds.getY());
        }
    }
    
    /**
     * Makes one empty row per rank in the inclusive range and discards any earlier rows. For
     * example, ranks 3 to 5 give 3 rows at indexes 0 to 2.
     */
    private void initRows() {
        final int rank = this.minLayer.getRank();
        final int rank2 = this.maxLayer.getRank();
        this.rows = new NodeWeight[rank2 - rank + 1];
        for (int i = rank; i <= rank2; ++i) {
            this.rows[i - rank] = new NodeWeight();
        }
    }
    
    /**
     * Same rebuild as `initRows`: every row is replaced by an empty list and previous order is
     * lost.
     */
    void resetRows() {
        final int rank = this.minLayer.getRank();
        final int rank2 = this.maxLayer.getRank();
        this.rows = new NodeWeight[rank2 - rank + 1];
        for (int i = rank; i <= rank2; ++i) {
            this.rows[i - rank] = new NodeWeight();
        }
    }
    
    /**
     * Rebuilds the rows, then places each node in its layer's row. A nested cluster goes into
     * every row of its own range after its own rows are filled. `getRow(j)` needs the child's
     * range inside this one's, as `updateLayerRange` makes it.
     */
    void assignRows(final LayerList list, final LayoutContext layoutContext, final SequenceOrderer sequenceOrderer) {
        if (this.minLayer == null || this.maxLayer == null) {
            return;
        }
        final int rank = this.minLayer.getRank();
        final int rank2 = this.maxLayer.getRank();
        this.rows = new NodeWeight[rank2 - rank + 1];
        for (int i = rank; i <= rank2; ++i) {
            this.rows[i - rank] = new NodeWeight();
        }
        for (Object next : this.children) {
            if (next instanceof Node) {
                final Node node = (Node)next;
                // Skips nodes no longer in a graph, and nodes that `resolveNode` maps to another
                // cluster.
                if (node.getGraph() == null || sequenceOrderer.resolveNode(node) != this) {
                    continue;
                }
                final int layer = layoutContext.getNodeData(node).getLayer();
                if (this.minLayer.getRank() > layer || this.maxLayer.getRank() < layer) {
                    continue;
                }
                this.getRow(layer).add(node);
            }
            else {
                final ClusterNode clusterNode = (ClusterNode)next;
                if (clusterNode.minLayer == null || clusterNode.maxLayer == null) {
                    continue;
                }
                clusterNode.assignRows(list, layoutContext, sequenceOrderer);
                final int rank3 = clusterNode.minLayer.getRank();
                final int rank4 = clusterNode.maxLayer.getRank();
                for (int j = rank3; j <= rank4; ++j) {
                    this.getRow(j).add((Object)clusterNode);
                }
            }
        }
    }
    
    /**
     * Fills the barycenters for rank `n`, then sorts the row recursively. A cluster is keyed by
     * its barycenter and a plain node by `nodeWeight[index]`. Equal keys compare as 0.
     */
    void sortByWeight(final int n, final float[] nodeWeight, final DataProvider dataProvider, final LayoutContext layoutContext) {
        this.computeAverages(n, nodeWeight, dataProvider);
        this.sortWithComparator(n, new Comparator() {
            public int compare(final Object o, final Object o2) {
                final float n = (o instanceof ClusterNode) ? ((ClusterNode)o).barycenter : nodeWeight[((Node)o).getIndex()];
                final float n2 = (o2 instanceof ClusterNode) ? ((ClusterNode)o2).barycenter : nodeWeight[((Node)o2).getIndex()];
                return (n < n2) ? -1 : ((n > n2) ? 1 : 0);
            }
        }, layoutContext);
    }
    
    /**
     * After sorting and recursing, the last type-12 node seen is moved to the front of the row and
     * the last type-13 node to the end. If a row has two of a type, only the later one is moved.
     */
    private void sortWithComparator(final int n, final Comparator comparator, final LayoutContext layoutContext) {
        final LinkedItemList row = this.getRow(n);
        row.sort(comparator);
        ListCell listCell = null;
        ListCell listCell2 = null;
        for (ListCell next = row.firstNode(); next != null; next = next.getNext()) {
            final Object info = next.getInfo();
            if (info instanceof ClusterNode) {
                ((ClusterNode)next.getInfo()).sortWithComparator(n, comparator, layoutContext);
            }
            else {
                final byte type = layoutContext.getNodeData((Node)next.getInfo()).getType();
                if (type == 12) {
                    listCell = next;
                }
                else if (type == 13) {
                    listCell2 = next;
                }
            }
        }
        if (listCell != null && listCell != row.firstNode()) {
            row.removeNode(listCell);
            row.linkBefore(listCell, row.firstNode());
        }
        if (listCell2 != null && listCell2 != row.lastNode()) {
            row.removeNode(listCell2);
            row.linkAfter(listCell2, row.lastNode());
        }
    }
    
    /**
     * Maps a rank to its row. A rank outside `minLayer..maxLayer` falls outside the array and
     * throws.
     */
    NodeWeight getRow(final int n) {
        return this.rows[n - this.minLayer.getRank()];
    }
    
    /**
     * Splits the row's nodes, nested ones included, into those the provider marks false
     * (unsatisfied) and the rest, summing their weights from `array`. A null provider counts every
     * node as satisfied.
     */
    private void computeAverages(final int n, final float[] array, final DataProvider dataProvider) {
        this.unsatWeight = 0.0f;
        this.totalWeight = 0.0f;
        this.unsatCount = 0;
        this.nodeCount = 0;
        for (Object next : this.getRow(n)) {
            if (next instanceof ClusterNode) {
                final ClusterNode clusterNode = (ClusterNode)next;
                clusterNode.computeAverages(n, array, dataProvider);
                this.totalWeight += clusterNode.totalWeight;
                this.nodeCount += clusterNode.nodeCount;
                this.unsatWeight += clusterNode.unsatWeight;
                this.unsatCount += clusterNode.unsatCount;
            }
            else {
                final Node node = (Node)next;
                if (dataProvider != null && !dataProvider.getBoolean(node)) {
                    ++this.unsatCount;
                    this.unsatWeight += array[node.getIndex()];
                }
                else {
                    ++this.nodeCount;
                    this.totalWeight += array[node.getIndex()];
                }
            }
        }
        // The unsatisfied mean wins whenever there is one. Unsatisfied weights 2 and 4 give 3,
        // whatever the other nodes weigh. An empty row gives 0.
        if (this.unsatCount > 0) {
            this.barycenter = this.unsatWeight / this.unsatCount;
        }
        else if (this.nodeCount > 0) {
            this.barycenter = this.totalWeight / this.nodeCount;
        }
        else {
            this.barycenter = 0.0f;
        }
    }
    
    /**
     * Walks this rank's path in step with the row, with `listCell` as the cursor. Each plain node
     * advances the cursor by one cell, so the path must list the row's flattened nodes in the same
     * order, as `collectNodes` writes them. Around each nested cluster it adds slots of kinds 12
     * and 13 to the path and to that cluster's row. It returns the cursor past this cluster's
     * entries.
     */
    ListCell chainEdges(final LayoutGraphContext layoutGraphContext, ListCell listCell, final DummyNodeFactory dummyNodeFactory, final SequenceOrderer sequenceOrderer) {
        if (this.minLayer == null || this.minLayer.getRank() > layoutGraphContext.getRank()) {
            return listCell;
        }
        if (this.maxLayer == null || this.maxLayer.getRank() < layoutGraphContext.getRank()) {
            return listCell;
        }
        final LinkedItemList path = layoutGraphContext.getPath();
        final NodeWeight row = this.getRow(layoutGraphContext.getRank());
        boolean b = true;
        // Slots are not added when this row already starts with a type-12 node and ends with a
        // type-13 node. In that case children are only recursed into.
        if (row.size() > 1 && row.firstValue() instanceof Node && row.lastValue() instanceof Node) {
            final ConstraintInfo constraintInfo = sequenceOrderer.nodeInfo.getNodeData((Node)row.firstValue());
            final ConstraintInfo constraintInfo2 = sequenceOrderer.nodeInfo.getNodeData((Node)row.lastValue());
            if (constraintInfo.getType() == 12 && constraintInfo2.getType() == 13) {
                b = false;
            }
        }
        for (ListCell next = row.firstNode(); next != null; next = next.getNext()) {
            final Object info = next.getInfo();
            if (info instanceof ClusterNode) {
                final ClusterNode clusterNode = (ClusterNode)info;
                if (b) {
                    final Node slot = dummyNodeFactory.getSlot(clusterNode.node, layoutGraphContext, (byte)12);
                    path.insertBefore(slot, listCell);
                    listCell = clusterNode.chainEdges(layoutGraphContext, listCell, dummyNodeFactory, sequenceOrderer);
                    final Node slot2 = dummyNodeFactory.getSlot(clusterNode.node, layoutGraphContext, (byte)13);
                    // A null cursor means the cluster reached the end of the path, so the closing
                    // slot is appended.
                    if (listCell != null) {
                        path.insertBefore(slot2, listCell);
                    }
                    else {
                        path.appendNode(slot2);
                    }
                    // The slots are added to the row after the recursive call, so they do not take
                    // part in the cluster's own walk of the path.
                    clusterNode.getRow(layoutGraphContext.getRank()).prependNode(slot);
                    clusterNode.getRow(layoutGraphContext.getRank()).appendNode(slot2);
                    sequenceOrderer.attach(slot, clusterNode);
                    sequenceOrderer.attach(slot2, clusterNode);
                }
                else {
                    listCell = clusterNode.chainEdges(layoutGraphContext, listCell, dummyNodeFactory, sequenceOrderer);
                }
            }
            else {
                listCell = listCell.getNext();
            }
        }
        return listCell;
    }
    
    /**
     * Removes every type-12 and type-13 node from the children, from `members` and from each row,
     * recursing into nested clusters through `children`.
     */
    public void removeDummyNodes(final LayoutContext layoutContext) {
        final Iterator iterator = this.children.iterator();
        while (iterator.hasNext()) {
            final Object next = iterator.next();
            if (next instanceof Node) {
                final ConstraintInfo constraintInfo = layoutContext.getNodeData((Node)next);
                if (constraintInfo.getType() != 12 && constraintInfo.getType() != 13) {
                    continue;
                }
                iterator.remove();
                this.members.remove(next);
            }
            else {
                ((ClusterNode)next).removeDummyNodes(layoutContext);
            }
        }
        // Rows are null when they were never built, and then only the children are cleaned.
        if (this.rows == null) {
            return;
        }
        for (int n = 0; n < this.rows.length; ++n) {
            final LinkedItemList list = this.rows[n];
            for (ListCell next2 = list.firstNode(); next2 != null; next2 = next2.getNext()) {
                if (next2.getInfo() instanceof Node) {
                    final ConstraintInfo constraintInfo2 = layoutContext.getNodeData((Node)next2.getInfo());
                    if (constraintInfo2.getType() != 12 && constraintInfo2.getType() != 13) {
                        continue;
                    }
                    list.removeNode(next2);
                }
            }
        }
    }
    
    /**
     * For one rank, `b` true handles this cluster's `upperRow` and false handles its `lowerRow`.
     * Matching nested clusters are connected as kind 2, the value of `EDGE_KIND_INTER`: parent
     * then child for the upper row, child then parent for the lower. Each type-12/type-13 pair in
     * the row adds a slot, and each edge of a type-15 node is connected as kind 1.
     */
    public void addEdges(final SlotLayout slotLayout, final LayoutGraphContext layoutGraphContext, final boolean b, final double distance) {
        final LayoutContext layoutContext = this.context.layoutContext;
        final LayoutGraph graph = this.context.graph;
        final NodeWeight row = this.getRow(layoutGraphContext.getRank());
        Node node = null;
        for (ListCell next = row.firstNode(); next != null; next = next.getNext()) {
            final Object info = next.getInfo();
            if (info instanceof ClusterNode) {
                final ClusterNode clusterNode = (ClusterNode)info;
                clusterNode.addEdges(slotLayout, layoutGraphContext, b, distance);
                if (b && this.upperRow == layoutGraphContext) {
                    slotLayout.connect(this, clusterNode, 2);
                }
                else {
                    if (b || this.lowerRow != layoutGraphContext) {
                        continue;
                    }
                    slotLayout.connect(clusterNode, this, 2);
                }
            }
            else {
                final Node node2 = (Node)info;
                final ConstraintInfo constraintInfo = layoutContext.getNodeData(node2);
                if (b && this.upperRow == layoutGraphContext) {
                    // Remembers the latest type-12 node. The type-13 branch reads its geometry, so
                    // a type-12 node must come earlier in the row.
                    if (constraintInfo.getType() == 12) {
                        node = node2;
                    }
                    if (constraintInfo.getType() == 13) {
                        // The slot spans from the right edge of the type-12 node to the left x of
                        // the type-13 node.
                        final double n = graph.getX(node) + graph.getWidth(node);
                        final double x = graph.getX(node2);
                        final Node node3 = constraintInfo.getNode();
                        final Box box = this.context.getBox(node3);
                        final PenaltyWeights weights = layoutContext.getNodeData(node3).getWeights();
                        final double n2 = (weights != null) ? weights.getLast() : 0.0;
                        final SlotLayout.Slot addSlot = slotLayout.addSlot(this, 0.0, Math.max(n2, this.context.getSpacing()), box.left, n, !b, x, !b);
                        // Offset from the higher of the two node centers. Centers 40 and 50 with
                        // `distance` 5 give 45.
                        addSlot.distance = Math.min(graph.getCenterY(node), graph.getCenterY(node2)) + distance;
                    }
                    if (constraintInfo.getType() != 15) {
                        continue;
                    }
                    for (ListCell listCell = constraintInfo.getEdgeCells(); listCell != null; listCell = listCell.getNext()) {
                        slotLayout.connect((Edge)listCell.getInfo(), this, 1);
                    }
                }
                else if (!b && this.lowerRow == layoutGraphContext) {
                    if (constraintInfo.getType() == 12) {
                        node = node2;
                    }
                    if (constraintInfo.getType() == 13) {
                        final double n3 = graph.getX(node) + graph.getWidth(node);
                        final double x2 = graph.getX(node2);
                        final Node node4 = constraintInfo.getNode();
                        final Box box2 = this.context.getBox(node4);
                        final PenaltyWeights weights2 = layoutContext.getNodeData(node4).getWeights();
                        final double max = Math.max((weights2 != null) ? weights2.getLast() : 0.0, this.context.getSpacing());
                        // The lower slot uses the owner's box width, and its offset starts from
                        // `baseOffset`.
                        final SlotLayout.Slot addSlot2 = slotLayout.addSlot(this, 0.0, box2.width, max, n3, !b, x2, !b);
                        final DataProvider dataProvider = graph.getDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY);
                        if (dataProvider != null) {
                            final Rect rect = (Rect)dataProvider.getObject(this.node);
                            if (rect != null) {
                                // When minimum bounds exist for this cluster's node, their y is
                                // added to `baseOffset`.
                                addSlot2.offset = this.baseOffset + rect.y;
                            }
                            else {
                                addSlot2.offset = this.baseOffset;
                            }
                        }
                        else {
                            addSlot2.offset = this.baseOffset;
                        }
                    }
                    if (constraintInfo.getType() != 15) {
                        continue;
                    }
                    for (ListCell listCell2 = constraintInfo.getEdgeCells(); listCell2 != null; listCell2 = listCell2.getNext()) {
                        slotLayout.connect(this, (Edge)listCell2.getInfo(), 1);
                    }
                }
            }
        }
    }
    
    /**
     * Returns the internal list itself, not a copy, so changes made through it bypass `members`.
     */
    public Collection getChildren() {
        return this.children;
    }
}
