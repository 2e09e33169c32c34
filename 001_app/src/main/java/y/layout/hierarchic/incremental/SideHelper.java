package y.layout.hierarchic.incremental;

import app.graph.LinkedItemList;

/**
 * Keeps the nodes of each group together while the layers are ordered. Inactive without groups.
 */
public interface SideHelper {

  /**
   * The helper of a graph without groups: inactive, it leaves every order as it is.
   */
  SideHelper NONE = new SideHelper() {
    public boolean isActive() { return false; }
    public void refresh(LinkedItemList[] layers, int[] positions, boolean hasOrder) { }
    public void reset(int layer) { }
    public void applyKeys(LinkedItemList layer, int index, float[] keys, int[] positions) { }
    public void configure(LinkedItemList[] layers, int[] lanes, int[] laneCounts) { }
    public void restore(LayerList layers) { }
  };

  boolean isActive();

  /**
   * Takes over the given order of the layers, or a random one when <code>hasOrder</code> is
   * false, and writes the positions back into <code>positions</code>.
   */
  void refresh(LinkedItemList[] layers, int[] positions, boolean hasOrder);

  /**
   * Starts a sweep from the given layer.
   */
  void reset(int layer);

  /**
   * Sorts the layer by the given keys, keeping the groups together, and writes the positions back.
   */
  void applyKeys(LinkedItemList layer, int index, float[] keys, int[] positions);

  /**
   * Shifts the lanes of the nodes of each layer so that the groups do not share a lane.
   */
  void configure(LinkedItemList[] layers, int[] lanes, int[] laneCounts);

  /**
   * Brings the groups of the final layers together.
   */
  void restore(LayerList layers);
}
