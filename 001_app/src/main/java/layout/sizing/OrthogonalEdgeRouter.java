/*
 * Moves node labels and edge labels to nearby free spots by rasterizing the layout into occupancy
 * grids of cellSize-wide cells. route first builds one RouteItem for each node that is not a group
 * node, and for each node label, edge path segment and edge label. An interval sweep with
 * ConflictCounter then raises the penalty of conflicting items, and the movable labels are handled
 * in order of falling penalty; with filterZero set, only the conflicting ones are handled. For
 * each label, tryRouteItem builds a corridor around the label's anchor, rasterizes the items near
 * it into one grid and the label's own box into another, and lets OccupancyGrid.placeInRange
 * search rings of growing radius for a shift without overlap. A successful shift is turned back
 * into world coordinates and handed to the label's model through placeLabel. The graph, the item
 * list and the group context are fields set per route call, so collectItems must run before the
 * sweep and before any neighbour search.
 */
package layout.sizing;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.geometry.Line;
import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.geometry.TriangulatorNode;
import app.geometry.Vector2D;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.EdgePath;
import app.layout.NodeLayoutInfo;
import app.layout.LabelPlacer;
import app.layout.EdgeLabelModel;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphProvider;
import app.layout.NodeLayout;
import app.layout.PortLayoutAlgorithm;
import app.layout.PortPlacement;
import grouping.DpKeys;
import app.layout.grouping.LayoutContext;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

/// Moves node and edge labels to free places near their owners, using
/// occupancy grids of the surrounding items.
class OrthogonalEdgeRouter {
    /**
     * Graph of the current route call; every bounds, path and label helper reads it, so those
     * helpers only work after route has set it.
     */
    private LayoutGraph graph;

    /**
     * All items of the current route call, rebuilt by collectItems; the conflict sweep,
     * findNeighbours and the grid builders all read this same list.
     */
    private LinkedItemList items;

    /**
     * World units per grid cell; a coordinate maps to cell floor(coord / cellSize), so with 15 the
     * x values 30 to 44.99 all fall in cell 2. Smaller cells give finer placement but larger
     * grids.
     */
    private double cellSize = 15.0;

    /**
     * World distance that bounds both the corridor and the ring search: the corridor is 2 *
     * clearance wide, and placeInRange tries radii below floor(clearance / cellSize) cells, which
     * is 4 with the defaults 60 and 15.
     */
    private double clearance = 60.0;

    /**
     * Step between search rings in world units, turned into max(1, ceil(margin / cellSize)) cells;
     * the default 5 with 15-unit cells gives a step of 1, so every radius 0, 1, 2, 3 is tried.
     */
    private double margin = 5.0;

    /**
     * Passed to placeInRange as greaterAllowed: when set, a label for which no free spot exists is
     * still moved to the tried spot with the fewest overlapping cells.
     */
    private boolean relaxed = true;
    /**
     * When set, getRoutableItems keeps only labels whose conflict count is above zero, so labels
     * that overlap nothing stay where they are.
     */
    private boolean filterZero = true;
    /**
     * Enables the port checks in computeCorridor: a fixed port makes the label unmovable, and an
     * offset port close to its anchor shortens the corridor.
     */
    private boolean obstacleAware = true;

    /**
     * Group context, created only when the graph has a group data provider; collectItems skips its
     * group nodes, and route finishes and drops it at the end.
     */
    private LayoutContext labelRouter;

    public boolean isObstacleAware() {
        return obstacleAware;
    }

    public void setObstacleAware(boolean obstacleAware) {
        this.obstacleAware = obstacleAware;
    }

    public double getMargin() {
        return margin;
    }

    public void setMargin(double margin) {
        this.margin = margin;
    }

    public boolean isFilterZero() {
        return filterZero;
    }

    public void setFilterZero(boolean filterZero) {
        this.filterZero = filterZero;
    }

    public boolean isRelaxed() {
        return relaxed;
    }

    public void setRelaxed(boolean relaxed) {
        this.relaxed = relaxed;
    }

    public double getClearance() {
        return clearance;
    }

    public void setClearance(double clearance) {
        this.clearance = clearance;
    }

    /// Grid cell size
    public double getCellSize() {
        return cellSize;
    }

    public void setCellSize(double cellSize) {
        this.cellSize = cellSize;
    }

    /**
     * Routes with no filter, so each label whose model passes the type check in collectItems may
     * be moved.
     */
    public void route(LayoutGraph graph) {
        route(graph, null);
    }

    /**
     * One-line aliases: each forwards to the member in its body, so the field changed is the one
     * named by the parameter, not by the method; setGridSize, for instance, changes margin.
     */
    public void layout(LayoutGraph graph, DataProvider filter) { route(graph, filter); }

    public void setSpacing(double cellSize) { setCellSize(cellSize); }

    public void setMinDistance(double clearance) { setClearance(clearance); }

    public void setGridSize(double margin) { setMargin(margin); }

    public void setCompact(boolean filterZero) { setFilterZero(filterZero); }

    public void setStraighten(boolean relaxed) { setRelaxed(relaxed); }

    public void setFlip(boolean obstacleAware) { setObstacleAware(obstacleAware); }

    public void route(LayoutGraph graph, DataProvider filter) {
        // The shared skipLoopBreaks flag is read once; when it is set, the routing loop below
        // stops after its first item.
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        this.graph = graph;
        // Group nodes can only be told apart through the group data provider, so the context is
        // built before collectItems needs it.
        if (graph.getDataProvider(DpKeys.GROUP_DPKEY) != null) {
            labelRouter = new LayoutContext(graph);
        }
        // Must run before getRoutableItems, which sweeps the list built here, and before
        // tryRouteItem, whose neighbour search scans it.
        collectItems(filter);

        LinkedItemList routableItems = getRoutableItems(filterZero);
        // most conflicting items first
        routableItems.sort(new Comparator() {
            // Descending by penalty: penalties 3, 0, 5 sort to 5, 3, 0; equal penalties compare as
            // 0, leaving their relative order to the list's sort.
            public int compare(Object o1, Object o2) {
                OrthogonalEdgeRouter.RouteItem ri1
                        = (OrthogonalEdgeRouter.RouteItem)o1;
                OrthogonalEdgeRouter.RouteItem ri2
                        = (OrthogonalEdgeRouter.RouteItem)o2;
                if (ri1.penalty > ri2.penalty) {
                    return -1;
                }
                else if (ri1.penalty < ri2.penalty) {
                    return 1;
                }
                return 0;
            }
        });
        // Items are routed one at a time, so an item handled later is placed against the bounds
        // the earlier items report at that point; a failed placement leaves the label untouched.
        for (Cursor c = routableItems.cursor(); c.hasNext(); ) {
            RouteItem ri = (RouteItem)c.element();
            tryRouteItem(ri);
            c.next();
            if (doExit) { return; }
        }
        // The group context is finished only when one was created, then cleared so the next call
        // starts without one.
        if (labelRouter != null) {
            labelRouter.finish();
            labelRouter = null;
        }
    }

    /**
     * True when the node label's model is a LabelPlacer; collectItems uses this as the model check
     * that makes a node label movable.
     */
    private boolean isSpecialEdge(LayoutGraphProvider item) {
        return item.getLayoutGraph() instanceof LabelPlacer;
    }

    /**
     * True when the edge label's placement model is a PortLayoutAlgorithm, the model check that
     * makes an edge label movable.
     */
    private boolean isLabelled(PortPlacement port) {
        return port.getPlacement() instanceof PortLayoutAlgorithm;
    }

    /// Check if the given node label intersects its node
    private boolean intersectsNodes(Node node, LayoutGraphProvider item) {
        // The box comes from the label's model at its current offset; the result is false whenever
        // the item itself is a LabelPlacer, whatever the overlap.
        Bounds itemBox = getPortBounds(item, node);
        return graph.getBounds(node).intersects(itemBox)
                && !(item instanceof LabelPlacer);
    }

    /**
     * Nodes and edge segments are always added with preferred false, so they act only as
     * obstacles. A label is preferred only when it passes the filter and its model check, and a
     * node label must in addition not be reported by intersectsNodes as overlapping its own node.
     */
    private void collectItems(DataProvider relevantItems) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        // A fresh list each call, so penalties from an earlier route never carry over.
        items = new LinkedItemList();
        // Nodes and node labels
        for (NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.next()) {
            Node node = nc.current();
            if (doExit) { break; }
            // Group nodes and their labels are left out entirely, so they are neither obstacles
            // nor moved.
            if (labelRouter == null || !labelRouter.isGroupNode(node)) {
                items.add(new RouteItem(node, node, RouteItem.KIND_NODE, false));
                LayoutGraphProvider[] labels = graph.getNodeLabelsBridge(node);
                for (int i = 0; i < labels.length; i++) {
                    LayoutGraphProvider label = labels[i];
                    if (doExit) { break; }
                    // A null filter accepts every label; otherwise the filter's accepts decides
                    // before the model and overlap checks.
                    boolean isRelevant = (relevantItems == null
                            || relevantItems.accepts(label))
                            && isSpecialEdge(label)
                            && !intersectsNodes(node, label);
                    items.add(new RouteItem(label, node, RouteItem.KIND_PORT,
                            isRelevant));
                }
            }
        }
        // Edges and edge labels
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.hasNext(); ) {
            Edge edge = ec.edge();
            // The path includes the end points, so an edge with two bends gives four points and
            // three segment items; the first point is taken before the loop so that each segment
            // pairs the previous point with the current one.
            PathCursor pc = graph.getEdgePathWithEnds(edge).cursor();
            Point p1 = pc.point();
            pc.advance();
            for ( ; pc.hasNext(); ) {
                Point p2 = pc.point();
                Segment segment = new Segment(p1, p2);
                items.add(new RouteItem(segment, edge, RouteItem.KIND_SEGMENT,
                        false));
                p1 = p2;
                pc.advance();
                if (doExit) { break; }
            }
            PortPlacement[] labels = graph.getEdgeLabelsBridge(edge);
            for (int i = 0; i < labels.length; i++) {
                PortPlacement label = labels[i];
                if (doExit) { break; }
                // Edge labels need only pass the filter and the model check; no overlap test with
                // the edge is made here.
                boolean isRelevant = (relevantItems == null
                        || relevantItems.accepts(label))
                        && isLabelled(label);
                items.add(new RouteItem(label, edge, RouteItem.KIND_LABEL,
                        isRelevant));
            }
            // The cursor is advanced at the end of the body because the loop header has no update
            // step.
            ec.next();
            if (doExit) { return; }
        }
    }

    /**
     * One entry of the item list, exposing its box through BoundsProvider so the interval sweep
     * and the grid builders can treat nodes, segments and labels alike.
     */
    class RouteItem implements BoundsProvider {
        /**
         * The kind decides how payload is cast in getBounds, ConflictCounter and getGridRegion, so
         * payload and kind must match.
         */
        static final byte KIND_NODE = 0;
        static final byte KIND_SEGMENT = 1;
        static final byte KIND_PORT = 2;
        static final byte KIND_LABEL = 3;

        /// Node, segment, node label or edge label
        Object payload;

        /// Node or edge the payload belongs to
        Object owner;

        /// One of the KIND_ constants
        byte kind;

        /// number of conflicts with other items
        int penalty = 0;

        /// whether the item may be moved
        boolean preferred = false;

        RouteItem(Object payload, Object owner, byte kind, boolean preferred) {
            this.payload = payload;
            this.owner = owner;
            this.kind = kind;
            this.preferred = preferred;
        }

        /**
         * Only labels are attached; getRoutableItems and getItemBounds accept nothing else.
         */
        public boolean isAttached() {
            return kind == KIND_PORT || kind == KIND_LABEL;
        }

        /// Bounding box of the item
        public Bounds getBounds() {
            // Computed anew on every call from the graph and the label models, so the box follows
            // any change made to the layout since the item was created.
            if (kind == KIND_SEGMENT) {
                return ((Segment)payload).getBounds();
            }
            if (kind == KIND_LABEL) {
                return getPortBounds((PortPlacement)payload, owner);
            }
            if (kind == KIND_PORT) {
                return getPortBounds((LayoutGraphProvider)payload, owner);
            }
            // KIND_NODE
            NodeLayout nr = graph.getNodeRealizerBridge(payload);
            return new Bounds(nr.getX(), nr.getY(),
                    nr.getWidth(), nr.getHeight());
        }
    }

    /**
     * Receives each pair of items reported by the interval sweep and adds one to both penalties
     * when they truly conflict. Two segments conflict only if they intersect, and a segment and
     * any other item only if the segment crosses that item's box. Two other items conflict unless
     * one is the payload the other belongs to: node A and its own label are skipped, while a label
     * of A and node B add one to each.
     */
    class ConflictCounter implements IntervalSweep.IntervalCallback {
        public void report(Object intervalObject1, Object intervalObject2) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            RouteItem item1 = (RouteItem)intervalObject1;
            RouteItem item2 = (RouteItem)intervalObject2;

            if (item1.kind == RouteItem.KIND_SEGMENT
                    && item2.kind == RouteItem.KIND_SEGMENT) {
                Segment conn1 = (Segment)item1.payload;
                Segment conn2 = (Segment)item2.payload;
                boolean intersects =
                        Segment.intersection(conn1, conn2) != null;
                if (!intersects) {
                    return;
                }
                item1.penalty++;
                item2.penalty++;
                // With skipLoopBreaks clear, a segment pair always returns by this point, so it
                // never reaches the cases below.
                if (!doExit) { return; }
            }
            if (item1.kind == RouteItem.KIND_SEGMENT
                    || item2.kind == RouteItem.KIND_SEGMENT) {
                // With skipLoopBreaks clear, exactly one item is a segment here; its line is
                // tested against the other item's box, and ownership is not checked, so an edge
                // label crossing its own edge counts as a conflict too.
                Segment conn1 = (Segment)(item1.kind == RouteItem.KIND_SEGMENT ?
                        item1.payload : item2.payload);
                boolean intersects = conn1.intersects(item1.kind != RouteItem.KIND_SEGMENT ?
                        item1.getBounds() : item2.getBounds());
                if (!intersects) {
                    return;
                }
                item1.penalty++;
                item2.penalty++;
                if (!doExit) { return; }
            }
            // Owner links tie a label to its node and a node item to itself, so only a node and
            // its own label, in either order, pass without a penalty.
            if (item1.owner != item2.payload
                    && item2.owner != item1.payload) {
                // neither item belongs to the other
                item1.penalty++;
                item2.penalty++;
            }
        }
    }

    /// Items other than ignore that come near the given box
    private LinkedItemList findNeighbours(BoundsBox bbox, RouteItem ignore) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        LinkedItemList result = new LinkedItemList();
        // The search reach is the ignored item's radius, cellSize plus half its diagonal, so
        // larger labels see obstacles farther from the corridor.
        double radius = getRadius(ignore);
        Cursor c = items.cursor();
        // A linear scan of every item, so each call costs time proportional to the whole list.
        for ( ; c.hasNext(); ) {
            OrthogonalEdgeRouter.RouteItem ri
                    = (OrthogonalEdgeRouter.RouteItem)c.element();
            if (ri != ignore) {
                // Segments are tested by their line against the box widened by the radius and
                // other items by their axis-aligned box, so a long edge counts only where it
                // actually passes near.
                if (ri.kind == RouteItem.KIND_SEGMENT) {
                    Segment inter = (Segment)ri.payload;
                    if (BoundsBox.intersectsSegment(bbox, inter, radius)) {
                        result.add(ri);
                    }
                }
                else if (BoundsBox.intersectsBounds(bbox, ri.getBounds(), radius)) {
                    result.add(ri);
                }
            }
            c.next();
            if (doExit) { break; }
        }
        return result;
    }

    private LinkedItemList getRoutableItems(boolean filterZero) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;
        // The conflict sweep runs first because the penalties it sets are what the filter below
        // and the sort in route read; then only attached, preferred items are kept, and with
        // filterZero only those with a penalty above zero.
        IntervalSweep.sweepIntersections(items,
                new ConflictCounter());

        LinkedItemList result = new LinkedItemList();
        for (Cursor c = items.cursor(); c.hasNext(); ) {
            RouteItem ri = (OrthogonalEdgeRouter.RouteItem)c.element();
            if (ri.isAttached() && ri.preferred
                    && (!filterZero || ri.penalty > 0)) {
                result.add(ri);
            }
            c.next();
            if (doExit) { break; }
        }
        return result;
    }

    private double getRadius(RouteItem ri) {
        Bounds bounds = ri.getBounds();
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        // cellSize plus half the box diagonal: a 30 by 40 label with 15-unit cells has diagonal
        // 50, so the radius is 15 + 25 = 40.
        return cellSize + Math.sqrt(w * w + h * h) * 0.5;
    }

    /// Point the item is attached to: the closest point of the edge path for
    /// edge labels, the node center for node labels
    private Point getAnchorPoint(RouteItem ri) {
        // The box center is both the result for nodes and segments and the point projected onto
        // the edge path for edge labels.
        Bounds itemBox = ri.getBounds();
        Point center = new Point(itemBox.getX() + itemBox.getWidth() * 0.5,
                itemBox.getY() + itemBox.getHeight() * 0.5);
        if (ri.kind == RouteItem.KIND_LABEL) {
            Edge edge = (Edge)ri.owner;
            // Only the first two entries, the x and y of the closest path point, are used here.
            double[] points =
                    PathSampler.closestPointOnPath(graph.getEdgePathWithEnds(edge),
                            center);
            return new Point(points[0], points[1]);
        }
        else if (ri.kind == RouteItem.KIND_PORT) {
            Node node = (Node)ri.owner;
            return graph.getCenter(node);
        }
        else {
            return center;
        }
    }

    /// Area the label may be moved in, or null if it must not be moved
    private BoundsBox computeCorridor(Point ref, Point anchor,
                                      NodeLayoutInfo port) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;
        // With obstacle awareness on, a label of a fixed port is never moved.
        if (obstacleAware && isFixedPort(port)) {
            return null;
        }

        // Without a direction between label center and anchor, an upright square of side 2 *
        // clearance is used; its corner is passed as (ref.x - clearance, ref.y + clearance),
        // matching the larger-y corner placeLabel passes, so the square is centered on ref.
        if (ref.equals(anchor)) {
            BoundsBox box = new BoundsBox(
                    ref.getX() - clearance,
                    ref.getY() + clearance,
                    2.0 * clearance, 2.0 * clearance);
            if (!doExit) { return box; }
        }
        // delta runs from the label center toward the anchor, as the segment vectors in
        // PathSampler run from start to end, and d is the current label-to-anchor distance.
        Vector2D delta = new Vector2D(anchor, ref);
        double d = delta.length();

        // Extra length behind the label when it is closer to its anchor than clearance: with
        // clearance 60 and d 20, fmargin is 40, so the corridor reaches 40 units past ref away
        // from the anchor and its length becomes 60 + 40 = 100.
        double fmargin = Math.max(clearance - d, 0.0);

        delta.normalize();
        Vector2D dperp = Vector2D.perpendicular(delta);
        // The start corner lies clearance to one side of ref, perpendicular to delta, so the 2 *
        // clearance cross side is centered on the line from label to anchor.
        Point start = Vector2D.translate(ref, new Vector2D(
                -dperp.getX() * clearance, -dperp.getY() * clearance));
        if (fmargin > 0.0) {
            start = Vector2D.translate(start,
                    new Vector2D(-delta.getX() * fmargin,
                            -delta.getY() * fmargin));
        }
        BoundsBox box = new BoundsBox(start,
                new Rect(clearance + fmargin, 2.0 * clearance), delta);
        // For an offset port near its anchor the length becomes d + fmargin, which equals
        // clearance whenever clearance > d: with d 20 and clearance 60 it is 20 + 40 = 60 instead
        // of 100.
        if (obstacleAware && clearance > d && isOffsetPort(port)) {
            box = new BoundsBox(start,
                    new Rect(d + fmargin, 2.0 * clearance), delta);
        }
        return box;
    }

    private boolean isOffsetPort(NodeLayoutInfo port) {
        if (port instanceof PortPlacement) {
            // Masks the port index with 0x38 and accepts the masked values 16 and 32; a placement
            // of any other type is never an offset port.
            int alignment = ((PortPlacement)port).getIndex() & 0x38;
            return alignment == 16 || alignment == 32;
        }
        return false;
    }

    private boolean isFixedPort(NodeLayoutInfo port) {
        if (port instanceof PortPlacement) {
            // Same mask as isOffsetPort, with the masked value 8 marking a fixed port; a placement
            // of any other type is never fixed.
            return (((PortPlacement)port).getIndex() & 0x38) == 8;
        }
        return false;
    }

    private boolean tryRouteItem(RouteItem ri) {
        // Routes one label: it centers the search on the label's current center, bounds it by the
        // corridor, rasterizes nearby items as the grid to avoid and the label's own oriented box
        // as the grid to move, and writes back the shift if one is found. Returns false when the
        // corridor is null, the label is already free or no spot is found. Only attached items
        // reach this point, so payload holds a label.
        NodeLayoutInfo port = (NodeLayoutInfo)ri.payload;

        Bounds ribounds = ri.getBounds();
        Point ref = new Point(ribounds.getX() + ribounds.getWidth() * 0.5,
                ribounds.getY() + ribounds.getHeight() * 0.5);
        Point anchor = getAnchorPoint(ri);

        BoundsBox corridor = computeCorridor(ref, anchor, port);
        if (corridor == null) {
            return false;
        }

        LinkedItemList neighbours = findNeighbours(corridor, ri);

        OccupancyGrid avoid = getGridRegion(neighbours);

        // The target grid is built from the oriented label box, not the axis-aligned one, so a
        // rotated label occupies only the cells it covers.
        OccupancyGrid target = lineToGridRegion(getItemBounds(ri), cellSize);

        // All arguments are in cell units: a center at (100, 47) with 15-unit cells starts at cell
        // (6, 3), margin 5 gives ring step 1, clearance 60 gives radius limit 4, and the corridor
        // is scaled down by cellSize with its axis unchanged.
        boolean placed = target.placeInRange(avoid,
                (int)Math.floor(ref.x / cellSize),
                (int)Math.floor(ref.y / cellSize),
                (int)Math.max(1.0, Math.ceil(margin / cellSize)),
                (int)Math.floor(clearance / cellSize),
                new BoundsBox(
                        corridor.getX() / cellSize,
                        corridor.getY() / cellSize,
                        corridor.getWidth() / cellSize,
                        corridor.getHeight() / cellSize,
                        corridor.getAxisX(),
                        corridor.getAxisY()
                        ),
                relaxed);

        // The grid offset counts whole cells moved, including the initial centering, so an offset
        // of (2, -1) with 15-unit cells moves the label by 30 in x and -15 in y; x and y passed on
        // are the new top-left corner.
        if (placed) {
            placeLabel(port,
                    ref.getX()
                            - 0.5 * ribounds.getWidth()
                            + target.getOffsetX() * cellSize,
                    ref.getY()
                            - 0.5 * ribounds.getHeight()
                            + target.getOffsetY() * cellSize,
                    ri.owner);
        }

        return placed;
    }

    /// Moves the label so that its box starts at x, y
    private void placeLabel(NodeLayoutInfo port, double x, double y, Object owner) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        // For an edge label the chosen spot is only a wish: the label's current oriented box is
        // recentered on it, and the placement model returns the box it allows for that edge path
        // and its end nodes.
        if (port instanceof PortPlacement) { // edge label
            PortPlacement pos = (PortPlacement)port;
            Rect bbox = pos.getSize();
            Bounds pbox = new Bounds(x, y, bbox.getWidth(), bbox.getHeight());
            EdgeLabelModel placement = pos.getPlacement();
            EdgePath edgePath = graph.getEdgePathBridge((Edge)owner);
            NodeLayout sourceRealizer = graph.getNodeRealizerBridge(
                    ((Edge)owner).getSource());
            NodeLayout targetRealizer = graph.getNodeRealizerBridge(
                    ((Edge)owner).getTarget());

            // A copy of the label's current box, so rotation and size are kept and only the center
            // moves.
            BoundsBox allotedBox = new BoundsBox(port.getBox());
            allotedBox.setCenter(
                    pbox.getX() + pbox.getWidth() * 0.5,
                    pbox.getY() + pbox.getHeight() * 0.5);

            BoundsBox lbounds = placement.computeLabelBox(
                    allotedBox,
                    edgePath,
                    sourceRealizer,
                    targetRealizer);
            pos.setBoundingBox(lbounds);
            if (!doExit) { return; }
        }
        // Node labels get an upright box at the chosen spot; its corner is given at y plus the
        // height, and the model computes the final box relative to the owner node's layout.
        if (port instanceof LayoutGraphProvider) { // node label
            LayoutGraphProvider lpw = (LayoutGraphProvider)port;
            Rect size = lpw.getSize();
            BoundsBox allotedBox = new BoundsBox(x, y + size.getHeight(),
                    size.getWidth(), size.getHeight());
            BoundsBox lbounds = lpw.getLayoutGraph().computeLabelBox(
                    allotedBox,
                    graph.getNodeRealizerBridge(owner));
            lpw.setBoundingBox(lbounds);
        }
    }

    private Bounds getPortBounds(NodeLayoutInfo port, Object owner) {
        // Axis-aligned bounds of a label's box as its model computes it at the label's current
        // offset, used for conflicts, neighbours and the corridor center; any other kind of object
        // gives null.
        if (port instanceof PortPlacement) { // edge label
            PortPlacement pos = (PortPlacement)port;
            Edge edge = (Edge)owner;
            EdgeLabelModel placement = pos.getPlacement();
            return placement.computeLabelBox(pos.getSize(),
                    graph.getEdgePathBridge(edge),
                    graph.getNodeRealizerBridge(edge.getSource()),
                    graph.getNodeRealizerBridge(edge.getTarget()),
                    pos.getOffset()).getBounds();
        }
        if (port instanceof LayoutGraphProvider) {
            LayoutGraphProvider lpw = (LayoutGraphProvider)port;
            // node label
            Node node = (Node)owner;
            return lpw.getLayoutGraph().computeLabelBox(
                    lpw.getSize(),
                    graph.getNodeRealizerBridge(node),
                    lpw.getOffset()).getBounds();
        }
        return null;
    }

    private BoundsBox getItemBounds(RouteItem ri) {
        // Like getPortBounds but keeps the oriented box, which the grids rasterize exactly; nodes
        // and segments give null, and getGridRegion only asks for labels.
        if (!ri.isAttached()) {
            return null;
        }

        if (ri.payload instanceof PortPlacement) { // edge label
            PortPlacement pos = (PortPlacement)ri.payload;
            Edge edge = (Edge)ri.owner;
            Rect oversize = pos.getSize();
            EdgeLabelModel placement = pos.getPlacement();
            BoundsBox bbox = placement.computeLabelBox(oversize,
                    graph.getEdgePathBridge(edge),
                    graph.getNodeRealizerBridge(edge.getSource()),
                    graph.getNodeRealizerBridge(edge.getTarget()),
                    pos.getOffset());
            return bbox;
        }
        if (ri.payload instanceof LayoutGraphProvider) {
            // node label
            LayoutGraphProvider lpw = (LayoutGraphProvider)ri.payload;
            Node node = (Node)ri.owner;
            Rect oversize = lpw.getSize();
            return lpw.getLayoutGraph().computeLabelBox(oversize,
                    graph.getNodeRealizerBridge(node),
                    lpw.getOffset());
        }

        return null;
    }

    /// Grid covering the given zone with a margin, with the zone's cells set
    private OccupancyGrid createGrid(Bounds zone) {
        // Starting at the extreme int values lets the min and max below simply take the zone's
        // cells.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        double width = zone.getWidth();
        double height = zone.getHeight();
        double x0 = zone.getX();
        double y0 = zone.getY();
        minX = Math.min((int)Math.floor(x0 / cellSize),
                minX);
        minY = Math.min((int)Math.floor(y0 / cellSize),
                minY);
        // maxX and maxY are the cells holding the far edges; a zone from x 10 to 40 with 15-unit
        // cells covers cells 0 to 2.
        maxX = Math.max((int)Math.floor((x0 + width)
                / cellSize), maxX);
        maxY = Math.max((int)Math.floor((y0 + height)
                / cellSize), maxY);

        // margins
        minX -= 2;
        minY -= 2;
        maxX += 2;
        maxY += 2;

        // Two cells of margin on each side keep the exclusive fill end inside the grid: for cells
        // 0 to 2 the grid spans -2 to 3 with width 6, and fillRect's end of 3 passes the bounds
        // check in setCells.
        OccupancyGrid grid = new OccupancyGrid(minX, minY,
                maxX - minX, maxY - minY);

        grid.fillRect((int)Math.floor(x0 / cellSize),
                (int)Math.floor(y0 / cellSize),
                1 + (int)Math.floor((x0 + width)
                        / cellSize),
                1 + (int)Math.floor((y0 + height)
                        / cellSize));
        return grid;
    }

    /// Grid with all cells occupied by the given items
    private OccupancyGrid getGridRegion(LinkedItemList items) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Rectangle2D.Double rect = new Rectangle2D.Double();
        Cursor c = items.cursor();

        // First pass: the union of the cell ranges of all items, so one grid holds every node and
        // segment without resizing.
        for ( ; c.hasNext(); ) {
            Bounds bounds = ((OrthogonalEdgeRouter.RouteItem)c.element()).getBounds();
            rect.setFrame(bounds.getX(), bounds.getY(),
                    bounds.getWidth(), bounds.getHeight());
            minX = Math.min((int)Math.floor(rect.x / cellSize),
                    minX);
            minY = Math.min((int)Math.floor(rect.y / cellSize),
                    minY);
            maxX = Math.max((int)Math.floor((rect.x + rect.width)
                    / cellSize), maxX);
            maxY = Math.max((int)Math.floor((rect.y + rect.height)
                    / cellSize), maxY);
            c.next();
            if (doExit) { break; }
        }

        // margins
        minX -= 2;
        minY -= 2;
        maxX += 2;
        maxY += 2;

        OccupancyGrid grid = new OccupancyGrid(minX, minY,
                maxX - minX, maxY - minY);

        // Second pass rasterizes by kind: segments as the cells their line crosses, nodes as
        // filled rectangles, and labels as their filled oriented box merged through unionWith,
        // which grows the grid if the label's grid reaches past it.
        for (Cursor cursor = items.cursor(); cursor.hasNext(); ) {
            RouteItem ri = (OrthogonalEdgeRouter.RouteItem)cursor.element();
            if (ri.kind == RouteItem.KIND_SEGMENT) {
                markEdge(grid, (Segment)ri.payload, cellSize);
            }
            else if (ri.kind == RouteItem.KIND_NODE) {
                markRect(grid, ri.getBounds(), cellSize);
            }
            else {
                markPolyline(grid, getItemBounds(ri), cellSize);
            }
            cursor.next();
            if (doExit) { break; }
        }
        return grid;
    }

    static void markPolyline(OccupancyGrid grid, BoundsBox pl,
                             double cellSize) {
        // Rasterizes the oriented box into its own grid and merges it, so the receiving grid may
        // grow.
        grid.unionWith(lineToGridRegion(pl, cellSize));
    }

    /// Grid with the cells of the given box set
    static OccupancyGrid lineToGridRegion(BoundsBox pl, double cellSize) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        Bounds box = pl.getBounds();
        // Two cells of margin around the axis-aligned hull of the box, so the outline and fill
        // below stay inside the grid.
        int xmin = (int)(Math.floor(box.x / cellSize) - 2.0);
        int ymin = (int)(Math.floor(box.y / cellSize) - 2.0);
        int xmax = (int)(Math.floor((box.x + box.width) / cellSize) + 2.0);
        int ymax = (int)(Math.floor((box.y + box.height) / cellSize) + 2.0);

        OccupancyGrid grid = new OccupancyGrid(xmin, ymin,
                xmax - xmin, ymax - ymin);
        Point[] corners = BoundsBox.corners(pl);
        // The four outline edges are drawn corner to corner, then computeSpans fills between them,
        // leaving the whole box set.
        markSegment(grid, corners[0], corners[1], cellSize);
        markSegment(grid, corners[1], corners[2], cellSize);
        markSegment(grid, corners[2], corners[3], cellSize);
        markSegment(grid, corners[3], corners[0], cellSize);
        grid.computeSpans();
        if (LinkedItemList.debugMode) {
            NodeSizeAwareLayouter.skipLoopBreaks = !doExit;
        }
        return grid;
    }

    static void markRect(OccupancyGrid grid, Bounds rect, double cellSize) {
        // Sets every cell the rectangle touches, both ends included: x 20 with width 25 and
        // 15-unit cells covers cells 1 to 3.
        Rectangle2D.Double r2d = new Rectangle2D.Double();
        r2d.setFrame(rect.getX(), rect.getY(),
                rect.getWidth(), rect.getHeight());
        int startX = (int)Math.floor(r2d.x / cellSize);
        int startY = (int)Math.floor(r2d.y / cellSize);
        grid.fillRect(startX,
                startY,
                1 + (int)Math.floor((r2d.x + r2d.width)
                        / cellSize),
                1 + (int)Math.floor((r2d.y + r2d.height)
                        / cellSize));
    }

    static void markEdge(OccupancyGrid grid,
                         Segment connection,
                         double cellSize) {
        markSegment(grid,
                connection.getStart(),
                connection.getEnd(),
                cellSize);
    }

    /// Sets the cells crossed by the segment from point1 to point2
    static void markSegment(OccupancyGrid grid,
                            Point point1, Point point2,
                            double cellSize) {
        boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

        double x1 = point1.x;
        double y1 = point1.y;
        double x2 = point2.x;
        double y2 = point2.y;

        double dx = x2 - x1;
        double dy = y2 - y1;
        // tolerances for nearly axis-parallel segments
        double epsX = 0.1;
        if (cellSize > 1.0) {
            for (int c = 1 + (int)Math.rint(cellSize); c > 0; c /= 10) {
                epsX /= 10.0;
                if (doExit) { break; }
            }
        }
        epsX = Math.min(epsX, 1e-05);
        // Same rule for the y tolerance, so both are equal for a given cell size.
        double epsY = 0.1;
        if (cellSize > 1.0) {
            for (int c = 1 + (int)Math.rint(cellSize); c > 0; c /= 10) {
                epsY /= 10.0;
                if (doExit) { break; }
            }
        }
        epsY = Math.min(epsY, 1e-05);

        // Cell indices of both end points; the cases below compare them to pick a column, a row or
        // a walk.
        int ix1 = (int)Math.floor(x1 / cellSize);
        int iy1 = (int)Math.floor(y1 / cellSize);
        int ix2 = (int)Math.floor(x2 / cellSize);
        int iy2 = (int)Math.floor(y2 / cellSize);

        int idx = ix2 - ix1;
        int idy = iy2 - iy1;

        // within one column
        if (idx == 0 || Math.abs(dx) < epsX) {
            // Fills the column from the lower to the higher row, both included, whatever the
            // segment's direction.
            grid.fillRect(ix1, Math.min(iy1, iy2),
                    ix1 + 1, Math.max(iy1, iy2) + 1);
            if (!doExit) { return; }
        }

        // within one row
        if (idy == 0 || Math.abs(dy) < epsY) {
            // Fills the row from the left to the right column, both included.
            grid.fillRect(Math.min(ix1, ix2), iy1,
                    Math.max(ix1, ix2) + 1, iy1 + 1);
            if (!doExit) { return; }
        }

        // walk the cells along the dominant axis
        if (Math.abs(dx) > Math.abs(dy)) {
            // Columns are walked left to right, so a segment drawn right to left starts from
            // point2; y is the line's height on entering a column and nextY on leaving it, and
            // when they fall in different rows both cells are set.
            if (ix1 > ix2) {
                double m = dy / dx;
                double y = y2;
                double nextY = ((Math.floor(x2 / cellSize) + 1.0) * cellSize - x2) * m + y2;
                double step = cellSize * m;
                for (int ix = ix2; ix < ix1; ix++) {
                    int iy = (int)Math.floor(y / cellSize);
                    int nextiy = (int)Math.floor(nextY / cellSize);
                    grid.setCell(ix, iy, true);
                    if (doExit) { break; }
                    if (iy != nextiy && ix < ix1) {
                        grid.setCell(ix, nextiy, true);
                    }
                    y = nextY;
                    nextY += step;
                }

                // The last column is set after the loop, plus the end point's own cell when
                // rounding left the walk in another row.
                int iy = (int)Math.floor(y / cellSize);
                grid.setCell(ix1, iy, true);
                if (iy != iy1) {
                    grid.setCell(ix1, iy1, true);
                }
            }
            else {
                // Example from (0, 0) to (45, 15) with 15-unit cells and slope 1/3: columns 0 and
                // 1 keep row 0, column 2 enters at y 10 and leaves at 15, setting rows 0 and 1,
                // and the end column 3 gets row 1.
                double m = dy / dx;
                double y = y1;
                double nextY = ((Math.floor(x1 / cellSize) + 1.0) * cellSize - x1) * m + y1;
                double step = cellSize * m;
                for (int ix = ix1; ix < ix2; ix++) {
                    int iy = (int)Math.floor(y / cellSize);
                    int nextiy = (int)Math.floor(nextY / cellSize);
                    grid.setCell(ix, iy, true);
                    if (doExit) { break; }
                    if (iy != nextiy) {
                        grid.setCell(ix, nextiy, true);
                    }
                    y = nextY;
                    nextY += step;
                }
                int iy = (int)Math.floor(y / cellSize);
                grid.setCell(ix2, iy, true);
                if (iy != iy2) {
                    grid.setCell(ix2, iy2, true);
                }
            }
        }
        else {
            // The steeper case mirrors the one above with x and y swapped, walking rows from the
            // end point in the lower row.
            if (iy1 > iy2) {
                double m = dx / dy;
                double x = x2;
                double nextX = ((Math.floor(y2 / cellSize) + 1.0) * cellSize - y2) * m + x2;
                double step = cellSize * m;
                for (int iy = iy2; iy < iy1; iy++) {
                    int ix = (int)Math.floor(x / cellSize);
                    int nextix = (int)Math.floor(nextX / cellSize);
                    grid.setCell(ix, iy, true);
                    if (doExit) { break; }
                    if (ix != nextix) {
                        grid.setCell(nextix, iy, true);
                    }
                    x = nextX;
                    nextX += step;
                }
                int ix = (int)Math.floor(x / cellSize);
                grid.setCell(ix, iy1, true);
                if (ix != ix1) {
                    grid.setCell(ix1, iy1, true);
                }
            }
            else {
                double m = dx / dy;
                double x = x1;
                double nextX = ((Math.floor(y1 / cellSize) + 1.0) * cellSize - y1) * m + x1;
                double step = cellSize * m;
                for (int iy = iy1; iy < iy2; iy++) {
                    int ix = (int)Math.floor(x / cellSize);
                    int nextix = (int)Math.floor(nextX / cellSize);
                    grid.setCell(ix, iy, true);
                    if (doExit) { break; }
                    if (ix != nextix) {
                        grid.setCell(nextix, iy, true);
                    }
                    x = nextX;
                    nextX += step;
                }
                int ix = (int)Math.floor(x / cellSize);
                grid.setCell(ix, iy2, true);
                if (ix != ix2) {
                    grid.setCell(ix2, iy2, true);
                }
            }
        }
    }

    /**
     * Geometry helper without state, holding only the path projection used for edge label anchors.
     */
    static class PathSampler {
        private PathSampler() {}

        /// Returns x, y, distance, segment index, ratio on the segment and
        /// ratio on the whole path of the path point closest to p, or null
        /// if the path has no segments.
        static double[] closestPointOnPath(Path path, Point p) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // The path's first point is the starting best candidate, so ties keep the earliest
            // point.
            double[] result = new double[6];

            double length = 0.0;
            TriangulatorNode sc = path.getFirstNode();

            if (!sc.hasNext()) {
                return null;
            }
            Point first = sc.getSegment().getStart();
            double distance =
                    Point.distance(p.getX(), p.getY(),
                            first.getX(),
                            first.getY());
            result[0] = first.getX();
            result[1] = first.getY();
            result[2] = distance;
            result[3] = 0.0;
            result[4] = 0.0;
            result[5] = 0.0;

            int segmentNr = 0;
            double prevLen = 0.0;
            // Each segment's line gets the projection of p; a projection before the start picks
            // the start, one past the end picks the end, and any other picks the projection itself
            // with ratio dot / segment length.
            while (sc.hasNext()) {
                Segment segment = sc.getSegment();
                Point start = segment.getStart();
                Point end = segment.getEnd();
                Vector2D projectionVector0 = new Vector2D(end, start);
                double len = projectionVector0.length();
                length += len;
                projectionVector0.normalize();
                Line l0 = new Line(start, projectionVector0);
                Vector2D perp0 = Vector2D.perpendicular(projectionVector0);
                Line l1 = new Line(p, perp0);
                Point projP = Line.intersect(l0, l1);

                Vector2D pVector = new Vector2D(projP, start);
                // dotV is the segment length again, as the unit direction dotted with the full
                // segment vector.
                double dotV = Vector2D.dot(new Vector2D(end, start), projectionVector0);

                double dot = Vector2D.dot(pVector,
                        projectionVector0);

                int alignment = dot < 0.0 ? -1 : dot == 0.0 ? 0 : 1;

                Point minPoint;
                double minDistance;
                double minParameter;
                switch (alignment) {
                case -1:
                case 0:
                    minPoint = start;
                    minDistance =
                            Point.distanceBetween(p, start);
                    minParameter = 0.0;
                    break;

                default:
                    if (dot >= dotV) {
                        minPoint = end;
                        minDistance =
                                Point.distanceBetween(p, end);
                        minParameter = 1.0;
                    }
                    else {
                        minPoint = projP;
                        minDistance =
                                Point.distanceBetween(p, projP);
                        minParameter = dot / dotV;
                    }
                    break;
                }

                // Strict less-than keeps the earlier segment on ties, such as a shared corner
                // point.
                if (minDistance < result[2]) {
                    result[0] = minPoint.getX();
                    result[1] = minPoint.getY();
                    result[2] = minDistance;
                    result[3] = segmentNr;
                    result[4] = minParameter;
                    // Distance along the path from its start to the best point, divided by the
                    // total length after the loop.
                    result[5] = len * minParameter + prevLen;
                }
                segmentNr++;
                prevLen = length;
                sc.advance();
                if (doExit) { break; }
            }

            // Example for the path (0,0), (10,0), (10,10) and p (12,5): segment 0 gives its end at
            // distance 5.39, segment 1 the projection (10,5) at distance 2 with ratio 0.5, so the
            // result is x 10, y 5, segment 1, ratio 0.5 and path ratio (5 + 10) / 20 = 0.75. A
            // total length of zero gives path ratio 0.
            if (length > 0.0) {
                result[5] /= length;
            }
            else {
                result[5] = 0.0;
            }
            return result;
        }
    }

    /**
     * Bit grid of width by height cells in row-major order; cell (x, y) in grid coordinates is bit
     * (y - originY) * width + (x - originX). Moving a grid only changes its origin, and offsetX
     * and offsetY keep the sum of kept moves so the caller can convert them back to world units.
     */
    static final class OccupancyGrid {
        private RangeBitSet cells;
        /**
         * Size in cells; changed only by resize.
         */
        int width;
        int height;

        /**
         * Grid coordinate of bit 0; shift, the trial moves of the placement search and resize all
         * change it.
         */
        int originX;
        int originY;

        /// Total shift since creation
        int offsetX;
        int offsetY;
        /**
         * Best overlap seen by the relaxed search and the move that gave it; placeInRange resets
         * them and tryPlaceAt updates them.
         */
        private int bestCost;
        private int bestDx;
        private int bestDy;

        OccupancyGrid(int originX, int originY, int width, int height) {
            this.width = width;
            this.height = height;
            this.originX = originX;
            offsetX = 0;
            this.originY = originY;
            offsetY = 0;

            cells = new RangeBitSet(width * height);
        }

        int getOffsetX() {
            return offsetX;
        }

        int getOffsetY() {
            return offsetY;
        }

        /// Sets the cells from fromX to toX in the rows fromY to toY, ends excluded
        void fillRect(int fromX, int fromY, int toX, int toY) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Each row goes through setCells, which rejects a toX equal to the grid's right edge,
            // so callers need at least one column past the fill; the two-cell margins of the grid
            // builders provide it.
            for (int y = fromY; y < toY; y++) {
                setCells(fromX, toX, y, true);
                if (doExit) { break; }
            }
        }

        /// Fills the inside of the outlines set in the grid
        void computeSpans() {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Per row the leftmost and rightmost set column, per column the topmost and bottommost
            // set row; empty rows keep width and -1, so their fill loop below never runs.
            int xMins[] = new int[height];
            int xMaxs[] = new int[height];
            int yMins[] = new int[width];
            int yMaxs[] = new int[width];

            for (int i = 0; i < xMins.length; i++) {
                xMins[i] = width;
                xMaxs[i] = -1;
                if (doExit) { break; }
            }
            for (int i = 0; i < yMins.length; i++) {
                yMins[i] = height;
                yMaxs[i] = -1;
                if (doExit) { break; }
            }

            // One pass over the set bits of the outline fills all four arrays.
            for (int i = cells.nextSetBit(0);
                 i >= 0;
                 i = cells.nextSetBit(i + 1)) {
                int x = i % width;
                int y = i / width;

                xMins[y] = Math.min(xMins[y], x);
                yMins[x] = Math.min(yMins[x], y);
                xMaxs[y] = Math.max(xMaxs[y], x);
                yMaxs[x] = Math.max(yMaxs[x], y);
                if (doExit) { break; }
            }

            int rowStart = 0;
            // A cell is filled when it lies in its row's column range and its column's row range;
            // from each such x the run is extended while the next column also spans the row, and
            // the whole run is set at once. For the outline of a convex box this sets its whole
            // inside.
            for (int y = 0; y < height; y++) {
                for (int x = xMins[y]; x < xMaxs[y]; x++) {
                    if (yMins[x] <= y && yMaxs[x] >= y) {
                        int x1 = x + 1;
                        while (yMins[x1] <= y) {
                            if (yMaxs[x1] < y) {
                                break;
                            }
                            x1++;
                        }
                        cells.set(rowStart + x, rowStart + x1);
                    }
                }
                rowStart += width;
                if (doExit) { return; }
            }
        }

        /// Moves this grid to the nearest place around x, y where it does
        /// not overlap og and adds it to og
        void placeNearest(OccupancyGrid og, int x, int y,
                          double aspectRatio, boolean ringWise) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Centers the grid on x, y first; integer halving puts the center of a grid of width 5
            // at originX + 2.
            shift(x - (originX + width / 2),
                    y - (originY + height / 2));
            // Ring mode tries radii 0, 1, 2 and so on with no limit, merging into og at the first
            // free spot.
            if (ringWise) {
                for (int r = 0; ; r++) {
                    if (tryPlaceRing(og, 0, 0, r)) {
                        og.unionWith(this);
                        return;
                    }
                    if (doExit) { return; }
                }
            }

            int i = 0;
            int j = 0;
            if (shiftIfFree(og, 0, 0)) {
                og.unionWith(this);
                return;
            }

            while (true) {
                // grow the search area along an ellipse of the given aspect ratio
                double dsi = (double)(i + 1) / j / aspectRatio;
                double dsj = (double)i / (j + 1) / aspectRatio;
                if (dsi < 1.0) {
                    dsi = 1.0 / dsi;
                }
                if (dsj < 1.0) {
                    dsj = 1.0 / dsj;
                }
                // Widening in i tests the two new columns at minus and plus i, first on row 0 and
                // then outward over every current row plus and minus k; widening in j does the
                // same for the two new rows.
                if (dsi < dsj) {
                    i++;
                    if (shiftIfFree(og, -i, 0) || shiftIfFree(og, i, 0)) {
                        og.unionWith(this);
                        return;
                    }
                    for (int k = 1; k <= j; ++k) {
                        if (shiftIfFree(og, -i, -k)
                                || shiftIfFree(og, -i, k)
                                || shiftIfFree(og, i, -k)
                                || shiftIfFree(og, i, k)) {
                            og.unionWith(this);
                            return;
                        }
                        if (doExit) { return; }
                    }
                }
                else {
                    j++;
                    if (shiftIfFree(og, 0, -j) || shiftIfFree(og, 0, j)) {
                        og.unionWith(this);
                        return;
                    }
                    for (int k = 1; k <= i; ++k) {
                        if (shiftIfFree(og, k, -j)
                                || shiftIfFree(og, k, j)
                                || shiftIfFree(og, -k, -j)
                                || shiftIfFree(og, -k, j)) {
                            og.unionWith(this);
                            return;
                        }
                        if (doExit) { return; }
                    }
                }
            }
        }

        /// Searches rings of growing radius around x, y for a place; with
        /// greaterAllowed the place with the least overlap is taken
        boolean placeInRange(OccupancyGrid og, int x, int y,
                             int margin, int expandRange,
                             BoundsBox bbox, boolean greaterAllowed) {

            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;
            // Reset per search, so the relaxed fallback only ever applies a move tried in this
            // call.
            bestCost = Integer.MAX_VALUE;
            bestDx = 0;
            bestDy = 0;

            // Centers the grid on cell x, y; this uses shift, so the centering counts in the
            // offset the caller reads.
            shift(x - (originX + width / 2),
                    y - (originY + height / 2));

            boolean placed = greaterAllowed;
            // Ring radii go 0, margin, 2 * margin and so on while below expandRange: with step 1
            // and range 4 the rings 0 to 3 are tried, and the first ring with a fitting spot ends
            // the search.
            for (int r = 0; r < expandRange; r += margin) {
                boolean ringPlaced = tryPlaceRing(og, 0, 0, r, bbox, greaterAllowed);
                if (doExit) {
                    placed = ringPlaced;
                    break;
                }
                if (ringPlaced) {
                    // free where it already is: nothing to move
                    if (r == 0) {
                        return false;
                    }
                    return true;
                }
            }

            // Relaxed mode without a free spot falls back to the least-overlap move, but only when
            // that move is not the starting place; strict mode starts with placed false and
            // reaches this fallback only through the skipLoopBreaks branch.
            if (placed && (bestDx != 0 || bestDy != 0)) {
                originX += bestDx;
                originY += bestDy;
                offsetX += bestDx;
                offsetY += bestDy;
                return true;
            }
            return false;
        }

        boolean tryPlaceRing(OccupancyGrid og, int x, int y, int r) {
            // Strict ring search without a corridor, as placeNearest uses it.
            return tryPlaceRing(og, x, y, r, false);
        }

        boolean tryPlaceRing(OccupancyGrid og, int x, int y,
                             int r, boolean greaterAllowed) {
            return tryPlaceRing(og, x, y, r, null, greaterAllowed);
        }

        /// Tries the places on a circle of radius r around x, y
        boolean tryPlaceRing(OccupancyGrid og, int x, int y, int r,
                             BoundsBox bbox,
                             boolean greaterAllowed) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;
            // Radius 0 is the current place only.
            if (r == 0) {
                return tryPlaceAt(og, x, y, bbox, greaterAllowed);
            }

            // Midpoint circle walk over one octant, each step trying the eight mirrored points in
            // a fixed order with +x first; for r 1 the only step is (1, 0), so just four distinct
            // spots are tried, each twice.
            int a = r;
            int b = 0;
            int rSq = r * r;
            int aSq = rSq;

            while (a >= b) {
                if (tryPlaceAt(og, x + a, y + b,
                        bbox, greaterAllowed)) {
                    return true;
                }
                if (tryPlaceAt(og, x + a, y - b,
                        bbox, greaterAllowed)) {
                    return true;
                }
                if (tryPlaceAt(og, x - a, y + b,
                        bbox, greaterAllowed)) {
                    return true;
                }
                if (tryPlaceAt(og, x - a, y - b,
                        bbox, greaterAllowed)) {
                    return true;
                }

                if (tryPlaceAt(og, x + b, y + a,
                        bbox, greaterAllowed)) {
                    return true;
                }
                if (tryPlaceAt(og, x + b, y - a,
                        bbox, greaterAllowed)) {
                    return true;
                }
                if (tryPlaceAt(og, x - b, y + a,
                        bbox, greaterAllowed)) {
                    return true;
                }
                if (tryPlaceAt(og, x - b, y - a,
                        bbox, greaterAllowed)) {
                    return true;
                }

                // aSq tracks the error against r squared: while it is below, only b grows;
                // otherwise a also shrinks, and the walk ends once a drops below b.
                if (aSq < rSq) {
                    aSq += 1 + 2 * b;
                    b++;
                }
                else {
                    aSq += 2 - 2 * a + 2 * b;
                    a--;
                    b++;
                }
                if (doExit) { break; }
            }

            return false;
        }

        private final boolean tryPlaceAt(OccupancyGrid og, int x, int y,
                                         boolean greaterAllowed) {
            return tryPlaceAt(og, x, y, null, greaterAllowed);
        }

        private final boolean tryPlaceAt(OccupancyGrid og, int x, int y,
                                         BoundsBox bbox, boolean greaterAllowed) {
            // The move is x, y cells from the current origin; the grid center after the move must
            // lie inside the corridor box, with a tolerance of 1 cell, or the spot is rejected
            // untried.
            Point pos = new Point(x + originX + width * 0.5,
                    y + originY + height * 0.5);
            if (bbox != null && !BoundsBox.contains(bbox, pos, 1.0)) {
                return false;
            }

            // Strict mode accepts only a spot with no shared set cell.
            if (!greaterAllowed) {
                return shiftIfFree(og, x, y);
            }

            // Relaxed mode moves temporarily to count shared cells; the lowest count seen is kept,
            // and on ties the first spot tried wins.
            originX += x;
            originY += y;
            int cost = countOverlap(og);
            if (cost < bestCost) {
                bestCost = cost;
                bestDx = x;
                bestDy = y;
            }

            // A spot without overlap is kept at once and its move added to the offset; any other
            // is undone.
            if (cost == 0) {
                offsetX += x;
                offsetY += y;
                return true;
            }
            originX -= x;
            originY -= y;
            return false;
        }

        private final boolean shiftIfFree(OccupancyGrid og, int x, int y) {
            // Moves the origin on trial and keeps the move, counting it in the offset, only if no
            // set cells are shared with og; otherwise restores the origin.
            originX += x;
            originY += y;
            if (!intersects(og)) {
                offsetX += x;
                offsetY += y;
                return true;
            }
            originX -= x;
            originY -= y;
            return false;
        }

        /// Number of cells set in both grids
        private int countOverlap(OccupancyGrid og) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;
            // Counts over the rectangle both grids cover; when they do not overlap the range is
            // empty and the count is 0.
            int xs0 = Math.max(originX, og.originX);
            int xs1 = Math.min(originX + width,
                    og.originX + og.width);
            int ys0 = Math.max(originY, og.originY);
            int ys1 = Math.min(originY + height,
                    og.originY + og.height);
            int count = 0;

            for (int x = xs0; x < xs1; x++) {
                for (int y = ys0; y < ys1; y++) {
                    if (isSet(x, y)) {
                        if (og.isSet(x, y)) {
                            ++count;
                        }
                    }
                    if (doExit) { break; }
                }
                if (doExit) { break; }
            }
            return count;
        }

        public boolean isSet(int x, int y) {
            // Cells outside the grid read as free, so callers may test any coordinate.
            if (x < originX || x >= originX + width
                    || y < originY || y >= originY + height) {
                return false;
            }
            return cells.get((y - originY) * width + x - originX);
        }

        public void setCell(int x, int y, boolean value) {
            // Writing outside the grid throws instead, so the grid must already cover every cell
            // drawn.
            if (x < originX || x >= originX + width
                    || y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            int cell = (y - originY) * width + x - originX;
            if (value) {
                cells.set(cell);
            }
            else {
                cells.clear(cell);
            }
        }

        public void setCells(int startX, int endX, int y, boolean value) {
            // Sets the columns from startX up to but not including endX in row y with one
            // bit-range call; the check still requires endX itself to lie inside the grid.
            if (startX < originX || endX >= originX + width
                    || y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }

            int start = (y - originY) * width + startX - originX;
            int end = (y - originY) * width + endX - originX;
            if (value) {
                cells.set(start, end);
            }
            else {
                cells.clear(start, end);
            }
        }

        public void shift(int x, int y) {
            // A kept move: origin and offset change together, unlike the trial moves that restore
            // the origin.
            originX += x;
            originY += y;
            offsetX += x;
            offsetY += y;
        }

        /// Adds the set cells of og, growing this grid if needed
        public void unionWith(OccupancyGrid og) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Grows this grid to the bounding range of both when og reaches past any edge; a grid
            // covering columns 0 to 9 merged with one covering 8 to 11 becomes 0 to 11.
            if (og.originX < originX || og.originX >= originX + width
                    || og.originY < originY || og.originY >= originY + height
                    || og.originX + og.width > originX + width
                    || og.originY + og.height > originY + height) {
                resize(Math.min(og.originX, originX),
                        Math.min(og.originY, originY),
                        Math.max(og.originX + og.width, originX + width),
                        Math.max(og.originY + og.height, originY + height));
            }

            // Each set bit of og is translated from og's coordinates to this grid's through both
            // origins.
            for (int i = og.cells.nextSetBit(0);
                 i >= 0;
                 i = og.cells.nextSetBit(i + 1)) {
                int x = i % og.width + og.originX;
                int y = i / og.width + og.originY;
                cells.set(x - originX + (y - originY) * width);
                if (doExit) { break; }
            }
        }

        void resize(int originX, int originY, int xEnd, int yEnd) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Parameters give the new origin and exclusive ends, while this.originX and
            // this.originY still hold the old origin as bits are copied; the new range must
            // contain the old one.
            int nwidth = xEnd - originX;
            RangeBitSet ncells =
                    new RangeBitSet(nwidth * (yEnd - originY));
            for (int i = cells.nextSetBit(0);
                 i >= 0;
                 i = cells.nextSetBit(i + 1)) {
                // Old bit index to old grid coordinates, then to the new grid's local column and
                // row.
                int x = i % width + this.originX - originX;
                int y = i / width + this.originY - originY;
                ncells.set(x + y * nwidth);
                if (doExit) { return; }
            }
            cells = ncells;
            this.originX = originX;
            this.originY = originY;
            width = nwidth;
            height = yEnd - originY;
        }

        /// Whether both grids have a set cell at the same place
        public boolean intersects(OccupancyGrid og) {
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Grids whose extents do not meet share nothing.
            if (og.originX >= originX + width
                    || og.originY >= originY + height
                    || og.originX + og.width <= originX
                    || og.originY + og.height <= originY) {
                return false;
            }

            OccupancyGrid og0 = this;
            OccupancyGrid og1 = og;

            int xs0 = Math.max(og0.originX, og1.originX);
            int xs1 = Math.min(og0.originX + og0.width,
                    og1.originX + og1.width);
            int ys0 = Math.max(og0.originY, og1.originY);
            int ys1 = Math.max(og0.originY + og0.height,
                    og1.originY + og1.height);

            if (xs0 >= xs1 || ys0 >= ys1) {
                return false;
            }

            // Both grids are walked in row-major order over the shared columns, each keeping its
            // next set cell; the grid whose cell comes first jumps to the other's position, until
            // both rest on the same cell or one runs out.
            int i0 = og0.nextFreeCell(xs0, ys0, xs0, ys0, xs1, ys1);
            int i1 = og1.nextFreeCell(xs0, ys0, xs0, ys0, xs1, ys1);
            while (i0 >= 0 && i1 >= 0) {
                // Indices are local to each grid, so both are converted to grid coordinates before
                // comparing.
                int x0 = i0 % og0.width + og0.originX;
                int x1 = i1 % og1.width + og1.originX;
                int y0 = i0 / og0.width + og0.originY;
                int y1 = i1 / og1.width + og1.originY;

                if (y0 == y1) {
                    if (x0 == x1) {
                        return true;
                    }

                    if (x0 < x1) {
                        i0 = og0.nextFreeCell(x1, y1, xs0, ys0, xs1, ys1);
                    }
                    else {
                        i1 = og1.nextFreeCell(x0, y0, xs0, ys0, xs1, ys1);
                    }
                }
                else if (y0 < y1) {
                    i0 = og0.nextFreeCell(x1, y1, xs0, ys0, xs1, ys1);
                }
                else {
                    i1 = og1.nextFreeCell(x0, y0, xs0, ys0, xs1, ys1);
                }
                if (doExit) { break; }
            }
            return false;
        }

        /// Index of the next set cell of grid from x, y on that lies in the
        /// range xs0, ys0 to xs1, ys1, or -1
        static final int nextFreeCellIn(OccupancyGrid grid,
                                        int x, int y, int xs0, int ys0,
                                        int xs1, int ys1) {

            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // Same search as nextFreeCell, with the grid passed in instead of this one.
            int i = x - grid.originX + (y - grid.originY) * grid.width;
            int x0 = xs0 - grid.originX;
            int x1 = xs1 - grid.originX;
            int y0 = ys0 - grid.originY;
            int y1 = ys1 - grid.originY;

            boolean inRange = i >= 0
                    && (i % grid.width >= x0) && (i % grid.width < x1)
                    && (i / grid.width >= y0) && (i / grid.width < y1);

            for ( ; ; ) {
                if (!inRange) {
                    if (i % grid.width < x0) {
                        i += x0 - i % grid.width;
                    }
                    else {
                        i += grid.width - i % grid.width;
                    }
                }
                i = grid.cells.nextSetBit(i);
                if (i < 0) {
                    return -1;
                }

                inRange = (i % grid.width >= x0)
                        && (i % grid.width < x1)
                        && (i / grid.width >= y0)
                        && (i / grid.width < y1);
                if (inRange && !doExit) {
                    return i;
                }
            }
        }

        /// Index of the next set cell from x, y on that lies in the range
        /// xs0, ys0 to xs1, ys1, or -1
        public final int nextFreeCell(int x, int y,
                                      int xs0, int ys0, int xs1, int ys1) {

            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;

            // The start index and range bounds are converted to this grid's local coordinates.
            int i = x - originX + (y - originY) * width;
            int x0 = xs0 - originX;
            int x1 = xs1 - originX;
            int y0 = ys0 - originY;
            int y1 = ys1 - originY;

            boolean inRange = i >= 0
                    && (i % width >= x0) && (i % width < x1)
                    && (i / width >= y0) && (i / width < y1);

            for ( ; ; ) {
                // A start left of the range jumps to the range's first column in the same row; any
                // other out-of-range position jumps to the first column of the next row, and the
                // loop repeats until a set bit inside the range is found or none is left.
                if (!inRange) {
                    if (i % width < x0) {
                        i += x0 - i % width;
                    }
                    else {
                        i += width - i % width;
                    }
                }
                i = cells.nextSetBit(i);
                if (i < 0) {
                    return -1;
                }

                // Example with width 10 and columns 2 to 4: from column 7 of row 1 the search
                // moves to index 20, and if the next set bit is 21, which lies left of the range,
                // it jumps on to 22.
                inRange = i % width >= x0 && i % width < x1
                        && i / width >= y0
                        && i / width < y1;
                if (inRange && !doExit) {
                    return i;
                }
            }
        }

        public String toString() {
            // Prints the origin, then one text row per grid row with # for a set cell and . for a
            // free one.
            boolean doExit = NodeSizeAwareLayouter.skipLoopBreaks;
            StringBuffer buf = new StringBuffer(width * height + height + 1);

            for (int i = 0, y = 0; y < height; y++) {
                for (int x = 0; x < width; x++, i++) {
                    boolean state = cells.get(i);
                    if (state) {
                        buf.append('#');
                    }
                    else {
                        buf.append('.');
                    }
                    if (doExit) { break; }
                }
                buf.append('\n');
                if (doExit) { break; }
            }

            return "x: " + originX + " y: " + originY + "\n" + buf.toString();
        }
    }
}
