package y.geometry;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;

/**
 * A position that can be moved, kept as a box of no size centered at it, so a label model can
 * take it as the place of a label.
 */
public class MovablePoint extends BoundsBox {

  public MovablePoint(Point p) {
    super(p, new Rect(0, 0));
  }

  public void moveBy(double dx, double dy) {
    shift(dx, dy);
  }
}
