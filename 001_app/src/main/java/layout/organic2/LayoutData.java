/*
 * Read-only view of the layout that the steps query: per-node and per-edge info, the node count,
 * extents and center, spacing values, the iteration count and the underlying graph.
 */
package layout.organic2;

import app.layout.LayoutGraph;

public interface LayoutData
{

    public abstract NodeInfo getNodeInfo(app.graph.Node node);

    public abstract EdgeInfo getEdgeInfo(app.graph.Edge edge);

    /**
     * DecayPropagator sizes arrays indexed by Node.index() with this count, so it must exceed
     * every such index.
     */
    public abstract int getNodeCount();

    public abstract double getMinX();

    public abstract double getMinY();

    public abstract double getMaxX();

    public abstract double getMaxY();

    public abstract double getCenterX();

    public abstract double getMinDistance();

    public abstract double getSpacing();

    public abstract double getOffset();

    public abstract Position getCenter();

    public abstract int getIterations();

    public abstract LayoutGraph getGraph();

    default double getMaxDistance() { return getCenterX(); }
}
