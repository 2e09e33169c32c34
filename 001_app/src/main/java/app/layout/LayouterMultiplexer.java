package app.layout;

import app.graph.DataProvider;
import app.graph.NodeCursor;

/**
 * A layout stage that delegates the layout to a layouter that is looked up
 * for the nodes of the graph under {@link #LAYOUTER_DPKEY}.
 * <p>
 * The first non-null layouter found for a node is used. If no node provides
 * a layouter, the core layouter is used instead.
 * </p>
 */

public class LayouterMultiplexer extends AbstractLayouter
{
  /**
   * Data provider key for the layouter to use.
   * The data provider registered under this key is queried for each node
   * and yields the {@link app.layout.LayouterKeys} instance that should
   * process the graph.
   */
  public static final Object LAYOUTER_DPKEY 
    = "y.layout.LayoutMultiplexer.LAYOUTER_DPKEY";
  

  /**
   * Returns <code>true</code> for every non-null graph.
   */
  public boolean canLayout(LayoutGraph graph) { return isApplicable(graph); }

  public boolean isApplicable(LayoutGraph graph)
  {
    // Applicability does not depend on whether any node provides a layouter, since the core
    // layouter is the fallback.
    return graph != null;
  }
  
  /**
   * Dispatches the layout call to the layouter found by
   * {@link #findLayouter(app.layout.LayoutGraph)}.
   * If no layouter is found, no layout is performed.
   */
  public void doLayout(LayoutGraph graph) 
  {
    // A null result skips the layout entirely; the graph keeps its current coordinates.
    LayouterKeys l = this.findLayouter(graph);
    if (l != null) {
      l.doLayout(graph);
    }
  }

  /**
   * Returns the layouter to use for the given <code>graph</code>.
   * The first non-null layouter stored for a node under {@link #LAYOUTER_DPKEY}
   * is returned. If the graph does not specify such a layouter, the
   * layouter returned by {@link #getCoreLayouter()} is returned instead. 
   * @param graph the graph to search a layouter within
   * @return the layout algorithm to be used to process the given <code>graph</code>. 
   * If this method returns <code>null</code>, the processing of the graph
   * is skipped.
   * @see #getCoreLayouter()
   */
  protected LayouterKeys findLayouter(LayoutGraph graph) 
  {
    LayouterKeys l = null;
    
    DataProvider subgraphDp = graph.getDataProvider(LAYOUTER_DPKEY);
    if (subgraphDp != null) {
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
        // Nodes are visited in cursor order, so when several nodes carry a layouter, the one on
        // the first node wins and the rest are ignored.
        l = (LayouterKeys) subgraphDp.get(nc.node());
        if (l != null) {
          break;
        }
      }
    }
    // A missing data provider and a provider that yields null for every node both fall back to the
    // core layouter, which may itself be null.
    if (l == null) {
      l = getCoreLayouter();
    }
    return l;
  }
}
