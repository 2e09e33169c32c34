package layout.organic2;

/**
 * A stop criterion based on the offset of the current graph context,
 * the step count and the elapsed time.
 */
public class StepCriterion implements PressureEvaluator {
    protected double threshold;
    protected double minimumImprovement;
    protected int maxSteps = Integer.MAX_VALUE;
    protected long maxTime = Long.MAX_VALUE;

    public StepCriterion() {
        this(0.05, 0.03);
    }

    public StepCriterion(double threshold, double improvement) {
        this.threshold = threshold;
        this.minimumImprovement = improvement;
    }

    /** Returns the offset threshold. */
    public double getThreshold() {
        return threshold;
    }

    /**
     * Sets the offset threshold for this criterion.
     * The threshold and the minimum improvement provide a
     * mechanism to recognize that the iteration process won't
     * produce better layout results.
     */
    public void setThreshold(double value) {
        this.threshold = value;
    }

    /**
     * Returns the minimum improvement.
     */
    public double getMinimumImprovement() {
        return minimumImprovement;
    }

    /**
     * Sets the minimum improvement. This value is evaluated only
     * if the offset is lower than the threshold.
     */
    public void setMinimumImprovement(double value) {
        this.minimumImprovement = value;
    }

    /**
     * Returns the maximum required number of steps.
     *
     * @return <code>Integer.MAX_VALUE</code> if not specified otherwise
     */
    public int getMaxSteps() {
        return maxSteps;
    }

    /**
     * Specifies the maximum number of steps to perform.
     * If no maximum is needed, the value should be set to 0.
     */
    public void setMaxSteps(int maxSteps) {
        // A value of 0 means no limit and is stored as Integer.MAX_VALUE. Other values, including
        // negative ones, are stored as given.
        if (maxSteps == 0) {
            this.maxSteps = Integer.MAX_VALUE;
        } else {
            this.maxSteps = maxSteps;
        }
    }

    /**
     * Returns the maximum number of milliseconds to spend
     * in the layout iteration cycle.
     *
     * @return <code>Long.MAX_VALUE</code> if not specified otherwise
     */
    public long getMaxTime() {
        return maxTime;
    }

    /**
     * Sets the maximum number of milliseconds to spend in
     * the layout iteration cycle. If no maximum is needed,
     * the value should be set to 0.
     */
    public void setMaxTime(long milliSecs) {
        // A value of 0 means no limit and is stored as Long.MAX_VALUE.
        if (milliSecs == 0) {
            this.maxTime = Long.MAX_VALUE;
        } else {
            this.maxTime = milliSecs;
        }
    }

    /**
     * Returns progress in the range 0 to 1: the largest of the offset, step and time progress. It
     * returns exactly 1 only when the criterion has finished.
     */
    public double computePressure(LayoutState state) {
        if (isFinished(state)) {
            return 1;
        }

        // Maps the offset to the range above the threshold. For example, threshold 0.05 and offset
        // 0.525 give 0.475 / 0.95 = 0.5, so the progress is 0.5.
        double offset = ((state.getGraph()).getOffset() - threshold) / (1 - threshold);
        // get the progress reported by the offset
        double offsetLimit = 1 - offset;
        // get the progress reported by the
        // step count
        double stepLimit = 0;
        // Step progress only counts when a limit is set; for example, step 30 of 100 gives 0.3.
        if (maxSteps > 0 && maxSteps < Integer.MAX_VALUE) {
            stepLimit = (double) state.getStepCount() / maxSteps;
        }
        offsetLimit = Math.max(offsetLimit, stepLimit);
        // get the progress
        // reported by the elapsed time
        double timeLimit = 0;
        if (maxTime > 0 && maxTime < Long.MAX_VALUE) {
            timeLimit = (double) state.getOwner().elapsedTime() / maxTime;
        }
        offsetLimit = Math.max(offsetLimit, timeLimit);
        // return the size factor
        if (offsetLimit < 0) {
            offsetLimit = 0;
        }
        // Capped just below 1, so while the criterion has not finished the size factor never
        // reaches 1.
        if (offsetLimit > 1) {
            offsetLimit = 0.9999999;
        }
        return offsetLimit;
    }

    public boolean isSaturated(LayoutState state) {
        // The && binds tighter than ||, so the offset and improvement tests must both pass
        // together. Any graph with fewer than two nodes counts as finished.
        return (state.getGraph()).getGraph().getNodeCount() < 2
                || state.getOwner().elapsedTime() > maxTime
                || state.getStepCount() >= maxSteps
                || (state.getGraph()).getOffset() < threshold
                && (state.getGraph()).getMaxDistance() < minimumImprovement;
    }
}
