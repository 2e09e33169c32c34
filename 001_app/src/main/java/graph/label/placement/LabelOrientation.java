package graph.label.placement;

/**
 * The orientation of a label that LabelPlacer places.
 */
class LabelOrientation {
}
