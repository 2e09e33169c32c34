/*
 * Each setContext call visits nodes in an order kept in an array that survives between calls. The
 * array is rebuilt only after reset or when the graph's version changes. Each movable node
 * collects its forces from the configured steps, gets a combined force and is moved. Its slot in
 * the order is then swapped with another, so later calls visit nodes in a shifting sequence. Nodes
 * with damping 1 only have their force recomputed.
 */
package layout.organic2;

import app.graph.Node;

/**
 * A placement strategy that processes the nodes sequentially in a randomized order.
 */
class RandomizedNodeOrder extends AbstractItemHolder {
    private Node[] nodeOrder;
    /**
     * This is the graph version the current order was built for; reset sets it to -1 and clears
     * the order, so the next setContext rebuilds it.
     */
    private int graphVersion;
    private boolean randomized;
    /**
     * This is set to node count / 3 + 1 when the order is built; for example, 10 nodes give 4.
     */
    private int neighborhoodSize;
    private double thresholdFactor = 0.25;
    private MutablePoint3D workVector;
    private MutablePoint3D offsetVector;

    RandomizedNodeOrder() {
        this(false);
    }

    RandomizedNodeOrder(boolean randomized) {
        workVector = new Point3D();
        offsetVector = new Point3D();

        this.randomized = randomized;
    }

    public double getThresholdFactor() {
        return thresholdFactor;
    }

    public void setThresholdFactor(double thresholdFactor) {
        this.thresholdFactor = thresholdFactor;
    }

    public boolean isRandomized() {
        return randomized;
    }

    public void setRandomized(boolean randomized) {
        this.randomized = randomized;
    }

    public void reset() {
        nodeOrder = null;
        this.graphVersion = -1;
    }

    public void setContext(LayoutState layoutState) {
        LayoutGraph graph = layoutState.getGraphContextInternal();
        // recompute the node order if the graph has changed
        if (nodeOrder == null
                || graphVersion != graph.version()) {
            nodeOrder = computeOrder(graph);
        }
        for (int i = 0; i < nodeOrder.length; i++) {
            LayoutGraph.MutableNode node = graph.getMutableNode(nodeOrder[i]);
            if (node.damping()== 1.0) {
                node.clearForces();
                node.setForce(strategy.computeForce(node, layoutState));
            } else {
                processNode(node, layoutState);
                // now try to swap nodes
                maybeSwapNode(i, node, layoutState);
            }
        }
    }

    private void maybeSwapNode(int index, NodeInfo node, LayoutState layoutState) {
        double epsilon = layoutState.getGraph().getOffset();
        double energy = node.energy();
        if (randomized) {
            // With the default factor 0.25, the energy must exceed 1.75 times the graph offset.
            // The node then swaps with the one neighborhoodSize + 1 places ahead, wrapping past
            // the end.
            if (energy > epsilon * (2 - thresholdFactor)) {
                swapNodes(index, (index + neighborhoodSize + 1) % nodeOrder.length);
            }
            if (nodeOrder.length > 2) {
                if (layoutState.getRandom().nextIntBetween(0, 2) == 1) {
                    // swap two random nodes within the neighborhood following the current index
                    int num1 = layoutState.getRandom().nextIntBetween(index + 1, index + neighborhoodSize) % nodeOrder.length;
                    int num2 = layoutState.getRandom().nextIntBetween(index + 1, index + neighborhoodSize) % nodeOrder.length;
                    swapNodes(num1, num2);
                }
            }
        } else {
            // Otherwise the node swaps with a position drawn with bound index + 1; a draw equal to
            // index leaves the order unchanged.
            swapNodes(index, layoutState.getRandom().nextInt(index + 1));
        }
    }

    protected void processNode(LayoutGraph.MutableNode node, LayoutState layoutState) {
        // Forces are cleared first so that each step's contribution adds onto a clean sum.
        node.clearForces();
        for (int k = 0; k < items.size(); k++) {
            LayoutStep step = (LayoutStep) items.get(k);
            // The scratch vector is reset before every step, so no earlier step's values carry
            // into the next.
            offsetVector.reset();
            beforeNode(node);
            node.addForce(step.computeStep(node, layoutState, offsetVector));
            beforeListener(step);
        }
        node.setForce(strategy.computeForce(node, layoutState));
        workVector.reset();
        listener.applyDisplacement(node, layoutState, workVector);
    }

    private Node[] computeOrder(LayoutGraph graph) {
        graphVersion = graph.version();
        neighborhoodSize = graph.getGraph().getNodeCount() / 3 + 1;
        return graph.getGraph().nodeArray();
    }

    protected void beforeNode(LayoutGraph.MutableNode node) {
    }

    protected void beforeListener(LayoutStep layoutStep) {
    }

    private void swapNodes(int i, int j) {
        if (i == j) {
            return;
        }
        Node node = nodeOrder[j];
        nodeOrder[j] = nodeOrder[i];
        nodeOrder[i] = node;
    }
}
