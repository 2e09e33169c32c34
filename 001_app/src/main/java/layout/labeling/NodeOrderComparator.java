package layout.labeling;

import java.util.Comparator;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;

/**
 * This comparator orders edges by the values that the
 * <code>DataProvider</code> registered under the
 * <code>TreeLayouter.NODE_ORDER_DPKEY</code> provides for
 * their target nodes.
 * Values are compared via <code>Comparable</code>; values that
 * do not implement <code>Comparable</code> are ordered first.
 */
public class NodeOrderComparator implements Comparator
{
  public static final Object NODE_ORDER_KEY =
    "y.layout.tree.TreeLayouter.NODE_ORDER_DPKEY";

  public NodeOrderComparator()
  {
  }

  /**
   * Only the first target's graph is asked for the provider, so both edges are assumed to share a
   * graph. With no provider, every pair compares equal.
   */
  public int compare(Object o1, Object o2)
  {
    Node n1 = ((Edge)o1).getTarget();
    Node n2 = ((Edge)o2).getTarget();
    DataProvider dp1 = n1.getGraph().getDataProvider(NODE_ORDER_KEY);
    if (dp1 == null) return 0;
    Object orderValue1 = dp1.getValue(n1);
    Object orderValue2 = dp1.getValue(n2);
    if (orderValue1 instanceof Comparable) {
      Comparable comp = (Comparable) orderValue1;
      // Despite the comment, a comparable value against a non-comparable one returns 1. That
      // places the non-comparable value first, as the smaller one.
      if(!(orderValue2 instanceof Comparable)) {
        // non-comparable values are treated as smallest
        return 1;
      }
      else {
        // compare value1 and value2
        return comp.compareTo(orderValue2);
      }
    }
    else { // treat as smallest
      if(orderValue2 instanceof Comparable) {
        // non-comparable values are treated as smallest
        return -1;
      }
    }
    // neither value is comparable
    return 0;
  }
}
