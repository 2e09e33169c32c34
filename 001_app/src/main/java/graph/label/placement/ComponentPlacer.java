/*
 * Moves groups of graph elements, called components here, to free space on a cell grid, and can
 * snap them onto guide segments. Each public entry point first sets the graph and the start time.
 * It then builds ComponentGroup objects from a node-to-key map and handles each non-fixed group in
 * list order. The other groups' items are drawn into one OccupancyGrid, the moving group's padded
 * items into a second grid, and the second is shifted ring by ring around its start cell until it
 * fits. The group's nodes, edge paths and ports are then moved by the summed cell offset times
 * cellSize. cellSize is shared state, and it is swapped out for one group at a time while
 * adaptiveCellSize is on.
 */
package graph.label.placement;

import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import app.geometry.Bounds;
import app.geometry.BoundsProvider;
import app.geometry.Circle;
import app.geometry.IntervalSweep;
import y.geometry.MovablePoint;
import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;
import app.geometry.Segment;
import app.geometry.TriangulatorNode;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphProvider;
import app.layout.NodeLayout;
import app.layout.EdgeLabelModel;
import app.layout.PortPlacement;
import grouping.DpKeys;
import app.layout.grouping.LayoutContext;
import app.util.GraphFactory;
import y.layout.hierarchic.incremental.LayoutFlags;

class ComponentPlacer {
    /**
     * When adaptiveCellSize is on, the cell size is chosen so the padded group bounds cover
     * roughly this many cells. The same value caps the grid area for which the least-overlap
     * fallback (initialCheck) is turned on.
     */
    private static final int MAX_GRID_CELLS = 150;
    /**
     * Limit per orientation in collectSegmentsNear. The counter is incremented before the test, so
     * at most 99 vertical and 99 horizontal segments are kept, taken in the set's iteration order.
     */
    private static final int MAX_SEGMENTS = 100;

    private LayoutGraph graph;

    /**
     * Width of one grid cell in layout coordinates. Every coordinate is turned into a cell index
     * with floor(value / cellSize).
     */
    private double cellSize = 10d;
    /**
     * Search radius in layout coordinates. Integer.MAX_VALUE means unbounded; computeMaxDistance
     * converts it to cells.
     */
    private int searchRadius = Integer.MAX_VALUE;
    /**
     * Converted into the ring step sampleCx = max(1, ceil(clearance / cellSize)). For example, 10
     * / 10 gives 1 (every ring is tried), and 10 / 4 gives 3 (rings 0, 3, 6, ...).
     */
    private int clearance = 10;
    /**
     * Margin added on every side of node bounds in the moving group's grid, and in the adaptive
     * cell-size formula.
     */
    private int padding = 15;
    /**
     * Distance in layout units, turned into floor(maxLookupDistance / cellSize) cells. It bounds
     * the window of segments that are merged into intersection candidates and the reach of the
     * second candidate pass in searchCandidate.
     */
    private int maxLookupDistance = 200;
    private boolean allowOverlap = false;
    /**
     * Created only when the graph has a GROUP_DPKEY provider, and disposed and cleared at the end
     * of each placement call.
     */
    private LayoutContext layoutContext;

    /**
     * Every ComponentGroup of the current call, fixed ones included. collectEdgesExcluding reads
     * it to draw the obstacles for the group being moved.
     */
    private LinkedItemList components;

    /**
     * routeEdges, includeNodes and done together pick which item kinds are drawn into the grids.
     * Ports and boxes count only while routeEdges is false, edges only while includeNodes is
     * false, and nodes only while done is false.
     */
    private boolean routeEdges = true;
    private boolean done = false;
    private boolean includeNodes = false;

    private long timeBudget = 1000;
    /**
     * Set at the start of each placement call. isWithinTimeBudget measures elapsed milliseconds
     * from it.
     */
    private long startTime;
    /**
     * When false, a found candidate keeps only the grid offset that findCandidate already applied.
     * The exact alignment by moveToCandidate and the pull toward the frame by avoidFrame are then
     * skipped.
     */
    private boolean snapToGrid = true;
    /**
     * When true, placeComponents adds guide lines through the centers of groups placed earlier
     * into the caller's segment sets.
     */
    private boolean collectSegments = false;
    private boolean adaptiveCellSize = true;
    /**
     * When false, buildOccupancy also fills the interior of every drawn outline.
     */
    private boolean enabled = true;

    private static final int MODE_NONE = 0;
    private static final int MODE_SINGLE = 1;
    /**
     * Priority given by toGridSegment to segments that carry no priority of their own.
     */
    private static final int DEFAULT_PRIORITY = 100;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean e) { this.enabled = e; }

    public boolean isAdaptiveCellSize() { return adaptiveCellSize; }
    public void setAdaptiveCellSize(boolean adaptiveCellSize) { this.adaptiveCellSize = adaptiveCellSize; }

    public boolean isCollectSegments() { return collectSegments; }

    public void setCollectSegments(boolean collectSegments) { this.collectSegments = collectSegments; }

    public int getMaxLookupDistance() { return maxLookupDistance; }

    public void setMaxLookupDistance(int distance) { this.maxLookupDistance = distance; }

    public boolean isSnapToGrid() { return snapToGrid; }

    public void setSnapToGrid(boolean snapToGrid) { this.snapToGrid = snapToGrid; }

    public boolean isRouteEdges() { return routeEdges; }

    public void setRouteEdges(boolean routeEdges) { this.routeEdges = routeEdges; }

    public long getTimeBudget() { return timeBudget; }

    public void setTimeBudget(long timeBudget) { this.timeBudget = timeBudget; }

    public boolean isDone() { return done; }

    public void setDone(boolean done) { this.done = done; }

    public boolean isIncludeNodes() { return includeNodes; }

    public int getPadding() { return padding; }

    public void setPadding(int padding) { this.padding = padding; }

    public void setIncludeNodes(boolean includeNodes) { this.includeNodes = includeNodes; }

    public int getClearance() { return clearance; }

    public void setClearance(int clearance) { this.clearance = clearance; }

    public boolean isAllowOverlap() { return allowOverlap; }

    public void setAllowOverlap(boolean allowOverlap) { this.allowOverlap = allowOverlap; }

    public int getSearchRadius() { return searchRadius; }

    public void setSearchRadius(int searchRadius) { this.searchRadius = searchRadius; }

    public double getCellSize() { return cellSize; }

    public void setCellSize(double cellSize) { this.cellSize = cellSize; }
    /**
     * The search radius in cells is floor(searchRadius / cellSize), capped by the region's
     * getDiagonal(). For example, a radius of 95 with cellSize 10 gives 9, and a region diagonal
     * of 6 lowers it to 6. The value stays unbounded only when searchRadius is MAX_VALUE and no
     * region is given.
     */
    private int computeMaxDistance(RegionSplitter region) {
        int maxDist = searchRadius == Integer.MAX_VALUE ? Integer.MAX_VALUE :
            (int) Math.floor(searchRadius / cellSize);
        if (region != null) {
            maxDist = Math.min(maxDist, region.getDiagonal());
        }
        return maxDist;
    }

    // ---- Public placement API ----

    public void placeNodes(LayoutGraph g, NodeList[] componentNodes, Map componentFrames, Map domainSegments) {
        // Uses each NodeList in componentNodes as the component key of its nodes. A node listed
        // twice keeps the later list. All remaining nodes share the string key, which is passed as
        // fixedKey, so they form the one fixed group. The stop flag is read once, and when it is
        // set the loops end early and the method can return before any placement.
        boolean __en_stop = LayoutFlags.stop;
        NodeMap nodeToComponent = g.createNodeMap();
        String componentKey = "fixed component";

        for (int i = 0; i < componentNodes.length; i++) {
            NodeList ck = componentNodes[i];
            for (NodeCursor nc = ck.nodes(); nc.hasNext(); nc.advance()) {
                nodeToComponent.put(nc.current(), ck);
                if (__en_stop) break;
            }
            if (__en_stop) break;
        }
        for (NodeCursor nc = g.nodes(); nc.hasNext(); nc.advance()) {
            Node n = nc.current();
            if (__en_stop) return;
            if (nodeToComponent.getObject(n) == null) {
                nodeToComponent.put(n, componentKey);
            }
        }

        placeComponents(g, nodeToComponent, componentKey, componentFrames, domainSegments);
        // The map is only read while placeComponents runs, so it can be released right after.
        g.disposeNodeMap(nodeToComponent);
    }

    /**
     * Groups nodes by the key from componentNodeMap and makes one ComponentGroup per key. The
     * group whose key equals fixedKey stays put. Every other group is placed in turn: with
     * segments it tries findCandidate and falls back to placeItem, and without segments it goes to
     * placeItem directly. componentFrames and domainSegments are looked up by key and may be null.
     */
    public void placeComponents(LayoutGraph g, DataProvider componentNodeMap, Object fixedKey, Map componentFrames, Map domainSegments) {
        boolean __en_stop = LayoutFlags.stop;
        // Restarting the clock here makes the time budget count from this call. Groups reached
        // after it runs out are left where they are.
        startTime = System.currentTimeMillis();
        this.graph = g;
        if (g.getDataProvider(DpKeys.GROUP_DPKEY) != null) {
            layoutContext = new LayoutContext(g);
        }

        // A HashMap, so the order of groups, and with it the order of placement, follows the keys'
        // hash order. Each group is placed against the current positions of all the others,
        // including groups not yet placed.
        Map keyToNodes = new HashMap();
        NodeCursor nc = g.nodes();
        while (nc.hasNext()) {
            Node n = nc.current();
            Object key = componentNodeMap.getObject(n);
            if (__en_stop) break;
            // Every node must have a key; one null key aborts the whole call with a
            // RuntimeException.
            if (key == null) {
                throw new RuntimeException("found node without component id");
            }
            NodeList nl;
            if (keyToNodes.containsKey(key)) {
                nl = (NodeList) keyToNodes.get(key);
                nl.add(n);
            } else {
                nl = new NodeList();
                nl.add(n);
                keyToNodes.put(key, nl);
            }
            nc.advance();
        }

        components = new LinkedItemList();
        for (Iterator it = keyToNodes.keySet().iterator(); it.hasNext(); ) {
            Object ck = it.next();
            NodeList nl = (NodeList) keyToNodes.get(ck);
            // A null edge filter means every edge with both ends in the group is included.
            ComponentGroup cd = new ComponentGroup(ck, nl, ck.equals(fixedKey), null);
            components.add(cd);
            if (__en_stop) break;
        }

        // When all three flags are true, collectEdges and collectEdgesExcluding would collect
        // nothing, so placement is skipped.
        if (!(isIncludeNodes() && isRouteEdges() && isDone())) {
            // Centers of the groups placed so far in this call, which addSegments uses to build
            // guide lines.
            LinkedItemList componentCenters = new LinkedItemList();

            for (Cursor cursor = components.cursor(); cursor.hasNext(); cursor.next()) {
                ComponentGroup group = (ComponentGroup) cursor.element();
                if (__en_stop) return;
                if (!group.isFixed() && isWithinTimeBudget()) {
                    // Segments and regions are keyed by group key. A missing segment set sends the
                    // group straight to placeItem.
                    SortedSet segments = (domainSegments == null ? null : (SortedSet) domainSegments.get(group.getKey()));
                    RegionSplitter region = (componentFrames == null ? null : (RegionSplitter) componentFrames.get(group.getKey()));
                    if (segments != null) {
                        Bounds b = group.getBounds();
                        // The guide lines go into the caller's own SortedSet, so they stay there
                        // after the call.
                        if (collectSegments) {
                            addSegments(b, segments, componentCenters);
                        }
                        // findCandidate already shifts the group by whole cells when it succeeds.
                        // moveToCandidate then puts the center exactly on the original segment
                        // coordinate.
                        Candidate cand = findCandidate(group, region, segments, false);
                        if (cand != null) {
                            if (snapToGrid) {
                                moveToCandidate(group, cand);
                            }
                        } else {
                            placeItem(group, region);
                        }
                    } else {
                        placeItem(group, region);
                    }
                    // The center is taken after the move, so later groups get guide lines through
                    // this group's final position.
                    Bounds bounds = group.getBounds();
                    componentCenters.add(new Point(bounds.x + 0.5 * bounds.width, bounds.y + 0.5 * bounds.height));
                }
                if (__en_stop) break;
            }
        }

        if (layoutContext != null) {
            layoutContext.dispose();
            layoutContext = null;
        }
    }

    /**
     * Places one node set against everything else. The nodes for which componentNodeMap returns
     * true become one fixed obstacle group. Both groups take only edges accepted by edgeFilterMap.
     * When segments are given, horizontalOnly restricts snapping to horizontal ones, and with
     * snapping and no overlap the group is finally pulled toward componentFrame.
     */
    public void placeComponent(LayoutGraph g, DataProvider componentNodeMap, DataProvider edgeFilterMap, NodeList componentNodes, RegionSplitter componentFrame, SortedSet segments, boolean horizontalOnly) {
        boolean __en_stop = LayoutFlags.stop;
        startTime = System.currentTimeMillis();
        this.graph = g;
        if (g.getDataProvider(DpKeys.GROUP_DPKEY) != null) {
            layoutContext = new LayoutContext(g);
        }

        components = new LinkedItemList();
        // The moving group uses its NodeList as its key and goes first in the list. Only the fixed
        // group follows, so the loop moves at most this group.
        ComponentGroup nodeCd = new ComponentGroup(componentNodes, componentNodes, false, edgeFilterMap);
        components.add(nodeCd);

        NodeList fixedNodes = new NodeList();
        NodeCursor nc = g.nodes();
        for (; nc.hasNext(); nc.advance()) {
            Node n = nc.current();
            boolean inComponent = componentNodeMap.getBoolean(n);
            if (__en_stop) break;
            if (inComponent) {
                fixedNodes.add(n);
            }
        }
        ComponentGroup cd = new ComponentGroup(fixedNodes, fixedNodes, true, edgeFilterMap);
        components.add(cd);

        // Same skip test as in placeComponents, written out with De Morgan's law.
        if (!includeNodes || !isRouteEdges() || !isDone()) {
            for (Cursor cursor = components.cursor(); cursor.hasNext(); cursor.next()) {
                ComponentGroup c = (ComponentGroup) cursor.element();
                if (__en_stop) return;
                if (!c.isFixed() && isWithinTimeBudget()) {
                    // An empty segment set is treated like a null one and falls through to plain
                    // free-space placement.
                    if (segments != null && !segments.isEmpty()) {
                        Candidate ic = findCandidate(c, componentFrame, segments, horizontalOnly);
                        if (ic != null) {
                            if (snapToGrid) {
                                moveToCandidate(c, ic);
                            }
                        } else {
                            placeItem(c, componentFrame);
                        }
                    } else {
                        placeItem(c, componentFrame);
                    }
                    // Runs after both the snapping and the fallback paths, so the group ends up
                    // inside or touching the frame.
                    if (snapToGrid && !allowOverlap) {
                        avoidFrame(c, componentFrame);
                    }
                }
            }
        }

        if (layoutContext != null) {
            layoutContext.dispose();
            layoutContext = null;
        }
    }

    // Adds a horizontal and a vertical guide line through every known center close to the bounds
    private void addSegments(Bounds b, SortedSet segments, LinkedItemList componentCenters) {
        // Only centers less than 500 units from the bounds count. Each adds guide lines reaching
        // 5000 units both ways, with the truncated distance as priority, so a center 120 units
        // away gives priority 120. Lower priorities sort earlier in PrioritySegment.compareTo, so
        // nearer centers win ties.
        boolean __en_stop = LayoutFlags.stop;
        for (Cursor cursor = componentCenters.cursor(); cursor.hasNext(); cursor.next()) {
            Point p = (Point) cursor.element();
            double d = distanceToBounds(b, p);
            if (d < 500) {
                segments.add(new PrioritySegment(
                    new Point(p.x - 5000, p.y),
                    new Point(p.x + 5000, p.y),
                    (int) d));
                segments.add(new PrioritySegment(
                    new Point(p.x, p.y - 5000),
                    new Point(p.x, p.y + 5000),
                    (int) d));
            }
            if (__en_stop) break;
        }
    }

    /**
     * Candidates on more segments come first, so an intersection of two guides goes before a point
     * on one. Ties are broken by lower priority. For example, a two-segment candidate with
     * priority 300 sorts before a one-segment candidate with priority 10.
     */
    void sortCandidates(LinkedItemList candidates) {
        final Comparator c = new Comparator() {
            public int compare(Object o1, Object o2) {
                Candidate ic1 = (Candidate) o1;
                Candidate ic2 = (Candidate) o2;
                int t = ic1.segments.size() - ic2.segments.size();
                if (t < 0)
                    return +1;
                else if (t > 0)
                    return -1;
                t = ic1.priority - ic2.priority;
                if (t > 0)
                    return +1;
                if (t < 0)
                    return -1;
                return 0;
            }
        };
        candidates.sort(c);
    }

    static double distanceToRectangle(Rectangle2D r, Point p) {
        // Wraps the rectangle in Bounds so that the distance rules of distanceToBounds apply
        // unchanged.
        return distanceToBounds(new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight()), p);
    }

    /**
     * Returns 0 for points inside the bounds. Otherwise it returns the least distance to the four
     * sides, taken as segments. For bounds (0, 0, 10, 10) and point (13, 14), the nearest spot is
     * the corner (10, 10), so the result is 5.
     */
    static double distanceToBounds(Bounds b, Point p) {
        if (b.contains(p.x, p.y)) {
            return 0;
        }
        Point p1 = new Point(b.getX(), b.getY());
        Point p2 = new Point(p1.x, p1.y + b.getHeight());
        Point p3 = new Point(p2.x + b.getWidth(), p2.y);
        Point p4 = new Point(p3.x, p1.y);
        double min = Double.MAX_VALUE;
        min = Math.min(min, distanceToSegment(new Segment(p1, p2), p));
        min = Math.min(min, distanceToSegment(new Segment(p4, p3), p));
        min = Math.min(min, distanceToSegment(new Segment(p1, p4), p));
        min = Math.min(min, distanceToSegment(new Segment(p2, p3), p));
        return min;
    }

    /**
     * A vertical source segment moves the center's x onto the segment's x, and a horizontal one
     * moves its y. The original (not grid) coordinates of the source segment are used. origin is
     * taken once before the loop, so a two-segment intersection candidate aligns x from one
     * segment and y from the other without either move disturbing the other.
     */
    private void moveToCandidate(ComponentGroup ic, Candidate cand) {
        boolean __en_stop = LayoutFlags.stop;
        Bounds b = ic.getBounds();
        Point origin = new Point(b.x + 0.5 * b.width, b.y + 0.5 * b.height);
        if (cand.segments.isEmpty()) {
            return;
        }
        for (Cursor cursor = cand.segments.cursor(); cursor.hasNext(); cursor.next()) {
            Segment seg = ((PrioritySegment) cursor.element()).getSource();
            if (seg.getStart().getX() == seg.getEnd().getX()) {
                ic.moveBy(seg.getStart().getX() - origin.getX(), 0);
                if (__en_stop) {
                    ic.moveBy(0, seg.getStart().getY() - origin.getY());
                }
            } else {
                ic.moveBy(0, seg.getStart().getY() - origin.getY());
            }
            if (__en_stop) return;
        }
    }

    private void avoidFrame(ComponentGroup c, RegionSplitter componentFrame) {
        // Acts only when the group lies wholly outside a frame that is set and not selected; any
        // overlap with the frame leaves the group as it is.
        if (componentFrame == null || componentFrame.bounds == null || componentFrame.selected) {
            return;
        }
        final Bounds f = componentFrame.bounds;
        Point fc = new Point(f.x + 0.5 * f.width, f.y + 0.5 * f.height);
        Bounds b = c.getBounds();
        Point ic = new Point(b.x + 0.5 * b.width, b.y + 0.5 * b.height);
        if (f.overlaps(b)) {
            return;
        }
        // Each axis is handled on its own. A frame narrower than the group centers the group on
        // it. Otherwise the group shifts just far enough that its near edge meets the frame. For
        // example, a frame spanning x 0..100 and a group at 150..180 gives a move of 100 - 150 -
        // 30 = -80, so the group ends at 70..100.
        if (f.getWidth() < b.getWidth()) {
            c.moveBy(fc.x - ic.x, 0);
        } else if (f.x > b.x) {
            c.moveBy(f.x - b.x, 0);
        } else if (f.x + f.width < b.x + b.width) {
            c.moveBy(f.x + f.width - b.x - b.width, 0);
        }
        if (f.getHeight() < b.getHeight()) {
            c.moveBy(0, fc.y - ic.y);
        } else if (f.y > b.y) {
            c.moveBy(0, f.y - b.y);
        } else if (f.y + f.height < b.y + b.height) {
            c.moveBy(0, f.y + f.height - b.y - b.height);
        }
    }

    /**
     * Without a square root until the end: if p projects before the start, the result is the
     * distance to the start, and if it projects past the end, the distance to the end. In between,
     * it is the squared distance to the end minus the squared projection length. For segment (0,
     * 0)-(10, 0) and p (4, 3): end minus p is (6, -3), t = 60² / 100 = 36, and 45 - 36 = 9 gives
     * 3. A zero-length segment yields the distance to its start.
     */
    static double distanceToSegment(Segment seg, Point p) {
        double x1 = seg.getStart().x;
        double x2 = seg.getEnd().x;
        double y1 = seg.getStart().y;
        double y2 = seg.getEnd().y;
        double px = p.getX();
        double py = p.getY();
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dpx = px - x1;
        double dpy = py - y1;
        double t = 0d;
        if (dpx * dx + dpy * dy > 0) {
            dpx = dx - dpx;
            dpy = dy - dpy;
            t = dpx * dx + dpy * dy;
            if (t <= 0) {
                t = 0;
            } else {
                // Squared length of the projection of (end - p) onto the segment direction, so
                // that the subtraction below leaves the squared perpendicular distance.
                t = (t * t) / (dx * dx + dy * dy);
            }
        }
        double d = dpx * dpx + dpy * dpy - t;
        // Rounding can push the difference slightly below zero for points on the line; clamping
        // avoids the square root of a negative number.
        if (d < 0) {
            return 0;
        }
        return Math.sqrt(d);
    }

    private boolean isWithinTimeBudget() {
        // Any call runs a fresh clock comparison, so the grid searches can stop between rings.
        return System.currentTimeMillis() - startTime < timeBudget;
    }

    private Candidate findCandidate(ComponentGroup ic, RegionSplitter componentFrame, SortedSet segments, boolean horizontalOnly) {
        Bounds b = ic.getBounds();
        double oldCellSize = cellSize;
        if (adaptiveCellSize) {
            // Cell edge = ceil(sqrt(padded area / 150)), truncated to an int. For 100×50 bounds
            // with padding 15: 130 × 80 = 10400, divided by 150 gives 69.3, the root 8.33, so
            // cellSize becomes 9.
            cellSize = (int) Math.ceil(Math.sqrt((b.getHeight() + 2 * padding) * (b.getWidth() + 2 * padding) / MAX_GRID_CELLS));
        }
        if (componentFrame != null) {
            // placeRect lays the bounds into the region. If the region then reports the group as
            // unplaced and overlap is not allowed, no candidate is sought.
            componentFrame.placeRect(b, cellSize);
            if (!allowOverlap && (componentFrame == null || !componentFrame.selected) && componentFrame.isUnplaced()) {
                return null;
            }
        }
        Point p = new Point(b.x + 0.5 * b.width, b.y + 0.5 * b.height);
        // occ1 holds the other groups' items with no region filter. occ2 holds the moving group's
        // own items, with nodes padded. Both use the cellSize just chosen.
        OccupancyGrid occ1 = buildOccupancy(collectEdgesExcluding(null, ic), false);
        OccupancyGrid occ2 = buildOccupancy(collectEdges(ic), true);
        int rx = (int) Math.floor(p.x / cellSize);
        int ry = (int) Math.floor(p.y / cellSize);
        // rx and ry are the start cell of the group center, and sampleCx is the spacing between
        // the rings searched.
        int sampleCx = (int) Math.max(1, Math.ceil(clearance / cellSize));
        int spiralRadius = computeMaxDistance(componentFrame);
        // segs[0] holds the grid segments within the search radius, which are tried one by one on
        // each ring. segs[1] holds those within the lookup window, merged into two-segment
        // intersection candidates.
        LinkedItemList[] segs = collectSegmentsNear(spiralRadius, segments, rx, ry);
        LinkedItemList lines = mergeSegments(segs[1]);
        // initialCheck is on only when overlap is not allowed, no selected frame is in use, and
        // the grid is small or the cell size was adapted. With it on, the search also records the
        // offset with the fewest overlapping cells.
        Candidate ret = occ2.searchCandidate(occ1, rx, ry, sampleCx, spiralRadius,
            !allowOverlap && (componentFrame == null || !componentFrame.selected) && ((occ2.width * occ2.height < MAX_GRID_CELLS) || adaptiveCellSize),
            componentFrame, segs[0], lines, horizontalOnly);
        if (ret != null) {
            // The grid shift is counted in cells, so it is scaled by the current cellSize before
            // the group's real coordinates are moved.
            ic.moveBy(occ2.getTotalDx() * cellSize, occ2.getTotalDy() * cellSize);
        }
        if (adaptiveCellSize) {
            cellSize = oldCellSize;
        }
        return ret;
    }

    private LinkedItemList[] collectSegmentsNear(int spiralRadius, SortedSet segments, int rx, int ry) {
        // Throws on any segment that is neither vertical nor horizontal, since the circle tests
        // only handle lines of constant x or y. Each kept segment is turned into grid cells and
        // tested against two square windows around (rx, ry). For example, with cellSize 10 and
        // lookup 200 the window is 20 cells, so a horizontal segment at grid y 30 is outside for a
        // center at y 5.
        boolean __en_stop = LayoutFlags.stop;
        LinkedItemList[] ret = new LinkedItemList[2];
        ret[0] = new LinkedItemList();
        ret[1] = new LinkedItemList();
        int hsegs = 0;
        int vsegs = 0;
        for (Iterator it = segments.iterator(); it.hasNext(); ) {
            Segment seg = (Segment) it.next();
            boolean leq;
            if (seg.getStart().getX() == seg.getEnd().getX()) {
                vsegs++;
                leq = vsegs < MAX_SEGMENTS;
            } else if (seg.getStart().getY() == seg.getEnd().getY()) {
                hsegs++;
                leq = hsegs < MAX_SEGMENTS;
            } else {
                throw new RuntimeException("found non horizontal/vertical line segment!");
            }
            if (!leq) {
                continue;
            }
            PrioritySegment line = toGridSegment(seg, cellSize);
            double minx = Math.min(line.getStart().x, line.getEnd().x);
            double maxx = Math.max(line.getStart().x, line.getEnd().x);
            double miny = Math.min(line.getStart().y, line.getEnd().y);
            double maxy = Math.max(line.getStart().y, line.getEnd().y);
            // An unbounded radius keeps every segment in ret[0]; a bounded one keeps only those
            // whose cell box reaches the square of that radius.
            if (spiralRadius < Integer.MAX_VALUE) {
                boolean inRange = !(rx - spiralRadius > maxx) &&
                    !(rx + spiralRadius < minx) &&
                    !(ry - spiralRadius > maxy) &&
                    !(ry + spiralRadius < miny);
                if (inRange) {
                    ret[0].add(line);
                }
            } else {
                ret[0].add(line);
            }
            double maxDist = Math.floor(maxLookupDistance / cellSize);
            boolean inLookup = !(rx - maxDist > maxx) &&
                !(rx + maxDist < minx) &&
                !(ry - maxDist > maxy) &&
                !(ry + maxDist < miny);
            if (!inLookup) {
                continue;
            }
            ret[1].add(line);
            if (__en_stop) break;
        }
        return ret;
    }

    private LinkedItemList mergeSegments(LinkedItemList segments) {
        // Each pair reported by the interval sweep is passed to SegmentMerger, which keeps only
        // pairs that really meet, as two-segment candidates.
        SegmentMerger ret = new SegmentMerger();
        IntervalSweep.sweepIntersections(segments, ret);
        return ret.getMerged();
    }

    /**
     * Free-space search without segments. It returns true when the group was moved. Obstacles are
     * limited to items meeting the frame bounds. When no offset fits and overlap is allowed or the
     * frame is selected, a second pass ignores the region in the obstacle filter. That pass uses
     * the radius without the region cap and no least-overlap fallback, and it clears the region's
     * free flag for its duration.
     */
    private boolean placeItem(ComponentGroup ic, RegionSplitter componentFrame) {
        double oldCellSize = cellSize;
        Bounds b = ic.getBounds();
        if (adaptiveCellSize) {
            cellSize = (int) Math.ceil(Math.sqrt((b.getHeight() + 2 * padding) * (b.getWidth() + 2 * padding) / MAX_GRID_CELLS));
        }
        if (componentFrame != null) {
            componentFrame.placeRect(b, cellSize);
            if (!allowOverlap && (componentFrame == null || !componentFrame.selected) && componentFrame.isUnplaced()) {
                return false;
            }
        }
        Point p = new Point(b.x + 0.5 * b.width, b.y + 0.5 * b.height);
        // Unlike findCandidate, the obstacle set here is limited to items that intersect the frame
        // bounds.
        OccupancyGrid occ1 = buildOccupancy(collectEdgesExcluding(componentFrame, ic), false);
        OccupancyGrid occ2 = buildOccupancy(collectEdges(ic), true);
        int rx = (int) Math.floor(p.x / cellSize);
        int ry = (int) Math.floor(p.y / cellSize);
        int sampleCx = (int) Math.max(1, Math.ceil(clearance / cellSize));
        // True only for a fitting offset on a non-zero ring, or for the least-overlap offset when
        // initialCheck is on. A group that already fits where it is counts as not moved.
        boolean ret = occ2.tryPlaceInRange(occ1, rx, ry, sampleCx, computeMaxDistance(componentFrame),
            componentFrame, !allowOverlap && (componentFrame == null || !componentFrame.selected) &&
            ((occ2.width * occ2.height < MAX_GRID_CELLS) || adaptiveCellSize));

        if (ret) {
            ic.moveBy(occ2.getTotalDx() * cellSize, occ2.getTotalDy() * cellSize);
        } else if (componentFrame != null && (allowOverlap || componentFrame.selected)) {
            int spiralRadius = computeMaxDistance(null);
            occ1 = buildOccupancy(collectEdgesExcluding(null, ic), false);
            // The flag is set to false only around this second search and set back to true right
            // after.
            componentFrame.setFree(false);
            ret = occ2.tryPlaceInRange(occ1, rx, ry, sampleCx, spiralRadius, componentFrame, false);
            componentFrame.setFree(true);
            if (ret) {
                ic.moveBy(occ2.getTotalDx() * cellSize, occ2.getTotalDy() * cellSize);
            }
        }

        if (adaptiveCellSize) {
            cellSize = oldCellSize;
        }
        return ret;
    }

    /**
     * Converts every segment with toGridSegment. When the stop flag is set, it returns an empty
     * list.
     */
    static LinkedItemList toGridSegments(LinkedItemList segments, double cellSize) {
        boolean __en_stop = LayoutFlags.stop;
        LinkedItemList ret = new LinkedItemList();
        for (Cursor cursor = segments.cursor(); cursor.hasNext(); cursor.next()) {
            Segment seg = (Segment) cursor.element();
            if (__en_stop) return ret;
            ret.add(toGridSegment(seg, cellSize));
        }
        return ret;
    }

    static PrioritySegment toGridSegment(Segment segment, double cellSize) {
        // Priority is taken from a PrioritySegment and otherwise defaults to 100. The original
        // segment is kept as the source so moveToCandidate can align to exact coordinates.
        // Endpoints are floored to cells, so (25, -3)-(87, -3) with cellSize 10 becomes (2,
        // -1)-(8, -1).
        PrioritySegment candSeg = segment instanceof PrioritySegment ? (PrioritySegment) segment : null;
        int priority = segment instanceof PrioritySegment ? candSeg.getPriority() : DEFAULT_PRIORITY;
        Point s = segment.getStart();
        Point e = segment.getEnd();
        Point gs = new Point((int) Math.floor(s.x / cellSize), (int) Math.floor(s.y / cellSize));
        Point ge = new Point((int) Math.floor(e.x / cellSize), (int) Math.floor(e.y / cellSize));
        return new PrioritySegment(gs, ge, priority, segment);
    }

    private LinkedItemList collectEdgesExcluding(RegionSplitter componentFrame, ComponentGroup ic) {
        // Uses the same kind selection as collectEdges, but over every group except ic. When a
        // frame with bounds is given, only items that intersect those bounds are kept. Edges are
        // tested segment by segment in PlacementItem.intersects.
        boolean __en_stop = LayoutFlags.stop;
        LinkedItemList ret = new LinkedItemList();
        Bounds b = componentFrame == null ? null : componentFrame.bounds;
        for (Cursor cursor = components.cursor(); cursor.hasNext(); cursor.next()) {
            ComponentGroup cc = (ComponentGroup) cursor.element();
            if (cc == ic) continue;
            for (Cursor itemCursor = cc.getItems().cursor(); itemCursor.hasNext(); itemCursor.next()) {
                PlacementItem n = (PlacementItem) itemCursor.element();
                if (!isRouteEdges() && n.isFixedKind()) {
                    if (b == null || n.intersects(b)) {
                        ret.add(n);
                    }
                } else if (!isIncludeNodes() && n.kind == PlacementItem.KIND_EDGE) {
                    if (b == null || n.intersects(b)) {
                        ret.add(n);
                    }
                } else if (!isDone() && n.kind == PlacementItem.KIND_NODE && (b == null || n.intersects(b))) {
                    ret.add(n);
                }
                if (__en_stop) break;
            }
            if (__en_stop) break;
        }
        return ret;
    }

    private LinkedItemList collectEdges(ComponentGroup ic) {
        // Picks the moving group's items by kind, using the flag rules described at routeEdges;
        // each item falls into the first branch whose flags allow it.
        boolean __en_stop = LayoutFlags.stop;
        LinkedItemList ret = new LinkedItemList();
        for (Cursor cursor = ic.getItems().cursor(); cursor.hasNext(); cursor.next()) {
            PlacementItem n = (PlacementItem) cursor.element();
            if (!isRouteEdges() && n.isFixedKind()) {
                ret.add(n);
            } else if (!isIncludeNodes() && n.kind == PlacementItem.KIND_EDGE) {
                ret.add(n);
            } else if (!isDone() && n.kind == PlacementItem.KIND_NODE) {
                ret.add(n);
            }
            if (__en_stop) break;
        }
        return ret;
    }

    private OccupancyGrid buildOccupancy(LinkedItemList items, boolean withPadding) {
        // Runs two passes over the items. The first finds the cell box of everything to be drawn,
        // and the second marks cells in a grid of that size. Edges are drawn with markLine along
        // every segment of their path including end points. Nodes are drawn as padded rectangles
        // when withPadding is set, and every other item as its plain bounds.
        boolean __en_stop = LayoutFlags.stop;
        int mx = Integer.MAX_VALUE;
        int Mx = Integer.MIN_VALUE;
        int my = Integer.MAX_VALUE;
        int My = Integer.MIN_VALUE;
        int xi, yi;
        Rectangle2D.Double nb = new Rectangle2D.Double();
        for (Cursor cursor = items.cursor(); cursor.hasNext(); cursor.next()) {
            PlacementItem pe = (PlacementItem) cursor.element();
            if (__en_stop) break;
            if (pe.kind == PlacementItem.KIND_EDGE) {
                for (TriangulatorNode pit = graph.getEdgePathWithEnds((Edge) pe.item).triangulate(); pit.hasNext(); pit.advance()) {
                    Segment seg = pit.segment();
                    xi = (int) Math.floor(seg.getStart().x / cellSize);
                    mx = Math.min(mx, xi);
                    Mx = Math.max(Mx, xi);
                    yi = (int) Math.floor(seg.getStart().y / cellSize);
                    my = Math.min(my, yi);
                    My = Math.max(My, yi);
                    xi = (int) Math.floor(seg.getEnd().x / cellSize);
                    mx = Math.min(mx, xi);
                    Mx = Math.max(Mx, xi);
                    yi = (int) Math.floor(seg.getEnd().y / cellSize);
                    my = Math.min(my, yi);
                    My = Math.max(My, yi);
                    if (__en_stop) break;
                }
                continue;
            }
            if (withPadding && pe.kind == PlacementItem.KIND_NODE) {
                Bounds b = pe.getBounds();
                nb.setFrame(b.getX() - padding, b.getY() - padding,
                    b.getWidth() + 2 * padding,
                    b.getHeight() + 2 * padding);
                xi = (int) Math.floor(nb.x / cellSize);
                mx = Math.min(xi, mx);
                yi = (int) Math.floor(nb.y / cellSize);
                my = Math.min(yi, my);
                xi = (int) Math.floor((nb.x + nb.width) / cellSize);
                Mx = Math.max(xi, Mx);
                yi = (int) Math.floor((nb.y + nb.height) / cellSize);
                My = Math.max(yi, My);
                continue;
            }
            Bounds b = pe.getBounds();
            nb.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            xi = (int) Math.floor(nb.x / cellSize);
            mx = Math.min(xi, mx);
            yi = (int) Math.floor(nb.y / cellSize);
            my = Math.min(yi, my);
            xi = (int) Math.floor((nb.x + nb.width) / cellSize);
            Mx = Math.max(xi, Mx);
            yi = (int) Math.floor((nb.y + nb.height) / cellSize);
            My = Math.max(yi, My);
        }
        // The two-cell margin keeps the exclusive end column used by markColumns, floor(max) + 1,
        // below originX + width, which setCells requires. For example, an item whose last cell is
        // 12 marks up to 13, and the grid then reaches 14.
        mx = mx - 2;
        my = my - 2;
        Mx = Mx + 2;
        My = My + 2;

        OccupancyGrid occ = new OccupancyGrid(mx, my, Mx - mx, My - my);
        for (Cursor cursor = items.cursor(); cursor.hasNext(); cursor.next()) {
            PlacementItem pe = (PlacementItem) cursor.element();
            int kind = pe.kind;
            if (__en_stop) break;
            if (kind == PlacementItem.KIND_EDGE) {
                for (TriangulatorNode pit = graph.getEdgePathWithEnds((Edge) pe.item).triangulate(); pit.hasNext(); pit.advance()) {
                    Segment seg = pit.segment();
                    markLine(occ, seg.getStart().x, seg.getStart().y, seg.getEnd().x, seg.getEnd().y, cellSize);
                    if (__en_stop) break;
                }
                continue;
            }
            if (withPadding && pe.kind == PlacementItem.KIND_NODE) {
                Bounds b = pe.getBounds();
                nb.setFrame(b.getX() - padding, b.getY() - padding,
                    b.getWidth() + 2 * padding,
                    b.getHeight() + 2 * padding);
                // Upper bounds are exclusive, hence the 1 +. A rectangle from x 5 to 25 with
                // cellSize 10 marks columns 0, 1 and 2.
                occ.markColumns(
                    (int) Math.floor(nb.x / cellSize),
                    (int) Math.floor(nb.y / cellSize),
                    1 + (int) Math.floor((nb.x + nb.width) / cellSize),
                    1 + (int) Math.floor((nb.y + nb.height) / cellSize));
                continue;
            }
            Bounds b = pe.getBounds();
            nb.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());
            occ.markColumns(
                (int) Math.floor(nb.x / cellSize),
                (int) Math.floor(nb.y / cellSize),
                1 + (int) Math.floor((nb.x + nb.width) / cellSize),
                1 + (int) Math.floor((nb.y + nb.height) / cellSize));
        }
        // With enabled false, every outline is turned into a solid area before the grid is used.
        if (!enabled) occ.fillInterior();
        return occ;
    }

    /**
     * BitSet whose scanning, counting and range methods go one bit at a time. Loops run to size(),
     * the BitSet's capacity in bits, which can exceed the grid's width × height. nextSetBit
     * returns -1 when no bit is set from fromIndex on.
     */
    static class CellBitSet extends BitSet {
        public CellBitSet() {
            super();
        }

        public CellBitSet(int nbits) {
            super(nbits);
        }

        public int nextSetBit(int fromIndex) {
            boolean __en_stop = LayoutFlags.stop;
            int sz = size();
            for (int i = fromIndex; i < sz; i++) {
                int bit = get(i) ? 1 : 0;
                if (__en_stop) return bit;
                if (bit != 0) return i;
            }
            return -1;
        }

        public int cardinality() {
            boolean __en_stop = LayoutFlags.stop;
            int ret = 0;
            int sz = size();
            for (int i = 0; i < sz; i++) {
                int bit = get(i) ? 1 : 0;
                if (__en_stop) return bit;
                if (bit != 0) {
                    ret++;
                }
            }
            return ret;
        }

        /**
         * Range bounds are half-open: clear(from, to) and set(from, to) touch indices from through
         * to - 1.
         */
        public void clear(int fromIndex, int toIndex) {
            boolean __en_stop = LayoutFlags.stop;
            for (int i = fromIndex; i < toIndex; i++) {
                clear(i);
                if (__en_stop) return;
            }
        }

        public void set(int fromIndex, int toIndex) {
            boolean __en_stop = LayoutFlags.stop;
            for (int i = fromIndex; i < toIndex; i++) {
                set(i);
                if (__en_stop) return;
            }
        }
    }

    // Marks all grid cells crossed by the line from (x0, y0) to (x1, y1)
    static void markLine(OccupancyGrid occ, double x0, double y0, double x1, double y1, double cellSize) {
        // The tolerance starts at 0.1 and is divided by 10 once for each decimal digit of
        // rint(cellSize) + 1, then capped at 1e-5. cellSize 10 gives 0.001, capped to 1e-5. A line
        // within one column, or with a near-zero dx, marks a vertical strip, and likewise for
        // rows. Otherwise it steps along the longer axis one column or row at a time.
        boolean __en_stop = LayoutFlags.stop;
        double dx = x1 - x0;
        double dy = y1 - y0;

        double eps_x = 0.1;
        if (cellSize > 1) {
            for (int i = 1 + (int) Math.rint(cellSize); i > 0; i = i / 10) {
                eps_x = eps_x / 10;
                if (__en_stop) break;
            }
        }
        eps_x = Math.min(eps_x, 0.00001);

        double eps_y = 0.1;
        if (cellSize > 1) {
            for (int i = 1 + (int) Math.rint(cellSize); i > 0; i = i / 10) {
                eps_y = eps_y / 10;
                if (__en_stop) break;
            }
        }
        eps_y = Math.min(eps_y, 0.00001);

        int x0Cell = (int) Math.floor(x0 / cellSize);
        int y0Cell = (int) Math.floor(y0 / cellSize);
        int x1Cell = (int) Math.floor(x1 / cellSize);
        int y1Cell = (int) Math.floor(y1 / cellSize);

        int xCells = x1Cell - x0Cell;
        int yCells = y1Cell - y0Cell;

        if (xCells == 0 || Math.abs(dx) < eps_x) {
            occ.markColumns(x0Cell, Math.min(y0Cell, y1Cell), x0Cell + 1, Math.max(y0Cell, y1Cell) + 1);
            return;
        }
        if (yCells == 0 || Math.abs(dy) < eps_y) {
            occ.markColumns(Math.min(x0Cell, x1Cell), y0Cell, Math.max(x0Cell, x1Cell) + 1, y0Cell + 1);
            return;
        }

        // For the longer x axis, y is evaluated at the right edge of each column (ymax), and both
        // the entry and the exit cell are marked. For cellSize 10 and (5, 5)-(25, 12): m = 0.35
        // and the first ymax is 6.75, so it marks (0, 0), then (1, 0) and (1, 1), then end cell
        // (2, 1).
        if (Math.abs(dx) > Math.abs(dy)) {
            // A line running right to left is walked from its other end, so the same left-to-right
            // stepping covers its cells.
            if (x0Cell > x1Cell) {
                // right to left
                double m = dy / dx;
                double y = y1;
                double ymax = ((Math.floor(x1 / cellSize) + 1.0) * cellSize - x1) * m + y1;
                double dm = cellSize * m;

                for (int xj = x1Cell; xj < x0Cell; xj++) {
                    int yj = (int) Math.floor(y / cellSize);
                    int yj2 = (int) Math.floor(ymax / cellSize);
                    occ.setCell(xj, yj, true);
                    if (yj != yj2 && xj < x0Cell) {
                        occ.setCell(xj, yj2, true);
                    }
                    y = ymax;
                    ymax += dm;
                    if (__en_stop) break;
                }

                // After the loop, y is the height where the line enters the last column. Its cell
                // and the end point's own cell are both marked, so the end is covered even when
                // rounding differs.
                int yj = (int) Math.floor(y / cellSize);
                occ.setCell(x0Cell, yj, true);
                if (yj != y0Cell) {
                    occ.setCell(x0Cell, y0Cell, true);
                }
                return;
            }
            double m = dy / dx;
            double y = y0;
            double ymax = ((Math.floor(x0 / cellSize) + 1.0) * cellSize - x0) * m + y0;
            double dm = cellSize * m;

            for (int xj = x0Cell; xj < x1Cell; xj++) {
                int yj = (int) Math.floor(y / cellSize);
                int yj2 = (int) Math.floor(ymax / cellSize);
                occ.setCell(xj, yj, true);
                if (yj != yj2) {
                    occ.setCell(xj, yj2, true);
                }
                y = ymax;
                ymax += dm;
                if (__en_stop) break;
            }

            int yj = (int) Math.floor(y / cellSize);
            occ.setCell(x1Cell, yj, true);
            if (yj != y1Cell) {
                occ.setCell(x1Cell, y1Cell, true);
            }
            return;
        }
        // Same stepping with the axes swapped, for lines that are taller than they are wide.
        if (y0Cell > y1Cell) {
            // bottom to top
            double m = dx / dy;
            double x = x1;
            double xmax = ((Math.floor(y1 / cellSize) + 1.0) * cellSize - y1) * m + x1;
            double dm = cellSize * m;

            for (int yj = y1Cell; yj < y0Cell; yj++) {
                int xj = (int) Math.floor(x / cellSize);
                int xj2 = (int) Math.floor(xmax / cellSize);
                occ.setCell(xj, yj, true);
                if (xj != xj2) {
                    occ.setCell(xj2, yj, true);
                }
                x = xmax;
                xmax += dm;
                if (__en_stop) break;
            }

            int xj = (int) Math.floor(x / cellSize);
            occ.setCell(xj, y0Cell, true);
            if (xj != x0Cell) {
                occ.setCell(x0Cell, y0Cell, true);
            }
            return;
        }
        double m = dx / dy;
        double x = x0;
        double xmax = ((Math.floor(y0 / cellSize) + 1.0) * cellSize - y0) * m + x0;
        double dm = cellSize * m;

        for (int yj = y0Cell; yj < y1Cell; yj++) {
            int xj = (int) Math.floor(x / cellSize);
            int xj2 = (int) Math.floor(xmax / cellSize);
            occ.setCell(xj, yj, true);
            if (xj != xj2) {
                occ.setCell(xj2, yj, true);
            }
            x = xmax;
            xmax += dm;
            if (__en_stop) break;
        }

        int xj = (int) Math.floor(x / cellSize);
        occ.setCell(xj, y1Cell, true);
        if (xj != x1Cell) {
            occ.setCell(x1Cell, y1Cell, true);
        }
    }

    /**
     * Bit grid stored row by row, covering absolute cells originX..originX+width-1 and
     * originY..originY+height-1. Moving the origin shifts all content without touching bits.
     * totalDx and totalDy add up every committed shift, so the caller can move the real group by
     * the same amount. bestDx, bestDy and bestCost hold the least-overlap offset during an
     * initialCheck search.
     */
    final class OccupancyGrid {
        int width, height;
        int originX, originY;
        int totalDx, totalDy;
        private CellBitSet cells;
        private int bestDx, bestDy;
        private int bestCost;

        OccupancyGrid(int originX, int originY, int width, int height) {
            this.width = width;
            this.height = height;
            this.originX = originX;
            this.totalDx = 0;
            this.originY = originY;
            this.totalDy = 0;
            this.cells = new CellBitSet(width * height);
        }

        int getTotalDx() {
            return totalDx;
        }

        int getTotalDy() {
            return totalDy;
        }

        /**
         * Marks the half-open block of columns fromX..toX-1 in rows fromY..toY-1, one setCells
         * call per row.
         */
        void markColumns(int fromX, int fromY, int toX, int toY) {
            boolean __en_stop = LayoutFlags.stop;
            for (int r = fromY; r < toY; r++) {
                setCells(fromX, toX, r, true);
                if (__en_stop) return;
            }
        }

        // Fills each row between its outermost set cells where the columns are covered as well
        void fillInterior() {
            // fc and lc hold the first and last set column of each row, and fr and lr the first
            // and last set row of each column. Within each row's span, a cell whose column span
            // also covers the row starts a run. The run grows while the following columns are
            // covered too, and is then set. Cells inside an outline closed in both directions are
            // filled; open shapes stay as they are.
            boolean __en_stop = LayoutFlags.stop;
            final int h = height;
            final int w = width;
            int[] fc = new int[h];
            int[] lc = new int[h];
            int[] fr = new int[w];
            int[] lr = new int[w];
            for (int i = 0; i < fc.length; i++) {
                fc[i] = w;
                lc[i] = -1;
                if (__en_stop) break;
            }
            for (int i = 0; i < fr.length; i++) {
                fr[i] = h;
                lr[i] = -1;
                if (__en_stop) break;
            }
            for (int i = cells.nextSetBit(0); i >= 0; i = cells.nextSetBit(i + 1)) {
                int rx = i % w;
                int iy = i / w;
                fc[iy] = Math.min(fc[iy], rx);
                fr[rx] = Math.min(fr[rx], iy);
                lc[iy] = Math.max(lc[iy], rx);
                lr[rx] = Math.max(lr[rx], iy);
                if (__en_stop) break;
            }

            int jw = 0;
            for (int j = 0; j < h; j++) {
                for (int i1 = fc[j]; i1 < lc[j]; i1++) {
                    if (fr[i1] <= j && lr[i1] >= j) {
                        int tr = i1 + 1;
                        while (fr[tr] <= j && lr[tr] >= j) {
                            tr++;
                        }
                        cells.set(jw + i1, jw + tr);
                    }
                }
                jw += w;
                if (__en_stop) return;
            }
        }

        void spiralPlace(OccupancyGrid old, int x, int y, double aspectRatio, boolean initialCheck) {
            boolean __en_stop = LayoutFlags.stop;
            // Centers the grid on (x, y) using integer division; a width of 7 puts the center 3
            // cells right of the origin.
            translate(x - (originX + width / 2), y - (originY + height / 2));

            if (initialCheck) {
                // With initialCheck, rings of growing radius around the start are tried in the
                // plain overlap mode until one fits; then the grid is merged into old.
                for (int i = 0; ; i++) {
                    if (canPlaceAtOffset(old, 0, 0, i)) {
                        old.unionWith(this);
                        return;
                    }
                    if (__en_stop) return;
                }
            }
            int rx = 0;
            int ry = 0;

            if (tryShift(old, 0, 0)) {
                old.unionWith(this);
                return;
            }
            while (true) {
                // The two ratios are folded to be at least 1. The axis whose growth keeps rx:ry
                // closer to aspectRatio is grown, and the new border row or column is tried from
                // its middle outward.
                double hAngle = (double) (rx + 1) / ry / aspectRatio;
                double vAngle = (double) rx / (ry + 1) / aspectRatio;
                int ap = hAngle < 1 ? -1 : hAngle == 1 ? 0 : 1;
                if (ap < 0) {
                    hAngle = 1d / hAngle;
                }
                ap = vAngle < 1 ? -1 : vAngle == 1 ? 0 : 1;
                if (ap < 0) {
                    vAngle = 1d / vAngle;
                }
                if (hAngle < vAngle) {
                    // increase horizontal spiral
                    rx += 1;
                    // Only the new outer columns are tried, at heights 0 up to ry, on both sides.
                    if (tryShift(old, -rx, 0) || tryShift(old, +rx, 0)) {
                        old.unionWith(this);
                        return;
                    }
                    for (int i = 1; i <= ry; i++) {
                        if (tryShift(old, -rx, -i) ||
                            tryShift(old, -rx, +i) ||
                            tryShift(old, +rx, -i) ||
                            tryShift(old, +rx, +i)) {
                            old.unionWith(this);
                            return;
                        }
                        if (__en_stop) break;
                    }
                    continue;
                }
                // increase vertical spiral
                ry += 1;
                if (tryShift(old, 0, -ry) || tryShift(old, 0, +ry)) {
                    old.unionWith(this);
                    return;
                }
                for (int i = 1; i <= rx; i++) {
                    if (tryShift(old, +i, -ry) ||
                        tryShift(old, +i, +ry) ||
                        tryShift(old, -i, -ry) ||
                        tryShift(old, -i, +ry)) {
                        old.unionWith(this);
                        return;
                    }
                    if (__en_stop) return;
                }
            }
        }

        Candidate searchCandidate(OccupancyGrid old, int ox, int oy, int rx, int maxDist, boolean initialCheck,
                                  RegionSplitter componentFrame, LinkedItemList lineSegments, LinkedItemList segmentSpecs, boolean horizontalOnly) {
            boolean __en_stop = LayoutFlags.stop;
            // The best-offset record is reset, so a previous search cannot leak its offset into
            // this one.
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;

            // Moves the grid center to (ox, oy); centx and centy below are taken after this move.
            translate(ox - (originX + width / 2), oy - (originY + height / 2));

            int centx = originX + width / 2;
            int centy = originY + height / 2;
            Candidate cand = null;
            // Walks radii 0, rx, 2rx, ... below maxDist and stops at the first radius with any
            // fitting segment point. Elapsed time beyond the budget also ends the walk.
            for (int i = 0; i < maxDist; i = i + rx) {
                if (!isWithinTimeBudget()) break;
                cand = findNearestCandidate(old, i, componentFrame, lineSegments, initialCheck, horizontalOnly);
                if (cand == null) continue;

                // Distance from the center to the single-segment candidate; it widens the range
                // allowed for the intersection candidates below.
                double bestdist = Math.sqrt((centx - cand.gridX) * (centx - cand.gridX) + (centy - cand.gridY) * (centy - cand.gridY));
                // With intersection candidates, the grid is shifted by the center-to-candidate
                // difference while they are tried nearest first. If none fits, the shift is
                // undone.
                if (segmentSpecs != null && !segmentSpecs.isEmpty()) {
                    int dx = centx - cand.gridX;
                    int dy = centy - cand.gridY;
                    originX = originX + dx;
                    originY = originY + dy;
                    totalDx += dx;
                    totalDy += dy;

                    Comparator dc = new DistanceComparator(centx, centy);
                    segmentSpecs.sort(dc);
                    for (Cursor cursor = segmentSpecs.cursor(); cursor.hasNext(); cursor.next()) {
                        Candidate cand2 = (Candidate) cursor.element();
                        // An intersection is tried only if it sorts before cand and is either
                        // within the lookup distance (or the first candidate's distance, whichever
                        // is larger) or within 15 units of cand. It must also fit when placed.
                        if (dc.compare(cand2, cand) < 0
                            && (Point.distance(centx, centy, cand2.gridX, cand2.gridY) < Math.max(maxLookupDistance / cellSize, bestdist)
                            || Point.distance(cand.gridX, cand.gridY, cand2.gridX, cand2.gridY) < 15.0 / cellSize)
                            && tryPlaceCell(old, cand2.gridX - centx, cand2.gridY - centy, componentFrame, initialCheck)) {
                            return cand2;
                        }
                        if (__en_stop) break;
                    }
                    originX = originX - dx;
                    originY = originY - dy;
                    totalDx -= dx;
                    totalDy -= dy;
                }
                // A fit on ring 0 returns null, so the caller treats it as no snap and falls back
                // to placeItem.
                if (i != 0) {
                    return cand;
                }
                return null;
            }
            // Every non-null candidate returns inside the loop, so the result here is null. The
            // least-overlap offset is still applied to the totals, which findCandidate ignores
            // because it moves only on a non-null result.
            if (initialCheck) {
                originX = originX + bestDx;
                originY = originY + bestDy;
                totalDx += bestDx;
                totalDy += bestDy;
                return cand;
            }
            return null;
        }

        boolean tryPlaceInRange(OccupancyGrid old, int x, int y, int rx,
                                int maxDist, RegionSplitter componentFrame, boolean initialCheck) {
            boolean __en_stop = LayoutFlags.stop;
            this.bestCost = Integer.MAX_VALUE;
            this.bestDx = 0;
            this.bestDy = 0;

            int centx = originX + width / 2;
            int centy = originY + height / 2;
            translate(x - centx, y - centy);

            for (int i = 0; i < maxDist; i = i + rx) {
                if (!isWithinTimeBudget()) break;
                if (tryPlaceAround(old, 0, 0, i, componentFrame, initialCheck)) {
                    return (i != 0);
                }
                if (__en_stop) break;
            }
            if (initialCheck) {
                originX = originX + bestDx;
                originY = originY + bestDy;
                totalDx += bestDx;
                totalDy += bestDy;
                return true;
            }
            return false;
        }

        boolean canPlaceAtOffset(OccupancyGrid old, int dx, int dy, int initialCheck) {
            // Runs a ring test with no frame: the int argument is used as the ring radius, and
            // false as the initialCheck flag, so only the plain overlap test runs.
            return canPlaceAtOffsetChecked(old, dx, dy, initialCheck, false);
        }

        boolean canPlaceAtOffsetChecked(OccupancyGrid old, int dx, int dy, int initialCheck, boolean componentFrame) {
            // The int argument becomes tryPlaceAround's radius and the boolean becomes its
            // initialCheck flag; the frame is always null here.
            return tryPlaceAround(old, dx, dy, initialCheck, null, componentFrame);
        }

        // Tries the points where the segments meet the circle of the given radius, nearest first
        Candidate findNearestCandidate(OccupancyGrid old, int maxDist, RegionSplitter componentFrame,
                                       LinkedItemList segmentSpecs, boolean initialCheck, boolean horizontalOnly) {
            // At radius 0 only the center itself is tested, against each segment that contains it.
            // Otherwise the circle's crossings with each vertical segment's x and each horizontal
            // segment's y are kept when they lie on the segment. They are sorted and tried as
            // offsets from the center. Coordinates here are grid cells. horizontalOnly skips
            // vertical segments.
            boolean __en_stop = LayoutFlags.stop;
            final int ox = originX + width / 2;
            final int oy = originY + height / 2;
            if (maxDist == 0) {
                for (Cursor cursor = segmentSpecs.cursor(); cursor.hasNext(); cursor.next()) {
                    PrioritySegment seg = (PrioritySegment) cursor.element();
                    if (!horizontalOnly || seg.isHorizontal()) {
                        Point p = new Point(ox, oy);
                        if (seg.canPlace(p) && tryPlaceCell(old, 0, 0, componentFrame, initialCheck)) {
                            return new Candidate(p, seg.getPriority(), seg);
                        }
                    }
                    if (__en_stop) break;
                }
                return null;
            }
            Circle points = new Circle(new Point(ox, oy), maxDist);
            LinkedItemList candidates = new LinkedItemList();
            for (Cursor cursor = segmentSpecs.cursor(); cursor.hasNext(); cursor.next()) {
                PrioritySegment seg = (PrioritySegment) cursor.element();
                if (!horizontalOnly || seg.isHorizontal()) {
                    Point[] place = seg.getStart().getX() == seg.getEnd().getX() ?
                        points.pointsAtX(seg.getStart().getX()) :
                        points.pointsAtY(seg.getStart().getY());
                    if (place != null) {
                        for (int i = 0; i < place.length; i++) {
                            if (seg.canPlace(place[i])) {
                                int priority = seg.getPriority();
                                Candidate cand = new Candidate(place[i], priority, seg);
                                candidates.add(cand);
                            }
                            if (__en_stop) break;
                        }
                    }
                }
                if (__en_stop) break;
            }
            // Without an origin the comparator sees every distance as 0. The order is then more
            // segments first, and lower priority next.
            candidates.sort(new DistanceComparator());
            for (Cursor it = candidates.cursor(); it.hasNext(); it.next()) {
                Candidate cand = (Candidate) it.element();
                if (tryPlaceCell(old, cand.gridX - ox, cand.gridY - oy, componentFrame, initialCheck)) {
                    return cand;
                }
                if (__en_stop) break;
            }
            return null;
        }

        // Tries the cells on the ring of the given radius around the offset
        boolean tryPlaceAround(OccupancyGrid old, int dx, int dy, int radius,
                               RegionSplitter componentFrame, boolean initialCheck) {
            // Traces the ring like a midpoint circle. minx tracks x² + y², starting at r². While
            // it is below r², y steps out; otherwise x steps in and y steps out together. Each
            // point is tried in all eight symmetric positions. For r = 2 this tests (±2, 0), (0,
            // ±2) and (±1, ±1).
            boolean __en_stop = LayoutFlags.stop;
            if (radius == 0) {
                return tryPlaceCell(old, dx, dy, componentFrame, initialCheck);
            }

            int x = radius;
            int y = 0;
            int originaldx = radius * radius;
            int minx = originaldx;
            while (x >= y) {
                boolean hsd = tryPlaceCell(old, dx + x, dy + y, componentFrame, initialCheck);
                if (__en_stop) return hsd;
                if (hsd) return true;
                if (tryPlaceCell(old, dx + x, dy - y, componentFrame, initialCheck))
                    return true;
                if (tryPlaceCell(old, dx - x, dy + y, componentFrame, initialCheck))
                    return true;
                if (tryPlaceCell(old, dx - x, dy - y, componentFrame, initialCheck))
                    return true;
                if (tryPlaceCell(old, dx + y, dy + x, componentFrame, initialCheck))
                    return true;
                if (tryPlaceCell(old, dx + y, dy - x, componentFrame, initialCheck))
                    return true;
                if (tryPlaceCell(old, dx - y, dy + x, componentFrame, initialCheck))
                    return true;
                if (tryPlaceCell(old, dx - y, dy - x, componentFrame, initialCheck))
                    return true;

                if (minx < originaldx) {
                    minx += 1 + 2 * y;
                    y++;
                    continue;
                }
                minx += +2 - 2 * x + 2 * y;
                x--;
                y++;
            }
            return false;
        }

        private boolean tryPlaceCell(OccupancyGrid old, int dx, int dy, RegionSplitter componentFrame, boolean initialCheck) {
            // The frame is asked about the grid center after the trial offset, in cell units.
            Point p = new Point(dx + originX + width * 0.5, dy + originY + height * 0.5);
            if (componentFrame != null && !componentFrame.canPlace(p)) return false;

            // In the plain mode any overlap rejects the offset. With initialCheck the overlapping
            // cells are counted instead: the smallest count is remembered, and the offset is kept
            // only at zero.
            if (!initialCheck)
                return tryShift(old, dx, dy);

            originX = originX + dx;
            originY = originY + dy;
            int cost = countOverlap(old);
            if (cost < bestCost) {
                bestCost = cost;
                bestDx = dx;
                bestDy = dy;
            }
            if (cost == 0) {
                totalDx += dx;
                totalDy += dy;
                return true;
            }
            // The trial shift is undone on failure, so origin and totals only ever reflect
            // accepted offsets.
            originX = originX - dx;
            originY = originY - dy;
            return false;
        }

        private boolean tryShift(OccupancyGrid old, int dx, int dy) {
            // The origin is moved before the test, because overlaps compares absolute cell
            // positions.
            originX = originX + dx;
            originY = originY + dy;
            if (!overlaps(old)) {
                totalDx += dx;
                totalDy += dy;
                return true;
            }
            originX = originX - dx;
            originY = originY - dy;
            return false;
        }

        private int countOverlap(OccupancyGrid old) {
            boolean __en_stop = LayoutFlags.stop;
            // Counts cells set in both grids within their common box; grids that do not meet give
            // 0.
            int ml = Math.max(originX, old.originX);
            int mr = Math.min(originX + width, old.originX + old.width);
            int mt = Math.max(originY, old.originY);
            int mb = Math.min(originY + height, old.originY + old.height);
            int ii = 0;
            for (int i = ml; i < mr; i++) {
                for (int j = mt; j < mb; j++) {
                    if (isCellSet(i, j) && old.isCellSet(i, j)) {
                        ii++;
                    }
                    if (__en_stop) break;
                }
                if (__en_stop) break;
            }
            return ii;
        }

        public boolean isCellSet(int x, int y) {
            // Cells outside the grid read as free, so the grids can be compared after any shift.
            if (x < originX || x >= originX + width ||
                y < originY || y >= originY + height) return false;
            return cells.get((y - originY) * width + x - originX);
        }

        public void setCell(int x, int y, boolean set) {
            // Unlike reading, writing outside the grid throws IndexOutOfBoundsException; callers
            // size the grid first.
            if (x < originX || x >= originX + width ||
                y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            if (set) {
                cells.set((y - originY) * width + x - originX);
            } else {
                cells.clear((y - originY) * width + x - originX);
            }
        }

        public void setCells(int fromX, int toX, int y, boolean set) {
            // toX is exclusive, yet it must stay strictly below originX + width. This is the
            // reason for the two-cell margin in buildOccupancy.
            if (fromX < originX || toX >= originX + width ||
                y < originY || y >= originY + height) {
                throw new IndexOutOfBoundsException();
            }
            int start = (y - originY) * width + fromX - originX;
            int end = (y - originY) * width + toX - originX;
            if (set) {
                cells.set(start, end);
            } else {
                cells.clear(start, end);
            }
        }

        public void translate(int x, int y) {
            // Every translation counts as movement, so callers that center the grid first include
            // that centering in the totals.
            originX += x;
            originY += y;
            totalDx += x;
            totalDy += y;
        }

        public void unionWith(OccupancyGrid old) {
            // The receiver grows to enclose the argument when needed, and then every set cell of
            // the argument is copied at its absolute position. spiralPlace calls it as
            // old.unionWith(this), so the obstacle grid absorbs the placed group.
            boolean __en_stop = LayoutFlags.stop;
            if (old.originX < originX || old.originX >= originX + width ||
                old.originY < originY || old.originY >= originY + height ||
                old.originX + old.width > originX + width ||
                old.originY + old.height > originY + height) {
                resize(Math.min(old.originX, originX), Math.min(old.originY, originY),
                    Math.max(old.originX + old.width, originX + width),
                    Math.max(old.originY + old.height, originY + height));
            }
            for (int i = old.cells.nextSetBit(0); i >= 0; i = old.cells.nextSetBit(i + 1)) {
                int x = (i % old.width) + old.originX;
                int y = (i / old.width) + old.originY;
                int index = (x - originX) + (y - originY) * width;
                cells.set(index);
                if (__en_stop) break;
            }
        }

        void resize(int minX, int minY, int maxX, int maxY) {
            // Rebuilds the bits for a new box while keeping absolute cell positions; the new box
            // must contain every set cell.
            boolean __en_stop = LayoutFlags.stop;
            int newwidth = maxX - minX;
            CellBitSet newcells = new CellBitSet(newwidth * (maxY - minY));
            for (int i = cells.nextSetBit(0); i >= 0; i = cells.nextSetBit(i + 1)) {
                int x = (i % width) + originX;
                int y = (i / width) + originY;
                newcells.set((x - minX) + (y - minY) * newwidth);
                if (__en_stop) break;
            }
            cells = newcells;
            originX = minX;
            originY = minY;
            width = newwidth;
            height = maxY - minY;
        }

        // Walks the set cells of both grids in the shared region until two of them coincide
        public boolean overlaps(OccupancyGrid og) {
            // Boxes that do not meet are rejected first. Then two cursors walk the set cells in
            // row-major order, and whichever cursor is behind jumps to the other's position. The
            // first cell where both agree proves an overlap. Each cell is visited at most once per
            // cursor.
            boolean __en_stop = LayoutFlags.stop;
            if (og.originX >= originX + width || og.originY >= originY + height ||
                og.originX + og.width <= originX || og.originY + og.height <= originY)
                return false;

            OccupancyGrid o1 = this;
            OccupancyGrid o2 = og;
            int ml = Math.max(o1.originX, o2.originX);
            int mr = Math.min(o1.originX + o1.width, o2.originX + o2.width);
            int mt = Math.max(o1.originY, o2.originY);
            int mb = Math.max(o1.originY + o1.height, o2.originY + o2.height);
            if (ml >= mr || mt >= mb) return false;
            int cellA = o1.nextSetCell(ml, mt, ml, mt, mr, mb);
            int cellB = o2.nextSetCell(ml, mt, ml, mt, mr, mb);
            while (cellA >= 0 && cellB >= 0) {
                int mx = cellA % o1.width + o1.originX;
                int nx = cellB % o2.width + o2.originX;
                int my = cellA / o1.width + o1.originY;
                int ny = cellB / o2.width + o2.originY;
                if (my == ny) {
                    if (mx == nx) return true;
                    if (mx < nx) {
                        cellA = o1.nextSetCell(nx, ny, ml, mt, mr, mb);
                    } else {
                        cellB = o2.nextSetCell(mx, my, ml, mt, mr, mb);
                    }
                } else if (my < ny) {
                    cellA = o1.nextSetCell(nx, ny, ml, mt, mr, mb);
                } else {
                    cellB = o2.nextSetCell(mx, my, ml, mt, mr, mb);
                }
                if (__en_stop) break;
            }
            return false;
        }

        final int nextSetCellIn(OccupancyGrid og, int x, int y, int ml, int mt, int mr, int mb) {
            // Same scan as nextSetCell, run on the grid og instead of this one.
            boolean __en_stop = LayoutFlags.stop;
            int i = x - og.originX + (y - og.originY) * og.width;
            int xmin = ml - og.originX;
            int xmax = mr - og.originX;
            int ymin = mt - og.originY;
            int ymax = mb - og.originY;
            boolean inside = i >= 0 && i % og.width >= xmin && i % og.width < xmax && i / og.width >= ymin && i / og.width < ymax;
            while (true) {
                if (!inside) {
                    if (i % og.width < xmin) {
                        i += xmin - (i % og.width);
                        if (__en_stop) i += og.width - (i % og.width);
                    } else {
                        i += og.width - (i % og.width);
                    }
                }
                i = og.cells.nextSetBit(i);
                if (i < 0) return -1;
                inside = i % og.width >= xmin && i % og.width < xmax && i / og.width >= ymin && i / og.width < ymax;
                if (inside) return i;
            }
        }

        // Index of the next set cell at or after (x, y) that lies inside the given region, or -1
        public final int nextSetCell(int x, int y, int ml, int mt, int mr, int mb) {
            // Indices outside the region jump to the region's first column in the same row, or to
            // the start of the next row when past the last column. BitSet search then resumes,
            // repeating until a set bit inside the region or the end is reached.
            boolean __en_stop = LayoutFlags.stop;
            int i = x - originX + (y - originY) * width;
            int xmin = ml - originX;
            int xmax = mr - originX;
            int ymin = mt - originY;
            int ymax = mb - originY;
            boolean inside = i >= 0 && i % width >= xmin && i % width < xmax && i / width >= ymin && i / width < ymax;
            while (true) {
                if (!inside) {
                    if (i % width < xmin) {
                        i += xmin - (i % width);
                        if (__en_stop) i += width - (i % width);
                    } else {
                        i += width - (i % width);
                    }
                }
                i = cells.nextSetBit(i);
                if (i < 0) return -1;
                inside = i % width >= xmin && i % width < xmax && i / width >= ymin && i / width < ymax;
                if (inside) return i;
            }
        }

        public String toString() {
            // Text dump with one line per row, '#' for set and '.' for free cells, after the grid
            // origin.
            boolean __en_stop = LayoutFlags.stop;
            StringBuffer str = new StringBuffer(width * height + height + 1);
            int i = 0;
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < width; k++, i++) {
                    if (cells.get(i)) {
                        str.append('#');
                    } else str.append('.');
                    if (__en_stop) break;
                }
                str.append('\n');
                if (__en_stop) break;
            }
            return "x: " + originX + " y: " + originY + "\n" + str.toString();
        }
    }

    /**
     * One movable or obstructing element of a group: a node, an edge, a port placement (owned by
     * its edge) or a box. Grid drawing, overlap filtering and moving all dispatch on kind.
     */
    class PlacementItem implements BoundsProvider {
        final static byte KIND_NODE = 0;
        final static byte KIND_EDGE = 1;
        final static byte KIND_BOX = 2;
        final static byte KIND_PORT = 3;

        Object item;
        Object owner;
        byte kind;

        PlacementItem(Object n, Object o, byte kind) {
            this.item = n;
            this.owner = o;
            this.kind = kind;
        }

        public boolean isFixedKind() {
            // Ports and boxes are the kinds drawn only while routeEdges is off.
            return (kind == KIND_BOX || kind == KIND_PORT);
        }

        /**
         * Edges get every path point shifted and written back. Ports get their location shifted,
         * and their model parameter is recreated from the edge layout and both end node layouts.
         * Any other kind is moved as a node.
         */
        public void moveBy(double dx, double dy) {
            boolean __en_stop = LayoutFlags.stop;
            if (kind == KIND_EDGE) {
                Path points = graph.getEdgePathPoints((Edge) item);
                LinkedItemList pl = new LinkedItemList();
                for (PathCursor pit = points.cursor(); pit.hasNext(); pit.advance()) {
                    Point p = pit.current();
                    pl.add(new Point(p.x + dx, p.y + dy));
                    if (__en_stop) break;
                }
                graph.setEdgePathPointListAll((Edge) item, pl);
                return;
            }
            if (kind == KIND_PORT) {
                PortPlacement port = (PortPlacement) item;
                MovablePoint location = new MovablePoint(port.getLocation());
                location.moveBy(dx, dy);
                EdgeLabelModel model = port.getModel();
                Edge edge = (Edge) owner;
                port.setModelParameter(model.createParameter(location, graph.getEdgeLayout(edge),
                    graph.getNodeRealizer(edge.getSource()), graph.getNodeRealizer(edge.getTarget())));
                return;
            }
            Point sl = graph.getLocation((Node) item);
            graph.setLocation((Node) item, new Point(sl.x + dx, sl.y + dy));
        }

        public Bounds getBounds() {
            // Edge bounds are the box of the path including end points. Ports and boxes report
            // their own bounds, and nodes use their layout rectangle.
            boolean __en_stop = LayoutFlags.stop;
            if (kind == KIND_EDGE) {
                double minX = Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                for (PathCursor pit = graph.getEdgePathWithEnds((Edge) item).cursor(); pit.hasNext(); pit.advance()) {
                    Point p = pit.current();
                    minX = Math.min(minX, p.x);
                    minY = Math.min(minY, p.y);
                    maxX = Math.max(maxX, p.x);
                    maxY = Math.max(maxY, p.y);
                    if (__en_stop) break;
                }
                return new Bounds(minX, minY, maxX - minX, maxY - minY);
            } else if (kind == KIND_PORT) {
                return ((PortPlacement) item).getBounds();
            } else if (kind == KIND_BOX) {
                return ((LayoutGraphProvider) item).getBounds();
            }
            final NodeLayout r = graph.getNodeRealizer((Node) item);
            return new Bounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }

        public boolean intersects(Bounds b) {
            // Edges are tested segment by segment, so a diagonal edge whose box meets b but whose
            // segments miss it does not count.
            boolean __en_stop = LayoutFlags.stop;
            if (kind == KIND_EDGE) {
                for (TriangulatorNode pit = graph.getEdgePathWithEnds((Edge) item).triangulate(); pit.hasNext(); pit.advance()) {
                    Segment seg = pit.segment();
                    if (seg.intersects(b)) return true;
                    if (__en_stop) break;
                }
                return false;
            }
            return Bounds.intersects(b, getBounds());
        }
    }

    /**
     * A set of nodes plus the items placed with them. Items are collected once at construction and
     * read the live graph, so bounds are recomputed after every move.
     */
    class ComponentGroup {
        private NodeList nodes;
        private LinkedItemList items;
        private boolean fixed;
        private Object key;

        ComponentGroup(Object key, NodeList nl, boolean fixed, DataProvider edgeFilterMap) {
            // The constructor builds a membership map of the nodes so collectItems can keep only
            // edges whose ends are both in the group. It reads the graph field, so it must run
            // after a placement call has set it.
            boolean __en_stop = LayoutFlags.stop;
            this.key = key;
            this.nodes = nl;
            this.fixed = fixed;
            NodeMap nm = GraphFactory.createNodeMap();
            for (NodeCursor nc = nl.nodes(); nc.hasNext(); nc.advance()) {
                nm.putBoolean(nc.current(), true);
                if (__en_stop) return;
            }
            collectItems(nm, edgeFilterMap);
        }

        /**
         * Incident edges are gathered in a HashSet, so an edge seen from both of its ends is added
         * once. An edge is skipped when the filter rejects it or when either end is outside the
         * group. Each kept edge also adds its ports, owned by that edge.
         */
        private void collectItems(DataProvider componentNodeMap, DataProvider edgeFilterMap) {
            boolean __en_stop = LayoutFlags.stop;
            items = new LinkedItemList();
            HashSet edges = new HashSet();
            for (NodeCursor nc = nodes.nodes(); nc.hasNext(); nc.advance()) {
                Node n = nc.current();
                if (__en_stop) break;
                edges.addAll(new EdgeList(n.edges()));
                PlacementItem pe = new PlacementItem(n, n, PlacementItem.KIND_NODE);
                items.add(pe);
            }
            for (Iterator it = edges.iterator(); it.hasNext(); ) {
                Edge e = (Edge) it.next();
                if (edgeFilterMap != null && !edgeFilterMap.getBoolean(e)
                    || !componentNodeMap.getBoolean(e.getSource())
                    || !componentNodeMap.getBoolean(e.getTarget())) continue;
                PlacementItem pe = new PlacementItem(e, e, PlacementItem.KIND_EDGE);
                items.add(pe);
                PortPlacement[] pp = graph.getEdgePorts(e);
                for (int i = 0; i < pp.length; i++) {
                    PlacementItem pe2 = new PlacementItem(pp[i], e, PlacementItem.KIND_PORT);
                    items.add(pe2);
                    if (__en_stop) return;
                }
            }
        }

        public void moveBy(double dx, double dy) {
            boolean __en_stop = LayoutFlags.stop;
            // A zero move returns at once and touches no layout.
            if (dx == 0d && dy == 0d) return;
            for (Cursor cursor = items.cursor(); cursor.hasNext(); cursor.next()) {
                PlacementItem p = (PlacementItem) cursor.element();
                p.moveBy(dx, dy);
                if (__en_stop) return;
            }
        }

        public Bounds getBounds() {
            // Union of all item bounds, recomputed from the graph on every call.
            boolean __en_stop = LayoutFlags.stop;
            double minx = Double.MAX_VALUE;
            double miny = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            for (Cursor cursor = items.cursor(); cursor.hasNext(); cursor.next()) {
                PlacementItem p = (PlacementItem) cursor.element();
                Bounds b = p.getBounds();
                if (__en_stop) return b;
                minx = Math.min(minx, b.x);
                miny = Math.min(miny, b.y);
                maxx = Math.max(maxx, b.x + b.width);
                maxy = Math.max(maxy, b.y + b.height);
            }
            return new Bounds(minx, miny, maxx - minx, maxy - miny);
        }

        public Object getKey() {
            return key;
        }

        public boolean isFixed() {
            return fixed;
        }

        public NodeList getNodes() {
            return nodes;
        }

        public LinkedItemList getItems() {
            return items;
        }
    }

    /**
     * Segment with a priority and an optional source segment. Equality and hashing go through
     * toString, so equal endpoints and priority make two segments equal whatever their sources.
     */
    static class PrioritySegment extends Segment implements Comparable {
        private final int priority;

        private final Segment source;

        PrioritySegment(Point start, Point end, int priority) {
            super(start, end);
            this.source = null;
            this.priority = priority;
        }

        PrioritySegment(Point start, Point end, int priority, Segment source) {
            super(start, end);
            this.priority = priority;
            this.source = source;
        }

        public boolean isHorizontal() {
            return getStart().y == getEnd().y;
        }

        public int getPriority() {
            return priority;
        }

        boolean canPlace(Point p) { return containsPoint(p); }

        public Segment getSource() {
            return source;
        }

        public String toString() {
            return getStart() + " " + getEnd() + " priority: " + priority;
        }

        public boolean equals(Object o) {
            return toString().equals(o.toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        /**
         * Horizontal segments come first, then lower priorities, then lower hash codes.
         */
        public int compareTo(Object o) {
            // Distinct segments whose string hash codes collide compare as 0.
            PrioritySegment other = (PrioritySegment) o;
            if (isHorizontal() != other.isHorizontal()) {
                return isHorizontal() ? -1 : 1;
            }
            if (priority != other.priority) {
                return priority < other.priority ? -1 : 1;
            }
            int h1 = hashCode();
            int h2 = other.hashCode();
            return h1 < h2 ? -1 : (h1 > h2 ? 1 : 0);
        }
    }

    class SegmentMerger implements IntervalSweep.IntervalCallback {
        /**
         * Turns each reported pair that intersects into a two-segment candidate. Its priority is
         * the sum, so two default segments give 200.
         */
        private LinkedItemList merged = new LinkedItemList();

        public void report(Object item1, Object item2) {
            PrioritySegment pl1 = (PrioritySegment) item1;
            PrioritySegment pl2 = (PrioritySegment) item2;
            int priority = pl1.getPriority() + pl2.getPriority();
            Point intersection = Segment.intersect(pl1, pl2);

            if (intersection != null) {
                merged.add(new Candidate(intersection, priority, pl1, pl2));
            }
        }

        public LinkedItemList getMerged() {
            return merged;
        }
    }

    class DistanceComparator implements Comparator {
        private Point origin;

        DistanceComparator() {
            this.origin = null;
        }

        DistanceComparator(double originX, double originY) {
            this.origin = new Point(originX, originY);
        }

        /**
         * Distances are bucketed by 50 / cellSize cells, so with cellSize 10 the distances 3 and
         * 4.9 share bucket 0. Within a bucket, more segments come first, then lower priority.
         */
        public int compare(final Object c1, final Object c2) {

            double bucketSize = 50 / cellSize;
            Candidate l1 = (Candidate) c1;
            Candidate l2 = (Candidate) c2;
            double d1 = origin != null ? Point.distance(origin.x, origin.y, l1.gridX, l1.gridY) : 0;
            double d2 = origin != null ? Point.distance(origin.x, origin.y, l2.gridX, l2.gridY) : 0;
            int bd1 = (int) Math.floor(d1 / bucketSize);
            int bd2 = (int) Math.floor(d2 / bucketSize);

            if (bd1 < bd2) {
                return -1;
            } else if (bd1 > bd2) {
                return +1;
            }
            int t = ((Candidate) c1).segments.size() - ((Candidate) c2).segments.size();
            if (t < 0)
                return +1;
            else if (t > 0)
                return -1;
            t = ((Candidate) c1).priority - ((Candidate) c2).priority;
            if (t > 0)
                return +1;
            if (t < 0)
                return -1;
            return 0;
        }
    }

    static class Candidate {
        final int gridX;
        final int gridY;
        final int priority;
        final LinkedItemList segments;

        private Candidate(Point gridPoint, int priority) {
            // Grid coordinates are truncated toward zero by the int cast.
            this.gridX = (int) gridPoint.x;
            this.gridY = (int) gridPoint.y;
            this.priority = priority;
            this.segments = new LinkedItemList();
        }

        Candidate(Point gridPoint, int priority, PrioritySegment segment) {
            this(gridPoint, priority);
            this.segments.add(segment);
        }

        Candidate(Point gridPoint, int priority, PrioritySegment segment1, PrioritySegment segment2) {
            this(gridPoint, priority);
            this.segments.add(segment1);
            this.segments.add(segment2);
        }
    }
}
