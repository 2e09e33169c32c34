package graph.layout.augment;

import java.util.HashMap;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * This layouter takes a graph and inserts edges between nodes belonging to equal
 * data provider groups. Then, after delegating to a secondary layout algorithm
 * for computation of good node positions, the temporary edges are removed.
 *
 * @see LayouterKeys#GROUP_KEY
 */
class GroupAugmenter extends AbstractLayouter
{

  //////////////////////////////////////////////////////////////////////////////
  // private instance members
  //////////////////////////////////////////////////////////////////////////////

  DelegatingLayouter core;

  private boolean augmenting = false;
  boolean getAugmenting() { return augmenting; }
  void setAugmenting(boolean augmenting) { this.augmenting = augmenting; }


  //////////////////////////////////////////////////////////////////////////////
  // instance methods
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Instantiates this layouter. A DelegatingLayouter must be
   * provided such that the actual layout can be delegated to it.
   */
  public GroupAugmenter(DelegatingLayouter core)
  {
    this.core = core;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }


  public void doLayout(LayoutGraph graph) {
    // Marks which edges are temporary, so the inner layouter can hide exactly these and no
    // original edges.
    final EdgeMap groupAugmentationEdges = graph.createEdgeMap();
    final EdgeList tmpEdges = new EdgeList();

    // augment graph
    DataProvider groupDp = graph.getDataProvider(LayouterKeys.GROUP_KEY);

    if (groupDp != null) {
      // Maps each group ID to the first node seen with it; every later member is tied to that one
      // node, giving a star per group.
      HashMap groupRepresentant = new HashMap();
      for (NodeCursor nc = graph.nodes();nc.ok();nc.next()) {
        Node node1 = nc.node();
        Object groupID = groupDp.get(node1);

        if(groupID != null) {
          if(groupRepresentant.containsKey(groupID)) { // representant in group found
            Node node2 = (Node) groupRepresentant.get(groupID);
            // A duplicate edge is never added when the member already has an edge to the
            // representant, so such pairs get no temporary edge.
            if(node1.getEdgeTo(node2) == null) { // no edge between node1 and node2 exists
              Edge tmpEdge = graph.createEdge(node1, node2);
              groupAugmentationEdges.setBool(tmpEdge, true);
              tmpEdges.add(tmpEdge);
            }
          } else { // no representant found yet
            groupRepresentant.put(groupID, node1);
          }
        }
      }
    }

    // layout
    final LayouterKeys previousDelegate = core.getDelegate();

    // Wraps the former delegate so that, when augmenting is set, the temporary edges are hidden
    // while it runs and restored afterwards.
    AbstractLayouter augmentingLayouter = new AbstractLayouter() {
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
      public void doLayout(LayoutGraph graph) {
        EdgeList reInsertEdges = new EdgeList();
        if (augmenting) {
          for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge edge = ec.edge();
            if (groupAugmentationEdges.getBool(edge)) {
              reInsertEdges.add(edge);
              // Hidden edges are gathered first and reinserted after the delegate returns, so the
              // graph is whole again before the temporary edges are removed below.
              graph.hideEdge(edge);
            }
          }
        }

        previousDelegate.doLayout(graph);

        if (augmenting) {
          for (EdgeCursor ec = reInsertEdges.edges(); ec.ok(); ec.next()) {
            graph.reInsertEdge(ec.edge());
          }
        }
      }
    };

    // The delegate swap lasts only for this call; it is undone at the end of the method.
    core.setDelegate(augmentingLayouter);
    core.doLayout(graph);

    // finish.
    // remove temporary edges
    for (EdgeCursor ec = tmpEdges.edges(); ec.ok(); ec.next()) {
      // Removed after layout so that only the original edges remain in the result.
      graph.removeEdge(ec.edge());
    }
    graph.disposeEdgeMap(groupAugmentationEdges);
    core.setDelegate(previousDelegate);
  }
}
