package layout.labeling;

import java.util.Comparator;

import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * A comparator implementation that may be adjusted to sort the child nodes
 * of a given parent node. This comparator can be used to implement custom
 * sorting of the edges in the {@link TreeLayouter} algorithm.
 */
public class ChildOrderComparator implements Comparator {
  /** Compares two edges by the x coordinate of their target nodes,
   * yielding siblings ordered from left to right.
   *
   * @param o1 An object of type <code>Edge</code>.
   * @param o2 An object of type <code>Edge</code>.
   * @return 100 times the difference of the x coordinates of the two targets, truncated.
   * @throws ClassCastException if either argument is not of type <code>Edge</code>
   */
  public int compare(Object o1, Object o2) {
    Node n1 = ((Edge) o1).getTarget();
    Node n2 = ((Edge) o2).getTarget();

    // The target's graph must be a LayoutGraph, otherwise this throws ClassCastException.
    LayoutGraph g = (LayoutGraph) n1.getGraph();

    // Truncation makes centers less than 0.01 apart compare equal, and the cast clamps very large
    // differences to the int range.
    return (int) (100.0 * (g.getCenterX(n1) - g.getCenterX(n2)));
  }
}
