package app.layout.orthogonal;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * The outermost stage of the bus router's routing chain.
 */
class ChainLayerer extends AbstractLayouter
{
  ChainLayerer(LayouterKeys core)
  {
    super(core);
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return canLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
    doLayoutCore(graph);
  }
}
