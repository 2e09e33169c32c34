package layout.labeling;

import app.graph.Node;
import app.layout.LayoutGraph;

/**
 * Visitor for the labels around <em>one</em> node.
 */
public interface LabelPlacer {

    /**
     * Applies label placement for the labels of a particular node.
     *
     * @param graph the layout graph
     * @param node the node whose labels should be considered
     */
    void visit(LayoutGraph graph, Node node);
}
