package app.layout.ports;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.tree.GraphComponents;
import app.tree.LayerPropagator;
import app.util.GraphHider;

/**
 * Default layerer. It turns the edges that close a cycle, so that all edges point from a lower to
 * a higher layer, and gives every node the length of the longest path that reaches it. In mode
 * {@link #MODE_TIGHT} a connected graph is then re-ranked so that the edges get as short as
 * possible.
 */
public class BaseLayerer implements PathMetric {
    /** Longest path from the sources; every source lies in layer 0. */
    public static final byte MODE_LONGEST_PATH = 0;
    /** Shortest total edge length. */
    public static final byte MODE_TIGHT = 2;

    private byte mode = MODE_LONGEST_PATH;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Writes a layer for every node into layerMap, turns the edges that close a cycle and adds
     * them to reversedEdges. Self loops keep their direction. Returns the number of layers.
     */
    public int measure(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges) {
        if (graph.isEmpty()) {
            return 0;
        }
        // The reverse of the finishing order is a topological order once the cycle edges are
        // turned.
        NodeList order = reverseCycleEdges(graph, reversedEdges);

        int layerCount = 0;
        for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            int layer = 0;
            for (EdgeCursor ec = n.inEdges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (!e.isSelfLoop()) {
                    layer = Math.max(layer, layerMap.getInt(e.source()) + 1);
                }
            }
            layerMap.putInt(n, layer);
            layerCount = Math.max(layerCount, layer + 1);
        }
        if (mode == MODE_TIGHT && GraphComponents.isConnected(graph)) {
            GraphHider loops = new GraphHider(graph);
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                if (ec.edge().isSelfLoop()) {
                    loops.hideEdge(ec.edge());
                }
            }
            layerCount = LayerPropagator.propagate(graph, layerMap, null, null);
            loops.unhideAll();
        }
        return layerCount;
    }

    /**
     * Turns every edge that a depth first search meets while its target is still open, and returns
     * the nodes in the reverse order of their finishing.
     */
    private static NodeList reverseCycleEdges(LayoutGraph graph, EdgeList reversedEdges) {
        int n = graph.nodeCount();
        byte[] state = new byte[n];
        Edge[] pending = new Edge[n];
        EdgeList back = new EdgeList();
        NodeList order = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node root = nc.node();
            if (state[root.index()] != 0) {
                continue;
            }
            NodeList stack = new NodeList();
            stack.push(root);
            state[root.index()] = 1;
            pending[root.index()] = root.firstOutEdge();
            while (!stack.isEmpty()) {
                Node v = stack.first();
                Edge e = pending[v.index()];
                if (e == null) {
                    state[v.index()] = 2;
                    order.push(stack.pop());
                    continue;
                }
                pending[v.index()] = e.nextOutEdge();
                Node w = e.target();
                if (state[w.index()] == 1) {
                    if (w != v) {
                        back.add(e);
                    }
                } else if (state[w.index()] == 0) {
                    state[w.index()] = 1;
                    pending[w.index()] = w.firstOutEdge();
                    stack.push(w);
                }
            }
        }
        for (EdgeCursor ec = back.edges(); ec.ok(); ec.next()) {
            graph.reverseEdge(ec.edge());
            reversedEdges.add(ec.edge());
        }
        return order;
    }
}
