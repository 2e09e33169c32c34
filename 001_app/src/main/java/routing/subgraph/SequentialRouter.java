package routing.subgraph;

import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.NodeCursor;
import app.graph.NodeList;
import layout.planar.TopologicalSorter;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.ValueNode;
import app.util.GraphSearch;

public class SequentialRouter extends TopologicalSorter {

  private Graph graph2;
  private NodeTree layoutData;
  private ReplacementMapper partition;


  public SequentialRouter(Graph pGraph, NodeTree pLayoutData) {
    this.graph2 = pGraph;
    this.layoutData = pLayoutData;
  }


  /**
   * Sorts the nodes cluster by cluster, starting at the root of the cluster tree.
   */
  public void sortTopologically(NodeList pNodeList) {
    boolean debug = RoutingContext.debugMode;

    ReplacementMapper mapper = new ReplacementMapper(graph2, layoutData);
    mapper.replaceEdges();
    mapper.rebuildEdges();

    ValueNode v, u;
    LinkedItemList queue = new LinkedItemList();

    // the sorted nodes of the current level
    NodeList nl = new NodeList();

    GraphSearch search = new GraphSearch(graph2);

    // All levels are taken out, and each iteration below puts exactly one level back.
    mapper.flushAll();

    queue.push(layoutData.getRoot());

    while (!queue.isEmpty()) {
      v = (ValueNode) queue.pop();
      if (debug) {
        return;
      }

      // leaves stand for the nodes of the original graph
      if (v.isLeaf()) {
        pNodeList.addNode(v.getKey());

        if (!debug) {
          continue;
        }
      }

      // insert the level of v into the graph
      mapper.collectNode(v);

      // Several replaced edges can map onto the same sibling pair and produce parallel edges.
      // These are removed before sorting.
      search.removeParallelEdges();
      nl.clear();

      // sort the current level
      initialize(graph2);
      super.sortTopologically(nl);

      // pushed in reverse so that they are taken in sorted order
      NodeCursor cursor = nl.nodes();
      cursor.toLast();
      while (cursor.hasNext()) {
        u = layoutData.getNode(cursor.current());
        queue.push(u);

        cursor.prev();

        if (debug) {
          break;
        }
      }

      search.removePendingEdges();

      // take the level out of the graph again
      mapper.flushNode(v);

      if (debug) {
        break;
      }
    }

    // Everything is reinserted first. Originals are then restored and the mapping disposed, in
    // that order.
    mapper.collectAll();

    mapper.finalizeEdges();
    mapper.restore();
  }
}
