package layout.organic2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.layout.BaseLayouter;
import app.layout.LayoutUtils;
import layout.organic.OrganicLayouter;
import app.tree.AlgorithmInterruptedException;

/**
 * An organic graph layouter.
 */
public class OrganicLayouter2 extends BaseLayouter {
    /**
     * Holds the same object as the edge length key of the older organic layouter, so both
     * layouters share one key.
     */
    public static final Object DEFAULT_STYLE = OrganicLayouter.edgeLengthKey;
    /**
     * The default value for {@link #setNodeDistance(double) the node distance}.
     */
    public static final double DEFAULT_NODE_DISTANCE = 50;
    /** The default value for {@link #setEdgeLength(double) the edge length}. */
    public static final double DEFAULT_EDGE_LENGTH = 50;
    private List initializers = new ArrayList();
    private List stepListeners = new ArrayList();
    private ForceFunction forceFunction = new DampedForceModel();
    private NodeUpdater nodeMover = new DisplacementMover();
    private PressureEvaluator stopCriterion = new PressureCalculator();
    private AbstractItemHolder placementStrategy = new RandomizedNodeOrder(false);
    private List preStepHandlers = new ArrayList();
    private List finalizers = new ArrayList();
    private List postStepHandlers = new ArrayList();
    private boolean useFixedSeed = true;
    protected LayoutState layoutState;
    private LayoutGraph graphContext;
    private double nodeDistance = DEFAULT_NODE_DISTANCE;
    private double edgeLength = DEFAULT_EDGE_LENGTH;
    private boolean running;
    private List stages = new ArrayList();
    private boolean checkInput = true;
    private boolean normalize;
    private boolean incremental;
    private boolean animated;

    /**
     * Creates a new layouter instance with default settings.
     */
    public OrganicLayouter2() {
        // Passes true, so a layouter made this way always installs the default stage.
        this(true);
    }

    public boolean isCheckInput() {
        return this.checkInput;
    }

    public void setCheckInput(boolean flag) {
        this.checkInput = flag;
    }

    /** Sets the normalize flag. */
    public void setNormalize(boolean flag) {
        this.normalize = flag;
    }

    /** Sets the incremental flag. */
    public void setIncremental(boolean flag) {
        this.incremental = flag;
    }

    /** Sets the animated flag. */
    public void setAnimated(boolean flag) {
        this.animated = flag;
    }

    /**
     * Creates a layouter and defines if the default initializer should be
     * added.
     */
    public OrganicLayouter2(boolean addDefaultInitializer) {
        super();
        // The engine works out the components itself, so it sees the whole graph.
        setComponentLayouterEnabled(false);
        setNormalize(false);
        setIncremental(true);
        if (addDefaultInitializer) {
            addDefaultInitializer();
        }
        this.addInitializer(new NodeSizeInitializer(this));
        addDefaultPostProcessor();
    }

    /**
     * Installs the default components using the
     * {@link #addStage(ComponentContributor) stage mechanism}.
     */
    protected void addDefaultInitializer() {
        addStage(new AbstractLayouter());
    }

    /** Installs the default components. */
    protected void addDefaultPostProcessor() {
        addStage(new PreprocessingStage());
    }

    /**
     * The stage is attached before it is recorded, so it can register initializers and handlers on
     * this layouter during attach.
     */
    public void addStage(ComponentContributor stage) {
        stage.attach(this);
        this.stages.add(stage);
    }

    public void setLayouter(ComponentContributor stage) { addStage(stage); }

    public List getStages() {
        // Read-only view; stages can only be added through addStage, never removed.
        return Collections.unmodifiableList(this.stages);
    }

    /**
     * A graph without nodes is never layoutable.
     */
    public boolean canLayoutCore(app.layout.LayoutGraph graph) {
        return this.hasNodes(graph);
    }

    public boolean hasNodes(app.layout.LayoutGraph graph) {
        return graph.getNodeCount() != 0;
    }

    /** Runs the layouter on the specified graph. */
    public void doLayoutCore(app.layout.LayoutGraph graph) {
        verifyGraph(graph);
        this.graphContext = createGraphContext(graph);
        this.layoutState = createLayoutState();
        runInitializers();
        configureStrategies();
        runPreStepHandlers();
        try {
            running = true;
            int stepCount = 0;
            while (true) {
                // Checked before every step, including the first, so a run can finish with zero
                // steps.
                if (isFinished()) {
                    return;
                }
                // Throws on interruption; the finally block still runs the finalizers and releases
                // the context.
                AlgorithmInterruptedException.checkInterrupted();
                advanceStep(stepCount);
                placementStrategy.place(layoutState);
                runPostStepHandlers();
                onStepEnd();
                stepCount++;
            }
        } finally {
            // Finalizers run first, while the graph context is still live. Releasing the context
            // sets it to null, so getGraphContext returns null after a run.
            runFinalizers();
            finishGraph();
            releaseGraphContext(graph);
            running = false;
        }
    }

    protected void releaseGraphContext(app.layout.LayoutGraph graph) {
        graphContext.release(graph);
        graphContext = null;
    }

    /**
     * Each step sets the step count, then the size factor; the size factor is the stop criterion's
     * progress value in the range 0 to 1.
     */
    protected void advanceStep(int stepCount) {
        layoutState.setStepCount(stepCount);
        layoutState.setSizeFactor(stopCriterion.computeProbability(layoutState));
    }

    protected void onStepEnd() {
    }

    private void runPostStepHandlers() {
        for (int i = 0; i < this.postStepHandlers.size(); i++) {
            Initializer initializer = (Initializer) this.postStepHandlers.get(i);
            initializer.initialize(layoutState, graphContext);
        }
    }

    private void runFinalizers() {
        for (int i = 0; i < this.finalizers.size(); i++) {
            Initializer initializer = (Initializer) this.finalizers.get(i);
            initializer.initialize(layoutState, graphContext);
        }
    }

    private void runPreStepHandlers() {
        for (int i = 0; i < this.preStepHandlers.size(); i++) {
            Initializer initializer = (Initializer) this.preStepHandlers.get(i);
            initializer.initialize(layoutState, graphContext);
        }
    }

    protected boolean isFinished() {
        return stopCriterion.isFinished(this.layoutState);
    }

    /**
     * reset drops the strategy's cached node order, so each run computes it again for the new
     * graph.
     */
    protected void configureStrategies() {
        placementStrategy.setStepListeners(this.stepListeners);
        placementStrategy.setForceFunction(forceFunction);
        placementStrategy.setNodeMover(nodeMover);
        placementStrategy.reset();
    }

    protected void verifyGraph(app.layout.LayoutGraph graph) {
        if (checkInput) {
            LayoutUtils.checkGraph(graph);
        }
    }

    /** Returns the current layout state. */
    public LayoutState getLayoutState() {
        return layoutState;
    }

    LayoutState currentState() {
        return layoutState;
    }

    public long elapsedTime() { return layoutState.getElapsedTime(); }

    /** Sets the layout state used by this layouter. */
    void setLayoutState(LayoutState layoutState) {
        this.layoutState = layoutState;
    }

    /** Finishes the current graph context. */
    protected void finishGraph() {
        this.graphContext.finish();
    }

    /**
     * Creates an internal representation of the layout topology.
     */
    public LayoutGraph createGraphContext(app.layout.LayoutGraph graph) {
        return new LayoutGraph(graph);
    }

    protected void runInitializers() {
        for (int i = 0; i < this.initializers.size(); i++) {
            Initializer initializer = (Initializer) this.initializers.get(i);
            initializer.initialize(layoutState, graphContext);
        }
    }

    /** Creates the internal algorithm state for the current graph context. */
    protected LayoutState createLayoutState() {
        // With the fixed seed, the same graph and settings give the same layout on every run.
        return new LayoutState(graphContext, this, useFixedSeed);
    }

    /**
     * Returns the node distance.
     *
     * @see #setNodeDistance(double)
     */
    public double getNodeDistance() {
        return nodeDistance;
    }

    /**
     * Sets the node distance.
     * The default value is {@link #DEFAULT_NODE_DISTANCE 50}.
     */
    public void setNodeDistance(double l) {
        nodeDistance = l;
    }

    /**
     * Returns the edge length constraint for the edges.
     *
     * @see #setEdgeLength(double)
     */
    public double getEdgeLength() {
        return edgeLength;
    }

    /**
     * Sets the edge length constraint for the edges.
     * The default value is {@link #DEFAULT_EDGE_LENGTH 50}.
     */
    public void setEdgeLength(double l) {
        edgeLength = l;
    }

    public boolean isUseFixedSeed() {
        return useFixedSeed;
    }

    /**
     * Specifies if the internal random number generators should be initialized
     * with a constant seed. The default value is <code>true</code>.
     */
    public void setUseFixedSeed(boolean useSeed) {
        this.useFixedSeed = useSeed;
    }

    public void addStepListener(LayoutStep step) {
        this.stepListeners.add(step);
    }

    public void addAnnealer(LayoutStep step) { addStepListener(step); }

    public List getStepListeners() {
        return Collections.unmodifiableList(stepListeners);
    }

    /**
     * Removes only the first equal entry; an absent listener is ignored. The other remove methods
     * follow the same rule.
     */
    public void removeStepListener(LayoutStep step) {
        int index = stepListeners.indexOf(step);
        if (index < 0) {
            return;
        }
        stepListeners.remove(index);
    }

    public void removeAnnealer(LayoutStep step) { removeStepListener(step); }

    /** Adds a pre-step Initializer. */
    public void addPreStepHandler(Initializer initializer) {
        preStepHandlers.add(initializer);
    }

    public void removePreStepHandler(Initializer initializer) {
        int index = preStepHandlers.indexOf(initializer);
        if (index < 0) {
            return;
        }
        preStepHandlers.remove(index);
    }

    /** Returns a read-only list of all pre-step Initializers. */
    public List getPreStepHandlers() {
        return Collections.unmodifiableList(preStepHandlers);
    }

    /** Adds a Initializer that will be invoked when the iteration cycle has
     *  finished.
     */
    public void addFinalizer(Initializer initializer) {
        finalizers.add(initializer);
    }

    public void removeFinalizer(Initializer initializer) {
        int index = finalizers.indexOf(initializer);
        if (index < 0) {
            return;
        }
        finalizers.remove(index);
    }

    /** Returns a read-only list of all Finalizer instances. */
    public List getFinalizers() {
        return Collections.unmodifiableList(finalizers);
    }

    /** Adds a post-step Initializer. */
    public void addPostStepHandler(Initializer initializer) {
        postStepHandlers.add(initializer);
    }

    public void removePostStepHandler(Initializer initializer) {
        int index = postStepHandlers.indexOf(initializer);
        if (index < 0) {
            return;
        }
        postStepHandlers.remove(index);
    }

    /** Returns a read-only list of all post-step Initializers. */
    public List getPostStepHandlers() {
        return Collections.unmodifiableList(postStepHandlers);
    }

    /**
     * Determines if this layouter is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the same object as getLayoutGraphContext, typed as LayoutData; it is null outside a
     * run.
     */
    public LayoutData getGraphContext() {
        return graphContext;
    }

    /** Returns the current graph adapter implementation. */
    public LayoutGraph getLayoutGraphContext() {
        return graphContext;
    }

    NodeUpdater getNodeMover() {
        return nodeMover;
    }

    /** Sets the current node mover for this layouter. */
    void setNodeMover(NodeUpdater mover) {
        this.nodeMover = mover;
    }

    public PressureEvaluator getStopCriterion() {
        return stopCriterion;
    }

    /** Sets the current stop criterion for this layouter. */
    public void setStopCriterion(PressureEvaluator criterion) {
        this.stopCriterion = criterion;
    }

    public void setPressureCalculator(PressureEvaluator criterion) { setStopCriterion(criterion); }

    AbstractItemHolder getPlacementStrategy() {
        return placementStrategy;
    }

    void setPlacementStrategy(
            AbstractItemHolder strategy) {
        this.placementStrategy = strategy;
    }

    ForceFunction getForceFunction() {
        return forceFunction;
    }

    void setForceFunction(ForceFunction forceFunction) {
        this.forceFunction = forceFunction;
    }

    /** Adds an initializer to this layouter. */
    public void addInitializer(Initializer initializer) {
        this.initializers.add(initializer);
    }

    public void removeInitializer(Initializer initializer) {
        int index = this.initializers.indexOf(initializer);
        if (index < 0) {
            return;
        }
        this.initializers.remove(index);
    }
}
