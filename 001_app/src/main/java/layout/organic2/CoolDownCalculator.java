package layout.organic2;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.tree.GraphComponents;
import layout.organic2.LayoutGraph.MutableNode;

/**
 * This layouter scales the depth of the nodes by a factor that
 * depends on the size of their connected component.
 */
public class CoolDownCalculator extends ComponentLayoutBase {

    // coolDown factor maps
    public static final Object COOL_DOWN_FACTOR_KEY;

    static {
        COOL_DOWN_FACTOR_KEY =
            "CoolDownCalculator" + ".DP_KEY_COOL_DOWN_FACTOR";
    }

    private double coolDownFactor;

    /**
     * Create a new instance of CoolDownCalculator
     */
    public CoolDownCalculator(double coolDownFactor) {
        this.coolDownFactor = coolDownFactor;
    }

    public void addComponents(OrganicLayouter2 layouter) {
        super.addComponents(layouter);
        // compute the factors, apply them after each step and remove
        // the factor map at the end
        layouter.addInitializer(new CoolDownForceApplier());
        layouter.addPostStepHandler(new CoolDownNodeApplier());
        layouter.addFinalizer(new Initializer() {
                public void initialize(LayoutState state, LayoutGraph graph) {
                    app.layout.LayoutGraph gr = graph.getGraph();
                    DataProvider dp = gr.getDataProvider(COOL_DOWN_FACTOR_KEY);
                    if (dp == null) {
                        return;
                    }
                    // Removing the map in the finalizer keeps the key from lingering on the graph
                    // after the layout.
                    gr.removeDataProvider(COOL_DOWN_FACTOR_KEY);
                }
            }
        );
    }

    /**
     * get the coolDownFactor
     */
    public double getCoolDownFactor() {
        return coolDownFactor;
    }

    /**
     * Set the coolDownFactor, the lower bound of the factor computed
     * for each component.  A value of 0 disables the computation.
     */
    public void setCoolDownFactor(double coolDownFactor) {
        this.coolDownFactor = coolDownFactor;
    }

    static class CoolDownNodeApplier implements Initializer {
        public void initialize(LayoutState state, LayoutGraph organicGraph) {
            int debug = LayoutGraph.debugMode;
            app.layout.LayoutGraph graph = organicGraph.getGraph();
            DataProvider dp = graph.getDataProvider(COOL_DOWN_FACTOR_KEY);
            // With a factor of 0 the initializer registers no map, and then this step does
            // nothing.
            if (dp == null) {
                return;
            }
            for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.advance()) {
                Node node = nc.current();
                MutableNode mn = organicGraph.getMutableNode(node);
                // Each node's depth shrinks by (1 - factor) per step. With factor 0.1, the depth
                // falls to 0.9 of its value every step.
                double factor = 1 - dp.getDouble(node);
                mn.setDepth(mn.getDepth() * factor);
                if (debug != 0) {
                    break;
                }
            }
        }
    }

    class CoolDownForceApplier implements Initializer {

        private double baseFactor = 0.1;

        /**
         * Store a cool-down factor for every node, computed from the
         * size of its connected component.
         */
        public void initialize(LayoutState state, LayoutGraph organicGraph) {
            int debug = LayoutGraph.debugMode;
            // Zero disables the computation. No map is created, so the post-step handler and
            // finalizer both return early.
            if (coolDownFactor == 0) {
                return;
            }
            app.layout.LayoutGraph graph = organicGraph.getGraph();
            // create the factor map
            NodeMap dpMap = graph.createNodeMap();
            graph.setDataProvider(COOL_DOWN_FACTOR_KEY, dpMap);
            // get the connected components of the graph
            NodeList[] lists = GraphComponents.connectedComponents(graph);
            for (int n = 0; n < lists.length; n++) {
                NodeList nodeList = lists[n];
                for (NodeCursor nc = nodeList.getNodeCursor(); nc.valid(); nc.advance()) {
                    // The factor depends only on the component size, so it is the same for every
                    // node in the list.
                    double factor = computeFactor(nodeList.size());
                    dpMap.putDouble(nc.current(), factor);
                    if (debug != 0) {
                        break;
                    }
                }
                if (debug != 0) {
                    break;
                }
            }
        }

        double computeFactor(int size) {
            // 0.1 / size, floored at coolDownFactor, and components larger than 32 nodes always
            // get coolDownFactor. With coolDownFactor 0.01, size 4 gives 0.025 and size 20 gives
            // 0.01.
            double result = baseFactor / size;
            if (result < coolDownFactor || size > 32) {
                result = coolDownFactor;
            }
            System.out.println("returning factor " + result);
            return result;
        }

    }

}
