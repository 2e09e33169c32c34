/*
 * Declares one layout step over a graph, its layers and the layout context. applyWithRouting is
 * the only method an implementation must write; every other method is an alias that forwards the
 * same three arguments to it.
 */
package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

public interface LayoutStage {
    public void applyWithRouting(LayoutGraph graph, LayerList nodes, LayoutContext context);

    default void apply(LayoutGraph graph, LayerList nodes, LayoutContext context) { applyWithRouting(graph, nodes, context); }

    default void applyLayout(LayoutGraph graph, LayerList nodes, LayoutContext context) { applyWithRouting(graph, nodes, context); }

    default void layout(LayoutGraph graph, LayerList nodes, LayoutContext context) { applyWithRouting(graph, nodes, context); }

    default void run(LayoutGraph graph, LayerList nodes, LayoutContext context) { applyWithRouting(graph, nodes, context); }

    default void doLayout(LayoutGraph graph, LayerList nodes, LayoutContext context) { applyWithRouting(graph, nodes, context); }
}
