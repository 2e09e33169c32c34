package layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.NotTreeException;
import app.layout.BendPoint;
import app.layout.DirectedGraph;
import app.layout.LayoutDataHolder;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.layout.PortLayoutAlgorithm;
import app.layout.PortPlacement;

public class TreeLayoutsTest {

    /** A tree of n nodes in which node i hangs below node (i - 1) / 3; sizes and places vary. */
    private static DirectedGraph tree(int n) {
        DirectedGraph g = new DirectedGraph();
        Node[] nodes = new Node[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = g.createNode();
            g.setSizeXY(nodes[i], 30 + i % 3 * 10, 20 + i % 2 * 10);
            g.setLocation(nodes[i], i * 7 % 50, i * 11 % 30);
            if (i > 0) {
                g.createEdge(nodes[(i - 1) / 3], nodes[i]);
            }
        }
        return g;
    }

    private static void assertNoOverlap(LayoutGraph g) {
        Node[] a = g.getNodeArray();
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                NodeLayout p = g.getNodeLayout(a[i]);
                NodeLayout q = g.getNodeLayout(a[j]);
                assertFalse(a[i] + " overlaps " + a[j], p.getX() < q.getX() + q.getWidth() && q.getX() < p.getX() + p.getWidth()
                        && p.getY() < q.getY() + q.getHeight() && q.getY() < p.getY() + p.getHeight());
            }
        }
    }

    private static void assertChildrenBelow(LayoutGraph g) {
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(g.getY(e.target()) >= g.getY(e.source()) + g.getHeight(e.source()));
        }
    }

    @Test
    public void treeLayouterPutsChildrenBelowTheirParentWithoutOverlaps() {
        DirectedGraph g = tree(13);
        new TreeLayouter3().doLayout(g);
        assertNoOverlap(g);
        assertChildrenBelow(g);
        // the parent is centered between its first and its last child
        Node root = g.firstNode();
        assertEquals(g.getCenterX(root), (g.getCenterX(root.firstOutEdge().target()) + g.getCenterX(root.lastOutEdge().target())) / 2, 1e-9);
    }

    @Test(expected = NotTreeException.class)
    public void treeLayouterRejectsACycle() {
        DirectedGraph g = tree(4);
        g.createEdge(g.lastNode(), g.firstNode());
        new TreeLayouter3().doLayout(g);
    }

    @Test
    public void policiesLayOutThroughThePlacersWithoutOverlaps() {
        for (byte policy = TreeLayouter3.POLICY_NONE; policy <= TreeLayouter3.POLICY_FAMILY; policy++) {
            DirectedGraph g = tree(13);
            TreeLayouter3 layouter = new TreeLayouter3();
            layouter.setPolicy(policy);
            layouter.doLayout(g);
            assertNoOverlap(g);
        }
        DirectedGraph g = tree(13);
        TreeLayouter3 layouter = new TreeLayouter3();
        layouter.setAlignChildren(false);
        layouter.doLayout(g);
        assertNoOverlap(g);
        assertChildrenBelow(g);
    }

    @Test
    public void aRotatedPlacerPutsTheChildrenRightOfTheParent() {
        DirectedGraph g = tree(7);
        NodeMap placers = g.createNodeMap();
        ComplexTreePlacer placer = new ComplexTreePlacer(AbstractLabelPlacer.Matrix2D.ROTATE_90, AbstractLabelPlacer.Matrix2D.ROTATE_90);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            placers.put(nc.node(), placer);
        }
        g.setDataProvider(LabelModel.PLACER_KEY, placers);
        new LabelModel().doLayout(g);
        assertNoOverlap(g);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertTrue(g.getX(e.target()) >= g.getX(e.source()) + g.getWidth(e.source()));
        }
    }

    @Test
    public void childrenFollowTheRegisteredComparator() {
        DirectedGraph g = tree(4);
        NodeMap comparators = g.createNodeMap();
        comparators.put(g.firstNode(), new java.util.Comparator() {
            public int compare(Object e1, Object e2) {
                return ((Edge) e2).target().index() - ((Edge) e1).target().index();
            }
        });
        g.setDataProvider(LabelModel.COMPARATOR_KEY, comparators);
        new LabelModel().doLayout(g);
        Node[] n = g.getNodeArray();
        assertTrue(g.getX(n[3]) < g.getX(n[2]) && g.getX(n[2]) < g.getX(n[1]));
        assertChildrenBelow(g);
    }

    @Test
    public void hvLayouterStacksAVerticalSubtree() {
        DirectedGraph g = tree(7);
        final Node first = g.firstNode().firstOutEdge().target();
        g.setDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION_KEY, new app.util.AbstractPredicate() {
            public Object getObject(Object n) {
                return n == first ? HVTreeLayouter.VERTICAL_SUBTREE_VALUE : HVTreeLayouter.HORIZONTAL_SUBTREE_VALUE;
            }
        });
        new HVTreeLayouter().doLayout(g);
        assertNoOverlap(g);
        double y = g.getY(first);
        for (EdgeCursor ec = first.outEdges(); ec.ok(); ec.next()) {
            // one below the other, each right of the parent
            assertTrue(g.getY(ec.edge().target()) > y && g.getX(ec.edge().target()) > g.getX(first) + g.getWidth(first));
            y = g.getY(ec.edge().target()) + g.getHeight(ec.edge().target());
        }
    }

    @Test
    public void hvLayouterLaysOutSubtreesWithoutAnOrientationAsHorizontal() {
        DirectedGraph g = tree(13);
        final Node root = g.firstNode();
        g.setDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION_KEY, new app.util.AbstractPredicate() {
            public Object getObject(Object n) {
                return n == root ? HVTreeLayouter.HORIZONTAL_SUBTREE_VALUE : null;
            }
        });
        new HVTreeLayouter().doLayout(g);
        assertNoOverlap(g);
        assertChildrenBelow(g);
    }

    @Test
    public void radialLayouterPutsTheRootInTheMiddleAndEqualLeavesOnOneCircle() {
        DirectedGraph g = new DirectedGraph();
        Node root = g.createNode();
        g.setSizeXY(root, 30, 30);
        for (int i = 0; i < 6; i++) {
            Node leaf = g.createNode();
            g.setSizeXY(leaf, 20, 10);
            g.createEdge(root, leaf);
        }
        new RadialTreeLayouter().doLayout(g);
        assertNoOverlap(g);
        assertEquals(0, Math.hypot(g.getCenterX(root), g.getCenterY(root)), 1e-9);
        double radius = Math.hypot(g.getCenterX(g.lastNode()), g.getCenterY(g.lastNode()));
        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
            Node leaf = ec.edge().target();
            assertEquals(radius, Math.hypot(g.getCenterX(leaf), g.getCenterY(leaf)), 1e-9);
        }
    }

    @Test
    public void radialLayouterSortsManyChildrenOfNearlyEqualAreas() {
        DirectedGraph g = new DirectedGraph();
        Node root = g.createNode();
        g.setSizeXY(root, 30, 30);
        for (int i = 0; i < 100; i++) {
            Node leaf = g.createNode();
            g.setSizeXY(leaf, 5 + i * 5 % 60, 5 + i * 14 % 60);
            g.createEdge(root, leaf);
        }
        new RadialTreeLayouter().doLayout(g);
        assertNoOverlap(g);
    }

    @Test
    public void componentLayouterMovesALargeComponentIntoItsPlaceholder() {
        DirectedGraph g = tree(4);
        Node a = g.createNode();
        g.setSizeXY(a, 10, 10);
        g.createEdge(a, g.createNode());
        final java.awt.geom.Rectangle2D[] placeholder = new java.awt.geom.Rectangle2D[1];
        TreeComponentLayouter layouter = new TreeComponentLayouter(new TreeLayouter3());
        layouter.setCoreLayouter(new LayouterKeys() {
            public boolean canLayout(LayoutGraph graph) { return true; }
            public void doLayout(LayoutGraph graph) {
                DataProvider dummies = graph.getDataProvider(TreeComponentLayouter.DUMMY_NODE_KEY);
                double x = 0;
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    graph.setLocation(nc.node(), x, 0);
                    x += graph.getWidth(nc.node()) + 1000;
                    if (dummies.getBool(nc.node())) {
                        assertTrue(placeholder[0] == null);
                        placeholder[0] = new java.awt.geom.Rectangle2D.Double(graph.getX(nc.node()), 0, graph.getWidth(nc.node()), graph.getHeight(nc.node()));
                    }
                }
            }
        });
        Node root = g.firstNode();
        layouter.doLayout(g);
        assertEquals(6, g.nodeCount());
        assertEquals(4, g.edgeCount());
        // the children keep their row and lie in the placeholder the core layouter placed
        double y = g.getCenterY(root.firstOutEdge().target());
        for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
            Node child = ec.edge().target();
            assertEquals(y, g.getCenterY(child), 1e-9);
            assertTrue(placeholder[0].contains(g.getCenterX(child), g.getCenterY(child)));
        }
    }

    @Test
    public void reductionStageLaysOutASpanningTreeAndKeepsTheOtherEdges() {
        DirectedGraph g = tree(7);
        Node last = g.lastNode();
        Edge extra = g.createEdge(last, g.firstNode());
        Edge marked = g.createEdge(g.firstNode(), last);
        EdgeMap nonTree = g.createEdgeMap();
        nonTree.setBool(marked, true);
        g.setDataProvider(TreeReductionStage.NON_TREE_EDGES_KEY, nonTree);
        TreeReductionStage stage = new TreeReductionStage();
        stage.setCoreLayouter(new TreeLayouter3());
        stage.setCoreStage(stage.createCoreStage());
        stage.doLayout(g);
        assertEquals(8, g.edgeCount());
        assertTrue(g.containsEdge(extra) && g.containsEdge(marked));
        assertNoOverlap(g);
    }

    @Test
    public void stackedModeKeepsTheEdgesOnTheirNodes() {
        DirectedGraph g = tree(13);
        TreeLayouter3 layouter = new TreeLayouter3();
        layouter.setOrientation(TreeLayouter3.MODE_STACKED);
        layouter.doLayout(g);
        assertNoOverlap(g);
        int bends = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            assertEquals(g.getCenterY(e.source()), g.getSourcePoint(e).getY(), 1e-9);
            assertEquals(g.getCenterY(e.target()), g.getTargetPoint(e).getY(), 1e-9);
            bends += g.getEdgePath(e).size();
        }
        assertTrue(bends > 0);
    }

    /** Each edge runs from its source's center to its target's center without turning back in x or in y. */
    private static void assertMonotonePaths(LayoutGraph g) {
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            List p = g.getEdgePathWithEnds(e).getPoints();
            p.add(0, g.getCenter(e.source()));
            p.add(g.getCenter(e.target()));
            for (int i = 1; i < p.size(); i++) {
                Point a = (Point) p.get(i - 1), b = (Point) p.get(i);
                assertTrue((b.x - a.x) * (g.getCenterX(e.target()) - g.getCenterX(e.source())) >= 0
                        && (b.y - a.y) * (g.getCenterY(e.target()) - g.getCenterY(e.source())) >= 0);
            }
        }
    }

    @Test
    public void edgesToTheParentAndForestsAreLaidOutAsTrees() {
        for (int run = 0; run < 3; run++) {
            DirectedGraph g = tree(10);
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                if (ec.edge().target().index() % 2 == 0) {
                    g.reverseEdge(ec.edge());
                }
            }
            TreeLayouter3 layouter = new TreeLayouter3();
            layouter.setOrientation(TreeLayouter3.MODE_STACKED);
            layouter.setPolicy(run == 1 ? TreeLayouter3.POLICY_NONE : TreeLayouter3.POLICY_CUSTOM);
            if (run < 2) {
                layouter.doLayout(g);
            } else {
                // a second tree: b -> a -> c
                Node a = g.createNode(), b = g.createNode(), c = g.createNode();
                g.createEdge(b, a);
                g.createEdge(a, c);
                for (int i = 10; i < 13; i++) {
                    g.setSizeXY(g.getNodeArray()[i], 30, 20);
                }
                new LabelModel().doLayout(g);
            }
            assertNoOverlap(g);
            assertMonotonePaths(g);
        }
    }

    /** Lays the tree out with the given placer at every node that has children. */
    private static void layOutWith(LayoutGraph g, Object placer) {
        NodeMap placers = g.createNodeMap();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            placers.put(nc.node(), nc.node().outDegree() > 0 ? placer : null);
        }
        g.setDataProvider(LabelModel.PLACER_KEY, placers);
        new LabelModel().doLayout(g);
    }

    @Test
    public void chainPlacerPutsTheParentAboveItsChildren() {
        DirectedGraph g = tree(4);
        g.setLocation(g.firstNode(), 0, 100);
        layOutWith(g, new ChainPlacer());
        assertNoOverlap(g);
        assertChildrenBelow(g);
        assertMonotonePaths(g);
    }

    @Test
    public void edgeLoopStyleKeepsTheParentOneSpacingBeforeItsChildrenWhereverItStarts() {
        for (int run = 0; run < 4; run++) {
            DirectedGraph g = tree(4);
            Node root = g.firstNode();
            g.setLocation(root, run % 2 * 300, 0);
            layOutWith(g, new EdgeLoopStyle(run > 1, 1, EdgeLoopStyle.SIDE_LEFT, 40, 40));
            assertNoOverlap(g);
            double x = Double.MAX_VALUE, y = Double.MAX_VALUE;
            for (EdgeCursor ec = root.outEdges(); ec.ok(); ec.next()) {
                x = Math.min(x, g.getX(ec.edge().target()));
                y = Math.min(y, g.getY(ec.edge().target()));
            }
            assertEquals(x - 40, g.getX(root), 1e-9);
            assertEquals(y - 40, g.getY(root), 1e-9);
        }
    }

    @Test
    public void stackingLabelPlacerRoutesFromTheCenteredParentDownIntoEachChild() {
        DirectedGraph g = tree(7);
        g.setLocation(g.firstNode(), 500, 0);
        layOutWith(g, new StackingLabelPlacer());
        assertNoOverlap(g);
        assertChildrenBelow(g);
        assertMonotonePaths(g);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Point[] p = g.getEdgePathWithEnds(ec.edge()).points();
            assertEquals(p[p.length - 1].x, p[p.length - 2].x, 1e-9);
            assertTrue(p[p.length - 2].y < p[p.length - 1].y);
        }
    }

    @Test
    public void integratedLabelsFollowTheirNodesAndEdgesWithoutOverlaps() {
        for (int run = 1; run <= 3; run++) {
            DirectedGraph g = tree(13);
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                LayoutDataHolder label = new LayoutDataHolder();
                label.setLayoutData(new app.layout.LabelPlacer());
                label.setBox(new BoundsBox(g.getX(nc.node()), g.getY(nc.node()) - 2, 60, 10));
                g.setSequence(nc.node(), label);
            }
            for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                BendPoint label = new BendPoint();
                label.setPlacement(new PortLayoutAlgorithm());
                label.setList(new BoundsBox(0, 0, 50, 12));
                g.setPathPoints(ec.edge(), new PortPlacement[] {label});
            }
            TreeLayouter3 layouter = new TreeLayouter3();
            layouter.setNodeLabelling((run & 1) != 0);
            layouter.setEdgeLabelling((run & 2) != 0);
            layouter.doLayout(g);
            List boxes = new ArrayList();
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                boxes.add(new Rectangle2D.Double(g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n)));
                Bounds label = g.getNodeLabels(n)[0].getBounds();
                if (layouter.isNodeLabelling()) {
                    // the label keeps its place on top of the node
                    assertEquals(g.getX(n), label.x, 1e-9);
                    assertEquals(g.getY(n) - 12, label.y, 1e-9);
                    boxes.add(new Rectangle2D.Double(label.x, label.y, label.width, label.height));
                }
                if (layouter.isEdgeLabelling() && n.inDegree() > 0) {
                    // the label of the edge to the node lies beside the node
                    label = g.getEdgeLabels(n.firstInEdge())[0].getBounds();
                    assertTrue(new Rectangle2D.Double(label.x - 3, label.y - 3, label.width + 6, label.height + 6)
                            .intersects(g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n)));
                    boxes.add(new Rectangle2D.Double(label.x, label.y, label.width, label.height));
                }
            }
            for (int i = 0; i < boxes.size(); i++) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    assertFalse(((Rectangle2D) boxes.get(i)).intersects((Rectangle2D) boxes.get(j)));
                }
            }
        }
    }
}
