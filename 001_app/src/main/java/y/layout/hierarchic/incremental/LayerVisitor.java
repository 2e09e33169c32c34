/*
 * Declares callbacks for visiting a layered graph. Component, cluster, group and layer callbacks
 * receive the graph, the whole LayerList, the LayoutContext and, in most cases, a
 * DummyNodeFactory; visitLayerStart receives no factory.
 */
package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;

interface LayerVisitor {

    void visitComponent(LayoutGraph graph, LayerList lh,
                               LayoutContext mapping,
                               DummyNodeFactory dnf);

    void visitCluster(LayoutGraph graph, LayerList lh, LayoutContext mapping,
                             DummyNodeFactory dnf);

    void visitGroupStart(LayoutGraph graph, LayerList lh,
                                LayoutContext mapping, DummyNodeFactory dnf);

    void visitGroupEnd(LayoutGraph graph, LayerList lh,
                              LayoutContext mapping, DummyNodeFactory dnf);

    void visitLayerBegin(LayoutGraph graph, LayerList lh,
                                LayoutContext mapping, DummyNodeFactory dnf);

    void visitLayerStart(LayoutGraph graph, LayerList lh,
                                LayoutContext mapping);

    /**
     * visitNode and visitEdge work at the level of one layer. They receive that layer's context,
     * an EdgeInfo, the factory, a port node and an edge, rather than the full layer list.
     */
    void visitNode(LayoutGraph graph, LayoutGraphContext layerNode,
                          EdgeInfo edgeInfo, DummyNodeFactory dnf, Node port,
                          Edge edge);

    void visitEdge(LayoutGraph graph, LayoutGraphContext layerNode,
                          EdgeInfo edgeInfo, DummyNodeFactory dnf, Node port,
                          Edge edge);

    void visitLayerEnd(LayoutGraph graph, LayerList lh, LayoutContext mapping,
                              DummyNodeFactory dnf);
}
