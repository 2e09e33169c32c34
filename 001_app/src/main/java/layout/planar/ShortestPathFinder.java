/*
 * Finds a minimum-total-cost path between two nodes with a Dijkstra-style search over integer edge
 * costs, ordering nodes in a priority queue. initialize must be called before findPath, and
 * dispose releases the node maps; calling either one twice in a row throws. The predecessors map
 * holds each node's best known distance, and pathEdges holds the edge that last improved it.
 */
package layout.planar;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import graph.layout.queue.IntPriorityQueue;
import graph.layout.queue.OrderedValueMap;

public class ShortestPathFinder {

  private app.graph.Graph graph;
  private IntPriorityQueue algorithm;
  private NodeMap distances;
  private boolean initialized = false;
  private NodeMap predecessors;
  private NodeMap pathEdges;

  public void initialize(app.graph.Graph theGraph) {
    if (initialized) {
      throw new RuntimeException("IntDSP.init(): already initialized !");
    }
    graph = theGraph;
    distances = graph.createNodeMap();
    algorithm = new OrderedValueMap(graph, distances);
    predecessors = graph.createNodeMap();
    pathEdges = graph.createNodeMap();
    initialized = true;
  }

  public void dispose() {
    if (!initialized) {
      throw new RuntimeException("IntDSP.dispose(): not initialized !");
    }
    algorithm.reset();
    graph.disposeMap(distances);
    graph.disposeMap(predecessors);
    graph.disposeMap(pathEdges);
    initialized = false;
  }

  public EdgeList findPath(Node src, Node trg, DataProvider costs) {
    if (!initialized) {
      throw new RuntimeException("IntDSP.start(): not initialized !");
    }

    graph.resetMarks();
    NodeCursor nc = graph.nodes();
    for (; nc.hasNext(); nc.advance()) {
      // Every node starts at Integer.MAX_VALUE to mark it unreached, and only src is then set to
      // 0.
      predecessors.putInt(nc.current(), Integer.MAX_VALUE);
    }
    predecessors.putInt(src, 0);
    algorithm.clear();

    algorithm.put(src, 0);

    while (!algorithm.isEmpty()) {
      Node cursorNode = algorithm.poll();
      int currDist = predecessors.getInt(cursorNode);
      if (currDist == Integer.MAX_VALUE) {
        return null;
      }
      // The search stops as soon as trg is polled; otherwise it runs until the queue is empty.
      if (cursorNode == trg) {
        break;
      }

      Edge ec = cursorNode.firstOut();
      while (ec != null) {
        Node opp = ec.getOpposite(cursorNode);
        // Example: currDist 5 and an edge cost of 3 give nd 8, which replaces opp's stored
        // distance only if that is higher, say 10, and then records ec as opp's path edge.
        int nd = currDist + costs.getInt(ec);
        if (nd < predecessors.getInt(opp)) {
          if (algorithm.contains(opp)) {
            algorithm.update(opp, nd);
          } else {
            algorithm.put(opp, nd);
          }
          predecessors.putInt(opp, nd);
          pathEdges.put(opp, ec);
        }
        // Walks the out-edges, and getOpposite also lets undirected use work.
        ec = ec.getNextOut();
      }
    }

    // A target that was never reached still holds MAX_VALUE, so no path exists.
    if (predecessors.getInt(trg) == Integer.MAX_VALUE) {
      return null;
    }

    // If src equals trg, no edge was recorded, so the path is empty.
    if (src == trg) {
      return new EdgeList();
    }
    // Walks back from trg along the recorded edges and prepends each one, so the list runs from
    // src to trg.
    Node nodeCursor = trg;
    Edge edgeCursor = (Edge) pathEdges.get(nodeCursor);
    final EdgeList path = new EdgeList();
    path.add(edgeCursor);
    while (edgeCursor.getOpposite(nodeCursor) != src) {
      nodeCursor = edgeCursor.getOpposite(nodeCursor);
      edgeCursor = (Edge) pathEdges.get(nodeCursor);
      path.addFirst(edgeCursor);
    }
    return path;
  }
}
