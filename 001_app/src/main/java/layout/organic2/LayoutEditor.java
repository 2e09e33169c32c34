/*
 * Write interface for changing node geometry, mass, weight and edge lengths, alongside begin,
 * commit, isRunning and runAtomically. The four default methods are aliases that forward to
 * abstract ones, so implementers supply only the abstract set.
 */
package layout.organic2;

public interface LayoutEditor
{

    public abstract void runAtomically(Runnable runnable);

    public abstract void setContext(LayoutState layoutstate);

    public abstract boolean isRunning();

    public abstract void begin(LayoutState layoutstate);

    public abstract boolean commit();

    public abstract void setEdgeLength(app.graph.Edge edge, double length);

    public abstract void setNodeX(app.graph.Node node, double x);

    public abstract void setNodeY(app.graph.Node node, double y);

    public abstract void setNodeWidth(app.graph.Node node, double width);

    public abstract void setNodeHeight(app.graph.Node node, double height);

    public abstract void setNodeMass(app.graph.Node node, double mass);

    public abstract void setNodeWeight(app.graph.Node node, double weight);

    public abstract void setNodeCenter(app.graph.Node node, Position position);

    public abstract void setNodePosition(app.graph.Node node, double x, double y);

    public abstract void resetNode(app.graph.Node node);

    /**
     * Both mapping methods take the target LayoutGraph explicitly rather than relying on the
     * context set by setContext.
     */
    public abstract LayoutGraph.LayoutUpdate applyUpdate(LayoutGraph layoutmodel, Object obj);

    public abstract LayoutGraph.MutableNode mapNode(LayoutGraph layoutmodel, Object obj);

    /**
     * Overriding runAtomically also changes invokeOnEngine, which has no behaviour of its own.
     */
    default void invokeOnEngine(Runnable runnable) { runAtomically(runnable); }

    default void setEdgeValue(app.graph.Edge edge, double length) { setEdgeLength(edge, length); }

    default void setNodeValue(app.graph.Node node, double weight) { setNodeWeight(node, weight); }

    default void setNodeLocation(app.graph.Node node, double x, double y) { setNodePosition(node, x, y); }
}
