package app.graph;

/**
 * The base of the elements of a {@link Graph}: it remembers the cell that holds
 * the element in its graph's list of nodes or edges.
 */
public class GraphLayoutData {

    /**
     * The cell of the graph's list that holds this element, or null while the
     * element is not in a graph.
     */
    ListCell cell;
}
