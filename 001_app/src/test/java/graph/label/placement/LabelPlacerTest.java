package graph.label.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.geometry.Point;
import app.geometry.Segment;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import org.junit.Test;

public class LabelPlacerTest {

    private DirectedGraph graph = new DirectedGraph();

    private Node node(double y) {
        Node n = graph.createNode();
        graph.setSizeXY(n, 30, 30);
        graph.setLocation(n, 0, y);
        return n;
    }

    @Test
    public void placesALayerOnTheFreeLevelBetweenItsPlacedNeighbours() {
        Node a = node(0);
        Node x = node(100);
        Node b = node(200);
        Node c = node(500);
        graph.createEdge(c, a);
        graph.createEdge(b, c);
        NodeList layer = new NodeList(c);
        Map segments = new LabelPlacer().placeLabels(graph,
                new NodeList[] {layer}, new NodeList(new Node[] {a, x, b}));
        // levels lie at the middles 15, 115, 215 of the placed nodes; only 115 is free
        assertEquals(1, ((LinkedItemList) segments.get(layer)).size());
        assertEquals(115, graph.getY(c), 1e-9);
    }

    @Test
    public void intervalsRunAlongTheLabelRowAndTheAlignedColumns() {
        Node a = node(0);
        Node c = node(100);
        graph.createEdge(a, c);
        NodeList layer = new NodeList(c);
        NodeMap subset = graph.createNodeMap();
        subset.setBool(a, true);
        Map edges = new HashMap();
        edges.put(layer, new EdgeList(graph.edges()));
        LabelPlacer placer = new LabelPlacer();
        SortedSet whole = placer.computeIntervals(graph, layer, new NodeList(a), subset, edges,
                new Point(0, 0), false, new LabelOrientation(), graph.createNodeMap(), graph.createNodeMap());
        assertEquals(1, whole.size());
        Segment row = (Segment) whole.first();
        assertTrue(row.getStart().getX() < 0 && row.getEnd().getX() > 30);
        // the label goes below a (bottom 30 plus spacing 30, moved by c's offset 0): row y 60
        assertEquals(60, row.getStart().getY(), 1e-9);
        SortedSet s = placer.computeIntervals(graph, layer, new NodeList(a), subset, edges,
                new Point(0, 0), true, new LabelOrientation(), graph.createNodeMap(), graph.createNodeMap());
        assertEquals(2, s.size());
        assertEquals(row.getStart().getY(), ((Segment) s.first()).getStart().getY(), 1e-9);
        Segment column = (Segment) s.last();
        assertEquals(15, column.getStart().getX(), 1e-9);
        assertEquals(15, column.getEnd().getX(), 1e-9);
    }
}
