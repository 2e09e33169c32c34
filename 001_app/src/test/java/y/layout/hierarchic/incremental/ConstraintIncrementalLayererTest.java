package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.ports.BaseLayerer;
import app.util.DataFactory;

/**
 * The layering of the constraint layerer under layer constraints.
 */
public class ConstraintIncrementalLayererTest {

    static void constrain(NodeMap constraints, Node n, byte side, Node other) {
        LinkedItemList list = (LinkedItemList) constraints.get(n);
        if (list == null) {
            constraints.set(n, list = new LinkedItemList());
        }
        list.add(new LabelSlot(side, other, 1));
    }

    @Test
    public void layerConstraintsHoldAndEdgesPointDown() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[5];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setSizeXY(n[i], 30, 30);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[3], n[4]);
        // n[3] below n[1], n[4] in the layer of n[2]
        NodeMap constraints = g.createNodeMap();
        constrain(constraints, n[3], LabelSlot.KIND_AFTER, n[1]);
        constrain(constraints, n[4], LabelSlot.KIND_NONE, n[2]);
        g.addDataProvider(LayerConstraintFactory.mementoKey, DataFactory.constant(constraints));

        DefaultDummyNodeFactory factory = new DefaultDummyNodeFactory(g);
        LayoutContext context = factory.getContext();
        new ConstraintIncrementalLayerer(new IncrementalLayouterStage(new BaseLayerer())).applyWithRouting(g, factory.createLayers(), context);

        int[] layer = new int[n.length];
        for (int i = 0; i < n.length; i++) {
            layer[i] = context.getNodeData(n[i]).getLayerIndex();
        }
        assertTrue(layer[3] > layer[1]);
        assertEquals(layer[2], layer[4]);
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertTrue(layer[ec.edge().source().index()] < layer[ec.edge().target().index()]);
        }
        assertEquals(0, layer[0]);
        assertEquals(3, layer[4]);
    }
}
