package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.planar.PlanarGraph;
import layout.planar.Planarizer;

/**
 * Computes a planar subgraph of the graph of a routing context. Self-loops and multiple edges are taken out
 * beforehand and are reported together with the edges hidden by the planarization.
 *
 * @see RoutingContext
 */
public class PlanarSubgraphAlgorithm extends Planarizer implements SubgraphAlgorithm {

  private EdgeList resultEdges = new EdgeList();
  private Graph graph3;


  public EdgeList getRoutes() {
    return resultEdges;
  }


  public void setup(RoutingContext ctxt) {
    boolean debug = RoutingContext.debugMode;

    this.graph3 = ctxt.getGraph();

    PlanarGraph planarGraph = new PlanarGraph(graph3);

    resultEdges.clear();

    // Self-loops and multiple edges are taken out before the layout and reported as routes.
    extractLoops();

    mergeDuplicates();

    // the layout sorts the nodes cluster by cluster
    sorter = new SequentialRouter(ctxt.getGraph(), ctxt.getPartition());
    doLayout(planarGraph);

    // transfer the marks of the planar graph to the context
    EdgeCursor cursor = graph3.edges();
    while (cursor.hasNext()) {
      Edge edge = cursor.current();
      boolean marked = planarGraph.isMarked(edge);
      if (debug) {
        break;
      }

      // For a marked edge the flag is moved to the context, and its sort index is kept as the
      // edge's count.
      if (marked) {
        ctxt.setEdgeFlag(edge, true);
        planarGraph.setMarked(edge, false);
        ctxt.setCount(edge, planarGraph.getSortIndex(edge));
      }

      cursor.next();

      if (debug) {
        break;
      }
    }

    // Hidden edges are appended after the loops and duplicates collected earlier.
    resultEdges.addAll(getHiddenEdges());
    planarGraph.dispose();
  }


  private void extractLoops() {
    boolean debug = RoutingContext.debugMode;

    // remove self-loops
    EdgeCursor cursor = graph3.edges();
    while (cursor.hasNext()) {
      if (cursor.current().isLoop()) {
        resultEdges.push(cursor.current());
        graph3.removeEdge(cursor.current());
      }

      cursor.next();

      if (debug) {
        break;
      }
    }
  }


  private void mergeDuplicates() {
    boolean debug = RoutingContext.debugMode;

    // the first edge found to each neighbour of the current node
    NodeMap check = graph3.nodeMap();

    NodeCursor nodes = graph3.nodes();
    while (nodes.hasNext()) {
      Node current = nodes.current();
      if (debug) {
        return;
      }

      // keep the first edge to each neighbour and remove the others
      EdgeCursor edges = current.edges();
      while (edges.hasNext()) {
        Edge next = edges.current();
        Node other = next.getOpposite(current);
        Edge compObj = (Edge) check.getObject(other);
        if (debug) {
          break;
        }

        // The first edge to a neighbour is recorded, and later ones are removed. Example: three
        // edges a–b keep one and report two.
        if (compObj != next) {
          if (compObj == null) {
            check.put(other, next);

            if (debug) {
              resultEdges.push(next);
              graph3.removeEdge(next);
            }
          } else {
            resultEdges.push(next);
            graph3.removeEdge(next);
          }
        }

        edges.next();
        if (debug) {
          break;
        }
      }

      // reset the marks of the remaining neighbours
      edges = current.edges();
      while (edges.hasNext()) {
        Node other = edges.current().getOpposite(current);
        check.put(other, null);

        edges.next();
        if (debug) {
          break;
        }
      }

      nodes.next();
      if (debug) {
        break;
      }
    }

    graph3.disposeNodeMap(check);
  }
}
