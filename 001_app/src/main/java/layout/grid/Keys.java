package layout.grid;

/**
 * The settings that an orthogonal layout hands to its pipeline. LAYER_KEY is the key of the
 * layer of each node. The pipeline reads the spacing and the active flag; the labels on top, port
 * side, grid mode and routing mode are only stored, as nothing in the project reads them.
 */
public class Keys {

  public static final Object LAYER_KEY = "layout.grid.Keys.LAYER_KEY";

  private boolean labelsOnTop = false;
  private int spacing = 20;
  private short portSide = 0;
  private short gridMode = 0;
  private short routingMode = 0;
  private boolean active = false;

  public void setLabelsOnTop(boolean labelsOnTop) {
    this.labelsOnTop = labelsOnTop;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public int getSpacing() {
    return spacing;
  }

  public void setPortSide(short portSide) {
    this.portSide = portSide;
  }

  public void setGridMode(short gridMode) {
    this.gridMode = gridMode;
  }

  public void setRoutingMode(short routingMode) {
    this.routingMode = routingMode;
  }

  /**
   * Only active settings replace the pipeline's own.
   */
  public void setActive(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }
}
