package y.layout.hierarchic.incremental;

/**
 * Class holding data provider keys.
 */
class AbstractGraphBase {

  /**
   * Key for head/tail information.
   */
  static final Object headTailKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.HEAD_TAIL_DPKEY";

  /**
   * Key for the map between id and node.
   */
  static final Object idToNodeKey = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.ID_2_NODE_DPKEY";

  static final Object NODE_MAP_KEY = idToNodeKey;

  static final Object FLAG_KEY = headTailKey;

  static final Object MAP_KEY = idToNodeKey;

  static final Object BOOLEAN_KEY = headTailKey;

}
