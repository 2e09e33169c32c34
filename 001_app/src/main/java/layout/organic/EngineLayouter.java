/*
 * Runs an organic layout through a wrapped layouter built from a scale controller and an abstract
 * layouter component, and passes engine settings and per-node values straight to it. doLayout
 * records the graph being laid out, adds a graph component chosen by the graph's type, and wraps
 * the run in the current output restriction's setup and teardown calls. While doLayout is running,
 * possibly on the daemon thread from layoutInBackground, stepAnimation, evaluateAt and refreshCopy
 * act on the recorded graph through lazily built helpers; outside a run they do nothing.
 */
package layout.organic;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeIndex;
import app.graph.Graph;
import app.graph.Node;
import app.layout.GraphMapper;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.organic2.AbstractLayouter;
import layout.organic2.GraphDataProvider;
import layout.organic2.GraphElementResolver;
import layout.organic2.Layouter;
import layout.organic2.LayoutTask;
import layout.organic2.LayoutUpdater;
import layout.organic2.NodeInfo;
import layout.organic2.ScaleController;

public class EngineLayouter implements LayouterKeys {

  private final Layouter layouter;
  private ScaleController scaleController;
  /**
   * When true and the graph is a GraphMapper whose source is a Graph, doLayout registers a
   * LayoutUpdater as an item listener on that source for the duration of the run.
   */
  private boolean keepCopy;
  private OutputRestriction restriction;

  /**
   * Set at the start of doLayout and cleared in its finally block, so it is non-null only while a
   * layout is running.
   */
  private LayoutGraph currentGraph;
  /**
   * Both helpers are reset to null at the start of each doLayout, so a new run never reuses
   * helpers bound to an earlier graph.
   */
  private LayoutTask.PositionApplier cachedUpdater;
  private LayoutTask.OverlapSeparator cachedEvaluator;

  public EngineLayouter() {
    super();

    // Default restriction; when applied, NONE clears any region constraint on the layouter.
    this.restriction = OutputRestriction.NONE;

    this.layouter = new Layouter(false);
    this.scaleController = new ScaleController();
    this.layouter.addComponent(scaleController);
    this.layouter.addComponent(new AbstractLayouter());

    this.resetEngine();
  }

  public void resetEngine() {
    layouter.reset();
  }

  public boolean getKeepCopy() {
    return keepCopy;
  }

  public void setKeepCopy(final boolean keepCopy) {
    this.keepCopy = keepCopy;
  }

  public boolean canLayout(final LayoutGraph graph) {
    return layouter.canLayout(graph);
  }

  public void doLayout(final LayoutGraph graph) {
    currentGraph = graph;
    cachedUpdater = null;
    cachedEvaluator = null;

    LayoutUpdater layoutUpdater = null;
    // A mapped graph gets a GraphDataProvider component; any other graph gets a
    // GraphElementResolver instead.
    if (graph instanceof GraphMapper) {
      final GraphMapper mapper = (GraphMapper) graph;
      final EdgeIndex source = mapper.getSource();

      // The listener is attached only when the source is a Graph, which the cast in the finally
      // block relies on.
      if (keepCopy && source instanceof Graph) {
        layoutUpdater = new LayoutUpdater(layouter, mapper);
        ((Graph) source).addItemListener(layoutUpdater);
      }
      layouter.addComponent(new GraphDataProvider(layouter));
    }
    else {
      layouter.addComponent(new GraphElementResolver());
    }
    try {
      // configure layouter
      restriction.applyTo(layouter);

      restriction.applyBefore(layouter, graph);

      // perform layout
      layouter.doLayout(graph);

      restriction.applyAfter(layouter, graph);

    }
    finally {
      // Detaches the listener even when the layout throws, and clearing currentGraph makes the
      // animation and evaluation methods stop acting.
      if (layoutUpdater != null) {
        ((Graph) ((GraphMapper) graph).getSource()).removeItemListener(layoutUpdater);
        layoutUpdater = null;
      }
      currentGraph = null;
    }
  }

  public Thread layoutInBackground(final LayoutGraph graph) {
    final Thread thread = new Thread(new Runnable() {
      public void run() {
        doLayout(graph);
      }
    });
    // A daemon thread does not keep the JVM alive; the returned thread can be joined by the
    // caller.
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  public void stepAnimation() {
    // Acts only while the layouter is active and a doLayout call is in progress; the applier is
    // then cached for the rest of that run.
    if (layouter.isActive() && currentGraph != null) {
      if (cachedUpdater == null) {
        cachedUpdater = new LayoutTask.PositionApplier(layouter, currentGraph);
      }
      cachedUpdater.apply();
    }
  }

  /**
   * Returns 0 outside a run; otherwise delegates to an OverlapSeparator cached for the current
   * graph.
   */
  public double evaluateAt(final double x, final double y) {
    double result = 0;
    if (layouter.isActive() && currentGraph != null) {
      if (cachedEvaluator == null) {
        cachedEvaluator = new LayoutTask.OverlapSeparator(layouter, currentGraph);
      }
      result = cachedEvaluator.separate(x, y);
    }
    return result;
  }

  public void refreshEngine() {
    layouter.refresh();
  }

  public long getRunTime() {
    return layouter.getRunTime();
  }

  public void invokeOnEngine(final Runnable runnable) {
    layouter.getEngine().invokeOnEngine(runnable);
  }

  public void pauseEngine() {
    layouter.pause();
  }

  public boolean isRunning() {
    return layouter.isRunning();
  }

  public boolean isPending() {
    return layouter.isPending();
  }

  /**
   * Returns whether the underlying layouter is currently active.
   */
  public boolean hasEngineGraph() {
    return layouter.isActive();
  }

  public double getProgress() {
    return layouter.getProgress();
  }

  public void setDelta(final double newDelta) {
    layouter.setDelta(newDelta);
  }

  public void setScale(final double newScale) {
    layouter.setScale(newScale);
  }

  public void setDamping(final double newDamping) {
    layouter.setDamping(newDamping);
  }

  public void setEdgeValue(final Edge edge, final double value) {
    layouter.getEngine().setEdgeValue(edge, value);
  }

  public void setNodeValue(final Node node, final double value) {
    layouter.getEngine().setNodeValue(node, value);
  }

  public void setNodeLocation(final Node node, final double x, final double y) {
    layouter.getEngine().setNodeLocation(node, x, y);
  }

  public void setNodeX(final Node node, final double x) {
    layouter.getEngine().setNodeX(node, x);
  }

  public void setNodeY(final Node node, final double y) {
    layouter.getEngine().setNodeY(node, y);
  }

  public double getNodeSize(final Node node) {
    final NodeInfo info = layouter.getNodeInfo(node);
    // Nodes with no info report a size of 0.
    return info == null ? 0 : info.getDepth();
  }

  public void setNodeHeight(final Node node, final double height) {
    layouter.getEngine().setNodeHeight(node, height);
  }

  public void setNodeWidth(final Node node, final double width) {
    layouter.getEngine().setNodeWidth(node, width);
  }

  /**
   * The seconds value is stored as the scale controller's scale, the same value getQuality reads
   * back.
   */
  public void setTimeLimit(final double seconds) {
    scaleController.setScale(seconds);
  }

  public long getElapsedTime() {
    return scaleController.getElapsedTime();
  }

  public double getQuality() {
    return scaleController.getScale();
  }

  public Point getNodeLocation(final Node node) {
    return layouter.getLocation(node);
  }

  public double getNodeHeight(final Node node) {
    return layouter.getNodeInfo(node).getHeight();
  }

  public double getNodeWidth(final Node node) {
    return layouter.getNodeInfo(node).getWeight();
  }

  public void setSeed(final long seed) {
    scaleController.setSeed(seed);
  }

  public void refreshCopy() {
    // Does nothing unless a run is in progress; pruning is then queued on the engine through
    // invokeOnEngine instead of running on the caller's thread, and a graph that is not a
    // GraphMapper raises IllegalStateException.
    if (hasEngineGraph() && currentGraph != null) {
      if (currentGraph instanceof GraphMapper) {
        layouter.getEngine().invokeOnEngine(new Runnable() {
          public void run() {
            ((GraphMapper) currentGraph).pruneStaleElements();
          }
        });
      }
      else {
        throw new IllegalStateException("The given graph is not an instance of CopiedGraphLayout");
      }
    }
  }

  public void setRestriction(final OutputRestriction restriction) {
    this.restriction = restriction;
  }

  public OutputRestriction getRestriction() {
    return restriction;
  }

  public void stopEngine() {
    layouter.stop();
  }

}
