package y.layout.hierarchic.incremental;

import app.layout.LayoutGraph;

public interface LayoutStage {
    /**
     * Same arguments as applyWithContext, minus the dummy node factory.
     */
    public void applyWithRouting(LayoutGraph graph, LayerList nodes, LayoutContext context);
}
