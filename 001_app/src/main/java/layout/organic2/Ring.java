/*
 * Computes a pull of one node towards an anchor point, in the x-y plane only. No force arises
 * inside the inner radius, which is threshold minus stiffness. Beyond it the force points at the
 * anchor and grows linearly with the overshoot.
 */
package layout.organic2;

/**
 * Pulls a node towards an anchor position as soon as its distance to the
 * anchor exceeds the threshold reduced by the stiffness.
 */
public class Ring implements LayoutStep {
  
  public Ring() {
  }
  
  public Ring(Position anchor, double stiffness, double threshold) {
    this.stiffness = stiffness;
    this.threshold = threshold;
    this.anchor = anchor;
  }
  
  public double getStiffness() {
    return stiffness;
  }
  
  public void setStiffness(double stiffness) {
    this.stiffness = stiffness;
  }
  
  public double getThreshold() {
    return threshold;
  }
  
  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }
  
  public Position getAnchor() {
    return anchor;
  }
  
  public void setAnchor(Position anchor) {
    this.anchor = anchor;
  }

  public void setCenter(Position anchor) { setAnchor(anchor); }

  public void setOuterRadius(double threshold) { setThreshold(threshold); }

  public void setInnerRadius(double stiffness) { setStiffness(stiffness); }
  
  public Position evaluate(NodeInfo node, LayoutState state, MutablePoint3D target) {
    final Position metrics = node.getMetrics();
    final double dx = anchor.getCount() - metrics.getCount();
    final double dy = anchor.getNorm() - metrics.getNorm();
    final double dr = Math.sqrt(dx * dx + dy * dy);
    final double innerRadius = threshold - stiffness;
    // A non-positive stiffness or inner radius turns the force off. In that case, and inside the
    // radius, target is returned with whatever values it already holds.
    if (stiffness <= 0 || innerRadius <= 0 || dr < innerRadius) {
      // node in area around center
    } else {
      // Example: threshold 100 and stiffness 20 give an inner radius of 80. A node 120 away gets
      // (120 - 80) / 20 = 2, which is a force of length 2 towards the anchor.
      final double r = (dr - innerRadius) / stiffness;
      final double fx = dx / dr * r;
      final double fy = dy / dr * r;
      target.setX(fx);
      target.setY(fy);
      target.setZ(0);
    }
    return target;
  }
  
  private double stiffness = 0;
  private double threshold = 0;
  private Position anchor = new Point3D();
}
