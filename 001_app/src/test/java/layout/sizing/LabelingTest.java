package layout.sizing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.BendPoint;
import app.layout.LabelPlacer;
import app.layout.LayoutDataHolder;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PortPlacement;
import app.layout.PositionModel;

import org.junit.Test;

public class LabelingTest {

    static Node node(DirectedGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSizeXY(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }

    /** A free 30 by 10 label of n. */
    static LayoutDataHolder freeLabel(DirectedGraph g, Node n) {
        LayoutDataHolder label = new LayoutDataHolder();
        label.setLayoutData(new LabelPlacer());
        label.setBox(new BoundsBox(new Point(0, 0), new Rect(30, 10)));
        g.setSequence(n, label);
        return label;
    }

    static BendPoint label(DirectedGraph g, Edge e, double w, double h) {
        BendPoint label = new BendPoint();
        label.setLabelBounds(new BoundsBox(new Point(0, 0), new Rect(w, h)));
        label.setPlacement(new PositionModel());
        label.setModelParameter(Integer.valueOf(16));
        return label;
    }

    @Test
    public void labelsAvoidNodesAndEachOther() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 1000, 0, 30, 30);
        // a node lying on the middle of the edge
        Node c = node(g, 500, 0, 30, 30);
        Edge e = g.createEdge(a, b);
        BendPoint l1 = label(g, e, 40, 12);
        BendPoint l2 = label(g, e, 40, 12);
        g.setPathPoints(e, new PortPlacement[] {l1, l2});
        new CostSearch().doLayout(g);
        BoundsBox b1 = l1.getBox();
        BoundsBox b2 = l2.getBox();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            assertFalse(BoundsBox.intersects(b1, g.getBounds(nc.node()), 0));
            assertFalse(BoundsBox.intersects(b2, g.getBounds(nc.node()), 0));
        }
        assertFalse(b1.getBounds().intersects(b2.getBounds()));
    }

    @Test
    public void withoutScoringAFreeNodeLabelTakesAPlaceClearOfNodesAndEdges() {
        DirectedGraph g = new DirectedGraph();
        Node n = node(g, 100, 100, 40, 40);
        Node m = node(g, 180, 100, 40, 40);
        Node o = node(g, 100, 30, 40, 40);
        g.createEdge(n, m);
        LayoutDataHolder label = freeLabel(g, n);
        CostSearch labeling = new CostSearch();
        labeling.setMode(AbstractConflictLayouter.MODE_NONE);
        labeling.doLayout(g);
        BoundsBox box = label.getBox();
        assertFalse(BoundsBox.intersects(box, g.getBounds(m), 0));
        assertFalse(BoundsBox.intersects(box, g.getBounds(o), 0));
        assertFalse(BoundsBox.intersects(box, new app.geometry.Segment(new Point(140, 120), new Point(180, 120)), 0));
        assertEquals(box.getBounds(), new LabelPlacer().createLabelLayout(new Rect(30, 10), g.getLayout(n), label.getModelParameter()).getBounds());
    }

    @Test
    public void askingDoesNotRunTheCoreLayouter() {
        DirectedGraph g = new DirectedGraph();
        node(g, 0, 0, 30, 30);
        final int[] runs = new int[1];
        CostSearch labeling = new CostSearch();
        labeling.setCoreLayouter(new LayouterKeys() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                runs[0]++;
            }
        });
        assertTrue(labeling.canLayout(g));
        assertEquals(0, runs[0]);
    }

    @Test
    public void keepingTheOrientationNeedsNoEdgeGroups() {
        DirectedGraph g = new DirectedGraph();
        Node n = node(g, 100, 100, 40, 40);
        Node m = node(g, 180, 100, 40, 40);
        g.createEdge(n, m);
        LayoutDataHolder label = freeLabel(g, n);
        CostSearch labeling = new CostSearch();
        labeling.setPreserveOrientation(true);
        labeling.doLayout(g);
        assertFalse(BoundsBox.intersects(label.getBox(), g.getBounds(m), 0));
    }

    @Test
    public void nodesWithoutSizeCannotBeLabeled() {
        DirectedGraph g = new DirectedGraph();
        node(g, 0, 0, 30, 30);
        node(g, 100, 0, 0, 30);
        CostSearch labeling = new CostSearch();
        assertFalse(labeling.canLayout(g));
        try {
            labeling.doLayout(g);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
