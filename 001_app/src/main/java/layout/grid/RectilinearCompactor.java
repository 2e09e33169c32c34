/*
 * Breaks each face of a LayoutGraph into smaller pieces by repeatedly rewriting a cyclic list of
 * the face's boundary turns. Each rewrite adds links between route-segment paths in either the
 * horizontal or the vertical RouteCostModel through NodePath.connectAll. decompose stores the
 * graph and both models in fields that every rule and helper reads, so it must run before any of
 * them. For each face, collectEdges builds EdgeInfo entries and applyRules rotates that list,
 * letting the first matching Rule rewrite its last four entries. A face that is not left with four
 * entries goes through mergeSegments and then a second pass that uses only ThreeSideRule.
 */
package layout.grid;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.segments.RouteCostModel;
import app.layout.segments.RouteSegment;
import app.layout.segments.SegmentCompactor;
import app.util.Bootstrap;
import layout.orthogonal.split.EdgeDirection;
import layout.orthogonal.split.LayoutGraph;
import layout.planar.Face;
import layout.planar.KeyedCursor;

/**
 * The rule classes are inner classes so that they can reach the two models; decomposeNode builds
 * new rule objects for each face, so no rule carries state from one face to the next.
 */
class RectilinearCompactor implements SegmentCompactor {
    /**
     * The graph passed to decompose, cast here; it supplies faces, angles, directions and node and
     * edge marks to collectEdges.
     */
    private MarkedNodeLayerer network;
    /**
     * Used by collectEdges for the segment of a north or south edge, and by the rules for links
     * along the west–east axis.
     */
    private RouteCostModel horizontalDirection;
    /**
     * Used by collectEdges for the segment of an east or west edge, and by the rules for links
     * along the north–south axis.
     */
    private RouteCostModel verticalDirection;
    /**
     * Tested in decompose against face keys; a face found here is not decomposed, and null means
     * every face is processed.
     */
    private LinkedItemList ignoredEdges;

    /**
     * Takes effect only for later decompose calls; the list is stored, not read, at this point.
     */
    public void setIgnoredEdges(LinkedItemList ignoredEdges) {
        this.ignoredEdges = ignoredEdges;
    }

    /**
     * Must run before any rule or helper because they read network and the two models from the
     * fields set here; the cast throws if graph is not a MarkedNodeLayerer.
     */
    public void decompose(LayoutGraph graph, RouteCostModel horizontalDirection, RouteCostModel verticalDirection) {
        this.network = (MarkedNodeLayerer) graph;
        this.horizontalDirection = horizontalDirection;
        this.verticalDirection = verticalDirection;
        // Faces are handled one at a time and independently, each with its own edge list and rule
        // objects.
        for (KeyedCursor i = network.faces(); i.hasNext(); i.next()) {
            if (ignoredEdges == null || !ignoredEdges.contains(i.currentKey()))
                decomposeNode(i.currentKey());
        }

    }

    /**
     * A rule looks at the tail of the list, where the last entry is v0 and the entry before it is
     * v1, and so on. It returns true only when it has rewritten the list, which makes applyRules
     * restart from position zero.
     */
    interface Rule {
        boolean apply(LinkedItemList list);
    }

    ;

    /**
     * Matches three straight turns followed by one corner (curvature 0,0,0,1) and replaces the
     * last three entries with a single straight entry, so the list shrinks by two.
     */
    class SingleCornerRule implements Rule {

        public boolean apply(LinkedItemList list) {
            // Fewer than four entries cannot hold the pattern, and reading four cells from the
            // tail would run out.
            if (list.size() < 4) {
                return false;
            }
            ListCell lv0 = list.lastNode();
            EdgeInfo v0 = (EdgeInfo) lv0.value();
            ListCell lv1 = lv0.prev();
            EdgeInfo v1 = (EdgeInfo) lv1.value();
            ListCell lv2 = lv1.prev();
            EdgeInfo v2 = (EdgeInfo) lv2.value();
            ListCell lv3 = lv2.prev();
            EdgeInfo v3 = (EdgeInfo) lv3.value();

            // Index values come from the visit count in collectEdges: 2 by default, 1 for an outer
            // node, 0 for a marked node. The middle two entries must be 1 and the corner v0 must
            // be 2.
            if (
                    (v3.getCurvature() == 0
                            && v2.getCurvature() == 0
                            && v1.getCurvature() == 0
                            && v0.getCurvature() == 1)
                            && (v0.getIndex() == 2)
                            && (v2.getIndex() == 1)
                            && (v1.getIndex() == 1)) {


                list.pollLast();  // remove v0
                list.pollLast();  // remove v1
                list.pollLast();  // remove v2
                // keep v3 and add a new edge
                list.add(new EdgeInfo(v3.getTarget(), v0.getTarget(), 0, v0.getDirection(),2));


                // The links span the whole replaced run, from v3's source to v0's target, and not
                // only the new entry.
                NodePath start = v3.getSource();
                NodePath end = v0.getTarget();

                // v1's direction chooses both the model and the order of the arguments. WEST and
                // NORTH pass start first, while EAST and SOUTH pass end first. Only the first
                // direction that matches is used.
                if (v1.getDirection().includes(EdgeDirection.WEST)) {
                    NodePath.connectAll(horizontalDirection, start, end,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.EAST)) {
                    NodePath.connectAll(horizontalDirection, end, start,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.SOUTH)) {
                    NodePath.connectAll(verticalDirection, end, start,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.NORTH)) {
                    NodePath.connectAll(verticalDirection, start, end,1);
                    return true;
                }
                // Reached only when v1's direction includes none of the four; the list has already
                // been rewritten, so true is still returned.
                Bootstrap.logError("Consistency Error in rect decomp.");
                return true;

            } else {
                return false;
            }
        }
    }

    ;

    /**
     * Matches a corner followed by three straight turns (1,0,0,0). It replaces v3, v2 and v1 with
     * one straight entry and puts v0 back at the tail. For example, …,v3,v2,v1,v0 becomes
     * …,v3',v0.
     */
    class TwoCornerRule implements Rule {

        public boolean apply(LinkedItemList list) {
            if (list.size() < 4) {
                return false;
            }
            ListCell lv0 = list.lastNode();
            EdgeInfo v0 = (EdgeInfo) lv0.value();
            ListCell lv1 = lv0.prev();
            EdgeInfo v1 = (EdgeInfo) lv1.value();
            ListCell lv2 = lv1.prev();
            EdgeInfo v2 = (EdgeInfo) lv2.value();
            ListCell lv3 = lv2.prev();
            EdgeInfo v3 = (EdgeInfo) lv3.value();

            if (
                    (v3.getCurvature() == 1
                            && v2.getCurvature() == 0
                            && v1.getCurvature() == 0
                            && v0.getCurvature() == 0)
                            && (v3.getIndex() == 2)
                            && (v2.getIndex() == 1)
                            && (v1.getIndex() == 1)) {


                list.pollLast();  // remove v0
                list.pollLast();  // remove v1
                list.pollLast();  // remove v2


                // remove v3 and add the new edge v3'
                list.pollLast();
                // The new entry runs from v3's source to v1's target and takes v1's direction, so
                // it covers the corner and both straight runs.
                list.add(new EdgeInfo(v3.getSource(), v1.getTarget(), 0, v1.getDirection(),2));
                list.add(v0);


                NodePath start = v3.getSource();
                NodePath end = v0.getTarget();

                // Here the corner v3's direction chooses the model and the order, unlike
                // SingleCornerRule, which looks at v1.
                if (v3.getDirection().includes(EdgeDirection.WEST)) {
                    NodePath.connectAll(horizontalDirection, start, end,1);
                    return true;
                }

                if (v3.getDirection().includes(EdgeDirection.EAST)) {
                    NodePath.connectAll(horizontalDirection, end, start,1);
                    return true;
                }

                if (v3.getDirection().includes(EdgeDirection.SOUTH)) {
                    NodePath.connectAll(verticalDirection, end, start,1);
                    return true;
                }

                if (v3.getDirection().includes(EdgeDirection.NORTH)) {
                    NodePath.connectAll(verticalDirection, start, end,1);
                    return true;
                }
                Bootstrap.logError("Consistency Error in rect decomp.");
                return true;

            } else {
                return false;
            }
        }
    }

    ;

    /**
     * Matches corner, straight, straight, corner (1,0,0,1) with both corners at index 2. It keeps
     * v3 and replaces the last three entries with one straight entry, just as SingleCornerRule
     * does. Within this class it is reached only through CompoundRule.
     */
    class ReverseCornerRule implements Rule {

        public boolean apply(LinkedItemList list) {
            if (list.size() < 4) {
                return false;
            }
            ListCell lv0 = list.lastNode();
            EdgeInfo v0 = (EdgeInfo) lv0.value();
            ListCell lv1 = lv0.prev();
            EdgeInfo v1 = (EdgeInfo) lv1.value();
            ListCell lv2 = lv1.prev();
            EdgeInfo v2 = (EdgeInfo) lv2.value();
            ListCell lv3 = lv2.prev();
            EdgeInfo v3 = (EdgeInfo) lv3.value();

            if (
                    (v3.getCurvature() == 1
                            && v2.getCurvature() == 0
                            && v1.getCurvature() == 0
                            && v0.getCurvature() == 1)
                            && (v3.getIndex() == 2)
                            && (v0.getIndex() == 2)
                            && (v2.getIndex() == 1)
                            && (v1.getIndex() == 1)) {


                list.pollLast();  // remove v0
                list.pollLast();  // remove v1
                list.pollLast();  // remove v2

                // add new edge v3'
                list.add(new EdgeInfo(v3.getTarget(), v0.getTarget(), 0, v0.getDirection(),2));

                // The link order for each direction is the same as in SingleCornerRule.
                NodePath start = v3.getSource();
                NodePath end = v0.getTarget();

                if (v1.getDirection().includes(EdgeDirection.WEST)) {
                    NodePath.connectAll(horizontalDirection, start, end,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.EAST)) {
                    NodePath.connectAll(horizontalDirection, end, start,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.SOUTH)) {
                    NodePath.connectAll(verticalDirection, end, start,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.NORTH)) {
                    NodePath.connectAll(verticalDirection, start, end,1);
                    return true;
                }
                Bootstrap.logError("Consistency Error in rect decomp.");
                return true;

            } else {
                return false;
            }
        }
    }

    ;

    /**
     * Handles the 1,0,0,1 pattern shared by ReverseCornerRule and RectangleRule, and chooses
     * between them by the flags that collectEdges set on corner entries.
     */
    class CompoundRule implements Rule {

        /**
         * Each nested rule checks the pattern again before rewriting, so calling it here repeats
         * the test.
         */
        private ReverseCornerRule cornerRule = new ReverseCornerRule();
        private RectangleRule rectangleRule = new RectangleRule();

        public boolean apply(LinkedItemList list) {
            // Needs six entries, while the nested rules need four, so a list of four or five
            // entries never has this pattern rewritten.
            if (list.size() < 6) {
                return false;
            }
            ListCell lv0 = list.lastNode();
            EdgeInfo v0 = (EdgeInfo) lv0.value();
            ListCell lv1 = lv0.prev();
            EdgeInfo v1 = (EdgeInfo) lv1.value();
            ListCell lv2 = lv1.prev();
            EdgeInfo v2 = (EdgeInfo) lv2.value();
            ListCell lv3 = lv2.prev();
            EdgeInfo v3 = (EdgeInfo) lv3.value();

            if (
                    (v3.getCurvature() == 1
                            && v2.getCurvature() == 0
                            && v1.getCurvature() == 0
                            && v0.getCurvature() == 1)
                            && (v3.getIndex() == 2)
                            && (v0.getIndex() == 2)
                            && (v2.getIndex() == 1)
                            && (v1.getIndex() == 1)) {

                // The marked flag on v0 is tested first, so when both flags are set, cornerRule
                // wins.
                if (v0.isMarked()) {
                    return cornerRule.apply(list);
                }

                if (v3.isVisited()) {
                    return rectangleRule.apply(list);
                }

                // Thrown when the pattern matches but neither flag is set; nothing catches it
                // here, so it leaves decompose.
                throw new RuntimeException("Cannot dispatch 1001 rule in KanCompactor !");

            } else {
                return false;
            }
        }
    }

    ;


    /**
     * Matches the same 1,0,0,1 pattern but removes both corners' neighbours differently: all four
     * entries go, one straight entry from v3's source to v1's target is added, and v0 is put back.
     */
    class RectangleRule implements Rule {

        public boolean apply(LinkedItemList list) {
            if (list.size() < 4) {
                return false;
            }
            ListCell lv0 = list.lastNode();
            EdgeInfo v0 = (EdgeInfo) lv0.value();
            ListCell lv1 = lv0.prev();
            EdgeInfo v1 = (EdgeInfo) lv1.value();
            ListCell lv2 = lv1.prev();
            EdgeInfo v2 = (EdgeInfo) lv2.value();
            ListCell lv3 = lv2.prev();
            EdgeInfo v3 = (EdgeInfo) lv3.value();

            if (
                    (v3.getCurvature() == 1
                            && v2.getCurvature() == 0
                            && v1.getCurvature() == 0
                            && v0.getCurvature() == 1)
                            && (v3.getIndex() == 2)
                            && (v0.getIndex() == 2)
                            && (v2.getIndex() == 1)
                            && (v1.getIndex() == 1)) {


                list.pollLast();  // remove v0
                list.pollLast();  // remove v1
                list.pollLast();  // remove v2
                list.pollLast();  // remove v3

                list.add(new EdgeInfo(v3.getSource(), v1.getTarget(), 0, v1.getDirection(), 2));
                list.add(v0);


                NodePath start = v3.getSource();
                NodePath end = v0.getTarget();

                // For the same direction the argument order is the reverse of SingleCornerRule's;
                // WEST here passes end before start.
                if (v1.getDirection().includes(EdgeDirection.WEST)) {
                    NodePath.connectAll(horizontalDirection, end, start, 1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.EAST)) {
                    NodePath.connectAll(horizontalDirection, start, end,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.SOUTH)) {
                    NodePath.connectAll(verticalDirection, start, end,1);
                    return true;
                }

                if (v1.getDirection().includes(EdgeDirection.NORTH)) {
                    NodePath.connectAll(verticalDirection, end, start,1);
                    return true;
                }
                Bootstrap.logError("Consistency Error in rect decomp.");
                return true;

            } else {
                return false;
            }
        }
    }

    ;

    /**
     * Used only on the output of mergeSegments. It replaces a corner followed by two straight
     * turns, and it links three pairs of paths instead of one.
     */
    class ThreeSideRule implements Rule {

        public boolean apply(LinkedItemList list) {
            if (list.size() < 4) {
                return false;
            }
            ListCell lv0 = list.lastNode();
            EdgeInfo v0 = (EdgeInfo) lv0.value();
            ListCell lv1 = lv0.prev();
            EdgeInfo v1 = (EdgeInfo) lv1.value();
            ListCell lv2 = lv1.prev();
            EdgeInfo v2 = (EdgeInfo) lv2.value();
            ListCell lv3 = lv2.prev();
            EdgeInfo v3 = (EdgeInfo) lv3.value();

            // Only the curvatures of v3, v2 and v1 are tested. There is no index test and v0 is
            // unconstrained, because every entry built by mergeSegments has index 2.
            if (
                    (v3.getCurvature() == 1
                            && v2.getCurvature() == 0
                            && v1.getCurvature() == 0)
                    ) {


                list.pollLast();  // remove v0
                list.pollLast();  // remove v1
                list.pollLast();  // remove v2
                // remove v3 and add a new edge
                list.pollLast();
                list.add(new EdgeInfo(v3.getSource(), v1.getTarget(), 0, v1.getDirection(), 2));
                list.add(v0);


                // start and end span the whole run. leftEnd and rightStart are the targets of the
                // corner and of the second straight entry, and midEnd is the target of the first
                // straight entry.
                NodePath start = v3.getSource();
                NodePath end = v0.getTarget();
                NodePath leftEnd = v3.getTarget();
                NodePath rightStart = v1.getTarget();
                NodePath midEnd = v2.getTarget();

                // Each direction adds two links on the axis of v3's direction and one on the
                // crossing axis between leftEnd and rightStart. Each time, the order is mirrored
                // against the opposite direction.
                if (v3.getDirection().includes(EdgeDirection.WEST)) {
                    NodePath.connectAll(horizontalDirection, start, end, 1);
                    NodePath.connectAll(horizontalDirection, midEnd, start, 1);
                    NodePath.connectAll(verticalDirection, leftEnd, rightStart, 1);
                    return true;
                }

                if (v3.getDirection().includes(EdgeDirection.EAST)) {
                    NodePath.connectAll(horizontalDirection, end, start, 1);
                    NodePath.connectAll(horizontalDirection, start, midEnd, 1);
                    NodePath.connectAll(verticalDirection, rightStart, leftEnd, 1);
                    return true;
                }

                if (v3.getDirection().includes(EdgeDirection.SOUTH)) {
                    NodePath.connectAll(verticalDirection, end, start, 1);
                    NodePath.connectAll(verticalDirection, start, midEnd, 1);
                    NodePath.connectAll(horizontalDirection, leftEnd, rightStart, 1);
                    return true;
                }

                if (v3.getDirection().includes(EdgeDirection.NORTH)) {
                    NodePath.connectAll(verticalDirection, start, end, 1);
                    NodePath.connectAll(verticalDirection, midEnd, start, 1);
                    NodePath.connectAll(horizontalDirection, rightStart, leftEnd, 1);
                    return true;
                }
                Bootstrap.logError("Consistency Error in rect decomp.");
                return true;

            } else {
                return false;
            }
        }
    }

    ;


    /**
     * Runs two passes over one face. The first pass uses the corner rules on the raw turn list,
     * and the second uses ThreeSideRule on the merged list when the first pass does not reduce the
     * face to four entries.
     */
    private void decomposeNode(Face node) {
        LinkedItemList edgeList = collectEdges(node);
        LinkedItemList rules = new LinkedItemList();
        // The order of the rules matters: for each rotation, the first rule that returns true is
        // the only one applied.
        rules.add(new SingleCornerRule());
        rules.add(new TwoCornerRule());
        rules.add(new CompoundRule());
        applyRules(edgeList, rules);

        // Four entries remaining means applyRules has already handled the final sides, so no merge
        // is needed.
        if (edgeList.size() == 4) return;

        LinkedItemList mergedEdges = mergeSegments(edgeList);

        // A fresh list is built so that only ThreeSideRule runs on the merged entries.
        rules = new LinkedItemList();
        rules.add(new ThreeSideRule());
        applyRules(mergedEdges, rules);
    }

    /**
     * Collects the edges in the face with information about directions etc.
     * Edges with a 180 degree angle are skipped, a 360 degree angle yields two
     * entries. Corners at corner nodes are flagged as visited or marked
     * depending on their partners.
     *
     * @param center the specified face.
     * @return a list of EdgeInfo's.
     */
    private LinkedItemList collectEdges(Face center) {
        LinkedItemList result = new LinkedItemList();
        EdgeCursor i = center.edges();
        while (i.hasNext()) {
            Edge e = i.current();
            if (network.angleOf(e) != 2) {
                RouteCostModel code1;
                RouteCostModel code2;
                // An edge running north or south takes its own segment from horizontalDirection
                // and the crossing segment at its source from verticalDirection; other edges swap
                // the two models.
                if (network.directionOf(e) == EdgeDirection.NORTH || network.directionOf(e) == EdgeDirection.SOUTH) {
                    code1 = horizontalDirection;
                    code2 = verticalDirection;
                } else {
                    code1 = verticalDirection;
                    code2 = horizontalDirection;
                }

                // p0 is the path of the edge's own segment and p1 the path of the crossing segment
                // at its source; most entries run from p1 to p0.
                RouteSegment seg1 = code1.findSegmentOf(e);
                Node o0 = e.getSource();
                NodePath p0 = new NodePath(seg1);
                RouteSegment seg2 = code2.findSegment(o0);
                NodePath p1 = new NodePath(seg2);
                // The marked test comes after the outer test, so a node that is both outer and
                // marked gets 0. The value becomes the EdgeInfo index that the rules compare
                // against 1 and 2.
                int visitCount = 2;
                if (network.isOuter(o0)) {
                    visitCount = 1;
                }
                if (network.isNodeMarked(o0)) {
                    visitCount = 0;
                }
                switch (network.angleOf(e)) {
                    // A 90-degree turn gives a straight entry (curvature 0), while angles 3 and 4
                    // give corner entries (curvature 1).
                    case 1:
                        result.add(new EdgeInfo(p1, p0, 0, network.directionOf(e), visitCount));
                        break;
                    case 3: // Corner: set visit/mark status this edge
                        EdgeInfo info = new EdgeInfo(p1, p0, 1, network.directionOf(e), visitCount);
                        // Flags are set only at corner nodes. visited comes from the partner of e
                        // and marked from the partner of e's reverse, and CompoundRule reads both.
                        if (network.isCornerNode(o0)) {
                            if (network.isMarked(network.partner(e))) {
                                info.setVisited(true);
                            }
                            if (network.isMarked(network.partner(network.graph().reverseOf(e)))) {
                                info.setMarked(true);
                            }
                        }
                        result.add(info);
                        break;
                    case 4: // two corner point, two identical segments
                        // The first entry runs from p0 to p1 in the opposite direction and the
                        // second runs from p1 to p0, so a 360-degree turn yields two corners in a
                        // row.
                        result.add(new EdgeInfo(p0, p1, 1, network.directionOf(e).opposite(), visitCount));
                        result.add(new EdgeInfo(p1, p0, 1, network.directionOf(e), visitCount));
                        break;
                    default:
                        // An unknown angle is only printed; no entry is added, so the face's list
                        // is shorter than its turns.
                        System.err.println("Impossible Angle :" + network.angleOf(e));
                }
            }
            // i.remove() is the only call in the loop body that changes the cursor, so the loop
            // relies on it to move on and to end.
            i.remove();
        }
        return result;
    }


    /**
     * Merges runs of edges of the face into longer segments.
     *
     * @param edgeList the edges of the face; the list is rotated and consumed.
     * @return the merged edges.
     */
    LinkedItemList mergeSegments(LinkedItemList edgeList) {
        // Rotates the list to a starting gap, then walks it once and builds a new list of index-2
        // entries from runs of turns, calling separateCorner between runs.
        int state = 0;
        EdgeInfo e0 = null;
        EdgeInfo e = null;
        EdgeInfo firstGap;
        // fetch last corner before gap, prepare for walking
        while (true) {
            e0 = e;
            e = (EdgeInfo) edgeList.valueAt(0);
            edgeList.pollFirst();
            edgeList.add(e);
            if (e.getIndex() == 2) {
                state = 0; // inside gap, perfect !
                break;
            }
            // Trace: the curvatures 0,1,0 give states 1,2 and stop at the third entry. In 0,1,1,0
            // the last straight entry is seen in state 3, which resets to 1. The runs 0,1,1,1,0
            // and 0,1,1,1,1,0 stop in states 4 and 5, and a fifth corner resets to 0.
            if ((e.getCurvature() == 0) && (state == 2 || state == 4 || state == 5)) {
                break; // inside gap, perfect !
            } else if (e.getCurvature() == 1 && state == 4) {
                state = 5;
            } else if (e.getCurvature() == 1 && state == 3) {
                state = 4;
            } else if (e.getCurvature() == 1 && state == 2) {
                state = 3;
            } else if (e.getCurvature() == 1 && state == 1) {
                state = 2;
            } else if (e.getCurvature() == 0) {
                state = 1; // left
            } else {
                state = 0; // other combination -> no help
            }
        }

        // The gap entry now sits at the tail; the walk below stops once it has been popped again.
        firstGap = e;
        NodePath curPath = null, firstPath = null;
        NodePath curStartPath, firstStartPath = null;
        EdgeDirection direction = null;
        int curvature = -1;
        NodePath sum = new NodePath();
        // A non-zero state can only be reached after at least one earlier pass, so e0 is set here.
        // With state 0 only the gap's own target is used.
        if (state != 0) sum.addStep(e0.getSource().lastStep());
        sum.addStep(e.getTarget().lastStep());
        LinkedItemList result = new LinkedItemList();
       	/*
       	 * Walks the edges following the gap until the gap edge comes round again.
       	 * sum collects the steps of the segment currently built, curPath is the
       	 * previous segment. An index-2 edge starts a new segment.
       	 */
        e = null;
        while (e != firstGap) {
            int phase = 0;
            boolean go = true;
            curStartPath = null;
            do {
                e0 = e;
                e = (EdgeInfo) edgeList.valueAt(0);
                edgeList.pollFirst();
                // Records the target of the first entry taken in this run; separateCorner later
                // uses it as the run's start.
                if (curStartPath == null)
                    curStartPath = e.getTarget();
                // An index-2 entry always ends the current run and begins a new segment.
                if (e.getIndex() == 2) {
                    phase = -1;
                    break;
                }
                // Phases advance on the sequence straight, corner, corner, straight, adding a step
                // after the first corner and after the closing straight entry. An entry that does
                // not advance the phase ends the run.
                int np = phase;
                if (phase == 0 && e.getCurvature() == 0) {
                    phase = 1;
                } else if (phase == 1 && e.getCurvature() == 1) {
                    sum.addStep(e.getTarget().lastStep());
                    phase = 2;
                } else if (phase == 2 && e.getCurvature() == 1) {
                    phase = 3;
                } else if (phase == 3 && e.getCurvature() == 0) {
                    sum.addStep(e.getTarget().lastStep());
                    phase = 0; // ok, must be a single line in the same direction
                }

                // go is never set to false, so this break and the index-2 break are the only ways
                // out of the inner loop.
                if (np == phase) break; // go to phase processing code
            } while (go);
            
            // The first run is kept as firstPath and closed against the last segment after the
            // loop.
            if (firstPath == null) {
                firstPath = sum;
                firstStartPath = curStartPath;
            } else {
                // Adds an entry from the previous segment to the one just built, using the
                // curvature and direction left by the previous run.
                result.add(new EdgeInfo(curPath, sum, curvature, direction, 2));
                // When the run consumed more than its first entry, the corner between the previous
                // segment and the run's start is separated.
                if (curStartPath != e.getTarget()) {
                    separateCorner(direction, curPath, curStartPath);
                }
            }
            curPath = sum;
            sum = new NodePath();
            if (phase == -1) {
                sum.addStep(e.getTarget().lastStep());
                direction = e.getDirection();
                curvature = e.getCurvature();
                continue;
            }
            // Ending in phase 0 means a corner arrived first, and ending in phase 1 means two
            // straight entries came in a row; neither can be merged.
            if (phase == 0 || phase == 1) {
                throw new RuntimeException("Consistency error: State == " + phase);
            }
            // Phase 2 stops on a straight entry after one corner, so the new segment runs from
            // e0's source to e's target and is straight.
            if (phase == 2) {
                sum.addStep(e0.getSource().lastStep());
                sum.addStep(e.getTarget().lastStep());
                curvature = 0;
                direction = e.getDirection();
                continue;
            }
            // Phase 3 stops on a third corner in a row. If the next entry is straight, the segment
            // continues to its target; otherwise a separate entry is emitted.
            if (phase == 3) {
                sum.addStep(e.getSource().lastStep());
                EdgeInfo next = (EdgeInfo) edgeList.valueAt(0);
                edgeList.pollFirst();
                if (next.getCurvature() == 0) {
                	sum.addStep(next.getTarget().lastStep());
                	curvature = 1;
                	direction = next.getDirection();
                	e = next;
                	continue;
                }
                curvature = 1;
                direction = e.getDirection();

                // endpath turns to the other direction -> new edge !
                EdgeDirection rotate = direction.opposite();
                // The emitted entry carries the opposite of e's direction, and the following entry
                // starts a new segment from e's target.
                result.add(new EdgeInfo(curPath, sum, 1, rotate, 2));
                curPath = sum;
                sum = new NodePath();
                sum.addStep(e.getTarget().lastStep());
                e = (EdgeInfo) edgeList.valueAt(0);
                edgeList.pollFirst();
                sum.addStep(e.getTarget().lastStep());
                continue;
            }
        }
        // Closes the cycle by linking the last segment back to the first one built, and separates
        // the corner at the first run's start.
        result.add(new EdgeInfo(curPath, firstPath, curvature, direction, 2));
        separateCorner(direction, curPath, firstStartPath);
        return result;
    }

    /**
     * Adds links between p1 and p2 based on the opposite of dir. Each of the four tests is
     * independent, so a direction that includes two compass points adds two links.
     */
    private void separateCorner(EdgeDirection dir, NodePath p1, NodePath p2) {
        // A null direction means no index-2 or phase entry ever set one; the problem is logged and
        // no link is added.
        if (dir == null) {
            Bootstrap.logError("Error: Corner separate: direction == null");
            return;
        }
        dir = dir.opposite();
        // After the flip, NORTH and SOUTH link in horizontalDirection, while WEST and EAST link in
        // verticalDirection.
        if (dir.includes(EdgeDirection.NORTH)) {
            NodePath.connectAll(horizontalDirection, p1, p2, 1);
        }
        if (dir.includes(EdgeDirection.SOUTH)) {
            NodePath.connectAll(horizontalDirection, p2, p1, 1);
        }
        if (dir.includes(EdgeDirection.WEST)) {
            NodePath.connectAll(verticalDirection, p2, p1, 1);
        }
        if (dir.includes(EdgeDirection.EAST)) {
            NodePath.connectAll(verticalDirection, p1, p2, 1);
        }
    }


    /**
     * Rotates the cyclic list so that every position is in turn at the tail for the rules. The
     * loop ends after n rotations in a row without any rule firing. Each shown rule shrinks the
     * list by two when it fires, so there can only be a bounded number of restarts.
     */
    private void applyRules(LinkedItemList edgeList, LinkedItemList rules) {
        boolean done;
        for (int i = 0, n = edgeList.size(); i < n; ) {
            done = false;
            boolean was;
            for (int r = 0; r < rules.size() && !done; r++) {
                was = ((Rule) rules.valueAt(r)).apply(edgeList);
                if (was) done = true;
            }
            if (done) {
                // a rule changed the list: start over without rotating
                i = 0;
                n = edgeList.size();
                continue;
            }
            // Moves the head to the tail so the next entry is the one seen at the tail; the cycle
            // order is kept.
            edgeList.add(edgeList.pollFirst());
            i++;
        }
        // Four straight entries left means the face is a single piece; it gets one vertical and
        // one horizontal link.
        if (edgeList.size() == 4) {
            EdgeInfo[] sides = new EdgeInfo[4];
            sides[0] = (EdgeInfo) edgeList.valueAt(0);
            sides[1] = (EdgeInfo) edgeList.valueAt(1);
            sides[2] = (EdgeInfo) edgeList.valueAt(2);
            sides[3] = (EdgeInfo) edgeList.valueAt(3);
            if (sides[0].getCurvature() == 0 && sides[1].getCurvature() == 0 && sides[2].getCurvature() == 0 && sides[3].getCurvature() == 0) {
                int nortIdx = 0;
                // Finds the first side whose direction includes NORTH and uses it as the
                // reference.
                while (nortIdx < 4 && !sides[nortIdx].getDirection().includes(EdgeDirection.NORTH)) {
                    nortIdx++;
                }
                // For example, with nortIdx 0, sides[1]'s target is linked to sides[0]'s source in
                // the vertical model, and sides[3]'s source is linked to sides[0]'s target in the
                // horizontal model.
                NodePath.connectAll(verticalDirection, sides[(nortIdx + 1) % 4].getTarget(), sides[nortIdx].getSource(), 1);
                NodePath.connectAll(horizontalDirection, sides[(nortIdx + 3) % 4].getSource(), sides[nortIdx].getTarget(), 1);
            }
        }
    }

}
