package layout.organic;

import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import app.layout.LayoutGraph;
import layout.organic2.BoundsFitter;
import layout.organic2.EllipseContainment;
import layout.organic2.Initializer;
import layout.organic2.LayoutStep;
import layout.organic2.OrganicLayouter2;
import layout.organic2.RegionConstraint;

/**
 * Abstract class that describes a possible output restriction of an
 * organic layout. A restriction constrains the area into which the layout
 * tries to arrange the nodes of the diagram.
 * Factory methods create rectangular, circular and elliptical cages and
 * aspect ratio restrictions. Additionally an empty OutputRestriction is
 * available, called NONE.
 */
public abstract class OutputRestriction {
  /**
   * Called before applyBefore on every doLayout, so the shared region constraint is set first.
   */
  abstract void applyTo(final OrganicLayouter2 layouter);

  /**
   * No-op by default; only the cage restrictions register handlers here and remove them in
   * applyAfter.
   */
  void applyBefore(final OrganicLayouter2 layouter, final LayoutGraph graph) {
  }

  void applyAfter(final OrganicLayouter2 layouter, final LayoutGraph graph) {
  }

  /**
   * Returns the region constraint registered with the given layouter, registering a new one if none exists.
   */
  RegionConstraint getShapeGroup(final OrganicLayouter2 layouter) {
    // Reuses the first RegionConstraint already registered, so repeated applyTo calls never add a
    // second one and every restriction works on the same group.
    for (final Iterator iterator = layouter.getStepListeners().iterator(); iterator.hasNext();) {
      final LayoutStep step = (LayoutStep) iterator.next();
      if (step instanceof RegionConstraint) {
        return (RegionConstraint) step;
      }
    }

    final RegionConstraint group = new RegionConstraint();
    layouter.addStepListener(group);
    return group;
  }

  /**
   * Instances are only created by the factory methods of this class.
   */
  private OutputRestriction() {
  }

  /**
   * a rectangular cage, especially suitable for simple, grid-like graphs
   * @param x the x coordinate of the rectangle's top left corner
   * @param y the y coordinate of the rectangle's top left corner
   * @param w the rectangle's width
   * @param h the rectangle's height
   * @return an OutputRestriction object
   * @see #circle(double,double,double)
   * @see #ellipse(double,double,double,double)
   */
  public static OutputRestriction rectangle(final double x, final double y, final double w, final double h) {
    return new OutputRestriction() {
      // The same BoundsFitter is registered both as pre-step handler and as finalizer.
      private Initializer initializer = new BoundsFitter(new Rectangle2D.Double(x, y, w, h));

      void applyTo(final OrganicLayouter2 layouter) {
        getShapeGroup(layouter).constrainToRectangle(x, y, w, h);
      }

      @Override
      void applyBefore(final OrganicLayouter2 layouter, final LayoutGraph graph) {
        // Removed again in applyAfter; both calls must stay paired.
        layouter.addPreStepHandler(initializer);
        layouter.addFinalizer(initializer);
      }

      @Override
      void applyAfter(final OrganicLayouter2 layouter, final LayoutGraph graph) {
        layouter.removePreStepHandler(initializer);
        layouter.removeFinalizer(initializer);
      }

      @Override
      public String toString() {
        return "Rectangular Cage OutputRestriction x:" + x + " y:" + y + " w:" + w + " h:" + h;
      }
    };
  }

  /**
   * a circular cage, especially suitable for radial and circular layouts
   * @param x the center of the circle in x direction
   * @param y the center of the circle in y direction
   * @param radius the radius of the circle
   * @return an OutputRestriction object
   * @see #rectangle(double,double,double,double)
   * @see #ellipse(double,double,double,double)
   */
  public static OutputRestriction circle(final double x, final double y, final double radius) {
    return new OutputRestriction() {
      // Bounding square of the circle, e.g. center (50, 50), radius 20 gives rectangle (30, 30,
      // 40, 40).
      private Initializer boundsFitter = new BoundsFitter(new Rectangle2D.Double(x - radius,
          y - radius, radius * 2,
          radius * 2));
      // Equal radii make the ellipse containment a circle; it is used as finalizer instead of the
      // bounds fitter.
      private Initializer containment = new EllipseContainment(x, y, radius, radius);

      void applyTo(final OrganicLayouter2 layouter) {
        getShapeGroup(layouter).constrainToCircle(x, y, radius);
      }

      @Override
      void applyBefore(final OrganicLayouter2 layouter, final LayoutGraph graph) {
        layouter.addPreStepHandler(boundsFitter);
        layouter.addFinalizer(containment);
      }

      @Override
      void applyAfter(final OrganicLayouter2 layouter, final LayoutGraph graph) {
        layouter.removePreStepHandler(boundsFitter);
        layouter.removeFinalizer(containment);
      }

      @Override
      public String toString() {
        return "Circular Cage OutputRestriction center x:" + x + " center y:" + y + " radius:"
            + radius;
      }
    };
  }

  /**
   * a elliptical cage, especially suitable for circular layouts in non-square drawing canvases
   * @param x the top left coordinates of the surrounding rectangle of the area (x direction)
   * @param y the top left coordinates of the surrounding rectangle of the area (y direction)
   * @param w the width of the surrounding rectangle of the area (x direction)
   * @param h the height of the surrounding rectangle of the area (y direction)
   * @return an OutputRestriction object
   * @see #rectangle(double,double,double,double)
   * @see #circle(double,double,double)
   */
  public static OutputRestriction ellipse(final double x, final double y, final double w, final double h) {
    return new OutputRestriction() {
      private Initializer boundsFitter = new BoundsFitter(new Rectangle2D.Double(x, y, w, h));
      // Containment takes center and half axes, e.g. (0, 0, 200, 100) gives center (100, 50) with
      // radii 100 and 50.
      private Initializer containment = new EllipseContainment(x + w * 0.5, y + h * 0.5, w * 0.5, h * 0.5);

      void applyTo(final OrganicLayouter2 layouter) {
        // Unlike the containment, the constraint gets the bounding box itself.
        getShapeGroup(layouter).constrainToEllipse(x, y, w, h);
      }

      @Override
      void applyBefore(final OrganicLayouter2 layouter, final LayoutGraph graph) {
        layouter.addPreStepHandler(boundsFitter);
        layouter.addFinalizer(containment);
      }

      @Override
      void applyAfter(final OrganicLayouter2 layouter, final LayoutGraph graph) {
        layouter.removePreStepHandler(boundsFitter);
        layouter.removeFinalizer(containment);
      }

      @Override
      public String toString() {
        return "Elliptical Cage OutputRestriction x:" + x + " y:" + y + " width:" + w + " height:"
            + h;
      }
    };
  }

  /**
   * a variable aspect ratio, suitable for openly placed graphs. Influences
   * the aspect ratio of the resulting layout, e.g. to fit a given drawing canvas
   * @param ratio the aspect ratio
   * @return an OutputRestriction object
   * @see #rectangle(double,double,double,double)
   * @see #circle(double,double,double)
   * @see #ellipse(double,double,double,double)
   */
  public static OutputRestriction aspectRatio(final double ratio) {
    return new OutputRestriction() {
      void applyTo(final OrganicLayouter2 layouter) {
        // The ratio is handed to setDamping of the shared group; no handlers are added before or
        // after layout.
        getShapeGroup(layouter).setDamping(ratio);
      }

      @Override
      public String toString() {
        return "Aspect Ratio OutputRestriction " + String.valueOf(ratio);
      }
    };
  }

  /**
   * No constraints are applied
   * @see #rectangle(double,double,double,double)
   * @see #circle(double,double,double)
   * @see #ellipse(double,double,double,double)
   * @see #aspectRatio(double)
   */
  public static final OutputRestriction NONE = new OutputRestriction() {
    void applyTo(final OrganicLayouter2 layouter) {
      // Clears whatever constraint an earlier restriction left on the shared group.
      getShapeGroup(layouter).clearConstraint();
    }

    @Override
    public String toString() {
      return "OutputRestriction.NONE";
    }
  };
}
