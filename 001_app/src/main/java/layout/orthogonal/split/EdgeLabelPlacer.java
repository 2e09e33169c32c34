/*
 * Keeps each edge's labels attached to the right edges while a planar graph rewrites its paths,
 * then slides the label nodes clear of each other. install reads a BendNode array per edge from a
 * data provider and sorts it by position rank. It stores the list per edge and registers this
 * object as a path handler on the host. The handler callbacks pass the lists on to new edges or,
 * while adjustNodeSizes runs, bind each label to a path node. placeLabels then runs four ordered
 * sweeps over those label nodes and writes their final positions back to the labels; restore
 * removes everything install registered.
 */
package layout.orthogonal.split;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.BendNode;
import app.layout.EdgeLabelModel;
import app.layout.LayoutGraph;
import app.layout.PortPlacement;
import app.util.GraphFactory;
import layout.grid.LabelBoundsProvider;
import layout.planar.Face;
import layout.planar.Graph;
import layout.planar.PathHandler;

public class EdgeLabelPlacer implements PathHandler {
    /**
     * Key under which dataMap is published on the layout graph, so other code can find the
     * BendNode bound to a label node.
     */
    public static final Object EDGE_LABEL_REF = "EDGE_LABEL_REF";
    
    protected Graph host;
    protected LayoutGraph graph;
    /**
     * Maps an edge to an ArrayList of its BendNode labels. install fills it with lists sorted by
     * rank, and splitByType and setSuccessors move those lists onto new edges.
     */
    protected EdgeMap nodeEdges;
    /**
     * Maps a label node to the BendNode it stands for; assignEdgeData fills it, and placeLabels
     * only moves nodes that have an entry here.
     */
    protected NodeMap dataMap;
    protected EdgeLabelModel edgeLabel;
    protected SplitContext context;
    /**
     * True only while adjustNodeSizes runs; setPredecessors reads it to choose between binding
     * labels to nodes and redistributing them.
     */
    protected boolean active = false;

    /**
     * bridges must return a BendNode[] or null for each edge of the layout graph; edges with null
     * get no entry in nodeEdges. Like most loops here, this one stops early once SplitContext.flag
     * is nonzero.
     */
    public void install(Graph host, DataProvider bridges) {
        this.host = host;
        this.graph = (LayoutGraph)host.getLayoutGraph();
        this.nodeEdges = this.graph.createEdgeMap();
        this.dataMap = this.graph.createNodeMap();
        this.edgeLabel = null;
        // The provider is registered before any handler callback can fill dataMap, so readers see
        // the live map.
        this.graph.addDataProvider(EDGE_LABEL_REF, this.dataMap);
        EdgeCursor edges = this.graph.edges();
        while (edges.ok()) {
            Edge edge = edges.edge();
            BendNode[] labels = (BendNode[])bridges.get(edge);
            if (SplitContext.flag != 0) return;
            if (labels != null) {
                ArrayList labelList = new ArrayList(labels.length);
                int i = 0;
                while (true) {
                    if (i < labels.length) {
                        labelList.add(labels[i]);
                        ++i;
                        if (SplitContext.flag == 0) continue;
                        break;
                    }
                    // Collections.sort is stable, so labels of equal rank keep their array order;
                    // e.g. positions [2, 0, 1] become [1, 0, 2].
                    Collections.sort(labelList, new NodeTypeComparator());
                    this.nodeEdges.set(edge, labelList);
                    break;
                }
                // edgeLabel comes from the first edge in cursor order whose label bridge array is
                // non-empty, and it is not replaced afterwards.
                if (this.edgeLabel == null) {
                    PortPlacement[] placements = this.graph.getEdgeLabelsBridge(edge);
                    if (placements != null && placements.length > 0) this.edgeLabel = placements[0].getPlacement();
                }
            }
            edges.next();
            if (SplitContext.flag != 0) break;
        }
        // From here on the host calls setPredecessors and setSuccessors when it rewrites paths, so
        // nodeEdges must already be filled.
        this.host.addHandler(this);
    }

    public void setContext(SplitContext context) {
        this.context = context;
    }

    /**
     * Reverses install; after this call nodeEdges and dataMap are disposed and must not be used
     * until install runs again.
     */
    public void restore() {
        this.graph.removeDataProvider(EDGE_LABEL_REF);
        this.graph.disposeEdgeMap(this.nodeEdges);
        this.graph.disposeNodeMap(this.dataMap);
        this.host.removeHandler(this);
    }

    /**
     * Asks the context to reserve space for each real edge's labels, with active set so that
     * callbacks made during that work bind labels to nodes through assignEdgeData.
     */
    public void adjustNodeSizes() {
        this.active = true;
        Edge[] edges = this.graph.getEdgeArray();
        for (int i = 0; i < edges.length; ++i) {
            Edge edge = edges[i];
            if (SplitContext.flag != 0) break;
            // Virtual edges are skipped, so only edges the host does not mark virtual get space
            // reserved.
            if (!this.host.isVirtual(edge)) {
                ArrayList labels = (ArrayList)this.nodeEdges.get(edge);
                if (labels != null) {
                    int count = labels.size();
                    // An edge with an empty list reserves nothing; an edge with three labels asks
                    // for a count of 3.
                    if (count != 0) this.context.reserveLabelSpace(edge, count);
                }
            }
            if (SplitContext.flag == 0) continue;
            break;
        }
        this.active = false;
    }

    private static final double MARGIN = 5.0;

    // Enlarges the bounds by MARGIN on every side and extends them to contain the point
    private static Bounds growBounds(Bounds bounds, Point point) {
        bounds = new Bounds(bounds.getX() - MARGIN, bounds.getY() - MARGIN, bounds.getWidth() + MARGIN * 2, bounds.getHeight() + MARGIN * 2);
        // Example: bounds (10, 10, 20, 10) and point (50, 15) grow to (5, 5, 30, 20); maxX becomes
        // max(35, 50) = 50, giving (5, 5, 45, 20).
        double minX = Math.min(bounds.getX(), point.getX());
        double minY = Math.min(bounds.getY(), point.getY());
        double maxX = Math.max(bounds.getX() + bounds.getWidth(), point.getX());
        double maxY = Math.max(bounds.getY() + bounds.getHeight(), point.getY());
        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Moves each label node along its edge toward a neighbouring node, stopping 5 units short of
     * the nearest other label box. Each of the four sweeps covers one orientation and one side,
     * and each later sweep sees the boxes moved by the earlier ones.
     */
    public void placeLabels(LabelBoundsProvider provider) {
        NodeList vertical = new NodeList();
        NodeList horizontal = new NodeList();
        LinkedItemList allBounds = new LinkedItemList();
        // cells maps a node to its cell in allBounds so that node's box can be removed and
        // replaced in constant time; coordinates holds the sort key for the sweeps.
        NodeMap cells = GraphFactory.createNodeMap();
        NodeMap coordinates = GraphFactory.createNodeMap();
        NodeCursor nodes = this.graph.nodes();
        while (nodes.ok()) {
            Node node = nodes.node();
            Cursor boundsCursor = provider.getLabelBounds(this.graph, node).cursor();
            while (boundsCursor.ok()) {
                // For a node with several boxes, each put overwrites the last, so only the node's
                // last box is tracked in cells, while all of its boxes stay in allBounds as
                // obstacles.
                cells.put(node, allBounds.appendNode((Bounds)boundsCursor.current()));
                boundsCursor.next();
                if (SplitContext.flag != 0) break;
            }
            BendNode label = (BendNode)this.dataMap.getObject(node);
            if (label != null) {
                // The direction of the node's first in-edge decides the sweep; horizontal nodes
                // are keyed by x and vertical nodes by y.
                if (this.context.getDirection(node.firstInEdge()).isHorizontal()) {
                    horizontal.add(node);
                    coordinates.putDouble(node, this.graph.getX(node));
                    if (SplitContext.flag != 0) {
                        vertical.add(node);
                        coordinates.putDouble(node, this.graph.getY(node));
                    }
                } else {
                    vertical.add(node);
                    coordinates.putDouble(node, this.graph.getY(node));
                }
            }
            nodes.next();
            if (SplitContext.flag != 0) break;
        }

        // Horizontal labels by ascending x: shift left, keeping clear of other labels
        CoordinateComparator ascending = new CoordinateComparator(coordinates, false);
        horizontal.sort(ascending);
        NodeCursor cursor = horizontal.nodes();
        while (cursor.ok()) {
            Node node = cursor.node();
            // Only the low three bits of the label's position are compared; the values 1 and 2
            // select the two sides handled by the sweeps.
            int position = ((BendNode)this.dataMap.getObject(node)).getPosition() & 7;
            boolean reversed = this.context.isReversed(node.firstInEdge());
            if (SplitContext.flag != 0) break;
            // When the context reports the in-edge as reversed, the out-edge is used as the edge
            // and the in-edge as the other edge.
            Edge edge = reversed ? node.firstOutEdge() : node.firstInEdge();
            Edge otherEdge = this.context.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
            if (position == 1 && this.context.getDirectionSymbol(edge).equals(">")) {
                // The node's own box is removed first so it cannot count as an obstacle to itself.
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // limit is the right side of the other edge's target node, so the search area runs
                // from that side to the right side of the grown box.
                double limit = this.graph.getX(otherEdge.getTarget()) + this.graph.getWidth(otherEdge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(limit, grown.getY(), grown.getX() + grown.getWidth() - limit, grown.getHeight()), allBounds);
                double edgeX = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    Bounds other = (Bounds)overlapCursor.current();
                    // edgeX ends at the rightmost right side among overlapping boxes, and never
                    // below limit.
                    edgeX = Math.max(edgeX, other.getX() + other.getWidth());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                // The label may only move left. For example, with limit 100, an obstacle ending at
                // 120 and bounds.x 200, x = 125; if bounds.x were 110 it would stay at 110.
                double x = Math.min(edgeX + 5.0, bounds.getX());
                Bounds moved = new Bounds(x, bounds.getY(), bounds.getWidth(), bounds.getHeight());
                // The moved box is appended again so that labels handled later in this sweep and
                // in the following sweeps avoid it.
                cells.put(node, allBounds.appendNode(moved));
                // Node size and location are set to the box, so the next sweep and the final
                // copy-back read the new position.
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            } else if (position == 2 && this.context.getDirectionSymbol(edge).equals("<")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // In this case the limit comes from the edge's own target rather than the other
                // edge's target.
                double limit = this.graph.getX(edge.getTarget()) + this.graph.getWidth(edge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(limit, grown.getY(), grown.getX() + grown.getWidth() - limit, grown.getHeight()), allBounds);
                double edgeX = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    Bounds other = (Bounds)overlapCursor.current();
                    edgeX = Math.max(edgeX, other.getX() + other.getWidth());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                double x = Math.min(edgeX + 5.0, bounds.getX());
                Bounds moved = new Bounds(x, bounds.getY(), bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            }
            cursor.next();
            if (SplitContext.flag != 0) break;
        }

        // Vertical labels by ascending y: shift up, keeping clear of other labels
        vertical.sort(ascending);
        cursor = vertical.nodes();
        while (cursor.ok()) {
            Node node = cursor.node();
            int position = ((BendNode)this.dataMap.getObject(node)).getPosition() & 7;
            Edge edge = this.context.isReversed(node.firstInEdge()) ? node.firstOutEdge() : node.firstInEdge();
            Edge otherEdge = this.context.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
            if (position == 1 && this.context.getDirectionSymbol(edge).equals("_")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // limit is the bottom of the other edge's target; the area spans from there to the
                // bottom of the grown box.
                double limit = this.graph.getY(otherEdge.getTarget()) + this.graph.getHeight(otherEdge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(grown.getX(), limit, grown.getWidth(), grown.getY() + grown.getHeight() - limit), allBounds);
                double edgeY = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    Bounds other = (Bounds)overlapCursor.current();
                    edgeY = Math.max(edgeY, other.getY() + other.getHeight());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                // Example: limit 50, no overlapping boxes, bounds.y 80 gives y = min(55, 80) = 55.
                double y = Math.min(edgeY + 5.0, bounds.getY());
                Bounds moved = new Bounds(bounds.getX(), y, bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            } else if (position == 2 && this.context.getDirectionSymbol(edge).equals("^")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // Uses the bottom of the edge's own target as the limit.
                double limit = this.graph.getY(edge.getTarget()) + this.graph.getHeight(edge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(grown.getX(), limit, grown.getWidth(), grown.getY() + grown.getHeight() - limit), allBounds);
                double edgeY = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    Bounds other = (Bounds)overlapCursor.current();
                    edgeY = Math.max(edgeY, other.getY() + other.getHeight());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                double y = Math.min(edgeY + 5.0, bounds.getY());
                Bounds moved = new Bounds(bounds.getX(), y, bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            }
            cursor.next();
            if (SplitContext.flag != 0) break;
        }

        // Horizontal labels by descending x: shift right, keeping clear of other labels
        CoordinateComparator descending = new CoordinateComparator(coordinates, true);
        // Highest x first, so labels nearest the right are settled before those to their left.
        horizontal.sort(descending);
        cursor = horizontal.nodes();
        while (cursor.ok()) {
            Node node = cursor.node();
            int position = ((BendNode)this.dataMap.getObject(node)).getPosition() & 7;
            boolean reversed = this.context.isReversed(node.firstInEdge());
            if (SplitContext.flag != 0) break;
            Edge edge = reversed ? node.firstOutEdge() : node.firstInEdge();
            Edge otherEdge = this.context.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
            if (position == 2 && this.context.getDirectionSymbol(edge).equals(">")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // limit is the left side of the edge's target; the area runs from the grown box's
                // left side up to it.
                double limit = this.graph.getX(edge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(grown.getX(), grown.getY(), limit - grown.getX(), grown.getHeight()), allBounds);
                double edgeX = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    // edgeX ends at the leftmost left side among overlapping boxes, and never
                    // above limit.
                    edgeX = Math.min(edgeX, ((Bounds)overlapCursor.current()).getX());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                // The label may only move right, ending 5 units before edgeX. Example: limit 300,
                // width 40, bounds.x 100, no overlaps gives x = max(255, 100) = 255.
                double x = Math.max(edgeX - 5.0 - bounds.getWidth(), bounds.getX());
                Bounds moved = new Bounds(x, bounds.getY(), bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            } else if (position == 1 && this.context.getDirectionSymbol(edge).equals("<")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // Uses the left side of the other edge's target as the limit.
                double limit = this.graph.getX(otherEdge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(grown.getX(), grown.getY(), limit - grown.getX(), grown.getHeight()), allBounds);
                double edgeX = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    edgeX = Math.min(edgeX, ((Bounds)overlapCursor.current()).getX());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                double x = Math.max(edgeX - 5.0 - bounds.getWidth(), bounds.getX());
                Bounds moved = new Bounds(x, bounds.getY(), bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            }
            cursor.next();
            if (SplitContext.flag != 0) break;
        }

        // Vertical labels by descending y: shift down, keeping clear of other labels
        vertical.sort(descending);
        cursor = vertical.nodes();
        while (cursor.ok()) {
            Node node = cursor.node();
            int position = ((BendNode)this.dataMap.getObject(node)).getPosition() & 7;
            boolean reversed = this.context.isReversed(node.firstInEdge());
            if (SplitContext.flag != 0) break;
            Edge edge = reversed ? node.firstOutEdge() : node.firstInEdge();
            Edge otherEdge = this.context.isReversed(node.firstInEdge()) ? node.firstInEdge() : node.firstOutEdge();
            if (position == 1 && this.context.getDirectionSymbol(edge).equals("^")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // limit is the top of the other edge's target; the area spans from the grown box's
                // top down to it.
                double limit = this.graph.getY(otherEdge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(grown.getX(), grown.getY(), grown.getWidth(), limit - grown.getY()), allBounds);
                double edgeY = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    edgeY = Math.min(edgeY, ((Bounds)overlapCursor.current()).getY());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                // Example: limit 200, height 20, bounds.y 50, no overlaps gives y = max(175, 50) =
                // 175.
                double y = Math.max(edgeY - 5.0 - bounds.getHeight(), bounds.getY());
                Bounds moved = new Bounds(bounds.getX(), y, bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            } else if (position == 2 && this.context.getDirectionSymbol(edge).equals("_")) {
                Bounds bounds = (Bounds)allBounds.removeNode((ListCell)cells.getObject(node));
                // Uses the top of the edge's own target as the limit.
                double limit = this.graph.getY(edge.getTarget());
                Bounds grown = growBounds(bounds, this.graph.getSourcePoint(edge));
                LinkedItemList overlapping = this.collectOverlapping(new Bounds(grown.getX(), grown.getY(), grown.getWidth(), limit - grown.getY()), allBounds);
                double edgeY = limit;
                Cursor overlapCursor = overlapping.cursor();
                while (overlapCursor.ok()) {
                    edgeY = Math.min(edgeY, ((Bounds)overlapCursor.current()).getY());
                    overlapCursor.next();
                    if (SplitContext.flag != 0) break;
                }
                double y = Math.max(edgeY - 5.0 - bounds.getHeight(), bounds.getY());
                Bounds moved = new Bounds(bounds.getX(), y, bounds.getWidth(), bounds.getHeight());
                cells.put(node, allBounds.appendNode(moved));
                this.graph.setSize(node, moved.getSize());
                this.graph.setLocation(node, moved.getX(), moved.getY());
            }
            cursor.next();
            if (SplitContext.flag != 0) break;
        }

        // Copy the final node positions back to the labels
        cursor = this.graph.nodes();
        while (cursor.ok()) {
            Node node = cursor.node();
            BendNode label = (BendNode)this.dataMap.getObject(node);
            if (label != null) {
                label.setLocation(this.graph.getX(node), this.graph.getY(node));
                this.context.labelPlaced(node);
            }
            cursor.next();
            if (SplitContext.flag != 0) break;
        }
    }

    // Collects the boxes that intersect, contain or lie inside the given area
    private LinkedItemList collectOverlapping(Bounds area, LinkedItemList boxes) {
        // Linear scan; a box is kept if it intersects the area or if either one contains the
        // other.
        Bounds box;
        LinkedItemList result = new LinkedItemList();
        Cursor cursor = boxes.cursor();
        while (cursor.ok()) {
            box = (Bounds)cursor.current();
            if (Bounds.intersects(box, area) || box.contains(area) || area.contains(box)) {
                result.add(box);
            }
            cursor.next();
            if (SplitContext.flag == 0) continue;
            break;
        }
        return result;
    }

    /**
     * While active, binds the edge's labels to nodes of targetPath. Otherwise it splits the edge's
     * label list over the edges of targetPath.
     */
    public void setPredecessors(Edge node, Edge[] targetPath) {
        if (this.active) {
            this.assignEdgeData(node, targetPath);
            if (SplitContext.flag == 0) return;
        }
        this.splitByType(node, targetPath);
    }

    /**
     * Partitions the edge's labels by position: position 1 goes to the first path edge, position 2
     * to the last, and all others to a middle edge.
     */
    public void splitByType(Edge edge, Edge[] path) {
        Iterator iterator;
        ArrayList labels = (ArrayList)this.nodeEdges.get(edge);
        // Edges without labels, and paths with fewer than two edges, keep their current
        // assignment.
        if (labels == null || labels.isEmpty() || path.length < 2) return;
        ArrayList first = new ArrayList();
        ArrayList middle = new ArrayList();
        ArrayList last = new ArrayList();
        iterator = labels.iterator();
        do {
            if (!iterator.hasNext()) break;
            Object element = iterator.next();
            BendNode label = (BendNode)element;
            int position = label.getPosition() & 7;
            if (position == 1) {
                first.add(element);
                if (SplitContext.flag == 0) continue;
            }
            if (position == 2) {
                last.add(element);
                if (SplitContext.flag == 0) continue;
            }
            middle.add(element);
        } while (SplitContext.flag == 0);
        // With only two edges the middle index would also be 0, so middle and last labels share
        // the second edge, middle ones first.
        if (path.length == 2) {
            this.nodeEdges.set(path[0], first);
            middle.addAll(last);
            this.nodeEdges.set(path[1], middle);
            return;
        }
        Edge firstEdge = path[0];
        Edge lastEdge = path[path.length - 1];
        // Middle index (length + 1) / 2 - 1: length 3 gives 1, length 4 gives 1, length 5 gives 2.
        // Other inner edges of the path get no labels.
        Edge middleEdge = path[(path.length + 1) / 2 - 1];
        this.nodeEdges.set(firstEdge, first);
        this.nodeEdges.set(lastEdge, last);
        this.nodeEdges.set(middleEdge, middle);
    }

    /**
     * Expects the edge to have a label list and the path to have at least as many edges as labels.
     * Label i is bound to the target node of path[i], which is registered with the host and moved
     * to the label's stored coordinates.
     */
    public void assignEdgeData(Edge edge, Edge[] path) {
        ArrayList labels = (ArrayList)this.nodeEdges.get(edge);
        int i = 0;
        do {
            if (i >= labels.size()) break;
            Node target = path[i].getTarget();
            this.host.registerNode(target);
            BendNode label = (BendNode)labels.get(i);
            this.dataMap.put(target, label);
            this.graph.setLocation(target, label.getX(), label.getY());
            ++i;
        } while (SplitContext.flag == 0);
    }

    /**
     * Merges the label lists of the given edges onto sourcePath, in array order. The first
     * non-null list is reused and later lists are appended to it, so that list object is changed.
     * If no edge has labels, sourcePath is mapped to null.
     */
    public void setSuccessors(Edge[] node, Edge sourcePath) {
        ArrayList arrayList = null;
        int i = 0;
        do {
            if (i >= node.length) break;
            ArrayList arrayList2 = (ArrayList)this.nodeEdges.get(node[i]);
            if (SplitContext.flag != 0) return;
            if (arrayList2 != null) {
                if (arrayList == null) {
                    arrayList = arrayList2;
                    if (SplitContext.flag != 0) {
                        arrayList.addAll(arrayList2);
                    }
                } else {
                    arrayList.addAll(arrayList2);
                }
            }
            ++i;
        } while (SplitContext.flag == 0);
        this.nodeEdges.set(sourcePath, arrayList);
    }

    /**
     * Does nothing; face changes leave the label lists untouched.
     */
    public void setLabels(Edge edge, Face[] leftFaces, Face[] rightFaces) {
    }

    /**
     * Does nothing; only path splits and merges move label lists.
     */
    public void assignLabels(Edge edge, Face[] leftFaces, Face[] rightFaces) {
    }

    /**
     * Orders labels by rank of their position's low three bits: 1 ranks 0, 2 ranks 2, and every
     * other value ranks 1.
     */
    static class NodeTypeComparator implements Comparator {
        private static final int RANK_FIRST = 0;
        private static final int RANK_MIDDLE = 1;
        private static final int RANK_LAST = 2;

        public int compare(Object first, Object second) {
            BendNode firstLabel = (BendNode)first;
            BendNode secondLabel = (BendNode)second;
            int firstRank = rank(firstLabel.getPosition() & 7);
            int secondRank = rank(secondLabel.getPosition() & 7);
            if (firstRank < secondRank) return -1;
            if (firstRank <= secondRank) return 0;
            return 1;
        }

        private int rank(int position) {
            if (position == 1) return 0;
            if (position == 2) return 2;
            return 1;
        }
    }

    /**
     * Compares nodes by the double stored for each one in the given map; descending reverses the
     * order, and equal values compare as 0.
     */
    static class CoordinateComparator implements Comparator {
        private NodeMap coordinates;
        private boolean descending;

        CoordinateComparator(NodeMap nodeMap, boolean descending) {
            this.coordinates = nodeMap;
            this.descending = descending;
        }

        public int compare(Object first, Object second) {
            int result;
            double firstValue = this.coordinates.getDouble(first);
            double secondValue = this.coordinates.getDouble(second);
            if (firstValue < secondValue) {
                result = this.descending ? 1 : -1;
                return result;
            }
            if (firstValue > secondValue) {
                result = this.descending ? -1 : 1;
                return result;
            }
            return 0;
        }
    }

}
