/*
 * Base for one label placement step. Subclasses set mode and fill results in apply, and doLayout
 * only calls restore. Every step starts disabled.
 */
package layout.sizing;

import app.graph.LinkedItemList;
import app.layout.LayoutGraph;

abstract class PlacementStep {

  public static final int MODE_MODEL = 0;
  public static final int MODE_PORT = 1;
  protected LinkedItemList results;
  protected int mode;
  private boolean enabled;
  private int index;

  public PlacementStep(int stepIndex) {
    this.index = stepIndex;
    this.enabled = false;
  }

  public abstract void apply(LayoutGraph graph);

  public abstract void restore();

  public void doLayout() { restore(); }

  public int getIndex() {
    return index;
  }

  public LinkedItemList getResults() {
    return results;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean b) {
    enabled = b;
  }

  void setResults(LinkedItemList list) {
    results = list;
  }
}
