package layout.organic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.layout.DirectedGraph;
import layout.organic2.grid.WeightedGrid;

public class NodeGridFeatureTest {

    @Test
    public void theGridFollowsTheMovingNodesAndTheGridRepulsionSpreadsThem() {
        DirectedGraph g = new DirectedGraph();
        Node[] v = new Node[12];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 20, 20);
            g.setCenter(v[i], i % 3, i / 3);
            if (i > 0) {
                g.createEdge(v[i - 1], v[i]);
            }
        }
        OrganicLayouter2 layouter = new OrganicLayouter2();
        layouter.addStage(new NodeGridFeature(60));
        layouter.addStepListener(new LayoutWrapper());
        final int[] checked = new int[1];
        layouter.addStepListener(new LayoutStep() {
            public Position evaluate(NodeInfo info, LayoutState state, MutablePoint3D pt) {
                WeightedGrid grid = NodeGridFeature.getGrid(state.getGraph());
                assertTrue(grid.weightedCellAt(info.getX(), info.getY()).getNodes().contains(info.getNode()));
                int filed = 0;
                for (int i = 0; i < grid.getCells().length; i++) {
                    for (int j = 0; j < grid.getCells()[i].length; j++) {
                        filed += grid.getCells()[i][j].getNodeCount();
                    }
                }
                assertEquals(12, filed);
                checked[0]++;
                return pt;
            }
        });
        layouter.doLayout(g);
        assertTrue(checked[0] > 12);
        assertNull(g.getDataProvider(NodeGridFeature.DP_KEY));
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                assertTrue(Math.hypot(g.getCenterX(v[i]) - g.getCenterX(v[j]), g.getCenterY(v[i]) - g.getCenterY(v[j])) > 10);
            }
        }
    }
}
