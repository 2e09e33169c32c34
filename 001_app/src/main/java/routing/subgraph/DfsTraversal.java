package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import routing.subgraph.tree.GraphNode;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.NodeVisitor;
import routing.subgraph.tree.NodeVisitors;
import app.tree.SpanningTrees;

/**
 * Computes spanning forests cluster by cluster and determines the edges that are not part of any of them.
 */
public class DfsTraversal {

  private Graph graph;
  // hierarchical representation
  private NodeTree layoutData;
  private ReplacementMapper mapper;
  // edges of the spanning forests
  private EdgeList resultEdges;
  // edges that are not part of any spanning forest
  private EdgeList pendingEdges;


  public DfsTraversal(Graph pGraph, NodeTree pLayoutData) {
    this.graph = pGraph;
    this.layoutData = pLayoutData;
    this.mapper = new ReplacementMapper(pGraph, pLayoutData);
    this.resultEdges = new EdgeList();
    this.pendingEdges = new EdgeList();
  }


  /**
   * This disposes the replacement mapping. It must run only after computeInPlace has finished with
   * mapEdge and finalizeEdges.
   */
  public void applyReplacements() {
    mapper.restore();
  }

  public void dispose() { applyReplacements(); }


  public EdgeList getPendingEdges() {
    return pendingEdges;
  }

  public EdgeList getRemovedEdges() { return getPendingEdges(); }


  public EdgeList getResultEdges() {
    return resultEdges;
  }

  public EdgeList getKeptEdges() { return getResultEdges(); }


  /**
   * Computes and returns the edges of the graph that are not part of any spanning forest.
   */
  public static EdgeList compute(Graph pGraph, NodeTree pLayoutData) {
    DfsTraversal traversal = new DfsTraversal(pGraph, pLayoutData);

    traversal.computeInPlace();
    traversal.applyReplacements();

    return traversal.getPendingEdges();
  }


  /**
   * Performs the computation on the graph itself.
   */
  public void run() { computeInPlace(); }

  public void computeInPlace() {
    boolean debug = RoutingContext.debugMode;

    resultEdges.clear();
    pendingEdges.clear();

    // start with all edges of the graph
    pendingEdges.addEdges(graph.edges());

    // replace edges between different clusters by edges between siblings
    mapper.replaceEdges();

    // file each edge into the bucket of its parent cluster
    mapper.rebuildEdges();

    traverse();

    // replace the replacement edges in the result by the edges they stand for
    EdgeCursor cursor = resultEdges.cursor();
    // Each replacement edge that has a mapping is exchanged for the edge it replaced. Edges
    // without a mapping stay as they are.
    cursor.toLast();
    while (cursor.hasNext()) {
      Edge edge = cursor.current();
      Edge original = mapper.mapEdge(edge);
      if (debug) {
        return;
      }
      if (original != null) {
        resultEdges.addEdge(original);
        resultEdges.remove(edge);
      }

      cursor.prev();
      if (debug) {
        break;
      }
    }

    // This runs after the exchange, so original edges are taken out of the pending list rather
    // than replacement edges.
    pendingEdges.removeAll(resultEdges);

    // Originals are reinserted and replacement edges detached only once the result no longer
    // refers to them.
    mapper.finalizeEdges();
  }


  private void traverse() {
    // With every level taken out first, each visit works on a graph that holds only one cluster's
    // child nodes and edges.
    mapper.flushAll();
    NodeVisitors.visitBreadthFirst(new ClusterVisitor(), mapper);
    mapper.collectAll();
  }


  private class ClusterVisitor implements NodeVisitor {

    EdgeBucket bucket;
    EdgeList forest;


    public void visit(GraphNode pNode) {
      bucket = (EdgeBucket) pNode;
      // Leaves have no children and no bucket edges, so there is nothing to span.
      if (bucket.isLeaf())
        return;

      // insert all edges of the cluster into the graph
      bucket.restoreEdges(graph);

      // compute the spanning forest of the cluster
      forest = SpanningTrees.spanningForestEdges(graph);
      resultEdges.addEdges(forest.cursor());

      // remove all edges of the cluster from the graph again
      bucket.emitEdges(graph);
    }
  }
}
