package layout.planar;

/**
 * Computes a planar embedding of the graph of the given embedding.
 */
public interface Layerer {

  /**
   * Fixes the cyclic edge order of the graph of the given embedding.
   */
  void doLayout(Graph embedding);
}
