/*
 * Orders the edges at one node so that edges with stronger or more specific port constraints at
 * that node sort first. compare reads each edge's constraint at the end touching the node, turns
 * it into a negative penalty, and ascending order puts lower sums first. setNode lets one instance
 * serve another node.
 */
package app.layout.orthogonal;

import java.util.Comparator;

import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;

/**
 * This comparator weights the {@link app.layout.PortConstraint PortConstraints}
 * of edges at a given node. Strong constraints have the highest priority,
 * followed by constraints with a single side.
 */
class NodeCostComparator implements Comparator {
  public NodeCostComparator(LayoutGraph graph, Node node) {
    this.graph = graph;
    this.node = node;
  }

  public int compare(Object obj0, Object obj1) {
    final Edge e0 = (Edge) obj0;
    final Edge e1 = (Edge) obj1;

    // A self-loop at node uses its source constraint.
    PortConstraint pc0 = (node == e0.getSource() ? PortConstraint.getSourceConstraint(graph,e0)
            : PortConstraint.getTargetConstraint(graph,e0));
    PortConstraint pc1 = (node == e1.getSource() ? PortConstraint.getSourceConstraint(graph,e1)
            : PortConstraint.getTargetConstraint(graph,e1));

    int penalty0 = PENALTY_NONE;
    int penalty1 = PENALTY_NONE;

    // Example: a strong constraint on side 2 scores -8 + -4 = -12, ahead of a weak side-2
    // constraint (-4) and no constraint (0).
    if (pc0 != null && pc0.isStrong()) {
      penalty0 += PENALTY_HIGH;
    }
    penalty0 += getPenalty(pc0);
    if (pc1 != null && pc1.isStrong()) {
      penalty1 += PENALTY_HIGH;
    }

    penalty1 += getPenalty(pc1);
    if (penalty0 < penalty1) {
      return -1;
    }
    if (penalty0 > penalty1) {
      return 1;
    }

    return 0;
  }

  /**
   * A null constraint or a side other than 1, 2, 4 or 8 adds nothing.
   */
  private int getPenalty(PortConstraint pc) {
    int penalty = PENALTY_NONE;
    if (pc != null) {
      int side = pc.getSide();
      // single side values
      switch (side) {
	case 1:
	case 2:
	case 4:
	case 8:
	  penalty += PENALTY_LOW;
	  break;
	default:
	  penalty += PENALTY_NONE;
      }
    }
    return penalty;
  }

  public void setNode(Node node) {
    this.node = node;
  }

  private LayoutGraph graph;
  private Node node;

  private static final int PENALTY_NONE = 0;
  private static final int PENALTY_LOW = -4;
  private static final int PENALTY_HIGH = -8;

}
