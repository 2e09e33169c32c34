package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

/**
 * Assigns the ports of the edges of a layered graph.
 */
public interface RoutingStage {
  void routeEdges(LayoutGraph graph, LayerList layers, LayoutContext context, DummyNodeFactory factory);
}
