package app.layout.random;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.DirectedGraph;

/**
 * Builds a small graph, places its nodes with a {@link RandomLayouter} and prints each node's
 * center.
 */
public class RandomLayoutExample {

    public static void main(String[] args) {
        DirectedGraph graph = new DirectedGraph();
        Node[] nodes = new Node[4];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = graph.createNode();
            graph.setSizeXY(nodes[i], 30, 20);
        }
        graph.createEdge(nodes[0], nodes[1]);
        graph.createEdge(nodes[1], nodes[2]);
        graph.createEdge(nodes[2], nodes[3]);
        graph.createEdge(nodes[3], nodes[0]);

        RandomLayouter layouter = new RandomLayouter();
        layouter.setSeed(1);
        layouter.doLayout(graph);

        int i = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            System.out.println("node " + i++ + ": (" + graph.getCenterX(nc.node()) + ", " + graph.getCenterY(nc.node()) + ")");
        }
    }
}
