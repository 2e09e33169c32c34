package layout.planar;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Takes a graph that has parallel edges and removes those parallel
 * edges. The rest of the graph is kept intact. Information about
 * the removed edges is retained and can be queried later
 * using the methods of this class.
 */
public class PathGrouper {

  private EdgeList removedNodes = new EdgeList();
  private EdgeMap groups;
  private app.graph.Graph graph;

  /**
   * Removes parallel edges from the given graph and
   * stores them in groups.
   * @param theGraph The original graph.
   */
  public void collapseParallel(app.graph.Graph theGraph) {
    graph = theGraph;
    groups = graph.createEdgeMap();
    NodeMap parallelDetectionMap = graph.createNodeMap();
    for (NodeCursor nc = graph.nodes(); nc.hasNext(); nc.advance()) {
      Node cn = nc.current();
      Edge prevConnector = null;
      EdgeCursor ec = cn.inEdges();
      while (ec.hasNext()) {
        Edge e = ec.edge();
        Node connector = e.getOpposite(cn);
        // Holds the first edge from this neighbour seen among cn's in-edges, or null.
        prevConnector = (Edge) parallelDetectionMap.getObject(connector);
        // Reading the same edge again is not treated as a parallel edge.
        if (prevConnector != e) {
          if (prevConnector == null) {
            parallelDetectionMap.put(connector, e);
          }
          else {
            if (groups.get(prevConnector) == null) {
              groups.put(prevConnector, new EdgeList());
            }
            ((EdgeList)groups.get(prevConnector)).add(e);
            removedNodes.addLast(e);
            // The edge is unlinked but not removed, so it is still available through collectNodes.
            graph.unlinkEdge(e);
          }
        }
        ec.next();
      }
      // Clears the entries for the in-edges that remain so the map is empty before the next node.
      EdgeCursor ec2 = cn.inEdges();
      ec = ec2;
      while (ec.hasNext()) {
        prevConnector = ec.edge();
        parallelDetectionMap.put(prevConnector.getOpposite(cn), null);
        ec.next();
      }
    }
    graph.disposeMap(parallelDetectionMap);
  }

  /**
   * Gets the victims of the collapseParallel() method. Note that
   * those edges were disconnected but not removed.
   * @param theGraph The graph (unused).
   * @param nodes A list that receives the removed edges.
   */
  public void collectNodes(Graph theGraph, EdgeList nodes) {
    // Edges come out in the order they were unlinked.
    for (EdgeCursor ec = removedNodes.cursor(); ec.hasNext(); ec.next()) {
      nodes.add(ec.edge());
    }
  }

  /**
   * Disposes the group map.
   */
  public void applyGroups() {
    graph.disposeMap(groups);
  }
}
