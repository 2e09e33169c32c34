/*
 * Finds straight bus segments in the empty space around a group of nodes and picks a small,
 * well-spaced set of them as tracks. computeRoutes enlarges the group's bounds, then sweeps once
 * along x and once along y over node and edge clearance rectangles to list free rectangles. It
 * turns each free rectangle into a line through its center, scores the lines by their capped
 * distance to the nodes, and keeps up to channelCapacity per orientation. computeBounds sets the
 * bounds and edgeBounds fields that every later step reads, so it must run first; collectSegments
 * separately turns already-scored Segment lists into bus segments. Most loops stop after their
 * first pass when Tuning.FLAG is nonzero; the path described here assumes it is zero.
 */
package app.layout.orthogonal;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.geometry.Point;
import app.geometry.Segment;
import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.LabelMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import app.layout.keys.DpKeys;
import app.util.SkipList;

class BusSegmentRouter {

    private static final byte SIDE_CENTER = 0;
    private static final byte SIDE_RIGHT = 1;
    private static final byte SIDE_BOTTOM = 2;
    private static final byte SIDE_LEFT = 3;
    private static final byte SIDE_TOP = 4;

    private final BusRoutingSupport router;
    /**
     * Fraction of the enlarged bounds' width or height that caps one node's share of a segment's
     * distance score; with 0.4 and bounds 200 wide, no node adds more than 80 horizontally.
     */
    private final double sideFraction;
    private boolean expandCorners;
    /**
     * Lower limit used twice: collectSegments stops at values below it and filterSegments stops at
     * lengths not above it, though the first entry is kept in both cases.
     */
    private double threshold;
    /**
     * Most tracks kept per orientation; result lists are sized for twice this, one share for
     * horizontal and one for vertical.
     */
    private int channelCapacity;
    /**
     * Group bounds grown by the clearance margin; the sweep clips every obstacle to this area, and
     * its width and height set the distance caps.
     */
    private Rectangle2D bounds;
    /**
     * Unpadded group bounds of the routed nodes; a free rectangle that misses them lies wholly in
     * the margin and yields an outer segment.
     */
    private Rectangle2D edgeBounds;

    /**
     * threshold and channelCapacity start at zero, which makes filterSegments keep only segments
     * of positive length and makes assignTracks keep exactly one segment per nonempty orientation.
     */
    BusSegmentRouter(BusRoutingSupport router) {
        this.router = router;
        this.sideFraction = 0.4d;
        this.expandCorners = false;
    }

    int getChannelCapacity() {
        return channelCapacity;
    }

    void setChannelCapacity(int channelCapacity) {
        this.channelCapacity = channelCapacity;
    }

    double getThreshold() {
        return threshold;
    }

    void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    boolean isExpandCorners() {
        return expandCorners;
    }

    void setExpandCorners(boolean expandCorners) {
        this.expandCorners = expandCorners;
    }

    /**
     * Index 0 of every array here is the horizontal pass and index 1 the vertical one;
     * computeBounds must come first because addRectangles clips to bounds and addEdgeSegments
     * reads edgeBounds.
     */
    List computeRoutes(LayoutGraph layout, NodeCursor nodes) {
        computeBounds(layout, nodes);
        boolean[] horizontal = { true, false };
        List[] blocked = {new LinkedItemList(), new LinkedItemList()};
        addRectangles(layout, horizontal[0], blocked[0]);
        addRectangles(layout, horizontal[1], blocked[1]);
        List[] candidates = {new LinkedList(), new LinkedList()};
        // With gaps allowed, segments are snapped to tracks first; a rectangle whose snapped
        // segment comes out null is dropped, so an orientation can end up with no candidates.
        addEdgeSegments(blocked[0], candidates[0], horizontal[0], router.isGapAllowed());
        addEdgeSegments(blocked[1], candidates[1], horizontal[1], router.isGapAllowed());
        // The retry without snapping appends to the same lists, so an orientation that already had
        // candidates can also gain unsnapped segments from the same rectangles.
        if (anyEmpty(candidates) && router.isGapAllowed()) {
            addEdgeSegments(blocked[0], candidates[0], horizontal[0], false);
            addEdgeSegments(blocked[1], candidates[1], horizontal[1], false);
        }
        // Last resort: a 20-unit horizontal line through the bounds' center, marked outer, goes
        // into the horizontal list only; a still-empty vertical list is skipped later by
        // assignTracks.
        if (anyEmpty(candidates)) {
            Line2D fallback = new Line2D.Double(bounds.getCenterX() - 10.0d, bounds.getCenterY(),
                    bounds.getCenterX() + 10.0d, bounds.getCenterY());
            candidates[0].add(new BusSegment(fallback, true, bounds));
        }
        final List tracks = assignTracks(layout, candidates, nodes);
        return tracks;
    }

    /**
     * Each list holds Segment objects and is sorted here in place, highest value first; per
     * orientation the first is always taken, then later ones until a value drops below threshold
     * or channelCapacity is reached. Example: values 9, 7, 3 with threshold 5 and capacity 5 give
     * the 9 and 7 segments; with capacity 1 only the 9.
     */
    List collectSegments(LayoutGraph layout, List[] result) {
        final List selected = new ArrayList(2 * channelCapacity);
        boolean[] horizontal = { true, false };
        for (int orientation = 0; orientation < horizontal.length; orientation++) {
            if (!result[orientation].isEmpty()) {
                Collections.sort(result[orientation], new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return -Double.compare(((Segment) o1).getValue(), ((Segment) o2).getValue());
                    }
                });
                int count = 0;
                for (Iterator iter = result[orientation].iterator(); iter.hasNext();) {
                    Segment blocked = (Segment) iter.next();
                    // The count > 0 guard means a list whose best value is below threshold, or a
                    // capacity of zero, still yields its first segment.
                    if (count > 0 && (blocked.getValue() < threshold || count >= channelCapacity)) {
                        break;
                    }
                    Point start = blocked.getStart();
                    Point end = blocked.getEnd();
                    Line2D line = new Line2D.Double(start.getX(), start.getY(), end.getX(), end.getY());
                    BusSegment created = new BusSegment(line);
                    created.attach(layout);
                    selected.add(created);
                    ++count;
                    if (!(Tuning.FLAG == 0)) {
                        break;
                    }
                }
            }
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
        return selected;
    }

    /**
     * The margin is the larger clearance plus the extra gap when gaps are allowed, else twice the
     * larger clearance. Example: node clearance 10, edge clearance 5, no gaps: margin 20, so group
     * bounds (0, 0, 100, 50) become (-20, -20, 140, 90).
     */
    private void computeBounds(LayoutGraph graph, NodeCursor nodes) {
        edgeBounds = LayoutUtils.groupBounds(graph, nodes);
        int gap = Math.max(router.getNodeClearance(), router.getEdgeClearance());
        double outer = router.isGapAllowed() ? (double) (gap + router.getExtraGap()) : (double) (2 * gap);
        bounds = new Rectangle2D.Double(edgeBounds.getX() - outer, edgeBounds.getY() - outer,
                edgeBounds.getWidth() + 2.0d * outer, edgeBounds.getHeight() + 2.0d * outer);
    }

    /**
     * Runs one sweep in the given direction over the graph's own node and edge cursors and
     * collects every free rectangle it reports into the list.
     */
    private void addRectangles(LayoutGraph graph, boolean horizontal, List rectangles) {
        RectangleSweep sweep = new RectangleSweep() {
            @Override
            protected void addInterval(double min, double low, double low2, double high) {
                // The four values arrive as x, y, width and height, in the order addSpanIfValid
                // chooses for each sweep direction.
                rectangles.add(new Rectangle2D.Double(min, low, low2, high));
            }
        };
        sweep.sweepRectangles(graph, horizontal, bounds, graph.nodeCursor(), graph.edgeCursor());
    }

    /**
     * Each free rectangle becomes a line through its center along the sweep direction, snapped to
     * the context origin and extra gap when alternative is set; rectangles that yield null are
     * skipped.
     */
    private void addEdgeSegments(Collection rectangles, List segments, boolean horizontal, boolean alternative) {
        for (Iterator iter = rectangles.iterator(); iter.hasNext();) {
            Rectangle2D rect = (Rectangle2D) iter.next();
            Line2D line = createSegment(rect, (byte) 0, horizontal, alternative,
                    router.getContext().getOrigin(), router.getExtraGap());
            if (line == null) {
                continue;
            }
            // A rectangle that misses the unpadded group bounds lies entirely in the margin ring,
            // and its segment is flagged outer for the comparator's tiebreak.
            boolean outer = !edgeBounds.intersects(rect);
            segments.add(new BusSegment(line, outer, rect));
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
    }

    /**
     * Per orientation, candidates are cut to the long ones, ordered by distance score, then
     * accepted greedily while under channelCapacity and spaced apart from accepted tracks of the
     * same orientation; rejected ones have their id released from the graph. The combined list is
     * finally sorted by the same distance rule.
     */
    private List assignTracks(LayoutGraph graph, List[] candidates, NodeCursor nodes) {
        // One map keyed by segment ids holds the scores of both orientations, so the final sort
        // can compare horizontal and vertical tracks with each other.
        NodeMap distances = graph.createNodeMap();
        final List tracks = new ArrayList(2 * channelCapacity);
        for (int orientation = 0; orientation < candidates.length; orientation++) {
            List current = candidates[orientation];
            if (!(Tuning.FLAG == 0)) {
                return tracks;
            }
            if (current.size() == 0) {
                continue;
            }
            ArrayList filtered = filterSegments(current);
            computeTrackDistances(graph, filtered, nodes, distances);
            int count = 0;
            for (int j = 0; j < filtered.size(); j++) {
                BusSegment candidate = (BusSegment) filtered.get(j);
                if (count < channelCapacity && hasRoomFor(tracks, candidate)) {
                    tracks.add(candidate);
                    ++count;
                    if (!(Tuning.FLAG == 0)) {
                        graph.releaseEdge(candidate.getId());
                    }
                } else {
                    graph.releaseEdge(candidate.getId());
                }
                if (!(Tuning.FLAG == 0)) {
                    break;
                }
            }
            // Reached only when channelCapacity is zero or less, since the first candidate of an
            // orientation never clashes with tracks of the other orientation; it keeps each
            // nonempty orientation represented by its best-scored segment.
            if (count == 0) {
                tracks.add(filtered.get(0));
            }
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
        // The node map is disposed only after this sort, because the comparator reads scores from
        // it.
        Collections.sort(tracks, segmentComparator(distances));
        graph.disposeNodeMap(distances);
        return tracks;
    }

    /**
     * Sorts the caller's list in place, longest first, keeps the longest and then each further
     * segment longer than threshold. Example: lengths 120, 80, 30 with threshold 50 give 120 and
     * 80; with threshold 200 only 120. A nonempty input never gives an empty result.
     */
    private ArrayList filterSegments(List candidates) {
        Collections.sort(candidates, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return -Double.compare(((BusSegment) o1).getLength(), ((BusSegment) o2).getLength());
            }
        });
        ArrayList filtered = new ArrayList(candidates.size());
        for (Iterator iter = candidates.iterator(); iter.hasNext();) {
            BusSegment segment = (BusSegment) iter.next();
            if (!(segment.getLength() > threshold) && !filtered.isEmpty()) {
                break;
            }
            filtered.add(segment);
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
        return filtered;
    }

    /**
     * Scores each segment by summing, over the routed nodes, its horizontal and vertical gaps to
     * the segment's bounds, each capped by sideFraction of the bounds' size, then stores the
     * rounded total under the segment's id. Lower scores mean segments nearer the nodes; the list
     * is re-sorted by that score at the end.
     */
    private void computeTrackDistances(LayoutGraph graph, List segments, NodeCursor nodes, NodeMap distances) {
        if (segments.isEmpty()) {
            return;
        }
        // Node rectangles are built once here so the inner loop does not rebuild them for every
        // segment.
        NodeMap nodeRects = graph.createNodeMap();
        for (nodes.toFirst(); nodes.valid(); nodes.next()) {
            nodeRects.set(nodes.node(), toRectangle(graph.getNodeLayout(nodes.node())));
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
        double maxHorizontal = sideFraction * bounds.getWidth();
        double maxVertical = sideFraction * bounds.getHeight();
        for (Iterator iter = segments.iterator(); iter.hasNext();) {
            BusSegment segment = (BusSegment) iter.next();
            segment.attach(graph);
            double total = 0.0d;
            for (nodes.toFirst(); nodes.valid(); nodes.next()) {
                Rectangle2D rect = (Rectangle2D) nodeRects.get(nodes.node());
                // Example: with bounds 200 wide the cap is 80, so a node 120 units to the right of
                // the segment that overlaps it vertically adds 80 + 0; abs makes gaps on either
                // side count positive.
                double horizontal = Math.min(Math.abs(rectOverlap(segment.getBounds(), rect, true)), maxHorizontal);
                double vertical = Math.min(Math.abs(rectOverlap(segment.getBounds(), rect, false)), maxVertical);
                total = total + horizontal + vertical;
                if (!(Tuning.FLAG == 0)) {
                    break;
                }
            }
            // floor(x + 0.5) rounds to the nearest integer, so 41.5 becomes 42 and 41.4 becomes
            // 41; equal rounded scores fall through to the outer and length tiebreaks.
            distances.set(segment.getId(), Math.floor(total + 0.5d));
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
        graph.disposeNodeMap(nodeRects);
        Collections.sort(segments, segmentComparator(distances));
    }

    /**
     * A candidate clashes with an accepted track of the same orientation when its position lies
     * strictly within twice the edge clearance of it; tracks of the other orientation are ignored.
     * Example: edge clearance 5 and a track at 100 reject positions between 90 and 110, while 90
     * and 110 themselves fit.
     */
    private boolean hasRoomFor(Collection tracks, BusSegment candidate) {
        boolean fits = true;
        for (Iterator iter = tracks.iterator(); iter.hasNext();) {
            BusSegment existing = (BusSegment) iter.next();
            if (existing.isHorizontal() != candidate.isHorizontal()) {
                continue;
            }
            fits &= existing.getPosition() - 2.0d * router.getEdgeClearance() < candidate.getPosition()
                    ? !(candidate.getPosition() < existing.getPosition() + 2.0d * router.getEdgeClearance())
                    : true;
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
        return fits;
    }

    /**
     * Orders by ascending distance score, then segments that are not outer before outer ones, then
     * longer before shorter.
     */
    private Comparator segmentComparator(final NodeMap totalDistances) {
        return new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                BusSegment left = (BusSegment) o1;
                BusSegment right = (BusSegment) o2;
                int result = Double.compare(totalDistances.getDouble(left.getId()),
                        totalDistances.getDouble(right.getId()));
                if (result != 0) {
                    return result;
                }
                if (left.isOuter() != right.isOuter()) {
                    return right.isOuter() ? -1 : 1;
                }
                return -Double.compare(left.getLength(), right.getLength());
            }
        };
    }

    private void showDebugRectangles(LayoutGraph graph, List[] blocked) {
        LabelMap labelMap = (LabelMap) graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
        for (int i = 0; i < blocked.length; i++) {
            for (Iterator iter = blocked[i].iterator(); iter.hasNext();) {
                Rectangle2D rect = (Rectangle2D) iter.next();
                Node node = graph.createNode();
                graph.setNodeSize(node, rect.getWidth(), rect.getHeight());
                graph.setNodeLocation(node, rect.getX(), rect.getY());
                labelMap.setLabel(node, "bbRectangle");
                if (!(Tuning.FLAG == 0)) {
                    break;
                }
            }
            if (!(Tuning.FLAG == 0)) {
                break;
            }
        }
    }

    /**
     * One side of a blocked rectangle along the sweep axis: coordinate is where the sweep meets it
     * and minimum to maximum is its extent across. An event without a pair opens the rectangle; a
     * closing event points to its opening event and copies that extent.
     */
    private static class SweepEvent implements Comparable {
        private final SweepEvent pair;
        private final double coordinate;
        private final double minimum;
        private final double maximum;

        private SweepEvent(double coordinate, SweepEvent event) {
            this.pair = event;
            this.coordinate = coordinate;
            this.minimum = event.minimum;
            this.maximum = event.maximum;
        }

        private SweepEvent(double coordinate, double minimum, double maximum) {
            this.pair = null;
            this.coordinate = coordinate;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        private boolean isOpen() {
            return pair == null;
        }

        /**
         * At equal coordinates closing events sort before opening ones, so free space that starts
         * where one rectangle ends is recorded before a rectangle beginning there ends it; the
         * zero-thick gap this produces is dropped in addGaps.
         */
        @Override
        public int compareTo(Object o) {
            SweepEvent other = (SweepEvent) o;
            int result = Double.compare(coordinate, other.coordinate);
            if (result != 0) {
                return result;
            }
            if (isOpen() != other.isOpen()) {
                return isOpen() ? 1 : -1;
            }
            return 0;
        }

        @Override
        public String toString() {
            return "SweepEvent{" + "open=" + isOpen() + ", c=" + coordinate + ", min=" + minimum + ", max=" + maximum
                    + '}';
        }
    }

    /**
     * Entry of the active list: across from coordinate up to the next entry's coordinate, the
     * space has been free along the sweep axis since value. Ordering uses coordinate only.
     */
    private static class SweepEntry implements Comparable {
        final double coordinate;
        final double value;

        private SweepEntry(double coordinate, double value) {
            this.coordinate = coordinate;
            this.value = value;
        }

        @Override
        public int compareTo(Object o) {
            double delta = coordinate - ((SweepEntry) o).coordinate;
            return delta > 0.0d ? 1 : (delta < 0.0d ? -1 : 0);
        }

        @Override
        public String toString() {
            return "SweepEntry{" + "coordinate=" + coordinate + ", value=" + value + '}';
        }
    }

    /**
     * Start or end of a cross-axis range, ordered by coordinate for the scan in addGaps.
     */
    private static class SweepBound implements Comparable {
        final double coordinate;
        final boolean isStart;

        private SweepBound(double coordinate, boolean isStart) {
            this.coordinate = coordinate;
            this.isStart = isStart;
        }

        @Override
        public int compareTo(Object o) {
            double delta = coordinate - ((SweepBound) o).coordinate;
            return delta > 0.0d ? 1 : (delta < 0.0d ? -1 : 0);
        }
    }

    /**
     * Sweeps along x when horizontal is set, else along y, over clearance rectangles and reports
     * free rectangles through addInterval. Its fields are reset at the start of each
     * sweepRectangles call.
     */
    private abstract class RectangleSweep {
        private Rectangle2D bounds;
        private ArrayList events;
        private boolean horizontal;

        protected RectangleSweep() {
        }

        protected abstract void addInterval(double start, double value, double thickness, double length);

        private void sweepRectangles(LayoutGraph graph, boolean horizontal, Rectangle2D bounds, NodeCursor nodes,
                EdgeCursor edges) {
            nodes.toFirst();
            edges.toFirst();
            // With no nodes and no edges no events exist, so nothing is reported and the caller's
            // list stays empty.
            if (nodes.size() == 0 && edges.size() == 0) {
                return;
            }
            this.horizontal = horizontal;
            this.bounds = bounds;
            this.events = new ArrayList((2 * nodes.size() + edges.size() + 2) * 2);
            addNodeRectangles(graph, nodes);
            addEdgeRectangles(graph, edges);
            // The frame is inverted: a closing event one unit before the bounds marks the whole
            // cross range free from there, and an opening event one unit past the far end closes
            // every area still free, so free space touching the bounds' edges is reported too.
            if (horizontal) {
                SweepEvent stop = new SweepEvent(bounds.getMaxX() + 1.0d, bounds.getMinY(), bounds.getMaxY());
                events.add(stop);
                events.add(new SweepEvent(bounds.getMinX() - 1.0d, stop));
            }
            if (!horizontal || !(Tuning.FLAG == 0)) {
                SweepEvent stop = new SweepEvent(bounds.getMaxY() + 1.0d, bounds.getMinX(), bounds.getMaxX());
                events.add(stop);
                events.add(new SweepEvent(bounds.getMinY() - 1.0d, stop));
            }
            Collections.sort(events);
            SkipList active = new SkipList();
            // Sentinels at both extremes, free since -MAX_VALUE, make every floor lookup find an
            // entry and keep the loop below from reading past the last node.
            active.insert(new SweepEntry(-Double.MAX_VALUE, -Double.MAX_VALUE));
            active.insert(new SweepEntry(Double.MAX_VALUE, -Double.MAX_VALUE));
            // Rectangles opened and not yet closed; addGaps cuts their cross ranges out of each
            // gap it reports.
            HashSet openEvents = new HashSet();
            for (int i = 0, n = events.size(); i < n; i++) {
                SweepEvent event = (SweepEvent) events.get(i);
                SweepEntry entry = new SweepEntry(event.minimum, event.coordinate);
                SkipList.Node slot = active.floor(entry);
                // Opening: each active entry overlapping minimum to maximum reports the free area
                // from its value up to this coordinate, bounded across by the event's range and by
                // the next entry.
                if (event.isOpen()) {
                    SkipList.Node next = slot;
                    while (next != null && ((SweepEntry) next.getKey()).coordinate < event.maximum) {
                        addGaps(openEvents, event, (SweepEntry) next.getKey(),
                                Math.min(event.maximum, ((SweepEntry) next.nextNode().getKey()).coordinate));
                        next = next.nextNode();
                        if (!(Tuning.FLAG == 0)) {
                            break;
                        }
                    }
                    openEvents.add(event);
                } else {
                    openEvents.remove(event.pair);
                    SkipList.Node invalidated = active.floor(new SweepEntry(event.maximum, Double.NaN));
                    double saved = ((SweepEntry) invalidated.getKey()).value;
                    SkipList.Node added = active.insertAfter(slot, entry);
                    // When minimum and maximum fall under the same entry, the re-inserted maximum
                    // entry has to follow the new minimum entry rather than precede it.
                    if (slot == invalidated) {
                        invalidated = added;
                    }
                    invalidated = active.insertAfter(invalidated, new SweepEntry(event.maximum, saved));
                    // Any entries lying between the two new ones are passed to linkNodes, so the
                    // whole range is governed by the new minimum entry.
                    if (added.nextNode() != invalidated) {
                        active.linkNodes(added.nextNode(), invalidated.previousNode());
                    }
                }
                if (!(Tuning.FLAG == 0)) {
                    break;
                }
            }

        }

        /**
         * Reports the free area from destination.value to source.coordinate along the sweep,
         * spanning across from the larger lower limit up to limit, minus the cross ranges of
         * rectangles still open. The subtraction is needed because the active list only changes
         * when a rectangle closes, so an entry can still claim space an open rectangle covers.
         */
        private void addGaps(HashSet blocked, SweepEvent source, SweepEntry destination, double limit) {
            double startBound = Math.max(source.minimum, destination.coordinate);
            double edge = source.coordinate - destination.value;
            if (edge > BusRoutingSupport.EPSILON && limit - startBound > BusRoutingSupport.EPSILON) {
                ArrayList locations = new ArrayList();
                SweepBound lower = new SweepBound(startBound, true);
                locations.add(lower);
                SweepBound upper = new SweepBound(limit, false);
                locations.add(upper);
                for (Iterator iter = blocked.iterator(); iter.hasNext();) {
                    SweepEvent event = (SweepEvent) iter.next();
                    locations.add(new SweepBound(event.minimum, true));
                    locations.add(new SweepBound(event.maximum, false));
                    if (!(Tuning.FLAG == 0)) {
                        break;
                    }
                }
                // Collections.sort is stable, so lower and upper, added first, precede any open
                // rectangle's bound at the same coordinate.
                Collections.sort(locations);

                // depth becomes 1 once the scan passes lower, remaining counts open rectangles
                // covering the current point, and start marks where the current uncovered stretch
                // began.
                int depth = 0;
                double start = Double.NaN;
                int remaining = 0;
                for (int i = 0, size = locations.size(); i < size; i++) {
                    SweepBound current = (SweepBound) locations.get(i);
                    if (current == lower) {
                        depth = 1;
                        start = startBound;
                        if (Tuning.FLAG == 0) {
                            continue;
                        }
                    }
                    // At upper the tail is reported only if no open rectangle still covers it.
                    if (current == upper) {
                        if (remaining != 0) {
                            break;
                        }
                        addSpanIfValid(destination.value, start, edge, limit - start);
                        if (Tuning.FLAG == 0) {
                            break;
                        }
                    }
                    // A covering rectangle that starts inside the range ends the current uncovered
                    // stretch there.
                    if (current.isStart) {
                        if (remaining == 0 && depth != 0) {
                            addSpanIfValid(destination.value, start, edge, current.coordinate - start);
                        }
                        ++remaining;
                        if (Tuning.FLAG == 0) {
                            continue;
                        }
                    }
                    // When the last covering rectangle ends, a new stretch starts. Example: range
                    // 0 to 100 with open rectangles over 20 to 30 and 50 to 60 reports 0 to 20, 30
                    // to 50 and 60 to 100.
                    if (--remaining == 0) {
                        start = current.coordinate;
                    }
                    if (!(Tuning.FLAG == 0)) {
                        break;
                    }
                }
            }
        }

        /**
         * Each piece of an edge path, after normalizePoints, is widened by the edge clearance; it
         * blocks only if overlapsInterval holds for its y values in a horizontal sweep or its x
         * values in a vertical one.
         */
        private void addEdgeRectangles(LayoutGraph graph, EdgeCursor edges) {
            edges.toFirst();
            while (edges.valid()) {
                Point[] points = BusRoutingSupport.normalizePoints(graph.getPath(edges.edge()).points());
                for (int j = 1; j < points.length; j++) {
                    Line2D line = new Line2D.Double(points[j - 1].x, points[j - 1].y, points[j].x, points[j].y);
                    Rectangle2D clearance = BusRoutingSupport.expandLine(line, router.getEdgeClearance());
                    if (horizontal && BusRoutingSupport.overlapsInterval(line.getY1(), line.getY2())
                            || !horizontal && BusRoutingSupport.overlapsInterval(line.getX1(), line.getX2())) {
                        addBlocked(clearance);
                    }
                    if (!(Tuning.FLAG == 0)) {
                        break;
                    }
                }
                edges.next();
                if (!(Tuning.FLAG == 0)) {
                    break;
                }
            }
        }

        /**
         * Nodes not marked by the OBSTACLE provider block their whole box widened by the larger
         * clearance. Marked nodes block only their outline: all four sides widened by edge
         * clearance when expandCorners is set, otherwise sides 0 and 2 in a horizontal sweep or 1
         * and 3 in a vertical one, leaving their inside free.
         */
        private void addNodeRectangles(LayoutGraph graph, NodeCursor nodes) {
            double clearance = Math.max(router.getNodeClearance(), router.getEdgeClearance());
            DataProvider obstacles = graph.getDataProvider(DpKeys.OBSTACLE);
            for (nodes.toFirst(); nodes.valid(); nodes.next()) {
                Node node = nodes.node();
                NodeLayout nl = graph.getNodeLayout(node);
                Rectangle2D rect = BusRoutingSupport.expandedBounds(nl.getX(), nl.getY(), nl.getWidth(),
                        nl.getHeight(), clearance);
                if (obstacles == null || !obstacles.test(node)) {
                    addBlocked(rect);
                } else if (expandCorners) {
                    Line2D[] sides = BusRoutingSupport.sideLines(nl);
                    for (int i = 0; i < sides.length; i++) {
                        addBlocked(BusRoutingSupport.expandLine(sides[i], router.getEdgeClearance()));
                        if (!(Tuning.FLAG == 0)) {
                            break;
                        }
                    }
                } else {
                    Line2D[] sides = BusRoutingSupport.sideLines(nl);
                    if (horizontal) {
                        addBlocked(BusRoutingSupport.expandLine(sides[0], router.getEdgeClearance()));
                        addBlocked(BusRoutingSupport.expandLine(sides[2], router.getEdgeClearance()));
                        if (!(Tuning.FLAG == 0)) {
                            addBlocked(BusRoutingSupport.expandLine(sides[1], router.getEdgeClearance()));
                            addBlocked(BusRoutingSupport.expandLine(sides[3], router.getEdgeClearance()));
                        }
                    } else {
                        addBlocked(BusRoutingSupport.expandLine(sides[1], router.getEdgeClearance()));
                        addBlocked(BusRoutingSupport.expandLine(sides[3], router.getEdgeClearance()));
                    }
                }
                if (!(Tuning.FLAG == 0)) {
                    break;
                }
            }
        }

        /**
         * Rectangles outside bounds are ignored; the clipped part becomes an opening event at its
         * near side and a closing event at its far side along the sweep, both carrying its cross
         * extent.
         */
        private void addBlocked(Rectangle2D source) {
            if (bounds.intersects(source)) {
                Rectangle2D shared = bounds.createIntersection(source);
                SweepEvent blocked;
                if (horizontal) {
                    blocked = new SweepEvent(shared.getMinX(), shared.getMinY(), shared.getMaxY());
                } else {
                    blocked = new SweepEvent(shared.getMinY(), shared.getMinX(), shared.getMaxX());
                }
                events.add(blocked);
                events.add(
                        new SweepEvent(horizontal ? shared.getMaxX() : shared.getMaxY(), blocked));
            }
        }

        /**
         * value is where the free area starts along the sweep, length its extent along the sweep
         * and end its extent across; both must reach EPSILON. Horizontal sweeps report x = value
         * and width = length, vertical ones swap the axes.
         */
        private void addSpanIfValid(double value, double start, double length, double end) {
            if (length >= BusRoutingSupport.EPSILON && end >= BusRoutingSupport.EPSILON) {
                if (horizontal) {
                    addInterval(value, start, length, end);
                    if (Tuning.FLAG == 0) {
                        return;
                    }
                }
                addInterval(start, value, end, length);
            }
        }
    }

    private static double lineOverlap(Line2D first, Line2D second, boolean horizontal) {
        double start = horizontal ? first.getX1() : first.getY1();
        double end = horizontal ? first.getX2() : first.getY2();
        double min = Math.min(start, end);
        double max = Math.max(start, end);
        double otherStart = horizontal ? second.getX1() : second.getY1();
        double otherEnd = horizontal ? second.getX2() : second.getY2();
        return intervalDistance(min, max, Math.min(otherStart, otherEnd), Math.max(otherStart, otherEnd));
    }

    /**
     * Signed gap between the rectangles' x ranges when horizontal is set, else between their y
     * ranges; zero when they overlap.
     */
    private static double rectOverlap(Rectangle2D first, Rectangle2D second, boolean horizontal) {
        return intervalDistance(horizontal ? first.getX() : first.getY(),
                horizontal ? first.getX() + first.getWidth() : first.getY() + first.getHeight(),
                horizontal ? second.getX() : second.getY(),
                horizontal ? second.getX() + second.getWidth() : second.getY() + second.getHeight());
    }

    // Signed gap between [min1, max1] and [min2, max2]; zero when the intervals overlap.
    private static double intervalDistance(double min1, double max1, double min2, double max2) {
        // The sign tells the side: first [15, 20] and second [0, 10] give 10 - 15 = -5, while
        // first [0, 10] and second [15, 20] give 15 - 10 = 5.
        if (max2 < min1) {
            return max2 - min1;
        }
        if (max1 < min2) {
            return min2 - max1;
        }
        return 0.0d;
    }

    /**
     * Builds a line across rectangle min, running from its ceiled lower end to its floored upper
     * end. With SIDE_CENTER the direction comes from bounds and the line sits at the ceiled
     * center; side codes fix the direction and use the floored far edge or ceiled near edge.
     * Example: center with bounds true on x 10.3 to 50.7, y 0 to 20 gives a line from (11, 10) to
     * (50, 10). Unknown codes give null.
     */
    static Line2D createSegment(Rectangle2D min, byte start, boolean bounds, boolean end, Point max, int high) {
        double coordinate;
        boolean horizontal;
        switch (start) {
            case SIDE_CENTER:
                horizontal = bounds;
                coordinate = bounds ? Math.ceil(min.getCenterY()) : Math.ceil(min.getCenterX());
                if (!(Tuning.FLAG == 0)) {
                    return null;
                }
                break;
            case SIDE_RIGHT:
                coordinate = Math.floor(min.getMaxX());
                horizontal = false;
                if (Tuning.FLAG == 0) {
                    break;
                }
            case SIDE_BOTTOM:
                coordinate = Math.floor(min.getMaxY());
                horizontal = true;
                if (Tuning.FLAG == 0) {
                    break;
                }
            case SIDE_LEFT:
                coordinate = Math.ceil(min.getMinX());
                horizontal = false;
                if (Tuning.FLAG == 0) {
                    break;
                }
            case SIDE_TOP:
                coordinate = Math.ceil(min.getMinY());
                horizontal = true;
                if (!(Tuning.FLAG == 0)) {
                    return null;
                }
                break;
            default:
                return null;
        }
        double minimum = horizontal ? Math.ceil(min.getMinX()) : Math.ceil(min.getMinY());
        double maximum = horizontal ? Math.floor(min.getMaxX()) : Math.floor(min.getMaxY());
        // When end is set, the cross coordinate is clamped to a track derived from max and high
        // within the rectangle's cross range and both ends go through snapToTrack; an undefined
        // result or an inverted span gives null.
        if (end) {
            // The cast truncates the origin coordinate to an int before it is used for track
            // placement.
            int origin = (int) (horizontal ? max.getX() : max.getY());
            coordinate = BusRoutingSupport.clampToTrack(coordinate, origin, high,
                    horizontal ? min.getMinY() : min.getMinX(), horizontal ? min.getMaxY() : min.getMaxX());
            minimum = BusRoutingSupport.snapToTrack(minimum, origin, high, true);
            maximum = BusRoutingSupport.snapToTrack(maximum, origin, high, false);
            if (Double.isNaN(coordinate) || Double.isNaN(minimum) || Double.isNaN(maximum)) {
                return null;
            }
            if (maximum < minimum) {
                return null;
            }
        }
        return horizontal ? new Line2D.Double(minimum, coordinate, maximum, coordinate)
                : new Line2D.Double(coordinate, minimum, coordinate, maximum);
    }

    static Rectangle2D toRectangle(NodeLayout layout) {
        return new Rectangle2D.Double(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    }

    /**
     * True for a null array or when some list is empty; a zero-length array gives false because
     * the loop never runs.
     */
    static boolean anyEmpty(Collection[] lists) {
        boolean empty = lists == null;
        if (lists != null) {
            for (int i = 0; i < lists.length; i++) {
                empty = lists[i].isEmpty();
                if (!(Tuning.FLAG == 0) || empty) {
                    break;
                }
            }
        }
        return empty;
    }

}
