/*
 * Contract for a tree sub-layouter that lays out a root's nodes, computes its label params and can
 * create a Placement for that root.
 */
package layout.labeling;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;

public interface LabelLayouter {

    byte ALIGN_UNDEFINED = -2;
    byte ALIGN_DEFAULT = -1;
    byte ALIGN_NONE = 0;
    byte ALIGN_FIRST = 1;
    byte ALIGN_SECOND = 2;
    byte ALIGN_THIRD = 3;

    void layoutNodes(Node rootNode, ValueStore layoutData);

    LabelModel.LabelModelParams computeLabelPlacement(DataProvider nodeData, DataProvider edgeData, LayoutGraph graph, Node rootNode, byte alignment);

    /**
     * Forwards to computeLabelPlacement with the same arguments unless an implementation overrides
     * it.
     */
    default LabelModel.LabelModelParams placeAssistants(DataProvider nodeData, DataProvider edgeData, LayoutGraph graph, Node rootNode, byte alignment) { return computeLabelPlacement(nodeData, edgeData, graph, rootNode, alignment); }

    Placement createPlacement(LabelModel assistantModel, LayoutGraph graph, Node rootNode);
}
