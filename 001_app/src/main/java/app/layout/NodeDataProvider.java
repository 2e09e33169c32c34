package app.layout;

import java.awt.Rectangle;

/**
 * Supplies the layout data of graph elements that are given as plain objects: node layouts,
 * edge paths, node labels and edge labels.
 */
public interface NodeDataProvider {

    /** Returns the layout of the given node.*/
    NodeLayout getNodeLayout(Object node);

    /** Returns the path of the given edge.*/
    EdgePath getEdgeLayout(Object edge);

    /** Returns the labels of the given node.*/
    LayoutGraphProvider[] getLabels(Object node);

    /** Returns the labels of the given edge.*/
    PortPlacement[] getPorts(Object edge);

    /** Returns the bounding box of the whole layout.*/
    Rectangle getBoundingBox();

    default NodeLayout getNodeRealizerBridge(Object node) { return getNodeLayout(node); }

    default NodeLayout getLayout(Object node) { return getNodeLayout(node); }

    default EdgePath getEdgePathBridge(Object edge) { return getEdgeLayout(edge); }

    default LayoutGraphProvider[] getNodeLabelsBridge(Object node) { return getLabels(node); }

    default PortPlacement[] getEdgeLabelsBridge(Object edge) { return getPorts(edge); }
}
