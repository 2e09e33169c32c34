package app.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Graph;
import app.layout.OrientationAware;
import app.layout.PartitionLayouter;

/**
 * Keeps incremental layout hints consistent while an {@link OrientationAware} layouter turns the
 * graph into another orientation and back. A helper takes part when the graph holds it under
 * {@link #HELPER_DPKEY}.
 */
public abstract class IncrementalHelper {

    /**
     * Data provider key under which the graph holds its helper; the provider is asked with the
     * graph itself.
     */
    public static final Object HELPER_DPKEY = "y.layout.hierarchic.incremental.IncrementalHelper.HELPER_DPKEY";

    /**
     * Data provider key under which the graph holds the grouping support of its layered layout
     * (a {@link y.layout.hierarchic.incremental.SideHelper}); the provider is asked with the graph.
     */
    public static final Object DIR_ORDERING_KEY = "y.layout.hierarchic.incremental.IncrementalHelper.DIR_ORDERING_KEY";

    /**
     * Data provider key under which the graph holds the sequence constraints of its layered
     * layout, or <code>null</code> when it has none; the provider is asked with the graph.
     */
    public static final Object SEQUENCE_CONSTRAINT_KEY = "y.layout.hierarchic.incremental.IncrementalHelper.SEQUENCE_CONSTRAINT_KEY";

    /**
     * Returns the helper of the given graph, or <code>null</code> if it has none.
     */
    public static IncrementalHelper forGraph(Graph graph) {
        DataProvider dp = graph.getDataProvider(HELPER_DPKEY);
        return dp != null ? (IncrementalHelper) dp.get(graph) : null;
    }

    /**
     * Called before the coordinates are turned.
     */
    public abstract void beforeOrientation(OrientationAware layouter, PartitionLayouter.PointTransformer transformer);

    /**
     * Called after the coordinates are turned back.
     */
    public abstract void afterOrientation(OrientationAware layouter, PartitionLayouter.PointTransformer transformer);
}
