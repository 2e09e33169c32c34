package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

/**
 * Works on the layers of a layered graph.
 */
public interface LayerProcessor {
  void apply(LayoutGraph graph, LayerList layers, LayoutContext context, DummyNodeFactory factory);
}
