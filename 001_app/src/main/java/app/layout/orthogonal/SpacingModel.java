package app.layout.orthogonal;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * Routes edges in two steps: its router, the delegate, gives the edges
 * orthogonal paths, then its secondary delegate, an
 * {@link OrthogonalSegmentDistributor}, spreads the segments that run close
 * to each other.
 */
public class SpacingModel extends AbstractLayouter
{
  private LayouterKeys secondaryDelegate;

  public SpacingModel() {
    setCoreLayouter(new Options());
    secondaryDelegate = new OrthogonalSegmentDistributor();
  }

  /**
   * Sets the router of the first step.
   */
  public void setOptions(Options options) {
    setCoreLayouter(options);
  }

  public LayouterKeys getSecondaryDelegate() {
    return secondaryDelegate;
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph) && secondaryDelegate.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    secondaryDelegate.doLayout(graph);
  }

  /**
   * The router of the first step, with the settings of the ports.
   */
  public static class Options extends KeyedSpacingModel
  {
    private byte portMode;
    private double sideSpacing;

    /**
     * Stored for the callers that configure it; the routing does not read it.
     */
    public void setPortMode(byte portMode) {
      this.portMode = portMode;
    }

    /**
     * Stored for the callers that configure it; the routing does not read it.
     */
    public void setSideSpacing(double sideSpacing) {
      this.sideSpacing = sideSpacing;
    }
  }
}
