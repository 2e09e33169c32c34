package app.graph;

import app.util.GraphCopier;
import java.util.Map;

/**
 * Copies the structure of a graph into a new {@link Graph}, without data.
 */
public class DefaultCopier implements GraphCopier.Delegate {

    public Node copyElement(Graph graph, Node source) {
        return graph.createNode();
    }

    public Edge copyEdge(Graph graph, Node src, Node tgt, Edge source) {
        return graph.createEdge(src, tgt);
    }

    public Graph createGraph() {
        return new Graph();
    }

    public void prepareGraphs(Graph originalGraph, Graph newGraph) {
    }

    public void mapGraphs(Graph originalGraph, Graph newGraph, Map nodeMap, Map edgeMap) {
    }
}
