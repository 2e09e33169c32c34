package layout.organic2;

/**
 * A variation of StepCriterion that uses a scale
 * factor to vary the underlying termination criteria.
 */
public class ScaleController extends StepCriterion implements ComponentContributor {

    private double scale;
    private OrganicLayouter2 owner;
    private boolean seeded;
    private long seed;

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

    /**
     * Becomes the stop criterion of the layouter, and seeds the random numbers of its layouts
     * once a seed is set.
     */
    public void addComponents(OrganicLayouter2 layouter) {
        this.owner = layouter;
        layouter.setStopCriterion(this);
        layouter.addInitializer(new Initializer() {
            public void initialize(LayoutState state, LayoutGraph graph) {
                if (seeded) {
                    state.getRandom().setSeed(seed);
                }
            }
        });
    }

    public void setSeed(long seed) {
        this.seed = seed;
        this.seeded = true;
    }

    /**
     * Returns the milliseconds since the current or last layout of the layouter started.
     */
    public long getElapsedTime() {
        return owner == null || owner.getLayoutState() == null ? 0 : owner.getLayoutState().getElapsedTime();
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
