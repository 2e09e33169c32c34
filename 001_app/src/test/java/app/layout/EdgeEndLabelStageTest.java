package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.geometry.BoundsBox;
import app.graph.Edge;
import app.graph.Node;
import app.graph.ObjectMap;

/** The stage EdgeEndLabelStage: places the edge labels whose flags ask for the source or the target end. */
public class EdgeEndLabelStageTest {

    static Node node(DirectedGraph g, double x) {
        Node n = g.createNode();
        g.setSizeXY(n, 30, 30);
        g.setLocation(n, x, 0);
        return n;
    }

    static BendPoint label() {
        BendPoint l = new BendPoint();
        l.setPlacement(new EdgeLabelPlacer((byte) 0));
        l.setList(new BoundsBox(0, 0, 20, 10));
        return l;
    }

    @Test
    public void labelsGoToTheEndTheirFlagsName() {
        DirectedGraph g = new DirectedGraph();
        Edge e = g.createEdge(node(g, 0), node(g, 300));
        g.setPathPoints(e, new PortPlacement[] {label(), label(), label()});
        BendNode atSource = new BendNode(20, 10, (byte) 1);
        BendNode atTarget = new BendNode(20, 10, (byte) 2);
        BendNode free = new BendNode(20, 10, (byte) 0);
        free.setLocation(-7, -7);
        ObjectMap data = new ObjectMap();
        data.put(e, new BendNode[] {atSource, atTarget, free});
        g.addDataProvider(DataKeys.edgeLabelLayoutKey, data);

        new EdgeEndLabelStage().doLayout(g);

        // the source end is at x 15, the target end at x 315
        assertTrue(atSource.getX() > 15 && atSource.getX() + 20 < 165);
        assertTrue(atTarget.getX() > 165 && atTarget.getX() + 20 < 315);
        assertEquals(-7, free.getX(), 0);
        assertEquals(-7, free.getY(), 0);
    }

    @Test
    public void withoutLabelDataTheStageFails() {
        DirectedGraph g = new DirectedGraph();
        g.createEdge(node(g, 0), node(g, 300));
        try {
            new EdgeEndLabelStage().doLayout(g);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
