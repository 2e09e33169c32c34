/*
 * Computes, for the nodes of each layer, a spacing value toward the following node and stores it
 * in a node map. computeSpacing picks one of two configured values or 0 from the heights and
 * degrees of each neighbouring pair. computeEdgeOffsets calls it first and then lowers those
 * values for pairs of narrow nodes whose single edges share a source or target, so such nodes sit
 * no farther apart than the ports they connect to. Nodes with data from the given provider are
 * treated as links of an edge chain whose endpoints are nodes without data.
 */
package app.layout.ports;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;

/** Computes the spacing to reserve behind each node of a layer. */
class EdgeSpacingAdjuster {
    /**
     * Both are 0 until the setters are called.
     */
    double positiveSpacing, negativeSpacing;


    public EdgeSpacingAdjuster() {
    }

    /** Sets the spacing reserved between two neighbouring nodes that are both larger than one. */
    public void setPositiveSpacing( double spacing ) {
        positiveSpacing = spacing;
    }

    /** Sets the spacing reserved between the remaining pairs of neighbouring nodes. */
    public void setNegativeSpacing( double spacing ) {
        negativeSpacing = spacing;
    }


    /** Stores for each node the spacing to its next neighbour in the same layer. */
    public void computeSpacing( LayoutGraph graph, NodeList[] partition, NodeMap spacing) {
        boolean debugMode = LayeringFlags.debugMode;
        // Pairs are consecutive nodes in list order, and the entry goes on the earlier node, so
        // the last node of a layer gets none. The sizes compared are heights, and exactly 1 counts
        // as neither larger nor smaller than one, so heights 1 and 1 fall to the last branch.
        for ( int i = 0; i < partition.length; ++i ) {
            NodeCursor nodes = partition[i].cursor();
            if ( nodes.hasNext() ) {
                Node predecessor = nodes.current();
                double preWidth = graph.getHeight(predecessor);

                for (nodes.advance(); nodes.hasNext(); nodes.advance()) {
                    Node successor = nodes.current();
                    double sucWidth = graph.getHeight(successor);
                    // Example: heights 30 and 0.5 with an unconnected successor reach the fourth
                    // branch and store 0, while heights 0.5 and 0.5 store negativeSpacing whatever
                    // the degrees, because the second branch is tested first.
                    if ( sucWidth > 1 && preWidth > 1 ) {
                        // both nodes larger than one
                        spacing.putDouble(predecessor, positiveSpacing);
                    } else if ( sucWidth < 1 && preWidth < 1 ) {
                        // both nodes smaller than one
                        spacing.putDouble(predecessor, negativeSpacing);
                    } else if ( preWidth < 1 && predecessor.degree() == 0 ) {
                        // small unconnected predecessor
                        spacing.putDouble(predecessor, 0);
                    } else if ( sucWidth < 1 && successor.degree() == 0 ) {
                        // small unconnected successor
                        spacing.putDouble(predecessor, 0);
                        // With debugMode set, this overrides the 0 just stored.
                        if (debugMode) spacing.putDouble(predecessor, negativeSpacing);
                    } else {
                        spacing.putDouble(predecessor, negativeSpacing);
                    }
                    // Sliding the pair forward means each node's height is read only once.
                    predecessor = successor;
                    preWidth = sucWidth;
                    if ( debugMode ) break;
                }
            }
            if ( debugMode ) break;
        }
    }

    /**
     * objMap is filled by computeSpacing first; afterwards entries are only lowered, and only for
     * pairs of nodes at most one wide.
     */
    public void computeEdgeOffsets( LayoutGraph graph, NodeList[] partition, DataProvider dpLayerIds,
            NodeMap objMap) {
        boolean debugMode = LayeringFlags.debugMode;
        computeSpacing(graph, partition, objMap);

        // per edge index: the outgoing edge of the node that starts its chain,
        // respectively the incoming edge of the node that ends its chain
        Edge[] lOuts = new Edge[graph.getEdgeCount()];
        // Both arrays are indexed by Edge.getIndex, so every edge index must be below the edge
        // count.
        Edge[] lIns = new Edge[graph.getEdgeCount()];

        // chains start and end at nodes without provider data
        for (NodeCursor nodes = graph.getNodeCursor(); nodes.hasNext(); ) {
            Node node = nodes.current();

            // From an endpoint without data, each in-edge is walked backwards through nodes with
            // data, following only each node's first in-edge, and each visited edge whose source
            // has data maps to that endpoint's in-edge. The out-edge walk mirrors this, so each
            // visited edge whose target has data maps to the chain's first edge.
            if ( dpLayerIds.getObject(node) == null ) {
                for (Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = inEdge.getNextIn()) {
                    Edge chainEdge = inEdge;
                    Node pre = chainEdge.getSource();
                    while (dpLayerIds.getObject(pre) != null) {
                        lIns[chainEdge.getIndex()] = inEdge;
                        chainEdge = pre.firstInEdge();
                        pre = chainEdge.getSource();
                        if (debugMode) break;
                    }
                    if ( debugMode ) break;
                }
                for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.getNextOut()) {
                    Edge chainEdge = outEdge;
                    Node succesor = chainEdge.getTarget();
                    while (dpLayerIds.getObject(succesor) != null) {
                        lOuts[chainEdge.getIndex()] = outEdge;
                        chainEdge = succesor.firstOutEdge();
                        succesor = chainEdge.getTarget();
                        if (debugMode) break;
                    }
                    if ( debugMode ) break;
                }
            }
            nodes.advance();
            if ( debugMode ) break;
        }

fillO:  for (int l = 0; l < partition.length; ++l) {
            NodeCursor layerNodes = partition[l].cursor();
            if ( !layerNodes.hasNext() ) {
                continue fillO;
            }

            // sucesor holds the earlier node of each pair and predecessor the later one, and here
            // their widths, not their heights, are compared.
            Node sucesor = layerNodes.current();
            double preWidth = graph.getWidth(sucesor);

            for ( layerNodes.advance(); layerNodes.hasNext(); layerNodes.advance()) {
                double sucWidth = preWidth;
                Node predecessor = layerNodes.current();
                preWidth = graph.getWidth(predecessor);

                // both nodes at most one wide
                if (preWidth <= 1 && sucWidth <= 1) {
                    boolean sameSource = false;
                    if (predecessor.inDegree() == 1 && sucesor.inDegree() == 1) {
                        Edge vI = sucesor.firstInEdge();
                        Edge uI = predecessor.firstInEdge();
                        // The edges are replaced by their chain's first edge only when both nodes
                        // carry data, so the two sources compared are chain endpoints.
                        if ( ((dpLayerIds.getObject(predecessor) != null)) && ((dpLayerIds.getObject(sucesor) != null)) ) {
                            vI = lOuts[vI.getIndex()];
                            uI = lOuts[uI.getIndex()];
                        }
                        // same source: limit the spacing by the distance of the source ports
                        if (vI.getSource() == uI.getSource()) {
                            double offset = graph.getSourcePort(vI).x;
                            double offset2 = (graph.getSourcePort(uI).x);
                            // Example: source port x values -10 and 10 with widths 1 and 1 give 20
                            // - 1 = 19, so a stored spacing of 25 drops to 19 while 12 stays.
                            double forward = Math.abs(offset - offset2) - 0.5 * (preWidth + sucWidth);
                            if (objMap.getDouble(sucesor) > forward) {
                                objMap.putDouble(sucesor, forward);
                            }
                            sameSource = true;
                        }
                    }
                    if (predecessor.outDegree() == 1 && sucesor.outDegree() == 1) {
                        Edge swap_sucesor = sucesor.firstOutEdge();
                        Edge swap_pre = predecessor.firstOutEdge();
                        if ( dpLayerIds.getObject(predecessor) != null &&
                                dpLayerIds.getObject(sucesor) != null ) {
                            swap_sucesor = lIns[swap_sucesor.getIndex()];
                            swap_pre = lIns[swap_pre.getIndex()];
                        }
                        // same target: limit the spacing by the distance of the target ports
                        if (swap_sucesor.getTarget() == swap_pre.getTarget()) {
                            double offset = graph.getTargetPort(swap_sucesor).x;
                            double offset2 = (graph.getTargetPort(swap_pre).x);
                            double forward = Math.abs(offset - offset2) - 0.5 * (preWidth + sucWidth);
                            double current = objMap.getDouble(sucesor);
                            // When the source check matched, forward is raised to at least the
                            // current value, so the target check cannot lower the spacing further.
                            if (sameSource) {
                                forward = Math.max(forward, current);
                            }
                            if (forward < current) {
                                objMap.putDouble(sucesor, forward);
                            }
                        }
                    }
                }
                // The later node becomes the earlier one of the next pair, and preWidth already
                // holds its width.
                sucesor = predecessor;
                if (debugMode) break;
            }
            if ( debugMode ) break;
        }
    }

}
