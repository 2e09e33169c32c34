package y.layout.hierarchic.incremental;

import app.geometry.Margins;
import app.geometry.Rect;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.grouping.LayoutContext;
import grouping.DpKeys;
import app.tree.GraphComponents;
import app.util.GraphFactory;
import app.util.GraphHider;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Layering algorithm that assigns the layers of each connected component
 * of a given graph so that the width-height ratio of the overall layout is
 * as close to a user-settable parameter as possible.
 */
public class AspectRatioLayerer implements LayoutStage {
    private static final int ZERO = 0, ONE = 1;

    private LayoutGraph graph;
    private double aspectRatio = ONE;
    private boolean sizeAware = true;
    private LayoutStage layerer;

    private static final double GAP = 30.0;
    private static final double SPACING = 30.0;
    private static final Margins EMPTY_INSETS = new Margins(0, 0, 0, 0);


    /**
     * Decides whether <samp>proposal</samp> is closer to the
     * target ratio than <samp>current</samp>.
     */
    private boolean isCloserRatio(
            double proposal, double current) {
        // The deviation is measured as a factor of at least 1 on either side of the target, so
        // being twice too wide counts the same as being twice too tall: with target 2.0, ratios
        // 4.0 and 1.0 both give 2.0. A zero ratio yields an infinite deviation.
        double proposalDiff = (proposal > aspectRatio)
                ? proposal / aspectRatio
                : aspectRatio / proposal;
        double currentDiff = (current > aspectRatio)
                ? current / aspectRatio
                : aspectRatio / current;
        // Ties count as not closer, so callers keep the earliest offset that reaches the best
        // deviation.
        return proposalDiff < currentDiff;
    }


    public AspectRatioLayerer(LayoutStage layerer) {
        this.layerer = layerer;
    }


    /**
     * Returns the layering algorithm currently used to assign nodes to their layers.
     */
    public LayoutStage getLayerer() {
        return layerer;
    }


    /**
     * Specifies the layering algorithm that should be applied to determine the layer constraints
     * within each component of the graph.
     *
     * @param layerer  the layering algorithm to use for assigning layers to the nodes of each
     *                 graph component.
     */
    public void setLayerer(LayoutStage layerer) {
        if (layerer == null) {
            throw new NullPointerException();
        }
        this.layerer = layerer;
    }


    /**
     * Returns whether or not the node sizes are taken into account.
     * <p>The default is <code>true</code>.</p>
     */
    public boolean isSizeAware() {
        return sizeAware;
    }


    /**
     * Specifies whether or not this layerer should take into account the node sizes specified
     * in the graph.
     * <br>
     * Setting the value to <code>false</code> will make this algorithm assume
     * that all nodes have the same size, independent of their actual node size.
     * <p>
     * The default value is <code>true</code>.
     * </p>
     *
     * @param sizeAware  Determines if varying node sizes should be part of the aspect ratio
     *                   calculations.
     */
    public void setSizeAware(boolean sizeAware) {
        this.sizeAware = sizeAware;
    }


    /**
     * Returns the target aspect ratio (width/height) that should be satisfied as closely as possible.
     */
    public double getAspectRatio() {
        return aspectRatio;
    }


    /**
     * Specifies a target aspect ratio (width/height) that should be satisfied as closely as possible.
     * <p>
     * The default ratio is <code>1.0</code>.
     * </p>
     *
     * @param aspectRatio the target aspect ratio to aim for.
     */
    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }


    /**
     * Check whether there is enabled grouping support available for the layout graph.
     *
     * @param graph the layout graph
     */
    private boolean hasGroupingSupport(LayoutGraph graph) {
        DataProvider dGroupingSupport =
            graph.getDataProvider("AspectRatioComponentLayerer.GROUPING_SUPPORT");
        if (dGroupingSupport == null) {
            return false;
        }
        GroupingSupport grouping = (GroupingSupport) dGroupingSupport.get(graph);
        return grouping != null && grouping.isEnabled();
    }


    // Returns the insets registered for a given node, or empty insets if there are none
    private Margins getBounds(Node n) {
        Margins ret;
        if (n == null) {
            ret = EMPTY_INSETS;
        } else {
            DataProvider bounds = graph.getDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY);
            ret = bounds == null ? null : Margins.of(bounds.get(n));
            if (ret == null) {
                ret = EMPTY_INSETS;
            }
        }
        return ret;
    }


    /**
     * Layer assignment is performed component-wise and in the end the components are arranged by
     * using several heuristics in a way so that the overall layout's size ratio is as close as
     * possible at the user-given parameter.
     * <p>
     * If the graph provides an enabled grouping support under the data provider key
     * <samp>"AspectRatioComponentLayerer.GROUPING_SUPPORT"</samp>, the components are
     * arranged within their group nodes.
     * </p>
     * @see #isSizeAware()
     */
    public void applyWithRouting(LayoutGraph graph, LayerList layers, y.layout.hierarchic.incremental.LayoutContext context) {
        this.graph = graph;
        final boolean useGrouping = hasGroupingSupport(graph);

        final LayoutStage layerer = getLayerer();

        final NodeMap nodeIndex = graph.createNodeMap();
        final int componentCount = GraphComponents.labelComponents(graph, nodeIndex);

        // an empty graph has nothing to assign
        if (componentCount == ZERO) {
            return;
        }

        // a single component: delegate directly to the layerer
        if (componentCount == ONE) {
            layerer.doLayout(graph, layers, context);
            return;
        }

        // Create representatives for each component of the graph
        final GroupComponent[] components = new GroupComponent[componentCount];
        // Component labels from labelComponents run from 0 to componentCount - 1, so every slot of
        // the array is filled by the first node carrying that label.
        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            Node n = nc.current();
            int index = nodeIndex.getInt(n);
            if (components[index] == null) {
                components[index] = new GroupComponent(n, index);
            } else {
                components[index].addNode(n);
            }
        }

        // calculate layering for each component
        final GraphHider gh = new GraphHider(graph, nodeIndex);
        for (int i = 0; i < components.length; i++) {
            final GroupComponent comp = components[i];

            // hide the non-component nodes
            gh.deleteGroup(comp.getIndex());

            // assign the layers on the component
            comp.setLayers(layers.copy());
            layerer.doLayout(graph, comp.getLayers(), context);
        }
        // All nodes hidden during the component loop are restored here, before the components are
        // placed.
        gh.pruneAll();


        // sort array of components by their size
        Arrays.sort(components, new SizeComparator());

        // arrange components and place them adequately
        // this arranger computes the best placement according to the aspect ratio
        final Placement placer = new Placement();
        final LayerList groupedLayers;
        if (useGrouping) {
            // With grouping, placement works on a copy; the final layers are rebuilt below from
            // the renumbered indices, so the caller's list must not be filled twice.
            groupedLayers = layers.copy();
        } else {
            groupedLayers = layers;
        }
        for (int i = 0; i < components.length; i++) {
            // Order matters: each placement sees the widths and heights left by the earlier,
            // larger components.
            placer.placeComponent(components[i], groupedLayers);
        }

        if (useGrouping) {
            // record the layer index of each node in the arranged layering
            final NodeMap layerIndices = GraphFactory.createNodeMap();
            for (int i = 0; i < groupedLayers.size(); i++) {
                final NodeList layerNodes = groupedLayers.getLayer(i).getNodes();
                for (NodeCursor nc = layerNodes.nodeCursor(); nc.ok(); nc.next()) {
                    layerIndices.setInt(nc.current(), i);
                }
            }
            final NodeList nodes = new NodeList(graph.nodeCursor());
            final GroupingSupport grouping =
                (GroupingSupport) graph.getDataProvider(
                "AspectRatioComponentLayerer.GROUPING_SUPPORT").get(graph);
            grouping.begin();
            final LayoutContext la = new LayoutContext(graph);

            // First, construct a representative for each group node
            final NodeList groups = collectGroupNodes(la);

            // Groups are built before any of them is laid out, because computeLayerRange and
            // fillCells look up nested groups through this map.
            final NodeMap group2Group = GraphFactory.createNodeMap();
            for (NodeCursor nc = groups.nodeCursor(); nc.ok(); nc.next()) {
                Node n = nc.current();
                group2Group.put(n, new Group(n, la));
            }

            // Now construct a root group and distribute the components

            Group rootGroup = new Group(la.getRoot(), la);
            // distribute the content of components to their containing group nodes.
            distributeGroups(components, la, rootGroup, group2Group);

            // Now, lay out each group
            for (NodeCursor groupCursor = groups.nodeCursor(); groupCursor.ok(); groupCursor
                    .next()) {
                Group group = (Group) group2Group.get(groupCursor.current());
                group.layoutGroup(layerIndices, group2Group);
            }
            // finally, also the root group
            rootGroup.layoutGroup(layerIndices, group2Group);

            nodes.sort(new Comparator() {

                public int compare(Object arg0, Object arg1) {
                    // Integer subtraction is used as the comparison; it orders nodes ascending by
                    // their arranged layer index.
                    return layerIndices.getInt(arg0) - layerIndices.getInt(arg1);

                }

            });

            // renumber the layer indices consecutively
            int currentIndex = 0;
            // nodes.first() is read without a check; this branch is only reached with at least
            // two components, so the graph has nodes here.
            int prevId = layerIndices.getInt(nodes.first());

            NodeCursor nc = nodes.nodeCursor();
            for (; nc.ok(); nc.next()) {
                Node n = nc.current();
                int nextId = layerIndices.getInt(n);
                // Gaps in the index sequence are closed: for example indices 0, 0, 3, 5 become 0,
                // 0, 1, 2, so no empty layer remains in the result.
                if (nextId != prevId) {
                    currentIndex++;
                    prevId = nextId;
                }
                layerIndices.setInt(n, currentIndex);
            }
            for (int i = 0; i <= currentIndex; i++) {
                // Layers beyond the size of the arranged layering get the value 0.
                layers.assignAt(
                        i < groupedLayers.size() ? groupedLayers.getLayer(i).getValue() : 0, i);

            }
            nc = nodes.nodeCursor();
            for (; nc.ok(); nc.next()) {
                Node n = nc.current();
                int index = layerIndices.getInt(n);
                LayoutGraphContext layer = layers.getLayer(index);
                layer.addNode(n);
            }
            la.finish();
            grouping.end();
        }
    }

    /**
     * Collects the group nodes among the neighbors of the root, in reverse order.
     *
     * @param la the layer assignment information
     */
    private NodeList collectGroupNodes(LayoutContext la) {
        final NodeList nodes = new NodeList();

        // Only group nodes among the neighbours of the root are returned; accepts() filters out
        // plain nodes.
        final NodeList path = la.neighborsOf(la.getRoot());
        // visit in inverse order
        path.reverse();
        for (NodeCursor nc = path.nodeCursor(); nc.ok(); nc.next()) {
            Node node = nc.current();
            if (la.accepts(node)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Distribute the content of an array of GroupComponents to their containing group nodes.
     * When a components nodes contain only nodes of one group, it is added to this group
     *
     * @param components an array of GroupComponent instances
     * @param la LayoutContext instance
     * @param rootGroup the root group
     * @param group2Group a map of group node to group instance
     */
    private void distributeGroups(
            final GroupComponent[] components, LayoutContext la, Group rootGroup,
            NodeMap group2Group) {
        for (int i = 0; i < components.length; i++) {
            final GroupComponent component = components[i];
            final NodeList nodes = component.getNodes();
            // A component is assigned to a group only if all of its nodes report the same group,
            // compared with equals, where a null group matches only another null.
            Node currentGroup = la.groupOf(nodes.first());
            boolean allOfCurrentGroup = true;
            for (NodeCursor nc = nodes.nodeCursor(); nc.ok(); nc.next()) {
                final Node meta = la.groupOf(nc.current());
                if (((currentGroup == null) && (meta != null))
                    || ((currentGroup != null) && !currentGroup.equals(meta))) {
                    allOfCurrentGroup = false;
                    break;
                }
            }
            // Components spanning several groups are left in no group, so layoutGroup never moves
            // their nodes and they keep their indices from the arrangement pass.
            if (allOfCurrentGroup) {
                if (currentGroup == la.getRoot()) {
                    rootGroup.addComponent(component);
                } else {
                    ((Group) group2Group.get(currentGroup)).addComponent(component);
                }
            }
        }
    }

    // Returns certain node's width.
    private double getNodeWidth(Node n) {
        if (!sizeAware) {
            // When size awareness is off, every node counts as 1 by 1, so only node counts and
            // gaps shape the ratio.
            return ONE;
        }

        return graph.widthOf(n);
    }

    // Returns certain node's height.
    private double getNodeHeight(Node n) {
        if (!sizeAware) {
            return ONE;
        } else {
            return graph.heightOf(n);
        }
    }


    /**
     * Representation of a particular group, contains member components and references the original group node instance.
     */
    private class Group {
        /**
         * Sizes of the layer cells.
         */
        private double[][] cellSizes;
        /**
         * Layer indices.
         */
        private int firstLayer;
        private int lastLayer;
        /**
         * The original group node instance.
         */
        private Node representative;
        /**
         * Total dimensions.
         */
        private double totalExtent;
        private double maxExtent;
        /**
         * The components contained in that group.
         */
        private LinkedItemList components;
        /**
         * The layer assignment information instance.
         */
        private LayoutContext assignment;
        /**
         * The number of neighbors of the representative.
         */
        private int layerCount;

        /**
         * Creates a new group with the given representative node.
         *
         * @param n an instance of a group node
         * @param assignment a layer assignment information instance
         */
        public Group(Node n, LayoutContext assignment) {
            representative = n;
            this.assignment = assignment;
            this.layerCount = assignment.neighborsOf(n).size();
            this.components = new LinkedItemList();
        }

        /**
         * Adds a component to this group.
         *
         * @param component a GroupComponent instance
         */
        public void addComponent(GroupComponent component) {
            components.add(component);
        }

        /**
         * Return the dimensions of a component when placed at a certain offset in the current group.
         *
         * @param comp the component
         * @param offset the layer offset
         */
        private Rect measureComponent(
                GroupComponent comp, int offset) {
            // Works on copies of the extents so an offset can be evaluated without changing the
            // group; placeComponent applies the same arithmetic for real.
            int currentLayerCount = lastLayer - firstLayer;
            double newTotal = totalExtent;
            double newMax = maxExtent;

            final double[][] compSizes = comp.computeDimensions();
            for (int i = 0; i < compSizes.length; i++) {
                final int index = i + offset;
                // A layer cell with zero width has no content yet, so the first item in it adds no
                // GAP.
                final boolean emptyLayer = cellSizes[index][1] == 0;
                newMax = Math.max(newMax, cellSizes[index][1] + compSizes[i][1]
                        + (emptyLayer ? 0 : GAP));
                final double layerDiff = compSizes[i][0] - cellSizes[index][0];
                if (layerDiff > 0) {
                    newTotal += layerDiff;
                }
                // Each layer index past the current range adds one GAP to the total, as
                // placeComponent does when it extends lastLayer.
                if (index > currentLayerCount) {
                    // a new layer index is added
                    newTotal += GAP;
                    currentLayerCount++;
                }
            }

            return new Rect(newMax, newTotal);
        }

        /**
         * Places a component at a certain offset.
         *
         * @param comp the component to place
         * @param offset the offset
         * @param layerIndices the NodeMap for storing the computed layer indices for the nodes contained in comp
         */
        private void placeComponent(
                GroupComponent comp, int offset, NodeMap layerIndices) {
            int currentLayerCount = lastLayer - firstLayer;

            final double[][] compSizes = comp.computeDimensions();
            for (int i = 0; i < compSizes.length; i++) {
                final int index = i + offset;
                final boolean emptyLayer = cellSizes[index][1] == 0;
                cellSizes[index][1] += compSizes[i][1] + (emptyLayer ? 0 : GAP);
                maxExtent = Math.max(maxExtent, cellSizes[index][1]);
                final double layerDiff = compSizes[i][0] - cellSizes[index][0];
                if (layerDiff > 0) {
                    totalExtent += layerDiff;
                    cellSizes[index][0] += layerDiff;
                }
                if (index > currentLayerCount) {
                    // a new layer index is added
                    totalExtent += GAP;
                    lastLayer++;
                    currentLayerCount++;
                }
            }

            final LayerList groupedLayers = comp.getLayers();
            for (int i = 0; i < groupedLayers.size(); i++) {
                final NodeCursor nc = groupedLayers.getLayer(i).getNodes().nodeCursor();
                for (; nc.ok(); nc.next()) {
                    final Node n = nc.current();
                    // Nodes receive absolute layer indices, shifted by the group's first layer and
                    // the chosen offset.
                    layerIndices.setInt(n, firstLayer + offset + i);
                }
            }
        }

        /**
         * Marks the nodes of all components of this group.
         *
         * @param nodeMap the node map to mark the nodes in
         */
        private void markNodes(NodeMap nodeMap) {
            for (final Cursor c = components.cursor(); c.ok(); c.next()) {
                final GroupComponent comp = (GroupComponent) c.current();
                final NodeCursor nc = comp.getNodes().nodeCursor();
                for (; nc.ok(); nc.next()) {
                    nodeMap.setBool(nc.current(), true);
                }
            }
        }

        /**
         * Compute start layer and end layer for the current group by investigating adjacent nodes.
         *
         * @param nodeIndices layer indices of the nodes
         * @param groupRepresentatives a group map instance
         */
        private void computeLayerRange(NodeMap nodeIndices, NodeMap groupRepresentatives) {
            // Starting from MAX_VALUE and 0, a representative with no adjacent nodes leaves
            // firstLayer above lastLayer.
            firstLayer = Integer.MAX_VALUE;
            lastLayer = 0;

            // iterate over the adjacent nodes and investigate their layers
            final NodeList outEdges = assignment.adjacentNodes(representative);
            for (NodeCursor nc = outEdges.nodeCursor(); nc.ok(); nc.next()) {
                final Node target = nc.current();

                if (assignment.accepts(target)) {
                    // group node -> use the layer range of the group
                    final Group layer = (Group) groupRepresentatives.get(target);
                    // A nested group contributes its whole range, which needs that group to have
                    // been laid out already.
                    firstLayer = Math.min(firstLayer, layer.firstLayer);
                    lastLayer = Math.max(lastLayer, layer.lastLayer);
                } else {
                    // target node -> investigate just the target node is sufficient
                    final int layer = nodeIndices.getInt(target);
                    firstLayer = Math.min(firstLayer, layer);
                    lastLayer = Math.max(lastLayer, layer);
                }
            }
        }

        /**
         * Fill out cells with the node sizes.
         *
         * @param nodeIndices layer indices for already placed nodes
         * @param processed marked nodes
         * @param groupRepresentatives group map instance
         */
        private void fillCells(NodeMap nodeIndices, NodeMap processed, NodeMap groupRepresentatives) {
            // one spare cell beyond the layer count
            cellSizes = new double[graph.nodeCount() + 1][2];

            final NodeList outEdges = assignment.adjacentNodes(representative);
            for (NodeCursor nc = outEdges.nodeCursor(); nc.ok(); nc.next()) {
                final Node target = nc.current();

                // nodes that have been placed in the component are not taken into account
                if (processed.contains(target)) {
                    continue;
                }

                if (assignment.accepts(target)) {
                    // group nodes are taken into account (this implies that their
                    // measurements must have been computed before filling the cells)
                    final Group group = (Group) groupRepresentatives.get(target);
                    // Cells of a nested group are copied over at its position relative to this
                    // group's first layer.
                    final int offset = group.firstLayer - firstLayer;
                    for (int i = 0; i < (group.lastLayer + ONE - group.firstLayer); i++) {
                        final int cell = i + offset;
                        cellSizes[cell][0] = Math.max(cellSizes[cell][0], group.cellSizes[i][0]);
                        final boolean emptyLayer = cellSizes[cell][1] == 0;
                        cellSizes[cell][1] += group.maxExtent + (emptyLayer ? 0 : GAP);
                    }
                } else {
                    // compute node size requirements for standalone nodes
                    final int cell = nodeIndices.getInt(target) - firstLayer;
                    // Index 0 of a cell holds the layer extent (node height) and index 1 the width
                    // across the layer, matching computeDimensions.
                    cellSizes[cell][0] = Math.max(cellSizes[cell][0], getNodeHeight(target));
                    final boolean emptyLayer = cellSizes[cell][1] == 0;
                    cellSizes[cell][1] += getNodeWidth(target) + (emptyLayer ? 0 : GAP);
                }
            }

            // compute maximum extent and total sum of the layer sizes
            for (int i = 0; i < (lastLayer + ONE - firstLayer); i++) {
                maxExtent = Math.max(maxExtent, cellSizes[i][1]);
                // Layers are separated by GAP, so n layers add n - 1 gaps: three layers of height
                // 10 give 10 + 40 + 40 = 90.
                totalExtent += cellSizes[i][0] + (i == 0 ? 0 : GAP);
            }
        }

        /**
         * Performs the greedy arrangement of the components.
         *
         * @param nodeIndices layer indices constructed by the layerer and modified in this method.
         * @param groupRepresentatives the computed group representatives
         */
        private void layoutGroup(NodeMap nodeIndices, NodeMap groupRepresentatives) {
            NodeMap processed = GraphFactory.createNodeMap();
            markNodes(processed);
            computeLayerRange(nodeIndices, groupRepresentatives);

            // note layer measurements
            fillCells(nodeIndices, processed, groupRepresentatives);

            // place each component at its best offset
            if (!components.isEmpty()) {
                for (final Cursor c = components.cursor(); c.ok(); c.next()) {
                    GroupComponent comp = (GroupComponent) c.current();

                    // compute the new dimensions for each possible offset and choose the best option

                    double bestRatio = 0;
                    int bestPosition = 0;
                    // Offsets run over every existing layer plus one extra, which the spare cell
                    // from fillCells makes room for.
                    final int limit = lastLayer + 2 - firstLayer;
                    for (int i = 0; i < limit; i++) {
                        final GroupComponent tempComp = comp;
                        final Rect dimension = measureComponent(tempComp, i);
                        // An offset that fits inside the current extents grows nothing and is
                        // taken at once; otherwise the offset whose ratio is closest to the target
                        // wins.
                        if ((dimension.width <= maxExtent) && (dimension.height <= totalExtent)) {
                            bestPosition = i;
                            break;
                        }
                        final double ratio = dimension.width / dimension.height;
                        if ((i == 0) || isCloserRatio(ratio, bestRatio)) {
                            bestPosition = i;
                            bestRatio = ratio;
                        }
                    }

                    // place the component at the best ratio placement
                    placeComponent(comp, bestPosition, nodeIndices);

                }
                // update the layer range after placing the components
                computeLayerRange(nodeIndices, groupRepresentatives);
            }

            // take the insets of the group node into account
            final Margins bounds = getBounds(representative);
            maxExtent += bounds.left + bounds.right;
            totalExtent += bounds.top + bounds.bottom;
            // If the group has a layer range, the insets are also added to the first and last
            // cells, so a parent group that copies these cells sees the padded sizes.
            if (firstLayer <= lastLayer) {
                cellSizes[0][0] += bounds.top;
                cellSizes[lastLayer - firstLayer][0] += bounds.bottom;
            }
        }
    }

    // ----------------------------------------------------------------------------------------------
    private class GroupComponent {
        private double[][] dimensions;
        private boolean dirty = true;
        private NodeList nodes;
        private Object index;
        private LayerList layers;

        public GroupComponent(Node n, int index) {
            nodes = new NodeList(n);
            this.index = new Integer(index);
        }

        public Object getIndex() {
            return index;
        }

        public LayerList getLayers() {
            return layers;
        }

        public NodeList getNodes() {
            return nodes;
        }

        // note, the component is modified -> needs to recompute
        public void setLayers(LayerList layers) {
            this.layers = layers;
            dirty = true;
        }

        public void addNode(Node n) {
            nodes.add(n);
        }

        /**
         * The metric is the squared diagonal of the component's bounding box: layer heights plus
         * gaps, and the widest layer. For example, heights 10 and 20 with widest layer 40 give (10
         * + 30 + 20)^2 + 40^2 = 5200.
         */
        public double getSizeMetric() {
            int i;
            double ret = 0;
            double maxWidth = 0;
            computeDimensions();
            if (dimensions != null) {
                for (i = 0; i < layers.size(); i++) {
                    if (i > 0) {
                        ret += GAP;
                    }
                    ret += dimensions[i][0];
                    maxWidth = Math.max(maxWidth, dimensions[i][1]);
                }
            }
            return ret * ret + maxWidth * maxWidth;
        }

        public double[][] computeDimensions() {
            // Without layers there is nothing to measure, and callers receive null.
            if (layers == null) {
                return null;
            } else if (!dirty) {
                return dimensions;
            }

            dimensions = new double[layers.size()][2];
            for (int i = 0; i < layers.size(); i++) {
                final LayoutGraphContext layer = layers.getLayer(i);
                double maxHeight = 0;
                double totalHeight = 0;

                for (ListCell cell = layer.getNodes().firstCell(); cell != null; cell = cell.next()) {
                    final Node n = (Node) cell.getValue();
                    maxHeight = Math.max(maxHeight, getNodeHeight(n));
                    totalHeight += getNodeWidth(n);
                }

                dimensions[i][0] = maxHeight;
                // n nodes in a layer need n - 1 gaps. An empty layer gives -GAP here.
                dimensions[i][1] = totalHeight + (layer.getNodes().size() - ONE) * GAP;
            }
            dirty = false;
            return dimensions;
        }
    }

    // ----------------------------------------------------------------------------------------------
    private class SizeComparator implements Comparator {
        /**
         * Compares the given components w.r.t. their size metric, larger components first.
         *
         * @param a one of the compared components
         * @param b one of the compared components
         */
        public int compare(Object a, Object b) {
            final GroupComponent g1 = (GroupComponent) a;
            final GroupComponent g2 = (GroupComponent) b;
            final double diff = g1.getSizeMetric() - g2.getSizeMetric();
            // The sign is reversed so that Arrays.sort yields descending size.
            if (diff < 0) {
                return ONE;
            } else if (diff > 0) {
                return -ONE;
            } else {
                return ZERO;
            }
        }
    }

    // ----------------------------------------------------------------------------------------------

    private class Placement {
        private double sumExtent;
        private double maxExtent;

        private double[] widths;
        private double[] heights;

        private int count;

        public Placement() {
            widths = new double[graph.nodeCount()];
            heights = new double[graph.nodeCount()];
        }

        public Rect getSize() {
            return new Rect(maxExtent, sumExtent);
        }

        public void placeComponent(GroupComponent component, LayerList targetLayers) {
            final LayerList layers = component.getLayers();
            // Components without layers contribute nothing and are skipped.
            if (layers.size() == 0) {
                return;
            }

            if (targetLayers.size() == 0) {
                // special case: we have no nodes so far
                placeNodes(layers, targetLayers, 0);
                return;
            }

            double bestValue = 0;
            int index = 0;
            double[][] measurements = component.computeDimensions();
            // Offsets run up to targetLayers.size(), so a component may also start right after the
            // last existing layer.
            for (int i = 0; i <= targetLayers.size(); i++) {
                final Rect size = measure(measurements, targetLayers, i);
                // Only an exact match on both extents counts as no growth; then that offset is
                // used without looking any further.
                if ((size.width == maxExtent) && (size.height == sumExtent)) {
                    // the size does not grow at all
                    index = i;
                    break;
                }
                final double ratio = size.width / size.height;
                if ((i == 0) || isCloserRatio(ratio, bestValue)) {
                    bestValue = ratio;
                    index = i;
                }
            }

            // now place the nodes in the chosen layers
            placeNodes(layers, targetLayers, index);
        }

        private Rect measure(
                double[][] measurements, LayerList targetLayers, int offset) {
            double newTotal = sumExtent;
            double newMax = maxExtent;

            int currentLayerCount = targetLayers.size();

            for (int i = 0; i < measurements.length; i++) {
                final int index = i + offset;

                // new layer: account for gap
                while (currentLayerCount <= index) {
                    if (currentLayerCount > 0) {
                        newTotal += SPACING;
                    }
                    currentLayerCount++;
                }

                // if there are no nodes so far, assume the empty layer has no horizontal extent
                final boolean emptyLayer = (heights[index] == 0) && (widths[index] == 0);
                newMax = Math.max(newMax, widths[index] + measurements[i][1]
                        + (emptyLayer ? 0 : GAP));

                final double layerDiff = measurements[i][0] - heights[index];
                if (layerDiff > 0) {
                    newTotal += layerDiff;
                }
            }

            return new Rect(newMax, newTotal);
        }

        private void placeNodes(LayerList layers, LayerList targetLayers, int offset) {
            for (int i = 0; i < layers.size(); i++) {
                final LayoutGraphContext layer = layers.getLayer(i);
                final int index = i + offset;

                // if the element has not been created yet, add a new layer with correct value
                while (targetLayers.size() <= index) {
                    // Missing target layers are created on demand with the value of the source
                    // layer that first reaches them.
                    targetLayers.assignAt(layer.getValue(), targetLayers.size());
                    if (count > 0) {
                        sumExtent += SPACING;
                    }
                    count++;
                }

                final LayoutGraphContext targetLayer = targetLayers.getLayer(index);
                double maxHeight = 0;

                // Move the nodes of this LayoutGraphContext to the target layer and record their sizes
                for (ListCell cell = layer.getNodes().firstCell(); cell != null; cell = cell.next()) {
                    final Node node = (Node) cell.getValue();
                    maxHeight = Math.max(maxHeight, getNodeHeight(node));
                    // GAP is added only between nodes, never before the first node of a target
                    // layer.
                    if (!targetLayer.getNodes().isEmpty()) {
                        widths[index] += GAP;
                    }
                    widths[index] += getNodeWidth(node);
                    targetLayer.addNode(node);
                }

                // Grow the layer height if needed
                final double layerDiff = maxHeight - heights[index];
                if (layerDiff > 0) {
                    heights[index] += layerDiff;
                    sumExtent += layerDiff;
                }
                maxExtent = Math.max(maxExtent, widths[index]);
            }
        }

    }
}
