package y.layout.hierarchic.incremental;

/**
 * The settings of the edge bundles of a layered layout, as the graph holds them under
 * {@link LayoutFlags#CONFIG_KEY}; the provider is asked with the graph.
 */
public class BundleSettings {
  private boolean enabled = true;

  /**
   * Returns whether the joints of the bundles are put into the swimlanes of their edges' ends.
   */
  public boolean isEnabled() {
    return enabled;
  }
}
