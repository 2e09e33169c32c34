package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.graph.Edge;
import app.graph.Node;
import app.layout.DirectedGraph;

/**
 * The spacing between two neighbours of a layer.
 */
public class SpacingCalculatorTest {

    @Test
    public void twoLaneNeighboursGetTheLaneSpacing() {
        DirectedGraph g = new DirectedGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        // both nodes are of type 11, which maps to category 3 on either side
        final ConstraintInfo lane = new DefaultDummyNodeFactory.DummyData((byte) 11, null, null, null);
        LayoutContext context = new LayoutContext() {
            public ConstraintInfo getNodeData(Node node) {
                return lane;
            }

            public EdgeInfo getEdgeData(Edge e) {
                return null;
            }
        };
        SpacingCalculator spacing = new SpacingCalculator();
        spacing.setLaneSpacing(42);
        assertEquals(42, spacing.getDistance(g, null, context, a, b), 0);
    }
}
