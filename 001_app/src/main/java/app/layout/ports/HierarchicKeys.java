package app.layout.ports;

/**
 * Data provider keys of the layered layout.
 */
public class HierarchicKeys {

    /**
     * Data provider key for the sequence constraint of each node, a
     * {@link y.layout.hierarchic.incremental.SortKey}: nodes with the same key belong to one
     * vertical lane, and the lanes are ordered by their keys. The layouter that honours the lanes
     * writes each lane's rank, offset and width back into its key.
     */
    public static final Object SEQUENCE_KEY = "app.layout.ports.HierarchicKeys.SEQUENCE_KEY";

    /**
     * Data provider key for the priority of each edge (an int): the node placer draws the edges
     * of higher priority straight first.
     */
    public static final Object EDGE_PRIORITY_KEY = "app.layout.ports.HierarchicKeys.EDGE_PRIORITY_KEY";
}
