package layout.grid;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import java.util.ArrayList;

/**
 * Routes paths as a min-cost flow from source to sink by successive shortest paths found with
 * Bellman-Ford, so it needs no node potentials. The capacity of every edge on a path is that
 * path's cost, as in {@link PathRouter}; path groups and the edge chains are not used. When the
 * sink can no longer be reached, the flow sent so far is kept.
 */
public class FallbackRouter implements RoutingStrategy {

    public int computeCost(Graph g, Node src, Node tgt, EdgeMap costs, EdgeMap intermediateValues, int k, ArrayList paths, ArrayList pathGroups, EdgeMap successors, EdgeMap predecessors) {
        int edgeCount = g.edgeCount();
        int nodeCount = g.nodeCount();
        int[] capacities = new int[edgeCount];
        int[] flow = new int[edgeCount];
        int[] cost = new int[edgeCount];
        Edge[] edges = new Edge[edgeCount];
        for (int i = 0; i < paths.size(); i++) {
            RoutePath p = (RoutePath) paths.get(i);
            for (EdgeCursor ec = p.edgeCursor(); ec.valid(); ec.next()) {
                capacities[ec.current().index()] = p.cost();
            }
        }
        for (EdgeCursor ec = g.edgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.current();
            edges[e.index()] = e;
            cost[e.index()] = costs.getInt(e);
        }
        long[] distances = new long[nodeCount];
        Edge[] owners = new Edge[nodeCount];
        int missing = k;
        while (missing > 0) {
            // Bellman-Ford on the residual graph: forward along free capacity, backward along flow.
            for (int i = 0; i < nodeCount; i++) {
                distances[i] = Long.MAX_VALUE;
                owners[i] = null;
            }
            distances[src.index()] = 0;
            boolean changed = true;
            for (int round = 0; round < nodeCount && changed; round++) {
                changed = false;
                for (int i = 0; i < edgeCount; i++) {
                    Edge e = edges[i];
                    int from = e.from().index();
                    int to = e.to().index();
                    if (capacities[i] > flow[i] && distances[from] != Long.MAX_VALUE && distances[from] + cost[i] < distances[to]) {
                        distances[to] = distances[from] + cost[i];
                        owners[to] = e;
                        changed = true;
                    }
                    if (flow[i] > 0 && distances[to] != Long.MAX_VALUE && distances[to] - cost[i] < distances[from]) {
                        distances[from] = distances[to] - cost[i];
                        owners[from] = e;
                        changed = true;
                    }
                }
            }
            if (owners[tgt.index()] == null) {
                break;
            }
            // Bottleneck of the path, traced back from the sink, then the augmentation.
            int amount = missing;
            for (Node n = tgt; n != src; ) {
                Edge e = owners[n.index()];
                if (n == e.to()) {
                    amount = Math.min(amount, capacities[e.index()] - flow[e.index()]);
                    n = e.from();
                } else {
                    amount = Math.min(amount, flow[e.index()]);
                    n = e.to();
                }
            }
            for (Node n = tgt; n != src; ) {
                Edge e = owners[n.index()];
                if (n == e.to()) {
                    flow[e.index()] += amount;
                    n = e.from();
                } else {
                    flow[e.index()] -= amount;
                    n = e.to();
                }
            }
            missing -= amount;
        }
        int result = 0;
        for (int i = 0; i < edgeCount; i++) {
            intermediateValues.setInt(edges[i], flow[i]);
            result += flow[i] * cost[i];
        }
        return result;
    }
}
