package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

/**
 * Places the nodes of a layered graph: first the layers one below the other, then the nodes of
 * each layer from left to right in their order.
 */
public interface NodePlacer {

  /**
   * Assigns the y coordinates: every node gets a place in the band of its layer.
   */
  void assignLayerCoordinates(LayoutGraph graph, LayoutContext context, LayerList layers);

  /**
   * Assigns the x coordinates: the nodes of each layer keep their order, and two neighbours are
   * at least as far apart as <code>distances</code> tells.
   */
  void assignSequenceCoordinates(LayoutGraph graph, LayoutContext context, LayerList layers,
                                 SequenceStage distances);
}
