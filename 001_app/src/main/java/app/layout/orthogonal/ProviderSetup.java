/*
 * Switches the router's edge selection to a single provider key while it runs, then puts the prior
 * state back afterwards. setupSelection saves the router mode and the provider under the provider
 * key, then for modes 0 and 4 registers a predicate under that key and forces mode 2.
 * computeEdgeValues runs that setup and snapshots the provider's answer for every edge into an
 * edge map registered under the same key. restoreState relies on the saved mode, provider and edge
 * map, so it must follow setupSelection or computeEdgeValues on the same instance.
 */
package app.layout.orthogonal;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.layout.LayoutGraph;
import app.util.AbstractPredicate;

class ProviderSetup
{

  // ========================= CONSTRUCTOR ================================== //

  public ProviderSetup(LayoutGraph graph, OrthogonalEdgeRouter context)
  {
    this.graph = graph;
    this.context  = context;
  }


  // =========================== MEMBERS ==================================== //

  private LayoutGraph   graph;
  private OrthogonalEdgeRouter context;

  /**
   * Router mode saved by setupSelection and restored by restoreState.
   */
  private byte          mode;
  private DataProvider  provider;
  private EdgeMap       edgeMap;

  // ======================= ACCESSOR METHODS =============================== //

  EdgeMap getEdgeMap()
  {
    return this.edgeMap;
  }

  // ======================== PUBLIC METHODS ================================ //

  public void validateProviders()
  {
    Object key;
    // Only modes 2 and 4 read a provider from the graph here; other modes pass without checks.
    if (context.getMode() == 2) { // mode uses the provider key
      key = context.getProviderKey();
      if (graph.getDataProvider(key) == null)
        throw new IllegalStateException("No DataProvider " + key +
                                        " registered with graph!");
    }

    else if (context.getMode() == 4) { // mode uses the selected nodes key
      key = context.getSelectedNodesKey();
      if (graph.getDataProvider(key) == null)
        throw new IllegalStateException("No DataProvider " + key +
                                        " registered with graph!");
    }
  }

  public void computeEdgeValues()
  {
    setupSelection();

    Object key = context.getProviderKey();
    DataProvider dp = graph.getDataProvider(key);

    if (dp != null) {
      // The predicate is evaluated once per edge and the boolean is stored; this map then replaces
      // the predicate under the same key.
      edgeMap = graph.createEdgeMap();

      EdgeCursor ec;
      for(ec = graph.edges(); ec.ok(); ec.next())
        edgeMap.setBool(ec.edge(), dp.accepts(ec.edge()));

      graph.addDataProvider(key, edgeMap);
    }
  }

  public void setupSelection()
  {
    this.mode = context.getMode();

    // The mode was saved just above; with mode 2, or any mode other than 0 and 4, no predicate is
    // added and the provider already under the key decides.
    context.setMode((byte) 2);
    Object key = context.getProviderKey();
    this.provider = graph.getDataProvider(key);

    final DataProvider selectedNodesDP =
      graph.getDataProvider(context.getSelectedNodesKey());
    AbstractPredicate np = null;

    if (mode == 0) { // every edge is accepted
      np = new AbstractPredicate() {
        public boolean getBoolean(Object obj) {
          return true;
        }
      };
    } else if (mode == 4) { // edges at selected nodes are accepted
      np = new AbstractPredicate() {
        public boolean getBoolean(Object edge_) {
          Edge edge = (Edge)edge_;
          // Without a selected-nodes provider every edge is accepted, as in mode 0.
          if (selectedNodesDP == null)
            return true;
          else
            return selectedNodesDP.accepts(edge.source()) ||
              selectedNodesDP.accepts(edge.target());
        }
      };
    }

    if (np != null) {
      context.setMode((byte) 2);
      graph.addDataProvider(key, np);
    }
  }

  public void restoreState()
  {
    // Restores the saved provider and mode if the original mode was not 2; with mode 2 only
    // the saved provider is put back.
    if (mode != 2) {
      Object key = context.getProviderKey();
      if (provider != null) {
        graph.addDataProvider(key, provider);
        if (OrthogonalEdgeRouter.counter != 0)
          graph.removeDataProvider(key);
      }
      else
        graph.removeDataProvider(key);

      context.setMode(mode);
    }
    else if (provider != null) {
      graph.addDataProvider(context.getProviderKey(), provider);
    }

    // Disposes the edge map made by computeEdgeValues; it stays null if only setupSelection ran or
    // no provider was found.
    if (edgeMap != null) {
      graph.disposeEdgeMap(edgeMap);
    }
  }
}
