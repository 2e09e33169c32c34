package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Helper class that stores for every node the reciprocal of the sum
 * of its shortest-path distances to all nodes of the graph.
 */
class ReciprocalWeights {
    
    /**
     * Computes all pairs distances with the given edge lengths and stores
     * for every node the reciprocal of its row sum.
     *
     * @param graph the current graph
     * @param component receives the value for every node
     * @param edgeLength the input edge length
     * @param topLevelDirected selects the directed or undirected view
     */
    static void normalizeRows(
            Graph graph,
            NodeMap component,
            DataProvider edgeLength,
            boolean topLevelDirected)
    {
        
        // calculate edge lengths array
        final double edgeDistance[] = new double[graph.edgeCount()];
        int counter = 0;
        EdgeCursor eCursor = graph.edges();
        while (eCursor.ok()) {
                Edge edge = eCursor.edge();
                // The position counter assumes graph.edges() runs in the order that
                // computeAllPairsDistances uses to index edgeDistance.
                edgeDistance[counter] = edgeLength.getDouble(edge);
            counter++;
            eCursor.next();
        }

        // holds calculated distances
        final int nodeCount = graph.nodeCount();
        // Takes nodeCount squared doubles, e.g. 1000 nodes need 8 MB.
        final double[][] distance = new double[nodeCount][nodeCount];
        
        ShortestPathAlgorithms.computeAllPairsDistances(graph, 
                topLevelDirected, edgeDistance, distance);

        // invert the sum of each row
        int rsource = 0;
        NodeCursor sCursor = graph.nodes();
        // Rows follow the order of graph.nodes(), so row i belongs to the i-th node of the cursor.
        while (rsource != nodeCount) {
            double resistance = 0.0;
            int rtarget = 0;
            while (rtarget != nodeCount) {
                resistance += distance[rsource][rtarget];
                rtarget++;
            }
            Node source = sCursor.node();
            // If every distance is zero, e.g. a single node, the sum is 0 and the value stored is
            // positive infinity.
            component.setDouble(source, 1.0/resistance);
            sCursor.advance();
            rsource++;
        }
    }
    
    
    /**
     * Computes the distances from every node and stores for every node
     * the reciprocal of their sum.
     *
     * @param graph the current graph
     * @param component receives the value for every node
     * @param topLevelDirected selects the directed or undirected view
     */
    static void normalizeColumns(
            Graph graph,
            NodeMap component,
            boolean topLevelDirected)
    {
        
        // The buffer is reused for each source; computeDistances has to fill every entry, or
        // values from the previous source remain.
        final double[] resistanceColumn = new double[graph.nodeCount()];

        NodeCursor sCursor = graph.nodes();
        while (sCursor.valid()) {
                Node source = sCursor.node();
            
                double resistance = 0.0;
            ShortestPathAlgorithms
            .computeDistances(graph, source,
                    topLevelDirected, resistanceColumn);
            int rtarget = 0;
            while (rtarget != graph.nodeCount()) {
                resistance += resistanceColumn[rtarget];
                rtarget++;
            }
            // The sum of the distances from source is inverted; a zero sum gives infinity.
            component.setDouble(source, 1.0/resistance);
            
            sCursor.advance();
        }
    }    
}
