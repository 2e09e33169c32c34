package app.layout.segments;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.NodeCursor;
import app.tree.GraphSorter;
import layout.orthogonal.split.LayoutGraph;

/**
 * The main step of a plan: it places every segment of both cost models at the smallest position
 * that its distance edges allow, which is the longest path to it in the model's acyclic
 * constraint graph.
 */
public class ChainLayerer {

  public void apply(LayoutGraph graph, RouteCostModel left, RouteCostModel right) {
    place(left);
    place(right);
  }

  private void place(RouteCostModel model) {
    for (NodeCursor nc = GraphSorter.topologicalOrder(model.getWorkGraph()).nodes(); nc.ok(); nc.next()) {
      int position = 0;
      for (EdgeCursor ec = nc.node().inEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int reach = model.segmentOfNode(e.source()).getPosition() + (int) model.getEdgeDistance(e);
        position = Math.max(position, reach);
      }
      model.segmentOfNode(nc.node()).setPosition(position);
    }
  }
}
