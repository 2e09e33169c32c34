package layout.organic2.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import app.graph.Node;
import app.layout.DirectedGraph;

public class CellGridTest {

    private DirectedGraph g = new DirectedGraph();

    private Node node(double x, double y) {
        Node n = g.createNode();
        g.setSizeXY(n, 10, 10);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    public void aWeightedGridFilesNodesByCentreAndFollowsTheGraph() {
        Node a = node(0, 0);
        Node b = node(20, 0);
        Node c = node(200, 200);
        WeightedGrid grid = new WeightedGrid(100, 100, new WeightedGrid.WeightProvider() {
            public double weightOf(Node n) {
                return n.index() + 1;
            }
        });
        grid.addAllNodes(g);
        g.addItemListener(new GridEventListener(grid));

        // The first centre (5, 5) fixes the grid: cells are 100 wide from -45 on.
        WeightedCell first = grid.weightedCellAt(5, 5);
        assertEquals(2, first.getNodeCount());
        assertEquals(15, first.getMeanX(), 0);
        assertEquals(1.5, first.getMean(), 0);
        assertEquals(9, grid.getNodeCount());
        WeightedCell far = grid.weightedCellAt(205, 205);
        assertTrue(far.getNodes().contains(c));
        assertEquals(3, grid.getNeighbors(first).size());
        assertEquals(1, grid.findNearby(first).size());
        assertSame(far, grid.findNearby(first).get(0));

        g.removeNode(c);
        assertEquals(0, far.getNodeCount());
        assertEquals(0, grid.findNearby(first).size());
        Node d = g.createNode();
        assertTrue(grid.weightedCellAt(g.getCenterX(d), g.getCenterY(d)).getNodes().contains(d));
    }

    @Test
    public void growingTowardNegativeIndicesKeepsTheCellsWhereTheyWere() {
        StatsGrid grid = new StatsGrid(10, 10);
        Cell origin = grid.getOrCreateCell(5, 5);
        Cell farLeft = grid.getOrCreateCell(-25, -15);
        assertEquals(12, grid.getNodeCount());
        assertSame(origin, grid.getOrCreateCell(9, 1));
        assertSame(farLeft, grid.getOrCreateCell(-21, -19));
        assertEquals(-25, farLeft.getX(), 0);
        assertEquals(-15, farLeft.getY(), 0);
        assertEquals(8, grid.getNeighbors(grid.getOrCreateCell(-15, -5)).size());
        assertEquals(5, grid.getNeighbors(grid.getOrCreateCell(-15, 5)).size());
    }

    @Test
    public void aRegionFilesANodeInEveryCellItsBoxTouches() {
        GridRegion region = new GridRegion(10, 10);
        Node n = node(0, 0);
        g.setSizeXY(n, 25, 5);
        region.addNode(n, g.getNodeLayout(n));
        List cells = region.cellsInRect(0, 0, 25, 5);
        assertEquals(3, cells.size());
        for (int i = 0; i < cells.size(); i++) {
            assertTrue(((Cell) cells.get(i)).getNodes().contains(n));
        }
        region.removeNode(n, g.getNodeLayout(n));
        assertEquals(0, ((Cell) cells.get(1)).getNodeCount());
    }

    @Test
    public void cellStatisticsGiveClampedMeansAndSampleDeviations() {
        StatsCell cell = new StatsCell(50, 50, 100, 100);
        assertEquals(50, cell.getMeanX(), 0);
        cell.addWithStats(g.createNode(), 10, 20);
        assertEquals(0, cell.getVarianceX(), 0);
        cell.addWithStats(g.createNode(), 30, 20);
        cell.addWithStats(g.createNode(), 50, 20);
        assertEquals(30, cell.getMeanX(), 0);
        assertEquals(20, cell.getVarianceX(), 1e-9);
        assertEquals(0, cell.getVarianceY(), 0);
        cell.addWithStats(g.createNode(), -500, 20);
        assertEquals(0, cell.getMeanX(), 0);
    }

    @Test
    public void largeCoordinatesAndCountsKeepTheirDeviations() {
        StatsCell cell = new StatsCell(50000, 50000, 100, 100);
        cell.addWithStats(g.createNode(), 49990, 50000);
        cell.addWithStats(g.createNode(), 50010, 50000);
        assertEquals(Math.sqrt(200), cell.getVarianceX(), 1e-9);
        // 50000 values, half 0 and half 2
        assertEquals(Math.sqrt(50000.0 / 49999), Deviation.compute(50000, 50000, 100000), 1e-9);
    }

    @Test(expected = IllegalStateException.class)
    public void aWeightedCellRefusesAnEntryWithoutWeight() {
        new WeightedCell(0, 0, 10, 10).addWithStats(g.createNode(), 1, 1);
    }
}
