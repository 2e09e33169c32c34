/*
 * Runs the partition layouter's core layout step by passing the graph to the PlacementLayouter
 * given at construction.
 */
package graph.label.placement;

import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PartitionLayouter;

class PlacementPartitionLayouter extends PartitionLayouter {

    private final PlacementLayouter outer;

    PlacementPartitionLayouter(PlacementLayouter outer, LayouterKeys config) {
        super(config);
        this.outer = outer;
    }

    @Override
    protected void layoutCore(LayoutGraph g) {
        outer.applyLayout(g);
    }
}
