package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.layout.PortConstraint;
import java.awt.geom.Rectangle2D;

/**
 * Every method works on app.graph nodes and edges; what the boolean, byte and key arguments select
 * is decided by the implementation.
 */
public interface DummyNodeFactory {

    EdgeLayer createGroup(boolean leaf, int layerIndex);

    EdgeLayer createLeaf(boolean leaf, int layerIndex);

    void setEnabled(EdgeLayer direction, boolean enable);

    EdgeList getIncomingEdge(Edge edge);

    void removeNode(Edge edge);

    void addNodeFirst(Node node);

    void removeEdge(Node node);

    Node createEdgeTo(Edge edge, boolean root);

    Edge getPredecessor(Node node);

    Node createRelatedNode(EdgeLayer parent, Node source, Edge edge);

    void markVisited(Node node);

    Node lookupByKey(EdgeLayer direction, Object key);

    Node lookupNode(EdgeLayer key, Edge edge);

    Node lookupNodeWith(EdgeLayer direction, Edge kind, SortKey slot);

    Node assignBounds(EdgeLayer direction, Rectangle2D.Double bounds, Edge[] ref);

    void expandNode(Node node);

    /**
     * connectNodes and connectNodesAlt take the same argument types in the same order, so a call
     * that names the wrong method still compiles; check the method name at each call site.
     */
    Edge connectNodes(
            Node source,
            Node predecessor,
            Edge successors,
            boolean edge,
            boolean successor
    );

    /**
     * Both trailing booleans are only passed through here; swapping them at a call site still
     * compiles.
     */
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

    Edge resolveCandidate(EdgeLayer parent, Edge type, Node side);

    Edge ensureEdge(Edge edge);

    Node findNodeForKey(EdgeLayer direction, Edge edge);

    Edge getEdgeOfNode(Node node);

    NodeLayoutInfo createSequence(Node node);

    NodeLayoutInfo createSequenceLink(
            Node source,
            Node predecessor,
            Edge successors
    );

    NodeLayoutInfo createSequenceFrom(Node node, Edge edge);

    NodeLayoutInfo createSequenceWith(
            Node node,
            Edge mark,
            SortKey tail
    );

    NodeLayoutInfo createSequenceKeyed(
            Node root,
            Object key,
            boolean leaf
    );

    /**
     * The byte argument is not tied to the EdgeInfo kind codes by this interface.
     */
    Node getSlot(Node node, EdgeLayer direction, byte edge);

    Node getRoot();

    EdgeInfo getStart(Edge edge);

    EdgeInfo getEnd(Edge edge);

    EdgeInfo getNodeInfo(Edge edge);

    void clearEdge(Edge edge);

    EdgeInfo getInfo(
            Edge edge,
            boolean remove,
            PortConstraint constraint
    );

    EdgeInfo mapInfo(Edge source, Object kind, Object tail);

    Edge findEdgeBetween(Node node, Node predecessor);

    Node findKeyedNode(Node head, Object kind, EdgeLayer edge, Edge node);

}
