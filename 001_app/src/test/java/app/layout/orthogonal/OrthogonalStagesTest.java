package app.layout.orthogonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.util.DataFactory;
import y.layout.hierarchic.incremental.PartitionGrid;

public class OrthogonalStagesTest {

    /** A core layouter that remembers how many nodes, edges and path points it saw. */
    static class Recorder implements LayouterKeys {
        int nodes;
        int edges;
        int points;
        Edge watched;

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            nodes = graph.nodeCount();
            edges = graph.edgeCount();
            if (watched != null) {
                points = graph.getPathPoints(watched).size();
            }
        }
    }

    static Node node(DirectedGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSizeXY(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }

    static void setPath(LayoutGraph g, Edge e, double[] xy) {
        LinkedItemList points = new LinkedItemList();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Point(xy[i], xy[i + 1]));
        }
        g.setPath(e, points);
    }

    static Point point(LayoutGraph g, Edge e, int i) {
        return (Point) g.getPathPoints(e).valueAt(i);
    }

    @Test
    public void orthogonalLayouterRestrictsTheRouterToTheMarkedArea() {
        DirectedGraph g = new DirectedGraph();
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 100, 100, 30, 30);
        Edge marked = g.createEdge(a, b);
        Edge far = g.createEdge(node(g, 1000, 0, 30, 30), node(g, 1000, 500, 30, 30));
        EdgeMap selection = g.createEdgeMap();
        selection.setBool(marked, true);
        g.addDataProvider(LayouterKeys.SELECTED_EDGES_KEY, selection);
        Recorder recorder = new Recorder();
        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(recorder);
        router.setMode((byte) 2);
        OrthogonalLayouter layouter = new OrthogonalLayouter(router);
        layouter.setSearchDistance(1);
        layouter.doLayout(g);
        // the core saw the four frame nodes, but not the nodes and edges outside the area
        assertEquals(6, recorder.nodes);
        assertEquals(1, recorder.edges);
        assertEquals(4, g.nodeCount());
        assertEquals(2, g.edgeCount());
        assertEquals(3, g.getPathPoints(marked).size());
        assertEquals(2, g.getPathPoints(far).size());
        try {
            new OrthogonalLayouter(recorder).doLayout(g);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void partitionLayouterFramesTheGridCellsWhileTheRouterRuns() {
        DirectedGraph g = new DirectedGraph();
        Edge e = g.createEdge(node(g, 30, 30, 30, 30), node(g, 130, 40, 30, 30));
        PartitionGrid grid = new PartitionGrid(1, 2);
        for (int i = 0; i < 2; i++) {
            grid.getColumn(i).setX(100 * i);
            grid.getColumn(i).setWidth(100);
        }
        grid.getRow(0).setComputedHeight(100);
        g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataFactory.constant(grid));
        Recorder recorder = new Recorder();
        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter(recorder);
        new PartitionLayouter(router).doLayout(g);
        // four border bars and six cell corners joined by nine edges
        assertEquals(12, recorder.nodes);
        assertEquals(10, recorder.edges);
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        assertEquals(0, router.getMode());
        assertTrue(g.getDataProvider(LayouterKeys.SELECTED_EDGES_KEY) == null);
        assertEquals(100, grid.getColumn(0).getWidth(), 0);
        assertEquals(45, point(g, e, 0).x, 0);
        assertTrue(g.getPathPoints(e).size() > 2);
        // the probe asks the router it stands in for
        assertTrue(new PartitionLayouter(router).canLayout(g));
        assertEquals(2, g.nodeCount());
    }

    @Test
    public void collinearBendHiderHidesAndRestoresBendsOfSeveralRuns() {
        DirectedGraph g = new DirectedGraph();
        Edge e = g.createEdge(node(g, 0, 0, 30, 30), node(g, 85, 100, 30, 30));
        setPath(g, e, new double[] {15, 15, 50, 15, 100, 15, 100, 60, 100, 115});
        Recorder recorder = new Recorder();
        recorder.watched = e;
        new CollinearBendHider(recorder).doLayout(g);
        assertEquals(3, recorder.points);
        assertEquals(5, g.getPathPoints(e).size());
        assertEquals(50, point(g, e, 1).x, 1e-9);
        assertEquals(60, point(g, e, 3).y, 1e-9);
    }

    @Test
    public void endpointClamperMovesEndsIntoTheirNodes() {
        DirectedGraph g = new DirectedGraph();
        Edge e = g.createEdge(node(g, 0, 0, 30, 30), node(g, 100, 0, 30, 30));
        setPath(g, e, new double[] {-20, 15, 60, 15, 60, 40, 140, 40});
        new EndpointClamper().doLayout(g);
        assertEquals(0, point(g, e, 0).x, 1e-9);
        assertEquals(60, point(g, e, 1).x, 1e-9);
        assertEquals(130, point(g, e, 3).x, 1e-9);
        assertEquals(30, point(g, e, 3).y, 1e-9);
    }
}
