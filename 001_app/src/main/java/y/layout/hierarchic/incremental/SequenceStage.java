/*
 * Implementations read in getDistance what init prepared, so init must come first; dispose then
 * releases it.
 */
package y.layout.hierarchic.incremental;

import app.graph.Node;
import app.layout.LayoutGraph;

public interface SequenceStage {
  void init(LayoutGraph graph, LayerList order, LayoutContext context);

  double getDistance(LayoutGraph graph, LayoutGraphContext layer,
                     LayoutContext context, Node first, Node second);

  void dispose(LayoutGraph graph, LayerList order, LayoutContext context);
}
