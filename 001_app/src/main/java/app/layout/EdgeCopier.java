package app.layout;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.DefaultCopier;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.ValueStore;
import app.util.GraphCopier;
import grouping.DpKeys;

/**
 * A {@link GraphCopier.Delegate delegate} that copies nodes and edges of layout graphs
 * together with their node layouts, edge paths, node labels and edge ports.
 * Elements of other graphs are copied by a default copier.
 */
public class EdgeCopier implements GraphCopier.Delegate {

    private static final GraphCopier.Delegate fallback = new DefaultCopier();

    /**
     * Creates the node using graph.createNode() and copies the attributes of source
     * to the newly created node.
     */
    public Node copyElement(Graph graph, Node source) {
        // Layout data is copied only when the source element lives in a LayoutGraph; any other
        // graph goes to the default copier.
        Graph srcGraph = source.getGraph();
        if (srcGraph instanceof LayoutGraph) {
            LayoutGraph laygraph = (LayoutGraph)srcGraph;
            NodeLayout srcl = laygraph.getNodeRealizer(source);
            Node newNode = graph.createNode();
            // The result graph must be a LayoutGraph, or this cast throws. createGraph returns a
            // DirectedGraph, which meets this when this delegate also creates the result graph.
            LayoutGraph newGraph = (LayoutGraph)graph;
            NodeLayout newr = newGraph.getNodeRealizer(newNode);
            newr.setSize(srcl.getWidth(), srcl.getHeight());
            newr.setLocation(srcl.getX(), srcl.getY());
            // Runs after the new node's layout is set, so copyPaths sees a fully placed node.
            copyPaths(laygraph,source,newGraph,newNode);
            return newNode;
        }
        // Nodes of non-layout graphs get the default copier's behaviour, without layouts or
        // labels.
        return fallback.copyElement(graph,source);
    }

    /**
     * Copies the node labels of the source node to the new node,
     * if the result graph is a {@link DirectedGraph}.
     */
    protected void copyPaths(
        LayoutGraph srcGraph, Node source, LayoutGraph resultGraph, Node newNode) {
        // Any other LayoutGraph gets no labels, because only DirectedGraph offers setSequences.
        if (resultGraph instanceof DirectedGraph) {
            LayoutGraphProvider[] sl = srcGraph.getNodeLabels(source);
            DirectedGraph rSquaredGraph = (DirectedGraph)resultGraph;
            // A new array of new label objects is built, so the source node's labels stay
            // registered only with the source graph.
            LayoutGraphProvider[] nl = new LayoutGraphProvider[sl.length];
            for (int i = 0; i < sl.length; i++) {
                nl[i] = copyPath(sl[i]);
            }
            // setSequences also records newNode as the owner of each new label, so getLabelNode
            // works on the copy.
            rSquaredGraph.setSequences(newNode,nl);
        }
    }

    /**
     * Default method of copying a node label.
     */
    protected LayoutGraphProvider copyPath(LayoutGraphProvider src) {
        // Copies the model, user value and bounds box onto a new holder. The holder is a different
        // object from src, so it can be owned by a different node.
        LayoutDataHolder holder = new LayoutDataHolder();
        holder.setLayoutData(src.getLayoutGraph());
        holder.setValue(src.getValue());
        holder.setList(src.getList());
        return holder;
    }

    /**
     * Creates an edge between two nodes (using graph.createEdge()) and
     * copies the attributes of source to the newly created edge.
     */
    public Edge copyEdge(Graph graph, Node src, Node tgt, Edge source) {
        Graph srcGraph = source.getGraph();
        if (srcGraph instanceof LayoutGraph) {
            // As in copyElement, the target graph must be a LayoutGraph or this cast throws.
            LayoutGraph resultGraph = (LayoutGraph)graph;
            Edge newEdge = resultGraph.createEdge(src,tgt);
            EdgePath newPath = resultGraph.getEdgePath(newEdge);
            LayoutGraph srcLayout = (LayoutGraph)srcGraph;
            EdgePath srcP = srcLayout.getEdgePath(source);
            // The source and target point objects are handed over as they are, while bends below
            // are rebuilt from their coordinates.
            newPath.setSourcePoint(srcP.getSourcePoint());
            newPath.setTargetPoint(srcP.getTargetPoint());
            // Bends are added in source order, so the copied path has the same shape; an empty
            // source path gives an empty copy.
            for (int i = 0; i < srcP.size(); ++i) {
                Point sib = srcP.getPoint(i);
                newPath.addPoint(sib.getX(), sib.getY());
            }
            // Ports are copied last, after the edge and its path exist.
            copyEdgePaths(srcLayout,source,resultGraph,newEdge);
            return newEdge;
        }
        return fallback.copyEdge(graph,src,tgt,source);
    }

    /**
     * Copies the ports of the source edge to the new edge,
     * if the result graph is a {@link DirectedGraph}.
     */
    protected void copyEdgePaths(
        LayoutGraph srcGraph, Edge source, LayoutGraph resultGraph, Edge newEdge) {
        if (resultGraph instanceof DirectedGraph) {
            // getEdgeLabels never returns null for a DirectedGraph; it stores and returns an empty
            // array instead.
            PortPlacement[] sl = srcGraph.getEdgeLabels(source);
            DirectedGraph rSquaredGraph = (DirectedGraph)resultGraph;
            PortPlacement[] nl = new PortPlacement[sl.length];
            for (int i = 0; i < sl.length; i++) {
                nl[i] = copyPoint(sl[i]);
            }
            // setPathPoints records newEdge as the owner of each copied port, so getLabelEdge
            // works on the copy.
            rSquaredGraph.setPathPoints(newEdge,nl);
        }
    }

    /**
     * Default copy method for edge ports.
     */
    protected PortPlacement copyPoint(PortPlacement src) {
        // Copies placement, value, index and box into a new BendPoint, so the copy can be
        // registered for a different edge.
        BendPoint p = new BendPoint();
        p.setPlacement(src.getPlacement());
        p.setValue(src.getValue());
        p.setIndex(src.getIndex());
        p.setBox(src.getBox());
        return p;
    }

    /**
     * Creates a new, empty {@link DirectedGraph}.
     */
    public Graph createGraph() {
        return new DirectedGraph();
    }

    /**
     * No preparation is needed; all data is carried over per element.
     */
    public void prepareGraphs(Graph originalGraph, Graph newGraph) {
    }

    /**
     * Intentionally empty: elements are linked to their copies as they are created, so no mapping
     * step remains.
     */
    public void mapGraphs(
        Graph originalGraph, Graph newGraph, Map nodeMap, Map edgeMap) {
    }

    /**
     * A copier that additionally copies the group, node id and parent node id
     * data of the graph.
     */
    public static class DataCopier extends GraphCopier.BaseCopier {

        /**
         * These fields hold state for a single copy run. initializeKeys fills them and copyValues
         * clears them at the end.
         */
        private DataProvider groupProvider;
        private DataProvider nodeIdProvider;
        private DataProvider parentIdProvider;
        private ValueStore groupValues;
        private ValueStore nodeIdValues;
        private ValueStore parentIdValues;

        /**
         * Creates a <code>DataCopier</code> with a standard {@link EdgeCopier} delegate.
         */
        public DataCopier() {
            this(new EdgeCopier());
        }

        /**
         * Creates a <code>DataCopier</code> with the specified delegate for
         * dealing with the actual graph structure.
         */
        public DataCopier(GraphCopier.Delegate delegate) {
            super(delegate);
        }

        protected void initializeKeys(Graph graph, Graph resultGraph) {
            super.initializeKeys(graph,resultGraph);

            // The id data are copied only if the source graph has all three providers. If any one
            // is missing, the result stores stay null and every later step skips them.
            groupProvider = graph.getDataProvider(DpKeys.GROUP_DPKEY);
            nodeIdProvider = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
            parentIdProvider = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);

            if ((groupProvider != null) && (nodeIdProvider != null) && (parentIdProvider != null)) {
                // Existing providers on the result graph are reused and must be ValueStores, or
                // these casts throw.
                groupValues = (ValueStore)resultGraph.getDataProvider(DpKeys.GROUP_DPKEY);
                nodeIdValues = (ValueStore)resultGraph.getDataProvider(DpKeys.NODE_ID_DPKEY);
                parentIdValues = (ValueStore)resultGraph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);

                if (groupValues == null) {
                    // A missing store is created as a node map and registered in the same step, so
                    // later lookups under these keys find it.
                    resultGraph.addDataProvider(DpKeys.GROUP_DPKEY,groupValues = resultGraph.createNodeMap());
                }
                if (nodeIdValues == null) {
                    resultGraph.addDataProvider(DpKeys.NODE_ID_DPKEY,nodeIdValues = resultGraph.createNodeMap());
                }
                if (parentIdValues == null) {
                    resultGraph.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY,parentIdValues = resultGraph.createNodeMap());
                }
            }
        }

        protected void copyValues(
            Graph graph, Graph resultGraph, Map nodeMap, Map edgeMap) {
            super.copyValues(graph,resultGraph,nodeMap,edgeMap);
            // Parent ids are only resolved when initializeKeys set up the result stores.
            if (nodeIdValues != null) {
                Node nd;
                Node pd;
                // Maps each node id to its source node. If two nodes share an id, the one visited
                // later takes the entry.
                HashMap nodeIdMap = new HashMap();
                HashMap parentIdMap = new HashMap();

                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    nd = nc.node();
                    nodeIdMap.put(nodeIdProvider.get(nd),nd);
                }

                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    nd = nc.node();
                    // A parent id that matches no node maps to null, and that node gets no parent
                    // value below.
                    parentIdMap.put(nd,nodeIdMap.get(parentIdProvider.get(nd)));
                }

                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    nd = nc.node();
                    pd = (Node)parentIdMap.get(nd);
                    if (pd != null) {
                        // The value stored is the parent copy's id from nodeIdValues, so it reads
                        // in the same terms as the rewritten node ids.
                        parentIdValues.set((Node)nodeMap.get(nd),nodeIdValues.get(nodeMap.get(pd)));
                    }
                }
            }
            // Cleared even when nothing was copied, so a later run never reuses providers or
            // stores from an earlier graph.
            parentIdValues = null;
            nodeIdValues = null;
            groupValues = null;
            parentIdProvider = null;
            nodeIdProvider = null;
            groupProvider = null;
        }

        protected void copyElementData(Node originalNode, Node resultNode) {
            super.copyElementData(originalNode,resultNode);
            // nodeIdValues is non-null only when all three providers exist, so groupProvider and
            // groupValues are also set here.
            if ((nodeIdProvider != null) && (nodeIdValues != null)) {
                Object id = nodeIdProvider.get(originalNode);
                // The source id is not copied as is; transformValue decides what the result node
                // stores.
                nodeIdValues.set(resultNode,transformValue(id,resultNode));
                // The group flag is copied as a boolean.
                groupValues.setBool(resultNode,groupProvider.getBool(originalNode));
            }
        }

        /**
         * Returns the key that is stored in the new node
         * for future graph building processes.
         *
         * This default implementation uses the new node itself as the key.
         */
        protected Object transformValue(Object rawId, Node resultNode) {
            // With this default, each result node's id is the node itself. Override this to keep
            // rawId or derive another key.
            return resultNode;
        }
    }
}
