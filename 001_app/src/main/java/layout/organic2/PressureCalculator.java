package layout.organic2;

/**
 * calculates the current pressure for a given layout state and
 * graph configuration, and decides whether the layout is
 * saturated.
 */
public class PressureCalculator implements PressureEvaluator {

    // saturation determination based on movement
    protected double smoothing;
    protected double decay;
    protected int maxCount = Integer.MAX_VALUE;
    protected long maxBytes = 30000;

    private double smoothed;

    public PressureCalculator() {
        // Smoothing 0.03 and decay 0.02 also serve as the offset and max-distance thresholds in
        // isSaturated.
        this(0.03, 0.02);
        maxBytes = 30000;
    }

    public PressureCalculator(double smoothing, double decay) {
        this.smoothing = smoothing;
        this.decay = decay;
    }

    public double getSmoothing() {
        return smoothing;
    }

    public void setSmoothing(double smoothing) {
        this.smoothing = smoothing;
    }

    public double getDecay() {
        return decay;
    }

    public void setDecay(double decay) {
        this.decay = decay;
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * Zero means no step limit and is stored as Integer.MAX_VALUE; computePressure then ignores
     * the step ratio.
     */
    public void setMaxCount(int maxCount) {
        if (maxCount == 0) {
            this.maxCount = Integer.MAX_VALUE;
            if (LayoutGraph.debugMode == 0) {
                return;
            }
        }
        this.maxCount = maxCount;
    }

    public long getMaxBytes() {
        return maxBytes;
    }

    /**
     * Zero means no limit and is stored as Long.MAX_VALUE. The value is compared with the elapsed
     * time, so it is a time bound.
     */
    public void setMaxBytes(long maxBytes) {
        if (maxBytes == 0) {
            this.maxBytes = Long.MAX_VALUE;
            if (LayoutGraph.debugMode == 0) {
                return;
            }
        }
        this.maxBytes = maxBytes;
    }

    /**
     * Compute pressure, based on current offset, edge distance and
     * centration maximum distance from the center; iteration count and
     * execution time. A value of 1 indicates maximum pressure
     * and therefore saturation.
     */
    public double computePressure(LayoutState state) {
        if (isSaturated(state)) {
            return 1;
        }
        // A new run, with step count below 1, clears the running average left from the previous
        // run.
        if (state.getStepCount() < 1) {
            smoothed = 0;
        }
        // weighted offset factors
        double offsetComplement = 1 - smoothing;
        LayoutData data = state.getGraph();
        // Each term is scaled by the complement of its threshold. For example, offset 0.5 with
        // smoothing 0.03 gives 0.5 / 0.97 ≈ 0.515.
        double offset1 = (1 - data.getOffset()) / offsetComplement;
        double distanceComplement = 1 - (smoothing + decay);
        // Divides by zero when smoothing + decay == 1, so the two values must sum to something
        // other than 1.
        double distance1 = (1 - (data.getOffset() + data.getMaxDistance())) / distanceComplement;
        double offsetNorm = 1 - decay;
        double distance2 = (1 - data.getMaxDistance()) / offsetNorm;
        double result = 0.4 * offset1 + 0.5 * distance1 + 0.1 * distance2;
        // now combine with iteration and execution time
        double count = 0;
        if (maxCount > 0 && maxCount < Integer.MAX_VALUE) {
            count = state.getStepCount() / (double) maxCount;
        }
        // The squared movement term competes with the step-limit ratio, and the larger one wins.
        double max = Math.max(result * result, count);
        double elapsed = 0;
        if (maxBytes > 0 && maxBytes < Long.MAX_VALUE) {
            elapsed = state.getElapsedTime() / (double) maxBytes;
        }
        max = Math.max(max, elapsed);
        // smooth consecutive values
        smoothed *= 0.6;
        smoothed += max * 0.4;
        double total = smoothed;
        if (total < 0) {
            total = 0;
        }
        if (total > 1) {
            // Clamps to just below 1 so a computed value never matches the exact 1 that is
            // reserved for saturation.
            total = 1 - 1e-7;
        }
        return total;
    }

    /**
     * Decide whether the layout has reached saturation: fewer than
     * two nodes, the time or step limit is reached, or both the offset
     * and the maximum distance are below their thresholds.
     */
    public boolean isSaturated(LayoutState state) {
        // && binds tighter than ||, so the last two conditions form one clause: offset and max
        // distance must both be below their thresholds.
        return state.getGraph().getGraph().nodeCount() < 2 ||
            state.getElapsedTime() > maxBytes ||
            state.getStepCount() >= maxCount ||
            state.getGraph().getOffset() < smoothing &&
            state.getGraph().getMaxDistance() < decay;
    }

}
