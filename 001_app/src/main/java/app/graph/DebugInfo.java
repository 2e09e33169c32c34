package app.graph;

/**
 * The map of debugging data that a graph may hold as a data provider.
 */
public interface DebugInfo extends ValueStore {
}
