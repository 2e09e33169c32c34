/*
 * Declares the operations for creating, connecting, linking and looking up nodes and edges, for
 * building ConstraintInfo sequence records, and for reading and setting EdgeInfo and port
 * constraints. Implementations supply every abstract method. Only the default methods carry code,
 * and each is a plain alias: it forwards its arguments unchanged and in the same order to one
 * abstract method and returns that method's result. Overriding the target method therefore changes
 * the alias as well.
 */
package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.layout.PortConstraint;
import java.awt.geom.Rectangle2D;

public interface DummyNodeFactory {

    LayoutGraphContext createGroup(boolean leaf, int layerIndex);

    LayoutGraphContext createLeaf(boolean leaf, int layerIndex);

    void setEnabled(LayoutGraphContext direction, boolean enable);

    EdgeList insertEdge(Edge edge);

    void assignDummies(Edge edge);

    void addNodeFirst(Node node);

    void removeEdge(Node node);

    Node createEdgeTo(Edge edge, boolean root);

    Edge getPredecessor(Node node);

    Node createRelatedNode(LayoutGraphContext parent, Node source, Edge edge);

    void markVisited(Node node);

    Node createSequence(LayoutGraphContext direction, Object key);

    Node create(LayoutGraphContext key, Edge edge);

    Node create(LayoutGraphContext direction, Edge kind, SortKey slot);

    Node assignBounds(LayoutGraphContext direction, Rectangle2D.Double bounds, Edge[] ref);

    void expandNode(Node node);

    /**
     * Two overloads share this name. The default methods below pass five arguments, so they always
     * reach this form and never the two-argument one.
     */
    Edge connectNodes(
            Node source,
            Node predecessor,
            Edge successors,
            boolean edge,
            boolean successor
    );

    Edge connectNodesAlt(
            Node source,
            Node successors,
            Edge edge,
            boolean flag,
            boolean predecessor
    );

    Edge connectWithKey(
            Node source,
            Node successor,
            Edge lookupKey
    );

    Edge resolveCandidate(LayoutGraphContext parent, Edge type, Node side);

    Edge ensureEdge(Edge edge);

    Node findNodeForKey(LayoutGraphContext direction, Edge edge);

    Edge getEdgeOfNode(Node node);

    ConstraintInfo createSequence(Node node);

    ConstraintInfo createSequenceLink(
            Node source,
            Node predecessor,
            Edge successors
    );

    ConstraintInfo createSequenceFrom(Node node, Edge edge);

    ConstraintInfo createSequenceWith(
            Node node,
            Edge mark,
            SortKey tail
    );

    ConstraintInfo createSequenceKeyed(
            Node root,
            Object key,
            boolean leaf
    );

    Node getSlot(Node node, LayoutGraphContext direction, byte edge);

    Node getRoot();

    EdgeInfo getStart(Edge edge);

    EdgeInfo getEnd(Edge edge);

    EdgeInfo getNodeInfo(Edge edge);

    void clearPorts(Edge edge);

    EdgeInfo setPortConstraint(
            Edge edge,
            boolean remove,
            PortConstraint constraint
    );

    EdgeInfo mapInfo(Edge source, Object kind, Object tail);

    /**
     * Two-argument form; none of the default methods in this interface calls it.
     */
    Edge connectNodes(Node node, Node predecessor);

    Node createGroupNode(Node head, Object kind, LayoutGraphContext edge, Edge node);

    /**
     * Alias of the five-argument connectNodes. Source and target land in the parameters named
     * source and predecessor, and the two flags land in edge and successor.
     */
    default Edge createEdge(Node source, Node target, Edge edge, boolean sourceEnd, boolean targetEnd) {
        return connectNodes(source, target, edge, sourceEnd, targetEnd);
    }

    default Edge link(Node source, Node target, Edge edge, boolean sourceEnd, boolean targetEnd) {
        return connectNodes(source, target, edge, sourceEnd, targetEnd);
    }

    /**
     * Unlike link, this forwards to connectNodesAlt, so an implementation can handle this path
     * apart from connectNodes while callers keep the same argument order.
     */
    default Edge linkReverse(Node source, Node target, Edge edge, boolean sourceEnd, boolean targetEnd) {
        return connectNodesAlt(source, target, edge, sourceEnd, targetEnd);
    }

    /**
     * The flag named source here arrives as the parameter named remove of setPortConstraint.
     * setConstraint, assign and mark behave identically.
     */
    default EdgeInfo setConstraint(Edge edge, boolean source, PortConstraint constraint) {
        return setPortConstraint(edge, source, constraint);
    }

    default EdgeInfo assign(Edge edge, boolean source, PortConstraint constraint) {
        return setPortConstraint(edge, source, constraint);
    }

    default EdgeInfo mark(Edge edge, boolean source, PortConstraint constraint) {
        return setPortConstraint(edge, source, constraint);
    }
}
