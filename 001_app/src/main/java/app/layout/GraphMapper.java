package app.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.util.AbstractPredicate;
import app.util.GraphCopier;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeIndex;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * A <code>LayoutGraph</code> that mirrors the structure of an
 * <code>EdgeIndex</code> and holds copies of the layout data that a
 * <code>NodeDataProvider</code> supplies for its elements.
 * <p>
 * Layout algorithms can work on this graph like on any other layout graph.
 * Afterwards, <code>copyBack()</code> writes the calculated layout data back
 * to the <code>NodeDataProvider</code>.
 * </p>
 * <p>
 * <code>pruneStaleElements()</code> removes elements whose original is no
 * longer part of the source and creates elements for new originals.
 * </p>
 */
public class GraphMapper extends LayoutGraph {
    /**
     * <code>NodeLayout</code> of each node.
     */
    private NodeMap nodeLabels;

    /**
     * <code>EdgePath</code> of each edge.
     */
    private EdgeMap edgeStyles;

    /**
     * <code>LayoutGraphProvider</code> array of each node.
     */
    private NodeMap nodePorts;

    /**
     * <code>PortPlacement</code> array of each edge.
     */
    private EdgeMap edgeBends;

    /**
     * Owner node of each <code>LayoutGraphProvider</code>.
     */
    private Map portOwners = new HashMap();

    /**
     * Owner edge of each <code>PortPlacement</code>.
     */
    private Map bendOwners = new HashMap();

    /**
     * Map associating copies with original nodes.
     */
    private NodeMap originalNodes;

    /**
     * Map associating copies with original edges.
     */
    private EdgeMap originalEdges;

    /**
     * Maps original nodes and edges to their copies.
     */
    private Map mappedElements;

    /**
     * Source EdgeIndex.
     */
    private EdgeIndex sourceGraph;

    /**
     * Layout data source.
     */
    private NodeDataProvider dataProvider;

    /**
     * Creates a <code>GraphMapper</code> that uses <code>layoutGraph</code>
     * both as the source structure and as the layout data provider.
     *
     * @param layoutGraph the graph to be mapped.
     */
    public GraphMapper(LayoutGraph layoutGraph) {
        this(layoutGraph, layoutGraph);
    }

    /**
     * Creates a <code>GraphMapper</code> instance for the <code>graph</code>
     * structure and copies the layout data from <code>provider</code>.
     */
    public GraphMapper(EdgeIndex graph, NodeDataProvider provider) {
        sourceGraph = graph;
        dataProvider = provider;
        // The maps must exist before copyNodes and copyEdges run, because both fill them.
        nodeLabels = createNodeMap();
        nodePorts = createNodeMap();
        edgeStyles = createEdgeMap();
        edgeBends = createEdgeMap();
        originalNodes = createNodeMap();
        originalEdges = createEdgeMap();
        mappedElements = new HashMap();
        // Nodes are copied before edges because createEdge finds the copies of an edge's end nodes
        // in mappedElements.
        copyNodes(graph);
        copyEdges(graph);

        wrapDataProviders(graph);

        // The node ID of a copy is the source's ID for its original, or the original itself when
        // the source has no ID provider. Other objects, and nodes without an original, get null.
        DataProvider origNodeProvider = graph.getCollection(LayouterKeys.NODE_ID_KEY);
        addDataProvider(LayouterKeys.NODE_ID_KEY, new AbstractPredicate() {
            public Object getObject(Object o1) {
                if (o1 instanceof Node) {
                    Object o = originalNodes.getObject(o1);
                    if (o != null)
                        return origNodeProvider != null ? origNodeProvider.getObject(o) : o;
                }
                return null;
            }
        });
        // Edge IDs follow the same scheme as node IDs above.
        DataProvider origEdgeProvider = graph.getCollection(LayouterKeys.EDGE_ID_KEY);
        addDataProvider(LayouterKeys.EDGE_ID_KEY, new AbstractPredicate() {
            public Object getObject(Object o1) {
                if (o1 instanceof Edge) {
                    Object o = originalEdges.getObject(o1);
                    if (o != null)
                        return origEdgeProvider != null ? origEdgeProvider.getObject(o) : o;
                }
                return null;
            }
        });
    }

    private void wrapDataProviders(EdgeIndex graph) {
        //must create wrappers for data providers, which will translate incoming
        // map key calls to the original elements.
        Object[] keys = graph.toArray();
        // Each entry of graph.toArray() is used as a data provider key. Each source provider is
        // registered on this graph behind a MappedDataProvider, so lookups made with copies reach
        // the source's values for their originals.
        for (int i = 0, iend = keys.length; i < iend; i++) {
            Object key = keys[i];
            DataProvider dpd = graph.getCollection(key);

            //wraps the given DataProvider and redirects its calls to the
            //instances contained in originalNodes and originalEdges
            DataProvider mapper = new MappedDataProvider(dpd);

            addDataProvider(key, mapper);
        }
    }

    private void copyEdges(EdgeIndex graph) {
        for (Iterator it = graph.outgoingIterator(); it.hasNext();) {
            Object original = it.next();
            createEdge(original);
        }
    }

    /**
     * Creates an <code>Edge</code> in this graph for the given original edge
     * and copies its <code>EdgePath</code> and <code>PortPlacement</code>s
     * from the data provider passed to the constructor.
     *
     * @param key the original edge
     * @return the <code>Edge</code> instance corresponding to
     *         <code>key</code>
     */
    public Edge createEdge(Object key) {
        // Both end originals must already be mapped to node copies. The ends are taken from
        // lookup(key) and removeKey(key), in that order.
        Edge e = addEdge((Node) mappedElements.get(sourceGraph.lookup(key)), (Node) mappedElements.get(sourceGraph.removeKey(key)));

        originalEdges.put(e, key);
        mappedElements.put(key, e);

        edgeStyles.put(e, new PointList(dataProvider.getEdgeLayout(key)));

        // getPorts must not return null; an empty array gives an edge without ports.
        PortPlacement[] points = dataProvider.getPorts(key);

        PortPlacement[] result = new PortPlacement[points.length];

        // Each port is rebuilt as a new BendPoint carrying offsets, placement and index. Layout
        // changes to these copies do not reach the provider's ports until copyBack.
        for (int i = 0; i < result.length; i++) {
            BendPoint dl = new BendPoint();
            dl.setOffsetX(points[i].getOffsetX());
            dl.setOffsetY(points[i].getOffsetY());
            dl.setPlacement(points[i].getPlacement());
            dl.setIndex(points[i].getIndex());
            result[i] = dl;
            // bendOwners is keyed by the copies, so getLabelEdge finds an edge only for ports of
            // this graph.
            bendOwners.put(result[i], e);
        }

        edgeBends.put(e, result);

        return e;
    }

    /**
     * Returns a <code>GraphCopier.Delegate</code> that creates the nodes and edges
     * of copies in this <code>GraphMapper</code>.
     */
    protected GraphCopier.Delegate createRealizerFactory() {
        return new GraphCopier.Delegate() {
            // The source node serves as the original key; the graph argument is ignored.
            public Node copyElement(Graph graph, Node sourceNode) {
                return GraphMapper.this.createNode(sourceNode);
            }

            // Only sourceEdge is used. Its ends are resolved through mappedElements, so the nodes
            // must be copied first.
            public Edge copyEdge(Graph graph, Node sourceNode, Node targetNode, Edge sourceEdge) {
                return GraphMapper.this.createEdge(sourceEdge);
            }

            public Graph createGraph() {
                // The one-argument constructor makes the new graph its own structure and data
                // source.
                return new GraphMapper(new DirectedGraph());
            }

            public void prepareGraphs(Graph copy, Graph original) {
            }

            public void mapGraphs(Graph copy, Graph original, Map nodeSource2CopyMap, Map edgeSource2CopyMap) {
            }
        };
    }

    private void copyNodes(EdgeIndex graph) {
        for (Iterator it = graph.incomingIterator(); it.hasNext();) {
            Object original = it.next();
            createNode(original);
        }
    }

    /**
     * Creates a <code>Node</code> in this graph for the given original node
     * and copies its <code>NodeLayout</code> and labels from the data
     * provider passed to the constructor.
     *
     * @return the <code>Node</code> instance corresponding to
     *         <code>key</code>
     */
    public Node createNode(Object key) {
        Node n = this.newNode();
        mappedElements.put(key, n);
        originalNodes.put(n, key);
        this.nodeLabels.put(n, new MutableRectangle(dataProvider.getNodeLayout(key)));

        LayoutGraphProvider[] realizers = dataProvider.getLabels(key);

        LayoutGraphProvider[] result = new LayoutGraphProvider[realizers.length];

        // Unlike ports, labels are not rebuilt: the provider's own label instances are stored, so
        // changes to them reach the provider at once. A label returned for two keys ends up owned
        // by the later node.
        for (int i = 0; i < result.length; i++) {
            result[i] = realizers[i];
            this.portOwners.put(result[i], n);
        }

        nodePorts.put(n, result);

        return n;
    }

    /**
     * Removes nodes and edges whose original is not contained in the key sets
     * anymore and creates nodes and edges for originals that are not mapped.
     */
    public void pruneStaleElements() {
        // Nodes are handled first, so edges recreated afterwards find both end copies.
        removeStaleNodes();
        removeStaleEdges();
    }

    private void removeStaleEdges() {
        HashSet keys = new HashSet(); //filled with the source's keys below

        //construct a set of equivalent keys for comparing
        for (Iterator it = sourceGraph.outgoingIterator(); it.hasNext();) {
            keys.add(it.next());
        }
        //for all edges in this graph
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();

            Object key = getOriginalEdge(e);
            if (!keys.contains(key)) {
                removeEdge(e);
            }
        }

        //recreate all edges in keys that are currently unmapped
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Edge e = findEdge(key);
            // A copy that was removed from this graph no longer belongs to it. It counts as
            // unmapped, and a new copy replaces it in mappedElements.
            if (e == null || e.getGraph() == null) {
                createEdge(key);
            }
        }
    }

    private void removeStaleNodes() {
        HashSet keys = new HashSet(); //filled with the source's keys below

        //construct a set of equivalent keys for comparing
        for (Iterator it = sourceGraph.incomingIterator(); it.hasNext();) {
            keys.add(it.next());
        }
        //for all nodes in this graph
        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object key = getOriginalNode(n);
            if (!keys.contains(key)) {
                removeNode(n);
            }
        }

        //recreate all nodes in keys that are currently unmapped
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            Node n = findNode(key);
            if (n == null || n.getGraph() == null) {
                createNode(key);
            }
        }
    }

    /**
     * Returns the <code>NodeLayout</code> stored for <code>node</code>,
     * creating and storing an empty one if there is none.
     */
    public NodeLayout getNodeRealizer(Node node) {
        NodeLayout r = (NodeLayout) nodeLabels.getObject(node);

        // Nodes created without createNode get an empty rectangle here. Storing it makes later
        // calls, including copyBack, see the same instance.
        if (r == null) {
            r = new MutableRectangle();
            this.nodeLabels.put(node, r);
        }

        return r;
    }

    /**
     * Returns the <code>EdgePath</code> stored for <code>e</code>, creating
     * and storing an empty one if there is none.
     */
    public EdgePath getEdgePath(Edge e) {
        EdgePath r = (EdgePath) edgeStyles.getObject(e);

        if (r == null) {
            r = new PointList();
            edgeStyles.put(e, r);
        }

        return r;
    }

    /**
     * Returns the labels stored for <code>n</code>, storing an empty array if
     * there are none.
     */
    public LayoutGraphProvider[] getNodeLabels(Node n) {
        LayoutGraphProvider[] l = (LayoutGraphProvider[]) nodePorts.getObject(n);

        // Storing the empty array makes later calls return the same instance.
        if (l == null) {
            l = new LayoutGraphProvider[0];
            nodePorts.put(n, l);
        }

        return l;
    }

    /**
     * Returns the <code>PortPlacement</code>s stored for <code>e</code>,
     * storing an empty array if there are none.
     */
    public PortPlacement[] getEdgeLabels(Edge e) {
        PortPlacement[] ports = (PortPlacement[]) edgeBends.getObject(e);

        if (ports == null) {
            ports = new PortPlacement[0];
            edgeBends.put(e, ports);
        }

        return ports;
    }

    /**
     * Returns the <code>Node</code> instance associated with <code>l</code>.
     */
    public Node getLabelNode(LayoutGraphProvider l) {
        return (Node) this.portOwners.get(l);
    }

    /**
     * Returns the <code>Edge</code> instance associated with <code>bl</code>.
     */
    public Edge getLabelEdge(PortPlacement bl) {
        return (Edge) this.bendOwners.get(bl);
    }

    /**
     * Returns the node created for <code>key</code>, or <code>null</code> if
     * there is none.
     */
    public Node findNode(Object key) {
        // Node and edge originals share mappedElements. Passing the original of an edge makes this
        // cast throw ClassCastException. An object that is the original of both a node and an edge
        // keeps only the later copy.
        return (Node) mappedElements.get(key);
    }

    /**
     * Returns the edge created for <code>key</code>, or <code>null</code> if
     * there is none.
     */
    public Edge findEdge(Object key) {
        return (Edge) mappedElements.get(key);
    }

    /**
     * Returns the original edge of <code>edge</code>.
     */
    public Object getOriginalEdge(Edge edge) {
        return originalEdges.getObject(edge);
    }

    /**
     * Returns the original node of <code>node</code>.
     */
    public Object getOriginalNode(Node node) {
        return originalNodes.getObject(node);
    }

    /**
     * Removes <code>node</code>, with its edges, from this graph and forgets its original, so
     * that <code>findNode</code> no longer finds it.
     */
    public void unmapNode(Node node) {
        mappedElements.remove(getOriginalNode(node));
        removeNode(node);
    }

    /**
     * Removes <code>edge</code> from this graph and forgets its original.
     */
    public void unmapEdge(Edge edge) {
        mappedElements.remove(getOriginalEdge(edge));
        removeEdge(edge);
    }

    /**
     * Writes the layout data of this graph back to the data provider passed
     * to the constructor.
     */
    public void copyBack() {
        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
            Node node = nc.node();
            Object o = originalNodes.getObject(node);
            NodeLayout r = this.getNodeRealizer(node);

            if (r != null) {
                NodeLayout r2 = dataProvider.getNodeLayout(o);
                r2.setSize(r.getWidth(), r.getHeight());
                r2.setLocation(r.getX(), r.getY());
            }

            LayoutGraphProvider[] l = this.getNodeLabels(node);

            if (l != null) {
                LayoutGraphProvider[] r2 = dataProvider.getLabels(o);

                // The loop runs over the provider's labels but indexes the copy's array, so the
                // copy must hold at least as many labels.
                for (int i = 0; i < r2.length; i++) {
                    r2[i].setPosition(l[i].getPosition());
                }
            }
        }

        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Object o = originalEdges.getObject(e);
            EdgePath b = this.getEdgePath(e);

            if (b != null) {
                EdgePath b2 = dataProvider.getEdgeLayout(o);

                b2.setSourcePoint(b.getSourcePoint());
                b2.setTargetPoint(b.getTargetPoint());

                // Different point counts force a rebuild: three bends in the copy and two in the
                // provider clear the provider's path and add all three. Equal counts are
                // overwritten in place.
                if (b2.size() != b.size()) {
                    b2.clear();

                    for (int i = 0; i < b.size(); i++) {
                        Point p = b.getPoint(i);
                        b2.addPoint(p.getX(), p.getY());
                    }
                } else {
                    for (int i = 0; i < b.size(); i++) {
                        Point p = b.getPoint(i);
                        b2.setPoint(i, p.getX(), p.getY());
                    }
                }
            }

            PortPlacement[] l = this.getEdgeLabels(e);

            if (l != null) {
                PortPlacement[] r2 = dataProvider.getPorts(o);

                // The box and the model parameter of each port are written back. The copy must
                // hold at least as many ports as the provider.
                for (int i = 0; i < r2.length; i++) {
                    r2[i].setOffsetY(l[i].getOffsetY());
                    r2[i].setOffsetX(l[i].getOffsetX());
                }
            }
        }
    }

    /**
     * Returns the source graph which was passed to the constructor.
     */
    public EdgeIndex getSource() {
        return sourceGraph;
    }

    /**
     * Returns the NodeDataProvider instance which was passed to the constructor.
     */
    public NodeDataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Returns a <code>NodeDataProvider</code> that gives access to the layout
     * data stored for the copies of the given original elements.
     */
    public NodeDataProvider createDataProvider() {
        return new NodeDataProvider() {
            // Keys are originals. Each call goes through the getters above, so a mapped element
            // without data gets an empty value stored.
            public NodeLayout getNodeLayout(Object nodeKey) {
                return getNodeRealizer((Node) mappedElements.get(nodeKey));
            }

            public EdgePath getEdgeLayout(Object edgeKey) {
                return getEdgePath((Edge) mappedElements.get(edgeKey));
            }

            public LayoutGraphProvider[] getLabels(Object labelKey) {
                return getNodeLabels((Node) mappedElements.get(labelKey));
            }

            public PortPlacement[] getPorts(Object portKey) {
                return getEdgeLabels((Edge) mappedElements.get(portKey));
            }

            public Rectangle getBoundingBox() {
                return GraphMapper.this.getBoundingBox();
            }
        };
    }

    public NodeDataProvider getLayoutData() { return createDataProvider(); }

    public EdgeIndex getIndex() { return getSource(); }

    public NodeDataProvider getLayout() { return getDataProvider(); }

    public void commit() { copyBack(); }

    /**
     * A DataProvider that looks up values for nodes and edges of this graph
     * under their original elements.
     */
    class MappedDataProvider implements DataProvider {
        DataProvider delegate;

        MappedDataProvider(DataProvider delegate) {
            this.delegate = delegate;
        }

        public Object getObject(Object key) {
            Object actualKey = resolveOriginal(key);

            // A node or edge of this graph without an original yields the default null, 0 or false
            // without asking the delegate.
            return (actualKey != null) ? delegate.getObject(actualKey) : null;
        }

        public int getInt(Object keyForValue) {
            Object actualKey = resolveOriginal(keyForValue);

            return (actualKey != null) ? delegate.getInt(actualKey) : 0;
        }

        public double getDouble(Object keyForValue) {
            Object actualKey = resolveOriginal(keyForValue);

            return (actualKey != null) ? delegate.getDouble(actualKey) : 0;
        }

        public boolean getBoolean(Object keyForValue) {
            Object actualKey = resolveOriginal(keyForValue);

            return (actualKey != null) ? delegate.getBoolean(actualKey) : false;

        }

        /**
         * Returns the original of a node or edge of this graph, or the key
         * itself for any other object.
         */
        Object resolveOriginal(Object key) {
            // Objects that are neither nodes nor edges are passed to the delegate unchanged.
            Object actualKey = key;

            if (key instanceof Node) {
                actualKey = originalNodes.getObject((Node) key);
            } else if (key instanceof Edge) {
                actualKey = originalEdges.getObject((Edge) key);
            }

            return actualKey;
        }
    }
}
