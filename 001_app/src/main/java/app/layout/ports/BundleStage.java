/*
 * Wraps the next stage in a chain. applyTo runs that stage first and then gives backward edges
 * fixed port sides, while revertFrom only passes the call on. An edge counts as backward when its
 * source lies in a later layer than its target, judged by layer indices read from the layer list,
 * and self-loops are skipped. Existing side constraints are kept; only a missing or any-side
 * constraint is replaced.
 */
package app.layout.ports;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import y.layout.hierarchic.incremental.ContextualStage;
import y.layout.hierarchic.incremental.DummyNodeFactory;
import y.layout.hierarchic.incremental.EdgeInfo;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.LayoutContext;
import app.util.GraphFactory;

/**
 * A stage that, after delegating, assigns port constraints to backward edges
 * whose source or target side is not constrained yet.
 */
class BundleStage implements ContextualStage {
    /**
     * May be null, in which case this stage only assigns bundles.
     */
    ContextualStage next;

    BundleStage( ContextualStage next ) {
        this.next = next;
    }


    public ContextualStage getNext() {
        return next;
    }


    public void applyTo( LayoutGraph graph, LayerList layerList, LayoutContext context,
            DummyNodeFactory factory) {
        if ( next != null ) {
            next.applyTo(graph, layerList,context, factory);
        }

        // Runs after the next stage, so the layer list and edge infos read here are the ones that
        // stage left.
        assignBundles(graph, layerList, context, factory);
    }


    public void revertFrom( LayoutGraph graph, LayerList layerList, LayoutContext context,
            DummyNodeFactory factory) {
        if ( next != null ) {
            next.revertFrom(graph, layerList, context, factory);
        }

        // nothing to revert on this level
    }


    private static void assignBundles( LayoutGraph graph, LayerList layerList, LayoutContext context,
            DummyNodeFactory factory) {
        boolean debugMode = LayeringFlags.debugMode;
        // record the layer index of every node
        NodeMap layerIds = GraphFactory.createNodeMap();
        // A node's layer index is the layer's position in layerList, so a node in the third layer
        // gets 2.
        for ( int lid = 0; lid < layerList.size(); ++lid ) {
            NodeCursor layerNodes = layerList.getLayer(lid).nodes().cursor();
            for (; layerNodes.hasNext(); layerNodes.advance() ) {
                Node node = layerNodes.current();
                layerIds.putInt(node, lid);
                if ( debugMode ) break;
            }
            if ( debugMode ) break;
        }
        // Both constraint objects are shared by all edges: side 2 goes to the source end and side
        // 1 to the target end of each backward edge.
        PortConstraint pcS = PortConstraint.forSide((byte) 2);
        PortConstraint pcN = PortConstraint.forSide((byte) 1);
        EdgeCursor edges = graph.getEdgeCursor();
        while (edges.hasNext()) {
            Edge edge = edges.current();
            EdgeInfo edgeInfo = context.getEdgeInfo(edge);
            // if backward edge: assign port constraints
            if ( !edge.isLoop() && isReversed(edge, layerIds)) {
                if ( edgeInfo.sourceConstraint() == null || edgeInfo.sourceConstraint().isAnySide() ) {
                    factory.assign(edge, true, pcS);
                }

                if ( edgeInfo.targetConstraint() == null || edgeInfo.targetConstraint().isAnySide() ) {
                    factory.assign(edge, false, pcN);
                }
            }

            // The cursor advances at the end of the body, so every edge, whether reversed or not,
            // is visited once.
            edges.advance();

            if ( debugMode ) break;
        }
    }

    private static boolean isReversed( Edge edge, NodeMap layerIds ) {
        return layerIds.getInt(edge.getSource()) > layerIds.getInt(edge.getTarget());
    }
}
