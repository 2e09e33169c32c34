package layout.labeling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.NotTreeException;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;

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
        g.setDataProvider(TreeLayouter4.SUBTREE_ORIENTATION_KEY, new app.util.AbstractPredicate() {
            public Object getObject(Object n) {
                return n == first ? TreeLayouter4.VERTICAL_SUBTREE_VALUE : TreeLayouter4.HORIZONTAL_SUBTREE_VALUE;
            }
        });
        new TreeLayouter4().doLayout(g);
        assertNoOverlap(g);
        double y = g.getY(first);
        for (EdgeCursor ec = first.outEdges(); ec.ok(); ec.next()) {
            // one below the other, each right of the parent
            assertTrue(g.getY(ec.edge().target()) > y && g.getX(ec.edge().target()) > g.getX(first) + g.getWidth(first));
            y = g.getY(ec.edge().target()) + g.getHeight(ec.edge().target());
        }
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
}
