/*
 * Wraps a CoreLayouter as a layout stage. The constructor copies the core's orientation setting,
 * core layouter and orientation into this stage, and doLayoutCore hands the stage's current core
 * layouter back to the CoreLayouter before delegating to it. Two flags, labelsVisible and
 * labelsPending, are turned by setLabelsVisible into an installed and configured LabelTranslator.
 * The label queries throw when one of those flags is set but the installed label layouter is not
 * an EdgeLabelLayouter.
 */
package app.layout.edgelabel;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.layout.EdgeLabelLayouter;
import app.layout.LayoutGraph;
import app.layout.DelegatingLayouter;
import app.layout.LayouterKeys;
import app.layout.BaseLayouter;
import app.layout.PortPlacement;
import app.layout.SpacingLayouter;
import app.layout.edgelabel.base.CoreLayouter;
import layout.sizing.CostSearch;

public class EdgeLabelStage extends BaseLayouter {
  private CoreLayouter core;
  private boolean labelsVisible = false;
  private boolean labelsPending = false;
  private double ratio;

  /**
   * An {@link EdgeLabelLayouter} that additionally places
   * the labels of self loops after the regular label layout.
   */
  static class LabelTranslator extends EdgeLabelLayouter {

    public boolean isApplicable(LayoutGraph graph) {
      return true;
    }

    /**
     * After the inherited label layout, when labels are enabled and a core is set, the port
     * placements of every self-loop edge are collected and passed to CostSearch together with an
     * empty first list.
     */
    public void doLayout(LayoutGraph graph) {
      super.doLayout(graph);
      if (isLabelsEnabled() && getCore() != null) {
        // collect the placements of all self loops
        LinkedItemList placements = new LinkedItemList();
        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
          Edge e = ec.edge();
          if (e.isLoop())
            for(PortPlacement p :graph.getPortPlacements(e))
              placements.add(p);
        }
        // do the placement..
        new CostSearch().place(graph,new LinkedItemList(), placements);
     }
    }
  }

  private DelegatingLayouter labelTranslator;

  public EdgeLabelStage() {
    // performs the actual layout
    core = new CoreLayouter();
    // label layouter installed by setLabelsVisible
    labelTranslator = new LabelTranslator();
    setComponentLayouterEnabled(false);
    setOrientationLayouterEnabled(core.isOrientationLayouterEnabled());
    setCoreLayouter(core.getCoreLayouter());
    setLayoutOrientation(core.getLayoutOrientation());
    // setRatio calls into core, so it must run after core is created; a ratio of 1.0 leaves both
    // compactions on.
    setRatio(1.0);
  }


  /**
   * Re-applies setLabelsVisible so a changed pending flag takes effect at once; the translator
   * stays installed while either flag is true.
   */
  public void setPendingFlag(boolean b) {
    labelsPending = b;
    setLabelsVisible(labelsVisible);
  }

  /**
   * Throws only when labels are pending but the installed label layouter is not an
   * EdgeLabelLayouter.
   */
  public boolean isLabelPlacementActive() {
    LayouterKeys result = getLabelLayouter();
    if(result instanceof EdgeLabelLayouter)
      return ((EdgeLabelLayouter)result).isNodeLabelsEnabled();
    else if (labelsPending)
      throw new IllegalStateException("No LabelLayoutTranslator registered");

    return false;
  }
  
  public void setLabelsVisible(boolean b) {
    labelsVisible = b;
    // Example: labelsVisible false with labelsPending true installs the translator with labels and
    // edge bends off and node labels on.
    if (labelsVisible || labelsPending) {
      // install the label translator
      setLabelLayouter(labelTranslator);
      LayouterKeys result = getLabelLayouter();
      if(result instanceof EdgeLabelLayouter) {
        ((EdgeLabelLayouter)result).setLabelsEnabled(labelsVisible);
        ((EdgeLabelLayouter)result).setEdgeBendsEnabled(labelsVisible);
        ((EdgeLabelLayouter)result).setNodeLabelsEnabled(labelsPending);
      }
      setLabelLayouterEnabled(true);
    }else{
      setLabelLayouterEnabled(false);
    }
  }

  /**
   * Ready means both labels and edge bends are enabled; throws when labels are visible but the
   * label layouter is not an EdgeLabelLayouter.
   */
  public boolean isLabelLayoutReady() {
    LayouterKeys result = getLabelLayouter();
    if(result instanceof EdgeLabelLayouter) {
      EdgeLabelLayouter l = ((EdgeLabelLayouter)result);
        return l.isLabelsEnabled() && l.isEdgeBendsEnabled();
    }else if (labelsVisible)
      throw new IllegalStateException("No LabelLayoutTranslator registered");

    return false;
  }

  /**
   * Sets the desired ratio. Values below 0.5 and below 0.2
   * switch off the corresponding options of the core layouter.
   *
   * @param ratio the desired ratio
   */

  public void setRatio(double ratio) {
    // Example: ratio 0.3 turns horizontal compaction off but keeps vertical compaction on, while
    // 0.1 turns both off.
    core.setHorizontalCompaction(!(ratio < 0.5));
    core.setVerticalCompaction(!(ratio < 0.2));
    this.ratio = ratio;
}

  /**
   * Returns the desired ratio.
   *
   * @see #setRatio(double)
   */
  public double getRatio() {
    return ratio;
  }

  /**
   * Passes the given value on to the core layouter.
   */
  public void setThickness(int value) {
    core.setThickness(value);
  }

  /**
   * Specifies the layout algorithm to apply.
   */
  public void setCoreLayouter(LayouterKeys layouter) {
    super.setCoreLayouter(layouter);
  }

  public int getLabelSpacing() {
    return core.getSpacing();
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return core.canLayoutCore(graph);
  }

  protected void doLayoutCore(LayoutGraph graph) {
    // The stage's core layouter may have been replaced through setCoreLayouter after construction,
    // so it is passed to the core before each run.
    core.setCoreLayouter(getCoreLayouter());
    core.doLayoutCore(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // Both spacings are taken from the core's spacing; core layouters of other types are left
    // unchanged.
    if (getCoreLayouter() instanceof SpacingLayouter) {
      SpacingLayouter single = (SpacingLayouter)getCoreLayouter();
      single.setHorizontalSpacing(getLabelSpacing());
      single.setVerticalSpacing(getLabelSpacing());
    }
    super.doLayout(graph);
  }
}
