/*
 * Turns an offset along one side of a node and a margin outside it into a point; getOffsetX and
 * getOffsetY work relative to the node centre, and getPoint adds that centre. Side 0 lies beyond
 * the smallest y, side 1 beyond the largest x, side 2 beyond the largest y and side 3 beyond the
 * smallest x.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.layout.NodeLayout;

// Offsets that are mapped onto one of the sides 0 to 3 of the border of a
// node; reversed flips the direction along the side.
class BorderPortPlacer extends LayerSpacing {
  protected int side = 0;
  protected boolean reversed = false;
  protected NodeLayout placer;

  public BorderPortPlacer(NodeLayout np, int side, boolean reversed) {
    this.placer = np;
    this.side = side;
    this.reversed = reversed;
  }

  /**
   * Without reversed, offset runs from smaller to larger x on side 0 and the other way on side 2;
   * reversed starts from the opposite corner. Sides 1 and 3 put x margin outside the vertical
   * edge, and any side outside 0 to 3 throws.
   */
  public double getOffsetX(double offset, double margin) {
    if (reversed) {
      switch (side) {
        case 0:
          return -offset + placer.getWidth() * 0.5d;
        case 1:
          return margin + placer.getWidth() * 0.5d;
        case 2:
          return offset + placer.getWidth() * -0.5d;
        case 3:
          return -margin + placer.getWidth() * -0.5d;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    switch (side) {
      case 0:
        return offset + placer.getWidth() * -0.5d;
      case 1:
        return margin + placer.getWidth() * 0.5d;
      case 2:
        return -offset + placer.getWidth() * 0.5d;
      case 3:
        return -margin + placer.getWidth() * -0.5d;
      default:
        throw new RuntimeException("Cannot be!");
    }
  }

  /**
   * Mirrors getOffsetX: sides 0 and 2 place y by margin, and sides 1 and 3 run offset along the
   * edge, from smaller to larger y on side 1 unless reversed.
   */
  public double getOffsetY(double offset, double margin) {
    if (reversed) {
      switch (side) {
        case 0:
          return -margin + placer.getHeight() * -0.5d;
        case 1:
          return -offset + placer.getHeight() * 0.5d;
        case 2:
          return margin + placer.getHeight() * 0.5d;
        case 3:
          return offset + placer.getHeight() * -0.5d;
        default:
          throw new RuntimeException("Cannot be!");
      }
    }

    switch (side) {
      case 0:
        return -margin + placer.getHeight() * -0.5d;
      case 1:
        return offset + placer.getHeight() * -0.5d;
      case 2:
        return margin + placer.getHeight() * 0.5d;
      case 3:
        return -offset + placer.getHeight() * 0.5d;
      default:
        throw new RuntimeException("Cannot be!");
    }

  }

  /**
   * Example: width 40, height 30, side 1, offset 5 and margin 2 give offsets 22 and -10, so the
   * point is x + 42, y + 5.
   */
  public Point getPoint(double offset, double margin) {
    return new Point(placer.getX() +
                     placer.getWidth() * 0.5d +
                     getOffsetX(offset, margin),
                     placer.getY() +
                     placer.getHeight() *
                     0.5d + getOffsetY(offset, margin));
  }

}
