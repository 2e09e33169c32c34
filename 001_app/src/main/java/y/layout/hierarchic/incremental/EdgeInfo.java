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

    Edge getEdge();

    PortConstraint getSourceConstraint();

    Collection getIncomingEdges();

    PortConstraint getTargetConstraint();

    Collection getOutgoingEdges();

    Object getPayload();

    Object getLabel();

    Object getTag();

    boolean isRoot();

    boolean isChain();

    PortConstraintData getPortConstraint();

    void setChain(boolean enable);

    boolean isFixed();

  }
