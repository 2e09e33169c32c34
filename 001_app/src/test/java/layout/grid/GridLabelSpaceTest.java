package layout.grid;

import static org.junit.Assert.assertEquals;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.BendNode;
import app.layout.DataKeys;
import app.layout.DirectedGraph;
import org.junit.Test;

public class GridLabelSpaceTest {

    @Test
    public void nodesMakeRoomForTheirLabelsAndGetTheirSizeAndEdgeEndsBack() {
        DirectedGraph graph = new DirectedGraph();
        Node n = graph.createNode();
        Node m = graph.createNode();
        graph.setSizeXY(n, 20, 20);
        graph.setSizeXY(m, 20, 20);
        Edge e = graph.createEdge(n, m);
        // 10x10 labels whose boxes reach 15 past the right side and 5 past the left side of n
        BendNode right = new BendNode(10, 10);
        right.setLocation(15, -5);
        BendNode left = new BendNode(10, 10);
        left.setLocation(-15, -5);
        NodeMap labels = graph.createNodeMap();
        labels.set(n, new BendNode[] {right, left});
        graph.addDataProvider(DataKeys.BENDS_KEY, labels);

        EdgeLabelPlacer placer = new EdgeLabelPlacer();
        placer.placeLabels(graph, 10);
        // both margins are rounded up to two grid units, to an even sum
        assertEquals(60, graph.getWidth(n), 1e-9);
        assertEquals(20, graph.getHeight(n), 1e-9);

        // a layout of the enlarged node: the edge leaves n on its right side
        graph.setLocation(n, 100, 100);
        graph.setLocation(m, 200, 100);
        graph.setSourcePoint(e, new Point(160, 110));
        graph.setTargetPoint(e, new Point(200, 110));
        placer.dispose();

        assertEquals(20, graph.getWidth(n), 1e-9);
        assertEquals(120, graph.getX(n), 1e-9);
        assertEquals(new Point(140, 110), graph.getSourcePoint(e));
        assertEquals(new Point(200, 110), graph.getTargetPoint(e));
    }
}
