/*
 * Computes horizontal node positions for a layered drawing by building an integer constraint graph
 * and passing it to LayerPropagator.solve. Each layout node gets a constraint node whose potential
 * is its x coordinate multiplied by costScale. Neighbours within a layer are chained by edges
 * whose offsets hold the minimum spacing. Each weighted layout edge becomes a junction node tied
 * to both of its end nodes, with the edge's weight as capacity. Temporary edges join consecutive
 * layers that lack one, and they are removed after the solved potentials are written back as node
 * centers.
 */
package app.layout.ports;

import app.layout.LayoutGraph;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.NodeCursor;
import app.graph.Edge;
import app.graph.NodeMap;
import app.graph.EdgeMap;
import app.graph.DataProvider;
import app.graph.NodeList;
import app.graph.Node;
import app.graph.EdgeCursor;
import app.util.GraphFactory;
import app.tree.LayerPropagator;

public class CostFlowLayerer extends Config {
    /**
     * Cost given to a non-dummy edge whose end nodes both pass isLeafNode, replacing baseCost
     * before the odd-degree bonus and degree scaling are applied.
     */
    private int maxCost = 32000;
    private int baseCost = 40;
    /**
     * Fixed-point factor of 2520: coordinates are multiplied by it and cast or rounded to ints for
     * the solver, then divided by it again, so positions resolve to steps of 1/2520.
     */
    private static final int costScale = 21 * 120;
    private boolean fastMode = false;
    /**
     * Passed unchanged to whichever LayerPropagator.solve call runs.
     */
    private long timeLimit = Long.MAX_VALUE;

    public int getMaxCost() {
        return maxCost;
    }

    public void setMaxCost(int maxCost) {
        this.maxCost = maxCost;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(long limit) {
        this.timeLimit = limit;
    }

    protected void assignLayerOffsets(NodeList[] layers, DataProvider ideal) {
        // Both are inherited fields, copied to locals for the rest of the method.
        final LayoutGraph layoutInfo = graph;
        final NodeMap layoutData = fixedNodes;
        prepare(layoutInfo, layers);

        // Zero-based position of each node within its own layer, handed only to markDummyEdges.
        int[] nodeMapping = new int[layoutInfo.nodeCount()];
        
        for (int i = 0; i < layers.length; i++) {
            int c = 0;
            for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
                nodeMapping[nc.node().index()] = c++;
            }
        }

        EdgeList tree = new EdgeList();
        // Needs at least one layer, since zero layers give a negative array size.
        Edge[] layerEdge = new Edge[layers.length - 1];

        // every pair of consecutive layers needs a connecting edge; add temporary ones where missing
        for (int i = 0; i < layers.length - 1; i++) {
            for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
                int deg = nc.node().outDegree();
                // When several nodes have out edges, the last one in the layer wins, so
                // layerEdge[i] is that node's first out edge.
                if (deg > 0) layerEdge[i] = nc.node().firstOutEdge();
            }
            if (layerEdge[i] == null) {
                // Temporary edges are recorded in tree for removal at the end. They are created
                // before edgeCount is read below, so the edge-indexed arrays also cover them.
                tree.add(layerEdge[i] = layoutInfo.createEdge(
                        layers[i].first(), layers[i + 1].first()));
            }
        }

        EdgeMap isDummy = GraphFactory
                .createIndexEdgeMap(new boolean[layoutInfo.edgeCount()]);

        NodeAligner.markDummyEdges(layers, isDummy, layoutData,
                nodeMapping);

        Graph constraintGraph = new Graph();
        EdgeMap capacity = constraintGraph.createEdgeMap();
        EdgeMap offset = constraintGraph.createEdgeMap();
        EdgeMap tight = constraintGraph.createEdgeMap();
        NodeMap potential = constraintGraph.createNodeMap();

        // Junction node per layout edge index; it stays null for edges whose final weight is not
        // positive.
        Node[] nodes = new Node[layoutInfo.edgeCount()];
        Node[] graphNodes = new Node[layoutInfo.nodeCount()];

        // chain the nodes of each layer with minimum distance constraints
        for (int i = 0; i < layers.length; i++) {
            Node prevNewNode = null;
            Node prevGraphNode = null;
            int p = 0;
            for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                int idx = n.index();
                boolean preproc = fastMode;

                // In fast mode, a leaf node whose predecessor and successor are also leaves reuses
                // its predecessor's constraint node, so such nodes share one x. isLeafNode
                // guarantees exactly one in and one out edge, so the firstInEdge and firstOutEdge
                // calls are non-null.
                if (preproc && isLeafNode(layoutInfo, n)
                        && isLeafNode(layoutInfo, n.firstInEdge().source())
                        && isLeafNode(layoutInfo, n.firstOutEdge().target())
                        && !isDummy.getBool(n.firstInEdge())) {
                    graphNodes[idx] = graphNodes[n.firstInEdge().source().index()];
                } else {
                    graphNodes[idx] = constraintGraph.createNode();
                }

                if (prevNewNode != null) {
                    Edge between = constraintGraph.createEdge(prevNewNode, graphNodes[idx]);
                    tight.setBool(between, true);
                    capacity.setInt(between, 0);
                    // The offset is costScale times addPotentialCost of the left neighbour plus
                    // half the widths of both nodes. p sums these offsets, so each node starts at
                    // the leftmost x its layer chain allows.
                    int val = (int) (costScale * (addPotentialCost(prevGraphNode) + 
                        (layoutInfo.getWidth(prevGraphNode) + layoutInfo.getWidth(n)) * 0.5));
                    offset.setInt(between, val);
                    p += val;
                }
                potential.setInt(graphNodes[idx], p);
                prevNewNode = graphNodes[idx];
                prevGraphNode = n;
            }
        }

        if (!fastMode) {
            for (int i = 0; i < layers.length - 1; i++) {
                Edge e = layerEdge[i];
                // Adding delta to all of layer i+1 makes the target's center plus its port x equal
                // the source's center plus its port x, so the chosen edge starts vertical. Layers
                // go top-down, so each shift builds on the previous one.
                int delta =
                        potential.getInt(graphNodes[e.source().index()])
                                - potential.getInt(graphNodes[e.target().index()])
                                + (int) (costScale * (layoutInfo.getSourcePointRel(e).getX() -
                                        layoutInfo.getTargetPointRel(e).getX()));
                int orig = delta;
                for (NodeCursor nc = layers[i + 1].nodes(); nc.ok(); nc
                        .next()) {
                    addPotential(graphNodes[nc.node().index()], potential,
                            orig);
                }
            }
        }

        int[] _nda = new int[layoutInfo.edgeCount()];

        // base cost per edge; the middle out edge of a node with odd out degree costs more
        for (NodeCursor nc = layoutInfo.nodes(); nc.ok(); nc.next()) {
            Node ln = nc.node();
            // The value is 1 for an odd degree. c starts at -degree/2, so with three out edges c
            // runs -1, 0, 1 and the second edge gets the bonus.
            int even = ln.outDegree() & 1;
            boolean isUpperPart = even == 1;
            int c = -ln.outDegree() / 2;
            for (Edge e = ln.firstOutEdge(); e != null; e = e.nextOutEdge(), ++c) {
                Node source = graphNodes[e.source().index()];
                Node target = graphNodes[e.target().index()];
                // Ends merged in fast mode map to one constraint node; the edge keeps weight 0, so
                // no junction is made for it.
                if (source == target) {
                    continue;
                }
                int cost = baseCost;
                int id = e.index();
                if (!isDummy.getBool(e)) {
                    boolean leaf1 = isLeafNode(layoutInfo, e.source());
                    boolean leaf2 = isLeafNode(layoutInfo, e.target());
                    if (leaf1 && leaf2) cost = maxCost;
                }
                if (isUpperPart) {
                    if (c == 0) {
                        cost += baseCost * 4;
                    }
                }
                _nda[id] = cost;
            }
        }

        // the middle in edge of a node with odd in degree costs more as well
        for (NodeCursor nc = layoutInfo.nodes(); nc.ok(); nc.next()) {
            Node ln = nc.node();
            int even = ln.inDegree() & 1;
            boolean isUpperPart = even == 1;
            int c = -ln.inDegree() / 2;
            for (Edge e = ln.firstInEdge(); e != null; e = e.nextInEdge(), ++c) {
                Node source = graphNodes[e.source().index()];
                Node target = graphNodes[e.target().index()];
                if (source == target) {
                    continue;
                }
                int cost = 0;
                if (isUpperPart) {
                    if (c == 0) {
                        cost += baseCost * 4;
                    }
                }
                _nda[e.index()] += cost;
            }
        }

        for (EdgeCursor ec = layoutInfo.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            int id = e.index();
            // The weight drops 10% for each edge beyond one on the source's out side plus the
            // target's in side, capped at 80%. For example, out degree 3 and in degree 2 give a
            // factor of 0.7, so 200 becomes 140. The cast truncates, and dummy edges are then
            // halved.
            _nda[id] = (int) (_nda[id] * (1 - 0.1 * Math.min(8, e.source().outDegree() + e.target().inDegree() - 2)));
            if (isDummy.getBool(e)) _nda[id] *= 0.5;
        }

        // each weighted edge becomes a junction node connected to both of its end nodes
        for (NodeCursor nc = layoutInfo.nodes(); nc.ok(); nc.next()) {
            Node gn = nc.node();
            for (Edge e = gn.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                int id = e.index();
                int nd = _nda[id];

                if (nd > 0) {

                    Node junction = constraintGraph.createNode();
                    nodes[id] = junction;

                    Node sn = graphNodes[e.source().index()];
                    Node tn = graphNodes[e.target().index()];
                    Edge e1 = constraintGraph.createEdge(junction, sn);
                    Edge e2 = constraintGraph.createEdge(junction, tn);

                    capacity.setInt(e1, nd);
                    capacity.setInt(e2, nd);

                    double l1 = layoutInfo.getSourcePointRel(e).getX() * costScale;
                    double l2 = layoutInfo.getTargetPointRel(e).getX() * costScale;

                    // Example: source port x 1 and target port x 0 give l1 2520 and l2 0, so delta
                    // is 2520. With sn at 10000 and tn at 9000, the junction becomes min(10000,
                    // 6480) = 6480.
                    if (l1 > l2) {
                        int delta = (int) Math.rint(l1 - l2);
                        offset.setInt(e1, 0);
                        offset.setInt(e2, delta);
                        // The junction takes the lower of the two bounds, so it sits at or below
                        // each end by at least that edge's offset.
                        potential.setInt(junction, Math.min(potential.getInt(sn), potential.getInt(tn)
                                - delta));
                    } else {
                        int delta = (int) Math.rint(l2 - l1);
                        offset.setInt(e1, delta);
                        offset.setInt(e2, 0);
                        potential.setInt(junction, Math.min(potential.getInt(sn) - delta, potential
                                .getInt(tn)));
                    }

                    // At least one junction edge is exactly at its offset. In the example, srcDiff
                    // 3520 differs from 0, so e2 (9000 - 6480 = 2520) is marked tight.
                    int srcDiff = potential.getInt(sn) - potential.getInt(junction);

                    if (srcDiff == offset.getInt(e1)) {
                        tight.setBool(e1, true);
                    } else {
                        tight.setBool(e2, true);
                    }
                }
            }
        }

        if (!fastMode) {
            for (int i = 0; i < layers.length - 1; i++) {
                Edge e = layerEdge[i];
                // Both junction edges of each layer-connecting edge are marked tight, matching the
                // vertical alignment set by the earlier layer shift.
                for (EdgeCursor ec = nodes[e.index()].edges(); ec.ok(); ec.next()) {
                    Edge f = ec.edge();
                    tight.setBool(f, true);
                }
            }
        }

        if (fastMode) {
            LayerPropagator.solve(constraintGraph, potential, capacity, offset, timeLimit);
        } else {
            // The tight map is handed to the solver only in this branch; the fast variant gets no
            // tight edges.
            LayerPropagator.solve(constraintGraph, potential,
                    capacity, offset, tight, null, true, timeLimit);
        }

        for (NodeCursor nc = layoutInfo.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            int l = potential.getInt(graphNodes[n.index()]);
            // Dividing by costScale undoes the fixed-point scaling; the y coordinate is kept.
            layoutInfo.setCenter(n, l / (double) costScale, layoutInfo.getCenterY(n));
        }

        // Only the temporary layer-connecting edges are removed, which restores the caller's edge
        // set.
        for (EdgeCursor ec = tree.edges(); ec.ok(); ec.next()) {
            layoutInfo.removeEdge(ec.edge());
        }
    }

    /**
     * Sums each edge's slack, target potential minus source potential minus its offset, weighted
     * by capacity. For example, potentials 0 and 5040, offset 2520 and capacity 40 give 100800.
     */
    protected int computeCost(Graph graph, NodeMap potential,
            EdgeMap capacity, EdgeMap cost) {
        int sum = 0;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            sum += (potential.getInt(e.target()) - potential.getInt(e.source()) - cost
                    .getInt(e)) * capacity.getInt(e);
        }
        return sum;
    }

    private static void addPotential(Node n, NodeMap potential, int i) {
        // Shifts one node's potential in place; used to move a whole layer.
        potential.setInt(n, potential.getInt(n) + i);
    }

    /**
     * A node counts as leaf only with width at most 1.0 and exactly one in edge and one out edge.
     */
    protected static boolean isLeafNode(LayoutGraph gi, Node n) {
        if (gi.getWidth(n) > 1.0) {
            return false;
        }
        if (n.inDegree() == 1 && n.outDegree() == 1) {
            return true;
        }
        return false;
    }
}
