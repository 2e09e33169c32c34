package grouping;

import app.graph.Node;

/**
 * {@link PolicyState} that lets its {@link GroupingLayerStage} decide which
 * nodes are layoutable.
 */
class DelegatingSupport extends PolicyState
{
  private final GroupingLayerStage outer;
  
  DelegatingSupport(GroupingLayerStage outer) {
      this.outer = outer;
  }
  
  
  /**
   * This follows the stage's enabled state, since isSelected applies the stricter rule when
   * grouping is off.
   */
  boolean isLayoutable(Node node, GroupSelectionFilter filter)
  {
    return outer.isSelected(node, filter);
  }
  
}
