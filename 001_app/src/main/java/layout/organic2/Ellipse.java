/*
 * Computes a restoring force that pulls a node towards a target position once the node lies
 * outside a scaled ellipse. Inside the ellipse, or when the parameters leave no band, the force
 * passed in is returned untouched. The setters named after centre and radii only forward:
 * setCenter to the target, setRadiusX to length, setRadiusY to stiffness and setCenterY to factor.
 */
package layout.organic2;

/**
 * Pulls a node back towards the target point once it lies outside an
 * ellipse around it. The ellipse is given by the length, the stiffness and
 * the ratio of factor to length that scales the y axis.
 */
public class Ellipse implements LayoutStep {

    private double stiffness = 0;
    private double length = 0;
    private double factor = 0;
    private Position target = new Point3D();

    public Ellipse() {
    }

    public Ellipse(Position target, double stiffness, double length, double factor) {
        this.stiffness = stiffness;
        this.length = length;
        this.factor = factor;
        this.target = target;
    }

    public double getStiffness() {
        return stiffness;
    }

    public void setStiffness(double value) {
        stiffness = value;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double value) {
        length = value;
    }

    public double getFactor() {
        return factor;
    }

    public void setFactor(double value) {
        factor = value;
    }

    public Position getTarget() {
        return target;
    }

    public void setTarget(Position value) {
        target = value;
    }

    public void setCenter(Position value) { setTarget(value); }

    public void setRadiusX(double value) { setLength(value); }

    public void setRadiusY(double value) { setStiffness(value); }

    public void setCenterY(double value) { setFactor(value); }

    public Position evaluate(NodeInfo nodeInfo, LayoutState layoutState, MutablePoint3D force) {
        Position metrics = nodeInfo.getMetrics();
        // The y difference is divided by ratio before the distance is taken, and the y force is
        // multiplied by it again afterwards, so y distances are stretched by length / factor.
        double ratio = factor / length;
        double dx = target.getCount() - metrics.getCount();
        double dy = (target.getNorm() - metrics.getNorm()) / ratio;
        double d = Math.sqrt(dx * dx + dy * dy);
        double natural = length - stiffness;
        if (stiffness <= 0 || natural <= 0 || d < natural) {
            return force;
        }

        // Worked example: length 10, stiffness 4 and factor 5 give ratio 0.5 and natural 6. A node
        // 8 units left of the target gives dx 8 and d 8, so s = (8 - 6) / 4 = 0.5, fx = 0.5 and fy
        // = 0.
        double s = (d - natural) / stiffness;
        double fx = dx / d * s;
        double fy = dy / d * s * ratio;
        force.setX(fx);
        force.setY(fy);
        force.setZ(0);
        return force;
    }
}
