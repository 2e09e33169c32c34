/*
 * Detaches loop edges from the underlying graph and then puts each one back through the planar
 * graph wrapper, either as a standalone edge followed by an added sink or joined onto a chain at
 * its source node. removeSinks must run first, since it fills the pending list that contractChains
 * walks.
 */
package layout.planar;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;

public class PathCleaner {

  private EdgeList pending = new EdgeList();
  private Graph graph;

  public PathCleaner(Graph g) {
    graph = g;
  }

  public void removeSinks() {
    final app.graph.Graph theGraph = graph.underlying();
    EdgeCursor ec = theGraph.edges();
    while (ec.hasNext()) {
    if (ec.edge().isLoop()) {
        pending.addLast(ec.edge());
        theGraph.unlinkEdge(ec.edge());
      }
      ec.next();
    }
  }

  public void contractChains() {
    final app.graph.Graph theGraph = graph.underlying();
    EdgeCursor ec = pending.cursor();
    while (ec.hasNext()) {
      Edge e = ec.edge();
      if (e.getSource().degree() == 0) {
        theGraph.removeEdge(e);
        graph.addEdge(e);
        graph.finish();
        graph.addSink(graph.sinks().first());
      }
      else {
        EdgeCursor nc;
        Edge c = null;
        // Takes the first out-edge by default, but the last out-edge whose chain label has degree
        // 1 overrides it.
        for (nc = e.getSource().outEdges(); nc.hasNext(); nc.next()) {
          if (c == null) {
            c = nc.edge();
          }
          if (graph.chainInfo(nc.edge()).label().degree() == 1) {
            c = nc.edge();
          }
        }
        theGraph.removeEdge(e);
        graph.joinChains(c, e);
        graph.finishChains();
      }
      ec.next();
    }
  }
}
