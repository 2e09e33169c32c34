package app.layout;

/**
 * Marks a layouter that turns the graph into another orientation for its core layouter and back.
 */
public interface OrientationAware {
}
