package y.layout.hierarchic.incremental;

import app.geometry.PiecewiseLinear;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.NodeLayout;

/**
 * The layout data of a node during a layered layout, looked up through
 * {@link LayoutContext#getNodeData}.
 */
public interface ConstraintInfo {

    /**
     * Node types, as the stages read them: 0 a node of the graph, 1 a bend of a long edge, 2 and 3
     * the ends of a same layer edge, 6 and 7 the joints where grouped edges meet their targets or
     * leave their sources, 8 and 9 the ends of a back loop, 10 a bend of a same layer edge, 12 and
     * 13 the borders of a group in a layer, 15 a group node.
     */
    byte TYPE_BEND = 1;
    byte TYPE_TARGET_GROUP = 6;
    byte TYPE_SOURCE_GROUP = 7;

    /**
     * Returns the type of the node, see the TYPE constants.
     */
    byte getType();

    /**
     * Returns the group node that contains the node, or <code>null</code>.
     */
    Node getGroupNode();

    /**
     * Returns the rank of the node's layer.
     */
    int getLayerIndex();

    /**
     * Returns the position of the node within its layer, counted from 0.
     */
    int getListIndex();

    /**
     * Returns the edge that a dummy node stands for.
     */
    Edge getEdge();

    /**
     * Returns the node that a dummy node belongs to: the opposite end of a same layer edge, the
     * end of a back loop or the group of a group border.
     */
    Node getAssociatedNode();

    /**
     * Returns the node whose lane a dummy node follows.
     */
    Node getPort();

    /**
     * Returns the lane of the node, or <code>null</code>.
     */
    SortKey getLayerType();

    /**
     * Returns the node's layout settings, or <code>null</code>.
     */
    PenaltyWeights getLayers();

    LayerList getParent();

    Object getUserData();

    /**
     * Returns the first cell of the list of same layer edges at the node, or <code>null</code>.
     */
    ListCell getFirstBoundary();

    /**
     * Returns the number of same layer edges at the node.
     */
    int getPath();

    /**
     * Returns the border line of the given side, or <code>null</code> until createSize built it.
     */
    PiecewiseLinear getCurve(int side);

    /**
     * Returns the border line of the given side, built from the layout on the first call.
     */
    PiecewiseLinear createSize(int side, NodeLayout layout);

    LayoutFlags.PortMode getPortMode();

    /**
     * Returns the priority of a group border among the borders that one sequence constraint
     * binds; the border of least value stands for them all. Every node has priority 0.
     */
    default int getPriority() { return 0; }

    default byte getKind() { return getType(); }

    default byte getNodeType() { return getType(); }

    default byte type() { return getType(); }

    default byte getShapeType() { return getType(); }

    default int getLayer() { return getLayerIndex(); }

    default int getRank() { return getLayerIndex(); }

    default int getX() { return getListIndex(); }

    default int getOffset() { return getListIndex(); }

    default Node getOpposite() { return getAssociatedNode(); }

    default Node getNode() { return getAssociatedNode(); }

    default Object getSide() { return getUserData(); }

    default Node groupId() { return getGroupNode(); }

    default SortKey getSortKey() { return getLayerType(); }

    default SortKey getAnchor() { return getLayerType(); }

    default SortKey sortKey() { return getLayerType(); }

    default PenaltyWeights getWeights() { return getLayers(); }

    default PenaltyWeights getPenaltyWeights() { return getLayers(); }

    default PenaltyWeights getPenalties() { return getLayers(); }

    default ListCell getEdgeCells() { return getFirstBoundary(); }

    default ListCell getEdgeCell() { return getFirstBoundary(); }

    default ListCell firstSameLayerEdgeCell() { return getFirstBoundary(); }

    default ListCell edges() { return getFirstBoundary(); }

    default ListCell firstPortEdgeCell() { return getFirstBoundary(); }

    default int getEdgeCount() { return getPath(); }

    default int getCount() { return getPath(); }

    default int portCount() { return getPath(); }

    default int getPortCount() { return getPath(); }

    default PiecewiseLinear getShape(int side, NodeLayout layout) { return createSize(side, layout); }
}
