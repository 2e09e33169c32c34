/*
 * Contract for computing a routing cost between a source and a target node from weight, reversed,
 * target and source edge maps, an index, and port and label lists. route forwards its arguments
 * unchanged to computeCost and returns its result.
 */
package layout.grid;

import java.util.ArrayList;

import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;

public interface RoutingStrategy {
    public int computeCost(Graph g, Node s_node, Node t_node, EdgeMap weight, EdgeMap reversed, int index, ArrayList ports, ArrayList labels, EdgeMap target, EdgeMap source);

    default int route(Graph g, Node s_node, Node t_node, EdgeMap weight, EdgeMap reversed, int index, ArrayList ports, ArrayList labels, EdgeMap target, EdgeMap source) { return computeCost(g, s_node, t_node, weight, reversed, index, ports, labels, target, source); }
}
