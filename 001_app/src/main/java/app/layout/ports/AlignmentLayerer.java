/*
 * Runs a delegate stage over the layers of a graph and then moves every node vertically, so that
 * the alignment points of all nodes in a layer share one y coordinate. layoutLayers calls the
 * delegate first and alignNodes second, so alignment works on the coordinates the delegate
 * produced. Per-node offsets come from a data provider registered on the graph under
 * ALIGNMENT_POINT_KEY and are 0 when none is registered. The setters forward spacing values to the
 * delegate, and the nested classes yield per-node doubles of plus or minus half a node's height or
 * width.
 */
package app.layout.ports;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.util.AbstractPredicate;

/**
 * Stage that forwards all calls to a delegate and afterwards aligns the nodes of each
 * layer at their alignment points.
 */
public class AlignmentLayerer implements LayoutStage {
    /** Data provider registry key for manually specifying node alignments. */
    public static final Object ALIGNMENT_POINT_KEY;

    /**
     * Receives every forwarded call; the constructor rejects null, so it is never null.
     */
    private LayoutStage delegate;

    static {
        ALIGNMENT_POINT_KEY = "y.layout.hierarchic.AlignmentDrawer.NODE_ALIGNMENT_POINT_DPKEY";
    }

    /**
     * Instantiates this class with the given delegate to which all calls are forwarded.
     * @param delegate the delegate
     */
    public AlignmentLayerer(LayoutStage delegate) {
        if ( delegate == null ) {
            throw new NullPointerException();
        }
        this.delegate = delegate;
    }

    /**
     * The first pass over a layer finds its vertical extent and the largest distances below and
     * above the alignment point, each at least 0; the second pass puts every node's center at
     * centerY minus its offset and keeps its x. Example: heights 20 and 40 at y 0 with offsets 0
     * and 5 give lowerRadius max(10,25)=25, upperRadius max(10,15)=15, centerY 25, and centers 25
     * and 20.
     */
    protected void alignNodes( LayoutGraph graph, NodeList[] partition ) {
        // With debugMode set, each loop stops after its first pass, so only the first node of the
        // first layer is handled.
        boolean debugMode = LayeringFlags.debugMode;
        double top = 0, lowerRadius, upperRadius, centerY, layerHeight;
        double lowerMost;
        double upperMost = -Double.MAX_VALUE;

        NodeCursor layerNodes;
        for ( int i = 0; i < partition.length; ++i ) {
            lowerRadius = 0;
            upperRadius = 0;
            layerNodes = partition[i].cursor();
            lowerMost = Double.MAX_VALUE;
            upperMost = -Double.MAX_VALUE;
            for (layerNodes.clear(); layerNodes.hasNext(); layerNodes.advance()) {
                Node layerNode = layerNodes.current();

                NodeLayout layerNodeLayout = graph.getNodeRealizer(layerNode);
                lowerMost = Math.min(lowerMost, layerNodeLayout.getY());
                upperMost = Math.max(upperMost, layerNodeLayout.getY() + layerNodeLayout.getHeight());

                double alignment = alignmentOffset(layerNode);

                lowerRadius = Math.max(lowerRadius, layerNodeLayout.getHeight() * 0.5 + alignment);
                upperRadius = Math.max(upperRadius, layerNodeLayout.getHeight() * 0.5 - alignment);

                 if ( debugMode ) break;
            } // end for each node

            // sum up the radius within a layer = length of the layer
            layerHeight = lowerRadius + upperRadius;
            // y coordinate at which the alignment points of this layer are placed
            centerY = lowerMost + top + lowerRadius;
            for (layerNodes.clear(); layerNodes.hasNext(); layerNodes.advance()) {
                Node layerNode = layerNodes.current();

                double alignment = alignmentOffset(layerNode);

                graph.setCenterXY(layerNode, graph.getCenterX(layerNode), centerY - alignment);
                 if ( debugMode ) break;
            }
            // Skipped for an empty layer, where lowerMost stays at Double.MAX_VALUE. Otherwise top
            // grows by how much the aligned layer height exceeds the layer's former extent, which
            // shifts later layers; in the example above that is 40-40=0.
            if ( lowerMost <= upperMost ) {
                top = top + layerHeight - (upperMost - lowerMost);
            }
             if ( debugMode ) break;
        }
    }

    /**
     * The provider is looked up on the node's own graph on every call rather than cached.
     */
    private static final double alignmentOffset( Node node ) {
        final DataProvider provider = node.getGraph().getDataProvider(ALIGNMENT_POINT_KEY);
        if ( provider == null ) {
            return 0.0;
        }
        else return provider.getDouble(node);
    }

    /**
     * The order matters, because alignment reads the y coordinates and heights that the delegate
     * has just assigned.
     */
    public void layoutLayers(LayoutGraph graph, NodeList[] partition, DataProvider layerIds) {
        delegate.apply(graph, partition, layerIds);
        alignNodes(graph, partition);
    }

    public void setNodeMap( NodeMap map ) {
        delegate.setNodeMap(map);
    }

    public void setRightBorder( double space ) {
        delegate.setNodeSpacing(space);
    }

    public void setLeftBorder( double space ) {
        delegate.setLayerSpacing(space);
    }

    public void setTopBorder( double space ) {
        delegate.setEdgeSpacing(space);
    }

    public void setBottomBorder( double space ) {
        delegate.setPortSpacing(space);
    }

    /**
     * Yields half of the node's height; the node's graph must be a LayoutGraph or the cast throws.
     */
    public static final class PositiveHalfSize extends AbstractPredicate {
        public PositiveHalfSize() {}

        public double getDouble( Object obj ) {
            Node node = (Node) obj;
            return 0.5 * ((LayoutGraph) node.getGraph()).getHeight(node);
        }
    }

    /**
     * Yields minus half of the node's width, not its height.
     */
    public static final class NegativeHalfDepth extends AbstractPredicate {
        public NegativeHalfDepth() {}

        public double getDouble( Object obj ) {
            Node node = (Node) obj;
            return -0.5 * ((LayoutGraph) node.getGraph()).getWidth(node);
        }
    }

    /**
     * Yields minus half of the node's width, the same value as NegativeHalfDepth.
     */
    public static final class NegativeHalfDepthAlt extends AbstractPredicate {
        public NegativeHalfDepthAlt() {}

        public double getDouble( Object obj ) {
            Node node = (Node) obj;
            return -0.5 * ((LayoutGraph) node.getGraph()).getWidth(node);
        }
    }


    /**
     * Yields minus half of the node's height.
     */
    public static final class NegativeHalfSize extends AbstractPredicate {
        public NegativeHalfSize() {}

        public double getDouble( Object obj ) {
            Node node = (Node) obj;
            return -0.5 * ((LayoutGraph) node.getGraph()).getHeight(node);
        }
    }
}
