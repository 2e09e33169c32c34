package app.layout.segments;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.tree.GraphSorter;
import layout.orthogonal.split.LayoutGraph;

/**
 * The final step of a plan: it moves every segment from the smallest position it can take to the
 * middle between that one and the largest one it can take within the extent of the model, in the
 * left model (FIRST_SIDE), the right model (SECOND_SIDE) or both (THIRD_SIDE). The distances stay
 * kept, since both ends of every distance edge move by at most half of the other's slack.
 */
public class FinalStep {

  private int direction = LayerPlanner.NO_SIDE;

  public void setDirection(int side) {
    this.direction = side;
  }

  public void apply(LayoutGraph graph, RouteCostModel left, RouteCostModel right) {
    if (direction == LayerPlanner.FIRST_SIDE || direction == LayerPlanner.THIRD_SIDE) {
      balance(left);
    }
    if (direction == LayerPlanner.SECOND_SIDE || direction == LayerPlanner.THIRD_SIDE) {
      balance(right);
    }
  }

  private void balance(RouteCostModel model) {
    int extent = 0;
    for (NodeCursor nc = model.getWorkGraph().nodes(); nc.ok(); nc.next()) {
      extent = Math.max(extent, model.segmentOfNode(nc.node()).getPosition());
    }
    int[] highest = new int[model.getSegmentCount()];
    NodeList order = GraphSorter.topologicalOrder(model.getWorkGraph());
    NodeCursor back = order.nodes();
    for (back.toLast(); back.ok(); back.prev()) {
      Node v = back.node();
      int high = extent;
      for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        int index = model.segmentOfNode(e.target()).getIndex();
        high = Math.min(high, highest[index] - (int) model.getEdgeDistance(e));
      }
      highest[model.segmentOfNode(v).getIndex()] = high;
    }
    for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
      RouteSegment s = model.segmentOfNode(nc.node());
      s.setPosition((s.getPosition() + highest[s.getIndex()]) / 2);
    }
  }
}
