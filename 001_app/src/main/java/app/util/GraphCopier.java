package app.util;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies a graph: its {@link Delegate} creates the new graph and copies each
 * node and edge into it.
 */
public class GraphCopier {

    /**
     * Creates the new graph of a copy and copies single nodes and edges into it.
     */
    public interface Delegate {

        /**
         * Creates a copy of the given node in the given graph.
         */
        Node copyElement(Graph graph, Node source);

        /**
         * Creates a copy of the given edge between the given nodes of the given graph.
         */
        Edge copyEdge(Graph graph, Node src, Node tgt, Edge source);

        /**
         * Creates the graph that receives the copy.
         */
        Graph createGraph();

        /**
         * Called before the first node is copied.
         */
        void prepareGraphs(Graph originalGraph, Graph newGraph);

        /**
         * Called after the last edge is copied, with the maps from each original
         * node and edge to its copy.
         */
        void mapGraphs(Graph originalGraph, Graph newGraph, Map nodeMap, Map edgeMap);
    }


    /**
     * A delegate that leaves the structure to another delegate and gives its
     * subclasses a place to copy the data of the graph and its nodes.
     */
    public static class BaseCopier implements Delegate {
        private final Delegate delegate;

        public BaseCopier(Delegate delegate) {
            this.delegate = delegate;
        }

        public Node copyElement(Graph graph, Node source) {
            Node copy = delegate.copyElement(graph, source);
            copyElementData(source, copy);
            return copy;
        }

        public Edge copyEdge(Graph graph, Node src, Node tgt, Edge source) {
            return delegate.copyEdge(graph, src, tgt, source);
        }

        public Graph createGraph() {
            return delegate.createGraph();
        }

        public void prepareGraphs(Graph originalGraph, Graph newGraph) {
            delegate.prepareGraphs(originalGraph, newGraph);
            initializeKeys(originalGraph, newGraph);
        }

        public void mapGraphs(Graph originalGraph, Graph newGraph, Map nodeMap, Map edgeMap) {
            delegate.mapGraphs(originalGraph, newGraph, nodeMap, edgeMap);
            copyValues(originalGraph, newGraph, nodeMap, edgeMap);
        }

        /**
         * Called before the first node is copied; does nothing here.
         */
        protected void initializeKeys(Graph graph, Graph resultGraph) {
        }

        /**
         * Called after the last edge is copied; does nothing here.
         */
        protected void copyValues(Graph graph, Graph resultGraph, Map nodeMap, Map edgeMap) {
        }

        /**
         * Called for each copied node; does nothing here.
         */
        protected void copyElementData(Node originalNode, Node resultNode) {
        }
    }


    private final Delegate delegate;

    public GraphCopier(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns a copy of the given graph: the nodes in their order, then the
     * edges in their order.
     */
    public Graph copy(Graph graph) {
        Graph result = delegate.createGraph();
        Map nodeMap = new HashMap();
        Map edgeMap = new HashMap();
        delegate.prepareGraphs(graph, result);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            nodeMap.put(nc.node(), delegate.copyElement(result, nc.node()));
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            edgeMap.put(e, delegate.copyEdge(result, (Node) nodeMap.get(e.source()),
                    (Node) nodeMap.get(e.target()), e));
        }
        delegate.mapGraphs(graph, result, nodeMap, edgeMap);
        return result;
    }
}
