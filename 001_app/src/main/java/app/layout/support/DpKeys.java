package app.layout.support;

/**
 * Data provider keys of the label placement.
 */
public class DpKeys {
  /**
   * Key for the margins around the label of a label node, {@link app.geometry.Margins}.
   */
  public static final Object LABEL_KEY = "app.layout.support.DpKeys.LABEL_KEY";
}
