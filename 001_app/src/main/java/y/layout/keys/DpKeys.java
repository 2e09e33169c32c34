package y.layout.keys;

/**
 * Data provider keys for the borders of groups in a layered layout.
 */
public class DpKeys {
  /**
   * Key for the size of a group node in its first layer, a {@link app.geometry.Rect}.
   */
  public static final Object NODE_BOUNDS = "y.layout.keys.DpKeys.NODE_BOUNDS";

  /**
   * Key for the range that the label of a group node takes, a {@link y.geometry.Interval}.
   */
  public static final Object LABEL_BOUNDS = "y.layout.keys.DpKeys.LABEL_BOUNDS";
}
