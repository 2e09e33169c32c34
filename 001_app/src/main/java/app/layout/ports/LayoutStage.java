/*
 * Defines the contract for a stage that positions nodes already split into layers. Callers set the
 * border spacings and a node map, then call layoutLayers with the layer lists and a data provider.
 * Default methods only forward: apply and layout go to layoutLayers, setEdgeRouter and
 * setGraphInfo go to setNodeMap, and each spacing setter goes to one of the four border setters.
 * An implementer therefore supplies just the abstract methods.
 */
package app.layout.ports;

import app.graph.DataProvider;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;

/**
 * Base interface for layouting a graph which is partitioned into layers.
 */
public interface LayoutStage {
    /**
     * DataProvider keys for the node borders.
     */
    Object NODE_BORDER_LEFT = valueNodeBorderLeft();
    Object NODE_BORDER_RIGHT = valueNodeBorderRight();
    Object NODE_BORDER_TOP = valueNodeBorderTop();
    Object NODE_BORDER_BOTTOM = valueNodeBorderBottom();
    /**
     * DataProvider key for the distance between nodes.
     */
    Object NODE_DISTANCE = valueNodeDistance();
    /**
     * DataProvider keys for the space a node needs left (outgoing) and right (incoming) of it: the
     * left and right node borders.
     */
    Object OUTGOING_SLACK_KEY = NODE_BORDER_LEFT;
    /**
     * These two keys are the very objects used as the left and right border keys, so a lookup
     * under either name reaches the same provider.
     */
    Object INCOMING_SLACK_KEY = NODE_BORDER_RIGHT;

    /**
     * The key values come from method calls, so the fields are not constant expressions and other
     * classes read them rather than inlining the strings.
     */
    static Object valueNodeBorderLeft() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
    }

    static Object valueNodeBorderRight() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
    }

    static Object valueNodeBorderTop() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_TOP";
    }

    static Object valueNodeBorderBottom() {
        return "y.layout.hierarchic.Drawer.NODE_BORDER_BOTTOM";
    }

    static Object valueNodeDistance() {
        return "y.layout.hierarchic.Drawer.NODE_DISTANCE";
    }

    void layoutLayers(
        LayoutGraph graph,
        NodeList[] nodeLayers,
        DataProvider portConstraintDescriptor
    );

    void setNodeMap(NodeMap dummyMap);

    /**
     * Both aliases overwrite the one node map, so the last of setNodeMap, setEdgeRouter or
     * setGraphInfo to be called wins.
     */
    default void setEdgeRouter(NodeMap edgeRouter) { setNodeMap(edgeRouter); }

    default void setGraphInfo(NodeMap graphInfo) { setNodeMap(graphInfo); }

    default void apply(LayoutGraph graph, NodeList[] layers, DataProvider layerIds) { layoutLayers(graph, layers, layerIds); }

    default void layout(LayoutGraph graph, NodeList[] layers, DataProvider layerIds) { layoutLayers(graph, layers, layerIds); }

    void setLeftBorder(double border);

    void setRightBorder(double border);

    void setTopBorder(double border);

    void setBottomBorder(double border);

    /**
     * Spacing setters share borders in pairs, so setting both members of a pair keeps only the
     * later value.
     */
    default void setNodeSpacing(double spacing) { setRightBorder(spacing); }

    default void setLayerSpacing(double spacing) { setLeftBorder(spacing); }

    default void setInterlayerSpacing(double spacing) { setLeftBorder(spacing); }

    default void setEdgeSpacing(double spacing) { setTopBorder(spacing); }

    default void setBorderSpacing(double spacing) { setTopBorder(spacing); }

    default void setPortSpacing(double spacing) { setBottomBorder(spacing); }

    default void setTreeSpacing(double spacing) { setBottomBorder(spacing); }
}
