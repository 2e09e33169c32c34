package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.ports.HierarchicKeys;
import app.util.DataFactory;

public class PartitionPlacerTest {

    /** Places the lanes side by side, each as wide as its nodes and insets, at least its minimum. */
    static class LaneLayouter extends AbstractLayouter {
        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        public void doLayout(LayoutGraph graph) {
            DataProvider lanes = graph.getDataProvider(HierarchicKeys.SEQUENCE_KEY);
            TreeMap byLane = new TreeMap();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                SortKey lane = (SortKey) lanes.get(nc.node());
                List members = (List) byLane.get(lane);
                if (members == null) {
                    byLane.put(lane, members = new ArrayList());
                }
                members.add(nc.node());
            }
            double x = 0;
            for (Iterator it = byLane.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                SortKey lane = (SortKey) entry.getKey();
                double right = x + lane.getLeftLaneInset();
                for (Iterator n = ((List) entry.getValue()).iterator(); n.hasNext();) {
                    Node v = (Node) n.next();
                    graph.setLocation(v, right, 0);
                    right += graph.getWidth(v);
                }
                double width = Math.max(right + lane.getRightLaneInset() - x, lane.getMinimumLaneWidth());
                lane.setOffset(x);
                lane.setScale(width);
                x += width;
            }
        }
    }

    @Test
    public void columnsBecomeLanesAndTakeTheirGeometry() {
        DirectedGraph g = new DirectedGraph();
        Node n0 = g.createNode(), n1 = g.createNode();
        g.setSizeXY(n0, 40, 30);
        g.setSizeXY(n1, 60, 30);
        g.createEdge(n0, n1);
        PartitionGrid grid = new PartitionGrid(1, 3);
        grid.getColumn(0).setMinimumWidth(50);
        grid.getColumn(1).setMinimumWidth(30);
        grid.getColumn(2).setMinimumWidth(40);
        DataProvider gridProvider = DataFactory.constant(grid);
        g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, gridProvider);
        NodeMap cells = g.createNodeMap();
        cells.put(n0, grid.createCellId(0, 0));
        cells.put(n1, grid.createCellId(0, 2));
        g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
        PartitionPlacer placer = new PartitionPlacer();
        placer.setCoreLayouter(new LaneLayouter());
        placer.doLayout(g);

        // the empty column 1 is packed in front of the lane of column 2
        assertEquals(0, grid.getColumn(0).getComputedPosition(), 1e-9);
        assertEquals(50, grid.getColumn(0).getComputedWidth(), 1e-9);
        assertEquals(50, grid.getColumn(1).getComputedPosition(), 1e-9);
        assertEquals(30, grid.getColumn(1).getComputedWidth(), 1e-9);
        assertEquals(80, grid.getColumn(2).getComputedPosition(), 1e-9);
        assertEquals(60, grid.getColumn(2).getComputedWidth(), 1e-9);
        assertEquals(80, g.getX(n1), 1e-9);
        // the caller's providers are back
        assertSame(gridProvider, g.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY));
        assertSame(cells, g.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY));
    }

    @Test
    public void nodesWithoutACellGoToTheFirstCell() {
        DirectedGraph g = new DirectedGraph();
        Node n0 = g.createNode(), n1 = g.createNode();
        g.setSizeXY(n0, 40, 30);
        g.setSizeXY(n1, 60, 30);
        g.createEdge(n0, n1);
        PartitionGrid grid = new PartitionGrid(1, 2);
        g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataFactory.constant(grid));
        PartitionPlacer placer = new PartitionPlacer();
        placer.setCoreLayouter(new LaneLayouter());
        placer.doLayout(g);

        assertEquals(100, grid.getColumn(0).getComputedWidth(), 1e-9);
        assertEquals(40, g.getX(n1), 1e-9);
    }

    @Test
    public void hierarchicCoreGivesRowsAndColumnsTheirNodes() {
        DirectedGraph g = new DirectedGraph();
        PartitionGrid grid = new PartitionGrid(2, 3);
        grid.getRow(0).setMinimumHeight(200);
        NodeMap cells = g.createNodeMap();
        int[][] at = {{0, 0}, {0, 1}, {1, 2}, {1, 0}, {0, 2}};
        Node[] n = new Node[at.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30, 20);
            cells.put(n[i], grid.createCellId(at[i][0], at[i][1]));
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[3], n[4]);
        g.createEdge(n[0], n[3]);
        g.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataFactory.constant(grid));
        g.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, cells);
        PartitionPlacer placer = new PartitionPlacer();
        placer.setCoreLayouter(new app.layout.ports.IncrementalHierarchicLayouter());
        placer.doLayout(g);

        assertEquals(200, grid.getRow(0).getComputedHeight(), 1e-9);
        assertEquals(grid.getRow(0).getComputedPosition() + 200, grid.getRow(1).getComputedPosition(), 1e-9);
        for (int i = 0; i < n.length; i++) {
            PartitionRow row = grid.getRow(at[i][0]);
            PortInfo column = grid.getColumn(at[i][1]);
            assertTrue(g.getY(n[i]) >= row.getComputedPosition());
            assertTrue(g.getY(n[i]) + 20 <= row.getComputedPosition() + row.getComputedHeight());
            assertTrue(g.getX(n[i]) >= column.getComputedPosition());
            assertTrue(g.getX(n[i]) + 30 <= column.getComputedPosition() + column.getComputedWidth());
        }
    }
}
