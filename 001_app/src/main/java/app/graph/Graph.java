package app.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A directed graph. It holds its {@link Node Nodes} and its {@link Edge Edges}
 * in two lists, and each node holds its outgoing and its incoming edges.
 * Nodes and edges that are removed or hidden can be put back; removing and
 * putting back is told to the {@link ItemListener ItemListeners}, hiding and
 * unhiding is not. Node and edge maps and data providers registered under a
 * key keep values for the nodes and edges.
 */
public class Graph implements EdgeIndex {

    /**
     * Read by the lists of this package and by listeners of embeddings; it is never set.
     */
    public static boolean enabled;

    final NodeList nodeList = new NodeList();
    final EdgeList edgeList = new EdgeList();
    boolean nodeIndicesDirty;
    boolean edgeIndicesDirty;
    private final List nodeMaps = new ArrayList();
    private final List edgeMaps = new ArrayList();
    private final Map dataProviders = new HashMap();
    private final List listeners = new ArrayList();

    public Graph() {
    }

    /**
     * Creates a copy of the given graph.
     */
    public Graph(Graph graph) {
        this(graph, graph.nodes());
    }

    /**
     * Creates a copy of the part of the given graph that the nodes of the
     * cursor induce: those nodes and the edges between them.
     */
    public Graph(Graph graph, Cursor nodes) {
        Map copies = new HashMap();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            copies.put(nodes.current(), createNode());
        }
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            for (Edge e = ((Node) nodes.current()).firstOut; e != null; e = e.nextOut) {
                Node target = (Node) copies.get(e.target);
                if (target != null) {
                    createEdge((Node) copies.get(e.source), target);
                }
            }
        }
    }


    /**
     * Creates a new node at the end of the node list.
     */
    public Node createNode() {
        Node v = new Node(this);
        v.index = nodeList.size();
        v.cell = nodeList.appendNode(v);
        fire(ChangeEvent.NODE_CREATION, v);
        return v;
    }

    public Node newNode() { return createNode(); }


    /**
     * Creates a new edge from v to w at the end of the edge lists.
     */
    public Edge createEdge(Node v, Node w) {
        return createEdge(v, null, w, null, 0, 0);
    }

    public Edge addEdge(Node v, Node w) { return createEdge(v, w); }


    /**
     * Creates a new edge from v to w. In the outgoing edges of v it goes after
     * e1 (d1 is 0) or before it (d1 is 1), in the incoming edges of w after or
     * before e2 as d2 tells; a null reference edge puts it at the end.
     */
    public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
        Edge e = new Edge(this, v, e1, w, e2, edgeList.size(), d1 | (d2 << 1));
        fire(ChangeEvent.EDGE_CREATION, e);
        return e;
    }

    public Edge createEdgeAt(Node v, Edge e1, Node w, Edge e2, int d1, int d2) { return createEdge(v, e1, w, e2, d1, d2); }


    /**
     * Sets up an edge that is being constructed: its ends and index, its place
     * in the edge lists of its ends (as in createEdge, flags holding d1 in bit 0
     * and d2 in bit 1) and in the edge list of this graph.
     */
    void initEdge(Edge e, Node src, Edge prevOut, Node trg, Edge prevIn, int index, int flags) {
        if (index != edgeList.size()) {
            edgeIndicesDirty = true;
        }
        e.attach(this, src, trg, index);
        linkOut(e, prevOut, (flags & 1) != 0);
        linkIn(e, prevIn, (flags & 2) != 0);
        e.cell = edgeList.appendNode(e);
    }

    private void linkOut(Edge e, Edge ref, boolean before) {
        Node v = e.source;
        Edge prev = (ref == null) ? v.lastOut : before ? ref.prevOut : ref;
        Edge next = (prev == null) ? v.firstOut : prev.nextOut;
        e.prevOut = prev;
        e.nextOut = next;
        if (prev == null) {
            v.firstOut = e;
        } else {
            prev.nextOut = e;
        }
        if (next == null) {
            v.lastOut = e;
        } else {
            next.prevOut = e;
        }
        v.outDegree++;
    }

    private void linkIn(Edge e, Edge ref, boolean before) {
        Node w = e.target;
        Edge prev = (ref == null) ? w.lastIn : before ? ref.prevIn : ref;
        Edge next = (prev == null) ? w.firstIn : prev.nextIn;
        e.prevIn = prev;
        e.nextIn = next;
        if (prev == null) {
            w.firstIn = e;
        } else {
            prev.nextIn = e;
        }
        if (next == null) {
            w.lastIn = e;
        } else {
            next.prevIn = e;
        }
        w.inDegree++;
    }

    private void unlink(Edge e) {
        Node v = e.source;
        if (e.prevOut == null) {
            v.firstOut = e.nextOut;
        } else {
            e.prevOut.nextOut = e.nextOut;
        }
        if (e.nextOut == null) {
            v.lastOut = e.prevOut;
        } else {
            e.nextOut.prevOut = e.prevOut;
        }
        v.outDegree--;
        Node w = e.target;
        if (e.prevIn == null) {
            w.firstIn = e.nextIn;
        } else {
            e.prevIn.nextIn = e.nextIn;
        }
        if (e.nextIn == null) {
            w.lastIn = e.prevIn;
        } else {
            e.nextIn.prevIn = e.prevIn;
        }
        w.inDegree--;
    }


    /**
     * Removes the given edge and tells the listeners; it can be put back with
     * reinsertEdge.
     */
    public void removeEdge(Edge e) {
        fire(ChangeEvent.PRE_EDGE_REMOVAL, e);
        hideEdge(e);
        fire(ChangeEvent.POST_EDGE_REMOVAL, e);
    }

    public void unlinkEdge(Edge e) { removeEdge(e); }
    public void deleteEdge(Edge e) { removeEdge(e); }
    public void removeEdgeFromGraph(Edge e) { removeEdge(e); }


    /**
     * Removes the given edge without telling the listeners; it can be put back
     * with unhideEdge. The edge keeps its links, so a cursor on it can still
     * move on to the edges that followed it.
     */
    public void hideEdge(Edge e) {
        // An edge that is hidden already is out of every list.
        if (e.graph == null) {
            return;
        }
        unlink(e);
        edgeList.removeNode(e.cell);
        e.cell = null;
        e.setGraph(null);
        edgeIndicesDirty = true;
    }

    public void detachEdge(Edge e) { hideEdge(e); }
    public void hide(Edge e) { hideEdge(e); }


    /**
     * Puts a removed edge back at the end of the edge lists and tells the
     * listeners. Its ends must be in this graph.
     */
    public void reinsertEdge(Edge e) {
        unhideEdge(e);
        fire(ChangeEvent.EDGE_REINSERTION, e);
    }

    public void eraseEdge(Edge e) { reinsertEdge(e); }
    public void reInsertEdge(Edge e) { reinsertEdge(e); }


    /**
     * Puts a hidden edge back at the end of the edge lists without telling the
     * listeners. Its ends must be in this graph.
     */
    public void unhideEdge(Edge e) {
        e.attach(this, e.source, e.target, edgeList.size());
        linkOut(e, null, false);
        linkIn(e, null, false);
        e.cell = edgeList.appendNode(e);
    }

    public void restoreEdge(Edge e) { unhideEdge(e); }
    public void restore(Edge e) { unhideEdge(e); }
    public void reattachEdge(Edge e) { unhideEdge(e); }
    public void unhide(Edge e) { unhideEdge(e); }


    /**
     * Removes the given node with its edges and tells the listeners; it can be
     * put back with reinsertNode, its edges with reinsertEdge.
     */
    public void removeNode(Node v) {
        fire(ChangeEvent.PRE_NODE_REMOVAL, v);
        while (v.firstOut != null) {
            removeEdge(v.firstOut);
        }
        while (v.firstIn != null) {
            removeEdge(v.firstIn);
        }
        hideNode(v);
        fire(ChangeEvent.POST_NODE_REMOVAL, v);
    }

    public void unlinkNode(Node v) { removeNode(v); }
    public void removeNodeFromGraph(Node v) { removeNode(v); }
    public void disposeNode(Node v) { removeNode(v); }


    /**
     * Removes the given node with its edges without telling the listeners; it
     * can be put back with unhideNode, its edges with unhideEdge.
     */
    public void hideNode(Node v) {
        while (v.firstOut != null) {
            hideEdge(v.firstOut);
        }
        while (v.firstIn != null) {
            hideEdge(v.firstIn);
        }
        nodeList.removeNode(v.cell);
        v.cell = null;
        v.graph = null;
        nodeIndicesDirty = true;
    }

    public void detachNode(Node v) { hideNode(v); }
    public void clearNode(Node v) { hideNode(v); }


    /**
     * Puts a removed node back at the end of the node list and tells the
     * listeners.
     */
    public void reinsertNode(Node v) {
        unhideNode(v);
        fire(ChangeEvent.NODE_REINSERTION, v);
    }

    public void eraseNode(Node v) { reinsertNode(v); }
    public void reInsertNode(Node v) { reinsertNode(v); }


    /**
     * Puts a hidden node back at the end of the node list without telling the
     * listeners.
     */
    public void unhideNode(Node v) {
        v.graph = this;
        v.index = nodeList.size();
        v.cell = nodeList.appendNode(v);
    }

    public void restoreNode(Node v) { unhideNode(v); }


    /**
     * Removes all nodes and edges and tells the listeners.
     */
    public void clear() {
        while (!nodeList.isEmpty()) {
            removeNode(nodeList.first());
        }
    }

    public void dispose() { clear(); }

    /**
     * The graph keeps no marks on its nodes and edges, so there is nothing to reset.
     */
    public void resetMarks() {
    }

    /**
     * Moves the edge to the end of the edge sequence by hiding and reinserting it.
     */
    public void moveToEnd(Edge e) {
        hideEdge(e);
        unhideEdge(e);
    }

    public void clearEdges() { while (edgeCount() > 0) removeEdge(firstEdge()); }


    /**
     * Gives the edge new ends; it goes to the end of their edge lists.
     */
    public void changeEdge(Edge e, Node newSource, Node newTarget) {
        relink(e, newSource, null, newTarget, null, 0, 0);
    }

    public void reconnectEdge(Edge e, Node newSource, Node newTarget) { changeEdge(e, newSource, newTarget); }
    public void redirectEdge(Edge e, Node newSource, Node newTarget) { changeEdge(e, newSource, newTarget); }
    public void reconnect(Edge e, Node newSource, Node newTarget) { changeEdge(e, newSource, newTarget); }
    public void routeEdge(Edge e, Node newSource, Node newTarget) { changeEdge(e, newSource, newTarget); }
    public void setEdgeEndsWithPorts(Edge e, Node v, Edge e1, int d1, Node w, Edge e2, int d2) { relink(e, v, e1 == e ? null : e1, w, e2 == e ? null : e2, d1, d2); }
    public Edge transferEdges(Node v, Node w) { return createEdge(v, w); }
    public void setEdgeNodes(Edge e, Node newSource, Node newTarget) { changeEdge(e, newSource, newTarget); }


    /**
     * Gives the edge the source of e1 and the target of e2. It goes after e1
     * (d1 is 0) or before it (d1 is 1) in the outgoing edges of its source, and
     * after or before e2 as d2 tells in the incoming edges of its target.
     */
    public void replaceEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
        relink(e, e1.source, e1, e2.target, e2, d1, d2);
    }

    public void moveEdge(Edge e, Edge e1, Edge e2, int d1, int d2) { replaceEdge(e, e1, e2, d1, d2); }
    /** Keeps the ends of e and moves it next to e1 and e2 as replaceEdge does; a null reference stands for the end of the list. */
    public void linkEdges(Edge e, Edge e1, Edge e2, int d1, int d2) { relink(e, e.source, e1, e.target, e2, d1, d2); }

    private void relink(Edge e, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
        // A hidden edge only gets its new ends; unhiding links it there.
        if (e.graph == null) {
            e.source = v;
            e.target = w;
            return;
        }
        unlink(e);
        e.attach(this, v, w, e.index);
        linkOut(e, e1, d1 != 0);
        linkIn(e, e2, d2 != 0);
    }


    /**
     * Turns the edge round: its source becomes its target and back.
     */
    public void reverseEdge(Edge e) {
        changeEdge(e, e.target, e.source);
    }

    public void reverse(Edge e) { reverseEdge(e); }
    public void toggleEdge(Edge e) { reverseEdge(e); }


    /**
     * Orders the outgoing edges of every node by the first comparator and the
     * incoming ones by the second; a null comparator leaves the order.
     */
    public void sortEdges(Comparator outOrder, Comparator inOrder) {
        for (ListCell c = nodeList.firstNode(); c != null; c = c.next) {
            Node v = (Node) c.value;
            if (outOrder != null) {
                v.sortOutEdges(outOrder);
            }
            if (inOrder != null) {
                v.sortInEdges(inOrder);
            }
        }
    }


    /**
     * Records for every node its position in the order of the comparator;
     * {@link Node#order()} returns it. The outgoing edges of every node are
     * ordered by that position of their targets; the node list itself keeps
     * its order.
     */
    public void setNodeOrder(Object key, Comparator order) {
        Node[] nodes = getNodeArray();
        Arrays.sort(nodes, order);
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].order = i;
        }
        sortEdges(new Comparator() {
            public int compare(Object a, Object b) {
                return ((Edge) a).target.order - ((Edge) b).target.order;
            }
        }, null);
    }


    /**
     * Renumbers the nodes and edges without gaps in the order of their lists.
     */
    public void compact() {
        reindexNodes();
        reindexEdges();
    }


    /**
     * Returns true if the given node is in this graph.
     */
    public boolean containsNode(Node v) {
        return v.graph == this;
    }


    /**
     * Returns true if the given edge is in this graph.
     */
    public boolean containsEdge(Edge e) {
        return e.graph == this;
    }

    public boolean contains(Edge e) { return containsEdge(e); }
    public boolean contains(Node v) { return containsNode(v); }
    public boolean hasEdge(Edge e) { return containsEdge(e); }
    public boolean containsEdge(Node v, Node w) { return hasEdgeBetween(v, w); }


    /**
     * Returns the number of nodes.
     */
    public int nodeCount() {
        return nodeList.size();
    }

    public int getNodeCount() { return nodeCount(); }
    public int numberOfNodes() { return nodeCount(); }
    public int countNodes() { return nodeCount(); }
    public int nodeIndexBound() { return nodeCount(); }
    public int maxNodeIndex() { return nodeCount(); }
    public int nodeIndexCount() { return nodeCount(); }
    public int getNodeIndexCount() { return nodeCount(); }
    public int size() { return nodeCount(); }
    public int order() { return nodeCount(); }
    public int nodeCapacity() { return nodeCount(); }


    /**
     * Returns the number of edges.
     */
    public int edgeCount() {
        return edgeList.size();
    }

    public int numberOfEdges() { return edgeCount(); }
    public int edgeIndexBound() { return edgeCount(); }
    public int edgeSlots() { return edgeCount(); }
    public int getEdgeIndexBound() { return edgeCount(); }
    public int getEdgeCount() { return edgeCount(); }
    public int getEdgeIndexCount() { return edgeCount(); }


    /**
     * Returns true if this graph has no nodes.
     */
    public boolean isEmpty() {
        return nodeList.isEmpty();
    }


    /**
     * Returns the first node, or null if there is none.
     */
    public Node firstNode() {
        return nodeList.isEmpty() ? null : nodeList.first();
    }

    public Node rootNode() { return firstNode(); }


    /**
     * Returns the last node, or null if there is none.
     */
    public Node lastNode() {
        return nodeList.isEmpty() ? null : nodeList.last();
    }


    /**
     * Returns the first edge, or null if there is none.
     */
    public Edge firstEdge() {
        return edgeList.isEmpty() ? null : edgeList.first();
    }

    public Edge anyEdge() { return firstEdge(); }
    public Edge sentinelEdge() { return firstEdge(); }


    /**
     * Moves node v in the node list to the place before node w.
     */
    public void moveBefore(Node v, Node w) {
        nodeList.removeNode(v.cell);
        nodeList.linkBefore(v.cell, w.cell);
        nodeIndicesDirty = true;
    }


    /**
     * Returns true if an edge joins the two nodes in either direction.
     */
    public boolean hasEdgeBetween(Node v, Node w) {
        return v.getEdge(w) != null;
    }


    /**
     * Returns the highest degree of a node, or 0 if there is no node.
     */
    public int degreeBound() {
        int max = 0;
        for (ListCell c = nodeList.firstNode(); c != null; c = c.next) {
            max = Math.max(max, ((Node) c.value).degree());
        }
        return max;
    }


    /**
     * Returns a cursor over the nodes.
     */
    public NodeCursor nodes() {
        return nodeList.nodes();
    }

    public NodeCursor nodeCursor() { return nodes(); }
    public NodeCursor getNodeCursor() { return nodes(); }


    /**
     * Returns a cursor over the edges.
     */
    public EdgeCursor edges() {
        return edgeList.edges();
    }

    public EdgeCursor edgeCursor() { return edges(); }
    public EdgeCursor getEdgeCursor() { return edges(); }
    public EdgeCursor getEdges() { return edges(); }


    /**
     * Returns the nodes in an array, in the order of their indices.
     */
    public Node[] getNodeArray() {
        return nodeList.toNodeArray();
    }

    public Node[] nodeArray() { return getNodeArray(); }
    public Node[] toNodeArray() { return getNodeArray(); }
    public Node[] getNodes() { return getNodeArray(); }


    /**
     * Returns the edges in an array, in the order of their indices.
     */
    public Edge[] getEdgeArray() {
        return edgeList.toEdgeArray();
    }

    public Edge[] edgeArray() { return getEdgeArray(); }


    void reindexNodes() {
        int i = 0;
        for (ListCell c = nodeList.firstNode(); c != null; c = c.next) {
            ((Node) c.value).index = i++;
        }
        nodeIndicesDirty = false;
    }

    void reindexEdges() {
        int i = 0;
        for (ListCell c = edgeList.firstNode(); c != null; c = c.next) {
            ((Edge) c.value).setIndex(i++);
        }
        edgeIndicesDirty = false;
    }


    /**
     * Creates a map that holds a value for each node; it stays registered with
     * this graph until it is disposed.
     */
    public NodeMap createNodeMap() {
        NodeMap map = new ObjectMap();
        nodeMaps.add(map);
        return map;
    }

    public NodeMap newNodeMap() { return createNodeMap(); }
    public NodeMap nodeMap() { return createNodeMap(); }


    /**
     * Creates a map that holds a value for each edge; it stays registered with
     * this graph until it is disposed.
     */
    public EdgeMap createEdgeMap() {
        EdgeMap map = new ObjectMap();
        edgeMaps.add(map);
        return map;
    }

    public EdgeMap edgeMap() { return createEdgeMap(); }
    public EdgeMap newEdgeMap() { return createEdgeMap(); }


    /**
     * Drops a node map created by this graph.
     */
    public void disposeNodeMap(NodeMap map) {
        nodeMaps.remove(map);
    }

    public void disposeMap(NodeMap map) { disposeNodeMap(map); }
    public void dispose(NodeMap map) { disposeNodeMap(map); }
    public void removeNodeMap(NodeMap map) { disposeNodeMap(map); }
    public void setNodePaths(NodeMap map) { disposeNodeMap(map); }


    /**
     * Drops an edge map created by this graph.
     */
    public void disposeEdgeMap(EdgeMap map) {
        edgeMaps.remove(map);
    }

    public void disposeMap(EdgeMap map) { disposeEdgeMap(map); }
    public void dispose(EdgeMap map) { disposeEdgeMap(map); }
    public void removeEdgeMap(EdgeMap map) { disposeEdgeMap(map); }


    /**
     * Returns the node maps that were created by this graph and not disposed.
     */
    public NodeMap[] getRegisteredNodeMaps() {
        return (NodeMap[]) nodeMaps.toArray(new NodeMap[nodeMaps.size()]);
    }


    /**
     * Returns the edge maps that were created by this graph and not disposed.
     */
    public EdgeMap[] getRegisteredEdgeMaps() {
        return (EdgeMap[]) edgeMaps.toArray(new EdgeMap[edgeMaps.size()]);
    }


    /**
     * Registers a data provider under the given key, in place of the one
     * registered under it before.
     */
    public void addDataProvider(Object key, DataProvider provider) {
        dataProviders.put(key, provider);
    }

    public void setDataProvider(Object key, DataProvider provider) { addDataProvider(key, provider); }
    public void setData(Object key, DataProvider provider) { addDataProvider(key, provider); }


    /**
     * Returns the data provider registered under the given key, or null.
     */
    public DataProvider getDataProvider(Object key) {
        return (DataProvider) dataProviders.get(key);
    }

    public DataProvider getCollection(Object key) { return getDataProvider(key); }
    public DataProvider getNodeMap(Object key) { return getDataProvider(key); }


    /**
     * Drops the data provider registered under the given key.
     */
    public void removeDataProvider(Object key) {
        dataProviders.remove(key);
    }


    /**
     * Returns a provider that holds 0 for every data holder.
     */
    public DataProvider defaultDataProvider() {
        return app.util.DataFactory.constant(new Integer(0));
    }


    /**
     * Returns the keys of the registered data providers.
     */
    public Object[] toArray() {
        return dataProviders.keySet().toArray();
    }


    /**
     * Returns an iterator over the nodes.
     */
    public Iterator incomingIterator() {
        return nodeList.iterator();
    }

    public Iterator nodeIterator() { return incomingIterator(); }


    /**
     * Returns an iterator over the edges.
     */
    public Iterator outgoingIterator() {
        return edgeList.iterator();
    }


    /**
     * Returns the source of the given edge.
     */
    public Object lookup(Object edge) {
        return ((Edge) edge).getSource();
    }


    /**
     * Returns the target of the given edge.
     */
    public Object removeKey(Object edge) {
        return ((Edge) edge).getTarget();
    }


    /**
     * Adds a listener that is told of created, removed and reinserted nodes and
     * edges.
     */
    public void addItemListener(ItemListener listener) {
        listeners.add(listener);
    }


    public void removeItemListener(ItemListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ItemListener listener) { addItemListener(listener); }

    public void removeListener(ItemListener listener) { removeItemListener(listener); }

    /**
     * Tells the listeners that a batch of changes starts; {@link #firePostEvent()} ends it.
     */
    public void firePreEvent() {
        fire(ChangeEvent.PRE_EVENT, null);
    }

    public void firePostEvent() {
        fire(ChangeEvent.POST_EVENT, null);
    }

    private void fire(int type, Object data) {
        if (!listeners.isEmpty()) {
            ChangeEvent event = new ChangeEvent(type, data);
            ItemListener[] all = (ItemListener[]) listeners.toArray(new ItemListener[listeners.size()]);
            for (int i = 0; i < all.length; i++) {
                all[i].itemChanged(event);
            }
        }
    }
}
