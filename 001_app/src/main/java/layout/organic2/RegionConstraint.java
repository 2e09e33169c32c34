/*
 * Keeps nodes within a region by delegating to a single active step: an Annealer wrapping one of
 * the reusable shape or damping objects. Each constrain method reconfigures its shape in place and
 * replaces the active step, so only the latest call applies. setDamping also replaces it, and
 * clearConstraint removes it.
 */
package layout.organic2;

public class RegionConstraint implements LayoutStep
{
    private LayoutStep layouter;
    private Damping damping;
    private BoundingBox bounds;
    private Ellipse ellipse;
    private Ring ring;
    public void setDamping(double value)
    {
        damping.setValue(value);
        // Replaces any region constraint set earlier with the annealed damping step.
        Annealer annealer = new Annealer(damping, Annealer.MODE_LINEAR, 0.0D, 1000D);
        annealer.setFactor(0.10000000000000001D);
        layouter = annealer;
    }

    public void constrainToRectangle(double x, double y, double width, double height)
    {
        // Non-positive sizes are rejected before any state changes.
        if(width <= 0.0D || height <= 0.0D)
        {
            throw new IllegalArgumentException("Width and height must be > 0");
        } else
        {
            // The margin is a third of the shorter side, clamped to [10, 50]: 300x90 gives 30 and
            // bounds (x-30, y-30, 360, 150).
            double margin = Math.max(10D, Math.min(50D, Math.min(width, height) / 3D));
            bounds.setBounds(x - margin, y - margin, width + 2D * margin, height + 2D * margin);
            bounds.setMargin(margin);
            Annealer annealer = new Annealer(bounds, Annealer.MODE_EXPONENTIAL, 0.0D, 1.0D);
            annealer.setFactor(1.0D);
            layouter = annealer;
            return;
        }
    }

    public void constrainToCircle(double x, double y, double radius)
    {
        if(radius <= 0.0D)
        {
            throw new IllegalArgumentException("Radius must be > 0");
        } else
        {
            // Radius 60 gives margin 20, an outer radius of 80 and an inner radius of 20.
            double margin = Math.max(10D, Math.min(50D, radius / 3D));
            ring.setCenter(new Point3D(x, y, 0.0D));
            ring.setOuterRadius(radius + margin);
            ring.setInnerRadius(margin);
            Annealer annealer = new Annealer(ring, Annealer.MODE_EXPONENTIAL, 0.0D, 1.0D);
            annealer.setFactor(1.0D);
            layouter = annealer;
            return;
        }
    }

    public void clearConstraint()
    {
        layouter = null;
    }

    public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate, MutablePoint3D mutablepoint3d)
    {
        // Without an active constraint, the incoming point is returned as is.
        if(layouter != null)
            return layouter.apply(nodeinfo, layoutstate, mutablepoint3d);
        else
            return mutablepoint3d;
    }

    public void constrainToEllipse(double x, double y, double width, double height)
    {
        if(width <= 0.0D || height <= 0.0D)
        {
            throw new IllegalArgumentException("width and height must be > 0");
        } else
        {
            // Same margin rule as the rectangle, taken from a third of each side.
            double margin = Math.max(10D, Math.min(50D, Math.min(width / 3D, height / 3D)));
            ellipse.setRadiusY(margin);
            ellipse.setCenter(new Point3D(x + width * 0.5D, y + height * 0.5D, 0.0D));
            ellipse.setRadiusX(width * 0.5D - margin);
            ellipse.setCenterY(height * 0.5D - margin);
            Annealer annealer = new Annealer(ellipse, Annealer.MODE_EXPONENTIAL, 0.0D, 1.0D);
            annealer.setFactor(1.0D);
            layouter = annealer;
            return;
        }
    }

    public RegionConstraint()
    {
        damping = new Damping(1.0D);
        // The shape objects are created once and reused, and each constrain call reconfigures them
        // in place.
        bounds = new BoundingBox(0.0D, 0.0D, 500D, 500D, 50D);
        ellipse = new Ellipse();
        ring = new Ring();
    }
}
