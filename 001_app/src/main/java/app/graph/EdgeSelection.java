package app.graph;

/**
 * A data provider that tells, by a boolean value, which edges are selected.
 */
public interface EdgeSelection extends DataProvider {
}
