package grouping;

/**
 * Data provider keys for grouping information.
 */
public interface DpKeys
{
  /**
   * Object key for node Ids.
   * <p>
   * Provides the ids of the nodes. This information can be used by more
   * specific data to reference other nodes within the graph.
   * </p>
   */
  public final static Object NODE_ID_DPKEY =
      "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";
  /**
   * Per-node id of the parent node, matched against the values provided under NODE_ID_DPKEY.
   */
  public final static Object PARENT_NODE_ID_DPKEY = 
      "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
  /**
   * Read as a boolean per node; true marks a node as a group that can be selected.
   */
  public final static Object GROUP_DPKEY = 
      "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
  public final static Object GROUP_NODE_INSETS_DPKEY =
      "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY.";
  public final static Object MINIMUM_BOUNDS_DPKEY = 
      "y.layout.grouping.GroupingKeys.MINIMUM_BOUNDS_DPKEY";
  /**
   * The group flags, read where group nodes are kept apart from ordinary nodes.
   */
  public final static Object FIXED_KEY = GROUP_DPKEY;
  public final static Object ORIGINAL_NODE_KEY = NODE_ID_DPKEY;
}
