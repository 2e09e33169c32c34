package app.layout;

import app.graph.EdgeIndex;

/**
 * A layout stage that runs its core layouter on a {@link GraphMapper}
 * built from a graph structure and a node data provider.
 */
public class DelegatingStage extends AbstractLayouter {

    /**
     * Instantiates a new instance with no core layout algorithm.
     */
    public DelegatingStage() {
    }

    /**
     * Instantiates a new instance with a core layout algorithm.
     * @param core
     *          The core layout algorithm that should be executed.
     */
    public DelegatingStage(LayouterKeys core) {
        setCore(core);
    }

    /**
     * Computes the layout for the given graph.
     * @see #layoutGraphWith(EdgeIndex, NodeDataProvider)
     */
    public NodeDataProvider layoutGraph(LayoutGraph input) {
        // The graph serves as both structure and data provider.
        return layoutGraphWith(input, input);
    }

    /**
     * Runs the core layouter on a {@link GraphMapper} for the given structure and data provider.
     * @return The layout data of the mapper.
     */
    public NodeDataProvider layoutGraphWith(final EdgeIndex topology, final NodeDataProvider geometry) {
        // The mapper's data is returned without commit, so layoutGraph computes a layout but does
        // not apply it to the graph.
        final GraphMapper mapper = new GraphMapper(topology, geometry);
        layoutCore(mapper);
        return mapper.getLayoutData();
    }

    /**
     * Lays out the given graph and applies the result.
     */
    public void doLayout(LayoutGraph input) { applyLayout(input); }

    public void applyLayout(LayoutGraph input) {
        applyLayoutWith(input, input);
    }

    /**
     * Runs the core layouter on a {@link GraphMapper} for the given structure and data provider
     * and commits the result. Does nothing if there is no core layouter.
     */
    public void applyLayoutWith(final EdgeIndex topology, final NodeDataProvider geometry) {
        // Without a core, no mapper is built and nothing is committed.
        if (getCore() != null) {
            final GraphMapper mapper = new GraphMapper(topology, geometry);
            layoutCore(mapper);
            // Commit runs only after the core has finished on the mapper.
            mapper.commit();
        }
    }

    /**
     * Delegates to the core layouter and returns the evaluation,
     * or <code>true</code> if there is no core layouter.
     */
    public boolean canLayout(LayoutGraph graph) {
        if (getCore() != null) {
            return getCore().canLayout(graph);
        }
        // Without a core this stage applies no layout, so any graph is accepted.
        return true;
    }


}
