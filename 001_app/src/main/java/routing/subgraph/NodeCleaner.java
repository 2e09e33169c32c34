package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import routing.subgraph.tree.GraphNode;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.NodeVisitor;
import routing.subgraph.tree.NodeVisitors;
import routing.subgraph.tree.ValueNode;

/**
 * Reorders the inner and outer edge lists of the clusters of a routing context, visiting the cluster tree bottom-up.
 */
public class NodeCleaner {

  private RoutingContext context;
  private Graph graph;
  private NodeTree layoutData;


  public NodeCleaner(RoutingContext pContext) {
    this.context = pContext;

    this.graph = context.getGraph();
    this.layoutData = context.getPartition();
  }


  /**
   * Orders the edge lists of all clusters of the given context.
   */
  public static void route(RoutingContext pContext) {
    NodeCleaner cleaner = new NodeCleaner(pContext);
    cleaner.routeEdges();
  }

  public static void clean(RoutingContext pContext) { route(pContext); }


  /**
   * Orders the edge lists of all clusters, children before their parents.
   */
  public void routeEdges() {
    // Every node is assigned to its cluster before the tree is visited. Post-order means a
    // cluster's children are already sorted when the cluster itself is processed.
    context.partitionAllNodes();
    NodeVisitors.visitPostOrder(new EdgeVisitor(), layoutData);
  }


  /**
   * Rebuilds the inner edge list of the given cluster by walking around the edge cycle that starts at its first
   * inner edge and collecting every edge that leaves the cluster.
   */
  public void rerouteEdge(Node pCluster) {
    boolean debug = RoutingContext.debugMode;

    EdgeList edges = context.getInnerEdges(pCluster);
    EdgeList newEdges = new EdgeList();

    // Precondition: the inner edge list is not empty. The visitor only calls this when the list
    // has edges.
    Edge first = edges.first();
    Edge current = context.reembedEdge(first);

    newEdges.append(first);

    // The walk ends when reembedding comes back to the starting edge. Only edges whose source is
    // the cluster end up in the new list.
    while (first != current) {
      // edges that enter the cluster are continued on their twin
      if (current.getTarget() == pCluster) {
        current = context.getTwin(current);
        if (!debug) {
          continue;
        }
      }

      if (current.getSource() == pCluster) {
        newEdges.push(current);
      }
      current = context.reembedEdge(current);

      if (debug) {
        break;
      }
    }

    context.setInnerEdges(pCluster, newEdges);
  }


  /**
   * Orders the outer edges of the given cluster against their opposite inner edges, as the cluster's border runs
   * seen from outside. Outer edges without an inner counterpart are appended in their previous order.
   */
  public void mergeEdge(Node pCluster) {
    boolean debug = RoutingContext.debugMode;

    EdgeList edges = context.getInnerEdges(pCluster);
    EdgeList outer = context.getOuterEdges(pCluster);
    EdgeList newOuter = new EdgeList();

    // Inner edges set the order. Each one contributes its opposite outer edge, turned so that it
    // leaves the cluster.
    EdgeCursor cursor = edges.cursor();
    while (cursor.hasNext()) {
      Edge inner = cursor.current();

      Edge opposite = context.getOpposite(inner);
      if (debug) {
        return;
      }

      // use the direction that leaves the cluster
      if (pCluster == opposite.getTarget()) {
        opposite = context.getTwin(opposite);
      }

      newOuter.push(opposite);
      // Taking the matched edge out of the old list leaves only the outer edges with no inner
      // counterpart. These are appended below.
      outer.remove(opposite);

      cursor.next();

      if (debug) {
        break;
      }
    }

    // Unmatched outer edges keep their previous relative order behind the matched ones.
    newOuter.addAll(outer);

    context.setOuterEdges(pCluster, newOuter);
  }


  private class EdgeVisitor implements NodeVisitor {

    public void visit(GraphNode pNode) {
      ValueNode valueNode = (ValueNode) pNode;
      Node cluster = valueNode.getKey();

      // nothing is done for the root
      if (valueNode.isRoot()) {
        return;
      }

      EdgeList edges = context.getInnerEdges(cluster);

      // only inner clusters that have edges are reordered before sorting
      if (!valueNode.isLeaf() && edges.size() != 0) {
        rerouteEdge(cluster);
        mergeEdge(cluster);
        context.sortNodeEdges(cluster);
      } else {
        context.sortNodeEdges(cluster);
      }
    }
  }
}
