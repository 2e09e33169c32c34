package app.layout.keys;

/**
 * Data provider keys of the bus router.
 */
public class DpKeys {
  /**
   * Key for the nodes that are obstacles only by their sides: the channel search lets bus
   * segments pass through such a node and keeps them away from its borders only.
   */
  public static final Object OBSTACLE = "app.layout.keys.DpKeys.OBSTACLE";
}
