package layout.organic2;

import app.geometry.Point;
import app.graph.Node;
import app.graph.NodeCursor;

/**
 * An organic layouter that can be watched and steered while it runs, usually in another thread:
 * changes made through its editor or with runLater are applied between two steps, and the
 * current node positions can be read at any time.
 */
public class Layouter extends OrganicLayouter2 {

    private LayouterConfig editor;
    private volatile boolean stopped;
    private volatile boolean paused;
    private volatile boolean refreshRequested;
    private double damping;
    private long startTime;
    private long runTime;

    public Layouter(boolean addDefaultInitializer) {
        super(addDefaultInitializer);
    }

    /**
     * Installs the component; the last LayouterConfig added becomes the editor.
     */
    public void addComponent(ComponentContributor component) {
        if (component instanceof LayouterConfig) {
            editor = (LayouterConfig) component;
        }
        addStage(component);
    }

    public LayoutEditor getEditor() {
        return editor;
    }

    public LayoutEditor getEngine() { return getEditor(); }

    /**
     * Hands the task to the editor, which runs it between two steps; without an editor it runs
     * at once.
     */
    public void runLater(Runnable task) {
        if (editor == null) {
            task.run();
        } else {
            editor.runAtomically(task);
        }
    }

    /**
     * Clears the stop and pause requests and the run time.
     */
    public void reset() {
        stopped = false;
        paused = false;
        runTime = 0;
    }

    /**
     * Ends the current layout after the running step.
     */
    public synchronized void stop() {
        stopped = true;
        paused = false;
        notifyAll();
    }

    /**
     * Holds the current or next layout before its next step until refresh or stop is called.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Makes the layout read the nodes and edges of its graph again before the next step, so that
     * elements added or removed meanwhile take part, and resumes a paused layout.
     */
    public synchronized void refresh() {
        refreshRequested = true;
        paused = false;
        notifyAll();
    }

    /**
     * Returns whether a layout is in progress.
     */
    public boolean isActive() {
        return getLayoutGraphContext() != null;
    }

    /**
     * Returns whether changes wait for the layout to apply them.
     */
    public boolean isPending() {
        return editor != null && editor.hasPending();
    }

    /**
     * Returns the progress of the current or last layout, from 0 to 1.
     */
    public double getProgress() {
        return getLayoutState() == null ? 0 : getLayoutState().getSizeFactor();
    }

    /**
     * Returns the milliseconds the current layout has run so far, or the last layout took.
     */
    public long getRunTime() {
        return isActive() ? System.currentTimeMillis() - startTime : runTime;
    }

    /**
     * Sets the largest distance a node moves in one step.
     */
    public void setDelta(double delta) {
        if (getNodeMover() instanceof DisplacementMover) {
            ((DisplacementMover) getNodeMover()).setMaxDisplacement(delta);
        }
    }

    /**
     * Sets the scale of a ScaleController stop criterion.
     */
    public void setScale(double scale) {
        if (getStopCriterion() instanceof ScaleController) {
            ((ScaleController) getStopCriterion()).setScale(scale);
        }
    }

    /**
     * Sets the damping of every node, from 0 (free) to 1 (held in place).
     */
    public void setDamping(double damping) {
        this.damping = damping;
        runLater(new Runnable() {
            public void run() {
                applyDamping();
            }
        });
    }

    private void applyDamping() {
        LayoutGraph model = getLayoutGraphContext();
        if (model == null) {
            return;
        }
        for (NodeCursor nc = model.getGraph().nodes(); nc.ok(); nc.next()) {
            LayoutGraph.MutableNode node = model.getNodeModel(nc.node());
            if (node != null) {
                node.setLayoutY(damping);
            }
        }
    }

    /**
     * Returns the layout data of the node that the editor finds for the item, or null outside a
     * layout.
     */
    public NodeInfo nodeInfo(Object item) {
        LayoutGraph model = getLayoutGraphContext();
        if (model == null || item == null) {
            return null;
        }
        if (editor != null) {
            return editor.mapNode(model, item);
        }
        if (item instanceof Node && ((Node) item).getGraph() == model.getGraph()) {
            return model.getNodeInfo((Node) item);
        }
        return null;
    }

    public NodeInfo getNodeInfo(Node node) { return nodeInfo(node); }

    /**
     * Returns the current center of the node, or null if the layout does not know it.
     */
    public Point getLocation(Node node) {
        NodeInfo info = nodeInfo(node);
        return info == null ? null : new Point(info.getX(), info.getY());
    }

    /**
     * A stop asked for before the layout has its graph does not end it.
     */
    public LayoutGraph createGraphContext(app.layout.LayoutGraph graph) {
        stopped = false;
        startTime = System.currentTimeMillis();
        return super.createGraphContext(graph);
    }

    protected LayoutState createLayoutState() {
        LayoutState state = super.createLayoutState();
        applyDamping();
        if (editor != null) {
            editor.begin(state);
        }
        return state;
    }

    /**
     * Before each step: waits while paused, applies the queued changes and rereads the graph
     * after changes.
     */
    protected boolean isFinished() {
        synchronized (this) {
            while (paused && !stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    stopped = true;
                }
            }
        }
        boolean changed = editor != null && editor.commit();
        if (changed || refreshRequested) {
            refreshRequested = false;
            getLayoutGraphContext().step();
        }
        return stopped || super.isFinished();
    }

    protected void releaseGraphContext(app.layout.LayoutGraph graph) {
        if (editor != null) {
            editor.setContext(null);
        }
        runTime = System.currentTimeMillis() - startTime;
        super.releaseGraphContext(graph);
    }
}
