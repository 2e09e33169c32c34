package layout.organic2;

import java.util.ArrayList;
import java.util.List;

import app.graph.Edge;
import app.graph.Node;

/**
 * The editor of an interactive layouter: changes asked for by other threads are queued and
 * applied by the layouter between two steps, to the nodes and edges that the subclass finds for
 * the given objects.
 */
public abstract class LayouterConfig extends ComponentLayoutBase implements LayoutEditor {

    private static final int EDGE_LENGTH = 0;
    private static final int NODE_X = 1;
    private static final int NODE_Y = 2;
    private static final int NODE_WIDTH = 3;
    private static final int NODE_HEIGHT = 4;
    private static final int NODE_MASS = 5;
    private static final int NODE_WEIGHT = 6;
    private static final int NODE_POSITION = 7;
    private static final int NODE_RESET = 8;

    protected OrganicLayouter2 layouter;
    private LayoutState context;
    private final List pending = new ArrayList();

    public void addComponents(OrganicLayouter2 layouter) {
        this.layouter = layouter;
    }

    /**
     * Queues the task; the layouter runs it at its next commit.
     */
    public synchronized void runAtomically(Runnable runnable) {
        pending.add(runnable);
    }

    synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /**
     * Sets the state of the running layout, or null once it has ended.
     */
    public void setContext(LayoutState state) {
        this.context = state;
    }

    public void begin(LayoutState state) {
        setContext(state);
    }

    public boolean isRunning() {
        return context != null;
    }

    /**
     * Runs the queued tasks in their order. Outside a layout they stay queued. Returns whether
     * any task ran.
     */
    public boolean commit() {
        if (context == null) {
            return false;
        }
        Runnable[] tasks;
        synchronized (this) {
            tasks = (Runnable[]) pending.toArray(new Runnable[pending.size()]);
            pending.clear();
        }
        for (int i = 0; i < tasks.length; i++) {
            tasks[i].run();
        }
        return tasks.length > 0;
    }

    public void setEdgeLength(Edge edge, double length) {
        edit(edge, EDGE_LENGTH, length, 0);
    }

    public void setNodeX(Node node, double x) {
        edit(node, NODE_X, x, 0);
    }

    public void setNodeY(Node node, double y) {
        edit(node, NODE_Y, y, 0);
    }

    public void setNodeWidth(Node node, double width) {
        edit(node, NODE_WIDTH, width, 0);
    }

    public void setNodeHeight(Node node, double height) {
        edit(node, NODE_HEIGHT, height, 0);
    }

    public void setNodeMass(Node node, double mass) {
        edit(node, NODE_MASS, mass, 0);
    }

    public void setNodeWeight(Node node, double weight) {
        edit(node, NODE_WEIGHT, weight, 0);
    }

    public void setNodeCenter(Node node, Position position) {
        edit(node, NODE_POSITION, position.getX(), position.getY());
    }

    public void setNodePosition(Node node, double x, double y) {
        edit(node, NODE_POSITION, x, y);
    }

    /**
     * Reads the node's size and center from the graph again.
     */
    public void resetNode(Node node) {
        edit(node, NODE_RESET, 0, 0);
    }

    private void edit(final Object item, final int what, final double a, final double b) {
        runAtomically(new Runnable() {
            public void run() {
                apply(item, what, a, b);
            }
        });
    }

    /**
     * Items that the subclass does not find in the layout are skipped.
     */
    private void apply(Object item, int what, double a, double b) {
        LayoutGraph model = context == null ? null : context.getGraphContextInternal();
        if (model == null) {
            return;
        }
        if (what == EDGE_LENGTH) {
            LayoutGraph.LayoutUpdate edge = applyUpdate(model, item);
            if (edge != null) {
                edge.setIdealLength(a);
            }
            return;
        }
        LayoutGraph.MutableNode node = mapNode(model, item);
        if (node == null) {
            return;
        }
        switch (what) {
            case NODE_X:
                node.setX(a);
                break;
            case NODE_Y:
                node.setY(a);
                break;
            case NODE_WIDTH:
                node.setSize(a, node.getHeight());
                break;
            case NODE_HEIGHT:
                node.setSize(node.getWeight(), a);
                break;
            case NODE_MASS:
                node.setMass(a);
                break;
            case NODE_WEIGHT:
                node.setWeight(a);
                break;
            case NODE_POSITION:
                node.moveTo(a, b, node.getMetrics().getDegree());
                break;
            default:
                node.initPosition();
        }
    }
}
