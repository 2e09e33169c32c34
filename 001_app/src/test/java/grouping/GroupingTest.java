package grouping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class GroupingTest {

    /** Places the nodes it sees in a row, 50 apart, and remembers how many it saw. */
    static class Row implements LayouterKeys {
        int seen;

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            seen = graph.nodeCount();
            int i = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                graph.setLocation(nc.node(), 50 * i++, 0);
            }
        }
    }

    static Node node(DirectedGraph g, double w, double h) {
        Node n = g.createNode();
        g.setSizeXY(n, w, h);
        return n;
    }

    /** Registers the grouping keys: each node is its own id, children name their group. */
    static void group(DirectedGraph g, Node group, Node[] children) {
        NodeMap ids = (NodeMap) g.getDataProvider(DpKeys.NODE_ID_DPKEY);
        if (ids == null) {
            ids = g.createNodeMap();
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                ids.put(nc.node(), nc.node());
            }
            g.setDataProvider(DpKeys.NODE_ID_DPKEY, ids);
            g.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, g.createNodeMap());
            g.setDataProvider(DpKeys.GROUP_DPKEY, g.createNodeMap());
        }
        ((NodeMap) g.getDataProvider(DpKeys.GROUP_DPKEY)).putBoolean(group, true);
        for (int i = 0; i < children.length; i++) {
            ((NodeMap) g.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY)).put(children[i], group);
        }
    }

    @Test
    public void groupsAreHiddenFromTheCoreAndThenFitAroundTheirChildren() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 20, 10);
        Node grp = node(g, 5, 5);
        Node b = node(g, 30, 40);
        g.createEdge(a, b);
        g.createEdge(a, grp);
        group(g, grp, new Node[] {a, b});
        Row core = new Row();
        GroupingLayerStage stage = new GroupingLayerStage(core);
        stage.doLayout(g);
        assertEquals(2, core.seen);
        assertEquals(3, g.nodeCount());
        assertEquals(2, g.edgeCount());
        // a at (0,0) 20x10 and b at (50,0) 30x40, grown by 15 on each side
        assertEquals(new Rectangle2D.Double(-15, -15, 110, 70), new Rectangle2D.Double(g.getX(grp), g.getY(grp), g.getWidth(grp), g.getHeight(grp)));
        assertTrue(g.getDataProvider(DpKeys.GROUP_DPKEY) != null);
    }

    @Test
    public void askingTheGroupingStageLeavesTheGroupAsItWas() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 20, 10);
        Node grp = node(g, 5, 5);
        Node b = node(g, 30, 40);
        g.setLocation(b, 50, 0);
        g.createEdge(a, grp);
        group(g, grp, new Node[] {a, b});
        assertTrue(new GroupingLayerStage(new Row()).canLayout(g));
        assertEquals(new Rectangle2D.Double(0, 0, 5, 5), box(g, grp));
        assertEquals(3, g.nodeCount());
        assertEquals(grp, g.firstEdge().target());
    }

    static Rectangle2D box(LayoutGraph g, Node n) {
        return new Rectangle2D.Double(g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n));
    }

    @Test
    public void groupContentsAreLaidOutFirstAndMoveWithTheirGroup() {
        DirectedGraph g = new DirectedGraph();
        Node c = node(g, 10, 10);
        Node grp = node(g, 5, 5);
        Node a = node(g, 20, 10);
        Node b = node(g, 30, 40);
        g.createEdge(a, b);
        Edge ca = g.createEdge(c, a);
        group(g, grp, new Node[] {a, b});
        new PolicyState(new Row()).doLayout(g);
        assertEquals(110, g.getWidth(grp), 1e-9);
        assertEquals(70, g.getHeight(grp), 1e-9);
        assertTrue(box(g, grp).contains(box(g, a)) && box(g, grp).contains(box(g, b)));
        assertFalse(box(g, grp).intersects(box(g, c)));
        assertEquals(4, g.nodeCount());
        assertEquals(2, g.edgeCount());
        // the edge into the group was attached to the group for the top level and is back
        assertEquals(c, ca.source());
        assertEquals(a, ca.target());
    }

    @Test
    public void childrenAreLinkedToTheirGroupOnlyWhileTheCoreRuns() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 10, 10);
        Node b = node(g, 10, 10);
        Node grp = node(g, 10, 10);
        g.createEdge(a, b);
        group(g, grp, new Node[] {a, b});
        final int[] edgesSeen = new int[1];
        new GroupingStage() {
            {
                setCoreLayouter(new Row() {
                    public void doLayout(LayoutGraph graph) {
                        edgesSeen[0] = graph.edgeCount();
                    }
                });
            }
        }.doLayout(g);
        assertEquals(3, edgesSeen[0]);
        assertEquals(1, g.edgeCount());
        assertEquals(b, g.firstEdge().target());
    }

    @Test
    public void isolatedGroupsAreLaidOutApartAndPlacedInsideTheirGroupNode() {
        DirectedGraph g = new DirectedGraph();
        Node c = node(g, 10, 10);
        Node grp = node(g, 5, 5);
        Node a = node(g, 20, 10);
        Node b = node(g, 30, 40);
        g.createEdge(a, b);
        group(g, grp, new Node[] {a, b});
        Row core = new Row();
        new GroupLayerLayout(core).doLayout(g);
        assertEquals(4, g.nodeCount());
        assertEquals(1, g.edgeCount());
        // the contents span 80 x 40, grown by 15 on each side
        assertEquals(110, g.getWidth(grp), 1e-9);
        assertEquals(70, g.getHeight(grp), 1e-9);
        assertEquals(g.getX(grp) + 15, g.getX(a), 1e-9);
        assertEquals(g.getY(grp) + 15, g.getY(a), 1e-9);
        assertTrue(box(g, grp).contains(box(g, b)));
        assertFalse(box(g, grp).intersects(box(g, c)));
    }

    @Test
    public void fixedGroupsKeepTheirContentsAndEdgesFindTheirEndsAgain() {
        DirectedGraph g = new DirectedGraph();
        Node c = node(g, 10, 10);
        Node grp = node(g, 100, 60);
        Node a = node(g, 20, 10);
        Node b = node(g, 30, 40);
        g.setLocation(grp, 200, 100);
        g.setLocation(a, 210, 110);
        g.setLocation(b, 250, 115);
        g.createEdge(c, a);
        group(g, grp, new Node[] {a, b});
        Row core = new Row();
        new FixedGroupLayoutStage(core).doLayout(g);
        // the core saw only c and the group, and placed them in a row
        assertEquals(2, core.seen);
        assertEquals(50, g.getX(grp), 1e-9);
        assertEquals(0, g.getY(grp), 1e-9);
        assertEquals(60, g.getX(a), 1e-9);
        assertEquals(10, g.getY(a), 1e-9);
        assertEquals(100, g.getX(b), 1e-9);
        assertEquals(15, g.getY(b), 1e-9);
        assertEquals(a, g.firstEdge().target());
        assertEquals(4, g.nodeCount());
    }

    @Test
    public void askingTheFixedGroupStageLeavesTheGraphAsItWas() {
        DirectedGraph g = new DirectedGraph();
        Node c = node(g, 10, 10);
        Node grp = node(g, 100, 60);
        Node a = node(g, 20, 10);
        Edge ca = g.createEdge(c, a);
        group(g, grp, new Node[] {a});
        g.setTargetPort(ca, new Point(5, 0));
        assertTrue(new FixedGroupLayoutStage(new Row()).canLayout(g));
        assertEquals(a, ca.target());
        assertEquals(5, g.getTargetPort(ca).x, 1e-9);
    }

    @Test
    public void groupBoundsCoverTheDescendantsOnly() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 20, 10);
        Node grp = node(g, 5, 5);
        Node c = node(g, 10, 10);
        g.setLocation(c, 300, 200);
        // a at (0,0) 20x10 grown by 15 on each side; c is no member
        assertEquals(new Rectangle2D.Double(-15, -15, 50, 40), new GroupBoundsInsets().computeBounds(g, grp, new NodeList(a)));
    }

    @Test
    public void smallGroupsGrowToTheMinimumSizeAsTheAlignmentSays() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 20, 10);
        Node grp = node(g, 5, 5);
        group(g, grp, new Node[] {a});
        GroupingLayerStage stage = new GroupingLayerStage(new Row());
        GroupAlignmentPolicy policy = new GroupAlignmentPolicy();
        policy.setMinimumSize(new app.geometry.Rect(200, 100));
        policy.setXAlignment(0);
        policy.setYAlignment(1);
        stage.setBoundsProvider(policy);
        stage.doLayout(g);
        // a at (0,0) grown by 15 gives (-15,-15,50,40); it grows right only and up only
        assertEquals(new Rectangle2D.Double(-15, -75, 200, 100), box(g, grp));
        try {
            policy.setXAlignment(1.5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
