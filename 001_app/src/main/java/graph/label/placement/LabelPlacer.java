package graph.label.placement;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import app.geometry.Bounds;
import app.geometry.Margins;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutUtils;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.support.DpKeys;
import app.layout.support.LayerCell;
import app.util.GraphFactory;

class LabelPlacer {
    /**
     * Default distance between two neighbouring levels.
     */
    private static double defaultSpacing = 30;

    /**
     * Defines the default padding around each label.
     */
    public static final double DEFAULT_SPACING = 30.0;

    /**
     * Scaling factor applied to the node size when computing its bounds.
     */
    private double labelScale = 1.0;

    /**
     * Lower limit for the scaled node extent.
     */
    private double minOffset = 0.0;
    /**
     * Upper limit for the scaled node extent.
     */
    private double maxOffset = Double.MAX_VALUE;
    /**
     * Space added on both sides of the scaled node extent.
     */
    private double margin = 0.0;

    /**
     * Level index of every placed node.
     */
    private NodeMap nodeLevel;
    /**
     * A vector that contains y-pos for all "levels".
     */
    private ArrayList levels;
    /**
     * Padding added between a label and its neighbouring nodes when anchors and label positions
     * are computed.
     */
    private double labelSpacing = DEFAULT_SPACING;
    TrackPlacer helper = new TrackPlacer();

    public LabelPlacer() {
    }

    /**
     * Sets the spacing between a label and its neighbouring nodes.
     *
     * @param d Margin around each label.
     */
    public void setLabelSpacing(double d) {
        labelSpacing = d;
    }

    public double getLabelSpacing() {
        return labelSpacing;
    }

    /**
     * Computes the segments for every layer and moves each layer onto the
     * first of its segments.
     *
     * @param graph          Given graph.
     * @param layers         Layer sequence.
     * @param firstPartition Nodes that are already placed.
     */
    public Map placeLabels(LayoutGraph graph, NodeList[] layers, NodeList firstPartition) {
        boolean true_for_debug_only = PlacementLayouter.debugMode;
        NodeList visitedNodes = new NodeList(firstPartition);
        Map segments = new HashMap();
        for (int i = 0; i < layers.length; i++) {
            NodeList layer = layers[i];
            LinkedItemList seg = buildSegments(graph, layer, visitedNodes);

            if (true_for_debug_only) {
                return segments;
            }

            segments.put(layer, seg);
            // Vertical offset that moves the layer from its current y onto the first segment's y;
            // buildSegments always returns at least one segment on this path.
            double shift = ((Segment) seg.firstValue()).getStart().getY() - graph.getY(layer.getNode());
            // Shifts the whole layer only vertically, so horizontal positions stay as they are.
            LayoutUtils.updateBounds(graph, layer.nodeCursor(), 0, shift);
            // Later layers see this layer as placed, so its levels bound their segments.
            visitedNodes.addAll(layer);

            if (true_for_debug_only) {
                break;
            }
        }
        return segments;
    }

    /**
     * Computes the intervals for a layer.
     *
     * @param graph            the graph to work on.
     * @param layer            the layer for which the label should be placed.
     * @param fixedNodes       the nodes that are already placed
     * @param subsetNodes      marks the nodes which are accounted for when computing
     *                         the label offset
     * @param edgesInDirection a map from a layer to the list of its relevant edges
     * @param pos              the anchor position of the label
     * @param outside          whether the intervals are computed by the helper; otherwise
     *                         a single interval covering the whole width is returned
     * @param orientation      the orientation of the label
     * @param labelNodes       marks the nodes that are labels
     * @param nodeSizes        a map containing the size per node
     * @return a sorted set of intervals for <code>layer</code>
     */
    public SortedSet computeIntervals(LayoutGraph graph,
                                      NodeList layer,
                                      NodeList fixedNodes,
                                      NodeMap subsetNodes,
                                      Map edgesInDirection,
                                      Point pos,
                                      boolean outside,
                                      LabelOrientation orientation,
                                      NodeMap labelNodes,
                                      NodeMap nodeSizes) {
        Rectangle rect = graph.getBounds();
        double width = rect.getWidth();
        double minx = rect.getMinX();
        double maxx = rect.getMaxX();
        SortedSet s = null;

        // place the new label
        LabelBox labelbox = placeLabel(graph, layer, subsetNodes,
                (EdgeList)
                        edgesInDirection.get(layer),
                pos,
                orientation, labelNodes, nodeSizes);
        // compute the intervals and discard all intervals overlapping
        // with the label
        if (outside) {
            s = helper.computeSegments(graph, fixedNodes, layer, labelbox, pos, true);
        } else { // construct a interval that covers the whole width
            s = new TreeSet();
            // we need to hand a position to the Interval constructor
            ComponentPlacer.PrioritySegment in = new ComponentPlacer.PrioritySegment(new Point(minx - width, labelbox.getPosition().getY()),
                    new Point(maxx + width, labelbox.getPosition().getY()), 0);
            s.add(in);
        }

        return s;
    }

    /**
     * Places the label for <code>layer</code>. For a label node the label is placed between,
     * below or above its top and bottom edges and the node size is updated. Otherwise
     * anchors are derived from the given edges and the anchor with the most
     * neighbouring anchors determines the label region.
     *
     * @param graph       the core graph
     * @param layer       the nodes to be labeled
     * @param subsetNodes the node set to consider for labels
     * @param edgeList    the incident edges
     * @param pos         the anchor position of the label
     * @param orientation label orientation
     * @param labelNodes  marks the label nodes
     * @param nodeSizes   map of the size per node
     * @return the constructed label representation
     */
    public LabelBox placeLabel(LayoutGraph graph,
                               NodeList layer,
                               NodeMap subsetNodes,
                               EdgeList edgeList,
                               Point pos,
                               LabelOrientation orientation,
                               NodeMap labelNodes,
                               NodeMap nodeSizes) {
        boolean true_for_debug_only = PlacementLayouter.debugMode;
        Rectangle r = graph.getBounds();
        double minx = r.getMinX();
        double maxx = r.getMaxX();
        double miny = r.getMinY();
        double maxy = r.getMaxY();
        double height = maxy - miny;
        Rectangle2D bounds = LayoutUtils.getBounds(graph, layer.nodeCursor());
        double nodehalf = bounds.getMinY();

        if (labelNodes.contains(layer.getNode())) { // this is a label node
            LayerCell cell = new LayerCell(graph);
            Node node = layer.getNode();
            EdgeList topEdges = cell.getTopEdges(node);
            EdgeList botEdges = cell.getBottomEdges(node);
            // no top edges connected nor bottom edges connected
            // treat as if the node were connected from top and bottom
            if ((topEdges == null || topEdges.size() == 0)
                    && (botEdges == null || botEdges.size() == 0)) {
                // Both lists can be empty here; the node's
                // first and last edges then stand in as top and bottom edges.
                topEdges.add(node.getFirstEdge());
                botEdges.add(node.getLastEdge());
            }

            // walk through all top edges and check for the lowest source
            double up = miny;
            boolean val1 = false;
            double off = 0;
            double up_;
            for (EdgeCursor ec = topEdges.edgeCursor(); ec.valid(); ec.next()) {
                Edge e = ec.edge();
                up_ = graph.getY(e.source());
                if (true_for_debug_only) {
                    break;
                }
                // Keeps the top edge whose source lies lowest; the label region starts below that
                // source.
                if (up_ > up) {
                    up = graph.getY(e.source());
                    off = bounds.getCenterY() - graph.getY(e.target());
                    val1 = true;
                }
            }
            // same for the bottom edges
            double down = maxy;
            boolean val2 = false;
            double off2 = 0;
            double down_;
            for (EdgeCursor ec = botEdges.edgeCursor(); ec.valid(); ec.next()) {
                Edge e = ec.edge();
                down_ = graph.getY(e.target());
                if (true_for_debug_only) {
                    break;
                }
                // Keeps the bottom edge whose target lies highest; the label region ends above
                // that target.
                if (down_ < down) {
                    down = graph.getY(e.target());
                    off2 = bounds.getCenterY() - graph.getY(e.source());
                    val2 = true;
                }
            }

            // update the size of this node
            Rect size = (Rect) nodeSizes.get(node);
            double height_ = size.getHeight();
            // Only when both a top and a bottom edge exist is the gap between them taken as the
            // candidate height.
            if (val1 && val2) {
                height_ = (down - up);
                if (true_for_debug_only) {
                    height_ = size.getHeight();
                }
            }
            // The node never shrinks; for example a gap of 20 with a stored height of 30 keeps 30.
            double height2 = Math.max(height_, size.getHeight());
            Rect newSize = new Rect(size.getWidth(), height2);
            nodeSizes.set(node, newSize);
            graph.setRect(node, newSize);

            double p = 0;
            Margins m = Margins.of(graph.getNodeMap(DpKeys.LABEL_KEY).get(node));
            if (val1 && val2) {
                // Half the gap between the two ends, as an absolute y; for up 100 and down 160
                // this gives 130.
                p = up + (down - up) / 2;
            }
            if (val1 && !val2) { // place node below everything
                p = up + newSize.getHeight() / 2 + labelSpacing + m.top;
            }
            if (!val1 && val2) { // place node over everything
                p = down - newSize.getHeight() / 2 - labelSpacing - m.bottom;
            }
            // The box spans three graph widths starting one width to the left, so it covers the
            // whole diagram horizontally.
            return new LabelBox(minx - (maxx - minx), p, 3 * (maxx - minx), height2, new Point(pos.getX(), p));
        }

        // no label node - perform normal label sequence

        // determine the offset of every node relative to the top of the layer
        NodeMap labelOffsets = graph.createNodeMap();
        for (NodeCursor nc = layer.nodeCursor(); nc.valid(); nc.next()) {
            NodeLayout l = graph.layoutOf(nc.node());
            // Offset stored per node: the layout y minus the top of the layer's bounds.
            labelOffsets.set(nc.node(), l.getY() - nodehalf);
            if (true_for_debug_only) {
                break;
            }
        }

        // One slot per edge; a slot stays null when neither end of its edge is in the subset.
        LabelAnchor[] anchors = new LabelAnchor[edgeList.size()];
        int up = 0;
        boolean val1 = false;
        boolean val2 = false;
        double up_, down_;
        for (EdgeCursor ec = edgeList.edgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            val1 = subsetNodes.contains(e.source());
            if (true_for_debug_only) {
                break;
            }

            if (val1) {
                // source in the subset -> anchor below the source
                up_ = graph.getY(e.source()) + graph.getHeight(e.source()) / 2 + labelSpacing - labelOffsets.getDouble(e.target());
                anchors[up] = new LabelAnchor(up_, LabelAnchor.SIDE_BELOW);
            }
            val2 = subsetNodes.contains(e.target());
            if (val2) {
                // target in the subset -> anchor above the target
                down_ = graph.getY(e.target()) - graph.getHeight(e.target()) / 2 - labelSpacing - graph.getHeight(e.source()) - labelOffsets.getDouble(e.source());
                // When both ends are in the subset, this above-target anchor replaces the
                // below-source anchor in the same slot.
                anchors[up] = new LabelAnchor(down_, LabelAnchor.SIDE_ABOVE);
            }
            up++;
        }

        // for every anchor count the anchors above it (of kind SIDE_ABOVE) and
        // below it (of kind SIDE_BELOW) and remember the nearest distances;
        // the anchor with the highest count determines the label region.
        int maxOverlaps = 0;
        double bestPos = 0;
        double bestDown = height, bestUp = height;
        for (up = 0; up < anchors.length; up++) {
            if (anchors[up] == null) {
                continue;
            }
            int overlaps = 0;
            double pos_ = anchors[up].getPosition();
            double currentUp = height;
            double currentDown = height;
            for (int j = 0; j < anchors.length; j++) {
                if (anchors[j] != null) {
                    // Counts SIDE_ABOVE anchors at or past this position and SIDE_BELOW anchors at
                    // or before it, tracking the nearest distance on each side; the initial value
                    // is the graph height.
                    if (anchors[j].getPosition() >= pos_ &&
                            anchors[j].getKind() == LabelAnchor.SIDE_ABOVE) {
                        double dist = anchors[j].getPosition() - pos_;
                        if (dist < currentUp) {
                            currentUp = dist;
                        }
                        overlaps++;
                    }
                    if (anchors[j].getPosition() <= pos_ &&
                            anchors[j].getKind() == LabelAnchor.SIDE_BELOW) {
                        double dist = pos_ - anchors[j].getPosition();
                        if (dist < currentDown) {
                            currentDown = dist;
                        }
                        overlaps++;
                    }
                }
                if (true_for_debug_only) {
                    break;
                }
            }
            // A strict comparison means ties keep the earliest anchor, and a candidate with zero
            // overlaps is never taken; bestPos then stays 0 and both distances stay at the graph
            // height.
            if (overlaps > maxOverlaps) {
                // we have a new candidate
                maxOverlaps = overlaps;
                bestPos = pos_;
                bestDown = currentDown;
                bestUp = currentUp;
            }
            if (true_for_debug_only) {
                break;
            }
        }
        // Converts the chosen anchor position into a label centre by adding half the layer height.
        height = bestPos + bounds.getHeight() / 2;
        return new LabelBox(minx - (maxx - minx), height - bestDown,
                3 * (maxx - minx), bestDown + bestUp, new Point(pos.getX(), height));
    }

    /**
     * Represents a label that is placed for a particular node.
     */
    public static class LabelBox extends Bounds {
        private Point position;

        public LabelBox(double x, double y, double width, double height, Point pos) {
            super(x, y, width, height);
            position = pos;
        }

        /**
         * Returns the position of this label's anchor.
         *
         * @return Point that defines the position of this label's anchor.
         */
        public Point getPosition() {
            return position;
        }

        /**
         * Changes the position of this label's anchor.
         *
         * @param position Point that defines the position of this label's anchor.
         */
        public void setPosition(Point position) {
            this.position = position;
        }

        /**
         * Returns the intersection between the given bound and this label.
         * Note that the position of the label will not be changed by this operation.
         *
         * @param bound Bounds of an object for which the intersecting area is sought.
         * @return Intersecting area between the given bound and this label.
         */
        public LabelBox intersection(Bounds bound) {
            // Uses the AWT intersection; for disjoint boxes the result can have negative width or
            // height.
            Rectangle2D intersection = new Rectangle2D.Double(getX(), getY(), getWidth(), getHeight())
                    .createIntersection(
                            new Rectangle2D.Double(bound.getX(), bound.getY(),
                                    bound.getWidth(), bound.getHeight()));
            return new LabelBox(intersection.getX(), intersection.getY(),
                    intersection.getWidth(), intersection.getHeight(),
                    this.getPosition());
        }
    }

    /**
     * Class to represent importent "sides" of a particular label.
     */
    static class LabelAnchor {
        private double position;
        private byte kind;
        /**
         * Placed a label below.
         */
        public static byte SIDE_BELOW = 0;
        /**
         * Placed a label above.
         */
        public static byte SIDE_ABOVE = 1;
        /**
         * SIDE_CENTER and SIDE_NONE are not produced by the anchor computation in this class.
         */
        public static byte SIDE_CENTER = 2;
        public static byte SIDE_NONE = 3;

        LabelAnchor(double y, byte position) {
            kind = position;
            this.position = y;
        }

        /**
         * Returns the type for this label.
         *
         * @return the type of this label.
         */
        public byte getKind() {
            return kind;
        }

        /**
         * Sets the type of this label.
         *
         * @param side a numerical representation of the side.
         */
        public void setKind(byte side) {
            this.kind = side;
        }

        /**
         * Returns this label's position (the anchor).
         *
         * @return The position of the placed label -- the anchor.
         */
        public double getPosition() {
            return position;
        }

        /**
         * Sets the new position of the placed label.
         *
         * @param pos Position of the placed label -- the anchor.
         */
        public void setPosition(double pos) {
            this.position = pos;
        }
    }

    /**
     * Returns a sequence of horizontal segments for the given node sequence,
     * chosen from the levels of the already placed nodes.
     *
     * @param graph    Given graph.
     * @param nodeSeq  Sequence of nodes for which to compute the segments.
     * @param firstSeq Sequence of nodes already placed. Their levels bound the
     *                 segments.
     * @return List of segments for the given node sequence.
     */
    private LinkedItemList buildSegments(LayoutGraph graph, NodeList nodeSeq, NodeList firstSeq) {
        boolean true_for_debug_only = PlacementLayouter.debugMode;
        double width = graph.getBounds().getWidth();
        double height = graph.getBounds().getHeight();

        // x coordinates are set right outside of the diagram.
        double minX = graph.getBounds().getMinX() - width;
        // The segment spans from one width left of the bounds to two widths right of the left
        // edge; y limits follow the same pattern.
        double maxX = graph.getBounds().getMinX() + 2 * width;
        double minY = graph.getBounds().getMinY() - height;
        double maxY = graph.getBounds().getMinY() + 2 * height;

        LayoutUtils.getBounds(graph, nodeSeq.nodeCursor()).getHeight();

        LinkedItemList segments = new LinkedItemList();
        // assignLevels rebuilds nodeLevel and levels from the placed nodes and must run before any
        // level lookup below.
        int maxOut = 0, lastLevel = assignLevels(graph, firstSeq), minIn = lastLevel, in = 0, out = 0;

        // collect level references and maximum in and out references
        NodeCursor nodeCursor = nodeSeq.nodeCursor();
        while (nodeCursor.valid()) {
            Node node = nodeCursor.node();
            // all successors
            for (NodeCursor nc = node.getSuccessorCursor(); nc.valid(); nc.next()) {
                Node edge = nc.node();
                boolean contained = firstSeq.contains(edge);
                if (true_for_debug_only) {
                    break;
                }

                if (contained) {
                    in++;
                    int lev = nodeLevel.getInt(edge);
                    // maxOut is the deepest level among placed successors, with 0 as the floor;
                    // minIn is the shallowest level among placed predecessors, starting from the
                    // last level.
                    if (lev > maxOut) {
                        maxOut = lev;
                    }
                }
            }
            // all predecessors
            for (NodeCursor nc = node.getPredecessorCursor(); nc.valid(); nc.next()) {
                Node edge = nc.node();
                boolean contained = firstSeq.contains(edge);
                if (true_for_debug_only) {
                    break;
                }

                if (contained) {
                    out++;
                    int lev = nodeLevel.getInt(edge);
                    if (lev < minIn) {
                        minIn = lev;
                    }
                }
            }
            nodeCursor.next();
            if (true_for_debug_only) {
                break;
            }

        }

        double val;
        // A free level gap exists strictly between the successor and predecessor levels; for
        // example maxOut 1 and minIn 4 yields levels 2 and 3.
        if (maxOut < minIn - 1) {
            if (in == 0 && out == 0) {
                // no connection to placed nodes - use the first level
                val = ((Double) levels.get(0)).doubleValue();
                segments.add(new Segment(new Point(minX, val), new Point(maxX, val)));
                return segments;
            }

            // find a proper place between the border nodes
            for (int k = (maxOut + 1); k < minIn; k++) {
                val = ((Double) levels.get(k)).doubleValue();
                segments.add(new Segment(new Point(minX, val), new Point(maxX, val)));
                if (true_for_debug_only) {
                    break;
                }
            }

            // With no placed successors the candidates run upward, from the level nearest the
            // predecessors first.
            if (in == 0) { // reverse the list for balancing purpose
                segments.reverse();
            }
            return segments;
        }

        // When successors dominate, the label goes one level past the deepest successor, and a
        // bottom level is appended if that index does not exist yet.
        if (in >= out) {
            // place a label below the highest referenced level
            if (maxOut >= lastLevel) {
                // add a new level close to the border
                addLevel(firstSeq, false, nodeSeq);
                lastLevel++;
            }
            val = ((Double) levels.get(maxOut + 1)).doubleValue();
            segments.add(new Segment(new Point(minX, val), new Point(maxX, val)));
            return segments;
        }

        // When predecessors dominate, the label goes one level above the shallowest predecessor;
        // at level 0 a new top level is inserted, shifting every index by one.
        if (minIn <= 0) {
            // add a new level right at the top
            addLevel(firstSeq, true, nodeSeq);
            minIn++;
        }
        val = ((Double) levels.get(minIn - 1)).doubleValue();
        segments.add(new Segment(new Point(minX, val), new Point(maxX, val)));
        return segments;
    }

    /**
     * Adds a new level to the sequence of levels.
     *
     * @param firstSeq  Sequence of nodes placed. Their level numbers are shifted
     *                  when a level is added on the top.
     * @param top       Adds a level on the top or on the bottom of the diagram.
     * @param secondSeq Sequence of nodes currently handled.
     */
    private void addLevel(NodeList firstSeq, boolean top, NodeList secondSeq) {
        boolean true_for_debug_only = PlacementLayouter.debugMode;
        double height = defaultSpacing, pos = 0.0;

        if (top) {
            // increment the level number for every node
            for (NodeCursor nc = firstSeq.nodeCursor(); nc.valid(); nc.next()) {
                Node node = nc.node();
                // Every placed node's level index moves up by one, so it stays aligned after the
                // insert at index 0.
                int lev = nodeLevel.getInt(node) + 1;
                nodeLevel.set(node, lev);
                if (true_for_debug_only) {
                    break;
                }
            }
            // compute the new level position from the top
            pos = 0;
            if (levels.size() > 0) {
                pos = ((Double) levels.get(0)).doubleValue();
            }
            if (levels.size() > 1) {
                // height = distance between old and next level
                height = ((Double) levels.get(1)).doubleValue() - pos;
            }
            pos -= height;
            // insert the new level as first level
            levels.add(0, new Double(pos));
            return;
        }

        // compute the new level position from the bottom
        pos = 0;
        if (levels.size() > 0) {
            pos = ((Double) levels.get(levels.size() - 1)).doubleValue();
        }
        if (levels.size() > 1) {
            // height = distance between old and here
            height = pos - ((Double) levels.get(levels.size() - 2)).doubleValue();
        }
        pos += height;
        // append the new level as last level
        levels.add(new Double(pos));
    }

    /**
     * Assigns the level for every node. This code identifies
     * node groups within one layer and add a common "level" for each of them.
     * These levels reflect a y-position for edges without having any vertical
     * overlaps.
     *
     * @param graph the core graph
     * @param nodes the given node set
     * @return the index of the last level
     */
    private int assignLevels(final LayoutGraph graph, NodeList nodes) {
        boolean true_for_debug_only = PlacementLayouter.debugMode;
        int level = 0;
        nodeLevel = GraphFactory.createNodeMap();
        levels = new ArrayList();
        Node[] nodeset = nodes.toNodeArray();

        // Nodes are ordered by their scaled lower bound, so overlapping vertical extents end up
        // next to each other.
        Arrays.sort(nodeset, new Comparator() {
            public int compare(Object d1, Object d2) {
                double c1 = lowerBound(graph, (Node) d1);
                double c2 = lowerBound(graph, (Node) d2);
                double ret = c1 - c2;
                if (ret > 0) {
                    return 1;
                } else if (ret < 0) {
                    return -1;
                }
                return 0;
            }
        });

        // An empty input still yields one level at y 0 so that index 0 is always valid; the null
        // check runs only after toArray and sort.
        if (nodeset == null || nodeset.length <= 0) {
            levels.add(level, new Double(0));
            return level;
        }

        double lowerBound, upperBound;
        // The first group's extent uses the raw top and height, not the scaled bounds used for
        // later nodes.
        double oldUpperBound = graph.getTopY(nodeset[0]);
        double oldLowerBound = graph.getHeight(nodeset[0]) + oldUpperBound;
        nodeLevel.set(nodeset[0], 0);
        for (int j = 1; j < nodeset.length; j++) {
            Node node = nodeset[j];
            lowerBound = lowerBound(graph, node);
            upperBound = upperBound(graph, node);

            // test for current node
            if (lowerBound > oldLowerBound) {
                // new offsets -> test failed, new level needed
                levels.add(level, new Double(
                        oldUpperBound +
                                (oldLowerBound - oldUpperBound) / 2));
                level++;
                oldUpperBound = lowerBound;
                oldLowerBound = upperBound;
            } else if (upperBound > oldLowerBound) {
                oldLowerBound = upperBound;
            }
            nodeLevel.set(node, level);
            if (true_for_debug_only) {
                break;
            }
        }

        // Closes the last group; levels then hold one midpoint per group, and the returned value
        // is the last index.
        levels.add(level, new Double(oldUpperBound +
                (oldLowerBound - oldUpperBound) / 2));

        return level;
    }

    /**
     * Moves the given point into the given bounds, shrunk by the size of the element.
     *
     * @param x1     X-coordinate.
     * @param y1     Y-coordinate
     * @param size   Size of the element that is to be positioned.
     * @param bounds Bounds of the entity that is to be positioned.
     * @return Final position satisfying the bounds.
     */
    private Point clampToBounds(double x1, double y1, Rectangle2D size, Bounds bounds) {
        // Shrinks the bounds by half the element size on each side so the element's centre keeps
        // the whole element inside; the resulting width and height act as maxX and maxY.
        bounds = new Bounds(bounds.getX() + size.getWidth() / 2,
                bounds.getY() + size.getHeight() / 2,
                bounds.getWidth() - size.getWidth(),
                bounds.getHeight() - size.getHeight());
        double minX = bounds.getX();
        double minY = bounds.getY();
        double maxX = bounds.getWidth();
        double maxY = bounds.getHeight();

        // A point outside is snapped to the nearest edge or corner of the shrunken area.
        if (!bounds.contains(x1, y1)) {
            if (x1 <= minX) {
                if (y1 <= minY) {
                    x1 = minX;
                    y1 = minY;
                } else if (y1 <= minY + maxY) {
                    x1 = minX;
                } else if (y1 > minY + maxY) {
                    x1 = minX;
                    y1 = minY + maxY;
                }
            } else if (x1 <= minX + maxX) {
                if (y1 <= minY) {
                    y1 = minY;
                } else if (y1 > minY + maxY) {
                    y1 = minY + maxY;
                }
            } else if (x1 > minX + maxX) {
                if (y1 <= minY) {
                    x1 = minX + maxX;
                    y1 = minY;
                } else if (y1 <= minY + maxY) {
                    x1 = minX + maxX;
                } else if (y1 > minY + maxY) {
                    x1 = minX + maxX;
                    y1 = minY + maxY;
                }
            }
        }
        return new Point(x1, y1);
    }

// -------------------------------------------------------------------------
    // section: helper methods
    // -------------------------------------------------------------------------

    /**
     * Computes the lower bound of the vertical extent of a node, scaled and
     * limited by the minimum and maximum extent.
     *
     * @param graph graph to work on
     * @param node  the node to consider
     * @return the lower bound of the (potentially modified) rectangle
     */
    protected double lowerBound(LayoutGraph graph, Node node) {
        NodeLayout nl = graph.nodeLayout(node);
        // The scaled extent plus both margins, clamped to the range from minOffset to maxOffset;
        // for height 20, scale 1.5 and margin 5 this gives 40.
        double actual = Math.max(minOffset, Math.min(maxOffset,
                margin * 2 + nl.getHeight() * labelScale));
        // Centres the extent on the node: for y 100, height 20 and extent 40 this gives 90.
        return nl.getY() + 0.5 * (nl.getHeight() - actual);
    }

    /**
     * Computes the upper bound of the vertical extent of a node, scaled and
     * limited by the minimum and maximum extent.
     *
     * @param graph graph to work on
     * @param node  the node to consider
     * @return the upper bound of the (potentially modified) rectangle
     */
    protected double upperBound(LayoutGraph graph, Node node) {
        NodeLayout nl = graph.nodeLayout(node);
        double actual = Math.max(minOffset, Math.min(maxOffset,
                margin * 2 + nl.getHeight() * labelScale));
        // The matching far edge of the centred extent: with the same numbers this gives 130.
        return nl.getY() + 0.5 * (nl.getHeight() + actual);
    }

    /**
     * Computes the left bound of the horizontal extent of a node, scaled and
     * limited by the minimum and maximum extent.
     *
     * @param graph graph to work on
     * @param node  the node to consider
     * @return the left bound of the (potentially modified) rectangle
     */
    protected double leftBound(LayoutGraph graph, Node node) {
        NodeLayout nl = graph.nodeLayout(node);
        double actual = Math.max(minOffset, Math.min(maxOffset,
                margin * 2 + nl.getWidth() * labelScale));
        return nl.getX() + 0.5 * (nl.getWidth() - actual);
    }

    /**
     * Computes the right bound of the horizontal extent of a node, scaled and
     * limited by the minimum and maximum extent.
     *
     * @param graph graph to work on
     * @param node  the node to consider
     * @return the right bound of the (potentially modified) rectangle
     */
    protected double rightBound(LayoutGraph graph, Node node) {
        NodeLayout nl = graph.nodeLayout(node);
        double actual = Math.max(minOffset, Math.min(maxOffset,
                margin * 2 + nl.getWidth() * labelScale));
        return nl.getX() + 0.5 * (nl.getWidth() + actual);
    }
}
