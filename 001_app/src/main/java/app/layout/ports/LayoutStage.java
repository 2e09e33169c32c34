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
     * Each key is the plain string returned by its method, so changing a string yields a different
     * key.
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

    /**
     * NODE_DISTANCE is likewise a plain string key.
     */
    static Object valueNodeDistance() {
        return "y.layout.hierarchic.Drawer.NODE_DISTANCE";
    }

    void layoutLayers(
        LayoutGraph graph,
        NodeList[] nodeLayers,
        DataProvider portConstraintDescriptor
    );

    void setEdgeRouter(NodeMap edgeRouter);

    void setLeftBorder(double border);

    void setRightBorder(double border);

    void setTopBorder(double border);

    void setBottomBorder(double border);
}
