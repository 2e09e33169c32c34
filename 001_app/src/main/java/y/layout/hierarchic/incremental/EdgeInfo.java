package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.Node;
import app.layout.PortConstraint;
import java.util.Collection;

public interface EdgeInfo {

    /**
     * getKind() returns one of these codes. They must stay distinct, and 0 means no kind.
     */
    byte KIND_NONE = 0;
    byte KIND_HEAD = 1;
    byte KIND_TAIL = 2;
    byte KIND_ROOT = 3;
    byte KIND_CHAIN = 4;
    byte KIND_GROUP = 5;
    byte KIND_LEAF = 6;

    byte getKind();

    Node getNode();

    /**
     * Returns the edge that a segment or dummy edge stands for, or <code>null</code> for an edge of
     * the graph.
     */
    Edge getEdge();

    PortConstraint getSourceConstraint();

    Collection getIncomingEdges();

    PortConstraint getTargetConstraint();

    Collection getOutgoingEdges();

    /**
     * Returns the group id of the edge at its source, or <code>null</code>.
     */
    Object getPayload();

    /**
     * Returns the group id of the edge at its target, or <code>null</code>.
     */
    Object getLabel();

    Object getTag();

    /**
     * Returns whether a same layer edge runs against the order of its layer.
     */
    boolean isFlipped();

    /**
     * Returns whether a same layer edge is routed above its layer rather than below.
     */
    boolean isChain();

    /**
     * Returns the layout settings of the edge, or <code>null</code> when the defaults apply.
     */
    PortConstraintData getPortConstraint();

    void setChain(boolean enable);

    boolean isFixed();

    default byte getType() { return getKind(); }

    default Edge getDummy() { return getEdge(); }

    default PortConstraint getSourcePortConstraint() { return getSourceConstraint(); }

    default PortConstraint sourceConstraint() { return getSourceConstraint(); }

    default PortConstraint getTargetPortConstraint() { return getTargetConstraint(); }

    default PortConstraint targetConstraint() { return getTargetConstraint(); }

    default boolean isReversed() { return isChain(); }

    default boolean isRouted() { return isChain(); }

    default boolean hasPorts() { return isChain(); }

    default void setReversed(boolean enable) { setChain(enable); }

    default Object getValue() { return getPayload(); }

    default Object getSourceSide() { return getPayload(); }

    default Object getWeight() { return getLabel(); }

    default Object getTargetSide() { return getLabel(); }

    default PortConstraintData getDistances() { return getPortConstraint(); }

    default PortConstraintData getBounds() { return getPortConstraint(); }
  }
