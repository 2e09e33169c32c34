package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

/**
 * Applies sequencing constraints with access to the layers and the DummyNodeFactory.
 */
public interface SequenceConstraintContextApplier {

    /**
     * Creates sequencing constraints for a given element in a graph.
     *
     * @param graph    the graph instance to apply the constraint on.
     * @param nodes    the layers.
     * @param context  the context of the layout procedure.
     * @param dp       the factory for dummy nodes.
     */
    void applyWithContext(LayoutGraph graph, LayerList nodes, LayoutContext context, DummyNodeFactory dp);
}
