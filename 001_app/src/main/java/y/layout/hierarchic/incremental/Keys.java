package y.layout.hierarchic.incremental;

/**
 * Data provider keys of the sequence constraints.
 */
interface Keys {
  /**
   * Key under which a graph holds the graph of its sequence constraints.
   */
  Object PARENT_KEY = "y.layout.hierarchic.incremental.GraphBasedSequenceConstraintKeys.CONSTRAINT_GRAPH_DPKEY";

  Object SUBGRAPH_KEY = PARENT_KEY;
}
