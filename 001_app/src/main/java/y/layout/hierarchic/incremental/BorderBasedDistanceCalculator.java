package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Node;
import app.layout.LayoutGraph;

// This module modifies the internal distances between the different nodes
// or edges. It supports left and right borders for each node as well as
// an additional minimum distance on the left side.
class BorderBasedDistanceCalculator implements SequenceStage {
  /**
   * Key for a data provider that gives each node a left border, i.e. an
   * offset that is added to the distance between this node and the node
   * placed to its left.
   */
  public static final Object LEFT_BORDER_DPKEY =
    "y.layout.hierarchic.incremental.BorderBasedDDC.LEFT_BORDER_DPKEY";

  /**
   * Key for a data provider that gives each node a right border, i.e. an
   * offset that is added to the distance between this node and the node
   * placed to its right.
   */
  public static final Object RIGHT_BORDER_DPKEY =
    "y.layout.hierarchic.incremental.BorderBasedDDC.RIGHT_BORDER_DPKEY";

  /**
   * Key for a data provider that gives each node a minimum distance to the
   * node that is placed to its left.
   */
  public static final Object LEFT_MIN_DISTANCE_DPKEY =
    "y.layout.hierarchic.incremental.BorderBasedDDC.LEFT_MIN_DISTANCE_DPKEY";
  // Same key value as LEFT_MIN_DISTANCE_DPKEY; it is read for the node on the left side.
  public static final Object LEFT_MIN_DISTANCE_DPKEY_ALIAS =
    "y.layout.hierarchic.incremental.BorderBasedDDC.LEFT_MIN_DISTANCE_DPKEY";
  private DataProvider leftBorder;
  private DataProvider rightBorder;
  private DataProvider leftMinDistance;
  private DataProvider rightMinDistance;

  private boolean hasBorders;

  public BorderBasedDistanceCalculator() {
  }

  public void init(LayoutGraph graph, LayerList orders, LayoutContext context) {
    leftBorder = graph.getDataProvider(LEFT_BORDER_DPKEY);
    rightBorder = graph.getDataProvider(RIGHT_BORDER_DPKEY);
    leftMinDistance = graph.getDataProvider(LEFT_MIN_DISTANCE_DPKEY);
    // Because of the equal key string, the node's left minimum distance also acts as a minimum
    // towards its right neighbour.
    rightMinDistance = graph.getDataProvider(LEFT_MIN_DISTANCE_DPKEY_ALIAS);
    // Lets getDistance skip all lookups when no provider is registered.
    hasBorders = (leftMinDistance != null || rightMinDistance != null) ||
                 (leftBorder != null || rightBorder != null);
  }

  public void dispose(LayoutGraph graph, LayerList orders, LayoutContext context) {
    leftMinDistance = null;
    rightMinDistance = null;
    leftBorder = null;
    rightBorder = null;
    hasBorders = false;
  }

  public double getDistance(LayoutGraph pg, LayoutGraphContext layer, LayoutContext context, Node from, Node to) {
    if (!hasBorders) {
      return 0d;
    }

    // A null node stands for the layer edge, so it contributes nothing; e.g. left border 3 and
    // right border 4 give 7.
    double borderDistance = ((leftBorder != null && to != null) ? leftBorder.getDouble(to) : 0d) +
                            ((rightBorder != null && from != null) ? rightBorder.getDouble(from) : 0d);
    // Minimum distances do not add up; the larger one wins, and then the larger of the two totals
    // is returned.
    double minDistance = Math.max(((leftMinDistance != null && to != null) ? leftMinDistance.getDouble(to) : 0d),
                                  ((rightMinDistance != null && from != null) ? rightMinDistance.getDouble(from) : 0d));
    return Math.max(borderDistance, minDistance);
  }
}
