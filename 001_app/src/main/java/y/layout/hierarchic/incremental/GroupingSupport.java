package y.layout.hierarchic.incremental;

import app.graph.Node;

/**
 * The group handling of a layered layout, handed to the layerers by the graph under a data
 * provider key: whether groups are to be kept together, which nodes are groups, and the bracket
 * around the work on them.
 */
public interface GroupingSupport {
  boolean isEnabled();

  /**
   * Returns whether the node is a group node whose content is kept together.
   */
  boolean isGroupNode(Node node);

  void begin();

  void end();
}
