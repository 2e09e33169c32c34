package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

/**
 * Orders the nodes within each layer.
 */
public interface OrderingStage {
  void layout(LayoutGraph graph, LayerList layers, LayoutContext context, DummyNodeFactory factory);
}
