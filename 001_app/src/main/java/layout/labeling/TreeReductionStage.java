package layout.labeling;

import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.tree.GraphComponents;
import app.tree.SpanningTrees;

/**
 * A layout stage to reduce a graph to a spanning tree or forest,
 * apply a given layout algorithm and re-insert the edges that have
 * been removed from the graph. This stage operates on instances of {@link app.layout.LayoutGraph}.
 *
 * <p/>
 * TreeReductionStage first removes all edges marked as non-tree edges,
 * connects the components of the graph and hides the edges added for that.
 * Then, it determines a spanning tree or forest for the given
 * graph using methods from the
 * {@link SpanningTrees} class.
 * For this spanning forest, the core layouter is applied.
 * Finally, all non-tree edges of the graph are
 * re-inserted and the core stage is applied.
 *
 * @see SpanningTrees
 */
public class TreeReductionStage extends AbstractLayouter {

  /**
   * DataProvider key for marking non-tree edges.
   * One can attach an additional DataProvider via this key.
   * This DataProvider will be queried for each edge if this edge
   * is a non-tree edge or not. If some edge is considered a non-tree
   * edge, it will be removed from the graph and re-inserted after
   * the actual core layout.
   *
   * @see #getCoreStage()
   * @see #setCoreStage(LayouterKeys)
   */
  public static final Object NON_TREE_EDGES_KEY = "TreeReductionStage#NON_TREE_EDGES_DPKEY";

  private LayouterKeys coreStage;
  private Object dataKey;

  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /**
   * Marked edges leave first so the spanning forest is built without them, and the core layouter
   * sees only forest edges. Detected and marked non-tree edges are reinserted only afterwards.
   */
  public void doLayout(LayoutGraph graph) {
    DataProvider ntet = graph.getDataProvider(NON_TREE_EDGES_KEY);
    EdgeList removedEdges = new EdgeList();
    if (ntet != null) {
      EdgeCursor ec = graph.getEdgeCursor();
      for (;ec.hasNext(); ec.next()) {
        if (ntet.getBool(ec.current())) {
          graph.detachEdge(ec.current());
          removedEdges.add(ec.current());
        }
      }
    }

    // The connecting edges are hidden, not detached, and are not reinserted below.
    EdgeList artificialEdges = GraphComponents.connectComponents(graph);
    EdgeList spanningTreeEdges = SpanningTrees.spanningForestEdges(graph);
    EdgeList nonTreeEdges = new EdgeList(graph.getEdgeCursor());
    // Every edge still in the graph that is not in the spanning forest.
    nonTreeEdges.removeAll(spanningTreeEdges);

    EdgeCursor ec = artificialEdges.edges();
    for (; ec.hasNext(); ec.next()) {
      graph.hideEdge(ec.current());
    }
    ec = nonTreeEdges.edges();
    for (; ec.hasNext(); ec.next()) {
      graph.detachEdge(ec.current());
    }
    getCoreLayouter().doLayout(graph);
    ec = nonTreeEdges.edges();
    for (; ec.hasNext(); ec.next()) {
      graph.reInsertEdge(ec.current());
    }
    ec = removedEdges.edges();
    for (; ec.hasNext(); ec.next()) {
      graph.reInsertEdge(ec.current());
    }


    // treeEm is set to true for the edges left out of the core layout: the detected non-tree edges
    // and those marked under NON_TREE_EDGES_KEY.
    nonTreeEdges.addAllFrom(removedEdges);

    EdgeMap treeEm = graph.createEdgeMap();
    for (ec = nonTreeEdges.edges(); ec.hasNext(); ec.next()) {
      treeEm.putBool(ec.current(), true);
    }
    applyCoreStage(graph, treeEm);
    graph.disposeEdgeMap(treeEm);
  }

  /**
   * Does nothing without a core stage. Under dataKey, treeEm is registered only for this call, and
   * an earlier provider is put back afterwards.
   */
  protected void applyCoreStage(LayoutGraph graph, EdgeMap treeEm) {
    DataProvider oldEdgeFilter = null;
    if (coreStage == null)
      return;
    if (dataKey != null) {
      oldEdgeFilter = graph.getDataProvider(dataKey);
      graph.setDataProvider(dataKey, treeEm);
    }
    // EdgeFilterStage reads the map from its field, not from dataKey.
    if (coreStage instanceof EdgeFilterStage) {
      ((EdgeFilterStage) coreStage).edgeFilter = treeEm;
    }
    coreStage.doLayout(graph);
    graph.removeDataProvider(dataKey);
    if (oldEdgeFilter != null) {
      graph.setDataProvider(dataKey, oldEdgeFilter);
    }
  }

  public LayouterKeys getCoreStage() {
    return coreStage;
  }

  public void setCoreStage(LayouterKeys algo) {
    this.coreStage = algo;
  }

  public Object getDataKey() {
    return dataKey;
  }

  public void setDataKey(Object dataKey) {
    this.dataKey = dataKey;
  }

  /**
   * Returns a new stage without installing it. It takes effect only when passed to setCoreStage.
   */
  public LayouterKeys createCoreStage() {
    return new EdgeFilterStage();
  }

  /**
   * Removes every edge the filter marks true. With no filter it leaves the graph unchanged.
   */
  static class EdgeFilterStage implements LayouterKeys {
    DataProvider edgeFilter;

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }

    public void doLayout(LayoutGraph graph) {
      if (edgeFilter != null) {
        EdgeCursor ec = graph.getEdgeCursor();
        for ( ; ec.hasNext(); ec.next()) {
          if (edgeFilter.getBool(ec.current())) {
            LayoutUtils.removeEdge(graph, ec.current());
          }
        }
      }
    }
  }
}
