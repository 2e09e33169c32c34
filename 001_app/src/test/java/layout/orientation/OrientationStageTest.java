package layout.orientation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;
import app.layout.OrientationAndLabelsTest;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

public class OrientationStageTest {

    /** Stacks the nodes top to bottom, 40 apart, in node order. */
    private static final LayouterKeys TOP_TO_BOTTOM = new LayouterKeys() {
        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            int i = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                graph.setCenterXY(nc.node(), 0, 40 * i++);
            }
        }
    };

    private static Node[] threeNodes(DirectedGraph g) {
        Node[] nodes = new Node[3];
        for (int i = 0; i < 3; i++) {
            nodes[i] = g.createNode();
            g.setSizeXY(nodes[i], 10, 10);
        }
        return nodes;
    }

    private static Node[] layout(int mode, double angle) {
        DirectedGraph g = new DirectedGraph();
        Node[] n = threeNodes(g);
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        OrientationStage stage = new OrientationStage();
        stage.setPostProcessor(TOP_TO_BOTTOM);
        stage.setOrientationMode(mode);
        stage.setRotationAngle(angle);
        stage.doLayout(g);
        return n;
    }

    @Test
    public void turnsTopToBottomIntoTheOtherOrientations() {
        Node[] lr = layout(OrientationStage.MODE_ROTATE, -90);
        LayoutGraph g = (LayoutGraph) lr[0].getGraph();
        assertEquals(g.getCenterY(lr[0]), g.getCenterY(lr[2]), 1e-9);
        assertTrue(g.getCenterX(lr[0]) < g.getCenterX(lr[1]) && g.getCenterX(lr[1]) < g.getCenterX(lr[2]));

        Node[] bt = layout(OrientationStage.MODE_MIRROR_VERTICAL, 0);
        g = (LayoutGraph) bt[0].getGraph();
        assertEquals(g.getCenterX(bt[0]), g.getCenterX(bt[2]), 1e-9);
        assertTrue(g.getCenterY(bt[0]) > g.getCenterY(bt[1]) && g.getCenterY(bt[1]) > g.getCenterY(bt[2]));
    }

    /** Two nodes and an edge from the east side of the first, by one bend, to the top of the second. */
    private static DirectedGraph twoNodes() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = threeNodes(g);
        g.removeNode(n[2]);
        g.setLocation(n[1], 60, 40);
        Edge e = g.createEdge(n[0], n[1]);
        g.setSourcePort(e, new Point(5, 0));
        g.setTargetPort(e, new Point(0, -5));
        g.getEdgePath(e).addPoint(65, 5);
        return g;
    }

    @Test
    public void everyModeKeepsTheEdgeEndsOnTheirNodes() {
        for (int mode = 0; mode <= 4; mode++) {
            DirectedGraph g = twoNodes();
            Rectangle before = g.getBoundingBox();
            OrientationStage stage = new OrientationStage();
            stage.setOrientationMode(mode);
            stage.setRotationAngle(90);
            stage.setUniformScale(2);
            stage.setScaleNodes(true);
            stage.setTranslateX(7);
            stage.doLayout(g);
            OrientationAndLabelsTest.assertEndsOnNodes(g);
            assertTrue(mode > 1 || before.contains(g.getBoundingBox()));
        }
        DirectedGraph g = twoNodes();
        OrientationStage.translateGraph(g, 7, 3);
        OrientationAndLabelsTest.assertEndsOnNodes(g);
        assertEquals(new Point(72, 8), g.getEdgePath(g.firstEdge()).getPoint(0));
        assertEquals(new Point(17, 8), g.getSourcePoint(g.firstEdge()));
    }

    @Test
    public void rotatesTheNodeCentresWithTheBends() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = threeNodes(g);
        g.removeNode(n[2]);
        g.setSizeXY(n[0], 20, 20);
        g.setSizeXY(n[1], 20, 20);
        g.setLocation(n[1], 100, 60);
        Edge e = g.createEdge(n[0], n[1]);
        g.getEdgePath(e).addPoint(10, 70);
        g.setSourcePort(e, new Point(10, 0));
        OrientationStage stage = new OrientationStage();
        stage.setOrientationMode(OrientationStage.MODE_ROTATE);
        stage.setRotationAngle(90);
        stage.doLayout(g);
        Point bend = g.getEdgePath(e).getPoint(0);
        assertEquals(30, bend.getX(), 1e-9);
        assertEquals(-10, bend.getY(), 1e-9);
        assertEquals(90, g.getCenterX(n[0]), 1e-9);
        assertEquals(-10, g.getCenterY(n[0]), 1e-9);
        assertEquals(30, g.getCenterX(n[1]), 1e-9);
        assertEquals(90, g.getCenterY(n[1]), 1e-9);
        // the port on the east side turns with its node to the south side
        assertEquals(0, g.getSourcePort(e).getX(), 1e-9);
        assertEquals(10, g.getSourcePort(e).getY(), 1e-9);
    }
}
