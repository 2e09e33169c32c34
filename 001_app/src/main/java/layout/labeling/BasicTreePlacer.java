package layout.labeling;

/**
 * Places the children of a node in turn right and left of a vertical bus below it.
 */
public class BasicTreePlacer extends Sorting {

  public BasicTreePlacer() {
    this(Matrix2D.IDENTITY);
  }

  public BasicTreePlacer(Matrix2D orientation) {
    super(orientation);
    setSortMode((byte) 3);
    setPlacementMode((byte) 3);
    setSiblingSpacing(spacing);
    setLevelSpacing(spacing);
  }

  /**
   * Whether the parent is centered over its children; otherwise it stays where the bus leaves it.
   */
  public void setCentered(boolean centered) {
    setPlacementMode(centered ? (byte) 3 : (byte) 2);
  }

  /**
   * Sets the distance between the bus and the children.
   */
  public void setHorizontalGap(double gap) {
    horizontalGap = gap;
  }

  /**
   * Sets the distance between the children on one side of the bus.
   */
  public void setVerticalGap(double gap) {
    verticalGap = gap;
  }

  /**
   * Sets the distance between the parent and its first children.
   */
  public void setSpacing(double spacing) {
    super.setSpacing(spacing);
    setLevelSpacing(spacing);
  }
}
