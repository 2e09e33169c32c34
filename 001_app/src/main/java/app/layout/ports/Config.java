/*
 * Base for layout stages that place nodes of given layers: placeRows stacks the layers as rows
 * along y, and layoutLayers computes per-node horizontal offsets, lets a subclass turn them into
 * positions, then drops them. Margins and extents come from per-node border providers, except for
 * nodes that have an entry in fixedNodes, which get none. Many loops poll the shared static
 * stopRequested flag and end early when it is set.
 */
package app.layout.ports;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.util.GraphFactory;

public abstract class Config implements LayoutStage {
    protected LayoutGraph graph;
    /**
     * Per-node offsets, filled by initOffsets and set to null by clearCoordinates, so getOffset
     * only works while assignLayerOffsets runs inside layoutLayers.
     */
    protected NodeMap coordinates;
    /**
     * A node with a non-null entry here gets zero margins on every side; this map must be set
     * through setNodeMap before any margin, border or extent query.
     */
    protected NodeMap fixedNodes;

    protected double layerSpacing = 20;
    protected double portSpacing = 60;
    protected double nodeSpacing = 5;
    protected double borderSpacing = 0;

    /**
     * When set and the graph has a provider under this key, the values read through it for the
     * edges of a row can widen the gap below that row.
     */
    protected Object layerKey;
    /**
     * Shared by every instance; once true, the loops that read it return or break early and leave
     * their work partly done.
     */
    public static boolean stopRequested = false;
    public static boolean flag = false;
    public static boolean STOP = false;
    public static boolean slackFlag = false;

    public void setNodeMap(NodeMap nodeMap) {
        this.fixedNodes = nodeMap;
    }

    /**
     * Stored as nodeSpacing, which initOffsets passes to EdgeSpacingAdjuster as the negative
     * spacing.
     */
    public void setRightBorder(double v) {
        this.nodeSpacing = v;
    }

    public void setTopBorder(double v) {
        this.borderSpacing = v;
    }

    /**
     * Stored as layerSpacing, which initOffsets passes to EdgeSpacingAdjuster as the positive
     * spacing.
     */
    public void setLeftBorder(double v) {
        this.layerSpacing = v;
    }

    /**
     * Stored as portSpacing, the base gap that assignCoordinates leaves below each row.
     */
    public void setBottomBorder(double v) {
        this.portSpacing = v;
    }

    public double getLayerSpacing() {
        return this.layerSpacing;
    }

    public double getPortSpacing() {
        return this.portSpacing;
    }

    public double getNodeSpacing() {
        return this.nodeSpacing;
    }

    public double getBorderSpacing() {
        return this.borderSpacing;
    }

    public void setLayerKey(Object key) {
        this.layerKey = key;
    }

    /**
     * Opens one cursor per layer, in layer order, so assignCoordinates stacks the rows in that
     * order.
     */
    public void placeRows(LayoutGraph graph, NodeList[] layers) {
        boolean stopRequested = Config.stopRequested;
        NodeCursor[] nc = new NodeCursor[layers.length];
        for (int i = 0; i < layers.length; i++) {
            nc[i] = layers[i].cursor();
            if (stopRequested) {
                return;
            }
        }
        assignCoordinates(graph, nc);
    }

    /**
     * Each row is as tall as its tallest node; every node keeps its x and is centered in its row,
     * and the next row starts at the row height plus a gap. Example: nodes 30 and 10 high give a
     * row of 30, the smaller node sits 10 below the row's top, and with portSpacing 60 the next
     * row starts 90 lower, or 110 lower if a layerKey value of 80 is found on the row's edges.
     */
    public void assignCoordinates(LayoutGraph graph, NodeCursor[] nc) {
        NodeCursor cursor;
        double max;
        double[] rowHeights = new double[nc.length];
        double yPos = 0.0d;
        for (int i = 0; i < nc.length; i++) {
            max = 0.0d;
            cursor = nc[i];
            // The cursor is reset before each of the passes over the row because every pass leaves
            // it at the end.
            cursor.reset();
            measure:
            {
                while (cursor.hasCurrent()) {
                    max = Math.max(max, graph.getHeight(cursor.current()));
                    cursor.advance();
                    if (stopRequested) {
                        break measure;
                    }
                }
                rowHeights[i] = max;
            }
            cursor.reset();
            // nodes are centered vertically within their row
            double portBorder;
            place:
            {
                while (cursor.hasCurrent()) {
                    double yOffset = (rowHeights[i] - graph.getHeight(cursor.current())) / 2.0d;
                    graph.setLocation(cursor.current(), new Point(graph.getX(cursor.current()), yPos + yOffset));
                    cursor.advance();
                    if (stopRequested) {
                        portBorder = yOffset;
                        break place;
                    }
                }
                // Without a layerKey provider the gap below each row is portSpacing.
                portBorder = getPortSpacing();
            }
            if (this.layerKey != null) {
                DataProvider dp = graph.getDataProvider(this.layerKey);
                if (dp != null) {
                    // the row distance grows to the largest value given for the row's edges
                    cursor.reset();
                    while (cursor.hasCurrent()) {
                        EdgeCursor ec = cursor.current().getEdgeCursor();
                        while (ec.hasCurrent()) {
                            portBorder = Math.max(portBorder, dp.getDouble(ec.current()));
                            ec.advance();
                            if (stopRequested) {
                                break;
                            }
                        }
                        cursor.advance();
                        if (stopRequested) {
                            break;
                        }
                    }
                }
            }
            // The running y grows row by row, so the rows never overlap.
            yPos += rowHeights[i] + portBorder;
            cursor.reset();
            if (stopRequested) {
                return;
            }
        }
    }

    /**
     * The order matters: offsets must exist before assignLayerOffsets reads them through
     * getOffset, and are discarded right after.
     */
    public void layoutLayers(LayoutGraph graph, NodeList[] layers, DataProvider layerIdMap) {
        this.graph = graph;
        initOffsets(layers);
        assignLayerOffsets(layers, layerIdMap);
        clearCoordinates();
    }

    protected abstract void assignLayerOffsets(NodeList[] layers, DataProvider layerIdMap);

    /**
     * Border queries add the node's margins to its current box from the graph; the result depends
     * on the present location, so it changes once nodes are moved.
     */
    public double getLeftBorder(Node n) {
        return graph.getX(n) - getLeftMargin(n);
    }

    public double getRightBorder(Node n) {
        return graph.getX(n) + graph.getWidth(n) + getRightMargin(n);
    }

    public double getUpperBorder(Node n) {
        return graph.getY(n) - getTopMargin(n);
    }

    public double getLowerBorder(Node n) {
        return graph.getY(n) + graph.getHeight(n) + getBottomMargin(n);
    }

    /**
     * Full width of the node including its left and right margins.
     */
    public double getLowerLeft(Node n) {
        return graph.getWidth(n) + getLeftMargin(n) + getRightMargin(n);
    }

    /**
     * Full height of the node including its top and bottom margins.
     */
    public double getUpperRight(Node n) {
        return graph.getHeight(n) + getTopMargin(n) + getBottomMargin(n);
    }

    /**
     * Each margin getter returns 0 for a node with a non-null fixedNodes entry or when the graph
     * has no provider for that side.
     */
    public double getLeftMargin(Node n) {
        if (this.fixedNodes.getObject(n) != null) {
            return 0;
        }
        DataProvider dp = graph.getDataProvider(NODE_BORDER_LEFT);
        return dp != null ? dp.getDouble(n) : 0;
    }

    public double getRightMargin(Node n) {
        if (this.fixedNodes.getObject(n) != null) {
            return 0;
        }
        DataProvider dp = graph.getDataProvider(NODE_BORDER_RIGHT);
        return dp != null ? dp.getDouble(n) : 0;
    }

    public double getTopMargin(Node n) {
        if (this.fixedNodes.getObject(n) != null) {
            return 0;
        }
        DataProvider dp = graph.getDataProvider(NODE_BORDER_TOP);
        return dp != null ? dp.getDouble(n) : 0;
    }

    public double getBottomMargin(Node n) {
        if (this.fixedNodes.getObject(n) != null) {
            return 0;
        }
        DataProvider dp = graph.getDataProvider(NODE_BORDER_BOTTOM);
        return dp != null ? dp.getDouble(n) : 0;
    }

    /**
     * Half the node's width or height plus the margin on the one side asked for, as used when
     * measuring from the node's center.
     */
    public double getLeftHalfExtent(Node n) {
        return graph.getWidth(n) / 2.0d + getLeftMargin(n);
    }

    public double getRightHalfExtent(Node n) {
        return graph.getWidth(n) / 2.0d + getRightMargin(n);
    }

    public double getTopHalfExtent(Node n) {
        return graph.getHeight(n) / 2.0d + getTopMargin(n);
    }

    public double getBottomHalfExtent(Node n) {
        return graph.getHeight(n) / 2.0d + getBottomMargin(n);
    }

    /**
     * Builds a fresh offset map each call, replacing any earlier one. Base values come from the
     * NODE_DISTANCE provider when present, otherwise from EdgeSpacingAdjuster; then the margins
     * between neighbours in each layer are added.
     */
    protected void initOffsets(NodeList[] layers) {
        boolean r = Config.stopRequested;
        DataProvider rightMargin = graph.getDataProvider(NODE_BORDER_RIGHT);
        DataProvider leftMargin = graph.getDataProvider(NODE_BORDER_LEFT);
        DataProvider dist = this.graph.getDataProvider(NODE_DISTANCE);
        this.coordinates = GraphFactory.createNodeMap(new double[this.graph.nodeCount()]);
        // Without a NODE_DISTANCE provider the adjuster writes the base offsets directly into
        // coordinates.
        if (dist == null) {
            final EdgeSpacingAdjuster esa = new EdgeSpacingAdjuster();
            esa.setNegativeSpacing(getNodeSpacing());
            esa.setPositiveSpacing(getLayerSpacing());
            esa.computeEdgeOffsets(this.graph, layers, this.fixedNodes, this.coordinates);
            if (r) {
                return;
            }
        } else {
            NodeCursor nc = this.graph.nodeCursor();
            while (nc.hasCurrent()) {
                Node current = nc.current();
                this.coordinates.putDouble(current, dist.getDouble(current));
                nc.advance();
                if (r) {
                    break;
                }
            }
        }
        // add the margins between neighbouring nodes of each layer
        for (int i = 0; i < layers.length; i++) {
                NodeList nl = layers[i];
                NodeCursor nc = nl.cursor();
                if (nc.hasCurrent()) {
                    Node n = nc.current();
                    nc.advance();
                    while (nc.hasCurrent()) {
                        Node next = nc.current();
                        // Each node except the last in its layer gains its own right margin plus
                        // the next node's left margin. Example: an offset of 10, a right margin of
                        // 2 and a neighbour's left margin of 3 give 15; the last node keeps its
                        // base value.
                        double x = this.coordinates.getDouble(n);
                        if (r) {
                            return;
                        }
                        if (rightMargin != null) {
                            x += rightMargin.getDouble(n);
                        }
                        if (leftMargin != null) {
                            x += leftMargin.getDouble(next);
                        }
                        this.coordinates.putDouble(n, x);
                        n = next;
                        nc.advance();
                        if (r) {
                            break;
                        }
                    }
                }
                if (r) {
                    break;
                }
        }

    }

    /**
     * Valid only between initOffsets and clearCoordinates, since coordinates is null outside that
     * span.
     */
    protected double getOffset(Node n) {
        return coordinates.getDouble(n);
    }

    /**
     * Returns the same value as getOffset.
     */
    protected double addPotentialCost(Node n) { return getOffset(n); }

    /**
     * Only stacks the rows along y; the offsets are made separately by layoutLayers.
     */
    protected void prepare(LayoutGraph graph, NodeList[] layers) { placeRows(graph, layers); }

    protected void clearCoordinates() {
        this.coordinates = null;
    }
}
