package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

/**
 * Merges the layers of one layered component into the layers of another.
 */
public interface LayeredComponentsMerger {

  /**
   * Moves the nodes of the layers in <code>source</code> into the layers of <code>target</code>,
   * inserting layers into <code>target</code> where needed.
   */
  void merge(LayoutGraph graph, LayoutContext context, LayerList source, LayerList target);
}
