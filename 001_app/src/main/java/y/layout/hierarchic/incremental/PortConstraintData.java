package y.layout.hierarchic.incremental;

/**
 * The port constraint data of an edge, see {@link EdgeInfo#getPortConstraint}.
 */
public interface PortConstraintData {
}
