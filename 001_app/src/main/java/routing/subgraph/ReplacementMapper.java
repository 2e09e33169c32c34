package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import routing.subgraph.tree.DataMap;
import routing.subgraph.tree.GraphNode;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.NodeUtils;
import routing.subgraph.tree.NodeVisitor;
import routing.subgraph.tree.NodeVisitors;
import routing.subgraph.tree.RootProvider;
import routing.subgraph.tree.TreeNode;
import routing.subgraph.tree.ValueFactory;
import routing.subgraph.tree.ValueNode;

/**
 * Keeps an {@link EdgeBucket} for each node of the cluster tree and replaces edges between different clusters by
 * edges between siblings.
 *
 * @see RoutingContext
 */
public class ReplacementMapper implements ValueFactory, RootProvider {

  protected Graph graph;
  // hierarchical representation
  protected NodeTree layoutData;
  // the edge buckets of the tree nodes
  protected DataMap nodeStore;
  private EdgeList newEdges;
  // replacement edge -> replaced edge
  private EdgeMap mapping;


  public ReplacementMapper(Graph pGraph, NodeTree pLayoutData) {
    this.graph = pGraph;
    this.layoutData = pLayoutData;

    // Per-tree-node buckets live here. create() returns a new empty bucket on every call.
    this.nodeStore = this.layoutData.createDataMap();
    this.newEdges = new EdgeList();

    mapping = this.graph.edgeMap();

    register();
  }


  public void register() {
    nodeStore.setRootProvider(this);
  }


  /**
   * After this call the mapping is disposed, so mapEdge must not be used any more.
   */
  public void restore() {
    layoutData.registerDataMap(nodeStore);
    graph.disposeEdgeMap(mapping);
  }


  public Object create() {
    return new EdgeBucket();
  }


  public GraphNode getRoot() {
    return this.nodeStore.getRoot();
  }


  public EdgeList getNewEdges() {
    return newEdges;
  }


  public Edge mapEdge(Edge pEdge) {
    return (Edge) mapping.get(pEdge);
  }


  /**
   * Reinserts the child cluster nodes and the edges of the given node's bucket into the graph.
   */
  public void collectNode(ValueNode pNode) {
    EdgeBucket bucket = (EdgeBucket) nodeStore.getValue(pNode);
    bucket.restoreEdges(graph);
  }


  /**
   * Removes the child cluster nodes and the edges of the given node's bucket from the graph.
   */
  public void flushNode(ValueNode pNode) {
    EdgeBucket bucket = (EdgeBucket) nodeStore.getValue(pNode);
    bucket.emitEdges(graph);
  }


  /**
   * Replaces each edge whose end nodes are not siblings in the cluster tree by an edge between the two ancestors
   * below their common ancestor.
   */
  public void replaceEdges() {
    boolean debug = RoutingContext.debugMode;

    ValueNode sAnc, tAnc;
    Edge newEdge;

    EdgeCursor cursor = graph.edges();
    while (cursor.hasNext()) {
      Edge edge = cursor.current();

      sAnc = layoutData.getNode(edge.getSource());
      tAnc = layoutData.getNode(edge.getTarget());
      if (!NodeUtils.haveSameParent(sAnc, tAnc)) {
        GraphNode[] nodes = NodeUtils.splitToCommonAncestor(sAnc, tAnc);
        // the ancestors of both end nodes directly below their common ancestor
        ValueNode sourceRep = (ValueNode) nodes[0];
        ValueNode targetRep = (ValueNode) nodes[1];

        newEdge = graph.createEdge(sourceRep.getKey(), targetRep.getKey());

        newEdges.add(newEdge);
        mapping.put(newEdge, edge);
        // The replaced edge leaves the graph but stays reachable through the mapping.
        // finalizeEdges reinserts it.
        graph.removeEdge(edge);
      }

      cursor.next();
      if (debug) {
        break;
      }
    }
  }


  /**
   * Adds each edge of the graph to the bucket of the parent of its end nodes.
   */
  public void rebuildEdges() {
    boolean debug = RoutingContext.debugMode;

    Node src, tar;

    ValueNode sAnc, tAnc;

    // The root provider is registered again before the buckets are filled.
    register();

    EdgeCursor cursor = graph.edges();
    while (cursor.hasNext()) {
      Edge edge = cursor.current();

      src = cursor.current().getSource();
      tar = cursor.current().getTarget();
      sAnc = layoutData.getNode(src);
      tAnc = layoutData.getNode(tar);

      // Precondition: replaceEdges has already run. Otherwise a non-sibling edge reaches the
      // exception below.
      if (sAnc.getParent() == tAnc.getParent()) {
        // The edge is filed in the bucket of its end nodes' common parent.
        EdgeBucket bucket = (EdgeBucket) nodeStore.getValue((TreeNode) sAnc.getParent());

        bucket.addEdge(edge);
      } else {
        throw new RuntimeException("Replace edges by their representatives!");
      }

      cursor.next();
      if (debug) {
        break;
      }
    }
  }


  /**
   * Reinserts the replaced edges and removes the replacement edges.
   */
  public void finalizeEdges() {
    boolean debug = RoutingContext.debugMode;

    EdgeCursor cursor = newEdges.cursor();
    while (cursor.hasNext()) {
      Edge edge = cursor.current();

      // The original goes back in before its replacement is detached.
      graph.restoreEdge((Edge) mapping.get(edge));
      graph.detachEdge(edge);

      cursor.next();
      if (debug) {
        break;
      }
    }
  }


  public void collectAll() {
    NodeVisitors.visitBreadthFirst(new Collector(), nodeStore);
  }


  public void flushAll() {
    NodeVisitors.visitBreadthFirst(new Flusher(), nodeStore);
  }


  public class Collector implements NodeVisitor {

    public void visit(GraphNode pNode) {
      // Leaves have no bucket content, so they are skipped. The same holds in Flusher.
      if (pNode.isLeaf())
        return;

      ((EdgeBucket) pNode).restoreEdges(graph);
    }
  }

  public class Flusher implements NodeVisitor {

    public void visit(GraphNode pNode) {
      if (pNode.isLeaf())
        return;

      ((EdgeBucket) pNode).emitEdges(graph);
    }
  }
}
