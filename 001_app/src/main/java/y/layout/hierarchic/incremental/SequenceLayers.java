package y.layout.hierarchic.incremental;

import app.graph.Node;
import app.graph.NodeList;

/**
 * The nesting of the sequences whose members the sequence constraints order, as the graph holds it
 * under {@link #SEQUENCE_KEY} for the layered layout. This one describes a graph without nested
 * sequences: every node stands for itself, so the constraints bind the nodes directly.
 */
public class SequenceLayers {

  /**
   * Data provider key under which the graph holds its sequence nesting; the provider is asked
   * with the graph.
   */
  public static final Object SEQUENCE_KEY = "y.layout.hierarchic.incremental.SequenceLayers.SEQUENCE_KEY";

  /**
   * Data provider key that marks the nodes whose constraints stay in force in an incremental
   * layout.
   */
  static final Object PINNED_KEY = "y.layout.hierarchic.incremental.SequenceLayers.PINNED_KEY";

  /**
   * Whether any sequence is nested in another one.
   */
  boolean hasConstraints() {
    return false;
  }

  /**
   * Returns the sequence that holds the given node, or <code>null</code>.
   */
  Node successor(Node node) {
    return null;
  }

  /**
   * Returns the members of the sequence that the given node stands for.
   */
  NodeList sequenceOf(Node node) {
    return new NodeList();
  }

  /**
   * Whether the given node stands for a sequence of its own.
   */
  boolean isSequenced(Node node) {
    return false;
  }

  /**
   * Returns the sequences that hold the given node, from the outermost on.
   */
  NodeList predecessorsOf(Node node) {
    return new NodeList();
  }

  /**
   * Whether the two nodes belong to one sequence.
   */
  boolean isSequencePair(Node a, Node b) {
    return false;
  }
}
