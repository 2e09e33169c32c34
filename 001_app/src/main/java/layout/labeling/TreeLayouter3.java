/*
 * Lays out a tree graph by one of two paths, chosen at layout time from the settings held in this
 * object's fields. canLayout checks that the graph is a tree, and layout throws NotTreeException
 * when it is not. needsGeneralLayout then decides between a plain TreeLayouter pass and a
 * label-aware pass. The label-aware pass registers three node maps under LabelModel keys, fills
 * them per node according to the policy, runs a LabelAwareRouter that reads them through the
 * graph, and removes them afterwards. Setters only store values (except the labelling ones), so
 * they must be called before layout.
 */
package layout.labeling;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.NotTreeException;
import app.layout.CollinearBendRemover;
import app.layout.DelegatingLayouter;
import app.layout.EdgeLabelLayouter;
import app.layout.LayoutGraph;
import app.layout.BaseLayouter;
import grouping.GroupingLayerStage;
import app.layout.grouping.LayoutContext;
import layout.labeling.AbstractLabelPlacer.Matrix2D;
import app.tree.GraphUtils;
import app.util.GraphSearch;

public class TreeLayouter3 extends BaseLayouter {
    /**
     * Values for orientation: computeDefaultMode compares it with MODE_DEFAULT and
     * needsGeneralLayout compares it with MODE_STACKED.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_STACKED = 1;
    public static final int MODE_SPREAD = 2;
    public static final int ALIGN_NONE = 0;
    public static final int ALIGN_CENTER = 1;
    /**
     * Both defaults are compared by exact equality in needsGeneralLayout, so any other value, such
     * as an edge ratio of 0.6, forces the label-aware path.
     */
    static final double DEFAULT_CHILD_OFFSET_RATIO = 0.3d;
    static final double DEFAULT_EDGE_RATIO = 0.5d;
    /**
     * setPolicy accepts exactly these six values. In needsGeneralLayout every policy except
     * POLICY_CUSTOM with aligned children forces the label-aware path.
     */
    public static final byte POLICY_NONE = 0;
    public static final byte POLICY_SIMPLE = 1;
    public static final byte POLICY_BALANCED = 2;
    public static final byte POLICY_SIDES = 3;
    public static final byte POLICY_FAMILY = 4;
    public static final byte POLICY_CUSTOM = 5;

    private byte policy = POLICY_CUSTOM;


    /**
     * Passed to TreeLayouter on the basic path, and stored per node in the comparator map on the
     * label-aware path.
     */
    private Comparator childComparator = new ChildOrderComparator();
    /**
     * On the label-aware path, 1 selects StackChildren and 2 selects SpreadChildren; any other
     * value leaves the port placer null. On the basic path the value is passed unchanged as the
     * TreeLayouter layout style.
     */
    private int childPlacement;
    private int orientation;
    /**
     * Bend creation is kept as the opposite of this flag, by both the constructor and
     * setCompactEdges; the flag also gates the edge removal in canLayout and requiresCompaction.
     */
    private boolean compactEdges = true;
    private boolean alignChildren = true;
    private double siblingDistance = 20;
    private double levelDistance = 40;
    private boolean edgeLabelling;
    private boolean nodeLabelling;
    private double childOffsetRatio = DEFAULT_CHILD_OFFSET_RATIO;
    private double edgeRatio = DEFAULT_EDGE_RATIO;
    /**
     * Compared by reference with Matrix2D.IDENTITY, so an equal but distinct matrix still counts
     * as non-default and selects the label-aware path.
     */
    private Matrix2D nodeAlignment = Matrix2D.IDENTITY;

    /**
     * Bend creation is disabled here because compactEdges starts true. Grouping is switched off
     * only when the delegating layouter is a GroupingLayerStage.
     */
    public TreeLayouter3() {
        super();

        setBendCreationEnabled(!compactEdges);

        // disable grouping on the core layouter
        DelegatingLayouter core = getDelegatingLayouter();
        if (core instanceof GroupingLayerStage) {
            ((GroupingLayerStage) core).setEnabled(false);
        }
    }


    /**
     * When edges are compact and the graph has labels, edges at every node the LayoutContext
     * accepts are taken out through a GraphSearch before GraphUtils.isTree runs, so those edges do
     * not count against the tree test.
     */
    public boolean canLayout(LayoutGraph graph) {
        // Several methods in this class read AbstractLabelPlacer.enabled into skipCheck; the
        // comments here describe the path taken when it is false.
        boolean skipCheck = AbstractLabelPlacer.enabled;

        GraphSearch gs = null;
        boolean res;
        check:
        {
            // nodes accepted by the layout context are removed before the tree check
            if (isCompactEdges() && LayoutContext.hasLabels(graph)) {
                gs = new GraphSearch(graph);
                final LayoutContext context = new LayoutContext(graph);
                for (final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
                    final Node n = nc.current();
                    res = context.accepts(n);
                    if (skipCheck) {
                        break check;
                    }
                    if (res) {
                        gs.removeEdgesAt(n);
                    }
                }
            }

            // check if graph is tree
            res = GraphUtils.isTree(graph);
        }

        // restore any changes
        if (gs != null) {
            // gs is only non-null when the removal branch ran, so graphs without labels or compact
            // edges are never touched.
            gs.removePending();
        }

        return res;
    }

    protected boolean canLayoutCore(LayoutGraph graph) { return canLayout(graph); }

    /**
     * layout repeats the tree check itself and throws rather than returning false.
     */
    protected void doLayoutCore(LayoutGraph graph) { layout(graph); }

    /**
     * Whether to align children with parents.
     * Default is true.
     */
    public boolean isAlignChildren() {
        return alignChildren;
    }

    /**
     * Whether to align children with parents.
     * Default is true.
     */
    public void setAlignChildren(boolean b) {
        alignChildren = b;
    }

    public byte getPolicy() {
        return policy;
    }

    /**
     * A value outside 0 to 5, for example 6, falls through the switch to the exception. Valid
     * values are stored and return before it.
     */
    public void setPolicy(byte policy) {
        switch (policy) {
            case POLICY_NONE:
            case POLICY_SIMPLE:
            case POLICY_BALANCED:
            case POLICY_SIDES:
            case POLICY_FAMILY:
            case POLICY_CUSTOM:
                this.policy = policy;
                if (AbstractLabelPlacer.enabled) {
                    break;
                }
                return;
        }
        throw new IllegalArgumentException("Invalid policy: " + policy);
    }

    /**
     * Orientation MODE_DEFAULT gives placement mode 3 and every other orientation gives 1. Only
     * the sorting placer s1 uses the result.
     */
    private byte computeDefaultMode() {
        return getOrientation() == MODE_DEFAULT ? (byte) 3
                                                : (byte) 1;
    }

    public boolean isCompactEdges() {
        return compactEdges;
    }

    public void setCompactEdges(boolean compactEdges) {
        this.compactEdges = compactEdges;
        // Keeps bend creation the inverse of compact edges, matching the constructor.
        setBendCreationEnabled(!compactEdges);
    }

    /**
     * The label-aware path returns early, so neither the TreeLayouter pass nor
     * CollinearBendRemover runs after it; CollinearBendRemover only follows the basic pass.
     */
    public void layout(LayoutGraph graph) {
        if (!canLayout(graph)) {
            throw new NotTreeException("Graph is not a tree");
        }

        boolean complex = needsGeneralLayout(graph);

        // perform complex layout with LabelAwareRouter
        if (complex) {
            applyComplexLayout(graph);
            if (!AbstractLabelPlacer.enabled) {
                return;
            }
        }

        // perform basic layout with TreeLayouter
        applyBasicLayout(graph);

        // optimize
        new CollinearBendRemover().doLayout(graph);
    }

    /**
     * Returns false only when all of these hold: identity alignment, no node or edge labelling, no
     * pending compaction, the default edge ratio, no stacked orientation with a changed child
     * offset, and POLICY_CUSTOM with alignChildren true. All defaults therefore give false and the
     * basic path.
     */
    private boolean needsGeneralLayout(LayoutGraph graph) {
        return nodeAlignment != Matrix2D.IDENTITY ||
                edgeLabelling || nodeLabelling || requiresCompaction(graph) ||
                edgeRatio != DEFAULT_EDGE_RATIO ||
                (orientation == MODE_STACKED && childOffsetRatio != DEFAULT_CHILD_OFFSET_RATIO) ||
                policy == POLICY_SIDES || policy == POLICY_SIMPLE ||
                policy == POLICY_BALANCED || policy == POLICY_NONE ||
                (policy == POLICY_CUSTOM && !alignChildren) || policy == POLICY_FAMILY;
    }

    private boolean requiresCompaction(LayoutGraph graph) {
        // Compaction is needed only for a labelled graph that LayoutContext does not already
        // report as compacted, and only when compact edges are on.
        return isCompactEdges() && LayoutContext.hasLabels(graph) && !LayoutContext.isCompacted(graph);
    }

    /**
     * A fresh TreeLayouter is built on every call, so no state carries over between layouts.
     * Orientation becomes its alignment mode and childPlacement its layout style.
     */
    private void applyBasicLayout(LayoutGraph graph) {
        // perform basic layout with TreeLayouter
        TreeLayouter layouter = new TreeLayouter();

        layouter.setChildComparator(getChildComparator());
        layouter.setAlignmentMode(getOrientation());
        layouter.setLayerSpacing(getLevelDistance());
        layouter.setSiblingSpacing(getSiblingDistance());
        layouter.setLayoutStyle(getChildPlacement());

        layouter.doLayout(graph);
    }

    private void applyComplexLayout(LayoutGraph graph) {
        boolean skipCheck = AbstractLabelPlacer.enabled;

        // The three maps are registered as data providers before any placer is assigned. The
        // router and NodePlacer.visit read them through these keys, and they are disposed at the
        // end.
        NodeMap placerMap = graph.createNodeMap();
        graph.setDataProvider(LabelModel.PLACER_KEY, placerMap);

        NodeMap compMap = graph.createNodeMap();
        graph.setDataProvider(LabelModel.COMPARATOR_KEY, compMap);

        NodeMap nodeToPlacement = graph.createNodeMap();
        graph.setDataProvider(LabelModel.PLACEMENT_KEY, nodeToPlacement);

        // helper tree placer
        ComplexTreePlacer tp = new ComplexTreePlacer(nodeAlignment, nodeAlignment);
        tp.setLevelDistance(levelDistance);
        tp.setSiblingDistance(siblingDistance);
        tp.setOrientation(orientation);
        tp.setChildOffsetRatio(childOffsetRatio);
        tp.setEdgeRatio(edgeRatio);
        tp.setLabelling(nodeLabelling || edgeLabelling);

        // sorting
        Sorting s1 = new Sorting();
        s1.setSortMode((byte) 0);
        s1.setSortKey((byte) 3);
        s1.setLevelSpacing(levelDistance);
        s1.setSiblingSpacing(siblingDistance);
        s1.setPlacementMode(computeDefaultMode());

        // s2 and s3 are configured the same way apart from sort mode, 1 versus 3. s2 serves forks
        // under POLICY_SIMPLE, and s3 serves forks under BALANCED, SIDES and NONE.
        Sorting s2 = new Sorting((byte) 0, (byte) 2,
                (byte) 1,
                20d, 80d);
        s2.setSortMode((byte) 1);
        s2.setSortKey((byte) 7);
        s2.setPlacementMode((byte) 2);
        s2.setLevelSpacing(levelDistance);
        s2.setSiblingSpacing(levelDistance);

        Sorting s3 = new Sorting((byte) 0, (byte) 2,
                (byte) 1,
                20d, 80d);
        s3.setSortMode((byte) 3);
        s3.setSortKey((byte) 7);
        s3.setPlacementMode((byte) 2);
        s3.setLevelSpacing(levelDistance);
        s3.setSiblingSpacing(levelDistance);


        // Uncentered placer with a horizontal gap of half the level distance; a level distance of
        // 40 gives gaps of 20 horizontally and 40 vertically. It serves forks with more than two
        // children under SIDES, and under NONE when isStraightChild holds.
        BasicTreePlacer ltp = new BasicTreePlacer();
        ltp.setCentered(false);
        ltp.setHorizontalGap(levelDistance / 2.0d);
        ltp.setVerticalGap(levelDistance);

        // Same settings as tp plus compact edges; every node gets it under POLICY_FAMILY.
        ComplexTreePlacer fop = new ComplexTreePlacer(nodeAlignment, nodeAlignment);
        fop.setLevelDistance(levelDistance);
        fop.setSiblingDistance(siblingDistance);
        fop.setOrientation(orientation);
        fop.setChildOffsetRatio(childOffsetRatio);
        fop.setEdgeRatio(edgeRatio);
        fop.setLabelling(nodeLabelling || edgeLabelling);
        fop.setCompactEdges(true);

        // The same port placer object, or null, is stored for every node in nodeToPlacement.
        NodePlacer nplacer = null;
        switch (childPlacement) {
            case 1:
                nplacer = new StackChildren();
                break;

            case 2:
                nplacer = new SpreadChildren();
                break;
        }

        Object caPlacer = !isAlignChildren() && !skipCheck ? (Object) s1 : tp;

        // edges collected here are passed to removeEdge after the placers are assigned
        EdgeList dummiesLoops = GraphUtils.collectEdges(graph);

        // assign placers and comparators according to the policy
        Map familyCountCache = new HashMap();
        // Each node receives a placer and a comparator. Under SIMPLE, BALANCED, SIDES and NONE, a
        // node is treated as a fork when countIncidentEdges returns more than 1, which requires at
        // least two neighbors and none with outgoing edges. A fork gets a sorting or
        // BasicTreePlacer placer and a null comparator; every other node gets caPlacer with
        // childComparator.
        for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
            final Node n = nc.current();

            assigned:
            {
                if (getPolicy() == POLICY_CUSTOM) {
                    placerMap.put(n, caPlacer);
                    compMap.put(n, childComparator);
                    if (!skipCheck) {
                        break assigned;
                    }
                }

                // Example: a node with three leaf neighbors gets a count of 3, so it is a fork.
                // Under SIDES, 3 is greater than 2, so it gets ltp. With only two leaf neighbors
                // it would get s3.
                if (getPolicy() == POLICY_SIMPLE
                        || getPolicy() == POLICY_BALANCED || getPolicy() == POLICY_SIDES
                        || getPolicy() == POLICY_NONE) {
                    if (countIncidentEdges(n) > 1) {

                        forkPlacer:
                        {
                            if (getPolicy() == POLICY_SIMPLE) {
                                placerMap.put(n, s2);
                                if (!skipCheck) {
                                    break forkPlacer;
                                }
                            }


                            if (getPolicy() == POLICY_BALANCED) {
                                placerMap.put(n, s3);
                                if (!skipCheck) {
                                    break forkPlacer;
                                }
                            }


                            if (getPolicy() == POLICY_SIDES) {
                                if (countIncidentEdges(n) > 2) {
                                    placerMap.put(n, ltp);
                                    if (!skipCheck) {
                                        break forkPlacer;
                                    }
                                }

                                placerMap.put(n, s3);
                                if (!skipCheck) {
                                    break forkPlacer;
                                }
                            }

                            if (getPolicy() == POLICY_NONE) {
                                if (countIncidentEdges(n) > 2 &&
                                        isStraightChild(n, familyCountCache)) {
                                    placerMap.put(n, ltp);
                                    if (skipCheck) {
                                        placerMap.put(n, s3);
                                    }
                                } else {
                                    placerMap.put(n, s3);
                                }
                            }
                        }

                        // disable child sorting otherwise
                        compMap.put(n, null);
                        if (!skipCheck) {
                            break assigned;
                        }
                    }

                    placerMap.put(n, caPlacer);
                    compMap.put(n, childComparator);
                    if (!skipCheck) {
                        break assigned;
                    }
                }

                if (getPolicy() == POLICY_FAMILY) {
                    placerMap.put(n, fop);
                    compMap.put(n, childComparator);
                    if (skipCheck) {
                        placerMap.put(n, caPlacer);
                        compMap.put(n, childComparator);
                    }
                } else {
                    placerMap.put(n, caPlacer);
                    compMap.put(n, childComparator);
                }
            }
            // Runs for every node whatever its policy branch, so NodePlacer.visit can find a port
            // placer entry for each node.
            nodeToPlacement.put(n, nplacer);
            if (skipCheck) {
                break;
            }
        }

        // The edges are removed only after every node has its entries. The maps are keyed by node,
        // so removing edges does not invalidate them.
        for (EdgeCursor ec = dummiesLoops.cursor(); ec.valid(); ec.next()) {
            graph.removeEdge(ec.current());
            if (skipCheck) {
                break;
            }
        }

        // perform complex layout with LabelAwareRouter
        LabelAwareRouter larouter = new LabelAwareRouter(this);
        larouter.setNodeLabelling(nodeLabelling);
        larouter.setEdgeLabelling(edgeLabelling);
        larouter.setCompactEdges(isCompactEdges());
        larouter.setCoreLayouter(getCoreLayouter());

        larouter.layout(graph);

        // remove data providers
        graph.disposeNodeMap(placerMap);
        graph.disposeNodeMap(compMap);
        graph.disposeNodeMap(nodeToPlacement);
        graph.removeDataProvider(LabelModel.PLACER_KEY);
        graph.removeDataProvider(LabelModel.COMPARATOR_KEY);
        graph.removeDataProvider(LabelModel.PLACEMENT_KEY);
    }

    /**
     * Nodes with degree above 1 give false, and isolated nodes give true. For degree 1, the scan
     * over the parent's neighbors computes max. The result is true when the node's out-degree
     * exceeds max / 2 in integer division: with max 5 the limit is 2, so an out-degree of at least
     * 3 is needed.
     */
    private boolean isStraightChild(Node n, Map familyCountCache) {
        boolean skipCheck = AbstractLabelPlacer.enabled;

        if (n.degree() > 1) {
            return false;
        }

        if (n.degree() == 0) {
            return true;
        }

        Node m = n.parentEdge().getSource();

        // out-degree of the neighbor found by the scan below, cached per parent node
        int max = 0;
        int count;
        int limit;
        computed:
        {
            cached:
            {
                // The cache is keyed by parent node, so siblings sharing a parent reuse one scan
                // within a single applyComplexLayout call.
                if (familyCountCache.containsKey(m)) {
                    max = ((Integer) familyCountCache.get(m)).intValue();
                    if (!skipCheck) {
                        break cached;
                    }
                }

                for (NodeCursor nc = m.neighbors(); nc.valid(); nc.next()) {
                    Node co = nc.current();

                    count = countIncidentEdges(co);
                    limit = max;
                    if (skipCheck) {
                        break computed;
                    }
                    if (count > limit) {
                        max = co.outDegree();
                    }
                }
                familyCountCache.put(m, new Integer(max));
            }

            count = n.outDegree();
            limit = max / 2;
        }

        return count > limit;
    }

    /**
     * Number of neighbors if none of them has outgoing edges, otherwise -1.
     */
    private int countIncidentEdges(Node n) {
        boolean skipCheck = AbstractLabelPlacer.enabled;

        int count = 0;
        for (NodeCursor nc = n.neighbors();
             nc.valid(); nc.next(), ++count) {
            int i = nc.current().outDegree();
            if (skipCheck) {
                return i;
            }
            if (i > 0) {
                return -1;
            }
        }
        return count;
    }


    public void setChildComparator(Comparator comparator) {
        this.childComparator = comparator;
    }

    public Comparator getChildComparator() {
        return childComparator;
    }

    /**
     * Read only at layout time. See the field comment for which values select a port placer.
     */
    public void setChildPlacement(int childPlacement) {
        this.childPlacement = childPlacement;
    }

    public int getChildPlacement() {
        return childPlacement;
    }

    /**
     * Compared with the MODE_ constants, both in needsGeneralLayout and in computeDefaultMode.
     */
    public void setOrientation(int mode) {
        this.orientation = mode;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setSiblingDistance(double siblingDistance) {
        this.siblingDistance = siblingDistance;
    }

    public double getSiblingDistance() {
        return siblingDistance;
    }

    public void setLevelDistance(double levelDistance) {
        this.levelDistance = levelDistance;
    }

    public double getLevelDistance() {
        return levelDistance;
    }

    public boolean isEdgeLabelling() {
        return edgeLabelling;
    }

    /**
     * Unlike most setters, this one takes effect immediately by reconfiguring the label layouter.
     */
    public void setEdgeLabelling(boolean edgeLabelling) {
        this.edgeLabelling = edgeLabelling;
        updateLabelling();
    }

    public boolean isNodeLabelling() {
        return nodeLabelling;
    }

    public void setNodeLabelling(boolean nodeLabelling) {
        this.nodeLabelling = nodeLabelling;
        updateLabelling();
    }

    /**
     * When either flag is on, a new EdgeLabelLayouter is installed on every call. Its edge label
     * and edge bend switches follow edgeLabelling, and its node label and node bend switches
     * follow nodeLabelling. If getLabelLayouter then returns something else, an
     * IllegalStateException is thrown. With both flags off the current label layouter is only
     * disabled, not replaced.
     */
    private void updateLabelling() {
        boolean skipCheck = AbstractLabelPlacer.enabled;

        boolean enable = nodeLabelling || edgeLabelling;

        if (enable) {
            setLabelLayouter(new EdgeLabelLayouter());
            DelegatingLayouter delegation = getLabelLayouter();
            if (delegation instanceof EdgeLabelLayouter) {
                ((EdgeLabelLayouter) delegation).setLabelsEnabled(edgeLabelling);
                ((EdgeLabelLayouter) delegation).setEdgeBendsEnabled(edgeLabelling);
                ((EdgeLabelLayouter) delegation).setNodeLabelsEnabled(nodeLabelling);
                ((EdgeLabelLayouter) delegation).setNodeBendsEnabled(nodeLabelling);
                if (!skipCheck) {
                    setLabelLayouterEnabled(true);
                    return;
                }
            }
            throw new IllegalStateException("No LabelLayoutTranslator " +
                    "registered");
        } else {
            setLabelLayouterEnabled(false);
        }
    }

    public double getChildOffsetRatio() {
        return childOffsetRatio;
    }

    public void setChildOffsetRatio(double childOffsetRatio) {
        this.childOffsetRatio = childOffsetRatio;
    }

    public double getEdgeRatio() {
        return edgeRatio;
    }

    public void setEdgeRatio(double edgeRatio) {
        this.edgeRatio = edgeRatio;
    }

    public void setNodeAlignment(Matrix2D nodeAlignment) {
        this.nodeAlignment = nodeAlignment;
    }

    public Matrix2D getNodeAlignment() {
        return nodeAlignment;
    }

    /**
     * Box coordinates are centered on the node: the parent edge enters at top center (0, -dy/2),
     * and the child edges leave evenly spaced along the bottom edge.
     */
    private static class SpreadChildren extends NodePlacer {
        protected void placeNode(Node n, LayoutGraph graph, LabelBox box) {
            Edge parentEdge = n.parentEdge();
            if (parentEdge != null) {
                graph.setTargetPort(parentEdge, new Point(0, -box.getDy() / 2.0));
            }
        }

        protected void placeChildren(Node n, LayoutGraph graph, LabelBox box) {
            boolean skipCheck = AbstractLabelPlacer.enabled;

            int oc = n.outDegree();
            // Example: a box width of 100 with 3 children gives a gap of 25, so the ports sit at x
            // = -25, 0 and 25. A node without children skips the loop, so oc + 1 is never zero.
            double gap = box.getDx() / (oc + 1);
            int i = 0;

            for (EdgeCursor ec = n.outEdges(); ec.valid(); ec.next(), ++i) {
                graph.setSourcePort(ec.current(), new Point(
                        -box.getDx() / 2.0 + ((i + 1) * gap),
                        box.getDy() / 2.0));
                if (skipCheck) {
                    break;
                }
            }
        }
    }

    /**
     * Every child edge leaves from the bottom center (0, dy/2) and the parent edge enters at top
     * center, so all edges share one port on each side.
     */
    private static class StackChildren extends NodePlacer {
        protected void placeChildren(Node n, LayoutGraph graph, LabelBox box) {
            boolean skipCheck = AbstractLabelPlacer.enabled;

            for (EdgeCursor ec = n.outEdges(); ec.valid(); ec.next()) {
                graph.setSourcePort(ec.current(),
                        new Point(0, box.getDy() / 2.0));
                if (skipCheck) {
                    break;
                }
            }
        }

        protected void placeNode(Node n, LayoutGraph graph, LabelBox box) {
            // set input port
            Edge parentEdge = n.parentEdge();
            if (parentEdge != null) {
                graph.setTargetPort(parentEdge, new Point(0, -box.getDy() / 2.0));
            }
        }
    }

    /**
     * visit reads the PLACER_KEY provider, so it only works while applyComplexLayout has that map
     * registered. The label box uses the inverse of the placer's orientation when the placer is an
     * AbstractLabelPlacer, and the identity otherwise. The incoming port is set before the child
     * ports.
     */
    private abstract static class NodePlacer implements LabelPlacer {
        public void visit(LayoutGraph graph, Node n) {
            // use node orientation matrix
            LabelLayouter elm = (LabelLayouter) graph.getDataProvider(LabelModel.PLACER_KEY).getObject(n);

            Matrix2D orient = Matrix2D.IDENTITY;
            if (elm instanceof AbstractLabelPlacer) {
                AbstractLabelPlacer llp = (AbstractLabelPlacer) elm;
                orient = llp.getOrientation();
            }
            LabelBox box = new LabelBox(orient.getInverse(),
                    graph.getNodeRealizerBridge(n));

            placeNode(n, graph, box);

            placeChildren(n, graph, box);
        }

        protected abstract void placeNode(Node n, LayoutGraph graph, LabelBox box);

        protected abstract void placeChildren(Node n, LayoutGraph graph, LabelBox box);
    }


    /**
     * Keeps a reference to the outer layouter so the edgeLabelling setting is read at the moment
     * parameters are built, not copied at construction.
     */
    private static class LabelAwareRouter extends LabelModel {
        private double bendSpacing;
        private final TreeLayouter3 outer;

        private LabelAwareRouter(TreeLayouter3 outer) {
            this.outer = outer;
            // The spacing of 2 is passed to each edge label placement in createNodeParams.
            bendSpacing = 2;
        }

        /**
         * When edge labelling is on, LabelPlacer2 places labels into the node parameters with
         * placement code 0 and the bendSpacing value; otherwise the base parameters are returned
         * unchanged.
         */
        protected LabelModel.LabelModelParams createNodeParams(Node n) {
            LabelModel.LabelModelParams params = super.createNodeParams(n);
            if (outer.edgeLabelling) {
                LabelPlacer2 np = new LabelPlacer2(n, graph);
                np.placeLabel(params, (byte) 0, bendSpacing);
            }

            return params;
        }

        /**
         * Edge labelling is switched off on the base model only while edge parameters are built,
         * so the edge labels are placed once, by createNodeParams above. It is switched back on
         * afterwards, since this branch runs only when the outer layouter labels edges.
         */
        protected LabelModel.LabelModelParams createEdgeParams(Node n) {
            if (outer.edgeLabelling) {
                // disable edge labelling temporarily
                super.setEdgeLabelling(false);

                LabelModel.LabelModelParams result = super.createEdgeParams(n);

                // enable edge labelling again
                super.setEdgeLabelling(true);
                return result;
            }
            // Without edge labelling, the base model builds the edge parameters with its own
            // setting left untouched.
            return super.createEdgeParams(n);
        }
    }
}
