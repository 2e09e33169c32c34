package app.layout.segments;

import app.geometry.Point;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import layout.orthogonal.split.LayoutGraph;
import app.util.Stopwatch;

/**
 * Plans the segment positions of a graph on a left and a right
 * cost model in up to three steps:
 * 1. <b>Pre step</b>, applied only if one is set.
 * 2. <b>Main step</b>, always applied.
 * 3. <b>FinalStep</b>, applied unless the direction is NO_SIDE.
 * The resulting positions are stored per node.
 */
public class LayerPlanner {

  public static final int FIRST_SIDE = 0;
  public static final int SECOND_SIDE = 1;
  public static final int THIRD_SIDE = 2;
  public static final int NO_SIDE = 3;

  private LayoutGraph graph;

  private LayerCell preStep;
  private ChainLayerer mainStep;
  private int direction = NO_SIDE;
  private boolean reversed = false;
  private int firstCost = 0;
  private int preCost = 0;
  private int mainCost = 0;
  private int finalCost = 0;

/**
 * Sets the graph to lay out.
 */
  public void setGraph(LayoutGraph g) {
    this.graph = g;
  }

/**
 * Sets the main step, which is always applied.
 */
  public void setMainStep(ChainLayerer aStep) {
    this.mainStep = aStep;
  }

/**
 * Sets a layer cell on pre phase which is to be applied
 * before mainstep is applied.
 * However this field may be set to null.
 * In that case no prestep application will be done.
 */
  public void setPreStep(LayerCell aPreStep) {
    this.preStep = aPreStep;
  }

/**
 * Sets the side used by the final step.
 * NO_SIDE skips the final step.
 */
  public void setDirection(int side) {
    this.direction = side;
  }

  public int getDirection() {
    return this.direction;
  }

  public void setReversed(boolean flag) {
    this.reversed = flag;
  }

  public boolean isReversed() {
    return this.reversed;
  }

/**
 * Computes the segment positions for all nodes of the graph
 * and stores them as points in the given map.
 * The main step must be set; the pre step is applied only
 * if it is set. The time taken by each step is recorded.
 * @param sizeMap receives a point per node, x from the left
 *  model and y from the right model.
 */
  public void layout(NodeMap sizeMap) {
    // While FLAG is nonzero the node loop below stores only the first node and returns before the
    // models are released.
    int doTrace = RouteSegment.FLAG;
    Stopwatch watch = new Stopwatch();
    // Both models are built before the first reading, so firstCost covers their construction only.
    RouteCostModel left = new RouteCostModel(FIRST_SIDE, graph);
    RouteCostModel right = new RouteCostModel(SECOND_SIDE, graph);
    firstCost = (int) watch.elapsed();
    // Each step's time is measured from its own reset, so the costs do not accumulate.
    watch.reset();
    // With no pre step, preCost keeps the value from an earlier call, 0 on a fresh planner.
    if (preStep != null) {
      preStep.apply(graph, left, right);
      preCost = (int) watch.elapsed();
      watch.reset();
    }
    // The main step has no null guard, so layout fails if setMainStep was never called.
    mainStep.apply(graph, left, right);
    mainCost = (int) watch.elapsed();
    watch.reset();
    // finalCost is likewise left unchanged when the direction is NO_SIDE.
    if (direction != NO_SIDE) {
      final FinalStep postStep = new FinalStep();
      postStep.setDirection(direction);
      postStep.apply(graph, left,right);
      finalCost = (int) watch.elapsed();
    }

    Node node;
      // all nodes
    for (NodeCursor nodes = graph.getGraph().nodes(); nodes.valid(); nodes.next()) {
      node = nodes.node();
        // calculate offsets
      int y = right.segmentOf(node).getPosition();
      int x = left.segmentOf(node).getPosition();
        // store the positions in the map
      sizeMap.set(node, new Point(x, y));
      if (doTrace != 0) {
        return;
      }
    }
    // The models are released only after every node's position has been read.
    right.release();
    left.release();
  }

	public static void trace(RouteCostModel routes, String dir) {
	}

/**
 * Returns time costs for creating the cost models.
 */
  public int getFirstCost() {
    return firstCost;
  }

/**
 * Returns time costs for pre step.
 */
  public int getPreCost() {
    return preCost;
  }

/**
 * Returns time costs for main step.
 */
  public int getMainCost() {
    return mainCost;
  }

/**
 * Returns time costs for final step.
 */
  public int getFinalCost() {
    return finalCost;
  }

}
