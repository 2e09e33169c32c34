package app.layout;

import static org.junit.Assert.assertEquals;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;

import org.junit.Test;

public class OrientationScorerTest {

    @Test
    public void candidatesNearThePreferredEndScoreHighest() {
        DirectedGraph g = new DirectedGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        g.setSizeXY(a, 20, 20);
        g.setSizeXY(b, 20, 20);
        g.setLocation(b, 220, 0);
        Edge e = g.createEdge(a, b);
        BendPoint label = new BendPoint();
        label.setLabelBounds(new BoundsBox(new Point(0, 0), new app.geometry.Rect(30, 10)));
        label.setPlacement(new PositionModel());
        label.setIndex((byte) 1);
        // the path runs from x 20 to x 220 at y 10
        LinkedItemList candidates = label.getPlacement().createLabelPlacements(label, g.getEdgePath(e), g.getNodeRealizer(a), g.getNodeRealizer(b));
        assertEquals(9, candidates.size());
        OrientationScorer scorer = new OrientationScorer();
        for (Cursor c = candidates.cursor(); c.ok(); c.next()) {
            Label l = (Label) c.current();
            int flag = ((Integer) l.value()).intValue();
            Point center = l.getBox().getCenter();
            double x = flag == 1 || flag == 8 || flag == 64 ? 30 : flag == 2 || flag == 16 || flag == 128 ? 120 : 210;
            double y = flag < 8 ? 3 : flag < 64 ? 10 : 17;
            assertEquals(x, center.x, 1e-9);
            assertEquals(y, center.y, 1e-9);
            assertEquals(x == 30 ? 0.9 : x == 120 ? 0 : -0.9, scorer.score(l), 1e-9);
        }
        assertEquals(Integer.valueOf(64), label.getPlacement().computeLabelPlacement(new BoundsBox(new Point(25, 25), new app.geometry.Rect(30, 10)), g.getEdgePath(e), g.getNodeRealizer(a), g.getNodeRealizer(b)));
    }
}
