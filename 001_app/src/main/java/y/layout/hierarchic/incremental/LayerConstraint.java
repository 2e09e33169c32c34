package y.layout.hierarchic.incremental;

/**
 * A constraint on the layer of a node relative to another node, see
 * {@link LayerConstraintFactory}.
 */
public interface LayerConstraint {
}
