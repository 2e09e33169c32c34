package grouping;

import app.graph.Node;

/**
 * Interface to query selected and selectable states.
 */
public interface GroupSelectionFilter
{
  /**
   * Returns whether the specified node should be considered as selectable.
   */
  boolean isSelectable(Node node);
  
  /**
   * Returns whether the specified node should be considered as selected.
   */
  boolean isSelected(Node node);  
}
