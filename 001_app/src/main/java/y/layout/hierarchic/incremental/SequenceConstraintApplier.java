package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.layout.LayoutGraph;

/**
 * Interface that provides methods to apply a sequencing constraint to a graph.
 */
public interface SequenceConstraintApplier {

  /**
   * Creates sequencing constraints for a given element in a graph.
   */
  void applyConstraint(LayoutGraph graph, LayoutContext context);

  /**
   * Creates sequencing constraints for a given element in a graph at the given edge.
   */
  void applyConstraintAt(LayoutGraph graph, LayoutContext context, Edge edge);

  /**
   * Takes the same graph and context as applyConstraint, without an edge.
   */
  void removeConstraint(LayoutGraph graph, LayoutContext context);

}
