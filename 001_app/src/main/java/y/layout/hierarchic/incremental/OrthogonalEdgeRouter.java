/*
 * Assigns port positions on the borders of the nodes of a layered drawing. routeEdges first gives
 * a dummy node to each edge that is listed in a node's port edges and starts at that node, and it
 * records every node's layer and in-layer position. It then builds comparators that read those
 * positions together with per-edge side and rank arrays. Those arrays are filled in while nodes
 * are processed layer by layer, so earlier nodes steer the order at later ones. For each plain
 * node, it sorts the incoming and outgoing edges, settles a side for each one and spreads the
 * ports along each border, with computeSpacing and computeOffset fixing the margin and the gap.
 * Finally, each original edge is reinserted, takes over the ports and constraints of its dummy's
 * edges, and the dummies are removed.
 */
package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Routing stage that holds a preprocessor, an edge router that may add ports fixed on a node, and
 * the default margin weight.
 */
public class OrthogonalEdgeRouter implements RoutingStage {

    /**
     * Only reset at the start of routeEdges; routeEdges makes no other call on it.
     */
    private SameLayerEdgeSupport preprocessor;
    /**
     * Asked per node whether it has node ports; if so, those ports are counted and placed on the
     * same borders as the edge ports.
     */
    private EdgeRouter edgeRouter;

    /**
     * Margin weight for nodes whose data carries no penalty weights; computeSpacing turns it into
     * the distance from a border end to the outermost port, measured in port gaps.
     */
    private double defaultSpacing;

    public void setPreprocessor(SameLayerEdgeSupport preprocessor) {
        this.preprocessor = preprocessor;
    }

    public void setEdgeRouter(EdgeRouter edgeRouter) {
        this.edgeRouter = edgeRouter;
    }

    /**
     * The default 0.5 leaves half a port gap between each border end and its outermost port.
     */
    public OrthogonalEdgeRouter() {
        defaultSpacing = 0.5;
    }

    /**
     * Needs both preprocessor and edgeRouter set, since both are called without a null check. The
     * graph gains dummy nodes and loses the original port edges while this runs; both are restored
     * before it returns.
     */
    public void routeEdges(LayoutGraph graph, LayerList layers, LayoutContext context, DummyNodeFactory nodes) {
        int p0, p1, p2, i0;
        Node v0;
        NodeCursor nc;
        ListCell queue2;
        List connectors;      // dummy nodes created for same-layer edges
        int[] y;              // y[n] = the layer of the node with index n
        int[] z;              // z[n] = the position of the node within its layer

        int openPointMax;

        PortConstraint c0;

        LayoutGraphContext layer;

        preprocessor.reset();
        connectors = new ArrayList<>(64);

        // p0 sums the port counts of all nodes; half of it is the room reserved for dummy nodes in
        // y, z and edgeList.
        for (p0 = 0, nc = graph.nodeCursor(); nc.valid(); nc.skip()) {
            p0 += context.getNodeData(nc.current()).getPortCount();
        }

        y = new int[graph.nodeCount() + p0 / 2];
        z = new int[graph.nodeCount() + p0 / 2];

        // Node count before any dummy is created; subtracting it from a dummy's index gives that
        // dummy's slot in edgeList.
        int dummyNodeIndex = graph.nodeCount();
        Edge[] edgeList = new Edge[p0 / 2];

        // insert a dummy node for every same-layer edge

        openPointMax = 2;

        // First pass: records layer and position of every layered node, creates the dummies and
        // tracks openPointMax, the size later used for the triplets buffer.
        for (i0 = 0; i0 < layers.size(); i0++) {
            for (layer = layers.getLayer(i0), p1 = 0, queue2 = layer.getNodes().firstNode(); queue2 != null; queue2 = queue2.next(), p1++) {
                v0 = (Node) queue2.getValue();
                y[v0.getIndex()] = i0;
                z[v0.getIndex()] = p1;

                ConstraintInfo v0Info = context.getNodeData(v0);
                if (v0Info.getPortCount() > 0) {
                    for (ListCell ec = v0Info.firstPortEdgeCell(); ec != null; ec = ec.next()) {
                        Edge edge = (Edge) ec.getValue();
                        // Only edges starting at v0 get a dummy here.
                        if (edge.getSource() == v0) {
                            Node c1 = graph.createNode();
                            EdgeInfo e = context.getEdgeData(edge);
                            connectors.add(c1);
                            // Reversed and normal edges link the dummy with the two ends in
                            // swapped roles; the post-processing pass picks its branch by whether
                            // the dummy has out-edges.
                            if (e.isReversed()) {
                                nodes.connectNodesAlt(c1, v0, edge, false, true);
                                nodes.connectNodes(c1, edge.getTarget(), edge, false, true);

                                openPointMax =
                                        Math.max(
                                                openPointMax,
                                                edge.getTarget().inDegree());
                            } else {
                                nodes.connectNodes(v0, c1, edge, true, false);
                                nodes.connectNodesAlt(
                                        edge.getTarget(),
                                        c1,
                                        edge,
                                        true,
                                        false);

                                openPointMax =
                                        Math.max(
                                                openPointMax,
                                                edge.getTarget().outDegree());
                            }
                            openPointMax = Math.max(2, openPointMax);

                            // the dummy node has no position and lies "between" the layers
                            z[c1.getIndex()] = -1;
                            // A negative layer keeps the dummy apart from every real layer while
                            // still encoding i0: layer 0 gives -1, layer 3 gives -4.
                            y[c1.getIndex()] = -(i0 + 1);

                            // Remembers which original edge this dummy stands for, so the
                            // post-processing pass can restore it.
                            edgeList[c1.getIndex() - dummyNodeIndex] = edge;
                        }
                    }
                }

                // The degrees are read after v0's dummies are linked, so the buffer also counts
                // edges just added at v0.
                openPointMax =
                        Math.max(
                                openPointMax,
                                Math.max(v0.inDegree(), v0.outDegree()));
            }
        }

        //
        // create the comparators; both orders share the arrays y, z and the
        // side and rank arrays of the edges
        //
        NodeOrder nor1, nor2;
        // q0source and q1source hold a side code per edge for its source end and target end, and
        // x0sourceStrong and x1sourceStrong hold its rank there. All start at zero, and rank 0
        // means unranked to sortByPortSide.
        byte[] q0source = new byte[graph.edgeCount()];
        byte[] q1source = new byte[graph.edgeCount()];

        int[] x0sourceStrong = new int[graph.edgeCount()];
        int[] x1sourceStrong = new int[graph.edgeCount()];

        nor1 =
                NodeOrder.createFromGraph(
                        graph,
                        layers,
                        context,
                        y,
                        z,
                        q0source,
                        x0sourceStrong,
                        q1source,
                        x1sourceStrong,
                        (byte) 1,
                        (byte) 0);

        // The edge comparators are the tie-break of the first stable sort at a node, and the node
        // comparators are the main key of the second.
        Comparator cmpSmL = nor1.createEdgeComparator(true);
        Comparator cmpSSmL = nor1.createEdgeComparator(false);
        Comparator cmpSmR = nor1.createNodeComparator(true);
        Comparator cmpSSmR = nor1.createNodeComparator(false);

        // nor2 reads only the shared arrays; its comparators decide positions inside the queue for
        // sortByPortSide and assignPorts.
        nor2 =
                NodeOrder.createFromArrays(
                        y,
                        z,
                        q0source,
                        x0sourceStrong,
                        q1source,
                        x1sourceStrong,
                        (byte) 3,
                        (byte) 3);

        Comparator cmpSourceStrong = nor2.createNodeComparator(true);
        Comparator cmpSInS = nor2.createNodeComparator(false);

        // Scratch buffer for the in-edges or out-edges of one node, sized by openPointMax.
        Edge[] triplets = new Edge[openPointMax];
        // queue holds the current node's edges in order. Spare cells are kept in pool and reused
        // for the next node instead of being allocated again.
        LinkedItemList queue = new LinkedItemList();
        LinkedItemList pool = new LinkedItemList();   // unused cells of queue

        Offsets off, qs, q1;
        // Second pass, layer by layer, so the side and rank values written at earlier layers
        // already guide comparisons at later ones.
        for (i0 = 0; i0 < layers.size(); i0++) {
            for (layer = layers.getLayer(i0), queue2 = layer.getNodes().firstNode(); queue2 != null; queue2 = queue2.next()) {
                v0 = (Node) queue2.getValue();
                PortCostTable v0Data = null;
                if (edgeRouter.hasNodePorts(v0)) {
                    v0Data = edgeRouter.getNodePorts(graph, v0);
                }

                byte nodeType = context.getNodeData(v0).getNodeType();
                // Only node types 0, 12 and 13 get their ports distributed; all other nodes are
                // skipped.
                if (nodeType == 0 || nodeType == 12 || nodeType == 13) {

                    // Incoming edges use border 0 for unconstrained, any-side and north ends,
                    // border 1 for east and border 3 for west. Outgoing edges use borders 2, 1 and
                    // 3 the same way.
                    PortCostTable costs = new PortCostTable(graph.getNodeLayout(v0));

                    // incoming edges
                    off = costs.createBorder(0);
                    qs = costs.getBorder(1);
                    q1 = costs.getBorderAt(3);

                    p1 = 0;
                    for (Edge x = v0.firstInEdge(); x != null; x = x.nextInEdge())
                        triplets[p1++] = x;

                    if (p1 > 0) {
                        // Arrays.sort on objects is stable, so after the second sort the node
                        // comparator is the main key and the edge comparator only breaks its ties.
                        Arrays.sort(triplets, 0, p1, cmpSSmL);
                        Arrays.sort(triplets, 0, p1, cmpSSmR);

                        // fill the queue, reusing cells from the pool
                        ListCell policy0 = queue.firstNode();
                        // Overwrites the queue's existing cells in order, adding cells (taken from
                        // pool when possible) until the queue holds exactly p1 edges.
                        for (p0 = 0; p0 < p1; p0++) {
                            if (policy0 == null) {
                                if (pool.isEmpty()) {
                                    policy0 = queue.appendNode(null);
                                } else {
                                    policy0 = pool.firstNode();

                                    pool.removeNode(policy0);
                                    queue.linkLast(policy0);
                                }
                            }

                            policy0.setValue(triplets[p0]);
                            policy0 = policy0.next();
                        }

                        // move the remaining cells back to the pool
                        while (policy0 != null) {
                            // next is taken before unlinking, since the cell's links change when
                            // it moves to pool.
                            ListCell next = policy0.next();
                            queue.removeNode(policy0);
                            pool.linkLast(policy0);
                            policy0 = next;
                        }

                        // These edges end at v0, so both calls read the target-end arrays: first
                        // unranked edges are placed inside their side group, then edges with no
                        // side yet are placed.
                        sortByPortSide(queue, cmpSourceStrong, q1source, x1sourceStrong);
                        assignPorts(nodes, queue, cmpSourceStrong, q1source, x1sourceStrong, false);

                        // Records the final order: a side per constraint and ranks 1, 2, 3 in
                        // queue order, which the comparators read when later nodes are sorted.
                        int rank = 0;
                        for (policy0 = queue.firstNode(); policy0 != null; policy0 = policy0.next()) {
                            Edge e = (Edge) policy0.getValue();
                            c0 = context.getEdgeData(e).getTargetPortConstraint();
                            if (c0 == null || c0.isAtAnySide() || c0.isAtNorth()) {
                                // A strong constraint keeps its port: the edge still gets a side
                                // and rank but joins no border list, so distributePorts leaves it
                                // alone.
                                if (c0 == null || !c0.isStrong()) {
                                    off.addLast(e);
                                }
                                q1source[e.getIndex()] = 0;
                            } else if (c0.isAtEast()) {
                                if (!c0.isStrong()) {
                                    qs.addLast(e);
                                }
                                q1source[e.getIndex()] = 1;
                            } else if (c0.isAtWest()) {
                                if (!c0.isStrong()) {
                                    // West edges are prepended, so their border list runs opposite
                                    // to queue order; the bottom border of outgoing edges does the
                                    // same.
                                    q1.addFirst(e);
                                }
                                q1source[e.getIndex()] = -1;
                            }
                            // Ranks start at 1, keeping 0 free to mean unranked.
                            x1sourceStrong[e.getIndex()] = ++rank;
                        }
                    }

                    // outgoing edges
                    off = costs.createBorder(2);
                    qs = costs.getBorderAt(1);
                    q1 = costs.getBorder(3);

                    p1 = 0;
                    for (Edge x = v0.firstOutEdge(); x != null; x = x.nextOutEdge())
                        triplets[p1++] = x;

                    if (p1 > 0) {
                        // Same stable two-key sort as for the incoming edges, with the comparators
                        // built with the flag true.
                        Arrays.sort(triplets, 0, p1, cmpSmL);
                        Arrays.sort(triplets, 0, p1, cmpSmR);

                        // fill the queue, reusing cells from the pool
                        ListCell policy0 = queue.firstNode();
                        for (p0 = 0; p0 < p1; p0++) {
                            if (policy0 == null) {
                                if (pool.isEmpty()) {
                                    policy0 = queue.appendNode(null);
                                } else {
                                    policy0 = pool.firstNode();

                                    pool.removeNode(policy0);
                                    queue.linkLast(policy0);
                                }
                            }

                            policy0.setValue(triplets[p0]);
                            policy0 = policy0.next();
                        }

                        // move the remaining cells back to the pool
                        while (policy0 != null) {
                            ListCell next = policy0.next();
                            queue.removeNode(policy0);
                            pool.linkLast(policy0);
                            policy0 = next;
                        }

                        // These edges start at v0, so the source-end arrays are read and
                        // assignPorts is told the edges are outgoing.
                        sortByPortSide(queue, cmpSInS, q0source, x0sourceStrong);
                        assignPorts(nodes, queue, cmpSInS, q0source, x0sourceStrong, true);

                        int rank = 0;
                        for (policy0 = queue.firstNode(); policy0 != null; policy0 = policy0.next()) {
                            Edge e = (Edge) policy0.getValue();
                            c0 = context.getEdgeData(e).getSourcePortConstraint();
                            if (c0 == null || c0.isAtAnySide() || c0.isAtSouth()) {
                                if (c0 == null || !c0.isStrong()) {
                                    off.addFirst(e);
                                }
                                q0source[e.getIndex()] = 0;
                            } else if (c0.isAtEast()) {
                                if (!c0.isStrong()) {
                                    qs.addLast(e);
                                }
                                q0source[e.getIndex()] = 1;
                            } else if (c0.isAtWest()) {
                                if (!c0.isStrong()) {
                                    q1.addFirst(e);
                                }
                                q0source[e.getIndex()] = -1;
                            }
                            // With ++rank and then rank++, outgoing ranks are odd: three edges get
                            // 1, 3 and 5, and rank ends at 6.
                            x0sourceStrong[e.getIndex()] = ++rank;
                            rank++;
                        }
                    }

                    // distribute the ports on each of the four sides
                    for (int hints = 0; hints < 4; hints++) {
                        off = costs.getBorder(hints);
                        qs = costs.createBorder(hints);
                        q1 = costs.getBorderAt(hints);

                        // conduction is the span handed to computeSpacing and computeOffset, and
                        // p2 counts every port that shares it.
                        double conduction = costs.getLeftSpacing(hints);

                        p2 = off.size() + qs.size() + q1.size();

                        Offsets w0 = null;
                        Offsets w1 = null,
                                w2 = null;

                        // ports of the node itself count, too
                        if (v0Data != null) {
                            w0 = v0Data.getBorder(hints);
                            w1 = v0Data.createBorder(hints);
                            w2 = v0Data.getBorderAt(hints);
                            p2 += w0.size() + w1.size() + w2.size();
                        }

                        if (p2 > 0) {
                            // Example with span 30, three ports and weight 0.5: d = 0.5·30/(2+1) =
                            // 5 and dx = (30−10)/2 = 10, so margin, gaps and margin add up to
                            // 5+10+10+5 = 30.
                            double d = computeSpacing(graph, context, v0, hints, conduction, p2);
                            double dx = computeOffset(graph, context, v0, hints, conduction, p2, d);

                            off.setTotal(dx);
                            qs.setTotal(dx);
                            q1.setTotal(dx);

                            // With node ports the offsets are chained: w0 starts at d, w1 takes
                            // w0's offset and off takes w1's; w2 starts at d and q1 takes w2's.
                            if (v0Data != null) {
                                w0.setTotal(dx);
                                w0.setOffset(d);
                                w1.setTotal(dx);
                                w1.setOffset(w0.getOffset());
                                off.setOffset(w1.getOffset());
                                w2.setTotal(dx);
                                w2.setOffset(d);
                                q1.setOffset(w2.getOffset());
                            } else {
                                off.setOffset(d);
                                q1.setOffset(d);
                            }

                            distributePorts(graph, off, v0);
                            // qs's offset is read after off has been distributed, so it starts
                            // from whatever offset off holds at that point.
                            qs.setOffset(off.getOffset());
                            distributePorts(graph, qs, v0);
                            distributePorts(graph, q1, v0);
                        }
                    }
                }
            }
        }

        // post-processing: restore the original same-layer edges and take
        // over the ports of the two edges at their dummy node
        for (i0 = 0; i0 < connectors.size(); i0++) {
            // For each dummy, restores the edge it stood for and copies onto it the ports and
            // constraints found at the far ends of the dummy's two edges.
            Node dummy = (Node) connectors.get(i0);
            Edge edge = edgeList[dummy.getIndex() - dummyNodeIndex];
            graph.reinsertEdge(edge);
            EdgeInfo info = context.getEdgeData(edge);

            if (dummy.outDegree() > 0) {
                Edge first = dummy.firstOutEdge();
                Edge last = dummy.lastOutEdge();
                EdgeInfo firstInfo = context.getEdgeData(first);
                EdgeInfo lastInfo = context.getEdgeData(last);
                // Whichever of the first and last edges ends at the original source supplies the
                // source port and constraint; the other supplies the target side.
                if (first.getTarget() == edge.getSource()) {
                    // Constraints are compared by reference and set only when they differ;
                    // setPortConstraint returns the updated info, which the next comparison uses.
                    if (firstInfo.getTargetPortConstraint() != info.getSourcePortConstraint()) {
                        info = nodes.setPortConstraint(edge, true, firstInfo.getTargetPortConstraint());
                    }
                    if (lastInfo.getTargetPortConstraint() != info.getTargetPortConstraint()) {
                        info = nodes.setPortConstraint(edge, false, lastInfo.getTargetPortConstraint());
                    }
                    graph.setSourcePort(edge, graph.getTargetPort(first));
                    graph.setTargetPort(edge, graph.getTargetPort(last));
                } else {
                    if (lastInfo.getTargetPortConstraint() != info.getSourcePortConstraint()) {
                        info = nodes.setPortConstraint(edge, true, lastInfo.getTargetPortConstraint());
                    }
                    if (firstInfo.getTargetPortConstraint() != info.getTargetPortConstraint()) {
                        info = nodes.setPortConstraint(edge, false, firstInfo.getTargetPortConstraint());
                    }
                    graph.setSourcePort(edge, graph.getTargetPort(last));
                    graph.setTargetPort(edge, graph.getTargetPort(first));
                }
            } else {
                Edge first = dummy.firstInEdge();
                Edge last = dummy.lastInEdge();
                EdgeInfo firstInfo = context.getEdgeData(first);
                EdgeInfo lastInfo = context.getEdgeData(last);
                if (first.getSource() == edge.getSource()) {
                    if (firstInfo.getSourcePortConstraint() != info.getSourcePortConstraint()) {
                        info = nodes.setPortConstraint(edge, true, firstInfo.getSourcePortConstraint());
                    }
                    if (lastInfo.getSourcePortConstraint() != info.getTargetPortConstraint()) {
                        info = nodes.setPortConstraint(edge, false, lastInfo.getSourcePortConstraint());
                    }
                    graph.setSourcePort(edge, graph.getSourcePort(first));
                    graph.setTargetPort(edge, graph.getSourcePort(last));
                } else {
                    if (lastInfo.getSourcePortConstraint() != info.getSourcePortConstraint()) {
                        info = nodes.setPortConstraint(edge, true, lastInfo.getSourcePortConstraint());
                    }
                    if (firstInfo.getSourcePortConstraint() != info.getTargetPortConstraint()) {
                        nodes.setPortConstraint(edge, false, firstInfo.getSourcePortConstraint());
                    }
                    graph.setSourcePort(edge, graph.getSourcePort(last));
                    graph.setTargetPort(edge, graph.getSourcePort(first));
                }
            }
            // Bends are cleared so the restored edge keeps only the two ports just set.
            graph.clearBends(edge);
        }

        // Removal waits until every restored edge has copied the ports of its dummy's edges.
        for (i0 = 0; i0 < connectors.size(); i0++)
            graph.removeNode(
                    (Node) connectors.get(i0));
    }

    /**
     * Margin from a border end to the outermost port: half the span for one port or an infinite
     * weight, otherwise weight·span/((total−1)+2·weight), which is the weight times the gap
     * computeOffset then yields. One port on a span of 20 gives 10.
     */
    protected double computeSpacing(LayoutGraph graph, LayoutContext context, Node node, int side, double offset, int total) {
        if(total <= 1) {
            return offset * 0.5;
        } else {
            double margin = spacingAt(graph, context, node, side, offset, total);if(margin == Double.POSITIVE_INFINITY)
                return offset * 0.5;
            else

                return margin * (offset / ((double)(total - 1) + 2.0D * margin));
        }
    }

    /**
     * Gap between neighbouring ports: the span minus both margins, split into total−1 parts. It is
     * 0 for one port, and 0 when the margin is half the span, so all ports meet at the middle.
     */
    protected double computeOffset(LayoutGraph graph, LayoutContext context, Node node, int side, double offset, int total, double margin) {
        return total <= 1?0.0D:(offset - 2.0D * margin) / (double)(total - 1);
    }


    /**
     * The weight comes from the node's penalty weights for this side; without weights,
     * defaultSpacing applies.
     */
    protected double spacingAt(LayoutGraph graph, LayoutContext context, Node node, int side, double offset, int total) {
        PenaltyWeights weights = context.getNodeData(node).getPenalties();return weights != null?weights.getValue(side):this.defaultSpacing;
    }

    /**
     * Walks over all edges in the offsets structure and sets their ports at the given node.
     *
     * @param graph  the graph holding the corresponding structures.
     * @param table  the host structure.
     * @param parent node owner of the structure.
     * @see Offsets
     */
    private static final void distributePorts(LayoutGraph graph, Offsets table, Node parent) {
        int Y = table.size();


        if (Y > 0) {

            ListCell cell = table.getEdgeList().firstNode();
            while (cell != null) {
                Edge e = (Edge) cell.getValue();
                // Both arguments are the same for every edge of the table.
                double head = table.getTotal();
                double tail = 0.0;

                // Checking the source first means a self-loop at parent gets its source port set.
                if (e.getSource() == parent) {
                    // node is the source
                    graph.setSourcePort(e, table.computeShare(head, tail));
                } else {
                    // node is the target
                    graph.setTargetPort(e, table.computeShare(head, tail));
                }

                // advance cell pointer
                cell = cell.next();
            }
        }
    }

    /**
     * Maps a port constraint side flag to a side index; other values give {@code optDefaultSide}.
     */
    final static int sideFromCode(byte side, int optDefaultSide) {
        // Example: sideFromCode(4, 2) gives 1, while sideFromCode(16, 2) keeps the default 2.
        switch (side) {
            case 1:
                optDefaultSide = 0;
                break;

            case 2:
                optDefaultSide = 2;
                break;

            case 4:
                optDefaultSide = 1;
                break;

            case 8:
                optDefaultSide = 3;
                break;
        }
        return optDefaultSide;
    }

    /**
     * A null constraint gives defaultSide; otherwise its side code goes through sideFromCode with
     * the same default.
     */
    final static int sideOf(PortConstraint constr, int defaultSide) {
        if (constr == null)
            return defaultSide;

        return sideFromCode(constr.getSide(), defaultSide);
    }

    /**
     * Within each side group (-1, 0, 1) of the queue, moves the leading edges without rank
     * to the best position among the ranked edges that follow them.
     */
    private void sortByPortSide(LinkedItemList queue, Comparator cmp, byte[] port, int[] area) {
        ListCell cell, first, start,
        last;
        byte side;
        int counter;

        // A queue with one edge or none needs no reordering.
        if (queue.size() > 1) {
            last =
                    queue.firstNode();

            side = -1;

            while (side <= 1) {
                // find the first edge of the next side group
                first =
                        last;
                // Skips cells whose side is below the current one, so each round starts at the
                // next side group.
                while (first != null &&
                       port[((Edge) first.getValue()).getIndex()] < side) {
                    first =
                            first.next();
                }

                if (first == null)
                    return;

                side = port[((Edge) first.getValue()).getIndex()];

                // A group led by a ranked edge is left as it is; since side is then raised, the
                // next round skips the rest of that group.
                if (area[((Edge) first.getValue()).getIndex()] > 0) {
                    last = first;
                } else {
                    // count the unranked edges at the head of the group
                    counter = 1;
                    start = first.next();
                    while (start != null &&
                            port[((Edge) start.getValue()).getIndex()] == side &&
                            area[((Edge) start.getValue()).getIndex()] == 0) {
                        counter++;
                        start = start.next();
                    }

                    if (start == null)
                        return;

                    // If the unranked run fills its whole group, there are no ranked edges to
                    // compare with, so nothing moves.
                    if (port[((Edge) start.getValue()).getIndex()] != side) {
                        last = start;
                    } else {
                        // the ranked edges of the group end before last
                        last = start.next();
                        while (last != null &&
                                port[((Edge) last.getValue()).getIndex()] == side &&
                                area[((Edge) last.getValue()).getIndex()] > 0) {
                            last = last.next();
                        }

                        // Each unranked edge, in order, is placed where the balance (minus one per
                        // ranked edge ordering before it, plus one per edge ordering after it)
                        // first reaches its minimum. This is the position with the fewest
                        // out-of-order pairs.
                        for (; counter > 0; counter--) {
                            int balance = 0;
                            ListCell target = start;
                            int best = 0;
                            Edge edge = (Edge) first.getValue();

                            // Example: compare results <, >, <, < give balances -1, 0, -1, -2, so
                            // the minimum -2 is reached after the fourth cell and the edge goes
                            // just after it. The strict < keeps the earliest position on ties.
                            for (cell = start; cell != last; cell = cell.next()) {
                                int compare = cmp.compare((Edge) cell.getValue(), edge);
                                if (compare < 0) {
                                    if (--balance < best) {
                                        best = balance;
                                        target = cell.next();
                                    }
                                } else if (compare > 0) {
                                    balance++;
                                }
                            }

                            ListCell moved = first;
                            first = first.next();
                            // If target is the cell now following the moved edge, that edge
                            // already sits in place.
                            if (target != first) {
                                queue.removeNode(moved);
                                if (target == null) {
                                    queue.linkLast(moved);
                                } else {
                                    queue.linkBefore(moved, target);
                                }
                            }
                            // Later unranked edges search only from target on, which keeps their
                            // order among themselves.
                            start = target;
                        }
                    }
                }

                side++;
            }
        }
    }

    /**
     * Moves the leading edges whose side is not yet assigned (code -2) to their best position
     * among the other edges of the queue and derives their port side from their new neighbours.
     *
     * @param nodes    sets the resulting port constraints.
     * @param queue    the edges at one node.
     * @param order    the order of the edges.
     * @param sides    the side code per edge index.
     * @param ranks    the rank per edge index.
     * @param outgoing whether the edges leave the node.
     */
	private void assignPorts(
		DummyNodeFactory nodes, LinkedItemList queue, Comparator order, byte[] sides, int[] ranks, boolean outgoing) {
        int i10;
        ListCell iter, iter_t, via, start;
        byte z, x;

        if (queue.size() > 1) {
            for (iter = queue.firstNode(), i10 = 0;
                 iter != null &&
                 sides[((Edge) iter.getValue()).getIndex()] == -2; iter = iter.next()) {
                i10++;
            }

            // With no leading edge unassigned there is nothing to do; with all of them unassigned,
            // there are no assigned edges to compare with.
            if (i10 == 0)
                return;

            if (i10 != queue.size()) {

                start = iter;
                iter = queue.firstNode();

                while (i10 > 0) {
                    int balance = 0;
                    via = start;
                    int best = 0;
                    Edge edge = (Edge) iter.getValue();
                    x = -1;

                    // The scan runs to the end of the queue, across all side groups.
                    for (iter_t = start; iter_t != null; iter_t = iter_t.next()) {
                        Edge other = (Edge) iter_t.getValue();
                        z = sides[other.getIndex()];
                        int compare = order.compare(other, edge);

                        if (compare < 0) {
                            if (--balance < best) {
                                best = balance;
                                via = iter_t.next();
                            }
                        } else if (compare > 0) {
                            balance++;
                        } else if (best == balance && x <= 0 && z >= 0) {
                            via = iter_t;
                        }

                        x = z;
                    }

                    ListCell moved = iter;
                    iter = iter.next();

                    // The side comes from the new neighbours: a positive side before gives that
                    // side, and a negative side after overrides it. Between sides 1 and -1 the
                    // result is -1; between 0 and 0 it is 0.
                    int side = 0;
                    if (via != iter) {
                        queue.removeNode(moved);
                        if (via == null) {
                            byte lastSide = sides[((Edge) queue.lastNode().getValue()).getIndex()];
                            if (lastSide > 0) {
                                side = lastSide;
                            }
                            queue.linkLast(moved);
                        } else {
                            // With no predecessor, before counts as -1 and so never sets the side.
                            byte before = via.prev() != null
                                    ? sides[((Edge) via.prev().getValue()).getIndex()]
                                    : -1;
                            byte after = sides[((Edge) via.getValue()).getIndex()];
                            queue.linkBefore(moved, via);
                            if (before > 0) {
                                side = before;
                            }
                            if (after < 0) {
                                side = after;
                            }
                        }
                    } else {
                        byte after = sides[((Edge) via.getValue()).getIndex()];
                        if (after < 0) {
                            side = after;
                        }
                    }

                    // Side 0 becomes code 2 for outgoing or 1 for incoming edges, negative sides
                    // become 8 and positive sides 4; sideFromCode maps these codes to borders 2,
                    // 0, 3 and 1.
                    nodes.setPortConstraint(edge, outgoing,
                            side == 0 ? PortConstraint.create(outgoing ? (byte) 2 : (byte) 1)
                            : PortConstraint.create(side < 0 ? (byte) 8 : (byte) 4));
                    // Writing the side back marks the edge as assigned for later comparisons and
                    // later nodes.
                    sides[edge.getIndex()] = (byte) side;

                    // The next unassigned edge is placed at or after this one.
                    start = via;
                    i10--;
                }
            }
        }
	}

    public double getDefaultSpacing() {
        return defaultSpacing;
    }

    /**
     * Takes effect through spacingAt on later routeEdges calls; no range check is made, and
     * positive infinity makes computeSpacing put all ports of a side at its middle.
     */
    public void setDefaultSpacing(double defaultSpacing) {
        this.defaultSpacing = defaultSpacing;
    }

}
