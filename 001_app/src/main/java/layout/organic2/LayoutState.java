package layout.organic2;

import app.util.Random2;

/**
 * Stores the current algorithm state,
 * such as the start time, the size factor, or the iteration count.
 */
public class LayoutState {
    private Random2 random;
    private long startTime;
    private LayoutGraph graphContext;
    private OrganicLayouter2 owner;
    private int stepCount;
    private double sizeFactor;

    LayoutState(LayoutGraph graphContext, OrganicLayouter2 owner) {
        this(graphContext, owner, true);
    }

    LayoutState(LayoutGraph graphContext, OrganicLayouter2 owner, boolean useFixedSeed) {
        this.graphContext = graphContext;
        this.owner = owner;
        // The start time is taken when the state is created, before the initializers run, so the
        // elapsed time includes them.
        startTime = System.currentTimeMillis();
        if (useFixedSeed) {
            // The constant seed makes the random sequence, and so the node swaps, repeatable.
            random = new Random2(1337L);
        } else {
            random = new Random2();
        }
    }

    OrganicLayouter2 getOwner() {
        return owner;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getSizeFactor() {
        return sizeFactor;
    }

    void setSizeFactor(double sizeFactor) {
        this.sizeFactor = sizeFactor;
    }

    public LayoutData getGraph() {
        return graphContext;
    }

    public LayoutData getLayoutData() { return getGraph(); }

    void setGraphContext(LayoutGraph graphContext) {
        this.graphContext = graphContext;
    }

    public int getStepCount() {
        return stepCount;
    }

    void setStepCount(int i) {
        stepCount = i;
    }

    public Random2 getRandom() {
        return random;
    }

    LayoutGraph getGraphContextInternal() {
        return graphContext;
    }

    /** Returns the number of milliseconds spent in the layout iteration cycle. */
    public long getElapsedTime() {
        // Measured from construction, not from the first step.
        return System.currentTimeMillis() - startTime;
    }

    /** Returns the current edge length constraint. */
    public double getEdgeLength() {
        // Read from the owner on each call, so changing the owner's settings during a run takes
        // effect at once.
        return owner.getEdgeLength();
    }

    /** Returns the current node distance constraint. */
    public double getNodeDistance() {
        return owner.getNodeDistance();
    }
}
