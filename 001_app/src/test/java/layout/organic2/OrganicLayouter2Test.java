package layout.organic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import grouping.DpKeys;

public class OrganicLayouter2Test {

    /** Two 5-cycles joined by one edge, all nodes stacked at the origin. */
    private static DirectedGraph graph(Node[] v) {
        DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 30);
        }
        for (int i = 0; i < 5; i++) {
            g.createEdge(v[i], v[(i + 1) % 5]);
            g.createEdge(v[5 + i], v[5 + (i + 1) % 5]);
        }
        g.createEdge(v[0], v[5]);
        return g;
    }

    /** Two 4-rings of 30x20 nodes with no edge between them. */
    private static DirectedGraph rings(Node[] v) {
        DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 20);
            g.setCenter(v[i], 10 * i, i % 3);
        }
        for (int i = 0; i < 4; i++) {
            g.createEdge(v[i], v[(i + 1) % 4]);
            g.createEdge(v[4 + i], v[4 + (i + 1) % 4]);
        }
        return g;
    }

    private static double dist(DirectedGraph g, Node a, Node b) {
        return Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
    }

    @Test
    public void connectedNodesEndCloserThanOthersAndTheFixedSeedRepeatsTheLayout() {
        Node[] v = new Node[10];
        Node[] w = new Node[10];
        DirectedGraph g = graph(v);
        DirectedGraph h = graph(w);
        new OrganicLayouter2().doLayout(g);
        new OrganicLayouter2().doLayout(h);
        double edges = 0, others = 0;
        int m = 0, k = 0;
        for (int i = 0; i < v.length; i++) {
            assertEquals(g.getCenterX(v[i]), h.getCenterX(w[i]), 0);
            assertEquals(g.getCenterY(v[i]), h.getCenterY(w[i]), 0);
            for (int j = i + 1; j < v.length; j++) {
                if (v[i].getEdgeTo(v[j]) != null || v[j].getEdgeTo(v[i]) != null) {
                    edges += dist(g, v[i], v[j]);
                    m++;
                } else {
                    others += dist(g, v[i], v[j]);
                    k++;
                }
            }
        }
        assertTrue(edges / m < 0.6 * others / k);
        assertTrue(dist(g, v[0], v[1]) > 30);
    }

    @Test
    public void theCoolDownFactorsLeaveTheGraphWithTheLayout() {
        Node[] v = new Node[10];
        DirectedGraph g = graph(v);
        OrganicLayouter2 layouter = new OrganicLayouter2();
        layouter.addStage(new CoolDownCalculator(0.2));
        layouter.doLayout(g);
        assertNull(g.getDataProvider(CoolDownCalculator.COOL_DOWN_FACTOR_KEY));
    }

    @Test
    public void groupNodesAreNotFixedAndGrowAroundTheirChildren() {
        DirectedGraph g = new DirectedGraph();
        final Node[] v = new Node[8];
        NodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 25, 25);
            g.setCenter(v[i], i * 7 % 5, i * 3 % 4);
            ids.put(v[i], v[i]);
            if (i % 4 == 0) {
                groups.putBoolean(v[i], true);
            } else {
                parents.put(v[i], v[i - i % 4]);
            }
        }
        g.createEdge(v[1], v[2]);
        g.createEdge(v[5], v[6]);
        g.createEdge(v[1], v[5]);
        g.setDataProvider(DpKeys.NODE_ID_DPKEY, ids);
        g.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, parents);
        g.setDataProvider(DpKeys.GROUP_DPKEY, groups);
        OrganicLayouter2 layouter = new OrganicLayouter2();
        layouter.addStage(new ForceDirectedLayouter());
        layouter.setGroupingLayouterEnabled(false);
        final double[] radius = new double[2];
        layouter.addFinalizer(new Initializer() {
            public void initialize(LayoutState state, LayoutGraph graph) {
                radius[0] = graph.getNodeInfo(v[0]).getRatio();
                radius[1] = graph.getNodeInfo(v[4]).getRatio();
            }
        });
        layouter.doLayout(g);
        assertTrue(radius[0] >= 50 && radius[1] >= 50);
    }

    @Test
    public void theBoundsHoldTheWholeLayoutOfUnjoinedComponents() {
        Node[] v = new Node[8];
        DirectedGraph g = rings(v);
        OrganicLayouter2 layouter = new OrganicLayouter2();
        layouter.addFinalizer(new BoundsFitter(new Rectangle2D.Double(100, 100, 120, 90)));
        layouter.doLayout(g);
        Rectangle2D.Double slack = new Rectangle2D.Double(99.999, 99.999, 120.002, 90.002);
        for (int i = 0; i < v.length; i++) {
            assertTrue(slack.contains(g.getX(v[i]), g.getY(v[i]), 30, 20));
        }
    }

    @Test
    public void theFifthValuePullsTheLayoutTogether() {
        double[] values = {0, 2, 5};
        double last = Double.MAX_VALUE;
        for (int k = 0; k < values.length; k++) {
            Node[] v = new Node[8];
            DirectedGraph g = rings(v);
            OrganicLayouter2 layouter = new OrganicLayouter2(false);
            AbstractLayouter stage = new AbstractLayouter();
            stage.setFifthValue(values[k]);
            layouter.addStage(stage);
            PressureCalculator criterion = new PressureCalculator();
            criterion.setMaxBytes(2000);
            layouter.setStopCriterion(criterion);
            layouter.doLayout(g);
            double spread = g.getBoundingBox().getWidth() + g.getBoundingBox().getHeight();
            assertTrue(spread < last);
            last = spread;
        }
    }
}
