package y.layout.hierarchic.incremental;

/**
 * Switches and data provider keys shared by the layer stages. The switches stay off in normal
 * runs.
 */
public class LayoutFlags {
  public static int STOP_FLAG = 0;
  public static int FLAG = 0;
  public static int flag = 0;
  public static boolean stop = false;

  /**
   * Data provider key for the nodes that are added to an existing layering.
   */
  public static final Object COMPONENT_KEY = "y.layout.hierarchic.incremental.LayoutFlags.COMPONENT_KEY";

  /**
   * Data provider key for the {@link BundleSettings} of the layout; the provider is asked with the
   * graph.
   */
  public static final Object CONFIG_KEY = "y.layout.hierarchic.incremental.LayoutFlags.CONFIG_KEY";

  /**
   * Data provider key for marked nodes.
   */
  public static final Object MARKED_NODES_KEY = "y.layout.hierarchic.incremental.LayoutFlags.MARKED_NODES_KEY";

  /**
   * How the ports of a node are handled; every node data starts with {@link #DEFAULT}.
   */
  public static final class PortMode {
    public static final PortMode DEFAULT = new PortMode();

    private PortMode() {
    }

    /**
     * Returns how the node is aligned with its neighbours: 4 both ways, 5 horizontally, 6
     * vertically; {@link #DEFAULT}, the only mode, aligns it in neither way (0).
     */
    public int getKind() {
      return 0;
    }
  }
}
