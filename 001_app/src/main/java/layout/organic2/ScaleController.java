package layout.organic2;

/**
 * A variation of StepCriterion that uses a scale
 * factor to vary the underlying termination criteria.
 */
public class ScaleController extends StepCriterion {

    private double scale;

    public ScaleController() {
        // Long.MAX_VALUE effectively removes the time limit, so only the scaled thresholds end the
        // run.
        setMaxTime(Long.MAX_VALUE);    // effectively no time limit
        setScale(1);
    }

    public double getScale() {
        return scale;
    }

    /**
     * Set the scale value to a value between 0.0 and 1.0, which
     * alters the threshold and the minimum improvement.
     * Both values fall as the scale value increases.
     */
    public void setScale(double scale) {
        this.scale = scale;
        updateThresholds(scale);
    }

    private void updateThresholds(double scale) {
        double minThreshold = 0.02;
        double maxThreshold = 0.5;
        double range = maxThreshold - minThreshold;
        // Linear map from scale to threshold: scale 0 gives 0.5, scale 1 gives 0.02, scale 0.5
        // gives 0.26. The method does not clamp, so a scale above 1 yields a value below 0.02.
        setThreshold(maxThreshold - (range * scale));

        double minImprovement = 0.02;
        double maxImprovement = 0.2;
        range = maxImprovement - minImprovement;
        // Same mapping for the minimum improvement: scale 0 gives 0.2, scale 1 gives 0.02, scale
        // 0.5 gives 0.11.
        setMinimumImprovement(maxImprovement - (range * scale));
    }

}//class ScaleController
