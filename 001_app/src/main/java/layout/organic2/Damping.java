package layout.organic2;

/**
 * A layout step whose correction depends on the proportions of
 * the layout.
 */
class Damping implements LayoutStep {

    private double coefficient;

    Damping(double coefficient) {
        this.coefficient = coefficient;
    }

    Damping() {
        this(0.2);
    }

    /**
     * Compute the correction vector: the accumulated vector is scaled
     * by the step size in x and by its inverse in y.
     */
    public Position evaluate(NodeInfo node, LayoutState info, MutablePoint3D point) {
        Position m1 = node.getMetrics();
        double size = computeStepSize(info);
        // A zero maxY, a zero spacing or tiny factors would make the y division blow up, so these
        // cases leave the point unchanged.
        if (Double.isNaN(size) || Double.isInfinite(size) || size < 1e-7) {
            return point;
        }
        m1.accumulate(info.getGraph().getCenter(), point);
        double direction = point.getX() * size - point.getX();
        double angle = point.getY() / size - point.getY();
        point.setCoordinates(direction, angle, 0);
        return point;
    }

    public void setCoefficient(double coefficient) {
        this.coefficient = coefficient;
    }

    public void setValue(double coefficient) { setCoefficient(coefficient); }

    public double getCoefficient() {
        return coefficient;
    }

    double computeStepSize(LayoutState info) {
        double size = info.getGraph().getMaxY() / info.getGraph().getSpacing();
        double result = coefficient / size;
        return Math.sqrt(result);
    }

}
