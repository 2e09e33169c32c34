package y.layout.hierarchic.incremental;

/**
 * The layout data of a node during a layered layout, looked up through
 * {@link LayoutContext#getNodeData}.
 */
public interface ConstraintInfo {
}
