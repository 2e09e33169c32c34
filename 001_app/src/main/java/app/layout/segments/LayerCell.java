package app.layout.segments;

import layout.orthogonal.split.LayoutGraph;

/**
 * A pre step of a plan: it adds distance constraints to the cost models of a graph before the
 * main step places the segments.
 */
public interface LayerCell {

  void apply(LayoutGraph graph, RouteCostModel left, RouteCostModel right);
}
