package layout.organic2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Edge;
import app.graph.Node;
import app.layout.DirectedGraph;
import app.layout.GraphMapper;

public class LayouterTest {

    private static DirectedGraph ring(Node[] v) {
        DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 30);
            g.setCenter(v[i], 10 * i, 0);
        }
        for (int i = 0; i < v.length; i++) {
            g.createEdge(v[i], v[(i + 1) % v.length]);
        }
        return g;
    }

    /** Runs the task the first time the layout evaluates a node. */
    private static abstract class OnStep implements LayoutStep {
        int calls;

        public Position evaluate(NodeInfo info, LayoutState state, MutablePoint3D pt) {
            calls++;
            step(info);
            return pt;
        }

        abstract void step(NodeInfo info);
    }

    @Test
    public void editsMadeDuringARunAreAppliedBeforeTheNextStepAndStopEndsTheRun() {
        final Node[] v = new Node[6];
        DirectedGraph g = ring(v);
        final Layouter layouter = new Layouter(true);
        layouter.addComponent(new GraphElementResolver());
        final boolean[] seen = new boolean[1];
        layouter.addStepListener(new OnStep() {
            void step(NodeInfo info) {
                if (calls == 1) {
                    seen[0] = layouter.isActive() && layouter.nodeInfo(v[0]) != null;
                    layouter.getEditor().setNodeX(v[0], 1000);
                    layouter.stop();
                    assertTrue(layouter.isPending());
                }
            }
        });
        layouter.doLayout(g);
        assertTrue(seen[0]);
        assertEquals(1000, g.getCenterX(v[0]), 0);
        assertFalse(layouter.isActive());
        assertNull(layouter.nodeInfo(v[0]));
    }

    @Test
    public void changesOfTheSourceGraphReachTheLayoutAndPositionsReachTheSource() {
        final Node[] v = new Node[6];
        final DirectedGraph g = ring(v);
        final GraphMapper mapper = new GraphMapper(g);
        final Layouter layouter = new Layouter(true);
        layouter.addComponent(new GraphDataProvider(layouter));
        g.addItemListener(new LayoutUpdater(layouter, mapper));
        final Node[] added = new Node[1];
        final double[] applied = {1, 0};
        layouter.addStepListener(new OnStep() {
            int seenAdded;

            void step(NodeInfo info) {
                if (calls == 1) {
                    added[0] = g.createNode();
                    g.setSizeXY(added[0], 30, 30);
                    g.setCenter(added[0], 0, 0);
                    g.createEdge(v[0], added[0]);
                    g.removeNode(v[3]);
                } else if (info.getNode() == mapper.findNode(added[0]) && ++seenAdded == 3) {
                    new LayoutTask.PositionApplier(layouter, mapper).apply();
                    applied[0] = g.getCenterX(v[1]);
                    applied[1] = layouter.nodeInfo(v[1]).getX();
                    layouter.stop();
                }
            }
        });
        layouter.doLayout(mapper);
        Node copy = mapper.findNode(added[0]);
        assertNotNull(copy);
        assertNull(mapper.findNode(v[3]));
        assertEquals(6, mapper.nodeCount());
        assertTrue(Math.hypot(mapper.getCenterX(copy), mapper.getCenterY(copy)) > 1);
        assertEquals(applied[1], applied[0], 1e-9);
    }

    @Test
    public void removingASourceEdgeRaisesTheWeightOfTheNeighboursOfItsEndsAndLeavesTheirX() {
        final Node[] v = new Node[6];
        final DirectedGraph g = new DirectedGraph();
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSizeXY(v[i], 30, 30);
            g.setCenter(v[i], 100 * i, 50 * (i % 2));
        }
        for (int k = 0; k < 6; k += 3) {
            g.createEdge(v[k], v[k + 1]);
            g.createEdge(v[k + 1], v[k + 2]);
            g.createEdge(v[k + 2], v[k]);
        }
        final Edge bridge = g.createEdge(v[0], v[3]);
        GraphMapper mapper = new GraphMapper(g);
        final Layouter layouter = new Layouter(true);
        layouter.addComponent(new GraphDataProvider(layouter));
        g.addItemListener(new LayoutUpdater(layouter, mapper));
        layouter.addStepListener(new LayoutStep() {
            public Position evaluate(NodeInfo info, LayoutState state, MutablePoint3D pt) {
                if (g.contains(bridge)) {
                    g.removeEdge(bridge);
                } else if (state.getStepCount() == 1) {
                    layouter.stop();
                }
                return pt;
            }
        });
        // the edit queued for the neighbours is applied just before the run ends
        layouter.addFinalizer(new Initializer() {
            public void initialize(LayoutState state, LayoutGraph graph) {
                int[] neighbours = {1, 2, 4, 5};
                for (int i = 0; i < neighbours.length; i++) {
                    NodeInfo info = layouter.nodeInfo(v[neighbours[i]]);
                    assertEquals(1, info.getDepth(), 0);
                    assertNotEquals(1, info.getX(), 1e-6);
                }
            }
        });
        layouter.doLayout(mapper);
    }
}
