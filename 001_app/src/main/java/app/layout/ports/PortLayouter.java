package app.layout.ports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.BendNode;
import app.layout.DataKeys;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;

class PortLayouter
{
    private LayoutGraph layoutGraph;
    /**
     *  The  NodeMap which associates each node with a list of BendNode objects
     *  for port-layouting.
     */
    private NodeMap bendsByNode;
    /**
     *  stores whether EdgeRouting is active of not.
     */
    private boolean enabled;
    private static Comparator ascendingOrder = new PortOrderComparator(false);
    private static Comparator descendingOrder = new PortOrderComparator(true);
    private NodeMap nodeIndices;
    private NodeMap realEdges;
    private DataProvider orientation;
    private boolean initialized = false;

    /**
     *  contructor
     *
     * @param  graph        the LayoutGraph
     * @param  nodeIndices  NodeMap that stores for each created node the index
     *      of its nodegroup
     * @param  realEdges    NodeMap that stores for a created node a reference to
     *      the original edge it belongs to. Nodes of the original graph have no
     *      such reference.
     * @param  orientation  DataProvider which stores for each realEdge whether
     *      it must be turned around or not
     */
    public PortLayouter(LayoutGraph graph, NodeMap nodeIndices, NodeMap realEdges, DataProvider orientation)
    {
        this.layoutGraph = graph;
        this.nodeIndices = nodeIndices;
        this.realEdges = realEdges;
        this.orientation = orientation;
        initialized = true;
    }

    /**
     *  enables or disables edgerouting/portlayouting
     *
     * @param  b  The new enabled value
     */
    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    /**
     *  checks whether edgerouting/portlayouting is enabled or not
     *
     * @return    The enabled value
     */
    public boolean getEnabled()
    {
        return enabled;
    }

    /**
     *  Calculates the edges between node groups and portlayouting.
     *
     * @param  nodeGroups  The node groups created from original graph
     * @return The new node groups for edge routing and port layouting
     */
    public NodeList[] routeEdges(NodeList[] nodeGroups)
    {
        if (!isReady())
        {
            return nodeGroups;
        }

        // create map to store placeholder nodes
        NodeMap markers = EdgeUtils.newNodeMap(layoutGraph);

        // position of each node within its node group
        int[] positions = new int[layoutGraph.nodeCount()];
        for (int i = 0; i < nodeGroups.length; i++)
        {
            int j = 0;
            for (NodeCursor nc = nodeGroups[i].cursor(); nc.valid(); nc.next())
            {
                positions[nc.node().index()] = j;
                j++;
            }
        }
        // Nodes are sorted by their position inside their group so cursors over the graph visit
        // them in group order.
        NodeOrder denseAscendingOrder = new NodeOrder(positions, (byte) 0);
        NodeOrder denseDescendingOrder = new NodeOrder(positions, (byte) 1);

        // sort the nodes by their position within their node group
        layoutGraph.sortNodes(denseDescendingOrder, denseAscendingOrder);

        // create new node group list
        LinkedItemList newGroups = new LinkedItemList();
        Object[] newGroupsA = new Object[nodeGroups.length];
        // holds for every new node group either the copy of an original group or a marker object
        List realEdgeIndices = new ArrayList(nodeGroups.length * 2);

        for (int j = 0; j < nodeGroups.length; j++)
        {
            // Each original group gets a copy holding its group type, used to tell placeholder and
            // marker groups apart by group index.
            realEdgeIndices.add(newGroupsA[j] = EdgeUtils.copyNodes(nodeGroups[j], markers));
        }

        int sizeNewGroups;

        for (int j = 0; j < nodeGroups.length; j++)
        {
            NodeList nodeGroup = nodeGroups[j];
            // Both indices are taken before the group is added: groupIndex is the slot of this
            // group and newGroupIndex the slot of a dummy layer that may follow it.
            Integer groupIndex = new Integer(newGroups.size());
            Integer newGroupIndex = new Integer(newGroups.size() + 1);

            newGroups.add(nodeGroup);
            DataProvider portConfig = layoutGraph.getDataProvider(DataKeys.PORT_CONFIG_KEY);

            // without initialization every group gets a layer of dummy nodes
            boolean portLayoutRequired = !initialized;

            for (ListCell cell = nodeGroup.firstCell(); cell != null; cell = cell.next())
            {
                if (!portLayoutRequired)
                {
                    Node n0 = (Node) cell.info();
                    nodeIndices.set(n0, groupIndex);
                    // Only original nodes are checked; a group needs a dummy layer when one of its
                    // outgoing edges, or the real edge behind it, has bends and its chain does not
                    // pass a marker group.
                    if (realEdges.get(n0) == null)
                    {
                        // look for an outgoing edge whose (real) edge has port bends
                        for (Edge e = n0.firstOutEdge(); e != null; e = e.nextEdge())
                        {
                            Edge e2 = (Edge) realEdges.get(e.target());
                            BendNode[] bends;
                            if (e2 == null)
                            {
                                bends = (BendNode[]) portConfig.get(e);
                            }
                            else
                            {
                                bends = (BendNode[]) portConfig.get(e2);
                            }
                            if (bends != null && bends.length > 0 && !touchesRealEdge(e, realEdgeIndices))
                            {
                                portLayoutRequired = true;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    nodeIndices.set(cell.info(), groupIndex);
                }
            }

            // create dummy nodes and update nodeIndices and newGroups
            if ((!initialized || portLayoutRequired) && j < nodeGroups.length - 1)
            {
                NodeList nodeList = new NodeList();
                newGroups.add(nodeList);
                // The placeholder entry is inserted at the index of the new layer so
                // realEdgeIndices stays aligned with newGroups.
                realEdgeIndices.add(newGroups.size() - 1, EdgeUtils.PLACEHOLDER);

                for (NodeCursor cursor = nodeGroup.cursor(); cursor.valid(); cursor.next())
                {
                    Node n0 = cursor.node();
                    // split each outgoing edge by a placeholder node
                    int edgeCount = n0.outDegree();
                    EdgeCursor cursor2 = n0.outEdges();
                    // The loop counts down the original out-degree because createEdge adds a new
                    // out-edge to n0 while this loop runs; a validity test on the cursor would
                    // also visit those new edges and split them again.
                    while (edgeCount > 0)
                    {
                        Edge e = cursor2.edge();
                        Node n1 = e.target();

                        Node n = layoutGraph.createNode();
                        markers.set(n, EdgeUtils.PLACEHOLDER);
                        layoutGraph.setNodeSize(n, 1.0D, 1.0D);

                        Edge e1 = layoutGraph.createEdge(n0, n);
                        Edge e2 = layoutGraph.createEdge(n, n1);

                        layoutGraph.getEdgeLayout(e1).setSourcePort(layoutGraph.
                            getEdgeLayout(e).getSourcePort());
                        layoutGraph.getEdgeLayout(e2).setTargetPort(layoutGraph.
                            getEdgeLayout(e).getTargetPort());
                        // remember the original edge the new node belongs to
                        Object savedEdge = realEdges.get(n0);
                        if (savedEdge == null)
                        {
                            savedEdge = realEdges.get(n1);
                        }
                        if (savedEdge == null)
                        {
                            savedEdge = e;
                        }
                        realEdges.set(n, savedEdge);
                        nodeList.add(n);
                        nodeIndices.set(n, newGroupIndex);
                        // The split edge is removed only after its ports were copied to e1 and e2,
                        // and the cursor moves on after the removal.
                        layoutGraph.removeEdge(e);
                        cursor2.next();
                        edgeCount--;
                    }
                }
            }
        }

        sizeNewGroups = newGroups.size();

        // placeholder nodes along the chain of a real edge
        Node[] portNodes = new Node[sizeNewGroups];

        bendsByNode = layoutGraph.createNodeMap();
        for (EdgeCursor ec = layoutGraph.edgeCursor(); ec.valid(); ec.next())
        {
            Edge e0 = ec.edge();
            // edge from an original node into a chain of created nodes
            if (realEdges.get(e0.source()) == null && realEdges.get(e0.target()) != null)
            {
                Edge realEdge = (Edge) realEdges.get(e0.target());
                BendNode[] bends = getNodeBends(realEdge);
                if (bends != null && bends.length > 0)
                {
                    int nodeIndex = 0;
                    Edge e1 = e0;
                    // Walks forward from the original source through the created nodes, collecting
                    // only those in placeholder or marker groups; the walk stops at the first node
                    // with no real edge.
                    while (realEdges.get(e1.target()) != null)
                    {
                        Node n = e1.target();
                        Object groupType = realEdgeIndices.get(nodeIndices.getIndex(n));
                        if (groupType == EdgeUtils.PLACEHOLDER
                            || groupType == EdgeUtils.LEFT_MARKER
                            || groupType == EdgeUtils.RIGHT_MARKER)
                        {
                            portNodes[nodeIndex++] = n;
                        }
                        e1 = n.firstOutEdge();
                    }

                    // choose the placeholder node for each bend, depending on its direction bits
                    for (int i0 = 0; i0 < bends.length; i0++)
                    {
                        Node portNode;
                        switch (bends[i0].getFlags() & 7)
                        {
                            case 0:
                            case 4:
                                // Direction 0 or 4 picks the middle placeholder of the chain; with
                                // five collected nodes that is index 2.
                                portNode = portNodes[nodeIndex / 2];
                                break;
                            case 1:
                                // Direction 1 uses the first placeholder, or the last one when the
                                // real edge is turned around; direction 2 below does the reverse.
                                // A chain that yielded no placeholder would index -1 here.
                                portNode = portNodes[orientation.getBool(realEdge) ? nodeIndex - 1 : 0];
                                break;
                            case 2:
                                portNode = portNodes[orientation.getBool(realEdge) ? 0 : nodeIndex - 1];
                                break;
                            default:
                                portNode = portNodes[0];
                                break;
                        }
                        placeBend(portNode, bends[i0]);
                    }
                }
            }
        }
        layoutGroups();
        NodeList[] groups = (NodeList[]) newGroups.toArray(new NodeList[newGroups.size()]);
        return groups;
    }

    /**
     *  places a BendNode into the list of BendNodes assocciated to a placeholder
     *  node
     *
     * @param  portNodes  the node
     * @param  b          The bend to add
     */
    private void placeBend(Node portNodes, BendNode b)
    {
        LinkedItemList v = (LinkedItemList) bendsByNode.get(portNodes);
        if (v == null)
        {
            v = new LinkedItemList();
            bendsByNode.set(portNodes, v);
        }
        v.add(b);
    }

    /**
     *  calculates the maximum width of a list of BendNodes
     *
     * @param  v  A list of BendNode objects
     * @return the maximum width
     */
    double maxWidth(List v)
    {
        double d1 = 0.0;
        for (int i = 0; i < v.size(); i++)
        {
            d1 = Math.max(((BendNode) v.get(i)).getWidth(), d1);
        }
        return d1;
    }

    /*
     *  internal method which calculates the sizes and locations of all
     *  bends of the placeholder nodes, sets the size of the node itself and adjusts
     *  the edges coming into/out of the node
     */
    private void layoutGroups()
    {
        final List ll = new ArrayList(5);
        final List lr = new ArrayList(5);
        final List lm = new ArrayList(5);
        for (NodeCursor nc = layoutGraph.nodeCursor(); nc.valid(); nc.next())
        {
            Node node = nc.node();

            LinkedItemList list0 = (LinkedItemList) bendsByNode.get(node);
            if (list0 != null)
            {
                BendNode[] nodes = (BendNode[]) list0.toArray(new BendNode[list0.size()]);
                Edge realEdge = (Edge) realEdges.get(node);
                if (realEdge == null)
                {
                    // Every node holding bends was reached through a chain of created nodes, so a
                    // missing real edge here means the maps are out of step.
                    throw new IllegalStateException("realEdge == null: Can't be!!!");
                }
                double leftwidth = 0.0D;
                double rightwidth = 0.0D;
                double centralwidth = 0.0D;

                // bits 0x38 of the flags tell the column of a bend
                for (int i = 0; i < nodes.length; i++)
                {
                    int modus = nodes[i].getFlags() & 0x38;
                    if (modus == 16)
                    {
                        leftwidth = Math.max(leftwidth, nodes[i].getWidth());
                    }
                    else if (modus == 32)
                    {
                        rightwidth = Math.max(rightwidth, nodes[i].getWidth());
                    }
                    else
                    {
                        centralwidth = Math.max(centralwidth, nodes[i].getWidth());
                    }
                }
                // The central column is centred on the split line, so each side must be at least
                // half its width; for example a central width of 30 with a left width of 10 raises
                // the left width to 15.
                if (centralwidth > (2 * leftwidth))
                {
                    leftwidth = centralwidth / 2;
                }
                if (centralwidth > (2 * rightwidth))
                {
                    rightwidth = centralwidth / 2;
                }
                // one pass per direction value (bits 0x07 of the flags)
                byte[] passes = new byte[] {1, 4, 0, 2};
                double height = 0.0D;

                for (int pass = 0; pass < passes.length; pass++)
                {
                    ll.clear();
                    lr.clear();
                    lm.clear();

                    for (int j = 0; j < nodes.length; j++)
                    {
                        BendNode b = nodes[j];
                        if ((b.getFlags() & 7) == passes[pass])
                        {
                            switch (b.getFlags() & 0x38)
                            {
                                case 16:
                                    ll.add(b);
                                    break;
                                case 32:
                                    lr.add(b);
                                    break;
                                default:
                                    lm.add(b);
                                    break;
                            }
                        }
                    }
                    double leftheight = height;
                    double rightheight = height;

                    for (int i = 0; i < ll.size(); i++)
                    {
                        BendNode b = (BendNode) ll.get(i);
                        // Left bends start at rightwidth and right bends end there, so rightwidth
                        // is the x of the dividing line; central bends are centred on it.
                        b.setLocation(rightwidth, leftheight);
                        leftheight += b.getHeight();
                    }
                    for (int i = 0; i < lr.size(); i++)
                    {
                        BendNode b = (BendNode) lr.get(i);
                        b.setLocation(rightwidth - b.getWidth(), rightheight);
                        rightheight += b.getHeight();
                    }

                    // Central bends start below the taller of the left and right stacks of this
                    // pass.
                    height = Math.max(leftheight, rightheight);
                    for (int i = 0; i < lm.size(); i++)
                    {
                        BendNode b = (BendNode) lm.get(i);
                        b.setLocation(rightwidth - b.getWidth() / 2.0D, height);
                        height += b.getHeight();
                    }
                }
                // The node takes the size of all its bends, and the edge ends are moved to the
                // dividing line at the top and bottom border.
                layoutGraph.setNodeSize(node, leftwidth + rightwidth, height);
                Point p1 = new Point(-(leftwidth + rightwidth) / 2.0D +
                    rightwidth, -(height) / 2.0D);
                layoutGraph.setTargetPoint(node.firstInEdge(), p1);
                Point p0 = new Point(-(leftwidth + rightwidth) / 2.0D +
                    rightwidth, (height) / 2.0D);
                layoutGraph.setSourcePoint(node.firstOutEdge(), p0);

                // For a turned-around edge the stack is mirrored vertically: a bend at y 0 with
                // height 5 in a node of height 20 moves to y 15.
                if (orientation.getBool(realEdge))
                {
                    for (int i = 0; i < nodes.length; i++)
                    {
                        nodes[i].setLocation(nodes[i].getX(),
                            (height) - (nodes[i].getHeight()) - nodes[i].getY());
                    }
                }
            }
        }
    }

    /**
     *  Moves the bends from the coordinates relative to their placeholder nodes
     *  to absolute coordinates and spreads them along the edges.
     *
     * @param  edges  the edges whose bends are spread
     */
    public void applyOffsets(EdgeList edges)
    {
        if (!isReady())
        {
            return;
        }
        for (NodeCursor nc = layoutGraph.nodeCursor(); nc.valid(); nc.next())
        {
            Node node = nc.node();
            // Bend locations are relative to the placeholder node until here; adding the node's
            // position makes them absolute, so this must run only once after the node layout.
            BendNode[] nodes = getEdgeBends(node);
            if (nodes != null)
            {
                Edge realEdge = (Edge) realEdges.get(node);
                if (realEdge == null)
                {
                    throw new IllegalStateException("realEdge == null: Can't be!!!");
                }
                NodeLayout nl = layoutGraph.getNodeLayout(node);
                double x1 = nl.getX();
                double y1 = nl.getY();
                double width = nl.getWidth();
                double height = nl.getHeight();

                for (int i = 0; i < nodes.length; i++)
                {
                    double x0 = nodes[i].getX();
                    double y0 = nodes[i].getY();
                    nodes[i].setLocation(x0 + x1, y0 + y1);
                }
            }
        }

        this.sortBends(edges);
        this.sortAllBends();
        // The bend map is released here, so placed bends are no longer reachable from this object
        // afterwards.
        this.layoutGraph.disposeNodeMap(bendsByNode);
    }

    public void sortAllBends()
    {
        for (EdgeCursor n = layoutGraph.edgeCursor(); n.valid(); n.next())
        {
            if (n.edge().isBendable())
            {
                Edge aE = n.edge();
                BendNode[] nodes = getNodeBends(aE);
                if (nodes != null)
                {
                    Arrays.sort(nodes, ascendingOrder);
                    LinkedItemList list = this.layoutGraph.getBendPoints(aE);
                    Point[] ps = (Point[]) list.toArray(new Point[list.size()]);

                    // The bends go onto the first horizontal segment found from the start of the
                    // path, and again from its end; both spreadBends calls see the same
                    // ascending-sorted array.
                    Point p = ps[0];
                    for (int i = 1; i < ps.length; i++)
                    {
                        Point p2 = ps[i];
                        if (p.getY() == p2.getY())
                        {
                            this.spreadBends(p, p2, nodes, true);
                            break;
                        }
                        p = p2;
                    }

                    p = ps[ps.length - 1];
                    for (int i = ps.length - 2; i >= 0; i--)
                    {
                        Point p2 = ps[i];
                        if (p.getY() == p2.getY())
                        {
                            this.spreadBends(p, p2, nodes, false);
                            break;
                        }
                        p = p2;
                    }
                }
            }
        }
    }

    public void sortBends(EdgeList edges)
    {
        for (EdgeCursor n = edges.cursor(); n.valid(); n.next())
        {
            Edge aE = n.edge();
            BendNode[] nodes = getNodeBends(aE);
            if (nodes != null)
            {
                Arrays.sort(nodes, ascendingOrder);
                LinkedItemList list = this.layoutGraph.getBendPoints(aE);
                Point[] ps = (Point[]) list.toArray(new Point[list.size()]);

                Point p = ps[0];
                for (int i = 1; i < ps.length; i++)
                {
                    Point p2 = ps[i];
                    if (p.getY() == p2.getY())
                    {
                        this.spreadBends(p, p2, nodes, true);
                        break;
                    }
                    p = p2;
                }

                p = ps[ps.length - 1];
                for (int i = ps.length - 2; i >= 0; i--)
                {
                    Point p2 = ps[i];
                    if (p.getY() == p2.getY())
                    {
                        this.spreadBends(p, p2, nodes, false);
                        break;
                    }
                    p = p2;
                }
            }
        }
    }

    /**
     *  Places the bends side by side along a horizontal segment starting at p.
     */
    void spreadBends(Point p, Point p2, BendNode[] nodes, boolean topDown)
    {
        // Bends are laid out with a gap of 10 starting 10 away from p, towards p2, vertically
        // centred on the segment.
        boolean rightDirection = p.getX() < p2.getX();
        if (rightDirection)
        {
            if (topDown)
            {
                double curX = p.getX() + 10;
                double curY = p.getY();
                for (int j = 0; j < nodes.length; j++)
                {
                    BendNode b = nodes[j];
                    // From the start side only bends with a direction other than 2 are placed,
                    // stopping at the first one with direction 2; from the end side the array is
                    // walked backwards while the direction is 2.
                    if ((b.getFlags() & 7) == 2)
                    {
                        return;
                    }
                    b.setLocation(curX, curY - b.getHeight() / 2);
                    curX += b.getWidth() + 10;
                }
                return;
            }
            double curX = p.getX() + 10;
            double curY = p.getY();
            for (int j = nodes.length - 1; j >= 0; j--)
            {
                BendNode b = nodes[j];
                if ((b.getFlags() & 7) != 2)
                {
                    return;
                }
                b.getPortLayout().apply();
                b.setLocation(curX, curY - b.getHeight() / 2);
                curX += b.getWidth() + 10;
            }
            return;
        }
        if (topDown)
        {
            double curX = p.getX() - 10;
            double curY = p.getY();
            for (int j = 0; j < nodes.length; j++)
            {
                BendNode b = nodes[j];
                if ((b.getFlags() & 7) == 2)
                {
                    return;
                }
                b.setLocation(curX - b.getWidth(), curY - b.getHeight() / 2);
                curX -= b.getWidth() + 10;
            }
            return;
        }
        double curX = p.getX() - 10;
        double curY = p.getY();
        for (int j = nodes.length - 1; j >= 0; j--)
        {
            BendNode b = nodes[j];
            if ((b.getFlags() & 7) != 2)
            {
                return;
            }
            b.setLocation(curX - b.getWidth(), curY - b.getHeight() / 2);
            curX -= b.getWidth() + 10;
        }
    }

    /**
     *  Gets the BendNode objects configured for an edge.
     *
     * @param  edge  the edge
     * @return    the configured BendNode objects or null
     */
    public BendNode[] getNodeBends(Edge edge)
    {
        BendNode[] result = null;
        DataProvider portConfig = layoutGraph.getDataProvider(DataKeys.PORT_CONFIG_KEY);
        if (portConfig == null)
        {
            return null;
        }
        else
        {
            result = (BendNode[]) portConfig.get(edge);
        }
        return result;
    }

    /**
     *  Gets the array of BendNode objects which were placed at a placeholder node.
     *
     * @param  edge  the placeholder node
     * @return    The array of BendNode objects placed at the node, or null
     */
    private BendNode[] getEdgeBends(Node edge)
    {
        LinkedItemList list = (LinkedItemList) bendsByNode.get(edge);
        if (list != null)
        {
            BendNode[] result = (BendNode[]) list.toArray(new BendNode[list.size()]);
            return result;
        }
        return null;
    }

    /**
     *  Checks whether portlayouting is enabled and the layoutgraph provides a port configuration.
     *
     * @return    True if portlayouting is ready
     */
    private boolean isReady()
    {
        if (!getEnabled())
        {
            return false;
        }
        if ((layoutGraph.getDataProvider(DataKeys.PORT_CONFIG_KEY)) == null)
        {
            return false;
        }
        return true;
    }


    static private class PortOrderComparator implements Comparator
    {
        /**
         *  True, if sort is descending.
         */
        boolean reversed;

        /**
         *  Constructor for the comparatorClass object
         *
         * @param  b  the reversed value
         */
        PortOrderComparator(boolean b)
        {
            reversed = b;
        }

        /**
         *  Compares two BendNode objects.
         *
         * @param  a1  The first Object to be compared.
         * @param  a2  The second Object to be compared.
         * @return    a negative integer, zero, or a positive integer as the first
         *      argument is less than, equal to, or greater than the second.
         */
        public int compare(Object a1, Object a2)
        {
            byte a1f;
            byte a2f;
            if (reversed)
            {
                a1f = ((BendNode) a2).getFlags();
                a2f = ((BendNode) a1).getFlags();
            }
            else
            {
                a1f = ((BendNode) a1).getFlags();
                a2f = ((BendNode) a2).getFlags();
            }

            int f1 = a1f & 0x38;
            int f2 = a2f & 0x38;
            int i1 = a1f & 7;
            int i2 = a2f & 7;

            // Bends with the same direction order left column (16) first, then right (32), then
            // the rest; otherwise direction 1 sorts first and direction 2 last, while other
            // directions compare equal.
            if (i1 == i2)
            {
                if (f1 == f2)
                {
                    return 0;
                }
                if (f1 == 16)
                {
                    return - 1;
                }
                if (f2 == 16)
                {
                    return 1;
                }
                if (f1 == 32)
                {
                    return - 1;
                }
                if (f2 == 32)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                if (i1 == 1)
                {
                    return - 1;
                }
                if (i1 == 2)
                {
                    return 1;
                }

                if (i2 == 1)
                {
                    return 1;
                }
                if (i2 == 2)
                {
                    return - 1;
                }
            }
            return 0;
        }

    }

    /**
     *  Checks whether the chain of created nodes containing the edge passes a
     *  node group marked as left or right marker.
     *
     * @param  e       Edge to check
     * @param  groups  list of groups
     * @return True if such a group is reached
     */
    private boolean touchesRealEdge(Edge e, List groups)
    {
        Edge current = e;
        // Group indices of a chain are consecutive, one per node, so stepping one node along the
        // chain steps the index by one.
        int groupIndex = nodeIndices.getIndex(current.source());

        // walk backwards along the chain
        while (realEdges.get(current.source()) != null)
        {
            if (groups.get(groupIndex) == EdgeUtils.RIGHT_MARKER
                || groups.get(groupIndex) == EdgeUtils.LEFT_MARKER)
            {
                return true;
            }
            current = current.source().firstInEdge();
            groupIndex--;
        }

        // walk forwards along the chain
        current = e;
        // The forward walk starts at the group after the source, the group of the first node
        // reached.
        groupIndex = nodeIndices.getIndex(current.source()) + 1;
        while (realEdges.get(current.target()) != null)
        {
            current = current.target().firstOutEdge();
            if (groups.get(groupIndex) == EdgeUtils.RIGHT_MARKER
                || groups.get(groupIndex) == EdgeUtils.LEFT_MARKER)
            {
                return true;
            }
            groupIndex++;
        }
        return false;
    }

    /**
     * After clear this object can no longer route edges; routeEdges and applyOffsets would fail on
     * the null fields.
     */
    public void clear()
    {
        orientation = null;
        realEdges = null;
        bendsByNode = null;
        nodeIndices = null;
        layoutGraph = null;
    }

    public boolean getInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean b)
    {
        initialized = b;
    }
}
