/*
 * Pairs applyTo and revertFrom, each given the graph, layer list, layout context and dummy node
 * factory.
 */
package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

public interface ContextualStage {
  void applyTo(LayoutGraph graph, LayerList order, LayoutContext context, DummyNodeFactory factory);

  void revertFrom(LayoutGraph graph, LayerList order, LayoutContext context, DummyNodeFactory factory);
}
