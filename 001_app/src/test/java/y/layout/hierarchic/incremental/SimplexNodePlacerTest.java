package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;
import app.layout.ports.BaseLayerer;

/**
 * The node placer on a layered diamond with a tail.
 */
public class SimplexNodePlacerTest {

    @Test
    public void layersStackAndNeighboursKeepTheirDistance() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 40 + 10 * i, 20 + 5 * i);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[0], n[2]);
        g.createEdge(n[1], n[3]);
        g.createEdge(n[2], n[3]);
        g.createEdge(n[3], n[4]);
        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        LayerList layers = factory.createLayers();
        new IncrementalLayouterStage(new BaseLayerer()).applyWithRouting(g, layers, context);

        SimplexNodePlacer placer = new SimplexNodePlacer();
        CostCalculator distances = new CostCalculator();
        distances.init(g, layers, context);
        placer.assignSequenceCoordinates(g, context, layers, distances);
        distances.dispose(g, layers, context);
        placer.assignLayerCoordinates(g, context, layers);

        double bottom = -Double.MAX_VALUE;
        for (int i = 0; i < layers.size(); i++) {
            double top = Double.MAX_VALUE, lowest = -Double.MAX_VALUE, right = -Double.MAX_VALUE;
            for (NodeCursor nc = layers.getLayer(i).getPath().nodes(); nc.ok(); nc.next()) {
                Node v = nc.node();
                top = Math.min(top, g.getY(v));
                lowest = Math.max(lowest, g.getY(v) + g.getHeight(v));
                // the nodes of a layer keep their order and the base distance
                assertTrue(g.getX(v) >= right + 30 - 1e-6);
                right = g.getX(v) + g.getWidth(v);
            }
            // each layer lies below the one before
            assertTrue(top >= bottom - 1e-6);
            bottom = lowest;
        }
        // the chain 3 -> 4 is straight, 0 and 3 are not outside 1 and 2
        assertEquals(g.getCenterX(n[3]), g.getCenterX(n[4]), 1e-6);
        double left = Math.min(g.getCenterX(n[1]), g.getCenterX(n[2]));
        double rightCenter = Math.max(g.getCenterX(n[1]), g.getCenterX(n[2]));
        assertTrue(g.getCenterX(n[0]) >= left - 1e-6 && g.getCenterX(n[0]) <= rightCenter + 1e-6);
        assertTrue(g.getCenterX(n[3]) >= left - 1e-6 && g.getCenterX(n[3]) <= rightCenter + 1e-6);
    }
}
